/*
 * Feeds an ExpandableListView with ScheduleItem groups and, as children, the BonusPlan entries
 * each group returns from getSubtasks. A group row shows title, start and end dates, and count,
 * plus a checkbox for type 0 or an expand icon for type 1. A child row shows a threshold's mode
 * label, target, priority percent and active checkbox. Holders reuse RecyclerView.ViewHolder only
 * to carry views, and live in each view's tag so a returned convertView is rebound rather than
 * inflated again. The locale helpers are set up in createGroupHolder, which createChildHolder and
 * bindChild depend on, so a group view must be built first.
 */
package app.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.mayer.esale3.R;

import data.BonusPlan;
import data.ScheduleItem;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Locale;

import content.PreferencesStore;
import app.util2.NumberFormatter;
import widget.MultiTextView;

/**
 * Adapter for promotion expandable list.
 */
public final class PromotionExpandableAdapter extends BaseExpandableListAdapter {

    /**
     * These five fields are filled together in createGroupHolder, keyed on inflater being null.
     */
    private Currency currency;
    private DateFormat dateFormat;
    private LayoutInflater inflater;
    private NumberFormatter formatter;
    private String units;
    private ArrayList<ScheduleItem> groups;

    public PromotionExpandableAdapter(ArrayList<ScheduleItem> list) {
        groups = list;
    }

    @Override
    public BonusPlan getChild(int groupPosition, int childPosition) {
        if (groups == null) {
            return null;
        }

        // A null subtask list gives null; a group index out of range throws.
        ArrayList<BonusPlan> children = groups.get(groupPosition).getSubtasks();

        return children != null ? children.get(childPosition) : null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Puts childPosition in the high 32 bits and groupPosition in the low 32. The mask keeps a
        // negative group index from sign-extending over the child bits, e.g. group 2, child 3
        // gives 0x0000000300000002.
        return ((long) childPosition << 32) | (groupPosition & 0xFFFFFFFFL);
    }

    @Override
    public ScheduleItem getGroup(int groupPosition) {
        return groups != null ? groups.get(groupPosition) : null;
    }

    /**
     * Populates child view with threshold data.
     *
     * @param childHolder      Child item view holder
     * @param groupPosition    Group position in the list
     * @param childPosition    Child position in the group
     * @param isLastChild      Last child flag
     */
    public void bindChild(PromotionChildHolder childHolder, int groupPosition, int childPosition, boolean isLastChild) {
        BonusPlan child = getChild(groupPosition, childPosition);
        String unit;
        String currencyCode;
        Resources resources = childHolder.text.getResources();
        // Two decimals for values; mode 0 switches to three for quantities.
        String format = "%.2f %s";

        // Reached when the groups list is null or the subtask entry is null.
        if (child == null) {
            throw new IllegalArgumentException("Threshold is null");
        }

        // Mode 0 pairs the quantity label with the units string, and modes 1 and 2 pair the net or
        // gross label with the currency code; any other mode throws before any cell is written.
        switch (child.mode) {
            case 0:
                unit = resources.getString(R.string.common_quantity);
                currencyCode = units;
                format = "%.3f %s";
                break;
            case 1:
                unit = resources.getString(R.string.common_value_net);
                currencyCode = currency.getCurrencyCode();
                break;
            case 2:
                unit = resources.getString(R.string.common_value_gross);
                currencyCode = currency.getCurrencyCode();
                break;
            default:
                throw new IllegalArgumentException("Unknown threshold type: " + child.mode);
        }

        childHolder.text.setSuspendChanges(true);
        childHolder.text.setCellText(unit, 0);
        childHolder.text.setCellText(formatter.formatPattern(format, child.target, currencyCode), 1);
        // Priority is printed as a whole number with a percent sign, e.g. 5 gives "5 %".
        childHolder.text.setCellText(formatter.formatPattern("%d %%", child.priority), 2);
        childHolder.text.setSuspendChanges(false);
        childHolder.checkBox.setChecked(child.isActive);

        ScheduleItem group = getGroup(groupPosition);
        // && binds tighter than ||, so the child is disabled when there is no group, when the
        // group is not complete, or when the group hasCount and this child is inactive. E.g. in a
        // complete group with hasCount true, an inactive child is disabled and an active one
        // enabled.
        boolean checked = group == null || !group.isComplete() ||
                group.hasCount() && !child.isActive;

        // Deactivate thresholds if the group is not active
        childHolder.setEnabledState(!checked);
    }

    /**
     * Populates group view with promotion data.
     *
     * @param groupHolder Group item view
     * @param groupPosition Group position
     * @param isExpanded Expanded flag
     */
    public void bindGroup(PromotionGroupHolder groupHolder, int groupPosition, boolean isExpanded) {
        ScheduleItem item = getGroup(groupPosition);
        String value;

        if (item == null) {
            // With no group, only refreshCells runs; checkbox, icon and enabled state keep the
            // recycled row's values.
            groupHolder.text.refreshCells();
            return;
        }

        groupHolder.text.setSuspendChanges(true);
        groupHolder.text.setCellText(item.title, 0);

        // Short date style in the stored locale; a missing date clears its cell.
        value = item.startDate != null ? dateFormat.format(item.startDate) : null;
        groupHolder.text.setCellText(value, 3);

        value = item.endDate != null ? dateFormat.format(item.endDate) : null;
        groupHolder.text.setCellText(value, 4);

        groupHolder.text.setCellText(formatter.formatPattern("%d", item.count), 5);
        groupHolder.text.setSuspendChanges(false);

        // Type 0 shows a checkbox reflecting hasCount, and type 1 shows an icon whose level is 1
        // when expanded and 0 when collapsed. Any other type throws after the text cells are
        // already written.
        switch (item.type) {
            case 0:
                groupHolder.checkBox.setVisibility(View.VISIBLE);
                groupHolder.checkBox.setChecked(item.hasCount());
                groupHolder.icon.setVisibility(View.GONE);
                break;
            case 1:
                groupHolder.checkBox.setVisibility(View.GONE);
                groupHolder.icon.setVisibility(View.VISIBLE);
                groupHolder.icon.setImageLevel(isExpanded ? 0x01 : 0x00);
                break;
            default:
                throw new IllegalArgumentException("Unknown promotion type: " + item.type);
        }

        // Group rows are enabled exactly when the item is complete.
        groupHolder.setEnabledState(item.isComplete());
    }

    /**
     * Creates new view holder for the specified child item.
     *
     * @param parent Parent view
     * @param viewType View type
     */
    public PromotionChildHolder createChildHolder(ViewGroup parent, int viewType) {
        // Uses the inflater set by createGroupHolder; viewType is not read.
        View view = inflater.inflate(R.layout.listitem_promotion_child, parent, false);

        return new PromotionChildHolder(view);
    }

    /**
     * Creates new view holder for the specified group item.
     *
     * @param parent Parent view
     * @param viewType View type
     */
    public PromotionGroupHolder createGroupHolder(ViewGroup parent, int viewType) {
        View view;

        // The first group holder sets up every locale-dependent helper the group and child rows
        // use.
        if (inflater == null) {
            Context context = parent.getContext();
            Locale locale = new PreferencesStore(context).getLocale();

            currency = Currency.getInstance(locale);
            inflater = LayoutInflater.from(context);
            formatter = new NumberFormatter(locale);
            dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, locale);
            units = context.getString(R.string.measurement_units);
        }

        view = inflater.inflate(R.layout.listitem_promotion, parent, false);

        return new PromotionGroupHolder(view);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        View holder = convertView;
        PromotionChildHolder childHolder;

        // A new view is tagged with its holder. A recycled child view carries the holder set here,
        // so its tag is cast back.
        if (convertView == null) {
            int type = getChildType(groupPosition, childPosition);
            childHolder = createChildHolder(parent, type);
            holder = childHolder.itemView;
            holder.setTag(childHolder);
        } else {
            childHolder = (PromotionChildHolder) convertView.getTag();
        }

        bindChild(childHolder, groupPosition, childPosition, isLastChild);

        return holder;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        if (groups == null) {
            return 0;
        }

        ArrayList<BonusPlan> children = groups.get(groupPosition).getSubtasks();

        return children != null ? children.size() : 0;
    }

    @Override
    public int getGroupCount() {
        return groups != null ? groups.size() : 0;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        PromotionGroupHolder groupHolder;
        View holder = convertView;

        // Same create-or-reuse pattern as for children, with the group holder kept as the tag.
        if (convertView == null) {
            int type = getGroupType(groupPosition);
            groupHolder = createGroupHolder(parent, type);
            holder = groupHolder.itemView;
            holder.setTag(groupHolder);
        } else {
            groupHolder = (PromotionGroupHolder) convertView.getTag();
        }

        bindGroup(groupHolder, groupPosition, isExpanded);

        return holder;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, which is why hasStableIds returns false.
        return groupPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * View holder for child list item.
     */
    public final static class PromotionChildHolder extends RecyclerView.ViewHolder {

        public final MultiTextView text;
        public final CheckBox checkBox;
        /**
         * Starts true, matching a freshly inflated view's enabled default, so the first enable
         * call is skipped and the first disable goes through.
         */
        private boolean enabled = true;

        PromotionChildHolder(View view) {
            super(view);
            text = (MultiTextView) view.findViewById(R.id.text);
            checkBox = (CheckBox) view.findViewById(R.id.checkbox1);
        }

        /**
         * Changes enabled state.
         *
         * @param enabled Enabled
         */
        public void setEnabledState(boolean enabled) {
            // Returns early when the state is unchanged, so rebinding a recycled row does not call
            // setEnabled again.
            if (this.enabled == enabled) {
                return;
            }

            this.enabled = enabled;
            text.setEnabled(enabled);
            checkBox.setEnabled(enabled);
        }
    }

    /**
     * View holder for expandable group.
     */
    public final static class PromotionGroupHolder extends RecyclerView.ViewHolder {

        public final CheckBox checkBox;
        public final ImageView icon;
        public final MultiTextView text;
        private boolean enabled = true;

        PromotionGroupHolder(View view) {
            super(view);
            text = (MultiTextView) view.findViewById(R.id.text);
            checkBox = (CheckBox) view.findViewById(R.id.checkbox1);
            icon = (ImageView) view.findViewById(R.id.icon1);
            // Cells 1 and 2 are disabled once per holder; bindGroup never writes them.
            text.setCellEnabled(false, 1);
            text.setCellEnabled(false, 2);
        }

        /**
         * Changes enabled state.
         *
         * @param enabled Enabled
         */
        public void setEnabledState(boolean enabled) {
            if (this.enabled == enabled) {
                return;
            }

            // Only the text and checkbox change; the icon keeps its own state.
            this.enabled = enabled;
            text.setEnabled(enabled);
            checkBox.setEnabled(enabled);
        }
    }
}
