/*
 * Signs a user in to the NTUA e-learning site through its SAML identity provider and returns the
 * mobile app token. request opens the mobile launch URL with a passport, which leads to the
 * provider's login form, posts the credentials, answers the attribute consent page when one
 * appears, relays the SAML response back and follows one redirect by hand to read the token from
 * the final location header. Two clients share one cookie jar: the redirecting one walks the login
 * pages, and the non-redirecting one is used where a location header or an unredirected page is
 * needed.
 */
package gr.fentavan.services.elearning.login;

import gr.fentavan.services.elearning.U;
import gr.fentavan.services.elearning.components.Login;
import gr.fentavan.services.elearning.components.University;
import gr.fentavan.services.elearning.exceptions.NotAuthorizedException;
import gr.fentavan.services.elearning.exceptions.ScraperException;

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

public class NTUALogin extends Login {

    public NTUALogin(University university) {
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
        String passport = generatePassport();

        // Cookies are merged per host by appending, so a name already stored is not replaced and
        // both copies are returned for later requests.
        CookieJar cookieJar = new CookieJar() {
            private final HashMap<String, List<Cookie>> cookieStore = new HashMap<>();

            @Override
            public void saveFromResponse(HttpUrl url, @NotNull List<Cookie> cookies) {
                if (cookieStore.containsKey(url.host())) {
                    // in case that we have a preset of cookies for this domain (possible duplicate)
                    List<Cookie> currentCookies = new ArrayList<>(cookieStore.get(url.host()));
                    currentCookies.addAll(cookies);
                    cookieStore.put(url.host(), currentCookies);
                } else cookieStore.put(url.host(), cookies);
            }

            @Override
            @NotNull
            public List<Cookie> loadForRequest(HttpUrl url) {
                List<Cookie> cookies = cookieStore.get(url.host());
                return cookies != null ? cookies : new ArrayList<>();
            }
        };

        // Both clients share the merging jar. This one does not follow redirects, so location
        // headers can be read; redirectingClient does follow them.
        OkHttpClient client = new OkHttpClient().newBuilder().followRedirects(false).followSslRedirects(false).cookieJar(cookieJar).build();
        OkHttpClient redirectingClient = new OkHttpClient().newBuilder().cookieJar(cookieJar).build();

        Request request = new Request.Builder().url("https://helios.ntua.gr/admin/tool/mobile/launch.php?service=moodle_mobile_app&passport=" + passport + "&urlscheme=moodlemobile").build();
        Response response = redirectingClient.newCall(request).execute();

        // The form action read here is appended to the login host in the next request.
        String actionURL = Jsoup.parse(response.body().string()).select("form").attr("action");

        request = new Request.Builder().url("https://login.ntua.gr" + actionURL).post(
                new FormBody.Builder()
                        .add("j_username", username)
                        .add("j_password", password)
                        .add("_eventId_proceed", "Login")
                        .build()
        ).build();

        // Redirects are followed, so the page parsed next is wherever the credential post ends up.
        response = redirectingClient.newCall(request).execute();

        Document document = Jsoup.parse(response.body().string());
        // Either provider message in the page text means rejected credentials.
        for (String errorMessage : U.arrayListOf("Authentication failed as there is no such username", "Incorrect password")) {
            if (document.text().contains(errorMessage)) throw new NotAuthorizedException();
        }

        // Only when the consent page appears is it answered, accepting each listed attribute id
        // with the remember option; otherwise the login response itself must hold the SAML form.
        if (document.text().contains("Information to be Provided to Service")) {
            actionURL = document.select("form").attr("action");
            request = new Request.Builder().url("https://login.ntua.gr" + actionURL).post(
                    new FormBody.Builder()
                            .add("_shib_idp_consentIds", "businessCategory")
                            .add("_shib_idp_consentIds", "commonName")
                            .add("_shib_idp_consentIds", "commonName-el")
                            .add("_shib_idp_consentIds", "eduPersonAffiliation")
                            .add("_shib_idp_consentIds", "eduPersonEntitlement")
                            .add("_shib_idp_consentIds", "eduPersonOrgUnitDN")
                            .add("_shib_idp_consentIds", "eduPersonPrimaryAffiliation")
                            .add("_shib_idp_consentIds", "eduPersonPrimaryOrgUnitDN")
                            .add("_shib_idp_consentIds", "eduPersonPrincipalName")
                            .add("_shib_idp_consentIds", "eduPersonScopedAffiliation")
                            .add("_shib_idp_consentIds", "email")
                            .add("_shib_idp_consentIds", "givenName")
                            .add("_shib_idp_consentIds", "givenName-el")
                            .add("_shib_idp_consentIds", "organizationalUnit")
                            .add("_shib_idp_consentIds", "surname")
                            .add("_shib_idp_consentIds", "surname-el")
                            .add("_shib_idp_consentOptions", "_shib_idp_rememberConsent")
                            .add("_eventId_proceed", "Accept")
                            .build()
            ).build();

            // Non-redirecting client: the page it returns is parsed as is for the SAML fields
            // below.
            response = client.newCall(request).execute();
            document = Jsoup.parse(response.body().string());
        }

        actionURL = document.select("form").attr("action");
        // first() returns null when the field is missing, so any other page fails here with a
        // NullPointerException.
        String relayState = document.getElementsByAttributeValue("name", "RelayState").first().attributes().get("value");
        String samlResponse = document.getElementsByAttributeValue("name", "SAMLResponse").first().attributes().get("value");

        request = new Request.Builder()
                .url(actionURL)
                .post(new FormBody.Builder()
                        .add("RelayState", relayState)
                        .add("SAMLResponse", samlResponse)
                        .build())
                .build();

        // Without redirects the location header stays readable; it is requested once more, and
        // that response's location carries the token.
        response = client.newCall(request).execute();
        request = new Request.Builder()
                .url(response.header("location"))
                .build();

        response = client.newCall(request).execute();
        String location = response.header("location");

        // Everything after the first token= is kept, e.g. a location ending in token=abc123 gives
        // abc123.
        String base64Token = location.substring(location.indexOf("token=") + "token=".length());
        String token;
        // Any failure to decode or split, such as fewer than two ":::" parts, becomes a
        // ScraperException carrying the raw token text.
        try {
            token = base64(base64Token).split(":::")[1];
        } catch (Exception e) {
            throw new ScraperException("Invalid base64Token " + base64Token, e);
        }

        HashMap<String, String> ret = new HashMap<>();
        ret.put("token", token);
        return ret;
    }
}
