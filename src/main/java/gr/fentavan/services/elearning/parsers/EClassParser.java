/*
 * Turns eClass scraper output into model objects: courses from course elements, assignments from
 * an HTML table, and announcements from a JSON object whose aaData rows hold HTML fragments. Each
 * parse method first checks that its input string in ScraperOutput is present and throws
 * ParserException if it is null. Parsed HTML passes through the inherited transformLinks before
 * hrefs are read, and the inherited toSeconds converts displayed date text into the numeric dates
 * stored on the models.
 */
package gr.fentavan.services.elearning.parsers;

import gr.fentavan.services.elearning.components.Parser;
import gr.fentavan.services.elearning.components.ScraperOutput;
import gr.fentavan.services.elearning.components.University;
import gr.fentavan.services.elearning.exceptions.ParserException;
import gr.fentavan.services.elearning.models.Announcement;
import gr.fentavan.services.elearning.models.Assignment;
import gr.fentavan.services.elearning.models.Course;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class EClassParser extends Parser {
	public EClassParser(University university) {
		super(university);
	}

	public ArrayList<Course> parseCourses(ScraperOutput scraperOutput) throws Exception {
		String coursesStr = scraperOutput.coursesStr;
		if (coursesStr == null) throw new ParserException("coursesStr is null, but is required");

		Document document = Jsoup.parse(coursesStr, "https://" + university.url);
		// Each course element yields one Course, with the id taken from its code attribute and the
		// name from its title; a missing attribute gives an empty string.
		Elements coursesEl = document.select("course");
		List<Course> courses = coursesEl
				.stream()
				.map(el -> {
					Course c = new Course();
					c.id = el.attr("code");
					c.name = el.attr("title");
					return c;
				})
				.collect(Collectors.toList());

		return new ArrayList<>(courses);
	}

	public ArrayList<Assignment> parseCourseAssignments(ScraperOutput scraperOutput) throws Exception {
		String courseAssignmentsStr = scraperOutput.courseAssignmentsStr;
		if (courseAssignmentsStr == null) throw new ParserException("courseAssignmentsStr is null, but is required");

		ArrayList<Assignment> assignments = new ArrayList<>();
		Document document = Jsoup.parse(courseAssignmentsStr, "https://" + university.url);
		// The document is transformed before any href is read, so the assignment links below come
		// from the transformed markup.
		transformLinks(document);

		Elements assignmentEls = document.select("#assignment_table > tbody > tr");
		for (Element el : assignmentEls) {
			String id = null;
			String link = null;
			Long startDate = null;
			Long endDate = null;
			boolean isExpired = false;
			// A row with class not_visible has no link; it gets no id, link or end date, and its
			// start date comes from the last two space-separated words of its second cell.
			if (el.select("tr").first().attr("class").equals("not_visible")) {
				String[] dateParts = el.select("tr > td:nth-child(2)").first().text().split(" ");
				startDate = toSeconds(dateParts[dateParts.length - 2] + " " + dateParts[dateParts.length - 1]);
			} else {
				link = el.select("tr > td > a").first().attr("href");
				// The id is the text after the first "id=", so a link ending "&id=7" yields "7".
				id = link.split("id=")[1];
				// The assignment counts as expired when the date cell's HTML contains the small
				// text-danger span.
				isExpired = el.select("tr > td:nth-child(2)").first().outerHtml()
					.contains("(<small><span class=\"text-danger\">");
				String[] dateArr = el.select("tr > td:nth-child(2)").first().text().split(" ");
				// The end date is the first two space-separated words of the date cell, joined by
				// one space.
				endDate = toSeconds(dateArr[0] + " " + dateArr[1]);
			}
			Assignment assignment = new Assignment();
			assignment.id = id;
			assignment.link = link;
			assignment.title = el.select("tr > td").first().text();
			assignment.startDate = startDate;
			assignment.endDate = endDate;
			// Submission status comes from the icon in the third cell: its class must contain
			// "check".
			assignment.isSubmitted = el.select("tr > td:nth-child(3) > i").first().attr("class").contains("check");
			assignment.isExpired = isExpired;
			// The grade is the fourth cell's text, and is empty when that cell has no text.
			assignment.grade = el.select("tr > td:nth-child(4)").text();
			assignments.add(assignment);
		}

		// Hidden rows carry only startDate and visible rows only endDate, so these filters split
		// them; a row whose parsed date is null ends up in neither list.
		ArrayList<Assignment> invisibleAssignments = assignments.stream()
			.filter(assignment -> assignment.startDate != null)
			.collect(Collectors.toCollection(ArrayList::new));
		ArrayList<Assignment> visibleAssignments = assignments.stream()
			.filter(assignment -> assignment.endDate != null)
			.collect(Collectors.toCollection(ArrayList::new));

		// Both lists are sorted in descending date order, newest first, and hidden assignments are
		// placed ahead of visible ones.
		invisibleAssignments.sort((a1, a2) -> a2.startDate.compareTo(a1.startDate));
		visibleAssignments.sort((a1, a2) -> a2.endDate.compareTo(a1.endDate));

		ArrayList<Assignment> ret = new ArrayList<>();
		ret.addAll(invisibleAssignments);
		ret.addAll(visibleAssignments);

		return ret;
	}

	/**
	 * Returns the index of the first aaData cell whose HTML has a .table_td_header link, which is
	 * the cell holding the announcement title. If no cell matches, the result is 0. For example,
	 * when cell 0 lacks the link and cell 1 has it, the result is 1, and the date is then read
	 * from cell 2.
	 */
	private int getOffset(JSONArray aaData) {
		for (int i = 0; i < aaData.length(); i++) {
			Document doc = Jsoup.parse(aaData.getString(i));
			if (doc.select(".table_td_header > a").size() > 0) {
				return i;
			}
		}
		return 0;
	}

	public ArrayList<Announcement> parseCourseAnnouncements(ScraperOutput scraperOutput) throws Exception {
		String courseAnnouncementsStr = scraperOutput.courseAnnouncementsStr;
		if (courseAnnouncementsStr == null) throw new ParserException("courseAnnouncementsStr is null, but is required");

		JSONObject json = new JSONObject(courseAnnouncementsStr);

		ArrayList<Announcement> announcements = new ArrayList<>();
		JSONArray arr = json.getJSONArray("aaData");
		for (int i = 0; i < arr.length(); i++) {
			Object row = arr.get(i);
			JSONArray aaData;
			// A row may arrive as a JSON array or as a JSON object; an object is turned into an
			// array of its values by the inherited values helper, so both shapes are indexed the
			// same way.
			if (row instanceof JSONArray) {
				aaData = (JSONArray) row;
			} else {
				aaData = values((JSONObject) row);
			}
			int offset = getOffset(aaData);
			Document document = transformLinks(Jsoup.parse(aaData.getString(offset), "https://" + university.url));
			String link = document.select(".table_td_header > a").first().attr("href");
			// The announcement id is the text after "an_id=" in the title link.
			String[] linkArr = link.split("an_id=");
			Announcement announcement = new Announcement();
			announcement.id = linkArr[1];
			announcement.link = link;
			announcement.title = document.select(".table_td_header > a").text();
			announcement.content = document.select(".table_td_body").html();
			// The date sits in the cell right after the title cell; its raw text is also kept in
			// dateStr.
			announcement.date = toSeconds(aaData.getString(1 + offset));
			announcement.dateStr = aaData.getString(1 + offset);
			announcement.isNew = false;
			announcements.add(announcement);
		}
		return announcements;
	}
}
