package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.mayer.esale3.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.AppApplication;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherStartsWithTheAppAndShowsItsToolbarTitle() throws Exception {
        AppCompatActivity activity = (AppCompatActivity) AppStart.launch();
        assertTrue(activity instanceof MainActivity);
        assertTrue(activity.getApplication() instanceof AppApplication);
        assertNotNull(AppApplication.getInstance().getAppearance());
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.app_name), toolbar.getTitle().toString());
        assertEquals(toolbar.getTitle(), activity.getSupportActionBar().getTitle());
    }
}
