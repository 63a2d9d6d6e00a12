/*
 * Stand-in for the universities' Moodle sites (elearn.uoc.gr, helios.ntua.gr, elearning.auth.gr),
 * not the real ones: the mobile token login, the web service functions that the library calls and
 * the mobile launch, all built from the data file.
 */
package standin;

import static standin.StandIn.enc;
import static standin.StandIn.num;
import static standin.StandIn.page;
import static standin.StandIn.redirect;
import static standin.StandIn.send;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

class Moodle {

    static final Set<String> SITES = Set.of("elearn.uoc.gr", "helios.ntua.gr", "elearning.auth.gr");

    private final StandIn s;
    private final SignOn signOn;

    /** Gives the users, forums, assignments and discussions the numeric ids that Moodle uses. */
    Moodle(StandIn s, SignOn signOn) {
        this.s = s;
        this.signOn = signOn;
        JSONArray users = s.data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) users.getJSONObject(i).put("userid", i + 2);
        int assignment = 0, discussion = 0;
        JSONArray courses = s.data.getJSONArray("courses");
        for (int i = 0; i < courses.length(); i++) {
            JSONObject c = courses.getJSONObject(i).put("forum", i + 1);
            for (Object a : c.getJSONArray("assignments")) ((JSONObject) a).put("instance", ++assignment).put("cmid", 100 + assignment);
            for (Object n : c.getJSONArray("announcements")) ((JSONObject) n).put("discussion", ++discussion);
        }
    }

    void route(StandIn.Req r) throws IOException {
        switch (r.path) {
            // The real login/token.php also requires a service parameter naming the web service,
            // but this stub ignores it.
            case "/login/token.php" -> {
                JSONObject u = s.user(r.q.get("username"), r.q.get("password"));
                send(r.ex, 200, "application/json", (u == null
                        ? new JSONObject().put("error", "Invalid login, please try again").put("errorcode", "invalidlogin")
                        : !u.optBoolean("confirmed", true) ? error("moodle_exception", "usernotconfirmed")
                        : new JSONObject().put("token", s.issue("token", r.site, u.getString("username")))).toString());
            }
            case "/webservice/rest/server.php" -> send(r.ex, 200, "application/json", ws(r).toString());
            case "/admin/tool/mobile/launch.php" -> launch(r);
            case "/auth/saml/login.php" -> send(r.ex, 200, "text/html; charset=UTF-8", page("Log in", "<a href=\"/auth/saml/index.php\">Log in with your institution's account</a>"));
            // As with SimpleSAMLphp, the sign-in holds in the SimpleSAMLSessionID that index.php
            // starts, beside the SimpleSAMLAuthToken that the assertion consumer adds.
            case "/auth/saml/index.php" -> {
                String user = s.signedIn(r, "saml");
                if (user != null && user.equals(s.signedIn(r, "spsession"))) redirect(r.ex, 303, r.q.get("wantsurl"), "MoodleSession=" + s.issue("moodle", r.site, user));
                else redirect(r.ex, 302, "https://login.auth.gr" + SignOn.AUTH_SSO_PATH + "?RelayState=" + enc(r.url), "SimpleSAMLSessionID=" + s.issue("spsession", r.site, ""));
            }
            case SignOn.AUTH_ACS_PATH -> {
                String user = s.lookup("assertion", r.site, r.q.get("SAMLResponse"));
                for (String[] c : r.cookies)
                    if (user != null && c[0].equals("SimpleSAMLSessionID") && s.lookup("spsession", r.site, c[1]) != null) s.keys.put("spsession " + r.site + " " + c[1], user);
                signOn.consume(r, "saml", "SimpleSAMLAuthToken", 303);
            }
            case SignOn.ACS_PATH -> signOn.consume(r, "moodle", "MoodleSession", 302);
            default -> send(r.ex, 404, "text/plain", "Not Found");
        }
    }

    /** With a Moodle session, a new token for the app; without one, the site's own sign-in. */
    private void launch(StandIn.Req r) throws IOException {
        String user = s.signedIn(r, "moodle");
        if (user == null) {
            if (SignOn.SAML_IDP.containsKey(r.site)) redirect(r.ex, 302, "https://" + SignOn.SAML_IDP.get(r.site) + SignOn.IDP_PATH + "?RelayState=" + enc(r.url));
            else if (r.site.equals("elearning.auth.gr")) redirect(r.ex, 302, r.base + "/auth/saml/index.php?wantsurl=" + enc(r.url));
            else redirect(r.ex, 302, r.base + "/login/index.php");
            return;
        }
        try {
            String signature = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest((r.base + r.q.get("passport")).getBytes(StandardCharsets.UTF_8)));
            String reply = signature + ":::" + s.issue("token", r.site, user);
            redirect(r.ex, 303, "moodlemobile://token=" + Base64.getEncoder().encodeToString(reply.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /**
     * Moodle's own errors carry a readable sentence as the message, but here the message is just
     * the error code.
     */
    private static JSONObject error(String exception, String code) {
        return new JSONObject().put("exception", exception).put("errorcode", code).put("message", code);
    }

    private Object ws(StandIn.Req r) {
        String user = s.lookup("token", r.site, r.q.get("wstoken"));
        if (user == null) return error("moodle_exception", "invalidtoken");
        switch (String.valueOf(r.q.get("wsfunction"))) {
            case "core_webservice_get_site_info":
                // Only three of the many fields that the real function returns.
                return new JSONObject().put("userid", s.userNamed(user).getInt("userid")).put("username", user).put("siteurl", r.base);
            // This ignores the userid argument that the real function takes and lists the courses
            // of the token's owner.
            case "core_enrol_get_users_courses": {
                JSONArray courses = new JSONArray();
                for (JSONObject c : s.coursesOf(user))
                    courses.put(new JSONObject().put("id", c.getString("id")).put("shortname", c.getString("id"))
                            .put("fullname", c.getString("name")).put("displayname", c.getString("name")));
                return courses;
            }
            case "mod_assign_get_assignments": {
                // Only the first course id is read, whereas the real function returns every course
                // in the courseids array.
                String courseId = r.q.get("courseids[0]");
                JSONArray assignments = new JSONArray();
                for (JSONObject a : s.assignments(user, courseId)) {
                    JSONArray files = new JSONArray();
                    for (Object f : a.getJSONArray("attachments")) {
                        JSONObject file = (JSONObject) f;
                        files.put(new JSONObject().put("filename", file.getString("filename")).put("filesize", file.getLong("size"))
                                .put("mimetype", file.getString("mimetype")).put("fileurl", r.base + "/webservice/pluginfile.php/"
                                        + a.getInt("cmid") + "/mod_assign/introattachment/0/" + enc(file.getString("filename"))));
                    }
                    assignments.put(new JSONObject().put("id", a.getInt("instance")).put("cmid", a.getInt("cmid"))
                            .put("name", a.getString("title")).put("introattachments", files));
                }
                JSONArray courses = new JSONArray();
                if (s.course(user, courseId) != null) courses.put(new JSONObject().put("id", courseId).put("assignments", assignments));
                return new JSONObject().put("courses", courses).put("warnings", new JSONArray());
            }
            case "tool_mobile_call_external_functions": {
                // Only the first request's arguments are read and the function names are ignored,
                // so the reply always holds that course's sections followed by an empty course
                // list, whereas Moodle runs each requested function.
                String courseId = new JSONObject(r.q.get("requests[0][arguments]")).getString("courseid");
                JSONObject c = s.course(user, courseId);
                if (c == null) return error("require_login_exception", "requireloginerror");
                JSONObject forum = new JSONObject().put("id", 900 + c.getInt("forum")).put("instance", c.getInt("forum"))
                        .put("name", "Announcements").put("modname", "forum").put("modplural", "Forums").put("visible", 1);
                JSONArray sections = new JSONArray().put(new JSONObject().put("id", 0).put("name", "General").put("modules", new JSONArray().put(forum)));
                for (JSONObject a : s.assignments(user, courseId)) {
                    JSONObject module = new JSONObject().put("id", a.getInt("cmid")).put("instance", a.getInt("instance"))
                            .put("name", a.getString("title")).put("modname", "assign").put("modplural", "Assignments")
                            .put("visible", a.getBoolean("visible") ? 1 : 0).put("url", r.base + "/mod/assign/view.php?id=" + a.getInt("cmid"))
                            .put("dates", new JSONArray().put(new JSONObject().put("label", "Opened:").put("timestamp", a.getLong("opened")))
                                    .put(new JSONObject().put("label", "Due:").put("timestamp", a.getLong("due"))));
                    if (a.getBoolean("completion")) module.put("completiondata", new JSONObject().put("state", s.submitted(user, a) ? 1 : 0));
                    sections.put(new JSONObject().put("id", sections.length()).put("name", "Week " + sections.length())
                            .put("modules", new JSONArray().put(module)));
                }
                return new JSONObject().put("responses", new JSONArray()
                        .put(new JSONObject().put("error", false).put("data", sections.toString()))
                        .put(new JSONObject().put("error", false).put("data", new JSONObject().put("courses", new JSONArray()).toString())));
            }
            case "mod_assign_get_submission_status":
                for (JSONObject c : s.coursesOf(user))
                    for (JSONObject a : s.assignments(user, c.getString("id")))
                        if (String.valueOf(a.getInt("instance")).equals(r.q.get("assignid")))
                            return new JSONObject().put("lastattempt", new JSONObject().put("submission",
                                    new JSONObject().put("status", s.submitted(user, a) ? "submitted" : "new")));
                return error("invalid_parameter_exception", "invalidrecord");
            case "mod_forum_get_forum_discussions":
                for (JSONObject c : s.coursesOf(user)) {
                    if (!String.valueOf(c.getInt("forum")).equals(r.q.get("forumid"))) continue;
                    int perPage = num(r.q.get("perpage"));
                    JSONArray discussions = new JSONArray();
                    for (JSONObject n : s.announcements(user, c.getString("id"), num(r.q.get("page")) * perPage, perPage))
                        discussions.put(new JSONObject().put("discussion", n.getInt("discussion")).put("subject", n.getString("title"))
                                .put("message", n.getString("body")).put("created", n.getLong("date")));
                    return new JSONObject().put("discussions", discussions).put("warnings", new JSONArray());
                }
                return error("invalid_parameter_exception", "invalidrecord");
            default:
                return error("moodle_exception", "invalidrecord");
        }
    }
}
