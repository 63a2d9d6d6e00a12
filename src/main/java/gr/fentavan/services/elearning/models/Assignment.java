/*
 * Holds one assignment. Its fields stay null or false until set, and its attachments start as an
 * empty list rather than null.
 */
package gr.fentavan.services.elearning.models;

import java.util.ArrayList;

/**
 * Plain data holder filled in by the parsers and platforms. The attachments list starts empty.
 */
public class Assignment {
	public String id = null;
	public String link = null;
	public String title = null;
	/**
	 * Both dates are epoch seconds. An assignment that is hidden and not yet open gets only
	 * startDate, and endDate stays null.
	 */
	public Long startDate = null;
	public Long endDate = null;
	public boolean isSubmitted = false;
	public boolean isExpired = false;
	/**
	 * The grade is kept as text, for example "8.5".
	 */
	public String grade = null;
	public ArrayList<Attachment> attachments = new ArrayList<>();

	public String toString() {
		return "Assignment{" +
				"id='" + id + '\'' +
				", link='" + link + '\'' +
				", title='" + title + '\'' +
				", startDate=" + startDate +
				", endDate=" + endDate +
				", isSubmitted=" + isSubmitted +
				", isExpired=" + isExpired +
				", grade='" + grade + '\'' +
				", attachments=" + attachments +
				'}';
	}

}
