/*
 * Adapts the inherited string preference's edit field for long values: the field wraps text over
 * up to three lines instead of scrolling sideways, and a HexCapsFilter is added through ViewUtils.
 */
package preference;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import app.selection.ViewUtils;
import app.text.HexCapsFilter;

public class BinaryPreference extends StringPreference {

    public BinaryPreference(Context context) {
        super(context);
    }

    public BinaryPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BinaryPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BinaryPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    void configureEditText(EditText field) {
        // Runs the inherited setup first, so the line limit and the extra filter are applied on
        // top of it.
        super.configureEditText(field);
        field.setMaxLines(3);
        field.setHorizontallyScrolling(false);
        ViewUtils.addFilter(field, new HexCapsFilter());
    }

}
