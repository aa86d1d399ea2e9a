/*
 * Edits a schedule entry in a form and writes it to the app database. It either loads an existing
 * entry by the row id in the fragment arguments or prepares a new one with a generated id and a
 * start one hour ahead. Form values live in the widgets, while the chosen client and the two
 * calendars are kept in fields and carried across recreation through the saved state bundle.
 * Switches and spinners enable or show dependent fields through shared handlers keyed by view id,
 * and date or time dialogs write back into the calendars while keeping start no later than end.
 * Saving validates the form, copies widget values into the entry and runs the write, scheduling,
 * notices and optional backup on a background task, then returns the row id to the host activity
 * and finishes it.
 */
package fragments;

import activities.FragmentHostActivity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.adapter.FilterableArrayAdapter;
import app.adapter.StyledNameAdapter;
import app.adapter.WeekdayAdapter;
import app.BackupManager;
import content.ConfigurationUtil;
import content.FragmentAsyncTask;
import content.PreferencesStore;
import content.ProfileSettings;
import data.AppDatabase;
import data.ClientRecord;
import data.DocumentType;
import data.ScheduleEntry;
import app.dialog.DateTimeDialog;
import app.dialog.DialogListener;
import app.dialog.ProgressDialog;
import app.text.CharRemover;
import app.text.RangeWatcher;
import app.selection.ViewUtils;
import app.util2.AppLog;
import app.util2.CalendarUtils;
import app.util2.TextConverter;
import widget.ToastUtils;

import com.mayer.esale3.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Acts as the listener for clicks, long clicks, spinner selection, switch changes and its own
 * dialogs, and each callback branches on the view id or dialog tag. A new widget therefore needs a
 * case in the handler, a listener hookup in onViewStateRestored and its removal in onDestroyView.
 */
public final class TaskEditorFragment extends android.support.v4.app.Fragment implements View.OnClickListener,
		View.OnLongClickListener, AdapterView.OnItemSelectedListener, DialogListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * Fragment tags for the child dialogs. onClick looks them up so it does not show a second
	 * copy, and onDialogCreated and onButtonClick branch on them, so each tag must stay unique.
	 */
	private static final String DIALOG_PROGRESS = "dialog:progress";
	private static final String DIALOG_START_DATE = "dialog:startDate";
	private static final String DIALOG_START_TIME = "dialog:startTime";
	private static final String DIALOG_END_DATE = "dialog:endDate";
	private static final String DIALOG_END_TIME = "dialog:endTime";

	private View rootView;
	private View panel1;
	private View panel2;
	private View panel3;
	private View panel4;

	private TextView idLabel;
	private EditText idField;
	private TextView clientView;
	private Spinner actionSpinner;
	private Spinner documentTypeSpinner;
	private Spinner contactTypeSpinner;

	private TextView titleLabel;
	private EditText titleField;
	private EditText descriptionField;
	private AutoCompleteTextView categoryField;
	private AutoCompleteTextView locationField;
	private EditText priorityField;
	private TextView startDateView;
	private SwitchCompat startDateSwitch;
	private TextView endDateView;
	private SwitchCompat endDateSwitch;
	private TextView startTimeView;
	private TextView endTimeView;
	private SwitchCompat timeSwitch;
	private EditText reminderField;
	private Spinner reminderSpinner;
	private SwitchCompat reminderSwitch;

	private Spinner cycleSpinner;
	private EditText frequencyField;
	private TextView cycleLabel;

	/**
	 * Indexed by Calendar day constant minus one, so index 0 is Sunday and bit i of a weekday mask
	 * stands for the checkbox at index i.
	 */
	private CheckBox[] dayCheckBoxes;

	private Spinner monthSpinner;
	private RadioButton dayNumberRadio;
	private EditText dayNumberField;
	private RadioButton dayOfWeekRadio;
	private Spinner dayOfWeekNumberSpinner;
	private Spinner dayOfWeekSpinner;

	/**
	 * Entry being edited. It is null while a new one is being created, until save() builds it;
	 * save() also uses that null to choose between creating and replacing.
	 */
	private ScheduleEntry task;
	/**
	 * Client chosen in the picker activity or resolved from the entry's name. It survives
	 * recreation through the saved state bundle and is cleared by a long click on the client view.
	 */
	private ClientRecord client;
	private AppDatabase database;
	private ProfileSettings documentTypeStore;
	private PreferencesStore settingsStore;
	/**
	 * Start and end moments, each holding both date and time. The dialogs read and write them,
	 * save() derives the stored dates and times from them, and the displayed texts are formatted
	 * from them.
	 */
	private Calendar startCalendar;
	private Calendar endCalendar;
	private DateFormat dateFormat;
	private DateFormat timeFormat;
	private SaveTaskTask saveTask;
	private Locale locale;

	/**
	 * Picks the largest unit index whose minute size divides the value exactly, checking 10080,
	 * then 1440, then 60. 2880 gives 2, because 2880 % 10080 is not 0 but 2880 % 1440 is, while 90
	 * gives 0. Zero and negative values, including the -1 stored for no reminder, fall through to
	 * 0. The index doubles as the reminder spinner position.
	 */
	private int minutesToUnit(int value) {

		if (value >= 10080 && value % 10080 == 0)
			return 3;

		if (value >= 1440 && value % 1440 == 0)
			return 2;

		if (value >= 60 && value % 60 == 0)
			return 1;

		return 0;
	}

	/**
	 * Inverse of minutesToUnit: returns the number of minutes in one step of the given reminder
	 * spinner position. Any other position, including 0, counts single minutes, so the result is
	 * never zero and can be used as a divisor.
	 */
	private int unitToMinutes(int value) {

		switch (value) {

			case 1:
				return 60;

			case 2:
				return 1440;

			case 3:
				return 10080;
		}

		return 1;
	}

	/**
	 * Builds the weekday bit mask from the checkboxes; checking the boxes at indexes 1 and 5 gives
	 * 2 + 32 = 34. save() uses it only to reject an empty selection.
	 */
	private int checkedDayMask() {

		int mask = 0;

		for (int i = 0, daysMax = dayCheckBoxes.length; i < daysMax; ++ i) {

			if (dayCheckBoxes[i].isChecked())
				mask|= 1 << i;
		}

		return mask;
	}

	/**
	 * Validates the form, fills the entry from the widgets and starts the background save. Each
	 * failed check reports and returns before the entry is touched, so a rejected save leaves an
	 * existing entry unchanged.
	 */
	private void save() {

		Snackbar snackBar;

		if (TextUtils.isEmpty(idField.getText())) {

			idField.clearFocus();
			idField.requestFocus();
			// A duration of 0 is Snackbar.LENGTH_LONG.
			snackBar = Snackbar.make(rootView, R.string.toast_no_id, 0);
			snackBar.show();
			return;

		}

		if (TextUtils.isEmpty(titleField.getText())) {

			titleField.clearFocus();
			titleField.requestFocus();
			snackBar = Snackbar.make(rootView, R.string.toast_no_name, 0);
			snackBar.show();
			return;

		}

		// Order is checked only when both date switches are on, since a switched-off date is
		// stored as null and does not bound the range.
		if (startDateSwitch.isChecked() && endDateSwitch.isChecked() && startCalendar.after(endCalendar)) {

			ToastUtils.makeToast(getContext(), R.string.toast_date_range_invalid, Toast.LENGTH_LONG).show();
			return;

		}

		// Cycle position 2 stores its days as the checkbox mask, so at least one day must be
		// checked.
		if (cycleSpinner.getSelectedItemPosition() == 2 && checkedDayMask() == 0) {

			snackBar = Snackbar.make(rootView, R.string.toast_no_days_of_week, 0);
			snackBar.show();
			return;

		}

		// An existing entry is reused with its recurrence fields reset to zero. The cycle switch
		// below fills only the fields of the chosen cycle, so values from a previous cycle would
		// otherwise remain.
		boolean replaceExisting = true;

		if (task == null) {

			replaceExisting = false;
			task = new ScheduleEntry();

		} else {

			task.frequency = 0;
			task.monthNumber = 0;
			task.dayNumber = 0;
			task.weekdayFrequency = 0;
			task.weekdays = 0;
		}

		task.clientId = ViewUtils.getTextOrNull(idField);
		// The client code is stored only when a client is set and the action is not position 2,
		// the action for which onItemSelected hides the client row.
		task.name = client != null && actionSpinner.getSelectedItemPosition() != 2 ? client.code : null;
		task.activityType = actionSpinner.getSelectedItemPosition();
		task.description = ViewUtils.getTextOrNull(titleField);
		task.category = ViewUtils.getTextOrNull(descriptionField);
		task.location = ViewUtils.getTextOrNull(categoryField);
		task.startDateText = ViewUtils.getTextOrNull(locationField);
		task.priority = TextConverter.parseIntOrZero(priorityField.getText());

		// Each date or time is stored only if its view is enabled, and onCheckedChanged and
		// onItemSelected derive that from the switches and cycle. Dates are cut to the start of
		// the day and times go through getEpochDate, so one calendar supplies both parts.
		task.startDate = startDateView.isEnabled() ? CalendarUtils.getStartOfDay(startCalendar) : null;
		task.startTime = startTimeView.isEnabled() ? CalendarUtils.getEpochDate(startCalendar) : null;
		task.endDate = endDateView.isEnabled() ? CalendarUtils.getStartOfDay(endCalendar) : null;
		task.endTime = endTimeView.isEnabled() ? CalendarUtils.getEpochDate(endCalendar) : null;
		// Reminder in minutes, or -1 when either the start date switch or the reminder switch is
		// off. Text 2 with unit position 2 gives 2 * 1440 = 2880.
		task.reminder = startDateSwitch.isChecked() && reminderSwitch.isChecked() ? TextConverter.parseIntOrZero(reminderField.getText()) * unitToMinutes(reminderSpinner.getSelectedItemPosition()) : -1;

		task.cycle = cycleSpinner.getSelectedItemPosition();
		// Frequency falls back to 1 when the field cannot be parsed and is 0 when no cycle is
		// chosen.
		task.frequency = task.cycle > 0 ? TextConverter.parseIntOr(frequencyField.getText(), 1) : 0;

		task.isNew = true;

		// Parameters depend on the action: position 1 stores the selected document type's text,
		// position 4 stores the contact type position as a number, and others store nothing.
		// onCreateView reverses this when loading.
		switch (task.activityType) {

			case 1:
				task.parameters = documentTypeSpinner.getSelectedItem().toString();
				break;

			case 4:
				task.parameters = Integer.toString(contactTypeSpinner.getSelectedItemPosition());
				break;

			default:
				task.parameters = null;
				break;
		}

		// Fills only the recurrence fields of the chosen cycle. Position 4 stores the month
		// spinner position plus one, then continues into position 3.
		switch (task.cycle) {

			case 4:
				task.monthNumber = monthSpinner.getSelectedItemPosition() + 1;
				// yearly cycle also uses the monthly day settings

			case 3:
				// Only the checked radio's values are stored, and the other day setting stays
				// zero. When loading, onCreateView picks the day-number radio only when dayNumber
				// is greater than 0.
				if (dayNumberRadio.isChecked())
					task.dayNumber = TextConverter.parseIntOr(dayNumberField.getText(), 1);

				if (dayOfWeekRadio.isChecked()) {

					task.weekdayFrequency = dayOfWeekNumberSpinner.getSelectedItemPosition() + 1;
					// The chosen weekday becomes a single-bit mask in the same layout as the
					// checkboxes, so item value 2 gives 1 << 1 = 2.
					task.weekdays = 1 << ((Integer)dayOfWeekSpinner.getSelectedItem() - 1);

				}

				break;

			case 2:
				// Same bits as checkedDayMask, ORed into weekdays.
				for (int i = 0, daysMax = dayCheckBoxes.length; i < daysMax; ++ i) {

					if (dayCheckBoxes[i].isChecked())
						task.weekdays|= 1 << i;
				}

				break;

			default:
				break;
		}

		// The task gets its own references to the entry and the replace flag for use on its worker
		// thread.
		saveTask = new SaveTaskTask(task, replaceExisting);
		saveTask.execute();
	}

	/**
	 * Request code 1 is the client picker started from onClick. A cancelled pick keeps the current
	 * client; a returned row id is resolved to a client record, whose text is shown.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent result) {

		switch (requestCode) {

			case 1:
				if (resultCode != Activity.RESULT_OK)
					return;

				// The default of -1 is used when the extra is absent.
				long rowId = result.getLongExtra("com.mayer.esale3.b2b.extra.ROWID", -1L);
				client = database.getClientByRowId(rowId);
				clientView.setText(client.text);
				break;

			default:
				super.onActivityResult(requestCode, resultCode, result);
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The database is opened first because the entry and client lookups below read from it.
		database = AppDatabase.getInstance();
		database.openDefault(getContext());

		documentTypeStore = new ProfileSettings(getContext());
		settingsStore = new PreferencesStore(getContext());
		locale = settingsStore.getLocale();
		// Dates use the long style on large screens or in landscape and the medium style
		// otherwise, both in the locale from settings.
		dateFormat = DateFormat.getDateInstance(ConfigurationUtil.isLargeScreen(getResources().getConfiguration()) || ConfigurationUtil.isLandscape(getResources().getConfiguration()) ? DateFormat.LONG : DateFormat.MEDIUM, locale);
		timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, locale);

		// After recreation the client and both calendars come from the bundle written by
		// onSaveInstanceState; widget contents are restored by the views themselves.
		if (savedInstanceState != null) {

			client = savedInstanceState.getParcelable("esale:client");
			startCalendar = (Calendar)savedInstanceState.getSerializable("esale:startDate");
			endCalendar = (Calendar)savedInstanceState.getSerializable("esale:endDate");

		} else {

			// New entries default to the next full hour after now and last one hour. At 14:37 the
			// start becomes 15:37, then 15:00 after zeroing minutes, seconds and milliseconds, and
			// the end becomes 16:00.
			startCalendar = Calendar.getInstance();
			startCalendar.add(Calendar.HOUR_OF_DAY, 1);
			startCalendar.set(Calendar.MINUTE, 0);
			startCalendar.set(Calendar.SECOND, 0);
			startCalendar.set(Calendar.MILLISECOND, 0);
			// Cloned so that moving the end does not move the start.
			endCalendar = (Calendar)startCalendar.clone();
			endCalendar.add(Calendar.HOUR_OF_DAY, 1);
		}

		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// With no arguments or a row id of -1, task stays null and the fragment creates a new
		// entry.
		Bundle args = getArguments();

		if (args != null) {

			long rowId = args.getLong("esale:ID", -1L);

			if (rowId != -1L)
				task = database.getTask(rowId);
		}

		// The client is looked up by the code held in the entry's name only when none was restored
		// from the bundle.
		if (client == null && task != null && task.name != null)
			client = database.getClient(task.name);
	}

	/**
	 * Adds the save item that onOptionsItemSelected handles.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.task_editor_menu, menu);
	}

	/**
	 * Binds widgets and adapters, then fills the form from the entry on first creation or seeds
	 * defaults for a new one. On recreation both branches are skipped and the widgets keep their
	 * restored state, while the date and time texts are rebuilt from the calendars.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View fragmentView = inflater.inflate(R.layout.fragment_task_editor, container, false);
		rootView = fragmentView;
		panel1 = fragmentView.findViewById(R.id.panel1);
		panel2 = fragmentView.findViewById(R.id.panel2);
		panel3 = fragmentView.findViewById(R.id.panel3);
		panel4 = fragmentView.findViewById(R.id.panel4);
		idLabel = (TextView)fragmentView.findViewById(R.id.txtIdLabel);
		idField = (EditText)fragmentView.findViewById(R.id.txtId);
		clientView = (TextView)fragmentView.findViewById(R.id.cmbClient);
		actionSpinner = (Spinner)fragmentView.findViewById(R.id.cmbAction);
		documentTypeSpinner = (Spinner)fragmentView.findViewById(R.id.cmbDocumentType);
		contactTypeSpinner = (Spinner)fragmentView.findViewById(R.id.cmbContactType);
		titleLabel = (TextView)fragmentView.findViewById(R.id.txtTitleLabel);
		titleField = (EditText)fragmentView.findViewById(R.id.txtTitle);
		descriptionField = (EditText)fragmentView.findViewById(R.id.txtDescription);
		categoryField = (AutoCompleteTextView)fragmentView.findViewById(R.id.txtCategory);
		locationField = (AutoCompleteTextView)fragmentView.findViewById(R.id.txtLocation);
		priorityField = (EditText)fragmentView.findViewById(R.id.txtPriority);
		startDateView = (TextView)fragmentView.findViewById(R.id.txtStartDate);
		startDateSwitch = (SwitchCompat)fragmentView.findViewById(R.id.swStartDate);
		endDateView = (TextView)fragmentView.findViewById(R.id.txtEndDate);
		endDateSwitch = (SwitchCompat)fragmentView.findViewById(R.id.swEndDate);
		startTimeView = (TextView)fragmentView.findViewById(R.id.txtStartTime);
		endTimeView = (TextView)fragmentView.findViewById(R.id.txtEndTime);
		timeSwitch = (SwitchCompat)fragmentView.findViewById(R.id.swTime);
		reminderField = (EditText)fragmentView.findViewById(R.id.txtReminder);
		reminderSpinner = (Spinner)fragmentView.findViewById(R.id.cmbReminder);
		reminderSwitch = (SwitchCompat)fragmentView.findViewById(R.id.swReminder);
		cycleSpinner = (Spinner)fragmentView.findViewById(R.id.cmbCycle);
		frequencyField = (EditText)fragmentView.findViewById(R.id.txtFrequency);
		cycleLabel = (TextView)fragmentView.findViewById(R.id.txtCycle);
		monthSpinner = (Spinner)fragmentView.findViewById(R.id.cmbMonth);
		dayNumberRadio = (RadioButton)fragmentView.findViewById(R.id.rbDayNumber);
		dayNumberField = (EditText)fragmentView.findViewById(R.id.txtDayNumber);
		dayOfWeekRadio = (RadioButton)fragmentView.findViewById(R.id.rbDayOfWeek);
		dayOfWeekNumberSpinner = (Spinner)fragmentView.findViewById(R.id.cmbDayOfWeekNumber);
		dayOfWeekSpinner = (Spinner)fragmentView.findViewById(R.id.cmbDayOfWeek);

		// Slots are filled by Calendar day constant, so each array index matches its bit position
		// in weekday masks whatever the layout order.
		dayCheckBoxes = new CheckBox[7];
		dayCheckBoxes[Calendar.SUNDAY - 1] = (CheckBox)fragmentView.findViewById(R.id.chkSunday);
		dayCheckBoxes[Calendar.MONDAY - 1] = (CheckBox)fragmentView.findViewById(R.id.chkMonday);
		dayCheckBoxes[Calendar.TUESDAY - 1] = (CheckBox)fragmentView.findViewById(R.id.chkTuesday);
		dayCheckBoxes[Calendar.WEDNESDAY - 1] = (CheckBox)fragmentView.findViewById(R.id.chkWednesday);
		dayCheckBoxes[Calendar.THURSDAY - 1] = (CheckBox)fragmentView.findViewById(R.id.chkThursday);
		dayCheckBoxes[Calendar.FRIDAY - 1] = (CheckBox)fragmentView.findViewById(R.id.chkFriday);
		dayCheckBoxes[Calendar.SATURDAY - 1] = (CheckBox)fragmentView.findViewById(R.id.chkSaturday);

		// Suggestions for the two autocomplete fields are the distinct values already stored in
		// two columns of the table that saveTask reports as changed.
		ArrayList<CharSequence> descriptions = new ArrayList<CharSequence>(database.getDistinctValues("zadania", "kategoria", null, true));
		ArrayList<CharSequence> locations = new ArrayList<CharSequence>(database.getDistinctValues("zadania", "lokalizacja", null, true));
		FilterableArrayAdapter<CharSequence> actionAdapter = FilterableArrayAdapter.createFromResource(getContext(), R.array.task_action_types, R.layout.spinner_item);
		actionAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		StyledNameAdapter documentTypeAdapter = new StyledNameAdapter(R.layout.spinner_item, documentTypeStore.getDocumentTypes());
		documentTypeAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		FilterableArrayAdapter<CharSequence> contactTypeAdapter = FilterableArrayAdapter.createFromResource(getContext(), R.array.task_contact_types, R.layout.spinner_item);
		contactTypeAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		FilterableArrayAdapter<CharSequence> categoryAdapter = new FilterableArrayAdapter<>(R.layout.listitem_single, descriptions);
		FilterableArrayAdapter<CharSequence> locationAdapter = new FilterableArrayAdapter<>(R.layout.listitem_single, locations);
		FilterableArrayAdapter<CharSequence> reminderAdapter = FilterableArrayAdapter.createFromResource(getContext(), R.array.task_reminder_periods, R.layout.spinner_item);
		reminderAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		FilterableArrayAdapter<CharSequence> cycleAdapter = FilterableArrayAdapter.createFromResource(getContext(), R.array.task_cycle_periods, R.layout.spinner_item);
		cycleAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		FilterableArrayAdapter<CharSequence> monthAdapter = FilterableArrayAdapter.createFromResource(getContext(), R.array.month_names, R.layout.spinner_item);
		monthAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		FilterableArrayAdapter<CharSequence> dayOfWeekNumberAdapter = FilterableArrayAdapter.createFromResource(getContext(), R.array.task_dow_numbers, R.layout.spinner_item);
		dayOfWeekNumberAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		WeekdayAdapter dayOfWeekAdapter = new WeekdayAdapter(R.layout.spinner_item);
		dayOfWeekAdapter.setDropDownResource(R.layout.spinner_dropdown_item);

		actionSpinner.setAdapter(actionAdapter);
		documentTypeSpinner.setAdapter(documentTypeAdapter);
		contactTypeSpinner.setAdapter(contactTypeAdapter);
		categoryField.setAdapter(categoryAdapter);
		locationField.setAdapter(locationAdapter);
		reminderSpinner.setAdapter(reminderAdapter);
		cycleSpinner.setAdapter(cycleAdapter);
		monthSpinner.setAdapter(monthAdapter);
		dayOfWeekNumberSpinner.setAdapter(dayOfWeekNumberAdapter);
		dayOfWeekSpinner.setAdapter(dayOfWeekAdapter);

		// Bounds for typed numbers: reminder 0 to 60 * 24 * 365 = 525600, day number 1 to 31,
		// frequency 1 to 5.
		reminderField.addTextChangedListener(new RangeWatcher(0.0, 60.0 * 24.0 * 365));
		dayNumberField.addTextChangedListener(new RangeWatcher(1.0, 31.0));
		frequencyField.addTextChangedListener(new RangeWatcher(1.0, 5.0));
		// The id is editable only for a new entry and only if the profile allows it. The labels of
		// the two fields that save() requires get an asterisk.
		ViewUtils.setEditableEnabled(idField, task == null && documentTypeStore.isEditableTaskId());
		ViewUtils.appendText(idLabel, " *");
		ViewUtils.appendText(titleLabel, " *");

		if (savedInstanceState == null && task != null) {

			// Loads the stored dates and times into the calendars. If they are then out of order,
			// the end is pulled up to the start, or else the start is pulled down to the end.
			CalendarUtils.mergeDateAndTime(startCalendar, task.startDate, task.startTime);
			CalendarUtils.mergeDateAndTime(endCalendar, task.endDate, task.endTime);

			if (task.startDate != null && endCalendar.before(startCalendar))
				CalendarUtils.copyTimeInMillis(endCalendar, startCalendar);

			if (task.endDate != null && startCalendar.after(endCalendar))
				CalendarUtils.copyTimeInMillis(startCalendar, endCalendar);

			// Splits the stored minutes back into a value and a unit: 2880 gives unit 2 and value
			// 2880 / 1440 = 2. For -1 the unit is 0 and the field is left empty.
			int reminderUnit = minutesToUnit(task.reminder);
			int reminderValue = task.reminder / unitToMinutes(reminderUnit);

			idField.setText(task.clientId);
			actionSpinner.setSelection(task.activityType);
			titleField.setText(task.description);
			descriptionField.setText(task.category);
			categoryField.setText(task.location);
			locationField.setText(task.startDateText);
			priorityField.setText(String.valueOf(task.priority));
			reminderField.setText(task.reminder > -1 ? Integer.toString(reminderValue) : null);
			reminderSpinner.setSelection(reminderUnit);
			reminderSwitch.setChecked(task.reminder > -1);
			cycleSpinner.setSelection(task.cycle);
			frequencyField.setText(task.cycle > 0 && task.frequency > 0 ? Integer.toString(task.frequency) : null);
			startDateSwitch.setChecked(task.startDate != null);
			endDateSwitch.setChecked(task.endDate != null);
			// The time switch is on if either time was stored.
			timeSwitch.setChecked(task.startTime != null || task.endTime != null);

			switch (task.activityType) {

				case 1:
					// Document types are compared with == against the adapter items, so the
					// spinner keeps its default when parse returns null or no item matches.
					DocumentType documentType = DocumentType.parse(task.parameters, null);

					if (documentType != null) {

						for (int i = 0, count = documentTypeAdapter.getCount(); i < count; ++ i) {

							if (documentTypeAdapter.getItem(i) == documentType) {

								documentTypeSpinner.setSelection(i);
								break;
							}
						}
					}

					break;

				case 4:
					contactTypeSpinner.setSelection(TextConverter.parseIntOrZero(task.parameters));
					break;

				default:
					break;
			}

			switch (task.cycle) {

				case 4:
					// Reverses save(), which stored the month spinner position plus one.
					monthSpinner.setSelection(task.monthNumber - 1);
					// yearly cycle also uses the monthly day settings

				case 3:
					// A positive day number selects the day-number radio. Otherwise the weekday
					// radio is chosen, and the spinner item whose single-bit mask equals the
					// stored weekdays is selected; if none matches, the default stays.
					if (task.dayNumber > 0) {

						dayNumberRadio.setChecked(true);
						dayNumberField.setText(String.format(Locale.US, "%d", task.dayNumber));

					} else {

						dayOfWeekRadio.setChecked(true);
						dayOfWeekNumberSpinner.setSelection(task.weekdayFrequency - 1);

						for (int i = 0, count = dayOfWeekSpinner.getCount(); i < count; ++ i) {

							if (1 << ((Integer)dayOfWeekSpinner.getItemAtPosition(i) - 1) == task.weekdays) {

								dayOfWeekSpinner.setSelection(i);
								break;
							}
						}
					}

					break;

				case 2:
					// Checks each box whose bit is set; weekdays 34 checks indexes 1 and 5.
					for (int i = 0, daysMax = dayCheckBoxes.length; i < daysMax; ++ i)
						dayCheckBoxes[i].setChecked((task.weekdays & 1 << i) != 0);

					break;

				default:
					break;
			}

		} else if (savedInstanceState == null) {

			// The new id is the akwid value, or empty if it is null, followed by the local time
			// formatted as %Y%m%d%H%M%S with its first two characters dropped, which leaves twelve
			// digits.
			String newId = database.queryString("SELECT ifnull(akwid, '') || substr(strftime('%Y%m%d%H%M%S', 'now', 'localtime'), 3) FROM konfig");
			idField.setText(newId);
			// Starting values for a new entry, within the ranges set above.
			reminderField.setText("0");
			frequencyField.setText("1");
			dayNumberField.setText("1");
		}

		// The texts are rebuilt from the calendars on every call, since after recreation the
		// calendars come from the bundle.
		Date startDate = startCalendar.getTime();
		Date endDate = endCalendar.getTime();

		startDateView.setText(dateFormat.format(startDate));
		startTimeView.setText(timeFormat.format(startDate));
		endDateView.setText(dateFormat.format(endDate));
		endTimeView.setText(timeFormat.format(endDate));

		if (client != null)
			clientView.setText(client.text);

		return fragmentView;
	}

	/**
	 * Detaches listeners and drops the view references, since the fragment instance can outlive
	 * its view. onViewStateRestored attaches the listeners again for the next view.
	 */
	@Override
	public void onDestroyView() {

		super.onDestroyView();
		clientView.setOnLongClickListener(null);
		clientView.setOnClickListener(null);
		actionSpinner.setOnItemSelectedListener(null);
		cycleSpinner.setOnItemSelectedListener(null);
		startDateSwitch.setOnCheckedChangeListener(null);
		endDateSwitch.setOnCheckedChangeListener(null);
		reminderSwitch.setOnCheckedChangeListener(null);
		startDateView.setOnClickListener(null);
		startTimeView.setOnClickListener(null);
		endDateView.setOnClickListener(null);
		endTimeView.setOnClickListener(null);
		rootView = null;
		panel1 = null;
		panel2 = null;
		panel3 = null;
		panel4 = null;
		idLabel = null;
		idField = null;
		clientView = null;
		actionSpinner = null;
		documentTypeSpinner = null;
		contactTypeSpinner = null;
		titleLabel = null;
		titleField = null;
		descriptionField = null;
		categoryField = null;
		locationField = null;
		startDateView = null;
		startTimeView = null;
		startDateSwitch = null;
		endDateView = null;
		endTimeView = null;
		endDateSwitch = null;
		reminderField = null;
		reminderSpinner = null;
		reminderSwitch = null;
		cycleSpinner = null;
		frequencyField = null;
		cycleLabel = null;
		monthSpinner = null;
		dayNumberRadio = null;
		dayNumberField = null;
		dayOfWeekRadio = null;
		dayOfWeekNumberSpinner = null;
		dayOfWeekSpinner = null;
		dayCheckBoxes = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

			case R.id.menu_item_save:
				save();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Runs on the worker thread of SaveTaskTask. It writes the entry, logs whether it was created
	 * or edited, reports the changed row, schedules the entry, reports the plan table, updates the
	 * calendar for the entry's id and backs up when auto backup is on. Returns the row id from the
	 * database.
	 */
	protected long saveTask(ScheduleEntry task, boolean replaceExisting) {

		long rowId = database.saveTask(task);

		if (!replaceExisting)
			AppLog.log("Task created; id = " + task.clientId + ", name = " + task.name);
		else
			AppLog.log("Task edited; id = " + task.clientId + ", name = " + task.name);

		// Notices come after the write they describe. The plan table notice follows scheduleTask
		// for the same reason.
		database.notifyRowsChanged("zadania", new long[] {rowId});
		database.scheduleTask(task, null);
		database.notifyTableChanged("plan");
		content.CalendarUtils.update(getContext(), database, task.clientId);

		if (settingsStore.isAutoBackup())
			new BackupManager(getContext()).backup(0);

		return rowId;
	}

	/**
	 * Keeps the non-view state that onCreate reads back, so the keys here must match the ones read
	 * there.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		outState.putParcelable("esale:client", client);
		outState.putSerializable("esale:startDate", startCalendar);
		outState.putSerializable("esale:endDate", endCalendar);
	}

	/**
	 * Runs after widget state is restored. The manual onCheckedChanged calls bring enabled states
	 * in line with the restored or loaded switches. The start date case goes last because it
	 * overrides the reminder state set by the reminder case, adding the start date condition.
	 */
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {

		super.onViewStateRestored(savedInstanceState);
		onCheckedChanged(reminderSwitch, reminderSwitch.isChecked());
		onCheckedChanged(endDateSwitch, endDateSwitch.isChecked());
		onCheckedChanged(startDateSwitch, startDateSwitch.isChecked());

		// One remover, built with the tab, carriage return and line feed characters, is shared by
		// the five text fields below.
		CharRemover charRemover = new CharRemover("\t\r\n");
		idField.addTextChangedListener(charRemover);
		titleField.addTextChangedListener(charRemover);
		descriptionField.addTextChangedListener(charRemover);
		categoryField.addTextChangedListener(charRemover);
		locationField.addTextChangedListener(charRemover);
		// Listeners are attached only now, so the setChecked calls made while filling the form in
		// onCreateView do not reach the handlers.
		clientView.setOnClickListener(this);
		clientView.setOnLongClickListener(this);
		actionSpinner.setOnItemSelectedListener(this);
		cycleSpinner.setOnItemSelectedListener(this);
		startDateSwitch.setOnCheckedChangeListener(this);
		endDateSwitch.setOnCheckedChangeListener(this);
		timeSwitch.setOnCheckedChangeListener(this);
		reminderSwitch.setOnCheckedChangeListener(this);
		startDateView.setOnClickListener(this);
		startTimeView.setOnClickListener(this);
		endDateView.setOnClickListener(this);
		endTimeView.setOnClickListener(this);
	}

	/**
	 * Configures each child dialog by tag when it is created. The date and time dialogs start from
	 * the matching calendar and report to onButtonClick through this fragment.
	 */
	@Override
	public void onDialogCreated(android.support.v4.app.DialogFragment fragment) {

		String tag = fragment.getTag();

		switch (tag) {

			case DIALOG_PROGRESS:
				ProgressDialog dialog = (ProgressDialog)fragment;
				dialog.setTitleRes(R.string.title_data_store);
				dialog.setMessage(R.string.message_data_store);
				dialog.setStyle(0);
				break;

			case DIALOG_START_DATE:
				DateTimeDialog startDateDialog = (DateTimeDialog)fragment;
				startDateDialog.setTitleRes(R.string.title_select_date);
				startDateDialog.setDate(startCalendar.getTime());
				startDateDialog.setCancelOnTouchOutside(true);
				startDateDialog.setListener(this);
				break;

			case DIALOG_START_TIME:
				DateTimeDialog startTimeDialog = (DateTimeDialog)fragment;
				startTimeDialog.setTitleRes(R.string.title_select_time);
				startTimeDialog.setDate(startCalendar.getTime());
				startTimeDialog.setCancelOnTouchOutside(true);
				startTimeDialog.setListener(this);
				break;

			case DIALOG_END_DATE:
				DateTimeDialog endDateDialog = (DateTimeDialog)fragment;
				endDateDialog.setTitleRes(R.string.title_select_date);
				endDateDialog.setDate(endCalendar.getTime());
				endDateDialog.setCancelOnTouchOutside(true);
				endDateDialog.setListener(this);
				break;

			case DIALOG_END_TIME:
				DateTimeDialog endTimeDialog = (DateTimeDialog)fragment;
				endTimeDialog.setTitleRes(R.string.title_select_time);
				endTimeDialog.setDate(endCalendar.getTime());
				endTimeDialog.setCancelOnTouchOutside(true);
				endTimeDialog.setListener(this);
				break;

			default:
				break;
		}
	}

	@Override
	public void onItemClick2(android.support.v4.app.DialogFragment fragment, AdapterView<?> parent, View view, int position, long id) {

	}

	/**
	 * Recomputes enabled states from the switch that changed and the current state of the others.
	 * A time view is enabled only when the time switch is on and either its date switch is on or a
	 * cycle is chosen. The time switch is enabled only while some date switch or cycle is set, and
	 * the reminder only with a start date. save() reads these enabled states to decide what to
	 * store.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		switch (buttonView.getId()) {

			case R.id.swReminder:
				ViewUtils.setEditableEnabled(reminderField, isChecked);
				reminderSpinner.setEnabled(isChecked);
				break;

			case R.id.swStartDate:
				startDateView.setEnabled(isChecked);
				startTimeView.setEnabled(timeSwitch.isChecked() && (isChecked || cycleSpinner.getSelectedItemPosition() > 0));
				timeSwitch.setEnabled(isChecked || endDateSwitch.isChecked() || cycleSpinner.getSelectedItemPosition() > 0);
				boolean reminderChecked = reminderSwitch.isChecked();
				ViewUtils.setEditableEnabled(reminderField, isChecked && reminderChecked);
				reminderSpinner.setEnabled(isChecked && reminderChecked);
				reminderSwitch.setEnabled(isChecked);
				break;

			case R.id.swEndDate:
				endDateView.setEnabled(isChecked);
				endTimeView.setEnabled(timeSwitch.isChecked() && (isChecked || cycleSpinner.getSelectedItemPosition() > 0));
				// Same as enabling the time switch when the start date switch, this switch or a
				// cycle is set.
				timeSwitch.setEnabled(!startDateSwitch.isChecked() && !isChecked && cycleSpinner.getSelectedItemPosition() <= 0 ? false : true);
				break;

			case R.id.swTime:
				startTimeView.setEnabled(isChecked && (startDateSwitch.isChecked() || cycleSpinner.getSelectedItemPosition() > 0));
				endTimeView.setEnabled(isChecked && (endDateSwitch.isChecked() || cycleSpinner.getSelectedItemPosition() > 0));
				break;
		}
	}

	/**
	 * Opens the client picker for a result, or one of the four date and time dialogs. If a dialog
	 * with the same tag already exists, one is showing, so a repeated tap does nothing.
	 */
	@Override
	public void onClick(View v) {

		android.support.v4.app.DialogFragment dialog;

		switch (v.getId()) {

			case R.id.cmbClient:
				Bundle parameters = new Bundle(4);
				// The picker arguments carry a role mask of 4, permission to create, and the
				// current client's timestamp under the ID key. The result arrives in
				// onActivityResult under request code 1.
				parameters.putInt("esale:ROLE_MASK", 4);
				parameters.putBoolean("esale:ALLOW_CREATE", true);

				if (client != null)
					parameters.putLong("esale:ID", client.timestamp);

				Intent intent = new Intent(getContext(), FragmentHostActivity.class);
				intent.putExtra("com.mayer.esale3.b2b.extra.FRAGMENT_NAME", PartnerPickerFragment.class.getName()).putExtra("com.mayer.esale3.b2b.extra.TITLE", R.string.title_select_client).putExtra("com.mayer.esale3.b2b.extra.FRAGMENT_TAG", "fragment:client-picker").putExtra("com.mayer.esale3.b2b.extra.FRAGMENT_ARGS", parameters);
				startActivityForResult(intent, 1);
				break;

			case R.id.txtStartDate:
				dialog = (android.support.v4.app.DialogFragment)getChildFragmentManager().findFragmentByTag(DIALOG_START_DATE);

				if (dialog != null)
					return;

				dialog = new DateTimeDialog();
				dialog.show(getChildFragmentManager(), DIALOG_START_DATE);
				break;

			case R.id.txtStartTime:
				dialog = (android.support.v4.app.DialogFragment)getChildFragmentManager().findFragmentByTag(DIALOG_START_TIME);

				if (dialog != null)
					return;

				dialog = new DateTimeDialog();
				((DateTimeDialog)dialog).setTimeMode(true);
				dialog.show(getChildFragmentManager(), DIALOG_START_TIME);
				break;

			case R.id.txtEndDate:
				dialog = (android.support.v4.app.DialogFragment)getChildFragmentManager().findFragmentByTag(DIALOG_END_DATE);

				if (dialog != null)
					return;

				dialog = new DateTimeDialog();
				dialog.show(getChildFragmentManager(), DIALOG_END_DATE);
				break;

			case R.id.txtEndTime:
				dialog = (android.support.v4.app.DialogFragment)getChildFragmentManager().findFragmentByTag(DIALOG_END_TIME);

				if (dialog != null)
					return;

				dialog = new DateTimeDialog();
				((DateTimeDialog)dialog).setTimeMode(true);
				dialog.show(getChildFragmentManager(), DIALOG_END_TIME);
				break;
		}
	}

	/**
	 * Clearing the client here makes save() store no name.
	 */
	@Override
	public boolean onLongClick(View v) {

		switch (v.getId()) {

			case R.id.cmbClient:
				clientView.setText(null);
				client = null;
				return true;

			default:
				return false;
		}
	}

	/**
	 * The date and time dialogs for one end share a case because each dialog returns a full
	 * calendar, seeded with both date and time in onDialogCreated. Any button other than positive
	 * only dismisses.
	 */
	@Override
	public void onButtonClick(android.support.v4.app.DialogFragment fragment, int which) {

		String tag = fragment.getTag();

		switch (tag) {

			case DIALOG_START_DATE:
			case DIALOG_START_TIME:
				if (which != DialogInterface.BUTTON_POSITIVE) {

					fragment.dismiss();
					return;
				}

				DateTimeDialog startDateDialog = (DateTimeDialog)fragment;
				Calendar newDate = startDateDialog.getCalendar();
				fragment.dismiss();
				// Copies year through minute with seconds zeroed. If the new start falls after the
				// end, the end moves to the same moment: with start 10:00 and end 11:00 on one
				// day, picking start time 12:00 moves the end to 12:00 too.
				startCalendar.set(newDate.get(Calendar.YEAR), newDate.get(Calendar.MONTH), newDate.get(Calendar.DATE), newDate.get(Calendar.HOUR_OF_DAY), newDate.get(Calendar.MINUTE), 0);
				Date date = startCalendar.getTime();

				if (startCalendar.after(endCalendar)) {

					endCalendar.set(newDate.get(Calendar.YEAR), newDate.get(Calendar.MONTH), newDate.get(Calendar.DATE), newDate.get(Calendar.HOUR_OF_DAY), newDate.get(Calendar.MINUTE), 0);
					endDateView.setText(dateFormat.format(date));
					endTimeView.setText(timeFormat.format(date));
				}

				startDateView.setText(dateFormat.format(date));
				startTimeView.setText(timeFormat.format(date));
				break;

			case DIALOG_END_DATE:
			case DIALOG_END_TIME:
				if (which != DialogInterface.BUTTON_POSITIVE) {

					fragment.dismiss();
					return;
				}

				DateTimeDialog endDateDialog = (DateTimeDialog)fragment;
				newDate = endDateDialog.getCalendar();
				fragment.dismiss();
				endCalendar.set(newDate.get(Calendar.YEAR), newDate.get(Calendar.MONTH), newDate.get(Calendar.DATE), newDate.get(Calendar.HOUR_OF_DAY), newDate.get(Calendar.MINUTE), 0);
				date = endCalendar.getTime();

				// Mirror of the start case: an end earlier than the start pulls the start back to
				// the same moment.
				if (endCalendar.before(startCalendar)) {

					startCalendar.set(newDate.get(Calendar.YEAR), newDate.get(Calendar.MONTH), newDate.get(Calendar.DATE), newDate.get(Calendar.HOUR_OF_DAY), newDate.get(Calendar.MINUTE), 0);
					startDateView.setText(dateFormat.format(date));
					startTimeView.setText(timeFormat.format(date));
				}

				endDateView.setText(dateFormat.format(date));
				endTimeView.setText(timeFormat.format(date));
				break;
		}
	}

	/**
	 * Action position 1 shows the document type row, 4 shows the contact type row, 2 hides the
	 * client row as well as both, and any other position shows only the client row. The rows are
	 * toggled through the spinners' parent views.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

		switch (parent.getId()) {

			case R.id.cmbAction:
				View documentTypeParent = (View)documentTypeSpinner.getParent();
				View contactTypeParent = (View)contactTypeSpinner.getParent();
				View clientParent = (View)clientView.getParent();

				switch (position) {

					case 1:
						contactTypeParent.setVisibility(View.GONE);
						documentTypeParent.setVisibility(View.VISIBLE);
						clientParent.setVisibility(View.VISIBLE);
						break;

					case 2:
						contactTypeParent.setVisibility(View.GONE);
						documentTypeParent.setVisibility(View.GONE);
						clientParent.setVisibility(View.GONE);
						break;

					case 4:
						documentTypeParent.setVisibility(View.GONE);
						contactTypeParent.setVisibility(View.VISIBLE);
						clientParent.setVisibility(View.VISIBLE);
						break;

					default:
						contactTypeParent.setVisibility(View.GONE);
						documentTypeParent.setVisibility(View.GONE);
						clientParent.setVisibility(View.VISIBLE);
						break;
				}

				break;

			case R.id.cmbCycle:
				// Uses the new position directly, since time states also depend on whether a cycle
				// is chosen.
				startTimeView.setEnabled(timeSwitch.isChecked() && (startDateSwitch.isChecked() || position > 0));
				endTimeView.setEnabled(timeSwitch.isChecked() && (endDateSwitch.isChecked() || position > 0));
				timeSwitch.setEnabled(startDateSwitch.isChecked() || endDateSwitch.isChecked() || position > 0);

				// Panel 1 shows for any cycle; position 2 adds panel 4, 3 adds panel 3, and 4 adds
				// panels 2 and 3. Position 0 and others hide all four. The label gets the unit
				// string of the chosen cycle.
				switch (position) {

					case 1:
						panel4.setVisibility(View.GONE);
						panel3.setVisibility(View.GONE);
						panel2.setVisibility(View.GONE);
						panel1.setVisibility(View.VISIBLE);
						cycleLabel.setText(R.string.task_days);
						break;

					case 2:
						panel3.setVisibility(View.GONE);
						panel2.setVisibility(View.GONE);
						panel1.setVisibility(View.VISIBLE);
						panel4.setVisibility(View.VISIBLE);
						cycleLabel.setText(R.string.task_weeks);
						break;

					case 3:
						panel4.setVisibility(View.GONE);
						panel2.setVisibility(View.GONE);
						panel1.setVisibility(View.VISIBLE);
						panel3.setVisibility(View.VISIBLE);
						cycleLabel.setText(R.string.task_months);
						break;

					case 4:
						panel4.setVisibility(View.GONE);
						panel1.setVisibility(View.VISIBLE);
						panel2.setVisibility(View.VISIBLE);
						panel3.setVisibility(View.VISIBLE);
						cycleLabel.setText(R.string.task_years);
						break;

					default:
						panel1.setVisibility(View.GONE);
						panel2.setVisibility(View.GONE);
						panel3.setVisibility(View.GONE);
						panel4.setVisibility(View.GONE);
						break;
				}

				break;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	/**
	 * Shows the progress dialog, saves on a worker thread through saveTask, then closes the dialog
	 * and finishes the activity with RESULT_OK. The row id goes under the same ROWID extra key
	 * that onActivityResult reads. A cancelled task only closes the dialog.
	 */
	private final class SaveTaskTask extends FragmentAsyncTask<Void, Void, Long> {

		private ScheduleEntry task;
		private boolean replaceExisting;

		public SaveTaskTask(ScheduleEntry task, boolean replaceExisting) {

			super(TaskEditorFragment.this);
			this.task = task;
			this.replaceExisting = replaceExisting;
		}

		@Override
		protected Long doInBackground(Void... args) {

			long rowId = saveTask(task, replaceExisting);
			sleepUntil(800);
			return rowId;
		}

		@Override
		protected void onPostExecute(Long result) {

			super.onPostExecute(result);
			// The dialog is found by tag rather than held in a field, so a dialog recreated with
			// the fragment is still found.
			ProgressDialog dialog = (ProgressDialog)getChildFragmentManager().findFragmentByTag(DIALOG_PROGRESS);

			if (dialog != null)
				dialog.dismiss();

			Intent intent = new Intent();
			intent.putExtra("com.mayer.esale3.b2b.extra.ROWID", result.longValue());
			Activity activity = getActivity();
			activity.setResult(Activity.RESULT_OK, intent);
			activity.finish();
		}

		@Override
		protected void onCancelled() {

			super.onCancelled();
			ProgressDialog dialog = (ProgressDialog)getChildFragmentManager().findFragmentByTag(DIALOG_PROGRESS);

			if (dialog != null)
				dialog.dismiss();
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
			// Shown on the UI thread before the work starts. onPostExecute or onCancelled
			// dismisses it under the same tag.
			new ProgressDialog().show(getChildFragmentManager(), DIALOG_PROGRESS);
		}
	}
}
