/*
 * Drawer toggle that also manages the status bar: the bar turns transparent as soon as the drawer
 * starts to open and returns to the theme's colorPrimaryDark once the drawer is fully closed. The
 * statusBarTinted flag records which color is applied, so the window and options menu are touched
 * only on a change, not on every slide frame.
 */
package widget;

import android.graphics.Color;
import android.support.design.internal.NavigationMenuView;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.mayer.esale3.R;

import content.ThemeUtils;

public final class NavigationDrawerToggle extends ActionBarDrawerToggle {

	private AppCompatActivity activity;
	private DrawerLayout drawerLayout;
	private int primaryDarkColor;
	/**
	 * True while the transparent color is applied.
	 */
	private boolean statusBarTinted;

	public NavigationDrawerToggle(AppCompatActivity activity, DrawerLayout drawerLayout, Toolbar toolbar) {
		super(activity, drawerLayout, toolbar, R.string.accessibility_drawer_open,
			R.string.accessibility_drawer_close);
		this.activity = activity;
		this.drawerLayout = drawerLayout;
		this.primaryDarkColor = ThemeUtils.resolveColor(activity, R.attr.colorPrimaryDark, 0);
	}

	@Override
	public void onDrawerOpened(View drawerView) {
		super.onDrawerOpened(drawerView);
		// Lets focus move into the menu items. The cast assumes the NavigationView's focused child
		// is its menu list.
		if (drawerView.requestFocus() && drawerView instanceof NavigationView) {
			final NavigationMenuView menuView = (NavigationMenuView) ((NavigationView)
				drawerView).getFocusedChild();
			menuView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		}
	}

	@Override
	public void onDrawerSlide(View drawerView, float slideOffset) {
		super.onDrawerSlide(drawerView, slideOffset);
		// The status bar stays transparent while the drawer is visible
		if (slideOffset > 0) {
			// Switches only once per opening; later slide frames skip the window and menu work.
			if (statusBarTinted == false) {
				activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
				activity.supportInvalidateOptionsMenu();
				statusBarTinted = true;
			}
		}
		else if (statusBarTinted == true) {
			// Reached only at an offset of zero, meaning the drawer is fully closed.
			activity.getWindow().setStatusBarColor(primaryDarkColor);
			activity.supportInvalidateOptionsMenu();
			statusBarTinted = false;
		}
	}

	@Override
	public void syncState() {
		super.syncState();
		// A drawer restored in the open state produces no slide callbacks, so the tint is applied
		// here.
		if (drawerLayout.isDrawerOpen(Gravity.START) && !statusBarTinted) {
			activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
			activity.supportInvalidateOptionsMenu();
			statusBarTinted = true;
		}
	}
}
