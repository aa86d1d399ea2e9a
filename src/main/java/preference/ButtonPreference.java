/*
 * Makes the title text of a plain preference respond to taps as well as the row itself, using one
 * listener for every bind.
 */
package preference;

import android.content.Context;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.view.View;

import com.mayer.esale3.R;

/**
 * Preference whose title view itself is clickable, forwarding clicks to performClick as if the
 * whole row were pressed.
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
     * Created once per preference and reused on every bind, so each click is forwarded to
     * whichever preference owns the listener.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ButtonPreference.this.performClick(view);
        }
    };

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Requires the bound layout to contain a view with the android title id; without one,
        // findViewById returns null and the next call throws.
        final View title = holder.itemView.findViewById(android.R.id.title);
        title.setOnClickListener(clickListener);
    }

}
