package fragments;

import android.os.Parcelable;

import data.BonusPlan;
import data.BonusProduct;
import data.ScheduleItem;

import java.util.ArrayList;

/**
 * Lists the freebies of the promotion (ScheduleItem) or threshold (BonusPlan) in the
 * "esale:OBJECT" argument.
 */
public final class FreebiesFragment extends PromotionEffectsFragment {

    public FreebiesFragment() {
    }

    @Override
    protected ArrayList<BonusProduct> getEffects(Parcelable object) {
        // Anything other than a ScheduleItem is treated as a BonusPlan, so any other type fails
        // the cast.
        return object instanceof ScheduleItem ? ((ScheduleItem) object).getAliases()
                : ((BonusPlan) object).getSecondaryItems();
    }
}
