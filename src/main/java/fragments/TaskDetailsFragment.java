/*
 * Shows one planned task as a header and a set of cards. onCreate loads the plan entry whose id
 * arrives under esale:ID, then the task it points to through its subject. Without a task both
 * header and sections are null, and sections also need the plan. buildCard fills each card from
 * the task and plan, turning numeric codes for action, contact channel and status into localized
 * labels.
 */
package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mayer.esale3.R;

import content.PreferencesStore;

import data.DocumentType;
import data.NamedEntity;
import data.ScheduleEntry;
import data.TaskRecord;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Locale;

import app.util2.TextConverter;

public final class TaskDetailsFragment extends CardFragment {
	
	private ScheduleEntry task;
	private TaskRecord plan;
	private Locale locale;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// Without an id, plan and task stay null, so no sections or header are built.
		if (args == null || !args.containsKey("esale:ID")) {
			return;
		}
		
		// -1 is only a fallback, since the key was just checked to be present.
		long id = args.getLong("esale:ID", -1L);
		plan = dataSource.getPlanEntry(id);
		// This locale formats the dates in card 3.
		locale = new PreferencesStore(getContext()).getLocale();
		
		if (plan != null && plan.subject != null) {
			task = dataSource.getTaskById(plan.subject);
		}
	}
	
	@Override
	public ArrayList<CardSection> createSections() {
		if (plan == null || task == null) {
			return null;
		}
		
		// Cards 1, 3 and 4 are always added; card 2, for the client, only when the task names one.
		// A capacity of 4 fits the largest case.
		ArrayList<CardSection> cards = new ArrayList<>(4);
		cards.add(buildCard(1));
		if (task.name != null) {
			cards.add(buildCard(2));
		}
		cards.add(buildCard(3));
		cards.add(buildCard(4));
		return cards;
	}
	
	@Override
	public View createHeaderView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (task == null) {
			return null;
		}
		
		View view = inflater.inflate(R.layout.header_entity, container, false);
		TextView text1 = (TextView) view.findViewById(R.id.text1);
		TextView text2 = (TextView) view.findViewById(R.id.text2);
		
		text1.setText(task.description);
		text2.setVisibility(View.GONE);
		return view;
	}
	
	@Override
	public void onCardItemClick(View view, CardItem item, boolean longClick) {
	}
	
	protected CardSection buildCard(int index) {
		CardSection section = new CardSection(clickListener);
		switch (index) {
			case 1: {
				section.addTextItem(getString(R.string.column_zadania_id), task.clientId);
				section.addTextItem(getString(R.string.column_zadania_czynnosc), actionLabel(task.activityType, task.parameters));
				section.addTextItem(getString(R.string.column_zadania_opis), task.category);
				section.addTextItem(getString(R.string.column_plan_uwagi), plan.notes);
				break;
			}
			case 2: {
				NamedEntity client = dataSource.getClient(task.name);
				// An unknown client leaves this card without title or items, though it is still
				// added to the list.
				if (client != null) {
					section.setTitle(getString(R.string.entity_client));
					section.addTextItem(getString(R.string.column_klienci_nazwa1), client.text);
					section.addTextItem(getString(R.string.column_klienci_nazwa2), client.note);
					section.addTextItem(getString(R.string.column_klienci_skrot), client.tag);
					section.addTextItem(getString(R.string.column_klienci_id), client.code);
				}
				break;
			}
			case 3: {
				section.setTitle(getString(R.string.task_section_appointment));
				// Long date with short time in the chosen locale; a missing date is passed on as
				// null.
				DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT, locale);
				section.addTextItem(getString(R.string.column_plan_datarozpoczecia), plan.startDate != null ? dateFormat.format(plan.startDate) : null);
				section.addTextItem(getString(R.string.column_plan_datazakonczenia), plan.dueDate != null ? dateFormat.format(plan.dueDate) : null);
				section.addTextItem(getString(R.string.column_plan_datawykonania), plan.completionDate != null ? dateFormat.format(plan.completionDate) : null);
				section.addTextItem(getString(R.string.column_plan_dataprzypomnienia), plan.reminderDate != null ? dateFormat.format(plan.reminderDate) : null);
				break;
			}
			case 4: {
				section.addTextItem(getString(R.string.column_plan_status), statusLabel(plan.status));
				break;
			}
			default: {
				throw new IllegalArgumentException("Unknown card type: " + index);
			}
		}
		return section;
	}
	
	private String actionLabel(int action, String parameters) {
		switch (action) {
			case 1: {
				// For a new-document action the parameters hold a document type; if it parses, its
				// prefix is appended after a dash.
				DocumentType type = DocumentType.parse(parameters, null);
				String description = getString(R.string.task_action_new_document);
				if (type != null) {
					description += " - " + type.getPrefix(getResources());
				}
				return description;
			}
			case 2: {
				return getString(R.string.task_action_new_client);
			}
			case 3: {
				return getString(R.string.task_action_photo);
			}
			case 4: {
				// For a contact action the parameters hold the channel number, or 0 if they are
				// not a number; an unknown channel leaves just the base label.
				int channel = TextConverter.parseIntOr(parameters, 0);
				String description = getString(R.string.task_action_contact);
				String channelName = contactLabel(channel);
				if (channelName != null) {
					description += " - " + channelName;
				}
				return description;
			}
			default: {
				return getString(R.string.task_action_custom);
			}
		}
	}
	
	private String contactLabel(int channel) {
		switch (channel) {
			// Only channels 0 to 3 have labels; other values give null.
			case 0: {
				return getString(R.string.task_contact_meeting);
			}
			case 1: {
				return getString(R.string.task_contact_phone);
			}
			case 2: {
				return getString(R.string.task_contact_email);
			}
			case 3: {
				return getString(R.string.task_contact_sms);
			}
			default: {
				return null;
			}
		}
	}
	
	private String statusLabel(int status) {
		switch (status) {
			// Only -1, 1 and 2 have labels; 0 and any other value give null.
			case -1: {
				return getString(R.string.task_status_unclaimed);
			}
			case 1: {
				return getString(R.string.task_status_finished);
			}
			case 2: {
				return getString(R.string.task_status_sent);
			}
			default: {
				return null;
			}
		}
	}
	
}
