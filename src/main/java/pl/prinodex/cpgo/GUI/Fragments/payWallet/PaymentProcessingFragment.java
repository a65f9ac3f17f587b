/*
 * Shows a processing screen with the payment id and returns true from every back press.
 */
package pl.prinodex.cpgo.GUI.Fragments.payWallet;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import pl.prinodex.cpgo.GUI.Contracts.BackHandler;
import pl.prinodex.cpgo.R;

/**
 * Displays fragment with payment status.
 */
public class PaymentProcessingFragment extends Fragment implements BackHandler {


    private TextView idText;
    private String paymentId;

    public PaymentProcessingFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_payment_processing, container, false);
        idText = (TextView) rootView.findViewById(R.id.payment_processing_id_text);
        // setPaymentId may run before or after this: it stores the id and sets the text only once
        // the view exists, and any stored id is applied here.
        if (paymentId != null){
            idText.setText(String.format(getString(R.string.payments_processing_id), paymentId));
        }
        return rootView;
    }

    public void setPaymentId(String data){
        paymentId = data;
        if (idText != null){
            idText.setText(String.format(getString(R.string.payments_processing_id), paymentId));
        }
    }

    @Override
    public boolean handleBackPress() {
        return true;
    }
}
