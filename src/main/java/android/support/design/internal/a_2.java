package android.support.design.internal;

import android.content.Context;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuItemImpl;
import android.view.SubMenu;

/**
 * Menu whose addSubMenu wraps each new item in a NavigationSubMenu and attaches it to that item before
 * returning it.
 */
public class a_2 extends NavigationMenu {

	public a_2(Context context) {
		super(context);
	}

	@Override
	public SubMenu addSubMenu(int group, int id, int categoryOrder, CharSequence title) {
		MenuItemImpl item = (MenuItemImpl)addInternal(group, id, categoryOrder, title);
		NavigationSubMenu subMenu = new NavigationSubMenu(getContext(), this, item);
		item.setSubMenu(subMenu);
		return subMenu;
	}

}
