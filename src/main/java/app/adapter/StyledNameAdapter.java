/*
 * Shows document types as plain names in a text-view list, optionally bolding everything before
 * the first space. One bold StyleSpan is created per adapter and applied to each item that is
 * styled.
 */
package app.adapter;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;

import java.util.ArrayList;

import data.DocumentType;

public final class StyledNameAdapter extends BaseItemAdapter<DocumentType> {

    protected StyleSpan boldSpan;
    protected boolean boldFirstWord;

    public StyledNameAdapter(int layoutId, ArrayList<DocumentType> items) {
        this(layoutId, items, false);
    }

    @Override
    protected BaseItemAdapter.ItemBinder<DocumentType> createHolder(View view) {
        return new StyledNameHolder(view);
    }

    public StyledNameAdapter(int layoutId, ArrayList<DocumentType> items, boolean boldFirstWord) {
        super(layoutId, items);
        this.boldSpan = new StyleSpan(Typeface.BOLD);
        this.boldFirstWord = boldFirstWord;
    }

    private final class StyledNameHolder implements BaseItemAdapter.ItemBinder<DocumentType> {

        private final android.widget.TextView textView;

        public StyledNameHolder(View view) {
            this.textView = (android.widget.TextView) view;
        }

        @Override
        public void bind(DocumentType item, boolean isSelected) {
            // The bold variant asks getName for its second form and bolds the text up to, but not
            // including, the first space; a null item clears the text.
            if (item != null) {
                if (boldFirstWord) {
                    android.text.SpannableString spanString = new android.text.SpannableString(item.getName(textView.getResources(), true));

                    spanString.setSpan(boldSpan, 0, TextUtils.indexOf(spanString, ' '), android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    this.textView.setText(spanString);
                }
                else {
                    this.textView.setText(item.getName(textView.getResources()));
                }
            }
            else {
                this.textView.setText(null);
            }
        }
    }
}
