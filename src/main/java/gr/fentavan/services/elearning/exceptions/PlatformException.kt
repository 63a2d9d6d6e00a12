package gr.fentavan.services.elearning.exceptions

/**
 * Thrown when the requested platform showed an unexpected behavior or error.
 */
class PlatformException(
    message: String? = null,
    exception: Throwable? = null,
    val document: String? = null
): Exception(
    message ?: exception?.message
) {
    /**
     * The message falls back to the cause's message, and the cause is kept only in exception, not
     * passed to Exception.
     */
    constructor(message: String) : this(message, null, null)
    constructor(message: String, exception: Throwable) : this(message, exception, null)
    constructor(exception: Throwable) : this(null, exception, null)

    /**
     * Refers to this instance when no cause is given, so it is never null.
     */
    val exception: Throwable? = exception ?: this
}
