/*
 * Checked exception for a failed parse that can carry a message, a cause and the document text
 * being parsed; the shorter constructors pass null for whatever they leave out.
 */
package gr.fentavan.services.elearning.exceptions;

public class ParserException extends Exception {

    public Throwable exception;
    public String document;

    public ParserException() {
        this (null, null, null);
    }

    public ParserException(String message) {
        this(message, null, null);
    }

    public ParserException(Throwable throwable) {
        this(null, throwable, null);
    }

    public ParserException(String message, Throwable throwable, String document) {
        super(message);
        this.exception = throwable;
        this.document = document;
    }
}
