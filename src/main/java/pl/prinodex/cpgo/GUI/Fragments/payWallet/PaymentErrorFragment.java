/*
 * Shows the error text of a failed wallet transaction with repeat and return buttons, and forwards
 * the user's choice to the hosting PaymentActivity as flow events; back press acts like return.
 * showError and hideRepeatButton may arrive before or after the view exists. Their effects are
 * therefore kept in fields and reapplied by bindViews on creation and after each configuration
 * change, when the inner layout is re-inflated into the same container.
 */
package pl.prinodex.cpgo.GUI.Fragments.payWallet;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import pl.prinodex.cpgo.GUI.Activities.PaymentActivity;
import pl.prinodex.cpgo.GUI.Contracts.BackHandler;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Session.Management.PaymentService;
import pl.prinodex.cpgo.Utils.Errors.ApiResolver;
import pl.prinodex.cpgo.Utils.Errors.RpcException;
import pl.prinodex.cpgo.Utils.Network.NetworkUtils;
import pl.prinodex.cpgo.Utils.helpers.ScreenUtils;

public class PaymentErrorFragment extends Fragment implements BackHandler {

    private Button repeatButton;
    private Button returnButton;

    private View leftBorder;
    private View rightBorder;

    /**
     * False before onCreateView and while onConfigurationChanged rebuilds the views, which tells
     * hideRepeatButton that the button reference may not be current.
     */
    private boolean viewCreated = false;
    /**
     * Once set, it stays true, so every later rebuild hides the repeat button again.
     */
    private boolean hideRepeatPending = false;

    private TextView errorTextView;

    private String errorCode;
    private String errorMessage;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.payment_error_button_repeat:
                    // Repeat needs a network connection, while return works offline.
                    if (NetworkUtils.isConnected()) {
                        ((PaymentActivity) getActivity()).onFlowEvent(49,
                                13,
                                null);
                    }
                    break;

                case R.id.payment_error_button_return:
                    // Return
                    ((PaymentActivity) getActivity()).onFlowEvent(49, 12, null);
                    break;

            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The wrapper lets onConfigurationChanged clear and refill getView() without replacing the
        // fragment's root view.
        View containerView = inflater.inflate(R.layout.fragment_container, container, false);

        View view = inflater.inflate(R.layout.fragment_payment_error, null);
        ((ViewGroup) containerView).addView(view);

        bindViews(view);
        bindClickListeners();
        viewCreated = true;

        return containerView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        viewCreated = false;

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);

        View actualView = inflater.inflate(R.layout.fragment_payment_error, null);
        ViewGroup containerView = (ViewGroup) getView();
        containerView.removeAllViews();

        containerView.addView(actualView);

        bindViews(actualView);
        bindClickListeners();

        viewCreated = true;
    }

    /**
     * Hides the button immediately if the views exist and records the request in either case; on
     * tablets the empty side borders are shown to fill the space the button leaves.
     */
    public void hideRepeatButton() {
        if (viewCreated) {
            hideRepeatPending = true;
            repeatButton.setVisibility(View.GONE);
            if (ScreenUtils.isTablet()) {
                leftBorder.setVisibility(View.VISIBLE);
                rightBorder.setVisibility(View.VISIBLE);
            }
        } else {
            hideRepeatPending = true;
        }
    }

    private void bindViews(View v) {
        repeatButton = (Button) v.findViewById(R.id.payment_error_button_repeat);
        returnButton = (Button) v.findViewById(R.id.payment_error_button_return);
        leftBorder = v.findViewById(R.id.payment_error_empty_border_left);
        rightBorder = v.findViewById(R.id.payment_error_empty_border_right);
        errorTextView = (TextView) v.findViewById(R.id.payment_error_text);
        // Reapplies a message that arrived before this view was bound; the isAdded check keeps
        // getString from being called on a detached fragment.
        if (errorTextView != null && isAdded() && errorMessage != null) {
            errorTextView.setText(String.format(getString(R.string.payments_wallet_transaction_error_info), errorMessage));
        }

        if (hideRepeatPending) {
            repeatButton.setVisibility(View.GONE);
            if (ScreenUtils.isTablet()) {
                leftBorder.setVisibility(View.VISIBLE);
                rightBorder.setVisibility(View.VISIBLE);
            }
        }
    }

    private void bindClickListeners() {
        repeatButton.setOnClickListener(clickListener);
        returnButton.setOnClickListener(clickListener);
    }

    /**
     * Stores the values first so a later bindViews can show them. Only while the fragment is
     * attached does it update the text and pass an RpcException carrying the formatted text to
     * PaymentService.handleError, so a call made while detached reports nothing.
     */
    public void showError(String error, String message) {
        this.errorCode = error;
        this.errorMessage = message;
        if (isAdded()) {
            String errorText = String.format(getString(R.string.payments_wallet_transaction_error_info), this.errorMessage);
            if (errorTextView != null) {
                errorTextView.setText(errorText);
            }

            PaymentService.handleError(new RpcException(ApiResolver.ApiErrorCode.CHECK_PRODUCT_ACCESS_TRANSACTION_NOT_COMPLETED, "", errorText, null));
        }
    }

    /**
     * Consumes the back press by returning true, routing navigation through the same flow event as
     * the return button.
     */
    @Override
    public boolean handleBackPress() {
        ((PaymentActivity) getActivity()).onFlowEvent(49, 12, null);
        return true;
    }
}
