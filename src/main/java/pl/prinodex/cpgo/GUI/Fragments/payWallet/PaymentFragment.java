/*
 * Shows the purchase screen for one transaction: it fills header rows (dates, platforms, OTG
 * indicator), the title and, on tablets, a poster, then places one of two child pages into a
 * container. setTransaction must run before the view is created, because bindViews reads the
 * transaction while binding. Without one it reports to the activity and stops. selectedPage lives
 * on the fragment rather than the view, so a recreated view reopens the methods page if it was
 * showing. Back presses go first to the methods page's own handler, then step from the methods
 * page back to the access page.
 */
package pl.prinodex.cpgo.GUI.Fragments.payWallet;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.Arrays;

import pl.prinodex.cpgo.Common.thumbs.ThumbnailCache;
import pl.prinodex.cpgo.GUI.Activities.OtgActivity;
import pl.prinodex.cpgo.GUI.Activities.PaymentActivity;
import pl.prinodex.cpgo.GUI.Components.StateIndicator;
import pl.prinodex.cpgo.GUI.Components.SuperScrollView;
import pl.prinodex.cpgo.GUI.Contracts.BackHandler;
import pl.prinodex.cpgo.General.CpGoProcess;
import pl.prinodex.cpgo.Media.Payments.PaymentTransaction;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Session.Management.AuthManager;
import pl.prinodex.cpgo.Utils.helpers.ImageUtils;
import pl.prinodex.cpgo.Utils.helpers.ScreenUtils;
import pl.prinodex.cpgo.Utils.helpers.TextSpanUtils;
import pl.prinodex.cpgo.Utils.helpers.TextSpanUtils.OptionalCallbackSpan.OnSpanClickListener;

public class PaymentFragment extends Fragment implements BackHandler {

	private LinearLayout upperLayout;
	private SimpleDraweeView upperImage;

	private TextView availabilityDateText;
	private TextView availabilityOnText;
	private TextView transmissionDateText;
	private StateIndicator otgIndicator;

	private TableRow availabilityDateRow;
	private TableRow availabilityOnRow;
	private TableRow transmissionDateRow;
	private TableRow otgRow;
	private TextView titleView;
	private FrameLayout otgInfoLayout;
	private TextView otgInfoText;

	private SuperScrollView scrollView;

	private PaymentTransaction transaction;

	/**
	 * Back handler of the child page on screen; null while the access page is shown, so only the
	 * methods page can consume back presses itself.
	 */
	private BackHandler subFragment;
	/**
	 * Stays -1 until the first showSubFragment call; bindViews treats -1 the same as 42.
	 */
	private int selectedPage = -1;

	/**
	 * The span listener may be handed any clicked view, so it acts only when that view is
	 * otgInfoText itself.
	 */
	private OnSpanClickListener otgLinkListener = new OnSpanClickListener() {

		@Override
		public void handleClick(View view) {
			if (otgInfoText != null && otgInfoText.equals(view)) {
				// goto OTG activity
				Intent intent = new Intent(getActivity(), OtgActivity.class);
				startActivity(intent);
			}

		}
	};

	/**
	 * Must be called before onCreateView; a null transaction at bind time stops the screen from
	 * being filled.
	 */
	public void setTransaction(PaymentTransaction transaction) {
		this.transaction = transaction;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_payment, container, false);

		bindViews(view);
		setupListeners();

		return view;
	}

	private void bindViews(View view) {

		upperLayout = (LinearLayout) view.findViewById(R.id.payment_fragment_upper);
		upperImage = (SimpleDraweeView) view.findViewById(R.id.payment_fragment_upper_image);

		availabilityDateText = (TextView) view.findViewById(R.id.payment_availability_date);
		availabilityOnText = (TextView) view.findViewById(R.id.payment_availability_on);
		transmissionDateText = (TextView) view.findViewById(R.id.payment_transmission_date_text);
		otgIndicator = (StateIndicator) view.findViewById(R.id.payment_otg);
		availabilityDateRow = (TableRow) view.findViewById(R.id.payment_availability_date_row);
		availabilityOnRow = (TableRow) view.findViewById(R.id.payment_availability_on_row);
		transmissionDateRow = (TableRow) view.findViewById(R.id.payment_transmission_date);
		otgRow = (TableRow) view.findViewById(R.id.payment_otg_row);

		titleView = (TextView) view.findViewById(R.id.payment_title);
		otgInfoLayout = (FrameLayout) view.findViewById(R.id.payment_otg_info_layout);
		otgInfoText = (TextView) view.findViewById(R.id.payment_otg_info);
		scrollView = (SuperScrollView) view.findViewById(R.id.payment_scroll_view);

		// Views are already bound here, but no rows are filled and no child page is placed; only
		// the activity is notified.
		if (transaction == null) {
			((PaymentActivity) getActivity()).onFlowEvent(40, 14, null);
			return;
		}

		// The OTG info block appears only when no PIN is required. Platforms come from mediaDef if
		// present, else from a non-empty product list, else a fixed pair; a product with an empty
		// list yields the joined "Mobile" and "PC".
		if (!AuthManager.getInstance().getPinRequired()) {
			otgInfoLayout.setVisibility(View.VISIBLE);

			String platforms = TextSpanUtils.joinWithComma(
					transaction.mediaDef != null ? transaction.mediaDef.getPlatforms() :
							(transaction.product != null && transaction.product.getPlatforms().size() > 0 ? transaction.product.getPlatforms() :
									Arrays.asList(new String[]{"Mobile", "PC"}))
			);
			String otgInfo = String.format(getString(R.string.payments_otg_info), platforms);
			// The formatted text gets a clickable activation span wired to otgLinkListener; the
			// movement method below is what lets that span receive taps.
			otgInfoText.setText(TextSpanUtils.buildCallbackText(getActivity(), otgLinkListener, otgInfo, "", getString(R.string.payments_otg_activate)));
			otgInfoText.setMovementMethod(LinkMovementMethod.getInstance());
		}

		ImageUtils.setIndicatorActive(AuthManager.getInstance().getPinRequired(), otgIndicator, otgRow);

		ThumbnailCache poster = null;
		if (transaction.mediaDef != null) {

			// A zero media id shows the publication date as the transmission date and hides
			// availability and both OTG elements, overriding the VISIBLE set above; otherwise the
			// license end date is shown and the transmission row hidden.
			if (transaction.mediaDef.getMediaCpid() == 0) {
				ImageUtils.setTextOrHideRow(transaction.mediaDef.getPublicationDate(), transmissionDateText, transmissionDateRow);
				availabilityDateRow.setVisibility(View.GONE);
				otgInfoLayout.setVisibility(View.GONE);
				otgRow.setVisibility(View.GONE);
			} else {
				ImageUtils.setTextOrHideRow(transaction.mediaDef.getEndLicenseDate(), availabilityDateText, availabilityDateRow);
				transmissionDateRow.setVisibility(View.GONE);
			}
			ImageUtils.setJoinedTextOrHideRow(transaction.mediaDef.getPlatforms(), availabilityOnText, availabilityOnRow);
			poster = transaction.mediaDef.getPosters();

			// Posters are preferred; thumbnails are used when posters are missing or have no
			// sizes.
			if (poster == null || !poster.hasSizes()) {
				poster = transaction.mediaDef.getThumbnails();
			}
		} else {
			// Without mediaDef the product is dereferenced, so a transaction must carry one of the
			// two.
			availabilityDateRow.setVisibility(View.GONE);
			availabilityOnRow.setVisibility(View.GONE);
			transmissionDateRow.setVisibility(View.GONE);
			poster = transaction.product.getThumbnails();
		}

		if (transaction.mediaDef != null) {
			// The title gets an age span sized 20 dp, converted to pixels for the current screen.
			CharSequence title = TextSpanUtils.createAgeSpan(transaction.mediaDef.getTitle(), ScreenUtils.dpToPx(20), transaction.mediaDef.getAgeRestriction(), getContext());
			titleView.setText(title);
		} else {
			titleView.setText(transaction.product.getName());
		}

		// A poster is shown only on tablets and only when it has sizes; otherwise the image view
		// is removed from layout.
		if (ScreenUtils.isTablet() && poster != null && poster.hasSizes()) {
			if (transaction.mediaDef == null) {
				// INVISIBLE, unlike the earlier GONE, makes these rows take space again while
				// staying blank, which adds to the height the poster is sized from.
				availabilityDateRow.setVisibility(View.INVISIBLE);
				availabilityOnRow.setVisibility(View.INVISIBLE);
			}
			final View upperTitleData = view.findViewById(R.id.payment_fragment_upper_title_data);
			final ThumbnailCache posterCache = poster;
			// The title block's height is known only after layout, so sizing waits for it. The
			// image height equals that height, and widthForHeight derives the width; the listener
			// removes itself so this runs once.
			upperTitleData.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					ImageUtils.loadImage(getActivity(), upperImage, posterCache, upperTitleData.getHeight(), false);
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) upperImage.getLayoutParams();
					params.height = upperTitleData.getHeight();
					params.width = posterCache.widthForHeight(upperTitleData.getHeight());
					upperImage.setLayoutParams(params);
					//fallback for API < 16, with deprecated methods
					if (Build.VERSION.SDK_INT < 16) {
						upperTitleData.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					} else {
						upperTitleData.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}
				}
			});
		} else {
			upperImage.setVisibility(View.GONE);
		}

		// Reopens the methods page if it was chosen before this view was created; any other value
		// opens the access page.
		if (selectedPage == 43) {
			showSubFragment(selectedPage);
		} else {
			showSubFragment(42);
		}
	}

	private void setupListeners() {
	}

	public void showSubFragment(int page) {

		selectedPage = page;
		Fragment newFragment = null;
		// 42: payment access page, 43: payment methods page
		switch (page) {
			case 42:
				newFragment = new PaymentAccessFragment();
				((PaymentAccessFragment) newFragment).setContainers(upperLayout, scrollView);

				subFragment = null;
				((PaymentActivity) getActivity()).onFlowEvent(40, 15, null);
				break;
			case 43:
				newFragment = new PaymentMethodsFragment();

				String category = CpGoProcess.getStringResource(R.string.gemius_prism_cat_payments);
				// report payment categories to Gemius
				CpGoProcess.getInstance().trackEvent("Interfejs/Przegl\u0105danie", category);
				CpGoProcess.getInstance().sendPageView();

				((PaymentMethodsFragment) newFragment).setScrollView(scrollView);

				subFragment = (BackHandler) newFragment;
				break;
			default:
				return;
		}

		android.support.v4.app.FragmentTransaction beginTransaction = getChildFragmentManager().beginTransaction();
		// Arguments are enter, exit, pop-enter and pop-exit animations.
		beginTransaction.setCustomAnimations(R.anim.fade_out, R.anim.fade_in, R.anim.fade_out, R.anim.fade_in);
		beginTransaction.replace(R.id.payment_subfragment_container, newFragment);
		// The replacement is not added to the back stack, so returning from page 43 to 42 is done
		// by handleBackPress rather than by the fragment manager.
		beginTransaction.commit();
	}

	@Override
	public boolean handleBackPress() {
		// Returning false on the access page leaves the back press to the caller.
		if (subFragment != null && subFragment.handleBackPress())
			return true;
		if (selectedPage == 43) {
			showSubFragment(42);
			return true;
		}
		return false;
	}
}
