/*
 * Holds one course's id and display name together with the announcements and assignments gathered
 * for it; toString renders all four fields.
 */
package gr.fentavan.services.elearning.models;

import java.util.ArrayList;

public class Course {
	public String id = null;
	public String name = null;
	public ArrayList<Announcement> announcements = new ArrayList<>();
	public ArrayList<Assignment> assignments = new ArrayList<>();

	public String toString() {
		return "Course{" +
				"id='" + id + '\'' +
				", name='" + name + '\'' +
				", announcements=" + announcements +
				", assignments=" + assignments +
				'}';
	}

}
