/*
 * Signs in to a university's e-class site using the login page, submit URL, form builder and error
 * messages held in its University settings, and returns the PHPSESSID cookie as the token. One
 * redirect-following client with a per-host cookie jar fetches the login page and posts the form
 * built from it; the session cookie left in the jar is read after the error check.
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

public class EClassSSOLogin extends Login {

    public EClassSSOLogin(University university) {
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
        // Redirects are followed, so each response below is the one at the end of its redirect
        // chain, and cookies from every hop land in the jar.
        OkHttpClient client = new OkHttpClient().newBuilder().cookieJar(cookieJar).build();

        /* Authenticate in e-Class */
        Request request = new Request.Builder().url(university.loginPageUrl).addHeader("User-Agent", university.options.userAgent).build();
        Response response = client.newCall(request).execute();
        Document doc = Jsoup.parse(response.body().string());

        // The interceptor gets the parsed login page together with the credentials and returns the
        // form that is posted to submitUrl.
        FormBody.Builder form = university.interceptor.intercept(doc, username, password);

        request = new Request.Builder().url(university.submitUrl).post(form.build()).addHeader("User-Agent", university.options.userAgent).build();
        response = client.newCall(request).execute();
        Document document = Jsoup.parse(response.body().string());
        // Any configured message found in the result page means rejected credentials; an empty
        // list skips the check.
        for (String errorMessage : university.errorMessages) {
            if (document.text().contains(errorMessage)) throw new NotAuthorizedException();
        }

        // The URL of the last request in the redirect chain, so PHPSESSID is looked up for the
        // host the login ended on.
        HttpUrl httpUrl = response.request().url();
        // Throws NoSuchElementException if no PHPSESSID is stored for that host.
        String PHPSESSID = cookieJar.loadForRequest(httpUrl).stream().filter(c -> c.name().equals("PHPSESSID")).findFirst().get().value();

        HashMap<String, String> ret = new HashMap<>();
        ret.put("token", PHPSESSID);
        return ret;
    }
}
