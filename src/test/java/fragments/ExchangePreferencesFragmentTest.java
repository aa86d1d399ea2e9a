/*
 * Checks that the swap-servers action on the exchange settings screen trades the current company's
 * primary and secondary server settings. The test writes both servers into the "server_default"
 * preferences and opens the settings section. It then clicks the menu item and drains the main
 * looper. Finally it reads each server back through ExchangeClient for company "default".
 */
package fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.mayer.esale3.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import activities.FragmentHostActivity;
import data.AppDatabase;
import net.solsalio.ExchangeClient;

/**
 * The exchange server settings of the current company, opened from the settings list.
 */
@RunWith(RobolectricTestRunner.class)
public class ExchangePreferencesFragmentTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The assert fails the test during setup if the default database cannot be opened, so no test
     * body runs without one.
     */
    @Before
    public void openDatabase() {
        // the settings are those of the company whose database is open
        assertTrue(AppDatabase.getInstance().openDefault(context));
    }

    @After
    public void closeDatabase() {
        // Closes the shared singleton after each test, so the next test's openDefault works on a
        // database it opened itself.
        AppDatabase.getInstance().close();
    }

    @Test
    public void swapExchangesThePrimaryAndSecondaryServerOfTheCompany() {
        // Only the secondary address is written, so after the swap the primary's type and port
        // come from an unset secondary, which the assertions expect as 0 and 8008. commit() is
        // synchronous, so the values are stored before the screen opens.
        context.getSharedPreferences("server_default", Context.MODE_PRIVATE).edit()
                .putInt("exchange:primary-type", 1)
                .putString("exchange:primary-address", "ftp.north.example")
                .putInt("exchange:primary-port", 21)
                .putString("exchange:secondary-address", "storage.south.example")
                .commit();
        FragmentHostActivity host = Screens.openSettingsSection(R.id.menu_item_ftp).get();
        assertTrue(host.getSupportFragmentManager().findFragmentById(R.id.content_primary) instanceof ExchangePreferencesFragment);

        assertTrue(shadowOf(host).clickMenuItem(R.id.menu_item_swap_servers));
        // Idling runs any work the click posted to the main looper, so the swapped values are
        // written before they are read back.
        shadowOf(Looper.getMainLooper()).idle();

        // The last argument selects the primary (true) or secondary (false) server of the same
        // company.
        ExchangeClient primary = new ExchangeClient(context, "default", true);
        assertEquals("storage.south.example", primary.address);
        assertEquals(0, primary.type);
        assertEquals(8008, primary.port);
        ExchangeClient secondary = new ExchangeClient(context, "default", false);
        assertEquals("ftp.north.example", secondary.address);
        assertEquals(1, secondary.type);
        assertEquals(21, secondary.port);
    }
}
