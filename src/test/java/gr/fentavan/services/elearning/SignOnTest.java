/*
 * Tests the eClass sites that sign in through CAS or SAML, against the server from StandIn.start,
 * and checks that they produce the shared sample courses and reject bad credentials.
 */
package gr.fentavan.services.elearning;

import static gr.fentavan.services.elearning.EClassTest.assertSampleCourses;
import static gr.fentavan.services.elearning.EClassTest.options;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import gr.fentavan.services.elearning.exceptions.NotAuthorizedException;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandIn;

/**
 * The eClass sites behind CAS and SAML single sign-on, against the stand-in.
 */
class SignOnTest {

    @BeforeAll
    static void standIn() throws Exception {
        StandIn.start("stubs/data.json");
    }

    @Test
    void panteionSignsInThroughCasAndReadsThePortfolio() throws Exception {
        assertSampleCourses(new ELearningService(options("panteion", "student", "secret")).get().courses);
    }

    @Test
    void everyCasFormKindSignsInAndRejectsAWrongPassword() throws Exception {
        // The key is passed as the assertion message, so a failure names the site whose form kind
        // broke.
        for (String key : List.of("hmu", "tuc", "unipi")) {
            // Course ids are sorted before the comparison, so the order each site returns them in
            // does not matter here.
            assertEquals(List.of("CS103", "PHY102"),
                    new ELearningService(options(key, "maria", "pass123")).get().courses.stream().map(c -> c.id).sorted().toList(), key);
            assertThrows(NotAuthorizedException.class, () -> new ELearningService(options(key, "maria", "wrong")).get(), key);
        }
    }

    @Test
    void upatrasSignsInThroughSaml() throws Exception {
        assertSampleCourses(new ELearningService(options("upatras", "student", "secret")).get().courses);
        assertThrows(NotAuthorizedException.class, () -> new ELearningService(options("upatras", "student", "wrong")).get());
        // An unknown user must be rejected like a wrong password, through the two error texts the
        // SAML login matches.
        assertThrows(NotAuthorizedException.class, () -> new ELearningService(options("upatras", "nobody", "secret")).get());
    }
}
