/*
 * Dialog fragment for adding or editing one line of a sales document. It shows the product's
 * stock, its package size and the quantity stored for this client and product in the kaucje table,
 * next to inputs for quantity, returns, packages and net or gross price. It is given either a
 * document line (setItem) or a product (setMerchandise), and refreshDisplay then derives the price
 * number, unit price and stock and fills the fields. Typing in quantity, packages or either price
 * goes through afterTextChanged, which recomputes the paired field while ignoreTextChanges blocks
 * re-entry. saveItem validates the input, removes, merges or adds the line, recalculates totals
 * and notifies the session observers.
 */
package app.dialog;

import activities.DetailsActivity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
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

import app.actions.ScanMode;
import app.selection.ViewUtils;
import app.text.DecimalPrecisionFilter;
import app.text.DecimalSeparatorTransformation;
import app.util2.MoneyMath;
import app.util2.NumberFormatter;
import app.util2.TextConverter;

import content.PreferencesStore;
import content.ProfileSettings;
import content.ThemeUtils;

import data.AppDatabase;
import data.DocumentLine;
import data.DocumentSession;
import data.DocumentType;
import data.Product;
import data.SalesDocument;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Locale;

import widget.ToastUtils;

/**
 * The class itself acts as text watcher, editor-action, key, menu and child-dialog listener. These
 * registrations are attached in onViewStateRestored and detached in onDestroyView.
 */
public final class SpecDepositDialog extends BaseAgendaDialog implements View.OnClickListener, TextView.OnEditorActionListener, TextWatcher, DialogInterface.OnKeyListener, Toolbar.OnMenuItemClickListener, DialogListener {

	// istniejacy lub tworzony towar
	private DocumentLine currentItem;

	/**
	 * Product shown in the dialog. For an edited line, refreshDisplay reloads it from the
	 * database. refreshDisplay also overwrites its stock field with the value calculateItemPrice
	 * returns, and the quantity limit checks compare against that value.
	 */
	private Product merchandise;

	/**
	 * Line description. It is seeded from an existing line or from the product's tag field and
	 * edited through the child comments dialog. saveItem stores it on the line as null when it is
	 * empty.
	 */
	private String comments;

	// numer ceny
	private int quantityMode;

	// cena bazowa
	private double unitPrice;

	/**
	 * Zero until the user types in either price field, then 1. saveItem copies it to the line's
	 * change field only when the net price differs from unitPrice.
	 */
	private int priceOrigin;

	/* widoki */

	// panel akcji

	private Toolbar toolbar;

	// panel glowny

	private View titleView;

	// glowna sekcja

	private TextView codeView;

	private TextView nameView;

	// sekcja wprowadzania ilosci

	private EditText quantityEdit;

	private EditText returnsEdit;

	private EditText packagesEdit;

	private EditText netPriceEdit;

	private EditText grossPriceEdit;

	// status

	private TextView maxQuantityView;

	private TextView packageSizeView;

	private TextView stockGeneralView;

	private TextView stockAuxView;

	private TextView stockDepositView;

	private TextView priceTypeView;

	// referencje

	private PreferencesStore preferences;

	private ProfileSettings settings;

	/**
	 * Whether the gross field is shown instead of the net field. It starts from the stored
	 * preference and changes only through applyPriceMode, which relies on it to skip switches that
	 * change nothing.
	 */
	private boolean grossPricesShown;

	/**
	 * Toggling gross prices flips the check mark, persists the choice and swaps the visible price
	 * field. Save runs in manual mode, so no stored toast appears. Unknown items return false so
	 * the toolbar can handle them.
	 */
	@Override
	public boolean onMenuItemClick(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
			case R.id.menu_item_gross_prices:
				boolean newValue = !menuItem.isChecked();
				menuItem.setChecked(newValue);
				preferences.setGrossPrices(newValue);
				applyPriceMode(newValue);
				break;
			case R.id.menu_item_note:
				showCommentsDialog();
				break;
			case R.id.menu_item_save:
				saveItem(true);
				break;
			default:
				return false;
		}
		return true;
	}

	// informuje dysplay czy uzywac wartosci calkowitych czy dziesietnych

	private boolean usesIntegerQuantities;

	// wprowadzone wartosc wieksza od ilosci magazynowej jest niedopuszczalna w przypadku wybranego typu dokumentu

	private boolean limitedQuantities;

	/**
	 * One span instance shared by every highlighted field. setErrorHighlight detects it by its
	 * span start, so it must be this same object each time.
	 */
	private ForegroundColorSpan errorSpan;

	/**
	 * Set while code writes into the fields so that afterTextChanged ignores those writes. Without
	 * it, setPrice writing the gross field would trigger another setPrice from the gross side, and
	 * so on.
	 */
	private boolean ignoreTextChanges;

	private DocumentSession host;

	private AppDatabase database;

	private NumberFormatter formatter;

	private SalesDocument document;

	/**
	 * Recomputes the packages field from a quantity: the count is the quantity divided by the
	 * package size, rounded down, so 20 with opak 6 gives 3. The quantity field itself is
	 * rewritten only when fromUi is true, as refreshDisplay passes, so text the user is typing is
	 * not replaced.
	 */
	private void setQuantity(double amount, boolean fromUi) {
		ignoreTextChanges = true;

		// przelicz ilosc na opakowania

		int packageCount = (int) Math.floor(amount / merchandise.opak);

		// ustaw wprowadzona ilosc

		if (fromUi) {
			if (usesIntegerQuantities) {
				quantityEdit.setText(formatter.formatPattern("%d", (int) amount));
			} else {
				quantityEdit.setText(formatter.formatBigDecimalWithDigits(MoneyMath.toMoney3(amount), -1));
			}
			quantityEdit.setSelection(quantityEdit.length());
		}

		// ustaw ilosc policzonych opakowan

		packagesEdit.setTextKeepState(formatter.formatPattern("%d", packageCount));

		// podswietl pole ilosci w przypadku blednej wartosci

		updateQuantityHighlight();

		ignoreTextChanges = false;
	}

	/**
	 * Keeps net and gross in step. The given side is rounded to two decimals with toMoney2, and
	 * MoneyMath derives the other side using the fixed rate below. The source field is rewritten
	 * only when fromUi is true, and the derived field uses setTextKeepState so its selection
	 * survives.
	 */
	private void setPrice(double amount, boolean fromGross, boolean fromUi) {
		ignoreTextChanges = true;

		BigDecimal net, gross;

		// stawka przekazywana do przeliczenia netto/brutto
		Double rate = -2.0;

		if (fromGross) {
			gross = MoneyMath.toMoney2(amount);
			net = MoneyMath.removeMarkup(gross, rate);
		} else {
			net = MoneyMath.toMoney2(amount);
			gross = MoneyMath.applyMarkup(net, rate);
		}

		if (fromGross) {
			if (fromUi) {
				grossPriceEdit.setText(formatter.formatBigDecimalWithDigits(gross, -1));
				grossPriceEdit.setSelection(grossPriceEdit.length());
			}
			netPriceEdit.setTextKeepState(formatter.formatBigDecimalWithDigits(net, -1));
		} else {
			if (fromUi) {
				netPriceEdit.setText(formatter.formatBigDecimalWithDigits(net, -1));
				netPriceEdit.setSelection(netPriceEdit.length());
			}
			grossPriceEdit.setTextKeepState(formatter.formatBigDecimalWithDigits(gross, -1));
		}

		updatePriceHighlight();

		ignoreTextChanges = false;
	}

	/**
	 * Inverse of setQuantity: the quantity becomes package size times count, so opak 6 and 3
	 * packages gives 18. It is written as an integer or with three decimals depending on
	 * usesIntegerQuantities, and the int cast drops any fraction.
	 */
	private void setPackages(int count, boolean fromUi) {
		ignoreTextChanges = true;

		double base = merchandise.opak * count;

		if (usesIntegerQuantities) {
			quantityEdit.setTextKeepState(formatter.formatPattern("%d", (int) base));
		} else {
			quantityEdit.setTextKeepState(formatter.formatBigDecimalWithDigits(MoneyMath.toMoney3(base), -1));
		}

		if (fromUi) {
			packagesEdit.setText(formatter.formatPattern("%d", count));
			packagesEdit.setSelection(packagesEdit.length());
		}

		updateQuantityHighlight();

		ignoreTextChanges = false;
	}

	/**
	 * Extra quantity added to an existing line's quantity. It is 0 unless the launch arguments
	 * carry a plu.
	 */
	private double getBaseQuantity() {
		return resolveQuantity(0D);
	}

	/**
	 * Quantity implied by the launch arguments. Without a plu key the default is returned. With
	 * one, an explicit quantity wins; otherwise a value is divided by unitPrice and rounded with
	 * toMoney3 (value 10 at price 4 gives 2.5); otherwise 1. It reads unitPrice, so it must run
	 * after refreshDisplay has set it.
	 */
	private double resolveQuantity(double defaultAmount) {
		double result = defaultAmount;

		Bundle arguments = getArguments();

		if (arguments != null && arguments.containsKey("plu")) {
			if (arguments.containsKey("quantity")) {
				result = arguments.getDouble("quantity");
			} else if (arguments.containsKey("value") && unitPrice > 0.0D) {
				result = MoneyMath.toMoney3(arguments.getDouble("value") / unitPrice).doubleValue();
			} else {
				result = 1.0D;
			}
		}
		return result;
	}

	/**
	 * Adds or removes the shared error span, and leaves a null Editable alone. The span covers the
	 * whole text and is inclusive at both ends, so characters typed at either edge stay colored.
	 */
	private void setErrorHighlight(EditText editText, boolean highlight) {
		Editable text = editText.getText();
		if (text == null) {
			return;
		}
		boolean present = text.getSpanStart(errorSpan) > -1;
		if (highlight) {
			if (!present) {
				text.setSpan(errorSpan, 0, editText.length(), Editable.SPAN_INCLUSIVE_INCLUSIVE);
			}
		} else if (present) {
			text.removeSpan(errorSpan);
		}
	}

	/**
	 * Only the net field is parsed, so both price fields share one verdict. A negative price
	 * always flags; zero flags unless the settings allow zero prices. saveItem applies the same
	 * rule before storing.
	 */
	private void updatePriceHighlight() {
		boolean highlight = false;

		double price = TextConverter.parseDoubleOrZero(netPriceEdit.getText());

		if (price < 0.0D) {
			highlight = true;
		} else if (price == 0.0D) {
			if (!settings.isZeroPrice()) {
				highlight = true;
			}
		}

		setErrorHighlight(netPriceEdit, highlight);
		setErrorHighlight(grossPriceEdit, highlight);
	}

	/**
	 * Zero is flagged only for a new line, because for an existing line zero quantity with zero
	 * returns means deletion in saveItem. Above-stock values are flagged only when quantities are
	 * limited and the product type is not 1. saveItem additionally checks the document's service
	 * types before rejecting.
	 */
	private void updateQuantityHighlight() {
		boolean highlight = false;

		double quantity = TextConverter.parseDoubleOrZero(quantityEdit.getText());

		boolean zeroSet = (quantity == 0.0D && currentItem == null);

		if (quantity < 0.0D || zeroSet) {
			highlight = true;
		} else if (limitedQuantities && (!(merchandise.type == 1) && quantity > merchandise.stock)) {
			highlight = true;
		}
		setErrorHighlight(quantityEdit, highlight);
	}

	/**
	 * Swaps which price field is visible and moves focus to it if its counterpart had focus. It
	 * also points the quantity field's next focus at the visible field, so keyboard navigation
	 * skips the hidden one.
	 */
	private void applyPriceMode(boolean state) {
		// aktualnie zaznaczone jest to co sie ma wykonac

		if (grossPricesShown == state) {
			return;
		}

		grossPricesShown = state;

		// PRZEJSCIE NA BRUTTO: TRUE

		if (state) {

			// wprowadzania ceny

			boolean priceFocused = netPriceEdit.isFocused();

			priceTypeView.setText(R.string.amount_gross_price);

			grossPriceEdit.setVisibility(View.VISIBLE);
			netPriceEdit.setVisibility(View.GONE);

			if (priceFocused) {
				grossPriceEdit.requestFocus();
				grossPriceEdit.setSelection(grossPriceEdit.length());
			}
			quantityEdit.setNextFocusForwardId(R.id.gross_price);
		} else {
			boolean priceFocused = grossPriceEdit.isFocused();

			priceTypeView.setText(R.string.amount_net_price);

			netPriceEdit.setVisibility(View.VISIBLE);
			grossPriceEdit.setVisibility(View.GONE);

			if (priceFocused) {
				netPriceEdit.requestFocus();
				netPriceEdit.setSelection(netPriceEdit.length());
			}
			quantityEdit.setNextFocusForwardId(R.id.net_price);
		}
	}

	/* DISPLAY & STORAGE */

	private void openDetails() {
		// Does nothing without a product or while the fragment is not resumed. Otherwise it starts
		// DetailsActivity with the product id wrapped in a bundle.
		if (merchandise == null) {
			return;
		}

		if (!isResumed()) {
			return;
		}

		Bundle arguments = new Bundle(1);
		arguments.putLong("esale:ID", merchandise.productId);

		Intent intent = new Intent(getContext(), DetailsActivity.class);
		intent.putExtra("com.mayer.esale3.b2b.extra.DETAILS", 6);
		intent.putExtra("com.mayer.esale3.b2b.extra.DATA", arguments);

		startActivity(intent);
	}

	private void showCommentsDialog() {
		// Passes the current comments in the arguments. onDialogCreated reads them back to
		// configure the child dialog, and onButtonClick takes the result.
		Bundle arguments = new Bundle(1);
		arguments.putString("comments", comments);

		TextInputDialog dialog = new TextInputDialog();
		dialog.setArguments(arguments);
		dialog.show(getChildFragmentManager(), "dialog:comments");
	}

	// odswierz dysplay

	private void refreshDisplay() {
		// For an edited line the product is reloaded by the line's itemUid, and the price number
		// and base price come from the line. Any product set earlier is therefore replaced.
		if (currentItem != null) {
			// wstaw odpowiednie dane dla towaru edytowanego
			merchandise = database.getMerchandise(currentItem.itemUid);
			// calculateItemPrice is given the line's quantity, and its result replaces
			// merchandise.stock. The later limit checks and the max-quantity label read this
			// value.
			merchandise.stock = MoneyMath.calculateItemPrice(
					// dokument
					document,
					// towar pelny
					merchandise,
					// ustawienia
					settings,
					// ilosc z pozycji
					currentItem.quantity).doubleValue();
			// pobierz numer ceny i cene z pozycji

			quantityMode = currentItem.priceNumber;
			unitPrice = currentItem.price;
		} else if (merchandise != null) {
			// A new product first tries price index -4 and falls back to index 0 when that price
			// is zero or negative. Both prices are rounded to two decimals.
			quantityMode = -4;
			unitPrice = MoneyMath
					.toMoney2(merchandise
							.getPriceByIndex(quantityMode))
					.doubleValue();
			if (unitPrice <= 0.0D) {
				quantityMode = 0;
				unitPrice = MoneyMath.toMoney2(merchandise.getPriceByIndex(quantityMode)).doubleValue();
			}

			// In quick sale, a product already on the document reuses that line, so saving updates
			// it instead of adding a second one. Only the first matching line is taken.
			if (settings.isQuickSale()) {
				// szybki zakup: sprawdz czy towar jest juz na liscie

				ArrayList<DocumentLine> lines = document.getItems();
				if (lines != null) {
					for (DocumentLine line : lines) {
						if (line.itemUid == merchandise.productId) {
							currentItem = line;
							comments = line.description;
							merchandise.stock = MoneyMath.calculateItemPrice(
									document,
									merchandise,
									settings,
									line.quantity).doubleValue();
							break;
						}
					}
				}
			}

			// For a genuinely new line, comments are pre-filled from the product field named in
			// settings, if any, and stock is computed with quantity 0.
			if (currentItem == null) {
				String tagName;

				tagName = settings.getItemTagField();

				if (!TextUtils.isEmpty(tagName)) {
					comments = (String) merchandise.getField(tagName);
				}

				merchandise.stock = MoneyMath.calculateItemPrice(
						// dokument sprzedazy
						document,
						// towar
						merchandise,
						// parametry
						settings,
						// opcjonalna ilosc
						0.0D).doubleValue();
			}
		}

		// The title reflects currentItem after the quick-sale lookup, so a product already on the
		// list opens as an edit.
		toolbar.setTitle(currentItem != null ? R.string.title_edit_item : R.string.title_add_item);

		if (titleText != null) {
			titleText.setText(toolbar.getTitle());
		}

		String units = getString(R.string.measurement_units);

		Locale l = preferences.getLocale();

		if ((merchandise != null) && !TextUtils.isEmpty(merchandise.unit)) {
			units = merchandise.unit;
		}

        /* DYSPLAY LINII DOKUMENTU ***************************************************************************************/

		if (currentItem != null) {
			// The existing quantity plus any quantity from the scan arguments. For example, a line
			// of 2 scanned again with a plu and no quantity or value shows 3.
			setQuantity(currentItem.quantity + getBaseQuantity(), true);

			// wartosci

			returnsEdit.setText(formatter.formatBigDecimalWithDigits(MoneyMath.toMoney3(currentItem.returns), -1));

			// Stored net and gross are written directly with the watchers muted, instead of
			// through setPrice. This way both saved values appear as stored, rather than one being
			// re-derived from the other.
			ignoreTextChanges = true;
			netPriceEdit.setText(formatter.formatPattern("%.2f", MoneyMath.toMoney2(currentItem.netPrice)));
			grossPriceEdit.setText(formatter.formatPattern("%.2f", MoneyMath.toMoney2(currentItem.grossPrice)));
			ignoreTextChanges = false;

			updatePriceHighlight();
		} else if (merchandise != null) {
			// A new product starts at 1 unless the arguments imply another quantity. Prices start
			// from unitPrice taken as net.
			setQuantity(resolveQuantity(1.0D), true);

			// resetuj zwrot

			returnsEdit.setText(null);

			// pozostale pola + stan magazynowy, pelna cena

			setPrice(unitPrice, false, true);
		} else {
			quantityEdit.setText(null);
			packagesEdit.setText(null);

			returnsEdit.setText(null);

			netPriceEdit.setText(null);
			grossPriceEdit.setText(null);
		}

        /* DYSPLAY INFORMACJI O TOWARZE **********************************************************************************/

		if (merchandise != null) {
			if (titleView != null) {
				codeView.setText(merchandise.shortName);
				nameView.setText(merchandise.name);
			} else {
				toolbar.setSubtitle(merchandise.name);
			}

			// The quantity stored for this client and product in the kaucje table, shown in the
			// deposit label.
			double depositAmount = database.queryDouble("SELECT ilosc FROM kaucje WHERE idklienta = ? AND idtowaru = ?", document.clientId, merchandise.externalId);

			if (usesIntegerQuantities) {
				maxQuantityView.setText(formatter
						.formatPatternWithLocale(l, "%d %s", (int) merchandise.stock, units));

				stockGeneralView.setText(formatter
						.formatPatternWithLocale(l, "%d %s", (int) merchandise.overallStock, units));

				stockAuxView.setText(formatter
						.formatPatternWithLocale(l, "%d %s", (int) merchandise.auxStock, units));

				stockDepositView.setText(formatter
						.formatPatternWithLocale(l, "%d %s", (int) depositAmount, units));

				// The sign of rawOpak picks the direction of the package label. 12 shows 1 = 12
				// units, -4 shows 4 = 1 units, and 0 leaves it blank. The casts drop fractions in
				// integer mode.
				double rawOpak = merchandise.rawOpak;
				if (rawOpak == 0D) {
					packageSizeView.setText(null);
				} else {
					int leftAmount = 1;

					int rightAmount = 1;
					if (rawOpak > 0D) {
						leftAmount = 1;
						rightAmount = (int) rawOpak;
					} else {
						leftAmount = (int) Math.abs(rawOpak);
					}

					packageSizeView.setText(formatter.formatPatternWithLocale(l,
							"%d = %d %s", leftAmount, rightAmount, units));
				}
			} else {

				// zastosuj wartosci reprezentowane jako liczby dziesietne

				maxQuantityView.setText(formatter.formatPatternWithLocale(
						// lokacja
						l,
						// ilosc + jednostka
						"%s %s",
						// liczba
						formatter.formatBigDecimalWithLocale(l,
								MoneyMath.toMoney3(merchandise.stock), -1),
						// jednostka
						units));

				stockGeneralView.setText(formatter
						.formatPatternWithLocale(l, "%s %s",
								formatter.formatBigDecimalWithLocale(l,
										MoneyMath.toMoney3(merchandise.overallStock), -1), units));

				stockAuxView.setText(formatter.formatPatternWithLocale(
						// lokacja
						l,
						// ilosc + jednostka
						"%s %s",
						// liczba
						formatter.formatBigDecimalWithLocale(l,
								MoneyMath.toMoney3(merchandise.auxStock), -1),
						// jednostka
						units));

				stockDepositView.setText(formatter.formatPatternWithLocale(
						// lokacja
						l,
						// ilosc + jednostka
						"%s %s",
						// liczba
						formatter.formatBigDecimalWithLocale(l,
								MoneyMath.toMoney3(depositAmount), -1),
						// jednostka
						units));

				// Same sign rule as the integer branch, using three-decimal BigDecimal values.
				double rawOpak = merchandise.rawOpak;
				if (rawOpak == 0D) {
					packageSizeView.setText(null);
				} else {
					BigDecimal leftAmount = BigDecimal.ONE;

					BigDecimal rightAmount = BigDecimal.ONE;
					if (rawOpak > 0D) {
						leftAmount = BigDecimal.ONE;
						rightAmount = MoneyMath.toMoney3(rawOpak);
					} else {
						leftAmount = MoneyMath.toMoney3(Math.abs(rawOpak));
					}

					packageSizeView.setText(formatter.formatPattern("%s = %s %s", formatter
							.formatBigDecimalWithLocale(l, leftAmount, -1), formatter
							.formatBigDecimalWithLocale(l, rightAmount, -1), units));
				}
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
		}

		// Applied directly rather than through applyPriceMode, whose early return would skip it
		// when the flag has not changed.
		if (grossPricesShown) {
			priceTypeView.setText(R.string.amount_gross_price);
			netPriceEdit.setVisibility(View.GONE);
			grossPriceEdit.setVisibility(View.VISIBLE);
			quantityEdit.setNextFocusForwardId(R.id.gross_price);
		} else {
			priceTypeView.setText(R.string.amount_net_price);
			netPriceEdit.setVisibility(View.VISIBLE);
			grossPriceEdit.setVisibility(View.GONE);
			quantityEdit.setNextFocusForwardId(R.id.net_price);
		}
	}

	private void saveItem(boolean manual) {
		// pobierz liste pozycji

		ArrayList<DocumentLine> lines = document.getItems();
		// manual is true for toolbar and keyboard saves. It is false only for the automatic save
		// of a scanned product, which also shows a stored toast. A document without an item list
		// throws.
		if (lines == null) {
			throw new IllegalStateException("Document has no items");
		}

        /* WALIDACJA DANYCH **********************************************************************************************/

		// pobierz i przelicz wartosci

		double quantity = TextConverter.parseDoubleOrZero(quantityEdit.getText());

		// Empty or unparseable text counts as zero for all three fields.
		double returns = TextConverter.parseDoubleOrZero(returnsEdit.getText());

		int packages = TextConverter.parseIntOrZero(packagesEdit.getText());

		// 1. waliduj ilosc

		// walidacja polega na sprawdzeniu czy wrpowadzona ilosc nie przekracza stanow w gore lub w dol
		// 1.1. ilosc nie moze byc mniejsza od 0
		if (quantity < 0.0D) {
			quantityEdit.requestFocus();
			ToastUtils.makeToast(getContext(), R.string.toast_item_invalid_amount, Toast.LENGTH_LONG).show();
			return;
		}
		// 1.2. ograniczenie wprowadzanych wartosci - na podstawie stanu magazynowego
		if (limitedQuantities) {
			// pobierz wartosc ograniczen z konfiguracji - zalezna od typu dokumentu
			if (quantity > merchandise.stock) {
				// An above-stock quantity is rejected only if the document type is in the
				// settings' service types and the product type is not 1. Otherwise it passes even
				// though the field is highlighted.
				boolean limitedType = settings.getServiceTypes().contains(document.type);

				// jezeli kupowana jest usluga to ignoruj stan magazynu
				if (limitedType && merchandise.type != 1) {
					quantityEdit.requestFocus();
					ToastUtils.makeToast(getContext(), R.string.toast_item_invalid_amount, Toast.LENGTH_LONG).show();
					return;
				}
			}
		}

		// jesli ilosc i zwrot sa wyzerowane to jezeli istnieje wartosc currentItem wykonaj operacje usuniecia

		if (quantity == 0.0D && returns == 0.0D) {
			// sprawdz czy istnieje faktyczna pozycja dodana
			if (currentItem == null) {
				// Zero quantity and zero returns on a new line leaves nothing to delete, so it is
				// rejected like an invalid amount.
				quantityEdit.requestFocus();
				ToastUtils.makeToast(getContext(), R.string.toast_item_invalid_amount, Toast.LENGTH_LONG).show();
				return;
			}

			// usun pozycje z listy

			lines.remove(currentItem);

			// oznacz towar w bazie + powiadom
			database.setNew(currentItem.itemUid, false);

			// Totals are recalculated before observers are told. Notifications 23 then 22 go out
			// in the same order as after a save.
			document.recalculateTotals(settings);
			host.notifyObservers(null, 23);
			host.notifyObservers(null, 22);

			dismiss();
		} else {

            /* CENY **********************************************************************************************/

			// jezeli nie ma cen to zwroc nieprawidlowosc

			double netPrice = TextConverter.parseDoubleOrZero(netPriceEdit.getText());

			double grossPrice = TextConverter.parseDoubleOrZero(grossPriceEdit.getText());

			// 2. waliduj cene dokumentu

			if ((netPrice == 0.0D && !settings.isZeroPrice()) || netPrice < 0.0D) {
				// Focus goes to whichever price field is currently visible.
				if (!grossPricesShown) {
					netPriceEdit.requestFocus();
				} else {
					grossPriceEdit.requestFocus();
				}
				ToastUtils.makeToast(getContext(), R.string.toast_item_invalid_price, Toast.LENGTH_LONG).show();
				return;
			}

            /* PRZYGOTOWANIE POZYCJI *****************************************************************************/

			if (TextUtils.isEmpty(comments)) {
				comments = null;
			}

			// createOnly marks a line built here, so it is added to the list at most once. An
			// existing line is already in the list and is updated in place.
			boolean createOnly = false;
			if (currentItem == null) {
				createOnly = true;
				currentItem = new DocumentLine(document, merchandise);
			}

            /* AKTUALIZACJA POZYCJI ******************************************************************************/

			currentItem.quantity = quantity;

			currentItem.returns = returns;

			currentItem.packageCount = packages;

			// cena bazowa

			currentItem.price = unitPrice;

			// cena netto

			currentItem.netPrice = MoneyMath.toMoney2(netPrice).doubleValue();

			// cena brutto

			currentItem.grossPrice = MoneyMath.toMoney2(grossPrice).doubleValue();

			// rabaty

			currentItem.discount = MoneyMath.discountPercent(currentItem.netPrice, unitPrice).doubleValue();
			// The discount fields derive from the final net price against unitPrice. The gross
			// discount comes from the net discount and the line's vatRate.
			currentItem.discountNet = MoneyMath.positiveDifference(currentItem.netPrice, currentItem.price).doubleValue();
			currentItem.discountGross = MoneyMath.applyMarkupPercent(currentItem.discountNet, currentItem.vatRate).doubleValue();

			currentItem.description = comments;

			currentItem.priceNumber = quantityMode;

			// A net price equal to the base price resets change to 0, even if the user typed it.
			// Otherwise priceOrigin is recorded.
			if (currentItem.netPrice != unitPrice) {
				currentItem.change = priceOrigin;
			} else {
				currentItem.change = 0;
			}

			// dodaj nowa pozycje, jezeli jest szybka sprzedaz lub pozycja nie zostala scalona z istniejaca

			if (settings.isQuickSale() || !document.mergeItem(currentItem)) {
				// In quick sale, mergeItem is never called because of the short-circuit, so a new
				// line is always appended. Otherwise a new line is appended only when mergeItem
				// reports that it was not merged into another line.
				if (createOnly) {
					lines.add(currentItem);
				}
			}

			// oznacz towar w bazie

			database.setNew(currentItem.itemUid, true);

			// przeliczenie dokumentu

			document.recalculateTotals(settings);
			// The product is marked through setNew with true, and totals are recalculated before
			// observers hear of the change.
			host.notifyObservers(null, 23);
			host.notifyObservers(null, 22);

			// On the automatic path, onDismiss runs and the stored toast is shown first. dismiss
			// follows on both paths.
			if (!manual) {
				// zamknij dialog

				onDismiss(getDialog());
				// powiadom

				Resources r = getResources();

				String template = r.getQuantityString(R.plurals.toast_item_stored, 1, 1);

				ToastUtils.createToast(getContext(), template, Toast.LENGTH_SHORT).show();
			}

			dismiss();
		}
	}

	/* LISTENERS */

	@Override
	public void afterTextChanged(Editable editable) {
		// przeskocz jezeli kod odpowiedzialny za auotkorekte dziala
		if (ignoreTextChanges) {
			return;
		}
		// szukaj widoku odpowiadajacego tekstowi
		View holder = ViewUtils.findViewByText(getView(), editable);
		// One watcher serves four fields, so the Editable is matched back to its field through
		// ViewUtils.findViewByText. The returns field has no watcher, so it has no case below.
		if (holder == null) {
			return;
		}

		// Each field drives its partner: a price recomputes the other price, packages recompute
		// quantity, and quantity recomputes packages. Each setter mutes the watcher while it
		// writes.
		switch (holder.getId()) {
			case R.id.gross_price:
				setPrice(TextConverter.parseDoubleOrZero(editable), true, false);
				// uaktualnij zrodlo ceny
				priceOrigin = 1;
				break;
			case R.id.net_price:
				setPrice(TextConverter.parseDoubleOrZero(editable), false, false);
				// uaktualnij zrodlo ceny
				priceOrigin = 1;
				break;
			case R.id.packages:
				setPackages(TextConverter.parseIntOrZero(editable), false);
				break;
			case R.id.quantity:
				setQuantity(TextConverter.parseDoubleOrZero(editable), false);
				break;
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int before) {
	}

	/**
	 * A scan launched with the STORE action saves immediately. This runs after onCreateView has
	 * called refreshDisplay, so the fields already hold the scanned quantity and price.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Bundle arguments = getArguments();
		if (arguments != null && arguments.containsKey("plu")) {
			Object action = arguments.getSerializable("action");
			if (action == ScanMode.STORE) {
				saveItem(false);
			}
		}
	}

	/**
	 * -1 is DialogInterface.BUTTON_POSITIVE. Only that button takes the text as the new comments;
	 * any other button just closes the child dialog.
	 */
	@Override
	public void onButtonClick(android.support.v4.app.DialogFragment fragment, int button) {
		switch (fragment.getTag()) {
			case "dialog:comments":
				if (button == -1) {
					fragment.dismiss();

					TextInputDialog dialog = (TextInputDialog) fragment;

					comments = dialog.getText();
				} else {
					fragment.dismiss();
				}
				break;
		}
	}

	/**
	 * Configures the comments dialog from the text stored in its arguments. It strips newline,
	 * carriage return and tab and caps input at 200 characters and 3 lines.
	 */
	@Override
	public void onDialogCreated(android.support.v4.app.DialogFragment f) {

		switch (f.getTag()) {
			case "dialog:comments":
				Bundle arguments = f.getArguments();
				
				String comments = arguments.getString("comments");

				TextInputDialog dialog = (TextInputDialog) f;
				dialog.setTitleRes(R.string.title_comments);
				dialog.setHintRes(R.string.hint_enter_comments);
				dialog.setText(comments);
				dialog.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
				dialog.setIgnoredChars("\n\r\t");
				dialog.setCancelOnTouchOutside(true);
				dialog.setListener(this);
				dialog.setMaxLength(200);
				dialog.setMaxLines(3);
				break;
		}
	}

	/**
	 * Tapping the title area opens the product details.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.title:
				openDetails();
				break;
		}
	}

	/**
	 * The hosting activity must implement DocumentSession.SessionOwner, or the cast throws.
	 * Session objects and flags are read before super.onCreate. On recreation the saved line wins
	 * over the saved product, because refreshDisplay reloads the product from the line.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		/** ODBIERZ PARAMETRY KONFIGURACJI ********************************************************************************/

		host = ((DocumentSession.SessionOwner) getActivity()).getSession();

		database = host.getDatabase();

		settings = host.getSettings();

		preferences = host.getDataStore();

		formatter = new NumberFormatter();

		document = host.getDocument();

		usesIntegerQuantities = settings.isIntegerAmounts();

		errorSpan = new ForegroundColorSpan(ThemeUtils.resolveColor(getContext(), R.attr.textColorError, Color.RED));

		// jezeli typ bierzacego dokumentu pozwala na wieksza ilosc towaru niz lacznie obecna w magazynie to
		// nie uwzgledniaj ograniczen

		limitedQuantities = document.type.isChangingQuantities(settings) && document.type.hasLimitedQuantities(settings);

		grossPricesShown = preferences.isGrossPrices();

		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			comments = savedInstanceState.getString("esale:comments");
			currentItem = (DocumentLine) savedInstanceState.getParcelable("esale:item");
			if (currentItem == null) {
				merchandise = (Product) savedInstanceState.getParcelable("esale:merchandise");
			}
		} else {
			// The dialog style is set only on first creation.
			setStyle(
					0,
					// styl
					R.style.AppThemeOverlay_DialogWhenLarge);
		}
	}

	/**
	 * Views are bound and configured, then refreshDisplay fills them before any text watcher is
	 * attached. This initial fill therefore cannot trigger recalculation.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_spec_deposit, container, false);

		// pasek narzedzi

		toolbar = (Toolbar) view.findViewById(R.id.toolbar);

		// wstepna sekcja

		codeView = (TextView) view.findViewById(R.id.code);
		nameView = (TextView) view.findViewById(R.id.name1);

		maxQuantityView = (TextView) view.findViewById(R.id.max_quantity);
		packageSizeView = (TextView) view.findViewById(R.id.package_size);
		priceTypeView = (TextView) view.findViewById(R.id.price_type);

		// srodkowa sekcja

		quantityEdit = (EditText) view.findViewById(R.id.quantity);

		returnsEdit = (EditText) view.findViewById(R.id.returns);

		packagesEdit = (EditText) view.findViewById(R.id.packages);

		netPriceEdit = (EditText) view.findViewById(R.id.net_price);

		grossPriceEdit = (EditText) view.findViewById(R.id.gross_price);

		// dolna sekcja

		titleView = view.findViewById(R.id.title);

		titleText = titleView != null ? (TextView) titleView.findViewById(R.id.action_bar_title) : null;

		stockGeneralView = (TextView) view.findViewById(R.id.stock_general);
		stockAuxView = (TextView) view.findViewById(R.id.stock_aux);
		stockDepositView = (TextView) view.findViewById(R.id.stock_deposit);

		// The deposit row is always shown in this dialog.
		stockDepositView.setVisibility(View.VISIBLE);
		view.findViewById(R.id.stock_deposit_label).setVisibility(View.VISIBLE);

		// WPO documents hide the packages input and package size and show the returns input
		// instead.
		if (document.type == DocumentType.WPO) {
			view.findViewById(R.id.packages_label).setVisibility(View.GONE);
			packagesEdit.setVisibility(View.GONE);

			packageSizeView.setVisibility(View.INVISIBLE);

			view.findViewById(R.id.returns_label).setVisibility(View.VISIBLE);
			returnsEdit.setVisibility(View.VISIBLE);
		}

        /* KONFIGURACJA UI ***********************************************************************************************/

		toolbar.inflateMenu(R.menu.spec_deposit_menu);

		// wprowadzanie separatora dziesietnego

		DecimalSeparatorTransformation transformation = new DecimalSeparatorTransformation(preferences.getLocale());

		// The packages field is integer-only and gets no separator transformation.
		quantityEdit.setTransformationMethod(transformation);
		returnsEdit.setTransformationMethod(transformation);
		netPriceEdit.setTransformationMethod(transformation);
		grossPriceEdit.setTransformationMethod(transformation);


		if (!usesIntegerQuantities) {
			// dla wartosci dziesietnych: ogranicz precyzje liczby

			quantityEdit.setInputType(InputType.TYPE_CLASS_NUMBER
					| InputType.TYPE_NUMBER_FLAG_DECIMAL);
			// Three decimals matches the toMoney3 rounding used when quantities are shown.
			ViewUtils.addFilter(quantityEdit, DecimalPrecisionFilter.THREE_DECIMALS);

			// dla wartosci dziesietnych: ogranicz precyzje liczby

			returnsEdit.setInputType(InputType.TYPE_CLASS_NUMBER
					| InputType.TYPE_NUMBER_FLAG_DECIMAL);
			ViewUtils.addFilter(returnsEdit, DecimalPrecisionFilter.THREE_DECIMALS);
		}

		// edycja cen zalezna od uprawnien

		if ((settings.getAccessType() & 32) == 0) {
			// When bit 32 of the access type is clear, both price fields are read-only. Otherwise
			// they accept two decimals.
			ViewUtils.setEditableEnabled(netPriceEdit, false);
			ViewUtils.setEditableEnabled(grossPriceEdit, false);
		} else {
			// dla ceny: wprowadzaj tylko liczby

			ViewUtils.addFilter(netPriceEdit, DecimalPrecisionFilter.TWO_DECIMALS);
			ViewUtils.addFilter(grossPriceEdit, DecimalPrecisionFilter.TWO_DECIMALS);
		}

		// odswierz pola

		refreshDisplay();

		// Syncs the menu check mark with the flag loaded from preferences.
		toolbar.getMenu().findItem(R.id.menu_item_gross_prices).setChecked(grossPricesShown);

		// ustaw fokus na polu ilosci

		quantityEdit.requestFocus();

		return view;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The key listener lets the hardware menu key open the toolbar overflow. releaseDialog
		// removes it.
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// obsluga klawisza menu
		dialog.setOnKeyListener(this);
		return dialog;
	}

	@Override
	public void onDestroyView() {
		// Drops listeners and view references so no views are held between onDestroyView and a new
		// onCreateView. The removals mirror the registrations in onViewStateRestored.
		super.onDestroyView();

		toolbar.setOnMenuItemClickListener(null);

		toolbar = null;

		// wstepna sekcja

		if (titleView != null) {
			titleView.setOnClickListener(null);

			titleView = null;
		}

		codeView = null;
		nameView = null;

		quantityEdit.removeTextChangedListener(this);
		quantityEdit.setOnEditorActionListener(null);
		quantityEdit = null;

		// The returns field never had a text watcher, so only its editor listener is removed.
		returnsEdit.setOnEditorActionListener(null);
		returnsEdit = null;

		packagesEdit.removeTextChangedListener(this);
		packagesEdit.setOnEditorActionListener(null);
		packagesEdit = null;

		netPriceEdit.removeTextChangedListener(this);
		netPriceEdit.setOnEditorActionListener(null);
		netPriceEdit = null;

		grossPriceEdit.removeTextChangedListener(this);
		grossPriceEdit.setOnEditorActionListener(null);
		grossPriceEdit = null;

		maxQuantityView = null;
		packageSizeView = null;
		priceTypeView = null;

		stockGeneralView = null;
		stockAuxView = null;
		stockDepositView = null;

		titleText = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The session reference is held from onCreate until here.
		host = null;
	}

	/**
	 * With no explicit action, focus moves on if a text editor lies below; otherwise the line is
	 * saved. Done always saves. Unknown actions return false for default handling.
	 */
	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		switch (actionId) {
			case EditorInfo.IME_ACTION_UNSPECIFIED:
				View nextView = view.focusSearch(View.FOCUS_DOWN);
				if (nextView == null || !nextView.onCheckIsTextEditor()) {
					break;
				}
				return (false);

			case EditorInfo.IME_ACTION_DONE:
				break;
			default:
				return (false);
		}

		// A null event comes from soft keyboards. Hardware Enter arrives as a down then an up
		// event, and saving only on up avoids saving twice.
		if (event == null || event.getAction() == KeyEvent.ACTION_UP) {
			saveItem(true);
		}
		return true;
	}

	@Override
	public void onItemClick2(android.support.v4.app.DialogFragment fragment, AdapterView<?> parent, View view, int index, long id) {
	}

	/**
	 * Only the release of the menu key is consumed. The down event returns false.
	 */
	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		switch (keyCode) {
			// show actions bar
			case KeyEvent.KEYCODE_MENU:
				if (event.getAction() == KeyEvent.ACTION_UP) {
					toolbar.showOverflowMenu();
					return true;
				}
				break;
		}
		return false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString("esale:comments", comments);
		outState.putParcelable("esale:item", currentItem);
		outState.putParcelable("esale:merchandise", merchandise);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		// Listeners are attached after super restores view state, so restored field text does not
		// re-run the price and quantity recalculation.
		super.onViewStateRestored(savedInstanceState);

		// ustanow listeners

		toolbar.setOnMenuItemClickListener(this);

		if (titleView != null) {
			titleView.setOnClickListener(this);
		}

		quantityEdit.addTextChangedListener(this);
		quantityEdit.setOnEditorActionListener(this);

		returnsEdit.setOnEditorActionListener(this);

		packagesEdit.addTextChangedListener(this);
		packagesEdit.setOnEditorActionListener(this);

		netPriceEdit.addTextChangedListener(this);
		netPriceEdit.setOnEditorActionListener(this);

		grossPriceEdit.addTextChangedListener(this);
		grossPriceEdit.setOnEditorActionListener(this);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	// POZOSTALE

	@Override
	public void releaseDialog(Dialog dialog) {
		super.releaseDialog(dialog);

		// Removes the key listener set in onCreateDialog.
		dialog.setOnKeyListener(null);
	}

	/**
	 * Switching to a line clears the product and resets the price number and base price. If the
	 * view is not created yet, the refreshDisplay call in onCreateView uses these values later.
	 * The comparison is by identity, so setting the same line again does nothing.
	 */
	public void setItem(DocumentLine value) {
		if (currentItem == value) {
			return;
		}

		currentItem = value;
		merchandise = null;

		// resetuj numer ceny i cene bazowa
		quantityMode = Integer.MIN_VALUE;
		unitPrice = 0.0D;

		comments = (value != null) ? value.description : null;

		if (getView() == null) {
			return;
		}

		refreshDisplay();
	}

	/**
	 * Counterpart of setItem for a new product: clears any line and its comments, and resets the
	 * price number and base price the same way.
	 */
	public void setMerchandise(Product value) {
		if (merchandise == value) {
			return;
		}
		merchandise = value;
		currentItem = null;

		// resetuj numer ceny i cene bazowa
		quantityMode = Integer.MIN_VALUE;
		unitPrice = 0.0D;

		comments = null;

		if (getView() == null) {
			return;
		}

		refreshDisplay();
	}

	/**
	 * Title text inside the optional title view, mirrored from the toolbar title by
	 * refreshDisplay. It is null when the layout has no title view.
	 */
	private TextView titleText;

}
