package gr.fentavan.services.elearning.exceptions;

public class NotAuthorizedException extends Exception {

    // NotAuthorizedException exception will be thrown when the credentials or the stored cookies are rejected

    public NotAuthorizedException() {
        super();
    }

    public NotAuthorizedException(String message) {
        super(message);
    }
}
