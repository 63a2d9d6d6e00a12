/*
 * Base for site-specific scrapers that fetch raw course, assignment and announcement data for a
 * cookie map and hand it to the parser as ScraperOutput.
 */
package gr.fentavan.services.elearning.components;

import gr.fentavan.services.elearning.exceptions.NotAuthorizedException;

import java.util.Map;

public abstract class Scraper {

    /**
     * Default first page and page size used when the service fetches each course's announcements.
     */
    public static final int ANNOUNCEMENTS_PAGE_NUM = 0;
    public static final int ANNOUNCEMENTS_PAGE_SIZE = 20;

    protected University university;

    protected Scraper(University university) {
        this.university = university;
    }

    public abstract ScraperOutput scrapeCourses(Map<String, String> cookies) throws Exception;

    public abstract ScraperOutput scrapeCourseAssignments(String courseId, Map<String, String> cookies) throws Exception;

    public abstract ScraperOutput scrapeCourseAnnouncements(String courseId, int pageNum, int pageSize, Map<String, String> cookies) throws Exception;

    protected String getToken(Map<String, String> cookies) throws NotAuthorizedException {
        // Token-based scrapers need a cookie named token; its absence is treated as not
        // authorized.
        String token = cookies.get("token");
        if (token == null) {
            throw new NotAuthorizedException("cookies: token is missing");
        }
        return token;
    }
}
