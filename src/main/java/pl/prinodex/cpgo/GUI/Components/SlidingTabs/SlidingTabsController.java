package pl.prinodex.cpgo.GUI.Components.SlidingTabs;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.util.Pair;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import pl.prinodex.cpgo.R;

/**
 * Pages of a screen shown as tabs: an optional header view, a tab strip with the page titles and
 * a pager with one fragment per page. The pages are given as (title, fragment) pairs; they are
 * shown once a fragment manager is set ({@link #setFragmentManager} / {@link #attach}).
 * <p>
 * While the controller is inactive ({@link #setActive}/{@link #setEnabled} false, e.g. while it is
 * moved to a new container) page changes are not reported; attaching it again makes it active.
 */
public class SlidingTabsController {

    private FrameLayout container;
    private List<Pair<String, Fragment>> tabs;
    private final Activity activity;
    private int currentTab;
    private boolean active = true;
    private boolean forceRefresh = false;

    private final LinearLayout rootView;
    private final FrameLayout headerContainer;
    private final TabsPager viewPager;
    private final PagerTabStrip tabStrip;
    private TabsAdapter adapter;
    private FragmentManager fragmentManager;
    private final List<ViewPager.OnPageChangeListener> pageChangeListeners = new ArrayList<>();

    public SlidingTabsController(FrameLayout container, List<Pair<String, Fragment>> tabs, int initialTab, Activity activity) {
        // tabs is never null: a null list becomes an empty one, here and in setTabs.
        this.tabs = tabs != null ? tabs : new ArrayList<Pair<String, Fragment>>();
        this.activity = activity;
        this.currentTab = initialTab;

        // With no container the views are built on the activity's context.
        Context context = container != null ? container.getContext() : activity;
        rootView = new LinearLayout(context);
        rootView.setOrientation(LinearLayout.VERTICAL);

        headerContainer = new FrameLayout(context);
        rootView.addView(headerContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        viewPager = new TabsPager(context);
        // The fragment adapter adds its fragments into the pager by the pager's id, so the pager
        // needs an id.
        viewPager.setId(View.generateViewId());
        tabStrip = new PagerTabStrip(context);
        tabStrip.setTabIndicatorColor(context.getResources().getColor(R.color.cpgo_highlight_orange));
        tabStrip.setTextColor(context.getResources().getColor(R.color.white));
        tabStrip.setBackgroundColor(context.getResources().getColor(R.color.cpgo_background_gray_dark));
        // A PagerTabStrip works only as a direct child of the ViewPager. Gravity TOP puts it above
        // the pages.
        ViewPager.LayoutParams stripParams = new ViewPager.LayoutParams();
        stripParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        stripParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        stripParams.gravity = Gravity.TOP;
        viewPager.addView(tabStrip, stripParams);
        rootView.addView(viewPager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // This one internal listener forwards pager events. While the controller is inactive
        // nothing is forwarded and currentTab does not follow the pager.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (active) {
                    // Iterating over a copy lets a listener add another listener during the call.
                    for (ViewPager.OnPageChangeListener listener : new ArrayList<>(pageChangeListeners)) {
                        listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                if (active) {
                    currentTab = position;
                    for (ViewPager.OnPageChangeListener listener : new ArrayList<>(pageChangeListeners)) {
                        listener.onPageSelected(position);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (active) {
                    for (ViewPager.OnPageChangeListener listener : new ArrayList<>(pageChangeListeners)) {
                        listener.onPageScrollStateChanged(state);
                    }
                }
            }
        });

        setContainer(container);
    }

    //region [Titles]
    /**
     * @return the title of the tab at position, or null when there is no such tab.
     */
    public static String getTabTitle(SlidingTabsController controller, int position) {
        if (controller == null || controller.tabs == null || position < 0 || position >= controller.tabs.size()) {
            return null;
        }
        return controller.tabs.get(position).first;
    }

    public static String getPageTitle(SlidingTabsController controller, int position) {
        return getTabTitle(controller, position);
    }
    //endregion

    //region [Fragment manager]
    public void setFragmentManager(FragmentManager fragmentManager) {
        // The adapter is bound to the manager it was built with, so only a new manager, or the
        // first call, builds a new adapter. The same manager just gets a data change.
        if (adapter == null || this.fragmentManager != fragmentManager) {
            this.fragmentManager = fragmentManager;
            adapter = new TabsAdapter(fragmentManager);
            viewPager.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        // The remembered tab is restored without animation. An out-of-range value leaves the
        // pager's own position.
        if (currentTab >= 0 && currentTab < tabs.size()) {
            viewPager.setCurrentItem(currentTab, false);
        }
        // Attaching makes the controller active again after a move.
        active = true;
    }

    public void attach(FragmentManager fragmentManager) {
        setFragmentManager(fragmentManager);
    }
    //endregion

    //region [Container and views]
    /**
     * Moves the tabs into the given container (out of the one they were in).
     */
    public void setContainer(FrameLayout container) {
        // The views are detached first, because a view that still has a parent cannot be added
        // elsewhere. A null container only detaches them.
        removeViews();
        this.container = container;
        if (container != null) {
            container.addView(rootView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public void removeViews() {
        if (rootView.getParent() instanceof ViewGroup) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
    }

    /**
     * Shows a view above the tab strip, in place of the one shown before.
     */
    public void setHeaderView(View header) {
        // The old header goes even when header is null, so null clears the header.
        headerContainer.removeAllViews();
        if (header != null) {
            // The header is taken from any parent it still has before it is added here.
            if (header.getParent() instanceof ViewGroup) {
                ((ViewGroup) header.getParent()).removeView(header);
            }
            headerContainer.addView(header);
        }
    }

    public void setTabView(View header) {
        setHeaderView(header);
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    public ViewPager getPagerView() {
        return viewPager;
    }

    public ViewPager getView() {
        return viewPager;
    }

    public PagerAdapter getAdapter() {
        return adapter;
    }

    /**
     * The height is 0 before the first layout, e.g. when TabsPager.onMeasure asks for it. The
     * strip is then measured without being laid out.
     */
    public int getTabsHeight() {
        if (tabStrip.getHeight() == 0) {
            // a pager strip measures only with an exact width: the screen width it spans
            tabStrip.measure(View.MeasureSpec.makeMeasureSpec(tabStrip.getResources().getDisplayMetrics().widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            return tabStrip.getMeasuredHeight();
        }
        return tabStrip.getHeight();
    }
    //endregion

    //region [Page change listeners]
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        // This adds a listener like addPageChangeListener. Listeners set earlier keep getting
        // calls.
        addPageChangeListener(listener);
    }

    public void setPageChangeListener(ViewPager.OnPageChangeListener listener) {
        addPageChangeListener(listener);
    }

    public void addPageChangeListener(ViewPager.OnPageChangeListener listener) {
        // Null and duplicate listeners are ignored. There is no way to remove one.
        if (listener != null && !pageChangeListeners.contains(listener)) {
            pageChangeListeners.add(listener);
        }
    }
    //endregion

    //region [Current tab]
    public int getCurrentTab() {
        // Before an adapter exists, the pager's position means nothing, so the remembered tab is
        // returned.
        return adapter != null ? viewPager.getCurrentItem() : currentTab;
    }

    public int getCurrentPosition() {
        return getCurrentTab();
    }

    public int getCurrentIndex() {
        return getCurrentTab();
    }

    public void setCurrentTab(int position) {
        // The position is stored even when out of range or when there is no adapter yet.
        // setFragmentManager applies it later if it is in range by then.
        currentTab = position;
        if (adapter != null && position >= 0 && position < tabs.size()) {
            viewPager.setCurrentItem(position, false);
        }
    }

    public void setCurrentIndex(int position) {
        setCurrentTab(position);
    }

    /**
     * @return the fragment of the current tab, or null when there are no tabs.
     */
    public Fragment getSelectedTab() {
        // The result is null for any position outside tabs, not only when the list is empty.
        int position = getCurrentTab();
        if (position < 0 || position >= tabs.size()) {
            return null;
        }
        return tabs.get(position).second;
    }
    //endregion

    //region [Tabs]
    public List<Pair<String, Fragment>> getTabs() {
        // This is the list itself. Changes made to it show only after refresh.
        return tabs;
    }

    public void setTabs(List<Pair<String, Fragment>> tabs) {
        this.tabs = tabs != null ? tabs : new ArrayList<Pair<String, Fragment>>();
        refresh();
    }

    public List<Fragment> getFragments() {
        List<Fragment> fragments = new ArrayList<>();
        for (Pair<String, Fragment> tab : tabs) {
            fragments.add(tab.second);
        }
        return fragments;
    }
    //endregion

    //region [State]
    public void setActive(boolean active) {
        this.active = active;
    }

    public void setEnabled(boolean enabled) {
        setActive(enabled);
    }

    public void setPagingEnabled(boolean enabled) {
        viewPager.pagingEnabled = enabled;
    }

    /**
     * The next refresh rebuilds the pages' views instead of only updating the titles.
     */
    public void setForceRefresh(boolean forceRefresh) {
        this.forceRefresh = forceRefresh;
    }

    public void refresh() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        // notifyDataSetChanged asks getItemPosition at once. Resetting afterwards limits
        // POSITION_NONE to this one refresh.
        forceRefresh = false;
        refreshLayout();
    }

    public void refreshLayout() {
        rootView.requestLayout();
    }

    /**
     * Lays the tabs out again after a configuration change.
     */
    public void reconfigure() {
        setForceRefresh(true);
        refresh();
    }
    //endregion

    private class TabsAdapter extends FragmentPagerAdapter {

        TabsAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            return tabs.get(position).second;
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabs.get(position).first;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager drop and rebuild every page's view. The default keeps
            // the pages that already exist.
            return forceRefresh ? POSITION_NONE : super.getItemPosition(object);
        }
    }

    /**
     * A pager whose swiping can be switched off. A height a screen sets on it is its page's height:
     * the strip gets room of its own above the page.
     */
    private class TabsPager extends ViewPager {

        boolean pagingEnabled = true;

        TabsPager(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // An explicit height is the page height, and the strip's height is added. For example,
            // 600 px plus a 48 px strip is measured as exactly 648 px. MATCH_PARENT and
            // WRAP_CONTENT are negative and pass through unchanged.
            if (getLayoutParams() != null && getLayoutParams().height >= 0) {
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(getLayoutParams().height + getTabsHeight(), MeasureSpec.EXACTLY);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            // With paging off the pager neither intercepts nor handles touches, so children still
            // get them and setCurrentItem still switches pages.
            return pagingEnabled && super.onInterceptTouchEvent(ev);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            return pagingEnabled && super.onTouchEvent(ev);
        }
    }
}
