/*
 * Holds one announcement. Every field starts null or false until a parser or platform sets it, and
 * toString lists all eight fields.
 */
package gr.fentavan.services.elearning.models;

/**
 * Plain data holder filled in by the parsers and platforms.
 */
public class Announcement {
	public String id = null;
	public String link = null;
	public String title = null;
	public String content = null;
	/**
	 * The parser tests compare this with epoch seconds, while dateStr keeps the date text as the
	 * site showed it.
	 */
	public Long date = null;
	public String dateStr = null;
	public Long dateMS = null;
	public boolean isNew = false;

	public String toString() {
		return "Announcement{" +
				"id='" + id + '\'' +
				", link='" + link + '\'' +
				", title='" + title + '\'' +
				", content='" + content + '\'' +
				", date=" + date +
				", dateStr='" + dateStr + '\'' +
				", dateMS=" + dateMS +
				", isNew=" + isNew +
				'}';
	}

}
