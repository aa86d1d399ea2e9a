/*
 * Shows an in-memory list of field-bearing rows, filling each text cell with the field that the
 * current display configuration names for it. Values are rendered by type: text as-is, numbers
 * through a locale number format without grouping, and anything else through toString. The
 * inflater and number format are created on the first view creation, and a configuration change
 * redraws every row.
 */
package app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mayer.esale3.R;

import content.PreferencesStore;
import data.FieldProvider;
import data.TableQuery;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

import widget.MultiTextView;

/**
 * Shows in-memory FieldProvider rows. displayConfig.columns names the field shown in each
 * cell.
 */
public final class DataRowAdapter extends RecyclerListAdapter<DataRowAdapter.DataRowViewHolder> {

    private LayoutInflater inflater;
    private TableQuery displayConfig;
    private NumberFormat numberFormat;
    /**
     * May be null, which the adapter treats as an empty list.
     */
    private ArrayList<? extends FieldProvider> items;

    public DataRowAdapter(TableQuery displayConfig, ArrayList<? extends FieldProvider> items) {
        setHasStableIds(true);
        this.displayConfig = displayConfig;
        this.items = items;
    }

    @Override
    public FieldProvider getItem(int position) {
        return (items != null) ? items.get(position) : null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBindViewHolder(DataRowViewHolder holder, int position) {
        // A null item blanks the row through refreshCells. Changes are suspended only after this
        // check, so the early return never leaves a batch open.
        final FieldProvider item = getItem(position);
        final MultiTextView textView = holder.textView;

        if (textView == null) {
            return;
        }

        if (item != null) {
            textView.setSuspendChanges(true);
        }
        else {
            textView.refreshCells();
            return;
        }

        final int total = textView.getTextCount();

        for (int i = 0; i < total; i++) {
            // columns must have at least as many entries as the layout has text cells, or
            // this throws ArrayIndexOutOfBoundsException.
            final String fieldName = displayConfig.columns[i];

            if (!TextUtils.isEmpty(fieldName)) {
                final Object obj = item.getField(fieldName);

                if (obj instanceof CharSequence) {
                    textView.setCellText((CharSequence) obj, i);
                }
                else if (obj instanceof Number) {
                    // Numbers of any boxed type use the preference-locale format without grouping,
                    // so 12000 prints as "12000".
                    textView.setCellText(numberFormat.format(obj), i);
                }
                else {
                    textView.setCellText((obj != null) ? obj.toString() : null, i);
                }
                textView.setCellEnabled(true, i);
            }
            else {
                textView.setCellEnabled(false, i);
            }
        }
        textView.setSuspendChanges(false);
    }

    @Override
    public DataRowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (inflater == null) {
            final Context context = parent.getContext();
            final PreferencesStore store = new PreferencesStore(context);

            inflater = LayoutInflater.from(context);
            numberFormat = DecimalFormat.getInstance(store.getLocale());
            numberFormat.setGroupingUsed(false);
        }

        final View view = inflater.inflate(R.layout.listitem_content1, parent, false);
        view.setOnClickListener(clickHandler);
        view.setOnLongClickListener(clickHandler);

        return new DataRowViewHolder(view);
    }

    public void setConfig(TableQuery config) {
        // Assumes the current configuration is non-null. An equal configuration skips the full
        // redraw.
        if (displayConfig.equals(config)) {
            return;
        }
        displayConfig = config;
        notifyDataSetChanged();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getItemCount() {
        return (items != null) ? items.size() : 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getItemId(int position) {
        // Ids follow object identity, so two equal but distinct row objects get different ids, and
        // a replaced object gets a new id.
        return System.identityHashCode(getItem(position));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getItemViewType(int position) {
        // The display mode is reported as the view type, but onCreateViewHolder inflates the same
        // layout for every type.
        return (displayConfig != null) ? displayConfig.displayMode : 0;
    }

    public static final class DataRowViewHolder extends RecyclerView.ViewHolder {

        public final ImageView imageView;
        public final MultiTextView textView;

        DataRowViewHolder(View itemView) {
            super(itemView);
            this.textView = (MultiTextView) itemView.findViewById(R.id.text);
            this.imageView = (ImageView) itemView.findViewById(R.id.image);
        }
    }
}
