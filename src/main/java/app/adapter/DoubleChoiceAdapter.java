/*
 * Lists price levels in a RecyclerView, deriving two prices per row from the product set through
 * setUnit. The row whose level equals the value from setCheckedValue is shown activated. The first
 * onCreateViewHolder call reads the locale from PreferencesStore and builds the inflater, currency
 * and NumberFormatter that every bind uses. Rows are left unbound until a product is set. setUnit
 * and setCheckedValue refresh all rows through notifyDataSetChanged.
 */
package app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mayer.esale3.R;

import content.PreferencesStore;
import data.Product;
import data.PriceLevel;
import app.util2.MoneyMath;
import app.util2.NumberFormatter;
import widget.MultiTextView;

import java.util.ArrayList;
import java.util.Currency;
import java.util.Locale;

/**
 * A {@link RecyclerView} adapter listing the price levels of a product.
 * <p>
 * Each item shows the level's label and two prices; the item of the checked
 * price level is shown activated.
 *
 */
public final class DoubleChoiceAdapter extends RecyclerListAdapter<DoubleChoiceAdapter.DoubleChoiceHolder>
{
  /**
   * Integer.MIN_VALUE means no level is checked.
   */
  private int checkedValue = Integer.MIN_VALUE;
  private LayoutInflater inflater;
  private Currency currency;
  private NumberFormatter formatter;
  private ArrayList<PriceLevel> items;
  private Product unit;

  /**
   * {@link RecyclerView} holder.
   */
  public static final class DoubleChoiceHolder extends RecyclerView.ViewHolder
  {
    public final MultiTextView text;

    DoubleChoiceHolder (View view)
    {
      super(view);
      text = (MultiTextView) view;
    }
  }

  /** Constructor. */
  public DoubleChoiceAdapter (ArrayList<PriceLevel> items)
  {
    this.items = items;
    // getItemId returns each item's price level, so stable ids are declared only when a list
    // exists to supply them.
    setHasStableIds(items != null);
  }

  @Override
  public PriceLevel getItem (int i)
  {
    return items != null ? items.get(i) : null;
  }

  @Override
  public void onBindViewHolder (DoubleChoiceHolder holder, int position)
  {
    final PriceLevel item = items.get(position);
    if (item != null && unit != null) {
      double price1 = 0d;
      double price2 = 0d;

      // The level decides which price the product stores. For -4 the stored price is shown twice.
      // For -3 the stored price is the second, and applyMarkup with the product's vatRate derives
      // the first. For any other level the stored price is the first, and removeMarkup derives the
      // second.
      switch (item.priceLevel) {
        case -4:
          price2 = price1 = unit.getPriceByIndex(item.priceLevel);
          break;

        case -3:
          price2 = unit.getPriceByIndex(item.priceLevel);
          price1 = MoneyMath.applyMarkup(price2, unit.vatRate).doubleValue();
          break;

        default:
          price1 = unit.getPriceByIndex(item.priceLevel);
          price2 = MoneyMath.removeMarkup(price1, unit.vatRate).doubleValue();
          break;
      }

      holder.text.setCellText(item.getLabel(holder.itemView.getResources()), 0);
      // Shows the first price, then the second in brackets, both to two decimals, followed by the
      // currency; formatter and currency were set by onCreateViewHolder before any bind.
      holder.text.setCellText(formatter.formatPattern("%.2f (%.2f) %s", price1, price2, currency), 1);
      holder.text.setActivated(item.priceLevel == checkedValue);
    }
  }

  @Override
  public DoubleChoiceHolder onCreateViewHolder (ViewGroup parent, int viewType)
  {
    if (inflater == null) {
      Context context = parent.getContext();
      Locale locale = new PreferencesStore(context).getLocale();
      inflater = LayoutInflater.from(context);
      currency = Currency.getInstance(locale);
      formatter = new NumberFormatter(locale);
    }

    View view = inflater.inflate(R.layout.listitem_double_choice, parent, false);
    return new DoubleChoiceHolder(view);
  }
  /**
   * Sets a new product.
   */
  public void setUnit (Product unit)
  {
    // Only a different object triggers a refresh; passing the same product again does nothing.
    if (this.unit != unit) {
      this.unit = unit;
      notifyDataSetChanged();
    }
  }

  /**
   * Sets a new checked value (price level).
   */
  public void setCheckedValue (int value)
  {
    // Refreshes every row so the previously activated row is cleared as well as the new one set.
    checkedValue = value;
    notifyDataSetChanged();
  }

  @Override
  public int getItemCount ()
  {
    return items != null ? items.size() : 0;
  }

  @Override
  public long getItemId (int i)
  {
    return items != null ? items.get(i).priceLevel : Integer.MIN_VALUE;
  }

}
