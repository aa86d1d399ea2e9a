package fragments;

import activities.PreferenceActivity;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.mayer.esale3.R;

/**
 * List of the preference sections; a tap opens the section through PreferenceActivity.
 */
public final class PreferenceHeadersFragment extends Fragment
        implements NavigationView.OnNavigationItemSelectedListener {

    private NavigationView navigationView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The navigation view is built in code and is the fragment's whole view.
        navigationView = new NavigationView(getContext());
        navigationView.inflateMenu(R.menu.preference_headers_menu);
        navigationView.setNavigationItemSelectedListener(this);
        return navigationView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With a secondary pane the first section opens beside the list on a fresh start.
        if (getActivity().findViewById(R.id.content_secondary) != null) {
            // Group 0 is made checkable and exclusive, so only one section shows as checked at a
            // time.
            navigationView.getMenu().setGroupCheckable(0, true, true);
            // Only on a fresh start. After recreation the first section is not opened again.
            if (savedInstanceState == null) {
                MenuItem menuItem = navigationView.getMenu().getItem(0);
                navigationView.setCheckedItem(menuItem.getItemId());
                onNavigationItemSelected(menuItem);
            }
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // The section stays checked only when it opened beside the list.
        return ((PreferenceActivity) getActivity()).openPreference(item.getItemId());
    }

}
