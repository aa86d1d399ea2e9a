/*
 * Adapts the items of a DateRangeList into report rows. Each row shows a title, an optional number
 * and three optional numeric cells, all formatted with the locale from PreferencesStore. Items are
 * identified by their type field as stable ids, and a null report shows as an empty list.
 */
package app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mayer.esale3.R;

import content.PreferencesStore;

import data.DateRangeList;
import data.ReportItem;

import app.util2.NumberFormatter;

import widget.MultiTextView;

public final class ReportAdapter extends RecyclerListAdapter<ReportAdapter.ReportViewHolder>
{
    private LayoutInflater inflater;
    private DateRangeList report;
    private NumberFormatter formatter;

    public ReportAdapter(DateRangeList report)
    {
        this.report = report;
        // Ids come from ReportItem.type, so getPositionForId looks rows up by item type.
        setHasStableIds(true);
    }

    @Override
    public ReportItem getItem(int position)
    {
        if(report == null)
        {
            return null;
        }

        // There is no bounds check; the position must be below getItemCount().
        return report.getItems().get(position);
    }

    @Override
    public long getItemId(int position)
    {
        ReportItem item = getItem(position);
        // -1 when there is no report; getPositionForId treats -1 as no row.
        return item != null ? item.type : -1;
    }

    @Override
    public void onBindViewHolder(ReportViewHolder holder, int position)
    {
        ReportItem report = getItem(position);

        if(report == null)
        {
            return;
        }

        // This local shadows the report field and holds only the item for this row.
        holder.titleView.setText(report.getItemName(holder.titleView.getResources()));
        // Setting null clears the text, so a recycled row does not keep an earlier row's number.
        holder.subtitleView.setText(report.hasNumber() ? formatter.formatPattern("%d", report.number) : null);
        holder.valueView.setSuspendChanges(true);
        // Cells 0, 1 and 2 hold quantity, value and total, each written with the two-decimal
        // pattern "%.2f" or cleared when the item lacks that figure.
        holder.valueView.setCellText(report.hasQuantity() ? formatter.formatPattern("%.2f", report.quantity) : null, 0);
        holder.valueView.setCellText(report.hasValue() ? formatter.formatPattern("%.2f", report.value) : null, 1);
        holder.valueView.setCellText(report.hasTotal() ? formatter.formatPattern("%.2f", report.total) : null, 2);
        holder.valueView.setSuspendChanges(false);
    }

    @Override
    public int getItemCount()
    {
        return report != null ? report.getItems().size() : 0;
    }

    @Override
    public ReportViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // The inflater and formatter are created on first use from the parent's context, and the
        // locale stays fixed after that. Binding relies on the formatter existing, which holds
        // because a holder is created before it is bound.
        if(inflater == null)
        {
            Context context = parent.getContext();
            inflater = LayoutInflater.from(context);
            formatter = new NumberFormatter(new PreferencesStore(context).getLocale());
        }

        View view = inflater.inflate(R.layout.listitem_report, parent, false);
        view.setOnClickListener(clickHandler);

        return new ReportViewHolder(view);
    }

    public void setReport(DateRangeList data)
    {
        // The same reference causes no refresh, so changes made inside the same list need their
        // own notification.
        if(report == data)
        {
            return;
        }

        report = data;
        notifyDataSetChanged();
    }

    public static final class ReportViewHolder extends RecyclerView.ViewHolder
    {
        public final TextView titleView;
        public final TextView subtitleView;
        public final MultiTextView valueView;

        ReportViewHolder(View view)
        {
            super(view);
            titleView = (TextView)view.findViewById(R.id.text1);
            subtitleView = (TextView)view.findViewById(R.id.text2);
            valueView = (MultiTextView)view.findViewById(R.id.text3);
        }
    }
}
