package gr.fentavan.services.elearning.components

import gr.fentavan.services.elearning.exceptions.InvalidCredentialsException
import gr.fentavan.services.elearning.exceptions.NotAuthorizedException
import gr.fentavan.services.elearning.exceptions.NotReachableException
import gr.fentavan.services.elearning.exceptions.PlatformException
import java.io.IOException
import java.net.MalformedURLException
import java.net.SocketTimeoutException
import org.jsoup.HttpStatusException
import org.jsoup.UnsupportedMimeTypeException

/**
 * Makes requests in order to get authorization cookies.
 */
abstract class CookieRequester(protected val university: University) {
    /**
     * Gets the authorization cookies.
     *
     * Both credentials are checked before any request, so implementations of get() may use them as
     * non-null.
     */
    @Throws(
        InvalidCredentialsException::class,
        NotAuthorizedException::class,
        NotReachableException::class,
        PlatformException::class
    )
    fun request(): Map<String, String> {
        val username = university.options.username
        val password = university.options.password

        // Only null is rejected here; an empty or blank username or password still reaches get().
        if (username == null)
            throw InvalidCredentialsException("username is null")

        if (password == null)
            throw InvalidCredentialsException("password is null")

        // Transport failures from get() are rethrown as PlatformException or
        // NotReachableException, with the original held in their exception property.
        return try {
            get()
        } catch (e: UnsupportedMimeTypeException) {
            throw PlatformException(e)
        } catch (e: MalformedURLException) {
            throw PlatformException(e)
        } catch (e: HttpStatusException) {
            throw NotReachableException(e)
        } catch (e: SocketTimeoutException) {
            throw NotReachableException(e)
        } catch (e: IOException) {
            throw PlatformException(e)
        }
    }

    /**
     * This method is called from the [request] method
     * and is responsible for sending the required request
     * for authorization.
     * Runs only after request() has confirmed that both credentials are non-null.
     *
     * @return The authorization cookie map, created by the authorization response.
     */
    @Throws(
        NotAuthorizedException::class,
        NotReachableException::class,
        PlatformException::class
    )
    protected abstract fun get(): Map<String, String>
}
