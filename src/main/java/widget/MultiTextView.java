/*
 * Draws a grid of rowCount by columnCount text cells, with the first row using a primary paint and
 * colors and every later row using secondary ones. Construction reads styled attributes into two
 * appearance configs, then builds the cell array and the two paints from them. onMeasure sets
 * per-cell font metrics and text widths, splits each row's width among its enabled cells by
 * weight, builds wrapping layouts when wrapText is on, and sums row heights. onDraw walks rows and
 * columns with the same spacing rules, drawing a cell's text, or its hint when the text is null.
 * Cells are stored row-major at row * columnCount + column. Setters either request layout and
 * redraw at once or, while suspendChanges is true, only set layoutPending so that resuming flushes
 * one pass.
 */
package widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.v4.text.TextDirectionHeuristicCompat;
import android.support.v4.text.TextDirectionHeuristicsCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.TintTypedArray;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;

import com.mayer.esale3.R;

import content.ResourceFloats;

import java.util.Objects;

public class MultiTextView extends View {

    /**
     * Per-cell state. ascent, descent, cellHeight, textWidth, cellWidth and layout are rewritten
     * by each onMeasure and read by onDraw. text, hint, enabled and weight come from the view's
     * setters. With the defaults (enabled, weight 1), every cell in a row gets an equal share of
     * the width.
     */
    protected static final class Cell {
        /**
         * Positive distance from baseline to font top (negated FontMetrics.top); onDraw adds it to
         * move from a row's top to its baseline in single-line mode.
         */
        public float ascent;
        /**
         * Font bottom minus top in single-line mode, replaced by the layout height when wrapping;
         * onMeasure takes the largest enabled value in a row as the row height.
         */
        public int cellHeight;
        /**
         * Pixels allotted to the cell in its row; 0 for disabled cells.
         */
        public int cellWidth;
        /**
         * Disabled cells take no width, add no height and are skipped when drawing; with
         * optimizeSpaceUsage the text and hint setters recompute this from whether either is
         * non-null.
         */
        public boolean enabled = true;
        public float descent;
        /**
         * Built only in wrap mode, and null when both text and hint are null.
         */
        public Layout layout;
        public CharSequence text;
        /**
         * Drawn in the hint color, and measured for width, only while text is null.
         */
        public CharSequence hint;
        /**
         * Single-line width of the text, or of the hint when text is null; 0 for disabled or empty
         * cells. drawCellText compares it with cellWidth to decide on ellipsizing.
         */
        public int textWidth;
        /**
         * Multiplier of the row's unit width; for example weights 1, 2, 1 give widths in the ratio
         * 1:2:1.
         */
        public float weight = 1;

        public Cell() {
        }
    }

    /**
     * Fixed length of columnCount * rowCount, set once in init.
     */
    private Cell[] cells;
    /**
     * The four color lists may be null; getTextColor and getHintColor then fall back to fixed
     * colors.
     */
    private ColorStateList primaryTextColor;
    private ColorStateList secondaryTextColor;
    private ColorStateList primaryHintColor;
    private ColorStateList secondaryHintColor;
    private TextPaint primaryPaint;
    private TextPaint secondaryPaint;
    /**
     * Block of content-rect width and measuredHeight, placed inside contentRect by gravity in
     * onDraw.
     */
    private Rect textRect;
    private Rect contentRect;
    /**
     * Used only by single-line drawing to push right-to-left text to the right edge of its cell;
     * recomputed in onRtlPropertiesChanged.
     */
    private TextDirectionHeuristicCompat textDirectionHeuristic;

    private int columnCount;
    /**
     * setGravity keeps both a horizontal and a vertical part set.
     */
    private int gravity = Gravity.START | Gravity.TOP;
    private int horizontalSpacing;
    private int rowCount;
    private int verticalSpacing;
    /**
     * Content height without padding when onMeasure computes it, or the full exact height spec
     * when height is EXACTLY; onDraw uses it to place the text block.
     */
    private int measuredHeight;

    /**
     * When true, cells are enabled exactly when they have text or a hint, updated on each text or
     * hint change.
     */
    private boolean optimizeSpaceUsage;
    private boolean suspendChanges;
    /**
     * Set by any change made while suspendChanges is true; cleared when setSuspendChanges(false)
     * performs the deferred layout.
     */
    private boolean layoutPending;
    private boolean wrapText;

    /**
     * Uses the multiTextViewStyle theme attribute as the default style.
     */
    public MultiTextView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.multiTextViewStyle);
    }

    /**
     * width is the measured cell.textWidth and maxWidth the cell.cellWidth. Text wider than the
     * cell is ellipsized at the end to fit. Text that fits and reads right-to-left is shifted so
     * it ends at the cell's right edge; for example width 40 and maxWidth 100 move x right by 60.
     * Left-to-right text stays at x. y is the baseline.
     */
    private void drawCellText(Canvas canvas, CharSequence text, TextPaint paint, float x, float y, int width, int maxWidth) {
        if (width > maxWidth) {
            text = TextUtils.ellipsize(text, paint, maxWidth, TextUtils.TruncateAt.END);
        } else if(textDirectionHeuristic.isRtl(text, 0, text.length())) {
            x += maxWidth - width;
        }
        canvas.drawText(text, 0, text.length(), x, y, paint);
    }

    private Layout createLayout(CharSequence text, TextPaint paint, Layout.Alignment alignment, int width) {
        // Line spacing multiplier 1, no extra spacing, no font padding, and end ellipsizing at the
        // same width as the layout; onMeasure uses its getHeight as the cell height.
        return new StaticLayout(text, 0, text.length(), paint, width, alignment, 1, 0, false, TextUtils.TruncateAt.END, width);
    }

    /**
     * Row 0 uses the primary list and every other row the secondary one. A null list, or a state
     * the list does not cover, gives black for row 0 and dark gray for other rows.
     */
    private int getTextColor(int[] state, int row) {
        ColorStateList textColor = row == 0 ? primaryTextColor : secondaryTextColor;
        int defaultTextColor = row == 0 ? Color.BLACK : Color.DKGRAY;
        return textColor == null ? defaultTextColor : textColor.getColorForState(state, defaultTextColor);
    }

    /**
     * The hint lists come from the appearances' link color (see init). Gray is used when a list is
     * null or does not cover the state.
     */
    private int getHintColor(int[] state, int row) {
        ColorStateList hintColor = row == 0 ? primaryHintColor : secondaryHintColor;
        int defaultHintColor = Color.GRAY;
        return hintColor == null ? defaultHintColor : hintColor.getColorForState(state, defaultHintColor);
    }

    private TextPaint getPaint(int row) {
        return row == 0 ? primaryPaint : secondaryPaint;
    }

    /**
     * onDraw skips rows for which this is false, so such rows get neither height nor vertical
     * spacing.
     */
    private boolean hasEnabledCellInRow(int row) {
        for (int i = 0; i < columnCount; i++) {
            if(cells[row*columnCount + i].enabled) {
                return true;
            }
        }
        return false;
    }

    @SuppressLint("RtlHardcoded")
    private Layout.Alignment getLayoutAlignment() {
        Layout.Alignment alignment;
        switch (getTextAlignment()) {
            case TEXT_ALIGNMENT_GRAVITY:
                // The relative mask keeps the layout-direction bit, so START and END are told
                // apart from LEFT and RIGHT. Any other combination falls to the default case.
                switch (gravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) {
                    case Gravity.CENTER_HORIZONTAL:
                        alignment = Layout.Alignment.ALIGN_CENTER;
                        break;
                    case Gravity.LEFT:
                        alignment = Layout.Alignment.valueOf("ALIGN_LEFT");
                        break;
                    case Gravity.RIGHT:
                        alignment = Layout.Alignment.valueOf("ALIGN_RIGHT");
                        break;
                    case Gravity.START:
                        alignment = Layout.Alignment.ALIGN_NORMAL;
                        break;
                    case Gravity.END:
                        alignment = Layout.Alignment.ALIGN_OPPOSITE;
                        break;
                    default:
                        alignment = Layout.Alignment.ALIGN_NORMAL;
                        break;
                }
                break;
            case TEXT_ALIGNMENT_CENTER:
                alignment = Layout.Alignment.ALIGN_CENTER;
                break;
            case TEXT_ALIGNMENT_TEXT_END:
                alignment = Layout.Alignment.ALIGN_OPPOSITE;
                break;
            case TEXT_ALIGNMENT_TEXT_START:
                alignment = Layout.Alignment.ALIGN_NORMAL;
                break;
            case TEXT_ALIGNMENT_VIEW_END:
                alignment = getLayoutDirection() == LAYOUT_DIRECTION_RTL ? Layout.Alignment.valueOf("ALIGN_LEFT") : Layout.Alignment.valueOf("ALIGN_RIGHT");
                break;
            case TEXT_ALIGNMENT_VIEW_START:
                alignment = getLayoutDirection() == LAYOUT_DIRECTION_RTL ? Layout.Alignment.valueOf("ALIGN_RIGHT") : Layout.Alignment.valueOf("ALIGN_LEFT");
                break;
            case TEXT_ALIGNMENT_INHERIT:
            default:
                alignment = Layout.Alignment.ALIGN_NORMAL;
                break;
        }
        return alignment;
    }

    /**
     * Maps the view's text direction setting to a heuristic. INHERIT and unknown values use the
     * first strong character, defaulting to the layout direction when none is found.
     */
    private TextDirectionHeuristicCompat getTextDirectionHeuristic() {
        switch (getTextDirection()) {
            case TEXT_DIRECTION_ANY_RTL:
                return TextDirectionHeuristicsCompat.ANYRTL_LTR;
            case TEXT_DIRECTION_LTR:
                return TextDirectionHeuristicsCompat.LTR;
            case TEXT_DIRECTION_RTL:
                return TextDirectionHeuristicsCompat.RTL;
            case TEXT_DIRECTION_LOCALE:
                return TextDirectionHeuristicsCompat.LOCALE;
            case TEXT_DIRECTION_FIRST_STRONG_LTR:
                return TextDirectionHeuristicsCompat.FIRSTSTRONG_LTR;
            case TEXT_DIRECTION_FIRST_STRONG_RTL:
                return TextDirectionHeuristicsCompat.FIRSTSTRONG_RTL;
            case TEXT_DIRECTION_INHERIT:
            default:
                return getLayoutDirection() == LAYOUT_DIRECTION_RTL ? TextDirectionHeuristicsCompat.FIRSTSTRONG_RTL : TextDirectionHeuristicsCompat.FIRSTSTRONG_LTR;
        }
    }

    /**
     * Order matters here. Text appearance resources are applied first so that explicit attributes
     * in the loop override them. The row and column counts must be final before the cell array is
     * created. Texts, hints and weights are only collected in the loop and applied after the cells
     * exist, because their setters index into the array.
     */
    private void init(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        // Clears the will-not-draw flag so that onDraw is called.
        setWillNotDraw(false);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        contentRect = new Rect();
        textRect = new Rect();

        // Both counts default to 1, and the attribute cases below clamp them to at least 1, so the
        // cell array is never empty.
        rowCount = columnCount = 1;

        primaryPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        primaryPaint.density = metrics.density;
        secondaryPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        secondaryPaint.density = metrics.density;

        // Initial heuristic; onRtlPropertiesChanged refreshes it when direction properties are
        // resolved or changed.
        textDirectionHeuristic = getTextDirectionHeuristic();

        //setup default style
        TextAppearanceConfig defaultPrimaryTextAppearanceConfig = new TextAppearanceConfig();
        defaultPrimaryTextAppearanceConfig.textColor = ColorStateList.valueOf(Color.BLACK);
        defaultPrimaryTextAppearanceConfig.textColorLink = ColorStateList.valueOf(Color.GRAY);
        // 16sp for the primary row and 14sp for the secondary rows, converted to pixels and
        // truncated to int.
        defaultPrimaryTextAppearanceConfig.textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, metrics);
        TextAppearanceConfig defaultSecondaryTextAppearanceConfig = new TextAppearanceConfig();
        defaultSecondaryTextAppearanceConfig.textColor = ColorStateList.valueOf(Color.DKGRAY);
        defaultSecondaryTextAppearanceConfig.textColorLink = ColorStateList.valueOf(Color.GRAY);
        defaultSecondaryTextAppearanceConfig.textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, metrics);

        //override style with theme definitions
        TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attributeSet, R.styleable.MultiTextView, defStyleAttr, defStyleRes);
        // A text appearance resource at this index is applied to the primary config before the
        // attribute loop, and the next one to the secondary config, so explicit attributes below
        // win over them.
        if(a.hasValue(7)) {
            defaultPrimaryTextAppearanceConfig.applyTextAppearance(context, a.getResourceId(7, -1));
        }
        if(a.hasValue(15)) {
            defaultSecondaryTextAppearanceConfig.applyTextAppearance(context, a.getResourceId(15, -1));
        }

        //override style with attribute definitions
        CharSequence[] texts = null;
        CharSequence[] hints = null;
        float[] weights = null;
        try {
            // Only attributes that are actually present are visited, so every other setting keeps
            // its default or appearance value.
            int n = a.getIndexCount();
            for (int i = 0; i < n; i++) {
                int attr = a.getIndex(i);
                switch (attr) {
                    case 6:
                        defaultPrimaryTextAppearanceConfig.fontFamily = a.getString(attr);
                        break;
                    case 8:
                        defaultPrimaryTextAppearanceConfig.textColor = a.getColorStateList(attr);
                        break;
                    case 9:
                        defaultPrimaryTextAppearanceConfig.textColorLink = a.getColorStateList(attr);
                        break;
                    case 10:
                        defaultPrimaryTextAppearanceConfig.textSize = a.getDimensionPixelSize(attr, defaultPrimaryTextAppearanceConfig.textSize);
                        break;
                    case 11:
                        defaultPrimaryTextAppearanceConfig.textStyle = a.getInt(attr, defaultPrimaryTextAppearanceConfig.textStyle);
                        break;
                    case 12:
                        defaultPrimaryTextAppearanceConfig.typeface = a.getInt(attr, defaultPrimaryTextAppearanceConfig.typeface);
                        break;
                    case 14:
                        defaultSecondaryTextAppearanceConfig.fontFamily = a.getString(attr);
                        break;
                    case 16:
                        defaultSecondaryTextAppearanceConfig.textColor = a.getColorStateList(attr);
                        break;
                    case 17:
                        defaultSecondaryTextAppearanceConfig.textColorLink = a.getColorStateList(attr);
                        break;
                    case 18:
                        defaultSecondaryTextAppearanceConfig.textSize = a.getDimensionPixelSize(attr, defaultSecondaryTextAppearanceConfig.textSize);
                        break;
                    case 19:
                        defaultSecondaryTextAppearanceConfig.textStyle = a.getInt(attr, defaultSecondaryTextAppearanceConfig.textStyle);
                        break;
                    case 20:
                        defaultSecondaryTextAppearanceConfig.typeface = a.getInt(attr, defaultSecondaryTextAppearanceConfig.typeface);
                        break;
                    case 0:
                        this.setEnabled(a.getBoolean(attr, this.isEnabled()));
                        break;
                    case 2:
                        // Zero or negative counts become 1.
                        this.columnCount = Math.max(a.getInt(attr, columnCount), 1);
                        break;
                    case 1:
                        this.setGravity(a.getInt(attr, -1));
                        break;
                    case 4:
                        this.setHorizontalSpacing(a.getDimensionPixelSize(attr, 0));
                        break;
                    case 5:
                        this.optimizeSpaceUsage = a.getBoolean(attr, optimizeSpaceUsage);
                        break;
                    case 13:
                        this.rowCount = Math.max(a.getInt(attr, rowCount), 1);
                        break;
                    case 21:
                        // Texts and hints are kept until the cells exist, then applied at the end
                        // of init.
                        texts = a.getTextArray(attr);
                        break;
                    case 3:
                        hints = a.getTextArray(attr);
                        break;
                    case 22:
                        this.setVerticalSpacing(a.getDimensionPixelSize(attr, 0));
                        break;
                    case 23:
                        // The weights are read from the referenced resource through
                        // ResourceFloats.
                        weights = ResourceFloats.getFloatArray(getResources(), a.getResourceId(attr, -1));
                        break;
                    case 24:
                        this.setWrapText(a.getBoolean(attr, wrapText));
                        break;
                }
            }
        } finally {
            // Recycled in finally so the typed array is released even if reading an attribute
            // throws.
            a.recycle();
        }

        //initialize the cell array
        cells = new Cell[columnCount * rowCount];
        for (int i = 0; i < cells.length; i++) {
            cells[i] = new Cell();
        }

        primaryTextColor = defaultPrimaryTextAppearanceConfig.textColor;
        // Hint colors are taken from each appearance's link color.
        primaryHintColor = defaultPrimaryTextAppearanceConfig.textColorLink;
        primaryPaint.setTextSize(defaultPrimaryTextAppearanceConfig.textSize);
        secondaryTextColor = defaultSecondaryTextAppearanceConfig.textColor;
        secondaryHintColor = defaultSecondaryTextAppearanceConfig.textColorLink;
        secondaryPaint.setTextSize(defaultSecondaryTextAppearanceConfig.textSize);

        // A shadow is set only when a shadow color is given.
        if(defaultPrimaryTextAppearanceConfig.shadowColor != 0)
            primaryPaint.setShadowLayer(defaultPrimaryTextAppearanceConfig.shadowRadius, defaultPrimaryTextAppearanceConfig.shadowDx, defaultPrimaryTextAppearanceConfig.shadowDy, defaultPrimaryTextAppearanceConfig.shadowColor);
        if(defaultSecondaryTextAppearanceConfig.shadowColor != 0)
            secondaryPaint.setShadowLayer(defaultSecondaryTextAppearanceConfig.shadowRadius, defaultSecondaryTextAppearanceConfig.shadowDx, defaultSecondaryTextAppearanceConfig.shadowDy, defaultSecondaryTextAppearanceConfig.shadowColor);

        primaryPaint.setElegantTextHeight(defaultPrimaryTextAppearanceConfig.elegantTextHeight);
        primaryPaint.setFontFeatureSettings(defaultPrimaryTextAppearanceConfig.fontFeatureSettings);
        // Letter spacing is skipped in the layout editor preview.
        if(!isInEditMode()) {
            primaryPaint.setLetterSpacing(defaultPrimaryTextAppearanceConfig.letterSpacing);
        }

        secondaryPaint.setElegantTextHeight(defaultSecondaryTextAppearanceConfig.elegantTextHeight);
        secondaryPaint.setFontFeatureSettings(defaultSecondaryTextAppearanceConfig.fontFeatureSettings);
        if(!isInEditMode()) {
            secondaryPaint.setLetterSpacing(defaultSecondaryTextAppearanceConfig.letterSpacing);
        }

        // Typefaces are resolved last, after text size and the other paint settings are in place.
        applyFontFamily(primaryPaint, defaultPrimaryTextAppearanceConfig.fontFamily, defaultPrimaryTextAppearanceConfig.typeface, defaultPrimaryTextAppearanceConfig.textStyle);
        applyFontFamily(secondaryPaint, defaultSecondaryTextAppearanceConfig.fontFamily, defaultSecondaryTextAppearanceConfig.typeface, defaultSecondaryTextAppearanceConfig.textStyle);

        // Each of these ignores a null or empty array. With optimizeSpaceUsage, enabled is
        // recomputed after each call, so the final state reflects both texts and hints.
        setWeights(weights);
        setTexts(texts);
        setHints(hints);
    }

    /**
     * Compares by identity. Passing the current instance changes nothing; any other typeface
     * changes the metrics and so triggers a relayout, or is deferred while changes are suspended.
     */
    private void applyTypeface(TextPaint textPaint, Typeface typeface) {
        if(textPaint.getTypeface() == typeface)
            return;
        textPaint.setTypeface(typeface);
        if (!suspendChanges) {
            requestLayout();
            invalidate();
        } else {
            layoutPending = true;
        }
    }

    /**
     * For a positive style, derives a styled typeface and emulates whatever style bits it lacks.
     * For example, requesting BOLD|ITALIC (3) on a typeface whose getStyle is BOLD (1) gives
     * invalidStyle 3 & ~1 = 2, so the text is skewed by -0.25 without fake bold. Style 0 clears
     * both emulations.
     */
    private void applyTextStyle(TextPaint textPaint, Typeface typeface, int textStyle) {
        if (textStyle > 0) {
            if (typeface == null) {
                typeface = Typeface.defaultFromStyle(textStyle);
            } else {
                typeface = Typeface.create(typeface, textStyle);
            }

            applyTypeface(textPaint, typeface);

            int invalidStyle = textStyle & (~(typeface != null ? typeface.getStyle() : 0));
            textPaint.setFakeBoldText((invalidStyle & Typeface.BOLD) != 0);
            textPaint.setTextSkewX((invalidStyle & Typeface.ITALIC) != 0 ? -0.25f : 0);
        } else {
            textPaint.setFakeBoldText(false);
            textPaint.setTextSkewX(0);
            applyTypeface(textPaint, typeface);
        }
    }

    /**
     * A family name that yields a typeface is applied directly, skipping style emulation, so fake
     * bold and skew keep their previous values. Otherwise index 1, 2 or 3 picks sans-serif, serif
     * or monospace. Any other index leaves the typeface null, so applyTextStyle falls back to the
     * default typeface for the style.
     */
    private void applyFontFamily(TextPaint textPaint, String familyName, int typefaceIndex, int textStyle) {
        Typeface typeface = null;
        if (familyName != null) {
            typeface = Typeface.create(familyName, textStyle);
            if (typeface != null) {
                applyTypeface(textPaint, typeface);
                return;
            }
        }
        switch (typefaceIndex) {
            case 1:
                typeface = Typeface.SANS_SERIF;
                break;

            case 2:
                typeface = Typeface.SERIF;
                break;

            case 3:
                typeface = Typeface.MONOSPACE;
                break;
        }

        applyTextStyle(textPaint, typeface, textStyle);
    }

    /**
     * Clears every cell's text and keeps its hint. With optimizeSpaceUsage, only cells that still
     * have a hint stay enabled. Layout is requested even when nothing changed.
     */
    public void refreshCells() {
        for (Cell cell : cells) {
            cell.text = null;

            if(optimizeSpaceUsage) {
                cell.enabled = (cell.hint != null);
            }
        }
        if (!suspendChanges) {
            requestLayout();
            invalidate();
        } else {
            layoutPending = true;
        }
    }

    public int getColumnCount() {
        return columnCount;
    }

    public int getGravity() {
        return gravity;
    }

    public int getHorizontalSpacing() {
        return horizontalSpacing;
    }

    public ColorStateList getPrimaryTextColor() {
        return primaryTextColor;
    }

    public int getRowCount() {
        return rowCount;
    }

    public ColorStateList getSecondaryTextColor() {
        return secondaryTextColor;
    }

    /**
     * Number of cells, that is rowCount * columnCount.
     */
    public int getTextCount() {
        return cells.length;
    }

    public int getVerticalSpacing() {
        return verticalSpacing;
    }

    /**
     * i is the flat cell index row * columnCount + column.
     */
    public void setTextAt(int resId, int i) {
        setCellText(getResources().getText(resId), i);
    }

    /**
     * i is the flat index; an index outside the cell array throws ArrayIndexOutOfBoundsException.
     * Text equal in content to the current text is a no-op.
     */
    public void setCellText(CharSequence text, int i) {
        Cell cell = cells[i];
        if(TextUtils.equals(cell.text, text))
            return;
        cell.text = text;
        if(optimizeSpaceUsage) {
            // Without optimizeSpaceUsage, the enabled flag is left as set by setCellEnabled.
            cell.enabled = (text != null || cell.hint != null);
        }
        if (!suspendChanges) {
            requestLayout();
            invalidate();
        } else {
            layoutPending = true;
        }
    }

    /**
     * An explicit flag set here is overwritten by the next text or hint change on this cell while
     * optimizeSpaceUsage is on.
     */
    public void setCellEnabled(boolean enabled, int i) {
        Cell cell = cells[i];
        if(cell.enabled == enabled)
            return;
        cell.enabled = enabled;
        if (!suspendChanges) {
            requestLayout();
            invalidate();
        } else {
            layoutPending = true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Content area is the view bounds minus padding.
        contentRect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        // Places a block of full content width and measuredHeight, so in effect only vertical
        // gravity moves the rows. For example, a content height of 200 with measuredHeight 80 and
        // CENTER_VERTICAL gives textRect.top = contentRect.top + 60.
        GravityCompat.apply(gravity, contentRect.width(), measuredHeight, contentRect, textRect, ViewCompat.getLayoutDirection(this));

        // Clipping keeps text that overflows its cell out of the padding.
        canvas.clipRect(contentRect);

        float y = textRect.top;
        int[] state = getDrawableState();
        // dy counts the rows actually drawn, so vertical spacing goes only between drawn rows,
        // matching onMeasure.
        for (int row = 0, dy = 0; row < rowCount; row++) {
            if (hasEnabledCellInRow(row)) {
                int textColor = getTextColor(state, row);
                int hintColor = getHintColor(state, row);

                TextPaint paint = getPaint(row);
                paint.drawableState = state;

                float x = textRect.left;
                int maxHeight = 0;
                if (dy > 0)
                    y += verticalSpacing;
                // In single-line mode y moves from the row's top to its baseline. All cells in a
                // row share one paint, so the first cell's ascent serves the whole row.
                if (!wrapText)
                    y += cells[row * columnCount].ascent;

                int dx = 0;
                for (int column = 0; column < columnCount; column++) {
                    Cell cell = cells[row * columnCount + column];
                    if(cell.enabled) {
                        // Spacing goes only between enabled cells, matching the cellCount - 1
                        // spacings used when splitting the width in onMeasure.
                        if (dx > 0)
                            x += horizontalSpacing;
                        dx++;
                        if (!wrapText) {
                            // In single-line mode the row advance after drawing is the descent, so
                            // together with the ascent added above, a row occupies ascent plus
                            // descent.
                            maxHeight = Math.max(maxHeight, (int) cell.descent);
                            if (cell.text != null) {
                                paint.setColor(textColor);
                                drawCellText(canvas, cell.text, paint, x, y, cell.textWidth, cell.cellWidth);
                            } else if (cell.hint != null) {
                                paint.setColor(hintColor);
                                drawCellText(canvas, cell.hint, paint, x, y, cell.textWidth, cell.cellWidth);
                            }
                        } else {
                            // In wrap mode y stays at the row top and the layout is drawn from
                            // there. The layout paint is the row paint, so the color set here
                            // applies to it.
                            if(cell.layout != null) {
                                maxHeight = Math.max(maxHeight, cell.layout.getHeight());
                                canvas.save();
                                canvas.translate(x, y);
                                TextPaint textPaint = cell.layout.getPaint();
                                textPaint.setColor(cell.text != null ? textColor : hintColor);
                                textPaint.drawableState = state;
                                cell.layout.draw(canvas);
                                canvas.restore();
                            }
                        }
                        // x advances by the full cell width regardless of how wide the text is.
                        x += cell.cellWidth;
                    }
                }

                if (dx > 0) {
                    y += maxHeight;
                    dy++;
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        int hpadding = getPaddingLeft() + getPaddingRight();
        int vpadding = getPaddingTop() + getPaddingBottom();

        // Reset here; it is accumulated in the height pass or set from an exact spec.
        measuredHeight = 0;
        for (int row = 0; row < rowCount; row++) {
            TextPaint paint = getPaint(row);
            for (int column = 0; column < columnCount; column++) {
                Cell cell = cells[row * columnCount + column];
                // Reset so that disabled or empty cells count as width 0 in the width pass.
                cell.textWidth = 0;

                Paint.FontMetrics fontMetrics = paint.getFontMetrics();
                // Metrics come from the row paint, so every cell in a row gets the same values;
                // wrap mode later replaces cellHeight.
                cell.cellHeight = (int) (fontMetrics.bottom - fontMetrics.top);
                cell.ascent = -fontMetrics.top;
                cell.descent = fontMetrics.descent;

                // The hint is measured when the text is null, so hints reserve the same width that
                // text would.
                CharSequence text = cell.text != null ? cell.text : cell.hint;
                if(cell.enabled && text != null)
                    cell.textWidth = (int) paint.measureText(text, 0, text.length());
            }
        }

        // The desired width gives every column with any text the width of the widest such column,
        // ignoring weights. For example, column widths 50, 80 and 0 with spacing 8 give 80 * 2 + 8
        // = 168, plus padding.
        if (widthMode != MeasureSpec.EXACTLY) {
            int width_ = 0;
            int cellWidth = 0;
            int drawableColums = 0;
            for (int column = 0; column < columnCount; column++) {
                int cellWidth_ = 0;
                for (int row = 0; row < rowCount; row++) {
                    cellWidth_ = Math.max(cells[row * columnCount + column].textWidth, cellWidth_);
                }
                if (cellWidth_ > 0) {
                    cellWidth = Math.max(cellWidth_, cellWidth);
                    drawableColums++;
                }
            }
            if (drawableColums > 0)
                width_ = cellWidth * drawableColums + horizontalSpacing * (drawableColums - 1);
            int desiredWidth = Math.max(width_ + hpadding, getSuggestedMinimumWidth());

            // AT_MOST caps the desired width; UNSPECIFIED takes it as is.
            if (widthMode == MeasureSpec.AT_MOST)
                width = Math.min(desiredWidth, width);
            else
                width = desiredWidth;
        }

        Layout.Alignment alignment = getLayoutAlignment();
        for (int row = 0; row < rowCount; row++) {
            float cellSize_ = 0;
            int cellCount = 0;
            for (int column = 0; column < columnCount; column++) {
                Cell cell = cells[row * columnCount + column];
                if (cell.enabled) {
                    cellCount++;
                    cellSize_ += cell.weight;
                }
            }

            int weightedCellWidth = 0;
            if (cellCount > 0 && cellSize_ > 0) {
                // Unit width is the content width minus the spacings, divided by the total weight
                // and truncated. For example, width 300 with padding 20, spacing 10 and weights 1,
                // 2, 1 gives (280 - 20) / 4 = 65, so the cells get 65, 130 and 65. A total weight
                // of 0 leaves the unit at 0.
                weightedCellWidth = (int) ((width - hpadding - horizontalSpacing * (cellCount - 1)) / cellSize_);
                if (weightedCellWidth < 0)
                    weightedCellWidth = 0;
            }

            for (int column = 0; column < columnCount; column++) {
                Cell cell = cells[row * columnCount + column];
                // Disabled cells get width 0 and so add nothing to x in onDraw.
                cell.cellWidth = cell.enabled ? (int) (weightedCellWidth * cell.weight) : 0;

                // In wrap mode the row's layout is rebuilt at the new cell width, and its height
                // becomes the cell height. With both text and hint null, the layout is dropped and
                // the font height stays.
                if(wrapText) {
                    CharSequence text = cell.text != null ? cell.text : cell.hint;
                    if(text == null) {
                        cell.layout = null;
                    } else {
                        cell.layout = createLayout(text, getPaint(row), alignment, cell.cellWidth);
                        cell.cellHeight = cell.layout.getHeight();
                    }
                }
            }
        }

        if (heightMode != MeasureSpec.EXACTLY) {
            // vertical spacing follows only a row directly above that has enabled cells
            int dx = 0;
            // Example: rows with heights h0, none enabled, h2 and spacing s give h0 + s + h2, the
            // same as onDraw, which skips the middle row and adds s once before row 2.
            for (int row = 0; row < rowCount; row++) {
                if (dx > 0)
                    measuredHeight += verticalSpacing;
                dx = 0;
                int cellHeight = 0;
                for (int column = 0; column < columnCount; column++) {
                    Cell cell = cells[row * columnCount + column];
                    if (cell.enabled) {
                        dx++;
                        cellHeight = Math.max(cell.cellHeight, cellHeight);
                    }
                }
                measuredHeight += cellHeight;
            }
            int desiredHeight = Math.max(measuredHeight + vpadding, getSuggestedMinimumHeight());

            if (heightMode == MeasureSpec.AT_MOST)
                height = Math.min(desiredHeight, height);
            else
                height = desiredHeight;
        } else {
            // With an exact height the whole spec, padding included, becomes the block height used
            // by gravity in onDraw.
            measuredHeight = height;
        }

        setMeasuredDimension(width, height);
    }

    @Override
    public void onRtlPropertiesChanged(int layoutDirection) {
        super.onRtlPropertiesChanged(layoutDirection);

        textDirectionHeuristic = getTextDirectionHeuristic();
        if (!suspendChanges) {
            if(wrapText)
                requestLayout();
            invalidate();
        } else {
            layoutPending = true;
        }
    }

    public void setGravity(int gravity) {
        // A missing horizontal part becomes START and a missing vertical part becomes TOP; for
        // example CENTER_VERTICAL alone becomes CENTER_VERTICAL|START.
        if ((gravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0) {
            gravity |= Gravity.START;
        }
        if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
            gravity |= Gravity.TOP;
        }
        if (this.gravity == gravity)
            return;
        this.gravity = gravity;
        if (!suspendChanges) {
            // Gravity reaches measuring only through the wrapped layouts' alignment, so other
            // modes just redraw.
            if(wrapText)
                requestLayout();
            invalidate();
        } else {
            layoutPending = true;
        }
    }

    /**
     * A null or empty array leaves all hints unchanged. A shorter array clears the hints of the
     * remaining cells, and extra entries are ignored.
     */
    public void setHints(CharSequence... hints) {
        if (hints == null || hints.length == 0)
            return;
        for (int i = 0, cellCount = cells.length; i < cellCount; i++) {
            Cell cell = cells[i];
            if(i < hints.length) {
                cell.hint = hints[i];
            } else {
                cell.hint = null;
            }
            if(optimizeSpaceUsage) {
                cell.enabled = (cell.text != null || cell.hint != null);
            }
        }
        if (!suspendChanges) {
            requestLayout();
            invalidate();
        } else {
            layoutPending = true;
        }
    }

    public void setHorizontalSpacing(int horizontalSpacing) {
        if (this.horizontalSpacing == horizontalSpacing)
            return;
        this.horizontalSpacing = horizontalSpacing;
        if (!suspendChanges) {
            requestLayout();
            invalidate();
        } else {
            layoutPending = true;
        }
    }

    /**
     * Only records the flag and relayouts; the enabled flags are recomputed at the next text or
     * hint change or refreshCells.
     */
    public void setOptimizeSpaceUsage(boolean optimizeSpaceUsage) {
        if (this.optimizeSpaceUsage == optimizeSpaceUsage)
            return;
        this.optimizeSpaceUsage = optimizeSpaceUsage;
        if (!suspendChanges) {
            requestLayout();
            invalidate();
        } else {
            layoutPending = true;
        }
    }

    public void setPrimaryTextColor(ColorStateList primaryTextColor) {
        // Null throws NullPointerException. A color change needs only a redraw, but while
        // suspended it marks layoutPending, so resuming performs a full layout.
        Objects.requireNonNull(primaryTextColor);
        if (primaryTextColor.equals(this.primaryTextColor))
            return;
        this.primaryTextColor = primaryTextColor;
        if (!suspendChanges) {
            invalidate();
        } else {
            layoutPending = true;
        }
    }

    public void setSecondaryTextColor(ColorStateList secondaryTextColor) {
        Objects.requireNonNull(secondaryTextColor);
        if (secondaryTextColor.equals(this.secondaryTextColor))
            return;
        this.secondaryTextColor = secondaryTextColor;
        if (!suspendChanges) {
            invalidate();
        } else {
            layoutPending = true;
        }
    }

    /**
     * Suspending only sets the flag. Resuming runs one requestLayout and invalidate if any change
     * was recorded meanwhile, so a batch of setters costs one pass.
     */
    public void setSuspendChanges(boolean suspendChanges) {
        if (this.suspendChanges == suspendChanges)
            return;
        this.suspendChanges = suspendChanges;
        if (!suspendChanges) {
            if (layoutPending) {
                layoutPending = false;
                requestLayout();
                invalidate();
            }
        }
    }

    /**
     * Sets both rows to the same list, without an equality check, so it redraws on every call.
     */
    public void setTextColor(ColorStateList textColor) {
        Objects.requireNonNull(textColor);
        secondaryTextColor = textColor;
        primaryTextColor = textColor;
        if (!suspendChanges) {
            invalidate();
        } else {
            layoutPending = true;
        }
    }

    public void setTexts(int textArrayResId) {
        setTexts(getResources().getTextArray(textArrayResId));
    }

    /**
     * Same rules as setHints: null or empty is ignored, and cells past the array end get null
     * text.
     */
    public void setTexts(CharSequence... texts) {
        if (texts == null || texts.length == 0)
            return;
        for (int i = 0, cellCount = cells.length; i < cellCount; i++) {
            Cell cell = cells[i];
            if(i < texts.length) {
                cell.text = texts[i];
            } else {
                cell.text = null;
            }
            if(optimizeSpaceUsage) {
                cell.enabled = (cell.text != null || cell.hint != null);
            }
        }
        if (!suspendChanges) {
            requestLayout();
            invalidate();
        } else {
            layoutPending = true;
        }
    }

    public void setVerticalSpacing(int verticalSpacing) {
        if (this.verticalSpacing == verticalSpacing)
            return;
        this.verticalSpacing = verticalSpacing;
        if (!suspendChanges) {
            requestLayout();
            invalidate();
        } else {
            layoutPending = true;
        }
    }

    public void setWeights(int resid) {
        setWeights(ResourceFloats.getFloatArray(getResources(), resid));
    }

    /**
     * Unlike texts and hints, cells past the end of the array keep their current weights. A weight
     * of 0 gives an enabled cell width 0 that still takes horizontal spacing.
     */
    public void setWeights(float... weights) {
        if (weights == null || weights.length == 0)
            return;
        for (int i = 0, cellCount = cells.length; i < cellCount; i++) {
            Cell cell = cells[i];
            if(i < weights.length) {
                cell.weight = weights[i];
            }
        }

        if (!suspendChanges) {
            requestLayout();
            invalidate();
        } else {
            layoutPending = true;
        }
    }

    /**
     * Switching modes changes how cell heights are measured, so a new layout pass is needed.
     */
    public void setWrapText(boolean wrapText) {
        if (this.wrapText == wrapText)
            return;
        this.wrapText = wrapText;
        if (!suspendChanges) {
            requestLayout();
            invalidate();
        } else {
            layoutPending = true;
        }
    }

    public MultiTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        // No default style resource is given, so only the theme attribute supplies style defaults.
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, 0);
    }

}
