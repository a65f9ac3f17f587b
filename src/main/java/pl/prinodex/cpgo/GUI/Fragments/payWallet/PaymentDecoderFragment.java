/*
 * Lets the user pick which wallet of the current payment transaction to pay from. Each wallet
 * option contributes a label and its credit as a double, in matching order, to a
 * ChooseDecoderComponent. The label is the contract name, or the contract id when the name is
 * null. A click on the component, when a network connection exists, passes the selected index to
 * the hosting PaymentActivity as a flow event.
 */
package pl.prinodex.cpgo.GUI.Fragments.payWallet;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import pl.prinodex.cpgo.GUI.Activities.PaymentActivity;
import pl.prinodex.cpgo.GUI.Components.ChooseDecoderComponent;
import pl.prinodex.cpgo.Media.Payments.CPWallet;
import pl.prinodex.cpgo.Media.Payments.CPWalletsOptionData;
import pl.prinodex.cpgo.Media.Payments.PaymentTransaction;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Utils.Network.NetworkUtils;

public class PaymentDecoderFragment extends Fragment {

    private PaymentTransaction transaction;
    private ChooseDecoderComponent decoderComponent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_payment_choose_decoder, container, false);
        transaction = ((PaymentActivity) getActivity()).getTransaction();
        initViews(v);
        bindListeners();
        return v;
    }

    /**
     * ids and credits stay index-aligned, so the index reported on click maps back to the same
     * entry of transaction.cpWalletOptionsData; with no transaction, the component receives two
     * empty lists.
     */
    private void initViews(View v) {
        decoderComponent = (ChooseDecoderComponent) v.findViewById(R.id.fragment_payment_choose_decoder_view);
        List<String> ids = new ArrayList<>();
        List<Double> credits = new ArrayList<>();
        if (transaction != null) {
            for (CPWalletsOptionData option : transaction.cpWalletOptionsData) {
                CPWallet cpWallet = option.getCpWallet();

                if (cpWallet.getContractName() != null) {
                    ids.add(cpWallet.getContractName());
                } else {
                    ids.add(cpWallet.getContractId());
                }

                credits.add((double) cpWallet.getCredit());
            }
        }

        decoderComponent.setItems(ids, credits);
        decoderComponent.setComponentType(0);
    }

    private void bindListeners() {
        decoderComponent.setOnClickListener(decoderClickListener);
    }

    private View.OnClickListener decoderClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicks while offline are ignored and give no feedback.
            if (NetworkUtils.isConnected()) {
                ((PaymentActivity) getActivity()).onFlowEvent(41,
                        10,
                        decoderComponent.getCurrentlySelectedIndex());
            }
        }
    };
}
