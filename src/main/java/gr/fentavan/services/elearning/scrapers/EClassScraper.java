package gr.fentavan.services.elearning.scrapers;

import gr.fentavan.services.elearning.components.Scraper;
import gr.fentavan.services.elearning.components.ScraperOutput;
import gr.fentavan.services.elearning.components.University;
import gr.fentavan.services.elearning.exceptions.NotAuthorizedException;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Fetches the course list from the eClass mobile API, and the assignments and announcements
 * pages with the token sent as the PHPSESSID session cookie. The bodies are handed on unparsed.
 */
public class EClassScraper extends Scraper {
    public EClassScraper(University university) {
        super(university);
    }

    @Override
    public ScraperOutput scrapeCourses(Map<String, String> cookies) throws Exception {
        OkHttpClient client = new OkHttpClient().newBuilder().build();
        Request request = new Request.Builder()
                .url("https://" + university.url + "/modules/mobile/mcourses.php")
                .post(new FormBody.Builder().add("token", getToken(cookies)).build())
                .build();

        Response response = client.newCall(request).execute();
        String body = response.body().string();
        // A body of exactly "EXPIRED" marks a stale token; anything else is the course XML.
        if (body.equals("EXPIRED")) throw new NotAuthorizedException("cookies: token has expired");

        ScraperOutput so = new ScraperOutput();
        so.coursesStr = body;
        return so;
    }

    @Override
    public ScraperOutput scrapeCourseAssignments(String courseId, Map<String, String> cookies) throws Exception {
        OkHttpClient client = new OkHttpClient().newBuilder().followRedirects(false).followSslRedirects(false).build();
        Request request = new Request.Builder()
                .url("https://" + university.url + "/modules/work/?course=" + courseId)
                .header("Cookie", "PHPSESSID=" + getToken(cookies))
                .build();

        Response response = client.newCall(request).execute();
        String body = response.body().string();
        if (response.code() != 200) {
            // A redirect to login_form.php, or one with no Location, means the session is lost;
            // any other reply gives no rows.
            String location = response.header("Location");
            if (location == null || location.contains("login_form.php"))
                throw new NotAuthorizedException("Cannot get course assignments");
            body = "";
        }

        ScraperOutput so = new ScraperOutput();
        so.courseAssignmentsStr = body;
        return so;
    }

    @Override
    public ScraperOutput scrapeCourseAnnouncements(String courseId, int pageNum, int pageSize, Map<String, String> cookies) throws Exception {
        OkHttpClient client = new OkHttpClient().newBuilder().build();
        long unixTime = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        // iDisplayStart is a row offset, so pageNum is zero-based.
        Request request = new Request.Builder()
                .url("https://" + university.url + "/modules/announcements/?course=" + courseId + "&sEcho=2&iColumns=2&sColumns=%2C&iDisplayStart=" + (pageNum * pageSize) + "&iDisplayLength=" + pageSize + "&mDataProp_0=0&sSearch_0=&bRegex_0=false&bSearchable_0=true&mDataProp_1=1&sSearch_1=&bRegex_1=false&bSearchable_1=true&sSearch=&bRegex=false&_=" + unixTime)
                .header("Accept", "application/json, text/javascript, */*; q=0.01")
                .header("X-Requested-With", "XMLHttpRequest")
                .header("Referer", "https://" + university.url + "/modules/announcements/myannouncements.php")
                .header("Cookie", "PHPSESSID=" + getToken(cookies))
                .build();

        Response response = client.newCall(request).execute();
        String body = response.body().string();
        // The site reports an expired session with this plain-text body instead of JSON.
        if (body.equals("Unauthorized Access!")) throw new NotAuthorizedException("cookies: token has expired");

        ScraperOutput so = new ScraperOutput();
        so.courseAnnouncementsStr = body;
        return so;
    }
}
