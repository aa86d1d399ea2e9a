/*
 * Lets the user add, edit or remove a cash settlement for one receivable record inside the current
 * sales document. onCreate takes the database, settings, locale store and document from the host
 * activity's session, so the activity must implement SessionOwner. setAccount or setSettlement
 * chooses the record, and updateViews fills the views from it. savePaid checks the typed amount,
 * changes the document's cash payment list, recalculates totals, notifies the session observers
 * and dismisses. Comments are edited in a child TextInputDialog: this dialog configures it in
 * onDialogCreated and reads its text back in onButtonClick.
 */
package app.dialog;

import activities.DetailsActivity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mayer.esale3.R;

import content.PreferencesStore;
import content.ProfileSettings;
import data.AppDatabase;
import data.DocumentRecord;
import data.DocumentRecord2;
import data.DocumentSession;
import data.SalesDocument;
import data.DocumentSession.SessionOwner;
import app.selection.ViewUtils;
import app.text.DecimalPrecisionFilter;
import app.text.DecimalSeparatorTransformation;
import app.util2.MoneyMath;
import app.util2.NumberFormatter;
import app.util2.TextConverter;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.Iterator;

/**
 * Settlement or specification details dialog.
 */
public final class SpecificationDialog extends BaseAgendaDialog implements
		View.OnClickListener, Toolbar.OnMenuItemClickListener, DialogListener,
		TextView.OnEditorActionListener {

	/**
	 * Argument key for the current comments. showCommentsDialog writes it and onDialogCreated
	 * reads it to prefill the child dialog.
	 */
	private static final String ARG_COMMENTS = "comments";
	/**
	 * Saved-state keys. onCreate reads them back; the account is read only when no settlement was
	 * saved.
	 */
	private static final String KEY_COMMENTS = "esale:comments";
	private static final String KEY_SETTLEMENT = "esale:settlement";
	private static final String KEY_ACCOUNT = "esale:account";
	
	/**
	 * The child dialog is shown under this tag, and the tag routes its callbacks in
	 * onDialogCreated and onButtonClick.
	 */
	private static final String TAG_COMMENTS = "dialog:comments";

	// Views
	private View titleView;
	/**
	 * The type and id views are filled only when the layout has a title view; otherwise the
	 * document id goes into the toolbar subtitle.
	 */
	private TextView typeView;
	private TextView idView;
	private EditText paidInput;
	private TextView dueView;
	private TextView initialValueView;
	private TextView issueDateView;
	private TextView paymentDateView;
	private android.widget.TextView actionBarTitle;
	private Toolbar toolbar;
	
	// Models
	private DocumentRecord2 settlement;
	private DocumentRecord account;
	/**
	 * Comments are kept apart from the settlement until savePaid, so discarding the dialog leaves
	 * the settlement's description unchanged.
	 */
	private String comments;
	private DocumentSession documentHolder;
	private ProfileSettings settings;
	private PreferencesStore localeSettings;
	private SalesDocument document;
	private AppDatabase accountRepository;
	private NumberFormatter numberFormatter;
	private Currency currency;
	
	/**
	 * Passes the current comments as an argument so onDialogCreated can prefill the input.
	 */
	private void showCommentsDialog() {
		Bundle arguments = new Bundle(1);
		arguments.putString(ARG_COMMENTS, comments);
		
		TextInputDialog dialog = new TextInputDialog();
		dialog.setArguments(arguments);
		dialog.show(getChildFragmentManager(), TAG_COMMENTS);
	}

	/**
	 * With a settlement, the account is reloaded from the database by the settlement's
	 * documentTypeUid. With only an account, the cash payments are searched for the first
	 * settlement whose documentTypeUid equals account.rowId. That match and its description are
	 * adopted, which turns an already-settled account into edit mode. The views are then filled or
	 * cleared to match.
	 */
	private void updateViews() {
		
		// Reload data
		if (settlement != null) {
			
			// Reload account
			account = accountRepository.getReceivable(settlement.documentTypeUid);
		} else if (account != null) {
			
			// Check if account has a settlement
			ArrayList<DocumentRecord2> payments = document.getCashPayments();
			if (payments != null) {
				for (DocumentRecord2 specification : payments) {
					if (specification.documentTypeUid == account.rowId) {
						settlement  = specification;
						comments = specification.description;
						break;
					}
				}
			}
		}
		
		// Update titles
		toolbar.setTitle(settlement != null ?
			R.string.title_edit_settlement : R.string.title_add_settlement);
		// The action bar title exists only in layouts with a title view, and it mirrors the
		// toolbar title.
		if (actionBarTitle != null) {
			actionBarTitle.setText(toolbar.getTitle());
		}
		
		// Update paid
		if (settlement != null)
			paidInput.setText(numberFormatter.formatPattern("%.2f",
				MoneyMath.toMoney2(settlement.amount)));
		else if (account != null)
			paidInput.setText(numberFormatter.formatPattern("%.2f",
				MoneyMath.toMoney2(Math.abs(account.amountDue)))); // Documents could have negative amounts, so abs
		else 
			paidInput.setText(null);
		
		if (account != null) {

			// Update ID and type
			if (titleView != null) {
				
				idView.setText(account.documentId);
				typeView.setText(account.type);
			} else {
				toolbar.setSubtitle(account.documentId);
			}

			// Update totals
			dueView.setText(this.numberFormatter.formatPattern(
				"%.2f %s", MoneyMath.toMoney2(Math.abs(account.amountDue)), currency)); // Documents could have negative amounts, so abs
			initialValueView.setText(this.numberFormatter.formatPattern("%.2f",
				MoneyMath.toMoney2(Math.abs(account.initialValue))));

			// Update dates
			DateFormat dateFormat = DateFormat.getDateInstance(
				DateFormat.MEDIUM, localeSettings.getLocale());
			Date date;
			if ((date = account.issueDate) != null)
				issueDateView.setText(dateFormat.format(date));
			else
				issueDateView.setText(null);
			
			if ((date = account.paymentDate) != null)
				paymentDateView.setText(dateFormat.format(date));
			else
				paymentDateView.setText(null);
		} else {

			// Clear ID and type
			if (titleView != null) {
				
				idView.setText(null);
				typeView.setText(null);
			} else {
				toolbar.setSubtitle(null);
			}

			// Clear totals
			dueView.setText(null);
			initialValueView.setText(null);

			// Clear dates
			issueDateView.setText(null);
			paymentDateView.setText(null);
		}
	}
	
	/**
	 * Does nothing without an account or when the fragment is not attached. The account rowId is
	 * passed in a nested bundle extra to DetailsActivity.
	 */
	private void openAccountDetails() {
		if (account == null) {
			return;
		}
		if (!isAdded()) {
			return;
		}
		Bundle data = new Bundle(1);
		data.putLong("esale:ID", account.rowId);
		
		Intent intent = new Intent(getContext(), DetailsActivity.class);
		intent.putExtra("com.mayer.esale3.b2b.extra.DETAILS", 7)
		      .putExtra("com.mayer.esale3.b2b.extra.DATA", data);
		
		startActivity(intent);
	}
	
	/**
	 * The amount must lie between 0 and the absolute due amount. For example, a due of -50 allows
	 * up to 50. An amount of zero removes an existing settlement, or shows the invalid-paid toast
	 * when adding. Any other valid amount creates or updates the settlement.
	 */
	private void savePaid() {
		
		ArrayList<DocumentRecord2> payments = document.getCashPayments();
		// A document without a cash payment list cannot hold settlements, so it is treated as a
		// state error and not as invalid input.
		if (payments == null) {
			throw new IllegalStateException("Document has no settlements");
		}
		
		// Check paid
		final double paid = TextConverter.parseDoubleOrZero(paidInput.getText());
		// The absolute value is used here, as in the display, so negative documents validate
		// against their magnitude.
		if (paid < 0 || paid > Math.abs(account.amountDue)) {
			paidInput.requestFocus();
			widget.ToastUtils.makeToast(getContext(), R.string.toast_settlement_invalid_paid, Toast.LENGTH_LONG).show();
			return;
		}
		if (paid == 0) {
			if (settlement == null) { // Ignore
				paidInput.requestFocus();
				widget.ToastUtils.makeToast(getContext(), R.string.toast_settlement_invalid_paid, Toast.LENGTH_LONG).show();
			} else {
				// The settlement is removed and totals recalculated before observers are notified,
				// so they see the new totals.
				document.getCashPayments().remove(settlement);
				document.recalculateTotals(settings);

				// Update
				documentHolder.notifyObservers(null, 23);
				documentHolder.notifyObservers(null, 22);

				// Close
				dismiss();
			}
			return;
		}
		
		// Check comments
		if (TextUtils.isEmpty(comments)) {
			comments = null;
		}
		
		// Add or update
		boolean add = settlement == null;
		if (settlement == null) {
			settlement = new DocumentRecord2(document, account);
		}
		
		// Set values
		settlement.description = comments;
		settlement.amount = paid;
		// Only a new settlement is appended. An existing settlement object is changed in place and
		// not added again.
		if (add) {
			payments.add(settlement);
		}
		
		// Calc totals
		document.recalculateTotals(settings);
		
		// Update
		documentHolder.notifyObservers(null, 23);
		documentHolder.notifyObservers(null, 22);

		// Close
		dismiss();
	}
	
	/**
	 * The session fields are fetched before super.onCreate, and the currency comes from the stored
	 * locale. On restore, a saved settlement takes precedence, since updateViews reloads its
	 * account. The dialog style is set only when there is no saved state.
	 */
	@Override
	public void onCreate(Bundle state) {
		documentHolder = ((SessionOwner) getActivity()).getSession();
		accountRepository = documentHolder.getDatabase();
		settings = documentHolder.getSettings();
		localeSettings = documentHolder.getDataStore();
		document = documentHolder.getDocument();
		numberFormatter = new NumberFormatter();
		currency = Currency.getInstance(localeSettings.getLocale());

		super.onCreate(state);
		if (state != null) {
			comments = state.getString(KEY_COMMENTS);
			settlement = state.getParcelable(KEY_SETTLEMENT);
			if (settlement == null) {
				account = state.getParcelable(KEY_ACCOUNT);
			}
		} else {
			setStyle(0, R.style.AppThemeOverlay_DialogWhenLarge);
		}
	}

	/**
	 * The paid input is limited to two decimals, and all three amount views use the locale's
	 * decimal separator. updateViews runs before the view is returned, so the first draw already
	 * shows data.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state) {
		final View v = inflater.inflate(R.layout.dialog_spec_value, parent, false);

		// Views
		toolbar = (Toolbar) v.findViewById(R.id.toolbar);
		idView = (TextView) v.findViewById(R.id.id);
		typeView = (TextView) v.findViewById(R.id.type);
		dueView = (TextView) v.findViewById(R.id.due);
		initialValueView = (TextView) v.findViewById(R.id.initial_value);
		issueDateView = (TextView) v.findViewById(R.id.issue_date);
		paymentDateView = (TextView) v.findViewById(R.id.payment_date);
		paidInput = (EditText) v.findViewById(R.id.paid);
		titleView = v.findViewById(R.id.title);
		actionBarTitle = titleView != null ? (android.widget.TextView) titleView.findViewById(R.id.action_bar_title) : null;

		// Menu
		toolbar.inflateMenu(R.menu.spec_value_menu);
		
		// Setup
		DecimalSeparatorTransformation dot = new DecimalSeparatorTransformation(localeSettings.getLocale());
		ViewUtils.addFilter(paidInput, DecimalPrecisionFilter.TWO_DECIMALS);
		paidInput.setTransformationMethod(dot);
		dueView.setTransformationMethod(dot);
		initialValueView.setTransformationMethod(dot);

		// Update
		updateViews();
		
		// Request focus
		paidInput.requestFocus();
		
		return v;
	}

	/**
	 * Drops the session reference taken from the activity in onCreate.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		documentHolder = null;
	}

	/**
	 * Removes the listeners set in onActivityCreated and clears every view reference, so nothing
	 * holds the old view tree.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		toolbar.setNavigationOnClickListener(null);
		toolbar = null;
		if (titleView != null) {
			titleView.setOnClickListener(null);
			titleView = null;
		}
		typeView = null;
		idView = null;
		paidInput.setOnEditorActionListener(null);
		paidInput = null;
		dueView = null;
		initialValueView = null;
		issueDateView = null;
		paymentDateView = null;
		actionBarTitle = null;
	}

	/**
	 * Both the settlement and the account are saved, but onCreate restores the account only when
	 * no settlement was saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		state.putString(KEY_COMMENTS, comments);
		state.putParcelable(KEY_SETTLEMENT, settlement);
		state.putParcelable(KEY_ACCOUNT, account);
	}

	/**
	 * Listeners are attached here, after onCreateView, so all the views already exist.
	 */
	@Override
	public void onActivityCreated(Bundle state) {
		super.onActivityCreated(state);
		
		toolbar.setOnMenuItemClickListener(this);
		
		if (titleView != null) {
			titleView.setOnClickListener(this);
		}
		paidInput.setOnEditorActionListener(this);
	}

	/**
	 * Configures the comments dialog: prefilled text, sentence capitals, newline and tab
	 * characters ignored, at most 200 characters and 3 lines, and cancel on outside touch.
	 */
	@Override
	public void onDialogCreated(DialogFragment receiver) {
		switch (receiver.getTag()) {
			case TAG_COMMENTS: {
				String text = receiver.getArguments().getString(ARG_COMMENTS);
				TextInputDialog dialog = (TextInputDialog) receiver;
				dialog.setTitleRes(R.string.title_description);
				dialog.setHintRes(R.string.hint_enter_description);
				dialog.setText(text);
				dialog.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
				dialog.setIgnoredChars("\n\r\t");
				dialog.setCancelOnTouchOutside(true);
				dialog.setListener(this);
				dialog.setMaxLength(200);
				dialog.setMaxLines(3);
				break;
			}
		}
	}

	/**
	 * A positive button copies the text into comments only. The settlement keeps its old
	 * description until savePaid runs.
	 */
	@Override
	public void onButtonClick(DialogFragment receiver, int which) {
		switch (receiver.getTag()) {
			case TAG_COMMENTS: {
				if (which == DialogInterface.BUTTON_POSITIVE) { // Save
					receiver.dismiss();
					TextInputDialog dialog = (TextInputDialog) receiver;
					comments = dialog.getText();
				} else { // Discard
					receiver.dismiss();
				}
				
				break;
			}
		}
	}
	
	/**
	 * The title view opens the account details; any other view sends the click to save.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.title:
				openAccountDetails();
				break;
			default:
				savePaid();
				break;
		}
	}

	/**
	 * For IME_NULL (an Enter key), it returns false when the next view below is a text editor, so
	 * focus can move there; otherwise it saves. The Done action also saves, and other actions are
	 * ignored. With a key event, saving happens only on ACTION_UP, so one press does not save
	 * twice, but both events are consumed.
	 */
	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_NULL) {
			View next = view.focusSearch(View.FOCUS_DOWN);
			if (next != null && next.onCheckIsTextEditor()) {
				return false;
			}
		} else if (actionId != EditorInfo.IME_ACTION_DONE) {
			return false;
		}
		
		if (event == null || event.getAction() == KeyEvent.ACTION_UP) {
			savePaid();
		}
		return true;
	}

	/**
	 * Note opens the comments dialog and save runs savePaid; other items are left unhandled.
	 */
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_item_note: {
				showCommentsDialog();
				return true;
			}
			case R.id.menu_item_save: {
				savePaid();
				return true;
			}
		}
		return false;
	}

	/**
	 * Switches to add mode by clearing the settlement and comments. updateViews may then find an
	 * existing settlement for this account. Passing the same object does nothing.
	 */
	public void setAccount(DocumentRecord value) {
		if (account == value) return;
		account = value;
		settlement = null;
		comments = null;
		
		if (getView() != null) {
			updateViews();
		}
	}

	/**
	 * Switches to edit mode and takes the comments from the settlement. The account is cleared
	 * because updateViews reloads it from the settlement.
	 */
	public void setSettlement(DocumentRecord2 value) {
		if (settlement == value) return;
		settlement = value;
		account = null;
		comments = value != null ? value.description : null;
		
		if (getView() != null) {
			updateViews();
		}
	}

	@Override
	public void onItemClick2(DialogFragment receiver, AdapterView<?> parent, View view, int position, long id) {
		
	}
}
