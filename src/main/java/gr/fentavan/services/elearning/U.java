package gr.fentavan.services.elearning;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Small helpers shared by the Java components.
 */
public class U {

    /**
     * Builds a new mutable list holding the given items in order.
     */
    @SafeVarargs
    public static <T> ArrayList<T> arrayListOf(T... items) {
        return new ArrayList<>(Arrays.asList(items));
    }
}
