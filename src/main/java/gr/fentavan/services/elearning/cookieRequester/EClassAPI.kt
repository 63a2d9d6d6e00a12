/*
 * Gets a login token from the platform's mobile login endpoint by POSTing the trimmed, lowercased
 * username and the trimmed password as a form, then returns the raw response body as a one-entry
 * map under the key "token". get() wraps getToken() so that Jsoup and java.net failures come out
 * as the library's own exceptions.
 */
package gr.fentavan.services.elearning.cookieRequester

import gr.fentavan.services.elearning.components.CookieRequester
import gr.fentavan.services.elearning.components.University
import gr.fentavan.services.elearning.exceptions.NotAuthorizedException
import gr.fentavan.services.elearning.exceptions.NotReachableException
import gr.fentavan.services.elearning.exceptions.PlatformException
import java.io.IOException
import java.net.MalformedURLException
import java.net.SocketTimeoutException
import org.jsoup.Connection
import org.jsoup.HttpStatusException
import org.jsoup.Jsoup
import org.jsoup.UnsupportedMimeTypeException

/**
 * The EClassAPI [CookieRequester].
 */
internal class EClassAPI(university: University) : CookieRequester(university) {
    @Throws(
        NotAuthorizedException::class,
        NotReachableException::class,
        PlatformException::class
    )
    override fun get(): Map<String, String> {
        return try {
            getToken()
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

    @Throws(NotAuthorizedException::class, IOException::class)
    private fun getToken(): Map<String, String> {
        // The !! calls depend on request() having rejected null credentials before get() runs.
        val response = Jsoup.connect("https://${university.url}/modules/mobile/mlogin.php")
            .header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
            .data("uname", university.options.username!!.trim().lowercase())
            .data("pass", university.options.password!!.trim())
            .method(Connection.Method.POST)
            .execute()

        val body = response.body()

        // Only a body equal to exactly "FAILED" counts as a rejected login; any other body is
        // returned unchanged as the token.
        if (body == "FAILED")
            throw NotAuthorizedException("authorization failed")

        return  hashMapOf(
            "token" to body
        )
    }
}
