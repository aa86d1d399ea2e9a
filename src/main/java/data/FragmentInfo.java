package data;

import android.os.Bundle;

/**
 * Description of one page of a TabPagerAdapter: the fragment class with its arguments and the
 * resources of the tab.
 */
public final class FragmentInfo {

    /**
     * Every field is final and assigned as given. The arguments Bundle is kept as the same object
     * the caller passed.
     */
    public final Class<? extends android.support.v4.app.Fragment> fragmentClass;
    public final int iconRes;
    public final int titleRes;
    public final int menuRes;
    public final Bundle arguments;

    public FragmentInfo(Class<? extends android.support.v4.app.Fragment> fragmentClass, int iconRes, int titleRes, int menuRes, Bundle arguments) {
        this.fragmentClass = fragmentClass;
        this.iconRes = iconRes;
        this.titleRes = titleRes;
        this.menuRes = menuRes;
        this.arguments = arguments;
    }
}
