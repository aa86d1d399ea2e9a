/*
 * Shows each String item, in list and drop-down views alike, as the text
 * ColumnNameResolver.columnText returns for the adapter's category and that item. BaseItemAdapter
 * handles inflation and view reuse; this class only supplies a binder that sets the text of one
 * TextView.
 */
package app.adapter;

import android.view.View;
import android.widget.TextView;

import data.ColumnNameResolver;

import java.util.ArrayList;

/**
 * Shows each item as the text that {@link ColumnNameResolver} gives for it
 * within a category.
 */
public final class LocalizedStringAdapter extends BaseItemAdapter<String>
{
  protected String category;
  protected ColumnNameResolver formatter;

  /**
   * One line of text.
   */
  private final class StringHolder implements ItemBinder<String>
  {
    private final TextView textView;

    public StringHolder (View view)
    {
      textView = (TextView) view;
    }

    @Override
    public void bind (String item, boolean dropDown)
    {
      textView.setText(item != null ? formatter.columnText(category, item) : null);
    }
  }

  public LocalizedStringAdapter (int resource, String category, ArrayList<String> items)
  {
    super(resource, items);
    this.category = category;
  }

  @Override
  protected ItemBinder<String> createHolder (View view)
  {
    // The resolver is created once, from the first inflated view's context, and shared by every
    // binder.
    if (formatter == null)
      formatter = new ColumnNameResolver(view.getContext());
    return new StringHolder(view);
  }

}
