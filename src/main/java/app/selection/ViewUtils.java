/*
 * Static view helpers: adding and removing InputFilters by exact class, appending text, a
 * depth-first search for a text view, finding the hosting Activity, collecting checked ListView
 * positions and starting a support action mode. The selectors in MultiSelectCallback call
 * startSelectionMode, which relies on findActivity to reach an AppCompatActivity. Most helpers
 * throw IllegalArgumentException for a null view argument.
 */
package app.selection;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

@TargetApi(Build.VERSION_CODES.N_MR1)
public final class ViewUtils
{
    public static void addFilter(TextView textView, final InputFilter filter)
    {
        if (textView == null) {
            throw new IllegalArgumentException("TextView is null");
        }
        if (filter == null) return;

        InputFilter[] filters = textView.getFilters();
        int length = (filters != null) ? filters.length : 0;

        // With no current filters, the new one becomes the only entry.
        if (length == 0) {
            textView.setFilters(new InputFilter[] { filter });
            return;
        }

        // A filter of exactly the same class replaces the first one found; otherwise the filter is
        // appended. For example, with [A, B], adding another B gives [A, new B], while adding C
        // gives [A, B, C].
        final Class<?> filterClass = filter.getClass();
        for (int i=0; i < length; i++) {
            if ((filters[i] != null) && (filterClass == filters[i].getClass())) {
                filters[i] = filter;
                textView.setFilters(filters);
                return;
            }
        }

        InputFilter[] newFilters = new InputFilter[length+1];
        System.arraycopy(filters, 0, newFilters, 0, length);
        newFilters[length] = filter;

        textView.setFilters(newFilters);
    }

    public static void appendText(TextView textView, CharSequence text)
    {
        if (textView == null) {
            throw new IllegalArgumentException("TextView is null");
        }
        // Editable text is appended in place; other text is replaced by a concatenated copy.
        Editable editable = textView.getEditableText();
        if (editable != null) {
            editable.append(text);
        }
        else {
            textView.setText(TextUtils.concat(textView.getText(), text));
        }
    }

    public static View findViewByText(View parent, CharSequence text)
    {
        if (parent == null) {
            throw new IllegalArgumentException("Parent is null");
        }
        if (parent instanceof TextView) {
            // Compares by reference, so only the same CharSequence instance matches. A view is
            // tested before its children, and the first match in child order wins.
            if (((TextView)parent).getText() == text) return parent;
        }
        if (parent instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup)parent;
            int childCount = viewGroup.getChildCount();
            for (int i=0; i < childCount; i++)
            {
                View view = findViewByText(viewGroup.getChildAt(i), text);
                if (view != null) {
                    return view;
                }
            }
        }
        return null;
    }

    public static Activity findActivity(View view)
    {
        if (view == null) {
            throw new IllegalArgumentException("View is null");
        }

        // Steps through ContextWrapper base contexts; Activity is itself a ContextWrapper, so it
        // is tested inside the loop, and null comes back when the chain ends without one.
        for (Context context = view.getContext(); context instanceof ContextWrapper; context = ((ContextWrapper) context).getBaseContext()) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
        }
        return null;
    }

    public static int[] getCheckedPositions(ListView listView)
    {
        if (listView == null) {
            throw new IllegalArgumentException("ListView is null");
        }

        SparseBooleanArray states = listView.getCheckedItemPositions();
        // Null when the list keeps no check states.
        if (states == null) return null;

        int count = listView.getCheckedItemCount();
        int[] buf = new int[count];

        if (count > 0)
        {
            int total = states.size();
            int position = 0;

            // The array can hold false entries, so only true ones are copied into the buffer sized
            // by the checked count. For example, {1:false, 2:true, 4:true} gives [2, 4].
            for (int i=0; i < total; i++) {
                if (states.valueAt(i)) {
                    buf[position++] = states.keyAt(i);
                }
            }

            Arrays.sort(buf);
        }
        return buf;
    }

    public static ViewGroup getParentGroup(View view)
    {
        if (view == null) {
            throw new IllegalArgumentException("View is null");
        }
        // A null parent gives null; a parent that is not a ViewGroup makes the cast fail.
        return (ViewGroup)view.getParent();
    }

    public static String getTextOrNull(TextView textView)
    {
        if (textView == null) {
            throw new IllegalArgumentException("TextView is null");
        }

        CharSequence chars = textView.getText();
        // Empty text gives null, the same as missing text.
        return ((chars != null) && (chars.length() > 0)) ? chars.toString() : null;
    }

    public static boolean hasBehavior(View view)
    {
        if (view == null) {
            throw new IllegalArgumentException("View is null");
        }

        ViewGroup.LayoutParams params = view.getLayoutParams();
        // True only inside a CoordinatorLayout with an anchor id other than -1.
        return (params instanceof CoordinatorLayout.LayoutParams) && (((CoordinatorLayout.LayoutParams) params).getAnchorId() != -1);
    }

    public static void removeFilter(TextView textView, Class<? extends InputFilter> filterClass)
    {
        if (textView == null) {
            throw new IllegalArgumentException("TextView is null");
        }
        if (filterClass == null) {
            throw new IllegalArgumentException("FilterClass is null");
        }
        InputFilter[] previous = textView.getFilters();
        if (previous.length < 1) return;

        // Only filters of exactly this class count, so subclasses stay; nothing changes when none
        // match.
        int matchingCount = 0;
        for (InputFilter filter : previous) {
            if ((filter != null) && (filterClass == filter.getClass())) {
                matchingCount++;
            }
        }
        if (matchingCount == 0) return;

        int newLength = previous.length - matchingCount;
        InputFilter[] newFilters = new InputFilter[newLength];

        if (newLength > 0)
        {
            int count = 0;

            // Null entries are not copied, so their slots stay null at the end. For example,
            // removing B's class from [A, null, B] gives [A, null].
            for (InputFilter filter : previous) {
                if ((filter != null) && (filterClass != filter.getClass())) {
                    newFilters[count++] = filter;
                }
            }
        }
        textView.setFilters(newFilters);
    }

    public static void removeLayoutListener(ViewTreeObserver observer, ViewTreeObserver.OnGlobalLayoutListener listener)
    {
        if (observer == null) {
            throw new IllegalArgumentException("Observer is null");
        }

        observer.removeOnGlobalLayoutListener(listener);
    }

    public static void setBackgroundColor(View view, int color)
    {
        if (view == null) {
            throw new IllegalArgumentException("View is null");
        }
        view.setBackgroundColor(color);
    }

    public static void setEditableEnabled(TextView textView, boolean enabled)
    {
        if (textView == null) {
            throw new IllegalArgumentException("TextView is null");
        }

        // Acts only on a change; focus by touch follows the enabled state.
        if (textView.isEnabled() != enabled)
        {
            textView.setEnabled(enabled);
            textView.setFocusableInTouchMode(enabled);
        }
    }

    public static ActionMode startSelectionMode(View view, ActionMode.Callback callback)
    {
        Activity activity = findActivity(view);
        // Null when the view is not hosted by an AppCompatActivity, or when that activity starts
        // no mode.
        return (activity instanceof AppCompatActivity) ? ((AppCompatActivity)activity).startSupportActionMode(callback) : null;
    }
}
