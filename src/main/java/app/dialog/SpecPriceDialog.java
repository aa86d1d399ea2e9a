/*
 * Dialog fragment that adds a product to the current sales document or edits one of its lines,
 * with linked quantity/package fields and linked net, gross, discount and margin fields.
 * setMerchandise or setEditingItem picks the subject, and bindItem fills every view from it, the
 * document, the session's policy and the client's purchase history. The update methods keep the
 * linked fields in step as the user types, and the updatingFields flag stops their own writes from
 * re-entering afterTextChanged. saveItem checks stock, discount, minimum price, margin and feature
 * rules, writes the line into the document, recalculates totals and notifies the session's
 * observers. Child dialogs for comments, feature values and photo removal report back through the
 * listener callbacks.
 */
package app.dialog;

import activities.DetailsActivity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.mayer.esale3.R;

import app.actions.ScanMode;
import app.adapter.DoubleChoiceAdapter;
import app.adapter.DoubleChoiceAdapter2;
import app.adapter.FilterableArrayAdapter;
import app.selection.ViewUtils;
import app.text.CharRemover;
import app.text.DecimalPrecisionFilter;
import app.text.DecimalSeparatorTransformation;
import app.text.StringUtils;
import app.util2.DateFormats;
import app.util2.LicenseManager;
import app.util2.MoneyMath;
import app.util2.NumberFormatter;
import app.util2.PhotoPicker;
import app.util2.TextConverter;
import content.PreferencesStore;
import content.ProfileSettings;
import content.ThemeUtils;
import data.AppDatabase;
import data.DocumentLine;
import data.DocumentSession;
import data.DocumentType;
import data.PriceLevel;
import data.Product;
import data.ItemDraft;
import data.RankedRecord;
import data.SalesDocument;
import data.TypeCode;
import data.DocumentSession.SessionOwner;
import widget.PopupLayout;
import widget.ToastUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Locale;

/**
 * The dialog is its own listener for clicks, long clicks, editor actions, text changes, dialog
 * keys, toolbar menu items, child dialogs and popup items, so each callback below branches on the
 * view id or dialog tag it receives. Listeners are attached in onViewStateRestored and detached in
 * onDestroyView, so they are live only while the view exists.
 */
public final class SpecPriceDialog extends BaseAgendaDialog implements View.OnClickListener,
        View.OnLongClickListener, TextView.OnEditorActionListener, TextWatcher,
        DialogInterface.OnKeyListener, Toolbar.OnMenuItemClickListener, DialogListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Session owned by the hosting activity. onCreate reads the database, policy, preferences and
     * document from it, and onDetach drops the reference again.
     */
    private DocumentSession dataSession;
    private AppDatabase itemStore;
    /**
     * Document being edited. saveItem changes its item list in place and then asks it to
     * recalculate totals.
     */
    private SalesDocument document;
    /**
     * Policy object whose flags decide which checks saveItem and updateWarnings run, which fields
     * may be edited and how the initial price is chosen.
     */
    private ProfileSettings salesPolicy;
    private PreferencesStore userSettings;
    private NumberFormatter formatter;
    /**
     * Currency of the user's locale, printed after the lowest price and after history prices.
     */
    private Currency currency;
    /**
     * When true, quantities are printed as whole numbers and the quantity fields keep the layout's
     * input type. When false, onCreateView switches them to decimal input with three places.
     */
    private boolean integerQuantities;
    /**
     * One span object is shared by all the input fields. applyWarningSpan tells whether it is
     * attached to a given field from its span start.
     */
    private ForegroundColorSpan warningSpan;

    private Toolbar toolbar;
    private TextView codeView;
    private TextView nameView;
    private TextView maxQuantityView;
    private TextView packageSizeView;
    private TextView basePriceView;
    private TextView basePriceNameView;
    private TextView basePriceLabel;
    private TextView priceTypeView;
    private TextView discountLabel;
    private TextView marginLabel;
    private TextView lowestPriceView;
    private TextView maxDiscountView;
    private TextView minMarginView;
    private TextView featureNameView;
    private EditText featureInput;
    private ImageButton featureListButton;
    /**
     * The feature and agreement views exist only after their stubs are inflated in onCreateView,
     * so they stay null unless hasFeatures or hasAgreement is set.
     */
    private View featurePanel;
    private Spinner agreementSpinner;
    private EditText quantityInput;
    private EditText returnsInput;
    private EditText packagesInput;
    private EditText netPriceInput;
    private EditText grossPriceInput;
    private EditText discountInput;
    private EditText marginInput;
    /**
     * Popup that lists the price levels. A tap copies that level's price into the price field, and
     * a long tap switches the base level itself.
     */
    private PopupLayout basePricePopup;
    private PopupLayout historyPopup;
    private View historyPanel;
    private TextView historyDateView;
    private TextView historyDataView;
    private TextView stockGeneralView;
    private TextView stockAuxView;

    /**
     * The title container is optional in the layout. When it is absent, the product name goes into
     * the toolbar subtitle and the code is not shown.
     */
    private View titleView;
    private TextView actionBarTitle;
    private ImageView photoView;
    /**
     * Created in onCreate with a key made from the document type, document number and product, so
     * a photo is tied to one product line of one document.
     */
    private PhotoPicker photoHelper;

    /**
     * Product being shown. For an edited line, bindItem reloads it from the store by the line's
     * item uid, so a value restored from saved state is replaced.
     */
    private Product merchandise;
    /**
     * Line being edited, or null while adding. saveItem creates it on the first save. In quick
     * sale mode bindItem may point it at an existing line for the same product.
     */
    private DocumentLine editingItem;

    /**
     * First entry of the purchase history for the client and product, or null. Depending on policy
     * it can set the initial price, and a tap in the history popup can copy quantity and price.
     */
    private ItemDraft lastHistoryEntry;
    /**
     * Level whose price is the base price. setMerchandise and setEditingItem reset it to
     * Integer.MIN_VALUE, which matches no level until bindItem assigns a real one.
     */
    private int priceLevelIndex;
    /**
     * Records how the current price was reached: 1 for a typed or picked price, 2 for a U record,
     * 3 for a discount or a level switch, 4 for a margin. saveItem stores it as the line's change
     * code only when the net price differs from unitPrice.
     */
    private int priceSource;
    /**
     * Base net price of the selected level, rounded to two places. Discounts are computed against
     * it, and a value of zero keeps the discount field hidden.
     */
    private double unitPrice;
    /**
     * Comment for the line. It comes from the existing line, a product field named by the policy,
     * or the comment dialog. Empty text becomes null when saved.
     */
    private String comments;
    private DoubleChoiceAdapter priceLevelAdapter;
    /**
     * Price levels from the store. The label of the level equal to priceLevelIndex is shown beside
     * the base price.
     */
    private ArrayList<PriceLevel> priceLevels;
    /**
     * Allowed values for the product's feature, loaded in bindItem. showFeatureDialog searches it
     * when the field holds text, so it must be non-null whenever the list button is usable.
     */
    private ArrayList<String> featureNames;

    /**
     * True when the document type both changes and limits quantities. Only then can a quantity
     * above stock be flagged or refused.
     */
    private boolean quantityLimited;
    /**
     * Whether the gross price field is shown in place of the net one. The menu toggle persists it
     * in user settings.
     */
    private boolean grossPrices;
    private boolean showPriceParams;
    private boolean hasFeatures;
    private boolean hasAgreement;
    /**
     * Selects the margin formula passed to MoneyMath. It also sets the fallback margin (zero when
     * true, a hundred when false) and whether updateFromMargin caps margins below a hundred.
     * onCreate sets it when the policy's margin setting is not 1.
     */
    private boolean taxInclusive;
    /**
     * Set while an update method writes into the linked fields. afterTextChanged ignores changes
     * while it is set, so derived writes do not start another recalculation.
     */
    private boolean updatingFields;

    /**
     * Swaps the visible price field between net and gross and redraws the base price and lowest
     * price in that kind. If the hidden field had focus, focus moves to the other one with the
     * cursor at the end. Both fields already hold matching values because the update methods write
     * both, so no recalculation is needed. Nothing happens when the mode does not change.
     */
    private void setGrossMode(boolean gross) {
        if (grossPrices == gross) return;
        grossPrices = gross;
        if (grossPrices) {
            boolean selected = netPriceInput.isFocused();
            basePriceView.setText(formatter.formatPattern("%.2f",
                    MoneyMath.applyMarkup(Double.valueOf(unitPrice), Double.valueOf(merchandise.vatRate))));
            priceTypeView.setText(R.string.amount_gross_price);

            grossPriceInput.setVisibility(View.VISIBLE);
            netPriceInput.setVisibility(View.GONE);
            if (selected) {
                grossPriceInput.requestFocus();
                grossPriceInput.setSelection(grossPriceInput.length());
            }
            // Keyboard "next" from quantity must reach the visible price field, so the forward
            // target follows the mode.
            quantityInput.setNextFocusForwardId(R.id.gross_price);
            lowestPriceView.setText(formatter.formatPattern("%s %s",
                    MoneyMath.applyMarkup(Double.valueOf(getMinimumPrice()), Double.valueOf(merchandise.vatRate)), currency));
        } else {
            boolean selected = grossPriceInput.isFocused();
            basePriceView.setText(formatter.formatPattern("%.2f", MoneyMath.toMoney2(Double.valueOf(unitPrice))));
            priceTypeView.setText(R.string.amount_net_price);

            netPriceInput.setVisibility(View.VISIBLE);
            grossPriceInput.setVisibility(View.GONE);
            if (selected) {
                netPriceInput.requestFocus();
                netPriceInput.setSelection(netPriceInput.length());
            }
            quantityInput.setNextFocusForwardId(R.id.net_price);
            lowestPriceView.setText(formatter.formatPattern("%s %s",
                    MoneyMath.toMoney2(Double.valueOf(getMinimumPrice())), currency));
        }
    }

    /**
     * Adds or removes the warning colour on one field. The span is set inclusive at both ends, so
     * characters typed at either edge also take the colour. A field with null text is left alone.
     */
    private void applyWarningSpan(EditText input, boolean warn) {
        Editable text = input.getText();
        if (text == null) return;
        // getSpanStart returns -1 when the span is not attached to this text, so this tells
        // whether the warning is already on.
        boolean has = text.getSpanStart(warningSpan) > -1;
        if (warn) {
            if (!has) text.setSpan(warningSpan, 0, input.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        } else if (has) {
            text.removeSpan(warningSpan);
        }
    }

    /**
     * Shows or hides the discount, margin and base price rows when the menu option changes.
     * Discount views change only when a base price exists, and margin views only when the product
     * has a purchase price, so rows that bindItem hid for lack of data stay hidden. Nothing
     * happens when the state does not change.
     */
    private void setPriceParamsVisible(boolean visible) {
        if (showPriceParams == visible) return;
        showPriceParams = visible;
        int discountVis = showPriceParams ? View.VISIBLE : View.INVISIBLE;
        if (unitPrice > 0) {
            // Focus moves to the visible price field before the discount field hides, so the
            // cursor is not left in an invisible view.
            if (discountInput.isFocused() && !showPriceParams) {
                (grossPrices ? grossPriceInput : netPriceInput).requestFocus();
            }
            discountLabel.setVisibility(discountVis);
            discountInput.setVisibility(discountVis);
            maxDiscountView.setVisibility(discountVis);
            // An invisible discount field keeps its space but must not take focus. Showing it
            // again restores focus on touch.
            if (discountVis == View.INVISIBLE) {
                discountInput.setFocusable(false);
            } else {
                discountInput.setFocusableInTouchMode(true);
            }
        }
        lowestPriceView.setVisibility(discountVis);
        // The margin and base price rows collapse with GONE instead of keeping their space, unlike
        // the discount row above.
        discountVis = showPriceParams ? View.VISIBLE : View.GONE;
        if (merchandise != null && merchandise.purchasePrice > 0) {
            if (marginInput.isFocused() && !showPriceParams) {
                (grossPrices ? grossPriceInput : netPriceInput).requestFocus();
            }
            marginLabel.setVisibility(discountVis);
            marginInput.setVisibility(discountVis);
            minMarginView.setVisibility(discountVis);
        }
        basePriceLabel.setVisibility(discountVis);
        basePricePopup.setVisibility(discountVis);
        basePriceNameView.setVisibility(discountVis);
    }

    /**
     * Fills the whole dialog from editingItem or merchandise and the session state, and clears the
     * inputs when both are null. The order is: product, level and base price first, then history,
     * then quantity and prices through the update methods, then labels, the feature and agreement
     * panels, and last visibility and editability. Later steps read the values set by earlier
     * ones, so the steps cannot be reordered freely. It is called from onCreateView and from the
     * two setters once a view exists.
     */
    private void bindItem() {
        final ArrayList<DocumentType> formalTypes = salesPolicy.getFormalTypes();
        if (editingItem != null) {
            // Editing: the product is reloaded from the store, and the base price and level come
            // from the line, not from the current price list.
            merchandise = itemStore.getMerchandise(editingItem.itemUid);
            // stock is replaced by what calculateItemPrice returns for this document, given the
            // quantity the line already holds. maxQuantityView shows this value, and the quantity
            // checks compare against it.
            merchandise.stock = MoneyMath.calculateItemPrice(document, merchandise,
                    salesPolicy, editingItem.quantity).doubleValue();

            priceLevelIndex = editingItem.priceNumber;
            unitPrice = editingItem.price;
        } else if (merchandise != null) {
            // Adding: the level comes from the document, and the base price is the product's price
            // at that level, rounded to two places.
            priceLevelIndex = document.priceNumber;
            unitPrice = MoneyMath.toMoney2(merchandise.getPriceByIndex(priceLevelIndex)).doubleValue();
            // In quick sale mode a product already on the document is edited instead of added
            // twice. The first line with the same product id becomes editingItem, brings its
            // comment along, and its quantity is used for the stock value.
            if (salesPolicy.isQuickSale()) {
                ArrayList<DocumentLine> items = document.getItems();
                if (items != null) {
                    for (DocumentLine line : items) {
                        if (line.itemUid == merchandise.productId) {
                            editingItem = line;
                            comments = line.description;
                            merchandise.stock = MoneyMath.calculateItemPrice(
                                    document, merchandise, salesPolicy, line.quantity).doubleValue();
                            break;
                        }
                    }
                }
            }
            // Still a new line: the comment is pre-filled from the product field named by the
            // policy, when one is configured. Stock is computed with no quantity already taken.
            if (editingItem == null) {
                String itemTagField = salesPolicy.getItemTagField();
                if (!TextUtils.isEmpty(itemTagField)) {
                    comments = (String) merchandise.getField(itemTagField);
                }
                merchandise.stock = MoneyMath.calculateItemPrice(
                        document, merchandise, salesPolicy, 0.0).doubleValue();
            }
        }
        // The title follows editingItem after the quick sale lookup, so reusing an existing line
        // shows the edit title.
        toolbar.setTitle(editingItem != null ? R.string.title_edit_item : R.string.title_add_item);
        if (actionBarTitle != null) {
            actionBarTitle.setText(toolbar.getTitle());
        }
        String units = getString(R.string.measurement_units);
        Locale locale = userSettings.getLocale();
        if (merchandise != null) {
            if (!TextUtils.isEmpty(merchandise.unit)) {
                units = merchandise.unit;
            }
            // Purchase history is the client's, so a document without a client has none.
            if (LicenseManager.getInstance().hasFeatureBit(512) &&
                    document.type.hasHistory() && document.clientId != null) {
                // The payer's history is used only when the document has a payer and the policy
                // asks for it. Otherwise a null payer is passed with the client id.
                String payer = null;
                if (document.payerId != null && salesPolicy.isShowPayerHistory()) {
                    payer = document.payerId;
                }
                // The whole history list feeds the popup, and its first entry becomes
                // lastHistoryEntry for the summary panel and price defaults.
                ArrayList<ItemDraft> data = itemStore.getItemHistory(
                        document.clientId, payer, merchandise.externalId, -1);
                DoubleChoiceAdapter2 dialogListAdapter2 = new DoubleChoiceAdapter2(data, merchandise);
                historyPopup.setAdapter(dialogListAdapter2);
                if (data != null && !data.isEmpty()) {
                    lastHistoryEntry = data.get(0);
                }
            } else {
                // Without history the earlier entry is cleared, so another product's history is
                // not shown.
                lastHistoryEntry = null;
            }
            ItemDraft historyEntry = lastHistoryEntry;
            if (historyEntry != null) {
                String pattern;
                // Entries with a non-zero record id are shown with date and time, the others with
                // the date only. The note is parsed in either stored form and rewritten in the
                // user's locale.
                if (historyEntry.recordId != 0L) {
                    pattern = DateFormats.getDateTimePattern(locale, 1, 3);
                } else {
                    pattern = DateFormats.getDatePattern(locale, 1);
                }
                String noteText = DateFormats.reformatDateWithLocale(locale,
                        historyEntry.note, pattern, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd");
                historyPanel.setVisibility(View.VISIBLE);
                View view = historyPanel;
                // History can be applied only to a line that is not part of a promotion, and the
                // popup follows the panel's enabled state.
                view.setEnabled(editingItem == null || editingItem.promotionId == null);
                historyPopup.setEnabled(historyPanel.isEnabled());
                historyDateView.setText(historyEntry.shortName != null ?
                        formatter.formatPattern("%s [%s]", noteText, historyEntry.shortName) :
                        noteText);
                // Shows quantity, unit, net price, gross price in brackets and currency. With
                // whole-number quantities a weight of 3.0 prints as 3; otherwise it goes through
                // three-place rounding.
                historyDataView.setText(formatter.formatPatternWithLocale(locale,
                        "%s %s \u00d7 %.2f (%.2f) %s",
                        integerQuantities ? Integer.valueOf((int) historyEntry.weight) :
                                formatter.formatBigDecimalWithLocale(locale,
                                        MoneyMath.toMoney3(Double.valueOf(historyEntry.weight)), -1),
                        units, historyEntry.amount,
                        MoneyMath.applyMarkup(Double.valueOf(historyEntry.amount), Double.valueOf(merchandise.vatRate)),
                        currency));
            } else {
                historyPanel.setVisibility(View.GONE);
                historyDateView.setText(null);
                historyDataView.setText(null);
            }
        }
        // editable is reused through the rest of the method for different locks, so each use sets
        // it again before reading it.
        boolean editable = true;
        if (editingItem != null) {
            // A scanned PLU quantity is added to what the line already holds, entered either as
            // packages or as units depending on usesPackages. For example, a line with 5 and a
            // scan quantity of 2 shows 7. Passing true writes the text into the field itself.
            if (usesPackages()) {
                updateFromPackages((int) getInitialQuantity() + editingItem.packageCount, true);
            } else {
                updateFromQuantity(getInitialQuantity() + editingItem.quantity, true);
            }
            returnsInput.setText(formatter.formatBigDecimalWithDigits(
                    MoneyMath.toMoney3(Double.valueOf(editingItem.returns)), -1));

            // The stored net, gross and discount are written directly instead of through
            // updateFromPrice, so they are shown as saved and not recomputed. Only the margin is
            // derived here, from the stored net price and the purchase price.
            netPriceInput.setText(formatter.formatPattern("%.2f", MoneyMath.toMoney2(Double.valueOf(editingItem.netPrice))));
            grossPriceInput.setText(formatter.formatPattern("%.2f", MoneyMath.toMoney2(Double.valueOf(editingItem.grossPrice))));
            discountInput.setText(formatter.formatPattern("%.2f", MoneyMath.toMoney2(Double.valueOf(editingItem.discount))));
            marginInput.setText(formatter.formatPattern("%.2f",
                    MoneyMath.percentDifference(Double.valueOf(editingItem.netPrice),
                            Double.valueOf(merchandise.purchasePrice), taxInclusive)));
            // Colours out-of-range values as soon as the stored line is shown, before the user
            // types.
            updateWarnings();
            // A promotion line keeps its quantity, packages and agreement locked.
            if (editingItem.promotionId == null) {
                editable = true;
            } else {
                editable = false;
            }
            ViewUtils.setEditableEnabled(quantityInput, editable);
            ViewUtils.setEditableEnabled(packagesInput, editable);
            if (agreementSpinner != null) {
                agreementSpinner.setEnabled(editable);
            }
            // With access bit 0x20 set, prices stay editable only on a non-promotion line whose
            // document type is not formal or whose product has no formal price. Without the bit,
            // onCreateView has already disabled them.
            if ((salesPolicy.getAccessType() & 0x20) == 0x20) {
                if (editable && (!formalTypes.contains(document.type) || !(merchandise.formalPrice > 0))) {
                    editable = true;
                } else {
                    editable = false;
                }
                ViewUtils.setEditableEnabled(netPriceInput, editable);
                ViewUtils.setEditableEnabled(grossPriceInput, editable);
                ViewUtils.setEditableEnabled(discountInput, editable);
                ViewUtils.setEditableEnabled(marginInput, editable);
                ViewUtils.setEditableEnabled(basePriceView, editable);
                basePricePopup.setEnabled(editable);
            }
        } else if (merchandise != null) {
            // New line: the quantity is the scanned PLU quantity, or without a scan the policy's
            // default amount.
            if (usesPackages()) {
                updateFromPackages((int) getQuantityFromBundle(salesPolicy.getDefaultAmount()), true);
            } else {
                updateFromQuantity(getQuantityFromBundle(salesPolicy.getDefaultAmount()), true);
            }
            returnsInput.setText(null);

            // Formal price lock: on a formal document type, a product with a positive formal price
            // gets that price, and the price fields are locked when access bit 0x20 is set.
            if (!formalTypes.contains(document.type) || !(merchandise.formalPrice > 0)) {
                editable = true;
            } else {
                editable = false;
            }
            if ((salesPolicy.getAccessType() & 0x20) == 0x20) {
                ViewUtils.setEditableEnabled(netPriceInput, editable);
                ViewUtils.setEditableEnabled(grossPriceInput, editable);
                ViewUtils.setEditableEnabled(discountInput, editable);
                ViewUtils.setEditableEnabled(marginInput, editable);
                ViewUtils.setEditableEnabled(basePriceView, editable);
                basePricePopup.setEnabled(editable);
            }
            // The initial price is chosen in this order. First the formal price, which is passed
            // as a gross price. Then the first history entry's price, if the policy prefers
            // history. Then the plain base price, for a promotional product that may not be
            // discounted. Otherwise the session's calculated record, falling back to the base
            // price when there is none.
            if (!editable) {
                updateFromPrice(merchandise.formalPrice, true, true);
            } else if (lastHistoryEntry != null && salesPolicy.isHistoricalPriceDefault()) {
                updateFromPrice(lastHistoryEntry.amount, false, true);
            } else if (merchandise.promotion && !salesPolicy.isDiscountablePromotional()) {
                updateFromPrice(unitPrice, false, true);
            } else {
                // getCalcResult may return a ranking for this product. Its minRank replaces the
                // base level only when it lies in the level range -5 to 9, and this happens before
                // any subtype below reads unitPrice.
                RankedRecord record = dataSession.getCalcResult(merchandise);
                if (record != null) {
                    int priceLevel = record.minRank;
                    if (priceLevel >= -5 && priceLevel <= 9) {
                        priceLevelIndex = priceLevel;
                        unitPrice = MoneyMath.toMoney2(merchandise.getPriceByIndex(priceLevel)).doubleValue();
                    }
                    switch (record.subType) {
                        // C sets a fixed net price from minValue.
                        case C:
                            updateFromPrice(record.minValue, false, true);
                            priceSource = 1;
                            break;
                        // R normally applies maxValue as a discount. For product type 2 under base
                        // type K the base price is kept instead, and priceSource is left
                        // unchanged.
                        case R:
                            if (record.baseType == TypeCode.BaseType.K &&
                                    merchandise.type == 2) {
                                updateFromPrice(unitPrice, false, true);
                            } else {
                                updateFromDiscount(record.maxValue, true);
                                priceSource = 3;
                            }
                            break;
                        // U subtracts ratio from the base price, stopping at zero: unitPrice 10
                        // with ratio 1.5 gives 8.5, and with ratio 12 gives 0.
                        case U:
                            updateFromPrice(Math.max(0.0, unitPrice - record.ratio), false, true);
                            priceSource = 2;
                            break;
                        default:
                            break;
                    }
                } else {
                    updateFromPrice(unitPrice, false, true);
                }
            }
        } else {
            // With neither a product nor a line, every input is cleared.
            quantityInput.setText(null);
            packagesInput.setText(null);
            returnsInput.setText(null);

            netPriceInput.setText(null);
            grossPriceInput.setText(null);
            discountInput.setText(null);
            marginInput.setText(null);
        }
        if (merchandise != null) {
            if (titleView != null) {
                codeView.setText(merchandise.shortName);
                nameView.setText(merchandise.name);
            } else {
                toolbar.setSubtitle(merchandise.name);
            }
            // Stock figures follow the quantity mode. With whole numbers they are cut to integers
            // by the int cast, so 4.7 shows as 4.
            if (integerQuantities) {
                maxQuantityView.setText(formatter.formatPatternWithLocale(locale,
                        "%d %s", (int) merchandise.stock, units));
                stockGeneralView.setText(formatter.formatPatternWithLocale(locale,
                        "%d %s", (int) merchandise.overallStock, units));
                stockAuxView.setText(formatter.formatPatternWithLocale(locale,
                        "%d %s", (int) merchandise.auxStock, units));
                // Package size reads as "packages = units". A positive rawOpak of 12 prints "1 =
                // 12" with the unit, a negative one of -4 prints "4 = 1", and zero leaves the
                // label empty.
                if (merchandise.rawOpak != 0) {
                    packageSizeView.setText(
                            formatter.formatPatternWithLocale(locale, "%d = %d %s",
                                    (int) (merchandise.rawOpak > 0 ? 1 : Math.abs(merchandise.rawOpak)),
                                    (int) (merchandise.rawOpak > 0 ? merchandise.rawOpak : 1), units));
                } else {
                    packageSizeView.setText(null);
                }
            } else {
                maxQuantityView.setText(formatter.formatPatternWithLocale(locale,
                        "%s %s", formatter.formatBigDecimalWithLocale(locale,
                        MoneyMath.toMoney3(Double.valueOf(merchandise.stock)), -1), units));
                stockGeneralView.setText(formatter.formatPatternWithLocale(locale,
                        "%s %s", formatter.formatBigDecimalWithLocale(locale,
                        MoneyMath.toMoney3(Double.valueOf(merchandise.overallStock)), -1), units));
                stockAuxView.setText(formatter.formatPatternWithLocale(locale,
                        "%s %s", formatter.formatBigDecimalWithLocale(locale,
                        MoneyMath.toMoney3(Double.valueOf(merchandise.auxStock)), -1), units));
                if (merchandise.rawOpak != 0) {
                    packageSizeView.setText(formatter.formatPattern("%s = %s %s",
                            formatter.formatBigDecimalWithLocale(locale,
                                    merchandise.rawOpak > 0 ? BigDecimal.ONE :
                                            MoneyMath.toMoney3(Double.valueOf(Math.abs(merchandise.rawOpak))), -1),
                            formatter.formatBigDecimalWithLocale(locale,
                                    merchandise.rawOpak > 0 ? MoneyMath.toMoney3(Double.valueOf(merchandise.rawOpak)) :
                                            BigDecimal.ONE, -1), units));
                } else {
                    packageSizeView.setText(null);
                }
            }
            // Lowest price in the current net or gross mode, followed by the purchase price on a
            // second line when the product has one.
            if (grossPrices) {
                lowestPriceView.setText(formatter.formatPattern("%s %s",
                        MoneyMath.applyMarkup(Double.valueOf(getMinimumPrice()), Double.valueOf(merchandise.vatRate)), currency));
                if (merchandise.purchasePrice > 0) {
                    lowestPriceView.setText(lowestPriceView.getText() + "\n" +
                            formatter.formatPattern("%s %s",
                                    MoneyMath.applyMarkup(Double.valueOf(merchandise.purchasePrice),
                                            Double.valueOf(merchandise.vatRate)), currency));
                }
            } else {
                lowestPriceView.setText(formatter.formatPattern("%s %s",
                        MoneyMath.toMoney2(Double.valueOf(getMinimumPrice())), currency));
                if (merchandise.purchasePrice > 0) {
                    lowestPriceView.setText(lowestPriceView.getText() + "\n" +
                            formatter.formatPattern("%s %s",
                                    MoneyMath.toMoney2(Double.valueOf(merchandise.purchasePrice)), currency));
                }
            }
            // Each limit is shown only when its control is on in the policy. An infinite marginMin
            // is treated as no limit and leaves the label as it was.
            if (salesPolicy.isDiscountControl()) {
                maxDiscountView.setText(formatter.formatPattern("%s %%",
                        MoneyMath.toMoney2(Double.valueOf(getMaxDiscount()))));
            }
            if (salesPolicy.isMarginControl() && !Double.isInfinite(merchandise.marginMin)) {
                minMarginView.setText(formatter.formatPattern("%s %%",
                        MoneyMath.toMoney2(Double.valueOf(merchandise.marginMin))));
            }
        } else {
            if (titleView != null) {
                codeView.setText(null);
                nameView.setText(null);
            } else {
                toolbar.setSubtitle(null);
            }
            maxQuantityView.setText(null);
            packageSizeView.setText(null);
            lowestPriceView.setText(null);
            maxDiscountView.setText(null);
            minMarginView.setText(null);
        }
        // The adapter marks the selected level. The base price and its level label are then
        // redrawn from unitPrice in the current mode.
        priceLevelAdapter.setUnit(merchandise);
        priceLevelAdapter.setCheckedValue(priceLevelIndex);
        if (grossPrices) {
            basePriceView.setText(formatter.formatPattern("%.2f",
                    MoneyMath.applyMarkup(Double.valueOf(unitPrice), Double.valueOf(merchandise.vatRate))));
        } else {
            basePriceView.setText(formatter.formatPattern("%.2f", MoneyMath.toMoney2(Double.valueOf(unitPrice))));
        }
        for (PriceLevel level : priceLevels) {
            if (level.priceLevel == priceLevelIndex) {
                basePriceNameView.setText(level.getLabel(getResources()));
                break;
            }
        }
        // When features are enabled for the document type, the feature field comes right after
        // whichever price-related field has focus.
        if (hasFeatures) {
            netPriceInput.setNextFocusForwardId(R.id.feature);
            grossPriceInput.setNextFocusForwardId(R.id.feature);
            discountInput.setNextFocusForwardId(R.id.feature);
            marginInput.setNextFocusForwardId(R.id.feature);
            // A zero featureRequirement hides the feature row. Otherwise the row is shown, an
            // edited line's value is restored, and featureType decides how the field behaves.
            if (merchandise.featureRequirement != 0) {
                if (featurePanel.getVisibility() != View.VISIBLE) {
                    featurePanel.setVisibility(View.VISIBLE);
                }
                if (editingItem != null) {
                    featureInput.setText(editingItem.featureValue);
                }
                if (merchandise.featureId != null) {
                    // Display name for the feature id. An empty or absent name falls back to the
                    // generic feature label.
                    String featureName = itemStore.queryString("SELECT nazwa FROM cechy " +
                            "WHERE id = ?", merchandise.featureId);
                    if (!TextUtils.isEmpty(featureName)) {
                        featureNameView.setText(StringUtils.capitalize(featureName));
                    } else {
                        featureNameView.setText(R.string.amount_feature);
                    }
                    featureNames = itemStore.getFeatureValues(merchandise.featureId);
                    switch (merchandise.featureType) {
                        case 1:
                            // free text with an optional list of suggestions
                            if (!featureInput.isFocusable()) {
                                // Type 1: the field is made typeable again if an earlier product
                                // made it list-only, and the list button is enabled only when
                                // values exist.
                                editable = true;
                                featureInput.setFocusableInTouchMode(editable);
                                featureInput.setInputType(InputType.TYPE_CLASS_TEXT);
                            }
                            if (featureListButton.getVisibility() != View.VISIBLE) {
                                featureListButton.setVisibility(View.VISIBLE);
                            }
                            featureListButton.setEnabled(featureNames != null && !featureNames.isEmpty());
                            break;
                        case 2:
                            // value can only be picked from the list
                            if (featureInput.isFocusable()) {
                                // Turning off focus and the input type leaves the list button as
                                // the only way to set the value.
                                featureInput.setFocusable(false);
                                featureInput.setInputType(InputType.TYPE_NULL);
                            }
                            if (featureListButton.getVisibility() != View.VISIBLE) {
                                featureListButton.setVisibility(View.VISIBLE);
                            }
                            featureListButton.setEnabled(featureNames != null && !featureNames.isEmpty());
                            break;
                        default:
                            // Any other type is free text without a list.
                            if (!featureInput.isFocusable()) {
                                editable = true;
                                featureInput.setFocusableInTouchMode(editable);
                                featureInput.setInputType(InputType.TYPE_CLASS_TEXT);
                            }
                            if (featureListButton.getVisibility() != View.GONE) {
                                featureListButton.setVisibility(View.GONE);
                            }
                            break;
                    }
                } else {
                    // Without a feature id there is no list to pick from, so the field is plain
                    // free text and the button is hidden.
                    if (!featureInput.isFocusable()) {
                        editable = true;
                        featureInput.setFocusableInTouchMode(editable);
                        featureInput.setInputType(InputType.TYPE_CLASS_TEXT);
                    }
                    if (featureListButton.getVisibility() != View.GONE) {
                        featureListButton.setVisibility(View.GONE);
                    }
                }
            } else {
                featurePanel.setVisibility(View.GONE);
            }
        }
        // The spinner position is agreement plus one: a stored -1 selects the first entry. A new
        // line starts at position 1, which saveItem stores back as 0.
        if (hasAgreement) {
            agreementSpinner.setSelection(editingItem != null ? editingItem.agreement + 1 : 1);
        }
        int discountVis;
        int priceVis;
        int marginVis;
        // Final visibility. With price parameters off and the license type not 66, the discount
        // row keeps its space while the margin and base price rows collapse. Otherwise discount
        // needs a base price and margin needs a purchase price.
        if (!showPriceParams && !LicenseManager.getInstance().isType(66)) {
            discountVis = View.INVISIBLE;
            marginVis = View.GONE;
            priceVis = View.GONE;
        } else {
            discountVis = unitPrice > 0 ? View.VISIBLE : View.INVISIBLE;
            marginVis = merchandise != null && merchandise.purchasePrice > 0 ? View.VISIBLE : View.INVISIBLE;
            priceVis = View.VISIBLE;
        }
        discountLabel.setVisibility(discountVis);
        discountInput.setVisibility(discountVis);
        // Invisible fields are made unfocusable so keyboard navigation skips them.
        if (discountVis == View.INVISIBLE) {
            discountInput.setFocusable(false);
        }
        maxDiscountView.setVisibility(discountVis);
        marginLabel.setVisibility(marginVis);
        marginInput.setVisibility(marginVis);
        if (marginVis == View.INVISIBLE) {
            marginInput.setFocusable(false);
        }
        minMarginView.setVisibility(marginVis);
        basePriceLabel.setVisibility(priceVis);
        basePricePopup.setVisibility(priceVis);
        basePriceNameView.setVisibility(priceVis);
        if (LicenseManager.getInstance().isType(66)) {
            lowestPriceView.setVisibility(View.INVISIBLE);
        } else {
            lowestPriceView.setVisibility(priceVis);
        }
        if (grossPrices) {
            priceTypeView.setText(R.string.amount_gross_price);
            netPriceInput.setVisibility(View.GONE);
            grossPriceInput.setVisibility(View.VISIBLE);
            quantityInput.setNextFocusForwardId(R.id.gross_price);
        } else {
            priceTypeView.setText(R.string.amount_net_price);
            netPriceInput.setVisibility(View.VISIBLE);
            grossPriceInput.setVisibility(View.GONE);
            quantityInput.setNextFocusForwardId(R.id.net_price);
        }
        // Quantity and packages are edited one at a time: quantity is locked when usesPackages
        // holds, packages when isFixedPackage holds. The current enabled state is folded in, so a
        // promotion lock set earlier is kept.
        editable = quantityInput.isEnabled() && !usesPackages();
        ViewUtils.setEditableEnabled(quantityInput, editable);
        editable = packagesInput.isEnabled() && !isFixedPackage();
        ViewUtils.setEditableEnabled(packagesInput, editable);
    }

    /**
     * Opens the product details screen for the current product, passing its id inside a nested
     * bundle. It does nothing when there is no product or the fragment is not resumed.
     */
    private void openDetails() {
        if (merchandise == null) return;
        if (!isResumed()) return;
        Bundle details = new Bundle(1);
        details.putLong("esale:ID", merchandise.productId);
        Intent intent = new Intent(getContext(), DetailsActivity.class);
        intent.putExtra("com.mayer.esale3.b2b.extra.DETAILS", 6)
                .putExtra("com.mayer.esale3.b2b.extra.DATA", details);
        startActivity(intent);
    }

    /**
     * Preselects the list entry that matches the current feature text, ignoring case, or -1 when
     * the field is empty or nothing matches. The list then opens as a child dialog;
     * onDialogCreated configures it and onItemClick2 receives the choice.
     */
    private void showFeatureDialog() {
        String code = ViewUtils.getTextOrNull(featureInput);
        int cursorPos = -1;
        if (code != null) {
            for (int i = 0, len = featureNames.size(); i < len; i++) {
                if (code.equalsIgnoreCase(featureNames.get(i))) {
                    cursorPos = i;
                    break;
                }
            }
        }
        Bundle args = new Bundle(2);
        args.putStringArrayList("features", featureNames);
        args.putInt("position", cursorPos);
        ListDialog dialog = new ListDialog();
        dialog.setArguments(args);
        dialog.show(getChildFragmentManager(), "dialog:features");
    }

    /**
     * Checks the entered values and writes them into the document line. With dismiss true the
     * dialog closes after saving; with false, as in the immediate PLU store, a "stored" toast is
     * shown. Hard failures focus the offending field, show a toast and return with nothing
     * changed. Policy checks either return when their lock flag is set or sound a tone and carry
     * on, so several tones can follow one another in one save.
     */
    private void saveItem(boolean dismiss) {
        ArrayList<DocumentLine> items = document.getItems();
        // The document must already hold an item list. A null list is a state error, not bad user
        // input.
        if (items == null) throw new IllegalStateException("Document has no items");
        double quantity = TextConverter.parseDoubleOrZero(quantityInput.getText());
        double returns = TextConverter.parseDoubleOrZero(returnsInput.getText());
        int packages = TextConverter.parseIntOrZero(packagesInput.getText());
        // A negative quantity is always refused. A quantity above stock is refused only for a
        // limited-quantity document whose type is in the service types, and only when the product
        // type is not 1.
        if (quantity < 0 || quantityLimited && quantity > merchandise.stock
                && salesPolicy.getServiceTypes().contains(document.type) && merchandise.type != 1) {
            quantityInput.requestFocus();
            ToastUtils.makeToast(getContext(), R.string.toast_item_invalid_amount, Toast.LENGTH_LONG).show();
            return;
        }
        // Zero quantity and zero returns: a new line is refused. An existing line is removed from
        // the document, its store flag is cleared, and totals and observers are updated just as
        // after a save.
        if (quantity == 0 && returns == 0) {
            if (editingItem == null) {
                quantityInput.requestFocus();
                ToastUtils.makeToast(getContext(), R.string.toast_item_invalid_amount, Toast.LENGTH_LONG).show();
            } else {
                items.remove(editingItem);
                itemStore.setNew(editingItem.itemUid, false);
                document.recalculateTotals(salesPolicy);
                dataSession.notifyObservers(null, 23);
                dataSession.notifyObservers(null, 22);
                dismiss();
            }
            return;
        }
        // Both price fields are read because both stay filled whichever one is shown. The limits
        // below are checked against the net price.
        double price = TextConverter.parseDoubleOrZero(netPriceInput.getText());
        double price2 = TextConverter.parseDoubleOrZero(grossPriceInput.getText());
        double discount = TextConverter.parseDoubleOrZero(discountInput.getText());
        if (price > 0) {
            // each check blocks saving in lock mode, otherwise it only beeps
            if (salesPolicy.isDiscountControl() && unitPrice > 0) {
                // The discount must lie between the policy minimum and getMaxDiscount. It is
                // checked only when a base price exists, since the discount is measured against
                // it.
                if (discount > getMaxDiscount()) {
                    discountInput.requestFocus();
                    ToastUtils.makeToast(getContext(), R.string.toast_item_invalid_discount_max, Toast.LENGTH_LONG).show();
                    if (salesPolicy.isDiscountControlLock()) {
                        return;
                    }
                    // Without the lock, a short tone marks the breach and the remaining checks
                    // still run.
                    new ToneGenerator(AudioManager.STREAM_MUSIC, 200).startTone(24, 200);
                }
                if (discount < salesPolicy.getMinDiscount()) {
                    discountInput.requestFocus();
                    ToastUtils.makeToast(getContext(), R.string.toast_item_invalid_discount_min, Toast.LENGTH_LONG).show();
                    if (salesPolicy.isDiscountControlLock()) {
                        return;
                    }
                    new ToneGenerator(AudioManager.STREAM_MUSIC, 200).startTone(24, 200);
                }
            }
            // The minimum price check applies only when the product has a positive minimum price.
            if (salesPolicy.isMinPriceControl() && merchandise.minimumPrice > 0 &&
                    price < merchandise.minimumPrice) {
                (grossPrices ? grossPriceInput : netPriceInput).requestFocus();
                ToastUtils.makeToast(getContext(), R.string.toast_item_invalid_min_price, Toast.LENGTH_LONG).show();
                if (salesPolicy.isMinPriceControlLock()) {
                    return;
                }
                new ToneGenerator(AudioManager.STREAM_MUSIC, 200).startTone(24, 200);
            }
            // The margin and purchase price checks need a purchase price. The margin is read from
            // its field, not recomputed.
            if (merchandise.purchasePrice > 0) {
                double margin = TextConverter.parseDoubleOrZero(marginInput.getText());
                if (salesPolicy.isMarginControl() && margin < merchandise.marginMin) {
                    marginInput.requestFocus();
                    ToastUtils.makeToast(getContext(), R.string.toast_item_invalid_margin_min, Toast.LENGTH_LONG).show();
                    if (salesPolicy.isMarginControlLock()) {
                        return;
                    }
                    new ToneGenerator(AudioManager.STREAM_MUSIC, 200).startTone(24, 200);
                }
                // Selling under the purchase price blocks the save when isPriceControlDefaultOn is
                // true; otherwise it beeps like the other checks.
                if (salesPolicy.isPriceControl() && price < merchandise.purchasePrice) {
                    (grossPrices ? grossPriceInput : netPriceInput).requestFocus();
                    ToastUtils.makeToast(getContext(), R.string.toast_item_invalid_purchase_price, Toast.LENGTH_LONG).show();
                    if (salesPolicy.isPriceControlDefaultOn()) {
                        return;
                    }
                    new ToneGenerator(AudioManager.STREAM_MUSIC, 200).startTone(24, 200);
                }
            }
        } else if (!salesPolicy.isZeroPrice() || price < 0) {
            (grossPrices ? grossPriceInput : netPriceInput).requestFocus();
            // A zero price is refused unless the policy allows zero prices, and a negative price
            // is refused even then.
            ToastUtils.makeToast(getContext(), R.string.toast_item_invalid_price, Toast.LENGTH_LONG).show();
            return;
        }
        String code = null;
        // Line breaks and tabs in the feature text become spaces, and empty text becomes null. A
        // required feature (requirement 2) on a document type with strict features must not be
        // null. A list-only feature (type 2) cannot take focus, so only the toast is shown.
        if (hasFeatures && merchandise.featureRequirement != 0) {
            code = ViewUtils.getTextOrNull(featureInput);
            if (code != null) {
                code = code.replaceAll("(\r\n|\r|\n|\n\r|\t)", " ");
            }
            if (TextUtils.isEmpty(code)) {
                code = null;
            }
            if (merchandise.featureRequirement == 2 && document.type.hasStrictFeatures() && code == null) {
                if (merchandise.featureType != 2) {
                    featureInput.requestFocus();
                }
                ToastUtils.makeToast(getContext(), R.string.toast_item_invalid_feature, Toast.LENGTH_LONG).show();
                return;
            }
        }
        if (TextUtils.isEmpty(comments)) {
            comments = null;
        }
        // modified tells a reused line from a new one, and decides below whether the line must be
        // added to the item list.
        boolean modified = true;
        if (editingItem == null) {
            editingItem = new DocumentLine(document, merchandise);
            modified = false;
        }
        editingItem.quantity = quantity;
        editingItem.returns = returns;
        editingItem.packageCount = packages;
        // The base price and level are saved with the line, so a later edit restores them through
        // bindItem.
        editingItem.price = unitPrice;
        editingItem.netPrice = MoneyMath.toMoney2(price).doubleValue();
        editingItem.grossPrice = MoneyMath.toMoney2(price2).doubleValue();
        editingItem.discount = discount;
        // Discount amounts come from the stored prices: discountNet from the net price and base
        // price, and discountGross from that amount with the line's VAT rate.
        editingItem.discountNet = MoneyMath.positiveDifference(editingItem.netPrice, editingItem.price).doubleValue();
        editingItem.discountGross = MoneyMath.applyMarkupPercent(editingItem.discountNet, editingItem.vatRate).doubleValue();
        editingItem.description = comments;
        editingItem.priceNumber = priceLevelIndex;
        editingItem.featureValue = code;
        // A price equal to the base price records change 0, whatever path produced it.
        if (editingItem.netPrice != unitPrice) {
            editingItem.change = priceSource;
        } else {
            editingItem.change = 0;
        }
        // Spinner position minus one, the inverse of the mapping in bindItem.
        if (hasAgreement) {
            editingItem.agreement = agreementSpinner.getSelectedItemPosition() - 1;
        }
        // Outside quick sale, mergeItem may fold the line into a matching one, and a new line is
        // added only if it was not merged. In quick sale the line is not merged; it is only added
        // when new.
        if (!salesPolicy.isQuickSale()) {
            boolean merged = document.mergeItem(editingItem);
            if (!merged && !modified) {
                items.add(editingItem);
            }
        } else if (!modified) {
            items.add(editingItem);
        }
        // The product is flagged in the store, totals are recalculated, and both observer
        // notifications are sent before the dialog closes or stays open.
        itemStore.setNew(editingItem.itemUid, true);
        document.recalculateTotals(salesPolicy);
        dataSession.notifyObservers(null, 23);
        dataSession.notifyObservers(null, 22);
        if (!dismiss) {
            ToastUtils.createToast(getContext(), getResources().getQuantityString(R.plurals.toast_item_stored, 1, 1), Toast.LENGTH_SHORT).show();
        }
        dismissAndNotify(!dismiss);
    }

    /**
     * Recolours the price, discount and margin fields with the rules saveItem enforces, reading
     * each field's current text. The gross field follows the net price warning, since both show
     * one price. A zero or empty price is flagged unless zero prices are allowed.
     */
    private void updateWarnings() {
        double netPrice = TextConverter.parseDoubleOrZero(netPriceInput.getText());
        double discount = TextConverter.parseDoubleOrZero(discountInput.getText());
        double margin = TextConverter.parseDoubleOrZero(marginInput.getText());
        boolean discountWarn = salesPolicy.isDiscountControl() && unitPrice > 0 &&
                (discount < salesPolicy.getMinDiscount() || discount > getMaxDiscount());
        boolean marginWarn = salesPolicy.isMarginControl() && merchandise.purchasePrice > 0 &&
                margin < merchandise.marginMin;
        boolean priceWarn;
        if (netPrice > 0) {
            priceWarn = salesPolicy.isMinPriceControl() && merchandise.minimumPrice > 0 &&
                    netPrice < merchandise.minimumPrice ||
                    salesPolicy.isPriceControl() && merchandise.purchasePrice > 0 &&
                            netPrice < merchandise.purchasePrice;
        } else {
            priceWarn = !salesPolicy.isZeroPrice();
        }
        applyWarningSpan(netPriceInput, priceWarn);
        applyWarningSpan(grossPriceInput, priceWarn);
        applyWarningSpan(discountInput, discountWarn);
        applyWarningSpan(marginInput, marginWarn);
    }

    /**
     * Flags a negative quantity, a zero quantity on a new line, and a quantity above stock on a
     * limited document for a product whose type is not 1.
     */
    private void updateQuantityWarning() {
        double quantity = TextConverter.parseDoubleOrZero(quantityInput.getText());
        boolean warn = quantity < 0 || quantity == 0 && editingItem == null ||
                quantityLimited && merchandise.type != 1 && quantity > merchandise.stock;
        applyWarningSpan(quantityInput, warn);
    }

    /**
     * Opens the comment editor with the current comment. onDialogCreated sets up the editor, and
     * onButtonClick stores the text on the positive button.
     */
    private void showComments() {
        Bundle args = new Bundle(1);
        args.putString("comments", comments);
        TextInputDialog dialog = new TextInputDialog();
        dialog.setArguments(args);
        dialog.show(getChildFragmentManager(), "dialog:comments");
    }

    /**
     * Lowest acceptable net price shown to the user. A display price number from the policy wins
     * outright. Otherwise it is the smallest of the active limits: for example, a discount limit
     * giving 90, a minimum price of 80 and a purchase price of 70 give 70.
     */
    private double getMinimumPrice() {
        double result = Double.MAX_VALUE;
        int priceNum = salesPolicy.getItemDisplayPriceNumber();
        // A display price number in the level range -5 to 9 returns that level's price directly,
        // skipping all limits.
        if (priceNum >= -5 && priceNum <= 9) {
            return merchandise.getPriceByIndex(priceNum);
        }
        if (salesPolicy.isDiscountControl() && unitPrice > 0) {
            // The discount limit counts only when it yields a positive price.
            double value = MoneyMath.priceAfterDiscount(getMaxDiscount(), unitPrice).doubleValue();
            if (value > 0) result = Math.min(result, value);
        }
        if (salesPolicy.isMinPriceControl() && merchandise.minimumPrice > 0) {
            result = Math.min(result, merchandise.minimumPrice);
        }
        if (salesPolicy.isPriceControl() && merchandise.purchasePrice > 0) {
            result = Math.min(result, merchandise.purchasePrice);
        }
        // With no active limit the result is 0.01, or 0.0 when zero prices are allowed.
        if (result == Double.MAX_VALUE) {
            result = !salesPolicy.isZeroPrice() ? 0.01 : 0.0;
        }
        return result;
    }

    /**
     * Smallest of the policy limit, the product limit and 100. Policy 15 and product 20 give 15;
     * policy 150 and product 120 give 100.
     */
    private double getMaxDiscount() {
        return Math.min(Math.min(salesPolicy.getMaxDiscount(), merchandise.maxDiscount),
                100);
    }

    /**
     * Quantity from a scan only, and zero when the dialog was not opened by a scan. bindItem adds
     * it to an edited line's quantity.
     */
    private double getInitialQuantity() {
        return getQuantityFromBundle(0.0);
    }

    // Quantity preset by a scanned PLU code: explicit quantity, value divided by price, or one unit
    private double getQuantityFromBundle(double defaultValue) {
        Bundle extras = getArguments();
        if (extras != null && extras.containsKey("plu")) {
            if (extras.containsKey("quantity")) {
                defaultValue = extras.getDouble("quantity");
            } else if (extras.containsKey("value") && unitPrice > 0) {
                // value 10 at unitPrice 4 gives 2.5, rounded to three places. Without a positive
                // base price the value is ignored and one unit is used.
                defaultValue = MoneyMath.toMoney3(extras.getDouble("value") / unitPrice).doubleValue();
            } else {
                defaultValue = 1.0;
            }
        }
        return defaultValue;
    }

    /**
     * Whether quantity is entered through packages instead of directly. Lock 2 always uses
     * packages, and 0 or any unknown value never does. Lock 1 uses them only for real package
     * sizes: rawOpak 12 gives true, while -1, 0 and 1 give false.
     */
    private boolean usesPackages() {
        boolean result;
        switch (salesPolicy.getAmountEditLock()) {
            case 1:
                return merchandise.rawOpak != -1 && merchandise.rawOpak != 0 &&
                        merchandise.rawOpak != 1;
            case 2:
                result = true;
                break;
            case 0:
                // fall through
            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * Whether the package count is locked. Lock 2 always locks and 0 or unknown values never do.
     * Lock 1 locks only when rawOpak is -1, 0 or 1, exactly the cases where usesPackages would
     * return false under its own lock 1.
     */
    private boolean isFixedPackage() {
        boolean result;
        switch (salesPolicy.getPackageEditLock()) {
            case 1:
                return merchandise.rawOpak == -1 || merchandise.rawOpak == 0 ||
                        merchandise.rawOpak == 1;
            case 2:
                result = true;
                break;
            case 0:
                // fall through
            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * Switches the base price to another level but keeps the typed net price, so discount and
     * margin are recomputed against the new base. It is reached by a long click in the popup and
     * does nothing if the level is already selected.
     */
    private void selectPriceLevel(int level) {
        if (priceLevelIndex == level) return;
        priceLevelIndex = level;
        unitPrice = MoneyMath.toMoney2(merchandise.getPriceByIndex(level)).doubleValue();
        priceLevelAdapter.setCheckedValue(level);
        if (grossPrices) {
            basePriceView.setText(formatter.formatPattern("%.2f",
                    MoneyMath.applyMarkup(Double.valueOf(unitPrice), Double.valueOf(merchandise.vatRate))));
        } else {
            basePriceView.setText(formatter.formatPattern("%.2f", MoneyMath.toMoney2(Double.valueOf(unitPrice))));
        }
        for (PriceLevel cenaPoz : priceLevels) {
            if (cenaPoz.priceLevel == level) {
                basePriceNameView.setText(cenaPoz.getLabel(getResources()));
                break;
            }
        }
        // update false leaves the net field's text and cursor alone; only the linked fields are
        // rewritten.
        updateFromPrice(TextConverter.parseDoubleOrZero(netPriceInput.getText()), false, false);
        priceSource = 3;
    }

    /**
     * Derives the package count from a quantity by whole packages: 25 units with opak 12 give 2.
     * update true also rewrites the quantity field, as used from bindItem and history; false is
     * used when the user typed the quantity.
     */
    private void updateFromQuantity(double quantity, boolean update) {
        updatingFields = true;
        int packageCount = (int) Math.floor(quantity / merchandise.opak);
        if (update) {
            if (integerQuantities) {
                quantityInput.setText(formatter.formatPattern("%d", (int) quantity));
            } else {
                quantityInput.setText(formatter.formatBigDecimalWithDigits(MoneyMath.toMoney3(Double.valueOf(quantity)), -1));
            }
            quantityInput.setSelection(quantityInput.length());
        }
        // setTextKeepState keeps the cursor and selection of the packages field while its value is
        // replaced.
        packagesInput.setTextKeepState(formatter.formatPattern("%d", packageCount));
        updateQuantityWarning();
        updatingFields = false;
    }

    /**
     * Derives the quantity from a package count: 3 packages with opak 12 give 36. The quantity is
     * always rewritten, and the package field only when update is true.
     */
    private void updateFromPackages(int packages, boolean update) {
        updatingFields = true;
        double quantity = merchandise.opak * packages;
        if (integerQuantities) {
            quantityInput.setTextKeepState(formatter.formatPattern("%d", (int) quantity));
        } else {
            quantityInput.setTextKeepState(formatter.formatBigDecimalWithDigits(MoneyMath.toMoney3(Double.valueOf(quantity)), -1));
        }
        if (update) {
            packagesInput.setText(formatter.formatPattern("%d", packages));
            packagesInput.setSelection(packagesInput.length());
        }
        updateQuantityWarning();
        updatingFields = false;
    }

    /**
     * Recomputes every price-related field from one price. gross says whether the given price is
     * gross; the other kind is derived with the product's VAT rate. discount is measured against
     * unitPrice and margin against the purchase price. Only the source field is rewritten, and
     * only when update is true, so typing in it keeps its text and cursor.
     */
    private void updateFromPrice(double price, boolean gross, boolean update) {
        updatingFields = true;
        BigDecimal netPrice;
        BigDecimal grossPrice;
        if (gross) {
            grossPrice = MoneyMath.toMoney2(price);
            netPrice = MoneyMath.removeMarkup(grossPrice, merchandise.vatRate);
        } else {
            netPrice = MoneyMath.toMoney2(price);
            grossPrice = MoneyMath.applyMarkup(netPrice, merchandise.vatRate);
        }
        // The discount is taken against unitPrice, the base price of the selected level, not
        // against the previous price.
        BigDecimal discount = MoneyMath.discountPercent(netPrice, unitPrice);
        // Without a purchase price or a positive net price no margin can be computed, so the field
        // shows the mode's fallback.
        BigDecimal margin = taxInclusive ? BigDecimal.ZERO : MoneyMath.HUNDRED;
        if (merchandise.purchasePrice > 0 && netPrice.signum() > 0) {
            margin = MoneyMath.percentDifference(netPrice, merchandise.purchasePrice, taxInclusive);
        }
        if (gross) {
            if (update) {
                this.grossPriceInput.setText(formatter.formatBigDecimalWithDigits(grossPrice, -1));
                this.grossPriceInput.setSelection(grossPriceInput.length());
            }
            netPriceInput.setTextKeepState(formatter.formatBigDecimalWithDigits(netPrice, -1));
        } else {
            if (update) {
                this.netPriceInput.setText(formatter.formatBigDecimalWithDigits(netPrice, -1));
                this.netPriceInput.setSelection(netPriceInput.length());
            }
            this.grossPriceInput.setTextKeepState(formatter.formatBigDecimalWithDigits(grossPrice, -1));
        }
        this.discountInput.setTextKeepState(formatter.formatBigDecimalWithDigits(discount, -1));
        marginInput.setTextKeepState(formatter.formatBigDecimalWithDigits(margin, -1));
        updateWarnings();
        updatingFields = false;
    }

    /**
     * Recomputes the prices and margin from a discount percentage. A discount above 100 is cut to
     * 100 and written back into the field even when update was false, so 120 shows as 100.
     */
    private void updateFromDiscount(double discount, boolean update) {
        updatingFields = true;
        if (discount > 100) {
            discount = 100;
            update = true;
        }
        // With no base price the stored discount shows as zero whatever was asked, while the
        // prices are still derived from the requested value.
        BigDecimal totalDiscount = unitPrice == 0 ? BigDecimal.ZERO :
                MoneyMath.toMoney2(Double.valueOf(discount));
        BigDecimal netPrice = MoneyMath.priceAfterDiscount(discount, unitPrice);
        BigDecimal grossPrice = MoneyMath.applyMarkup(netPrice, merchandise.vatRate);
        BigDecimal margin = taxInclusive ? BigDecimal.ZERO : MoneyMath.HUNDRED;
        if (merchandise.purchasePrice > 0 && netPrice.signum() > 0) {
            margin = MoneyMath.percentDifference(netPrice, merchandise.purchasePrice, taxInclusive);
        }
        this.netPriceInput.setTextKeepState(formatter.formatBigDecimalWithDigits(netPrice, -1));
        this.grossPriceInput.setTextKeepState(formatter.formatBigDecimalWithDigits(grossPrice, -1));
        if (update) {
            discountInput.setText(formatter.formatBigDecimalWithDigits(totalDiscount, -1));
            discountInput.setSelection(discountInput.length());
        }
        marginInput.setTextKeepState(formatter.formatBigDecimalWithDigits(margin, -1));
        updateWarnings();
        updatingFields = false;
    }

    /**
     * Recomputes the prices and discount from a margin percentage. In the mode where taxInclusive
     * is false, margins of 100 or more are cut to 99.99 and written back, so 100 shows as 99.99.
     */
    private void updateFromMargin(double margin, boolean update) {
        updatingFields = true;
        if (!taxInclusive && margin >= 100) {
            margin = 99.99;
            update = true;
        }
        BigDecimal marginValue = MoneyMath.toMoney2(margin);
        BigDecimal netPrice = BigDecimal.ZERO;
        BigDecimal grossPrice = BigDecimal.ZERO;
        // Without a purchase price no price can follow from a margin, so both prices become zero.
        if (merchandise.purchasePrice > 0) {
            netPrice = MoneyMath.marginToPrice(marginValue, merchandise.purchasePrice, taxInclusive);
            grossPrice = MoneyMath.applyMarkup(netPrice, merchandise.vatRate);
        }
        // With no positive base price the discount shows as zero.
        BigDecimal discount = unitPrice <= 0 ? BigDecimal.ZERO :
                MoneyMath.discountPercent(netPrice, Double.valueOf(unitPrice));
        netPriceInput.setTextKeepState(formatter.formatBigDecimalWithDigits(netPrice, -1));
        this.grossPriceInput.setTextKeepState(formatter.formatBigDecimalWithDigits(grossPrice, -1));
        this.discountInput.setTextKeepState(formatter.formatBigDecimalWithDigits(discount, -1));
        if (update) {
            marginInput.setText(formatter.formatBigDecimalWithDigits(marginValue, -1));
            marginInput.setSelection(marginInput.length());
        }
        updateWarnings();
        updatingFields = false;
    }

    /**
     * Starts adding the given product: clears any line, history, level and comment, then rebinds
     * if the view exists; otherwise onCreateView binds later. Passing the product already shown
     * does nothing.
     */
    public void setMerchandise(Product item) {
        if (merchandise == item) return;
        merchandise = item;
        editingItem = null;

        lastHistoryEntry = null;
        priceLevelIndex = Integer.MIN_VALUE;
        unitPrice = 0;
        comments = null;
        if (getView() != null) bindItem();
    }

    /**
     * Starts editing the given line: clears the product, history and level, takes the comment from
     * the line, and rebinds if the view exists. bindItem then reloads the product by the line's
     * item uid. Passing the line already set does nothing.
     */
    public void setEditingItem(DocumentLine item) {
        if (editingItem == item) return;
        editingItem = item;

        lastHistoryEntry = null;
        merchandise = null;
        priceLevelIndex = Integer.MIN_VALUE;
        unitPrice = 0;
        comments = item != null ? item.description : null;
        if (getView() != null) bindItem();
    }

    /**
     * A dialog opened by a scan with the STORE action saves at once with the prefilled values and
     * no user input. The view has been built and bound by onCreateView by this point.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        if (args != null && args.containsKey("plu") &&
                args.getSerializable("action") == ScanMode.STORE) {
            saveItem(false);
        }
    }

    /**
     * Photo results go to photoHelper first, which draws the picture into photoView. Any result it
     * does not handle goes to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (photoHelper.onActivityResult(requestCode, resultCode, data, photoView)) return;
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reads everything the dialog depends on from the activity's session before super.onCreate.
     * The hosting activity must implement SessionOwner, or the cast fails.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        dataSession = ((SessionOwner) getActivity()).getSession();
        itemStore = dataSession.getDatabase();
        salesPolicy = dataSession.getSettings();
        userSettings = dataSession.getDataStore();
        formatter = new NumberFormatter();
        currency = Currency.getInstance(userSettings.getLocale());
        document = dataSession.getDocument();
        integerQuantities = salesPolicy.isIntegerAmounts();
        warningSpan = new ForegroundColorSpan(ThemeUtils.resolveColor(getContext(), R.attr.textColorError, Color.RED));

        // taxInclusive, quantityLimited, hasFeatures and hasAgreement are fixed here per document
        // type and policy, so onCreateView can decide which stubs to inflate.
        taxInclusive = salesPolicy.getMargin() != 1;
        quantityLimited = document.type.isChangingQuantities(salesPolicy) &&
                document.type.hasLimitedQuantities(salesPolicy);
        hasFeatures = salesPolicy.getFeatureTypes().contains(document.type);
        hasAgreement = salesPolicy.getAgreementTypes().contains(document.type) &&
                document.type.isSellingType();

        grossPrices = userSettings.isGrossPrices();
        // For license type 66 price parameters start hidden whatever the user setting says.
        showPriceParams = LicenseManager.getInstance().getLicenseType() == 66 ?
                false : userSettings.isPriceParams();
        priceLevels = itemStore.getPriceLevels();
        priceLevelAdapter = new DoubleChoiceAdapter(priceLevels);
        super.onCreate(savedInstanceState);
        // Saved state restores the line, or the product when there was no line. A fresh start
        // applies the dialog style instead.
        if (savedInstanceState != null) {
            comments = savedInstanceState.getString("esale:comments");
            editingItem = savedInstanceState.getParcelable("esale:item");
            if (editingItem == null) {
                merchandise = savedInstanceState.getParcelable("esale:merchandise");
            }
        } else {
            setStyle(DialogFragment.STYLE_NORMAL, R.style.AppThemeOverlay_DialogWhenLarge);
        }
        // The photo key uses the product's externalId when a product is set and the line's itemId
        // otherwise, so one of the two must be set before this point.
        photoHelper = new PhotoPicker(this, savedInstanceState, "document",
                document.type + "." + document.number + "." + (merchandise != null ? merchandise.externalId : editingItem.itemId));
    }

    /**
     * Inflates the layout, keeps references to its views, adjusts the layout for the document
     * type, policy and license, and binds the current item. Listeners are not attached here but in
     * onViewStateRestored.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.dialog_spec_price, container, false);
        toolbar = (Toolbar) content.findViewById(R.id.toolbar);
        codeView = (TextView) content.findViewById(R.id.code);
        nameView = (TextView) content.findViewById(R.id.name1);
        maxQuantityView = (TextView) content.findViewById(R.id.max_quantity);
        packageSizeView = (TextView) content.findViewById(R.id.package_size);
        basePriceLabel = (TextView) content.findViewById(R.id.base_price_label);
        basePriceNameView = (TextView) content.findViewById(R.id.base_price_name);
        basePricePopup = (PopupLayout) content.findViewById(R.id.base_price_popup);
        priceTypeView = (TextView) content.findViewById(R.id.price_type);
        discountLabel = (TextView) content.findViewById(R.id.discount_label);
        marginLabel = (TextView) content.findViewById(R.id.margin_label);
        lowestPriceView = (TextView) content.findViewById(R.id.lowest_price);
        maxDiscountView = (TextView) content.findViewById(R.id.max_discount);
        minMarginView = (TextView) content.findViewById(R.id.min_margin);
        quantityInput = (EditText) content.findViewById(R.id.quantity);
        returnsInput = (EditText) content.findViewById(R.id.returns);
        packagesInput = (EditText) content.findViewById(R.id.packages);
        basePriceView = (TextView) content.findViewById(R.id.base_price);
        netPriceInput = (EditText) content.findViewById(R.id.net_price);
        grossPriceInput = (EditText) content.findViewById(R.id.gross_price);
        discountInput = (EditText) content.findViewById(R.id.discount);
        marginInput = (EditText) content.findViewById(R.id.margin);
        titleView = content.findViewById(R.id.title);
        actionBarTitle = titleView != null ?
                (TextView) titleView.findViewById(R.id.action_bar_title) : null;
        historyPopup = (PopupLayout) content.findViewById(R.id.history_panel_popup);
        historyPanel = content.findViewById(R.id.history_panel);
        historyDateView = (TextView) historyPanel.findViewById(R.id.history_date);
        historyDataView = (TextView) historyPanel.findViewById(R.id.history_data);
        stockGeneralView = (TextView) content.findViewById(R.id.stock_general);
        stockAuxView = (TextView) content.findViewById(R.id.stock_aux);
        basePricePopup.setAdapter(priceLevelAdapter);
        // DDZ documents hide the package entry and show the returns entry.
        if (document.type == DocumentType.DDZ) {
            content.findViewById(R.id.packages_label).setVisibility(View.GONE);
            packagesInput.setVisibility(View.GONE);
            packageSizeView.setVisibility(View.INVISIBLE);
            content.findViewById(R.id.returns_label).setVisibility(View.VISIBLE);
            returnsInput.setVisibility(View.VISIBLE);
        }
        // The stub's parent is shown before inflating so the feature row has a visible container.
        if (hasFeatures) {
            ViewStub stub = (ViewStub) content.findViewById(R.id.stub1);
            ((View) stub.getParent()).setVisibility(View.VISIBLE);
            featurePanel = stub.inflate();
            featureNameView = (TextView) featurePanel.findViewById(R.id.featureName);
            featureInput = (EditText) featurePanel.findViewById(R.id.feature);
            featureListButton = (ImageButton) featurePanel.findViewById(R.id.featureList);
        }
        if (hasAgreement) {
            ViewStub stub = (ViewStub) content.findViewById(R.id.stub2);
            ((View) stub.getParent()).setVisibility(View.VISIBLE);
            View agreementPanel = stub.inflate();
            agreementSpinner = (Spinner) agreementPanel.findViewById(R.id.agreement);
            if (agreementSpinner != null) {
                FilterableArrayAdapter<CharSequence> filterableArrayAdapter = FilterableArrayAdapter.createFromResource(getContext(), R.array.agreement_types, R.layout.spinner_item);
                filterableArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
                agreementSpinner.setAdapter(filterableArrayAdapter);
            }
        }
        toolbar.inflateMenu(R.menu.spec_price_menu);
        // One transformation shows the locale's decimal separator on every numeric field.
        DecimalSeparatorTransformation transform = new DecimalSeparatorTransformation(userSettings.getLocale());
        quantityInput.setTransformationMethod(transform);
        returnsInput.setTransformationMethod(transform);
        basePriceView.setTransformationMethod(transform);
        netPriceInput.setTransformationMethod(transform);
        grossPriceInput.setTransformationMethod(transform);
        discountInput.setTransformationMethod(transform);
        lowestPriceView.setTransformationMethod(transform);
        maxDiscountView.setTransformationMethod(transform);
        marginInput.setTransformationMethod(transform);
        minMarginView.setTransformationMethod(transform);
        if (!integerQuantities) {
            quantityInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            ViewUtils.addFilter(quantityInput, DecimalPrecisionFilter.THREE_DECIMALS);
            returnsInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            ViewUtils.addFilter(returnsInput, DecimalPrecisionFilter.THREE_DECIMALS);
        }
        // Access bit 0x20 clear disables all price fields and the level popup. When set, the price
        // fields accept two decimal places.
        if ((salesPolicy.getAccessType() & 0x20) == 0) {
            ViewUtils.setEditableEnabled(netPriceInput, false);
            ViewUtils.setEditableEnabled(grossPriceInput, false);
            ViewUtils.setEditableEnabled(discountInput, false);
            ViewUtils.setEditableEnabled(marginInput, false);
            ViewUtils.setEditableEnabled(basePriceView, false);
            basePricePopup.setEnabled(false);
        } else {
            ViewUtils.addFilter(netPriceInput, DecimalPrecisionFilter.TWO_DECIMALS);
            ViewUtils.addFilter(grossPriceInput, DecimalPrecisionFilter.TWO_DECIMALS);
            ViewUtils.addFilter(discountInput, DecimalPrecisionFilter.TWO_DECIMALS);
            ViewUtils.addFilter(marginInput, DecimalPrecisionFilter.TWO_DECIMALS);
        }
        // Binding happens after every view is found and configured, and before the menu check
        // states and initial focus are set.
        bindItem();
        Menu menu = toolbar.getMenu();
        menu.findItem(R.id.menu_item_gross_prices).setChecked(grossPrices);
        menu.findItem(R.id.menu_item_price_params).setChecked(showPriceParams);
        // Initial focus goes to whichever quantity field is editable under usesPackages.
        if (usesPackages()) {
            packagesInput.requestFocus();
        } else {
            quantityInput.requestFocus();
        }
        if (LicenseManager.getInstance().getLicenseType() == 66) {
            menu.findItem(R.id.menu_item_price_params).setVisible(false);
            content.findViewById(R.id.quantity_panel).setVisibility(View.GONE);
        }
        // The photo view is used only for document types in the policy's photo header list.
        // Otherwise it stays null and the photo menu items are hidden.
        if (salesPolicy.getPhotoHeaderTypes().contains(document.type)) {
            photoView = (ImageView) content.findViewById(R.id.image);
        }
        photoHelper.loadPhoto(photoView);
        if (photoView == null || LicenseManager.getInstance().isType(66)) {
            menu.findItem(R.id.menu_item_photo_camera).setVisible(false);
            menu.findItem(R.id.menu_item_photo_gallery).setVisible(false);
            menu.findItem(R.id.menu_item_remove).setVisible(false);
        }
        return content;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The session reference is dropped when the fragment leaves the activity.
        dataSession = null;
    }

    /**
     * The photo is cleared when the edited line's product is not reported as new by the store.
     * Then listeners are removed and view references dropped, so later setter calls see no view
     * and skip bindItem.
     */
    @Override
    public void onDestroyView() {
        if (editingItem != null && !itemStore.isNewMerchandise(editingItem.itemUid)) {
            photoHelper.clearPhoto(photoView);
        }
        super.onDestroyView();
        toolbar.setOnMenuItemClickListener(null);
        toolbar = null;
        if (titleView != null) {
            titleView.setOnClickListener(null);
            titleView = null;
        }
        codeView = null;
        nameView = null;
        quantityInput.removeTextChangedListener(this);
        quantityInput.setOnEditorActionListener(null);
        quantityInput = null;
        returnsInput.setOnEditorActionListener(null);
        returnsInput = null;
        packagesInput.removeTextChangedListener(this);
        packagesInput.setOnEditorActionListener(null);
        packagesInput = null;
        basePricePopup.setOnItemClickListener(null);
        basePricePopup.setOnItemLongClickListener(null);
        basePricePopup = null;
        basePriceView.setOnClickListener(null);
        basePriceView = null;
        netPriceInput.removeTextChangedListener(this);
        netPriceInput.setOnEditorActionListener(null);
        netPriceInput = null;
        grossPriceInput.removeTextChangedListener(this);
        grossPriceInput.setOnEditorActionListener(null);
        grossPriceInput = null;
        discountInput.removeTextChangedListener(this);
        discountInput.setOnEditorActionListener(null);
        discountInput = null;
        marginInput.removeTextChangedListener(this);
        marginInput.setOnEditorActionListener(null);
        marginInput = null;
        if (hasFeatures) {
            featureInput.removeTextChangedListener(this);
            featureInput.setOnEditorActionListener(null);
            featureListButton.setOnClickListener(null);
            featureListButton.setOnLongClickListener(null);
        }
        agreementSpinner = null;
        historyPopup.setOnItemClickListener(null);
        historyPanel.setOnClickListener(null);
        historyPanel = null;
        historyDateView = null;
        historyDataView = null;
        maxQuantityView = null;
        packageSizeView = null;
        basePriceNameView = null;
        lowestPriceView = null;
        maxDiscountView = null;
        minMarginView = null;
        basePriceLabel = null;
        priceTypeView = null;
        discountLabel = null;
        marginLabel = null;
        featureNameView = null;
        featureInput = null;
        featureListButton = null;
        featurePanel = null;
        stockGeneralView = null;
        stockAuxView = null;
        actionBarTitle = null;
        if (photoView != null) {
            photoView.setOnClickListener(null);
            photoView = null;
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
        if (updatingFields) return;
        // One watcher serves every input, so the changed field is found from its Editable before
        // dispatching.
        View view = ViewUtils.findViewByText(getView(), editable);
        if (view == null) return;
        switch (view.getId()) {
            case R.id.discount:
                updateFromDiscount(TextConverter.parseDoubleOrZero(editable), false);
                priceSource = 3;
                break;
            case R.id.feature:
                // Tabs and line breaks are stripped from the feature text as it is typed.
                CharRemover.removeChars(editable, "\t\r\n");
                break;
            case R.id.gross_price:
                updateFromPrice(TextConverter.parseDoubleOrZero(editable), true, false);
                // priceSource is set after the update because the update methods do not touch it.
                priceSource = 1;
                break;
            case R.id.margin:
                updateFromMargin(TextConverter.parseDoubleOrZero(editable), false);
                priceSource = 4;
                break;
            case R.id.net_price:
                updateFromPrice(TextConverter.parseDoubleOrZero(editable), false, false);
                priceSource = 1;
                break;
            case R.id.quantity:
                updateFromQuantity(TextConverter.parseDoubleOrZero(editable), false);
                break;
            case R.id.packages:
                updateFromPackages(TextConverter.parseIntOrZero(editable), false);
                break;
            default:
                break;
        }
    }

    /**
     * Permission results go to photoHelper first and otherwise to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (photoHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)) return;
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Saves the comment, the line and the product, which onCreate reads back, plus the photo
     * helper's own state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("esale:comments", comments);
        outState.putParcelable("esale:item", editingItem);
        outState.putParcelable("esale:merchandise", merchandise);
        photoHelper.onSaveInstanceState(outState);
    }

    /**
     * The key listener lets the hardware menu key open the toolbar overflow. releaseDialog removes
     * it again.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setOnKeyListener(this);
        return dialog;
    }

    /**
     * Listeners are attached only after the base class restores the views' saved state, so neither
     * bindItem's writes nor restored text reach afterTextChanged.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        toolbar.setOnMenuItemClickListener(this);
        if (titleView != null) {
            titleView.setOnClickListener(this);
        }
        historyPopup.setOnItemClickListener(this);
        quantityInput.addTextChangedListener(this);
        quantityInput.setOnEditorActionListener(this);
        returnsInput.setOnEditorActionListener(this);
        packagesInput.addTextChangedListener(this);
        packagesInput.setOnEditorActionListener(this);
        basePricePopup.setOnItemClickListener(this);
        basePricePopup.setOnItemLongClickListener(this);
        netPriceInput.addTextChangedListener(this);
        netPriceInput.setOnEditorActionListener(this);
        grossPriceInput.addTextChangedListener(this);
        grossPriceInput.setOnEditorActionListener(this);
        discountInput.addTextChangedListener(this);
        discountInput.setOnEditorActionListener(this);
        marginInput.addTextChangedListener(this);
        marginInput.setOnEditorActionListener(this);
        if (hasFeatures) {
            featureInput.addTextChangedListener(this);
            featureInput.setOnEditorActionListener(this);
            featureListButton.setOnClickListener(this);
            featureListButton.setOnLongClickListener(this);
        }
        if (photoView != null) {
            photoView.setOnClickListener(this);
        }
    }

    /**
     * A pick in the feature list closes the list and puts the chosen value into the feature field.
     */
    @Override
    public void onItemClick2(DialogFragment dialog, AdapterView<?> parent, View view, int position, long id) {
        switch (dialog.getTag()) {
            case "dialog:features":
                dialog.dismiss();
                String value = (String) parent.getItemAtPosition(position);
                featureInput.setText(value);
                break;
        }
    }

    @Override
    public void releaseDialog(Dialog dialog) {
        super.releaseDialog(dialog);
        dialog.setOnKeyListener(null);
    }

    /**
     * Configures each child dialog by its tag once it exists. The comment editor takes the stored
     * text, at most 200 characters over 3 lines, and drops tabs and line breaks. The feature list
     * is single choice, preselecting the position from showFeatureDialog. The photo removal
     * question defaults to "no".
     */
    @Override
    public void onDialogCreated(DialogFragment dialog) {
        String noteText;
        ListDialog listDialog;
        switch (dialog.getTag()) {
            case "dialog:comments":
                noteText = dialog.getArguments().getString("comments");
                TextInputDialog textInputDialog = (TextInputDialog) dialog;
                textInputDialog.setTitleRes(R.string.title_comments);
                textInputDialog.setHintRes(R.string.hint_enter_comments);
                textInputDialog.setText(noteText);
                textInputDialog.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                textInputDialog.setIgnoredChars("\n\r\t");
                textInputDialog.setCancelOnTouchOutside(true);
                textInputDialog.setListener(this);
                textInputDialog.setMaxLength(200);
                textInputDialog.setMaxLines(3);
                break;
            case "dialog:features":
                Bundle args = dialog.getArguments();
                ArrayList<String> features = args.getStringArrayList("features");
                int current = args.getInt("position", -1);
                FilterableArrayAdapter<String> adapter = new FilterableArrayAdapter<>(R.layout.listitem_single_choice, features);
                listDialog = (ListDialog) dialog;
                listDialog.setTitleRes(R.string.title_select_feature);
                listDialog.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                listDialog.setSelectedPos(current);
                listDialog.setCancelOnTouchOutside(true);
                listDialog.setListener(this);
                listDialog.setAdapter(adapter);
                break;
            case "dialog:photoRemove":
                MessageDialog messageDialog = (MessageDialog) dialog;
                messageDialog.setTitleRes(R.string.title_question);
                messageDialog.setMessage(R.string.message_photo_removal);
                messageDialog.setDefaultButton(DialogInterface.BUTTON_NEGATIVE);
                messageDialog.setPositiveText(R.string.button_yes);
                messageDialog.setNegativeText(R.string.button_no);
                messageDialog.setCancelOnTouchOutside(true);
                messageDialog.setListener(this);
                break;
        }
    }

    /**
     * Dispatches taps on the feature list button, the photo and the title bar.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.featureList:
                showFeatureDialog();
                break;
            case R.id.image:
                photoHelper.viewPhoto();
                break;
            case R.id.title:
                openDetails();
                break;
        }
    }

    /**
     * The keyboard's Done action saves and closes. A hardware Enter (IME_NULL) saves only when no
     * text field lies below; otherwise it moves on as usual.
     */
    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        switch (actionId) {
            case EditorInfo.IME_ACTION_DONE:
                break;
            case EditorInfo.IME_NULL: {
                // hardware enter only saves when there is no further text field below
                View next = view.focusSearch(View.FOCUS_DOWN);
                if (next != null && next.onCheckIsTextEditor()) return false;
                break;
            }
            default:
                return false;
        }
        // A hardware key arrives as separate down and up events, so saving only on the up event
        // (or with no event) avoids saving twice.
        if (event == null || event.getAction() == KeyEvent.ACTION_UP) {
            saveItem(true);
        }
        return true;
    }

    /**
     * Handles taps in the level popup and the history popup.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        double value;
        PriceLevel level;
        switch (parent.getId()) {
            case R.id.base_price_popup:
                level = (PriceLevel) parent.getItemAtPosition(position);
                if (level != null) {
                    // Tapping a level only copies its price into the net field. The base level and
                    // unitPrice stay, so the result shows as a discount against them.
                    updateFromPrice(merchandise.getPriceByIndex(level.priceLevel), false, true);
                    priceSource = 1;
                }
                break;
            case R.id.history_panel_popup:
                ItemDraft historyEntry = (ItemDraft) parent.getItemAtPosition(position);
                if (historyEntry != null) {
                    // History fills the quantity only when none has been entered yet, and the
                    // price only when the price field is editable.
                    value = TextConverter.parseDoubleOrZero(quantityInput.getText());
                    if (value == 0) {
                        updateFromQuantity(historyEntry.weight, true);
                    }
                    if (netPriceInput.isEnabled()) {
                        updateFromPrice(historyEntry.amount, false, true);
                        priceSource = 1;
                    }
                }
                break;
        }
    }

    /**
     * A long click in the level popup switches the base level, which needs access bit 1. Without
     * the bit the click is consumed but changes nothing.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        int viewId = parent.getId();
        if (viewId != R.id.base_price_popup) return false;
        if ((salesPolicy.getAccessType() & 1) == 0) {
            return true;
        }
        PriceLevel level = (PriceLevel) parent.getItemAtPosition(position);
        if (level == null) return true;
        selectPriceLevel(level.priceLevel);
        return true;
    }

    /**
     * The hardware menu key opens the toolbar overflow on release; other keys pass through.
     */
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    toolbar.showOverflowMenu();
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * A long press on the feature list button clears the feature field.
     */
    @Override
    public boolean onLongClick(View view) {
        switch (view.getId()) {
            case R.id.featureList:
                featureInput.setText(null);
                return true;
        }
        return false;
    }

    /**
     * The gross price and price parameter toggles flip the menu check, persist it in user settings
     * and update the views at once. Photo capture and gallery need the license feature bit tested
     * here, and save closes the dialog after saving.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean state;
        switch (item.getItemId()) {
            case R.id.menu_item_gross_prices:
                state = !item.isChecked();
                item.setChecked(state);
                userSettings.setGrossPrices(state);
                setGrossMode(state);
                return true;
            case R.id.menu_item_note:
                showComments();
                return true;
            case R.id.menu_item_photo_camera:
                if (!LicenseManager.getInstance().hasFeatureBit(262144)) {
                    Snackbar.make(getView(), R.string.toast_license_limited, Snackbar.LENGTH_LONG).show();
                } else {
                    photoHelper.takePhoto();
                }
                return true;
            case R.id.menu_item_photo_gallery:
                if (!LicenseManager.getInstance().hasFeatureBit(262144)) {
                    Snackbar.make(getView(), R.string.toast_license_limited, Snackbar.LENGTH_LONG).show();
                } else {
                    photoHelper.pickPhoto();
                }
                return true;
            case R.id.menu_item_price_params:
                state = !item.isChecked();
                item.setChecked(state);
                userSettings.setPriceParams(state);
                setPriceParamsVisible(state);
                return true;
            case R.id.menu_item_remove:
                new MessageDialog().show(getChildFragmentManager(), "dialog:photoRemove");
                return true;
            case R.id.menu_item_save:
                saveItem(true);
                return true;
        }
        return false;
    }

    /**
     * Both child dialogs close on any button. A positive answer stores the edited comment or
     * removes the photo.
     */
    @Override
    public void onButtonClick(DialogFragment dialog, int which) {
        switch (dialog.getTag()) {
            case "dialog:comments":
                if (which != DialogInterface.BUTTON_POSITIVE) {
                    dialog.dismiss();
                } else {
                    dialog.dismiss();
                    comments = ((TextInputDialog) dialog).getText();
                }
                break;
            case "dialog:photoRemove":
                if (which != DialogInterface.BUTTON_POSITIVE) {
                    dialog.dismiss();
                } else {
                    dialog.dismiss();
                    photoHelper.clearPhoto(photoView);
                }
        }
    }

    /**
     * Only afterTextChanged does work. This method and onTextChanged below exist because
     * TextWatcher requires them.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
