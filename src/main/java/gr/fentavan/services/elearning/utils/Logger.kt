/*
 * Prints one console line per call, colored by priority and tagged with the first stack frame that
 * belongs to the app package but not to this logger, then prints any throwable's stack trace.
 */
package gr.fentavan.services.elearning.utils

/**
 * Console logger that prefixes messages with the calling class, method and line.
 */
object Logger {
    // Color formatting
    const val ANSI_RESET = "\u001B[0m"
    const val ANSI_BLACK = "\u001B[30m"
    const val ANSI_RED = "\u001B[31m"
    const val ANSI_GREEN = "\u001B[32m"
    const val ANSI_YELLOW = "\u001B[33m"
    const val ANSI_BLUE = "\u001B[34m"
    const val ANSI_PURPLE = "\u001B[35m"
    const val ANSI_CYAN = "\u001B[36m"
    const val ANSI_WHITE = "\u001B[37m"
    fun log(priority: LogPriority, message: Any?) {
        log(priority, message, null)
    }

    fun log(priority: LogPriority, message: Any?, throwable: Throwable?) {
        // Auto-detect class and method names from the stack trace

        val unknownTag = "unknown"
        // These stay "unknown" and -1 when no matching frame is found.
        var tag = unknownTag
        var methodName = unknownTag
        var lineNumber = -1

        // The trace begins with getStackTrace and the logger's own frames, so the first match is
        // the nearest caller.
        for (element in Thread.currentThread().stackTrace) {
            val currClassName = element.className

            // Search only {packagePath}.* package classes that are not this logger
            if (!currClassName.startsWith(packagePath) || currClassName == mClassName) {
                continue
            }

            // Example: gr.fentavan.services.elearning.parsers.Foo becomes the tag parsers.Foo.
            tag = currClassName.replace(packagePath + '.', "")
            methodName = element.methodName
            lineNumber = element.lineNumber
            break
        }

        // Example: "UniParsers - [parsers.Foo.parse:42] hi"; a null message prints "(null)".
        val logMessage = "$TAG - [$tag.$methodName:$lineNumber] ${message ?: "(null)"}"

        // The when covers every enum value with no else, so a new priority needs its own branch
        // here.
        val coloredMessage = when(priority){
            LogPriority.VERBOSE -> "${ANSI_WHITE}Verbose: ${logMessage}${ANSI_RESET}"
            LogPriority.DEBUG -> "${ANSI_WHITE}Debug: ${logMessage}${ANSI_RESET}"
            LogPriority.INFO -> "${ANSI_BLUE}Info: ${logMessage}${ANSI_RESET}"
            LogPriority.WARN -> "${ANSI_YELLOW}Warning: ${logMessage}${ANSI_RESET}"
            LogPriority.ERROR -> "${ANSI_RED}Error: ${logMessage}${ANSI_RESET}"
        }



        println(coloredMessage)
        // printStackTrace writes to stderr, so its lines may interleave out of order with the
        // stdout message.
        throwable?.printStackTrace()
    }
    private const val packagePath = "gr.fentavan.services.elearning"
    private const val TAG = "UniParsers"
    private val mClassName = Logger::class.java.name
}
