/*
 * Tests eClass sign-in and fetching end to end through ELearningService, EClassPlatform and
 * University, against the server set up by StandIn.start from stubs/data.json. The tests cover a
 * full fetch, stored-cookie reuse, announcement paging, rejected credentials and HTTP errors. The
 * static helpers options, titles and assertSampleCourses are shared, and the Moodle and sign-on
 * tests import them.
 */
package gr.fentavan.services.elearning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gr.fentavan.services.elearning.components.Options;
import gr.fentavan.services.elearning.components.University;
import gr.fentavan.services.elearning.exceptions.NotAuthorizedException;
import gr.fentavan.services.elearning.exceptions.NotReachableException;
import gr.fentavan.services.elearning.models.Announcement;
import gr.fentavan.services.elearning.models.Assignment;
import gr.fentavan.services.elearning.models.Course;
import gr.fentavan.services.elearning.models.ELearningResponse;
import gr.fentavan.services.elearning.platforms.EClassPlatform;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandIn;

/**
 * Runs the library against the stand-in for the universities' servers (stubs/, sample data).
 */
public class EClassTest {

    @BeforeAll
    static void standIn() throws Exception {
        StandIn.start("stubs/data.json");
    }

    /**
     * Leaves cookies and every other option at their defaults, so each call means a fresh sign-in
     * unless a test sets cookies itself.
     */
    static Options options(String university, String username, String password) {
        Options options = new Options();
        options.university = university;
        options.username = username;
        options.password = password;
        return options;
    }

    /**
     * Reads the title of an Assignment and casts anything else to Announcement, so any other
     * element type throws ClassCastException.
     */
    static List<String> titles(List<?> items) {
        return items.stream().map(i -> i instanceof Assignment a ? a.title : ((Announcement) i).title).toList();
    }

    /** The sample's courses for "student", as every eClass site serves them. */
    static void assertSampleCourses(List<Course> courses) {
        assertEquals(List.of("ALG101", "PHY102"), courses.stream().map(c -> c.id).toList());
        assertEquals("Linear Algebra", courses.get(0).name);
        // Assignments come newest first, so index 2 is the oldest one, which is already submitted
        // and expired.
        assertEquals(List.of("Homework 3", "Homework 2", "Homework 1"), titles(courses.get(0).assignments));
        Assignment past = courses.get(0).assignments.get(2);
        assertEquals(1769904000L, past.endDate);
        assertTrue(past.isSubmitted && past.isExpired);
        assertEquals("8.5", past.grade);
        Assignment open = courses.get(0).assignments.get(1);
        assertFalse(open.isSubmitted || open.isExpired);
        assertEquals(1894710600L, open.endDate);
        assertEquals(20, courses.get(0).announcements.size());
        assertEquals("Lecture 22 notes", courses.get(0).announcements.get(0).title);
        assertEquals(List.of("Room change", "Lab safety"), titles(courses.get(1).announcements));
    }

    @Test
    void uoaSignsInAndReturnsEveryCourseFilled() throws Exception {
        // The username has padding spaces and capitals and still signs in, so neither may stop
        // sign-in on this path.
        ELearningResponse response = new ELearningService(options("uoa", "  STUDENT ", "secret")).get();

        assertSampleCourses(response.courses);
        assertEquals("https://eclass.uoa.gr/modules/work/index.php?course=ALG101&id=ALG101-hw1", response.courses.get(0).assignments.get(2).link);
        // The session token is 32 lowercase hex characters.
        assertTrue(response.cookies.get("token").matches("[0-9a-f]{32}"));
    }

    @Test
    void rejectedOrMissingCredentialsThrowNotAuthorized() {
        assertThrows(NotAuthorizedException.class, () -> new ELearningService(options("uoa", "student", "wrong")).get());
        // A null username must also end in NotAuthorizedException, not in a NullPointerException.
        assertThrows(NotAuthorizedException.class, () -> new ELearningService(options("uoa", null, "secret")).get());
    }

    @Test
    void storedCookiesAreKeptWhileValidAndReplacedWhenNot() throws Exception {
        Options options = options("uniwa", "student", "secret");
        // A token of the right shape that the site does not accept must trigger a new sign-in,
        // which is why the returned cookies differ.
        options.cookies = Map.of("token", "0123456789abcdef0123456789abcdef");
        ELearningResponse fresh = new ELearningService(options).get();
        assertNotEquals(options.cookies, fresh.cookies);
        assertSampleCourses(fresh.courses);

        options.cookies = fresh.cookies;
        ELearningResponse again = new ELearningService(options).get();
        // assertSame checks that valid stored cookies come back as the very same map, so no new
        // sign-in took place.
        assertSame(fresh.cookies, again.cookies);
        assertSampleCourses(again.courses);
    }

    @Test
    void announcementsArePagedNewestFirst() throws Exception {
        ELearningService service = new ELearningService(options("aua", "student", "secret"));
        Map<String, String> cookies = service.requestCookies();

        // Page 1 of size 2 asks the site for rows from offset 1 × 2 = 2, which skips the two
        // newest; the first page would start at "Lecture 22 notes".
        assertEquals(List.of("Lecture 20 notes", "Lecture 19 notes"), titles(service.getCourseAnnouncements("ALG101", 1, 2, cookies)));
    }

    @Test
    void anHttpErrorDuringSignInOrFetchIsNotReachable() {
        University university = new University(options("uoa", "student", "secret"));
        // The extra path makes every request miss, so an HTTP error during login and during each
        // of the three platform calls must surface as NotReachableException.
        university.url = "eclass.uoa.gr/missing";
        assertThrows(NotReachableException.class, () -> university.login.request());
        EClassPlatform platform = new EClassPlatform(university);
        Map<String, String> cookies = Map.of("token", "0123456789abcdef0123456789abcdef");
        assertThrows(NotReachableException.class, () -> platform.getCourses(cookies));
        assertThrows(NotReachableException.class, () -> platform.getCourseAssignments("ALG101", cookies));
        assertThrows(NotReachableException.class, () -> platform.getCourseAnnouncements("ALG101", 0, 20, cookies));
    }

    @Test
    void eClassPlatformFillsTheSameCourses() throws Exception {
        Options options = options("duth", "student", "secret");
        Map<String, String> cookies = new ELearningService(options).requestCookies();
        // Calls EClassPlatform directly, reusing cookies from the service, to check that it builds
        // the same courses without ELearningService.
        List<Course> courses = new EClassPlatform(new University(options)).getCoursesFull(cookies);

        assertSampleCourses(courses);
        // The last of the 20 announcements keeps its date text in dateStr.
        assertEquals("Mon, 19 Jan 2026", courses.get(0).announcements.get(19).dateStr);
    }
}
