/*
 * Stand-in for the universities' servers (their Open eClass sites here, the sign-on servers and
 * Moodle sites beside it), not the real sites: one HTTPS server on 127.0.0.1:443 that tells the
 * sites apart by the Host header and builds every reply from the data file and the request.
 * Run: java -Djavax.net.ssl.trustStore=stubs/keystore.p12 -Djavax.net.ssl.trustStorePassword=standin
 *      -cp ... standin.StandIn [stubs/data.json]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class StandIn {

    private static StandIn running;

    final JSONObject data;
    private final SignOn signOn = new SignOn(this);
    private final Moodle moodle;
    /** Sessions, tokens, tickets and SAML replies: "kind site id" to the username they belong to. */
    final Map<String, String> keys = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    StandIn(String dataPath) throws IOException {
        data = new JSONObject(Files.readString(Path.of(dataPath)));
        moodle = new Moodle(this, signOn);
    }

    /** Starts the stand-in once for this JVM, on the data file given the first time. */
    public static synchronized StandIn start(String dataPath) throws Exception {
        if (running == null) {
            running = new StandIn(dataPath);
            running.listen();
        }
        return running;
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? args[0] : "stubs/data.json");
        System.out.println("stand-in listening on 127.0.0.1:443");
        Thread.currentThread().join();
    }

    /** The keystore that the clients trust is also the server's key. */
    private void listen() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "standin").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "stubs/keystore.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            try {
                route(new Req(ex));
            } catch (Exception e) {
                e.printStackTrace();
                send(ex, 500, "text/plain", e.toString());
            } finally {
                ex.close();
            }
        });
        server.start();
    }

    private void route(Req r) throws IOException {
        if (Moodle.SITES.contains(r.site)) moodle.route(r);
        else if (r.host.equals("login.auth.gr")) signOn.simpleSaml(r);
        else if (SignOn.CAS_ERROR.containsKey(r.host)) signOn.cas(r);
        else if (SignOn.SAML_IDP.containsValue(r.host)) signOn.shibboleth(r);
        else if (r.path.equals("/modules/auth/cas.php")) signOn.casTicket(r);
        else if (r.path.equals("/secure/") && SignOn.SAML_IDP.containsKey(r.site)) signOn.secure(r);
        else if (r.path.equals(SignOn.ACS_PATH)) signOn.consume(r, "php", "PHPSESSID", 302);
        else eclass(r);
    }

    // ---- eClass ---------------------------------------------------------------------------------

    private void eclass(Req r) throws IOException {
        String user;
        switch (r.path) {
            case "/modules/mobile/mlogin.php" -> {
                JSONObject u = user(r.q.get("uname"), r.q.get("pass"));
                send(r.ex, 200, "text/plain", u == null ? "FAILED" : issue("php", r.site, u.getString("username")));
            }
            case "/modules/mobile/mcourses.php" -> {
                if ((user = lookup("php", r.site, r.q.get("token"))) == null) {
                    send(r.ex, 200, "text/plain", "EXPIRED");
                    return;
                }
                StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<courses>\n");
                for (JSONObject c : coursesOf(user))
                    xml.append("<course code=\"").append(esc(c.getString("id"))).append("\" title=\"").append(esc(c.getString("name"))).append("\"/>\n");
                send(r.ex, 200, "text/xml; charset=UTF-8", xml.append("</courses>\n").toString());
            }
            case "/modules/work/", "/modules/work/index.php" -> {
                if ((user = signedIn(r, "php")) == null) {
                    redirect(r.ex, 302, r.base + "/main/login_form.php");
                    return;
                }
                StringBuilder rows = new StringBuilder();
                SimpleDateFormat time = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                for (JSONObject a : assignments(user, r.q.get("course"))) {
                    boolean submitted = submitted(user, a);
                    String icon = "<td><i class=\"fa " + (submitted ? "fa-check" : "fa-minus") + "\"></i></td>";
                    if (!a.getBoolean("visible")) {
                        rows.append("<tr class=\"not_visible\"><td>").append(esc(a.getString("title"))).append("</td><td>Opens on ")
                                .append(time.format(new Date(a.getLong("opened") * 1000))).append("</td>").append(icon).append("<td></td></tr>\n");
                        continue;
                    }
                    long due = a.getLong("due");
                    rows.append("<tr><td><a href=\"").append(r.prefix).append("/modules/work/index.php?course=").append(esc(r.q.get("course")))
                            .append("&amp;id=").append(esc(a.getString("id"))).append("\">").append(esc(a.getString("title"))).append("</a></td><td>")
                            .append(time.format(new Date(due * 1000)))
                            .append(due * 1000 < System.currentTimeMillis() ? " (<small><span class=\"text-danger\">expired</span></small>)" : "")
                            .append("</td>").append(icon).append("<td>").append(submitted ? esc(a.getString("grade")) : "").append("</td></tr>\n");
                }
                send(r.ex, 200, "text/html; charset=UTF-8", page("Assignments", "<table id=\"assignment_table\"><thead><tr><th>Title</th><th>Due</th>"
                        + "<th>Submitted</th><th>Grade</th></tr></thead><tbody>\n" + rows + "</tbody></table>"));
            }
            case "/modules/announcements/", "/modules/announcements/index.php" -> {
                if ((user = signedIn(r, "php")) == null) {
                    send(r.ex, 200, "text/plain", "Unauthorized Access!");
                    return;
                }
                JSONArray rows = new JSONArray();
                SimpleDateFormat day = new SimpleDateFormat("EEE, dd MMM yyyy", Locale.ENGLISH);
                for (JSONObject n : announcements(user, r.q.get("course"), num(r.q.get("iDisplayStart")), num(r.q.get("iDisplayLength"))))
                    rows.put(new JSONArray().put("<div class=\"table_td_header\"><a href=\"" + r.prefix + "/modules/announcements/index.php?course="
                            + esc(r.q.get("course")) + "&amp;an_id=" + esc(n.getString("id")) + "\">" + esc(n.getString("title"))
                            + "</a></div><div class=\"table_td_body\">" + n.getString("body") + "</div>").put(day.format(new Date(n.getLong("date") * 1000))));
                send(r.ex, 200, "text/html; charset=UTF-8", new JSONObject().put("aaData", rows).toString());
            }
            case "/main/portfolio.php" -> {
                if ((user = signedIn(r, "php")) == null) {
                    redirect(r.ex, 302, r.base + "/main/login_form.php");
                    return;
                }
                StringBuilder rows = new StringBuilder();
                for (JSONObject c : coursesOf(user))
                    rows.append("<tr><td><strong><a href=\"").append(r.base).append("/courses/").append(esc(c.getString("id"))).append("/\">")
                            .append(esc(c.getString("name"))).append("</a></strong> (").append(esc(c.getString("id"))).append(")</td></tr>\n");
                send(r.ex, 200, "text/html; charset=UTF-8", page("Portfolio", "<table id=\"portfolio_lessons\"><thead><tr><th>Course</th></tr></thead><tbody>\n"
                        + rows + "</tbody></table>"));
            }
            case "/main/login_form.php" -> send(r.ex, 200, "text/html; charset=UTF-8", page("Login", "<form method=\"post\"><input name=\"uname\"><input name=\"pass\" type=\"password\"></form>"));
            default -> send(r.ex, 404, "text/plain", "Not Found");
        }
    }

    // ---- data -----------------------------------------------------------------------------------

    JSONObject user(String username, String password) {
        JSONObject u = userNamed(username);
        return u != null && u.getString("password").equals(password) ? u : null;
    }

    JSONObject userNamed(String username) {
        for (Object u : data.getJSONArray("users"))
            if (((JSONObject) u).getString("username").equals(username)) return (JSONObject) u;
        return null;
    }

    List<JSONObject> coursesOf(String username) {
        JSONArray enrolled = userNamed(username).getJSONArray("courses");
        List<JSONObject> courses = new ArrayList<>();
        for (Object c : data.getJSONArray("courses"))
            if (enrolled.toList().contains(((JSONObject) c).getString("id"))) courses.add((JSONObject) c);
        return courses;
    }

    /** The course if the user is enrolled in it, else null. */
    JSONObject course(String username, String id) {
        return coursesOf(username).stream().filter(c -> c.getString("id").equals(id)).findFirst().orElse(null);
    }

    List<JSONObject> assignments(String username, String courseId) {
        JSONObject c = course(username, courseId);
        List<JSONObject> list = new ArrayList<>();
        if (c != null) for (Object a : c.getJSONArray("assignments")) list.add((JSONObject) a);
        return list;
    }

    boolean submitted(String username, JSONObject assignment) {
        return userNamed(username).getJSONArray("submitted").toList().contains(assignment.getString("id"));
    }

    /** The course's announcements, newest first, from row start on, count at the most. */
    List<JSONObject> announcements(String username, String courseId, int start, int count) {
        JSONObject c = course(username, courseId);
        List<JSONObject> list = new ArrayList<>();
        if (c != null) for (Object n : c.getJSONArray("announcements")) list.add((JSONObject) n);
        list.sort(Comparator.comparingLong((JSONObject n) -> n.getLong("date")).reversed());
        return list.subList(Math.min(start, list.size()), Math.min(start + count, list.size()));
    }

    // ---- sessions and keys ----------------------------------------------------------------------

    String id() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    /**
     * An issued key stays valid until the process ends unless it is a CAS ticket or SAML reply,
     * which is removed when used, whereas the PHP sessions of the real sites expire after a time.
     */
    String issue(String kind, String site, String username) {
        String id = id();
        keys.put(kind + " " + site + " " + id, username);
        return id;
    }

    String lookup(String kind, String site, String id) {
        return id == null ? null : keys.get(kind + " " + site + " " + id);
    }

    /** The user of the first cookie that is a valid key of this kind on the request's site. */
    String signedIn(Req r, String kind) {
        for (String[] c : r.cookies) {
            String user = lookup(kind, r.site, c[1]);
            if (user != null) return user;
        }
        return null;
    }

    // ---- HTTP -----------------------------------------------------------------------------------

    /** One request: its host, site (a host less its www.), path after the site's prefix, and its query and form fields. */
    static class Req {
        final HttpExchange ex;
        final String host, site, prefix, path, base, url;
        final Map<String, String> q = new HashMap<>();
        final List<String[]> cookies = new ArrayList<>();

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            site = host.startsWith("www.") ? host.substring(4) : host;
            URI uri = ex.getRequestURI();
            prefix = host.equals("oeclass.aua.gr") && uri.getPath().startsWith("/eclass/") ? "/eclass" : "";
            path = uri.getPath().substring(prefix.length());
            base = "https://" + host + prefix;
            url = "https://" + host + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
            fields(uri.getRawQuery());
            fields(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
                for (String pair : header.split(";")) {
                    String[] c = pair.trim().split("=", 2);
                    if (c.length == 2) cookies.add(c);
                }
        }

        private void fields(String encoded) {
            if (encoded == null || encoded.isEmpty()) return;
            for (String pair : encoded.split("&")) {
                String[] kv = pair.split("=", 2);
                q.putIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
    }

    static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    /** Redirects to an absolute location, setting each cookie given as "name=value". */
    static void redirect(HttpExchange ex, int status, String location, String... cookies) throws IOException {
        for (String c : cookies) ex.getResponseHeaders().add("Set-Cookie", c + "; Path=/; Secure; HttpOnly");
        ex.getResponseHeaders().set("Location", location);
        ex.sendResponseHeaders(status, -1);
    }

    static String page(String title, String body) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>\n" + body + "\n</body></html>\n";
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    static int num(String s) {
        return s == null || s.isEmpty() ? 0 : Integer.parseInt(s);
    }
}
