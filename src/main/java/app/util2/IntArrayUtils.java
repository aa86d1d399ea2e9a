package app.util2;

/**
 * Helpers for int arrays.
 */
public final class IntArrayUtils {

    private IntArrayUtils() {
    }

    /**
     * Whether the array holds the value; a null array holds nothing.
     */
    public static boolean contains(int[] array, int value) {
        // A null array gives false instead of a NullPointerException.
        if (array == null) return false;
        for (int item : array) {
            if (item == value) return true;
        }
        return false;
    }
}
