/*
 * Pairs a parsed course list with a cookie map so both can be handed back together from one call.
 */
package gr.fentavan.services.elearning.models;

import java.util.ArrayList;
import java.util.Map;

public class ELearningResponse {

	public ArrayList<Course> courses = null;
	public Map<String, String> cookies = null;

	public ELearningResponse(ArrayList<Course> courses, Map<String, String> cookies) {
		this.courses = courses;
		this.cookies = cookies;
	}
}
