/*
 * Runs an Android SpeechRecognizer inside a dialog and passes the recognised text to a
 * ResultsListener. Listening starts in onResume unless the last attempt ended in an error, and
 * onPause destroys the recognizer. The recognizer callbacks call showState to update the status
 * text, hint, microphone icon and sound-level icon. Tapping the microphone starts or stops
 * listening depending on whether the icon is activated. Final results dismiss the dialog before
 * they are delivered. The language, max results, partial-results flag and last error survive
 * recreation through the saved state.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.mayer.esale3.R;

import java.util.ArrayList;
import java.util.Locale;

public final class VoiceSearchDialog extends BaseAgendaDialog implements
	View.OnClickListener, RecognitionListener {
	private static final String KEY_MAX_RESULTS = "esale:maxResults";
	private static final String KEY_LAST_ERROR = "esale:lastError";
	private static final String KEY_PARTIAL_RESULTS = "esale:partialResults";
	private static final String KEY_LANGUAGE = "esale:language";
	
	private static final String TAG = VoiceSearchDialog.class.getSimpleName();
	
	// States
	private static final int STATE_INIT = 0;
	private static final int STATE_SPEECH = 1;
	private static final int STATE_PAUSE = 2;
	private static final int STATE_END = 3;
	private static final int STATE_ERROR = 4;
	
	// Models
	private String language;
	private int maxResults = 1;
	private boolean partialResults;
	/**
	 * Zero means no error. A non-zero value blocks the automatic restart in onResume and is
	 * redisplayed when the view is recreated.
	 */
	private int lastError;
	/**
	 * Set when the recognizer is ready or speech begins, and cleared on end, error, results or
	 * pause. It gates the sound-level updates.
	 */
	private boolean listening;
	
	private Intent recognizerIntent;
	private SpeechRecognizer speechRecognizer;
	private ResultsListener resultsListener;
	
	// Views
	private ImageView micIcon;
	private TextView statusText;
	private TextView hintText;
	private ImageView levelIcon;
	
	/**
	 * Returns the default locale's string form, for example "en_US", falling back to US when there
	 * is none.
	 */
	private String currentLocale() {
		Locale locale = Locale.getDefault();
		if (locale == null) {
			locale = Locale.US;
		}
		return locale.toString();
	}
	
	/**
	 * Starting destroys any existing recognizer, clears lastError and creates a fresh recognizer,
	 * so a retry after an error begins clean. Stopping only asks the recognizer to stop, so it can
	 * still deliver its final callbacks.
	 */
	private void setListening(boolean listening) {
		if (listening) {
			if (this.speechRecognizer != null) {
				this.speechRecognizer.setRecognitionListener(null);
				this.speechRecognizer.destroy();
				this.speechRecognizer = null;
			}

			this.lastError = 0;
			this.speechRecognizer = SpeechRecognizer.createSpeechRecognizer(getContext());
			this.speechRecognizer.setRecognitionListener(this);
			this.speechRecognizer.startListening(this.recognizerIntent);
		} else if (this.speechRecognizer != null) {
			this.speechRecognizer.stopListening();
		}
	}
	
	/**
	 * Any unlisted code falls back to the generic error message.
	 */
	private int errorToMessage(int code) {
		switch (code) {
			case SpeechRecognizer.ERROR_NETWORK: return R.string.voice_error_network;
			case SpeechRecognizer.ERROR_NETWORK_TIMEOUT: return R.string.voice_error_network_timeout;
			case SpeechRecognizer.ERROR_AUDIO: return R.string.voice_error_audio;
			case SpeechRecognizer.ERROR_SERVER: return R.string.voice_error_server;
			case SpeechRecognizer.ERROR_CLIENT: return R.string.voice_error_client;
			case SpeechRecognizer.ERROR_SPEECH_TIMEOUT: return R.string.voice_error_speech_timeout;
			case SpeechRecognizer.ERROR_NO_MATCH: return R.string.voice_error_no_match;
			case SpeechRecognizer.ERROR_RECOGNIZER_BUSY: return R.string.voice_error_recognizer_busy;
			case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS: return R.string.voice_error_insufficient_permissions;
			default: return R.string.voice_error_other;
		}
	}
	
	/**
	 * Every state resets the level icon to 0. The microphone is activated only in the speech
	 * state, and onClick reads that to decide between starting and stopping.
	 */
	private void showState(int state) {
		switch (state) {
			case STATE_SPEECH:
				statusText.setText(R.string.voice_speech_start);
				hintText.setText(null);
				levelIcon.setImageLevel(0);
				micIcon.setActivated(true);
				break;
			case STATE_END:
				statusText.setText(R.string.voice_speech_end);
				hintText.setText(null);
				levelIcon.setImageLevel(0);
				micIcon.setActivated(false);
				break;
			case STATE_ERROR:
				statusText.setText(errorToMessage(this.lastError));
				hintText.setText(R.string.voice_retry);
				levelIcon.setImageLevel(0);
				micIcon.setActivated(false);
				break;
			case STATE_PAUSE:
				statusText.setText(R.string.voice_speech_pause);
				hintText.setText(null);
				levelIcon.setImageLevel(0);
				micIcon.setActivated(false);
				break;
			case STATE_INIT:
				statusText.setText(R.string.voice_init);
				hintText.setText(null);
				levelIcon.setImageLevel(0);
				micIcon.setActivated(false);
				break;
		}
	}
	
	/**
	 * Saved values are restored before the intent is built, so a recreated dialog uses the same
	 * settings. The language defaults to the current locale when none was saved.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			language = savedInstanceState.getString(KEY_LANGUAGE);
			maxResults = savedInstanceState.getInt(KEY_MAX_RESULTS, 1);
			partialResults = savedInstanceState.getBoolean(KEY_PARTIAL_RESULTS);
			lastError = savedInstanceState.getInt(KEY_LAST_ERROR);
		}
		
		if (this.language == null) {
			this.language = currentLocale();
		}
		
		super.onCreate(savedInstanceState);

		this.recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		this.recognizerIntent
			.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
			.putExtra(RecognizerIntent.EXTRA_LANGUAGE, this.language)
			.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getContext().getPackageName())
			.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, this.maxResults)
			.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, this.partialResults)
		;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_voice_search, parent, false);
		
		// Views
		statusText = (TextView) v.findViewById(R.id.text1);
		hintText = (TextView) v.findViewById(R.id.text2);
		micIcon = (ImageView) v.findViewById(R.id.icon1);
		levelIcon = (ImageView) v.findViewById(R.id.icon2);
		
		// Update
		if (lastError != 0) {
			showState(STATE_ERROR);
		}
		
		return v;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// The listener is dropped on detach, so a caller must set it again after the dialog
		// reattaches.
		this.resultsListener = null;
		this.recognizerIntent = null;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		if (micIcon != null) {
			micIcon.setOnClickListener(null);
			micIcon = null;
		}
		statusText = null;
		hintText = null;
		levelIcon = null;
	}

	/**
	 * Destroys the recognizer completely. Any exception is printed, and the reference is cleared
	 * in finally either way. The pause state is shown only without an error, so an error message
	 * stays visible.
	 */
	@Override
	public void onPause() {
		super.onPause();

		this.listening = false;
		if (this.speechRecognizer != null) {
			try {
				this.speechRecognizer.setRecognitionListener(null);
				this.speechRecognizer.destroy();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				this.speechRecognizer = null;
			}
		}
		if (this.lastError == 0) {
			showState(STATE_PAUSE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (this.lastError == 0) {
			setListening(true);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString(KEY_LANGUAGE, this.language);
		outState.putInt(KEY_MAX_RESULTS, this.maxResults);
		outState.putBoolean(KEY_PARTIAL_RESULTS, this.partialResults);
		outState.putInt(KEY_LAST_ERROR, this.lastError);
	}

	/**
	 * Adds FLAG_ALT_FOCUSABLE_IM to the dialog window, when the dialog has one, to change how the
	 * window relates to the input method.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		final Window window;
		if ((window = dialog.getWindow()) != null) {
			window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		}
		return dialog;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Setup
		micIcon.setOnClickListener(this);
	}

	@Override
	public void onBufferReceived(byte[] buffer) {
		
	}

	@Override
	public void onBeginningOfSpeech() {
		// Shows the speech state only if onReadyForSpeech has not already done so.
		if (!this.listening) {
			showState(STATE_SPEECH);
			this.listening = true;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.icon1:
				// An activated microphone means listening, so a tap stops it. Otherwise a tap
				// starts a new session, such as after an end, a pause or an error.
				setListening(!micIcon.isActivated());
				break;
		}
	}

	@Override
	public void onEndOfSpeech() {
		this.listening = false;
		showState(STATE_END);
	}

	@Override
	public void onError(int error) {
		this.listening = false;
		this.lastError = error;
		showState(STATE_ERROR);
	}

	@Override
	public void onEvent(int eventType, Bundle params) {
		
	}

	@Override
	public void onPartialResults(Bundle partialResults) {
		// Partial results are dropped without a listener or when no matches arrive.
		if (this.resultsListener == null) {
			return;
		}
		ArrayList<String> matches = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
		if (matches == null || matches.isEmpty()) {
			return;
		}
		float[] confidence = partialResults.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES);
		this.resultsListener.deliverResults(matches, confidence, true);
	}

	@Override
	public void onReadyForSpeech(Bundle params) {
		showState(STATE_SPEECH);
		this.listening = true;
	}

	@Override
	public void onResults(Bundle results) {
		this.listening = false;
		// The dialog is dismissed before delivery, so the listener runs after the dialog has
		// closed. The confidence array may be null when the recognizer sends none.
		dismiss();

		if (this.resultsListener == null) {
			return;
		}
		ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
		float[] confidence = results.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES);
		this.resultsListener.deliverResults(matches, confidence, false);
	}

	@Override
	public void onRmsChanged(float rmsdB) {
		// For example, an rmsdB of 4 gives (4 + 2.12) / 12.12 ≈ 0.505, then × 3000 ≈ 1514, for
		// level 8514. Values at or below -2.12 give 7000, and values at or above 10 give 10000.
		if (!this.listening) {
			return;
		}
		// Maps the sound level onto image levels 7000..10000
		int level = (int) (Math.min(Math.max(rmsdB - -2.12F, 0F) / 12.12F, 1F) * 3000F) + 7000;
		levelIcon.setImageLevel(level);
	}
	
	/*
	 * Getters & Setters
	 */
	
	public void setPartialResults(boolean partialResults) {
		// Updates the existing intent so the next startListening uses the new flag. Before
		// onCreate it is only kept in the field, where a restored saved state would overwrite it.
		if (this.partialResults == partialResults) {
			return;
		}
		this.partialResults = partialResults;
		
		Intent intent = this.recognizerIntent;
		if (intent != null) {
			intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, partialResults);
		}
	}

	public void setResultsListener(ResultsListener resultsListener) {
		this.resultsListener = resultsListener;
	}
	
	/*
	 * Nested types
	 */
	
	public interface ResultsListener {
		/**
		 * partial is true for interim matches from onPartialResults and false for the final
		 * matches from onResults.
		 */
		void deliverResults(ArrayList<String> data, float[] confidence, boolean partial);
	}
}
