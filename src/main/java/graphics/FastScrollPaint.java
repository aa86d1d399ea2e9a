package graphics;

import android.graphics.Color;
import android.graphics.Paint;

/**
 * A paint whose colour fades by a fraction: setAlpha(float) scales the alpha of the colour last
 * set, so the fade never loses the colour's own transparency.
 */
public final class FastScrollPaint extends Paint {

    /**
     * Kept apart from the paint's own colour, whose alpha setAlpha(float) changes; getColor
     * returns the colour as last set.
     */
    private int color;

    public FastScrollPaint() {
        super();
    }

    public FastScrollPaint(int flags) {
        super(flags);
    }

    @Override
    public void setColor(int color) {
        this.color = color;
        super.setColor(color);
    }

    @Override
    public int getColor() {
        return color;
    }

    /**
     * Sets the alpha to the colour's own alpha times the fraction (0..1).
     */
    public void setAlpha(float fraction) {
        // Example: alpha 200 at fraction 0.5 gives 100. The cast truncates, so 255 at 0.999 gives
        // 254.
        super.setAlpha((int) (Color.alpha(color) * fraction));
    }
}
