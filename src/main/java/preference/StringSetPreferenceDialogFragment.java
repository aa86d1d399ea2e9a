/*
 * Edits a multi-select string set preference through a working copy of its values. On first
 * creation the fragment copies the preference's current values and its entry arrays; after
 * re-creation it restores them from the saved bundle instead. onPrepareDialogBuilder derives the
 * checked boxes from the working set, and onClick toggles that set. onDialogClosed writes the set
 * back only on a positive close, when something changed and the change listener accepts it.
 */
package preference;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceDialogFragmentCompat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class StringSetPreferenceDialogFragment extends PreferenceDialogFragmentCompat implements DialogInterface.OnMultiChoiceClickListener
{	
	/**
	 * Becomes true once a toggle actually adds or removes a value; it gates the write-back in
	 * onDialogClosed.
	 */
	private boolean changed;
	private CharSequence[] entries;
	private CharSequence[] entryValues;
	/**
	 * The preference's own set is left untouched until onDialogClosed commits this copy.
	 */
	private Set<String> newValues = new HashSet<>();
	
	private StringSetPreference getStringSetPreference() { return (StringSetPreference) getPreference(); }
	
	public static StringSetPreferenceDialogFragment newInstance(String key)
	{
		// ARG_KEY is the key the base class uses to find the preference, so instances need to be
		// built here.
		final Bundle args = new Bundle(1);
		args.putString(ARG_KEY, key);
		
		final StringSetPreferenceDialogFragment f = new StringSetPreferenceDialogFragment();
		f.setArguments(args);
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Toggles made before a configuration change come back from the bundle rather than being
		// reset to the stored preference values.
		if (savedInstanceState == null) {
			StringSetPreference preference = getStringSetPreference();
			
			newValues.clear();
			newValues.addAll(preference.getValues());
			
			changed = false;
			entries = preference.getEntries();
			entryValues = preference.getEntryValues();
		} else {
			ArrayList<String> values = savedInstanceState.getStringArrayList("StringSetPreferenceDialogFragment.values");
			
			// With no saved list, the working set stays as the field initializer left it, empty.
			if (values != null) {
				newValues.clear();
				newValues.addAll(values);
			}
			
			changed = savedInstanceState.getBoolean("StringSetPreferenceDialogFragment.changed", false);
			entries = savedInstanceState.getCharSequenceArray("StringSetPreferenceDialogFragment.entries");
			entryValues = savedInstanceState.getCharSequenceArray("StringSetPreferenceDialogFragment.entryValues");
		}
		
		return;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		outState.putStringArrayList("StringSetPreferenceDialogFragment.values", new ArrayList<String>(newValues));
		outState.putBoolean("StringSetPreferenceDialogFragment.changed", changed);
		outState.putCharSequenceArray("StringSetPreferenceDialogFragment.entries", entries);
		outState.putCharSequenceArray("StringSetPreferenceDialogFragment.entryValues", entryValues);
	}
	
	@Override
	public void onDialogClosed(boolean positiveResult)
	{		
		StringSetPreference preference = getStringSetPreference();
		
		// The listener can veto the new set, and it sees the set before it is stored.
		if (positiveResult && changed && preference.callChangeListener(newValues)) {
		    preference.setValues(newValues);
		}
		
		changed = false;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which, boolean val)
	{
		String key = entryValues[which].toString();
		// HashSet add and remove report whether the set changed, and |= keeps changed true once it
		// is set. Checking "a" sets it; unchecking "a" again leaves it true although the set
		// matches the original.
		changed |= val ? newValues.add(key) : newValues.remove(key);
	}
	
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
	{
		super.onPrepareDialogBuilder(builder);		
		// A null entryValues array yields a dialog with no items.
		int entryCount = entryValues != null ? entryValues.length : 0;
		
		boolean[] checkedItems = new boolean[entryCount];
		for (int i = 0; i < entryCount; i++) {
			// Checked state is matched by value, so entries and entryValues must be parallel
			// arrays of equal length.
			checkedItems[i] = newValues.contains(entryValues[i].toString());
		}
		
		builder.setMultiChoiceItems(entries, checkedItems, this);
		return;
	}
}
