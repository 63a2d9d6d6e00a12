/*
 * Carrier between scraper and parser for the raw course, assignment and announcement payloads;
 * every field starts null.
 */
package gr.fentavan.services.elearning.components;

import gr.fentavan.services.elearning.scrapers.MoodleScraper;

public class ScraperOutput {
    public String coursesStr = null;
    public String courseAssignmentsStr = null;
    public MoodleScraper.CourseAssignmentsWrapper courseAssignmentsWrapper = null;
    public String courseAnnouncementsStr = null;
}
