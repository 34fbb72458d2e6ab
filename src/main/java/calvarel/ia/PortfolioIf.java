/*
 * Declares an empty interface; implementing classes need to supply no methods.
 */
package calvarel.ia;

public interface PortfolioIf {
}
