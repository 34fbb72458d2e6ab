/*
 * Declares an empty interface: it has no methods to implement.
 */
package jalvatra.api;

public interface RiskPositionITF {
}
