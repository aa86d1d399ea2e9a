package app;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's activities.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Lets the hosted content take the Back key; true when it did. No content takes it here.
     */
    public boolean consumeBack() {
        return false;
    }

    /**
     * Leaves an editor without saving.
     */
    public void finishEditor() {
        // Callers get RESULT_CANCELED; a saved document finishes with RESULT_OK instead.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }
}
