/*
 * Carries a message, optionally with its cause, for login, call and connection failures.
 */
package odoo.helper;

/**
 * An error from the server (its message, e.g. "Access Denied") or from the connection.
 */
public class OdooException extends Exception {

    public OdooException(String message) {
        super(message);
    }

    public OdooException(String message, Throwable cause) {
        super(message, cause);
    }
}
