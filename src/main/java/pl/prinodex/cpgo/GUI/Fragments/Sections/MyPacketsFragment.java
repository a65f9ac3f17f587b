/*
 * Shows the user's packets by swapping a child fragment inside a container according to a state:
 * loading, no packets, packet list or error. startLoading asks ProductCache for products, and
 * packetsCallback drives a two-step flow tracked by productTransaction's current request: 4 for
 * products, then 5 for purchases. The purchases that are packets and not yet expired decide
 * between the list and the empty screen. Errors carrying an exception retry up to three times
 * after a 2 second pause; errors without one map the status to the empty or error screen. The
 * state returns to loading when ProductCache reports expired packets on creation or resume, or
 * when reloadPackets is called.
 */
package pl.prinodex.cpgo.GUI.Fragments.Sections;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import pl.prinodex.cpgo.Common.AppLog;
import pl.prinodex.cpgo.Common.ProductCache;
import pl.prinodex.cpgo.General.CpGoProcess;
import pl.prinodex.cpgo.GUI.Components.BaseFragment;
import pl.prinodex.cpgo.GUI.CustomViews.ToastHelper;
import pl.prinodex.cpgo.GUI.Fragments.LoadingFragment;
import pl.prinodex.cpgo.Media.GetProductTransaction;
import pl.prinodex.cpgo.Media.Payments.Product;
import pl.prinodex.cpgo.Media.Payments.Purchase;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Session.Management.PaymentService;
import pl.prinodex.cpgo.Utils.AppUtils;
import pl.prinodex.cpgo.Utils.Errors.RpcException;
import pl.prinodex.cpgo.Utils.helpers.FeedbackUtils;

public class MyPacketsFragment extends BaseFragment {

	/**
	 * State codes understood by showState; each one selects the child fragment to display.
	 */
	private final static int TYPE_DEFAULT = 0;
	private final static int TYPE_NO_PACKETS = 1;
	private final static int TYPE_PACKET_LIST = 2;
	private final static int TYPE_ERROR_PACKETS = 3;

	private int state = TYPE_DEFAULT;
	/**
	 * Counts retries after errors that carry an exception and is shared by both callbacks; once it
	 * reaches 3, no more retries are made.
	 */
	private int retryCount = 0;
	/**
	 * Tracks which request (4 for products, 5 for purchases) is in flight; startLoading creates a
	 * new one.
	 */
	private GetProductTransaction productTransaction;
	/**
	 * Filled in the purchases step and handed to PacketsFragment when the list is shown.
	 */
	private List<Purchase> purchases;
	private List<Product> products;

    @Override
    public View onCreateView(final LayoutInflater lInflater, ViewGroup container, Bundle savedInstanceState) {

		View v = lInflater.inflate(R.layout.fragment_my_packets, container, false);

		// If the cache has not expired, state keeps its previous value, so a recreated view shows
		// the last screen without fetching again.
		if (ProductCache.getInstance().isPacketsExpired() == true)
			state = TYPE_DEFAULT;

		setupViews(v);
		createListeners();

        return v;
    }

	@Override
	public void createListeners() {

	}
	
	@Override
	public String getTitle() {
		return CpGoProcess.getAppContext().getString(R.string.title_my_packets);
	}

	@Override
	public String getAnalyticsPath() {
		return CpGoProcess.getAppContext().getString( R.string.gemius_prism_cat_my_packets );
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
	public void setupViews(View v) {

		// setupViews never reads its argument, which is why callers can pass null.
		showState(state);

		// Only the loading state starts the network fetch.
		if(state == TYPE_DEFAULT )
			startLoading();
	}

	public void reloadPackets() {
		// The isAdded check is needed because showState uses the child fragment manager, which
		// requires an attached fragment.
		if (isAdded()) {
			state = TYPE_DEFAULT;
			setupViews(null);
		}
	}

	@Override
	public void onResume () {
		super.onResume();

		// Reloads only when the cache has expired and a result screen is showing, so a load
		// already in progress is not started twice.
		if (ProductCache.getInstance().isPacketsExpired() == true) {
			if (state != TYPE_DEFAULT) {
				if (isAdded()) {
					state = TYPE_DEFAULT;
					setupViews(null);
				}
			}
		}
	}

	private void showState(int type) {
		// state is stored before the switch, so an unknown type still changes state even though it
		// leaves the screen as it is.
		state = type;
		Fragment fragment = null;

		switch(type) {
			case TYPE_DEFAULT: {
				fragment = new LoadingFragment();
				break;
			}
			case TYPE_NO_PACKETS: {
				fragment = new NoPacketsFragment();
				break;
			}
			case TYPE_PACKET_LIST: {
				fragment = new PacketsFragment();
				((PacketsFragment)fragment).showPurchases(purchases);
				break;
			}
			case TYPE_ERROR_PACKETS: {
				fragment = new ErrorPacketsFragment();
				break;
			}
			default:
				return;
		}

		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		transaction.setCustomAnimations(R.anim.fade_out, R.anim.fade_in, R.anim.fade_out, R.anim.fade_in);
		// replace removes whichever child fragment was shown before.
		transaction.replace(R.id.my_packets_container, fragment);
		transaction.commit();
	}

	private PaymentService.PaymentCallback packetsCallback = new PaymentService.PaymentCallback() {
		@Override
		public void onResult(Object result, boolean last) {

			// Results that arrive after the fragment is detached are dropped.
			if( !isAdded() )
				return;

			if( productTransaction.getCurrentRequest() == 4 ) {
				// First GetProducts succeeded - now fetch purchases
				// To have only packets from all products one by one
				List<Product> resProducts = (List<Product>)result;
				// Removes non-packet products in place and steps i back after each removal so the
				// next element is not skipped. For example, [packet, other, other, packet] removes
				// index 1, goes back to i=1, removes the second "other", and ends with two
				// packets.
				for(int i=0; i< resProducts.size(); i++) {
					if(!resProducts.get(i).getSubType().equals("packet")) {
						resProducts.remove(i);
						i--;
					}
				}

				products = resProducts;
				// Purchases are fetched only when at least one packet product remains.
				if( resProducts.size() > 0 ) {

					ProductCache.getInstance().setProducts( products );

					// Switching to request 5 before the fetch sends the response into the
					// purchases branch.
					productTransaction.setCurrentRequest(5);
					PaymentService.getInstance().fetchPurchases(null, true, null, null, packetsCallback);
				}

			} else if( productTransaction.getCurrentRequest() == 5 ) {

				purchases = new ArrayList<>();
				List<Purchase> resPurchases = (List<Purchase>)result;
				// A purchase is kept only if its product is a packet, matches a product from the
				// first step by id, and has no expiry date or one that is still in the future; a
				// purchase that expired yesterday hits the break and is skipped.
				for(Purchase p : resPurchases) {
					Product parentProduct = p.getProduct();

					if(parentProduct == null || parentProduct.getSubType().equals("packet") == false)
						continue;

					for(Product prod : products) {
						if(prod.getId().equals(parentProduct.getId())) {

							Date ex = p.getExpiryDate();
							if (ex != null) {
								if (ex.getTime() < System.currentTimeMillis()) {
									break;
								}
							}
							purchases.add(p);
							prod.markExpired();
							break;
						}
					}
				}


				if (getActivity() != null) {

					// showState commits a fragment transaction, so it is posted to the UI thread.
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (purchases.size() > 0)
								showState(TYPE_PACKET_LIST);
							else
								showState(TYPE_NO_PACKETS);
						}
					});
				}
			}
		}

		@Override
		public void onError(RpcException e, int status, boolean isPending) {
			// The status is logged even when the fragment is already detached.
			AppLog.info(getTitle(), "Payments fail " + status);

			if( !isAdded() )
				return;

			if(e != null ) {

		    	// Errors while retryCount is 0, 1 or 2 trigger a retry, and the toast appears only
		    	// on the first one; a fourth error shows the error dialog.
		    	if( retryCount < 3 ) {
		    		
		    		retryCount++;
		    		
		    		if( retryCount == 1 ) {
		    			AppUtils.showRetryToast(getActivity());
		    		}
		    		
		    		// A failure on the products step restarts the whole load, while a failure on
		    		// the purchases step refetches only purchases; sleepQuietly blocks the calling
		    		// thread for 2000 ms.
		    		if(productTransaction.getCurrentRequest() == 4) {
		    			
		    			AppUtils.sleepQuietly(2000L);
						startLoading();
		    			
		    		} else if( productTransaction.getCurrentRequest() == 5 ) {
		    			
		    			AppUtils.sleepQuietly(2000L);
						PaymentService.getInstance().fetchPurchases(null, true, null, null, packetsCallback);
		    		}	    
		    		
		    	} else {
		    		
		    		String message = getString(R.string.error_text);
					AppUtils.showErrorDialog(getActivity(), 3, message, "");
		    	}
			} else {

				// Without an exception, status 200 or 106 on the purchases step means no packets;
				// any other status, or any failure on the products step, shows the error screen.
				if (productTransaction.getCurrentRequest() == 5) {
					if (status == 200 ||
							status == 106) {

						if (getActivity() != null) {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									showState(TYPE_NO_PACKETS);
								}
							});
						}
					} else {
						// Posting to the main looper reaches the UI thread without needing
						// getActivity.
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								showState(TYPE_ERROR_PACKETS);
							}
						});
					}

				} else {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							showState(TYPE_ERROR_PACKETS);
						}
					});
				}
			}
		}
	};


	private PaymentService.PaymentCallback refreshCallback = new PaymentService.PaymentCallback() {
		@Override
		public void onResult(Object result, boolean isPending) {
			if( !isAdded() )
				return;

			// Resets purchases to an empty list without changing the screen.
			purchases = new ArrayList<>();
    	}

		@Override
		public void onError(RpcException e, int status, boolean isPending) {

			if( !isAdded() )
				return;

			if( getActivity() == null )
				return;

			if( e != null ) {

		    	if( retryCount < 3 ) {
		    		
		    		retryCount++;
		    		
		    		if( retryCount == 1 )
		    			AppUtils.showRetryToast(getActivity());
		    		
		    		// Here the 2 second pause runs on a new thread before startLoading, so the
		    		// calling thread is not blocked.
		    		new Thread(new Runnable() {
		    			@Override
						public void run() {
		    				AppUtils.sleepQuietly(2000L);
							startLoading();
		    			}
		    		}).start();
		    		
		    	} else {
					AppUtils.showGenericErrorDialog(getActivity(), new FeedbackUtils.ErrorEmailListener(e));
				}
		    	
			} else {


				// 200 shows the empty screen; 106 shows a download-error toast and then the empty
				// screen; any other status changes nothing.
				switch(status) {
					case 200: {

						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showState(TYPE_NO_PACKETS);
							}
						});
						break;
					}
					case 106:

						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ToastHelper.showLong(getString(R.string.my_packets_download_error), getActivity());
							}
						});

						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showState(TYPE_NO_PACKETS);
							}
						});
						break;
				}
			}
		}
	};

	private void startLoading() {

		productTransaction = new GetProductTransaction();
		// Request 4 is set before the fetch so the first result is handled as products.
		productTransaction.setCurrentRequest(4);
		ProductCache.getInstance()
				.fetchProducts( "packet", packetsCallback);
	}

	@Override
	public boolean interceptTouch(MotionEvent ev) {
		return false;
	}

	@Override
	public int getFragmentId() {
		// Section identifier 6.
		return 6;
	}
}
