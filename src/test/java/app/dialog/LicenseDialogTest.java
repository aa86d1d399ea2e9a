/*
 * Opens the registration dialog the way the About screen's licence row does, and checks that a
 * licence server refusing every request leaves the app unlicensed. Before each test the default
 * ProxySelector is replaced by the server's selector, so the app's HTTP traffic reaches the
 * server, which records each request line; the device id is fixed in secure settings. After each
 * test the system selector is put back and the server closed. The dialog is found by its fragment
 * tag in About's child fragment manager once the main looper has idled.
 */
package app.dialog;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mayer.esale3.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ProxySelector;

import activities.FragmentHostActivity;
import app.util2.LicenseManager;
import fragments.AboutFragment;
import fragments.Screens;
import net.standin.RefusingLicenseServer;

/**
 * Registration as About's licence row opens it, against the licence server stand-in, which refuses everything.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenseDialogTest {

    private RefusingLicenseServer server;
    private ProxySelector systemSelector;
    private FragmentHostActivity activity;
    private LicenseDialog dialog;

    @Before
    public void openRegistration() throws Exception {
        server = new RefusingLicenseServer();
        // ProxySelector's default is JVM-wide, so the original is kept and restored in stopServer,
        // otherwise later tests would keep using the server.
        systemSelector = ProxySelector.getDefault();
        ProxySelector.setDefault(server.selector());
        // the device id the serial is made from
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // About as the main screen's menu opens it; its licence row's handler opens the dialog
        activity = Screens.openFromMenu(R.id.menu_item_about);
        AboutFragment about = (AboutFragment) Screens.module(activity);
        // The licence row's click must be reported as handled; the dialog is added through a
        // fragment transaction, hence the idle before it is looked up.
        assertTrue(about.onPreferenceTreeClick(about.findPreference("about:license-number")));
        shadowOf(getMainLooper()).idle();
        dialog = (LicenseDialog) about.getChildFragmentManager().findFragmentByTag("dialog:registration");
    }

    @After
    public void stopServer() throws Exception {
        ProxySelector.setDefault(systemSelector);
        server.close();
    }

    @Test
    public void aKeyIsRefusedAndChangesNothing() {
        LicenseManager license = LicenseManager.getInstance();
        // Saved so the end of the test can show that a refused key leaves the flags unchanged.
        long flags = license.getFlags();
        View view = dialog.getView();
        // on opening, the dialog asked the server for this device's licence
        assertTrue(server.getRequests().get(0).startsWith("GET http://licensing.example/_license/_std/"));
        TextView serial = view.findViewById(R.id.lblSerialNumber);
        // The shown serial is the licence's display key followed by a part starting with -X.
        assertTrue(serial.getText().toString().startsWith(license.getInfo().displayKey + "-X"));

        EditText input = view.findViewById(R.id.txtInput);
        input.setText("12345678901234567890abcd");
        // The input reformats as it is set: 24 characters become six dash-separated groups of
        // four, letters upper-cased, with a trailing dash.
        assertEquals("1234-5678-9012-3456-7890-ABCD-", input.getText().toString());
        // button1 submits the key; the server's answer is handled on the main looper, which is
        // idled next.
        view.findViewById(R.id.button1).performClick();
        shadowOf(getMainLooper()).idle();

        TextInputLayout inputLayout = view.findViewById(R.id.txtInputLayout);
        // String.valueOf turns a missing error into the text null, so the comparison fails instead
        // of throwing.
        assertEquals(activity.getString(R.string.toast_license_invalid), String.valueOf(inputLayout.getError()));
        // A refused key keeps the dialog open, writes no license.lic and leaves the type, flags
        // and unlicensed state as they were.
        assertTrue(dialog.isAdded());
        assertFalse(new File(activity.getFilesDir(), "license.lic").exists());
        assertTrue(license.isType(0));
        assertEquals(flags, license.getFlags());
        assertFalse(license.isLicensed());
    }

    @Test
    public void sendingTheSerialIsRefusedWithoutTheSentMessage() {
        // button3 sends the serial; the recorded CONNECT line shows a tunnelled connection to port
        // 443 was attempted through the proxy selector.
        dialog.getView().findViewById(R.id.button3).performClick();
        shadowOf(getMainLooper()).idle();

        assertTrue(server.getRequests().contains("CONNECT license.example:443 HTTP/1.1"));
        // The refusal shows no toast, and the dialog is dismissed.
        assertNull(ShadowToast.getLatestToast());
        assertFalse(dialog.isAdded());
    }
}
