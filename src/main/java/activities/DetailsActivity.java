/*
 * Shows a tabbed details screen for one object, described by two required intent extras: a DATA
 * bundle and an integer DETAILS type from 0 to 10. The type picks the toolbar title through
 * getTitleResIdForType and the set of tab fragments through addTabsForType. Every tab receives the
 * same DATA bundle as its arguments. Some tabs appear only when the object stored under
 * "esale:OBJECT" or the license flags allow them. The tab strip is shown only when more than one
 * page results.
 */
package activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.mayer.esale3.R;

import app.adapter.TabPagerAdapter;

import data.BonusPlan;
import data.DocumentType;
import data.ScheduleItem;

import fragments.BasketItemsFragment;
import fragments.ClientAccountsFragment;
import fragments.ClientDetailFragment;
import fragments.DepositListFragment;
import fragments.DocumentDetailFragment;
import fragments.DocumentHistoryFragment;
import fragments.DocumentPickerFragment;
import fragments.DocumentsFragment;
import fragments.EntityDetailFragment;
import fragments.FreebiesFragment;
import fragments.HistoryItemsFragment;
import fragments.MerchandiseDetailsFragment;
import fragments.PromotionConditionsFragment;
import fragments.PromotionDetailsFragment;
import fragments.PromotionEffectsFragment;
import fragments.ReportDetailsFragment;
import fragments.SettlementDetailsFragment;
import fragments.SettlementsFragment3;
import fragments.StockBalanceFragment;
import fragments.TaskCardsFragment;
import fragments.TaskDetailsFragment;
import fragments.ThresholdsFragment;
import fragments.TurnoverHistoryFragment;
import fragments.WarehouseDetailsFragment;

import app.util2.LicenseManager;

/* A dedicated activity to display "details" related to specified object.
 */
public final class DetailsActivity extends app.BaseActivity
{
    /**
     * View references assigned in onCreate and cleared in onDestroy.
     */
    private ViewPager pager;
    private TabLayout tabs;
    private Toolbar toolbar;

    /**
     * Created in onCreate before super.onCreate; it holds the tab list built by addTabsForType.
     */
    private TabPagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Intent intent = getIntent();

        // Both extras are required; a bad intent throws before super.onCreate, so the activity
        // never starts.
        if(!intent.hasExtra("com.mayer.esale3.b2b.extra.DATA")
            || !intent.hasExtra("com.mayer.esale3.b2b.extra.DETAILS"))
        {
            throw new IllegalArgumentException("Invalid intent data");
        }

        Bundle data = intent.getBundleExtra("com.mayer.esale3.b2b.extra.DATA");
        int type = intent.getIntExtra("com.mayer.esale3.b2b.extra.DETAILS", 0);

        pagerAdapter = new TabPagerAdapter(this, getSupportFragmentManager());

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_single_tabs);
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        pager = (ViewPager)findViewById(R.id.pager);
        tabs = (TabLayout)findViewById(R.id.tabs);

        // An unknown type throws here, before any tab is added.
        toolbar.setTitle(getTitleResIdForType(type));
        setSupportActionBar(toolbar);
        
        // Tabs are added before setAdapter, so the pager sees the complete page count when it
        // attaches.
        addTabsForType(pagerAdapter, data, type);
        pager.setPageMargin(getResources().getDimensionPixelOffset(R.dimen.page_margin));
        pager.setPageMarginDrawable(R.drawable.page_margin);
        // Integer.MAX_VALUE keeps every page's fragment alive, so switching tabs never recreates
        // them.
        pager.setOffscreenPageLimit(Integer.MAX_VALUE);
        pager.setAdapter(pagerAdapter);

        // With a single page the tab strip would show one lone tab, so it is hidden instead.
        if(pagerAdapter.getCount() > 1)
        {
            tabs.setupWithViewPager(pager);
        }
        else
        {
            tabs.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        pagerAdapter = null;
        toolbar = null;
        pager = null;
        tabs = null;
    }

    /**
     * The first tab added for every type is an info page; the extra tabs depend on the type and,
     * for some types, on the stored object or the license flags. Tabs appear in the order they are
     * added.
     */
    private static void addTabsForType(TabPagerAdapter adapter, Bundle data, int type)
    {
        switch(type)
        {
            case 0:
                adapter.addTabWithArgs(TaskDetailsFragment.class, 0, R.string.title_info, 0, data);
                break;
            case 1:
                adapter.addTabWithArgs(TaskCardsFragment.class, 0, R.string.title_info, 0, data);
                break;
            case 2:
                // A null object leaves only the info tab for this type.
                DocumentType documentType = (DocumentType)data.getSerializable("esale:OBJECT");

                adapter.addTabWithArgs(DocumentDetailFragment.class, 0, R.string.title_info, 0, data);

                if(documentType != null)
                {
                    // The three checks are independent; for example a document type that is a
                    // value type and a cash type but has no linked documents gives Info, Items and
                    // Settlements, three tabs in all.
                    if(documentType.isValueType())
                    {
                        adapter.addTabWithArgs(BasketItemsFragment.class, 0, R.string.title_items, 0, data);
                    }
    
                    if(documentType.isCashType())
                    {
                        adapter.addTabWithArgs(SettlementsFragment3.class, 0, R.string.title_settlements, 0, data);
                    }
    
                    if(documentType.hasLinkedDocuments())
                    {
                        adapter.addTabWithArgs(DocumentsFragment.class, 0, R.string.title_linked_documents, 0, data);
                    }
                }

                break;
            case 3:
                adapter.addTabWithArgs(DocumentHistoryFragment.class, 0, R.string.title_info, 0, data);
                adapter.addTabWithArgs(HistoryItemsFragment.class, 0, R.string.title_items, 0, data);
                break;
            case 4:
                // The flags are read once and each optional tab is tested against its own mask
                // with hasFlag.
                long featureSet = LicenseManager.getInstance().getFlags();

                adapter.addTabWithArgs(ClientDetailFragment.class, 0, R.string.title_info, 0, data);

                // For example, flags containing 512 and 16 but not 1024 give Info, History,
                // Turnover and Deposits.
                if(LicenseManager.hasFlag(featureSet, 512))
                {
                    adapter.addTabWithArgs(DocumentPickerFragment.class, 0, R.string.title_history, 0, data);
                    adapter.addTabWithArgs(TurnoverHistoryFragment.class, 0, R.string.title_turnover, 0, data);
                }

                if(LicenseManager.hasFlag(featureSet, 1024))
                {
                    adapter.addTabWithArgs(ClientAccountsFragment.class, 0, R.string.title_accounts, 0, data);
                }

                if(LicenseManager.hasFlag(featureSet, 16))
                {
                    adapter.addTabWithArgs(DepositListFragment.class, 0, R.string.title_deposits, 0, data);
                }

                break;
            case 5:
                adapter.addTabWithArgs(WarehouseDetailsFragment.class, 0, R.string.title_info, 0, data);
                break;
            case 6:
                adapter.addTabWithArgs(MerchandiseDetailsFragment.class, 0, R.string.title_info, 0, data);
                adapter.addTabWithArgs(StockBalanceFragment.class, 0, R.string.title_prices, 0, data);
                break;
            case 7:
                adapter.addTabWithArgs(SettlementDetailsFragment.class, 0, R.string.title_info, 0, data);
                break;
            case 8:
                // Without a parcelable object only the info tab is shown, and the tab strip is
                // hidden.
                ScheduleItem schedule = (ScheduleItem)data.getParcelable("esale:OBJECT");

                adapter.addTabWithArgs(EntityDetailFragment.class, 0, R.string.title_info, 0, data);

                if(schedule == null)
                {
                    break;
                }

                // Each of the four checks adds at most one tab, so this type shows between one and
                // five tabs.
                if(schedule.hasSubtasks())
                {
                    adapter.addTabWithArgs(ThresholdsFragment.class, 0, R.string.promotion_thresholds, 0, data);
                }

                if(schedule.hasImages())
                {
                    adapter.addTabWithArgs(PromotionConditionsFragment.class, 0, R.string.promotion_conditions, 0, data);
                }

                if(schedule.hasLabels())
                {
                    adapter.addTabWithArgs(PromotionEffectsFragment.class, 0, R.string.promotion_effects, 0, data);
                }

                if(schedule.hasAliases())
                {
                    adapter.addTabWithArgs(FreebiesFragment.class, 0, R.string.promotion_freebies, 0, data);
                }

                break;
            case 9:
                // Even with a null plan this type already has two tabs, so the tab strip stays
                // visible.
                BonusPlan plan = (BonusPlan)data.getParcelable("esale:OBJECT");

                adapter.addTabWithArgs(PromotionDetailsFragment.class, 0, R.string.title_info, 0, data);
                adapter.addTabWithArgs(PromotionConditionsFragment.class, 0, R.string.promotion_conditions, 0, data);

                if(plan == null)
                {
                    break;
                }

                if(plan.hasItems())
                {
                    adapter.addTabWithArgs(PromotionEffectsFragment.class, 0, R.string.promotion_effects, 0, data);
                }

                if(plan.hasSecondaryItems())
                {
                    adapter.addTabWithArgs(FreebiesFragment.class, 0, R.string.promotion_freebies, 0, data);
                }

                break;
            case 10:
                adapter.addTabWithArgs(ReportDetailsFragment.class, 0, R.string.title_info, 0, data);
                break;
            default:
                // getTitleResIdForType runs first in onCreate with the same type and rejects the
                // same values.
                throw new IllegalArgumentException("Unknown object type: " + type);
        }
    }

    /**
     * Covers the same types, 0 to 10, as addTabsForType, listed in a different order; anything
     * else throws.
     */
    private static int getTitleResIdForType(int type)
    {
        switch(type)
        {
            case 0:
                return R.string.title_details_agenda;
            case 1:
                return R.string.title_details_task;
            case 2:
                return R.string.title_details_document;
            case 4:
                return R.string.title_details_client;
            case 5:
                return R.string.title_details_warehouse;
            case 6:
                return R.string.title_details_merchandise;
            case 7:
                return R.string.title_details_account;
            case 10:
                return R.string.title_details_report;
            case 8:
                return R.string.title_details_promotion;
            case 9:
                return R.string.title_details_promotion_threshold;
            case 3:
                return R.string.title_details_history;
            default:
                throw new IllegalArgumentException("Unknown object type: " + type);
        }
    }
}
