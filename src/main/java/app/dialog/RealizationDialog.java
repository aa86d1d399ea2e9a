/*
 * Shows one agenda entry's task: loadTask reads the task id from the plan row, then the task's
 * description, parameters and action code from the zadania table, and fills two text views.
 * describeAction and describeContact turn the action code and parameters into localized text. The
 * entry id is kept in agendaUid and saved in the instance state, and loadTask only stores it until
 * onCreateView has found the views. Button clicks go to the listener given by setListener as
 * positive or negative.
 */
package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.mayer.esale3.R;
import data.AppDatabase;
import data.DocumentType;
import app.util2.TextConverter;

/**
 * Shows the description and action of the task of an agenda entry.
 */
public final class RealizationDialog extends BaseAgendaDialog implements View.OnClickListener {

  private AppDatabase database;

  /**
   * Set only through setListener and cleared in onDestroy; while it is null, button clicks do
   * nothing.
   */
  private DialogListener listener;
  private TextView descriptionView;
  private TextView actionView;
  private Button positiveButton;
  private Button negativeButton;

  private long agendaUid;

  /**
   * Describes the action based on type and action parameters.
   *
   * @return Localized string describing the action.
   */
  private String describeAction(int type, String parameters) {
    // Any code other than 1 to 4 gives the custom-task text. For type 1, when DocumentType.parse
    // yields null, only the plain new-document text is returned. For type 4 with parameters "2",
    // the result is the contact text, then " - ", then the email text; a method above 3 leaves
    // just the contact text, because describeContact returns null.
    switch (type) {
      case 1:  // new document
        final DocumentType documentType = DocumentType.parse(parameters, null);
        String documentText = getString(R.string.task_action_new_document);
        if (null != documentType) {
          documentText += " - " + documentType.getPrefix(getResources());
        }
        return documentText;
      case 2:
        return getString(R.string.task_action_new_client);
      case 3:
        return getString(R.string.task_action_photo);
      case 4:  // contact
        int method = TextConverter.parseIntOr(parameters, 0);
        String methodText = getString(R.string.task_action_contact);
        String describedContact = describeContact(method);
        if (null != describedContact) {
          methodText += " - " + describedContact;
        }
        return methodText;
      default:
        return getString(R.string.task_action_custom);
    }
  }

  /**
   * @return Localized string describing the contact method according to type.
   */
  private String describeContact(int type) {
    // Method codes 0 to 3 map to meeting, phone, email and SMS; null tells describeAction to leave
    // out the suffix.
    switch (type) {
      case 0:
        return getString(R.string.task_contact_meeting);
      case 1:
        return getString(R.string.task_contact_phone);
      case 2:
        return getString(R.string.task_contact_email);
      case 3:
        return getString(R.string.task_contact_sms);
      default:
        return null;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Opened before super.onCreate, whose listener lookup hands this fragment to a
    // DialogListener's onDialogCreated, so the database is ready for anything done from there.
    database = AppDatabase.getInstance();
    database.openDefault(getContext());

    if (savedInstanceState != null) {
      // Restored before super.onCreate so that the id is set before the view is created again.
      agendaUid = savedInstanceState.getLong("esale:agendaUid");
    }

    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.dialog_agenda_realization, container, false);

    descriptionView = (TextView) rootView.findViewById(R.id.description);
    actionView = (TextView) rootView.findViewById(R.id.action);
    positiveButton = (Button) rootView.findViewById(R.id.button1);
    negativeButton = (Button) rootView.findViewById(R.id.button2);

    // On a fresh start the negative button takes focus and the stored id is loaded now that the
    // views exist; when restoring, loadTask is not called here.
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
    // super.onDestroyView passes the dialog to releaseDialog first; nulling the views afterwards
    // makes later loadTask calls only store the id.
    super.onDestroyView();

    positiveButton.setOnClickListener(null);
    negativeButton.setOnClickListener(null);

    descriptionView = null;
    actionView = null;
    positiveButton = null;
    negativeButton = null;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putLong("esale:agendaUid", agendaUid);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = super.onCreateDialog(savedInstanceState);
    Window window = dialog.getWindow();
    if (window != null) {
      // This flag inverts how the dialog window interacts with the input method compared with its
      // default.
      window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }
    return dialog;
  }

  @Override
  public void onClick(View v) {
    // The dialog is not dismissed here; the listener decides what each button does, and any other
    // view id is ignored.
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

  public void loadTask(long agendaId) {
    agendaUid = agendaId;
    // Before the view exists, only the id is stored; onCreateView calls this again once the views
    // are in place.
    if (actionView == null || descriptionView == null) return;

    // get task id (column)
    String taskId = database.queryString("SELECT idzadania FROM plan WHERE rowid = ?", agendaId);
    // Without a task id the method stops, and the views keep the text they already show.
    if (null == taskId) return;

    // get task data
    String description = database.queryString("SELECT opis FROM zadania WHERE id = ?", taskId);
    String parameters = database.queryString("SELECT parametry FROM zadania WHERE id = ?", taskId);
    int action = database.queryInt("SELECT czynnosc FROM zadania WHERE id = ?", taskId);

    descriptionView.setText(description);
    actionView.setText(describeAction(action, parameters));
  }

  public void setListener(DialogListener listener) {
    this.listener = listener;
  }
}
