/*
 * Shows the general preferences screen, applies theme, font scale, usage statistics and device
 * name changes, and offers menu actions that reset or reconfigure document numbering. onCreate
 * opens the shared AppDatabase and works out whether the device name is locked before the
 * preference tree is built. onCreatePreferences then wires each preference to onPreferenceChange.
 * Actions that need confirmation go through child dialogs known by tag: onDialogCreated configures
 * them and onButtonClick carries out the confirmed action. Confirming a new device name calls
 * resetDatabase, which closes the database, clears or moves the data files and their side folders,
 * and reopens the same file.
 */
package fragments;

import activities.FragmentHostActivity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v7.preference.Preference;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import app.AppApplication;
import app.BackupManager;

import app.dialog.DialogListener;
import app.dialog.MessageDialog;
import app.dialog.RandomInputDialog;

import app.io.ExtensionFilter;
import app.io.FileNames;
import app.io.FileUtils;

import com.mayer.esale3.R;

import content.CalendarUtils;

import data.AppDatabase;

import java.io.File;
import java.io.FilenameFilter;

import preference.CustomPreferenceDialogFragment;
import preference.IntegerListPreference;
import preference.StringListPreference;
import preference.StringPreference;

import app.util2.Analytics;
import app.util2.AppLog;
import app.util2.LicenseManager;

/**
 * Listens both for preference changes and for every dialog it shows, so the tag strings passed to
 * show() must match the ones switched on in onDialogCreated and onButtonClick.
 */
public final class SettingsFragment extends CustomPreferenceDialogFragment
		implements Preference.OnPreferenceChangeListener, DialogListener {
	
	/**
	 * Shared database instance, opened in onCreate. It serves the unsent-document checks and is
	 * closed and reopened by resetDatabase.
	 */
	private AppDatabase database;
	/**
	 * Helper whose backup directories resetDatabase clears and then refills with a fresh backup.
	 */
	private BackupManager numberingHelper;
	
	private StringPreference deviceNamePref;
	private StringListPreference themePref;
	private IntegerListPreference fontScalePref;
	private SwitchPreferenceCompat usageStatsPref;
	/**
	 * True when any database file holds documents; it is checked before the device-name dialog may
	 * open.
	 */
	private boolean deviceChangeBlocked;
	
	/**
	 * True on layouts with a secondary content pane; it decides whether numbering settings open in
	 * place or in a new activity.
	 */
	private boolean hasSecondaryPane;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Check for secondary content pane.
		hasSecondaryPane = getActivity().findViewById(R.id.content_secondary) != null;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The database and blocking flag are prepared before super.onCreate so they exist when
		// the preferences are built.
		database = AppDatabase.getInstance();
		database.openDefault(getContext());
		
		numberingHelper = new BackupManager(getContext());
		// Must run after the database is opened, because it queries documents in the active file
		// and in every other database file.
		deviceChangeBlocked = isDeviceChangeBlocked();
		
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// With license type 66 the numbering menu is never inflated, so neither the reset nor the
		// numbering action can be reached.
		if (LicenseManager.getInstance().isType(66)) {
			return;
		}
		
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.preferences_general_menu, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_item_reset_indexes: {
				showResetNumbersDialog();
				return true;
			}
			case R.id.menu_item_document_indexes: {
				showDocumentNumberingDialog();
				return true;
			}
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	private void showResetNumbersDialog() {
		// Numbering may only be reset when the active database has no documents and no recovery
		// file is left. Otherwise a message explains why and no dialog opens.
		if (database.hasDocuments("main")) {
			Snackbar.make(getListView(), R.string.toast_document_unsent, 0).show();
			return;
		}
		if (hasRecoveryFile()) {
			Snackbar.make(getListView(), R.string.toast_document_unrecovered, 0).show();
			return;
		}
		
		new RandomInputDialog().show(getChildFragmentManager(), "dialog:resetNumbers");
	}
	
	private void showDocumentNumberingDialog() {
		// Same preconditions as the reset; here a confirmed choice leads to openNumberingPrefs
		// rather than an immediate change.
		if (database.hasDocuments("main")) {
			Snackbar.make(getListView(), R.string.toast_document_unsent, 0).show();
			return;
		}
		if (hasRecoveryFile()) {
			Snackbar.make(getListView(), R.string.toast_document_unrecovered, 0).show();
			return;
		}
		
		new RandomInputDialog().show(getChildFragmentManager(), "dialog:documentNumbering");
	}
	
	private void openNumberingPrefs() {
		// On a two-pane layout the numbering fragment replaces this one in the same container and
		// can be popped with Back. Otherwise it is hosted in a separate activity that gets the
		// fragment class, tag, title and this activity's intent as parent. commitAllowingStateLoss
		// lets the transaction run even after state was saved.
		if (hasSecondaryPane) {
			getFragmentManager()
					.beginTransaction()
					.setBreadCrumbTitle(R.string.title_preferences_document_numbers)
					.replace(getId(), new DocumentNumberingFragment(), "fragment:prefs-document-numbering")
					.addToBackStack(null)
					.commitAllowingStateLoss();
		} else {
			Intent intent = new Intent(getContext(), FragmentHostActivity.class);
			intent.putExtra("com.mayer.esale3.b2b.extra.FRAGMENT_NAME", DocumentNumberingFragment.class.getName())
					.putExtra("com.mayer.esale3.b2b.extra.FRAGMENT_TAG", "fragment:prefs-document-numbering")
					.putExtra("com.mayer.esale3.b2b.extra.TITLE", R.string.title_preferences_document_numbers)
					.putExtra("com.mayer.esale3.b2b.extra.PARENT_INTENT", getActivity().getIntent());
			startActivity(intent);
		}
	}
	
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		//
		// Preferences
		//
		
		setSharedPreferences("preferences", 4);
		// The store is chosen before the XML is inflated, so each preference binds to it.
		setPreferencesFromResource(R.xml.preferences_general, rootKey);
		
		// Device name.
		deviceNamePref = (StringPreference) findPreference("general:device");
		deviceNamePref.setOnPreferenceChangeListener(this);
		// For license type 66 the device name field gets another hint, input type 2 and a limit of
		// 10 characters, and the region preference is hidden.
		if (LicenseManager.getInstance().getLicenseType() == 66) {
			deviceNamePref.setHint(getResources().getString(R.string.prefs_hint_nip_own));
			deviceNamePref.setInputType(2);
			deviceNamePref.setMaxLength(10);
			
			findPreference("general:region").setVisible(false);
		}
		
		// Theme.
		themePref = (StringListPreference) findPreference("general:theme");
		themePref.setOnPreferenceChangeListener(this);
		
		// Font scale.
		fontScalePref = (IntegerListPreference) findPreference("general:font-scale");
		fontScalePref.setOnPreferenceChangeListener(this);
		
		// Usage statistics.
		usageStatsPref = (SwitchPreferenceCompat) findPreference("general:usage-stats");
		// Enabled explicitly, so the switch is usable whatever its declared state.
		usageStatsPref.setEnabled(true);
		usageStatsPref.setOnPreferenceChangeListener(this);
	}
	
	@Override
	public void onDisplayPreferenceDialog(Preference preference) {
		switch (preference.getKey()) {
			case "general:device": {
				// The flag is computed once in onCreate, so documents sent while this screen stays
				// open do not unblock the name.
				if (deviceChangeBlocked) {
					Snackbar.make(getListView(), R.string.toast_document_unsent, 0).show();
					break;
				}
				super.onDisplayPreferenceDialog(preference);
				break;
			}
			default: {
				super.onDisplayPreferenceDialog(preference);
				break;
			}
		}
	}
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Returning true lets the preference store the new value. Theme, font scale and usage
		// statistics are applied at once through their singletons.
		switch (preference.getKey()) {
			case "general:theme": {
				String theme = (String) newValue;
				AppApplication.getInstance().getAppearance().setTheme(theme);
				break;
			}
			case "general:font-scale": {
				Integer size = (Integer) newValue;
				AppApplication.getInstance().getAppearance().setFontScale(size);
				break;
			}
			case "general:usage-stats": {
				Analytics analytics = Analytics.getInstance();
				Boolean enable = (Boolean) newValue;
				analytics.setUsageStatsEnabled(enable);
				break;
			}
			case "general:device": {
				String name = (String) newValue;
				// The name pic, in any letter case, is refused outright and the stored value stays
				// unchanged.
				if ("pic".equalsIgnoreCase(name)) {
					Snackbar.make(getListView(), R.string.toast_device_name_invalid, 0).show();
					return false;
				}
				
				// The candidate name travels in the dialog arguments so that onButtonClick can
				// read it back after confirmation.
				Bundle args = new Bundle(1);
				args.putString("name", name);
				
				MessageDialog deviceDialog = new MessageDialog();
				deviceDialog.setArguments(args);
				deviceDialog.show(getChildFragmentManager(), "dialog:nameChange");
				// False keeps the old value for now; onButtonClick stores the new one only after
				// the user confirms and the databases are reset.
				return false;
			}
		}
		return true;
	}
	
	private boolean hasRecoveryFile() {
		// The recovery file is named after the active database file with its extension replaced by
		// .bin, inside the recovery folder. For example, orders.dat maps to recovery/orders.bin.
		File recoveryDir = new File(getContext().getFilesDir(), "recovery");
		File recoveryFile = new File(recoveryDir, FileNames.replaceExtension(database.getFileName(), ".bin"));
		return recoveryFile.exists();
	}
	
	private boolean isDeviceChangeBlocked() {
		return hasUnsentDocuments(true);
	}
	
	private boolean hasUnsentDocuments(boolean checkOtherDatabases) {
		// The active database is checked first under the main alias; when checkOtherDatabases is
		// false, that is the whole test.
		if (database.hasDocuments("main")) {
			return true;
		}
		
		if (!checkOtherDatabases) {
			return false;
		}
		
		// Look for documents in the other database files.
		String databasePath = database.getPath2();
		File[] files = getContext().getDatabasePath("default.dat").getParentFile()
				.listFiles((FilenameFilter) new ExtensionFilter("dat"));
		
		for (File file : files) {
			String path = file.getPath();
			if (TextUtils.equals(databasePath, path)) {
				continue;
			}
			
			try {
				// Files that cannot be attached, or that lack a dokumenty table, are skipped and
				// do not count as holding documents.
				if (!database.attach(path, "aux")) {
					continue;
				}
				if (!database.hasTable("aux", "dokumenty")) {
					continue;
				}
				
				if (database.hasDocuments("aux")) {
					return true;
				}
			} catch (Exception exception) {
				exception.printStackTrace();
				AppLog.logException(exception);
			} finally {
				// Detach runs in finally, even after the early return, so the aux alias is free
				// for the next file.
				database.detach("aux");
			}
		}
		
		return false;
	}
	
	/**
	 * type selects what is wiped. 3 truncates every database file. 1 keeps the active file and
	 * moves the others aside. 2 truncates the active file and leaves the others alone. Any other
	 * value, such as the 0 used for a device-name change, truncates the active file and moves the
	 * others aside. The null checks let it run with a passed-in context before onCreate.
	 */
	public void resetDatabase(Context context, int type) {
		if (context == null) {
			context = getContext();
		}
		if (database == null) {
			database = AppDatabase.getInstance();
			database.openDefault(context);
		}
		if (numberingHelper == null) {
			numberingHelper = new BackupManager(context);
		}
		
		// Path and name are captured before close, so the same file can be matched while scanning
		// and reopened at the end.
		String databaseFile = database.getPath2();
		String databaseName = database.getFileName();
		// Closed before any file is truncated, renamed or deleted.
		database.close();
		
		File databaseDir = context.getDatabasePath("default.dat").getParentFile();
		File[] files = databaseDir.listFiles((FilenameFilter) new ExtensionFilter("dat"));
		
		for (File file : files) {
			// For each cleared database, the calendar entries tagged with its file name are
			// removed. So are its data, messages and photo folders, each named after the file's
			// base name.
			if (type == 3) {
				// Clear all the databases.
				FileUtils.truncateFile(file);
				CalendarUtils.clear(context, file.getName(), null);
				
				FileUtils.deleteRecursively(new File(context.getFilesDir(), "data/" + FileNames.getBaseName(file.getName())));
				FileUtils.deleteRecursively(new File(context.getFilesDir(), "messages/" + FileNames.getBaseName(file.getName())));
				FileUtils.deleteRecursively(new File(context.getExternalFilesDir("photos/" + FileNames.getBaseName(file.getName()) + "/document"), ""));
				FileUtils.deleteRecursively(new File(context.getExternalFilesDir("photos/" + FileNames.getBaseName(file.getName()) + "/merchandise"), ""));
			} else if (TextUtils.equals(file.getName(), databaseName)) {
				// The currently active database is kept for type 1.
				if (type != 1) {
					FileUtils.truncateFile(file);
					CalendarUtils.clear(context, file.getName(), null);
					
					FileUtils.deleteRecursively(new File(context.getFilesDir(), "data/" + FileNames.getBaseName(file.getName())));
					FileUtils.deleteRecursively(new File(context.getFilesDir(), "messages/" + FileNames.getBaseName(file.getName())));
					FileUtils.deleteRecursively(new File(context.getExternalFilesDir("photos/" + FileNames.getBaseName(file.getName()) + "/document"), ""));
					FileUtils.deleteRecursively(new File(context.getExternalFilesDir("photos/" + FileNames.getBaseName(file.getName()) + "/merchandise"), ""));
				}
			} else if (type != 2) {
				// Move to the temporary directory.
				File tempDir = new File(databaseDir, ".temp");
				tempDir.mkdirs();
				File tempFile = new File(tempDir, file.getName());
				// Moved files go to .temp under the database directory instead of being truncated.
				// Their profile_ and server_ preference files are deleted too; for orders.dat
				// these are profile_orders.xml and server_orders.xml.
				file.renameTo(tempFile);
				CalendarUtils.clear(context, file.getName(), null);
				
				FileUtils.deleteRecursively(new File(context.getFilesDir(), "data/" + FileNames.getBaseName(file.getName())));
				FileUtils.deleteRecursively(new File(context.getFilesDir(), "messages/" + FileNames.getBaseName(file.getName())));
				FileUtils.deleteRecursively(new File(context.getExternalFilesDir("photos/"
						+ FileNames.getBaseName(file.getName()) + "/document"), ""));
				FileUtils.deleteRecursively(new File(context.getExternalFilesDir("photos/"
						+ FileNames.getBaseName(file.getName()) + "/merchandise"), ""));
				
				File sharedPrefsDir = new File(context.getFilesDir().getParentFile(), "shared_prefs");
				FileUtils.deleteRecursively(new File(sharedPrefsDir, "profile_" + FileNames.replaceExtension(file.getName(), ".xml")));
				FileUtils.deleteRecursively(new File(sharedPrefsDir, "server_" + FileNames.replaceExtension(file.getName(), ".xml")));
			}
		}
		
		// After the per-file work, recovery files and both backup directories are cleared and a
		// new backup is written.
		FileUtils.deleteRecursively(new File(context.getFilesDir(), "recovery"));
		numberingHelper.clearBackupDir(0);
		numberingHelper.clearBackupDir(1);
		numberingHelper.backup(1);
		
		// Reopen database file.
		if (!database.open2(databaseFile)) {
			throw new IllegalStateException("Unable to reopen database file: " + databaseFile);
		}
	}
	
	@Override
	public void onDialogCreated(DialogFragment dialog) {
		// Dialogs call back here once built; the tag given to show() selects the title, message,
		// buttons and listener.
		switch (dialog.getTag()) {
			case "dialog:resetNumbers": {
				RandomInputDialog resetDialog = (RandomInputDialog) dialog;
				resetDialog.setTitleRes(R.string.title_index_reset);
				resetDialog.setMessage(R.string.message_index_reset);
				resetDialog.setCancelOnTouchOutside(true);
				resetDialog.setListener(this);
				break;
			}
			case "dialog:documentNumbering": {
				RandomInputDialog changeDialog = (RandomInputDialog) dialog;
				changeDialog.setTitleRes(R.string.title_index_change);
				changeDialog.setMessage(R.string.message_index_change);
				changeDialog.setCancelOnTouchOutside(true);
				changeDialog.setListener(this);
				break;
			}
			case "dialog:nameChange": {
				MessageDialog deviceDialog = (MessageDialog) dialog;
				deviceDialog.setTitleRes(R.string.title_question);
				deviceDialog.setMessage(R.string.message_preferences_name_change);
				// No is the default button, because a positive answer triggers resetDatabase.
				deviceDialog.setDefaultButton(DialogInterface.BUTTON_NEGATIVE);
				deviceDialog.setPositiveText(R.string.button_yes);
				deviceDialog.setNegativeText(R.string.button_no);
				deviceDialog.setCancelOnTouchOutside(true);
				deviceDialog.setListener(this);
				break;
			}
		}
	}
	
	@Override
	public void onButtonClick(DialogFragment dialog, int which) {
		switch (dialog.getTag()) {
			case "dialog:resetNumbers": {
				if (which != DialogInterface.BUTTON_POSITIVE) {
					dialog.dismiss();
					break;
				}
				
				dialog.dismiss();
				database.updateNumbering(null);
				AppLog.log("Document numeration reset; reason = USER_DECISION");
				Snackbar.make(getListView(), R.string.toast_index_reset, -1).show();
				break;
			}
			case "dialog:documentNumbering": {
				if (which != DialogInterface.BUTTON_POSITIVE) {
					dialog.dismiss();
					break;
				}
				
				dialog.dismiss();
				openNumberingPrefs();
				break;
			}
			case "dialog:nameChange": {
				if (which != DialogInterface.BUTTON_POSITIVE) {
					dialog.dismiss();
					break;
				}
				
				dialog.dismiss();
				// The old value is read first so the log line can show both names.
				String oldValue = deviceNamePref.getValue();
				String newValue = dialog.getArguments().getString("name", null);
				// Databases are wiped with type 0 before the new name is stored: the active file
				// is truncated and the others are moved to .temp.
				resetDatabase(null, 0);
				
				deviceNamePref.setValue(newValue);
				AppLog.log("Device name changed; from = " + oldValue + ", to = " + newValue);
				
				Snackbar.make(getListView(), R.string.toast_device_name_changed, -1).show();
				break;
			}
		}
	}
	
	/**
	 * Item clicks are ignored.
	 */
	@Override
	public void onItemClick2(DialogFragment dialog, AdapterView<?> parent, View view, int position, long id) {
	}
	
}
