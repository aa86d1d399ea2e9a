package preference;

import android.content.Context;
import android.support.v7.preference.Preference;
import android.support.v7.preference.j_2;
import android.util.AttributeSet;
import android.view.View;

import com.mayer.esale3.R;

/**
 * Preference whose title view itself is clickable, forwarding clicks to V as if the whole row were
 * pressed.
 */
public class ButtonPreference extends Preference {

    public ButtonPreference(Context context) {
        this(context, null);
    }

    public ButtonPreference(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.buttonPreferenceStyle);
    }

    public ButtonPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public ButtonPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * One shared listener instance, reused every time a view is bound.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ButtonPreference.this.V(view);
        }
    };

    @Override
    public void J(j_2 holder) {
        super.J(holder);
        // Assumes the layout has a view with android.R.id.title; findViewById would return null
        // otherwise and setOnClickListener would throw.
        final View title = holder.b.findViewById(android.R.id.title);
        title.setOnClickListener(clickListener);
    }

}
