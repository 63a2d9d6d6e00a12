/*
 * Fetches a university's eClass portfolio page for the course list, sending the token from
 * getToken as the PHPSESSID cookie, and returns the HTML body unparsed; assignment and
 * announcement requests are handed to a new EClassScraper built for the same university.
 */
package gr.fentavan.services.elearning.scrapers;

import gr.fentavan.services.elearning.components.Scraper;
import gr.fentavan.services.elearning.components.ScraperOutput;
import gr.fentavan.services.elearning.components.University;

import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class EClassHTMLScraper extends Scraper {
    public EClassHTMLScraper(University university) {
        super(university);
    }

    @Override
    public ScraperOutput scrapeCourses(Map<String, String> cookies) throws Exception {
        // A fresh client is built on every call, and the returned ScraperOutput sets only
        // coursesStr.
        OkHttpClient client = new OkHttpClient().newBuilder().build();
        Request request = new Request.Builder()
                .url("https://" + university.url + "/main/portfolio.php")
                .header("Cookie", "PHPSESSID=" + getToken(cookies))
                .build();

        Response response = client.newCall(request).execute();
        // The body is read whatever the HTTP status, so an error page is returned just like a
        // portfolio page.
        String body = response.body().string();

        ScraperOutput so = new ScraperOutput();
        so.coursesStr = body;
        return so;
    }

    @Override
    public ScraperOutput scrapeCourseAssignments(String courseId, Map<String, String> cookies) throws Exception {
        // Each delegated call creates its own EClassScraper instance, so nothing is shared between
        // calls.
        return new EClassScraper(university).scrapeCourseAssignments(courseId, cookies);
    }

    @Override
    public ScraperOutput scrapeCourseAnnouncements(String courseId, int pageNum, int pageSize, Map<String, String> cookies) throws Exception {
        return new EClassScraper(university).scrapeCourseAnnouncements(courseId, pageNum, pageSize, cookies);
    }
}
