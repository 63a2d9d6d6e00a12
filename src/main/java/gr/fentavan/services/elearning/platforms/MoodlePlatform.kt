/*
 * Fetches courses, assignments and forum announcements from a Moodle site's REST web service at
 * university.url, and every request sends the token read from cookies["token"]. Each public method
 * hands off to a private Uncaught counterpart and turns transport and parsing exceptions into
 * NotReachableException or PlatformException, while NotAuthorizedException passes through
 * unchanged. The assignment and announcement paths both start from getModules, which itself calls
 * getCourses to list the user's course ids, so one assignment lookup costs several requests.
 * getUserId fetches the user id once per instance and keeps it in userId for all later calls.
 */
package gr.fentavan.services.elearning.platforms

import gr.fentavan.services.elearning.components.Platform
import gr.fentavan.services.elearning.components.University
import gr.fentavan.services.elearning.exceptions.NotAuthorizedException
import gr.fentavan.services.elearning.exceptions.NotReachableException
import gr.fentavan.services.elearning.exceptions.PlatformException
import gr.fentavan.services.elearning.models.Announcement
import gr.fentavan.services.elearning.models.Assignment
import gr.fentavan.services.elearning.models.Attachment
import gr.fentavan.services.elearning.models.Course
import java.io.IOException
import java.net.MalformedURLException
import java.net.SocketTimeoutException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.jsoup.Connection
import org.jsoup.HttpStatusException
import org.jsoup.Jsoup
import org.jsoup.UnsupportedMimeTypeException

/**
 * Its only state of its own is the cached user id; the host name comes from university.url.
 */
class MoodlePlatform(university: University) : Platform(university) {
    /**
     * Null until getUserId first succeeds, then reused by every later call on this instance,
     * whatever cookies are passed.
     */
    private var userId: String? = null

    @Throws(NotAuthorizedException::class, NotReachableException::class, PlatformException::class)
    override fun getCourses(cookies: Map<String, String>): ArrayList<Course> {
        // The catch order matters: HttpStatusException, SocketTimeoutException,
        // MalformedURLException and UnsupportedMimeTypeException all extend IOException, so they
        // must come before the IOException clause or it would absorb them. HTTP error statuses and
        // timeouts become NotReachableException; bad URLs, unexpected content types, other I/O
        // failures and malformed JSON become PlatformException. NotAuthorizedException is not
        // caught and reaches the caller as thrown.
        try {
            return getCoursesUncaught(cookies = cookies)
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

    @Throws(NotAuthorizedException::class, NotReachableException::class, PlatformException::class)
    override fun getCourseAssignments(
        courseId: String,
        cookies: Map<String, String>,
    ): ArrayList<Assignment> {
        // Same exception mapping as getCourses.
        try {
            return getCourseAssignmentsUncaught(courseId = courseId, cookies = cookies)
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

    @Throws(NotAuthorizedException::class, NotReachableException::class, PlatformException::class)
    override fun getCourseAnnouncements(
        courseId: String,
        pageNum: Int,
        pageSize: Int,
        cookies: Map<String, String>,
    ): ArrayList<Announcement> {
        // Same exception mapping as getCourses.
        try {
            return getCourseAnnouncementsUncaught(
                courseId = courseId,
                pageNum = pageNum,
                pageSize = pageSize,
                cookies = cookies,
            )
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

    /**
     * Asks core_enrol_get_users_courses for the courses of the cached user and maps each entry to
     * a Course holding its id and display name.
     */
    @Throws(NotAuthorizedException::class, IOException::class)
    private fun getCoursesUncaught(cookies: Map<String, String>): ArrayList<Course> {
        // The token and user id are resolved while the request is built, so a missing token throws
        // NotAuthorizedException before any network call; getUserId may itself send one site-info
        // request the first time.
        val payload =
            Jsoup
                .connect(
                    "https://${university.url}/webservice/rest/server.php?moodlewsrestformat=json&wsfunction=core_enrol_get_users_courses",
                ).data("wstoken", getToken(cookies))
                .data("wsfunction", "core_enrol_get_users_courses")
                .data("moodlewssettinglang", "en")
                .data("moodlewssettinglang", "true")
                .data("moodlewssettingfilter", "true")
                .data("returnusercount", "0")
                .data("userid", getUserId(cookies))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .ignoreContentType(true)
                .method(Connection.Method.POST)
                .execute()
        // The service answers with a bare JSON array of course objects; an empty array yields an
        // empty list.
        val jsonArr = JSONArray(payload.body())
        val courses = arrayListOf<Course>()
        for (i in 0 until jsonArr.length()) {
            val obj = jsonArr.getJSONObject(i)
            // Reading through toString turns a numeric id such as 42 into "42", matching the
            // String ids compared and joined elsewhere.
            val id = obj["id"].toString()
            courses.add(
                Course().also {
                    it.id = id
                    it.name = obj.getString("displayname")
                },
            )
        }
        return courses
    }

    /**
     * Builds the visible assignments of one course by combining the module list, the assignments
     * response and, when needed, a submission-status call for each assignment.
     */
    @Throws(NotAuthorizedException::class, NotReachableException::class, PlatformException::class, IOException::class)
    private fun getCourseAssignmentsUncaught(
        courseId: String,
        cookies: Map<String, String>,
    ): ArrayList<Assignment> {
        // Declared var because the same variable is reused for each submission-status response
        // below.
        var payload =
            Jsoup
                .connect(
                    "https://${university.url}/webservice/rest/server.php?moodlewsrestformat=json&wsfunction=mod_assign_get_assignments",
                ).data("wstoken", getToken(cookies))
                .data("wsfunction", "mod_assign_get_assignments")
                .data("moodlewssettinglang", "en")
                .data("moodlewssettinglang", "true")
                .data("moodlewssettingfilter", "true")
                .data("includenotenrolledcourses", "1")
                .data("courseids[0]", courseId)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .ignoreContentType(true)
                .method(Connection.Method.POST)
                .execute()
        // Only the first course entry is read, since exactly one course id is sent; if the
        // response lists no courses, getJSONObject(0) throws JSONException, which the public
        // wrapper reports as PlatformException.
        val enhancedInfoArr =
            JSONObject(payload.body()).getJSONArray("courses")
                .getJSONObject(0)
                .getJSONArray("assignments")
        // The module list supplies visibility, dates and completion data; the assignments array
        // above supplies only attachments, joined to modules later by cmid.
        val modules = getModules(courseId = courseId, cookies = cookies)
        val assignments = arrayListOf<Assignment>()
        for (i in 0 until modules.length()) {
            val module = modules.getJSONObject(i)
            // Keeps only modules whose plural type name is "Assignments" in any case and whose
            // visible flag is exactly 1; everything else, hidden modules included, is skipped.
            if (!module
                    .getString("modplural")
                    .equals("Assignments", ignoreCase = true) ||
                module.getInt("visible") != 1
            ) {
                continue
            }
            val assignment =
                Assignment().also {
                    it.id = module["id"].toString()
                    it.link = module.getString("url")
                    it.title = module.getString("name")
                }
            // When completion data is present its state alone decides submission, with 1 meaning
            // submitted; otherwise one extra request per assignment asks for the submission
            // status, sending the module's instance value as assignid rather than its id.
            if (module.has("completiondata")) {
                assignment.isSubmitted = module.getJSONObject("completiondata").getInt("state") == 1
            } else {
                payload =
                    Jsoup
                        .connect(
                            "https://${university.url}/webservice/rest/server.php?moodlewsrestformat=json&wsfunction=mod_assign_get_submission_status",
                        ).data("wstoken", getToken(cookies))
                        .data("wsfunction", "mod_assign_get_submission_status")
                        .data("moodlewssettinglang", "en")
                        .data("moodlewssettinglang", "true")
                        .data("moodlewssettingfilter", "true")
                        .data("userid", getUserId(cookies))
                        .data("assignid", module["instance"].toString())
                        .header("Content-Type", "application/x-www-form-urlencoded")
                        .ignoreContentType(true)
                        .method(Connection.Method.POST)
                        .execute()
                val statusJson = JSONObject(payload.body()).getJSONObject("lastattempt")
                // If the last attempt carries no submission, isSubmitted keeps the value
                // Assignment starts with.
                if (statusJson.has("submission")) {
                    assignment.isSubmitted =
                        statusJson.getJSONObject("submission")
                            .getString("status")
                            .equals("submitted", ignoreCase = true)
                }
            }
            // Timestamps arrive in seconds and are scaled to milliseconds, e.g. 1700000000 becomes
            // 1700000000000. A label containing both words counts as the start date because the
            // first branch wins, labels with neither are ignored, and a later matching entry
            // overwrites an earlier one.
            if (module.has("dates")) {
                val datesArr = module.getJSONArray("dates")
                for (j in 0 until datesArr.length()) {
                    val obj = datesArr.getJSONObject(j)
                    when {
                        obj
                            .getString("label")
                            .contains("Opened", ignoreCase = true) -> {
                            assignment.startDate = obj.getLong("timestamp") * 1000
                        }

                        obj
                            .getString("label")
                            .contains("Due", ignoreCase = true) -> {
                            assignment.endDate = obj.getLong("timestamp") * 1000
                        }
                    }
                }
            }
            // Matches the assignment to its entry in the assignments response by comparing the
            // module id with cmid; the introattachments of every matching entry are appended.
            for (j in 0 until enhancedInfoArr.length()) {
                val obj = enhancedInfoArr.getJSONObject(j)
                if (assignment.id != obj["cmid"].toString()) continue
                val attachmentsArr = obj.getJSONArray("introattachments")
                for (k in 0 until attachmentsArr.length()) {
                    val attchObj = attachmentsArr.getJSONObject(k)
                    assignment.attachments.add(
                        Attachment().also {
                            // Each field is copied only when its key is present, so absent keys
                            // leave the Attachment's initial values in place.
                            if (attchObj.has("filename")) {
                                it.filename = attchObj.getString("filename")
                            }
                            if (attchObj.has("fileurl")) {
                                it.url = attchObj.getString("fileurl")
                            }
                            if (attchObj.has("filesize")) {
                                it.size = attchObj.getLong("filesize")
                            }
                            if (attchObj.has("mimetype")) {
                                it.mimetype = attchObj.getString("mimetype")
                            }
                        },
                    )
                }
            }
            assignments.add(assignment)
        }
        return assignments
    }

    /**
     * Returns one page of discussions from the course's forum, or an empty list when no suitable
     * forum is found.
     */
    @Throws(NotAuthorizedException::class, NotReachableException::class, PlatformException::class, IOException::class)
    private fun getCourseAnnouncementsUncaught(
        courseId: String,
        pageNum: Int,
        pageSize: Int,
        cookies: Map<String, String>,
    ): ArrayList<Announcement> {
        // Only the first module across all sections is checked; an empty course, or a first module
        // that is not a visible forum, returns an empty list without further requests.
        val modules = getModules(courseId = courseId, cookies = cookies)
        if (modules.length() == 0) return arrayListOf()
        val mod = modules.getJSONObject(0)
        if (!mod
                .getString("modplural")
                .equals("Forums", ignoreCase = true) ||
            mod.getInt("visible") != 1
        ) {
            return arrayListOf()
        }
        // The module's instance value, not its id, is sent as forumid.
        val forumId = mod["instance"].toString()
        // pageNum and pageSize are sent as page and perpage without any checks, so how pages are
        // counted is left to the server.
        val payload =
            Jsoup
                .connect(
                    "https://${university.url}/webservice/rest/server.php?moodlewsrestformat=json&wsfunction=mod_forum_get_forum_discussions",
                ).data("wstoken", getToken(cookies))
                .data("wsfunction", "mod_forum_get_forum_discussions")
                .data("moodlewssettinglang", "en")
                .data("moodlewssettinglang", "true")
                .data("moodlewssettingfilter", "true")
                .data("sortorder", "1")
                .data("perpage", pageSize.toString())
                .data("page", pageNum.toString())
                .data("forumid", forumId)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .ignoreContentType(true)
                .method(Connection.Method.POST)
                .execute()
        val discussionsJson = JSONObject(payload.body()).getJSONArray("discussions")
        val announcements = arrayListOf<Announcement>()
        for (i in 0 until discussionsJson.length()) {
            val obj = discussionsJson.getJSONObject(i)
            announcements.add(
                Announcement().also {
                    it.id = obj["discussion"].toString()
                    // The link is built from the discussion id, e.g. id 15 gives
                    // /mod/forum/discuss.php?d=15 on the university host.
                    it.link = "https://${university.url}/mod/forum/discuss.php?d=${it.id}"
                    it.title = obj.getString("subject")
                    it.content = obj.getString("message")
                    // created is in seconds; multiplying by 1000L gives milliseconds in Long
                    // arithmetic.
                    it.dateMS = obj.getLong("created") * 1000L
                },
            )
        }
        return announcements
    }

    /**
     * Returns the modules of every section of one course as a single flat JSONArray.
     */
    @Throws(NotAuthorizedException::class, NotReachableException::class, PlatformException::class, IOException::class)
    private fun getModules(
        courseId: String,
        cookies: Map<String, String>,
    ): JSONArray {
        // Batches two functions into one tool_mobile_call_external_functions request: index 0 asks
        // for the course contents with the options shown, index 1 looks courses up by id. The id
        // list comes from a full getCourses call, e.g. courses 3 and 7 give "3,7"; because that is
        // the public wrapper, its failures arrive already turned into NotReachableException or
        // PlatformException. Only the index 0 response is read below.
        val payload =
            Jsoup
                .connect(
                    "https://${university.url}/webservice/rest/server.php?moodlewsrestformat=json&wsfunction=tool_mobile_call_external_functions",
                ).data("wstoken", getToken(cookies))
                .data("wsfunction", "tool_mobile_call_external_functions")
                .data("moodlewssettinglang", "en")
                .data(
                    "requests[0][arguments]",
                    "{\"courseid\":\"${courseId}\",\"options\":[{\"name\":\"excludemodules\",\"value\":\"0\"},{\"name\":\"excludecontents\",\"value\":\"1\"},{\"name\":\"includestealthmodules\",\"value\":\"1\"}]}",
                ).data("requests[0][function]", "core_course_get_contents")
                .data("requests[0][settingfilter]", "1")
                .data("requests[0][settingfileurl]", "1")
                .data("requests[1][function]", "core_course_get_courses_by_field")
                .data(
                    "requests[1][arguments]",
                    "{\"field\":\"ids\",\"value\":\"${getCourses(cookies).map { it.id }.joinToString(",")}\"}",
                ).data("requests[1][settingfilter]", "1")
                .data("requests[1][settingfileurl]", "1")
                .header("Content-Type", "application/x-www-form-urlencoded")
                .ignoreContentType(true)
                .method(Connection.Method.POST)
                .execute()
        val json = JSONObject(payload.body())
        // Each batched response carries its result as a JSON-encoded string in data, so it must be
        // parsed a second time into an array of sections.
        val dataStr =
            json
                .getJSONArray("responses")
                .getJSONObject(0)
                .getString("data")
        val dataJson = JSONArray(dataStr)
        // The modules of every section, in section order, flattened into one array.
        val modules = JSONArray()
        // A section without a modules array makes getJSONArray throw JSONException, failing the
        // whole lookup.
        for (i in 0 until dataJson.length()) dataJson.getJSONObject(i).getJSONArray("modules").forEach { modules.put(it) }
        return modules
    }

    /**
     * Resolves the user id through core_webservice_get_site_info on the first call and returns the
     * cached value after that.
     */
    @Throws(NotAuthorizedException::class, IOException::class)
    private fun getUserId(cookies: Map<String, String>): String {
        if (userId == null) {
            // The token is read here directly rather than through getToken, with the same
            // missing-token error.
            val token = cookies["token"] ?: throw NotAuthorizedException("cookies: token is missing")
            val payload =
                Jsoup
                    .connect(
                        "https://${university.url}/webservice/rest/server.php?moodlewsrestformat=json&wsfunction=core_webservice_get_site_info",
                    ).data("wstoken", token)
                    .data("wsfunction", "core_webservice_get_site_info")
                    .data("moodlewssettinglang", "true")
                    .data("moodlewssettingfilter", "true")
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .ignoreContentType(true)
                    .method(Connection.Method.POST)
                    .execute()
            val json = JSONObject(payload.body())
            // userid is stored as text, so a numeric 5 becomes "5".
            userId = json["userid"].toString()
        }
        // Not null here because the branch above either assigned it or threw.
        return userId!!
    }

    /**
     * Read by every request builder except the site-info call in getUserId, and fails at once with
     * NotAuthorizedException when the token cookie is absent.
     */
    @Throws(NotAuthorizedException::class)
    private fun getToken(cookies: Map<String, String>): String =
        cookies["token"] ?: throw NotAuthorizedException("cookies: token is missing")
}
