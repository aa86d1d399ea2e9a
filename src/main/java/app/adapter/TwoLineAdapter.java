/*
 * Builds on BaseItemAdapter for view reuse: setItems replaces the list and refreshes, and
 * TwoLineHolder formats each Address2. The flag passed to bind is true for drop-down views and
 * selects formatAddress over formatStreet.
 */
package app.adapter;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import com.mayer.esale3.R;

import data.Address2;

import java.util.ArrayList;

/**
 * Binds text list items to {@link Address2} objects.
 * <p>
 * The drop-down view shows the recipient in bold above the full address;
 * the regular view shows the short form after the recipient, in brackets.
 * </p>
 */
public final class TwoLineAdapter extends BaseItemAdapter<Address2>
{
  /**
   * A single span instance is reused for every bold recipient.
   */
  protected StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);

  public TwoLineAdapter (int layoutResource, ArrayList<Address2> items)
  {
    super(layoutResource, items);
  }

  @Override
  protected ItemBinder<Address2> createHolder (View view)
  {
    return new TwoLineHolder(view);
  }

  public void setItems (ArrayList<Address2> items)
  {
    this.items = items;
    this.notifyDataSetChanged();
  }

  private final class TwoLineHolder implements ItemBinder<Address2>
  {
    private final TextView textView;

    public TwoLineHolder (View view)
    {
      textView = (TextView) view;
      // The hint shows whenever the text is empty, such as for a null item.
      textView.setHint(R.string.hint_unspecified);
    }

    @Override
    public void bind (Address2 item, boolean multiline)
    {
      if (item != null) {
        String text = multiline ? item.formatAddress() : item.formatStreet();

        // With no recipient, both forms show only the formatted address text.
        if (item.recipient == null || item.recipient.length() <= 0)
          textView.setText(text);
        else if (multiline) {
          SpannableString s = new SpannableString(item.recipient + '\n' + text);
          // The bold span covers only the recipient's characters and ends before the newline.
          s.setSpan(boldSpan, 0, item.recipient.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
          textView.setText(s);
        }
        else
          textView.setText(item.recipient + " (" + text + ')');
      }
      else
        textView.setText(null);
    }
  }
}
