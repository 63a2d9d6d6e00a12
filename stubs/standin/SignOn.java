/*
 * Stand-in for the universities' single sign-on servers (CAS and SAML identity providers), not the
 * real ones: they check the password against the data file and hand out tickets or SAML replies
 * that only this stand-in's sites accept, no more.
 */
package standin;

import static standin.StandIn.enc;
import static standin.StandIn.esc;
import static standin.StandIn.page;
import static standin.StandIn.redirect;
import static standin.StandIn.send;

import java.io.IOException;
import java.net.URI;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

class SignOn {

    static final String NOT_AUTHENTIC = "The credentials you provided cannot be determined to be authentic.";

    /** eClass site to the login URL of its CAS server. */
    static final Map<String, String> CAS_LOGIN = Map.of(
            "openeclass.panteion.gr", "https://sso.panteion.gr/login",
            "eclass.hmu.gr", "https://cas.hmu.gr/cas/login",
            "eclass.tuc.gr", "https://idp.tuc.gr/idp/profile/cas/login",
            "eclass.unipi.gr", "https://sso.unipi.gr/login",
            "eclass.uop.gr", "https://sso.uop.gr/login",
            "eclass.uowm.gr", "https://sso.uowm.gr/login");

    /** CAS server to the message of its page for wrong credentials. */
    static final Map<String, String> CAS_ERROR = Map.of(
            "sso.panteion.gr", NOT_AUTHENTIC,
            "cas.hmu.gr", "Authentication attempt has failed, likely due to invalid credentials.",
            "idp.tuc.gr", "The password you entered was incorrect.",
            "sso.unipi.gr", NOT_AUTHENTIC,
            "sso.uop.gr", NOT_AUTHENTIC,
            "sso.uowm.gr", NOT_AUTHENTIC);

    /** Site to its SAML identity provider (a Shibboleth one). */
    static final Map<String, String> SAML_IDP = Map.of(
            "eclass.upatras.gr", "idp.upatras.gr",
            "helios.ntua.gr", "login.ntua.gr");

    static final String IDP_PATH = "/idp/profile/SAML2/Redirect/SSO";
    static final String ACS_PATH = "/Shibboleth.sso/SAML2/POST";
    /** login.auth.gr's sign-on, and elearning.auth.gr's assertion consumer. */
    static final String AUTH_SSO_PATH = "/saml2/idp/SSOService.php";
    static final String AUTH_LOGIN_PATH = "/module.php/core/loginuserpass.php";
    static final String AUTH_ACS_PATH = "/auth/saml/sp/saml2-acs.php";

    /** A sign-in in progress: where it returns to, the lt its form carries, and the user once known. */
    static class Flow {
        final String back, lt;
        String user;

        Flow(String back, String lt) {
            this.back = back;
            this.lt = lt;
        }
    }

    private final StandIn s;
    private final Map<String, Flow> flows = new ConcurrentHashMap<>();
    /** Users who asked login.ntua.gr to remember their consent. */
    private final Set<String> consented = ConcurrentHashMap.newKeySet();

    SignOn(StandIn s) {
        this.s = s;
    }

    static String siteOf(String url) {
        String host = URI.create(url).getHost();
        return host.startsWith("www.") ? host.substring(4) : host;
    }

    // ---- CAS ------------------------------------------------------------------------------------

    /** The CAS login: a form that remembers the service, then a ticket for it or an error page. */
    void cas(StandIn.Req r) throws IOException {
        // idp.tuc.gr keeps the flow in a cookie, with a fixed execution, and names its fields j_*.
        boolean tuc = r.host.equals("idp.tuc.gr");
        String login = CAS_LOGIN.values().stream().filter(u -> u.startsWith("https://" + r.host + "/")).findFirst().orElseThrow();
        if (!r.url.startsWith(login)) {
            send(r.ex, 404, "text/plain", "Not Found");
            return;
        }
        String execution = r.q.get("execution");
        if (execution == null && r.q.containsKey("service")) {
            execution = s.id();
            flows.put(execution, new Flow(r.q.get("service"), r.host.equals("sso.unipi.gr") ? s.id() : null));
            if (tuc) {
                redirect(r.ex, 302, login + "?execution=e1s1", "JSESSIONID=" + execution);
                return;
            }
        } else if (tuc) {
            for (String[] c : r.cookies) if (c[0].equals("JSESSIONID") && flows.containsKey(c[1])) execution = c[1];
        }
        Flow flow = execution == null ? null : flows.get(execution);
        if (flow == null) {
            send(r.ex, 400, "text/html; charset=UTF-8", page("Login", "<p>Your login session is unknown or has expired.</p>"));
            return;
        }
        String prefix = tuc ? "j_" : "";
        if (!r.ex.getRequestMethod().equals("POST")) {
            send(r.ex, 200, "text/html; charset=UTF-8", page("Login", "<form method=\"post\" action=\"" + esc(r.url) + "\">"
                    + "<input name=\"" + prefix + "username\"><input type=\"password\" name=\"" + prefix + "password\">"
                    + "<input type=\"hidden\" name=\"execution\" value=\"" + (tuc ? "e1s1" : execution) + "\">"
                    + (flow.lt != null ? "<input type=\"hidden\" name=\"lt\" value=\"" + flow.lt + "\">" : "")
                    + "<input type=\"hidden\" name=\"_eventId\" value=\"submit\"><input type=\"submit\" name=\"submitForm\" value=\"Login\"></form>"));
            return;
        }
        JSONObject user = s.user(r.q.get(prefix + "username"), r.q.get(prefix + "password"));
        if (user == null || (flow.lt != null && !flow.lt.equals(r.q.get("lt")))) {
            send(r.ex, 200, "text/html; charset=UTF-8", page("Login", "<div class=\"errors\">" + CAS_ERROR.get(r.host) + "</div>"));
            return;
        }
        String ticket = s.issue("ticket", siteOf(flow.back), user.getString("username"));
        redirect(r.ex, 302, flow.back + (flow.back.contains("?") ? "&" : "?") + "ticket=ST-" + ticket);
    }

    /** eClass's cas.php: off to the CAS login without a ticket, a new session with a good one. */
    void casTicket(StandIn.Req r) throws IOException {
        String ticket = r.q.get("ticket");
        if (!CAS_LOGIN.containsKey(r.site)) {
            send(r.ex, 404, "text/plain", "Not Found");
        } else if (ticket == null) {
            redirect(r.ex, 302, CAS_LOGIN.get(r.site) + "?service=" + enc(r.base + "/modules/auth/cas.php"));
        } else {
            String user = s.keys.remove("ticket " + r.site + " " + ticket.replaceFirst("^ST-", ""));
            if (user == null) send(r.ex, 403, "text/html; charset=UTF-8", page("CAS", "<p>The ticket is not valid.</p>"));
            else redirect(r.ex, 302, r.base + "/main/portfolio.php", "PHPSESSID=" + s.issue("php", r.site, user));
        }
    }

    // ---- SAML -----------------------------------------------------------------------------------

    /** The Shibboleth identity providers: a login form, login.ntua.gr's consent page, then the SAML form. */
    void shibboleth(StandIn.Req r) throws IOException {
        boolean ntua = r.host.equals("login.ntua.gr");
        if (!r.path.equals(IDP_PATH)) {
            send(r.ex, 404, "text/plain", "Not Found");
            return;
        }
        if (r.q.containsKey("RelayState")) {
            String execution = s.id();
            flows.put(execution, new Flow(r.q.get("RelayState"), null));
            String action = IDP_PATH + "?execution=" + execution;
            send(r.ex, 200, "text/html; charset=UTF-8", page("Login", "<form method=\"post\" action=\"" + action + "\">"
                    + "<input name=\"j_username\"><input type=\"password\" name=\"j_password\"><button name=\"_eventId_proceed\">Login</button></form>"));
            return;
        }
        Flow flow = flows.get(String.valueOf(r.q.get("execution")));
        if (flow == null || (flow.user == null && !r.q.containsKey("j_username"))) {
            send(r.ex, 400, "text/html; charset=UTF-8", page("Login", "<p>Your login session is unknown or has expired.</p>"));
            return;
        }
        if (r.q.containsKey("j_username")) {
            JSONObject user = s.userNamed(r.q.get("j_username"));
            if (user == null || !user.getString("password").equals(r.q.get("j_password"))) {
                String message = user == null
                        ? (ntua ? "Authentication failed as there is no such username" : "The username you entered cannot be identified.")
                        : (ntua ? "Incorrect password" : "The password you entered was incorrect.");
                send(r.ex, 200, "text/html; charset=UTF-8", page("Login", "<p class=\"form-error\">" + message + "</p>"));
                return;
            }
            flow.user = user.getString("username");
            if (ntua && !consented.contains(flow.user)) {
                send(r.ex, 200, "text/html; charset=UTF-8", page("Consent", "<h1>Information to be Provided to Service</h1>"
                        + "<form method=\"post\" action=\"" + IDP_PATH + "?execution=" + r.q.get("execution") + "\">"
                        + "<input type=\"radio\" name=\"_shib_idp_consentOptions\" value=\"_shib_idp_rememberConsent\">"
                        + "<button name=\"_eventId_proceed\">Accept</button></form>"));
                return;
            }
        } else if ("_shib_idp_rememberConsent".equals(r.q.get("_shib_idp_consentOptions"))) {
            consented.add(flow.user);
        }
        samlForm(r, "https://" + siteOf(flow.back) + ACS_PATH, flow.back, flow.user);
    }

    /** login.auth.gr: a login form that carries the AuthState, then the SAML form or an error page. */
    void simpleSaml(StandIn.Req r) throws IOException {
        if (r.path.equals(AUTH_SSO_PATH)) {
            String state = s.id();
            flows.put(state, new Flow(r.q.get("RelayState"), null));
            redirect(r.ex, 302, "https://" + r.host + AUTH_LOGIN_PATH + "?AuthState=" + state);
            return;
        }
        Flow flow = flows.get(String.valueOf(r.q.get("AuthState")));
        if (!r.path.equals(AUTH_LOGIN_PATH) || flow == null) {
            send(r.ex, 404, "text/plain", "Not Found");
        } else if (!r.ex.getRequestMethod().equals("POST")) {
            send(r.ex, 200, "text/html; charset=UTF-8", page("Σύνδεση", "<form method=\"post\" action=\"" + AUTH_LOGIN_PATH + "?\">"
                    + "<input name=\"username\"><input type=\"password\" name=\"password\">"
                    + "<input type=\"hidden\" name=\"AuthState\" value=\"" + r.q.get("AuthState") + "\"><button>Σύνδεση</button></form>"));
        } else if (s.user(r.q.get("username"), r.q.get("password")) == null) {
            send(r.ex, 200, "text/html; charset=UTF-8", page("Σύνδεση", "<p>Είτε δεν υπάρχει χρήστης με αυτό το όνομα, είτε το όνομα χρήστη ή ο κωδικός πρόσβασης ήταν λάθος.</p>"));
        } else {
            samlForm(r, "https://" + siteOf(flow.back) + AUTH_ACS_PATH, flow.back, r.q.get("username"));
        }
    }

    /** The page whose form hands the SAML reply to the site's assertion consumer. */
    void samlForm(StandIn.Req r, String acs, String relayState, String user) throws IOException {
        send(r.ex, 200, "text/html; charset=UTF-8", page("Continue", "<form method=\"post\" action=\"" + esc(acs) + "\">"
                + "<input type=\"hidden\" name=\"RelayState\" value=\"" + esc(relayState) + "\">"
                + "<input type=\"hidden\" name=\"SAMLResponse\" value=\"" + s.issue("assertion", siteOf(acs), user) + "\">"
                + "<noscript><button>Continue</button></noscript></form>"));
    }

    /** A site's assertion consumer: a session of the given kind, in the named cookie, for a good SAML reply. */
    void consume(StandIn.Req r, String kind, String cookie, int status) throws IOException {
        String user = s.keys.remove("assertion " + r.site + " " + r.q.get("SAMLResponse"));
        if (user == null) send(r.ex, 403, "text/html; charset=UTF-8", page("SAML", "<p>The SAML response is not valid.</p>"));
        else redirect(r.ex, status, r.q.get("RelayState"), cookie + "=" + s.issue(kind, r.site, user));
    }

    /** eclass.upatras.gr's /secure/: into the site with a session, else off to its identity provider. */
    void secure(StandIn.Req r) throws IOException {
        if (s.signedIn(r, "php") != null) redirect(r.ex, 302, r.base + "/main/portfolio.php");
        else redirect(r.ex, 302, "https://" + SAML_IDP.get(r.site) + IDP_PATH + "?RelayState=" + enc(r.url));
    }
}
