/*
 * Base for site-specific parsers that turn ScraperOutput into courses, assignments and
 * announcements. Subclasses implement the three abstract methods and may use the shared helpers
 * for dates, JSON values and link rewriting.
 */
package gr.fentavan.services.elearning.components;

import gr.fentavan.services.elearning.U;
import gr.fentavan.services.elearning.models.Announcement;
import gr.fentavan.services.elearning.models.Assignment;
import gr.fentavan.services.elearning.models.Course;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public abstract class Parser {

    protected University university;

    protected Parser(University university) {
        this.university = university;
    }

    public abstract ArrayList<Course> parseCourses(ScraperOutput scraperOutput) throws Exception;

    public abstract ArrayList<Assignment> parseCourseAssignments(ScraperOutput scraperOutput) throws Exception;

    public abstract ArrayList<Announcement> parseCourseAnnouncements(ScraperOutput scraperOutput) throws Exception;

    /**
     * Tries the Greek locale first and then US English, each with the three patterns in order.
     * Returns the first match as whole epoch seconds in the JVM default time zone; milliseconds
     * are truncated, so 1500 ms gives 1. Null means no pattern fit.
     */
    protected Long toSeconds(String str) {
        ArrayList<String> formats = U.arrayListOf("E, dd MMM yyyy", "E MMM dd, yyyy", "dd-MM-yyyy HH:mm:ss");
        ArrayList<Locale> locales = U.arrayListOf(new Locale("el", "GR"), new Locale("en", "US"));
        for (Locale l : locales) {
            for (String f : formats) {
                SimpleDateFormat s = new SimpleDateFormat(f, l);
                try {
                    return s.parse(str).getTime() / 1000;
                } catch (Exception e) {
                    // ignore ...
                }
            }
        }
        return null;
    }

    /**
     * Collects the object's values into an array in the order keySet yields them, dropping the
     * keys.
     */
    protected JSONArray values(JSONObject jsonObject) {
        JSONArray arr = new JSONArray();
        for (String key: jsonObject.keySet()) {
            arr.put(jsonObject.get(key));
        }
        return arr;
    }

    protected Document transformLinks(Document document) {
        // Rewrites href and src in place to absolute URLs resolved against the document base URI,
        // and returns the same document.
        Elements links = document.select("a");
        for (Element e: links) {
            e.attr("href", e.absUrl("href"));
        }
        Elements images = document.select("img");
        for (Element e: images) {
            e.attr("src", e.absUrl("src"));
        }
        return document;
    }
}
