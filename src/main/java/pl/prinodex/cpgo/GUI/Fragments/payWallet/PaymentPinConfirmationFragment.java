/*
 * Asks the user to confirm a payment with a PIN, using a PinChangeView created in mode 2 inside a
 * container that can be swapped for a loading view. A correct PIN reports flow event 47 with code
 * 1 to PaymentActivity. An error tagged with the JSON-RPC code logs the user out and sends them to
 * LoginActivity, and the unknown-error code shows an error dialog. The PIN view outlives the
 * fragment's views and is rebuilt on configuration changes.
 */
package pl.prinodex.cpgo.GUI.Fragments.payWallet;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import pl.prinodex.cpgo.GUI.Activities.LoginActivity;
import pl.prinodex.cpgo.GUI.Activities.PaymentActivity;
import pl.prinodex.cpgo.GUI.Components.PinChange.PinChangeView;
import pl.prinodex.cpgo.GUI.Components.PinChange.PinCheckView;
import pl.prinodex.cpgo.GUI.Contracts.BackHandler;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Session.Management.AuthClient;
import pl.prinodex.cpgo.Session.Management.AuthManager;
import pl.prinodex.cpgo.Utils.AppUtils;
import pl.prinodex.cpgo.Utils.Network.NetworkUtils;
import pl.prinodex.cpgo.Utils.helpers.ScreenUtils;

public class PaymentPinConfirmationFragment extends Fragment implements BackHandler {


    private PinChangeView pinView;
    private FrameLayout container;
    private View loadingView;
    /**
     * Whether the loading view is shown, kept so the state can be restored after the views are
     * rebuilt.
     */
    private boolean hidden = false;

    public PaymentPinConfirmationFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_payment_pin_confirmation, container, false);
        bindViews(rootView);
        // The PIN view is created once; on later view creations it is only reattached to the
        // current activity before its content is rebuilt.
        if (pinView == null) {
            pinView = PinChangeView.create(getActivity(), 2);
        } else {
            pinView.attach(getActivity());
        }
       ((PinCheckView)pinView).setTexts(getString(R.string.payments_pin_confirmation_info), getString(R.string.payments_pin_confirmation));
        // Builds the content, places it in the container, then signals attachment, the same order
        // onConfigurationChanged uses.
        pinView.buildView();
        this.container.addView(pinView.getContentView());
        pinView.onAttached();
        pinView.setListener(pinListener);
        setLoading(hidden);

        return rootView;
    }

    private void setLoading(boolean loading) {
        hidden = loading;
        if (loading){
            container.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
        } else {
            container.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean handleBackPress() {
        // On tablets, back presses never reach the PIN view and this returns false.
        if (!ScreenUtils.isTablet() && pinView != null) {
            return pinView.onBackPressed(false);
        }
        return false;
    }

    private PinChangeView.PinChangeListener pinListener = new PinChangeView.PinChangeListener() {
        @Override
        public void onPinCorrect(String pin, Object tag) {
            ((PaymentActivity) getActivity()).onFlowEvent(47, 1, null);
        }

        @Override
        public void onPinError(String pin, Object tag) {
            // Errors are ignored offline. Only Integer tags are checked: the unknown-error code
            // shows error dialog 3 with the entered pin, the JSON-RPC code logs out, and any other
            // tag does nothing.
            if (!NetworkUtils.isConnected()) {
                return;
            }
            if (tag!=null&&tag instanceof Integer) {
                if (tag == AuthClient.CODE_UNKNOWN_ERROR) {
                    AppUtils.showErrorDialog(getActivity(), 3, pin, "TAG");
                } else if (tag == AuthClient.CODE_JSONRPC2_ERROR) {
                    AuthManager.getInstance().logout(loginListener);
                }
            }
        }

        @Override
        public void onPinForgotten() {
            // Opens the forgotten-PIN link from resources with ACTION_VIEW; ignored offline.
            if (!NetworkUtils.isConnected()) {
                return;
            }
            Intent i = new Intent(Intent.ACTION_VIEW, Uri
                    .parse(getString(R.string.settings_pin_forgotten_link)));
            startActivity(i);
        }
    };


    /**
     * Both logout outcomes do the same thing on the UI thread: open LoginActivity and finish the
     * host, so a failed logout still leaves the payment flow. Nothing happens once the fragment
     * has no activity.
     */
    private AuthManager.AuthCallback loginListener = new AuthManager.AuthCallback() {
        @Override
        public void onSuccess() {
            if (getActivity()!=null){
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
        public void onError(int code, Object extras) {
            if (getActivity()!=null){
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

    private void bindViews(View rootView) {
        container = (FrameLayout) rootView.findViewById(R.id.pin_container);
        loadingView = rootView.findViewById(R.id.pin_loading);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Keeps the existing container and PIN view, rebuilds only the PIN content for the new
        // configuration, and reapplies the loading state.
        super.onConfigurationChanged(newConfig);
        container.removeAllViews();
        pinView.buildView();
        container.addView(pinView.getContentView());
        pinView.onAttached();
        setLoading(hidden);
    }
}
