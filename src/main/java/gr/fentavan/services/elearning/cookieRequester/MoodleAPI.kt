/*
 * Gets a Moodle web-service token for the moodle_mobile_app service by POSTing the trimmed,
 * lowercased username and the trimmed password to login/token.php. The JSON reply is parsed, and
 * its token field is returned as a one-entry map under the key "token". get() turns Jsoup,
 * java.net and org.json failures into the library's exceptions, while a reply marking an invalid
 * login becomes NotAuthorizedException.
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
import org.json.JSONException
import org.json.JSONObject
import org.jsoup.Connection
import org.jsoup.HttpStatusException
import org.jsoup.Jsoup
import org.jsoup.UnsupportedMimeTypeException

/**
 * The Moodle Mobile App WS [CookieRequester].
 */
internal class MoodleAPI(university: University) : CookieRequester(university) {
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
        } catch (e: JSONException) {
            throw PlatformException(e)
        }
    }

    @Throws(NotAuthorizedException::class, IOException::class)
    private fun getToken(): Map<String, String> {
        // ignoreContentType lets Jsoup return the JSON body; by default Jsoup throws
        // UnsupportedMimeTypeException for content types other than HTML or XML.
        val response = Jsoup.connect("https://${university.url}/login/token.php?service=moodle_mobile_app")
            .header("Content-Type", "application/x-www-form-urlencoded")
            .data("username", university.options.username!!.trim().lowercase())
            .data("password", university.options.password!!.trim())
            .ignoreContentType(true)
            .method(Connection.Method.POST)
            .execute()

        val body = response.body()

        // This is a substring check, so a body containing "invalidlogin" anywhere is treated as a
        // failed login and never parsed.
        if (body.contains("invalidlogin"))
            throw NotAuthorizedException("authorization failed")

        // Any other body must be a JSON object with a string token field, or org.json throws
        // JSONException, which get() maps to PlatformException.
        val jsonResponse = JSONObject(body)
        val token = jsonResponse.getString("token")

        return hashMapOf(
            "token" to token
        )
    }
}
