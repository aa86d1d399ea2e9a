/*
 * Builds a detail screen as a vertical stack of cards. onCreateView inflates the root layout, adds
 * the optional header from createHeaderView, then asks the subclass for CardSection objects and
 * inflates each non-empty one into the card container. Each section holds CardItem rows that keep
 * their data and, once inflated, their views; onDestroyView drops those views so the sections can
 * be inflated again. Every row shares one CardClickListener, which forwards taps to
 * onCardItemClick and turns a long press into a one-entry ListDialog whose choice copies the row's
 * second text to the clipboard. onCreate must run before any subclass reads dataSource or
 * clickListener.
 */
package fragments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.adapter.FilterableArrayAdapter;
import app.dialog.DialogListener;
import app.dialog.ListDialog;
import com.mayer.esale3.R;
import data.AppDatabase;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Klasa podstawowa dla ekranow prezentujacych szczegoly danego obiektu, przekazanego poprzez
 * obiekt {@link android.os.Bundle}.
 */
public abstract class CardFragment extends Fragment implements DialogListener {
    /**
     * Shared by every row of every section. The fragment is held through a WeakReference so views
     * that keep this listener do not keep the fragment alive, and events that arrive after it has
     * been collected are ignored.
     */
    protected static final class CardClickListener implements View.OnClickListener, View.OnLongClickListener {
        private WeakReference<CardFragment> fragmentRef;

        public CardClickListener(CardFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onClick(View view) {
            CardFragment fragment = fragmentRef.get();
            if (fragment == null)
                return;

            // Both the row view and the icon2 view carry their CardItem as tag, set in
            // CardItem.createView, so either resolves here. The last argument is true only when
            // the tapped view is the icon2 image.
            CardItem item = (CardItem)view.getTag();
            fragment.onCardItemClick(view, item, view.getId() == R.id.icon2);
        }

        @Override
        public boolean onLongClick(View view) {
            CardFragment fragment = fragmentRef.get();
            if (fragment == null)
                return false;

            // A long press opens the copy menu: the row's first text becomes the dialog title and
            // its second text travels in the arguments under "clipboard-text", where onItemClick2
            // reads it back. Returning true consumes the long press, so no click follows it.
            CardItem item = (CardItem)view.getTag();

            Bundle extra = new Bundle(1);
            extra.putString("clipboard-text", item.getText2());

            ListDialog dialog = new ListDialog();
            dialog.setTitleText(item.getText1());
            dialog.setArguments(extra);
            // This tag is the key that onItemClick2 and onDialogCreated switch on; all three must match.
            dialog.show(fragment.getChildFragmentManager(), "dialog:card-menu");
            return true;
        }
    }

    /**
     * Ordered rows for one card plus an optional title. Rows are collected until createView
     * inflates them, and each added row is given the section's click listener.
     */
    protected static final class CardSection {
        private ArrayList<CardItem> items;
        private View cardView;
        private TextView titleView;
        private String title;
        private CardClickListener clickListener;

        public CardSection(CardClickListener clickListener) {
            this.clickListener = clickListener;
            items = new ArrayList<>(6);
        }

        /**
         * Dodaje dane do listy.
         */
        public void addItem(int id, int group, String text1, String text2) {
            addItemWithIcons(id, group, text1, text2, 0, 0);
        }

        /**
         * Dodaje dane (z dodatkowymi obrazkami) do listy.
         */
        public void addItemWithIcons(int id, int group, String text1, String text2,
                int icon1, int icon2) {
            CardItem item = new CardItem(id, group, text1, text2, icon1, icon2);
            item.setClickListener(clickListener);
            items.add(item);
        }

        /**
         * Plain rows use id 0 and group 0, so each is split from its neighbours by a separator and
         * its clicks carry no distinguishing id.
         */
        public void addTextItem(String text1, String text2) {
            addItemWithIcons(0, 0, text1, text2, 0, 0);
        }

        public boolean hasItems() {
            return items != null && !items.isEmpty();
        }

        /**
         * Inflates the card: the title header first when a title is set, then the rows in list
         * order. A separator goes in when the group changes or the current group is 0; it is the
         * short variant only when both neighbouring rows have icon1. Within a run of one non-zero
         * group, iconSpace turns true once any row has an icon and stays true. Example: the GPS
         * card has a group-1 row with an icon, then a group-1 row without one; the first sets
         * iconSpace, the second keeps it, so both texts line up with no separator between them.
         */
        protected View createView(LayoutInflater inflater, ViewGroup container) {
            cardView = inflater.inflate(R.layout.view_card, container, false);
            final ViewGroup cardContent = cardView.findViewById(R.id.card_content);
            // Clears any children the card layout brings with it, so only this section's header
            // and rows end up inside.
            if (cardContent.getChildCount() > 0)
                cardContent.removeAllViews();

            if (title != null) {
                View cardHeader = inflater.inflate(R.layout.view_card_header, cardContent, false);
                titleView = cardHeader.findViewById(R.id.card_label);
                titleView.setText(title);
                cardContent.addView(cardHeader);
            }

            // iconSpace is reset at every separator and only grows within a run, so it never
            // carries from one group into the next.
            boolean iconSpace = false;
            CardItem previous = null;

            for (CardItem item : items) {
                final int group = item.getGroup();

                if (previous != null) {
                    if (previous.getGroup() != group || group == 0) {
                        int separatorId;

                        if (!previous.hasIcon() || !item.hasIcon())
                            separatorId = R.layout.view_card_separator;
                        else
                            separatorId = R.layout.view_card_separator_short;

                        inflater.inflate(separatorId, cardContent, true);
                        iconSpace = false;
                    } else
                        iconSpace |= item.hasIcon();
                } else if (group != 0 && item.hasIcon())
                    iconSpace = true;

                // The order of addItem calls is the on-screen order of the rows.
                View itemView = item.createView(inflater, cardContent, iconSpace);
                cardContent.addView(itemView);
                previous = item;
            }

            return cardView;
        }

        /**
         * Drops every view reference, including each row's, so the section can be inflated again
         * in a later onCreateView; the row data and the title are kept.
         */
        protected void releaseViews() {
            if (items != null) {
                for (CardItem item : items)
                    item.releaseViews();
            }

            titleView = null;
            cardView = null;
        }

        /**
         * Before inflation only the stored title changes; after it, the header text is updated
         * too. A section that had no title when inflated has no header, so a title set later does
         * not appear until the next inflation.
         */
        public void setTitle(String title) {
            this.title = title;
            if (cardView != null && titleView != null)
                titleView.setText(title);
        }
    }

    /**
     * One row: an id reported back through onCardItemClick, a group that controls separators, two
     * texts, and two drawable resource ids where 0 means no icon.
     */
    protected static final class CardItem {
        private ImageView icon1View;
        private ImageView icon2View;
        private TextView text1View;
        private TextView text2View;
        private View itemView;

        private int id;
        private int group;
        private String text1;
        private String text2;
        private int icon1;
        private int icon2;
        private CardClickListener clickListener;

        public CardItem(int id, int group, String text1, String text2, int icon1, int icon2) {
            this.id = id;
            this.group = group;
            this.text1 = text1;
            this.text2 = text2;
            this.icon1 = icon1;
            this.icon2 = icon2;
        }

        public int getGroup() {
            return group;
        }

        public int getId() {
            return id;
        }

        public String getText2() {
            return text2;
        }

        public String getText1() {
            return text1;
        }

        /**
         * Only icon1 counts, so a row with just icon2 is treated as iconless for separators and
         * icon space.
         */
        public boolean hasIcon() {
            return icon1 != 0;
        }

        /**
         * icon1 is shown either with its image or, when iconSpace is set, as an empty placeholder
         * that keeps the text aligned with rows that have icons. icon2 appears only with an image;
         * it is tagged with the item and gets its own click listener, but no long-click listener.
         */
        protected View createView(LayoutInflater inflater, ViewGroup container, boolean iconSpace) {
            itemView = inflater.inflate(R.layout.view_card_item, container, false);
            itemView.setTag(this);
            if (clickListener != null) {
                itemView.setOnClickListener(clickListener);
                itemView.setOnLongClickListener(clickListener);
            }
            text1View = itemView.findViewById(R.id.text1);
            text2View = itemView.findViewById(R.id.text2);
            icon1View = itemView.findViewById(R.id.icon1);
            icon2View = itemView.findViewById(R.id.icon2);

            text1View.setText(text1);
            text2View.setText(text2);

            if (icon1 != 0 || iconSpace) {
                icon1View.setVisibility(View.VISIBLE);
                if (icon1 != 0)
                    icon1View.setImageResource(icon1);
            }

            if (icon2 != 0) {
                icon2View.setImageResource(icon2);
                icon2View.setVisibility(View.VISIBLE);
                icon2View.setTag(this);
                if (clickListener != null)
                    icon2View.setOnClickListener(clickListener);
            }

            return itemView;
        }

        /**
         * Listeners and tags are removed before the views are dropped, so views that outlive this
         * call keep no reference to the item or the listener.
         */
        protected void releaseViews() {
            text1View = null;
            text2View = null;
            icon1View = null;
            if (icon2View != null) {
                icon2View.setOnClickListener(null);
                icon2View.setTag(null);
                icon2View = null;
            }
            if (itemView != null) {
                itemView.setOnClickListener(null);
                itemView.setOnLongClickListener(null);
                itemView.setTag(null);
                itemView = null;
            }
        }

        /**
         * Rebinds views that are already inflated, so the listener can be set either before or
         * after createView.
         */
        public void setClickListener(CardClickListener clickListener) {
            this.clickListener = clickListener;
            if (itemView != null) {
                itemView.setOnClickListener(clickListener);
                itemView.setOnLongClickListener(clickListener);
            }
            if (icon2View != null)
                icon2View.setOnClickListener(clickListener);
        }
    }

    protected View rootView;
    protected LinearLayout cardContainer;
    /**
     * Kept after onCreateView so onDestroyView can release their views; createSections builds a
     * fresh list on every onCreateView.
     */
    protected ArrayList<CardSection> sections;
    protected AppDatabase dataSource;
    protected CardClickListener clickListener;

    public CardFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The database is opened here so that subclasses, whose onCreate calls super first, can
        // query dataSource right afterwards.
        dataSource = AppDatabase.getInstance();
        dataSource.openDefault(getContext());
        clickListener = new CardClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_details, container, false);
        cardContainer = rootView.findViewById(R.id.card_container);
        // A saved state means the screen is being restored, so the card layout animation is
        // switched off rather than played again.
        boolean useAnimation = savedInstanceState == null;
        if (!useAnimation)
            cardContainer.setLayoutAnimation(null);

        View headerView = createHeaderView(inflater, cardContainer, savedInstanceState);
        if (headerView != null)
            cardContainer.addView(headerView);

        sections = createSections();

        if (sections != null) {
            boolean firstSection = true;
            for (CardSection section : sections) {
                // Sections a subclass leaves empty, for example when their data is missing,
                // produce no card.
                if (!section.hasItems())
                    continue;

                View sectionView = section.createView(inflater, cardContainer);
                if (sectionView != null) {
                    if (firstSection) {
                        // pierwsza karta otrzymuje gorny margines rowny dolnemu
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)sectionView.getLayoutParams();
                        params.topMargin = params.bottomMargin;
                        firstSection = false;
                    }
                    cardContainer.addView(sectionView);
                }
            }
        }

        return rootView;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Sections hold view references until released; releasing them here lets the old views go
        // and lets the next onCreateView start clean.
        if (sections != null) {
            for (CardSection section : sections)
                section.releaseViews();
        }
        cardContainer = null;
    }

    @Override
    public void onItemClick2(DialogFragment dialog, AdapterView<?> list, View itemView,
            int position, long id) {
        String dialogTag = dialog.getTag();
        switch (dialogTag) {
            case "dialog:card-menu":
                // The dialog is closed first, and position 0 is the single copy entry added in
                // onDialogCreated.
                dialog.dismiss();
                if (position == 0) {
                    // The text stored by the long-click handler is placed on the clipboard as
                    // plain text with no label.
                    String clipboardText = dialog.getArguments().getString("clipboard-text");
                    ClipboardManager clipboardManager = (ClipboardManager)getContext().
                            getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clipboardData = ClipData.newPlainText(null, clipboardText);
                    clipboardManager.setPrimaryClip(clipboardData);
                }
                break;
        }
    }

    @Override
    public void onDialogCreated(DialogFragment dialog) {
        String dialogTag = dialog.getTag();
        switch (dialogTag) {
            case "dialog:card-menu":
                // The single entry is the clipboard action, whose index 0 is what onItemClick2
                // checks. The dialog can be cancelled by a tap outside it and reports choices back
                // to this fragment.
                ArrayList<String> menuItems = new ArrayList<>(1);
                menuItems.add(getString(R.string.menu_clipboard));

                FilterableArrayAdapter<?> arrayAdapter = new FilterableArrayAdapter<>(
                        R.layout.listitem_single, menuItems);
                ((ListDialog)dialog).setCancelOnTouchOutside(true);
                ((ListDialog)dialog).setListener(this);
                ((ListDialog)dialog).setAdapter(arrayAdapter);
                break;
        }
    }

    /**
     * The card menu uses no buttons, so there is nothing to handle here.
     */
    @Override
    public void onButtonClick(DialogFragment dialog, int which) {
    }

    /**
     * Subclass hooks: onCardItemClick receives every tap routed by CardClickListener,
     * createSections may return null to show no cards, and createHeaderView may return null to
     * show no header.
     */
    public abstract void onCardItemClick(View view, CardItem cardItem, boolean mainIcon);
    public abstract ArrayList<CardSection> createSections();
    public abstract View createHeaderView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState);
}
