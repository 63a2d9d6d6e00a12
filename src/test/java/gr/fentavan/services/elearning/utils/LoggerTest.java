/*
 * Checks that Logger.INSTANCE.log prints a tag naming the calling class and method, by capturing
 * System.out and restoring it in finally.
 */
package gr.fentavan.services.elearning.utils;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class LoggerTest {

    @Test
    void tagNamesTheCallingClassAndMethod() {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            Logger.INSTANCE.log(LogPriority.INFO, "hello");
        } finally {
            System.setOut(out);
        }
        // The expected class name drops gr.fentavan.services.elearning, and the captured output
        // doubles as the failure message.
        assertTrue(buffer.toString().contains("[utils.LoggerTest.tagNamesTheCallingClassAndMethod:"), buffer.toString());
    }
}
