/*
 * Declares an empty interface with no methods; implementing it requires nothing.
 */
package jalvatra.api;

public interface JalvaTraITF {
}
