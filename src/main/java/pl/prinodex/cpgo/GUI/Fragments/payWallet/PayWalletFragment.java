/*
 * Shows the wallet payment step of a purchase: price, wallet balance, required terms and a pay
 * button, with info, help, decoder choice, PIN and loading panels swapped in one at a time.
 * Everything reads and writes the PaymentTransaction held by the hosting PaymentActivity, which
 * also receives the flow events. On tablets, bindViews first requests the payment ids (stage 3)
 * and then the wallet list (stage 4) through paymentListener. The result picks a decoder, either
 * automatically or through the chooser, before the main panel is shown. Failed requests are
 * retried twice after two seconds before the activity is told. On tablets, paying switches to an
 * in-fragment PIN check, and back press leaves it.
 */
package pl.prinodex.cpgo.GUI.Fragments.payWallet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.prinodex.cpgo.Common.AppLog;
import pl.prinodex.cpgo.GUI.Activities.LoginActivity;
import pl.prinodex.cpgo.GUI.Activities.PaymentActivity;
import pl.prinodex.cpgo.GUI.Activities.RuleViewActivity;
import pl.prinodex.cpgo.GUI.Components.ChooseDecoderComponent;
import pl.prinodex.cpgo.GUI.Components.HelpComponent.HelpComponent;
import pl.prinodex.cpgo.GUI.Components.PinChange.PinChangeView;
import pl.prinodex.cpgo.GUI.Components.PinChange.PinCheckView;
import pl.prinodex.cpgo.GUI.Components.TermsBox;
import pl.prinodex.cpgo.GUI.Contracts.BackHandler;
import pl.prinodex.cpgo.Media.Payments.CPWallet;
import pl.prinodex.cpgo.Media.Payments.CPWalletsOptionData;
import pl.prinodex.cpgo.Media.Payments.Offer;
import pl.prinodex.cpgo.Media.Payments.PaymentOption;
import pl.prinodex.cpgo.Media.Payments.PaymentTransaction;
import pl.prinodex.cpgo.Media.Rule;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Session.Management.AuthClient;
import pl.prinodex.cpgo.Session.Management.AuthManager;
import pl.prinodex.cpgo.Session.Management.PaymentService;
import pl.prinodex.cpgo.Utils.AppUtils;
import pl.prinodex.cpgo.Utils.Errors.ApiResolver;
import pl.prinodex.cpgo.Utils.Errors.RpcException;
import pl.prinodex.cpgo.Utils.Network.NetworkUtils;
import pl.prinodex.cpgo.Utils.helpers.ButtonIconUtils;
import pl.prinodex.cpgo.Utils.helpers.ScreenUtils;
import pl.prinodex.cpgo.Utils.helpers.TextSpanUtils;

/**
 * Implements BackHandler so the host can ask this fragment to consume back presses, which it does
 * only on tablets while the PIN panel is shown.
 */
public class PayWalletFragment extends Fragment implements BackHandler {
    /**
     * Panel identifiers for setMode; MODE_NONE only ever sits in previousMode before the first
     * real switch.
     */
    private static final int MODE_NONE = -1;
    private static final int MODE_MAIN = 0;
    private static final int MODE_INFO = 1;
    private static final int MODE_HELP = 2;
    private static final int MODE_DECODER = 3;
    private static final int MODE_PIN = 4;
    private static final int MODE_LOADING = 5;

    /**
     * Notified after every panel switch and on each layout pass until the content height settles,
     * so the parent can resize to fit.
     */
    private PaymentMethodsFragment.HeightListener callback;

    private LinearLayout enoughMoneyLayout;
    private LinearLayout enoughMoneyTermsLayout;
    private LinearLayout notEnoughMoneyLayout;
    private LinearLayout infoLayout;
    private LinearLayout helpSection;
    private FrameLayout decoderContainer;
    private FrameLayout pinContainer;
    private LinearLayout mainOptionsContainer;
    private RelativeLayout helpLayout;
    private ScrollView scrollView;
    private RelativeLayout loadingLayout;
    private HelpComponent helpComponent;

    /**
     * Content height seen on the previous layout pass; setMode's layout listener compares against
     * it to detect when the height has stopped changing.
     */
    private int scrollHeight = 0;

    private TextView accessTypeText;
    private TextView toPayAmountText;
    private TextView moneyAvailableText;
    private TextView limitExceededText;
    private FrameLayout helpHelpButton;
    private FrameLayout helpAboutButton;
    private TextView infoAdditionalText;
    private FrameLayout infoCloseButton;
    private FrameLayout helpCloseButton;
    private Button payButton;

    /**
     * One flag per rule, in rule order, kept outside the views so a rebuilt layout can restore
     * which terms boxes were ticked.
     */
    private List<Boolean> termsChecked;

    private PaymentTransaction transaction;

    /**
     * Tablets start on the loading panel because the payment id and wallet requests run first,
     * while phones go straight to the main panel.
     */
    private int currentMode = ScreenUtils.isTablet() ? MODE_LOADING : MODE_MAIN;
    /**
     * Panel shown before the current one, used by handleBackPress to leave the PIN panel.
     */
    private int previousMode = MODE_NONE;
    private ChooseDecoderComponent decoderComponent;
    /**
     * Created once and reused across layout rebuilds; later binds only reattach it to the
     * activity.
     */
    private PinChangeView pinView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The payment layout is added into a separate container root so onConfigurationChanged can
        // swap the inner layout without replacing the fragment's view.
        ViewGroup rootView = (ViewGroup)inflater.inflate(R.layout.fragment_container, container, false);
        View wallet_payment = inflater.inflate(R.layout.fragment_payment_pay_wallet, null);
        rootView.addView(wallet_payment);
        // Views must be bound before listeners, because bindClickListeners walks the TermsBox
        // children that bindViews adds.
        bindViews(wallet_payment);
        bindClickListeners();
        return rootView;
    }

    /**
     * Must be set before the first setMode call, which happens inside bindViews, since setMode
     * calls the callback unguarded.
     */
    public void setCallback(PaymentMethodsFragment.HeightListener callback) {
        this.callback = callback;
    }

    /**
     * Runs on first creation and again after every configuration change, so every step must cope
     * with state left by an earlier bind.
     */
    private void bindViews(View rootView) {
        enoughMoneyLayout = (LinearLayout)rootView.findViewById(R.id.payment_pay_wallet_view_enough_money);

        enoughMoneyTermsLayout = (LinearLayout)rootView.findViewById(R.id.payment_pay_wallet_view_enough_money_terms);
        notEnoughMoneyLayout = (LinearLayout)rootView.findViewById(R.id.payment_pay_wallet_view_not_enough_money);
        infoLayout = (LinearLayout)rootView.findViewById(R.id.payment_pay_wallet_info);
        mainOptionsContainer = (LinearLayout)rootView.findViewById(R.id.payment_main_options_container);
        helpSection = (LinearLayout)rootView.findViewById(R.id.payment_pay_wallet_help);
        decoderContainer = (FrameLayout)rootView.findViewById(R.id.payment_pay_wallet_choose_decoder);
        pinContainer = (FrameLayout)rootView.findViewById(R.id.payment_pay_wallet_pin_confirmation_container);
        helpLayout = (RelativeLayout)rootView.findViewById(R.id.payment_pay_wallet_help_layout);
        scrollView = (ScrollView)rootView.findViewById(R.id.payment_pay_wallet_scroll_view);
        loadingLayout = (RelativeLayout)rootView.findViewById(R.id.payment_pay_wallet_loading);

        accessTypeText = (TextView)rootView.findViewById(R.id.payment_pay_wallet_access_type);
        toPayAmountText = (TextView)rootView.findViewById(R.id.payment_pay_wallet_to_pay_amount);
        moneyAvailableText = (TextView)rootView.findViewById(R.id.payment_pay_wallet_money_available);
        payButton = (Button)rootView.findViewById(R.id.payment_pay_wallet_pay_button);
        limitExceededText = (TextView)rootView.findViewById(R.id.payment_pay_wallet_limit_exceeded);
        helpHelpButton = (FrameLayout)rootView.findViewById(R.id.payment_pay_wallet_help_help);
        helpAboutButton = (FrameLayout)rootView.findViewById(R.id.payment_pay_wallet_help_about);
        infoAdditionalText = (TextView)rootView.findViewById(R.id.payment_pay_wallet_info_additional);
        infoCloseButton = (FrameLayout)rootView.findViewById(R.id.payment_pay_wallet_info_button_close);
        helpCloseButton = (FrameLayout)rootView.findViewById(R.id.payment_pay_wallet_help_button_close);
        helpComponent = (HelpComponent)rootView.findViewById(R.id.payment_pay_wallet_help_component);

        // The host must be a PaymentActivity; the cast fails otherwise.
        transaction = ((PaymentActivity)getActivity()).getTransaction();

        // Option type 0 supplies the price and the rules used below, so without it the view is
        // left unfilled and the activity is told to leave the flow.
        if(transaction.getPaymentOptionByType(0) == null)
        {
            reportError();

            ((PaymentActivity) getActivity()).onFlowEvent(44, 14, "");
            return;
        }

        // Only the tablet layout path fetches wallets here, and only while the decoder container
        // is still empty, so a rebind that already shows a chooser does not add a second one.
        if (ScreenUtils.isTablet() && decoderContainer != null && decoderContainer.getChildCount() == 0) {
            // Stages below 3 mean nothing has been requested yet; setting 3 before the call lets a
            // rebind made while it is in flight take the next branch instead of requesting again.
            if (transaction.getCurrentRequest() < 3) {
                transaction.setCurrentRequest(3);

                List<Pair<Integer, PaymentOption>> options = new ArrayList<>();
                // Collects options of types 0 and 1 that exist; for example, a transaction with
                // only type 0 sends a one-element list.
                for (int key = 0; key <= 1; key++) {
                    PaymentOption value = transaction.getPaymentOptionByType(key);
                    if (value != null) {
                        options.add(new Pair<>(key, value));
                    }
                }
                PaymentService.getInstance().requestPaymentUrls(transaction.product, transaction.offer, options, paymentListener);
            } else if (transaction.getCurrentRequest() == 3) {
                // A request is already in flight, so this fragment's listener is registered on the
                // transaction to have the result forwarded to it.
                if (transaction.listener == null) {
                    transaction.listener = paymentListener;
                }
            } else if (transaction.cpWalletOptionsData != null
                    && (currentMode == MODE_LOADING || currentMode == MODE_DECODER)) {
                // Wallets already arrived before this rebind, so the chooser or the automatic pick
                // is redone for the fresh views; more than one wallet shows the chooser, exactly
                // one is selected directly.
                if (transaction.cpWalletOptionsData.size() > 1) {
                    showDecoderChooser();
                } else if (transaction.cpWalletOptionsData.size() == 1) {
                    selectDecoder(0);
                } else {
                    ((PaymentActivity) getActivity()).onFlowEvent(44, 14, getString(R.string.payments_choose_decoder_no_decoders));
                    return;
                }
            }
        }

        accessTypeText.setText(transaction.errorMessage);
        // The price is cast to double for formatting; option 0 is known to be non-null from the
        // check above.
        toPayAmountText.setText(TextSpanUtils.formatPriceWithCurrency((Context)getActivity(), (double) transaction.getPaymentOptionByType(0).getPrice()) );

        moneyAvailableText.setText(TextSpanUtils.formatPriceWithCurrency(getActivity(), transaction.amount));
        payButton.setText(getString(R.string.payments_i_pay));
        payButton.setBackgroundResource(R.drawable.cpgo_orange_button);
        payButton.setTextAppearance(getActivity(), R.style.CPGOOrangeButtonLowerCase);
        ButtonIconUtils.setButtonIcon(getActivity(), payButton, R.drawable.selector_icon_buy, 10);
        ButtonIconUtils.setIconPadding(payButton, 25);

        // TERMS

        boolean dataExist = true;
        // A null list means this is the first bind and defaults are created; otherwise the saved
        // flags are reapplied by index, so the rule count must match the first bind or get(i)
        // throws.
        if (termsChecked == null) {
            termsChecked = new ArrayList<>();
            dataExist = false;
        }

        int i = 0;
        for (Rule r : transaction.getPaymentOptionByType(0).getRules()) {
            TermsBox term = new TermsBox(rootView.getContext());
            // The index passed here comes back as the param of the terms listener, tying each box
            // to its slot in termsChecked; for two rules the first bind yields [false, false].
            term.setRule(r, i);
            if (dataExist) {
                term.setChecked(termsChecked.get(i));
            } else {
                termsChecked.add(false);
            }
            enoughMoneyTermsLayout.addView(term);
            i++;
        }

        limitExceededText.setText(
        		TextSpanUtils.createLinkSpan(
        				getActivity(),
        				getString(R.string.payments_limit_exceeded_1),
        				getString(R.string.payments_limit_exceeded_2),
        				getString(R.string.payments_limit_exceeded_log_to_icok),
        				getString(R.string.settings_help_log_to_icok_url)
        				)
        			);
        
        // LinkMovementMethod is what makes the link span in this text respond to taps.
        limitExceededText.setMovementMethod(LinkMovementMethod.getInstance());

        // This split is repeated by setMode for MODE_MAIN; with a balance of 20 and a price of 25
        // the not-enough-money layout is the one shown.
        if (transaction.amount < transaction.getPaymentOptionByType(0).getPrice()) {
            enoughMoneyLayout.setVisibility(View.GONE);
            notEnoughMoneyLayout.setVisibility(View.VISIBLE);
        } else {
            enoughMoneyLayout.setVisibility(View.VISIBLE);
            notEnoughMoneyLayout.setVisibility(View.GONE);
        }

        // The PIN container appears only in some layouts, so the PIN view is set up only where it
        // can be shown.
        if (pinContainer != null) {
            if (pinView == null) {
                pinView = PinChangeView.create(getActivity(), 2);
            } else {
                pinView.attach(getActivity());
            }

            // The view created with type 2 is expected to be a PinCheckView; this cast
            // throws if the factory returns another subclass.
            PinCheckView normalPin = (PinCheckView)pinView;

            // The view is prepared, added to the new container, activated and then given the
            // listener on every bind, since a rebuild discards the old container.
            normalPin.setTexts(getString(R.string.payments_pin_confirmation_info), getString(R.string.payments_pin_confirmation));
            pinView.prepare();
            pinContainer.addView(pinView.getView());
            pinView.activate();
            pinView.setListener(pinChangeListener);
        }

        // Help width is the screen width less four normal margins, cut to 70% on tablets; with
        // 1200 px and 16 px margins that is 1136, then 1136 * 7 / 10 = 795 px.
        int helpWidth = ScreenUtils.getScreenWidth() - 4 * getResources().getDimensionPixelSize(R.dimen.margin_normal);
        if (ScreenUtils.isTablet()) {
            helpWidth = helpWidth * 7 / 10;
        }

        helpComponent.configure(0, helpWidth, null);
        helpComponent.buildComponent();

        // Re-applies whichever panel was active, so a rebuild keeps the user on the same panel.
        setMode(currentMode);
    }

    public ScrollView getScrollView() {
        return scrollView;
    }

    private void bindClickListeners() {
        payButton.setOnClickListener(buttonClickListener);
        helpAboutButton.setOnClickListener(buttonClickListener);
        helpHelpButton.setOnClickListener(buttonClickListener);
        infoCloseButton.setOnClickListener(buttonClickListener);
        helpCloseButton.setOnClickListener(buttonClickListener);

        // Only the terms boxes already added by bindViews get the listener, so this must run after
        // it.
        for (int i = 0; i < enoughMoneyTermsLayout.getChildCount(); i++) {
            TermsBox tb = (TermsBox)enoughMoneyTermsLayout.getChildAt(i);
            tb.setOnActionListener(termsListener);
        }

    }

    /**
     * previousMode is updated only on a real change, so re-applying the same mode after a rebuild
     * keeps the earlier back target.
     */
    private void setMode(int mode) {
        if (mode != currentMode) {
            previousMode = currentMode;
            currentMode = mode;
        }

        // Every panel is hidden first and the switch then shows only those for the chosen mode;
        // containers absent from the layout are null-checked.
        notEnoughMoneyLayout.setVisibility(View.GONE);
        mainOptionsContainer.setVisibility(View.GONE);
        infoLayout.setVisibility(View.GONE);
        helpSection.setVisibility(View.GONE);
        notEnoughMoneyLayout.setVisibility(View.GONE);
        enoughMoneyLayout.setVisibility(View.GONE);
        helpLayout.setVisibility(View.GONE);
        if (pinContainer != null) {
            pinContainer.setVisibility(View.GONE);
        }
        if (decoderContainer != null) {
            decoderContainer.setVisibility(View.GONE);
        }
        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.GONE);
        }

        switch (mode) {
            case MODE_MAIN: {
                helpLayout.setVisibility(View.VISIBLE);
                mainOptionsContainer.setVisibility(View.VISIBLE);

                // The main panel recomputes which money layout to show each time, so a newly
                // selected wallet's balance takes effect here.
                if (transaction.amount < transaction.getPaymentOptionByType(0).getPrice()) {
                    notEnoughMoneyLayout.setVisibility(View.VISIBLE);
                } else {
                    enoughMoneyLayout.setVisibility(View.VISIBLE);
                }

                break;
            }

            case MODE_INFO: {
                infoLayout.setVisibility(View.VISIBLE);

                SpannableString ss1 = TextSpanUtils.makeBold(getString(R.string.payments_wallet));
                SpannableString ss2=  new SpannableString(" - "+getString(R.string.payments_wallet_info));

                infoAdditionalText.setText(TextUtils.concat(ss1, ss2));
                break;
            }

            case MODE_HELP:
                helpSection.setVisibility(View.VISIBLE);
                break;

            case MODE_DECODER:
                if (decoderContainer != null) {
                    decoderContainer.setVisibility(View.VISIBLE);
                }
                break;

            case MODE_PIN:
                if (pinContainer != null) {
                    pinContainer.setVisibility(View.VISIBLE);
                }
                break;

            case MODE_LOADING:
                loadingLayout.setVisibility(View.VISIBLE);
                break;
        }

        // The listener fires on each layout pass and reports a change until two passes in a row
        // give the same content height, then removes itself; a content height of 0 matches the
        // starting value and stops it at once.
        callback.onHeightChanged();
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int h = scrollView.getChildAt(0).getHeight();

                if (h != scrollHeight) {
                    scrollHeight = h;
                } else {
                    // Before API 16 only the older removal method exists.
                    if (Build.VERSION.SDK_INT < 16) {
                        scrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }

                callback.onHeightChanged();
            }
        });
    }

    /**
     * Handles both request stages; which stage a result belongs to is read from the transaction's
     * current request number, not from the result itself.
     */
    private PaymentService.PaymentCallback paymentListener = new PaymentService.PaymentCallback() {
        @Override
        public void onResult(Object result, boolean explicit) {
            // An explicit result is one forwarded from another listener, so the registration on
            // the transaction is cleared once it is delivered.
            if (explicit)
                transaction.listener = null;

            // A detached fragment drops the result and, being before the forwarding below, does
            // not pass it on.
            if (!isAdded()) {
                return;
            }

            // Stage 3 result is a list of key/value pairs; for example [(0, order id), (1, product
            // id)] fills both fields and any other key is ignored.
            if (transaction.getCurrentRequest() == 3) {
                // key 0 carries the order id, key 1 the product id
                for (Pair<Integer, Object> obj : (List<Pair<Integer, Object>>)result) {
                    if (obj.first == 0) {
                        transaction.orderId = (String)obj.second;
                    } else if (obj.first == 1) {
                        transaction.productId = (String)obj.second;
                    }
                }
                // Forwards to a listener registered by a rebuilt fragment, passing explicit so
                // that one clears the registration.
                if(transaction.listener != null && transaction.listener != this)
                {
                    transaction.listener.onResult(result, true);
                }
                // The wallet fetch needs the order id just stored, so it only starts after this
                // stage's pairs are read.
                transaction.setCurrentRequest(4);

                PaymentService.getInstance().fetchWallets(
                        transaction.product,
                        transaction.offer,
                        transaction.getPaymentOptionByType(0),
                        transaction.orderId,
                        paymentListener);
            } else if (transaction.getCurrentRequest() == 4) {
                // Stage 4 result is the wallet list; a null list leaves the panel as it is.
                transaction.cpWalletOptionsData = (List<CPWalletsOptionData>)result;

                if (transaction.cpWalletOptionsData == null) {
                    return;
                }

                if (getActivity() == null) {
                    return;
                }

                // Callbacks may arrive off the main thread, so view changes are posted to the UI
                // thread; an empty list ends the flow with the no-decoders message.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (transaction.cpWalletOptionsData.size() > 1) {
                            showDecoderChooser();
                        } else if (transaction.cpWalletOptionsData.size() == 1) {
                            selectDecoder(0);
                        } else {
                            ((PaymentActivity) getActivity()).onFlowEvent(44, 14, getString(R.string.payments_choose_decoder_no_decoders));
                        }
                    }
                });
            }
        }

        @Override
        public void onError(final RpcException exception, int error, boolean retry) {
            AppLog.info(getClass().getSimpleName(), "OnPaymentsFail " + Integer.toString(error));

            // The counter lives on the transaction and is shared by both stages; it grows even
            // when the fragment is detached.
            transaction.retryCount++;

            if (!isAdded()) {
                return;
            }

            // Errors 1 and 2 schedule a retry and only the first shows a toast; the third error
            // gives up, so at most two retries are made.
            if (transaction.retryCount < 3) {
                if (transaction.retryCount == 1) {
                    AppUtils.showRetryToast((Activity) getActivity());
                }

                if (transaction.getCurrentRequest() == 3) {
                    final List<Pair<Integer, PaymentOption>> options = new ArrayList<>();
                    for(int key = 0; key <= 1 ; key++ )
                    {
                        PaymentOption value = transaction.getPaymentOptionByType(key);
                        if(value != null)
                        {
                            options.add(new Pair<>(key,value));
                        }
                    }

                    // The retry sleeps two seconds on a background thread so the main thread is
                    // not blocked, then repeats the request of the current stage with the same
                    // listener.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            AppUtils.sleepQuietly(2000L);
                            PaymentService.getInstance().requestPaymentUrls(transaction.product, transaction.offer, options, paymentListener);
                        }
                    }).start();
                } else if (transaction.getCurrentRequest() == 4) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            AppUtils.sleepQuietly(2000L);
                            PaymentService.getInstance()
                                    .fetchWallets(
                                            transaction.product,
                                            transaction.offer,
                                            transaction.getPaymentOptionByType(0),
                                            transaction.orderId,
                                            paymentListener
                                    );
                        }
                    }).start();
                }
            } else {
                // The log line carries the request name, the exception's user error code or the
                // raw error code, the order id and the connection type; a bare Exception stands in
                // for the cause when none is given.
                AppUtils.logErrorWithTag(
                        "PAYMENT METHOD " + transaction.getCurrentRequestName()
                                + ((exception != null) ? (" EXCEPTION MESSAGE: " + exception.getUserErrorCode() ) : " ERROR CODE: "+error)
                                + " ORDER ID: " + transaction.orderId
                                + ", NETWORK STATUS " + Integer.toString(NetworkUtils.getConnectionType()),
                        ((exception != null) ? exception.getCause() : new Exception()),
                        ApiResolver.ApiType.PURCHASE_API.getDescription()
                );

                if (getActivity() == null) {
                    return;
                }

                // The activity is told on the UI thread, with the exception passed along for it to
                // handle.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((PaymentActivity) getActivity()).onFlowEvent(44, 14, exception);
                    }
                });
            }
        }
    };

    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.payment_pay_wallet_pay_button:
                    // Terms are checked against the boxes' own state rather than termsChecked; any
                    // unticked box shows the error dialog and nothing else happens.
                    if (allTermsAccepted() == false) {
                        AppUtils.showErrorDialog(getActivity(), 3, getString(R.string.payments_terms_and_agreement_required), "TAG");
                    } else {
                        // Offline taps are ignored silently.
                        if (!NetworkUtils.isConnected()) {
                            return;
                        }

                        // Tablets confirm with the in-fragment PIN panel; phones hand the next
                        // step to the activity.
                        if (ScreenUtils.isTablet()) {
                            setMode(MODE_PIN);
                        } else {
                            ((PaymentActivity)getActivity()).onFlowEvent(44, 11, null);
                        }
                    }
                    return;

                case R.id.payment_pay_wallet_help_about:
                    setMode(MODE_INFO);
                    break;

                case R.id.payment_pay_wallet_help_help:
                    setMode(MODE_HELP);
                    break;

                case R.id.payment_pay_wallet_info_button_close:
                    setMode(MODE_MAIN);
                    break;

                case R.id.payment_pay_wallet_help_button_close:
                    setMode(MODE_MAIN);
                    break;
            }
        }
    };

    private TermsBox.ActionListener termsListener = new TermsBox.ActionListener() {
        @Override
        public void onAction(int type, Object param) {
            // Types 0 and 1 tick and untick the box whose index is in param, keeping termsChecked
            // in step for rebuilds; type 2 carries the Rule to open.
            switch (type) {
                case 0: {
                    int id = (Integer)param;
                    termsChecked.set(id, true);
                    break;
                }

                case 1: {
                    int id = (Integer)param;
                    termsChecked.set(id, false);
                    break;
                }

                case 2: {
                    openRule((Rule) param);
                    break;
                }
            }
        }
    };

    /**
     * An empty terms layout counts as all accepted.
     */
    private boolean allTermsAccepted() {
        for (int i = 0; i < enoughMoneyTermsLayout.getChildCount(); i++) {
            TermsBox tb = (TermsBox)enoughMoneyTermsLayout.getChildAt(i);

            if (!tb.isChecked()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Offline requests are ignored; otherwise the rule is passed as an extra to the rule viewer.
     */
    private void openRule(Rule r) {
        if (!NetworkUtils.isConnected()) {
            return;
        }

        Intent i = new Intent(getActivity(), RuleViewActivity.class);
        i.putExtra("rule_view_activity_param_rule", r);
        startActivity(i);
    }

    /**
     * Contract ids and credits are built in the same order as cpWalletOptionsData, so the
     * chooser's selected index maps straight back to that list in selectDecoder.
     */
    private void showDecoderChooser() {
        List<String> choices = new ArrayList<>();
        List<Double> balances = new ArrayList<>();

        for (CPWalletsOptionData data : transaction.cpWalletOptionsData) {
            CPWallet wallet = data.getCpWallet();
            choices.add(wallet.getContractId());
            balances.add((double) wallet.getCredit());
        }

        decoderComponent = new ChooseDecoderComponent(getActivity());
        decoderComponent.setItems(choices, balances);
        decoderComponent.updateListHeight();
        decoderComponent.setOnClickListener(decoderClickListener);
        decoderComponent.setComponentType(0);
        // The chooser lives in decoderContainer, which is what the empty-container guard in
        // bindViews checks.
        decoderContainer.addView(decoderComponent);

        setMode(MODE_DECODER);
    }

    private View.OnClickListener decoderClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Offline selections are ignored, leaving the chooser visible.
            if (!NetworkUtils.isConnected()) {
                return;
            }

            selectDecoder(decoderComponent.getCurrentlySelectedIndex());
        }
    };

    /**
     * Stores the choice on the transaction, using the contract id as success message and the
     * wallet's credit as the available amount; the index must be valid for cpWalletOptionsData.
     */
    private void selectDecoder(int decoderIndex) {
        transaction.selectedWalletIndex = decoderIndex;
        transaction.successMessage = transaction.cpWalletOptionsData.get(
                transaction.selectedWalletIndex).getCpWallet().getContractId();

        transaction.amount = transaction.cpWalletOptionsData.get(
                transaction.selectedWalletIndex).getCpWallet().getCredit();

        moneyAvailableText.setText(TextSpanUtils.formatPriceWithCurrency(getActivity(), transaction.amount));
        // Returning to the main panel re-evaluates enough versus not-enough money with the new
        // credit.
        setMode(MODE_MAIN);
    }

    /**
     * Rebuilds only the inner layout inside the existing root, so fields such as transaction,
     * termsChecked, pinView and currentMode carry over into the new views.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.
                LAYOUT_INFLATER_SERVICE);

        View wallet_payment = inflater.inflate(R.layout.fragment_payment_pay_wallet, null);
        ViewGroup parent = (ViewGroup)getView();
        // Old views are removed before the new layout is added so only one copy is bound.
        parent.removeAllViews();
        parent.addView(wallet_payment);
        bindViews(wallet_payment);
        bindClickListeners();
    }

    /**
     * Handles the tablet PIN panel; a confirmed PIN moves the activity's flow on.
     */
    private PinChangeView.PinChangeListener pinChangeListener = new PinChangeView.PinChangeListener() {
        @Override
        public void onPinConfirmed(String error, Object param) {
            ((PaymentActivity)getActivity()).onFlowEvent(47, 1, null);
        }

        @Override
        public void onPinError(String action, Object param) {
            if (!NetworkUtils.isConnected()) {
                return;
            }

            // An unknown-error code shows the action text as an error; a JSON-RPC error code logs
            // the user out, and sessionListener then opens the login screen.
            if (param != null && param instanceof Integer) {
                if (param == AuthClient.CODE_UNKNOWN_ERROR) {
                    AppUtils.showErrorDialog(getActivity(), 3, action, "TAG");
                } else if (param == AuthClient.CODE_JSONRPC2_ERROR) {
                    AuthManager.getInstance().logout(sessionListener);
                }
            }

            // Errors without a code just show the action text, if any.
            if (param == null && action != null) {
                AppUtils.showErrorDialog(getActivity(), 3, action, getClass().getName());
            }
        }

        @Override
        public void onPinForgotten() {
            if (!NetworkUtils.isConnected()) {
                return;
            }

            // Opens the PIN recovery link from resources in whatever app handles web links.
            Intent defaultBrowser = new Intent(Intent.ACTION_VIEW);
            defaultBrowser.setData(Uri.parse(getString(R.string.settings_pin_forgotten_link)));
            startActivity(defaultBrowser);
        }
    };

    /**
     * Success and failure of the logout both open the login screen and close the current activity,
     * on the UI thread and only while an activity is attached.
     */
    private AuthManager.AuthCallback sessionListener = new AuthManager.AuthCallback() {

        @Override
        public void onSuccess() {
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
        public void onError(int error, Object param) {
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
        // Consumed only on tablets while the PIN panel is shown, returning to the panel shown
        // before it; false lets the host handle the press.
        if (ScreenUtils.isTablet() && currentMode == MODE_PIN) {
            setMode(previousMode);

            return true;
        }

        return false;
    }

    /**
     * Walks transaction, product, offers, the chosen offer and the payment options, writing one
     * line per null check and stopping at the first null found.
     */
    private String buildDebugReport() {
        StringBuilder reportStringBuilder= new StringBuilder();

        reportStringBuilder.append("mPaymentTransaction == null" + " ? " + (transaction == null) + "\n");
        if(transaction == null) { return reportStringBuilder.toString(); }

        reportStringBuilder.append("mPaymentTransaction.mProduct == null" + " ? " + (transaction.product == null) + "\n");
        if(transaction.product == null) { return reportStringBuilder.toString(); }

        List<Offer> offers = transaction.product.getOffers();
        reportStringBuilder.append("mPaymentTransaction.mProduct.getOffers() == null" + " ? " + (offers == null) + "\n");

        if(offers == null) { return reportStringBuilder.toString(); }

        for(Offer offer : offers) {
            reportStringBuilder.append("Offer == null" + " ? " + (offer == null) + "\n");
            // A null offer or option list ends only the offers loop; the report continues with the
            // chosen offer.
            if(offer == null) {  break; }

            reportStringBuilder.append("Offer.getOptions() == null" + " ? " + (offer.getOptions() == null) + "\n");
            if(offer.getOptions() == null) { break; }

            for(PaymentOption option : offer.getOptions()){
                reportStringBuilder.append("Payment type = "
                        + option.getType()+"\n");
            }
        }

        reportStringBuilder.append("mPaymentTransaction.mOffer == null"+" ? "+(transaction.offer == null)+"\n");
        if(transaction.offer == null) { return reportStringBuilder.toString();}

        reportStringBuilder.append("mPaymentTransaction.mOffer.getOptions == null" + " ? " + (transaction.offer.getOptions() == null) + "\n");
        if(transaction.offer.getOptions() == null) { return reportStringBuilder.toString();}
        for(PaymentOption option : transaction.offer.getOptions()){
            reportStringBuilder.append("Payment (options2) type = "
                    + option.getType() +"\n");
        }

        reportStringBuilder.append("mPaymentTransaction.mPaymentOptions == null"+" ? "+(transaction.paymentOptions == null)+"\n");

        if(transaction.paymentOptions == null) {
            return reportStringBuilder.toString();
        }

        for(PaymentOption option : transaction.paymentOptions){
            if(option == null) {
                reportStringBuilder.append("mPaymentTransaction.mPaymentOption () = null"); break;
            }
            reportStringBuilder.append("mPaymentTransaction.mPaymentOption.type = "
                    + option.getType()+"\n");
        }
        return reportStringBuilder.toString();
    }

    /**
     * The report is used both as the log message and as the exception message, so it appears with
     * a stack trace.
     */
    private void reportError (){
        String report = buildDebugReport();
        AppUtils.logError(report, new Exception(report));
    }
}
