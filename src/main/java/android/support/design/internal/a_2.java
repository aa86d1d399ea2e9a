package android.support.design.internal;

import android.content.Context;
import android.support.v7.view.menu.h_2;
import android.support.v7.view.menu.j_2;
import android.view.SubMenu;

/**
 * Menu whose addSubMenu wraps each new item in a c_2 sub-menu and attaches it to that item before
 * returning it.
 */
public class a_2 extends h_2 {

	public a_2(Context context) {
		super(context);
	}

	@Override
	public SubMenu addSubMenu(int group, int id, int categoryOrder, CharSequence title) {
		j_2 item = (j_2)a(group, id, categoryOrder, title);
		c_2 subMenu = new c_2(w(), this, item);
		item.w(subMenu);
		return subMenu;
	}

}
