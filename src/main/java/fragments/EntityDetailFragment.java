/*
 * Shows a ScheduleItem passed as a Parcelable in the fragment arguments as a title header and two
 * cards: one with its id and promotion type, one with its start and end dates in the configured
 * locale. Without that argument, entity stays null and neither header nor cards appear.
 */
package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mayer.esale3.R;
import content.PreferencesStore;
import data.ScheduleItem;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Locale;

public final class EntityDetailFragment extends CardFragment {
    /**
     * Set only in onCreate; every builder runs after the null checks in createSections and
     * createHeaderView.
     */
    private ScheduleItem entity;
    private Locale locale;

    public EntityDetailFragment() {
    }

    /**
     * Only types 0 and 1 are known. Any other value throws while the first card is being built, so
     * the view cannot be created.
     */
    private String getPromotionTypeName(int promotionType) {
        switch (promotionType) {
            case 0:
                return getString(R.string.promotion_type_constant);
            case 1:
                return getString(R.string.promotion_type_flexible);
            default:
                throw new IllegalArgumentException("Unknown promotion type: " + promotionType);
        }
    }

    /**
     * Rows here carry id 0 and no icons, so taps need no handling; long presses still open the
     * copy menu from CardFragment.
     */
    @Override
    public void onCardItemClick(View view, CardItem cardItem, boolean mainIcon) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extra = getArguments();
        if (extra != null && extra.containsKey("esale:OBJECT")) {
            entity = extra.getParcelable("esale:OBJECT");
            PreferencesStore config = new PreferencesStore(getContext());
            locale = config.getLocale();
        }
    }

    protected CardSection createSection(int type) {
        final CardSection section = new CardSection(clickListener);

        switch (type) {
            case 1: {
                section.addTextItem(getString(R.string.details_id), entity.id);
                section.addTextItem(getString(R.string.details_type), getPromotionTypeName(entity.type));
                break;
            }
            case 2: {
                DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG, locale);

                // Either date may be null, which leaves that row's text empty.
                section.addTextItem(getString(R.string.date_start), entity.startDate != null
                        ? dateFormat.format(entity.startDate) : null);
                section.addTextItem(getString(R.string.date_end), entity.endDate != null
                        ? dateFormat.format(entity.endDate) : null);
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown card type: " + type);
        }

        return section;
    }

    @Override
    public ArrayList<CardSection> createSections() {
        if (entity == null)
            return null;

        // Both cards always get two rows, so neither is skipped as empty.
        final ArrayList<CardSection> typeList = new ArrayList<>(2);
        typeList.add(createSection(1));
        typeList.add(createSection(2));
        return typeList;
    }

    @Override
    public View createHeaderView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (entity == null)
            return null;

        final View headerView = inflater.inflate(R.layout.header_entity, container, false);

        TextView textView1 = headerView.findViewById(R.id.text1);
        textView1.setText(entity.title);

        return headerView;
    }
}
