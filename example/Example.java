/*
 * Reads a university key, a username and a password from the command line and fetches everything
 * in one ELearningService.get call. It prints each course, then its assignments and announcements
 * indented below it. Any exception from the fetch is printed as its class name and message, and
 * the program exits with status 1.
 */
import gr.fentavan.services.elearning.ELearningService;
import gr.fentavan.services.elearning.components.Options;
import gr.fentavan.services.elearning.models.Announcement;
import gr.fentavan.services.elearning.models.Assignment;
import gr.fentavan.services.elearning.models.Course;
import gr.fentavan.services.elearning.models.ELearningResponse;

/**
 * Signs in to a university's e-learning site and prints every course with its assignments and
 * announcements. Usage: Example UNIVERSITY USERNAME PASSWORD
 */
public class Example {
    public static void main(String[] args) {
        // These three reads sit outside the try, so fewer than three arguments throws
        // ArrayIndexOutOfBoundsException uncaught instead of reaching the handler below.
        Options options = new Options();
        options.university = args[0];
        options.username = args[1];
        options.password = args[2];
        try {
            ELearningResponse response = new ELearningService(options).get();
            for (Course course : response.courses) {
                System.out.println(course.id + " " + course.name);
                for (Assignment a : course.assignments)
                    System.out.println("  assignment: " + a.title + " (start " + a.startDate + ", due " + a.endDate + ", submitted " + a.isSubmitted
                            + ", expired " + a.isExpired + ", grade " + a.grade + ", attachments " + a.attachments + ")");
                // The printout prefers dateStr and falls back to the numeric date, which prints as
                // "null" when both are unset.
                for (Announcement n : course.announcements)
                    System.out.println("  announcement: " + n.title + " (" + (n.dateStr != null ? n.dateStr : n.date) + "): " + n.content);
            }
        } catch (Exception e) {
            System.out.println(e.getClass().getName() + ": " + e.getMessage());
            System.exit(1);
        }
    }
}
