/*
 * Lets the user build a one-column filter, an SqlCondition, for a table: choose a column, a
 * comparison mode and an expression. The columns come from TableQuery for the table name. Each
 * column's database type selects text mode (text keyboard and text operators) or logic mode
 * (signed decimal keyboard with a decimal-separator transformation and other operators).
 * setSettings and applySettings push a condition into the views, and readSettings builds a new
 * condition from them. OK and Cancel, plus Enter or Done in the input, go to a DialogListener. The
 * table name and filter type survive recreation, and the database is opened in onCreate because
 * onCreateView already looks up column types.
 */
package app.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.TransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import app.adapter.FilterableArrayAdapter;
import app.adapter.LocalizedStringAdapter;
import app.selection.ViewUtils;
import app.text.DecimalSeparatorTransformation;
import com.mayer.esale3.R;
import content.PreferencesStore;
import data.AppDatabase;
import data.SqlCondition;
import data.TableQuery;

import java.util.ArrayList;
import java.util.Collections;

public final class FilterDialog extends BaseAgendaDialog
        implements View.OnClickListener, View.OnKeyListener, TextView.OnEditorActionListener,
        AdapterView.OnItemSelectedListener {

    private String columnListKey, tableName;
    private DialogListener listener;
    private EditText inputText;
    private Spinner typeSpinner, columnSpinner;
    private Button okButton, cancelButton;
    private FilterableArrayAdapter<CharSequence> textFilterAdapter,
            logicFilterAdapter;
    /**
     * -1 means no type has been applied yet, which setFilterType uses to decide whether to clear
     * the input.
     */
    private int filterType;
    // dependencies
    private ArrayList<String> columns;
    private DecimalSeparatorTransformation transformation;
    private AppDatabase database;
    private SqlCondition settings;

    /**
     * Looks the type up under the key tableName + "_list". Returns 0 for "text" in any case, and 1
     * for anything else, including null. For example, "TEXT" gives 0 and "integer" gives 1.
     */
    private int getFilterTypeIndex(final String columnName) {
        String columnType = database.getColumnType(columnListKey, columnName);
        return "text".equalsIgnoreCase(columnType) ? 0 : 1;
    }
    private void applySettings(final SqlCondition args) {
        int typeIndex;

        if (args != null) {
            // When the column is not in the list, only the mode and expression are applied, and
            // the column and type stay as they were.
            typeIndex = columns.indexOf(args.column);
            if (typeIndex > -1) {
                // The type is set before the mode because setFilterType replaces the typeSpinner
                // adapter, which would reset a mode selected earlier.
                setFilterType(getFilterTypeIndex(args.column));
                columnSpinner.setSelection(typeIndex);
            }
            typeSpinner.setSelection(args.mode);
            inputText.setText(args.expression);
            // Selecting all text lets the first keystroke replace the old expression.
            inputText.selectAll();
        } else {
            // Needs at least one column; get(0) throws on an empty list.
            setFilterType(getFilterTypeIndex(columns.get(0)));
            columnSpinner.setSelection(0);
            typeSpinner.setSelection(0);
            inputText.setText(null);
        }
    }
    private void setFilterType(final int type) {
        if (filterType == type) return;
        // The first call (filterType -1) keeps the current text, so text that is restored or
        // injected afterwards is not wiped. Later switches clear it, because an expression typed
        // for one keyboard may not fit the other.
        final boolean update = filterType > -1;
        // set filter type
        filterType = type;
        SpinnerAdapter adapter;
        int inputType;
        TransformationMethod transformationMethod;
        // Only 0 (text) and 1 (logic) exist. -1 never reaches the switch because the early return
        // catches a repeated -1.
        switch (type) {
            case 0:
                adapter = textFilterAdapter;
                inputType = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                        | InputType.TYPE_CLASS_TEXT;
                transformationMethod = null;
                break;
            case 1:
                adapter = logicFilterAdapter;
                inputType = InputType.TYPE_NUMBER_FLAG_SIGNED
                        | InputType.TYPE_NUMBER_FLAG_DECIMAL
                        | InputType.TYPE_CLASS_NUMBER;
                transformationMethod = transformation;
                break;
            default:
                throw new IllegalArgumentException("Type " + type + " not supported");
        }
        // update the input view
        inputText.setTransformationMethod(transformationMethod);
        inputText.setInputType(inputType);
        if (update) inputText.setText(null);
        // Replacing the adapter swaps the operator list, and the old mode position is not kept.
        typeSpinner.setAdapter(adapter);
    }

    @Override public void onCreate(Bundle state) {
        database = AppDatabase.getInstance();
        // The database is needed before onCreateView, because column types are looked up while the
        // view is built.
        database.openDefault(getContext());
        // The decimal-separator transformation uses the locale stored in the app preferences, not
        // the system locale.
        transformation = new DecimalSeparatorTransformation(new PreferencesStore(getContext()).getLocale());
        columns = new ArrayList<String>(30);
        filterType = -1;
        super.onCreate(state);
    }
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle state) {
        View v = inflater.inflate(R.layout.dialog_filter, container, false);
        LocalizedStringAdapter adapter;

        inputText = (EditText) v.findViewById(R.id.txtInput);
        typeSpinner = (Spinner) v.findViewById(R.id.cmbFilterType);
        columnSpinner = (Spinner) v.findViewById(R.id.cmbFilterColumn);
        okButton = (Button) v.findViewById(R.id.button1);
        cancelButton = (Button) v.findViewById(R.id.button2);

        // setup adapters
        adapter = new LocalizedStringAdapter(R.layout.spinner_item, tableName, columns);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        columnSpinner.setOnItemSelectedListener(this);
        columnSpinner.setAdapter(adapter);
        textFilterAdapter = FilterableArrayAdapter.createFromResource(getContext(),
                R.array.filter_types_text, R.layout.spinner_item);
        textFilterAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        logicFilterAdapter = FilterableArrayAdapter.createFromResource(getContext(),
                R.array.filter_types_logic, R.layout.spinner_item);
        logicFilterAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

        // Only the table and type are restored here. setTableName reloads the columns, and
        // setFilterType rebuilds the keyboard and operator list without clearing the text.
        if (state != null) {
            final int type = state.getInt("esale:filterType");
            final String table = state.getString("esale:table");
            // invoke setters to restore view state
            setTableName(table);
            setFilterType(type);
        } else {
            // we trigger the setters anyways
            setTableName(tableName);
            applySettings(settings);
        }

        inputText.setOnEditorActionListener(this);
        inputText.setOnKeyListener(this);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        return v;
    }
    @Override public void onDestroyView() {
        super.onDestroyView();
        columnSpinner = null;
        typeSpinner = null;
        okButton = cancelButton = null;
        inputText= null;
    }
    @Override public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putString("esale:table", tableName);
        out.putInt("esale:filterType", filterType);
    }

    @Override public void onClick(View view) {
        if (listener == null) return;
        switch (view.getId()) {
            case R.id.button1:
                listener.onButtonClick(this, DialogInterface.BUTTON_POSITIVE);
                break;
            case R.id.button2:
                listener.onButtonClick(this, DialogInterface.BUTTON_NEGATIVE);
                break;
        }
    }
    @Override public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        if (actionId != EditorInfo.IME_ACTION_DONE) return false;
        // we check that no key event has triggered the action method.
        if (event == null || event.getAction() == KeyEvent.ACTION_UP) {
            // Going through onClick uses the same listener path as tapping OK.
            if (okButton.isEnabled()) onClick(okButton);
        }
        return true;
    }
    @Override public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
        if (parent.getId() == R.id.cmbFilterColumn) {
            // if the spinner layout has been changed, or the adapter is new, we ignore this event
            // until the spinner has been completed laid out
            if (!parent.isLayoutRequested()) setFilterType(getFilterTypeIndex(columns.get(pos)));
        }
    }
    @Override public void onNothingSelected(AdapterView<?> view) {
        /* do nothing */
    }
    @Override public boolean onKey(View view, int keyCode, KeyEvent event) {
        // Enter is consumed on both down and up but acts only on up, so a single press is reported
        // once.
        if (event.isCanceled()) return false;
        switch (view.getId()) {
            case R.id.txtInput:
                switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_NUMPAD_ENTER:
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            // we check that no key event has triggered the action method.
                            if (okButton.isEnabled()) onClick(okButton);
                        }
                        return true;
                    default:
                        return false;
                }
            default:
                return false;
        }
    }

    /**
     * Reads the live views, so it needs the view to exist. mode is a position in the current
     * operator list and only makes sense together with type.
     */
    public SqlCondition readSettings() {
        final SqlCondition settings = new SqlCondition();
        settings.expression = ViewUtils.getTextOrNull(inputText);
        settings.column = (String)columnSpinner.getSelectedItem();
        settings.mode = typeSpinner.getSelectedItemPosition();
        settings.table = tableName;
        settings.type = filterType;
        return settings;
    }
    public void setSettings(SqlCondition settings) {
        // store settings for later injection
        this.settings = settings;
        // inject settings if view is created
        if (getView() != null) applySettings(settings);
    }
    public void setListener(DialogListener listener) {
        this.listener = listener;
    }
    /**
     * Also sets the key used for column type lookups: for example, "items" becomes "items_list".
     * The column list is emptied and refilled, and stays empty when TableQuery returns null. The
     * spinner is refreshed only when the view exists; otherwise onCreateView picks the list up.
     */
    public void setTableName(final String name) {
        this.tableName = name;
        this.columnListKey = name + "_list";
        this.columns.clear();
        final String[] array = TableQuery.getColumns(tableName);
        if (array != null) {
            Collections.addAll(columns, array);
        }
        if (getView() != null) {
            LocalizedStringAdapter adapter;
            adapter = (LocalizedStringAdapter)columnSpinner.getAdapter();
            adapter.notifyDataSetChanged();
        }
    }
}
