package content;

import android.content.res.Resources;
import android.content.res.TypedArray;

/**
 * Reads float values from array resources.
 */
public final class ResourceFloats {

    private ResourceFloats() {
    }

    /**
     * Returns the items of an array resource as floats; a resource id of -1 or 0 gives null.
     */
    public static float[] getFloatArray(Resources resources, int resId) {
        // -1 and 0 mean no resource, so callers can pass an unset id and get null.
        if (resId == -1 || resId == 0) return null;
        TypedArray array = resources.obtainTypedArray(resId);
        try {
            float[] values = new float[array.length()];
            for (int i = 0; i < values.length; i++) {
                // An item that is not defined reads as 0.
                values[i] = array.getFloat(i, 0);
            }
            return values;
        } finally {
            // Recycled in finally; the TypedArray must not be used after this.
            array.recycle();
        }
    }
}
