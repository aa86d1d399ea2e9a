/*
 * Edits the exchange server settings of the company database that is open now. They live in a
 * SharedPreferences file named "server_" plus that database's base name. Each of two servers,
 * primary and secondary, has an address, user, password, directory, passive switch, type and port.
 * The options menu can swap the two servers, or import settings from another company's file chosen
 * in a list dialog of the other .dat databases. Changing a type resets that server's port and
 * turns its passive switch on or off. After every inflation of the preference XML, bindPreferences
 * must run again so the cached references and change listeners point at the new preference
 * objects.
 */
package fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v7.preference.Preference;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mayer.esale3.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import content.PreferencesStore;
import data.AppDatabase;
import app.dialog.DialogListener;
import app.dialog.ListDialog;
import app.io.ExtensionFilter;
import app.io.FileNames;
import app.io.FileUtils;
import preference.CustomPreferenceDialogFragment;
import preference.IntegerListPreference;
import preference.IntegerPreference;
import preference.StringPreference;
import app.util2.Analytics;
import app.util2.AppLog;

public final class ExchangePreferencesFragment extends CustomPreferenceDialogFragment
        implements DialogListener, Preference.OnPreferenceChangeListener {

    /**
     * The preference fields below are set by bindPreferences and replaced each time importCompany
     * rebuilds the screen.
     */
    private StringPreference primaryAddress;
    private StringPreference primaryUser;
    private StringPreference primaryPassword;
    private StringPreference primaryDir;
    private SwitchPreferenceCompat primaryPassive;
    private IntegerListPreference primaryType;
    private IntegerPreference primaryPort;

    private StringPreference secondaryAddress;
    private StringPreference secondaryUser;
    private StringPreference secondaryPassword;
    private StringPreference secondaryDir;
    private SwitchPreferenceCompat secondaryPassive;
    private IntegerListPreference secondaryType;
    private IntegerPreference secondaryPort;

    /**
     * Set once in onCreatePreferences and read by onPrepareOptionsMenu to enable or disable the
     * import item.
     */
    private boolean importEnabled;

    /**
     * Swaps each of the seven settings through a temporary. The passive switch's enabled state is
     * swapped along with the type, so each switch stays matched to its type. For example, primary
     * type 0 (switch disabled) and secondary type 1 (enabled) become primary 1 (enabled) and
     * secondary 0 (disabled).
     */
    private void swapServers() {
        String primary = primaryAddress.getValue();
        primaryAddress.setValue(secondaryAddress.getValue());
        secondaryAddress.setValue(primary);

        primary = primaryUser.getValue();
        primaryUser.setValue(secondaryUser.getValue());
        secondaryUser.setValue(primary);

        primary = primaryPassword.getValue();
        primaryPassword.setValue(secondaryPassword.getValue());
        secondaryPassword.setValue(primary);

        primary = primaryDir.getValue();
        primaryDir.setValue(secondaryDir.getValue());
        secondaryDir.setValue(primary);

        int port = primaryPort.getValue();
        primaryPort.setValue(secondaryPort.getValue());
        secondaryPort.setValue(port);

        port = primaryType.getValue();
        primaryType.setValue(secondaryType.getValue());
        secondaryType.setValue(port);

        boolean passive = primaryPassive.isChecked();
        primaryPassive.setChecked(secondaryPassive.isChecked());
        secondaryPassive.setChecked(passive);
        boolean enabled = primaryPassive.isEnabled();
        primaryPassive.setEnabled(secondaryPassive.isEnabled());
        secondaryPassive.setEnabled(enabled);

        Analytics.getInstance().logEvent("prefs_serwer_swap", null);
        // A duration of -1 is Snackbar.LENGTH_SHORT.
        Snackbar.make(getListView(), R.string.toast_serwer_swapped, -1).show();
    }

    /**
     * Counts the .dat files in the folder that holds the databases, creating the folder if it is
     * missing. The open database is included, so a result above 1 means there is at least one
     * other company to import from. For example, two .dat files give 2, and import is enabled.
     */
    private int countCompanyFiles() {
        final File folder = getContext().getDatabasePath("default.dat").getParentFile();
        if(!folder.exists())
            folder.mkdirs();
        final ExtensionFilter filter = new ExtensionFilter("dat");

        return FileUtils.countFiles(folder, filter);
    }

    private void showImportDialog() {
        // A second tap while the dialog is already shown does nothing, so no duplicate dialog
        // opens.
        if(getChildFragmentManager().findFragmentByTag("dialog:import") != null)
            return;

        Analytics.getInstance().logEvent("prefs_import_exchange", null);
        final File folder = getContext().getDatabasePath("default.dat").getParentFile();
        if(!folder.exists())
            folder.mkdirs();
        final ExtensionFilter filter = new ExtensionFilter("dat");
        final ArrayList<String> names = FileUtils.listFileNames(folder, filter);
        if(names != null) {
            // The open database is removed so it cannot be picked as its own source, and the rest
            // are sorted ignoring case.
            names.remove(AppDatabase.getInstance().getFileName());
            Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        }
        final Bundle args = new Bundle(1);
        // The list, which may be null, goes in the dialog arguments. onDialogCreated rebuilds the
        // adapter from there, and the adapter counts null as 0 rows.
        args.putStringArrayList("files", names);

        final ListDialog dialog = new ListDialog();
        dialog.setArguments(args);
        dialog.show(getChildFragmentManager(), "dialog:import");
    }

    private void importCompany(String fileName) {
        // if user selects the same database show toast
        if(fileName.equals(AppDatabase.getInstance().getFileName())) {
            // A duration of 0 is Snackbar.LENGTH_LONG.
            Snackbar.make(getListView(), R.string.toast_company_already_selected, 0).show();
            return;
        }

        final String fromCompany = FileNames.getBaseName(fileName);

        // The name is built the same way as in onCreatePreferences, so it reaches the settings
        // file the chosen company uses for itself.
        final SharedPreferences from = getContext().getSharedPreferences("server_" + fromCompany, Context.MODE_MULTI_PROCESS);
        final SharedPreferences to = getPreferenceManager().getSharedPreferences();
        final boolean copied = PreferencesStore.copyPreferences(from, to);
        if(copied) {
            AppLog.log("Exchange preferences imported; from = " + fromCompany
                    + ", to = " + FileNames.getBaseName(AppDatabase.getInstance().getFileName()));
            // The old type preferences are detached before removeAll, so they no longer call back
            // into this fragment.
            primaryType.setOnPreferenceChangeListener(null);
            secondaryType.setOnPreferenceChangeListener(null);
            getPreferenceScreen().removeAll();
            // Inflating again makes the new preference objects read the values just copied.
            // bindPreferences then caches them and attaches the listeners.
            addPreferencesFromResource(R.xml.preferences_exchange);
            bindPreferences();
            Snackbar.make(getListView(), R.string.toast_preferences_import_success, -1).show();
        } else
            Snackbar.make(getListView(), R.string.toast_preferences_import_fail, 0).show();
    }

    /**
     * The casts need the XML to declare each key with exactly these preference classes. Otherwise
     * a ClassCastException is thrown here.
     */
    private void bindPreferences() {
        primaryAddress = (StringPreference) findPreference("exchange:primary-address");
        primaryUser = (StringPreference) findPreference("exchange:primary-user");
        primaryPassword = (StringPreference) findPreference("exchange:primary-password");
        primaryDir = (StringPreference) findPreference("exchange:primary-dir");
        primaryPassive = (SwitchPreferenceCompat) findPreference("exchange:primary-passive");
        primaryType = (IntegerListPreference) findPreference("exchange:primary-type");
        primaryPort = (IntegerPreference) findPreference("exchange:primary-port");

        secondaryAddress = (StringPreference) findPreference("exchange:secondary-address");
        secondaryUser = (StringPreference) findPreference("exchange:secondary-user");
        secondaryPassword = (StringPreference) findPreference("exchange:secondary-password");
        secondaryDir = (StringPreference) findPreference("exchange:secondary-dir");
        secondaryPassive = (SwitchPreferenceCompat) findPreference("exchange:secondary-passive");
        secondaryType = (IntegerListPreference) findPreference("exchange:secondary-type");
        secondaryPort = (IntegerPreference) findPreference("exchange:secondary-port");

        // Passive is enabled for any type other than 0. This matches what onPreferenceChange sets
        // for types 1 and 2.
        primaryPassive.setEnabled(primaryType.getValue() != 0);
        primaryType.setOnPreferenceChangeListener(this);
        secondaryPassive.setEnabled(secondaryType.getValue() != 0);
        secondaryType.setOnPreferenceChangeListener(this);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected would not be invoked
        // for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.preferences_exchange_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        switch(id) {
            case R.id.menu_item_swap_servers:
                swapServers();
                return true;
            case R.id.menu_item_import:
                showImportDialog();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        final String key = preference.getKey();
        switch(key) {
            case "exchange:primary-type":
                final int primary = (Integer) newValue;
                switch(primary) {
                    case 0:
                        primaryPort.setValue(8008);
                        primaryPassive.setEnabled(false);
                        break;
                    case 1:
                    case 2:
                        primaryPort.setValue(21);
                        primaryPassive.setEnabled(true);
                        break;
                }
                break;
            case "exchange:secondary-type":
                final int secondary = (Integer) newValue;
                switch(secondary) {
                    case 0:
                        secondaryPort.setValue(8008);
                        secondaryPassive.setEnabled(false);
                        break;
                    case 1:
                    case 2:
                        secondaryPort.setValue(21);
                        secondaryPassive.setEnabled(true);
                        break;
                }
                break;
        }
        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Uses the count taken in onCreatePreferences, so .dat files added later are not seen
        // until the fragment is created again.
        menu.findItem(R.id.menu_item_import).setEnabled(importEnabled);
    }

    //	--------------------------------------------------------------------------------------------------------------------------
//	PreferenceFragmentCompat abstract implementation
//	--------------------------------------------------------------------------------------------------------------------------

    @SuppressWarnings("deprecation")
    @Override
    public void onCreatePreferences(Bundle state, String rootKey) {
        // The store is selected before the XML is inflated, so each company keeps its own settings
        // file.
        final String file = FileNames.getBaseName(AppDatabase.getInstance().getFileName());
        setSharedPreferences("server_" + file, Context.MODE_MULTI_PROCESS);
        setPreferencesFromResource(R.xml.preferences_exchange, rootKey);
        bindPreferences();
        importEnabled = countCompanyFiles() > 1;
    }

    //	--------------------------------------------------------------------------------------------------------------------------
//	DialogListener interface implementation
//	--------------------------------------------------------------------------------------------------------------------------

    @Override
    public void onItemClick2(DialogFragment dialog, AdapterView<?> parent, View view, int position, long id) {
        final String tag = dialog.getTag();
        switch(tag) {
            case "dialog:import":
                dialog.dismiss();
                // The item is the file name string returned by CompanyListAdapter.getItem, and the
                // dialog is closed before the import runs.
                final String company = (String) parent.getItemAtPosition(position);
                importCompany(company);
                break;
        }
    }

    @Override
    public void onButtonClick(DialogFragment dialog, int button) {}

    @Override
    public void onDialogCreated(DialogFragment dialog) {
        final String tag = dialog.getTag();
        switch(tag) {
            case "dialog:import":
                final Bundle args = dialog.getArguments();
                final ArrayList<String> names = args.getStringArrayList("files");
                final CompanyListAdapter adapter = new CompanyListAdapter(names);
                final ListDialog list = (ListDialog) dialog;
                list.setTitleRes(R.string.title_select_company);
                list.setCancelOnTouchOutside(true);
                list.setListener(this);
                list.setAdapter(adapter);
                break;
        }
    }

    //	--------------------------------------------------------------------------------------------------------------------------
//	CompanyListAdapter
//	--------------------------------------------------------------------------------------------------------------------------

    private static final class CompanyListAdapter extends BaseAdapter {

        /**
         * May be null when no file list was found, and getCount then reports 0 rows.
         */
        private ArrayList<String> companies;

        public CompanyListAdapter(ArrayList<String> companies) {
            this.companies = companies;
        }

        @Override
        public String getItem(int position) {
            return companies.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just the positions.
            return (long) position;
        }

        @Override
        public int getCount() {
            return companies != null? companies.size() : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view;
            // Reuses a recycled row when the list passes one in, and inflates a new one only
            // otherwise.
            if(convertView == null) {
                final Context context = parent.getContext();
                final LayoutInflater inflater = LayoutInflater.from(context);
                view = (TextView) inflater.inflate(R.layout.listitem_single, parent, false);
            } else
                view = (TextView) convertView;
            final String item = getItem(position);
            // default.dat is shown with a localized label, and every other file with its base
            // name.
            if(!"default.dat".equals(item))
                view.setText(FileNames.getBaseName(item));
            else
                view.setText(R.string.companies_default);
            return view;
        }
    }
}
