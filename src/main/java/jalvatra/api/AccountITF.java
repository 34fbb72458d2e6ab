/*
 * Declares an empty interface; implementing classes need to supply no methods.
 */
package jalvatra.api;

public interface AccountITF {
}
