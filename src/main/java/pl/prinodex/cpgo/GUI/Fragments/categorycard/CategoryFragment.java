/*
 * Shows one media category as swipeable tabs, with a filter bar as the tab header. onCreateView
 * builds the view once and caches it. It reads the category id, builds the empty view, binds the
 * container, loading wheel and filter bar, creates the sections callback, and only then calls
 * loadCategory. The CollectionsLoader reports back through that callback, which either builds a
 * SlidingTabsController in the container or shows the empty view, and tapping the empty view
 * retries. Each page change updates the filter bar, reapplies the saved view mode, logs the page
 * path, and fades the filter bar out on the last tab.
 */
package pl.prinodex.cpgo.GUI.Fragments.categorycard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import pl.prinodex.cpgo.GUI.Activities.MainActivity;
import pl.prinodex.cpgo.GUI.Components.BaseFragment;
import pl.prinodex.cpgo.GUI.Components.FilterList.FilterListActivity;
import pl.prinodex.cpgo.GUI.Components.MediaGrid.CollectionsLoader;
import pl.prinodex.cpgo.GUI.Components.MediaGrid.MediaGrid;
import pl.prinodex.cpgo.GUI.Components.MediaGrid.MediaGridFragment;
import pl.prinodex.cpgo.GUI.Components.MediaGrid.MediaGridUtils;
import pl.prinodex.cpgo.GUI.Components.MediaGrid.SectionsCallback;
import pl.prinodex.cpgo.GUI.Components.SlidingTabs.SlidingTabsController;
import pl.prinodex.cpgo.GUI.Components.FilterBar.FilterBarComponent;
import pl.prinodex.cpgo.GUI.Components.Listeners.LifecycleCallbacks;
import pl.prinodex.cpgo.GUI.Contracts.PositionAware;
import pl.prinodex.cpgo.GUI.CustomViews.LoadingWheel;
import pl.prinodex.cpgo.General.CpGoProcess;
import pl.prinodex.cpgo.Media.Collection;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Utils.Errors.RpcException;
import pl.prinodex.cpgo.Utils.helpers.ScreenUtils;
import pl.prinodex.cpgo.Utils.helpers.SharedPreferencesUtils;

/**
 * Answers the PositionAware queries from its arguments and the current tab. Touch consumption and
 * paging both always report false.
 */
public class CategoryFragment extends BaseFragment implements PositionAware {

    @Override
    public int getCategoryId() {
        // Without an arguments bundle, the fixed fallback of 5 is returned. With a bundle but no
        // such key, getInt yields 0.
        if (getArguments() != null) {
            return (getArguments().getInt("categoryFragmentId"));
        }
        return 5;
    }

    @Override
    public String getCategoryPath() {
        if (getArguments() != null) {
            // Null when there are no arguments or the key is absent.
            return (getArguments().getString("prismCatPath"));
        }
        return null;
    }

    @Override
    public String getPrismPath() {
        String subPath = getCategoryPath();
        // Appends the current tab title only once tabs exist and a category path is set. For
        // example, path "films" on a tab titled "new" gives "films/new". Before the sections load,
        // the bare path is returned, which may be null.
        if (tabsController != null && tabsController.getTabs() != null && subPath != null) {
            subPath =  subPath + "/" + SlidingTabsController.getTabTitle(tabsController, tabsController.getCurrentPosition() );
        }
        return subPath;
    }

    /**
     * Null until onSectionsLoaded runs. Readers check for null, except refreshViewModes, which
     * relies on its catch instead.
     */
    private SlidingTabsController tabsController;
    private FrameLayout container;
    private View rootView;
    private LoadingWheel loadingWheel;
    /**
     * Must exist before loadCategory, because the loader receives it when it is constructed;
     * onCreateView keeps that order.
     */
    private SectionsCallback sectionsCallback;
    /**
     * Kept so that a retry can cancel a load that is still running.
     */
    private CollectionsLoader loader;
    private View emptyView;
    /**
     * A string argument, parsed to an int only when loading, and read from a different key than
     * getCategoryId uses.
     */
    private String categoryId;
    private FilterBarComponent filterBar;
    private int orientation;

    @Override
    public void bindViews(View view) {
        // Captured when the views are bound; applyOrientation overwrites it later.
        orientation = ScreenUtils.getOrientation();
        container = (FrameLayout) view.findViewById(R.id.category_container);
        loadingWheel = (LoadingWheel) view.findViewById(R.id.category_loading_wheel);
        boolean tablet = ScreenUtils.isTablet();

        // restoreViewMode reads the saved mode, and the listener pushes any later change to every
        // loaded grid.
        filterBar = new FilterBarComponent(this, tablet, null, FilterBarComponent.MODE_FILTER);
        filterBar.restoreViewMode();
        filterBar.setViewModeListener(new FilterBarComponent.ViewModeListener() {
            @Override
            public void onViewModeChanged(int mode) {
                refreshViewModes();
            }
        });
    }

    /**
     * Resets the screen to its loading state: the wheel is shown, and the container and empty view
     * are hidden.
     */
    private void loadCategory() {
        if (container != null)
            container.setVisibility(View.GONE);
        if (loadingWheel != null)
            loadingWheel.setVisibility(View.VISIBLE);
        if (emptyView != null)
            emptyView.setVisibility(View.GONE);
        // Cancels a previous loader before starting a new one, so a retry does not run alongside
        // an earlier load.
        if (loader != null) {
            loader.cancel(true);
        }

        // Given to the loader. When the loader shows something, the filter bar is paused, and it
        // is resumed on hide. The resume and pause states schedule a hide with true and false
        // respectively.
        LifecycleCallbacks lifecycleCallbacks = new LifecycleCallbacks() {
            @Override
            public void onShow() {
                if (filterBar != null) {
                    filterBar.onPause();
                }
            }

            @Override
            public void onHide() {
                if (filterBar != null) {
                    filterBar.onResume();
                }
            }

            @Override
            public void onResumeState() {
                if (filterBar != null) {
                    filterBar.scheduleHide(true);
                }
            }

            @Override
            public void onPauseState() {
                if (filterBar != null) {
                    filterBar.scheduleHide(false);
                }
            }
        };

        // Without a category id nothing is loaded and the wheel stays visible. A non-numeric id
        // makes parseInt throw.
        if (categoryId != null) {
            ArrayList<Pair<Pair<String, Fragment>, Integer>> tabsConfig = MediaGridUtils.createTabs(getActivity());
            loader = new CollectionsLoader(Integer.parseInt(categoryId), sectionsCallback, false, false);
            loader.setShowAll();
            loader.setActionListener(lifecycleCallbacks);
            loader.setSections(tabsConfig);
            loader.enableCompact();
            loader.setFilterListener(filterBar.getTabChangeCallback());
            loader.setColumns(2);
            // On the first load no tabs exist yet, so this is the bare category path.
            loader.setSortOrder(getPrismPath());
            loader.execute();
        }
    }


    /**
     * Inflated without a parent, so its layout params are set by hand. onCreateView then adds it
     * to the RelativeLayout root.
     */
    private void createEmptyView(Context context) {
        emptyView = LayoutInflater.from(context).inflate(R.layout.category_empty_list, null, false);
        RelativeLayout.LayoutParams lp =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // -1 is RelativeLayout.TRUE, which centers the view in its parent.
        lp.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        emptyView.setLayoutParams(lp);
        emptyView.setVisibility(View.GONE);
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the empty view reruns the whole load.
                loadCategory();
            }
        });
    }

    @Override
    public void createTabsListener() {
        sectionsCallback = new SectionsCallback() {
            @Override
            public void onSectionsLoaded(List<android.support.v4.util.Pair<String, Fragment>> sections) {
                boolean addHeader = false;
                // The SlidingTabsController gets 1 only when there is more than one section. For
                // example, 3 sections give 1, while one section or a null list gives 0.
                if (sections != null) {
                    int size = sections.size();
                    addHeader = size > 1;
                }
                tabsController = new SlidingTabsController(container, sections, addHeader ? 1 : 0, MainActivity.getInstance());

                ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageSelected(int position) {
                        if (filterBar != null) {
                            filterBar.onTabSelected(position);
                            filterBar.scheduleHide(false);
                        }

                        refreshViewModes();

                        // The page is logged and a page view is sent only when a path exists.
                        String nextPrismPath = getPrismPath();
                        if (nextPrismPath != null) {
                            MainActivity.logEvent("Interfejs/Przegl\u0105danie", nextPrismPath);
                            CpGoProcess.getInstance().sendPageView();
                        }
                        updateTabAnimation(position);
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }
                };

                // The filter bar's root view becomes the tab header. The wheel is swapped for the
                // container before the filter bar is handed the controller.
                tabsController.setHeaderView(filterBar.getRootView());
                tabsController.setFragmentManager(getChildFragmentManager());
                tabsController.setPageChangeListener(pageChangeListener);
                container.setVisibility(View.VISIBLE);
                loadingWheel.setVisibility(View.GONE);
                if (filterBar != null) {
                    filterBar.setSlidingTabs(tabsController);
                }
            }

            @Override
            public void onError(RpcException e) {
                // Shows the empty view, which retries the load when tapped.
                container.setVisibility(View.GONE);
                loadingWheel.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
        };
    }

    /**
     * Reads the saved mode each time, defaulting to grid, and applies it to every tagged
     * MediaGridFragment. Any exception is printed and swallowed. This includes the case where
     * tabsController is still null, which makes the call a no-op before the sections load.
     */
    private void refreshViewModes() {

        try {
            List<Fragment> fragments = tabsController.getFragments();

            for (Fragment fragment : fragments) {
                String tag = fragment.getTag();
                if (tag != null && fragment instanceof MediaGridFragment) {
                    MediaGridFragment mediaFragment = (MediaGridFragment) fragment;
                    int mode = SharedPreferencesUtils.getInt("category_view_mode", MediaGrid.LOAD_MODE_GRID);
                    MediaGrid.setMode(mediaFragment.getMediaGrid(), mode);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Does nothing until tabs, their fragments and the filter bar's root view all exist. The
     * Handler posts to the calling thread.
     */
    private void updateTabAnimation(int position) {
        if (tabsController != null && tabsController.getFragments() != null && filterBar.getRootView() != null) {
            Handler animationHandler = new Handler();
            // hide the filter bar on the last tab, show it again elsewhere
            if (position == tabsController.getFragments().size() - 1) {
                long animationLength = 300;
                AlphaAnimation animation1 = new AlphaAnimation(1f, 0f);
                animation1.setDuration(animationLength);
                // fillAfter keeps the final alpha once the animation ends. The delayed call then
                // sets the visibility to match after the same 300 ms.
                animation1.setFillAfter(true);
                filterBar.getRootView().startAnimation(animation1);
                animationHandler.postDelayed(new Runnable() {
                    public void run() {
                        filterBar.getRootView().setVisibility(View.INVISIBLE);
                    }
                }, animationLength);

            } else if (filterBar.getRootView().getVisibility() != View.VISIBLE) {
                long animationLength = 300;
                AlphaAnimation animation1 = new AlphaAnimation(0f, 1f);
                animation1.setDuration(animationLength);
                animation1.setFillAfter(true);
                filterBar.getRootView().startAnimation(animation1);
                animationHandler.postDelayed(new Runnable() {
                    public void run() {
                        filterBar.getRootView().setVisibility(View.VISIBLE);
                    }
                }, animationLength);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The first view is cached and returned on later calls, so re-creating the view neither
        // rebuilds it nor reloads the data.
        if (rootView == null ){
            RelativeLayout frameLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_category, container, false);
            if (getArguments() != null) {
                // categoryId must be read before loadCategory, or nothing is loaded.
                categoryId = getArguments().getString("keyCategoryId");
            }

            createEmptyView(getActivity());
            bindViews(frameLayout);
            createTabsListener();

            // Attached before loading starts, so that onError can show it.
            frameLayout.addView(emptyView);
            loadCategory();
            rootView = frameLayout;
        }
        return rootView;
    }


    /**
     * Stores the orientation, re-enables paging and refreshes the tabs if they exist, and lets the
     * filter bar re-lay itself out.
     */
    private void applyOrientation(int orientation) {
        this.orientation = orientation;

        if (tabsController!=null) {
            tabsController.setPagingEnabled(true);
            tabsController.refresh();
        }
        if (filterBar!=null) {
            filterBar.handleOrientationChanged();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyOrientation(newConfig.orientation);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only handles an OK result from FilterListActivity that carries data. The selected
        // filters and sort choice are passed to the filter bar.
        if (requestCode == FilterListActivity.requestCode && resultCode == Activity.RESULT_OK && data != null) {
            List filters = (List) data.getSerializableExtra("key_selected_filter_list");
            Collection sortType= (Collection) data.getSerializableExtra("key_selected_sort_list");
            if ( filterBar != null) {
                filterBar.applyFilters(filters, sortType);
            }
        }
    }

    @Override
    public void setOrientation(int orientation) {
        applyOrientation(orientation);
    }

    @Override
    public int getOrientation() {
        return orientation;
    }

    @Override
    public boolean consumeTouch(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean isPagingEnabled() {
        return false;
    }
}
