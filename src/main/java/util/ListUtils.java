/*
 * Creates an empty ArrayList whose element type is inferred from the call site.
 */
package util;

import java.util.ArrayList;

/**
 * Small helpers for lists.
 */
public final class ListUtils {

    private ListUtils() {
    }

    public static <T> ArrayList<T> newList() {
        return new ArrayList<>();
    }
}
