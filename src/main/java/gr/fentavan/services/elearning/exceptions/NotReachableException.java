/*
 * Checked exception signalling that the service could not be reached; each constructor funnels
 * into the two-argument one, which passes the message to Exception and keeps the throwable in the
 * exception field.
 */
package gr.fentavan.services.elearning.exceptions;

public class NotReachableException extends Exception {

    public Throwable exception;

    // NotReachableException exception will be thrown when the e-learning service is down/unreachable

    public NotReachableException() {
        this (null, null);
    }

    public NotReachableException(String message) {
        this(message, null);
    }

    public NotReachableException(Throwable throwable) {
        this(null, throwable);
    }

    public NotReachableException(String message, Throwable throwable) {
        super(message);
        this.exception = throwable;
    }
}
