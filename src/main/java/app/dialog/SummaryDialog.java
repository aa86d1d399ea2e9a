/*
 * Shows an agenda entry's task description and its notes in an editable field: loadTask reads the
 * plan entry through getPlanEntry, then reads the description from the zadania table by the
 * entry's subject. The entry id lives in agendaUid, is saved in the instance state, and is only
 * stored by loadTask until onCreateView has the views. Done on the soft keyboard and Enter on a
 * hardware keyboard act like the positive button, and getComments hands the edited text to
 * callers.
 */
package app.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mayer.esale3.R;
import data.AppDatabase;
import data.TaskRecord;
import app.text.CharRemover;
import app.selection.ViewUtils;

/**
 * 缩略信息
 */
public final class SummaryDialog extends BaseAgendaDialog implements View.OnClickListener,
    View.OnKeyListener, TextView.OnEditorActionListener {

  private AppDatabase database;
  private DialogListener listener;

  private TextView descriptionView;
  private EditText commentsField;
  private Button positiveButton;
  private Button negativeButton;

  private long agendaUid;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    database = AppDatabase.getInstance();
    database.openDefault(getContext());

    if (savedInstanceState != null) {
      agendaUid = savedInstanceState.getLong("esale:agendaUid");
    }

    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.dialog_agenda_summary, container, false);

    descriptionView = (TextView) rootView.findViewById(R.id.description);
    commentsField = (EditText) rootView.findViewById(R.id.comments);
    positiveButton = (Button) rootView.findViewById(R.id.button1);
    negativeButton = (Button) rootView.findViewById(R.id.button2);

    // Lets the description scroll inside its view when the text is longer than the space it has.
    descriptionView.setMovementMethod(ScrollingMovementMethod.getInstance());

    // CharRemover is given the tab, carriage return and line feed characters, and onKey consumes
    // the Enter key itself before the field can handle it.
    commentsField.addTextChangedListener(new CharRemover("\t\r\n"));
    commentsField.setOnEditorActionListener(this);
    commentsField.setOnKeyListener(this);

    if (savedInstanceState == null) {
      negativeButton.requestFocus();
      loadTask(agendaUid);
    }

    positiveButton.setOnClickListener(this);
    negativeButton.setOnClickListener(this);

    return rootView;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    listener = null;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();

    commentsField.setOnEditorActionListener(null);
    commentsField.setOnKeyListener(null);
    commentsField = null;

    positiveButton.setOnClickListener(null);
    positiveButton = null;

    negativeButton.setOnClickListener(null);
    negativeButton = null;

    descriptionView = null;
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);

    // Only the id is written here.
    savedInstanceState.putLong("esale:agendaUid", agendaUid);
  }

  @Override
  public void onClick(View v) {
    if (null == listener) return;
    switch (v.getId()) {
      case R.id.button1:
        listener.onButtonClick(this, DialogInterface.BUTTON_POSITIVE);
        break;
      case R.id.button2:
        listener.onButtonClick(this, DialogInterface.BUTTON_NEGATIVE);
        break;
    }
  }

  /**
   * IME action Done.
   */
  @Override
  public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
    // The break follows the whole nested if, so Done is always consumed. The click happens only
    // when there is no key event, as from a soft keyboard, or on key up, so a hardware key's down
    // and up events do not click twice.
    switch (actionId) {
      case EditorInfo.IME_ACTION_DONE:
        if (event == null || event.getAction() == KeyEvent.ACTION_UP)
          if (positiveButton.isEnabled()) onClick(positiveButton);
          break;
      default:
        return false;
    }
    return true;
  }

  /**
   * Hardware keyboard hits Enter/Numpad Enter
   */
  @Override
  public boolean onKey(View v, int keyCode, KeyEvent event) {
    // Both the down and the up event of Enter return true, so the field never handles Enter, yet
    // the click fires on the up event alone; canceled events and other keys or views return false.
    if (event.isCanceled()) return false;
    switch (v.getId()) {
      case R.id.comments:
        switch (keyCode) {
          case KeyEvent.KEYCODE_ENTER:
          case KeyEvent.KEYCODE_NUMPAD_ENTER:
            if (event.getAction() == KeyEvent.ACTION_UP)
              if (positiveButton.isEnabled()) onClick(positiveButton);
            return true;
        }
    }
    return false;
  }

  public long getAgendaUid() {
    return agendaUid;
  }

  public String getComments() {
    // After onDestroyView the field is null, so null is returned then.
    if (commentsField == null) return null;
    return ViewUtils.getTextOrNull(commentsField);
  }

  public void loadTask(long agendaId) {
    agendaUid = agendaId;
    // Before the view exists, only the id is stored for onCreateView to load later.
    if (commentsField == null || descriptionView == null) return;

    TaskRecord task = database.getPlanEntry(agendaId);
    // When no plan entry is found, the views keep their current text.
    if (null == task) return;

    String description = database.queryString("SELECT opis FROM zadania WHERE id = ?", task.subject);

    descriptionView.setText(description);
    commentsField.setText(task.notes);
  }

  public void setListener(DialogListener listener) {
    this.listener = listener;
  }
}
