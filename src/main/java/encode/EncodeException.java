/*
 * A checked exception that carries why form input could not become code data, optionally with the
 * underlying cause.
 */
package encode;

/**
 * Thrown when the given data yields no code: empty or unusable input, or a writer failure.
 */
public class EncodeException extends Exception {

    public EncodeException(String message) {
        super(message);
    }

    public EncodeException(String message, Throwable cause) {
        super(message, cause);
    }
}
