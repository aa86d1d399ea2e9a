/*
 * Adapts a list or array to text item views and filters it by typed text. getView and
 * getDropDownView inflate their own layouts through lazily created inflaters and set the item's
 * text when the view is a TextView. getFilter returns a single ItemFilter. Its first run saves the
 * full list in originalItems. Every run filters a copy of that saved list off the main thread, and
 * publishResults replaces the visible items. Section lookups go to an optional SectionIndexer,
 * giving 0 or null without one.
 */
package app.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Array-based adapter with filtering.
 */
public
class FilterableArrayAdapter<T> extends BaseAdapter implements Filterable, SectionIndexer
{
  protected int dropDownResource;
  protected int resource;
  protected LayoutInflater dropDownInflater;
  protected LayoutInflater inflater;
  /**
   * Guards the copies between items and originalItems, since performFiltering runs on a worker
   * thread.
   */
  protected final Object lock = new Object();
  protected FilterableArrayAdapter<T>.ItemFilter filter;
  protected List<T> items;
  /**
   * Null until the first filter run; afterwards holds the unfiltered list every constraint is
   * applied to.
   */
  protected List<T> originalItems;
  protected SectionIndexer sectionIndexer;

  /**
   * Filters items in a {@link List} supplied in {@link FilterableArrayAdapter#FilterableArrayAdapter(int,List)}.
   */
  private final class ItemFilter extends Filter
  {
    @Override
    protected Filter.FilterResults performFiltering (CharSequence constraint)
    {
      FilterResults results = new FilterResults();
      if (originalItems == null) {
        // Keep the unfiltered items, later filters start from them
        synchronized (lock) {
          // Copied from items only on the first run; later runs start from this copy, never from
          // the filtered items.
          originalItems = new ArrayList<T>(items);
        }
      }

      // Make a copy
      List<T> list;
      synchronized (lock) {
        // Working on a copy keeps the saved list unchanged by this run.
        list = new ArrayList<>(originalItems);
      }

      // A null or empty constraint brings back every saved item.
      if (TextUtils.isEmpty(constraint)) {
        results.values = list;
        results.count = list.size();
      }
      else {
        ArrayList<T> filteredItems = new ArrayList<T>(list.size());

        // Compare lower case strings
        String filterString = constraint.toString().toLowerCase(Locale.getDefault());
        for (T item: list) {
          // Null items are skipped, so they only appear when the constraint is empty.
          if (item == null)
            continue;
          String itemText = item.toString().toLowerCase(Locale.getDefault());
          // Strings match?
          if (itemText.startsWith(filterString))
            filteredItems.add(item);
          else {
            // Match single words?
            String[] words = itemText.split(" ");
            for (String word: words) {
              if (word.startsWith(filterString)) {
                filteredItems.add(item);
                break;
              }
            }
          }
        }

        // Set the Filter Results
        results.values = filteredItems;
        results.count = filteredItems.size();
      }
      return results;
    }

    @Override
    protected void publishResults (CharSequence constraint, FilterResults results)
    {
      items = (List<T>) results.values;
      // An empty result invalidates the data set instead of just reporting a change.
      if (results.count > 0)
        notifyDataSetChanged();
      else
        notifyDataSetInvalidated();
    }
  }

  /** Constructor. */
  public FilterableArrayAdapter (int resource, T[] objects)
  {
    // Arrays.asList wraps the array without copying, so the list cannot grow or shrink.
    this(resource, objects != null ? Arrays.asList(objects) : null);
  }

  /** Constructor. */
  public FilterableArrayAdapter (int resource, List<T> items)
  {
    this.items = items;
    // Drop-down views use the same layout until setDropDownViewResource changes it.
    this.dropDownResource = this.resource = resource;
  }

  /** Creates a new FilterableArrayAdapter from the contents of a {@link CharSequence} array. */
  public static
  FilterableArrayAdapter<CharSequence> createFromResource (Context context, int textArrayResId, int resource)
  {
    CharSequence[] strings = context.getResources().getTextArray(textArrayResId);
    return new FilterableArrayAdapter<CharSequence>(resource, strings);
  }

  private View createItemView (LayoutInflater inflater, View view, ViewGroup group, int resource, int position)
  {
    if (view == null)
      view = inflater.inflate(resource, group, false);

    T item = getItem(position);
    // Views that are not TextViews are returned unbound. CharSequence items keep their styling;
    // other items are shown through toString.
    if (view instanceof TextView) {
      TextView text = (TextView) view;
      if (item instanceof CharSequence)
        text.setText((CharSequence) item);
      else
        text.setText(item != null ? item.toString() : null);
    }

    return view;
  }

  public void setDropDownViewResource (int resource)
  {
    dropDownResource = resource;
  }

  public void setSectionIndexer (SectionIndexer sectionIndexer)
  {
    this.sectionIndexer = sectionIndexer;
  }

  @Override
  public int getCount ()
  {
    return items != null ? items.size() : 0;
  }

  @Override
  public View getDropDownView (int position, View view, ViewGroup group)
  {
    if (dropDownInflater == null)
      dropDownInflater = LayoutInflater.from(group.getContext());
    return createItemView(dropDownInflater, view, group, dropDownResource, position);
  }

  @Override
  public Filter getFilter ()
  {
    if (filter == null)
      filter = new ItemFilter();
    return filter;
  }

  @Override
  public T getItem (int position)
  {
    return items != null ? items.get(position) : null;
  }

  @Override
  public long getItemId (int position)
  {
    return position;
  }

  @Override
  public int getPositionForSection (int sectionTitle)
  {
    return sectionIndexer != null ? sectionIndexer.getPositionForSection(sectionTitle) : 0;
  }

  @Override
  public int getSectionForPosition (int position)
  {
    return sectionIndexer != null ? sectionIndexer.getSectionForPosition(position) : 0;
  }

  @Override
  public Object[] getSections ()
  {
    return sectionIndexer != null ? sectionIndexer.getSections() : null;
  }

  @Override
  public View getView (int position, View view, ViewGroup group)
  {
    if (inflater == null)
      inflater = LayoutInflater.from(group.getContext());
    return createItemView(inflater, view, group, resource, position);
  }

}
