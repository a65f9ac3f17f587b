/*
 * Displays the home screen: it loads category tabs asynchronously and shows them in a sliding-tab
 * container, with a loading wheel while waiting and a tappable empty view when loading fails.
 * reloadGrid hides the container, shows the wheel, cancels any running CollectionsLoader and
 * starts a new one. The loader's callback then either builds the SlidingTabsController or shows an
 * error dialog and the empty state. The root view is cached, so loading runs once per fragment
 * instance rather than on every onCreateView. Page changes send analytics and dismiss a one-time
 * swipe hint stored in shared preferences, and orientation changes force the tabs to rebuild.
 */
package pl.prinodex.cpgo.GUI.Fragments.Sections;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import pl.prinodex.cpgo.GUI.Activities.MainActivity;
import pl.prinodex.cpgo.GUI.Components.BaseFragment;
import pl.prinodex.cpgo.GUI.Components.MediaGrid.CollectionsLoader;
import pl.prinodex.cpgo.GUI.Components.MediaGrid.MediaGridUtils;
import pl.prinodex.cpgo.GUI.Components.MediaGrid.SectionsCallback;
import pl.prinodex.cpgo.GUI.Components.SlidingTabs.SlidingTabsController;
import pl.prinodex.cpgo.GUI.Contracts.PositionAware;
import pl.prinodex.cpgo.GUI.CustomViews.LoadingWheel;
import pl.prinodex.cpgo.GUI.CustomViews.ToastHelper;
import pl.prinodex.cpgo.General.CpGoProcess;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Session.Management.ConfigurationCache;
import pl.prinodex.cpgo.Utils.AppUtils;
import pl.prinodex.cpgo.Utils.Errors.RpcException;
import pl.prinodex.cpgo.Utils.helpers.FeedbackUtils;
import pl.prinodex.cpgo.Utils.helpers.ScreenUtils;
import pl.prinodex.cpgo.Utils.helpers.SharedPreferencesUtils;

public class HomeScreenFragment extends BaseFragment implements PositionAware {

	/**
	 * The tab shown first, also passed to the loader as its recommended position.
	 */
	private static final int DEFAULT_TAB_INDEX = 0;

	private View rootView;
	private View emptyView;
	private LoadingWheel loadingWheel;
	private CollectionsLoader gridTask;
	private FrameLayout container;
	private SectionsCallback loadListener;
	private SlidingTabsController tabs;
	private LinearLayout swipeInfoLayout;
	/**
	 * Time in milliseconds of the previous back press; it starts at 0, so the first press is never
	 * within the exit window.
	 */
	private long lastBackPressTime;
    private int orientation;

    @Override
    public boolean onBackPressed() {
		
		// Two presses less than 3000 ms apart finish the activity. For example, presses at 10000
		// and 12000 differ by 2000, so the second one exits; a press at 14000 after one at 10000
		// differs by 4000 and only shows the hint toast again.
		if (System.currentTimeMillis() - lastBackPressTime < 3000) {
			MainActivity.getInstance().finish();
		} else {
			ToastHelper.showShort(MainActivity.getInstance().getString(R.string.back_button_exit_hint), getActivity());
		}

        // Updated on every press, so the window is measured from the most recent press and not
        // from the first one.
        lastBackPressTime = System.currentTimeMillis();
		return true;

    }

	@Override
	public void createListeners() {

		// Loader callback; it uses container, loadingWheel and swipeInfoLayout, so setupViews must
		// have run before any load is started.
		loadListener = new SectionsCallback() {

			@Override
			public void onSectionsLoaded(List<android.support.v4.util.Pair<String, Fragment>> tabsList) {

				// A new controller is built on each successful load, replacing any previous one.
				tabs = new SlidingTabsController(container, tabsList, DEFAULT_TAB_INDEX, MainActivity.getInstance());

				// Uses the child fragment manager, so tab pages are nested inside this fragment.
				tabs.setFragmentManager(getChildFragmentManager());
				tabs.setOnPageChangeListener(pageChangeListener);

				container.setVisibility(View.VISIBLE);
				loadingWheel.setVisibility(View.GONE);

				// The tab strip height is used as a top margin so the swipe hint sits just below
				// the tabs.
				int tabHeight = tabs.getTabsHeight();

				// The preference defaults to true, so the hint keeps appearing until
				// onPageSelected stores false.
				if(SharedPreferencesUtils.getBoolean("show_swipe_info", true)) {
					// Add offset after tabs are completed
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) swipeInfoLayout.getLayoutParams();
					layoutParams.setMargins(0, tabHeight, 0, 0);
					swipeInfoLayout.setLayoutParams(layoutParams);

					AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
					fadeInAnimation.setDuration(500);
					fadeInAnimation.setFillAfter(true);

					swipeInfoLayout.setVisibility(View.VISIBLE);
				}

				}

			@Override
			public void onError(RpcException e) {
				// When the fragment is detached, no dialog is shown and no views change.
				if (getActivity() != null) {
					String message = getString(R.string.home_error);

					// An exception leads to the generic error dialog with an error-email listener;
					// a null exception shows a plain dialog with the home_error message instead.
					if( e != null )
						AppUtils.showGenericErrorDialog(getActivity(), new FeedbackUtils.ErrorEmailListener(e));
					else
						AppUtils.showErrorDialog(getActivity(), 3, message, "TAG");

					showEmptyState();
				}

			}	
		};
	}
	
	/**
	 * Used both by the error callback and by the -666 root category path in reloadGrid.
	 */
	private void showEmptyState() {
		container.setVisibility(View.GONE);
		emptyView.setVisibility(View.VISIBLE);
		loadingWheel.setVisibility(View.GONE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		// After the first creation the same rootView is returned, so later calls neither rebuild
		// the views nor reload the tabs.
		if (rootView == null) {

			rootView = inflater.inflate(R.layout.fragment_home_screen, parent, false);
			// Order matters: setupViews creates emptyView, which is then added to the root, and
			// createListeners must set loadListener before reloadGrid hands it to the loader.
			setupViews(rootView);
			createListeners();
			((RelativeLayout)rootView).addView(emptyView);

			reloadGrid();
		}
		return rootView;
	}
	
	@Override
	public String getAnalyticsPath() {
		
		// Base screen name; once tabs exist, "/" and the current tab title are appended, for
		// example "base/TabTitle".
		String screenName = CpGoProcess.getAppContext().getResources().getString( R.string.gemius_prism_cat_start );
		
		// tabs stays null until the sections load, so early calls return only the base name.
		if( tabs != null && tabs.getViewPager() != null ) 
	    	screenName += "/" + SlidingTabsController.getTabTitle(tabs, tabs.getCurrentPosition());
	    	
	    return screenName;
    }
	
	@Override
	public String getTitle() {
		return CpGoProcess.getAppContext().getResources().getString(R.string.title_home_screen);
	}

	@Override
	public void setupViews(View v) {

		// Takes its snapshot from ScreenUtils, while later changes arrive as
		// Configuration.orientation values through applyOrientation.
		orientation = ScreenUtils.getOrientation();

		loadingWheel = (LoadingWheel) v.findViewById(R.id.home_screen_loading_wheel);
		container = (FrameLayout) v.findViewById(R.id.home_screen_container);
		// emptyView is inflated detached here and attached to the root by onCreateView.
		createEmptyView(getActivity());

		swipeInfoLayout = (LinearLayout) v.findViewById(R.id.swipe_info_layout);
	}

	/**
	 * May run again when the empty view is tapped, so each call first resets visibility and stops
	 * the previous loader.
	 */
	private void reloadGrid() {

		// Null checks keep the method usable even if some views were never set up.
		if( container != null )
			container.setVisibility(View.GONE);

		if( loadingWheel != null )
			loadingWheel.setVisibility(View.VISIBLE);

		if (emptyView != null)
			emptyView.setVisibility(View.GONE);
		
		// Cancels the previous loader before a new one replaces it in gridTask.
		if( gridTask != null )
			gridTask.cancel(true);

        // The root category id from ConfigurationCache selects which collections the loader
        // fetches.
        int level = ConfigurationCache.getInstance().getRootCategoryId();



        // A root category id of -666 skips loading and shows the empty state directly.
        if( level == -666 ) {

            showEmptyState();

        } else {

            ArrayList<Pair<Pair<String, Fragment>, Integer>> mSections = MediaGridUtils.createTabs(getActivity());

            // The loader is set up for a single compact column and starts at DEFAULT_TAB_INDEX.
            gridTask = new CollectionsLoader(level, loadListener, false, false);
            gridTask.setSections(mSections);
            gridTask.setColumns(1);
            gridTask.enableCompact();
            gridTask.setRecommendedPosition(DEFAULT_TAB_INDEX);
            gridTask.execute();

        }
	}
	
	private void createEmptyView(Context context) {
		
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflated without a parent, so its RelativeLayout parameters are set explicitly below.
		emptyView = inflater.inflate(R.layout.category_empty_list, null, false);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// -1 is RelativeLayout.TRUE, which centres the empty view in the root.
		lp.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
		emptyView.setLayoutParams(lp);
		emptyView.setVisibility(View.GONE);
		// Tapping the empty view retries the whole load.
		emptyView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				reloadGrid();				
			}
		});
	}

	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int position) {
			// Gemius
			String category = getAnalyticsPath();
			if (category != null) {
				MainActivity.logEvent("Interfejs/Przeglądanie", category);
				CpGoProcess.getInstance().sendPageView();
			}

			// should hide the info for swipe left or right
			if(swipeInfoLayout.getVisibility() == View.VISIBLE) {
				AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
				fadeOutAnimation.setDuration(500);
				fadeOutAnimation.setFillAfter(true);
				swipeInfoLayout.startAnimation(fadeOutAnimation);
				swipeInfoLayout.setVisibility(View.GONE);
				SharedPreferencesUtils.putBoolean("show_swipe_info", false);
			}
		}
	};


	/**
	 * Stores the value returned by getOrientation and forces the tabs to rebuild their pages.
	 */
	private void applyOrientation(int orientation) {

		this.orientation = orientation;

		if( tabs != null ) {
			// Without the force flag, refresh might reuse the existing pages instead of rebuilding
			// them.
			tabs.setForceRefresh(true);
			tabs.refresh();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
			applyOrientation(newConfig.orientation);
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
	public boolean interceptTouch(MotionEvent ev) {
		// Never intercepts touch events.
		return false;
	}

	@Override
	public int getFragmentId() {
		// Section identifier for the home screen.
		return 0;
	}
}
