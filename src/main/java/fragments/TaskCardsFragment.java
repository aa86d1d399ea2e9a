/*
 * Read-only card view of one scheduled task, loaded by the id in the fragment arguments. onCreate
 * fetches the task through dataSource and reads the locale from preferences. createSections then
 * asks buildCard for up to five sections, and createHeaderView shows the task description. Label
 * helpers turn the task's numeric codes (activity type, contact type, cycle, weekday bit mask,
 * reminder minutes) into localized text. When the arguments carry no id or no task is found,
 * createSections and createHeaderView both return null.
 */
package fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mayer.esale3.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import content.PreferencesStore;
import data.DocumentType;
import data.NamedEntity;
import data.ScheduleEntry;
import app.util2.CalendarUtils;
import app.util2.DateFormats;
import app.util2.TextConverter;

public final class TaskCardsFragment extends CardFragment
{
	/**
	 * Stays null until onCreate finds a task.
	 */
	private ScheduleEntry task;
	private Locale locale;

	/**
	 * For type 1 the document prefix is appended only when params parse as a document type. For
	 * type 4, params are parsed as a contact code, and text that doesn't parse becomes 0, the
	 * meeting label. Other codes give the custom label.
	 */
	private String actionLabel(int actionType, String params)
	{
		DocumentType documentType;
		String label;

		switch (actionType)
		{
			// new document
			case 1:
			{
				documentType = DocumentType.parse(params, null);

				label = getString(R.string.task_action_new_document);
				if (documentType != null)
					label += " - " + documentType.getPrefix(getResources());
			}
			break;

			// new client
			case 2:
				label = getString(R.string.task_action_new_client);
				break;

			// photo
			case 3:
				label = getString(R.string.task_action_photo);
				break;

			// contact
			case 4:
			{
				int contact;
				String value;

				contact = TextConverter.parseIntOr(params, 0);
				value = contactLabel(contact);

				label = getString(R.string.task_action_contact);
				if (value != null)
					label += " - " + value;
			}
			break;

			default:
				label = getString(R.string.task_action_custom);
		}
		return label;
	}

	/**
	 * Returns null for unknown codes, so actionLabel shows the label alone.
	 */
	private String contactLabel(int contactType)
	{
		switch (contactType)
		{
			case 0:
				return getString(R.string.task_contact_meeting);

			case 1:
				return getString(R.string.task_contact_phone);

			case 2:
				return getString(R.string.task_contact_email);

			case 3:
				return getString(R.string.task_contact_sms);
		}
		return null;
	}

	/**
	 * Returns null for a cycle of 0 or less and for codes above 4. frequency selects the plural
	 * form.
	 */
	private String cycleLabel()
	{
		int value;
		String result, suffix;
		Resources res;

		if (task.cycle <= 0)
			return null;

		result = null;
		res = getResources();

		// cycles: 1 day, 2 week, 3 month, 4 year
		switch (task.cycle)
		{
			case 1:
				value = task.frequency;
				result = res.getQuantityString(R.plurals.cycle_day, value, value);
				break;

			case 2:
				suffix = weekdayNames(task.weekdays);
				value = task.frequency;
				result = res.getQuantityString(R.plurals.cycle_week, value, value) + " " + res.getString(R.string.cycle_week_suffix, suffix);
				break;

			case 3:
			{
				// A positive dayNumber means a fixed day of the month. Otherwise weekdayFrequency
				// is a 1-based index into task_dow_numbers combined with the weekday names: for
				// example, weekdayFrequency 2 with bit 1 set gives the second ordinal and Monday.
				if (task.dayNumber > 0)
					suffix = res.getString(R.string.cycle_month_suffix_1, task.dayNumber);
				else
				{
					suffix = res.getString(R.string.cycle_month_suffix_2, getResources().getStringArray(R.array.task_dow_numbers)[task.weekdayFrequency - 1], weekdayNames(task.weekdays));
				}
				value = task.frequency;
				result = res.getQuantityString(R.plurals.cycle_month, value, value) + " " + suffix;
			}
			break;

			case 4:
			{
				if (task.dayNumber > 0)
					suffix = res.getString(R.string.cycle_year_suffix_1, task.dayNumber, DateFormats.getMonthName(getResources(), task.monthNumber - 1));
				else
				{
					suffix = res.getString(R.string.cycle_year_suffix_2, getResources().getStringArray(R.array.task_dow_numbers)[task.weekdayFrequency - 1], weekdayNames(task.weekdays), DateFormats.getMonthName(getResources(), task.monthNumber - 1));
				}
				value = task.frequency;
				result = res.getQuantityString(R.plurals.cycle_year, value, value) + " " + suffix;
			}
			break;
		}
		return result;
	}

	/**
	 * delta is in minutes. The largest unit that divides it exactly is chosen: 10080 gives 1 week,
	 * 2880 gives 2 days, 1440 gives 1 day, and 90 falls through to 90 minutes because it isn't a
	 * whole number of hours. buildCard calls this only when reminder is above -1.
	 */
	private String reminderLabel(int delta)
	{
		Resources res;
		int value;
		int[] ids =
				{R.plurals.timespan_weeks, R.plurals.timespan_days, R.plurals.timespan_hours,};
		int[] values =
				{7 * 24 * 60, 24 * 60, 60};

		if (delta == 0)
			return getResources().getString(R.string.task_reminder_on_time);

		res = getResources();
		for (int i = 0; i < ids.length; i++)
		{
			if (delta >= values[i] && delta % values[i] == 0)
			{
				value = delta / values[i];
				return res.getQuantityString(ids[i], value, value);
			}
		}

		return getResources().getQuantityString(R.plurals.timespan_minutes, delta, delta);
	}

	/**
	 * Bit i stands for Calendar.SUNDAY + i, so bit 0 is Sunday and bit 6 is Saturday. Output
	 * starts at the locale's first day of the week and wraps around: with Monday first, the mask
	 * 0b11 gives "Monday, Sunday".
	 */
	private String weekdayNames(int weekdays)
	{
		int firstDay;
		StringBuilder builder;
		Resources res;

		firstDay = Calendar.getInstance().getFirstDayOfWeek() - 1;
		builder = new StringBuilder(5 * 6);

		res = getResources();

		for (int i = firstDay; i < 7; i++)
		{
			if ((weekdays & (1 << i)) != 0)
			{
				if (builder.length() > 0)
					builder.append(", ");
				builder.append(DateFormats.getDayName(res, Calendar.SUNDAY + i));
			}
		}

		for (int i = 0; i < firstDay; i++)
		{
			if ((weekdays & (1 << i)) != 0)
			{
				if (builder.length() > 0)
					builder.append(", ");
				builder.append(DateFormats.getDayName(res, Calendar.SUNDAY + i));
			}
		}

		return builder.toString();
	}

	@Override
	public void onCardItemClick(View v, CardItem action, boolean isLong)
	{
	}

	@Override
	public void onCreate(Bundle icicle)
	{
		Bundle args;
		long id;

		super.onCreate(icicle);

		args = getArguments();
		if (args != null && args.containsKey("esale:ID"))
		{
			// The id defaults to -1 when the key exists but holds no long.
			id = args.getLong("esale:ID", -1L);

			task = dataSource.getTask(id);

			locale = new PreferencesStore(getContext()).getLocale();
		}
	}

	@Override
	public ArrayList<CardSection> createSections()
	{
		ArrayList<CardSection> sections;

		if (task == null)
			return null;

		sections = new ArrayList<>(5);

		sections.add(buildCard(1));
		// The client card is added only when the task names a client; buildCard(2) leaves it empty
		// if the lookup finds nothing.
		if (task.name != null)
			sections.add(buildCard(2));

		sections.add(buildCard(3));
		sections.add(buildCard(4));
		sections.add(buildCard(5));

		return sections;
	}

	protected CardSection buildCard(int type)
	{
		CardSection card;
		NamedEntity client;

		card = new CardSection(clickListener);
		switch (type)
		{
			// identification
			case 1:
			{
				card.addTextItem(getString(R.string.column_zadania_id), task.clientId);
				card.addTextItem(getString(R.string.column_zadania_czynnosc), actionLabel(task.activityType, task.parameters));
				card.addTextItem(getString(R.string.column_zadania_opis), task.category);
			}
			break;

			// client
			case 2:
			{
				client = dataSource.getClient(task.name);
				if (client != null)
				{
					card.setTitle(getString(R.string.entity_client));

					card.addTextItem(getString(R.string.column_klienci_nazwa1), client.text);
					card.addTextItem(getString(R.string.column_klienci_nazwa2), client.note);
					card.addTextItem(getString(R.string.column_klienci_skrot), client.tag);
					card.addTextItem(getString(R.string.column_klienci_id), client.code);
				}
			}
			break;

			// appointment
			case 3:
			{
				DateFormat dateFormat, timeFormat;

				card.setTitle(getString(R.string.task_section_appointment));

				dateFormat = DateFormat.getDateInstance(DateFormat.LONG, locale);
				timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, locale);

				// One-off tasks (cycle 0) show each date with its time, using start or end of day
				// when a time is missing. Recurring tasks show bare dates plus one time-range row,
				// which is empty when neither time is set.
				if (task.cycle == 0)
				{
					if (task.startDate != null)
						card.addTextItem(getString(R.string.column_zadania_datarozpoczecia), dateFormat.format(task.startDate) + ", " + timeFormat.format(task.startTime != null ? task.startTime : CalendarUtils.getStartOfDayTime()));
					else
						card.addTextItem(getString(R.string.column_zadania_datarozpoczecia), null);

					if (task.endDate != null)
						card.addTextItem(getString(R.string.column_zadania_datazakonczenia), dateFormat.format(task.endDate) + ", " + timeFormat.format(task.endTime != null ? task.endTime : CalendarUtils.getEndOfDayTime()));
					else
						card.addTextItem(getString(R.string.column_zadania_datazakonczenia), null);
				}
				else
				{
					card.addTextItem(getString(R.string.column_zadania_datarozpoczecia), task.startDate != null ? dateFormat.format(task.startDate) : null);
					card.addTextItem(getString(R.string.column_zadania_datazakonczenia), task.endDate != null ? dateFormat.format(task.endDate) : null);

					if (task.startTime != null || task.endTime != null)
						card.addTextItem(getString(R.string.task_time), timeFormat.format(task.startTime != null ? task.startTime : CalendarUtils.getStartOfDayTime()) + " - " + timeFormat.format(task.endTime != null ? task.endTime : CalendarUtils.getEndOfDayTime()));
					else
						card.addTextItem(getString(R.string.task_time), null);
				}

				card.addTextItem(getString(R.string.column_zadania_cykl), cycleLabel());
				card.addTextItem(getString(R.string.column_zadania_przypomnienie), (task.reminder > -1 ? reminderLabel(task.reminder) : null));
			}
			break;

			// classification
			case 4:
			{
				card.setTitle(getString(R.string.task_section_classification));

				card.addTextItem(getString(R.string.column_zadania_kategoria), task.location);
				card.addTextItem(getString(R.string.column_zadania_lokalizacja), task.startDateText);
				card.addTextItem(getString(R.string.column_zadania_priorytet), Integer.toString(task.priority));
			}
			break;

			// state
			case 5:
			{
				card.addTextItem(getString(R.string.column_zadania_nowe), getString(task.isNew ? R.string.button_yes : R.string.button_no));
			}
			break;

			// Any type outside 1 to 5 throws.
			default:
				throw new IllegalArgumentException("Unknown card type: " + type);
		}
		return card;
	}

	@Override
	public View createHeaderView(LayoutInflater inflater, ViewGroup parent, Bundle state)
	{
		TextView text1, text2;
		View content;

		if (task == null)
			return null;

		content = inflater.inflate(R.layout.header_entity, parent, false);

		text1 = (TextView)content.findViewById(R.id.text1);
		text2 = (TextView)content.findViewById(R.id.text2);

		text1.setText(task.description);

		// The second line is hidden because the header shows only the description.
		text2.setVisibility(View.GONE);

		return content;
	}
}
