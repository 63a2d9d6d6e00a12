/*
 * Signs a user in to the AUTH e-learning site through its SAML single sign-on and returns the
 * mobile app token. request walks a fixed chain of HTTP calls: it opens the SAML login, asks for
 * the mobile launch URL carrying a passport, reads AuthState from the identity provider's page,
 * posts the credentials, relays the SAML response back, follows two redirects by hand and reads
 * the token from the last location header. Every call before the final one shares one per-host
 * cookie jar, so each step depends on cookies set by the earlier ones.
 */
package gr.fentavan.services.elearning.login;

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

public class AUTHLogin extends Login {

    public AUTHLogin(University university) {
        super(university);
    }

    /**
     * @param username Username in Strings
     * @param password Password in Strings
     * @param userCookies not used by this login
     * @return a Map that includes the "token" for an API session
     */
    @Override
    protected Map<String, String> request(String username, String password, Map<String, String> userCookies) throws Exception {
        // Generated once here and sent URL-encoded inside the wantsurl parameter of the second
        // request.
        String passport = generatePassport();

        // Cookies are stored per host, and a response's cookies replace only those of the same name.
        CookieJar cookieJar = new CookieJar() {
            private final HashMap<String, List<Cookie>> cookieStore = new HashMap<>();

            @Override
            public void saveFromResponse(HttpUrl url, @NotNull List<Cookie> cookies) {
                List<Cookie> stored = new ArrayList<>(loadForRequest(url));
                stored.removeIf(c -> cookies.stream().anyMatch(n -> n.name().equals(c.name())));
                stored.addAll(cookies);
                cookieStore.put(url.host(), stored);
            }

            @Override
            @NotNull
            public List<Cookie> loadForRequest(HttpUrl url) {
                List<Cookie> cookies = cookieStore.get(url.host());
                return cookies != null ? cookies : new ArrayList<>();
            }
        };

        // Both clients share the jar. This one does not follow redirects, so the location headers
        // below can be read; redirectingClient does follow them.
        OkHttpClient client = new OkHttpClient().newBuilder().followRedirects(false).followSslRedirects(false).cookieJar(cookieJar).build();
        OkHttpClient redirectingClient = new OkHttpClient().newBuilder().cookieJar(cookieJar).build();

        Request request = new Request.Builder()
                .url("https://elearning.auth.gr/auth/saml/login.php")
                .addHeader("User-Agent", university.options.userAgent)
                .build();
        // The response body is not read; what later steps use from this call is the cookies it
        // leaves in the jar.
        Response response = redirectingClient.newCall(request).execute();

        request = new Request.Builder()
                .url("https://elearning.auth.gr/auth/saml/index.php?wantsurl=https%3A%2F%2Felearning.auth.gr%2Fadmin%2Ftool%2Fmobile%2Flaunch.php%3Fservice%3Dmoodle_mobile_app%26passport%3D" + passport + "%26urlscheme%3Dmoodlemobile")
                .addHeader("User-Agent", university.options.userAgent)
                .build();
        response = redirectingClient.newCall(request).execute();

        Document document = Jsoup.parse(response.body().string());
        // The redirect chain is expected to end on the identity provider's form; first() returns
        // null when no AuthState field exists, so any other page fails here with a
        // NullPointerException.
        String authState = document.getElementsByAttributeValue("name", "AuthState").first().attributes().get("value");

        request = new Request.Builder()
                .url("https://login.auth.gr/module.php/core/loginuserpass.php?")
                .post(new FormBody.Builder()
                        .add("username", username)
                        .add("password", password)
                        .add("AuthState", authState)
                        .build())
                .addHeader("User-Agent", university.options.userAgent)
                .build();
        response = redirectingClient.newCall(request).execute();

        document = Jsoup.parse(response.body().string());
        // The provider's wrong-credentials message in the page text means a rejected login,
        // reported before any SAML field is read.
        if (document.text().contains("το όνομα χρήστη ή ο κωδικός πρόσβασης ήταν λάθος")) throw new NotAuthorizedException();
        // attr on the selection returns the action of the first form that has one, or an empty
        // string if none does.
        String actionURL = document.select("form").attr("action");
        String relayState = document.getElementsByAttributeValue("name", "RelayState").first().attributes().get("value");
        String samlResponse = document.getElementsByAttributeValue("name", "SAMLResponse").first().attributes().get("value");

        request = new Request.Builder()
                .url(actionURL)
                .post(new FormBody.Builder()
                        .add("RelayState", relayState)
                        .add("SAMLResponse", samlResponse)
                        .build())
                .addHeader("User-Agent", university.options.userAgent)
                .build();

        // Sent with the non-redirecting client so the redirect target can be taken from the
        // location header and requested next.
        response = client.newCall(request).execute();
        request = new Request.Builder()
                .url(response.header("location"))
                .addHeader("User-Agent", university.options.userAgent)
                .build();

        response = client.newCall(request).execute();
        String launchUrl = "https://elearning.auth.gr/admin/tool/mobile/launch.php?service=moodle_mobile_app";
        // The jar is keyed by host, so this returns every cookie collected for the e-learning host
        // across all earlier calls.
        List<Cookie> availableCookies = cookieJar.loadForRequest(HttpUrl.parse(launchUrl));

        // newest cookies first; skip names already added
        String finalCookies = "";
        // Walking backwards keeps the later of any same-named cookies. The leading space stops one
        // name matching the tail of another: with finalCookies "SESSx=1; ", checking name x tests
        // " SESSx=1; " for " x=", which is false, so x is still added.
        for (int i = availableCookies.size() - 1; i >= 0; i--) {
            String name = availableCookies.get(i).name();
            boolean alreadyAdded = (" " + finalCookies).contains(" " + name + "=");
            if (!alreadyAdded) {
                finalCookies += name + "=" + availableCookies.get(i).value() + "; ";
            }
         }

        request = new Request.Builder()
                .url(response.header("location"))
                .addHeader("Cookie", finalCookies)
                .addHeader("User-Agent", university.options.userAgent)
                .build();

        // A client without the jar, so the only cookies sent are those in the hand-built Cookie
        // header.
        OkHttpClient jarlessClient = new OkHttpClient().newBuilder().build();
        response = jarlessClient.newCall(request).execute();

        String location = response.header("location");

        // Everything after the first token= is kept, e.g. a location ending in token=abc123 gives
        // abc123.
        String base64Token = location.substring(location.indexOf("token=") + "token=".length());
        // The base64 result is split on ":::" and the second part is the token; for "a:::b:::c"
        // that is "b", and fewer than two parts throws ArrayIndexOutOfBoundsException.
        String token = base64(base64Token).split(":::")[1];
        return new HashMap<String, String>() {{
            put("token", token);
        }};
    }
}
