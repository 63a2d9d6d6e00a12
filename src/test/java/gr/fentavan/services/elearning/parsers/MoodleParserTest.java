/*
 * Feeds MoodleParser hand-written Moodle web service JSON and checks the Assignment and
 * Announcement objects it builds for the university that EClassParserTest.university("uoc") gives.
 * The JSON uses unquoted keys and single quotes, which org.json's JSONObject accepts.
 */
package gr.fentavan.services.elearning.parsers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gr.fentavan.services.elearning.components.ScraperOutput;
import gr.fentavan.services.elearning.models.Announcement;
import gr.fentavan.services.elearning.models.Assignment;
import gr.fentavan.services.elearning.models.Attachment;
import gr.fentavan.services.elearning.scrapers.MoodleScraper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class MoodleParserTest {

    @Test
    void assignmentsTakeAttachmentsByCmidAndOpenedDueDates() throws Exception {
        // The four modules are a forum, a visible assignment with completion state 1 and
        // Opened/Due dates, a hidden one (visible 0), and a visible one with neither; only the two
        // visible assignments are expected back.
        ArrayList<JSONObject> modules = new ArrayList<>(List.of(
                new JSONObject("{id: 11, modplural: 'Forums', visible: 1}"),
                new JSONObject("{id: 12, modplural: 'Assignments', visible: 1, name: 'HW', url: 'u12',"
                        + " completiondata: {state: 1}, dates: [{label: 'Opened:', timestamp: 100}, {label: 'Due:', timestamp: 200}]}"),
                new JSONObject("{id: 13, modplural: 'Assignments', visible: 0, name: 'Hidden', url: 'u13'}"),
                new JSONObject("{id: 14, modplural: 'Assignments', visible: 1, name: 'Plain', url: 'u14'}")));
        // This lists cmid 14 before cmid 12, so the expected order of 12 then 14 shows that the
        // result follows the modules list and that attachments are matched by cmid, not by
        // position.
        String info = "{courses: [{assignments: [{cmid: 14, introattachments: []},"
                + " {cmid: 12, introattachments: [{filename: 'a.pdf', fileurl: 'f', filesize: 5, mimetype: 'application/pdf'}]}]}]}";
        ScraperOutput so = new ScraperOutput();
        so.courseAssignmentsWrapper = new MoodleScraper.CourseAssignmentsWrapper(info, modules);
        List<Assignment> list = new MoodleParser(EClassParserTest.university("uoc")).parseCourseAssignments(so);

        assertEquals(List.of("12", "14"), list.stream().map(a -> a.id).toList());
        Assignment hw = list.get(0);
        // Completion state 1 is expected to read as submitted, and the timestamps 100 and 200 are
        // expected to become the start and end dates unchanged.
        assertTrue(hw.isSubmitted);
        assertEquals(100L, hw.startDate);
        assertEquals(200L, hw.endDate);
        assertEquals(1, hw.attachments.size());
        Attachment attachment = hw.attachments.get(0);
        assertEquals("a.pdf", attachment.filename);
        assertEquals("application/pdf", attachment.mimetype);
        assertEquals(5, attachment.size);
        // Module 14 has no completiondata, so it is expected to read as not submitted.
        assertFalse(list.get(1).isSubmitted);
        assertTrue(list.get(1).attachments.isEmpty());
    }

    @Test
    void discussionsBecomeAnnouncements() throws Exception {
        ScraperOutput so = new ScraperOutput();
        so.courseAnnouncementsStr = "{discussions: [{discussion: 5, subject: 'S', message: '<p>M</p>', created: 300}]}";
        List<Announcement> list = new MoodleParser(EClassParserTest.university("uoc")).parseCourseAnnouncements(so);

        assertEquals(1, list.size());
        assertEquals("5", list.get(0).id);
        // The link is expected to be built from the uoc site and discussion 5, while the HTML
        // message and the created time 300 pass through unchanged.
        assertEquals("https://elearn.uoc.gr/mod/forum/discuss.php?d=5", list.get(0).link);
        assertEquals("S", list.get(0).title);
        assertEquals("<p>M</p>", list.get(0).content);
        assertEquals(300L, list.get(0).date);
    }
}
