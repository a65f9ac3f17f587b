/*
 * Shows the online payment option (type 1) of the host PaymentActivity's transaction. It lists the
 * price, the processor fee, their sum and one clickable line per rule, and its pay button hands
 * off to PaymentActivity.startPurchase. When the option needs extra data and the transaction has
 * no buy URL, bindViews starts a two-step chain through PaymentService: first payment URLs for
 * option types 0 and 1, which record the order and product ids, then the payment itself with
 * deep-link success and fail URLs. The returned buy URL switches the view to content. Request
 * stage, attempt count and a waiting listener live on the shared PaymentTransaction, and failures
 * retry while its attempt count stays below three.
 */
package pl.prinodex.cpgo.GUI.Fragments.payWallet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.Pair;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.prinodex.cpgo.Common.AppLog;
import pl.prinodex.cpgo.GUI.Activities.MainActivity;
import pl.prinodex.cpgo.GUI.Activities.PaymentActivity;
import pl.prinodex.cpgo.GUI.Activities.RuleViewActivity;
import pl.prinodex.cpgo.Media.Payments.PaymentOption;
import pl.prinodex.cpgo.Media.Payments.PaymentTransaction;
import pl.prinodex.cpgo.Media.Rule;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Session.Management.PaymentService;
import pl.prinodex.cpgo.Utils.AppUtils;
import pl.prinodex.cpgo.Utils.Errors.ApiResolver;
import pl.prinodex.cpgo.Utils.Errors.RpcException;
import pl.prinodex.cpgo.Utils.Network.NetworkUtils;
import pl.prinodex.cpgo.Utils.helpers.ButtonIconUtils;
import pl.prinodex.cpgo.Utils.helpers.ScreenUtils;
import pl.prinodex.cpgo.Utils.helpers.TextSpanUtils;

/**
 * Displays fragment with pay online options.
 */
public class PaymentOnlineFragment extends Fragment {


    /**
     * View states passed to updateState: content shows the options container and hides the
     * progress view, and loading does the reverse.
     */
    private static final int STATE_CONTENT = 0;
    private static final int STATE_LOADING = 1;


    private LinearLayout termsLayout;
    private TextView accessTypeText;
    private TextView vodText;
    private TextView feeText;
    private TextView amountText;

    private Button payButton;

    /**
     * Starts as STATE_LOADING. updateState compares against this value and returns early when
     * asked for the state it already holds.
     */
    private int state = 1;
    private View loadingView;
    private View optionsContainer;

    /**
     * Told whenever the visible content may have changed height. It must be set through
     * setListener before any state change, because updateState calls it without a null check.
     */
    private PaymentMethodsFragment.HeightListener listener;

    private ScrollView scrollView;
    /**
     * Height of the scroll view's child in the previous layout pass, used to tell when layout has
     * settled.
     */
    private int lastScrollHeight = 0;

    private PaymentTransaction transaction;


    public PaymentOnlineFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The pay online layout is nested in a generic container, so onConfigurationChanged can
        // swap in a freshly inflated copy while the fragment's root view stays the same.
        View wrapper = inflater.inflate(R.layout.fragment_container, container, false);
        View rootView = inflater.inflate(R.layout.fragment_payment_pay_online, null);
        ((ViewGroup) wrapper).addView(rootView);
        bindViews(rootView);
        bindListeners();
        return wrapper;
    }

    public ScrollView getScrollView() {
        return scrollView;
    }

    public void setListener(PaymentMethodsFragment.HeightListener listener){
        this.listener = listener;
    }

    private void bindViews(View rootView) {

        optionsContainer = rootView.findViewById(R.id.payment_options_container);
        loadingView = rootView.findViewById(R.id.payment_pay_online_loading);
        termsLayout = (LinearLayout) rootView.findViewById(R.id.payment_pay_online_terms_layout);
        accessTypeText = (TextView) rootView.findViewById(R.id.payment_pay_online_access_type);
        vodText = (TextView) rootView.findViewById(R.id.payment_pay_online_to_pay_vod);
        feeText = (TextView) rootView.findViewById(R.id.payment_pay_online_to_pay_fee);
        amountText = (TextView) rootView.findViewById(R.id.payment_pay_online_to_pay_amount);
        payButton = (Button) rootView.findViewById(R.id.payment_pay_online_pay_button);
        scrollView = (ScrollView) rootView.findViewById(R.id.payment_pay_online_scroll_view);
        // The host must be a PaymentActivity or the cast throws. With no transaction, the views
        // keep their layout defaults and no request is made.
        transaction = ((PaymentActivity) getActivity()).getTransaction();
        if (transaction == null) {
            AppUtils.logError("Payment transaction null", new Exception("Payment transaction null"));
            return;
        }
        accessTypeText.setText(transaction.errorMessage);
        PaymentOption option = transaction.getPaymentOptionByType(1);

        // Without an online option, the activity is told through onPaymentWithData with all nulls,
        // and nothing below is filled in.
        if (option == null){
            FragmentActivity activity = getActivity();
            if (activity != null && activity instanceof PaymentActivity){
                ((PaymentActivity) activity).onPaymentWithData(null, null, null);
            }
            return;
        }
        vodText.setText(TextSpanUtils.formatPriceWithCurrency((Context) getActivity(), (double) option.getPrice()));
        feeText.setText(TextSpanUtils.formatPriceWithCurrency((Context) getActivity(), (double) option.getProcessorFee()));
        // The total is added before formatting, so a price of 10 and a fee of 2 show 12 in the
        // amount line.
        amountText.setText(TextSpanUtils.formatPriceWithCurrency((Context) getActivity(), (double) (option.getPrice() + option.getProcessorFee())));
        payButton.setText(getString(R.string.payments_online_i_pay));
        payButton.setBackgroundResource(R.drawable.cpgo_orange_button);
        payButton.setTextAppearance(getActivity(), R.style.CPGOOrangeButtonLowerCase);

        if (ScreenUtils.isTablet()) {
            // On tablets the left padding is cleared and the right padding set to 25 px, alongside
            // the icon padding set below.
            payButton.setPadding(0, payButton.getPaddingTop(), 25, payButton.getPaddingBottom());
        }

        ButtonIconUtils.setButtonIcon(getActivity(), payButton, R.drawable.selector_icon_buy, 10);
        ButtonIconUtils.setIconPadding(payButton, 25);


        // One TextView per rule is appended in rule order. ruleClickListener relies on that order
        // to map a tapped line back to its rule by child index.
        for (Rule rule : transaction.getPaymentOptionByType(1).getRules()) {
            final Context context = rootView.getContext();
            TextView term = new TextView(context);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.topMargin = context.getResources().getDimensionPixelSize(R.dimen.margin_small);
            term.setLayoutParams(layoutParams);
            term.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.font_normal));
            term.setTextColor(context.getResources().getColor(R.color.white));

            // Each line carries a span tied to the shared ruleClickListener, built from a leading
            // text and the rule name. LinkMovementMethod below is what lets the span react to
            // taps.
            term.setText(TextSpanUtils.buildCallbackText(getActivity(),
                    ruleClickListener, getString(R.string.payments_online_get_familiar),
                    "", rule.getName()));

            term.setMovementMethod(LinkMovementMethod.getInstance());
            termsLayout.addView(term);
        }

        // The request chain runs only when the option needs extra data; otherwise state keeps its
        // current value.
        if (transaction.getPaymentOptionByType(1).isOptionDataRequired()) {
            // A buy URL already stored on the shared transaction means the chain has finished, so
            // content can be shown without a request.
            if (transaction.buyUrl != null){
                state = STATE_CONTENT;
            } else {
                state = STATE_LOADING;

                if (transaction.productId == null) {

                    // Stage 3 marks the URL request as issued. Below 3 this fragment issues it. At
                    // 3 with no waiting listener, it registers its callback on the transaction so
                    // the instance that gets the response can forward the result. At 3 with a
                    // listener already set, nothing is done.
                    if (transaction.getCurrentRequest() < 3) {
                        transaction.setCurrentRequest(3);
                        List<Pair<Integer, PaymentOption>> options = new ArrayList<>();
                        // Collects whichever of option types 0 and 1 exist; for example, only type
                        // 1 present yields the single pair (1, option).
                        for (int i = 0; i <= 1; ++i) {
                            PaymentOption option2 = transaction.getPaymentOptionByType(i);
                            if (option2 != null) {
                                options.add(new Pair<>(i, option2));
                            }
                        }
                        PaymentService.getInstance().requestPaymentUrls(transaction.product, transaction.offer, options, paymentCallback);
                    } else if (transaction.getCurrentRequest() == 3
                            && transaction.listener == null) {

                        transaction.listener = paymentCallback;
                    }
                } else {
                    // With a product id already known, the URL step is skipped and the payment is
                    // requested directly.
                    PaymentService.getInstance().requestPayment(transaction.product, transaction.offer, transaction.getPaymentOptionByType(1), transaction.productId, getSuccessUrl(), getFailUrl(), paymentCallback);
                }
            }
        }

        updateState(state);
    }

    private void bindListeners() {

        payButton.setOnClickListener(payClickListener);
    }

    private View.OnClickListener payClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the pay button uses this listener. Offline taps are ignored; otherwise
            // inProgress is set on the shared transaction before the activity starts the purchase.
            if (v.getId() == R.id.payment_pay_online_pay_button) {
                if (NetworkUtils.isConnected()) {
                    transaction.inProgress = true;
                    ((PaymentActivity) getActivity()).startPurchase();
                }
            }
        }
    };

    /**
     * Toggles visibility for the new state, tells the listener, then follows layout passes until
     * the scroll content height stops changing.
     */
    private void updateState(int state) {
        if (state == this.state) {
            return;
        }
        this.state = state;

        switch (state) {
            case STATE_CONTENT:
                optionsContainer.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
                break;
            case STATE_LOADING:
                loadingView.setVisibility(View.VISIBLE);
                optionsContainer.setVisibility(View.GONE);
                break;
        }
        listener.onHeightChanged();
        ViewTreeObserver observer = scrollView.getViewTreeObserver();
        // Every layout pass reports to the listener. The observer removes itself once the child
        // height equals the previous pass; for example, heights 0, 480, 480 remove it on the third
        // pass. Below Jelly Bean the older method name does the same removal.
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // ScrollView holds a single child, so child 0 is the whole scrollable content.
                int height = scrollView.getChildAt(0).getHeight();

                if (height != lastScrollHeight) {
                    lastScrollHeight = height;
                } else {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        scrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
                listener.onHeightChanged();
            }
        });

    }

    /**
     * Finds the tapped line by its position among termsLayout's children and opens the rule at the
     * same index; a view not among the children is ignored. The mapping holds only while
     * termsLayout contains just the rule lines, in rule order.
     */
    private TextSpanUtils.OptionalCallbackSpan.OnSpanClickListener ruleClickListener = new TextSpanUtils.OptionalCallbackSpan.OnSpanClickListener() {

        @Override
        public void handleClick(View v) {
            for (int i = 0; i < termsLayout.getChildCount(); ++i) {
                if (termsLayout.getChildAt(i).equals(v)) {
                    openRule(transaction.getPaymentOptionByType(1).getRules().get(i));
                    return;
                }
            }

        }
    };

    /**
     * Handles results for both steps of the chain; the transaction's request stage decides how the
     * result is read. View changes are posted to the UI thread.
     */
    private PaymentService.PaymentCallback paymentCallback = new PaymentService.PaymentCallback() {
        @Override
        public void onResult(Object result, boolean closeDialog) {
            // Forwarded calls below pass true, so a callback receiving a forwarded result
            // unregisters itself from the transaction.
            if (closeDialog){
                transaction.listener = null;
            }
            // Once the fragment is detached the result is dropped, apart from the listener
            // clearing above.
            if (!isAdded()){
                return;
            }
            if (transaction.getCurrentRequest() == 3) {
                // At stage 3 the result is a list of (type, id) pairs: type 0 sets orderId and
                // type 1 sets productId. For example, [(0, "A"), (1, "B")] gives orderId A and
                // productId B; other types are ignored.
                List<Pair<Integer, String>> orderData = (List<Pair<Integer, String>>) result;
                for (Pair<Integer, String> data : orderData) {
                    if (data.first == 0) {
                        transaction.orderId = data.second;
                    } else if (data.first == 1) {
                        transaction.productId = data.second;
                    }
                }
                // Another instance waiting on the same URL request gets the same result.
                if (transaction.listener != null){
                    transaction.listener.onResult(result, true);
                }
                // Second step: requests the payment with the product id just received.
                PaymentService.getInstance().requestPayment(transaction.product, transaction.offer, transaction.getPaymentOptionByType(1), transaction.productId, getSuccessUrl(), getFailUrl(), paymentCallback);
            } else {
                // Any other stage reads the result as the buy URL. A null URL leaves the loading
                // view in place.
                transaction.buyUrl = (String) result;
                if (transaction.buyUrl != null){
                    if (getActivity() != null){
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateState(STATE_CONTENT);
                            }
                        });
                    }
                }
            }

        }

        // The failure is counted on the shared transaction before the attachment check, so
        // failures while detached still use up attempts. Attempts 1 and 2 retry the same step
        // after two seconds, and the first also shows a retry toast. Attempt 3 or more logs the
        // request name, the error detail, the product id and the connection type, then reports
        // flow event 45 with code 14 to the activity.
        @Override
        public void onError(final RpcException exception, final int error, final boolean closeDialog) {
            AppLog.info(getClass().getSimpleName(), "OnPaymentsFail "+Integer.toString(error));
            transaction.requestAttempts += 1;
            if (!isAdded()){
                return;
            }
            if (transaction.requestAttempts < 3) {

                if (transaction.requestAttempts == 1) {
                    AppUtils.showRetryToast((Activity)getActivity());
                }

                // At stage 3 the URL request is repeated with the option list rebuilt; at any
                // other stage the payment request is repeated.
                if (transaction.getCurrentRequest() == 3) {
                    final List<Pair<Integer, PaymentOption>> options = new ArrayList<>();
                    for (int i = 0; i <= 1; ++i) {
                        PaymentOption option = transaction.getPaymentOptionByType(i);
                        if (option != null) {
                            options.add(new Pair<>(i, option));
                        }
                    }
                    // The two-second delay runs on a new thread, so the thread that delivered the
                    // error is not blocked by the sleep.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            AppUtils.sleepQuietly(2000L);
                            PaymentService.getInstance().requestPaymentUrls(transaction.product, transaction.offer, options, paymentCallback);
                        }
                    }).start();
                } else {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            AppUtils.sleepQuietly(2000L);
                            PaymentService.getInstance().requestPayment(transaction.product, transaction.offer, transaction.getPaymentOptionByType(1), transaction.productId, getSuccessUrl(), getFailUrl(), paymentCallback);
                        }
                    }).start();
                }
            } else {
                AppUtils.logErrorWithTag( "PAYMENT METHOD " + transaction.getCurrentRequestName()
                        + (exception != null ? (" EXCEPTION MESSAGE: " + exception.getUserErrorCode()) :
                        (" ERROR CODE: " + error)) +
                        " ORDER ID: " + transaction.productId +
                        ", NETWORK STATUS " + Integer.toString(NetworkUtils.getConnectionType()),
                        exception != null ? exception.getOriginalException() : new Exception(), ApiResolver.ApiType.PURCHASE_API.getDescription());
                ((PaymentActivity) getActivity()).onFlowEvent(45, 14, exception);
            }
        }
    };

    /**
     * Opens the rule in RuleViewActivity, passing it as an extra; offline taps are ignored.
     */
    private void openRule(Rule rule) {
        if (!NetworkUtils.isConnected()) {
            return;
        }
        Intent intent = new Intent(getActivity(), RuleViewActivity.class);
        intent.putExtra("rule_view_activity_param_rule", rule);
        startActivity(intent);
    }

    private String getSuccessUrl() {
        return buildReturnUrl(true);
    }

    private String getFailUrl() {
        return buildReturnUrl(false);
    }

    private String buildReturnUrl(boolean isSuccess) {
        Activity activity;
        // Falls back to MainActivity's instance when detached, because the package name is needed.
        // With neither activity available, the URL is null.
        if (getActivity() == null) {
            activity = MainActivity.getInstance();
        } else {
            activity = getActivity();
        }
        if (activity == null) {
            return null;
        }
        String url = "cpgo" + "://" + "app.example" + "/" +
                (isSuccess ? "success" : "fail") +
                "?" + "orderId" + "=" + transaction.productId +
                "&" + "id" + "=" + transaction.product.getId() +
                "&" + "type" + "=" + transaction.product.getType() +
                "&" + "subType" + "=" + transaction.product.getSubType();


        return "intent://" + "app.example" + "/" +
                (isSuccess ? "success" : "fail") +
                "?" + "orderId" + "=" + transaction.productId +
                "&" + "id" + "=" + transaction.product.getId() +
                "&" + "type" + "=" + transaction.product.getType() +
                "&" + "subType" + "=" + transaction.product.getSubType() +
                "#Intent;" +
                "scheme=" + "cpgo" + ";" +
                "package=" + activity.getPackageName() + ";" +
                "S.browser_fallback_url=" + url + ";end";

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Swaps a fresh pay online layout into the retained container view and reruns bindViews.
        // Rule lines are recreated, and the request branch is checked again against the
        // transaction's current buy URL, product id and stage.
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.fragment_payment_pay_online, null);
        ViewGroup container = (ViewGroup) getView();
        container.removeAllViews();
        container.addView(view);
        bindViews(view);
        bindListeners();
    }
}
