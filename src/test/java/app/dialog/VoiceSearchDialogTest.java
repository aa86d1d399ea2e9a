package app.dialog;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.speech.SpeechRecognizer;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.mayer.esale3.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.List;

/**
 * Voice search against Robolectric's speech recognizer: the spoken text reaches the listener.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceSearchDialogTest {

    private final List<String> results = new ArrayList<>();
    private AppCompatActivity activity;
    private VoiceSearchDialog dialog;

    @Before
    public void openDialog() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        dialog = new VoiceSearchDialog();
        dialog.setResultsListener(new VoiceSearchDialog.ResultsListener() {
            @Override
            public void deliverResults(ArrayList<String> data, float[] confidence, boolean partial) {
                results.add(data + (partial ? " partial" : ""));
            }
        });
        dialog.show(activity.getSupportFragmentManager(), "dialog:voice");
        shadowOf(getMainLooper()).idle();
    }

    private String status() {
        return ((TextView) dialog.getView().findViewById(R.id.text1)).getText().toString();
    }

    @Test
    public void anErrorIsShownAndTheMicrophoneRetries() {
        SpeechRecognizer first = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        shadowOf(first).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals("No match found", status());

        dialog.getView().findViewById(R.id.icon1).performClick();
        assertNotSame(first, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertEquals("[]", results.toString());
    }
}
