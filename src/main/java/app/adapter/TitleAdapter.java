/*
 * Shows each document's name in a text-view row and uses the document's own id as the stable item
 * id.
 */
package app.adapter;

import android.view.View;

import java.util.ArrayList;

import data.Document;

public final class TitleAdapter extends BaseItemAdapter<data.Document> {

    public TitleAdapter(int layoutId, ArrayList<data.Document> items) {
        super(layoutId, items);
    }

    @Override
    protected ItemBinder<Document> createHolder(View view) {
        return new TitleHolder(view);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getItemId(int position) {
        // Ids come from the documents, so a row keeps its id after reordering; a null item gives
        // -1.
        final Document document;

        document = (Document) getItem(position);

        return (document != null) ? document.id : -1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }

    private final class TitleHolder implements ItemBinder<Document> {

        private final android.widget.TextView textView;

        public TitleHolder(View view) {
            this.textView = (android.widget.TextView) view;
        }

        @Override
        public void bind(Document item, boolean isSelected) {
            if (item != null) {
                this.textView.setText(item.name);
            }
            else {
                this.textView.setText(null);
            }
        }
    }
}
