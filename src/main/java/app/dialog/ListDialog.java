/*
 * Wraps a ListView in a dialog whose choice mode, adapter, fast scroll and initial checked ids or
 * position can be set before or after the view exists. Each setter stores its value in a field and
 * applies it at once only if the view is present, and onCreateView replays all of them on the
 * newly inflated views. In multiple-choice mode a button bar is shown and item clicks only toggle
 * checks; in the other modes clicks go straight to the listener. A divider is hidden while the
 * list rests at its very top.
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.mayer.esale3.R;

public final class ListDialog extends BaseAgendaDialog implements
		AdapterView.OnItemClickListener, AbsListView.OnScrollListener, View.OnClickListener
{
	private int choiceMode;
	private int selectedPos = ListView.INVALID_POSITION;
	/**
	 * When non-null, these ids take priority over selectedPos for the initial selection.
	 */
	private long[] checkedIds;
	private ListAdapter adapter;
	private ListView listView;
	private View buttonBar;
	private View divider;
	private Button firstButton;
	private Button secondButton;
	private DialogListener listener;
	private boolean fastScroll;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		if (savedInstanceState != null)
		{
			choiceMode = savedInstanceState.getInt("esale:choiceMode");
			// A missing key falls back to INVALID_POSITION, meaning nothing is selected.
			selectedPos = savedInstanceState.getInt("esale:selectedPos", ListView.INVALID_POSITION);
			fastScroll = savedInstanceState.getBoolean("esale:fastScroll");
		}

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View view = inflater.inflate(R.layout.dialog_list, container, false);

		divider = view.findViewById(R.id.divider);
		listView = view.findViewById(R.id.list);
		buttonBar = view.findViewById(R.id.button_bar);
		firstButton = buttonBar.findViewById(R.id.button1);
		secondButton = buttonBar.findViewById(R.id.button2);

		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);
		firstButton.setOnClickListener(this);
		secondButton.setOnClickListener(this);

		// The adapter must be in place before checked ids are applied, since setCheckedIds finds
		// positions by walking the adapter's items.
		setChoiceMode(choiceMode);
		setFastScroll(fastScroll);
		setAdapter(adapter);

		// Initial selection is applied only on first creation. After that, the list's own saved
		// state and onViewStateRestored restore it.
		if (savedInstanceState == null)
		{
			if (checkedIds != null)
			{
				setCheckedIds(checkedIds);
			}
			else
			{
				setSelectedPos(selectedPos);
			}
		}

		return view;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// References supplied by the caller are dropped so a destroyed dialog doesn't hold them.
		adapter = null;
		listener = null;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		listView.setOnItemClickListener(null);
		listView.setOnScrollListener(null);
		// With listView null, the setters only record values until a new view is created.
		listView = null;
		divider = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		outState.putInt("esale:choiceMode", choiceMode);
		outState.putInt("esale:selectedPos", selectedPos);
		outState.putLongArray("esale:selectedIds", checkedIds);
		outState.putBoolean("esale:fastScroll", fastScroll);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		final Dialog dialog = super.onCreateDialog(savedInstanceState);
		final Window window = dialog.getWindow();

		if (window != null)
		{
			window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		}

		return dialog;
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState)
	{
		super.onViewStateRestored(savedInstanceState);

		// The saved position is checked again after the list restores its own state.
		if (selectedPos > -1)
		{
			listView.setItemChecked(selectedPos, true);
		}
	}

	@Override
	public void onClick(View view)
	{
		// Button clicks do nothing without a listener.
		if (listener == null)
		{
			return;
		}

		switch (view.getId())
		{
			case R.id.button1:
			{
				listener.onButtonClick(this, DialogInterface.BUTTON_POSITIVE);
				break;
			}

			case R.id.button2:
			{
				listener.onButtonClick(this, DialogInterface.BUTTON_NEGATIVE);
				break;
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// In multiple-choice mode a click only toggles its check; the result is read through
		// getCheckedIds when a button is pressed.
		if (choiceMode != AbsListView.CHOICE_MODE_MULTIPLE)
		{
			if (listener != null)
			{
				listener.onItemClick2(this, parent, view, position, id);
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView absListView, int i)
	{
	}

	@Override
	public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int i2)
	{
		// The visibleItemCount guard makes sure a first child exists before getChildAt is called.
		if (visibleItemCount > 0)
		{
			// Hide the divider while the list is scrolled to the very top
			final int v = firstVisibleItem == 0 && absListView.getChildAt(firstVisibleItem).getTop() == 0
					? View.INVISIBLE
					: View.VISIBLE;

			if (v != divider.getVisibility())
			{
				divider.setVisibility(v);
			}
		}
	}

	public void setListener(DialogListener listener)
	{
		this.listener = listener;
	}

	public void setAdapter(ListAdapter adapter)
	{
		this.adapter = adapter;

		if (listView != null)
		{
			listView.setAdapter(adapter);
		}
	}

	public void setChoiceMode(int choiceMode)
	{
		this.choiceMode = choiceMode;

		if (listView != null)
		{
			listView.setChoiceMode(choiceMode);
		}

		if (buttonBar != null)
		{
			// Only multiple choice needs confirm and cancel buttons.
			buttonBar.setVisibility(this.choiceMode == AbsListView.CHOICE_MODE_MULTIPLE
					? View.VISIBLE
					: View.GONE);
		}
	}

	public void setCheckedIds(long[] ids)
	{
		this.checkedIds = ids;
		// Checked ids and a single selected position are mutually exclusive, so setting ids resets
		// the position.
		selectedPos = ListView.INVALID_POSITION;

		if (listView != null)
		{
			listView.clearChoices();

			// Each id is found by a linear scan and only its first matching position is checked;
			// ids not in the adapter are ignored. The cost is ids times items.
			for (long id : ids)
			{
				final int count = listView.getCount();

				for (int j = 0; j < count; j++)
				{
					if (listView.getItemIdAtPosition(j) == id)
					{
						listView.setItemChecked(j, true);
						break;
					}
				}
			}
		}
	}

	public void setSelectedPos(int value)
	{
		this.checkedIds = null;
		this.selectedPos = value;

		if (listView != null)
		{
			// A negative value clears every check; in single-choice mode the list also scrolls to
			// the chosen row.
			if (selectedPos > -1)
			{
				listView.setItemChecked(selectedPos, true);

				if (choiceMode == AbsListView.CHOICE_MODE_SINGLE)
				{
					listView.setSelection(selectedPos);
				}
			}
			else
			{
				listView.clearChoices();
			}
		}
	}

	public long[] getCheckedIds()
	{
		// Before the view exists, or after it is destroyed, the last ids passed to setCheckedIds
		// are returned unchanged.
		if (listView == null)
		{
			return checkedIds;
		}

		final long[] selectedIds = new long[listView.getCheckedItemCount()];
		final int count = listView.getCount();
		int pos = 0;

		// Ids come back in list order. If positions 1 and 3 are checked with ids 10 and 30, the
		// result is {10, 30}.
		for (int i = 0; i < count; i++)
		{
			if (listView.isItemChecked(i))
			{
				selectedIds[pos] = listView.getItemIdAtPosition(i);
				pos++;
			}
		}

		return selectedIds;
	}

	public void setFastScroll(boolean fastScroll)
	{
		this.fastScroll = fastScroll;

		if (listView != null)
		{
			listView.setFastScrollEnabled(this.fastScroll);
		}
	}
}
