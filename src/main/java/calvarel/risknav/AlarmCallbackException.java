/*
 * Checked exception that carries a message and, optionally, an underlying cause.
 */
package calvarel.risknav;

public class AlarmCallbackException extends Exception {

    public AlarmCallbackException(String msg) {
        super(msg);
    }

    public AlarmCallbackException(String msg, Throwable cause) {
        super(msg,cause);
    }
}
