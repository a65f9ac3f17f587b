/*
 * Shows the purchase options for the product in the hosting PaymentActivity's transaction and lets
 * the user pick one. populateOptions gathers the product's own offers plus those of related
 * products with sub type "packet" and skips offers whose name ends in a repeatable marker. It then
 * adds one AccessOptionComponent per remaining offer that has wallet or transfer payment options,
 * labelled with the cheapest total price. Tapping a component writes the chosen offer into the
 * shared PaymentTransaction and raises a flow event; tapping the linked product text opens that
 * packet's media card. On a configuration change the layout is re-inflated and both steps run
 * again.
 */
package pl.prinodex.cpgo.GUI.Fragments.payWallet;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

import pl.prinodex.cpgo.Common.ProductCache;
import pl.prinodex.cpgo.GUI.Activities.MediaCardActivity;
import pl.prinodex.cpgo.GUI.Activities.PaymentActivity;
import pl.prinodex.cpgo.GUI.Components.AccessOptionComponent;
import pl.prinodex.cpgo.GUI.CustomViews.ToastHelper;
import pl.prinodex.cpgo.Media.Payments.Offer;
import pl.prinodex.cpgo.Media.Payments.PaymentOption;
import pl.prinodex.cpgo.Media.Payments.PaymentTransaction;
import pl.prinodex.cpgo.Media.Payments.Product;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Utils.Network.NetworkUtils;
import pl.prinodex.cpgo.Utils.helpers.ScreenUtils;
import pl.prinodex.cpgo.Utils.helpers.TextSpanUtils;

public class PaymentAccessFragment extends Fragment {

    /**
     * The loops below start at index 1 and treat a child count of 1 as no options, which relies on
     * the inflated layout putting one non-offer view first.
     */
    private LinearLayout optionsContainer;
    private LinearLayout noOptionsContainer;

    /**
     * Supplied by the host through setContainers and used only to size the empty-state view; they
     * must be set before onCreateView runs whenever no option ends up shown.
     */
    private LinearLayout topContainer;
    private ScrollView scrollView;

    private PaymentTransaction transaction;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The inner layout is wrapped in a generic container so that onConfigurationChanged can
        // swap it out by clearing getView().
        View containerView = inflater.inflate(R.layout.fragment_container, container, false);

        View actualView = inflater.inflate(R.layout.fragment_payment_access_type, null);
        ((ViewGroup) containerView).addView(actualView);

        // populateOptions must run first, because bindClickListeners walks the children it adds.
        populateOptions(actualView);
        bindClickListeners();

        return containerView;
    }

    public void setContainers(LinearLayout topContainer, ScrollView scrollView) {
        this.topContainer = topContainer;
        this.scrollView = scrollView;
    }

    private void populateOptions(View viewRoot) {
        optionsContainer = (LinearLayout) viewRoot.findViewById(R.id.payment_options_container);
        noOptionsContainer = (LinearLayout) viewRoot.findViewById(R.id.payment_options_no_options);

        // The transaction object is shared with PaymentActivity, and option clicks change it in
        // place.
        transaction = ((PaymentActivity) getActivity()).getTransaction();

        List<Offer> offers = new ArrayList<>();
        List<Offer> mainOffers = transaction.product.getOffers();
        if (mainOffers != null && mainOffers.size() > 0) {
            offers.addAll(mainOffers);
        }

        List<Product> relatedProducts = transaction.product.getRelatedProducts();
        if (relatedProducts != null && relatedProducts.size() > 0) {
            for (Product relatedProduct : relatedProducts) {
                // Only related products with sub type "packet" contribute offers. Each of those
                // offers is tagged with its product, so the label can name it and a click can
                // switch the transaction's product.
                if (relatedProduct.getSubType().equals("packet")) {
                    List<Offer> relatedOffers = relatedProduct.getOffers();
                    if (relatedOffers != null && relatedOffers.size() > 0) {
                        offers.addAll(relatedOffers);

                        for (Offer off : relatedOffers) {
                            off.setRelatedProduct(relatedProduct);
                        }
                    }
                }
            }
        }

        for (Offer offer : offers) {
            // Durations are in seconds: 259200 s is 72 h, which is above 48, so the offer counts
            // as multi, while 86400 s (24 h) keeps the plain access text.
            long accessHours = offer.getDuration() / 3600;
            boolean multi = accessHours > 48;
            String accessText = getString(R.string.payments_access_for) + " " + TextSpanUtils.formatAccessHours(getActivity(), offer.getDuration());
            CharSequence text1 = accessText;

            // The word after the last space of the offer name decides the label; a name with no
            // space yields the whole name, because lastIndexOf returns -1.
            String additionalPart = offer.getName().substring(offer.getName().lastIndexOf(" ") + 1);
            String buttonClickStringId = "";
            if (additionalPart.equals(getString(R.string.payments_access_extending_compare))) {
                buttonClickStringId = getString(R.string.payments_access_extending);
            } else if (additionalPart.equals(getString(R.string.payments_access_repeatable_compare_1)) || additionalPart.equals(getString(R.string.payments_access_repeatable_compare_2)) || additionalPart.equals(getString(R.string.payments_access_repeatable_compare_3))) {
                buttonClickStringId = getString(R.string.payments_access_repeatable);
                // Repeatable offers are never shown; the loop moves straight to the next offer.
                continue;
            } else {
                if (multi) {
                    buttonClickStringId = getString(R.string.payments_access_single);
                }
            }

            String relatedProductString = "";
            if (offer.getRelatedProduct() != null) {
                relatedProductString = offer.getRelatedProduct().getName();
            }

            // Multi-day offers of the main product show the offer name with empty link text, while
            // related-product offers keep the duration text and pass the product name as the link.
            // The click listener is attached only when the transaction's product is not itself a
            // packet.
            if (multi) {
                if (relatedProductString.equals("")) {
                    accessText = offer.getName();
                    buttonClickStringId = "";
                    text1 = accessText;
                }
                text1 = transaction.product.getSubType().equals("packet") ? TextSpanUtils.buildCallbackText((Context) getActivity(), null, accessText, buttonClickStringId, "") : TextSpanUtils.buildCallbackText(getActivity(), spanClickListener, accessText, buttonClickStringId, relatedProductString);
            }

            // Offers without options produce no component at all.
            if (offer.getOptions() == null) {
                continue;
            }

            AccessOptionComponent accessOption = new AccessOptionComponent(getActivity());

            // The price shown is the lowest price plus processor fee among wallet and transfer
            // options only. For example, options of 1000+50 and 900+200 give 1050. The MAX_VALUE
            // sentinel remains only if no option matched, and then no component is added.
            int minPrice = Integer.MAX_VALUE;
            List<PaymentOption> paymentOptionList = new ArrayList<>();
            for (PaymentOption option : offer.getOptions()) {
                if (option.getType().equals(getString(R.string.payments_access_cpwallet)) ||
                        option.getType().equals(getString(R.string.payments_access_cp_transfer))) {
                    paymentOptionList.add(option);
                    if (option.getPrice() + option.getProcessorFee() < minPrice) {
                        minPrice = option.getPrice() + option.getProcessorFee();
                    }
                }
            }
            if (paymentOptionList.size() > 0 && minPrice < Integer.MAX_VALUE) {
                accessOption.setAccessInfo(text1,
                        getString(R.string.payments_buy) + " " + TextSpanUtils.formatPriceWithCurrency(getActivity(), (double) minPrice),
                        null,
                        R.drawable.selector_icon_buy);
                accessOption.setPaymentData(offer, paymentOptionList);
                optionsContainer.addView(accessOption);
            }
        }

        // A count of 1 means no offer component was added, so the empty-state view is stretched to
        // fill the scroll area below topContainer once layout has produced real heights.
        if (optionsContainer.getChildCount() == 1) {
            scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    LinearLayout.LayoutParams scrollParams = (LinearLayout.LayoutParams) noOptionsContainer.getLayoutParams();
                    scrollParams.height = scrollView.getHeight() - topContainer.getHeight();

                    noOptionsContainer.setLayoutParams(scrollParams);

                    noOptionsContainer.setVisibility(View.VISIBLE);

                    // Remove Listener
                    if (Build.VERSION.SDK_INT < 16) {
                        // Before API 16 only the older method name exists; removing the listener
                        // applies the height once instead of on every later layout pass.
                        scrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            });
        }

        // When at least one option exists, a 1dp divider with an extra-large top margin is
        // appended after the last component.
        if (optionsContainer.getChildCount() > 1) {
            View line = new View(getActivity());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ScreenUtils.dpToPx(1));
            layoutParams.topMargin = (int) getResources().getDimension(R.dimen.margin_xlarge);
            line.setLayoutParams(layoutParams);
            line.setBackgroundColor(getResources().getColor(R.color.cpgo_divider_gray));
            optionsContainer.addView(line);
        }
    }

    /**
     * Finds the component whose clickable text was tapped, then searches the related products for
     * an offer matching the bound offer by id, name and type. A match caches that product in
     * ProductCache and opens MediaCardActivity; if there is no match, a short toast says the
     * packet is unavailable.
     */
    private TextSpanUtils.OptionalCallbackSpan.OnSpanClickListener spanClickListener = new TextSpanUtils.OptionalCallbackSpan.OnSpanClickListener() {
        @Override
        public void handleClick(View view) {
            for (int i = 1; i < optionsContainer.getChildCount(); i++) {
                View v = optionsContainer.getChildAt(i);
                AccessOptionComponent accessOption = (AccessOptionComponent) v;
                if (accessOption.getClickableTextView().equals(view)) {
                    Offer offer = null;

                    Pair<Offer, List<PaymentOption>> optionsSet = accessOption.getBoundPaymentData();

                    for (Product product : transaction.product.getRelatedProducts()) {
                        if (product.getOffers() == null) {
                            continue;
                        }
                        for (Offer off : product.getOffers()) {

                            offer = optionsSet.first;

                            if (offer.getId().equals(off.getId()) && offer.getName().equals(off.getName()) && offer.getType().equals(off.getType())) {
                                ProductCache.getInstance().setProduct(product);

                                Intent intent = new Intent();
                                intent.putExtra("Media_type", 5);
                                intent.putExtra("packet", 0);
                                intent.setClass(getActivity(), MediaCardActivity.class);
                                startActivity(intent);
                                return;
                            }
                        }
                    }
                    ToastHelper.showShort(getString(R.string.packet_unavailable), getActivity());
                    break;
                }
            }
        }
    };

    /**
     * Rebuilds the option list for the new configuration; removeAllViews discards the earlier
     * components before populateOptions fills the freshly inflated containers.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);

        View actualView = inflater.inflate(R.layout.fragment_payment_access_type, null);
        ViewGroup containerView = (ViewGroup) getView();
        containerView.removeAllViews();

        containerView.addView(actualView);

        populateOptions(actualView);

        bindClickListeners();
    }

    /**
     * Copies the chosen offer, its filtered payment options and the component's message text into
     * the shared transaction; if the offer came from a related packet, that packet replaces the
     * transaction's product. The flow event is raised only while a network connection exists, so a
     * tap while offline only updates the transaction.
     */
    private View.OnClickListener optionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AccessOptionComponent option = (AccessOptionComponent) v;
            Pair<Offer, List<PaymentOption>> boundOptions = option.getBoundPaymentData();
            transaction.offer  = boundOptions.first;
            transaction.paymentOptions = boundOptions.second;
            transaction.errorMessage = option.getMessageText();

            if(transaction.offer.getRelatedProduct() != null) {
                transaction.product = transaction.offer.getRelatedProduct();
            }

            if (NetworkUtils.isConnected()) {
                ((PaymentActivity) getActivity()).onFlowEvent(42, 9, null);
            }
        }
    };

    /**
     * Skips index 0 and any child that is not a component, so the divider gets no listener.
     */
    private void bindClickListeners() {
        for (int i = 1; i < optionsContainer.getChildCount(); i++) {
            if (optionsContainer.getChildAt(i) instanceof AccessOptionComponent) {
                optionsContainer.getChildAt(i).setOnClickListener(optionClickListener);
            }
        }
    }
}
