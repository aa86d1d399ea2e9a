package app.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

import data.FragmentInfo;

import java.util.ArrayList;

/**
 * Adapter for tab pager.
 */
public final class TabPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {

    private Context context;
    private android.support.v4.app.Fragment currentFragment;
    private ArrayList<FragmentInfo> tabs;

    /**
     * The manager is handed to the superclass, which owns the fragments it creates; this adapter
     * keeps only their descriptions in tabs.
     */
    public TabPagerAdapter(Context context, android.support.v4.app.FragmentManager fragmentManager) {
        super(fragmentManager);

        this.context = context;
        tabs = new ArrayList<>(4);
    }

    // Number of pages
    @Override
    public int getCount() {
        return tabs.size();
    }

    // Title of the page
    @Override
    public CharSequence getPageTitle(int index) {
        return context.getText(tabs.get(index).titleRes);
    }

    // Remembers the fragment currently shown
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);

        // The cast assumes every page object is a fragment built by getItem; the reference is
        // replaced on each call and is null until the first one.
        currentFragment = (android.support.v4.app.Fragment) object;
    }

    // Creates the fragment for the page
    @Override
    public android.support.v4.app.Fragment getItem(int index) {
        FragmentInfo tab = tabs.get(index);
        // A new fragment is built by class name with the tab's arguments, so the class needs a
        // public no-argument constructor.
        return android.support.v4.app.Fragment.instantiate(context, tab.fragmentClass.getName(), tab.arguments);
    }

    /**
     * Adds new tab to the pager.
     *
     * @param itemClass Fragment class
     */
    public void addTab(Class<? extends android.support.v4.app.Fragment> itemClass, int iconRes, int titleRes, int menuRes) {
        addTabWithArgs(itemClass, iconRes, titleRes, menuRes, null);
    }

    /**
     * Adds new tab with extra arguments to the pager.
     */
    public void addTabWithArgs(Class<? extends android.support.v4.app.Fragment> itemClass, int iconRes, int titleRes, int menuRes, Bundle arguments) {
        // Tabs are only appended and never removed, so an index stays tied to the same tab.
        tabs.add(new FragmentInfo(itemClass, iconRes, titleRes, menuRes, arguments));
    }

    /**
     * Returns list of all tabs
     *
     * @return Tab list
     */
    public ArrayList<FragmentInfo> getTabs() {
        // This is the live list, not a copy; adding to it changes the page count the pager sees.
        return tabs;
    }

    /**
     * Returns null before any page has been made current.
     */
    public android.support.v4.app.Fragment getCurrentFragment() {
        return currentFragment;
    }
}
