/*
 * Signs in to an eClass site through a SAML identity provider with one cookie-keeping OkHttp
 * client. It opens the site's secure area, which leads to the provider's form, and posts the
 * credentials to that form. It then relays the provider's SAML reply back to the site. The site's
 * PHPSESSID cookie comes back as "token". The cookie jar is the only state shared across the three
 * requests, and each step reads the page the previous step returned, so the order is fixed.
 */
package gr.fentavan.services.elearning.login;

import gr.fentavan.services.elearning.U;
import gr.fentavan.services.elearning.components.Login;
import gr.fentavan.services.elearning.components.University;
import gr.fentavan.services.elearning.exceptions.NotAuthorizedException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class UPatrasLogin extends Login {

    public UPatrasLogin(University university) {
        super(university);
    }

    /**
     * @param username Username in Strings
     * @param password Password in Strings
     * @param userCookies not used by this login
     * @return a Map that includes the PHPSESSID session cookie as "token"
     */
    @Override
    protected Map<String, String> request(String username, String password, Map<String, String> userCookies) throws Exception {
        // Cookies are stored per host, and a response's cookies replace only those of the same name.
        CookieJar cookieJar = new CookieJar() {
            // Keyed by host alone, so cookies set by the identity provider are never sent to the
            // site and the reverse; path, domain and expiry are not consulted.
            private final HashMap<String, List<Cookie>> cookieStore = new HashMap<>();

            @Override
            public void saveFromResponse(HttpUrl url, @NotNull List<Cookie> cookies) {
                // Copies the host's list before editing it, then drops every stored cookie whose
                // name comes again in this response. For example, a stored PHPSESSID is replaced
                // by a new one, while other names stay.
                List<Cookie> stored = new ArrayList<>(loadForRequest(url));
                stored.removeIf(c -> cookies.stream().anyMatch(n -> n.name().equals(c.name())));
                stored.addAll(cookies);
                cookieStore.put(url.host(), stored);
            }

            @Override
            @NotNull
            public List<Cookie> loadForRequest(HttpUrl url) {
                // An unknown host yields a new empty list rather than null, so saveFromResponse
                // can always copy the result.
                List<Cookie> cookies = cookieStore.get(url.host());
                return cookies != null ? cookies : new ArrayList<>();
            }
        };
        // OkHttp follows redirects by default, and each hop's cookies are saved under that hop's
        // own host through this jar.
        OkHttpClient client = new OkHttpClient().newBuilder().cookieJar(cookieJar).build();

        // The secure area redirects to the identity provider's login form.
        Request request = new Request.Builder().url("https://" + university.url + "/secure/").addHeader("User-Agent", university.options.userAgent).build();
        Response response = client.newCall(request).execute();
        Document document = Jsoup.parse(response.body().string());
        // response.request() is the request after redirects, so a relative form action resolves
        // against the provider's page, not the site's.
        HttpUrl actionURL = response.request().url().resolve(document.select("form").attr("action"));

        // The empty _eventId_proceed field is posted along with j_username and j_password.
        request = new Request.Builder().url(actionURL).post(
                new FormBody.Builder()
                        .add("j_username", username)
                        .add("j_password", password)
                        .add("_eventId_proceed", "")
                        .build()
        ).addHeader("User-Agent", university.options.userAgent).build();
        response = client.newCall(request).execute();

        document = Jsoup.parse(response.body().string());
        // Only these two English messages count as rejection. Both an unknown user and a wrong
        // password throw NotAuthorizedException with no message, and any other page goes on as a
        // success.
        for (String errorMessage : U.arrayListOf("The username you entered cannot be identified.", "The password you entered was incorrect.")) {
            if (document.text().contains(errorMessage)) throw new NotAuthorizedException();
        }

        // The SAML form posts the provider's reply back to the site, which starts the session.
        String relayState = document.getElementsByAttributeValue("name", "RelayState").first().attributes().get("value");
        String samlResponse = document.getElementsByAttributeValue("name", "SAMLResponse").first().attributes().get("value");
        // The action is used unresolved, so it must be an absolute URL for Request.Builder to
        // accept it.
        request = new Request.Builder()
                .url(document.select("form").attr("action"))
                .post(new FormBody.Builder()
                        .add("RelayState", relayState)
                        .add("SAMLResponse", samlResponse)
                        .build())
                .addHeader("User-Agent", university.options.userAgent)
                .build();
        // The reply body is not read; only the cookies the site sets, including any set during
        // redirects, are needed, so the response is closed at once.
        client.newCall(request).execute().close();

        // Throws NoSuchElementException if the site set no PHPSESSID.
        String PHPSESSID = cookieJar.loadForRequest(HttpUrl.parse("https://" + university.url + "/")).stream().filter(c -> c.name().equals("PHPSESSID")).findFirst().get().value();

        // The returned map holds only the single "token" entry.
        HashMap<String, String> ret = new HashMap<>();
        ret.put("token", PHPSESSID);
        return ret;
    }
}
