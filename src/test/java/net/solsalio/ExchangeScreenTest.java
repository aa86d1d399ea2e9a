/*
 * Two Robolectric tests start the exchange from the first row of the exchange module as the drawer
 * opens it. Without a licence, the exchange service is run by hand on the recorded intent, and the
 * failure dialog, the last state and the notification must all carry the demo message; with a
 * lock_type row written first, the tap must start no exchange and show only the send-locked
 * snackbar.
 */
package net.solsalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.mayer.esale3.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import activities.FragmentHostActivity;
import fragments.Screens;
import fragments.SyncPreferences;

/**
 * The exchange as the user starts it: the exchange module of the drawer, its start row, the
 * exchange service and the result dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class ExchangeScreenTest {

    @Test
    public void withoutALicenceTheExchangeEndsWithTheLicenceMessage() {
        Application context = RuntimeEnvironment.getApplication();
        FragmentHostActivity host = Screens.openModule(R.id.menu_item_modules_exchange, SyncPreferences.class.getName());
        SyncPreferences sync = (SyncPreferences) Screens.module(host);
        RecyclerView rows = sync.getListView();
        // Idling lets the preference rows bind, so position 0 has a view holder to click.
        shadowOf(Looper.getMainLooper()).idle();
        // the first row of the screen is "exchange:start"
        assertTrue(rows.findViewHolderForAdapterPosition(0).itemView.performClick());

        // (the reminders started their service at the app's start)
        Intent start = shadowOf(context).getNextStartedService();
        // Intents with other actions are skipped; a null ends the loop, so the assertion below
        // fails if no exchange was started.
        while (start != null && !"esale.intent.action.exchange.EXCHANGE".equals(start.getAction()))
            start = shadowOf(context).getNextStartedService();
        assertNotNull(start);
        assertEquals(0, start.getIntExtra("esale.intent.extra.ACTION", -1));
        // onHandleIntent is called directly on the test thread, so the whole exchange has run when
        // it returns; idling then delivers its results to the screen.
        ExchangeService service = Robolectric.buildService(ExchangeService.class, start).create().get();
        service.onHandleIntent(start);
        shadowOf(Looper.getMainLooper()).idle();

        Fragment exchange = host.getSupportFragmentManager().findFragmentByTag("fragment:exchange-service");
        // The failure dialog sits in the exchange fragment's child manager, not in the host's.
        Fragment dialog = exchange.getChildFragmentManager().findFragmentByTag("dialog:exchange-failed");
        assertNotNull(dialog);
        String message = context.getString(R.string.exchange_error_demo);
        assertEquals(message, ((TextView) dialog.getView().findViewById(R.id.txtField1)).getText().toString());
        assertEquals(3, ExchangeService.getLastStateIntent().getIntExtra("esale.intent.extra.STATE", -1));
        // The inner shadow is the notification manager's, the outer one the notification's.
        assertEquals(message, shadowOf(shadowOf(context.getSystemService(android.app.NotificationManager.class))
                .getNotification(R.id.notify_exchange_error)).getContentText().toString());
    }

    @Test
    public void bothLockBitsStopTheSendingThatEitherLocks() {
        Application context = RuntimeEnvironment.getApplication();
        FragmentHostActivity host = Screens.openModule(R.id.menu_item_modules_exchange, SyncPreferences.class.getName());
        SyncPreferences sync = (SyncPreferences) Screens.module(host);
        // The row goes in after the module opens but before the tap; 6 sets bits 2 and 4.
        data.AppDatabase.getInstance().execute("REPLACE INTO admin VALUES (?, ?)", "lock_type", 6);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sync.getListView().findViewHolderForAdapterPosition(0).itemView.performClick());
        shadowOf(Looper.getMainLooper()).idle();

        // Every queued service intent is drained; an empty queue passes as well.
        for (Intent start = shadowOf(context).getNextStartedService(); start != null; start = shadowOf(context).getNextStartedService())
            assertNotEquals("esale.intent.action.exchange.EXCHANGE", start.getAction());
        // The list's toString gives one bracketed entry, so exactly one snackbar, with the locked
        // text, may be showing.
        assertEquals("[" + context.getString(R.string.toast_exchange_send_locked) + "]",
                Screens.snackbarTexts(host.getWindow().getDecorView()).toString());
    }
}
