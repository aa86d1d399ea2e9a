/*
 * Clips the image view's whole rendering, foreground included, to a rounded shape. Each draw
 * paints the parent's output into an offscreen bitmap, and that bitmap fills a rounded rectangle
 * through a bitmap shader. onSizeChanged must run before the first draw, because it creates the
 * bitmap, shader, bounds and radius that draw relies on.
 */
package widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;

public final class CircularImageView extends ForegroundImageView {

    private Bitmap bitmap;
    private BitmapShader shader;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private RectF bounds = new RectF();
    private Canvas canvas = new Canvas();

    private float radius;

    public CircularImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircularImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void draw(Canvas canvas) {
        // Render into the offscreen bitmap, then draw it through the shader as a circle
        bitmap.eraseColor(Color.TRANSPARENT);
        super.draw(this.canvas);
        // The radius is half the shorter side, so a square inset area gives a circle, while a
        // 100x60 area gives a capsule with radius 30.
        canvas.drawRoundRect(bounds, radius, radius, paint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (this.bitmap != null) {
            this.bitmap.recycle();
        }
        // Each side is at least 1 because Bitmap.createBitmap rejects zero sizes.
        this.bitmap = Bitmap.createBitmap(Math.max(w, 1), Math.max(h, 1), Bitmap.Config.ARGB_8888);
        this.bitmap.setDensity(getResources().getDisplayMetrics().densityDpi);
        this.shader = new BitmapShader(this.bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        this.bounds.set(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
        this.radius = Math.min(bounds.width(), bounds.height()) * 0.5f;
        canvas.setBitmap(this.bitmap);
        paint.setShader(shader);
    }
}
