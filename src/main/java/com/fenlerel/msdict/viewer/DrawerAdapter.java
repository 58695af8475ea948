/*
 * Builds and draws the rows of a navigation drawer list, where each row is a menu item or a
 * separator, and a menu item's numeric id also picks its icon. rebuildItems replaces the list in a
 * fixed order: an optional upgrade entry, then home, dictionary, optional contents, favorites and
 * recent, a separator, word of the day, invite and settings, another separator, and finally help
 * and about. It then tells the list view to refresh. The upgrade caption is stored in a field when
 * the list is built and read back in getView for id 104. getView styles each row from
 * selectedPosition, the notification settings and theme resources.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.viewer.theme.ThemeResources;
import com.fenlerel.msdict.viewer.usage.DictionaryStore;

import java.util.ArrayList;
import java.util.List;

public class DrawerAdapter extends BaseAdapter {
    private List<DrawerItem> items;
    private Context context;
    /**
     * Index of the highlighted row, defaulting to 0. Only getView compares it, so a caller that
     * changes it must also redraw the list.
     */
    private int selectedPosition;
    /**
     * Assigned only when the upgrade row is added; otherwise it keeps whatever an earlier build
     * left.
     */
    private String upgradeTitle;

    /**
     * Fills the menu at once; the empty list handed to the other constructor is replaced inside
     * rebuildItems.
     */
    public DrawerAdapter(Context context) {
        this(context, new ArrayList<DrawerItem>());
        rebuildItems();
    }


    /**
     * Keeps the given list as it is and adds no menu entries.
     */
    public DrawerAdapter(Context context, List<DrawerItem> items) {
        this.items = items;
        this.context = context;
    }

    private void addDictionaryEntry(DictionaryStore ds) {
        String dictionaryTitle = ds.getTitle();
        // Uses the generic dictionary label when the store has no title.
        if(dictionaryTitle == null) {
            dictionaryTitle = getLabel(R.string.drawer_dictionary);
        }

        items.add(new DrawerMenuItem(dictionaryTitle, 0, 101));
    }

    /**
     * The first argument receives MSDictApp.isLicensed from rebuildItems. The row is added in
     * three cases: the user is neither licensed nor subscribed; the WordNet edition lacks a valid
     * billing license; or the second dictionary is wholesale while the user is neither premium nor
     * subscribed.
     */
    private void addUpgradeItem(boolean inAppBillingSupported, boolean hasSubscription, DictionaryStore ds) {
        boolean hasWholesaleDictionary = false;
        // Only the second dictionary's wholesale flag is read; with one dictionary or none, the
        // check is skipped.
        if (ds.getDictionaries().length > 1) {
            DictionaryInfo dictionaryInfo = ds.getDictionaries()[1];
            boolean wholesale = dictionaryInfo.isWholesale();
            if (wholesale && !MSDictApp.isPremium(context) && !MSDictApp.isSubscribed(context)) {
                hasWholesaleDictionary = true;
            }
        }

        if ((!inAppBillingSupported && !hasSubscription) || (MSDictApp.isWordNet(context) && !com.fenlerel.billing.BillingHelper.hasValidLicense(context)) || hasWholesaleDictionary) {
            // Later checks overwrite earlier ones, so the last matching edition wins. For example,
            // a freemium store in the thesaurus edition ends up with the thesaurus label.
            upgradeTitle = getLabel(R.string.drawer_get_full);

            if (ds.isFreemium()) {
                upgradeTitle = getLabel(R.string.drawer_go_premium);
            }

            if (MSDictApp.isFreemiumEdition(context)) {
                upgradeTitle = getLabel(R.string.menu_premium_upgrade);
            }

            if (MSDictApp.isWordNet(context)) {
                upgradeTitle = getLabel(R.string.drawer_go_premium);
            }

            if (MSDictApp.isThesaurusEdition(context)) {
                upgradeTitle = getLabel(R.string.menu_get_thesaurus_ah);
            }

            items.add(new DrawerMenuItem(upgradeTitle, 0, 104));
        }
    }

    /**
     * True only for the top row, and only while notifications are enabled and one is pending.
     */
    private boolean shouldShowBadge(int position, View view) {
        return position == 0 &&
                Notificator.isEnabled(view.getContext()) &&
                ThemeUtils.isNotificationPending(view.getContext());
    }

    private void addContentsItem(DictionaryStore ds) {
        if (ds.hasContents()) {
            items.add(new DrawerMenuItem(getLabel(R.string.drawer_contents), 0, 102));
        }
    }

    private void addAboutItem() {
        items.add(new DrawerMenuItem(getLabel(R.string.drawer_about), 0, 503));
    }

    private void addFavoritesItem() {
        items.add(new DrawerMenuItem(getLabel(R.string.drawer_favorites), 0, 202));
    }

    private void addHelpItem() {
        items.add(new DrawerMenuItem(getLabel(R.string.drawer_help), 0, 502));
    }

    private void addHomeItem() {
        items.add(new DrawerMenuItem(getLabel(R.string.drawer_home), 0, 100));
    }

    private void addInviteItem() {
        items.add(new DrawerMenuItem(getLabel(R.string.invite_friends), 0, 402));
    }

    private void addRecentItem() {
        items.add(new DrawerMenuItem(getLabel(R.string.drawer_recent), 0, 201));
    }

    private void addSeparator() {
        items.add(new DrawerSeparatorItem("", 0));
    }

    private void addWordOfDayItem() {
        items.add(new DrawerMenuItem(getLabel(R.string.drawer_word_day), 0, 301));
    }

    private void addSettingsItem() {
        items.add(new DrawerMenuItem(getLabel(R.string.drawer_settings), 0, 501));
    }

    public void rebuildItems() {
        DictionaryStore ds = DictionaryStore.getInstance(context);
        boolean isLicensed = MSDictApp.isLicensed(context);
        boolean isSubscribed = MSDictApp.isSubscribed(context);

        // Starts from a fresh list, so repeated rebuilds never duplicate rows.
        items = new ArrayList<DrawerItem>();

        // Added first, so when it is present the upgrade row is position 0 and gets the top-row
        // styling in getView; otherwise the home row does.
        addUpgradeItem(isLicensed, isSubscribed, ds);
        addHomeItem();
        addDictionaryEntry(ds);
        addContentsItem(ds);
        addFavoritesItem();
        addRecentItem();

        addSeparator();
        addWordOfDayItem();

        addInviteItem();
        addSettingsItem();

        addSeparator();
        addHelpItem();
        addAboutItem();

        notifyDataSetChanged();
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public String getLabel(int labelId) {
        return context.getString(labelId);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the menu codes, such as 100 for home or 104 for upgrade, and ListView hands
        // this id to item click listeners.
        return ((DrawerItem) getItem(position)).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = LayoutInflater.from(context);

        DrawerItem item = (DrawerItem) getItem(position);

        int layoutId = R.layout.drawer_list_item;
        String caption = item.getTitle();

        switch (item.getType()) {
            case TYPE_HEADER:
                layoutId = R.layout.drawer_list_separator;
                break;
            case TYPE_ITEM:
                layoutId = R.layout.drawer_list_item;

                // The upgrade row shows upgradeTitle from the latest build.
                if (item.getId() == 104) {
                    caption = upgradeTitle;
                }
                break;
        }

        View view = inflater.inflate(layoutId, parent, false);

        // Separator rows are made non-interactive, so they cannot be focused, selected or clicked.
        if (item.getType().equals(DrawerItem.Type.TYPE_HEADER)) {
            view.setEnabled(false);
            view.setFocusable(false);
            view.setClickable(false);
        } else {
            TextView listViewItem = view.findViewById(R.id.drawer_title);

            TextView updLabel = view.findViewById(R.id.textGoPremiumOff);

            ImageView icon = view.findViewById(R.id.drawer_icon);


            if (listViewItem != null) {
                listViewItem.setText(caption);

                // The top row is bold whatever its color handling.
                if (position == 0) {
                    listViewItem.setTypeface(null, Typeface.BOLD);
                }

                // The first row keeps its own colors while notifications are on and no badge is due
                if (position == 0
                        && Notificator.isEnabled(view.getContext())
                        && !shouldShowBadge(position, view)) {
                } else {
                    // Every other row, and the top row while a badge is due or notifications are
                    // off, takes the selected or the normal theme color, and the icon's selected
                    // state follows.
                    if (position == getSelectedPosition()) {
                        // This cast and the ones below need the adapter to be created with an
                        // Activity as its context.
                        listViewItem.setTextColor(ThemeResources.getSelectedTextColor((Activity) context));
                        if (icon != null) {
                            icon.setSelected(true);
                        }
                    } else {
                        listViewItem.setTextColor(ThemeResources.getTextColor((Activity) context));
                        if (icon != null) {
                            icon.setSelected(false);
                        }
                    }
                }
            }

            if (icon != null) {
                // The row id picks the icon through the theme, so each menu code has its own
                // drawer icon.
                icon.setImageDrawable(ThemeResources.getDrawerIcon((Activity) context, item.getId()));
            }
        }

        return view;
    }
}
