/*
 * Turns stored filter conditions into short readable labels for a list of chips or rows. Each
 * label is built from a display name for the column, an operator word or symbol chosen by the
 * condition's type and mode, and the condition's expression. A condition carrying a string
 * resource in options shows that text instead. The column-name resolver is created when the first
 * holder is made and is then shared by all holders.
 */
package app.adapter;

import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.mayer.esale3.R;

import data.ColumnNameResolver;
import data.SqlCondition;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class FilterLabelAdapter extends BaseItemAdapter<SqlCondition> {

    protected ColumnNameResolver formatter;

    public FilterLabelAdapter(int layoutResId, SqlCondition[] items) {
        // Arrays.asList gives a fixed-size list backed by the array, so the adapter shows later
        // writes to the array's elements.
        this(layoutResId, (items != null) ? Arrays.asList(items) : null);
    }

    @Override
    protected BaseItemAdapter.ItemBinder<SqlCondition> createHolder(View view) {
        if (formatter == null) {
            // The resolver takes its context from the first view and is reused for every later
            // holder.
            formatter = new ColumnNameResolver(view.getContext());
        }

        return new FilterLabelHolder(view);
    }

    public FilterLabelAdapter(int layoutResId, List<SqlCondition> items) {
        super(layoutResId, items);
    }

    private final class FilterLabelHolder implements ItemBinder<SqlCondition> {

        private final TextView textView;

        public FilterLabelHolder(View view) {
            this.textView = (TextView) view;
        }

        /**
         * Example: type 0, mode 1 and expression "abc" on a name column give "<column name>
         * <lowercased contains text> 'abc'". Type 1 with an empty or null expression prints 0 in
         * its place. A mode without a case leaves the operator empty, and an unknown type gives a
         * null label. String.format ignores arguments beyond the format's placeholders, so the
         * two-placeholder invalid format still fits the three arguments.
         */
        private CharSequence buildFilterLabel(Resources res, SqlCondition condition) {
            if (condition == null || condition.column == null) {
                return null;
            }

            if (condition.options != 0) {
                return res.getText(condition.options);
            }

            String op = "";
            String format = "%s %s %s", invalidFormat = "%s %s <null>";

            switch (condition.type) {
                case -1: {
                    if (condition.mode == 0) {
                        if (condition.expression == null) {
                            format = invalidFormat;
                        }
                        op = res.getString(R.string.filter_type_in);
                    }
                    else {
                        // With a mode other than 0, the column and expression are joined by a
                        // single space and no operator word.
                        format = (condition.expression != null) ? "%s%s%s" : "%s%s<null>";
                        op = " ";
                    }
                    break;
                }

                case 0: {
                    format = (condition.expression != null) ? "%s %s '%s'" : invalidFormat;
                    switch (condition.mode) {
                        case 0: {
                            op = res.getString(R.string.filter_type_starts);
                            break;
                        }

                        case 2: {
                            op = res.getString(R.string.filter_type_ends);
                            break;
                        }

                        case 1: {
                            op = res.getString(R.string.filter_type_contains);
                            break;
                        }

                        case 3: {
                            op = res.getString(R.string.filter_type_exactly);
                            break;
                        }
                    }
                    // The operator words are lowercased because they appear mid-sentence in the
                    // label.
                    op = op.toLowerCase(Locale.getDefault());
                    break;
                }

                case 1: {
                    if (TextUtils.isEmpty(condition.expression)) {
                        format = "%s %s 0";
                    }
                    switch (condition.mode) {
                        case 0: {
                            op = "=";
                            break;
                        }

                        case 2: {
                            op = ">";
                            break;
                        }

                        case 3: {
                            // The Unicode greater-than-or-equal sign; the cases below use the
                            // less-than-or-equal and not-equal signs.
                            op = "\u2265";
                            break;
                        }

                        case 4: {
                            op = "<";
                            break;
                        }

                        case 5: {
                            op = "\u2264";
                            break;
                        }

                        case 1: {
                            op = "\u2260";
                            break;
                        }
                    }
                    break;
                }

                default: {
                    return null;
                }
            }

            return String.format(format, formatter.columnText(condition.table, condition.column), op, condition.expression);
        }

        @Override
        public void bind(SqlCondition item, boolean isSelected) {
            this.textView.setText(buildFilterLabel(this.textView.getResources(), item));
        }

    }
}
