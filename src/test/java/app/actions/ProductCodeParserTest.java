/*
 * Checks how the scanner ScannerFactory builds for the EMBEDDED interface and WINMATE model turns
 * a broadcast code into a listener call: a plain code arrives with a null bundle, while weight and
 * price codes arrive with a bundle holding plu and either quantity or value. importProducts
 * imports two products with barcodes, commits the settings, then creates the scanner, sets the
 * listener and enables it. The listener keeps only the last code and bundle, which scan refreshes
 * and product turns into a product name.
 */
package app.actions;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import data.AppDatabase;
import data.ExchangeRows;

/**
 * Scanned codes as the scanner's listener gets them (code and the parsed bundle), matched to the
 * products imported into the database by their barcode.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductCodeParserTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private AppDatabase database;
    private ScannerBase scanner;
    private String code;
    private Bundle bundle;

    @Before
    public void importProducts() throws Exception {
        database = AppDatabase.getInstance();
        assertTrue(database.openDefault(context));
        // importRow takes column and value pairs; T2's barkod 1234 is the PLU that the weight and
        // price codes carry.
        ExchangeRows.importRow(database, "towary", "id", "T1", "skrot", "PEN", "nazwa", "Blue pen", "cena", "2.50", "barkod", "5901234123457");
        ExchangeRows.importRow(database, "towary", "id", "T2", "skrot", "CHEESE", "nazwa", "Cheese", "cena", "30.00", "barkod", "1234");

        // The settings are committed before ScannerFactory.create, which builds the scanner from
        // them.
        context.getSharedPreferences("preferences", Context.MODE_MULTI_PROCESS).edit()
                .putString("barcode:interface", "EMBEDDED").putString("barcode:model", "WINMATE").commit();
        scanner = ScannerFactory.create(context);
        scanner.setListener(new ScannerBase.ResultListener() {
            @Override
            public void onResult(String code, BarcodeFormat format, Bundle bundle) {
                ProductCodeParserTest.this.code = code;
                ProductCodeParserTest.this.bundle = bundle;
            }
        });
        scanner.setEnabled(true);
    }

    @After
    public void close() {
        scanner.stopRingtone();
        database.close();
    }

    private void scan(String value) {
        // The code goes out as a CONTENT_NOTIFY broadcast with the code in CONTENT; idling
        // delivers it before the test reads code and bundle.
        context.sendBroadcast(new Intent("android.intent.action.CONTENT_NOTIFY").putExtra("CONTENT", value));
        shadowOf(getMainLooper()).idle();
    }

    /** The product whose barcode is the bundle's PLU, or the code itself when no pattern matched. */
    private String product() {
        // Example: 2912340012505 gives plu 1234, which finds Cheese; 5901234123457 gives a null
        // bundle, so the code itself finds Blue pen.
        String plu = bundle != null ? bundle.getString("plu") : code;
        return database.queryString("SELECT nazwa FROM towary WHERE barkod = ?", plu);
    }

    @Test
    public void eanAndWeightCodesGiveTheProductAndQuantity() {
        scan("5901234123457");
        // A code matching no pattern comes with a null bundle.
        assertNull(bundle);
        assertEquals("Blue pen", product());

        // 29 BBBB X II iii X: PLU 1234, 1.250 kg
        scan("2912340012505");
        assertEquals("1234", bundle.getString("plu"));
        assertEquals(1.25, bundle.getDouble("quantity"), 0.0001);
        // A weight code carries quantity only, no value.
        assertFalse(bundle.containsKey("value"));
        assertEquals("Cheese", product());
    }

    @Test
    public void priceCodesCarryTheValueAndUnknownCodesFindNothing() {
        // 23 BBBB X WWW ww X: PLU 1234, 12.34
        scan("2312340012346");
        assertEquals("1234", bundle.getString("plu"));
        assertEquals(12.34, bundle.getDouble("value"), 0.0001);
        assertFalse(bundle.containsKey("quantity"));

        // letters where the weight digits stand match no pattern
        scan("29123400A2505");
        // With a null bundle product() looks up the raw code, which no barkod equals, so it gives
        // null.
        assertNull(bundle);
        assertNull(product());
    }
}
