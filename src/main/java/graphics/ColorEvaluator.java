package graphics;

import android.animation.ArgbEvaluator;

/**
 * Evaluates between two ARGB colours, for colour animations; one shared instance.
 */
public final class ColorEvaluator extends ArgbEvaluator {

    /**
     * ArgbEvaluator keeps no state, so one instance serves every animation.
     */
    private static final ColorEvaluator instance = new ColorEvaluator();

    public static ColorEvaluator getInstance() {
        return instance;
    }
}
