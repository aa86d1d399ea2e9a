package data;

import android.os.Bundle;

/**
 * Description of one page of a TabPagerAdapter: the fragment class with its arguments and the
 * resources of the tab.
 */
public final class FragmentInfo {

    public final Class<? extends android.support.v4.app.Fragment> fragmentClass;
    public final int titleRes;
    public final int iconRes;
    public final int menuRes;
    public final Bundle arguments;

    /**
     * Keeps the given references. The Bundle is not copied, so later changes to it show here.
     */
    public FragmentInfo(Class<? extends android.support.v4.app.Fragment> fragmentClass, int titleRes, int iconRes, int menuRes, Bundle arguments) {
        this.fragmentClass = fragmentClass;
        this.titleRes = titleRes;
        this.iconRes = iconRes;
        this.menuRes = menuRes;
        this.arguments = arguments;
    }
}
