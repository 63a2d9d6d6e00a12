/*
 * Tests the Moodle sites through ELearningService and MoodlePlatform against the server that
 * StandIn.start sets up from stubs/data.json. One site signs in with the mobile token and two sign
 * in through single sign-on. Besides the sample courses, it checks how Moodle errors map to the
 * library's exception types, and that a consent page shown after the password is passed exactly
 * once. The titles and options helpers come from EClassTest, and assertSampleCourses here is the
 * Moodle counterpart, keyed to user "maria".
 */
package gr.fentavan.services.elearning;

import static gr.fentavan.services.elearning.EClassTest.options;
import static gr.fentavan.services.elearning.EClassTest.titles;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gr.fentavan.services.elearning.components.Options;
import gr.fentavan.services.elearning.components.University;
import gr.fentavan.services.elearning.exceptions.NotAuthorizedException;
import gr.fentavan.services.elearning.exceptions.NotReachableException;
import gr.fentavan.services.elearning.exceptions.PlatformException;
import gr.fentavan.services.elearning.models.Assignment;
import gr.fentavan.services.elearning.models.Course;
import gr.fentavan.services.elearning.models.ELearningResponse;
import gr.fentavan.services.elearning.platforms.MoodlePlatform;

import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandIn;

/**
 * The Moodle sites, through the mobile token and through single sign-on, against the stand-in.
 */
class MoodleTest {

    @BeforeAll
    static void standIn() throws Exception {
        StandIn.start("stubs/data.json");
    }

    /** The sample's courses for "maria", as every Moodle site serves them. */
    static void assertSampleCourses(List<Course> courses) {
        // For this user the courses come in the order PHY102, CS103, unlike the eClass sample.
        assertEquals(List.of("PHY102", "CS103"), courses.stream().map(c -> c.id).toList());
        Assignment lab = courses.get(0).assignments.get(0);
        assertEquals("Lab report", lab.title);
        assertFalse(lab.isSubmitted);
        // The attachments keep the site's order, and each one carries its own mimetype.
        assertEquals(List.of("lab1.docx", "data.csv"), lab.attachments.stream().map(a -> a.filename).toList());
        assertEquals("text/csv", lab.attachments.get(1).mimetype);
        assertEquals(List.of("Room change", "Lab safety"), titles(courses.get(0).announcements));
        assertTrue(courses.get(1).assignments.get(0).isSubmitted);
    }

    @Test
    void uocSignsInWithTheMobileTokenAndReturnsTheCourses() throws Exception {
        Options options = options("uoc", "maria", "pass123");
        // An unknown stored token must be replaced by a new sign-in, so the returned cookies
        // differ from the stored ones.
        options.cookies = Map.of("token", "unknown");
        ELearningResponse response = new ELearningService(options).get();

        assertNotEquals(options.cookies, response.cookies);
        assertSampleCourses(response.courses);
        Assignment lab = response.courses.get(0).assignments.get(0);
        // Both dates arrive as epoch seconds.
        assertEquals(1790812800L, lab.startDate);
        assertEquals(1894298400L, lab.endDate);
        assertThrows(NotAuthorizedException.class, () -> new ELearningService(options("uoc", "maria", "wrong")).get());
    }

    @Test
    void moodleErrorsBecomeTheLibrarysExceptions() {
        University university = new University(options("uoc", "newcomer", "welcome"));
        // The "newcomer" account makes the token request fail with PlatformException, not
        // NotAuthorizedException. An expired token passed to getCourses below fails the same way.
        assertThrows(PlatformException.class, () -> university.login.request());
        MoodlePlatform platform = new MoodlePlatform(university);
        assertThrows(PlatformException.class, () -> platform.getCourses(Map.of("token", "expired")));
        // A path that misses turns the same login into NotReachableException, so HTTP errors and
        // Moodle errors stay apart.
        university.url = "elearn.uoc.gr/missing";
        assertThrows(NotReachableException.class, () -> university.login.request());
    }

    /** Whether login.ntua.gr shows its consent page to this user after the password. */
    static boolean ntuaAsksConsent(String username, String password) throws Exception {
        // The "abs:" prefix makes Jsoup resolve the form action against the page's URL. The get
        // and the post are separate connections that share no cookies, so the answer depends only
        // on what the server keeps for this user.
        String action = Jsoup.connect("https://login.ntua.gr/idp/profile/SAML2/Redirect/SSO?RelayState=https%3A%2F%2Fhelios.ntua.gr%2F").get().select("form").attr("abs:action");
        return Jsoup.connect(action).data("j_username", username).data("j_password", password).post()
                .text().contains("Information to be Provided to Service");
    }

    @Test
    void ntuaPassesTheConsentPageOnceAndSignsIn() throws Exception {
        // The order matters: consent is asked before the first sign-in, the library passes it
        // during that sign-in, and then it is no longer asked, so the second sign-in goes without
        // it.
        assertTrue(ntuaAsksConsent("student", "secret"));
        List<Course> first = new ELearningService(options("ntua", "student", "secret")).get().courses;
        assertFalse(ntuaAsksConsent("student", "secret"));
        List<Course> second = new ELearningService(options("ntua", "student", "secret")).get().courses;

        assertEquals(List.of("Homework 1", "Homework 2"), titles(first.get(0).assignments));
        assertEquals(List.of("ALG101", "PHY102"), second.stream().map(c -> c.id).toList());
        assertThrows(NotAuthorizedException.class, () -> new ELearningService(options("ntua", "student", "wrong")).get());
        // A wrong password and an unknown user must both be rejected as NotAuthorizedException.
        assertThrows(NotAuthorizedException.class, () -> new ELearningService(options("ntua", "nobody", "secret")).get());
    }

    @Test
    void authSignsInThroughSaml() throws Exception {
        // This sign-in goes through SAML and must produce the same sample courses as the
        // mobile-token site.
        assertSampleCourses(new ELearningService(options("auth", "maria", "pass123")).get().courses);
        assertThrows(NotAuthorizedException.class, () -> new ELearningService(options("auth", "maria", "wrong")).get());
    }

    @Test
    void moodlePlatformReadsTheAssignmentsOfEverySection() throws Exception {
        // "student" on this site has other data than "maria": two assignments spread over sections
        // in the first course, and one in the second.
        Options options = options("uoc", "student", "secret");
        Map<String, String> cookies = new ELearningService(options).requestCookies();
        List<Course> courses = new MoodlePlatform(new University(options)).getCoursesFull(cookies);

        assertEquals(List.of("Homework 1", "Homework 2"), titles(courses.get(0).assignments));
        assertTrue(courses.get(0).assignments.get(0).isSubmitted);
        assertEquals("application/pdf", courses.get(0).assignments.get(0).attachments.get(0).mimetype);
        assertEquals(20, courses.get(0).announcements.size());
        // Announcement links must be absolute and point at the site's forum discussion page.
        assertTrue(courses.get(0).announcements.get(0).link.startsWith("https://elearn.uoc.gr/mod/forum/discuss.php?d="));
        assertEquals(List.of("Lab report"), titles(courses.get(1).assignments));
    }
}
