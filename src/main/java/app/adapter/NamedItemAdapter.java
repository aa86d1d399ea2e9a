/*
 * Shows each PaymentType in a spinner row under the name it resolves from the row view's
 * resources, and empty text for a null entry.
 */
package app.adapter;

import android.view.View;
import android.widget.TextView;

import com.mayer.esale3.R;

import data.PaymentType;

import java.util.ArrayList;

/**
 * Adapter for simple named items.
 */
public final class NamedItemAdapter extends BaseItemAdapter<PaymentType> {

    public NamedItemAdapter(ArrayList<PaymentType> documents) {
        super(R.layout.spinner_item, documents);
    }

    @Override
    protected ItemBinder<PaymentType> createHolder(View view) {
        return new NamedItemHolder(view);
    }

    /**
     * View holder for list item.
     */
    private final class NamedItemHolder implements ItemBinder<PaymentType> {

        private final TextView textView;

        public NamedItemHolder(View view) {
            // The spinner_item layout's root must be a TextView for this cast.
            textView = (TextView) view;
        }

        @Override
        public void bind(PaymentType item, boolean selected) {
            // The name is resolved at bind time because it needs Resources; setText(null) leaves
            // the view empty.
            textView.setText(item != null ? item.getName(textView.getResources()) : (String) null);
        }
    }
}
