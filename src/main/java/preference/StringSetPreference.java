/*
 * Keeps the chosen entry values in a set and persists them as one comma-joined String.
 * onSetInitialValue splits the persisted or default text on commas, trimming spaces around each
 * comma, and passes the parts to setValues. setValues refills the set, persists the join and
 * notifies. getValues returns the live set itself, so changes made through it are not persisted
 * until setValues runs.
 */
package preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.preference.DialogPreference;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.mayer.esale3.R;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Multi-select preference; the chosen entry values are stored as one comma-joined String, the
 * form PreferencesStore reads (e.g. "barcode:formats").
 */
public class StringSetPreference extends DialogPreference {

    private CharSequence[] entries;
    private CharSequence[] entryValues;

    /**
     * Final and only refilled in place, so a set obtained from getValues reflects later setValues
     * calls.
     */
    private final Set<String> values = new HashSet<>();

    public StringSetPreference(Context context) {
        this(context, null);
    }

    public StringSetPreference(Context context, AttributeSet attrs) {
        this(context, attrs, android.support.v4.content.res.TypedArrayUtils.getAttr(context, R.attr.dialogPreferenceStyle,
                android.R.attr.dialogPreferenceStyle));
    }

    public StringSetPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public StringSetPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StringSetPreference, defStyleAttr, defStyleRes);
        try {
            entries = a.getTextArray(R.styleable.StringSetPreference_android_entries);
            entryValues = a.getTextArray(R.styleable.StringSetPreference_android_entryValues);
        } finally {
            // Recycled even when reading the arrays throws.
            a.recycle();
        }
    }

    public CharSequence[] getEntries() {
        return entries;
    }

    public CharSequence[] getEntryValues() {
        return entryValues;
    }

    public Set<String> getValues() {
        return values;
    }

    public void setValues(Set<String> values) {
        this.values.clear();
        // The HashSet drops duplicates, so "a,a" keeps one "a".
        this.values.addAll(values);

        // The join follows HashSet order, not entry order, so {a, b} may persist as "a,b" or
        // "b,a".
        persistString(TextUtils.join(",", this.values));
        notifyChanged();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        final String joined = restoreValue ? getPersistedString(null) : (String) defaultValue;
        final Set<String> set = new HashSet<>();
        // A null or empty string gives an empty set.
        if (!TextUtils.isEmpty(joined)) {
            // The pattern eats spaces around each comma, so "a , b" yields "a" and "b", while
            // "a,,b" yields an empty string between them.
            set.addAll(Arrays.asList(joined.split("\\s*[,]\\s*")));
        }
        setValues(set);
    }

}
