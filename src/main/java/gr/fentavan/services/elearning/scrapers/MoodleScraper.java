/*
 * Reads courses, assignments and forum announcements from a Moodle site through its REST
 * web-service endpoint, sending the token from getToken as wstoken in each form POST. Course
 * contents come from one batched tool_mobile_call_external_functions request in getModules, whose
 * section lists are flattened into module objects used by both the assignment and the announcement
 * paths. The assignment path then adds completion state to visible assignment modules that lack
 * it, with one submission-status request each. The user id is fetched once through
 * core_webservice_get_site_info and cached, so later calls on the same instance skip that request.
 */
package gr.fentavan.services.elearning.scrapers;

import gr.fentavan.services.elearning.components.Scraper;
import gr.fentavan.services.elearning.components.ScraperOutput;
import gr.fentavan.services.elearning.components.University;
import gr.fentavan.services.elearning.exceptions.NotAuthorizedException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class MoodleScraper extends Scraper {
    /**
     * Shared by every request this instance sends; a client from the default OkHttp builder
     * follows redirects.
     */
    OkHttpClient clientWithRedirects = new OkHttpClient()
            .newBuilder()
            .build();

    /**
     * Pairs the raw mod_assign_get_assignments JSON text with the course's module objects, some of
     * which scrapeCourseAssignments may have given a completiondata entry.
     */
    public static class CourseAssignmentsWrapper {
        public String enhancedInfoBody;
        public ArrayList<JSONObject> modules;

        public CourseAssignmentsWrapper(String enhancedInfoBody, ArrayList<JSONObject> modules) {
            this.enhancedInfoBody = enhancedInfoBody;
            this.modules = modules;
        }
    }

    /**
     * Null until getUserId first gets a reply with a userid, then reused for the life of this
     * scraper.
     */
    String userId = null;

    public MoodleScraper(University university) {
        super(university);
    }

    @Override
    public ScraperOutput scrapeCourses(Map<String, String> cookies) throws Exception {
        // Needs the user id, so the first call on an instance also costs a site-info request; the
        // JSON body goes back unparsed in coursesStr.
        Request request = new Request.Builder()
                .url("https://" + university.url + "/webservice/rest/server.php?moodlewsrestformat=json&wsfunction=core_enrol_get_users_courses")
                .post(new FormBody.Builder()
                        .add("wstoken", getToken(cookies))
                        .add("wsfunction", "core_enrol_get_users_courses")
                        .add("moodlewssettinglang", "en")
                        .add("moodlewssettinglang", "true")
                        .add("moodlewssettingfilter", "true")
                        .add("returnusercount", "0")
                        .add("userid", getUserId(cookies))
                        .build())
                .addHeader("User-Agent", university.options.userAgent)
                .build();
        Response response = clientWithRedirects.newCall(request).execute();

        ScraperOutput so = new ScraperOutput();
        so.coursesStr = response.body().string();
        return so;
    }

    @Override
    public ScraperOutput scrapeCourseAssignments(String courseId, Map<String, String> cookies) throws Exception {
        // Asks for the assignments of this one course only; the reply is kept as text, while
        // module visibility and completion come separately from getModules.
        Request request = new Request.Builder()
                .url("https://" + university.url + "/webservice/rest/server.php?moodlewsrestformat=json&wsfunction=mod_assign_get_assignments")
                .post(new FormBody.Builder()
                        .add("wstoken", getToken(cookies))
                        .add("wsfunction", "mod_assign_get_assignments")
                        .add("moodlewssettinglang", "en")
                        .add("moodlewssettinglang", "true")
                        .add("moodlewssettingfilter", "true")
                        .add("includenotenrolledcourses", "1")
                        .add("courseids[0]", courseId)
                        .build())
                .addHeader("User-Agent", university.options.userAgent)
                .build();

        Response response = clientWithRedirects.newCall(request).execute();
        String enhancedData = response.body().string();

        ArrayList<JSONObject> modules = getModules(courseId, cookies);

        // Fill in missing completion data of visible assignments from their submission status
        for(JSONObject  module : modules) {
            // Skips modules whose plural label is not Assignments in any case, that are hidden
            // (visible other than 1), or that already carry completiondata, so only the missing
            // entries cost a request.
            if(!module.getString("modplural").equalsIgnoreCase("Assignments") || module.getInt("visible") != 1 || module.has("completiondata")) continue;
            request = new Request.Builder()
                    .url("https://" + university.url + "/webservice/rest/server.php?moodlewsrestformat=json&wsfunction=mod_assign_get_submission_status")
                    .post(new FormBody.Builder()
                            .add("wstoken", getToken(cookies))
                            .add("wsfunction", "mod_assign_get_submission_status")
                            .add("moodlewssettinglang", "en")
                            .add("moodlewssettinglang", "true")
                            .add("moodlewssettingfilter", "true")
                            .add("userid", getUserId(cookies))
                            .add("assignid", module.get("instance").toString())
                            .build())
                    .addHeader("User-Agent", university.options.userAgent)
                    .build();

            response = clientWithRedirects.newCall(request).execute();
            JSONObject parentJson = new JSONObject(response.body().string());
            // A reply without lastattempt, or with no submission inside it, leaves the module
            // without completiondata rather than guessing a state.
            if(!parentJson.has("lastattempt")) continue;
            JSONObject statusJson = parentJson.getJSONObject("lastattempt");
            if(!statusJson.has("submission")) continue;
            // Only a status equal to submitted, ignoring case, counts as done and gives state 1;
            // any other status gives state 0.
            boolean isSubmitted = statusJson.getJSONObject("submission").getString("status").equalsIgnoreCase("submitted");
            // Writes into the same JSONObject held in modules, so the change is visible in the
            // wrapper built below.
            module.put("completiondata", new JSONObject().put("state", isSubmitted ? 1 : 0));
        }

        ScraperOutput so = new ScraperOutput();
        so.courseAssignmentsWrapper = new CourseAssignmentsWrapper(enhancedData, modules);
        return so;
    }

    @Override
    public ScraperOutput scrapeCourseAnnouncements(String courseId, int pageNum, int pageSize, Map<String, String> cookies) throws Exception {
        // All modules of the course are fetched even though only the first one is inspected.
        ArrayList<JSONObject> modules = getModules(courseId, cookies);

        if(modules.isEmpty()) {
            ScraperOutput so = new ScraperOutput();
            // An empty discussions array keeps the output in the same shape as a real forum reply,
            // so callers can parse both alike.
            so.courseAnnouncementsStr = "{\"discussions\": []}";
            return so;
        }

        // Only the first module in course order is treated as the announcement forum; e.g. a
        // course whose first module is a hidden forum, or a page, gets the empty discussions JSON.
        JSONObject candidate = modules.get(0);
        if(!candidate.getString("modplural").equalsIgnoreCase("Forums") || candidate.getInt("visible") != 1) {
            ScraperOutput so = new ScraperOutput();
            so.courseAnnouncementsStr = "{\"discussions\": []}";
            return so;
        }

        // get(...).toString() accepts the instance value whether it was stored as a number or a
        // string.
        String forumId = candidate.get("instance").toString();
        // pageNum and pageSize are sent as decimal strings with no range check here, and sortorder
        // is fixed at 1.
        Request request = new Request.Builder()
                .url("https://" + university.url + "/webservice/rest/server.php?moodlewsrestformat=json&wsfunction=mod_forum_get_forum_discussions")
                .post(new FormBody.Builder()
                        .add("wstoken", getToken(cookies))
                        .add("wsfunction", "mod_forum_get_forum_discussions")
                        .add("moodlewssettinglang", "en")
                        .add("moodlewssettinglang", "true")
                        .add("moodlewssettingfilter", "true")
                        .add("sortorder", "1")
                        .add("perpage", ""+pageSize)
                        .add("page", ""+pageNum)
                        .add("forumid", forumId)
                        .build())
                .addHeader("User-Agent", university.options.userAgent)
                .build();

        Response response = clientWithRedirects.newCall(request).execute();

        ScraperOutput so = new ScraperOutput();
        so.courseAnnouncementsStr = response.body().string();
        return so;
    }

    /**
     * Batches two calls into one request: index 0 runs core_course_get_contents for this course,
     * keeping module lists but excluding file contents and including stealth modules, and index 1
     * runs core_course_get_courses_by_field for the ids from getCoursesIds. Building those ids
     * calls scrapeCourses, so every getModules call also makes a courses request. Only response 0
     * is read below.
     */
    private ArrayList<JSONObject> getModules(String courseId, Map<String, String> cookies) throws Exception {
        Request request = new Request.Builder()
                .url("https://" + university.url + "/webservice/rest/server.php?moodlewsrestformat=json&wsfunction=tool_mobile_call_external_functions")
                .post(new FormBody.Builder()
                        .add("wstoken", getToken(cookies))
                        .add("wsfunction", "tool_mobile_call_external_functions")
                        .add("moodlewssettinglang", "en")
                        .add("requests[0][arguments]", "{\"courseid\":\"" + courseId + "\",\"options\":[{\"name\":\"excludemodules\",\"value\":\"0\"},{\"name\":\"excludecontents\",\"value\":\"1\"},{\"name\":\"includestealthmodules\",\"value\":\"1\"}]}")
                        .add("requests[0][function]", "core_course_get_contents")
                        .add("requests[0][settingfilter]", "1")
                        .add("requests[0][settingfileurl]", "1")
                        .add("requests[1][function]", "core_course_get_courses_by_field")
                        .add("requests[1][arguments]", "{\"field\":\"ids\",\"value\":\"" + getCoursesIds(cookies) + "1\"}")
                        .add("requests[1][settingfilter]", "1")
                        .add("requests[1][settingfileurl]", "1")
                        .build())
                .addHeader("User-Agent", university.options.userAgent)
                .build();

        Response response = clientWithRedirects.newCall(request).execute();
        JSONObject json = new JSONObject(response.body().string());

        // The first response holds the course sections, each with its modules
        String dataStr = json.getJSONArray("responses").getJSONObject(0).getString("data");
        // The data field is itself a JSON string, so it is parsed a second time into the array of
        // sections.
        JSONArray dataJson = new JSONArray(dataStr);

        ArrayList<JSONObject> modules = new ArrayList<>();
        // Sections are flattened in order, so a section with an empty modules array adds nothing,
        // while a section lacking the modules key makes getJSONArray throw.
        for(int i=0; i<dataJson.length(); i++) {
            JSONObject data = dataJson.getJSONObject(i);
            JSONArray mds = data.getJSONArray("modules");
            for(int j=0; j<mds.length(); j++)
                modules.add(mds.getJSONObject(j));
        }

        return modules;
    }

    /**
     * Joins the id of every enrolled course with commas, e.g. courses 12 and 40 give "12,40"; an
     * empty course list gives an empty string.
     */
    private String getCoursesIds(Map<String, String> cookies) throws Exception {
        String coursesStr = scrapeCourses(cookies).coursesStr;
        JSONArray jsonArr = new JSONArray(coursesStr);
        ArrayList<String> ids = new ArrayList<>();
        for (int i=0; i<jsonArr.length(); i++) {
            JSONObject obj = jsonArr.getJSONObject(i);
            ids.add(obj.get("id").toString());
        }
        return String.join(",", ids);
    }

    /**
     * The first call posts core_webservice_get_site_info and stores its userid; later calls return
     * the cached value without a request. A reply lacking userid makes json.get throw and leaves
     * the cache null, so the next call tries again.
     */
    private String getUserId(Map<String, String> cookies) throws NotAuthorizedException, IOException {
        if(userId == null) {
            String token = getToken(cookies);

            Request request = new Request.Builder()
                    .url("https://" + university.url + "/webservice/rest/server.php?moodlewsrestformat=json&wsfunction=core_webservice_get_site_info")
                    .post(new FormBody.Builder()
                            .add("wstoken", token)
                            .add("wsfunction", "core_webservice_get_site_info")
                            .add("moodlewssettinglang", "true")
                            .add("moodlewssettingfilter", "true")
                            .build())
                    .addHeader("User-Agent", university.options.userAgent)
                    .build();
            Response response = clientWithRedirects.newCall(request).execute();

            JSONObject json = new JSONObject(response.body().string());
            userId = json.get("userid").toString();
        }
        return userId;
    }
}
