/*
 * Tests date parsing in Parser, through an EClassParser, and the rejection of an unknown
 * university key by the University constructor.
 */
package gr.fentavan.services.elearning.components;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import gr.fentavan.services.elearning.parsers.EClassParser;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class ComponentsTest {

    @Test
    void toSecondsReadsGreekAndEnglishDatesAndNullOtherwise() {
        Options options = new Options();
        options.university = "uoa";
        Parser parser = new EClassParser(new University(options));
        // Midnight in the system zone, so the expected value holds on any machine the test runs
        // on.
        long day = LocalDate.of(2026, 1, 5).atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
        // The Greek string is formatted by the JVM's own Greek locale, so it matches whatever day
        // and month names that JVM uses.
        String greek = new SimpleDateFormat("E, dd MMM yyyy", new Locale("el", "GR")).format(new Date(day * 1000));

        assertEquals(day, parser.toSeconds(greek));
        assertEquals(day, parser.toSeconds("Mon, 05 Jan 2026"));
        assertEquals(day, parser.toSeconds("Mon Jan 05, 2026"));
        // Day-month-year with a time adds 12 × 3600 + 30 × 60 = 45000 seconds to local midnight.
        assertEquals(day + 12 * 3600 + 30 * 60, parser.toSeconds("05-01-2026 12:30:00"));
        // Unparseable text and null both give null rather than an exception.
        assertNull(parser.toSeconds("next week"));
        assertNull(parser.toSeconds(null));
    }

    @Test
    void unknownUniversityIsRejected() {
        Options options = new Options();
        options.university = "nowhere";
        // The constructor itself throws for an unknown key, before any request is made.
        assertThrows(IllegalArgumentException.class, () -> new University(options));
    }
}
