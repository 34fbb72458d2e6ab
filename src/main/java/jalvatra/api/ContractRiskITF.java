/*
 * Declares an empty interface: no methods, so implementing it requires nothing.
 */
package jalvatra.api;

public interface ContractRiskITF {
}
