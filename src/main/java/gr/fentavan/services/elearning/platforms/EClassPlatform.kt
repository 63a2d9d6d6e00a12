/*
 * Scrapes one university's e-learning site over HTTP with Jsoup and turns its HTML and JSON into
 * Course, Assignment and Announcement models. Every request uses the "token" cookie from getToken.
 * Courses send it as a form field, while assignments and announcements send it as the PHPSESSID
 * cookie. Each public override delegates to a private *Uncaught method and converts the Jsoup and
 * I/O exceptions it lists into PlatformException or NotReachableException. The private methods
 * raise NotAuthorizedException when the token is missing or the server reports it invalid.
 * transformLinks and parseDate are shared helpers in the companion object.
 */
package gr.fentavan.services.elearning.platforms

import gr.fentavan.services.elearning.components.Platform
import gr.fentavan.services.elearning.components.University
import gr.fentavan.services.elearning.exceptions.NotAuthorizedException
import gr.fentavan.services.elearning.exceptions.NotReachableException
import gr.fentavan.services.elearning.exceptions.PlatformException
import gr.fentavan.services.elearning.models.Announcement
import gr.fentavan.services.elearning.models.Assignment
import gr.fentavan.services.elearning.models.Course
import java.io.IOException
import java.net.MalformedURLException
import java.net.SocketTimeoutException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.jsoup.Connection
import org.jsoup.HttpStatusException
import org.jsoup.Jsoup
import org.jsoup.UnsupportedMimeTypeException
import org.jsoup.nodes.Document

class EClassPlatform(university: University) : Platform(university) {

    /**
     * The catch order matters: the Jsoup and java.net exceptions caught first are IOException
     * subclasses, so a general IOException handler placed earlier would swallow them. HTTP status
     * errors and timeouts become NotReachableException; the other caught exceptions become
     * PlatformException.
     */
    override fun getCourses(cookies: Map<String, String>) = try {
        getCoursesUncaught(cookies)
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
    }

    /**
     * Maps the same exceptions as getCourses.
     */
    override fun getCourseAssignments(courseId: String, cookies: Map<String, String>) = try {
        getCourseAssignmentsUncaught(courseId, cookies)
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
    }

    /**
     * Maps the same exceptions as getCourses.
     */
    override fun getCourseAnnouncements(
        courseId: String,
        pageNum: Int,
        pageSize: Int,
        cookies: Map<String, String>
    ) = try {
        getCourseAnnouncementsUncaught(courseId, pageNum, pageSize, cookies)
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
    }

    /**
     * POSTs the token as a form field and reads the body as markup containing course elements;
     * each one yields a Course from its code and title attributes.
     */
    private fun getCoursesUncaught(cookies: Map<String, String>): ArrayList<Course> {
        val response = Jsoup.connect("https://${university.url}/modules/mobile/mcourses.php")
            .header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
            .data("token", getToken(cookies))
            .method(Connection.Method.POST)
            .execute()

        // A body of exactly "EXPIRED" is the server's sign that the token is no longer valid.
        val document = if (response.body() != "EXPIRED")
            Jsoup.parse(response.body(), "https://${university.url}")
        else
            throw NotAuthorizedException("cookies: token has expired")

        return document.select("course")
            .mapTo(ArrayList()) { course ->
                Course().apply {
                    id = course.attr("code")
                    name = course.attr("title")
                }
            }
    }

    private fun getCourseAssignmentsUncaught(
        courseId: String,
        cookies: Map<String, String>
    ): ArrayList<Assignment> {
        // Redirects are not followed, so a bounce to the login page shows up here as a non-200
        // status instead of a login page parsed as assignments.
        val data = Jsoup.connect("https://${university.url}/modules/work/?course=$courseId")
            .header("Cookie", "PHPSESSID=${getToken(cookies)}")
            .method(Connection.Method.GET)
            .followRedirects(false)
            .execute()

        if (data.statusCode() != 200) {
            // With a Location header lacking "login_form.php" the course simply has no
            // assignments. A login redirect, or a non-200 reply with no Location header (the safe
            // call yields null, which is not equal to false), throws instead.
            if (data.headers()["Location"]?.contains("login_form.php") == false) return arrayListOf()
            else throw NotAuthorizedException("Cannot get course assignments")
        }

        val assignments = ArrayList<Assignment>()

        // Links are made absolute so that each stored assignment link is a full URL.
        val document = transformLinks(Jsoup.parse(data.body(), "https://${university.url}"))

        document.select("#assignment_table > tbody > tr").forEach { td ->
            var id: String? = null
            var link: String? = null
            var startDate: Long? = null
            var endDate: Long? = null
            var isExpired = false

            // Hidden rows show only a start date: the last two space-separated words of the second
            // cell, in the form "dd-MM-yyyy HH:mm:ss". A parse failure here is not caught inside
            // this loop.
            if (td.select("tr").first()!!.attr("class") == "not_visible") {
                td.select("tr > td:nth-child(2)").first()!!.text().split(" ").let {
                    val date = "${it[it.size - 2]} ${it[it.size - 1]}"
                    startDate = parseDate(date)
                }
            } else {
                td.select("tr > td > a").first()!!.attr("href").let { href ->
                    link = href
                    id = href.split("id=").dropLastWhile { it.isEmpty() }[1]
                }
                // An expired assignment is recognised by a red text-danger span inside the second
                // cell.
                isExpired = td.select("tr > td:nth-child(2)").first()!!
                    .outerHtml().contains("(<small><span class=\"text-danger\">")
                // For visible rows the first two words of the second cell form the end date; if
                // they do not parse, endDate stays null.
                td.select("tr > td:nth-child(2)").first()!!.text().split(" ").let { dateArr ->
                    try {
                        endDate = parseDate(dateArr[0] + " " + dateArr[1])
                    } catch (_: ParseException) {
                    }
                }
            }

            val assignment = Assignment()
            assignment.id = id
            assignment.link = link
            assignment.title = td.select("tr > td").first()!!.text()
            assignment.startDate = startDate
            assignment.endDate = endDate
            // Submitted when the icon in the third cell has a class containing "check"; a row
            // without that icon makes first()!! throw.
            assignment.isSubmitted = td.select("tr > td:nth-child(3) > i").first()!!
                .attr("class").contains("check")
            assignment.isExpired = isExpired
            assignment.grade = td.select("tr > td:nth-child(4)").text()
            assignments.add(assignment)
        }

        // Hidden assignments carry only a start date, visible ones only an end date
        val invisibleAssignments = ArrayList(assignments.filter { it.startDate != null })
        // Each branch above sets only one of the two dates, so a row lands in at most one list. A
        // visible row whose end date did not parse lands in neither and is dropped.
        val visibleAssignments = ArrayList(assignments.filter { it.endDate != null })

        // Both lists are sorted newest first. Hidden assignments are then placed before visible
        // ones in the result.
        invisibleAssignments.sortWith(Comparator { a1, a2 -> a2.startDate!!.compareTo(a1.startDate!!) })
        visibleAssignments.sortWith(Comparator { a1, a2 -> a2.endDate!!.compareTo(a1.endDate!!) })

        val list = arrayListOf<Assignment>()

        list.addAll(invisibleAssignments)
        list.addAll(visibleAssignments)
        return list
    }

    private fun getCourseAnnouncementsUncaught(
        courseId: String,
        pageNum: Int,
        pageSize: Int,
        cookies: Map<String, String>
    ): ArrayList<Announcement> {
        // Epoch seconds, sent as the "_" parameter so that each request URL differs.
        val unixTime = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())

        // pageNum is zero-based: pageNum 2 with pageSize 10 requests rows starting at 20, at most
        // 10 of them.
        val url =
            "https://${university.url}/modules/announcements/?course=$courseId&sEcho=2&iColumns=2&sColumns=%2C&iDisplayStart=${pageNum * pageSize}&iDisplayLength=$pageSize&mDataProp_0=0&sSearch_0=&bRegex_0=false&bSearchable_0=true&mDataProp_1=1&sSearch_1=&bRegex_1=false&bSearchable_1=true&sSearch=&bRegex=false&_=$unixTime"

        // The headers describe an XMLHttpRequest coming from the site's own announcements page,
        // alongside the session cookie.
        val data = Jsoup.connect(url)
            .header("Connection", "keep-alive")
            .header("Accept", "application/json, text/javascript, */*; q=0.01")
            .header("X-Requested-With", "XMLHttpRequest")
            .header(
                "User-Agent",
                "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/99.0.4844.83 Safari/537.36"
            )
            .header("Sec-Fetch-Site", "same-origin")
            .header("Sec-Fetch-Mode", "cors")
            .header("Sec-Fetch-Dest", "empty")
            .header("Referer", "https://${university.url}/modules/announcements/myannouncements.php")
            .header("Accept-Language", "en-US,en;q=0.9,el;q=0.8,el-GR;q=0.7")
            .header("Cookie", "PHPSESSID=${getToken(cookies)}")
            .method(Connection.Method.GET)
            .execute()

        // This exact body means the session behind the token is no longer accepted.
        if (data.body() == "Unauthorized Access!") {
            throw NotAuthorizedException("cookies: token has expired")
        }

        val json = JSONObject(data.body())
        val announcements = ArrayList<Announcement>()

        // Each aaData entry is a row whose index 0 holds the announcement's HTML fragment and
        // index 1 its date text.
        val arr = json.getJSONArray("aaData")
        for (i in 0 until arr.length()) {
            val aaData = arr.getJSONArray(i)

            val doc = transformLinks(Jsoup.parse(aaData.getString(0), "https://${university.url}"))

            doc.select(".table_td_header > a").first()!!.attr("href").let { link ->
                val announcementId = link.split("an_id=")[1]
                val announcement = Announcement()

                announcement.id = announcementId
                announcement.link = link
                announcement.title = doc.select(".table_td_header > a").text()
                announcement.content = doc.select(".table_td_body").html()
                announcement.dateStr = aaData.getString(1)
                // This source gives no read state, so every announcement is reported as not new.
                announcement.isNew = false
                announcements.add(announcement)
            }
        }

        return announcements
    }

    /**
     * A missing token fails before any request is sent.
     */
    private fun getToken(cookies: Map<String, String>) = cookies["token"]
        ?: throw NotAuthorizedException("cookies: token is missing")

    companion object {
        private fun transformLinks(document: Document): Document {
            // absUrl resolves each link against the base URI given to Jsoup.parse, so relative
            // hrefs and image sources become full URLs.
            for (e in document.select("a")) e.attr("href", e.absUrl("href"))
            for (e in document.select("img")) e.attr("src", e.absUrl("src"))
            return document
        }

        // Returns epoch seconds, using the JVM's default time zone; input that does not match the
        // pattern throws ParseException.
        private fun parseDate(str: String) =
            SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.ENGLISH).parse(str)!!.time / 1000L
    }
}
