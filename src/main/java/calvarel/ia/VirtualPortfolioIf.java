/*
 * Declares an empty interface: no methods, so implementing it requires nothing.
 */
package calvarel.ia;

public interface VirtualPortfolioIf {
}
