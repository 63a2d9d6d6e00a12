package gr.fentavan.services.elearning.components

import gr.fentavan.services.elearning.exceptions.NotAuthorizedException
import gr.fentavan.services.elearning.exceptions.NotReachableException
import gr.fentavan.services.elearning.exceptions.PlatformException
import gr.fentavan.services.elearning.models.Announcement
import gr.fentavan.services.elearning.models.Assignment
import gr.fentavan.services.elearning.models.Course
import java.text.ParseException

/**
 * Makes requests to the university's e-learning platform and creates
 * the required models.
 */
abstract class Platform(val university: University) {
    /**
     * These values are shared by all Platform instances, and the private setter keeps subclasses
     * from changing the page number.
     */
    companion object {
        /** The Announcements' page number. **/
        @JvmStatic
        protected var ANNOUNCEMENTS_PAGE_NUM = 0
            private set

        /** The Announcements' page size. **/
        @JvmStatic
        protected val ANNOUNCEMENTS_PAGE_SIZE = 20
    }

    /**
     * Fetches the [University]'s platform and creates
     * a List with the provided user's [Course]s.
     *
     * Fills each course from getCourses in place with its assignments and first announcements
     * page, then returns that same list. Courses are handled one at a time, and any exception ends
     * the whole call with no partial list.
     */
    @Throws(
        NotAuthorizedException::class,
        NotReachableException::class,
        PlatformException::class,
        ParseException::class
    )
    fun getCoursesFull(cookies: Map<String, String>): ArrayList<Course> {
        val courses = getCourses(cookies)

        for (course in courses) {
            // Every course returned by getCourses must have a non-null id, or this throws
            // NullPointerException.
            course.assignments.addAll(getCourseAssignments(course.id!!, cookies))
            // Asks for a single page only: page 0 with page size 20, so announcements beyond that
            // page are not loaded.
            course.announcements.addAll(
                getCourseAnnouncements(
                    course.id!!, ANNOUNCEMENTS_PAGE_NUM,
                    ANNOUNCEMENTS_PAGE_SIZE, cookies
                )
            )
        }

        return courses
    }

    /**
     * This method is called from the [getCoursesFull]
     * method and is responsible for fetching each
     * provided course from the platform.
     */
    @Throws(
        NotAuthorizedException::class,
        NotReachableException::class,
        PlatformException::class
    )
    abstract fun getCourses(cookies: Map<String, String>): ArrayList<Course>

    /**
     * This method is called from the [getCoursesFull]
     * method and is responsible for fetching each
     * Course's provided assignments from the platform.
     */
    @Throws(
        NotAuthorizedException::class,
        NotReachableException::class,
        PlatformException::class,
        ParseException::class
    )
    abstract fun getCourseAssignments(courseId: String, cookies: Map<String, String>): ArrayList<Assignment>

    /**
     * This method is called from the [getCoursesFull]
     * method and is responsible for fetching each
     * Course's provided announcements from the platform.
     */
    @Throws(
        NotAuthorizedException::class,
        NotReachableException::class,
        PlatformException::class
    )
    abstract fun getCourseAnnouncements(
        courseId: String,
        pageNum: Int,
        pageSize: Int,
        cookies: Map<String, String>
    ): ArrayList<Announcement>
}
