/*
 * Builds and drives the header screen of a document edited inside TransactionActivity, taking the
 * shared DocumentSession with its document, settings and database in onCreate and choosing a
 * layout by document type in onCreateView. Views are filled from the document first and get
 * listeners only in onViewStateRestored. From then on, user edits reach the session through
 * setField and related setters, and session changes return through onChanged, which rewrites a
 * view only when it differs. Parties and photos go through startActivityForResult; dates, type
 * changes, merges, rediscounts and photo removal go through tagged child dialogs.
 */
package fragments;

import activities.FragmentHostActivity;
import activities.TransactionActivity;

import app.adapter.FilterableArrayAdapter;
import app.adapter.NamedItemAdapter;
import app.adapter.PriceAdapter;
import app.adapter.StyledNameAdapter;
import app.adapter.TitleAdapter;
import app.adapter.TwoLineAdapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.ArrowKeyMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.mayer.esale3.R;

import content.PreferencesStore;
import content.ProfileSettings;

import data.Address2;
import data.AppDatabase;
import data.ChangeListener;
import data.ClientRecord;
import data.CodeName;
import data.Document;
import data.DocumentRecord2;
import data.DocumentSession;
import data.DocumentType;
import data.NamedEntity;
import data.PaymentType;
import data.PriceLevel;
import data.SalesDocument;

import app.dialog.DateTimeDialog;
import app.dialog.DialogListener;
import app.dialog.ListDialog;
import app.dialog.MessageDialog;
import app.dialog.RediscountDialog;

import app.text.DecimalPrecisionFilter;
import app.text.DecimalSeparatorTransformation;
import app.text.RangeWatcher;

import app.io.FileNames;

import net.solsalio.ExchangeClient;

import app.selection.ViewUtils;

import app.util2.Analytics;
import app.util2.CalendarUtils;
import app.util2.LicenseManager;
import app.util2.NumberFormatter;
import app.util2.PhotoPicker;
import app.util2.TextConverter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** Displays and alters document header fields. */
public final class DocumentHeaderFragment extends android.support.v4.app.Fragment implements CompoundButton.OnCheckedChangeListener,
                View.OnClickListener, AdapterView.OnItemSelectedListener, DialogListener, TextWatcher, ChangeListener,
                View.OnLongClickListener, View.OnTouchListener {
  /**
   * View fields are looked up in onCreateView and may stay null, because each header layout holds
   * only some of these views. onDestroyView sets them back to null, and the null checks throughout
   * guard both cases.
   */
  private TextView      txtDocumentId;
  private TextView      txtDocumentType;
  /**
   * Assigned only for document types listed in the photo-header settings. A null value here also
   * hides the photo menu items in onCreateOptionsMenu.
   */
  private ImageView     photoView;
  private TextView      txtPrimaryEntityName;
  private TextView      txtSecondaryEntityName;
  private TextView      txtTertiaryEntityName;
  private EditText      txtDiscount;
  private EditText      txtPaymentTerm;
  private EditText      txtDeliveryTerm;
  private EditText      txtReturnTerm;
  private EditText      txtRealizationTerm;
  private EditText      txtCash;
  private EditText      txtPaymentTitle;
  private EditText      txtMileage;
  private Spinner       cmbTradeConditions;
  private Spinner       cmbCalculation;
  private Spinner       cmbPriceNumber;
  private Spinner       cmbPaymentType;
  private Spinner       cmbRealizationType;
  private Spinner       cmbDeliveryAddress;
  private Spinner       cmbVisits;
  /**
   * The four term buttons open a date picker whose chosen date is converted back into a day count
   * and written into the matching term field.
   */
  private ImageButton   bPaymentTerm;
  private ImageButton   bDeliveryTerm;
  private ImageButton   bReturnTerm;
  private ImageButton   bRealizationTerm;
  /**
   * When checked, the primary name view turns into a free-text field for an anonymous client
   * instead of opening the partner picker.
   */
  private SwitchCompat  swCustomClient;
  /**
   * Access bitmask from settings.getAccessType(). The bits tested here are 1 price level, 2
   * payment type, 4 payment term, 8 realization type, 0x10 realization term, 0x20 discount, 0x40
   * custom client switch, 0x80 trade conditions, 0x100 calculation, 0x200 payer and 0x400 buyer; a
   * clear bit disables the matching control.
   */
  private int           editFlags;
  /**
   * Mirrors the stored preference. setEntityCodesVisible keeps both in step, and describe() uses
   * it for every party name shown.
   */
  private boolean       entityCodesVisible;
  private NumberFormatter  numberFormatter;
  private ProfileSettings    settings;
  private PreferencesStore    preferences;
  private AppDatabase repository;
  /**
   * Session owned by the host activity. This fragment is registered as its observer from onCreate
   * until onDestroy and routes every user edit through it.
   */
  private DocumentSession documentController;
  /**
   * The session's document, read directly for display and also written directly in a few places:
   * the comment, the suspend flag and the exchange-client overrides in onCreateView.
   */
  private SalesDocument     document;
  /**
   * Created in onCreate with the saved state and a key built from document type and number, so a
   * restored fragment reloads the same photo.
   */
  private PhotoPicker     photoManager;

  /**
   * Copies the configured tag field of a ClientRecord party into document.comment, casting the
   * value to String. A null entity, another entity kind or an empty field name leaves the comment
   * untouched.
   */
  private void applyEntityName(final @Nullable NamedEntity entity, final String tagName, final long id) {
    // The comment is overwritten only when the id is 0, the entity is a ClientRecord and a tag
    // field is configured. onChanged passes 0L, so every party change applies it. onCreateView
    // passes the document oid instead.
    if (id == 0L && entity != null && entity instanceof ClientRecord && !TextUtils.isEmpty(tagName)) {
      final ClientRecord client = (ClientRecord)entity;
      document.comment = (String)client.getField(tagName);
    }
  }

  /**
   * Returns header layout for a given document type.
   * @param type document type enumeration value
   * @return layout's resource id
   */
  private int layoutForType(final DocumentType type) {
    // Every document type needs a layout here. A type without a case makes onCreateView throw.
    if (type == null) throw new IllegalArgumentException("Type is null");
    // Several types share one layout, for example MP, ZP and MW all use fragment_header4, so they
    // get the same set of header views and the same null-check outcomes in onCreateView.
    switch (type) {
      case MP:
      case ZP:
      case MW:
        return R.layout.fragment_header4;
      case KP:
      case KW:
        return R.layout.fragment_header5;
      case KPS:
      case KWS:
        return R.layout.fragment_header6;
      case WO:
      case WPO:
        return R.layout.fragment_header8;
      case PO:
        return R.layout.fragment_header9;
      case WIZ:
        return R.layout.fragment_header7;
      case ZA:
        return R.layout.fragment_header1;
      case FK:
      case PR:
        return R.layout.fragment_header2;
      case WG:
        return R.layout.fragment_header11;
      case DD:
      case DDZ:
        return R.layout.fragment_header3;
      case DZ:
        return R.layout.fragment_header10;
      case LI:
      case IN:
        return R.layout.fragment_header12;
      default:
        throw new IllegalArgumentException("Document type " + type + " has no defined layout");
    }
  }

  /** Displays a dialog for merging multiple documents linked by client id and type. */
  private void openDocumentMergeDialog() {
    // Nothing happens unless the fragment is resumed, and the tag lookup keeps a repeated menu tap
    // from stacking a second merge dialog.
    if (isResumed() && getChildFragmentManager().findFragmentByTag("dialog:documentMerge") == null) {
      if (document.clientId == null) {
        Snackbar.make(txtDocumentType, R.string.toast_no_selection_client, Snackbar.LENGTH_LONG).show();
        return;
      }
      // Merging is offered only to FK documents without item notes, which is the same condition
      // onPrepareOptionsMenu uses to show the menu item.
      if (document.type != DocumentType.FK) {
        Snackbar.make(txtDocumentType, R.string.toast_document_unsupported, Snackbar.LENGTH_LONG).show();
        return;
      }
      if (document.hasItemNotes()) {
        Snackbar.make(txtDocumentType, R.string.toast_promotion_exist, Snackbar.LENGTH_LONG).show();
        return;
      }

      // Only DD documents linkable to this one are offered. The list travels in the dialog
      // arguments as parcelables, so onDialogCreated can rebuild the adapter after the dialog is
      // recreated.
      ArrayList<Document> documents = repository.getLinkableDocuments(document, DocumentType.DD);
      if (documents != null && !documents.isEmpty()) {
        Bundle state = new Bundle(1);
        state.putParcelableArrayList("references", documents);

        ListDialog dialog = new ListDialog();
        dialog.setArguments(state);
        dialog.show(getChildFragmentManager(), "dialog:documentMerge");
      } else {
        Snackbar.make(txtDocumentType, R.string.toast_no_documents, Snackbar.LENGTH_LONG).show();
      }
    }
  }

  /**
   * Opens the partner picker inside FragmentHostActivity. The current buyer's timestamp is passed
   * as the "esale:ID" extra only when a buyer is set, and the chosen row comes back in
   * onActivityResult under request code 3.
   */
  private void pickBuyer() {
    if (!isResumed()) return;

    NamedEntity buyerInfo = documentController.getBuyer();
    Bundle args = new Bundle(2);
    args.putInt("esale:ROLE_MASK", 8);
    if (buyerInfo != null)
      args.putLong("esale:ID", buyerInfo.timestamp);

    Intent starter = new Intent(getContext(), FragmentHostActivity.class);
    starter.putExtra("com.mayer.esale3.b2b.extra.FRAGMENT_NAME", PartnerPickerFragment.class.getName())
           .putExtra("com.mayer.esale3.b2b.extra.TITLE", R.string.title_select_buyer)
           .putExtra("com.mayer.esale3.b2b.extra.FRAGMENT_TAG", "fragment:client-picker")
           .putExtra("com.mayer.esale3.b2b.extra.FRAGMENT_ARGS", args);
    // Request codes 1 to 4 (buyer 3, primary 1, payer 2, warehouse 4) are the cases handled in
    // onActivityResult.
    startActivityForResult(starter, 3);
  }

  private void pickPrimaryEntity() {
    if (!isResumed()) return;

    // The primary party cannot change while the document has item notes or attachments. Each case
    // shows its own snackbar and stops before the picker starts.
    if (document.hasItemNotes()) {
      Snackbar.make(txtDocumentType, R.string.toast_promotion_exist, Snackbar.LENGTH_LONG).show();
      return;
    }
    if (document.hasAttachments()) {
      Snackbar.make(txtDocumentType, R.string.toast_document_linked, Snackbar.LENGTH_LONG).show();
      return;
    }

    NamedEntity seller = documentController.getSeller();
    Bundle args = new Bundle(2);
    args.putInt("esale:ROLE_MASK", 1);
    if (seller != null)
      args.putLong("esale:ID", seller.timestamp);

    // Select appropriate title in picker's action bar
    int titleId;
    // Switches on the enum ordinal, so the chosen title depends on the declaration order of
    // DocumentType. Reordering its constants changes which types get the recipient or returner
    // title.
    switch (document.type.ordinal()) {
      case 0:
      case 1:
      case 2:
      case 4:
      case 6:
      case 15:
      case 16:
      case 18: titleId = R.string.title_select_recipient; break;
      case 5:
      case 14: titleId = R.string.title_select_returner; break;
      default:
        titleId = R.string.title_select_client;
        break;
    }

    Intent starter = new Intent(getContext(), FragmentHostActivity.class);
    starter.putExtra("com.mayer.esale3.b2b.extra.FRAGMENT_NAME", PartnerPickerFragment.class.getName())
           .putExtra("com.mayer.esale3.b2b.extra.TITLE", titleId)
           .putExtra("com.mayer.esale3.b2b.extra.FRAGMENT_TAG", "fragment:client-picker")
           .putExtra("com.mayer.esale3.b2b.extra.FRAGMENT_ARGS", args);
    startActivityForResult(starter, 1);
  }

  /**
   * The tag check stops a second picker with the same tag from opening. The tag also selects the
   * bounds: only "dialog:paymentDate" gets payment bounds, and the other three tags share the
   * realization-based ones.
   */
  private void showDateDialog(final String tag) {
    if (getChildFragmentManager().findFragmentByTag(tag) != null) return;

    final Date value;
    final Date minDate;
    final Date maxDate;

    // The payment range starts at the creation date, or at the realization date for ZA. It spans
    // getPrecision() days; with a precision of 30, the latest selectable day is 30 days after that
    // start.
    if ("dialog:paymentDate".equals(tag)) {
      value = document.getDueDate();
      minDate = document.type != DocumentType.ZA ? document.created : document.getRealizationDate();
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(minDate);
      calendar.add(Calendar.DAY_OF_MONTH, documentController.getPrecision());
      maxDate = calendar.getTime();
    } else {
      // Return, delivery and realization pickers all open on the realization date. They allow up
      // to 999 days after creation, the same ceiling the RangeWatcher puts on those term fields.
      value = document.getRealizationDate();
      minDate = document.created;
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(minDate);
      calendar.add(Calendar.DAY_OF_MONTH, 999);
      maxDate = calendar.getTime();
    }

    // Bounds travel in the arguments rather than in fields, so onDialogCreated can read them back
    // even when the dialog is recreated.
    Bundle args = new Bundle(3);
    args.putSerializable("date", value);
    args.putSerializable("minDate", minDate);
    args.putSerializable("maxDate", maxDate);

    DateTimeDialog dialog = new DateTimeDialog();
    dialog.setArguments(args);
    dialog.show(getChildFragmentManager(), tag);
  }

  /**
   * The configured types are intersected with the five convertible ones, and then the current type
   * is dropped. For example, settings [ZA, FK, PR, KP] on an FK document leave [ZA, PR] as the
   * choices.
   */
  private void showTypeChangeDialog() {
    if (isResumed() && getChildFragmentManager().findFragmentByTag("dialog:typeChange") == null) {
      ArrayList<DocumentType> types = settings.getDocumentTypes();
      types.retainAll(Arrays.asList(DocumentType.ZA, DocumentType.FK, DocumentType.PR, DocumentType.DD, DocumentType.DDZ));
      types.remove(document.type);

      Bundle args = new Bundle(1);
      args.putSerializable("types", types);

      ListDialog dialog = new ListDialog();
      dialog.setArguments(args);
      dialog.show(getChildFragmentManager(), "dialog:typeChange");
    }
  }

  /**
   * Same picker flow as pickBuyer, with its own role mask and title. The result returns under
   * request code 2.
   */
  private void pickPayer() {
    if (!isResumed()) return;

    NamedEntity payer = documentController.getPayer();
    Bundle args = new Bundle(2);
    args.putInt("esale:ROLE_MASK", 4);
    if (payer != null)
      args.putLong("esale:ID", payer.timestamp);

    Intent starter = new Intent(getContext(), FragmentHostActivity.class);
    starter.putExtra("com.mayer.esale3.b2b.extra.FRAGMENT_NAME", PartnerPickerFragment.class.getName())
           .putExtra("com.mayer.esale3.b2b.extra.TITLE", R.string.title_select_payer)
           .putExtra("com.mayer.esale3.b2b.extra.FRAGMENT_TAG", "fragment:client-picker")
           .putExtra("com.mayer.esale3.b2b.extra.FRAGMENT_ARGS", args);
    startActivityForResult(starter, 2);
  }

  /**
   * Warehouse picking uses a separate picker fragment with no role mask. The current seller's
   * timestamp marks the present selection, and the result returns under request code 4.
   */
  private void pickWarehouse() {
    if (!isResumed()) return;

    NamedEntity company = documentController.getSeller();
    Bundle args = new Bundle(1);
    if (company != null)
      args.putLong("esale:ID", company.timestamp);

    Intent starter = new Intent(getContext(), FragmentHostActivity.class);
    starter.putExtra("com.mayer.esale3.b2b.extra.FRAGMENT_NAME", WarehouseSelectFragment.class.getName())
           .putExtra("com.mayer.esale3.b2b.extra.TITLE", R.string.title_select_warehouse)
           .putExtra("com.mayer.esale3.b2b.extra.FRAGMENT_TAG", "fragment:warehouse-picker")
           .putExtra("com.mayer.esale3.b2b.extra.FRAGMENT_ARGS", args);
    startActivityForResult(starter, 4);
  }

  /**
   * Shows or hides codes associated with seller, buyer and payer.
   * @param visible flag indicating whether codes are visible
   */
  private void setEntityCodesVisible(final boolean visible) {
    // The early return means the preference write and the re-render of the three names happen only
    // on a real change.
    if (entityCodesVisible == visible) return;

    entityCodesVisible = visible;
    preferences.setShowEntityCodes(visible);

    NamedEntity seller = documentController.getSeller();
    NamedEntity payer = documentController.getPayer();
    NamedEntity buyer = documentController.getBuyer();
    // Each name is refreshed only when both the party and its view exist, since the layout may
    // lack some views and a party may be unset.
    if (seller != null && txtPrimaryEntityName != null)
      txtPrimaryEntityName.setText(seller.describe(entityCodesVisible));
    if (payer != null && txtSecondaryEntityName != null)
      txtSecondaryEntityName.setText(payer.describe(entityCodesVisible));
    if (buyer != null && txtTertiaryEntityName != null)
      txtTertiaryEntityName.setText(buyer.describe(entityCodesVisible));
  }

  /**
   * Bit 8 of document.flags holds the suspended state. onPrepareOptionsMenu reads the same bit
   * through hasFlag8 to check the menu item, and nothing is written when the state already
   * matches.
   */
  private void setSuspended(final boolean suspended) {
    if (document.hasFlag8() == suspended) return;
    if (suspended) {
      document.flags |= 8;
    } else {
      document.flags &= ~8;
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Codes 1 to 4 come from the pickers started in this class. 101 and 102 belong to the photo
    // picker, and any other code is ignored.
    switch (requestCode) {
      case 1: {
        if (resultCode != Activity.RESULT_OK) return;
        // A missing row id arrives as -1L and is still passed on to the session.
        long id = data.getLongExtra("com.mayer.esale3.b2b.extra.ROWID", -1L);
        documentController.selectSellerAndParties(id);
        // With client control 1, a selling document that already has items warns when the changed
        // party is the one trade conditions point at. The pairing is 0 for the primary party, 1
        // for the payer and 2 for the buyer.
        if (settings.getClientControl() == 1) {
          if (document.type.isSellingType() && document.warehouseSubject == 0 && document.hasItems()) {
            Snackbar.make(txtDocumentType, R.string.toast_document_condition_entity_changed, Snackbar.LENGTH_LONG).show();
          }
        }
        // When a client message field is configured, its value for the chosen client is fetched. A
        // non-empty result is shown in the non-cancellable info dialog; a failed lookup is printed
        // and leaves message null, so no dialog appears.
        final String fieldName = settings.getClientMessageField();
        String message = null;
        if (!TextUtils.isEmpty(fieldName)) {
          try {
            String query = String.format(Locale.US, "SELECT %s FROM klienci WHERE rowid = %d", fieldName, id);
            message = repository.queryString(query);
          } catch (RuntimeException e) {
            e.printStackTrace();
          }
        }
        if (!TextUtils.isEmpty(message)) {
          Bundle args = new Bundle(1);
          args.putString("extraInfo", message);
          MessageDialog dialog = new MessageDialog();
          dialog.setArguments(args);
          dialog.show(getChildFragmentManager(), "dialog:clientInfo");
        }
        ((TransactionActivity)getActivity()).validateDocument();
        break;
      }
      case 2: {
        if (resultCode != Activity.RESULT_OK) return;
        long id = data.getLongExtra("com.mayer.esale3.b2b.extra.ROWID", -1L);
        documentController.setPayerById(id);
        if (settings.getClientControl() == 1) {
          if (document.type.isSellingType() && document.warehouseSubject == 1 && document.hasItems()) {
            Snackbar.make(txtDocumentType, R.string.toast_document_condition_entity_changed, Snackbar.LENGTH_LONG).show();
          }
        }
        ((TransactionActivity)getActivity()).validateDocument();
        break;
      }
      case 3: {
        if (resultCode != Activity.RESULT_OK) return;
        long id = data.getLongExtra("com.mayer.esale3.b2b.extra.ROWID", -1L);
        documentController.setBuyerById(id);
        if (settings.getClientControl() == 1) {
          if (document.type.isSellingType() && document.warehouseSubject == 2 && document.hasItems()) {
            Snackbar.make(txtDocumentType, R.string.toast_document_condition_entity_changed, Snackbar.LENGTH_LONG).show();
          }
        }
        ((TransactionActivity)getActivity()).validateDocument();
        break;
      }
      case 4: {
        if (resultCode != Activity.RESULT_OK) return;
        long id = data.getLongExtra("com.mayer.esale3.b2b.extra.ROWID", -1L);
        documentController.setWarehouseById(id);
        ((TransactionActivity)getActivity()).validateDocument();
        break;
      }
      // The photo picker handles its own camera and gallery results; the super call runs only when
      // it reports the result as not consumed.
      case 101: // fall through
      case 102:
        if (!photoManager.onActivityResult(requestCode, resultCode, data, photoView))
          super.onActivityResult(requestCode, resultCode, data);
        break;
      default:
        break;
    }
  }

  @Override
  public void onCreate(@Nullable Bundle state) {
    // Fails fast on any other host, because the session and validateDocument both come from
    // TransactionActivity.
    if (!(getActivity() instanceof TransactionActivity))
      throw new IllegalStateException("This fragment must be a child of TransactionActivity");

    documentController = ((TransactionActivity)getActivity()).getSession();
    // Registered here and removed in onDestroy, so onChanged stops running once this fragment is
    // torn down.
    documentController.addObserver(this);

    // Every collaborator comes from the session, so all fragments of the host share the same
    // database, settings and document instance.
    repository = documentController.getDatabase();
    settings = documentController.getSettings();
    preferences = documentController.getDataStore();
    document = documentController.getDocument();

    editFlags = settings.getAccessType();
    entityCodesVisible = preferences.isShowEntityCodes();
    numberFormatter = new NumberFormatter();

    // The session fields are read before super.onCreate. The photo picker is built after it,
    // receiving the saved state so a pending photo request survives recreation.
    super.onCreate(state);
    photoManager = new PhotoPicker(this, state, "document", document.type + "." + document.number);

    // IN and LI documents get no options menu, so onCreateOptionsMenu, onPrepareOptionsMenu and
    // the menu handlers never run for them.
    switch (document.type) {
      case IN: // fall through
      case LI:
        break;
      default:
        setHasOptionsMenu(true);
        break;
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.transaction_header_menu, menu);
    // The photo items are hidden when no photo view exists for this type or for license type 66.
    // Removal is also gated later by hasPhoto in onPrepareOptionsMenu.
    if (photoView == null || LicenseManager.getInstance().isType(66)) {
      menu.findItem(R.id.menu_item_photo_camera).setVisible(false);
      menu.findItem(R.id.menu_item_photo_gallery).setVisible(false);
      menu.findItem(R.id.menu_item_remove).setVisible(false);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle state) {
    // One transformation is shared by the discount, cash and mileage fields, so they display the
    // locale's decimal separator.
    DecimalSeparatorTransformation decimalCharSequence = new DecimalSeparatorTransformation(preferences.getLocale());

    // The layout depends on the type, so any of the findViewById calls below may return null.
    View view = inflater.inflate(layoutForType(document.type), container, false);

    txtDocumentId          = (TextView)view.findViewById(R.id.txtDocumentId);
    txtDocumentType        = (TextView)view.findViewById(R.id.txtDocumentType);
    txtPrimaryEntityName   = (TextView)view.findViewById(R.id.txtPrimaryEntityName);
    txtSecondaryEntityName = (TextView)view.findViewById(R.id.txtSecondaryEntityName);
    txtTertiaryEntityName  = (TextView)view.findViewById(R.id.txtTertiaryEntityName);
    txtCash                = (EditText)view.findViewById(R.id.txtCash);
    txtPaymentTitle        = (EditText)view.findViewById(R.id.txtPaymentTitle);
    txtDiscount            = (EditText)view.findViewById(R.id.txtDiscount);
    txtPaymentTerm         = (EditText)view.findViewById(R.id.txtPaymentTerm);
    bPaymentTerm           = (ImageButton)view.findViewById(R.id.bPaymentTerm);
    txtRealizationTerm     = (EditText)view.findViewById(R.id.txtRealizationTerm);
    bRealizationTerm       = (ImageButton)view.findViewById(R.id.bRealizationTerm);
    txtDeliveryTerm        = (EditText)view.findViewById(R.id.txtDeliveryTerm);
    bDeliveryTerm          = (ImageButton)view.findViewById(R.id.bDeliveryTerm);
    cmbDeliveryAddress     = (Spinner)view.findViewById(R.id.cmbDeliveryAddress);
    txtReturnTerm          = (EditText)view.findViewById(R.id.txtReturnTerm);
    bReturnTerm            = (ImageButton)view.findViewById(R.id.bReturnTerm);
    txtMileage             = (EditText)view.findViewById(R.id.txtMileage);
    cmbTradeConditions     = (Spinner)view.findViewById(R.id.cmbTradeConditions);
    cmbCalculation         = (Spinner)view.findViewById(R.id.cmbCalculation);
    cmbPriceNumber         = (Spinner)view.findViewById(R.id.cmbPriceNumber);
    cmbPaymentType         = (Spinner)view.findViewById(R.id.cmbPaymentType);
    cmbRealizationType     = (Spinner)view.findViewById(R.id.cmbRealizationType);
    cmbVisits              = (Spinner)view.findViewById(R.id.cmbVisits);
    swCustomClient         = (SwitchCompat)view.findViewById(R.id.swCustomClient);

    txtDocumentType.setText(document.type.getName(getResources()));
    txtDocumentId.setText(document.documentId);
    if (document.type.isVirtual())
      txtDocumentId.setVisibility(View.GONE);

    // For license type 66, the realization type, realization days and address are overwritten from
    // the exchange client before any field is filled, so the spinners and term fields below show
    // those values.
    if (LicenseManager.getInstance().isType(66)) {
      ExchangeClient client = new ExchangeClient(getContext(), FileNames.getBaseName(repository.getFileName()), false);
      document.realizationType = client.realizationType;
      document.realizationDays = client.realizationTerm;
      document.addressId = client.addressId;
    }

    // photoView stays null for types not listed in the settings. The picker still receives it, and
    // onCreateOptionsMenu hides the photo menu items.
    if (settings.getPhotoHeaderTypes().contains(document.type))
      photoView = (ImageView)view.findViewById(R.id.image);
    photoManager.loadPhoto(photoView);

    // For an anonymous client, the stored id is shown without its first and last characters; a
    // 7-character id shows its middle 5. An empty id leaves the name blank.
    if (txtPrimaryEntityName != null) {
      if (document.isAnonymousClient()) {
        if (!TextUtils.isEmpty(document.clientId))
          txtPrimaryEntityName.setText(document.clientId.substring(1, document.clientId.length() - 1));
      } else {
        NamedEntity owner = documentController.getSeller();
        if (owner != null) {
          txtPrimaryEntityName.setText(owner.describe(entityCodesVisible));
          // Passing the document oid means the tag field fills the comment only when that oid is
          // 0; any other oid keeps the stored comment.
          applyEntityName(owner, settings.getClientTagField(), document.oid);
        }
      }
    }
    if (txtSecondaryEntityName != null) {
      NamedEntity payer = documentController.getPayer();
      if (payer != null) {
        txtSecondaryEntityName.setText(payer.describe(entityCodesVisible));
        applyEntityName(payer, settings.getPayerTagField(), document.oid);
      }
      // Without bit 0x200 the payer name cannot be edited, though listeners are still attached to
      // it later in onViewStateRestored.
      if ((editFlags & 0x200) != 0x200)
        ViewUtils.setEditableEnabled(txtSecondaryEntityName, false);
    }
    if (txtTertiaryEntityName != null) {
      NamedEntity buyer = documentController.getBuyer();
      if (buyer != null) {
        txtTertiaryEntityName.setText(buyer.describe(entityCodesVisible));
        applyEntityName(buyer, settings.getBuyerTagField(), document.oid);
      }
      if ((editFlags & 0x400) != 0x400)
        ViewUtils.setEditableEnabled(txtTertiaryEntityName, false);
    }
    // DZ and PO offer a different list of trade-condition entities. The selected position is
    // document.warehouseSubject itself, so list order must match the subject values.
    if (cmbTradeConditions != null) {
      int id;
      switch (document.type) {
        case DZ: // fall through
        case PO:
          id = R.array.header_condition_entities_b;
          break;
        default:
          id = R.array.header_condition_entities_a;
          break;
      }

      FilterableArrayAdapter<CharSequence> adapter = FilterableArrayAdapter.createFromResource(getContext(), id, R.layout.spinner_item);
      adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
      cmbTradeConditions.setAdapter(adapter);
      cmbTradeConditions.setSelection(document.warehouseSubject);
      cmbTradeConditions.setEnabled((editFlags & 0x80) == 0x80);
    }
    if (cmbCalculation != null) {
      FilterableArrayAdapter<CharSequence> adapter = FilterableArrayAdapter.createFromResource(getContext(), R.array.header_calculation_entities, R.layout.spinner_item);
      adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
      cmbCalculation.setAdapter(adapter);
      // Position 1 stands for net-from-gross and 0 for gross. Types with a permanent calculation
      // keep the spinner disabled whatever the access bits say.
      cmbCalculation.setSelection(document.netFromGross ? 1 : 0);
      cmbCalculation.setEnabled((editFlags & 0x100) == 0x100
                                && !document.type.hasPermanentCalculationType());
    }
    if (cmbPriceNumber != null) {
      // The selection is found by matching priceLevel against document.priceNumber. When no level
      // matches, the spinner keeps its default position.
      ArrayList<PriceLevel> levels = repository.getPriceLevels();
      PriceAdapter adapter = new PriceAdapter(R.layout.spinner_item, levels);
      adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
      cmbPriceNumber.setAdapter(adapter);
      cmbPriceNumber.setEnabled((editFlags & 1) == 1);
      for (int i = 0, sz = levels.size(); i < sz; i += 1) {
        PriceLevel level = levels.get(i);
        if (level.priceLevel == document.priceNumber) {
          cmbPriceNumber.setSelection(i);
          break;
        }
      }
    }
    if (txtDiscount != null) {
      // The discount is capped at 95 with no lower bound and two decimals, and it is shown from
      // document.discountRate.
      RangeWatcher filter = new RangeWatcher(Double.NEGATIVE_INFINITY, 95.0);
      txtDiscount.addTextChangedListener(filter);
      DecimalPrecisionFilter precisionFilter = DecimalPrecisionFilter.TWO_DECIMALS;
      ViewUtils.addFilter(txtDiscount, precisionFilter);
      txtDiscount.setTransformationMethod(decimalCharSequence);
      txtDiscount.setText(numberFormatter.formatDouble(document.discountRate, -1));
      if ((editFlags & 0x20) != 0x20)
        ViewUtils.setEditableEnabled(txtDiscount, false);
    }
    if (cmbPaymentType != null) {
      ArrayList<PaymentType> choices = settings.getPaymentTypes();
      NamedItemAdapter adapter = new NamedItemAdapter(choices);
      adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
      cmbPaymentType.setAdapter(adapter);
      cmbPaymentType.setEnabled((editFlags & 2) == 2);
      // The payment type is selected by list index. For PR with forced cash receipt, G is then
      // selected and the spinner locked whatever the document held.
      int index = choices.indexOf(document.paymentType);
      cmbPaymentType.setSelection(index);
      if (settings.isForceCashPaymentReceipt()
          && document.type == DocumentType.PR) {
        index = choices.indexOf(PaymentType.G);
        cmbPaymentType.setSelection(index);
        cmbPaymentType.setEnabled(false);
      }
    }
    if (txtPaymentTerm != null) {
      // The watcher's upper bound is the session precision. It is kept in the view tag so
      // onChanged can reset the bound after a party or trade-condition change.
      RangeWatcher watcher = new RangeWatcher(documentController.getPrecision());
      txtPaymentTerm.addTextChangedListener(watcher);
      txtPaymentTerm.setTag(watcher);
      txtPaymentTerm.setText(numberFormatter.formatPattern("%d", document.paymentDays));
      boolean enabled = ((editFlags & 4) == 4);
      if (!enabled) {
        ViewUtils.setEditableEnabled(txtPaymentTerm, false);
        if (bPaymentTerm != null)
          bPaymentTerm.setEnabled(false);
      }
      // For PR with forced cash receipt, the term is shown as 0 and locked. onItemSelected keeps
      // it locked when the payment type changes.
      if (settings.isForceCashPaymentReceipt()
          && document.type == DocumentType.PR) {
        txtPaymentTerm.setText("0");
        txtPaymentTerm.setEnabled(false);
        bPaymentTerm.setEnabled(false);
      }
    }
    // A stored realization type is selected by index. With none stored, the first configured type
    // is selected when the list is not empty.
    if (cmbRealizationType != null) {
      ArrayList<DocumentType> items = settings.getRealizationTypes();
      StyledNameAdapter adapter = new StyledNameAdapter(R.layout.spinner_item, items);
      adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
      cmbRealizationType.setAdapter(adapter);
      cmbRealizationType.setEnabled((editFlags & 8) == 8);
      DocumentType selected = document.realizationType;
      if (selected != null)
        cmbRealizationType.setSelection(items.indexOf(selected));
      else if (!items.isEmpty())
        cmbRealizationType.setSelection(0);
    }
    if (txtRealizationTerm != null) {
      // The realization term allows up to 999 days; bit 0x10 controls whether the field and its
      // button can be used.
      RangeWatcher watcher = new RangeWatcher(999.0);
      txtRealizationTerm.addTextChangedListener(watcher);
      txtRealizationTerm.setText(numberFormatter.formatPattern("%d", document.realizationDays));
      boolean enabled = ((editFlags & 0x10) == 0x10);
      if (!enabled) {
        ViewUtils.setEditableEnabled(txtRealizationTerm, false);
        if (bRealizationTerm != null)
          bRealizationTerm.setEnabled(false);
      }
    }
    if (txtDeliveryTerm != null) {
      // The delivery and return terms show the same realizationDays value and, through
      // afterTextChanged, write back to the same session field.
      txtDeliveryTerm.addTextChangedListener(new RangeWatcher(999.0));
      txtDeliveryTerm.setText(numberFormatter.formatPattern("%d", document.realizationDays));
    }
    // Without a client, the list holds one null entry so the spinner has a single placeholder row.
    // onChanged replaces the list when the primary party changes.
    if (cmbDeliveryAddress != null) {
      ArrayList<Address2> addresses;
      if (document.clientId != null) {
        addresses = repository.getAddresses(document.clientId);
      } else {
        addresses = new ArrayList<Address2>(1);
        addresses.add(null);
      }
      TwoLineAdapter adapter = new TwoLineAdapter(R.layout.spinner_item, addresses);
      adapter.setDropDownViewResource(R.layout.spinner_multi_dropdown_item);
      cmbDeliveryAddress.setAdapter(adapter);

      // The stored address is selected only on first creation. After recreation the spinner keeps
      // its restored position; a null row matches a null addressId.
      if (state == null) {
        for (int i = 0, sz = addresses.size(); i < sz; i += 1) {
          Address2 addr = addresses.get(i);
          if (TextUtils.equals(addr != null ? addr.kind : null, document.addressId)) {
            cmbDeliveryAddress.setSelection(i);
            break;
          }
        }
      }
    }
    if (txtReturnTerm != null) {
      txtReturnTerm.addTextChangedListener(new RangeWatcher(999.0));
      txtReturnTerm.setText(numberFormatter.formatPattern("%d", document.realizationDays));
    }
    if (txtCash != null) {
      DecimalPrecisionFilter precisionFilter = DecimalPrecisionFilter.TWO_DECIMALS;
      ViewUtils.addFilter(txtCash, precisionFilter);
      txtCash.setTransformationMethod(decimalCharSequence);
      // A zero cash amount leaves the field empty rather than showing 0.
      if (document.cashAmount != 0.0)
        txtCash.setText(numberFormatter.formatDouble(document.cashAmount, -1));
    }
    // The listener is attached before setChecked, so onCheckedChanged runs during view creation.
    // The fragment is not resumed then, so only the view is switched into free-text mode and the
    // session is left alone.
    if (swCustomClient != null) {
      swCustomClient.setEnabled((editFlags & 0x40) == 0x40);
      swCustomClient.setOnCheckedChangeListener(this);
      swCustomClient.setChecked(document.isAnonymousClient());
    }
    if (txtPaymentTitle != null) {
      // Only the title of the first cash payment is shown.
      ArrayList<DocumentRecord2> payments = document.getCashPayments();
      if (payments != null && !payments.isEmpty()) {
        txtPaymentTitle.setText(payments.get(0).title);
      }
    }
    if (cmbVisits != null) {
      final ArrayList<CodeName> choices = repository.getVisitCodes();
      FilterableArrayAdapter<CodeName> adapter = new FilterableArrayAdapter<>(R.layout.spinner_item, choices);
      adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
      cmbVisits.setAdapter(adapter);

      // The stored visit code is selected only on first creation, by matching code against
      // document.wizCode.
      if (state == null) {
        for (int i = 0, sz = choices.size(); i < sz; i += 1) {
          CodeName code = choices.get(i);
          if (TextUtils.equals(code.code, document.wizCode)) {
            cmbVisits.setSelection(i);
            break;
          }
        }
      }
    }
    if (txtMileage != null) {
      // Mileage is capped at 999999.9 with one decimal. The field and its label stay visible only
      // when mileage control is 1 or 2.
      RangeWatcher watcher = new RangeWatcher(999999.9);
      txtMileage.addTextChangedListener(watcher);
      ViewUtils.addFilter(txtMileage, DecimalPrecisionFilter.ONE_DECIMAL);
      txtMileage.setTransformationMethod(decimalCharSequence);
      txtMileage.setText(numberFormatter.formatDouble(document.counter, -1));

      int control = settings.getMileageControl();
      if (control != 1 && control != 2) {
        view.findViewById(R.id.lblMileage).setVisibility(View.GONE);
        txtMileage.setVisibility(View.GONE);
      }
    }
    if (LicenseManager.getInstance().getLicenseType() == 66) {
      cmbPaymentType.setEnabled(false);
      txtPaymentTerm.setEnabled(false);
      bPaymentTerm.setVisibility(View.GONE);
      view.findViewById(R.id.lblPrimaryEntityName).setVisibility(View.GONE);
      txtPrimaryEntityName.setVisibility(View.GONE);
      view.findViewById(R.id.lblSecondaryEntityName).setVisibility(View.GONE);
      txtSecondaryEntityName.setVisibility(View.GONE);
      view.findViewById(R.id.lblTertiaryEntityName).setVisibility(View.GONE);
      txtTertiaryEntityName.setVisibility(View.GONE);
      txtDiscount.setEnabled(false);
      view.findViewById(R.id.lblMileage).setVisibility(View.GONE);
      txtMileage.setVisibility(View.GONE);
      view.findViewById(R.id.lblTradeConditions).setVisibility(View.GONE);
      cmbTradeConditions.setVisibility(View.GONE);
      view.findViewById(R.id.lblCalculation).setVisibility(View.GONE);
      cmbCalculation.setVisibility(View.GONE);
      cmbPriceNumber.setEnabled(false);
    }

    return view;
  }

  @Override
  public void onDestroy() {
    // The observer is removed after super.onDestroy. The isDetached check in onChanged stops
    // updates once the fragment has left its host.
    super.onDestroy();
    documentController.removeObserver(this);
  }

  @Override
  public void onDestroyView() {
    // Listeners are detached and fields nulled so that later session callbacks and handlers find
    // null views and skip them.
    super.onDestroyView();

    // The text watcher on the primary name exists only in custom-client mode, but removing it is
    // harmless when absent.
    if (txtPrimaryEntityName != null) {
      txtPrimaryEntityName.setOnTouchListener(null);
      txtPrimaryEntityName.setOnClickListener(null);
      txtPrimaryEntityName.removeTextChangedListener(this);
      txtPrimaryEntityName = null;
    }
    if (txtSecondaryEntityName != null) {
      txtSecondaryEntityName.setOnTouchListener(null);
      txtSecondaryEntityName.setOnClickListener(null);
      txtSecondaryEntityName = null;
    }
    if (txtTertiaryEntityName != null) {
      txtTertiaryEntityName.setOnTouchListener(null);
      txtTertiaryEntityName.setOnClickListener(null);
      txtTertiaryEntityName = null;
    }
    if (cmbTradeConditions != null) {
      cmbTradeConditions.setOnItemSelectedListener(null);
      cmbTradeConditions = null;
    }
    if (cmbCalculation != null) {
      cmbCalculation.setOnItemSelectedListener(null);
      cmbCalculation = null;
    }
    if (cmbPriceNumber != null) {
      cmbPriceNumber.setOnItemSelectedListener(null);
      cmbPriceNumber = null;
    }
    if (txtDiscount != null) {
      txtDiscount.removeTextChangedListener(this);
      txtDiscount = null;
    }
    if (cmbPaymentType != null) {
      cmbPaymentType.setOnItemSelectedListener(null);
      cmbPaymentType = null;
    }
    if (txtPaymentTerm != null) {
      txtPaymentTerm.removeTextChangedListener(this);
      txtPaymentTerm = null;
    }
    if (bPaymentTerm != null) {
      bPaymentTerm.setOnClickListener(null);
      bPaymentTerm = null;
    }
    if (cmbRealizationType != null) {
      cmbRealizationType.setOnItemSelectedListener(null);
      cmbRealizationType = null;
    }
    if (txtRealizationTerm != null) {
      txtRealizationTerm.removeTextChangedListener(this);
      txtRealizationTerm = null;
    }
    if (bRealizationTerm != null) {
      bRealizationTerm.setOnClickListener(null);
      bRealizationTerm = null;
    }
    if (txtDeliveryTerm != null) {
      txtDeliveryTerm.removeTextChangedListener(this);
      txtDeliveryTerm = null;
    }
    if (bDeliveryTerm != null) {
      bDeliveryTerm.setOnClickListener(null);
      bDeliveryTerm = null;
    }
    if (cmbDeliveryAddress != null) {
      cmbDeliveryAddress.setOnItemSelectedListener(null);
      cmbDeliveryAddress = null;
    }
    if (txtReturnTerm != null) {
      txtReturnTerm.removeTextChangedListener(this);
      txtReturnTerm = null;
    }
    if (bReturnTerm != null) {
      bReturnTerm.setOnClickListener(null);
      bReturnTerm = null;
    }
    if (txtCash != null) {
      txtCash.removeTextChangedListener(this);
      txtCash = null;
    }
    if (swCustomClient != null) {
      swCustomClient.setOnCheckedChangeListener(null);
      swCustomClient = null;
    }
    if (txtPaymentTitle != null) {
      txtPaymentTitle.removeTextChangedListener(this);
      txtPaymentTitle = null;
    }
    if (cmbVisits != null) {
      cmbVisits.setOnItemSelectedListener(null);
      cmbVisits = null;
    }
    if (txtMileage != null) {
      txtMileage.removeTextChangedListener(this);
      txtMileage = null;
    }
    if (photoView != null) {
      photoView.setOnClickListener(null);
      photoView = null;
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.menu_item_collective_invoice:
        openDocumentMergeDialog();
        return true;
      case R.id.menu_item_change_type:
        showTypeChangeDialog();
        return true;
      case R.id.menu_item_suspend:
        // Suspend and entity codes are toggles: the new state is the inverse of the item's current
        // check, and it is applied both to the menu and to the document or preference.
        boolean checked = !item.isChecked();
        item.setChecked(checked);
        setSuspended(checked);
        return true;
      case R.id.menu_item_entity_codes:
        final boolean showCodes = !item.isChecked();
        item.setChecked(showCodes);
        setEntityCodesVisible(showCodes);
        return true;
      // The camera and gallery are both gated by feature bit 262144; without it, only a snackbar
      // is shown.
      case R.id.menu_item_photo_camera:
        if (LicenseManager.getInstance().hasFeatureBit(262144))
          photoManager.takePhoto();
        else
          Snackbar.make(getView(), R.string.toast_license_limited, Snackbar.LENGTH_LONG).show();
        return true;
      case R.id.menu_item_photo_gallery:
        if (LicenseManager.getInstance().hasFeatureBit(262144))
          photoManager.pickPhoto();
        else
          Snackbar.make(getView(), R.string.toast_license_limited, Snackbar.LENGTH_LONG).show();
        return true;
      case R.id.menu_item_remove:
        // Removal first asks for confirmation; the dialog is configured in onDialogCreated and
        // acted on in onButtonClick.
        new MessageDialog().show(getChildFragmentManager(), "dialog:photoRemove");
        return true;
      case R.id.menu_item_rediscount:
        if (getChildFragmentManager().findFragmentByTag("dialog:rediscount") == null)
          new RediscountDialog().show(getChildFragmentManager(), "dialog:rediscount");
        return true;

      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    // The merge item is visible only for FK, matching the checks in openDocumentMergeDialog.
    menu.findItem(R.id.menu_item_collective_invoice).setVisible(document.type == DocumentType.FK);
    // A type change is shown for changeable types but enabled only while document.modified is
    // null.
    menu.findItem(R.id.menu_item_change_type).setEnabled(document.modified == null)
                                             .setVisible(document.type.isChangableType());
    menu.findItem(R.id.menu_item_entity_codes).setChecked(entityCodesVisible)
                                              .setVisible(LicenseManager.getInstance().getLicenseType() != 66);
    menu.findItem(R.id.menu_item_suspend).setChecked(document.hasFlag8());
    menu.findItem(R.id.menu_item_remove).setEnabled(photoManager.hasPhoto());
    menu.findItem(R.id.menu_item_rediscount).setVisible(document.type.isValueType());
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {}

  @Override
  public void afterTextChanged(Editable e) {
    // Edits are ignored while the fragment is not the visible page.
    if (!getUserVisibleHint()) return;

    // One watcher serves every text field, so the owning view is found from the Editable and its
    // id picks the session field.
    final View view = ViewUtils.findViewByText(getView(), e);
    if (view == null) return;
    switch (view.getId()) {
      case R.id.txtCash:
        documentController.setCashAmount(TextConverter.parseDoubleOrZero(e));
        break;
      case R.id.txtDiscount:
        // Each setField code matches the code onChanged uses to refresh that view: 10 for
        // discount, 12 for payment term, 14 for realization days.
        documentController.setField(10, TextConverter.parseDoubleOrZero(e));
        break;
      case R.id.txtDeliveryTerm: // fall through
      case R.id.txtReturnTerm: // fall through
      case R.id.txtRealizationTerm:
        // Delivery, return and realization terms all write the same session field. onCreateView
        // also fills all three from realizationDays.
        documentController.setField(14, TextConverter.parseIntOrZero(e));
        break;
      case R.id.txtPrimaryEntityName:
        if (swCustomClient != null && swCustomClient.isChecked())
          documentController.setField(16, e.toString());
        break;
      case R.id.txtPaymentTitle:
        // Line breaks and tabs become single spaces; because \r\n is tried first, a CRLF pair
        // yields one space. For example, "a\r\nb\tc" is stored as "a b c".
        documentController.setField(17, e.toString().replaceAll("(\r\n|\r|\n|\n\r|\t)", " "));
        break;
      case R.id.txtPaymentTerm:
        documentController.setField(12, TextConverter.parseIntOrZero(e));
        break;
      case R.id.txtMileage:
        documentController.setField(18, TextConverter.parseDoubleOrZero(e));
        break;
      default:
        break;
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // The photo picker gets first pick of the permission results, and unhandled ones go to super.
    if (!photoManager.onRequestPermissionsResult(requestCode, permissions, grantResults))
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  @Override
  public void onChanged(int r) {
    // Codes other than those listed fall through to the default and change nothing.
    if (isDetached()) return;

    switch (r) {
      case 1:
        // Code 1 refreshes the document id; code 2 refreshes the type label, id visibility and
        // calculation lock after a type change.
        txtDocumentId.setText(document.documentId);
        break;
      case 2:
        txtDocumentType.setText(document.type.getName(getResources()));
        // The id row is hidden for virtual types, as in onCreateView.
        txtDocumentId.setVisibility(document.type.isVirtual() ? View.GONE : View.VISIBLE);
        cmbCalculation.setEnabled((editFlags & 0x100) == 0x100
                                  && !document.type.hasPermanentCalculationType());

        Snackbar.make(txtDocumentType, R.string.toast_document_type_changed, Snackbar.LENGTH_SHORT).show();
        break;
      case 4:
        // After a primary party change, the name, comment, payment bound and address list are
        // refreshed. A null seller clears the name.
        NamedEntity seller = documentController.getSeller();
        if (txtPrimaryEntityName != null) {
          txtPrimaryEntityName.setText(seller != null ? seller.describe(entityCodesVisible) : null);
          applyEntityName(seller, settings.getClientTagField(), 0L);
        }
        // The payment-term watcher is kept in the view tag (set in onCreateView) so a change of
        // party can raise or lower its upper bound. The bound is the session precision, the same
        // value that caps the payment date picker.
        if (txtPaymentTerm != null)
          ((RangeWatcher)txtPaymentTerm.getTag()).setRange(0.0, documentController.getPrecision());
        // Addresses are reloaded for the new client, and the first row is selected.
        if (cmbDeliveryAddress != null) {
          ArrayList<Address2> addresses = repository.getAddresses(document.clientId);
          ((TwoLineAdapter)cmbDeliveryAddress.getAdapter()).setItems(addresses);
          cmbDeliveryAddress.setSelection(0);
        }
        break;
      case 5:
        NamedEntity payer = documentController.getPayer();
        if (txtSecondaryEntityName != null) {
          txtSecondaryEntityName.setText(payer != null ? payer.describe(entityCodesVisible) : null);
          applyEntityName(payer, settings.getPayerTagField(), 0L);
        }
        if (txtPaymentTerm != null)
          ((RangeWatcher)txtPaymentTerm.getTag()).setRange(0.0, documentController.getPrecision());
        break;
      case 6:
        NamedEntity buyer = documentController.getBuyer();
        if (txtTertiaryEntityName != null) {
          txtTertiaryEntityName.setText(buyer != null ? buyer.describe(entityCodesVisible) : null);
          applyEntityName(buyer, settings.getBuyerTagField(), 0L);
        }
        if (txtPaymentTerm != null)
          ((RangeWatcher)txtPaymentTerm.getTag()).setRange(0.0, documentController.getPrecision());
        break;
      case 7:
        if (cmbTradeConditions == null) break;
        int subject = cmbTradeConditions.getSelectedItemPosition();
        if (subject != document.warehouseSubject)
          cmbTradeConditions.setSelection(document.warehouseSubject);
        if (txtPaymentTerm != null)
          ((RangeWatcher)txtPaymentTerm.getTag()).setRange(0.0, documentController.getPrecision());
        break;
      case 8:
        if (cmbCalculation == null) break;
        int calculationType = document.netFromGross ? 1 : 0;
        if (cmbCalculation.getSelectedItemPosition() != calculationType)
          cmbCalculation.setSelection(calculationType);
        break;
      case 9:
        if (cmbPriceNumber == null) break;
        // A full scan runs only when the selected level differs from document.priceNumber.
        PriceLevel level = (PriceLevel)cmbPriceNumber.getSelectedItem();
        if (level == null || level.priceLevel != document.priceNumber) {
          for (int i = 0, count = cmbPriceNumber.getCount(); i < count; i += 1) {
            level = (PriceLevel)cmbPriceNumber.getItemAtPosition(i);
            if (level.priceLevel == document.priceNumber) {
              cmbPriceNumber.setSelection(i);
              break;
            }
          }
        }
        break;
      case 10:
        if (txtDiscount == null) break;
        // The text is rewritten only when its parsed value differs. This leaves in-progress typing
        // such as "5." alone, since it still parses equal. A focused field gets its text selected
        // so the next keystroke replaces it.
        double discountedText = TextConverter.parseDoubleOrZero(txtDiscount.getText());
        if (document.discountRate != discountedText) {
          txtDiscount.setText(numberFormatter.formatDouble(document.discountRate, -1));
          if (txtDiscount.hasFocus())
            txtDiscount.selectAll();
        }
        break;
      case 11:
        if (cmbPaymentType == null) break;
        // Payment types are compared by identity and selected by scanning the adapter items.
        PaymentType type = (PaymentType)cmbPaymentType.getSelectedItem();
        if (document.paymentType != type) {
          for (int i = 0, count = cmbPaymentType.getCount(); i < count; i += 1) {
            if (cmbPaymentType.getItemAtPosition(i) == document.paymentType) {
              cmbPaymentType.setSelection(i);
              break;
            }
          }
        }
        break;
      case 12:
        if (txtPaymentTerm == null) break;
        // Same differ-then-rewrite rule as the discount, using integer days.
        int currentPaymentDays = TextConverter.parseIntOrZero(txtPaymentTerm.getText());
        if (document.paymentDays != currentPaymentDays) {
          txtPaymentTerm.setText(numberFormatter.formatPattern("%d", document.paymentDays));
          if (txtPaymentTerm.hasFocus())
            txtPaymentTerm.selectAll();
        }
        break;
      case 13:
        if (cmbRealizationType == null) break;
        DocumentType realizationType = (DocumentType)cmbRealizationType.getSelectedItem();
        if (document.realizationType != realizationType) {
          for (int i = 0, count = cmbRealizationType.getCount(); i < count; i += 1) {
            if (cmbRealizationType.getItemAtPosition(i) == document.realizationType) {
              cmbRealizationType.setSelection(i);
              break;
            }
          }
        }
        break;
      case 14:
        if (txtRealizationTerm == null) break;
        // Code 14 updates only the realization term view, even though the delivery and return
        // fields write the same value.
        int deliveryDays = TextConverter.parseIntOrZero(txtRealizationTerm.getText());
        if (document.realizationDays != deliveryDays) {
          txtRealizationTerm.setText(numberFormatter.formatPattern("%d", document.realizationDays));
          if (txtRealizationTerm.hasFocus())
            txtRealizationTerm.selectAll();
        }
        break;
      default:
        break;
    }
  }

  @Override
  public void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
    // Lets the photo picker save its pending state next to the fragment's own.
    photoManager.onSaveInstanceState(state);
  }

  /** Attaches listeners to the header views. */
  @Override
  public void onViewStateRestored(@Nullable Bundle state) {
    super.onViewStateRestored(state);
    // Listeners are attached here rather than in onCreateView. The setText and setSelection calls
    // made while the view is built therefore do not echo back into the session as edits. The
    // primary name gets no click handling while the document has an anonymous client.
    if (txtPrimaryEntityName != null && !document.isAnonymousClient()) {
      txtPrimaryEntityName.setOnClickListener(this);
      txtPrimaryEntityName.setOnLongClickListener(this);
      txtPrimaryEntityName.setOnTouchListener(this);
    }
    if (txtSecondaryEntityName != null) {
      txtSecondaryEntityName.setOnClickListener(this);
      txtSecondaryEntityName.setOnLongClickListener(this);
      txtSecondaryEntityName.setOnTouchListener(this);
    }
    if (txtTertiaryEntityName != null) {
      txtTertiaryEntityName.setOnClickListener(this);
      txtTertiaryEntityName.setOnLongClickListener(this);
      txtTertiaryEntityName.setOnTouchListener(this);
    }
    if (cmbTradeConditions != null)
      cmbTradeConditions.setOnItemSelectedListener(this);
    if (cmbCalculation != null)
      cmbCalculation.setOnItemSelectedListener(this);
    if (cmbPriceNumber != null)
      cmbPriceNumber.setOnItemSelectedListener(this);
    if (txtDiscount != null)
      txtDiscount.addTextChangedListener(this);
    if (cmbPaymentType != null)
      cmbPaymentType.setOnItemSelectedListener(this);
    if (txtPaymentTerm != null)
      txtPaymentTerm.addTextChangedListener(this);
    if (bPaymentTerm != null)
      bPaymentTerm.setOnClickListener(this);
    if (cmbRealizationType != null)
      cmbRealizationType.setOnItemSelectedListener(this);
    if (txtRealizationTerm != null)
      txtRealizationTerm.addTextChangedListener(this);
    if (bRealizationTerm != null)
      bRealizationTerm.setOnClickListener(this);
    if (txtDeliveryTerm != null)
      txtDeliveryTerm.addTextChangedListener(this);
    if (bDeliveryTerm != null)
      bDeliveryTerm.setOnClickListener(this);
    if (cmbDeliveryAddress != null)
      cmbDeliveryAddress.setOnItemSelectedListener(this);
    if (txtReturnTerm != null)
      txtReturnTerm.addTextChangedListener(this);
    if (bReturnTerm != null)
      bReturnTerm.setOnClickListener(this);
    if (txtCash != null)
      txtCash.addTextChangedListener(this);
    if (txtPaymentTitle != null)
      txtPaymentTitle.addTextChangedListener(this);
    if (cmbVisits != null)
      cmbVisits.setOnItemSelectedListener(this);
    if (txtMileage != null)
      txtMileage.addTextChangedListener(this);
    if (photoView != null)
      photoView.setOnClickListener(this);
  }

  @Override
  public void onItemClick2(android.support.v4.app.DialogFragment dialog, AdapterView<?> parent, View view, int position, long id) {
    // The type choice is dismissed first, then written as session field 2, which onChanged handles
    // as a type change.
    switch (dialog.getTag()) {
      case "dialog:typeChange": {
        dialog.dismiss();
        documentController.setField(2, parent.getItemAtPosition(position));
        Analytics.getInstance().logEvent("document_type_change", null);
        break;
      }
    }
  }

  @Override
  public void onDialogCreated(android.support.v4.app.DialogFragment dialog) {
    // Every dialog is configured here from its tag and arguments, so a dialog recreated by the
    // fragment manager gets the same setup as a fresh one.
    switch (dialog.getTag()) {
      case "dialog:clientInfo": {
        Bundle args = dialog.getArguments();
        final String extraInfo = args.getString("extraInfo");
        MessageDialog message = (MessageDialog)dialog;
        message.setTitleRes(R.string.title_info);
        message.setMessage(extraInfo);
        message.setDefaultButton(DialogInterface.BUTTON_POSITIVE);
        message.setPositiveText(R.string.button_ok);
        message.setListener(this);
        message.setCancelable(false);
        break;
      }
      case "dialog:documentMerge": {
        Bundle args = dialog.getArguments();
        ArrayList<Document> documents = args.getParcelableArrayList("references");
        TitleAdapter adapter = new TitleAdapter(R.layout.listitem_single_checkbox, documents);
        ListDialog list = (ListDialog)dialog;
        list.setTitleRes(R.string.title_select_documents);
        list.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        // Documents already attached start checked, so confirming with no changes compares equal
        // in onButtonClick.
        list.setCheckedIds(document.attachmentIds);
        list.setCancelOnTouchOutside(true);
        list.setListener(this);
        list.setAdapter(adapter);
        break;
      }
      case "dialog:rediscount": {
        // The last mode used over the lines is offered again.
        RediscountDialog rediscount = (RediscountDialog)dialog;
        rediscount.setTitleRes(R.string.title_rediscount);
        rediscount.setSelectedAction(preferences.getRediscountMode());
        rediscount.setCancelOnTouchOutside(true);
        rediscount.setListener(this);
        break;
      }
      case "dialog:photoRemove": {
        MessageDialog message = (MessageDialog)dialog;
        message.setTitleRes(R.string.title_question);
        message.setMessage(R.string.message_photo_removal);
        message.setDefaultButton(DialogInterface.BUTTON_NEGATIVE);
        message.setPositiveText(R.string.button_yes);
        message.setNegativeText(R.string.button_no);
        message.setCancelOnTouchOutside(true);
        message.setListener(this);
        break;
      }
      case "dialog:paymentDate": // fall through
      case "dialog:returnDate": // fall through
      case "dialog:realizationDate": // fall through
      case "dialog:deliveryDate": {
        Bundle args = dialog.getArguments();
        Date currentDate = (Date)args.getSerializable("date");
        Date minDate = (Date)args.getSerializable("minDate");
        Date maxDate = (Date)args.getSerializable("maxDate");
        DateTimeDialog picker = (DateTimeDialog)dialog;
        picker.setTitleRes(R.string.title_select_date);
        picker.setDate(currentDate);
        picker.setMinDate(minDate);
        picker.setMaxDate(maxDate);
        picker.setCancelOnTouchOutside(true);
        picker.setListener(this);
        break;
      }
      case "dialog:typeChange": {
        Bundle args = dialog.getArguments();
        ArrayList<DocumentType> choices = (ArrayList<DocumentType>)args.getSerializable("types");
        StyledNameAdapter adapter = new StyledNameAdapter(R.layout.listitem_single, choices, true);
        ListDialog list = (ListDialog)dialog;
        list.setTitleRes(R.string.title_select_doc_type);
        list.setCancelOnTouchOutside(true);
        list.setListener(this);
        list.setAdapter(adapter);
        break;
      }
    }
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    switch (buttonView.getId()) {
      case R.id.swCustomClient:
        // Session writes happen only when resumed, which keeps the initial setChecked from
        // onCreateView from resetting parties.
        boolean bound = isResumed();
        if (bound)
          documentController.selectSellerAndParties(-1L);
        // Checked: the name becomes editable text with a watcher, the parties are reset with -1L,
        // the stored name field 16 is cleared, and clicks no longer open the picker.
        if (isChecked) {
          if (bound)
            documentController.setField(16, null);
          txtPrimaryEntityName.setHint(R.string.hint_enter_name);
          txtPrimaryEntityName.setInputType(InputType.TYPE_CLASS_TEXT
                                            | InputType.TYPE_TEXT_FLAG_CAP_WORDS
                                            | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
          txtPrimaryEntityName.setMovementMethod(ArrowKeyMovementMethod.getInstance());
          txtPrimaryEntityName.setEllipsize(TextUtils.TruncateAt.END);
          txtPrimaryEntityName.setCursorVisible(true);
          txtPrimaryEntityName.setFocusableInTouchMode(true);
          txtPrimaryEntityName.addTextChangedListener(this);
          txtPrimaryEntityName.setOnClickListener(null);
        } else {
          // Unchecked: the name is read-only again, the watcher is removed and a click opens the
          // picker once more.
          txtPrimaryEntityName.setHint(R.string.hint_select_client);
          txtPrimaryEntityName.setKeyListener(null);
          txtPrimaryEntityName.setMovementMethod(null);
          txtPrimaryEntityName.setEllipsize(TextUtils.TruncateAt.MARQUEE);
          txtPrimaryEntityName.setCursorVisible(false);
          txtPrimaryEntityName.setFocusableInTouchMode(false);
          txtPrimaryEntityName.removeTextChangedListener(this);
          txtPrimaryEntityName.setOnClickListener(this);
        }
        break;
    }
  }

  @Override
  public void onButtonClick(android.support.v4.app.DialogFragment dialog, int action) {
    switch (dialog.getTag()) {
      case "dialog:clientInfo": {
        dialog.dismiss();
        break;
      }
      case "dialog:documentMerge": {
        // A negative or neutral answer only dismisses the dialog.
        if (action != DialogInterface.BUTTON_POSITIVE) {
          dialog.dismiss();
          break;
        }
        ListDialog list = (ListDialog)dialog;
        long[] checkedIds = list.getCheckedIds();
        dialog.dismiss();
        // An unchanged selection does nothing. Otherwise the document items are rebuilt from the
        // checked ids, and the snackbar reports the new item count or that all links were removed.
        if (Arrays.equals(checkedIds, document.attachmentIds)) break;
        documentController.setItemsFromIds(checkedIds);
        if (checkedIds != null && checkedIds.length > 0) {
          final Resources resources = getResources();
          final int count = document.itemCount();
          String message = resources.getQuantityString(R.plurals.toast_item_stored, count, count);
          Snackbar.make(txtDocumentType, message, Snackbar.LENGTH_SHORT).show();
        } else
          Snackbar.make(txtDocumentType, R.string.toast_document_links_removed, Snackbar.LENGTH_SHORT).show();
        break;
      }
      case "dialog:rediscount": {
        if (action != DialogInterface.BUTTON_POSITIVE) {
          dialog.dismiss();
          break;
        }
        RediscountDialog rediscount = (RediscountDialog)dialog;
        // The percent change and its mode apply to every item of the document.
        documentController.applyPercentChange(document.getItems(), rediscount.getInputValue(), rediscount.getSelectedAction());
        dialog.dismiss();
        break;
      }
      case "dialog:photoRemove": {
        if (action != DialogInterface.BUTTON_POSITIVE) {
          dialog.dismiss();
          break;
        }
        dialog.dismiss();
        // The photo is cleared only after the positive answer.
        photoManager.clearPhoto(photoView);
        break;
      }
      case "dialog:deliveryDate": {
        if (action != DialogInterface.BUTTON_POSITIVE) {
          dialog.dismiss();
          break;
        }
        // The chosen date becomes a day count from the picker's minimum. With the creation date as
        // minimum, a pick 14 days later writes "14", and afterTextChanged then pushes it to the
        // session.
        DateTimeDialog picker = (DateTimeDialog)dialog;
        Calendar minDate = Calendar.getInstance();
        minDate.setTime(picker.getMinDate());
        Calendar currentDate = picker.getCalendar();
        picker.dismiss();
        int deliveryDays = CalendarUtils.daysBetween(minDate, currentDate);
        txtDeliveryTerm.setTextKeepState(numberFormatter.formatPattern("%d", deliveryDays));
        break;
      }
      case "dialog:realizationDate": {
        if (action != DialogInterface.BUTTON_POSITIVE) {
          dialog.dismiss();
          break;
        }
        DateTimeDialog picker = (DateTimeDialog)dialog;
        Calendar minDate = Calendar.getInstance();
        minDate.setTime(picker.getMinDate());
        Calendar currentDate = picker.getCalendar();
        picker.dismiss();
        int days = CalendarUtils.daysBetween(minDate, currentDate);
        txtRealizationTerm.setTextKeepState(numberFormatter.formatPattern("%d", days));
        break;
      }
      case "dialog:returnDate": {
        if (action != DialogInterface.BUTTON_POSITIVE) {
          dialog.dismiss();
          break;
        }
        DateTimeDialog picker = (DateTimeDialog)dialog;
        Calendar minDate = Calendar.getInstance();
        minDate.setTime(picker.getMinDate());
        Calendar currentDate = picker.getCalendar();
        picker.dismiss();
        int days = CalendarUtils.daysBetween(minDate, currentDate);
        txtReturnTerm.setTextKeepState(numberFormatter.formatPattern("%d", days));
        break;
      }
      case "dialog:paymentDate": {
        if (action != DialogInterface.BUTTON_POSITIVE) {
          dialog.dismiss();
          break;
        }
        DateTimeDialog picker = (DateTimeDialog)dialog;
        Calendar minDate = Calendar.getInstance();
        minDate.setTime(picker.getMinDate());
        Calendar currentDate = picker.getCalendar();
        picker.dismiss();
        int days = CalendarUtils.daysBetween(minDate, currentDate);
        // For ZA the minimum is the realization date, so payment days are counted from that date,
        // not from creation.
        txtPaymentTerm.setTextKeepState(numberFormatter.formatPattern("%d", days));
        break;
      }
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      // In touch mode the matching field takes focus first, then the date picker opens with that
      // field's bounds.
      case R.id.bPaymentTerm: {
        if (txtPaymentTerm.isInTouchMode())
          txtPaymentTerm.requestFocus();
        showDateDialog("dialog:paymentDate");
        break;
      }
      case R.id.bRealizationTerm: {
        if (txtRealizationTerm.isInTouchMode())
          txtRealizationTerm.requestFocus();
        showDateDialog("dialog:realizationDate");
        break;
      }
      case R.id.bDeliveryTerm: {
        if (txtDeliveryTerm.isInTouchMode())
          txtDeliveryTerm.requestFocus();
        showDateDialog("dialog:deliveryDate");
        break;
      }
      case R.id.bReturnTerm: {
        if (txtReturnTerm.isInTouchMode())
          txtReturnTerm.requestFocus();
        showDateDialog("dialog:returnDate");
        break;
      }
      case R.id.image: {
        photoManager.viewPhoto();
        break;
      }
      // Warehouse-type documents pick a warehouse for the primary name; other types pick a
      // partner.
      case R.id.txtPrimaryEntityName: {
        if (document.type.isWarehouseType())
          pickWarehouse();
        else
          pickPrimaryEntity();
        break;
      }
      case R.id.txtSecondaryEntityName: {
        pickPayer();
        break;
      }
      case R.id.txtTertiaryEntityName: {
        pickBuyer();
        break;
      }
    }
  }

  @Override
  public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    // Handle Spinner selection changes
    switch (parent.getId()) {
      // The position is stored as the trade-condition subject, the same value used to select the
      // spinner.
      case R.id.cmbTradeConditions: {
        documentController.setField(7, position);
        break;
      }
      case R.id.cmbCalculation: {
        // Position 1 means net-from-gross, the same mapping used to set the selection in
        // onCreateView.
        documentController.setField(8, position == 1);
        break;
      }
      // With no selected level, 0 is written.
      case R.id.cmbPriceNumber: {
        PriceLevel level = (PriceLevel)parent.getSelectedItem();
        int priceLevel = level != null ? level.priceLevel : 0;
        documentController.setField(9, priceLevel);
        break;
      }
      case R.id.cmbPaymentType: {
        documentController.setField(11, parent.getSelectedItem());

        // The term stays editable only with access bit 4 and a suitable payment type: G is locked
        // when instant cash payment is on, and B, Z and C are always locked.
        boolean enabled = ((editFlags & 4) == 4);
        switch (document.paymentType) {
          case G: enabled &= !settings.isInstantCashPayment(); break;
          case B: // fall through
          case Z: // fall through
          case C: enabled = false; break;
          default: break;
        }
        // PR documents with forced cash receipt keep the payment term locked, matching the setup
        // in onCreateView.
        if (enabled && settings.isForceCashPaymentReceipt() && document.type == DocumentType.PR)
          enabled = false;
        ViewUtils.setEditableEnabled(txtPaymentTerm, enabled);
        if (bPaymentTerm != null)
          bPaymentTerm.setEnabled(enabled);
        break;
      }
      case R.id.cmbRealizationType: {
        documentController.setField(13, parent.getSelectedItem());
        break;
      }
      case R.id.cmbDeliveryAddress: {
        documentController.setField(15, parent.getSelectedItem());
        break;
      }
      case R.id.cmbVisits: {
        CodeName code = (CodeName)parent.getSelectedItem();
        String codeValue = code != null ? code.code : null;
        documentController.setField(20, codeValue);
        break;
      }
    }
  }

  @Override
  public void onNothingSelected(AdapterView<?> parent) {
    // Do nothing
  }

  /**
   * Clears the selected state of an entity field when the gesture ends.
   * @param v target view
   * @param event applicable event object
   * @return always {@code false}, so the event is processed further
   */
  @SuppressLint("ClickableViewAccessibility")
  @Override
  public boolean onTouch(View v, MotionEvent event) {
    // Ending a touch on a party name clears the highlight set by a long click. Returning false
    // lets normal click handling go on.
    switch (v.getId()) {
      case R.id.txtPrimaryEntityName: // fall through
      case R.id.txtSecondaryEntityName: // fall through
      case R.id.txtTertiaryEntityName: {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
          v.setSelected(false);
        break;
      }
    }
    return false;
  }

  @Override
  public boolean onLongClick(View v) {
    switch (v.getId()) {
      case R.id.txtPrimaryEntityName: // fall through
      case R.id.txtSecondaryEntityName: // fall through
      case R.id.txtTertiaryEntityName:
        // A long click highlights the party name and consumes the event, so no picker opens; the
        // next touch end clears it.
        v.setSelected(true);
        break;
      default:
        return false;
    }
    return true;
  }
}
