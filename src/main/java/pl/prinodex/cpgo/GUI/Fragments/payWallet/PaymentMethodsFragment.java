/*
 * Builds payment-method tabs from the options the activity's transaction offers, hosts them in a
 * sliding-tabs pager, and keeps the pager as tall as the current tab's content. Each resize first
 * sets wrap-content, waits one layout pass, sets the measured height of the current tab, then
 * waits another pass to pull the outer scroll position back into range. Resizes are triggered on
 * creation, on page change, by child height notifications and on configuration change. Page
 * changes also report a category and pass it to the activity. setScrollView must be called before
 * the first layout pass, since the second step reads that scroll view.
 */
package pl.prinodex.cpgo.GUI.Fragments.payWallet;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import pl.prinodex.cpgo.GUI.Activities.PaymentActivity;
import pl.prinodex.cpgo.GUI.Components.SlidingTabs.SlidingTabsController;
import pl.prinodex.cpgo.GUI.Components.SuperScrollView;
import pl.prinodex.cpgo.General.CpGoProcess;
import pl.prinodex.cpgo.Media.Payments.PaymentTransaction;
import pl.prinodex.cpgo.GUI.Contracts.BackHandler;
import pl.prinodex.cpgo.R;

public class PaymentMethodsFragment extends Fragment implements BackHandler {

	private FrameLayout viewPagerContainer;
	/**
	 * List order equals pager position, so the page index from the change listener indexes it
	 * directly.
	 */
	private List<Pair<String, Fragment>> tabs;

	private Fragment currentTab;

	private SlidingTabsController slidingTabs;


	private ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {

		@Override
		public void onPageSelected(int page) {
			try {
				// currentTab is updated before the resize so applyTabHeight measures the newly
				// selected tab.
				currentTab = tabs.get(page).second;

				resetTabHeight();

				// Category is the payments category, a slash, then the tab title; any exception in
				// this block is caught and ignored, so selection continues.
				String category = CpGoProcess.getStringResource(R.string.gemius_prism_cat_payments) + "/"
						+ SlidingTabsController.getTabTitle(slidingTabs, page);
				// report payment categories to Gemius
				CpGoProcess.getInstance().trackEvent("Interfejs/Przegl\u0105danie", category);
				CpGoProcess.getInstance().sendPageView();
				((PaymentActivity) getActivity()).setMediaCategory(category);

			} catch (Exception e) {
				// EMPTY
			}
		}
	};

	/**
	 * Passed to the wallet and online tabs so they can request a resize when their content
	 * changes.
	 */
	private HeightListener heightListener = new HeightListener() {

		@Override
		public void onHeightChanged() {
			resetTabHeight();
		}
	};
	private SuperScrollView scrollView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_payment_pay, container, false);
		// A recreated view gets its own controller; the previous one stays with the old view.
		slidingTabs = null;
		bindViews(view);
		setupPager();
		return view;
	}

	public void setScrollView(SuperScrollView scrollView) {
		this.scrollView = scrollView;
	}

	private void bindViews(View view) {

		viewPagerContainer = (FrameLayout) view.findViewById(R.id.payment_viewpager_container);

		PayWalletFragment payWallet = new PayWalletFragment();
		PaymentOnlineFragment payOnline = new PaymentOnlineFragment();
		PaymentSmsFragment paySms = new PaymentSmsFragment();

		payWallet.setCallback(heightListener);
		payOnline.setListener(heightListener);

		tabs = new ArrayList<>();
		PaymentTransaction transaction = ((PaymentActivity) getActivity()).getTransaction();

		// Option type 0 adds the wallet tab and type 1 the online tab; with neither, the list is
		// empty and currentTab stays unset.
		if (transaction.getPaymentOptionByType(0) != null) {
			tabs.add(new Pair<>(getResources().getString(R.string.payments_pay_wallet), (Fragment) payWallet));
		}
		if (transaction.getPaymentOptionByType(1) != null) {
			tabs.add(new Pair<>(getResources().getString(R.string.payments_pay_online), (Fragment) payOnline));
		}

		// The controller is built once per fragment view; onCreateView drops the previous one.
		if (slidingTabs == null) {
			// Starts on index 0 and uses the activity's fragment manager, not this fragment's
			// child manager.
			slidingTabs = new SlidingTabsController(viewPagerContainer, tabs, 0, (PaymentActivity) getActivity());

			slidingTabs.setFragmentManager(getActivity().getSupportFragmentManager());

			if (!tabs.isEmpty()) {
				currentTab = tabs.get(0).second;
			}
		}
	}

	private void setupPager() {

		slidingTabs.setOnPageChangeListener(pageChangeListener);

		resetTabHeight();
	}

	private void resetTabHeight() {
		ViewGroup.LayoutParams params = slidingTabs.getPagerView().getLayoutParams();
		params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		slidingTabs.getPagerView().setLayoutParams(params);

		viewPagerContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Layout may finish after the fragment is detached; the listener is still removed
				// in that case.
				if (isAdded()) {
					applyTabHeight();
				}

				if (Build.VERSION.SDK_INT < 16) {
					viewPagerContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				} else {
					viewPagerContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
			}
		});
	}

	private void applyTabHeight() {
		ViewGroup.LayoutParams params = slidingTabs.getPagerView().getLayoutParams();

		// Height is that of the first child inside the tab's scroll view; unknown tab types fill
		// the parent.
		if (currentTab instanceof PayWalletFragment) {
			params.height = ((PayWalletFragment) currentTab).getScrollView().getChildAt(0).getHeight();
		} else if (currentTab instanceof PaymentOnlineFragment) {
			params.height = ((PaymentOnlineFragment) currentTab).getScrollView().getChildAt(0).getHeight();
		} else {
			params.height = ViewGroup.LayoutParams.MATCH_PARENT;
		}

		slidingTabs.getPagerView().setLayoutParams(params);
		scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (isAdded()) {
					// If scrollY exceeds content height minus viewport height, it is clamped to
					// that maximum; content 1200 and viewport 800 with scrollY 600 scroll to 400.
					if (scrollView.getScrollY() > scrollView.getChildAt(0).getHeight() - scrollView.getHeight()) {
						scrollView.scrollToAllowed(scrollView.getChildAt(0).getHeight() - scrollView.getHeight());
					}
				}

				if (Build.VERSION.SDK_INT < 16) {
					scrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				} else {
					scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
			}
		});
	}

	@Override
	public boolean handleBackPress() {
		// Only tabs that implement BackHandler may consume the press.
		if (currentTab != null && currentTab instanceof BackHandler)
			return ((BackHandler) currentTab).handleBackPress();
		else
			return false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Screen size may change, so the pager is resized and the tab controller refreshed.
		resetTabHeight();
		if (slidingTabs != null)
			slidingTabs.refreshLayout();
	}

	/**
	 * Implemented here and called by tab fragments whenever their content height changes.
	 */
	public interface HeightListener {
		public void onHeightChanged();
	}

}
