/*
 * Declares an empty interface: it has no methods to implement.
 */
package calvarel.ia;

public interface PortfolioAnalysisIf {
}
