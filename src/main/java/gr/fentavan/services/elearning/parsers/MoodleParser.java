/*
 * Builds courses, assignments and announcements from Moodle JSON returned by the scraper. Courses
 * come from a JSON array and announcements from a discussions list. Assignments merge two sources
 * held in MoodleScraper.CourseAssignmentsWrapper: module objects supply the id, link, title,
 * completion state and dates, while enhancedInfoBody supplies file attachments, which are matched
 * by module id. Missing required input raises ParserException.
 */
package gr.fentavan.services.elearning.parsers;

import gr.fentavan.services.elearning.components.Parser;
import gr.fentavan.services.elearning.components.ScraperOutput;
import gr.fentavan.services.elearning.components.University;
import gr.fentavan.services.elearning.exceptions.ParserException;
import gr.fentavan.services.elearning.models.Announcement;
import gr.fentavan.services.elearning.models.Assignment;
import gr.fentavan.services.elearning.models.Attachment;
import gr.fentavan.services.elearning.models.Course;
import gr.fentavan.services.elearning.scrapers.MoodleScraper;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class MoodleParser extends Parser {

	public MoodleParser(University university) {
		super(university);
	}

	public ArrayList<Course> parseCourses(ScraperOutput scraperOutput) throws Exception {
		String coursesStr = scraperOutput.coursesStr;
		if (coursesStr == null) throw new ParserException("coursesStr is null, but is required");

		JSONArray jsonArr = new JSONArray(coursesStr);
		ArrayList<Course> courses = new ArrayList<>();
		for (int i = 0; i < jsonArr.length(); i++) {
			JSONObject obj = jsonArr.getJSONObject(i);
			Course course = new Course();
			// The id is read with get and toString, so a numeric id such as 42 becomes "42".
			course.id = obj.get("id").toString();
			course.name = obj.getString("displayname");
			courses.add(course);
		}

		return courses;
	}

	public ArrayList<Assignment> parseCourseAssignments(ScraperOutput scraperOutput) throws Exception {
		MoodleScraper.CourseAssignmentsWrapper courseAssignmentsWrapper = scraperOutput.courseAssignmentsWrapper;
		if (courseAssignmentsWrapper == null) throw new ParserException("courseAssignmentsWrapper is null, but is required");

		// Only the first course entry of enhancedInfoBody is read; its assignments array is
		// searched below for attachments.
		JSONArray enhancedInfoArr = new JSONObject(courseAssignmentsWrapper.enhancedInfoBody)
			.getJSONArray("courses")
			.getJSONObject(0)
			.getJSONArray("assignments");


		ArrayList<Assignment> assignments = new ArrayList<>();
		for (JSONObject module : courseAssignmentsWrapper.modules) {
			// Only visible modules whose modplural equals "Assignments", ignoring case, become
			// Assignment objects; every other module is skipped.
			if (module.getString("modplural").equalsIgnoreCase("Assignments")
				&& module.getInt("visible") == 1) {

				Assignment assignment = new Assignment();
				assignment.id = module.get("id").toString();
				assignment.link = module.getString("url");
				assignment.title = module.getString("name");

				if (module.has("completiondata")) {
					// The assignment counts as submitted only when the completion state equals 1;
					// without completiondata the field keeps its default.
					assignment.isSubmitted = module.getJSONObject("completiondata").getInt("state") == 1;
				}

				if (module.has("dates")) {
					JSONArray datesArr = module.getJSONArray("dates");
					for (int j = 0; j < datesArr.length(); j++) {
						JSONObject obj = datesArr.getJSONObject(j);
						// Date labels are matched case-insensitively: a label containing "opened"
						// sets startDate and one containing "due" sets endDate. A label that has
						// both words sets only startDate, and a later matching label overwrites an
						// earlier value.
						if (obj.getString("label").toLowerCase().contains("opened")) {
							assignment.startDate = obj.getLong("timestamp");
						} else if (obj.getString("label").toLowerCase().contains("due")) {
							assignment.endDate = obj.getLong("timestamp");
						}
					}
				}

				for (int j = 0; j < enhancedInfoArr.length(); j++) {
					JSONObject obj = enhancedInfoArr.getJSONObject(j);
					// The module id is compared with each entry's cmid as strings; every entry
					// that matches adds all of its introattachments.
					if (Objects.equals(assignment.id, obj.get("cmid").toString())) {
						JSONArray attachmentsArr = obj.getJSONArray("introattachments");
						for (int k = 0; k < attachmentsArr.length(); k++) {
							JSONObject attchObj = attachmentsArr.getJSONObject(k);
							Attachment attachment = new Attachment();

							// Each attachment field is filled only when its key is present, so a
							// missing key leaves that field at its default.
							if (attchObj.has("filename")) {
								attachment.filename = attchObj.getString("filename");
							}

							if (attchObj.has("fileurl")) {
								attachment.url = attchObj.getString("fileurl");
							}

							if (attchObj.has("filesize")) {
								attachment.size = attchObj.getLong("filesize");
							}

							if (attchObj.has("mimetype")) {
								attachment.mimetype = attchObj.getString("mimetype");
							}

							assignment.attachments.add(attachment);
						}
					}
				}
				assignments.add(assignment);
			}
		}

		return assignments;
	}

	public ArrayList<Announcement> parseCourseAnnouncements(ScraperOutput scraperOutput) throws Exception {
		String courseAnnouncementsStr = scraperOutput.courseAnnouncementsStr;
		if (courseAnnouncementsStr == null) throw new ParserException("courseAnnouncementsStr is null, but is required");

		JSONObject json = new JSONObject(courseAnnouncementsStr);

		JSONArray discussionsJson = json.getJSONArray("discussions");
		ArrayList<Announcement> announcements = new ArrayList<>();
		for (int i = 0; i < discussionsJson.length(); i++) {
			JSONObject obj = discussionsJson.getJSONObject(i);
			Announcement announcement = new Announcement();
			announcement.id = obj.get("discussion").toString();
			announcement.link = "https://" + university.url + "/mod/forum/discuss.php?d=" + announcement.id;
			announcement.title = obj.getString("subject");
			announcement.content = obj.getString("message");
			// The date is the created value taken as-is from the JSON, and dateStr is not set.
			announcement.date = obj.getLong("created");
			announcements.add(announcement);
		}
		return announcements;
	}
}
