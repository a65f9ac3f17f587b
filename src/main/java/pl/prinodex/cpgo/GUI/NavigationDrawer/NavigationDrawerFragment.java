package pl.prinodex.cpgo.GUI.NavigationDrawer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.prinodex.cpgo.GUI.Contracts.CategoryIds;
import pl.prinodex.cpgo.Media.SubCategory;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Session.Management.ConfigurationCache;
import pl.prinodex.cpgo.Session.Management.NavigationApi;

/**
 * The main screen's drawer: a list of sections, two of them with entries of their own, each
 * leading to a main-screen page.
 * <p>
 * Sections and their pages (the numbering FragmentNavigator uses to select a section when going
 * back): 1 home (page 0), 2 categories (one entry per category under the root category, page
 * {@link CategoryIds#getPageId(int)}), 3 TV channels (4), 4 "my" pages with the entries
 * favourites (1001), recently viewed (1000), downloaded (1002), my packets (6) and on the go (7),
 * 5 packets (8), 6 TV guide (9), 7 settings (1).
 * <p>
 * Choosing a section or an entry in the list selects it, closes the drawer and reports the page to
 * the host activity through {@link DrawerListener}; {@link #selectItem} and {@link #selectSection}
 * only mark the current section.
 */
public class NavigationDrawerFragment extends Fragment {

    public static final int SECTION_HOME = 1;
    public static final int SECTION_CATEGORIES = 2;
    public static final int SECTION_CHANNELS = 3;
    public static final int SECTION_MY = 4;
    public static final int SECTION_PACKETS = 5;
    public static final int SECTION_TV_GUIDE = 6;
    public static final int SECTION_SETTINGS = 7;

    /**
     * Pages of the entries of the "my" section, by entry position.
     */
    private static final int[] MY_PAGES = {1001, 1000, 1002, 6, 7};

    /**
     * Implemented by the activity hosting the drawer.
     */
    public interface DrawerListener {
        /**
         * The user chose the page with the given id in the drawer.
         */
        void onNavigationEvent(int pageId);
    }

    private DrawerLayout drawerLayout;
    private View fragmentContainerView;
    private ExpandableListView listView;
    private DrawerAdapter adapter;
    private DrawerListener listener;

    /**
     * These three lists run in parallel by group position and are filled only together in
     * addSection. A page of -1 marks a section with entries and no page of its own.
     */
    private final List<Integer> sectionIds = new ArrayList<>();
    private final List<Integer> sectionPages = new ArrayList<>();
    private final List<NavigationDrawerSection> sections = new ArrayList<>();
    /**
     * Category ids of the entries of the categories section, by entry position.
     */
    private final List<Integer> categoryIds = new ArrayList<>();

    /**
     * The current selection is kept so it can be reapplied once the category entries arrive.
     */
    private int selectedSection = -1;
    private int selectedEntry = -1;

    public NavigationDrawerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sections are built here because their titles need getString.
        buildSections();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ExpandableListView(getActivity());
        listView.setGroupIndicator(null);
        listView.setBackgroundColor(getResources().getColor(R.color.cpgo_background_gray_dark));
        adapter = new DrawerAdapter();
        listView.setAdapter(adapter);
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Returning true consumes the click, so the list does not toggle the group on its
                // own. chooseSection expands or collapses it and keeps the model in step.
                chooseSection(sectionIds.get(groupPosition));
                return true;
            }
        });
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                chooseEntry(sectionIds.get(groupPosition), childPosition);
                return true;
            }
        });
        // Categories are fetched again every time the view is created, each time on a new thread.
        loadCategories();
        return listView;
    }

    /**
     * Connects the drawer to the layout holding it; the activity becomes the listener when it
     * implements {@link DrawerListener}.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // The activity must already hold the drawer container view with this id.
        this.fragmentContainerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;
        if (getActivity() instanceof DrawerListener) {
            listener = (DrawerListener) getActivity();
        }
    }

    /**
     * Marks a section as the current one (e.g. the first page when the main screen opens), without
     * reporting its page.
     */
    public void selectItem(int sectionId) {
        markSelected(sectionId, -1);
    }

    /**
     * The user chose a section: a section with a page of its own is selected and its page
     * reported, a section with entries opens or closes its list.
     */
    private void chooseSection(int sectionId) {
        int position = sectionIds.indexOf(sectionId);
        if (position < 0) {
            return;
        }
        NavigationDrawerSection section = sections.get(position);
        int pageId = sectionPages.get(position);
        // A section without a page only toggles. A plain section with -1 does nothing.
        if (pageId < 0) {
            if (section.isExpandable()) {
                // The section keeps its expanded state even when there is no list yet. The list is
                // updated only when it exists.
                section.setExpanded(!section.isExpanded());
                if (listView != null) {
                    if (section.isExpanded()) {
                        listView.expandGroup(position);
                    } else {
                        listView.collapseGroup(position);
                    }
                }
            }
            return;
        }
        markSelected(sectionId, -1);
        closeDrawer();
        navigate(pageId);
    }

    /**
     * Chooses an entry of a section with entries and reports its page.
     */
    private void chooseEntry(int sectionId, int entry) {
        int pageId = getEntryPage(sectionId, entry);
        if (pageId < 0) {
            return;
        }
        markSelected(sectionId, entry);
        closeDrawer();
        navigate(pageId);
    }

    /**
     * Marks a section (and entry, -1 for none) as the current one without reporting a page; used
     * when the page was reached another way, e.g. by going back.
     */
    public void selectSection(int sectionId, int entry) {
        markSelected(sectionId, entry);
    }

    /**
     * @return the position of the category among the entries of the categories section, or -1.
     */
    public int getCategoryTab(int categoryId) {
        return categoryIds.indexOf(categoryId);
    }

    /**
     * @return the name of the category in the categories section, or null when it is not there.
     */
    public String getCategoryTitle(int categoryId) {
        int entry = categoryIds.indexOf(categoryId);
        // The categories section is always added by buildSections, so its index here is never -1.
        return entry < 0 ? null : sections.get(sectionIds.indexOf(SECTION_CATEGORIES)).getChild(entry).getTitle();
    }

    public boolean isDrawerOpen() {
        return drawerLayout != null && fragmentContainerView != null && drawerLayout.isDrawerOpen(fragmentContainerView);
    }

    public void closeDrawer() {
        if (drawerLayout != null && fragmentContainerView != null) {
            drawerLayout.closeDrawer(fragmentContainerView);
        }
    }

    public void toggleDrawer() {
        if (drawerLayout == null || fragmentContainerView == null) {
            return;
        }
        if (isDrawerOpen()) {
            drawerLayout.closeDrawer(fragmentContainerView);
        } else {
            drawerLayout.openDrawer(fragmentContainerView);
        }
    }

    /**
     * A locked drawer stays closed and cannot be swiped open.
     */
    public void setDrawerLocked(boolean locked) {
        if (drawerLayout != null) {
            // Locking applies to the start-edge drawer only.
            drawerLayout.setDrawerLockMode(locked ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED, GravityCompat.START);
        }
    }

    private void navigate(int pageId) {
        if (listener != null) {
            listener.onNavigationEvent(pageId);
        }
    }

    private int getEntryPage(int sectionId, int entry) {
        // A negative entry, or one past the end of either list, yields -1, which chooseEntry
        // ignores.
        if (entry < 0) {
            return -1;
        }
        if (sectionId == SECTION_MY && entry < MY_PAGES.length) {
            return MY_PAGES[entry];
        }
        if (sectionId == SECTION_CATEGORIES && entry < categoryIds.size()) {
            // For example, the entry for category 42 reports page 100042.
            return CategoryIds.getPageId(categoryIds.get(entry));
        }
        return -1;
    }

    private void markSelected(int sectionId, int entry) {
        selectedSection = sectionId;
        selectedEntry = entry;
        for (int i = 0; i < sections.size(); i++) {
            NavigationDrawerSection section = sections.get(i);
            // sectionId is an int, so the Integer is unboxed and compared by value.
            boolean current = sectionIds.get(i) == sectionId;
            section.setSelected(current);
            for (int c = 0; c < section.getChildCount(); c++) {
                // An entry of -1 unmarks every entry, including those of the current section.
                section.getChild(c).setSelected(current && c == entry);
            }
        }
        // Before the view exists, only the model is marked. The adapter reads it once it is
        // created.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void buildSections() {
        sections.clear();
        sectionIds.clear();
        sectionPages.clear();
        addSection(SECTION_HOME, getString(R.string.title_home_screen), null, 0);
        addSection(SECTION_CATEGORIES, getString(R.string.drawer_categories), new ArrayList<NavigationDrawerItem>(), -1);

        addSection(SECTION_CHANNELS, getString(R.string.title_tv_channels), null, 4);

        ArrayList<NavigationDrawerItem> my = new ArrayList<>();
        my.add(new NavigationDrawerItem(getString(R.string.title_observed), null));
        my.add(new NavigationDrawerItem(getString(R.string.title_recent_vods), null));
        my.add(new NavigationDrawerItem(getString(R.string.title_downloaded), null));
        my.add(new NavigationDrawerItem(getString(R.string.title_my_packets), null));
        my.add(new NavigationDrawerItem(getString(R.string.title_otg), null));
        addSection(SECTION_MY, getString(R.string.drawer_my), my, -1);

        addSection(SECTION_PACKETS, getString(R.string.title_packets), null, 8);
        addSection(SECTION_TV_GUIDE, getString(R.string.program_tv), null, 9);
        addSection(SECTION_SETTINGS, getString(R.string.title_settings_screen), null, 1);
    }

    private void addSection(int id, String title, ArrayList<NavigationDrawerItem> children, int pageId) {
        sectionIds.add(id);
        sectionPages.add(pageId);
        // A null list makes a plain section. Categories is given an empty list so it is expandable
        // before its entries load.
        sections.add(new NavigationDrawerSection(title, children, children != null, null));
    }

    /**
     * Fills the categories section with the categories under the root category, off the UI
     * thread; the section stays empty when they cannot be loaded.
     */
    private void loadCategories() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<Integer> ids = new ArrayList<>();
                final ArrayList<NavigationDrawerItem> items = new ArrayList<>();
                try {
                    // Any failure leaves the section as it was. One mediaId that is not a number
                    // discards the whole list, because parseInt throws.
                    int rootId = ConfigurationCache.getInstance().getConfiguration().navigation.rootCategoryId;
                    List<SubCategory> subCategories = NavigationApi.getInstance().getSubCategories(rootId);
                    if (subCategories != null) {
                        for (SubCategory subCategory : subCategories) {
                            // Ids and items are appended together, so entry position maps to
                            // category id.
                            ids.add(Integer.parseInt(subCategory.getSubCategory().mediaId));
                            items.add(new NavigationDrawerItem(subCategory.getName(), null));
                        }
                    }
                } catch (Exception e) {
                    return;
                }
                // If the fragment was detached while loading, the results are dropped.
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The lists are changed only on the UI thread, where the adapter reads
                        // them.
                        categoryIds.clear();
                        categoryIds.addAll(ids);
                        sections.get(sectionIds.indexOf(SECTION_CATEGORIES)).setChildren(items);
                        // Reapplying the current marks selects the new entry of a category page
                        // that was chosen before the entries arrived.
                        markSelected(selectedSection, selectedEntry);
                    }
                });
            }
        }).start();
    }

    private class DrawerAdapter extends BaseExpandableListAdapter {

        @Override
        public int getGroupCount() {
            return sections.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return sections.get(groupPosition).getChildCount();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return sections.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return sections.get(groupPosition).getChild(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            // The section id serves as the group id, which keeps group ids stable as hasStableIds
            // declares.
            return sectionIds.get(groupPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            NavigationDrawerSection section = sections.get(groupPosition);
            // simple_list_item_1 is a single TextView, so a recycled view can be cast and reused
            // directly.
            TextView view = (TextView) (convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false));
            view.setText(section.getTitle());
            view.setTextColor(getResources().getColorStateList(R.color.selector_colors_white_orange_pressed_color));
            // Selection is shown through the activated state, which the colour state list can
            // match.
            view.setActivated(section.isSelected());
            return view;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            NavigationDrawerItem item = sections.get(groupPosition).getChild(childPosition);
            TextView view = (TextView) (convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false));
            view.setText(item.getTitle());
            view.setTextColor(getResources().getColorStateList(R.color.selector_colors_white_orange_pressed_color));
            view.setActivated(item.isSelected());
            return view;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }
}
