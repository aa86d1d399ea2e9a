/*
 * Checks the warehouses module in one test. A row inserted straight into magazyny is waited for in
 * the list and tapped, and the DetailsActivity started from the resulting intent must show that
 * row's fields among its visible texts. The database is opened inside the test and closed in
 * @After.
 */
package fragments;

import static fragments.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.mayer.esale3.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import activities.DetailsActivity;
import activities.FragmentHostActivity;
import data.AppDatabase;

/**
 * The warehouses module as the main screen opens it: a tapped warehouse opens its details card.
 */
@RunWith(RobolectricTestRunner.class)
public class WarehouseDetailsTest {

    private AppDatabase database;

    @After
    public void close() {
        database.close();
    }

    @Test
    public void tappingAWarehouseShowsItsCard() throws Exception {
        database = AppDatabase.getInstance();
        assertTrue(database.openDefault(RuntimeEnvironment.getApplication()));
        database.execute("INSERT INTO magazyny (id, skrot, nazwa1, nazwa2) VALUES (?, ?, ?, ?)",
                "M1", "North", "North store", "Harbour street");

        FragmentHostActivity host = openModule(R.id.menu_item_modules_warehouses, WarehousesFragment.class.getName());
        RecyclerView rows = host.findViewById(R.id.list);
        waitForRows(rows, 1);
        tapFirstRow(rows);

        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), intent.getComponent().getClassName());
        // The default of -1 makes a missing extra fail the comparison with 5.
        assertEquals(5, intent.getIntExtra("com.mayer.esale3.b2b.extra.DETAILS", -1));
        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
        // Runs work posted to the main looper during setup before the texts are collected.
        idle();
        ArrayList<String> texts = texts(details.getWindow().getDecorView());
        // texts.toString() is the failure message, so a failing assertion lists every visible text
        // that was found.
        assertTrue(texts.toString(), texts.contains("Harbour street"));
        assertTrue(texts.toString(), texts.contains("North"));
        assertTrue(texts.toString(), texts.contains("M1"));
    }

}
