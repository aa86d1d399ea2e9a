/*
 * Supplies list and drop-down item views for a BaseAdapter backed by a List, reusing recycled
 * views. getView and getDropDownView both go through createItemView. It inflates a view only when
 * none is recycled and asks the subclass for an ItemBinder through createHolder. It then binds the
 * item at the position, passing whether a drop-down view is being built.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Base adapter that binds list items through an {@link ItemBinder}
 * kept in the tag of each item view.
 */
abstract
class BaseItemAdapter<T> extends BaseAdapter
{
  protected int layoutResource;
  /**
   * Starts equal to layoutResource and changes only through setDropDownViewResource.
   */
  protected int dropDownResource;
  protected List<T> items;

  interface ItemBinder<T>
  {
    void bind (T item, boolean dropDown);
  }

  /** Constructor. */
  BaseItemAdapter (int resource, List<T> items)
  {
    this.items = items;
    this.layoutResource = resource;
    this.dropDownResource = resource;
  }

  /**
   * A recycled view is expected to carry the binder stored in its tag here, so only views created
   * by this method should be passed back in.
   */
  protected final View createItemView (int position, View view, ViewGroup parent, boolean dropDown)
  {
    ItemBinder<T> binder;

    // Create a new view?
    if (view == null) {
      view = LayoutInflater.from(parent.getContext()).inflate(dropDown ? dropDownResource : layoutResource, parent, false);
      binder = createHolder(view);
      // Storing the binder in the tag is what lets the else branch skip createHolder for reused
      // views.
      view.setTag(binder);
    }
    else
      binder = (ItemBinder<T>) view.getTag();

    binder.bind(getItem(position), dropDown);
    return view;
  }

  protected abstract ItemBinder<T> createHolder (View view);

  public void setDropDownViewResource (int resource)
  {
    this.dropDownResource = resource;
  }

  @Override
  public int getCount ()
  {
    // A null list counts as empty, so no view is ever requested for it.
    return items != null ? items.size() : 0;
  }

  @Override
  public View getDropDownView (int position, View view, ViewGroup parent)
  {
    return createItemView(position, view, parent, true);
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
  public View getView (int position, View view, ViewGroup parent)
  {
    return createItemView(position, view, parent, false);
  }

}
