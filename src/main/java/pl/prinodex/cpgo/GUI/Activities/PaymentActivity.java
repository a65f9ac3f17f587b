/*
 * Runs a purchase inside one activity by swapping fragments in a single container and chaining
 * asynchronous payment requests. On creation it shows a loading screen, makes sure a configuration
 * is cached, then loads a product either by packet index or by a media id taken from the launching
 * intent. Every service reply lands in paymentCallback, which reads the step stored in the shared
 * PaymentTransaction to decide what the result means and which request comes next, so each request
 * must have its step set before it is sent. Fragments report user actions through onFlowEvent as a
 * source screen number plus a code. switchScreen keeps current, previous and return screen state,
 * which back navigation and wallet selection rely on. Failed requests are repeated while the
 * transaction's retry count stays below three, then logged and shown on the error screen.
 */
package pl.prinodex.cpgo.GUI.Activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.Pair;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import pl.prinodex.cpgo.Common.AppLog;
import pl.prinodex.cpgo.Common.MediaDefCache;
import pl.prinodex.cpgo.Common.ProductCache;
import pl.prinodex.cpgo.Common.Sized;
import pl.prinodex.cpgo.GUI.Components.MediaGrid.MediaGridUtils;
import pl.prinodex.cpgo.GUI.Contracts.ActivityCallbacks;
import pl.prinodex.cpgo.GUI.Contracts.BackHandler;
import pl.prinodex.cpgo.GUI.CustomViews.ToastHelper;
import pl.prinodex.cpgo.GUI.Fragments.LoadingFragment;
import pl.prinodex.cpgo.GUI.Fragments.payWallet.PaymentDecoderFragment;
import pl.prinodex.cpgo.GUI.Fragments.payWallet.PaymentErrorFragment;
import pl.prinodex.cpgo.GUI.Fragments.payWallet.PaymentFragment;
import pl.prinodex.cpgo.GUI.Fragments.payWallet.PaymentPinConfirmationFragment;
import pl.prinodex.cpgo.GUI.Fragments.payWallet.PaymentProcessingFragment;
import pl.prinodex.cpgo.General.CpGoProcess;
import pl.prinodex.cpgo.Media.Configuration;
import pl.prinodex.cpgo.Media.MDProduct;
import pl.prinodex.cpgo.Media.Payments.PaymentListener;
import pl.prinodex.cpgo.Media.Payments.PaymentOption;
import pl.prinodex.cpgo.Media.Payments.PaymentTransaction;
import pl.prinodex.cpgo.Media.Payments.Product;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Session.Management.ConfigurationCache;
import pl.prinodex.cpgo.Session.Management.PaymentService;
import pl.prinodex.cpgo.parser.PaymentJsonMapper;
import pl.prinodex.cpgo.Utils.AppUtils;
import pl.prinodex.cpgo.Utils.Errors.ApiResolver;
import pl.prinodex.cpgo.Utils.Errors.RpcException;
import pl.prinodex.cpgo.Utils.Network.NetworkStateListener;
import pl.prinodex.cpgo.Utils.Network.NetworkUtils;
import pl.prinodex.cpgo.Utils.helpers.ScreenUtils;

/**
 * Reports the current screen number through Sized, receives fragment events as
 * ControllerCallbacks, payment results as PaymentListener and connectivity changes as
 * NetworkStateListener.
 */
public class PaymentActivity extends SessionActivity implements Sized, ActivityCallbacks.ControllerCallbacks, PaymentListener, NetworkStateListener {
    /**
     * Screen numbers serve as back-stack entry names in switchScreen and as source values in
     * onFlowEvent; 0 marks that no screen has been shown yet.
     */
    private static final int SCREEN_NULL = 0;
    private static final int SCREEN_PAYMENT = 40;
    private static final int SCREEN_MULTI_DECODERS = 41;
    private static final int SCREEN_PIN_CONFIRMATION = 47;
    private static final int SCREEN_PAYMENT_PROCESSING = 48;
    private static final int SCREEN_ERROR = 49;
    private static final int SCREEN_LOADING = 60;

    /**
     * Live instance for restoreSession; set in onCreate and cleared by finish and onDestroy.
     */
    private static PaymentActivity currentActivity;

    /**
     * Shared purchase state: product, offer, order and product ids, wallets and the current
     * request step that paymentCallback dispatches on. It is written from background threads as
     * well as from the UI thread.
     */
    private PaymentTransaction transaction;
    private View backButton;
    private View closeButton;

    private String mediaCategory;
    private String savedTitle;
    private boolean firstResume;

    /**
     * Kept apart from currentFragment so the options screen can still be told to show sub-screen
     * 43 after wallet selection or on a tablet.
     */
    private PaymentFragment optionsFragment;
    private Fragment currentFragment = null;
    private Fragment previousFragment = null;
    /**
     * returnFragment and returnScreen hold what was showing before the loading screen, so back
     * navigation and wallet selection can skip over the loading entry.
     */
    private Fragment returnFragment = null;

    private int currentScreen = SCREEN_NULL;
    private int previousScreen = SCREEN_NULL;
    private int returnScreen = SCREEN_NULL;

    /**
     * Screen that showPendingScreenTask switches to; assigned just before that task is posted.
     */
    private int pendingScreen = SCREEN_NULL;
    /**
     * Packet index from the launching intent; -1 selects the media-id path instead.
     */
    private int packetId = -1;

    /**
     * Time of the last back press while offline, compared against the next one for the
     * double-press exit.
     */
    private long lastBackPressTime = 0;

    // set once the activity is destroyed so that late callbacks stop retrying
    private boolean finished = false;

    /**
     * Posted with runOnUiThread from paymentCallback, so the fragment switch runs on the UI thread
     * whatever thread delivered the result.
     */
    private Runnable showPendingScreenTask = new Runnable() {
        @Override
        public void run() {
            switchScreenTo(pendingScreen);
        }
    };
    /**
     * Shows the payment options screen once the product has loaded.
     */
    private Runnable showScreen40Task = new Runnable() {
        @Override
        public void run() {
            switchScreenTo(SCREEN_PAYMENT);
        }
    };

    /**
     * The on-screen back button behaves like the system back key, including its offline
     * double-press exit; the close button ends the activity at once.
     */
    private View.OnClickListener navigationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.payment_button_back:
                    onBackPressed();
                    break;
                case R.id.payment_button_close:
                    finish();
                    break;
            }
        }
    };

    /**
     * Seconds to wait before polling payment status again; passed through
     * PaymentService.clampDelay before each wait and multiplied by 1000 for the sleep.
     */
    private int retryDelaySeconds = 0;

    public PaymentActivity() {
    }

    /**
     * Returns the running instance, or null after finish or onDestroy.
     */
    public static PaymentActivity restoreSession() {
        return currentActivity;
    }

    /**
     * The processing screen is posted to the UI thread with transaction.productId, then status
     * polling starts at step 6 by order id. Later polls in paymentCallback choose productId or
     * orderId from transaction.inProgress.
     */
    @Override
    public void onPayment(String orderId, MDProduct media) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switchScreenTo(SCREEN_PAYMENT_PROCESSING);
                ((PaymentProcessingFragment) currentFragment).setPaymentId(transaction.productId);
            }
        });

        // Because the screen switch above is only posted, this request can be sent before the
        // processing screen appears.
        transaction.setCurrentRequest(6);
        PaymentService.getInstance().checkPaymentStatus(orderId, paymentCallback);
    }

    /**
     * An error string opens the error screen on the back stack without a repeat button; its text
     * goes through PaymentJsonMapper and is passed to the fragment only when a message results. No
     * error ends the activity.
     */
    @Override
    public void onPaymentWithData(String orderId, MDProduct media, String e) {
        if (e != null) {
            switchScreenTo(SCREEN_ERROR);
            ((PaymentErrorFragment) currentFragment).hideRepeatButton();
            String errorMessage = PaymentJsonMapper.getErrorMessage(e, getApplicationContext());

            if (errorMessage != null) {
                ((PaymentErrorFragment) currentFragment).showError(errorMessage, orderId);
            }
        } else {
            finish();
        }
    }

    /**
     * The static instance is cleared before finishing so restoreSession stops returning this
     * activity.
     */
    @Override
    public void finish() {
        currentActivity = null;
        super.finish();
    }

    /**
     * Category sent with analytics events; switchScreen overwrites it for the payment, decoder and
     * PIN screens.
     */
    public String getMediaCategory() {
        return mediaCategory;
    }

    public void setMediaCategory(String category) {
        mediaCategory = category;
    }

    /**
     * requestWindowFeature has to come before content is set, so it runs ahead of super.onCreate.
     * The loading screen is shown, the transaction is created and loadConfiguration starts the
     * asynchronous chain.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        firstResume = true;
        currentActivity = this;
        setContentView(R.layout.activity_payment);

        // Fullscreen window; orientation is locked to portrait only where the portrait_only
        // resource is true.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        backButton = findViewById(R.id.payment_button_back);
        closeButton = findViewById(R.id.payment_button_close);
        backButton.setOnClickListener(navigationClickListener);
        closeButton.setOnClickListener(navigationClickListener);

        // Not placed on the back stack, so the first real screen becomes the first entry.
        switchScreen(SCREEN_LOADING, false);
        transaction = new PaymentTransaction();
        // No listener is set on the transaction here; results are routed through paymentCallback
        // instead.
        transaction.listener = null;
        // getPaymentOptionByType reads the option type names through this context
        transaction.context = getApplicationContext();

        // -1 when the intent has no packet extra, which sends startPurchaseFlow down the media-id
        // path.
        packetId = getIntent().getIntExtra("packet", -1);

        finished = false;

        loadConfiguration();
    }

    /**
     * Uses the cached configuration when present; otherwise fetches it first, and a configuration
     * error ends the activity without showing any screen.
     */
    private void loadConfiguration() {
        if (ConfigurationCache.getInstance().getConfiguration() == null) {
            ConfigurationCache.getInstance().fetchConfiguration(new ConfigurationCache.Listener() {
                @Override
                public void onConfigurationLoaded(final Configuration cfg) {
                    // The default collection is looked up only when the configuration has a media
                    // grid section.
                    if (cfg.mediaGridConfig != null) {
                        MediaGridUtils.findDefaultCollection(cfg.mediaGridConfig.collections);
                    }

                    startPurchaseFlow();
                }

                @Override
                public void onConfigurationError(RpcException errorUserMsg) {
                    finish();
                }
            }, null);
        } else {
            startPurchaseFlow();
        }
    }

    /**
     * Starts step 1 or step 2 of the request chain on the UI thread. With a packet index, step 1
     * asks ProductCache for the packet and paymentCallback then fetches its product. Otherwise the
     * media definition is loaded on a new thread and step 2 requests its product directly.
     */
    private void startPurchaseFlow() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (packetId >= 0) {
                    transaction.setCurrentRequest(1);
                    // triggers the chain of follow-up requests
                    ProductCache.getInstance().getPacketAt(packetId, paymentCallback);
                } else {
                    Intent intent = getIntent();

                    final String mediaId = intent.getStringExtra("keyMediaId");

                    if (mediaId != null) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // If this throws, the stack trace is printed and, with
                                    // mediaDef still unset, the guard below sends no product
                                    // request.
                                    transaction.mediaDef = MediaDefCache.getInstance().loadChecked(mediaId, 1, true);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // The step is set before the request so the callback reads the
                                // reply as a product result.
                                transaction.setCurrentRequest(2);

                                if (transaction != null && transaction.mediaDef != null) {
                                    ProductCache.getInstance().getProduct(transaction.mediaDef.getProduct(), paymentCallback);
                                }
                            }
                        }).start();

                    } else {
                        // Only logged; no request is sent and the loading screen stays.
                        AppLog.info(PaymentActivity.class.getSimpleName(), "FATAL ERROR. Media ID is null.");
                    }
                }
            }
        });
    }

    /**
     * Marks the activity finished so paymentCallback drops late results and errors.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        currentActivity = null;
        finished = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so network changes are received only while the
        // activity is in the foreground.
        NetworkUtils.unregisterListener();
    }

    /**
     * The first resume after onCreate sends no page view; later resumes, such as coming back from
     * the browser opened by startPurchase, send the event again for the current category.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!firstResume) {
            CpGoProcess.getInstance().trackEvent("Interfejs/Przegl\u0105danie", mediaCategory);
            CpGoProcess.getInstance().sendPageView();
        }
        firstResume = false;

        NetworkUtils.registerListener(this);
    }

    public PaymentTransaction getTransaction() {
        return transaction;
    }

    /**
     * Records the outgoing fragment and screen as previous, builds a new fragment for the target,
     * sends a page view for the payment, decoder and PIN screens and replaces the container
     * content with fade animations. With toBackStack the entry is named by the screen number, for
     * example 40 becomes "40", which popBackStackTo looks up. The back button is hidden on
     * processing, error and loading screens and when the back stack is empty.
     */
    private void switchScreen(final int screenNumber, boolean toBackStack) {
        previousFragment = currentFragment;
        previousScreen = currentScreen;
        currentScreen = screenNumber;

        boolean shouldSendPageView = true;

        switch (screenNumber) {
            case SCREEN_ERROR:
                currentFragment = new PaymentErrorFragment();
                shouldSendPageView = false;
                break;
            case SCREEN_PIN_CONFIRMATION:
                currentFragment = new PaymentPinConfirmationFragment();
                mediaCategory = CpGoProcess.getStringResource(R.string.gemius_prism_cat_payments_confirm_pin);
                break;
            case SCREEN_MULTI_DECODERS:
                currentFragment = new PaymentDecoderFragment();
                mediaCategory = CpGoProcess.getStringResource(R.string.gemius_prism_cat_payments_choose_decoder);
                break;
            case SCREEN_PAYMENT_PROCESSING:
                currentFragment = new PaymentProcessingFragment();
                shouldSendPageView = false;
                break;
            case SCREEN_PAYMENT:
                // A new options fragment is made on each visit and given the shared transaction.
                optionsFragment = new PaymentFragment();
                optionsFragment.setTransaction(transaction);
                mediaCategory = CpGoProcess.getStringResource(R.string.gemius_prism_cat_payments);
                currentFragment = optionsFragment;
                break;

            case SCREEN_LOADING:
                currentFragment = new LoadingFragment();
                // The screen shown before loading is saved so it can be restored when loading is
                // left.
                returnScreen = previousScreen;
                returnFragment = previousFragment;
                shouldSendPageView = false;
                break;
            default:
                return;
        }

        if (shouldSendPageView) {
            CpGoProcess.getInstance().trackEvent("Interfejs/Przegl\u0105danie", mediaCategory);
            CpGoProcess.getInstance().sendPageView();
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(
                R.anim.fade_out, R.anim.fade_in,
                R.anim.fade_out, R.anim.fade_in);
        transaction.replace(R.id.fragment_container_payment, currentFragment);
        if (toBackStack) {
            transaction.addToBackStack(Integer.valueOf(currentScreen).toString());
        }
        transaction.commit();

        if (getSupportFragmentManager().getBackStackEntryCount() <= 0
                || currentScreen == SCREEN_PAYMENT_PROCESSING
                || currentScreen == SCREEN_ERROR
                || currentScreen == SCREEN_LOADING) {
            backButton.setVisibility(View.GONE);
        } else {
            backButton.setVisibility(View.VISIBLE);
        }
    }

    private void switchScreenTo(int screenNumber) {
        switchScreen(screenNumber, true);
    }

    /**
     * Continues a purchase after PIN confirmation or a repeat from the error screen. With
     * transaction.inProgress the payment is handed to a browser; otherwise the processing screen
     * is shown and step 5 pays with the selected wallet using payment option type 0 and the order
     * id. Both branches send a purchase event naming the method used.
     */
    public void startPurchase() {
        if (transaction != null) {

            String paymentMethodName;
            if (transaction.inProgress) {
                // fall back to the default URL when none was provided
                String paymentUrl = transaction.buyUrl;
                if (paymentUrl == null) {
                    paymentUrl = getString(R.string.settings_help_log_to_icok_url);
                }

                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(paymentUrl)));
                paymentMethodName = CpGoProcess.getStringResource(R.string.gemius_prism_cat_payments_online);
            } else {
                switchScreenTo(SCREEN_PAYMENT_PROCESSING);
                ((PaymentProcessingFragment) currentFragment).setPaymentId(transaction.orderId);
                transaction.setCurrentRequest(5);

                // Needs cpWalletOptionsData to hold a wallet at selectedWalletIndex, which the
                // wallet selection in onFlowEvent sets.
                PaymentService.getInstance().payWithWallet(transaction.product, transaction.offer,
                        transaction.getPaymentOptionByType(0), transaction.orderId,
                        transaction.cpWalletOptionsData.get(transaction.selectedWalletIndex).getCpWallet(), paymentCallback);
                paymentMethodName = CpGoProcess.getStringResource(R.string.gemius_prism_cat_payments_wallet);
            }

            CpGoProcess.getInstance().trackEvent("Interfejs/Kupuj\u0119/" + paymentMethodName, mediaCategory);
        }
    }

    /**
     * Pops every entry above the one named by the screen number; flag 0 leaves that named entry on
     * top.
     */
    private void popBackStackTo(int number) {
        getSupportFragmentManager().popBackStackImmediate(Integer.toString(number), 0);
    }

    /**
     * Entry point for fragment events: source is the screen or sub-screen number that raised it
     * and code is the action; pairs not matched below are ignored.
     */
    @Override
    public void onFlowEvent(int source, int code, Object data) {
        switch (source) {
            case SCREEN_PAYMENT:
                switch (code) {
                    // Error without a repeat button, not added to the back stack.
                    case 14:
                        switchScreen(SCREEN_ERROR, false);
                        ((PaymentErrorFragment) currentFragment).hideRepeatButton();
                        break;
                    case 15:
                        backButton.setVisibility(View.GONE);
                        break;
                }
                break;
            case SCREEN_MULTI_DECODERS:
                // A wallet was chosen. data is its index in transaction.cpWalletOptionsData. The stack is
                // popped to the options screen and the screen that was showing before loading is
                // restored.
                if (code == 10) {
                    popBackStackTo(SCREEN_PAYMENT);
                    // The cast needs data to be an Integer; the single-wallet path in
                    // paymentCallback passes 0.
                    transaction.selectedWalletIndex = (Integer) data;
                    // The chosen wallet's contract id and credit are stored on the transaction as
                    // successMessage and amount.
                    transaction.successMessage = transaction.cpWalletOptionsData.get(transaction.selectedWalletIndex).getCpWallet().getContractId();
                    transaction.amount = transaction.cpWalletOptionsData.get(transaction.selectedWalletIndex).getCpWallet().getCredit();
                    currentFragment = returnFragment;
                    currentScreen = returnScreen;
                    if (optionsFragment != null) {
                        optionsFragment.showSubFragment(43);
                    }
                }
                break;

            // Code 9 from sub-screen 42 starts ordering. Tablets show sub-screen 43 in place;
            // other devices show loading and step 3 requests payment URLs.
            case 42:
                if (code == 9) {
                    if (ScreenUtils.isTablet()) {
                        if (optionsFragment != null) {
                            optionsFragment.showSubFragment(43);
                            backButton.setVisibility(View.VISIBLE);
                        }
                    } else {
                        switchScreenTo(SCREEN_LOADING);
                        transaction.setCurrentRequest(3);

                        List<Pair<Integer, PaymentOption>> paidMethods = new ArrayList<Pair<Integer, PaymentOption>>();
                        // Option types 0 and 1 are checked and any type without an option is
                        // skipped; paymentCallback later maps URL type 0 to orderId and type 1 to
                        // productId.
                        for (int i = 0; i <= 1; i++) {
                            PaymentOption option = transaction.getPaymentOptionByType(i);

                            if (option != null) {
                                paidMethods.add(new Pair<Integer, PaymentOption>(i, option));
                            }
                        }

                        PaymentService.getInstance().requestPaymentUrls(transaction.product, transaction.offer, paidMethods, paymentCallback);
                    }
                }
                break;
            // Sub-screen 44 either moves to PIN confirmation or reports an error; an RpcException
            // is shown with an empty message, and any other data must be a String.
            case 44:
                switch (code) {
                    case 11:
                        switchScreenTo(SCREEN_PIN_CONFIRMATION);
                        break;
                    case 14:
                        switchScreen(SCREEN_ERROR, false);
                        ((PaymentErrorFragment) currentFragment).hideRepeatButton();

                        if (data instanceof RpcException) {
                            RpcException exception = (RpcException) data;
                            ((PaymentErrorFragment) currentFragment).showError("", transaction.orderId);
                        } else {
                            String message = (String) data;
                            ((PaymentErrorFragment) currentFragment).showError(message, transaction.orderId);
                        }

                        break;
                }
                break;
            // Code 1 from the PIN screen runs the purchase.
            case SCREEN_PIN_CONFIRMATION:
                switch (code) {
                    case 1:
                        startPurchase();
                        break;
                }
                break;
            // Code 13 repeats the purchase, code 12 closes the activity.
            case SCREEN_ERROR:
                switch (code) {
                    case 13:
                        startPurchase();
                        break;
                    case 12:
                        finish();
                        break;
                }
                break;
            // Errors from sub-screen 45 show the error screen keyed by productId instead of
            // orderId; data must be an RpcException.
            case 45:
                switch (code) {
                    case 14:
                        RpcException exception = (RpcException) data;

                        switchScreen(SCREEN_ERROR, false);
                        ((PaymentErrorFragment) currentFragment).hideRepeatButton();
                        ((PaymentErrorFragment) currentFragment).showError("", transaction.productId);
                        break;
                }
                break;
        }
    }

    /**
     * Offline, a second press within 3000 ms closes this activity, the media card activity if
     * open, and the main activity; presses at 0 ms and 2500 ms exit, presses 4000 ms apart only
     * show the hint twice. Online, the current fragment may consume the press; otherwise the stack
     * is popped and current state is restored from the previous or return fields.
     */
    @Override
    public void onBackPressed() {
        if (!NetworkUtils.isConnected()) {
            if (System.currentTimeMillis() - lastBackPressTime < 3000) {
                finish();
                if (MediaCardActivity.getInstance() != null) {
                    MediaCardActivity.getInstance().finish();
                }

                MainActivity.getInstance().finish();
            } else {
                ToastHelper.showShort(getString(R.string.back_button_exit_hint), this);
            }

            lastBackPressTime = System.currentTimeMillis();
        } else {
            // The cast needs the fragments of these five screens to implement BackHandler.
            if (currentScreen == SCREEN_PIN_CONFIRMATION
                    || currentScreen == SCREEN_ERROR
                    || currentScreen == SCREEN_PAYMENT
                    || currentScreen == SCREEN_LOADING
                    || currentScreen == SCREEN_PAYMENT_PROCESSING) {
                // the current screen may consume the back press itself
                if (((BackHandler) currentFragment).handleBackPress()) {
                    return;
                }
            }

            super.onBackPressed();
            // When the screen just left had been reached from loading, one more entry is popped so
            // back does not land on loading, and the screen saved before loading becomes current.
            if (previousScreen == SCREEN_LOADING) {
                currentFragment = returnFragment;
                currentScreen = returnScreen;
                getSupportFragmentManager().popBackStackImmediate();
            } else {
                currentFragment = previousFragment;
                currentScreen = previousScreen;
            }

            // The button shows only while more than one entry remains, since going back from the
            // last entry empties the stack and finishes below.
            if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                backButton.setVisibility(View.VISIBLE);
            } else {
                backButton.setVisibility(View.GONE);
            }

            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                finish();
            }
        }
    }

    /**
     * Reports the current screen number through Sized.
     */
    @Override
    public int size() {
        return currentScreen;
    }

    /**
     * Lets AppUtils show or hide the no-internet state for the new availability.
     */
    @Override
    public void onNetworkStateChanged(boolean isNetworkAvailable) {
        AppUtils.showNoInternetState(this, isNetworkAvailable);
    }

    /**
     * Dispatches every service reply by transaction.getCurrentRequest(): 1 packet, 2 product, 3
     * payment URLs, 4 wallets, 5 wallet payment, 6 payment status. A step must set the next step
     * before issuing its request, since the reply is routed by that value alone.
     */
    private PaymentService.PaymentCallback paymentCallback = new PaymentService.PaymentCallback() {
        @Override
        public void onResult(Object result, boolean firstResultOnly) {
            // Results that arrive after onDestroy are dropped.
            if (finished) {
                return;
            }

            switch (transaction.getCurrentRequest()) {
                // The packet's product is requested again as an MDProduct built from its id, type
                // and subtype, now under step 2.
                case 1: {
                    transaction.setCurrentRequest(2);
                    transaction.product = (Product) result;
                    Product product = transaction.product;
                    MDProduct mdProduct = new MDProduct(product.getId(), product.getType(), product.getSubType());
                    ProductCache.getInstance().getProduct(mdProduct, paymentCallback);
                    break;
                }
                // The loaded product replaces the earlier result and the options screen is posted
                // to the UI thread; the step stays at 2.
                case 2:
                    transaction.product = (Product) result;
                    runOnUiThread(showScreen40Task);
                    break;
                case 3:
                    // The result is a list of (type, value) pairs; type 0 gives the order id, type
                    // 1 the product id, and other types are ignored.
                    for (Pair<Integer, String> url : (List<Pair<Integer, String>>) result) {
                        if (url.first == 0) {
                            transaction.orderId = url.second;
                        } else if (url.first == 1) {
                            transaction.productId = url.second;
                        }
                    }

                    // fetching wallets if available
                    transaction.setCurrentRequest(4);
                    PaymentService.getInstance().fetchWallets(transaction.product, transaction.offer,
                            transaction.getPaymentOptionByType(0),
                            transaction.orderId, paymentCallback);
                    break;
                // A null list does nothing. More than one wallet opens the decoder chooser,
                // exactly one is selected at index 0 as if chosen there, and none shows the
                // no-decoders error.
                case 4:
                    transaction.cpWalletOptionsData = (List) result;

                    if (transaction.cpWalletOptionsData != null) {
                        if (transaction.cpWalletOptionsData.size() > 1) {
                            pendingScreen = SCREEN_MULTI_DECODERS;
                            runOnUiThread(showPendingScreenTask);
                        } else if (transaction.cpWalletOptionsData.size() == 1) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    onFlowEvent(SCREEN_MULTI_DECODERS, 10, 0);
                                }
                            });
                        } else {
                            // 0 wallets
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    switchScreen(SCREEN_ERROR, false);
                                    ((PaymentErrorFragment) currentFragment).hideRepeatButton();
                                    ((PaymentErrorFragment) currentFragment)
                                            .showError(getString(R.string.payments_choose_decoder_no_decoders), transaction.orderId);
                                }
                            });
                        }
                    }
                    break;
                case 5: // wallet payment
                    // A completed wallet payment moves on to status polling by order id.
                    transaction.setCurrentRequest(6);
                    PaymentService.getInstance().checkPaymentStatus(transaction.orderId, paymentCallback);
                    break;
                // Status 0 completes: packet purchases reset the product cache, the result is
                // RESULT_OK and the activity finishes. Statuses 1 to 3 poll again on a new thread
                // after the clamped delay; any other status stops polling.
                case 6:
                    switch ((Integer) result) {
                        case 0:
                            if (transaction.product.getSubType().equals("packet")) {
                                ProductCache.getInstance().reset();
                            }
                            setResult(Activity.RESULT_OK);
                            finish();
                            break;
                        case 1:
                        case 2:
                        case 3:
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    retryDelaySeconds = PaymentService.clampDelay(retryDelaySeconds);
                                    AppUtils.sleepQuietly(retryDelaySeconds * 1000);

                                    // inProgress selects productId, the id shown for the browser
                                    // payment path; otherwise the order id is polled.
                                    if (transaction.inProgress) {
                                        PaymentService.getInstance().checkPaymentStatus(transaction.productId, paymentCallback);
                                    } else {
                                        PaymentService.getInstance().checkPaymentStatus(transaction.orderId, paymentCallback);
                                    }
                                }
                            }).start();
                            break;
                    }
                    break;
            }
        }

        // Adds one to the transaction's retry count before checking finished. Below three, the
        // first failure shows a retry toast and the current step is repeated, mostly after 2000 ms
        // on a new thread; failures 1 and 2 retry and failure 3 is reported on the error screen.
        @Override
        public void onError(RpcException exception, int requestTag, boolean firstError) {
            int errorCode = requestTag;
            AppLog.info(this.getClass().getSimpleName(), "OnPaymentsFail " + Integer.toString(errorCode));

            transaction.retryCount++;

            if (finished) {
                return;
            }

            if (transaction.retryCount < 3) { // retries
                if (transaction.retryCount == 1) {
                    AppUtils.showRetryToast(PaymentActivity.this);
                }

                switch (transaction.getCurrentRequest()) {
                    case 1:
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                AppUtils.sleepQuietly(2000);

                                if (packetId >= 0) { // triggers the chain of follow-up requests
                                    ProductCache.getInstance().getPacketAt(packetId, paymentCallback);
                                }
                            }
                        }).start();
                        break;
                    // The packet path fetches the product from PaymentService rather than the
                    // cache; the media path asks ProductCache again for the media definition's
                    // product.
                    case 2:
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                AppUtils.sleepQuietly(2000);

                                if (packetId >= 0) {
                                    Product product = transaction.product;
                                    MDProduct mdProduct = new MDProduct(product.getId(), product.getType(), product.getSubType());
                                    PaymentService.getInstance().fetchProduct(mdProduct, paymentCallback);
                                } else {
                                    ProductCache.getInstance().getProduct(transaction.mediaDef.getProduct(), paymentCallback);
                                }
                            }
                        }).start();
                        break;
                    // Loading is shown again and the option list for types 0 and 1 is rebuilt
                    // before the URLs are requested again after 2000 ms.
                    case 3:
                        switchScreenTo(SCREEN_LOADING);
                        final List<Pair<Integer, PaymentOption>> options = new ArrayList<Pair<Integer, PaymentOption>>();

                        for (int i = 0; i <= 1; i++) {
                            PaymentOption option = transaction.getPaymentOptionByType(i);

                            if (option != null) {
                                options.add(new Pair<Integer, PaymentOption>(i, option));
                            }
                        }

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                AppUtils.sleepQuietly(2000);
                                PaymentService.getInstance().requestPaymentUrls(transaction.product, transaction.offer, options,
                                        paymentCallback);
                            }
                        }).start();

                        break;
                    case 4:
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                AppUtils.sleepQuietly(2000);
                                PaymentService.getInstance().fetchWallets(transaction.product, transaction.offer,
                                        transaction.getPaymentOptionByType(0),
                                        transaction.orderId, paymentCallback);
                            }
                        }).start();
                        break;
                    // Wallet payments are not repeated; the error screen is shown on the back
                    // stack instead.
                    case 5: // wallet payment
                        switchScreenTo(SCREEN_ERROR);
                        break;
                    // Status checks are sent again after the clamped delay, by productId or
                    // orderId as in onResult.
                    case 6:
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // status codes 1-3 keep the retry counter from running out
                                if (errorCode == 3
                                        || errorCode == 2
                                        || errorCode == 1) {
                                    // With such a code the count reaches 2, is set back to 1 here,
                                    // and the next failure brings it to 2 again, so these codes
                                    // never reach the report branch.
                                    transaction.retryCount = 1;
                                }

                                retryDelaySeconds = PaymentService.clampDelay(retryDelaySeconds);
                                AppUtils.sleepQuietly(retryDelaySeconds * 1000);

                                if (transaction.inProgress) {
                                    PaymentService.getInstance().checkPaymentStatus(transaction.productId, paymentCallback);
                                } else {
                                    PaymentService.getInstance().checkPaymentStatus(transaction.orderId, paymentCallback);
                                }
                            }
                        }).start();
                        break;
                }
            } else { // report error
                // The log line names the step, the exception's user error code or else the request
                // tag, the id being polled and the connection type.
                String purchaseError = "PAYMENT METHOD ";
                purchaseError += transaction.getCurrentRequestName();
                if (exception != null) {
                    purchaseError += " EXCEPTION MESSAGE: " + exception.getUserErrorCode();
                } else {
                    purchaseError += " ERROR CODE: " + errorCode;
                }
                purchaseError += " ORDER ID: " + ((transaction.inProgress) ? transaction.productId : transaction.orderId) + ", NETWORK STATUS " + Integer.toString(NetworkUtils.getConnectionType());
                // Without an exception a new Exception is logged as the cause.
                AppUtils.logErrorWithTag(purchaseError, exception != null ? exception.getCause() : new Exception(), ApiResolver.ApiType.PURCHASE_API.getDescription());

                // With no exception, data is the error code as a String, which the case-14 handler
                // for step 44 shows as the message.
                onFlowEvent(44, 14, (exception == null ? Integer.toString(errorCode) : exception));
            }
        }
    };
}
