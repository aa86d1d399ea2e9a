/*
 * A dialog preference that only shows a message. The message is taken from the DialogPreference
 * layout attributes, and the preference never stores a value.
 */
package preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.preference.DialogPreference;
import android.util.AttributeSet;

import com.mayer.esale3.R;

public class InformationPreference extends DialogPreference {

    public InformationPreference(Context context) {
        this(context, null);
    }

    public InformationPreference(Context context, AttributeSet attrs) {
        this(context, attrs, android.support.v4.content.res.TypedArrayUtils.getAttr(context, R.attr.dialogPreferenceStyle,
                android.R.attr.dialogPreferenceStyle));
    }

    public InformationPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public InformationPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        // Starts as null so the finally block recycles only an array that was actually obtained,
        // even if obtainStyledAttributes throws.
        TypedArray a = null;
        try {
            // Reads the support library's DialogPreference attributes to pick the dialog message,
            // falling back from dialogMessage to android:dialogMessage.
            a = context.obtainStyledAttributes(attrs, android.support.v7.preference.R.styleable.DialogPreference,
                    defStyleAttr, defStyleRes);
            setDialogMessage(android.support.v4.content.res.TypedArrayUtils.getText(a,
                    android.support.v7.preference.R.styleable.DialogPreference_dialogMessage,
                    android.support.v7.preference.R.styleable.DialogPreference_android_dialogMessage));
        } finally {
            if (a != null) {
                a.recycle();
            }
        }

        // Nothing is persisted, since this class has no value field of its own to write.
        setPersistent(false);
    }

}
