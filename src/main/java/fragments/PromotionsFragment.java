/*
 * Shows the promotions available to the open sales document in an expandable list and lets the
 * user activate or deactivate them. The list comes from the document session, is saved across
 * recreation, and is reloaded or re-checked when the session reports certain change topics. A tap
 * on a row goes through handleItemAction, which picks a dialog by promotion kind and stores the
 * group and child positions in the dialog arguments; onDialogCreated sets the dialog up and
 * onButtonClick reads those positions back to call the session. Long presses go through a
 * multi-select action mode whose only action opens details for a single checked row.
 */
package fragments;

import activities.DetailsActivity;
import activities.TransactionActivity;

import app.adapter.PromotionExpandableAdapter;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import android.support.v7.view.ActionMode;

import com.mayer.esale3.R;

import data.AppDatabase;
import data.BonusPlan;
import data.ChangeListener;
import data.ClientRecord;
import data.DocumentSession;
import data.SalesDocument;
import data.ScheduleItem;

import app.dialog.DialogListener;
import app.dialog.MessageDialog;
import app.dialog.NumericDialog;

import app.selection.MultiSelectCallback;
import app.selection.ViewUtils;

import util.ListUtils;

import java.util.ArrayList;

/**
 * Works only inside TransactionActivity, checked in onCreate, and registers itself with the
 * session as a change observer for its whole life.
 */
public final class PromotionsFragment extends android.support.v4.app.Fragment implements
        ActionMode.Callback, AdapterView.OnItemLongClickListener,
        ExpandableListView.OnGroupClickListener,
        ExpandableListView.OnChildClickListener, DialogListener, ChangeListener {

    private AppDatabase promotionSource;
    private PromotionExpandableAdapter adapter;
    /**
     * The same instance is given to the adapter in onCreate and later changed in place, never
     * reassigned.
     */
    private ArrayList<ScheduleItem> promotions;
    private TextView emptyView;
    /**
     * Null between onDestroyView and the next onCreateView, which is why code that shows snackbars
     * from session callbacks checks it first.
     */
    private ExpandableListView listView;
    private SalesDocument transaction;
    private DocumentSession host;
    private MultiSelectCallback actionModeHelper;

    /**
     * Re-evaluates every group against the current document. For type 1 groups with a count whose
     * state changed, each active child is revoked, and a snackbar is shown for each revoke that
     * succeeds while the list view exists.
     */
    private void refreshPromotions() {
        for (ScheduleItem promotionGroup : promotions) {
            promotionGroup.refreshProgress(transaction);

            if (promotionGroup.type == 1 &&
                    promotionGroup.hasCount() && promotionGroup.changed) {
                for (BonusPlan promotion : promotionGroup.getSubtasks()) {
                    if (promotion.isActive && host.revokePromotion(promotionGroup, promotion)
                            && listView != null) {
                        Snackbar.make(listView, R.string.toast_promotion_deactivated, Snackbar.LENGTH_SHORT)
                                .show();
                    }
                }
            }
        }

        // Called once after all groups are processed so the list redraws the new progress and
        // active flags.
        adapter.notifyDataSetChanged();
    }

    /**
     * Receives a flat list position, which counts the header row, and looks the object up through
     * the list view rather than the adapter.
     */
    private void openDetails(int itemPosition) {
        // A negative position means nothing is selected; the second check skips the launch when
        // isResumed() is false.
        if (itemPosition < 0) return;
        if (!isResumed()) return;

        Parcelable data = (Parcelable) listView.getItemAtPosition(itemPosition);
        // A group row (ScheduleItem) opens details type 8; any other row object, meaning a child,
        // opens type 9.
        int type = data instanceof ScheduleItem ? 8 : 9;

        Bundle args = new Bundle(1);
        args.putParcelable("esale:OBJECT", data);

        Intent intent = new Intent(getContext(), DetailsActivity.class);

        intent.putExtra("com.mayer.esale3.b2b.extra.DETAILS", type)
                .putExtra("com.mayer.esale3.b2b.extra.DATA", args);
        startActivity(intent);
    }

    /**
     * Turns a tap on a flat position into the right dialog. A document with attachments is refused
     * first; otherwise, if the group has a count, a tap on the group row or an active child asks
     * to deactivate; without a count, an incomplete group is refused, a type 0 group asks for a
     * number of packages, and other types ask to activate one child.
     */
    private void handleItemAction(int flatPosition) {
        if (flatPosition < 0) return;

        if (transaction.hasAttachments()) {
            Snackbar.make(listView, R.string.toast_document_linked, Snackbar.LENGTH_LONG)
                    .show();
            return;
        }

        // The header view shifts flat positions by one, so the packed expandable position is used
        // to get group and child indexes; for a group row the child index is -1.
        long packedPosition = listView.getExpandableListPosition(flatPosition);
        int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
        int childPosition = ExpandableListView.getPackedPositionChild(packedPosition);

        ScheduleItem promotionGroup = adapter.getGroup(groupPosition);

        if (promotionGroup == null) return;

        Bundle args = new Bundle(2);

        args.putInt("group-position", groupPosition);
        args.putInt("child-position", childPosition);

        // In this branch a child index of -1 means the group row itself, which leads to the
        // deactivate dialog with no child.
        if (promotionGroup.hasCount()) {
            BonusPlan promotion = childPosition > -1 ?
                    adapter.getChild(groupPosition, childPosition) : null;

            if (promotion == null || promotion.isActive) {
                // Each dialog tag is checked before showing so a quick second tap cannot open the
                // same dialog twice.
                if (getChildFragmentManager().findFragmentByTag("dialog:deactivate") != null) return;

                MessageDialog dialog = new MessageDialog();
                dialog.setArguments(args);
                dialog.show(getChildFragmentManager(), "dialog:deactivate");
            } else {
                Snackbar.make(listView, R.string.toast_promotion_active_threshold, Snackbar.LENGTH_LONG)
                        .show();
            }
        } else {
            // Type 0 groups reach here from both group and child taps; for other types only child
            // taps get here, because onGroupClick returns false for them.
            if (!promotionGroup.isComplete()) {
                Snackbar.make(listView, R.string.toast_promotion_inactive, Snackbar.LENGTH_LONG)
                        .show();
                return;
            }

            // The numeric dialog needs only the group position, so a type 0 group row with child
            // -1 is fine here.
            if (promotionGroup.type == 0) {
                if (getChildFragmentManager().findFragmentByTag("dialog:activateMultiple") != null) return;

                NumericDialog dialog = new NumericDialog();
                dialog.setArguments(args);
                dialog.show(getChildFragmentManager(), "dialog:activateMultiple");
            } else {
                if (getChildFragmentManager().findFragmentByTag("dialog:activateSingle") != null) return;

                // For a child tap the stored child position is 0 or more, which onButtonClick
                // needs, since it reads the child without checking for -1.
                MessageDialog dialog = new MessageDialog();
                dialog.setArguments(args);
                dialog.show(getChildFragmentManager(), "dialog:activateSingle");
            }
        }
    }

    /**
     * The details item is visible only when exactly one row is checked, for example hidden at 0 or
     * 2.
     */
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        int checkedCount = listView.getCheckedItemCount();
        menu.findItem(R.id.menu_item_details)
                .setVisible(checkedCount == 1);
        return true;
    }

    /**
     * Created here rather than in onCreate because it needs listView, which onCreateView has
     * already set; the saved selection mode is then restored from the same bundle.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        actionModeHelper = new MultiSelectCallback(this, listView);
        actionModeHelper.restoreSelectionMode(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Checked first so that the cast to the session owner below runs only inside the expected
        // activity.
        if (!(getActivity() instanceof TransactionActivity)) {
            throw new IllegalStateException("This fragment must be a child of TransactionActivity");
        }

        host = ((DocumentSession.SessionOwner) getActivity()).getSession();
        host.addObserver(this);

        promotionSource = host.getDatabase();
        transaction = host.getDocument();

        // A fresh start loads the promotions from the database for the active counterparty; after
        // recreation the list saved in onSaveInstanceState is used instead of querying again.
        if (savedInstanceState == null) {
            ClientRecord customer = (ClientRecord) host.getActiveCounterparty();

            if (customer != null) {
                promotions = promotionSource.getActivePromotions(transaction, customer);

                // Promotions are applied to the document only when the document's modified value
                // is set.
                if (transaction.modified != null) {
                    host.applyPromotions(promotions);
                }
            } else {
                // With no counterparty an empty list is used, so the adapter never receives null
                // on a fresh start.
                promotions = ListUtils.newList();
            }
        } else {
            promotions = savedInstanceState.getParcelableArrayList("esale:promotions");
        }

        adapter = new PromotionExpandableAdapter(promotions);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_transaction_promotions, parent, false);

        listView = (ExpandableListView) view.findViewById(R.id.list);

        emptyView = (TextView) view.findViewById(R.id.empty_list);
        listView.setEmptyView(emptyView);
        emptyView.setText(R.string.empty_promotions);
        emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_sale_96dp, 0, 0);

        View header = inflater.inflate(R.layout.header_promotion, listView, false);

        // The header is added with isSelectable false and before setAdapter, and it shifts every
        // flat position by one.
        listView.addHeaderView(header, null, false);

        listView.setAdapter(adapter);

        listView.setOnChildClickListener(this);
        listView.setOnGroupClickListener(this);
        listView.setOnItemLongClickListener(this);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the addObserver in onCreate so the session no longer calls back into a
        // destroyed fragment.
        host.removeObserver(this);
    }

    /**
     * Listeners are cleared and view fields nulled here while the fragment itself lives on, so
     * later callbacks can tell from a null listView that there is no view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (actionModeHelper != null) {
            ActionMode mode = actionModeHelper.getActionMode();
            // The action mode is ended only when isRemoving() is true.
            if (mode != null && isRemoving()) mode.finish();
        }

        emptyView = null;

        listView.setOnChildClickListener(null);
        listView.setOnGroupClickListener(null);
        listView.setOnItemLongClickListener(null);
        listView = null;
    }

    /**
     * When the fragment stops being visible to the user, any open action mode is finished so it
     * does not stay open over content that is not shown.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (!isVisibleToUser) {
            if (actionModeHelper != null) {
                ActionMode actionMode = actionModeHelper.getActionMode();
                if (actionMode != null) {
                    actionMode.finish();
                }
            }
        }
    }

    // Topics 4-6 reload the promotions only for the matching document subject; 7 reloads them, 23 re-checks them
    @Override
    public void onChanged(int topic) {
        switch (topic) {
            case 4:
                // For example, with warehouseSubject 1 only topic 5 leads to a reload; topics 4
                // and 6 are ignored.
                if (transaction.warehouseSubject == 0) {
                    onChanged(7);
                }
                break;
            case 5:
                if (transaction.warehouseSubject == 1) {
                    onChanged(7);
                }
                break;
            case 6:
                if (transaction.warehouseSubject == 2) {
                    onChanged(7);
                }
                break;
            case 7:
                ClientRecord customer = (ClientRecord) host.getActiveCounterparty();

                // Without a counterparty the list is emptied instead of queried.
                if (customer == null) {
                    promotions.clear();
                    adapter.notifyDataSetChanged();
                    return;
                }

                ArrayList<ScheduleItem> newPromotions = promotionSource.getActivePromotions(transaction, customer);
                // Cleared and refilled in place so the promotions field keeps pointing at the
                // instance handed to the adapter.
                promotions.clear();
                promotions.addAll(newPromotions);
                adapter.notifyDataSetChanged();
                break;

            case 23:
                refreshPromotions();
                break;
        }
    }

    /**
     * The key "esale:promotions" is the one onCreate reads back after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("esale:promotions", promotions);

        if (actionModeHelper != null) {
            actionModeHelper.saveInstanceState(outState);
        }
    }

    /**
     * Checked positions are restored after the view state, once listView and its adapter are in
     * place.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (actionModeHelper != null) {
            actionModeHelper.restoreSelectedPositions(savedInstanceState);
        }
    }

    @Override
    public void onItemClick2(android.support.v4.app.DialogFragment dialog, AdapterView<?> parent, View view, int position,
                            long id) {
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_details:
                int[] checked = ViewUtils.getCheckedPositions(listView);

                // Needs exactly one checked row; openDetails gets that flat position and the
                // action mode is closed afterwards.
                if (checked == null || checked.length != 1) {
                    return false;
                }

                openDetails(checked[0]);
                mode.finish();
                return true;
            default:
                return false;
        }
    }

    /**
     * Sets up each dialog by tag; the code that shows them passes only the group and child
     * positions, and every dialog reports back to onButtonClick.
     */
    @Override
    public void onDialogCreated(android.support.v4.app.DialogFragment dialog) {
        switch (dialog.getTag()) {
            case "dialog:deactivate":
                MessageDialog messageDialog = (MessageDialog) dialog;
                messageDialog.setTitleRes(R.string.title_question);
                messageDialog.setMessage(R.string.message_promotion_deactivate);
                // Negative is the default button, so confirming the deactivation needs an explicit
                // "yes".
                messageDialog.setDefaultButton(DialogInterface.BUTTON_NEGATIVE);
                messageDialog.setPositiveText(R.string.button_yes);
                messageDialog.setNegativeText(R.string.button_no);
                messageDialog.setCancelOnTouchOutside(true);
                messageDialog.setListener(this);
                break;

            case "dialog:activateMultiple":
                NumericDialog dialog1 = (NumericDialog) dialog;
                dialog1.setTitleRes(R.string.title_enter_packages);
                // The lower bound of 1 keeps the package count, later passed as steps, positive.
                dialog1.setRange(1, Integer.MAX_VALUE);
                dialog1.setCancelOnTouchOutside(true);
                dialog1.setListener(this);
                break;

            case "dialog:activateSingle":
                MessageDialog dialog2 = (MessageDialog) dialog;
                dialog2.setTitleRes(R.string.title_question);
                dialog2.setMessage(R.string.message_promotion_activate);
                dialog2.setDefaultButton(DialogInterface.BUTTON_NEGATIVE);
                dialog2.setPositiveText(R.string.button_yes);
                dialog2.setNegativeText(R.string.button_no);
                dialog2.setCancelOnTouchOutside(true);
                dialog2.setListener(this);
                break;

        }
    }

    /**
     * While the multi-select helper takes the click it only toggles selection; otherwise the child
     * is handled as a tap, with its packed position turned into a flat one for handleItemAction.
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
        if (actionModeHelper.onChildLongClick(view, groupPosition, childPosition, id)) {
            return true;
        } else {
            long packedPosition = ExpandableListView.getPackedPositionForChild(groupPosition, childPosition);
            handleItemAction(parent.getFlatListPosition(packedPosition));
            return true;
        }
    }

    /**
     * Only type 0 groups act on a tap. Other groups return false, which lets ExpandableListView
     * expand or collapse them as usual.
     */
    @Override
    public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {
        if (actionModeHelper.onGroupLongClick(view, groupPosition, id)) {
            return true;
        } else {
            ScheduleItem group = adapter.getGroup(groupPosition);

            if (group != null && group.type == 0) {
                long packedPosition = ExpandableListView.getPackedPositionForGroup(groupPosition);
                handleItemAction(parent.getFlatListPosition(packedPosition));
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * A long press goes to the multi-select helper, and its return value decides whether the long
     * press is consumed.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return actionModeHelper.onItemClick(view, position, id);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.transaction_promotions_context_menu, menu);
        return true;
    }

    /**
     * Each branch dismisses the dialog first; only BUTTON_POSITIVE goes on to call the session
     * with the positions stored when the dialog was shown.
     */
    @Override
    public void onButtonClick(android.support.v4.app.DialogFragment dialog, int buttonId) {
        switch (dialog.getTag()) {
            case "dialog:deactivate":
                if (buttonId != DialogInterface.BUTTON_POSITIVE) {
                    dialog.dismiss();
                    return;
                }

                dialog.dismiss();

                Bundle dialogArgs = dialog.getArguments();
                int groupPosition = dialogArgs.getInt("group-position");
                int childPosition = dialogArgs.getInt("child-position");

                ScheduleItem promotionGroup = adapter.getGroup(groupPosition);
                BonusPlan promotion = null;

                // A child position of -1 marks a group-row deactivation, so revokePromotion
                // receives null as the promotion.
                if (childPosition > -1) {
                    promotion = adapter.getChild(groupPosition, childPosition);
                }

                if (host.revokePromotion(promotionGroup, promotion)) {
                    Snackbar.make(listView, R.string.toast_promotion_deactivated, Snackbar.LENGTH_SHORT)
                            .show();
                }
                break;

            case "dialog:activateMultiple":
                if (buttonId != DialogInterface.BUTTON_POSITIVE) {
                    dialog.dismiss();
                    return;
                }

                dialog.dismiss();

                NumericDialog dialog1 = (NumericDialog) dialog;
                // The numeric value is cast to int and used as the step count; the dialog range
                // keeps it between 1 and Integer.MAX_VALUE.
                int steps = (int) dialog1.getValue();

                Bundle dialogArgs2 = dialog.getArguments();
                int groupPosition2 = dialogArgs2.getInt("group-position");

                ScheduleItem promotionGroup2 = adapter.getGroup(groupPosition2);

                if (host.applyPromotion(promotionGroup2, null, steps)) {
                    Snackbar.make(listView, R.string.toast_promotion_activated, Snackbar.LENGTH_SHORT)
                            .show();
                } else {
                    Snackbar.make(listView, R.string.toast_promotion_not_activated, Snackbar.LENGTH_LONG)
                            .show();
                }
                break;

            case "dialog:activateSingle":
                if (buttonId != DialogInterface.BUTTON_POSITIVE) {
                    dialog.dismiss();
                    return;
                }

                dialog.dismiss();

                Bundle dialogArgs3 = dialog.getArguments();
                int groupPosition3 = dialogArgs3.getInt("group-position");
                int childPosition3 = dialogArgs3.getInt("child-position");

                ScheduleItem promotionGroup3 = adapter.getGroup(groupPosition3);
                BonusPlan promotion3 = adapter.getChild(groupPosition3, childPosition3);

                // The step count is the child's priority divided by 100 with integer division, so
                // a priority of 250 gives 2 and anything below 100 gives 0.
                if (host.applyPromotion(promotionGroup3, promotion3, promotion3.priority / 100)) {
                    Snackbar.make(listView, R.string.toast_promotion_activated, Snackbar.LENGTH_SHORT)
                            .show();
                } else {
                    Snackbar.make(listView, R.string.toast_promotion_not_activated, Snackbar.LENGTH_LONG)
                            .show();
                }

                break;
        }
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
    }

}
