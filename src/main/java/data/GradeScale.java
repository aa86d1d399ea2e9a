/*
 * Maps a value that exactly equals one of seven stored thresholds to its position, and to a letter
 * counted from 'A'; letterFor goes through indexOfOrThrow to indexOf, which scans the slots in
 * order.
 */
package data;

/* Letter index can be converted to a letter as needed
 *
 */
public final class GradeScale {
    private double[] thresholds = new double[]{
            Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY,
            Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY,
            Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY,
            -1.0};


    public int indexOf(double threshold) {
        for (int i = 0; i < 7; i++) {
            // This is an exact comparison, so a NaN argument never matches and yields -1.
            if (thresholds[i] == threshold)
                return i;
        }
        return -1;
    }

    public int indexOfOrThrow(double threshold) {
        int index = indexOf(threshold);
        if (index == -1)
            throw new IllegalArgumentException("Value not found: " + threshold);
        return index;
    }

    public char letterFor(double threshold) {
        return (char) ('A' + indexOfOrThrow(threshold));
    }

    public GradeScale() {
    }

    public GradeScale(double[] thresholds) {
        this();
        // Copies at most seven values; a two-element array fills slots 0 and 1 and leaves the rest
        // at their defaults.
        System.arraycopy(thresholds, 0, this.thresholds, 0, Math.min(thresholds.length, 7));
    }
}
