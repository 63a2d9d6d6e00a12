/*
 * Maps the university code in Options to a concrete site setup: one login strategy, one scraper,
 * one parser, and the base host they use. Each strategy receives a reference to this object and
 * can later read options and the URL fields set further down the same switch. Single sign-on sites
 * also get a login page address, a submit address, known failure messages and an Interceptor that
 * builds the login form; for every other site those four fields stay null. ELearningService builds
 * one instance and drives its three parts.
 */
package gr.fentavan.services.elearning.components;

import gr.fentavan.services.elearning.U;
import gr.fentavan.services.elearning.login.AUTHLogin;
import gr.fentavan.services.elearning.login.EClassAPILogin;
import gr.fentavan.services.elearning.login.EClassSSOLogin;
import gr.fentavan.services.elearning.login.MoodleAPILogin;
import gr.fentavan.services.elearning.login.NTUALogin;
import gr.fentavan.services.elearning.login.UPatrasLogin;
import gr.fentavan.services.elearning.parsers.EClassHTMLParser;
import gr.fentavan.services.elearning.parsers.EClassParser;
import gr.fentavan.services.elearning.parsers.MoodleParser;
import gr.fentavan.services.elearning.scrapers.EClassHTMLScraper;
import gr.fentavan.services.elearning.scrapers.EClassScraper;
import gr.fentavan.services.elearning.scrapers.MoodleScraper;

import java.util.ArrayList;

import okhttp3.FormBody;

import org.jsoup.select.Elements;

public class University {

    /**
     * The caller's own options object, shared with the service, which writes a default user agent
     * into it.
     */
    public Options options;

    /**
     * Chosen together in the constructor and meant to match one site family, since the service
     * feeds this scraper's output to this parser.
     */
    public Login login;
    public Scraper scraper;
    public Parser parser;

    /**
     * Host with no scheme; in the aua entry it also carries a path segment.
     */
    public String url;
    /**
     * Set only in the single sign-on cases. For hmu the submit address differs from the login page
     * address, while the other SSO entries use one address for both apart from tuc.
     */
    public String loginPageUrl;
    public String submitUrl;
    /**
     * Page texts for a failed login, set only in single sign-on cases; each list here holds one
     * message.
     */
    public ArrayList<String> errorMessages;
    /**
     * Form builder for single sign-on login, null for the other sites.
     */
    public Interceptor interceptor;

    public University(Options options) {
        this.options = options;
        // Switching on a null String throws NullPointerException, so options.university must be
        // set; an unknown code reaches the default branch.
        switch (options.university) {
            // The nine codes from here down to uom share EClassAPILogin, EClassScraper and
            // EClassParser and differ only in url. They set no login page, submit address,
            // messages or interceptor.
            case "uoa":
                login = new EClassAPILogin(this);
                scraper = new EClassScraper(this);
                parser = new EClassParser(this);
                url = "eclass.uoa.gr";
                break;
            case "uniwa":
                login = new EClassAPILogin(this);
                scraper = new EClassScraper(this);
                parser = new EClassParser(this);
                url = "eclass.uniwa.gr";
                break;
            case "aegean":
                login = new EClassAPILogin(this);
                scraper = new EClassScraper(this);
                parser = new EClassParser(this);
                url = "eclass.aegean.gr";
                break;
            case "aueb":
                login = new EClassAPILogin(this);
                scraper = new EClassScraper(this);
                parser = new EClassParser(this);
                url = "eclass.aueb.gr";
                break;
            case "duth":
                login = new EClassAPILogin(this);
                scraper = new EClassScraper(this);
                parser = new EClassParser(this);
                url = "eclass.duth.gr";
                break;
            case "aua":
                login = new EClassAPILogin(this);
                scraper = new EClassScraper(this);
                parser = new EClassParser(this);
                // The only url value here with a path after the host.
                url = "oeclass.aua.gr/eclass";
                break;
            case "ionio":
                login = new EClassAPILogin(this);
                scraper = new EClassScraper(this);
                parser = new EClassParser(this);
                url = "opencourses.ionio.gr";
                break;
            case "hua":
                login = new EClassAPILogin(this);
                scraper = new EClassScraper(this);
                parser = new EClassParser(this);
                url = "eclass.hua.gr";
                break;
            case "uom":
                login = new EClassAPILogin(this);
                scraper = new EClassScraper(this);
                parser = new EClassParser(this);
                url = "openeclass.uom.gr";
                break;
            // The only single sign-on site paired with the HTML scraper and parser instead of
            // EClassScraper and EClassParser.
            case "panteion":
                login = new EClassSSOLogin(this);
                scraper = new EClassHTMLScraper(this);
                parser = new EClassHTMLParser(this);
                this.url = "openeclass.panteion.gr";
                loginPageUrl = "https://sso.panteion.gr/login?service=https%3A%2F%2Fopeneclass.panteion.gr%2Fmodules%2Fauth%2Fcas.php";
                submitUrl = "https://sso.panteion.gr/login?service=https%3A%2F%2Fopeneclass.panteion.gr%2Fmodules%2Fauth%2Fcas.php";
                errorMessages = U.arrayListOf("The credentials you provided cannot be determined to be authentic.");
                // Reads the fetched login page. The element named lt is optional and added only
                // when present, while the element named execution must exist because its
                // attributes are read without a check. The form carries username, password,
                // execution, a fixed _eventId and the submitForm attribute read from the execution
                // element.
                interceptor = (doc, username, password) -> {
                    Elements el = doc.getElementsByAttributeValue("name", "lt");
                    // first() is reached only when the list is non-empty, so a page without lt
                    // yields null and that field is left out.
                    String lt = el.size() > 0 ? el.first().attributes().get("value") : null;
                    el = doc.getElementsByAttributeValue("name", "execution");
                    FormBody.Builder builder = new FormBody.Builder()
                            .add("username", username)
                            .add("password", password)
                            .add("execution", el.first().attributes().get("value"))
                            .add("_eventId", "submit")
                            .add("submitForm", el.first().attributes().get("submitForm"));
                    if (lt != null) builder.add("lt", lt);
                    return builder;
                };
                break;
            // Same form flow as panteion, but the submit address differs from the login page
            // address and no submitForm field is sent.
            case "hmu":
                login = new EClassSSOLogin(this);
                scraper = new EClassScraper(this);
                parser = new EClassParser(this);
                url = "eclass.hmu.gr";
                loginPageUrl = "https://cas.hmu.gr/cas/login?service=https%3A%2F%2Feclass.hmu.gr%2Fmodules%2Fauth%2Fcas.php";
                submitUrl = "https://cas.hmu.gr/cas/login";
                // hmu and tuc carry their own failure wording; panteion, unipi, uop and uowm share
                // one message.
                errorMessages = U.arrayListOf("Authentication attempt has failed, likely due to invalid credentials.");
                // lt stays optional while execution is required; the builder holds username,
                // password, execution and the fixed _eventId value.
                interceptor = (doc, username, password) -> {
                    Elements el = doc.getElementsByAttributeValue("name", "lt");
                    String lt = el.size() > 0 ? el.first().attributes().get("value") : null;
                    el = doc.getElementsByAttributeValue("name", "execution");
                    FormBody.Builder builder = new FormBody.Builder()
                            .add("username", username)
                            .add("password", password)
                            .add("execution", el.first().attributes().get("value"))
                            .add("_eventId", "submit");
                    if (lt != null) builder.add("lt", lt);
                    return builder;
                };
                break;
            case "tuc":
                login = new EClassSSOLogin(this);
                scraper = new EClassScraper(this);
                parser = new EClassParser(this);
                url = "eclass.tuc.gr";
                loginPageUrl = "https://www.eclass.tuc.gr/modules/auth/cas.php";
                // The submit address carries a fixed execution value in its query, so nothing is
                // read from the page for it.
                submitUrl = "https://idp.tuc.gr/idp/profile/cas/login?execution=e1s1";
                errorMessages = U.arrayListOf("The password you entered was incorrect.");
                // Ignores the login page entirely and sends fixed j_username and j_password fields
                // plus an empty _eventId_proceed value.
                interceptor = (doc, username, password) -> {
                    return new FormBody.Builder()
                            .add("j_username", username)
                            .add("j_password", password)
                            .add("_eventId_proceed", "");
                };
                break;
            // unipi, uop and uowm repeat the panteion form builder with their own hosts, but use
            // EClassScraper and EClassParser.
            case "unipi":
                login = new EClassSSOLogin(this);
                scraper = new EClassScraper(this);
                parser = new EClassParser(this);
                url = "eclass.unipi.gr";
                loginPageUrl = "https://sso.unipi.gr/login?service=https%3A%2F%2Feclass.unipi.gr%2Fmodules%2Fauth%2Fcas.php";
                submitUrl = "https://sso.unipi.gr/login?service=https%3A%2F%2Feclass.unipi.gr%2Fmodules%2Fauth%2Fcas.php";
                errorMessages = U.arrayListOf("The credentials you provided cannot be determined to be authentic.");
                // Identical form logic to panteion: optional lt, required execution, plus
                // submitForm taken from the execution element.
                interceptor = (doc, username, password) -> {
                    Elements el = doc.getElementsByAttributeValue("name", "lt");
                    String lt = el.size() > 0 ? el.first().attributes().get("value") : null;
                    el = doc.getElementsByAttributeValue("name", "execution");
                    FormBody.Builder builder = new FormBody.Builder()
                            .add("username", username)
                            .add("password", password)
                            .add("execution", el.first().attributes().get("value"))
                            .add("_eventId", "submit")
                            .add("submitForm", el.first().attributes().get("submitForm"));
                    if (lt != null) builder.add("lt", lt);
                    return builder;
                };
                break;
            case "uop":
                login = new EClassSSOLogin(this);
                scraper = new EClassScraper(this);
                parser = new EClassParser(this);
                url = "eclass.uop.gr";
                loginPageUrl = "https://sso.uop.gr/login?service=https%3A%2F%2Feclass.uop.gr%2Fmodules%2Fauth%2Fcas.php";
                submitUrl = "https://sso.uop.gr/login?service=https%3A%2F%2Feclass.uop.gr%2Fmodules%2Fauth%2Fcas.php";
                errorMessages = U.arrayListOf("The credentials you provided cannot be determined to be authentic.");
                interceptor = (doc, username, password) -> {
                    Elements el = doc.getElementsByAttributeValue("name", "lt");
                    String lt = el.size() > 0 ? el.first().attributes().get("value") : null;
                    el = doc.getElementsByAttributeValue("name", "execution");
                    FormBody.Builder builder = new FormBody.Builder()
                            .add("username", username)
                            .add("password", password)
                            .add("execution", el.first().attributes().get("value"))
                            .add("_eventId", "submit")
                            .add("submitForm", el.first().attributes().get("submitForm"));
                    if (lt != null) builder.add("lt", lt);
                    return builder;
                };
                break;
            case "uowm":
                login = new EClassSSOLogin(this);
                scraper = new EClassScraper(this);
                parser = new EClassParser(this);
                url = "eclass.uowm.gr";
                loginPageUrl = "https://sso.uowm.gr/login?service=https%3A%2F%2Feclass.uowm.gr%2Fmodules%2Fauth%2Fcas.php";
                submitUrl = "https://sso.uowm.gr/login?service=https%3A%2F%2Feclass.uowm.gr%2Fmodules%2Fauth%2Fcas.php";
                errorMessages = U.arrayListOf("The credentials you provided cannot be determined to be authentic.");
                interceptor = (doc, username, password) -> {
                    Elements el = doc.getElementsByAttributeValue("name", "lt");
                    String lt = el.size() > 0 ? el.first().attributes().get("value") : null;
                    el = doc.getElementsByAttributeValue("name", "execution");
                    FormBody.Builder builder = new FormBody.Builder()
                            .add("username", username)
                            .add("password", password)
                            .add("execution", el.first().attributes().get("value"))
                            .add("_eventId", "submit")
                            .add("submitForm", el.first().attributes().get("submitForm"));
                    if (lt != null) builder.add("lt", lt);
                    return builder;
                };
                break;
            // A site-specific login combined with the standard EClassScraper and EClassParser.
            case "upatras":
                login = new UPatrasLogin(this);
                scraper = new EClassScraper(this);
                parser = new EClassParser(this);
                url = "eclass.upatras.gr";
                break;
            // The three remaining sites use MoodleScraper and MoodleParser; only their login
            // differs, with uoc on the API login and ntua and auth on their own.
            case "uoc":
                login = new MoodleAPILogin(this);
                scraper = new MoodleScraper(this);
                parser = new MoodleParser(this);
                url = "elearn.uoc.gr";
                break;
            case "ntua":
                login = new NTUALogin(this);
                scraper = new MoodleScraper(this);
                parser = new MoodleParser(this);
                url = "helios.ntua.gr";
                break;
            case "auth":
                login = new AUTHLogin(this);
                scraper = new MoodleScraper(this);
                parser = new MoodleParser(this);
                url = "elearning.auth.gr";
                break;
            // Unsupported codes make construction fail with IllegalArgumentException, so the
            // service constructor fails with it.
            default:
                throw new IllegalArgumentException("University " + options.university + " is not supported");
        }
    }
}
