/*
 * Mutable holder of text appearance values filled from a TextAppearance style. applyTextAppearance
 * reads only the attributes the style actually sets, so fields it skips keep their earlier values.
 * Several styles can therefore be applied in turn, with the later one winning.
 */
package widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v7.widget.TintTypedArray;

import com.mayer.esale3.R;

public final class TextAppearanceConfig {

	/**
	 * Pixel size, also passed as the fallback when the style's size cannot be read.
	 */
	public int textSize = 15;
	public int typeface = -1;
	public int fontWeight = -1;
	public String fontFamily;
	public boolean textAllCaps;

	public int textStyle;
	public float shadowDx, shadowDy, shadowRadius;
	public boolean elegantTextHeight;
	public String fontFeatureSettings;
	public float letterSpacing;

	public ColorStateList textColor;
	public ColorStateList textColorHint;
	public ColorStateList textColorLink;
	public ColorStateList textColorHighlight;
	public int shadowColor;

	public void applyTextAppearance(Context context, int resId) {
		// -1 means no style and leaves every field unchanged.
		if (resId == -1) {
			return;
		}
		TintTypedArray appearance = TintTypedArray.obtainStyledAttributes(context, resId,
			R.styleable.TextAppearance);
		try {
			// Counts only the attributes present in the style, not every entry of the styleable.
			int n = appearance.getIndexCount();
			for (int i = 0; i < n; ++i) {
				int attr = appearance.getIndex(i);
				// getIndex gives a position in R.styleable.TextAppearance, so each case number
				// must match that array's order. A position with no case is ignored.
				switch (attr) {
					case 0:
						textSize = appearance.getDimensionPixelSize(attr, textSize);
						break;
					case 1:
						typeface = appearance.getInt(attr, -1);
						break;
					case 2:
						textStyle = appearance.getInt(attr, 0);
						break;
					case 3:
						textColor = appearance.getColorStateList(attr);
						break;
					case 4:
						textColorHint = appearance.getColorStateList(attr);
						break;
					case 5:
						textColorLink = appearance.getColorStateList(attr);
						break;
					case 6:
						textColorHighlight = appearance.getColorStateList(attr);
						break;
					case 7:
						shadowColor = appearance.getColor(attr, 0);
						break;
					case 8:
						shadowDx = appearance.getFloat(attr, 0);
						break;
					case 9:
						shadowDy = appearance.getFloat(attr, 0);
						break;
					case 10:
						shadowRadius = appearance.getFloat(attr, 0);
						break;
					case 11:
						textAllCaps = appearance.getBoolean(attr, false);
						break;
					case 12:
						fontFamily = appearance.getString(attr);
						break;
					case 13:
						elegantTextHeight = appearance.getBoolean(attr, false);
						break;
					case 14:
						letterSpacing = appearance.getFloat(attr, 0);
						break;
					case 15:
						fontFeatureSettings = appearance.getString(attr);
						break;
				}
			}
		}
		finally {
			// Recycled in finally so the typed array is released even if a read throws.
			appearance.recycle();
		}
	}
}
