package gr.fentavan.services.elearning.exceptions;

public class ScraperException extends Exception {

    public Throwable exception;

    // ScraperException exception will be thrown whenever the service is unable to properly parse data from e-learning

    public ScraperException() {
        this (null, null);
    }

    public ScraperException(String message) {
        this(message, null);
    }

    public ScraperException(Throwable throwable) {
        this(null, throwable);
    }

    public ScraperException(String message, Throwable throwable) {
        super(message);
        // Only the message reaches super; the cause is kept in the public exception field, so
        // getCause() returns null.
        this.exception = throwable;
    }
}
