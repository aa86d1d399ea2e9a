/*
 * Shows an About preference screen with the app, OS, SQLite and Play services versions and the
 * license type with its enabled modules. Tapping the app version opens the Play Store page when
 * the store installed the app. Otherwise it asks UpdateService to check for updates. While the
 * fragment is resumed, a local UPDATE_FOUND broadcast opens a yes/no dialog, and "yes" asks the
 * service to download. From onCreate to onDestroy the fragment is also a LicenseManager listener
 * and rewrites the license summary when a registration completes. Dialogs are told apart by their
 * tag in onDialogCreated and onButtonClick.
 */
package fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.Preference;
import android.view.View;
import android.widget.AdapterView;

import com.mayer.esale3.R;

import net.UpdateService;

import content.IntentFactory;
import data.AppDatabase;
import app.dialog.BaseAgendaDialog;
import app.dialog.DialogListener;
import app.dialog.LicenseDialog;
import app.dialog.MessageDialog;
import preference.CustomPreferenceDialogFragment;
import app.util2.DialogUtils;
import app.util2.LicenseManager;

public final class AboutFragment extends CustomPreferenceDialogFragment
        implements DialogListener, LicenseManager.LicenseListener {

    /**
     * Receives the UPDATE_FOUND broadcast only between onResume and onPause.
     */
    private LocalBroadcastManager localBroadcastManager;
    private UpdateFoundReceiver updateReceiver;
    /**
     * Shared instance. This fragment adds itself as a listener in onCreate and removes itself in
     * onDestroy.
     */
    private LicenseManager licenseManager;

    private Preference appVersionPref;
    private Preference osVersionPref;
    private Preference sqliteVersionPref;
    private Preference gmsVersionPref;

    private Preference licenseNumberPref;
    private Preference licenseDevicePref;
    private Preference licenseTypePref;
    private Preference whatsNewPref;

    /**
     * Static and needs only a Context, so it can be called without this fragment being shown.
     */
    public static void showWhatsNew(Context context) {
        DialogUtils.showAlert(context, context.getString(R.string.about_whats_new_title)
                , context.getString(R.string.about_whats_new));
    }

    /**
     * Looks up the installed Play services package. If it is not found, the summary shows a
     * localized "not installed" text instead of a version.
     */
    private String getGmsVersion() {
        try {
            final PackageManager manager = getContext().getPackageManager();
            final PackageInfo info = manager.getPackageInfo("com.google.android.gms", 0);
            return info.versionName;
        } catch(PackageManager.NameNotFoundException ex) {
            return getString(R.string.about_gms_not_installed);
        }
    }

    private void showRegistrationDialog() {
        final LicenseDialog dialog = new LicenseDialog();
        // The tag is matched in onDialogCreated, which sets the title and cancel-on-touch-outside.
        dialog.show(getChildFragmentManager(), "dialog:registration");
    }

    @Override
    public void onCreate(Bundle state) {
        licenseManager = LicenseManager.getInstance();
        // Added before super.onCreate and removed in onDestroy, so license callbacks arrive for
        // the whole life of the fragment.
        licenseManager.addListener(this);
        localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
        updateReceiver = new UpdateFoundReceiver();
        super.onCreate(state);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        licenseManager.removeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Matches the registration in onResume, so an update found while paused opens no dialog
        // here.
        localBroadcastManager.unregisterReceiver(updateReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        localBroadcastManager.registerReceiver(updateReceiver, updateReceiver.filter);
    }

    //	--------------------------------------------------------------------------------------------------------------------------
//	PreferenceFragmentCompat abstract implementation
//	--------------------------------------------------------------------------------------------------------------------------

    @Override
    public void onCreatePreferences(Bundle state, String rootKey) {
        // The summaries are filled in once here and change later only through onLicenseRegistered.
        setPreferencesFromResource(R.xml.preferences_about, rootKey);
        appVersionPref = findPreference("about:app-version");
        osVersionPref = findPreference("about:os-version");
        sqliteVersionPref = findPreference("about:sqlite-version");
        gmsVersionPref = findPreference("about:gms-version");

        licenseNumberPref = findPreference("about:license-number");
        licenseDevicePref = findPreference("about:license-device");
        licenseTypePref = findPreference("about:license-type");
        whatsNewPref = findPreference("about:whatsnew");

        appVersionPref.setSummary("3.1.3 B2B");
        // Shows the release name with the API level in parentheses, for example "9 (28)".
        osVersionPref.setSummary(Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")");
        sqliteVersionPref.setSummary(AppDatabase.getSqliteVersion());
        gmsVersionPref.setSummary(getGmsVersion());

        final LicenseManager.LicenseInfo info = licenseManager.getInfo();
        // With no license info, the number and device summaries keep whatever the XML gives them.
        if(info != null) {
            licenseNumberPref.setSummary(info.displayKey);
            licenseDevicePref.setSummary(LicenseManager.getStorageLabel(getResources(), info.deviceType));
        }
        // Builds the type name, the raw flags in parentheses and a fixed suffix, then a new line.
        // After that comes each module whose feature bit is set, each followed by ", ". With two
        // modules set, the text ends in "A, B, " and keeps the trailing separator.
        String name = LicenseManager.getTypeName(licenseManager.getLicenseType())
                + " (" + licenseManager.getFlags() + ") = BAZA+";
        name += "\n";
        for(int mask: LicenseManager.FEATURE_MASKS) {
            if(licenseManager.hasFeatureBit(mask))
                name += LicenseManager.getModuleName(mask) + ", ";
        }
        licenseTypePref.setSummary(name);

        // The number and device rows are filled in above but then disabled and hidden.
        licenseNumberPref.setEnabled(false);
        licenseNumberPref.setVisible(false);
        licenseDevicePref.setEnabled(false);
        licenseDevicePref.setVisible(false);
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        // Preferences without a key cannot match the switch, so they go straight to the base
        // class.
        if(!preference.hasKey())
            return super.onPreferenceTreeClick(preference);
        final String key = preference.getKey();
        switch(key) {
            case "about:app-version":
                // check if app was installed from google play, if so, open up play store
                final Context context = getContext();
                final String packageName = context.getPackageName();
                final String installer = context.getPackageManager().getInstallerPackageName(packageName);
                // com.android.vending is the Play Store's installer package name.
                if("com.android.vending".equals(installer)) {
                    final Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                    intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    // If canResolve returns false, the tap does nothing, but it is still consumed.
                    if(IntentFactory.canResolve(context, intent))
                        startActivity(intent);
                } else {
                    // otherwise ask the update service to check for updates, betas included
                    final Intent intent = new Intent("esale.intent.action.update.CHECK", null, getContext(), UpdateService.class);
                    // The result, if any, comes back through the UPDATE_FOUND broadcast handled by
                    // UpdateFoundReceiver.
                    intent.putExtra("esale.intent.extra.SHOW_BETAS", true);
                    context.startService(intent);
                }
                // The click is consumed in both branches, so the base class never sees it.
                return true;
            case "about:license-number":
                showRegistrationDialog();
                return true;
            default:
                return super.onPreferenceTreeClick(preference);
        }
    }

    //	--------------------------------------------------------------------------------------------------------------------------
//	DialogListener interface implementation
//	--------------------------------------------------------------------------------------------------------------------------

    @Override
    public void onItemClick2(DialogFragment dialog, AdapterView<?> parent, View view, int position, long id) { /* do nothing */ }

    /**
     * The update-found case reads the version from the arguments that UpdateFoundReceiver copied
     * from the broadcast. It sets this fragment as the listener so the button press reaches
     * onButtonClick. The registration dialog gets no listener here, so its buttons never reach
     * onButtonClick.
     */
    @Override
    public void onDialogCreated(DialogFragment dialog) {
        final String tag = dialog.getTag();
        switch(tag) {
            case "dialog:update-found":
                final Bundle args = dialog.getArguments();
                final String version = args.getString("esale.intent.extra.VERSION");
                final MessageDialog message = (MessageDialog) dialog;
                message.setTitleRes(R.string.title_update);
                message.setMessage(R.string.message_app_update, version);
                message.setPositiveText(R.string.button_yes);
                message.setNegativeText(R.string.button_no);
                message.setCancelOnTouchOutside(true);
                message.setListener(this);
                break;
            case "dialog:registration":
                final BaseAgendaDialog registration = (LicenseDialog) dialog;
                registration.setTitleRes(R.string.title_registration);
                registration.setCancelOnTouchOutside(true);
                break;
        }
    }

    @Override
    public void onButtonClick(DialogFragment dialog, int button) {
        final String tag = dialog.getTag();
        switch(tag) {
            case "dialog:update-found":
                switch(button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // start download with Uri
                        final Bundle args = dialog.getArguments();
                        final Uri uri = (Uri) args.getParcelable("esale.intent.extra.URI");
                        // The dialog is closed before the service starts, so it does not stay on
                        // screen while the download runs.
                        dialog.dismiss();
                        final Intent intent = new Intent("esale.intent.action.update.DOWNLOAD", uri, getContext(), UpdateService.class);
                        getContext().startService(intent);
                        break;
                    default:
                        dialog.dismiss();
                        break;
                }
                break;
        }
    }

    //	--------------------------------------------------------------------------------------------------------------------------
//	UpdateFoundReceiver
//	--------------------------------------------------------------------------------------------------------------------------

    private final class UpdateFoundReceiver extends BroadcastReceiver {

        /**
         * Used for registration and to ignore any action other than UPDATE_FOUND in onReceive.
         */
        public final IntentFilter filter;

        public UpdateFoundReceiver() {
            filter = new IntentFilter("esale.intent.action.update.UPDATE_FOUND");
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent == null)
                return;
            final String action = intent.getAction();
            if(!filter.hasAction(action))
                return;
            switch(action) {
                case "esale.intent.action.update.UPDATE_FOUND":
                    // The 3 is only the starting capacity. putAll adds every extra whatever their
                    // number.
                    final Bundle args = new Bundle(3);
                    // All broadcast extras (version, URI and others) are copied into the dialog's
                    // arguments, where onDialogCreated and onButtonClick read them. The tag identifies
                    // the dialog in those callbacks.
                    args.putAll(intent.getExtras());
                    final MessageDialog dialog = new MessageDialog();
                    dialog.setArguments(args);
                    // Shown through the child fragment manager. onDialogCreated and onButtonClick
                    // match it by this tag.
                    dialog.show(getChildFragmentManager(), "dialog:update-found");
                    break;
            }
        }
    }

    //	--------------------------------------------------------------------------------------------------------------------------
//	LicenseListener interface implementation
//	--------------------------------------------------------------------------------------------------------------------------

    @Override
    public void onLicenseRegistered(int resultCode, int licenseType, long flags) {
        // Builds the same summary layout as onCreatePreferences. Here the type and flags come from
        // the callback arguments, and bits are tested with hasFlag(flags, mask) instead of reading
        // the manager.
        String name = LicenseManager.getTypeName(licenseType) + " (" + flags + ") = BAZA+";
        name += "\n";
        for(int mask: LicenseManager.FEATURE_MASKS) {
            if(LicenseManager.hasFlag(flags, mask))
                name += LicenseManager.getModuleName(mask) + ", ";
        }
        licenseTypePref.setSummary(name);
        // A duration of -1 is Snackbar.LENGTH_SHORT.
        Snackbar.make(getListView(), R.string.toast_license_registered, -1).show();
    }
}
