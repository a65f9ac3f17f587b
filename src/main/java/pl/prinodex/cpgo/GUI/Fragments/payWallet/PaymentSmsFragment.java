/*
 * Shows the SMS payment layout and stores the current transaction taken from the host
 * PaymentActivity; it registers no listeners.
 */
package pl.prinodex.cpgo.GUI.Fragments.payWallet;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import pl.prinodex.cpgo.GUI.Activities.PaymentActivity;
import pl.prinodex.cpgo.Media.Payments.PaymentTransaction;
import pl.prinodex.cpgo.R;

/**
 * Displays fragment with payment via sms.
 */
public class PaymentSmsFragment extends Fragment {


    private PaymentTransaction transaction;

    public PaymentSmsFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_payment_pay_sms, container, false);
        bindViews(rootView);
        bindListeners();
        return rootView;
    }

    /**
     * Always returns null, so callers must cope with this fragment having no scroll view.
     */
    public ScrollView getScrollView(){
        return null;
    }

    private void bindViews(View rootView) {
        // The host must be a PaymentActivity, otherwise the cast throws when the view is created.
        transaction = ((PaymentActivity) getActivity()).getTransaction();
    }

    private void bindListeners() {
    }
}
