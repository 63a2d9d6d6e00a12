/*
 * The message falls back to the cause's message; exception holds the given cause, or this
 * exception itself when there is none.
 */
package gr.fentavan.services.elearning.exceptions

/**
 * Thrown when the provided credentials are invalid.
 */
class InvalidCredentialsException(
    message: String? = null,
    exception: Throwable? = null
): Exception(
    message ?: exception?.message
) {
    constructor(message: String?) : this(message, null)
    constructor(exception: Throwable? = null) : this(null, exception)

    val exception: Throwable? = exception ?: this
}
