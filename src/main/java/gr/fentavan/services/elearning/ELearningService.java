/*
 * Front door to a university e-learning site. It builds a University from the caller's Options,
 * which picks the login, scraper and parser for that site, and then wraps their calls. Each data
 * kind goes through a scrape step and then a parse step, and the login and scrape wrappers fold
 * other failures into the library's own exception types. The public no-argument get first tries
 * the cookies already in the options; on any failure it logs in once and repeats the whole fetch.
 * The options object is shared with the University and its parts, so the default user agent
 * written here is seen by them too.
 */
package gr.fentavan.services.elearning;

import gr.fentavan.services.elearning.components.Options;
import gr.fentavan.services.elearning.components.Scraper;
import gr.fentavan.services.elearning.components.ScraperOutput;
import gr.fentavan.services.elearning.components.University;
import gr.fentavan.services.elearning.exceptions.NotAuthorizedException;
import gr.fentavan.services.elearning.exceptions.NotReachableException;
import gr.fentavan.services.elearning.exceptions.ParserException;
import gr.fentavan.services.elearning.exceptions.ScraperException;
import gr.fentavan.services.elearning.models.Announcement;
import gr.fentavan.services.elearning.models.Assignment;
import gr.fentavan.services.elearning.models.Course;
import gr.fentavan.services.elearning.models.ELearningResponse;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Map;

import org.jsoup.HttpStatusException;

public class ELearningService {

    /**
     * Built once in the constructor and never replaced; its options field is the very object the
     * caller passed in.
     */
    private University university;

    /**
     * Throws IllegalArgumentException when options.university names no supported site, so a
     * service is never built without a login, scraper and parser.
     */
    public ELearningService(Options options) {
        university = new University(options);
    }

    public Map<String, String> requestCookies() throws NotAuthorizedException, NotReachableException, ScraperException {
        // A missing user agent is filled in on the shared options before any request, so it stays
        // set for every later call as well.
        if (university.options.userAgent == null) {
            university.options.userAgent = "fentavan";
        }
        try {
            // The login reads username, password and any existing cookies from the same options;
            // the map it returns is what the scrape methods need.
            return university.login.request();
        } catch (Exception e) {
            // NotAuthorizedException, NotReachableException and ScraperException pass through
            // unchanged. HTTP status errors, timeouts and refused connections become
            // NotReachableException, and any other failure is wrapped in ScraperException.
            if (e instanceof NotAuthorizedException)
                throw (NotAuthorizedException) e;
            else if (e instanceof NotReachableException)
                throw (NotReachableException) e;
            else if (e instanceof ScraperException)
                throw (ScraperException) e;
            else if (e instanceof HttpStatusException || e instanceof SocketTimeoutException || e instanceof ConnectException)
                throw new NotReachableException(e);
            else
                throw new ScraperException(e);
        }
    }

    public ScraperOutput scrapeCourses(Map<String, String> cookies) throws NotAuthorizedException, NotReachableException, ScraperException {
        if (university.options.userAgent == null) {
            university.options.userAgent = "fentavan";
        }
        try {
            return university.scraper.scrapeCourses(cookies);
        } catch (Exception e) {
            // Authorization and scraper errors keep their type; HTTP status errors, timeouts and
            // refused connections are reported as NotReachableException, and the final branch
            // wraps what remains in ScraperException.
            if (e instanceof NotAuthorizedException)
                throw (NotAuthorizedException) e;
            else if (e instanceof ScraperException)
                throw (ScraperException) e;
            else if (e instanceof HttpStatusException || e instanceof SocketTimeoutException || e instanceof ConnectException)
                throw new NotReachableException(e);
            else
                throw new ScraperException(e);
        }
    }

    public ScraperOutput scrapeCourseAssignments(String courseId, Map<String, String> cookies) throws NotAuthorizedException, NotReachableException, ScraperException {
        if (university.options.userAgent == null) {
            university.options.userAgent = "fentavan";
        }
        try {
            return university.scraper.scrapeCourseAssignments(courseId, cookies);
        } catch (Exception e) {
            if (e instanceof NotAuthorizedException)
                throw (NotAuthorizedException) e;
            else if (e instanceof ScraperException)
                throw (ScraperException) e;
            else if (e instanceof HttpStatusException || e instanceof SocketTimeoutException || e instanceof ConnectException)
                throw new NotReachableException(e);
            else
                throw new ScraperException(e);
        }
    }

    public ScraperOutput scrapeCourseAnnouncements(String courseId, int pageNum, int pageSize, Map<String, String> cookies) throws NotAuthorizedException, NotReachableException, ScraperException {
        if (university.options.userAgent == null) {
            university.options.userAgent = "fentavan";
        }
        try {
            return university.scraper.scrapeCourseAnnouncements(courseId, pageNum, pageSize, cookies);
        } catch (Exception e) {
            if (e instanceof NotAuthorizedException)
                throw (NotAuthorizedException) e;
            else if (e instanceof ScraperException)
                throw (ScraperException) e;
            else if (e instanceof HttpStatusException || e instanceof SocketTimeoutException || e instanceof ConnectException)
                throw new NotReachableException(e);
            else
                throw new ScraperException(e);
        }
    }

    public ArrayList<Course> parseCourses(ScraperOutput scraperOutput) throws ParserException {
        try {
            // Parsing makes no request, so anything that is not already a ParserException is
            // wrapped in one, giving callers a single type to catch.
            return university.parser.parseCourses(scraperOutput);
        } catch (Exception e) {
            if (e instanceof ParserException)
                throw (ParserException) e;
            else
                throw new ParserException(e);
        }
    }

    public ArrayList<Assignment> parseCourseAssignments(ScraperOutput scraperOutput) throws ParserException {
        try {
            return university.parser.parseCourseAssignments(scraperOutput);
        } catch (Exception e) {
            if (e instanceof ParserException)
                throw (ParserException) e;
            else
                throw new ParserException(e);
        }
    }

    public ArrayList<Announcement> parseCourseAnnouncements(ScraperOutput scraperOutput) throws ParserException {
        try {
            return university.parser.parseCourseAnnouncements(scraperOutput);
        } catch (Exception e) {
            if (e instanceof ParserException)
                throw (ParserException) e;
            else
                throw new ParserException(e);
        }
    }

    public ArrayList<Course> getCourses(Map<String, String> cookies) throws NotAuthorizedException, NotReachableException, ScraperException, ParserException {
        // A scrape failure stops here before parsing starts; the output object goes straight to
        // the matching parse method.
        return parseCourses(scrapeCourses(cookies));
    }

    public ArrayList<Assignment> getCourseAssignments(String courseId, Map<String, String> cookies) throws NotAuthorizedException, NotReachableException, ScraperException, ParserException {
        return parseCourseAssignments(scrapeCourseAssignments(courseId, cookies));
    }

    public ArrayList<Announcement> getCourseAnnouncements(String courseId, int pageNum, int pageSize, Map<String, String> cookies) throws NotAuthorizedException, NotReachableException, ScraperException, ParserException {
        return parseCourseAnnouncements(scrapeCourseAnnouncements(courseId, pageNum, pageSize, cookies));
    }

    private ELearningResponse get(Map<String, String> cookies) throws NotAuthorizedException, NotReachableException, ScraperException, ParserException {
        // One listing request and then two per course, so 5 courses make 11 scrape-and-parse
        // rounds; the first failure aborts the whole fetch.
        ArrayList<Course> courses = getCourses(cookies);
        for (Course it : courses) {
            // Results are appended to each course's own lists, so the Course objects returned by
            // the parser are filled in place.
            it.assignments.addAll(getCourseAssignments(it.id, cookies));
            it.announcements.addAll(
                    getCourseAnnouncements(
                            it.id,
                            Scraper.ANNOUNCEMENTS_PAGE_NUM,
                            Scraper.ANNOUNCEMENTS_PAGE_SIZE,
                            cookies));
        }
        // The response carries the cookies actually used, so a caller can keep fresh ones obtained
        // through the fallback login.
        return new ELearningResponse(courses, cookies);
    }

    public ELearningResponse get() throws NotAuthorizedException, NotReachableException, ScraperException, ParserException {
        try {
            // Throwing here only routes an absent or empty cookie map into the same login fallback
            // as a failed fetch.
            if (university.options.cookies == null || university.options.cookies.isEmpty()) {
                throw new Exception("invalid-cookies");
            }
            return get(university.options.cookies);
        } catch (Exception e) {
            // Any failure of the first attempt, including parse errors, leads to a fresh login and
            // one full retry; errors from this second attempt reach the caller.
            return get(requestCookies());
        }
    }
}
