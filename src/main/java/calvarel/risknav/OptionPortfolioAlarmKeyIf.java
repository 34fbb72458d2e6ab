/*
 * Declares an empty interface: it has no methods to implement.
 */
package calvarel.risknav;

public interface OptionPortfolioAlarmKeyIf {
}
