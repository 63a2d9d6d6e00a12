/*
 * Feeds hand-built HTML and JSON into EClassParser and EClassHTMLParser through ScraperOutput,
 * with no network. The tests check how assignment rows are ordered and dated, how announcement
 * rows are read in both array and keyed form, and how a portfolio row gives a course id and name.
 * The times are built in the system zone, so they agree with the parser on any machine.
 */
package gr.fentavan.services.elearning.parsers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gr.fentavan.services.elearning.components.Options;
import gr.fentavan.services.elearning.components.ScraperOutput;
import gr.fentavan.services.elearning.components.University;
import gr.fentavan.services.elearning.models.Announcement;
import gr.fentavan.services.elearning.models.Assignment;
import gr.fentavan.services.elearning.models.Course;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;

import org.junit.jupiter.api.Test;

class EClassParserTest {

    static University university(String key) {
        Options options = new Options();
        options.university = key;
        return new University(options);
    }

    /**
     * The month, the year and a minute of 30 are fixed, so for example seconds(5, 13) is the fifth
     * day at 13:30 local time.
     */
    static long seconds(int day, int hour) {
        return LocalDateTime.of(2026, 1, day, hour, 30).atZone(ZoneId.systemDefault()).toEpochSecond();
    }

    /**
     * A visible row links to the assignment. An expired row adds the red "expired" span after the
     * due date, and a submitted row shows the check icon and grade "9" instead of the minus icon
     * and an empty grade.
     */
    static String row(String id, String due, boolean expired, boolean submitted) {
        return "<tr><td><a href=\"/modules/work/index.php?course=C1&amp;id=" + id + "\">Work " + id + "</a></td><td>" + due
                + (expired ? " (<small><span class=\"text-danger\">expired</span></small>)" : "") + "</td><td><i class=\"fa "
                + (submitted ? "fa-check" : "fa-minus") + "\"></i></td><td>" + (submitted ? "9" : "") + "</td></tr>";
    }

    /**
     * A hidden row has the not_visible class, no link and an "Opens on" date in place of a due
     * date.
     */
    static String hidden(String title, String opens) {
        return "<tr class=\"not_visible\"><td>" + title + "</td><td>Opens on " + opens + "</td><td><i class=\"fa fa-minus\"></i></td><td></td></tr>";
    }

    @Test
    void assignmentsPutHiddenFirstEachNewestFirstWithDatesInSeconds() throws Exception {
        ScraperOutput so = new ScraperOutput();
        // The input order is Work 1, Early, Work 2, Late. The expected order puts the hidden rows
        // first, Late (opens day 6) before Early (day 4), then Work 2 (due day 5) before Work 1
        // (due day 3).
        so.courseAssignmentsStr = "<table id=\"assignment_table\"><tbody>"
                + row("1", "03-01-2026 12:30:00", true, true)
                + hidden("Early", "04-01-2026 09:30:00")
                + row("2", "05-01-2026 13:30:00", false, false)
                + hidden("Late", "06-01-2026 18:30:00")
                + "</tbody></table>";
        List<Assignment> list = new EClassParser(university("uoa")).parseCourseAssignments(so);

        assertEquals(List.of("Late", "Early", "Work 2", "Work 1"), list.stream().map(a -> a.title).toList());
        // A hidden row's opening date becomes startDate and leaves endDate null.
        assertEquals(seconds(6, 18), list.get(0).startDate);
        assertNull(list.get(0).endDate);
        Assignment open = list.get(2);
        Assignment past = list.get(3);
        assertEquals("2", open.id);
        // The escaped &amp; in the href is decoded, and the site's host is put before the relative
        // path.
        assertEquals("https://eclass.uoa.gr/modules/work/index.php?course=C1&id=2", open.link);
        assertEquals(seconds(5, 13), open.endDate);
        assertEquals(seconds(3, 12), past.endDate);
        assertFalse(open.isExpired || open.isSubmitted);
        assertTrue(past.isExpired && past.isSubmitted);
        assertEquals("9", past.grade);
    }

    @Test
    void announcementRowsAsArraysAndAsKeyedObjects() throws Exception {
        // Each \\\" becomes \" in the string, which is an escaped quote inside a JSON string, so
        // the HTML survives as a JSON value.
        String html = "<div class=\\\"table_td_header\\\"><a href=\\\"/modules/announcements/index.php?course=C1&amp;an_id=%s\\\">T%s</a></div><div class=\\\"table_td_body\\\"><p>B</p></div>";
        ScraperOutput so = new ScraperOutput();
        // aaData mixes one row as an array and one as an object keyed "0" and "1", and both must
        // be read.
        so.courseAnnouncementsStr = "{\"aaData\": [[\"" + html.formatted(7, 7) + "\", \"Mon, 05 Jan 2026\"],"
                + " {\"0\": \"" + html.formatted(8, 8) + "\", \"1\": \"Tue, 06 Jan 2026\"}]}";
        List<Announcement> list = new EClassParser(university("uoa")).parseCourseAnnouncements(so);

        assertEquals(2, list.size());
        // The id comes from the an_id query parameter, and the content is the inner HTML of the
        // body div.
        assertEquals("7", list.get(0).id);
        assertEquals("T7", list.get(0).title);
        assertEquals("https://eclass.uoa.gr/modules/announcements/index.php?course=C1&an_id=7", list.get(0).link);
        assertEquals("<p>B</p>", list.get(0).content);
        assertEquals("Mon, 05 Jan 2026", list.get(0).dateStr);
        assertEquals(LocalDateTime.of(2026, 1, 5, 0, 0).atZone(ZoneId.systemDefault()).toEpochSecond(), list.get(0).date);
        assertEquals("8", list.get(1).id);
    }

    @Test
    void htmlParserReadsCourseIdAndNameFromPortfolioRow() throws Exception {
        ScraperOutput so = new ScraperOutput();
        so.coursesStr = "<table id=\"portfolio_lessons\"><thead><tr><th>Course</th></tr></thead><tbody>"
                + "<tr><td><strong><a href=\"https://openeclass.panteion.gr/courses/ALG101/\">Linear Algebra</a></strong> (ALG101)</td></tr>"
                + "</tbody></table>";
        // The header row must not count as a course, so one body row gives exactly one course.
        List<Course> courses = new EClassHTMLParser(university("panteion")).parseCourses(so);

        assertEquals(1, courses.size());
        assertEquals("ALG101", courses.get(0).id);
        assertEquals("Linear Algebra", courses.get(0).name);
    }
}
