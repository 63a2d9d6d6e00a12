/*
 * Five severity levels with ids 0 to 4; the id is not stored as a property.
 */
package gr.fentavan.services.elearning.utils

enum class LogPriority(id: Int) {
    VERBOSE(0),
    DEBUG(1),
    INFO(2),
    WARN(3),
    ERROR(4),
}
