/*
 * Shows a PIN entry screen by placing a PinChangeView controller inside a container layout, and
 * reports the outcome to the host activity when that activity implements
 * ActivityCallbacks.ControllerCallbacks. Subtext and divider settings are kept in fields, so calls
 * made before the view exists take effect when onCreateView inflates the layout.
 * onConfigurationChanged rebuilds the same layout for the new configuration and reuses the
 * controller. A rejection carrying the JSON-RPC error code logs the user out, and both logout
 * outcomes open LoginActivity and finish the current activity.
 */
package pl.prinodex.cpgo.GUI.Fragments.Misc;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import pl.prinodex.cpgo.GUI.Activities.LoginActivity;
import pl.prinodex.cpgo.GUI.Components.PinChange.PinChangeView;
import pl.prinodex.cpgo.GUI.Contracts.ActivityCallbacks;
import pl.prinodex.cpgo.GUI.Contracts.BackHandler;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Session.Management.AuthClient;
import pl.prinodex.cpgo.Session.Management.AuthManager;
import pl.prinodex.cpgo.Utils.AppUtils;
import pl.prinodex.cpgo.Utils.helpers.ScreenUtils;

public class PinValidationFragment extends Fragment implements BackHandler {

    /**
     * Kept so that text set before onCreateView is applied once the views are inflated; null keeps
     * the layout's own text and leaves the second subtext line visible.
     */
    private String subtext = null;
    private View pinLoadingView;
    private View pinMainView;
    /**
     * Last value passed to setLoadingState; it is reapplied after every rebuild of the layout.
     */
    private boolean loading = false;
    /**
     * Created once and kept when the view is recreated; later passes only rebind it to the current
     * activity.
     */
    private PinChangeView pinChangeController;
    private TextView subtextView;
    private TextView subtextView2;
    private ImageView dividerView;
    /**
     * Remembered so that hideDivider also takes effect when it is called before the view exists.
     */
    private boolean dividerHidden;

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup fragmentContainer = (ViewGroup) inflater.inflate(R.layout.fragment_container, container, false);

        // Inflated without a parent, then added to fragmentContainer after the PIN view has been
        // placed into pin_container.
        View view = inflater.inflate(R.layout.fragment_pin_validation, null);
        
        ViewGroup pinChangeContainer = (ViewGroup) view.findViewById(R.id.pin_container);

        pinMainView = view.findViewById(R.id.pin_main_view);
        pinLoadingView = view.findViewById(R.id.pin_loading);
        
        subtextView = (TextView) view.findViewById(R.id.pin_validation_subtext);
        subtextView2 = (TextView) view.findViewById(R.id.pin_validation_subtext_2);
        dividerView = (ImageView) view.findViewById(R.id.pin_validation_divider);
        
        if (subtext != null) {
            subtextView.setText(subtext);
            subtextView2.setVisibility(View.GONE);
        }
        
        if (dividerHidden) {
            dividerView.setVisibility(View.INVISIBLE);
        }
        
        // The first pass builds the controller for the current activity; later passes point the
        // existing controller at the activity the fragment is now attached to.
        if (pinChangeController == null) {
        	pinChangeController = PinChangeView.newInstance(getActivity(), 2);
        } else {
        	pinChangeController.setActivity(getActivity());
        }
        // prepareLayout runs before getView so the controller's view is ready to be added, and
        // onLayoutAttached runs only after the whole tree is inside fragmentContainer.
        pinChangeController.prepareLayout();
        pinChangeContainer.addView(pinChangeController.getView());
        
        fragmentContainer.addView(view);
        
        pinChangeController.onLayoutAttached();
        pinChangeController.setListener(pinChangeListener);
        // Must come after the binding above, because it touches pinMainView and pinLoadingView.
        setLoadingState(loading);
        
        return fragmentContainer;
    }

    /**
     * Stores the text and updates a view that already exists; unlike onCreateView, this does not
     * hide the second subtext line.
     */
    public void setSubtext(String text) {
        subtext = text;
        if (subtextView != null) {
            subtextView.setText(subtext);
        }
    }

    /**
     * Acts only on a view that already exists; the visibility is not stored, so a rebuilt layout
     * shows its default.
     */
    public void setSubtextVisible(boolean visible) {
        if (subtextView != null) {
            subtextView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void hideDivider() {
        dividerHidden = true;
        if (dividerView != null) {
            dividerView.setVisibility(View.INVISIBLE);
        }
    }
    
    private PinChangeView.PinChangeListener pinChangeListener = new PinChangeView.PinChangeListener() {

        @Override
        public void onPinAccepted(String pinString, Object data) {
			// Sends result 1 under request 20 only when the activity implements
			// ControllerCallbacks; otherwise acceptance has no visible effect here.
			FragmentActivity activity = getActivity();
			if (activity instanceof ActivityCallbacks.ControllerCallbacks) {
				((ActivityCallbacks.ControllerCallbacks) activity).onFragmentResult(20, 1, null);
			}
        }

        @Override
        public void onPinRejected(String pinString, Object reason) {
			// Integer reasons are compared with two AuthClient codes; any other code falls through
			// with no action.
			if (reason != null && reason instanceof Integer) {
				if (reason == AuthClient.CODE_UNKNOWN_ERROR) {
					AppUtils.showErrorDialog(getActivity(), 3, pinString, "TAG");
				} else if (reason == AuthClient.CODE_JSONRPC2_ERROR) {
					AuthManager.getInstance().logout(validationListener);
				}
			}

			// A null reason with a non-null pinString shows pinString in an error dialog; here
			// this is the anonymous listener, so the tag is that inner class's name.
			if (reason == null && pinString != null) {
				AppUtils.showErrorDialog(getActivity(), 3, pinString, this.getClass().getName());
			}
		}

		@Override
		public void onCancelled() {
			// Cancelling sends result 0 under the same request 20.
			FragmentActivity activity = getActivity();
			if (activity instanceof ActivityCallbacks.ControllerCallbacks) {
				((ActivityCallbacks.ControllerCallbacks) activity).onFragmentResult(20, 0, null);
			}
		}
    };

    // Either outcome of ending the session sends the user back to the login screen.
    private AuthManager.AuthCallback validationListener = new AuthManager.AuthCallback() {
        @Override
        public void onSuccess() {
            // The callback can arrive off the main thread, so the switch to LoginActivity is
            // posted to the UI thread, and it is skipped if the fragment is already detached.
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(getActivity(), LoginActivity.class);
                        startActivity(intent);
                        getActivity().finish();
                    }
                });
            }
        }

        @Override
        public void onError(int i_jsonCode, Object error) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(getActivity(), LoginActivity.class);
                        startActivity(intent);
                        getActivity().finish();
                    }
                });
            }
        }
    };
    
    @Override
    public boolean handleBackPress() {
    	// On tablets this always returns false; on phones it returns the controller's answer, or
    	// false when there is no controller.
    	if ( !ScreenUtils.isTablet() ) {	
    		if (pinChangeController != null) {
    			return pinChangeController.handleBackPress(false);
    		}
    	}
    	
		return false;
    }
    
    private void setLoadingState(boolean loading) {
        this.loading = loading;
        if (loading) {
            pinMainView.setVisibility(View.GONE);
            pinLoadingView.setVisibility(View.VISIBLE);
        } else {
            pinMainView.setVisibility(View.VISIBLE);
            pinLoadingView.setVisibility(View.GONE);
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	
    	// getView returns the container built in onCreateView; it is emptied and refilled with a
    	// freshly inflated layout for the new configuration.
    	ViewGroup fragmentContainer = (ViewGroup) getView();
    	
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.fragment_pin_validation, null);
        
        ViewGroup pinChangeContainer = (ViewGroup) view.findViewById(R.id.pin_container);
        
        pinMainView = view.findViewById(R.id.pin_main_view);
        pinLoadingView = view.findViewById(R.id.pin_loading);
        
        subtextView = (TextView) view.findViewById(R.id.pin_validation_subtext);
        subtextView2 = (TextView) view.findViewById(R.id.pin_validation_subtext_2);
        
        if (subtext != null) {
            subtextView.setText(subtext);
            subtextView2.setVisibility(View.GONE);
        }
        
        fragmentContainer.removeAllViews();
        
        pinChangeController.prepareLayout();
        
        pinChangeContainer.addView(pinChangeController.getView());
        fragmentContainer.addView(view);
        
        pinChangeController.onLayoutAttached();
        
        // Applies the saved loading flag to the newly bound views.
        setLoadingState(loading);
    }
}
