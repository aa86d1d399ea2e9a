package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.webkit.WebView;

import com.mayer.esale3.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.Scanner;

/**
 * The help viewer as the main screen's menu opens it, with the current module as CONTENT.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    @Test
    public void opensThePageOfTheGivenModuleAndSwitchesFromTheDrawer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, HelpActivity.class)
                .putExtra("com.mayer.esale3.b2b.extra.CONTENT", R.id.menu_item_modules_documents);
        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();

        WebView browser = activity.findViewById(R.id.browser);
        assertEquals("file:///android_res/raw/help_modules_documents.html", shadowOf(browser).getLastLoadedUrl());
        try (InputStream in = context.getResources().openRawResource(R.raw.help_modules_documents)) {
            assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("<h1>Documents</h1>"));
        }

        NavigationView navigation = activity.findViewById(R.id.navigation);
        navigation.getMenu().performIdentifierAction(R.id.menu_item_modules_clients, 0);
        assertEquals("file:///android_res/raw/help_modules_clients.html", shadowOf(browser).getLastLoadedUrl());
    }

    @Test
    public void withoutContentTheIntroductionIsShown() {
        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
        WebView browser = activity.findViewById(R.id.browser);
        assertEquals("file:///android_res/raw/help_introduction.html", shadowOf(browser).getLastLoadedUrl());
    }

}
