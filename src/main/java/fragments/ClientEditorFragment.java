/*
 * Shows a form for creating or editing a client record, validates it, and saves it on a background
 * task. onCreate reads the profile settings, the record named by the "esale:ID" argument, and that
 * record's payer and buyer. onCreateView fills the lists and suggestions from existing client
 * data, then copies the record into the fields or fills defaults for a new client. Payer and buyer
 * come back from a separate picker activity and are kept across recreation in saved state. A tax
 * number can be checked through the VIES loader, whose result dialog can copy the name and address
 * into the form. saveClient checks the input in a fixed order, copies the fields into the record
 * and starts SaveClientTask, which stores it, returns the row id to the host activity and closes
 * it.
 */
package fragments;

import activities.FragmentHostActivity;

import app.adapter.FilterableArrayAdapter;
import app.adapter.LocaleAdapter;
import app.adapter.NamedItemAdapter;
import app.adapter.PriceAdapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.BackupManager;

import com.mayer.esale3.R;

import content.FragmentAsyncTask;
import content.IntentFactory;
import content.PreferencesStore;
import content.ProfileSettings;
import content.VatLookupLoader;
import content.VatLookupLoader.VatLookupResult;

import data.AppDatabase;
import data.ClientRecord;
import data.PaymentType;
import data.PriceLevel;
import data.VatNumber;

import app.dialog.DialogListener;
import app.dialog.MessageDialog;
import app.dialog.ProgressDialog;

import net.NetworkUtils;

import app.text.CharRemover;
import app.text.DecimalPrecisionFilter;
import app.text.DecimalSeparatorTransformation;
import app.text.RangeWatcher;

import app.selection.ViewUtils;

import app.util2.Analytics;
import app.util2.AppLog;
import app.util2.TextConverter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The fragment is its own click, long-click, spinner, dialog and loader listener, so each callback
 * below switches on a view id or dialog tag to tell its sources apart.
 */
public final class ClientEditorFragment extends android.support.v4.app.Fragment implements OnClickListener, OnLongClickListener,
	OnItemSelectedListener, DialogListener, android.support.v4.app.LoaderManager.LoaderCallbacks<VatLookupResult>
{

	/**
	 * Runs persistClient off the main thread and keeps a progress dialog, tagged
	 * "dialog:progress", on screen from onPreExecute until the task finishes or is cancelled.
	 */
	private final class SaveClientTask extends FragmentAsyncTask<Void, Void, Long>
	{

		private ClientRecord client;

		/**
		 * True when an existing record is being edited. Here it only picks the log message in
		 * persistClient.
		 */
		private boolean isUpdate;

		public SaveClientTask(ClientRecord client, boolean isUpdate)
		{
			super(ClientEditorFragment.this);

			this.client = client;
			this.isUpdate = isUpdate;
		}

		@Override
		protected Long doInBackground(Void... nothing)
		{
			// This runs on the background thread. persistClient uses only the database, settings
			// and context, not the views.
			long rowid = persistClient(client, isUpdate);

			sleepUntil(800L);

			return rowid;
		}

		@Override
		protected void onPostExecute(final Long rowid)
		{
			super.onPostExecute(rowid);

			// The dialog is looked up by tag rather than held in a field, so one recreated by the
			// fragment manager after a rotation is still found and dismissed.
			ProgressDialog progress = (ProgressDialog) ClientEditorFragment.this.getChildFragmentManager().findFragmentByTag("dialog:progress");

			if (progress != null)
			{
				progress.dismiss();
			}

			Intent data = new Intent();
			// The caller receives the saved row id under this extra, matching the key read back
			// from pickers in onActivityResult.
			data.putExtra("com.mayer.esale3.b2b.extra.ROWID", (long) rowid);

			// Setting RESULT_OK and finishing means the editor stays open only until a save
			// succeeds.
			Activity activity = ClientEditorFragment.this.getActivity();
			activity.setResult(Activity.RESULT_OK, data);
			activity.finish();
		}

		@Override
		protected void onCancelled()
		{
			super.onCancelled();

			// On cancel only the dialog goes away. No result is set and the activity stays open,
			// so the user can try again.
			ProgressDialog progress = (ProgressDialog) ClientEditorFragment.this.getChildFragmentManager().findFragmentByTag("dialog:progress");

			if (progress != null)
			{
				progress.dismiss();
			}
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			// The "dialog:progress" tag is the key onDialogCreated uses to give this dialog its
			// title and message.
			ProgressDialog progress = new ProgressDialog();
			progress.show(ClientEditorFragment.this.getChildFragmentManager(), "dialog:progress");
		}
	}

	/**
	 * Shared database instance, opened in onCreate before any query in this class runs.
	 */
	private AppDatabase database;
	/**
	 * Profile settings supply the validation flags, access mask, payment types and limit cap.
	 * appSettings supplies the locale and the auto-backup switch.
	 */
	private ProfileSettings settings;
	private PreferencesStore appSettings;
	/**
	 * Null while a new client is being created. onCreate sets it from the arguments, and
	 * saveClient replaces null with a fresh record before saving.
	 */
	private ClientRecord client;
	/**
	 * Partner records chosen for payer and buyer. They are stored in the "esale:payer" and
	 * "esale:buyer" saved-state keys so a rotation keeps the user's picks.
	 */
	private ClientRecord payer;
	private ClientRecord buyer;
	private SaveClientTask saveTask;

	/**
	 * Read from isInstantCashPayment. When true, payment type G locks the payment term at zero,
	 * the same as B and Z in onItemSelected.
	 */
	private boolean hasPriceTypes;
	/**
	 * When set, saveClient refuses a null route or group selection, and onCreateView marks the
	 * label with an asterisk.
	 */
	private boolean hasTraces;
	private boolean hasGroups;
	/**
	 * Enables the tax number format and duplicate checks in saveClient. Both run only when the
	 * field is not empty.
	 */
	private boolean tinRequired;
	private int tinCheckMode;

	/**
	 * Inflated layout root, used as the anchor for every snackbar.
	 */
	private View rootView;
	private TextView idLabel;
	private TextView name1Label;
	private TextView groupLabel;
	private TextView traceLabel;
	private TextView payerLabel;
	private TextView buyerLabel;
	private EditText idInput;
	private EditText tinInput;
	private EditText name1Input;
	private EditText name2Input;
	private EditText addressInput;
	private EditText streetNumberInput;
	private EditText apartmentNumberInput;
	private EditText zipCodeInput;
	private EditText phoneInput;
	private EditText emailInput;
	private EditText webpageInput;
	private EditText paymentTermInput;
	private EditText limitInput;
	private EditText discountInput;
	private EditText extra1Input;
	private EditText extra2Input;
	private EditText extra3Input;
	private EditText commentsInput;
	private AutoCompleteTextView cityInput;
	private AutoCompleteTextView provinceInput;
	private AutoCompleteTextView districtInput;
	private AutoCompleteTextView subdistrictInput;
	private AutoCompleteTextView postOfficeBoxInput;
	private Spinner countrySpinner;
	private Spinner groupSpinner;
	private Spinner traceSpinner;
	private Spinner priceTypeSpinner;
	private Spinner paymentTypeSpinner;

	@Override
	public void onActivityCreated(final Bundle savedState)
	{
		super.onActivityCreated(savedState);

		android.support.v4.app.LoaderManager lm = getLoaderManager();
		android.support.v4.content.Loader<VatLookupResult> loader = lm.getLoader(0);

		if (loader != null)
		{
			// Reattach to a VIES lookup that is still running.
			lm.initLoader(0, null, this);
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		// Request codes 1 and 2 come from the payer and buyer picker launches in onClick. A
		// cancelled pick leaves the current choice unchanged.
		switch (requestCode)
		{
			case 1:

				if (resultCode != Activity.RESULT_OK)
				{
					break;
				}

				// The picker returns the chosen row id under the same ROWID extra this fragment
				// hands back to its own caller.
				long rowid1 = data.getLongExtra("com.mayer.esale3.b2b.extra.ROWID", -1L);
				payer = database.getClientByRowId(rowid1);
				payerLabel.setText(payer.text);
				break;

			case 2:

				if (resultCode != Activity.RESULT_OK)
				{
					break;
				}

				long rowid2 = data.getLongExtra("com.mayer.esale3.b2b.extra.ROWID", -1L);
				buyer = database.getClientByRowId(rowid2);
				buyerLabel.setText(buyer.text);
				break;

			default:

				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	@Override
	public void onCreate(final Bundle savedState)
	{
		super.onCreate(savedState);

		setHasOptionsMenu(true);

		database = AppDatabase.getInstance();
		database.openDefault(getContext());

		settings = new ProfileSettings(getContext());
		appSettings = new PreferencesStore(getContext());

		// These flags are read once per fragment creation, so a settings change takes effect the
		// next time the editor is built.
		hasTraces = settings.isRequireClientTrace();
		hasGroups = settings.isRequireClientGroup();
		tinRequired = settings.isTaxNumberVerification();
		tinCheckMode = settings.getTaxNumberControl();
		hasPriceTypes = settings.isInstantCashPayment();

		// Saved payer and buyer take precedence. The savedState == null guards below keep the
		// stored record from overwriting picks made before a rotation.
		if (savedState != null)
		{
			payer = savedState.getParcelable("esale:payer");
			buyer = savedState.getParcelable("esale:buyer");
		}

		Bundle args = getArguments();

		if (args != null)
		{
			// A missing argument or -1 leaves client null, which every later step treats as
			// creating a new client.
			long rowid = args.getLong("esale:ID", -1L);

			if (rowid != -1L)
			{
				client = database.getClientByRowId(rowid);
			}
		}

		if (client != null)
		{
			// A payer or buyer code equal to the client's own code counts as no separate partner,
			// so nothing is loaded and the label stays empty.
			if (savedState == null && client.idPayer != null && !client.idPayer.equals(client.code))
			{
				payer = database.getClient(client.idPayer);
			}

			if (savedState == null && client.idBuyer != null && !client.idBuyer.equals(client.code))
			{
				buyer = database.getClient(client.idBuyer);
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.client_editor_menu, menu);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedState)
	{
		View v = inflater.inflate(R.layout.fragment_client_editor, container, false);
		rootView = v;

		TextView idLabel = (TextView) v.findViewById(R.id.txtIdLabel);
		this.idLabel = idLabel;
		idInput = (EditText) v.findViewById(R.id.txtId);
		tinInput = (EditText) v.findViewById(R.id.txtTin);
		name1Label = (TextView) v.findViewById(R.id.txtName1Label);
		name1Input = (EditText) v.findViewById(R.id.txtName1);
		name2Input = (EditText) v.findViewById(R.id.txtName2);
		payerLabel = (TextView) v.findViewById(R.id.cmbPayer);
		buyerLabel = (TextView) v.findViewById(R.id.cmbBuyer);
		addressInput = (EditText) v.findViewById(R.id.txtAddress);
		streetNumberInput = (EditText) v.findViewById(R.id.txtStreetNumber);
		apartmentNumberInput = (EditText) v.findViewById(R.id.txtApartmentNumber);
		zipCodeInput = (EditText) v.findViewById(R.id.txtZipCode);
		cityInput = (AutoCompleteTextView) v.findViewById(R.id.txtCity);
		provinceInput = (AutoCompleteTextView) v.findViewById(R.id.txtProvince);
		districtInput = (AutoCompleteTextView) v.findViewById(R.id.txtDistrict);
		subdistrictInput = (AutoCompleteTextView) v.findViewById(R.id.txtSubdistrict);
		postOfficeBoxInput = (AutoCompleteTextView) v.findViewById(R.id.txtPostOfficeBox);
		countrySpinner = (Spinner) v.findViewById(R.id.cmbCountry);
		phoneInput = (EditText) v.findViewById(R.id.txtPhone);
		emailInput = (EditText) v.findViewById(R.id.txtEmail);
		webpageInput = (EditText) v.findViewById(R.id.txtWebpage);
		groupLabel = (TextView) v.findViewById(R.id.txtGroupLabel);
		groupSpinner = (Spinner) v.findViewById(R.id.cmbGroup);
		traceLabel = (TextView) v.findViewById(R.id.txtTraceLabel);
		traceSpinner = (Spinner) v.findViewById(R.id.cmbTrace);
		priceTypeSpinner = (Spinner) v.findViewById(R.id.cmbPriceType);
		paymentTypeSpinner = (Spinner) v.findViewById(R.id.cmbPaymentType);
		paymentTermInput = (EditText) v.findViewById(R.id.txtPaymentTerm);
		limitInput = (EditText) v.findViewById(R.id.txtLimit);
		discountInput = (EditText) v.findViewById(R.id.txtDiscount);
		extra1Input = (EditText) v.findViewById(R.id.txtExtra1);
		extra2Input = (EditText) v.findViewById(R.id.txtExtra2);
		extra3Input = (EditText) v.findViewById(R.id.txtExtra3);
		commentsInput = (EditText) v.findViewById(R.id.txtComments);

		// Distinct values already stored in the "klienci" columns feed the autocomplete
		// suggestions and the group and route spinners.
		ArrayList<String> cities = database.getDistinctValues("klienci", "miejscowosc", null, true);
		ArrayList<String> provinces = database.getDistinctValues("klienci", "wojewodztwo", null, true);
		ArrayList<String> districts = database.getDistinctValues("klienci", "powiat", null, true);
		ArrayList<String> subdistricts = database.getDistinctValues("klienci", "gmina", null, true);
		ArrayList<String> postOffices = database.getDistinctValues("klienci", "poczta", null, true);
		ArrayList<String> groups = database.getDistinctValues("klienci", "grupa", null, true);
		ArrayList<String> traces = database.getDistinctValues("klienci", "trasa", null, true);
		ArrayList<PriceLevel> priceLevels = database.getPriceLevels();
		ArrayList<PaymentType> paymentTypes = settings.getPaymentTypes();

		// Null is put at index 0 as the "none" entry, only when it is not already present, so it
		// is never listed twice. With hasGroups or hasTraces set, saveClient rejects that entry.
		if (!groups.contains(null))
		{
			groups.add(0, null);
		}

		if (!traces.contains(null))
		{
			traces.add(0, null);
		}

		NamedItemAdapter paymentTypeAdapter = new NamedItemAdapter(paymentTypes);
		paymentTypeAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

		PriceAdapter priceAdapter = new PriceAdapter(R.layout.spinner_item, priceLevels);
		priceAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

		// Countries come from the vies_locales array resource and are sorted for display. The
		// spinner items are Locale objects, which saveClient and validateTin cast back.
		LocaleAdapter countryAdapter = LocaleAdapter.fromStringArray(getContext(), R.layout.spinner_item, R.array.vies_locales);
		countryAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		countryAdapter.setDisplayMode(2);
		countryAdapter.sort();

		FilterableArrayAdapter<String> traceAdapter = new FilterableArrayAdapter<>(R.layout.spinner_item, traces);
		traceAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

		FilterableArrayAdapter<String> groupAdapter = new FilterableArrayAdapter<>(R.layout.spinner_item, groups);
		groupAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

		// The ID is editable only for a new client, and only when settings allow it. This matches
		// saveClient, which checks ID uniqueness for new clients only.
		ViewUtils.setEditableEnabled(idInput, client == null && settings.isEditableId());
		phoneInput.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		cityInput.setAdapter(new FilterableArrayAdapter<>(R.layout.listitem_single, cities));
		provinceInput.setAdapter(new FilterableArrayAdapter<>(R.layout.listitem_single, provinces));
		districtInput.setAdapter(new FilterableArrayAdapter<>(R.layout.listitem_single, districts));
		subdistrictInput.setAdapter(new FilterableArrayAdapter<>(R.layout.listitem_single, subdistricts));
		postOfficeBoxInput.setAdapter(new FilterableArrayAdapter<>(R.layout.listitem_single, postOffices));
		countrySpinner.setAdapter(countryAdapter);
		groupSpinner.setAdapter(groupAdapter);
		traceSpinner.setAdapter(traceAdapter);
		priceTypeSpinner.setAdapter(priceAdapter);
		paymentTypeSpinner.setAdapter(paymentTypeAdapter);

		// Payment term is bounded by a watcher built with a maximum of 999.
		paymentTermInput.addTextChangedListener(new RangeWatcher(999.0));

		DecimalSeparatorTransformation toFormattedDecimal =
			new DecimalSeparatorTransformation(appSettings.getLocale());

		// A negative cap from settings means no cap. For example, -1 becomes POSITIVE_INFINITY, so
		// the watcher never limits the value.
		double maxLimit = settings.getMaxLimit();

		if (maxLimit < 0)
		{
			maxLimit = Double.POSITIVE_INFINITY;
		}

		limitInput.addTextChangedListener(new RangeWatcher(maxLimit));
		// Limit and discount share the two-decimal filter and one separator transformation built
		// from the app locale.
		ViewUtils.addFilter(limitInput, DecimalPrecisionFilter.TWO_DECIMALS);
		limitInput.setTransformationMethod(toFormattedDecimal);

		// Discount is bounded by a watcher built with a maximum of 95.
		discountInput.addTextChangedListener(new RangeWatcher(95.0));
		ViewUtils.addFilter(discountInput, DecimalPrecisionFilter.TWO_DECIMALS);
		discountInput.setTransformationMethod(toFormattedDecimal);

		// Access restrictions apply only to an existing record with a non-null tag. New and
		// untagged clients stay fully editable.
		if (client != null && client.tag != null)
		{
			int accessMode = settings.getClientAccessType();
			setFieldsEnabled(accessMode);
		}

		// Asterisks mark ID and name as mandatory, matching the first two checks in saveClient.
		ViewUtils.appendText(idLabel, " *");
		ViewUtils.appendText(name1Label, " *");

		if (hasGroups)
		{
			ViewUtils.appendText(groupLabel, " *");
		}

		if (hasTraces)
		{
			ViewUtils.appendText(traceLabel, " *");
		}

		// Fields are filled only on first creation. After recreation the views restore their own
		// state, and refilling them would discard the user's edits.
		if (savedState == null)
		{
			if (client != null)
			{
				idInput.setText(client.code);
				tinInput.setText(client.nip);
				name1Input.setText(client.text);
				name2Input.setText(client.note);
				addressInput.setText(client.address.street);
				streetNumberInput.setText(client.address.houseNumber);
				apartmentNumberInput.setText(client.address.apartmentNumber);
				cityInput.setText(client.address.city);
				zipCodeInput.setText(client.address.postalCode);
				provinceInput.setText(client.address.email);
				districtInput.setText(client.address.phone);
				subdistrictInput.setText(client.address.fax);
				postOfficeBoxInput.setText(client.address.website);
				phoneInput.setText(client.phone);
				emailInput.setText(client.email);
				webpageInput.setText(client.link);
				// A null group or route matches the "none" entry at index 0.
				groupSpinner.setSelection(groups.indexOf(client.group));
				traceSpinner.setSelection(traces.indexOf(client.route));

				// The price level is matched by its value, not its position. The first spinner
				// entry with an equal priceLevel is selected.
				for (int priceIndex = 0; priceIndex < priceLevels.size(); priceIndex++)
				{
					if (client.priceNumber == priceLevels.get(priceIndex).priceLevel)
					{
						priceTypeSpinner.setSelection(priceIndex);
						break;
					}
				}

				paymentTypeSpinner.setSelection(paymentTypes.indexOf(client.paymentType));
				paymentTermInput.setText(String.valueOf(client.paymentDays));
				// A negative debt limit means none and leaves the field empty. A limit is shown as
				// a plain string so large values avoid exponent notation: 1.0E7 is shown as
				// 10000000.
				limitInput.setText(client.debtLimit >= 0.0 ? BigDecimal.valueOf(client.debtLimit).toPlainString() : null);
				discountInput.setText(String.valueOf(client.discount));
				extra1Input.setText(client.info1);
				extra2Input.setText(client.info2);
				extra3Input.setText(client.info3);
				commentsInput.setText(client.remarks);
				countrySpinner.setSelection(countryAdapter.indexOfCountry(client.address.countryCode));
			}
			else
			{
				// The new code is the akwid value from "konfig" (empty when null), followed by the
				// local time as yyyyMMddHHmmss with its first two characters cut. That gives a
				// twelve-digit suffix from the two-digit year through the seconds.
				String accountNumber = database.queryString(
					"SELECT ifnull(akwid, '') || substr(strftime('%Y%m%d%H%M%S', 'now', 'localtime'), 3) FROM konfig"
				);

				// Initialize defaults.
				idInput.setText(accountNumber);

				// A new client defaults to the first price level whose value is zero or more.
				for (int i = 0; i < priceLevels.size(); i++)
				{
					if (priceLevels.get(i).priceLevel >= 0)
					{
						priceTypeSpinner.setSelection(i);
						break;
					}
				}

				// A new client's country defaults to the device locale's country.
				countrySpinner.setSelection(countryAdapter.indexOfCountry(Locale.getDefault().getCountry()));
			}

			// Index 0 of the route list is the null "no route" entry added above, so picking index
			// 1 preselects the first real route. This runs only for new clients, so an edited
			// client keeps the route chosen a few lines up.
			if (client == null && traceSpinner.getCount() > 1)
			{
				traceSpinner.setSelection(1);
			}
		}

		// These run outside the first-creation block because payer and buyer are available either
		// from saved state or from the record, and the labels must be refilled in both cases.
		if (payer != null)
		{
			payerLabel.setText(payer.text);
		}

		if (buyer != null)
		{
			buyerLabel.setText(buyer.text);
		}

		return v;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		// Listeners added in onViewStateRestored are removed here so the discarded views hold no
		// reference back to this fragment.
		payerLabel.setOnLongClickListener(null);
		payerLabel.setOnClickListener(null);
		payerLabel = null;

		buyerLabel.setOnLongClickListener(null);
		buyerLabel.setOnClickListener(null);
		buyerLabel = null;

		paymentTypeSpinner.setOnItemSelectedListener(null);
		paymentTypeSpinner = null;

		idInput = null;
		tinInput = null;
		name1Input = null;
		name2Input = null;
		addressInput = null;
		streetNumberInput = null;
		apartmentNumberInput = null;
		cityInput = null;
		zipCodeInput = null;
		provinceInput = null;
		districtInput = null;
		subdistrictInput = null;
		postOfficeBoxInput = null;
		countrySpinner = null;
		phoneInput = null;
		emailInput = null;
		webpageInput = null;
		groupSpinner = null;
		traceSpinner = null;
		priceTypeSpinner = null;
		paymentTermInput = null;
		limitInput = null;
		discountInput = null;
		extra1Input = null;
		extra2Input = null;
		extra3Input = null;
		commentsInput = null;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.menu_item_save:
			{
				saveClient(true);
				return true;
			}

			case R.id.menu_item_validate_tin:
			{
				validateTin();
				return true;
			}

			default:
			{
				return super.onOptionsItemSelected(item);
			}
		}
	}

    @Override
    public android.support.v4.content.Loader<VatLookupResult> onCreateLoader(final int childId, final Bundle args)
	{
        // Null args happen when onActivityCreated reattaches with initLoader. initLoader reuses an
        // existing loader, so the number from the original request still applies.
        VatNumber vatNumber;

        if (args != null)
		{
            vatNumber = args.getParcelable("tax-number");
        }
		else
		{
            vatNumber = null;
        }

        return new VatLookupLoader(getContext(), vatNumber);
    }

    @Override
    public void onLoadFinished(final android.support.v4.content.Loader<VatLookupResult> loader, final VatLookupResult result)
	{
        // The method acts only while the request dialog is showing. A result redelivered on
        // reattach after that dialog was dismissed is ignored, so the result dialog is not shown
        // twice.
        ProgressDialog progress = (ProgressDialog) getChildFragmentManager().findFragmentByTag("dialog:viesRequest");

		if (progress == null)
		{
			return;
		}

		// The load can finish after state has been saved, which a plain dismiss does not allow.
		progress.dismissAllowingStateLoss();

        // The whole parcelled result goes into the dialog arguments, so the Save button can fill
        // fields later. Name and address go in as strings for onDialogCreated to build the
        // message.
        if (result != null && result.isFound())
		{
			Bundle args = new Bundle(3);
			args.putParcelable("result", result);
			args.putString("name", result.getName());
			args.putString("address", result.getAddressText());

			MessageDialog dialog = new MessageDialog();
			dialog.setArguments(args);
			dialog.show(getChildFragmentManager(), "dialog:viesResult");
        }
		else
		{
            Snackbar.make(rootView, R.string.toast_tax_number_not_found, Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public void onLoaderReset(final android.support.v4.content.Loader<VatLookupResult> loader)
	{
		// Ignoring.
	}

    @Override
    public void onPrepareOptionsMenu(final Menu menu)
	{
        // Checking the tax number is offered only when the field holds some text, evaluated each
        // time the menu is prepared.
        menu.findItem(R.id.menu_item_validate_tin).setEnabled(!TextUtils.isEmpty(tinInput.getText()));
    }

    @Override
    public void onSaveInstanceState(final Bundle savedState)
	{
        super.onSaveInstanceState(savedState);

        savedState.putParcelable("esale:payer", payer);
        savedState.putParcelable("esale:buyer", buyer);
    }

	@Override
	public void onViewStateRestored(final Bundle savedState)
	{
		super.onViewStateRestored(savedState);

		// One shared CharRemover strips tabs, carriage returns and line feeds from thirteen
		// fields, so pasted multi-line text stays on one line.
		CharRemover controlCharRemover = new CharRemover("\t\r\n");
		idInput.addTextChangedListener(controlCharRemover);
		tinInput.addTextChangedListener(controlCharRemover);
		name1Input.addTextChangedListener(controlCharRemover);
		name2Input.addTextChangedListener(controlCharRemover);
		addressInput.addTextChangedListener(controlCharRemover);
		cityInput.addTextChangedListener(controlCharRemover);
		zipCodeInput.addTextChangedListener(controlCharRemover);
		phoneInput.addTextChangedListener(controlCharRemover);
		emailInput.addTextChangedListener(controlCharRemover);
		extra1Input.addTextChangedListener(controlCharRemover);
		extra2Input.addTextChangedListener(controlCharRemover);
		extra3Input.addTextChangedListener(controlCharRemover);
		commentsInput.addTextChangedListener(controlCharRemover);

		// These listeners are added here and cleared in onDestroyView, so every view instance gets
		// them exactly once.
		payerLabel.setOnClickListener(this);
		payerLabel.setOnLongClickListener(this);

		buyerLabel.setOnClickListener(this);
		buyerLabel.setOnLongClickListener(this);

		paymentTypeSpinner.setOnItemSelectedListener(this);
	}

	@Override
	public void onDialogCreated(final android.support.v4.app.DialogFragment dialog)
	{
		Bundle args;

		// Each dialog tag this fragment uses gets its title, text and buttons here. The show calls
		// elsewhere only create and tag the dialogs.
		switch (dialog.getTag())
		{
			case "dialog:viesResult":

				args = dialog.getArguments();

				String name = args.getString("name");
				String address = args.getString("address");

				MessageDialog d1 = (MessageDialog) dialog;
				d1.setTitleRes(R.string.title_vies_info);
				// The message puts the registered name and the address apart, separated by a blank
				// line.
				d1.setMessage(name + "\r\n\r\n" + address);
				d1.setDefaultButton(Dialog.BUTTON_POSITIVE);
				d1.setPositiveText(R.string.button_ok);
				d1.setNeutralText(R.string.button_save);
				d1.setCancelOnTouchOutside(true);
				d1.setListener(this);
				break;

			case "dialog:duplicateTin":

				MessageDialog d2 = (MessageDialog) dialog;
				d2.setTitleRes(R.string.title_question);
				d2.setMessage(R.string.message_client_tin_duplicate);
				// No is the default answer, so a quick confirm does not save a duplicate tax
				// number.
				d2.setDefaultButton(Dialog.BUTTON_NEGATIVE);
				d2.setPositiveText(R.string.button_yes);
				d2.setNegativeText(R.string.button_no);
				d2.setCancelOnTouchOutside(true);
				d2.setListener(this);
				break;

			case "dialog:progress":

				ProgressDialog d3 = (ProgressDialog) dialog;
				d3.setTitleRes(R.string.title_data_store);
				d3.setMessage(R.string.message_data_store);
				d3.setStyle(0);
				break;

			case "dialog:viesRequest":

				ProgressDialog d4 = (ProgressDialog) dialog;
				d4.setTitleRes(R.string.title_vies_check);
				d4.setMessage(R.string.message_vies_check);
				d4.setStyle(0);
				break;
		}
	}

	@Override
	public void onButtonClick(final android.support.v4.app.DialogFragment dialog, final int button)
	{
		Bundle args;

		switch (dialog.getTag())
		{
			case "dialog:viesResult":

				// Only the neutral Save button copies data into the form. Any other button just
				// closes the dialog.
				if (button != DialogInterface.BUTTON_NEUTRAL)
				{
					dialog.dismiss();
					break;
				}

				dialog.dismiss();

				args = dialog.getArguments();
				VatLookupResult result = args.getParcelable("result");

				if (result != null)
				{
					// The first name line goes into name1. The second goes into name2, or name2 is
					// cleared if there is none. Any further lines are dropped.
					String[] names = result.getNameLines();
					Address address = result.getAddress();

					if (names != null && names.length > 0)
					{
						name1Input.setText(names[0]);
						name2Input.setText(names.length > 1 ? names[1] : null);
					}

					if (address != null)
					{
						// The street field joins thoroughfare and number with a space, so "Main"
						// and "5" become "Main 5".
						String street = address.getThoroughfare() + " " + address.getSubThoroughfare();
						addressInput.setText(street);
						cityInput.setText(address.getLocality());
						zipCodeInput.setText(address.getPostalCode());
					}
					else
					{
						// Without a structured address, the full address text goes into the street
						// field and city and postal code are cleared, so old values do not mix
						// with the new address.
						addressInput.setText(result.getAddressText());
						cityInput.setText(null);
						zipCodeInput.setText(null);
					}
				}

				break;

			case "dialog:duplicateTin":

				if (button != DialogInterface.BUTTON_POSITIVE)
				{
					dialog.dismiss();
					break;
				}

				dialog.dismiss();
				// Yes saves again with checkTaxNumber false. That skips both the format parse and
				// the duplicate lookup, while the ID, name, group and route checks run again.
				saveClient(false);
				break;
		}
	}

	@Override
	public void onClick(final View item)
	{
		Bundle args;
		Intent intent;

		switch (item.getId())
		{
			case R.id.cmbPayer:

				// The picker is limited to role mask 4 and cannot create partners. The current
				// payer's timestamp is passed under "esale:ID" to preselect it.
				args = new Bundle(4);
				args.putInt("esale:ROLE_MASK", 4);
				args.putBoolean("esale:ALLOW_CREATE", false);

				if (payer != null)
				{
					args.putLong("esale:ID", payer.timestamp);
				}

				intent = new Intent(getContext(), FragmentHostActivity.class);
				intent.putExtra("com.mayer.esale3.b2b.extra.FRAGMENT_NAME", PartnerPickerFragment.class.getName())
					.putExtra("com.mayer.esale3.b2b.extra.TITLE", R.string.title_select_payer)
					.putExtra("com.mayer.esale3.b2b.extra.FRAGMENT_TAG", "fragment:client-picker")
					.putExtra("com.mayer.esale3.b2b.extra.FRAGMENT_ARGS", args);
				// Request code 1 sends the picked row to the payer case of onActivityResult.
				startActivityForResult(intent, 1);
				break;

			case R.id.cmbBuyer:

				args = new Bundle(4);
				// Role mask 8 limits this picker to buyers, otherwise the same as the payer launch
				// above.
				args.putInt("esale:ROLE_MASK", 8);
				args.putBoolean("esale:ALLOW_CREATE", false);

				if (buyer != null)
				{
					args.putLong("esale:ID", buyer.timestamp);
				}

				intent = new Intent(getContext(), FragmentHostActivity.class);
				intent.putExtra("com.mayer.esale3.b2b.extra.FRAGMENT_NAME", PartnerPickerFragment.class.getName())
					.putExtra("com.mayer.esale3.b2b.extra.TITLE", R.string.title_select_buyer)
					.putExtra("com.mayer.esale3.b2b.extra.FRAGMENT_TAG", "fragment:client-picker")
					.putExtra("com.mayer.esale3.b2b.extra.FRAGMENT_ARGS", args);
				startActivityForResult(intent, 2);
				break;
		}
	}

	@Override
	public boolean onLongClick(final View item)
	{
		// A long press clears the chosen partner. saveClient then stores a null payer or buyer
		// code.
		switch (item.getId())
		{
			case R.id.cmbPayer:
				payerLabel.setText(null);
				payer = null;
				return true;
			case R.id.cmbBuyer:
				buyerLabel.setText(null);
				buyer = null;
				return true;
			default:
				return false;
		}
	}

	@Override
	public void onItemClick2(final android.support.v4.app.DialogFragment dialog,
		final AdapterView<?> container, final View item, final int position, final long id)
	{
		// Ignoring.
	}

	@Override
	public void onItemSelected(final AdapterView<?> spinner,
		final View item, final int position, final long itemId)
	{
		switch (spinner.getId())
		{
			case R.id.cmbPaymentType:

				PaymentType pt = (PaymentType) spinner.getSelectedItem();

				if (pt == null)
				{
					break;
				}

				// The term is editable for a new or untagged client, or when access bit 0x20 is
				// set. setFieldsEnabled uses that same bit for the payment fields.
				boolean enabled = client == null || client.tag == null ||
					(settings.getClientAccessType() & 0x20) != 0;

				// Example: with hasPriceTypes false, G keeps the term editable. With it true, G
				// falls into the B and Z branch, which sets the term to "0" and locks it.
				switch (pt)
				{
					case G:

						if (!hasPriceTypes)
						{
							paymentTermInput.setEnabled(enabled);
							paymentTermInput.setFocusableInTouchMode(enabled);
							break;
						}

						// Falls through.
					case B:
						// Falls through.
					case Z:
						paymentTermInput.setText("0");
						paymentTermInput.setEnabled(false);
						paymentTermInput.setFocusableInTouchMode(false);
						break;
					default:
						paymentTermInput.setEnabled(enabled);
						paymentTermInput.setFocusableInTouchMode(enabled);
						break;
				}

				break;
		}
	}

	@Override
	public void onNothingSelected(final AdapterView<?> spinner)
	{
		// Ignoring.
	}

	private void saveClient(final boolean checkTaxNumber)
	{
		// Checks run in order and stop at the first failure. The failing field loses and regains
		// focus, then a snackbar explains the problem.
		if (TextUtils.isEmpty(idInput.getText()))
		{
			idInput.clearFocus();
			idInput.requestFocus();
			Snackbar.make(rootView, R.string.toast_no_id, Snackbar.LENGTH_LONG).show();
			return;
		}

		if (TextUtils.isEmpty(name1Input.getText()))
		{
			name1Input.clearFocus();
			name1Input.requestFocus();
			Snackbar.make(rootView, R.string.toast_no_name, Snackbar.LENGTH_LONG).show();
			return;
		}

		// ID uniqueness is checked only for new clients, because an existing record keeps its
		// locked ID.
		if (client == null && database.hasRows("SELECT count(*) > 0 FROM klienci WHERE id = ?", idInput.getText()))
		{
			idInput.clearFocus();
			idInput.requestFocus();
			Snackbar.make(rootView, R.string.toast_id_invalid, Snackbar.LENGTH_LONG).show();
			return;
		}

		if (checkTaxNumber && tinRequired && !TextUtils.isEmpty(tinInput.getText()))
		{
			// The tax number is parsed against the selected country. A null result means the
			// format does not fit that country.
			Locale countryLocale = (Locale) countrySpinner.getSelectedItem();
			VatNumber tin = VatNumber.parseWithLocale(tinInput.getText(), countryLocale);

			if (tin == null)
			{
				tinInput.clearFocus();
				tinInput.requestFocus();
				Snackbar.make(rootView, R.string.toast_tax_number_invalid, Snackbar.LENGTH_LONG).show();
				return;
			}

			// Duplicate tax numbers are looked up for new clients only, ignoring dashes and dots in
			// stored numbers. Mode 0 skips the check, 1 asks whether to save anyway, 2 refuses; any other
			// mode saves.
			if (client == null && tinCheckMode != 0 && database.hasRows(
				"SELECT count(*) > 0 FROM klienci WHERE replace(replace(nip, '-', ''), '.', '') = ?", tin.number))
			{
				if (tinCheckMode == 1)
				{
					MessageDialog dialog = new MessageDialog();
					dialog.show(getChildFragmentManager(), "dialog:duplicateTin");
					return;
				}
				else if (tinCheckMode == 2)
				{
					tinInput.clearFocus();
					tinInput.requestFocus();

					Snackbar.make(rootView, R.string.toast_tax_number_duplicate, Snackbar.LENGTH_LONG).show();
					return;
				}
			}
		}

		if (hasGroups && groupSpinner.getSelectedItem() == null)
		{
			groupSpinner.clearFocus();
			groupSpinner.requestFocus();
			Snackbar.make(rootView, R.string.toast_no_selection_group, Snackbar.LENGTH_LONG).show();
			return;
		}

		if (hasTraces && traceSpinner.getSelectedItem() == null)
		{
			traceSpinner.clearFocus();
			traceSpinner.requestFocus();
			Snackbar.make(rootView, R.string.toast_no_selection_trace, Snackbar.LENGTH_LONG).show();
			return;
		}

		// Creating the record here ties it to the fragment field, so the task receives the same
		// object the form describes.
		boolean isNewClient = false;

		if (client == null)
		{
			client = new ClientRecord();
			isNewClient = true;
		}

		// Empty fields are stored as null through getTextOrNull, not as empty strings.
		client.code = ViewUtils.getTextOrNull(idInput);
		client.nip = ViewUtils.getTextOrNull(tinInput);
		client.text = ViewUtils.getTextOrNull(name1Input);
		client.note = ViewUtils.getTextOrNull(name2Input);
		client.idPayer = payer == null ? null : payer.code;
		client.idBuyer = buyer == null ? null : buyer.code;
		client.address.street = ViewUtils.getTextOrNull(addressInput);
		client.address.houseNumber = ViewUtils.getTextOrNull(streetNumberInput);
		client.address.apartmentNumber = ViewUtils.getTextOrNull(apartmentNumberInput);
		client.address.city = ViewUtils.getTextOrNull(cityInput);
		client.address.postalCode = ViewUtils.getTextOrNull(zipCodeInput);
		client.address.email = ViewUtils.getTextOrNull(provinceInput);
		client.address.phone = ViewUtils.getTextOrNull(districtInput);
		client.address.fax = ViewUtils.getTextOrNull(subdistrictInput);
		client.address.website = ViewUtils.getTextOrNull(postOfficeBoxInput);
		client.address.countryCode = ((Locale) countrySpinner.getSelectedItem()).getCountry();
		client.phone = ViewUtils.getTextOrNull(phoneInput);
		client.email = ViewUtils.getTextOrNull(emailInput);
		client.link = ViewUtils.getTextOrNull(webpageInput);
		client.group = (String) groupSpinner.getSelectedItem();
		client.route = (String) traceSpinner.getSelectedItem();
		client.priceNumber = ((PriceLevel) priceTypeSpinner.getSelectedItem()).priceLevel;
		client.paymentType = (PaymentType) paymentTypeSpinner.getSelectedItem();
		// An empty term saves 0, an empty discount saves 0, and an empty limit saves -1. That is
		// the "no limit" value onCreateView shows as an empty field.
		client.paymentDays = TextConverter.parseIntOrZero(paymentTermInput.getText());
		client.debtLimit = TextConverter.parseDoubleOr(limitInput.getText(), -1.0);
		client.discount = TextConverter.parseDoubleOrZero(discountInput.getText());
		client.info1 = ViewUtils.getTextOrNull(extra1Input);
		client.info2 = ViewUtils.getTextOrNull(extra2Input);
		client.info3 = ViewUtils.getTextOrNull(extra3Input);
		client.remarks = ViewUtils.getTextOrNull(commentsInput);
		client.isNew = true;

		// The task is held in a field so it stays reachable while running. Its update flag is the
		// inverse of isNewClient.
		saveTask = new SaveClientTask(client, !isNewClient);
		saveTask.execute();
	}

	/**
	 * Called from the save task's background thread. It stores the record, logs it, notifies
	 * change listeners and optionally starts a backup, then returns the row id.
	 */
	protected long persistClient(ClientRecord client, final boolean isUpdate)
	{
		long rowid = database.saveClient(client);

		if (!isUpdate)
		{
			AppLog.log("Client created; id = " + client.code + ", name = " + client.text);
		}
		else
		{
			AppLog.log("Client edited; id = " + client.code + ", name = " + client.text);
		}

		// Change listeners on "klienci" are told about just this one row.
		database.notifyRowsChanged("klienci", new long[]{rowid});

		if (appSettings.isAutoBackup())
		{
			BackupManager backupManager = new BackupManager(getContext());
			backupManager.backup(0);
		}

		return rowid;
	}

	private void validateTin()
	{
		Analytics.getInstance().logEvent("client_vies_check", null);

		Locale countryLocale = (Locale) countrySpinner.getSelectedItem();
		VatNumber vatNumber = VatNumber.parseWithLocale(tinInput.getText(), countryLocale);

		if (vatNumber == null)
		{
			Snackbar.make(rootView, R.string.toast_tax_number_invalid, Snackbar.LENGTH_LONG).show();
			return;
		}

		// Offline, a snackbar offers a Settings action to open wireless settings. The action
		// starts only if some activity can handle that intent.
		if (!NetworkUtils.isNetworkAvailable(getContext()))
		{
			Snackbar.make(rootView, R.string.toast_no_network_connection, Snackbar.LENGTH_LONG)
					.setAction(R.string.button_settings, new OnClickListener() {

						@Override
						public void onClick(final View view)
						{
							Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
							intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
							.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

							if (IntentFactory.canResolve(getContext(), intent))
							{
								startActivity(intent);
							}
						}
					}).show();

			return;
		}

		// The dialog is shown before the loader restarts, so onLoadFinished finds it and accepts
		// the result.
		ProgressDialog dialog = new ProgressDialog();
		dialog.show(getChildFragmentManager(), "dialog:viesRequest");

		Bundle args = new Bundle(1);
		args.putParcelable("tax-number", vatNumber);
		// The loader id 0 matches the one reattached in onActivityCreated after recreation.
		getLoaderManager().restartLoader(0, args, this);
	}

	// Each bit of the access mask unlocks one group of fields; a cleared bit locks it.
	private void setFieldsEnabled(final int mode)
	{
		// Example: mode 0x21 keeps only the tax number and the price and payment fields editable
		// and locks every other group.
		if ((mode & 0x01) == 0)
		{
			ViewUtils.setEditableEnabled(tinInput, false);
		}

		if ((mode & 0x02) == 0)
		{
			ViewUtils.setEditableEnabled(name1Input, false);
			ViewUtils.setEditableEnabled(name2Input, false);
		}

		if ((mode & 0x04) == 0)
		{
			ViewUtils.setEditableEnabled(payerLabel, false);
		}

		// The buyer uses bit 0x80, separate from the payer's 0x04, so the two partners can be
		// locked independently.
		if ((mode & 0x80) == 0)
		{
			ViewUtils.setEditableEnabled(buyerLabel, false);
		}

		if ((mode & 0x08) == 0)
		{
			ViewUtils.setEditableEnabled(addressInput, false);
			ViewUtils.setEditableEnabled(streetNumberInput, false);
			ViewUtils.setEditableEnabled(apartmentNumberInput, false);
			ViewUtils.setEditableEnabled(zipCodeInput, false);
			ViewUtils.setEditableEnabled(cityInput, false);
			ViewUtils.setEditableEnabled(provinceInput, false);
			ViewUtils.setEditableEnabled(districtInput, false);
			ViewUtils.setEditableEnabled(subdistrictInput, false);
			ViewUtils.setEditableEnabled(postOfficeBoxInput, false);
			countrySpinner.setEnabled(false);
		}

		if ((mode & 0x10) == 0)
		{
			groupSpinner.setEnabled(false);
			traceSpinner.setEnabled(false);
		}

		if ((mode & 0x20) == 0)
		{
			priceTypeSpinner.setEnabled(false);
			paymentTypeSpinner.setEnabled(false);
			ViewUtils.setEditableEnabled(paymentTermInput, false);
			ViewUtils.setEditableEnabled(limitInput, false);
			ViewUtils.setEditableEnabled(discountInput, false);
		}

		if ((mode & 0x40) == 0)
		{
			ViewUtils.setEditableEnabled(phoneInput, false);
			ViewUtils.setEditableEnabled(emailInput, false);
			ViewUtils.setEditableEnabled(webpageInput, false);
			ViewUtils.setEditableEnabled(extra1Input, false);
			ViewUtils.setEditableEnabled(extra2Input, false);
			ViewUtils.setEditableEnabled(extra3Input, false);
			ViewUtils.setEditableEnabled(commentsInput, false);
		}
	}
}
