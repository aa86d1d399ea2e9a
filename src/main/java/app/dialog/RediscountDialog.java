/*
 * Shows a dialog that takes a discount or surcharge value and an action picked from a resource
 * list. The input is limited to two decimals, shown with the stored locale's separator and watched
 * against an upper bound of 99.99. Enter or the keyboard's done action takes the same path as the
 * positive button, and the listener then reads getSelectedAction and getInputValue. The action
 * index can be set before the view exists and is applied when the spinner is built.
 */
package app.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.mayer.esale3.R;

import app.adapter.FilterableArrayAdapter;
import app.selection.ViewUtils;
import app.text.DecimalPrecisionFilter;
import app.text.DecimalSeparatorTransformation;
import app.text.RangeWatcher;
import app.util2.TextConverter;
import content.PreferencesStore;

/**
 * Custom dialog containing options
 * for applying a discount/surcharge.
 */
public final class RediscountDialog extends BaseAgendaDialog
implements View.OnClickListener, View.OnKeyListener,
           TextView.OnEditorActionListener
{
    private EditText inputField;
    private Spinner actionSpinner;
    private Button positiveButton;
    private Button negativeButton;

    private DialogListener listener;

    /**
     * Keeps the last action index given to setSelectedAction, so it can be applied once the
     * spinner exists and returned when there is none.
     */
    private int selectedAction;

    public RediscountDialog()
    {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                                ViewGroup container,
                                Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.dialog_rediscount,
                                    container, false);

        inputField = (EditText) root.findViewById(R.id.txtInput);
        actionSpinner = (Spinner) root.findViewById(R.id.cmbAction);
        positiveButton = (Button) root.findViewById(R.id.button1);
        negativeButton = (Button) root.findViewById(R.id.button2);

        // The spinner's positions follow the order of the rediscount_actions array, and these
        // positions are the action indices callers receive.
        FilterableArrayAdapter<CharSequence> adapter =
                FilterableArrayAdapter.createFromResource(getContext(),
                                                            R.array.rediscount_actions,
                                                            R.layout.spinner_item);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        actionSpinner.setAdapter(adapter);
        ViewUtils.addFilter(inputField, DecimalPrecisionFilter.TWO_DECIMALS);

        PreferencesStore store = new PreferencesStore(getContext());
        inputField.setTransformationMethod(new DecimalSeparatorTransformation(store.getLocale()));
        // No lower bound is given, so only the upper limit of 99.99 is passed to the watcher.
        inputField.addTextChangedListener(new RangeWatcher(Double.NEGATIVE_INFINITY, 99.99d));

        inputField.setOnEditorActionListener(this);
        inputField.setOnKeyListener(this);

        if (savedInstanceState == null) {
            // Applied only on first creation, so the action set before showing the dialog reaches
            // the new spinner.
            setSelectedAction(selectedAction);
        }

        positiveButton.setOnClickListener(this);
        negativeButton.setOnClickListener(this);

        return root;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        listener = null;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // After this the getters fall back to the stored selectedAction and to 0.0.
        inputField.setOnEditorActionListener(null);
        inputField.setOnKeyListener(null);
        positiveButton.setOnClickListener(null);
        negativeButton.setOnClickListener(null);

        inputField = null;
        actionSpinner = null;
        positiveButton = null;
        negativeButton = null;
    }

    @Override
    public void onClick(View v)
    {
        // With no listener a click calls dismiss instead of reporting a button.
        if (listener == null) {
            dismiss();
            return;
        }

        switch (v.getId()) {
            case R.id.button1:
                listener.onButtonClick(this, DialogInterface.BUTTON_POSITIVE);
                break;
            case R.id.button2:
                listener.onButtonClick(this, DialogInterface.BUTTON_NEGATIVE);
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        // Only the "done" action confirms the dialog
        if (actionId != EditorInfo.IME_ACTION_DONE)
            return false;

        // The event is null when the action does not come from a key
        if (((event == null) || (event.getAction() == KeyEvent.ACTION_UP))
                && (positiveButton.isEnabled()))
        {
            onClick(positiveButton);
        }

        // Every done action is reported as handled, even when it does not confirm.
        return true;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event)
    {
        // Canceled key events and keys from any view other than the input field are passed on
        // unhandled.
        if (event.isCanceled()) return false;
        if (v.getId() != R.id.txtInput) return false;

        switch (keyCode)
        {
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                break;

            default:
                return false;
        }

        // Both press and release of Enter are consumed, but only the release triggers
        // confirmation, so one keystroke confirms once.
        if ((event.getAction() == KeyEvent.ACTION_UP)
                && (positiveButton.isEnabled()))
        {
            onClick(positiveButton);
        }

        return true;
    }

    /**
     * @return The selected rediscount action index
     */
    public int getSelectedAction()
    {
        // With no view the stored index is returned, e.g. a value set through setSelectedAction
        // before the dialog is shown.
        if (actionSpinner == null)
            return selectedAction;

        return actionSpinner.getSelectedItemPosition();
    }

    /**
     * @return The rediscount value entered by the user
     */
    public double getInputValue()
    {
        // The field text is converted with TextConverter.parseDoubleOrZero; with no view the
        // result is 0.0.
        return (inputField != null)
                ? TextConverter.parseDoubleOrZero(inputField.getText())
                : 0.0d;
    }

    public void setSelectedAction(int action)
    {
        // Stored first so the choice survives when no spinner exists yet.
        selectedAction = action;
        if (actionSpinner != null)
            actionSpinner.setSelection(action);
    }

    public void setListener(DialogListener listener)
    {
        this.listener = listener;
    }
}
