/*
 * Parses an HTML course listing page into Course objects, reading each row of the lessons table
 * for its link and visible name. Assignments and announcements are not parsed here: each call
 * builds a new EClassParser for the same university and returns its result, so only course parsing
 * differs between the two classes.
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

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class EClassHTMLParser extends Parser {
	public EClassHTMLParser(University university) {
		super(university);
	}

	public ArrayList<Course> parseCourses(ScraperOutput scraperOutput) throws Exception {
		String coursesStr = scraperOutput.coursesStr;
		if (coursesStr == null) throw new ParserException("coursesStr is null, but is required");

		Document document = Jsoup.parse(coursesStr, "https://" + university.url);
		// Each row of the second tbody child of the #portfolio_lessons table is one course; its
		// first cell holds a strong > a link and the name text.
		Elements coursesEl = document.select("#portfolio_lessons > tbody:nth-child(2) > tr");
		List<Course> courses = coursesEl
				.stream()
				.map(el -> {
					Element data = el.select("td:nth-child(1)").first();
					String url = data.select("strong").first().select("a").first().attr("href");
					// Dropping one trailing slash keeps the last path segment from being empty:
					// ".../courses/ABC/" becomes ".../courses/ABC", so the id is "ABC".
					if (url.endsWith("/")) {
						url = url.substring(0, url.length() - 1);
					}
					String[] urlSplit = url.split("/");
					Course c = new Course();
					c.id = urlSplit[urlSplit.length - 1];
					// The name is the cell text before the first "(", trimmed, so "Physics I
					// (PHY101)" yields "Physics I".
					c.name = data.text().split("\\(")[0].trim();
					return c;
				})
				.collect(Collectors.toList());

		return new ArrayList<>(courses);
	}

	public ArrayList<Assignment> parseCourseAssignments(ScraperOutput scraperOutput) throws Exception {
		return new EClassParser(university).parseCourseAssignments(scraperOutput);
	}

	public ArrayList<Announcement> parseCourseAnnouncements(ScraperOutput scraperOutput) throws Exception {
		return new EClassParser(university).parseCourseAnnouncements(scraperOutput);
	}
}
