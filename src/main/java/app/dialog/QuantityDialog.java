/*
 * Runs the dialog that adds a product to a sales document as a new line, or edits an existing
 * line, with a quantity, a package count, an optional feature value and a comment. setItem or
 * setMerchandise pick the subject before the view exists or while it is shown. refresh then loads
 * stock and pricing data, fills the fields and locks one of the two amount fields. Quantity and
 * package edits update each other through afterTextChanged, guarded by the updating flag. saveItem
 * checks the input, writes or removes the DocumentLine, recalculates the document totals, notifies
 * the session and dismisses the dialog.
 */
package app.dialog;

import activities.DetailsActivity;
import app.adapter.FilterableArrayAdapter;
import app.selection.ViewUtils;
import app.text.CharRemover;
import app.text.DecimalPrecisionFilter;
import app.text.DecimalSeparatorTransformation;
import app.text.StringUtils;
import app.actions.ScanMode;
import content.PreferencesStore;
import content.ProfileSettings;
import content.ThemeUtils;
import data.AppDatabase;
import data.DocumentLine;
import data.DocumentSession;
import data.DocumentType;
import data.Product;
import data.SalesDocument;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mayer.esale3.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import app.util2.MoneyMath;
import app.util2.NumberFormatter;
import app.util2.TextConverter;
import widget.ToastUtils;

public final class QuantityDialog extends BaseAgendaDialog implements View.OnClickListener, View.OnLongClickListener, TextView.OnEditorActionListener,
        TextWatcher, DialogInterface.OnKeyListener, Toolbar.OnMenuItemClickListener, DialogListener {

    /**
     * Saved-state keys: the edited line, the product when no line exists yet, and the comment
     * text.
     */
    private static final String CONTENT_KEY = "esale:item";
    private static final String MERCHANDISE_KEY = "esale:merchandise";
    private static final String COMMENTS_KEY = "esale:comments";

    /**
     * Tags for the child dialogs; onDialogCreated, onItemClick2 and onButtonClick switch on these
     * tags to tell the feature picker from the comments editor.
     */
    private static final String FRAGMENT_FEATURES = "dialog:features";
    private static final String FRAGMENT_COMMENTS = "dialog:comments";
    private static final String BUNDLE_COMMENTS = "comments";
    private static final String BUNDLE_FEATURES = "features";

    private DocumentSession host;
    private PreferencesStore config;
    private ProfileSettings settings;
    private NumberFormatter localFormat;
    private AppDatabase db;
    private ArrayList<String> features;
    private ForegroundColorSpan errorSpan;
    private Toolbar toolbar;
    private View titleView;
    private TextView codeText, nameText, generalStockText, auxStockText;
    private TextView packageSizeText;
    private TextView actionBarTitle;
    private EditText quantityEdit, packagesEdit, featureEdit;
    private TextView maxQuantityText;
    private TextView featureNameText;
    private ImageButton featureListButton;
    private View featureLayout;
    /**
     * True while setPackages or setAmount write into the two amount fields, so afterTextChanged
     * ignores those writes instead of bouncing between the fields.
     */
    private boolean updating;
    private boolean integerQuantities;
    /**
     * Set when the document type both changes quantities and limits them; it enables the stock
     * ceiling in updateErrorHighlight and saveItem.
     */
    private boolean limitedQuantities;
    /**
     * Fixed in onCreate; when false the feature views are never inflated and stay null, so every
     * feature view access is guarded by this flag.
     */
    private boolean featuresEnabled;
    /**
     * At most one of item and merchandise is set by the public setters; refresh fills merchandise
     * from the database when item is set.
     */
    private DocumentLine item;
    /**
     * Working copy of the line's description; it is written back to the line only in saveItem.
     */
    private String comments;
    private SalesDocument document;
    private Product merchandise;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The "plu" and "action" arguments come from a scan; this runs after onCreateView, so
        // refresh has already filled the fields from the scanned quantity.
        Bundle args = getArguments();
        if (args != null) {
            /* Store the item right away when opened for a scanned PLU with the store action. */
            if (args.containsKey("plu")
                    && args.getSerializable("action") == ScanMode.STORE) {
                // Passing false makes saveItem show the stored toast and close the dialog without
                // waiting for user input.
                saveItem(false);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The hosting activity must implement DocumentSession.SessionOwner or this cast throws;
        // every collaborator below comes from that session.
        host = ((DocumentSession.SessionOwner) getActivity()).getSession();
        db = host.getDatabase();
        settings = host.getSettings();
        config = host.getDataStore();
        localFormat = new NumberFormatter();
        document = host.getDocument();

        integerQuantities = settings.isIntegerAmounts();
        errorSpan = new ForegroundColorSpan(ThemeUtils.resolveColor(getContext(),
                R.attr.textColorError, 0xFFFF0000));

        // Both checks must hold, so a type that limits quantities without changing them gets no
        // stock ceiling.
        limitedQuantities = document.type.isChangingQuantities(settings)
                && document.type.hasLimitedQuantities(settings);
        featuresEnabled = settings.getFeatureTypes().contains(document.type);

        super.onCreate(savedInstanceState);
        // A restored line takes precedence; the product is read back only without a line, since
        // refresh reloads it by the line's itemUid.
        if (savedInstanceState != null) {
            String commentsStored = savedInstanceState.getString(COMMENTS_KEY);
            comments = commentsStored;
            item = savedInstanceState.getParcelable(CONTENT_KEY);
            if (item == null) {
                merchandise = savedInstanceState.getParcelable(MERCHANDISE_KEY);
            }
        } else {
            // The style is applied only on first creation; on recreation the restored dialog keeps
            // its own.
            setStyle(0, R.style.AppThemeOverlay_DialogWhenLarge);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_spec_quantity, container, false);
        toolbar = (Toolbar) root.findViewById(R.id.toolbar);
        codeText = (TextView) root.findViewById(R.id.code);
        nameText = (TextView) root.findViewById(R.id.name1);
        maxQuantityText = (TextView) root.findViewById(R.id.max_quantity);
        packageSizeText = (TextView) root.findViewById(R.id.package_size);
        quantityEdit = (EditText) root.findViewById(R.id.quantity);
        packagesEdit = (EditText) root.findViewById(R.id.packages);
        titleView = root.findViewById(R.id.title);
        // The title view exists only in some layouts; when it is absent, refresh shows the product
        // name as the toolbar subtitle instead.
        actionBarTitle = titleView != null ?
                (TextView) titleView.findViewById(R.id.action_bar_title) : null;
        generalStockText = (TextView) root.findViewById(R.id.stock_general);
        auxStockText = (TextView) root.findViewById(R.id.stock_aux);

        // The stub's parent is made visible and inflated once; refresh later hides or shows the
        // inflated layout per product.
        if (featuresEnabled) {
            ViewStub featureStub = (ViewStub) root.findViewById(R.id.stub1);
            ((View) featureStub.getParent()).setVisibility(View.VISIBLE);
            featureLayout = featureStub.inflate();
            featureNameText = (TextView) featureLayout.findViewById(R.id.featureName);
            featureEdit = (EditText) featureLayout.findViewById(R.id.feature);
            featureListButton = (ImageButton) featureLayout.findViewById(R.id.featureList);
        }

        toolbar.inflateMenu(R.menu.spec_quantity_menu);

        DecimalSeparatorTransformation sep = new DecimalSeparatorTransformation(config
                .getLocale());
        quantityEdit.setTransformationMethod(sep);
        // In integer mode the layout's input type is kept; otherwise decimals are allowed and
        // capped at three fractional digits, matching the three-digit formatting used in refresh.
        if (!integerQuantities) {
            quantityEdit.setInputType(InputType.TYPE_CLASS_NUMBER
                    | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            ViewUtils.addFilter(quantityEdit, DecimalPrecisionFilter.THREE_DECIMALS);
        }

        // refresh runs before the listeners are attached in onViewStateRestored, so the text it
        // fills in does not go through afterTextChanged.
        refresh();
        // When the quantity field is locked, packages are the editable amount and get the focus.
        if (isQuantityPrimary()) {
            packagesEdit.requestFocus();
        } else {
            quantityEdit.requestFocus();
        }

        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the session reference once the fragment is destroyed.
        host = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        toolbar.setOnMenuItemClickListener(null);
        toolbar = null;
        if (titleView != null) {
            titleView.setOnClickListener(null);
            titleView = null;
        }
        codeText = null;
        nameText = null;
        quantityEdit.addTextChangedListener(null);
        quantityEdit.setOnEditorActionListener(null);
        quantityEdit = null;
        packagesEdit.addTextChangedListener(null);
        packagesEdit.setOnEditorActionListener(null);
        packagesEdit = null;
        if (featuresEnabled) {
            featureEdit.addTextChangedListener(null);
            featureEdit.setOnEditorActionListener(null);
            featureListButton.setOnClickListener(null);
            featureListButton.setOnLongClickListener(null);
        }
        featureNameText = null;
        featureEdit = null;
        featureListButton = null;
        featureLayout = null;
        maxQuantityText = null;
        packageSizeText = null;
        generalStockText = null;
        auxStockText = null;
        actionBarTitle = null;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { }

    @Override
    public void afterTextChanged(Editable s) {
        // Programmatic writes from setPackages and setAmount are skipped here.
        if (updating) {
            return;
        }
        View parent = getView();
        // Maps the changed Editable back to its view so one watcher serves all three fields; a
        // null result ends the call.
        View view = ViewUtils.findViewByText(parent, s);
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.quantity:
                // Unparsable text counts as zero, which updateErrorHighlight then flags for a new
                // line.
                setAmount(TextConverter.parseDoubleOrZero(s), false);
                break;
            case R.id.packages:
                setPackages(TextConverter.parseIntOrZero(s), false);
                break;
            case R.id.feature:
                // Tabs and line breaks are stripped as they are typed or pasted into the feature
                // field.
                CharRemover.removeChars(s, "\t\r\n");
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The product is stored even when a line exists; onCreate reads it back only without a
        // line.
        outState.putString(COMMENTS_KEY, comments);
        outState.putParcelable(CONTENT_KEY, item);
        outState.putParcelable(MERCHANDISE_KEY, merchandise);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The key listener lets the hardware Menu key open the toolbar overflow; releaseDialog
        // removes it.
        dialog.setOnKeyListener(this);
        return dialog;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        // The framework restores field text in the super call, before the watchers are attached
        // below, so that text is not treated as user edits.
        super.onViewStateRestored(savedInstanceState);
        toolbar.setOnMenuItemClickListener(this);
        if (titleView != null) {
            titleView.setOnClickListener(this);
        }
        quantityEdit.addTextChangedListener(this);
        quantityEdit.setOnEditorActionListener(this);
        packagesEdit.addTextChangedListener(this);
        packagesEdit.setOnEditorActionListener(this);
        if (featuresEnabled) {
            featureEdit.addTextChangedListener(this);
            featureEdit.setOnEditorActionListener(this);
            featureListButton.setOnClickListener(this);
            featureListButton.setOnLongClickListener(this);
        }
    }

    @Override
    public void onItemClick2(android.support.v4.app.DialogFragment fragment,
            AdapterView<?> parent, View view, int position, long id) {
        switch (fragment.getTag()) {
            case FRAGMENT_FEATURES:
                // Setting the picked text runs afterTextChanged for the feature field, which
                // strips tabs and line breaks.
                fragment.dismiss();
                String feature = (String) parent.getItemAtPosition(position);
                featureEdit.setText(feature);
                break;
        }
    }

    @Override
    public void releaseDialog(Dialog dialog) {
        super.releaseDialog(dialog);
        // Detaches the key listener set in onCreateDialog.
        dialog.setOnKeyListener(null);
    }

    @Override
    public void onDialogCreated(android.support.v4.app.DialogFragment fragment) {
        // Child dialogs are configured from their arguments each time they are created, so a
        // dialog rebuilt after recreation gets the same list and preselection.
        switch (fragment.getTag()) {
            case FRAGMENT_FEATURES:
                Bundle args = fragment.getArguments();
                ArrayList<String> baseFeatures = args.getStringArrayList(BUNDLE_FEATURES);
                // A missing position gives -1, meaning no row is preselected.
                int checked = args.getInt("position", -1);

                FilterableArrayAdapter<String> adapter = new FilterableArrayAdapter<>(
                        R.layout.listitem_single_choice, baseFeatures);
                ListDialog selectDialog = (ListDialog) fragment;
                selectDialog.setTitleRes(R.string.title_select_feature);
                selectDialog.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                selectDialog.setSelectedPos(checked);
                selectDialog.setCancelOnTouchOutside(true);
                selectDialog.setListener(this);
                selectDialog.setAdapter(adapter);
                break;

            case FRAGMENT_COMMENTS:
                String note = fragment.getArguments().getString(BUNDLE_COMMENTS);
                TextInputDialog commentsDialog = (TextInputDialog) fragment;
                commentsDialog.setTitleRes(R.string.title_comments);
                commentsDialog.setHintRes(R.string.hint_enter_comments);
                commentsDialog.setText(note);
                commentsDialog.setInputType(InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                // Line breaks and tabs are ignored, and input is capped at 200 characters over at
                // most 3 lines.
                commentsDialog.setIgnoredChars("\n\r\t");
                commentsDialog.setCancelOnTouchOutside(true);
                commentsDialog.setListener(this);
                commentsDialog.setMaxLength(200);
                commentsDialog.setMaxLines(3);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.featureList:
                showFeaturePicker();
                break;
            case R.id.title:
                openMerchandiseDetails();
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch (actionId) {
            // IME_NULL is sent for the hardware Enter key; it moves focus on while a text editor
            // lies below and falls through to save otherwise.
            case EditorInfo.IME_NULL:
                View next = v.focusSearch(View.FOCUS_DOWN);
                if (next != null && next.onCheckIsTextEditor()) {
                    return false;
                }
                // No further editor below, save like on done.
            case EditorInfo.IME_ACTION_DONE:
                // A null event means a soft keyboard action; for key events only the key-up saves,
                // so one press saves once, while the key-down is still consumed.
                if (event == null || event.getAction() == KeyEvent.ACTION_UP) {
                    saveItem(true);
                }
                return true;
        }
        return false;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // Only the key-up opens the overflow; the key-down is left to default handling.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                toolbar.showOverflowMenu();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.featureList:
                // A long press on the list button clears the feature value.
                featureEdit.setText(null);
                return true;
        }
        return false;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.menu_item_save:
                saveItem(true);
                return true;
            case R.id.menu_item_note:
                showCommentsDialog();
                return true;
        }
        return false;
    }

    @Override
    public void onButtonClick(android.support.v4.app.DialogFragment fragment, int which) {
        switch (fragment.getTag()) {
            case FRAGMENT_COMMENTS:
                // Only the positive button keeps the edited text; any other button discards it.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    fragment.dismiss();
                    comments = ((TextInputDialog) fragment).getText();
                } else {
                    fragment.dismiss();
                }
                break;
        }
    }

    /**
     * The same instance is ignored; a new line replaces any product and takes its comments from
     * the line's description.
     */
    public void setItem(DocumentLine item) {
        if (this.item == item) {
            return;
        }
        this.item = item;
        merchandise = null;
        comments = item != null ? item.description : null;
        // Without a view the state is only stored, and the refresh in onCreateView applies it
        // later.
        if (getView() != null) {
            refresh();
        }
    }

    /**
     * Selecting a product drops any line and its comments; refresh may still find a matching line
     * in quick sale mode.
     */
    public void setMerchandise(Product merch) {
        if (merchandise == merch) {
            return;
        }
        merchandise = merch;
        item = null;
        comments = null;
        if (getView() != null) {
            refresh();
        }
    }

    private void refresh() {
        if (item != null) {
            // merchandise.stock is overwritten with the value calculateItemPrice returns for the
            // line's quantity, and that value later serves as the ceiling in the limit checks and
            // the maximum quantity text.
            merchandise = db.getMerchandise(item.itemUid);
            merchandise.stock = MoneyMath.calculateItemPrice(document, merchandise,
                            settings, item.quantity).doubleValue();
        } else if (merchandise != null) {

            /* In quick sale mode an existing document line of the same product
             * is edited instead of adding another one. */
            if (settings.isQuickSale()) {
                // Lines match by comparing itemUid with productId; the first match wins and its
                // description becomes the comment text.
                ArrayList<DocumentLine> shadowItems = document.getItems();
                if (shadowItems != null) {
                    for (DocumentLine docItem : shadowItems) {
                        if (docItem.itemUid == merchandise.productId) {
                            item = docItem;
                            comments = item.description;
                            merchandise.stock = MoneyMath.calculateItemPrice(
                                    document, merchandise, settings, item.quantity)
                                    .doubleValue();
                            break;
                        }
                    }
                }
            }

            /* No matching line was found, so the product is set up as a new document line. */
            if (item == null) {

                /* Prefill the comments with the merchandise tag field if one is configured. */
                String tagField = settings.getItemTagField();
                // The tag field is looked up on the product by name, and its value is taken as the
                // initial comment for a new line.
                if (!TextUtils.isEmpty(tagField)) {
                    comments = (String) merchandise.getField(tagField);
                }
                // A new line passes zero as the quantity to calculateItemPrice.
                merchandise.stock = MoneyMath.calculateItemPrice(
                        document, merchandise, settings, 0d).doubleValue();
            }
        }
        // The title reflects whether a line exists after the quick sale lookup, so a product found
        // in the document shows as editing.
        toolbar.setTitle(item != null ? R.string.title_edit_item : R.string.title_add_item);
        if (actionBarTitle != null) {
            actionBarTitle.setText(toolbar.getTitle());
        }

        if (item != null) {
            // For an existing line the scanned quantity is added on top. Example: a line with
            // quantity 3 opened by a scan with no "quantity" argument gets 1 added and shows 4;
            // without a scan the default is 0 and it shows 3.
            if (isQuantityPrimary()) {
                setPackages(item.packageCount + (int) getDefaultQuantity(), true);
            } else {
                setAmount(item.quantity + getDefaultQuantity(), true);
            }
        } else {
            if (isQuantityPrimary()) {
                // A new line starts from the settings' default amount, unless opened by a scan,
                // when the scan quantity or 1 is used; in package mode the value is truncated to
                // an int.
                setPackages((int) getQuantityOrDefault(settings.getDefaultAmount()), true);
            } else {
                setAmount(getQuantityOrDefault(settings.getDefaultAmount()), true);
            }
        }
        if (merchandise != null) {

            if (titleView != null) {
                codeText.setText(merchandise.shortName);
                nameText.setText(merchandise.name);
            } else {
                toolbar.setSubtitle(merchandise.name);
            }

            Locale locale = config.getLocale();
            String unit = merchandise.unit;
            if (TextUtils.isEmpty(unit)) {
                unit = getString(R.string.measurement_units);
            }

            // Integer mode truncates the stock values to whole numbers before formatting.
            if (integerQuantities) {
                maxQuantityText.setText(localFormat.formatPatternWithLocale(locale,
                        "%d %s", (int) merchandise.stock, unit));
                generalStockText.setText(localFormat.formatPatternWithLocale(locale,
                        "%d %s", (int) merchandise.overallStock, unit));
                auxStockText.setText(localFormat.formatPatternWithLocale(locale,
                        "%d %s", (int) merchandise.auxStock, unit));

                // rawOpak drives the package line. Example: rawOpak 6 shows "1 = 6" with the unit,
                // while rawOpak -12 shows "12 = 1"; zero clears the text.
                if (merchandise.rawOpak != 0d) {
                    int packageSize = merchandise.rawOpak > 0 ? 1
                            : (int) Math.abs(merchandise.rawOpak);
                    int packages = merchandise.rawOpak > 0 ? (int) merchandise.rawOpak : 1;

                    packageSizeText.setText(localFormat.formatPatternWithLocale(locale,
                            "%d = %d %s", packageSize, packages, unit));
                } else {
                    packageSizeText.setText(null);
                }
            } else {

                // Quantities are shown with 3 digits precision.
                maxQuantityText.setText(localFormat.formatPatternWithLocale(locale,
                        "%s %s", localFormat.formatBigDecimalWithLocale(locale,
                                MoneyMath.toMoney3Double(merchandise.stock), -1), unit));

                generalStockText.setText(localFormat.formatPatternWithLocale(locale,
                        "%s %s", localFormat.formatBigDecimalWithLocale(locale,
                                MoneyMath.toMoney3Double(merchandise.overallStock), -1), unit));
                auxStockText.setText(localFormat.formatPatternWithLocale(locale,
                        "%s %s", localFormat.formatBigDecimalWithLocale(locale,
                                MoneyMath.toMoney3Double(merchandise.auxStock), -1), unit));

                // Same package rule as the integer branch, with three-digit decimals: rawOpak 2.5
                // gives "1 = 2.5" with the unit.
                if (merchandise.rawOpak != 0d) {
                    BigDecimal packageSize = merchandise.rawOpak > 0
                            ? BigDecimal.ONE
                            : MoneyMath.toMoney3Double(Math.abs(merchandise.rawOpak));
                    BigDecimal packages = merchandise.rawOpak > 0
                            ? MoneyMath.toMoney3Double(merchandise.rawOpak)
                            : BigDecimal.ONE;

                    packageSizeText.setText(localFormat.formatPattern("%s = %s %s",
                            localFormat.formatBigDecimalWithLocale(locale, packageSize, -1),
                            localFormat.formatBigDecimalWithLocale(locale, packages, -1), unit));
                } else {
                    packageSizeText.setText(null);
                }
            }
        } else {
            if (titleView != null) {
                codeText.setText(null);
                nameText.setText(null);
            } else {
                toolbar.setSubtitle(merchandise.name);
            }
            maxQuantityText.setText(null);
            packageSizeText.setText(null);
        }

        if (featuresEnabled) {
            // With features on, the Next action moves from either amount field to the feature
            // field.
            quantityEdit.setNextFocusForwardId(R.id.feature);
            packagesEdit.setNextFocusForwardId(R.id.feature);

            // A zero featureRequirement hides the whole feature layout; any other value shows it,
            // and saveItem uses the value 2 to make the feature mandatory.
            if (merchandise.featureRequirement != 0) {
                if (featureLayout.getVisibility() != View.VISIBLE) {
                    featureLayout.setVisibility(View.VISIBLE);
                }
                if (item != null) {
                    featureEdit.setText(item.featureValue);
                }

                String featureId = merchandise.featureId;
                if (featureId != null) {
                    // A missing or empty name falls back to a generic label; the loaded values
                    // feed the picker in showFeaturePicker.
                    String featureName = db.queryString("SELECT nazwa FROM cechy WHERE id = ?",
                            featureId);
                    if (!TextUtils.isEmpty(featureName)) {
                        featureNameText.setText(StringUtils.capitalize(featureName));
                    } else {
                        featureNameText.setText(R.string.amount_feature);
                    }

                    features = db.getFeatureValues(merchandise.featureId);
                    // featureType 1 allows free text plus the list, 2 allows only picking from the
                    // list, and any other value allows free text with no list button; the button
                    // is enabled only when values exist.
                    switch (merchandise.featureType) {
                        case 1:
                            if (!featureEdit.isFocusable()) {
                                featureEdit.setFocusableInTouchMode(true);
                                featureEdit.setInputType(InputType.TYPE_CLASS_TEXT);
                            }
                            if (featureListButton.getVisibility() != View.VISIBLE) {
                                featureListButton.setVisibility(View.VISIBLE);
                            }
                            featureListButton.setEnabled(features != null && !features.isEmpty());
                            break;
                        case 2:
                            if (featureEdit.isFocusable()) {
                                featureEdit.setFocusable(false);
                                featureEdit.setInputType(InputType.TYPE_NULL);
                            }
                            if (featureListButton.getVisibility() != View.VISIBLE) {
                                featureListButton.setVisibility(View.VISIBLE);
                            }
                            featureListButton.setEnabled(features != null && !features.isEmpty());
                            break;
                        default:
                            if (!featureEdit.isFocusable()) {
                                featureEdit.setFocusableInTouchMode(true);
                                featureEdit.setInputType(InputType.TYPE_CLASS_TEXT);
                            }
                            if (featureListButton.getVisibility() != View.GONE) {
                                featureListButton.setVisibility(View.GONE);
                            }
                            break;
                    }
                } else {
                    // Without a featureId the field takes free text and has no list.
                    if (!featureEdit.isFocusable()) {
                        featureEdit.setFocusableInTouchMode(true);
                        featureEdit.setInputType(InputType.TYPE_CLASS_TEXT);
                    }
                    if (featureListButton.getVisibility() != View.GONE) {
                        featureListButton.setVisibility(View.GONE);
                    }
                }
            } else {
                featureLayout.setVisibility(View.GONE);
            }
        }
        // Each amount field ends enabled only if it already was and its lock is off;
        // isQuantityPrimary and isPackagesPrimary read the locks from the settings.
        ViewUtils.setEditableEnabled(quantityEdit,
                quantityEdit.isEnabled() && !isQuantityPrimary());
        ViewUtils.setEditableEnabled(packagesEdit,
                packagesEdit.isEnabled() && !isPackagesPrimary());
    }

    private void openMerchandiseDetails() {
        if (merchandise == null) {
            return;
        }
        // Nothing opens unless the fragment is resumed.
        if (!isResumed()) {
            return;
        }
        Bundle data = new Bundle(1);
        data.putLong("esale:ID", merchandise.productId);

        Intent intent = new Intent(getContext(), DetailsActivity.class);
        intent.putExtra("com.mayer.esale3.b2b.extra.DETAILS", 6)
              .putExtra("com.mayer.esale3.b2b.extra.DATA", data);
        startActivity(intent);
    }

    private void showFeaturePicker() {
        // The current text is matched against the values ignoring case to preselect its row; with
        // no text or no match the index stays -1.
        String selectedFeature = ViewUtils.getTextOrNull(featureEdit);
        int selectedIndex = -1;
        if (selectedFeature != null) {
            for (int i = 0, j = features.size(); i < j; i++) {
                String feature = features.get(i);
                if (selectedFeature.equalsIgnoreCase(feature)) {
                    selectedIndex = i;
                    break;
                }
            }
        }

        Bundle data = new Bundle(2);
        // The list is handed over through the arguments and read back in onDialogCreated.
        data.putStringArrayList(BUNDLE_FEATURES, features);
        data.putInt("position", selectedIndex);

        ListDialog featureDialog = new ListDialog();
        featureDialog.setArguments(data);
        featureDialog.show(getChildFragmentManager(), FRAGMENT_FEATURES);
    }

    private void saveItem(boolean additional) {
        // A document without an item list is an illegal state, not a user error, so it throws
        // instead of showing a toast.
        ArrayList<DocumentLine> items = document.getItems();
        if (items == null) {
            throw new IllegalStateException("Document has no items");
        }
        // The fields are parsed again here, with unparsable text counting as zero.
        double quantity = TextConverter.parseDoubleOrZero(quantityEdit.getText());
        int packageCount = TextConverter.parseIntOrZero(packagesEdit.getText());

        // Incoming documents skip the quantity checks.
        if (document.type != DocumentType.IN) {
            // A negative quantity is always rejected; quantity above stock is rejected only when
            // limits apply, the type is a service type and the product type is not 1. Example:
            // stock 5 and quantity 6 under those conditions show the invalid amount toast and keep
            // the dialog open.
            if (quantity < 0d || (limitedQuantities && quantity > merchandise.stock
                    && settings.getServiceTypes().contains(document.type)
                    && merchandise.type != 1)) {
                quantityEdit.requestFocus();
                ToastUtils.makeToast(getContext(), R.string.toast_item_invalid_amount,
                        Toast.LENGTH_LONG).show();
                return;

            }
            // Zero on a new line is an input error; zero on an existing line removes it, clears
            // its new flag, recalculates totals, notifies observers with both codes and closes the
            // dialog.
            if (quantity == 0d) {

                if (item == null) {
                    quantityEdit.requestFocus();
                    ToastUtils.makeToast(getContext(), R.string.toast_item_invalid_amount,
                            Toast.LENGTH_LONG).show();
                } else {
                    items.remove(item);
                    db.setNew(item.itemUid, false);
                    document.recalculateTotals(settings);

                    host.notifyObservers(null, 23);
                    host.notifyObservers(null, 22);
                    dismiss();
                }
                return;
            }
        }

        String featureValue;
        if (featuresEnabled && merchandise.featureRequirement != 0) {
            featureValue = ViewUtils.getTextOrNull(featureEdit);
            if (featureValue != null) {
                // Line breaks and tabs inside the feature become spaces, and an empty result is
                // stored as null.
                featureValue = featureValue.replaceAll("(\r\n|\r|\n|\n\r|\t)", " ");
            }
            featureValue = !TextUtils.isEmpty(featureValue) ? featureValue : null;
            // A missing feature blocks saving only when featureRequirement is 2 and the document
            // type demands strict features; for list-only features the focus stays put because the
            // field cannot take it.
            if (merchandise.featureRequirement == 2
                    && document.type.hasStrictFeatures()
                    && featureValue == null) {
                if (merchandise.featureType != 2) {
                    featureEdit.requestFocus();
                }
                ToastUtils.makeToast(getContext(), R.string.toast_item_invalid_feature,
                        Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            featureValue = null;
        }

        if (TextUtils.isEmpty(comments)) {
            comments = null;
        }
        // itemNotFound records whether this call created the line, which decides whether it is
        // appended below.
        boolean itemNotFound = item == null;
        if (itemNotFound) {
            item = new DocumentLine(document, merchandise);
        }
        item.quantity = quantity;
        item.packageCount = packageCount;
        // The line is priced from the product's purchase price rounded by
        // MoneyMath.toMoney2Double; WG documents get zero net and gross prices, and all discounts
        // and the price number are reset.
        item.price = MoneyMath.toMoney2Double(merchandise.purchasePrice).doubleValue();
        item.netPrice = document.type != DocumentType.WG ? item.price : 0d;
        item.grossPrice = document.type != DocumentType.WG
                ? MoneyMath.applyMarkup(item.price, merchandise.vatRate).doubleValue() : 0d;
        item.discount = 0d;
        item.discountNet = 0d;
        item.discountGross = 0d;
        item.description = comments;
        item.priceNumber = -1;
        item.featureValue = featureValue;
        // Outside quick sale mode mergeItem may combine the line with an existing one, in which
        // case it is not appended; quick sale mode already reused the existing line in refresh.
        if (!settings.isQuickSale() && document.mergeItem(item)) {
            itemNotFound = false;
        }
        if (itemNotFound) {
            items.add(item);
        }
        db.setNew(item.itemUid, true);
        document.recalculateTotals(settings);

        // The same two notification codes are sent in the same order as in the removal branch.
        host.notifyObservers(null, 23);
        host.notifyObservers(null, 22);

        // The non-interactive path used for scans runs the dismiss callback and shows a toast for
        // one stored item before closing.
        if (!additional) {
            onDismiss(getDialog());

            String text = getResources().getQuantityString(R.plurals.toast_item_stored, 1, 1);
            ToastUtils.createToast(getContext(), text, Toast.LENGTH_SHORT).show();
        }
        dismiss();
    }

    private void updateErrorHighlight() {
        boolean error;
        // Flags the field in red by most of saveItem's rules: negative, zero on a new line, or
        // above stock for limited quantities and product types other than 1; unlike saveItem, it
        // does not check the document's service types.
        double amount = TextConverter.parseDoubleOrZero(quantityEdit.getText());
        if (amount < 0d) {
            error = true;
        } else if (amount == 0d && item == null) {
            error = true;
        } else if (limitedQuantities) {
            error = merchandise.type != 1 && amount > merchandise.stock;
        } else {
            error = false;
        }
        setErrorSpan(quantityEdit, error);
    }

    private void showCommentsDialog() {
        Bundle data = new Bundle(1);
        data.putString(BUNDLE_COMMENTS, comments);

        TextInputDialog dialog = new TextInputDialog();
        dialog.setArguments(data);
        dialog.show(getChildFragmentManager(), FRAGMENT_COMMENTS);
    }

    private double getDefaultQuantity() {
        // Outside a scan the extra quantity added to an existing line is zero.
        return getQuantityOrDefault(0d);
    }

    private double getQuantityOrDefault(double defValue) {
        Bundle data = getArguments();
        // A scan without a "quantity" argument counts as one unit.
        if (data != null && data.containsKey("plu")) {
            return data.containsKey("quantity") ? data.getDouble("quantity")
                    : 1d;
        }
        return defValue;
    }

    /**
     * Returns whether the quantity field is locked and the amount is entered as packages.
     *
     * @return whether packages are entered instead of the quantity
     */
    private boolean isQuantityPrimary() {
        int mode = settings.getAmountEditLock();
        switch (mode) {
            case 1:
                // Mode 1 locks the quantity only for products whose rawOpak is not -1, 0 or 1;
                // mode 2 always locks it.
                return merchandise.rawOpak != -1d && merchandise.rawOpak != 0d
                        && merchandise.rawOpak != 1d;
            case 2:
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns whether the packages field is locked.
     *
     * @return whether the packages field should not be edited
     */
    private boolean isPackagesPrimary() {
        int mode = settings.getPackageEditLock();
        switch (mode) {
            case 1:
                // Mode 1 locks packages exactly for the rawOpak values -1, 0 and 1, the opposite
                // of the quantity rule, so under mode 1 for both settings one field stays
                // editable.
                return merchandise.rawOpak == -1d || merchandise.rawOpak == 0d
                        || merchandise.rawOpak == 1d;
            case 2:
                return true;
            default:
                return false;
        }
    }

    private void setErrorSpan(EditText editor, boolean on) {
        Editable text = editor.getText();
        if (text == null) {
            return;
        }
        // One shared span instance is used; getSpanStart returns -1 while it is not attached, so
        // it is never added twice.
        boolean contains = text.getSpanStart(errorSpan) > -1;
        if (on) {
            if (!contains) {
                // An inclusive span also covers text typed at either end while the error remains.
                text.setSpan(errorSpan, 0, editor.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }
        } else {
            if (contains) {
                text.removeSpan(errorSpan);
            }
        }
    }

    private void setPackages(int packages, boolean ext) {
        // The flag stays set until the end so the quantity write below does not feed back through
        // afterTextChanged.
        updating = true;

        // The quantity is opak times the package count. Example: 4 packages with opak 2.5 give
        // 10.0, written as "10" in integer mode or as a three-digit decimal otherwise.
        double amount = merchandise.opak * packages;
        if (integerQuantities) {
            quantityEdit.setTextKeepState(Integer.toString((int) amount));
        } else {
            quantityEdit.setTextKeepState(localFormat.formatBigDecimalWithDigits(
                    MoneyMath.toMoney3Double(amount), -1));
        }
        // ext is true for writes from refresh; a user edit of the packages field leaves that
        // field's text alone.
        if (ext) {
            packagesEdit.setText(localFormat.formatPattern("%d", packages));
            packagesEdit.setSelection(packagesEdit.length());
        }
        updateErrorHighlight();
        updating = false;
    }

    private void setAmount(double amount, boolean ext) {
        updating = true;

        // Packages are the floored quotient of amount and opak. Example: amount 7.5 with opak 2
        // gives 3.75, floored to 3 packages.
        int packages = (int) Math.floor(amount / merchandise.opak);
        // Only writes from refresh also rewrite the quantity field and move the cursor to its end;
        // a user edit leaves the text alone.
        if (ext) {
            if (integerQuantities) {
                quantityEdit.setText(localFormat.formatPattern("%d", (int) amount));
            } else {
                quantityEdit.setText(localFormat.formatBigDecimalWithDigits(
                        MoneyMath.toMoney3Double(amount), -1));
            }
            quantityEdit.setSelection(quantityEdit.length());
        }
        packagesEdit.setTextKeepState(Integer.toString(packages));
        updateErrorHighlight();
        updating = false;
    }
}
