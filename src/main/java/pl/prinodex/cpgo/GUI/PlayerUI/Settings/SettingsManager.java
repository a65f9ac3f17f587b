/*
 * Keeps one shared store of settings option lists and their current selections, and opens or
 * removes the player settings fragment. Callers fill each list with a set method; the matching get
 * method turns it into SettingsItem rows and marks a row selected when its text matches the stored
 * selection, ignoring case. The show methods put a settings type and an indicator type into a
 * Bundle. openSettingsFragment closes any open TV guide, puts a new PlayerSettingsFragment in the
 * container, remembers it and tells the PlayerSettingsListener which screen opened. hideSettings
 * removes that fragment and reports the close, while onItemSelected passes item clicks on to the
 * SettingsSelectionListener.
 */
package pl.prinodex.cpgo.GUI.PlayerUI.Settings;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import pl.prinodex.cpgo.GUI.PlayerUI.overlay.TvGuideManager;
import pl.prinodex.cpgo.R;

public class SettingsManager {

    private static SettingsManager instance;

    /**
     * Creates the single instance the first time it is asked for. The second null check inside the
     * lock stops two threads that both saw null from each building one. Because every list and
     * listener lives on this one object, data set once stays available to every later settings
     * fragment.
     */
    public static SettingsManager getInstance() {
        if (instance == null) {
            synchronized (SettingsManager.class) {
                if (instance == null) {
                    instance = new SettingsManager();
                }
            }
        }

        return instance;
    }

    /**
     * Bundle key holding TYPE_MAIN, TYPE_SUBCATEGORY or TYPE_ITEMS; openSettingsFragment reads it
     * back to choose which listener callback to fire.
     */
    public static final String KEY_SETTINGS_TYPE = "SETTINGS_TYPE_KEY";

    /**
     * Each type value minus one also indexes the player_settings_main_items string array:
     * TYPE_MAIN gives 0, TYPE_SUBCATEGORY gives 1 and TYPE_ITEMS gives 2, so that array needs at
     * least three entries for getOrderItems.
     */
    public static final int TYPE_MAIN = 1;
    public static final int TYPE_SUBCATEGORY = 2;
    public static final int TYPE_ITEMS = 3;

    /**
     * Bundle key for the indicator type; showSettings and showOrderSettings pass
     * INDICATOR_TYPE_DEFAULT under it.
     */
    public static final String KEY_INDICATOR_TYPE = "INDICATOR_TYPE_KEY";

    public static final int INDICATOR_TYPE_DEFAULT = 1;
    public static final int INDICATOR_TYPE_ALTERNATE = 2;

    public static final String KEY_ITEMS_ORDER = "ITEMS_ORDER_KEY";

    public static final String KEY_SHOW_SUB_ITEMS = "SHOW_SUBS_ITEMS";

    /**
     * Read only by getQualityItems and getAudioLanguageItems: NATURAL emits the list first to
     * last, and REVERSED emits it last to first.
     */
    public enum SortOrder {
        NATURAL,
        REVERSED
    }

    /**
     * The settings fragment last committed by openSettingsFragment, or null after hideSettings;
     * isSettingsVisible reports only whether this reference is set.
     */
    private Fragment fragment;

    private SettingsSelectionListener itemListener = null;

    private PlayerSettingsListener settingsListener = null;

    /**
     * The set methods store the caller's list reference as given, so a later change to that list
     * shows up in the next get call.
     */
    private List<String> qualities;
    private String selectedQuality;

    private SortOrder qualitySortOrder = SortOrder.NATURAL;

    private List<String> audioLanguages;
    private String selectedAudioLanguage;

    private SortOrder audioSortOrder = SortOrder.NATURAL;

    private List<String> categories;
    private String selectedCategory;

    private List<String> subCategories;
    private String selectedSubCategory;

    private List<String> orderItems;
    private String selectedOrderItem;

    private List<String> indicatorItems;
    private String selectedIndicatorItem;

    private SettingsManager() {
    }

    /**
     * Requires setCategories to have been called with a non-null list, because categories is used
     * here without a null check. Every row is labelled values[0]. For example, categories
     * ["Sport","News"] with selection "news" gives two rows, and only the second is selected.
     */
    public List<SettingsItem> getCategoryItems(Context context) {

        String[] values = context.getResources().getStringArray(R.array.player_settings_main_items);

        List<SettingsItem> items = new ArrayList<>(categories.size());

        for (int i = 0; i < categories.size(); i++) {

            boolean selected = categories.get(i).equalsIgnoreCase(selectedCategory);
            items.add(new SettingsItem(categories.get(i), "", selected, SettingsItem.ItemType.SUBCATEGORY, values[TYPE_MAIN - 1]));
        }

        return items;
    }

    /**
     * Same row building as getCategoryItems over indicatorItems, with label values[1];
     * setIndicatorItems must have supplied a non-null list first.
     */
    public List<SettingsItem> getIndicatorItems(Context context) {

        String[] values = context.getResources().getStringArray(R.array.player_settings_main_items);

        List<SettingsItem> items = new ArrayList<>(indicatorItems.size());

        for (int i = 0; i < indicatorItems.size(); i++) {

            boolean selected = indicatorItems.get(i).equalsIgnoreCase(selectedIndicatorItem);
            items.add(new SettingsItem(indicatorItems.get(i), "", selected, SettingsItem.ItemType.SUBCATEGORY, values[TYPE_SUBCATEGORY - 1]));
        }

        return items;
    }

    /**
     * Uses label values[1], the same label as indicator rows; subCategories must already be set.
     */
    public List<SettingsItem> getSubCategoryItems(Context context) {

        String[] values = context.getResources().getStringArray(R.array.player_settings_main_items);

        List<SettingsItem> items = new ArrayList<>(subCategories.size());

        for (int i = 0; i < subCategories.size(); i++) {

            boolean selected = subCategories.get(i).equalsIgnoreCase(selectedSubCategory);
            items.add(new SettingsItem(subCategories.get(i), "", selected, SettingsItem.ItemType.SUBCATEGORY, values[TYPE_SUBCATEGORY - 1]));
        }

        return items;
    }

    /**
     * Order rows are labelled values[2], so this is the call that needs a third entry in the
     * array.
     */
    public List<SettingsItem> getOrderItems(Context context) {

        String[] values = context.getResources().getStringArray(R.array.player_settings_main_items);

        List<SettingsItem> items = new ArrayList<>(orderItems.size());

        for (int i = 0; i < orderItems.size(); i++) {

            boolean selected = orderItems.get(i).equalsIgnoreCase(selectedOrderItem);
            items.add(new SettingsItem(orderItems.get(i), "", selected, SettingsItem.ItemType.SUBCATEGORY, values[TYPE_ITEMS - 1]));
        }

        return items;
    }

    /**
     * A null quality list yields an empty list instead of failing. For example,
     * ["480p","720p","1080p"] with REVERSED gives rows 1080p, 720p, 480p. If selectedQuality is
     * null, equalsIgnoreCase returns false for every row and nothing is marked.
     */
    public List<SettingsItem> getQualityItems(Context context) {

        String categoryName = context.getResources().getString(R.string.player_settings_quality);

        List<SettingsItem> items = new ArrayList<>(qualities != null ? qualities.size() : 0);

        if (qualities != null) {

            // Switching on a null enum throws, so setQualities must always be given a non-null
            // sortOrder.
            switch (qualitySortOrder) {
                case NATURAL:

                    for (int i = 0; i < qualities.size(); i++) {

                        boolean selected = qualities.get(i).equalsIgnoreCase(selectedQuality);
                        items.add(new SettingsItem(qualities.get(i), "", selected, SettingsItem.ItemType.SUBCATEGORY, categoryName));
                    }
                    break;
                case REVERSED:

                    for (int i = qualities.size() - 1; i >= 0; i--) {

                        boolean selected = qualities.get(i).equalsIgnoreCase(selectedQuality);
                        items.add(new SettingsItem(qualities.get(i), "", selected, SettingsItem.ItemType.SUBCATEGORY, categoryName));
                    }
                    break;
            }

        }

        return items;
    }

    /**
     * Works the same way as getQualityItems for audio languages: a null list yields an empty
     * result, the order comes from audioSortOrder, and that order must be non-null.
     */
    public List<SettingsItem> getAudioLanguageItems(Context context) {

        String categoryName = context.getResources().getString(R.string.player_settings_audio_lang);

        List<SettingsItem> items = new ArrayList<>(audioLanguages != null ? audioLanguages.size() : 0);

        if (audioLanguages != null) {

            switch (audioSortOrder) {
                case NATURAL:

                    for (int i = 0; i < audioLanguages.size(); i++) {

                        boolean selected = audioLanguages.get(i).equalsIgnoreCase(selectedAudioLanguage);
                        items.add(new SettingsItem(audioLanguages.get(i), "", selected, SettingsItem.ItemType.SUBCATEGORY, categoryName));
                    }
                    break;
                case REVERSED:

                    for (int i = audioLanguages.size() - 1; i >= 0; i--) {

                        boolean selected = audioLanguages.get(i).equalsIgnoreCase(selectedAudioLanguage);
                        items.add(new SettingsItem(audioLanguages.get(i), "", selected, SettingsItem.ItemType.SUBCATEGORY, categoryName));
                    }
                    break;

            }


        }

        return items;
    }

    public boolean isSettingsVisible() {
        return fragment != null;
    }

    /**
     * Opens the TYPE_SUBCATEGORY screen with the default indicator, so the listener receives
     * onIndicatorSettingsOpened.
     */
    public void showSettings(FragmentActivity fragmentManager, int containerId) {
        showIndicatorSettings(fragmentManager, containerId, INDICATOR_TYPE_DEFAULT);
    }

    /**
     * The activity is used for its support fragment manager, and containerId is the view whose
     * content is replaced.
     */
    public void showIndicatorSettings(FragmentActivity fragmentManager, int containerId, int indicatorType) {
        Bundle args = new Bundle();
        args.putInt(KEY_SETTINGS_TYPE, TYPE_SUBCATEGORY);
        args.putInt(KEY_INDICATOR_TYPE, indicatorType);

        openSettingsFragment(fragmentManager, containerId, args);
    }

    public void showOrderSettings(FragmentActivity fragmentManager, int containerId) {
        showOrderSettingsWithIndicator(fragmentManager, containerId, INDICATOR_TYPE_DEFAULT);
    }

    public void showOrderSettingsWithIndicator(FragmentActivity fragmentManager, int containerId, int indicatorType) {
        Bundle args = new Bundle();
        args.putInt(KEY_SETTINGS_TYPE, TYPE_ITEMS);
        args.putInt(KEY_INDICATOR_TYPE, indicatorType);

        openSettingsFragment(fragmentManager, containerId, args);
    }

    /**
     * Does nothing when no fragment is tracked or the activity is null. In that case the reference
     * and the listener are left untouched.
     */
    public void hideSettings(FragmentActivity fragmentManager) {

        if (fragment != null && fragmentManager != null) {
            FragmentTransaction transaction = fragmentManager.getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.fade_out, R.anim.fade_in, R.anim.fade_out, R.anim.fade_in);
            transaction.remove(fragment);
            transaction.commit();
            // Cleared before the callback runs, so a listener that checks isSettingsVisible
            // already sees false.
            fragment = null;

            if (settingsListener != null) {
                settingsListener.onSettingsClosed();
            }
        }
    }

    /**
     * Calling this while settings are open puts the new fragment in the container and overwrites
     * the tracked reference, so at most one settings fragment is tracked at a time.
     */
    private void openSettingsFragment(FragmentActivity fragmentManager, int containerId, Bundle args) {

        // close the tv guide if it is open
        if (TvGuideManager.getInstance().isOpen()) {
            TvGuideManager.getInstance().closeAll(fragmentManager);
        }

        Fragment settingsFragment = new PlayerSettingsFragment();
        settingsFragment.setArguments(args);
        FragmentTransaction transaction = fragmentManager.getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fade_out, R.anim.fade_in, R.anim.fade_out, R.anim.fade_in);
        transaction.replace(containerId, settingsFragment);
        transaction.commit();

        // Set before the callbacks so the listener already sees isSettingsVisible as true.
        fragment = settingsFragment;

        if (settingsListener != null) {
            // The three checks compare one value against distinct constants, so at most one
            // callback fires; any other type fires none.
            if (args.getInt(KEY_SETTINGS_TYPE) == TYPE_MAIN) {
                settingsListener.onMainSettingsOpened();
            }
            if (args.getInt(KEY_SETTINGS_TYPE) == TYPE_SUBCATEGORY) {
                settingsListener.onIndicatorSettingsOpened();
            }
            if (args.getInt(KEY_SETTINGS_TYPE) == TYPE_ITEMS) {
                settingsListener.onOrderSettingsOpened();
            }
        }
    }

    /**
     * Each listener has one slot: a new call replaces the previous listener, and null detaches it.
     */
    public void setItemSelectionListener(SettingsSelectionListener listener) {
        itemListener = listener;
    }

    public void setSettingsListener(PlayerSettingsListener listener) {
        settingsListener = listener;
    }

    /**
     * Clicks are silently dropped when no selection listener is set.
     */
    public void onItemSelected(SettingsItem item) {
        if (itemListener != null) {
            itemListener.onItemClick(item);
        }
    }

    public void setQualities(List<String> items, String selectedItem, SortOrder sortOrder) {
        qualities = items;
        selectedQuality = selectedItem;
        qualitySortOrder = sortOrder;
    }

    public void setAudioLanguages(List<String> items, String selectedItem, SortOrder sortOrder) {
        audioLanguages = items;
        selectedAudioLanguage = selectedItem;
        audioSortOrder = sortOrder;
    }

    public void setCategories(List<String> items, String selectedItem) {
        categories = items;
        selectedCategory = selectedItem;
    }

    public void setIndicatorItems(List<String> items, String selectedItem) {
        indicatorItems = items;
        selectedIndicatorItem = selectedItem;
    }

    public void setSubCategories(List<String> items, String selectedItem) {
        subCategories = items;
        selectedSubCategory = selectedItem;
    }

    public void setOrderItems(List<String> items, String selectedItem) {
        orderItems = items;
        selectedOrderItem = selectedItem;
    }
}
