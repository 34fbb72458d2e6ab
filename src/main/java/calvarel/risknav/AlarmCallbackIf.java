/*
 * Declares an empty interface with no methods; implementing it requires nothing.
 */
package calvarel.risknav;

public interface AlarmCallbackIf {
}
