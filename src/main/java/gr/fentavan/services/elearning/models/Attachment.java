package gr.fentavan.services.elearning.models;

/**
 * Plain data holder for a file attached to an assignment.
 */
public class Attachment {
	public String filename = null;
	public String url = null;
	public long size = 0;
	public String mimetype = null;

	public String toString() {
		return "Attachment{" +
				"filename='" + filename + '\'' +
				", url='" + url + '\'' +
				", size=" + size +
				", mimetype='" + mimetype + '\'' +
				'}';
	}

}
