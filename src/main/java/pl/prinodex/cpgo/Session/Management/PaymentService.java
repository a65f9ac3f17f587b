/*
 * Runs payment operations against PaymentsClient off the calling thread: each public method checks
 * connectivity, then starts a new Thread that makes one blocking client call and reports through
 * PaymentCallback from that thread, with isCached always false. Results that are null, empty or
 * carry an unexpected code become onError with one of the ERROR_ codes, while a thrown
 * RpcException becomes onError(ex, 0, false) followed by handleError, which shows an error dialog
 * on the open PaymentActivity. When offline, methods differ: some call onError(null, 0, false),
 * checkProductStatus reports a null result, and the rest return without calling back. The
 * singleton holds no instance fields.
 */
package pl.prinodex.cpgo.Session.Management;

import android.support.v4.app.FragmentActivity;
import android.support.v4.util.Pair;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import pl.prinodex.cpgo.GUI.Activities.PaymentActivity;
import pl.prinodex.cpgo.General.CpGoProcess;
import pl.prinodex.cpgo.Media.AccessProduct;
import pl.prinodex.cpgo.Media.MDProduct;
import pl.prinodex.cpgo.Media.Payments.CPWallet;
import pl.prinodex.cpgo.Media.Payments.CPWalletsOptionData;
import pl.prinodex.cpgo.Media.Payments.Offer;
import pl.prinodex.cpgo.Media.Payments.PaymentOption;
import pl.prinodex.cpgo.Media.Payments.Product;
import pl.prinodex.cpgo.Media.Payments.Purchase;
import pl.prinodex.cpgo.Utils.AppUtils;
import pl.prinodex.cpgo.Utils.Errors.RpcException;
import pl.prinodex.cpgo.Utils.Network.NetworkUtils;
import pl.prinodex.cpgo.Utils.helpers.FeedbackUtils;

public class PaymentService {

    private static final String TAG = "e";

    public static final String KEY_SUB_TYPE = "subType";
    public static final String KEY_ERROR_CODE = "errorCode";

    /**
     * Codes passed as errorCode when the client call returns but its value is unusable; errorCode
     * 0 instead means an exception or no connection, and the status and pay codes below are passed
     * through unchanged.
     */
    public static final int ERROR_PRODUCT_NOT_FOUND                = 0x64;
    public static final int ERROR_PRODUCT_STATUS_INVALID           = 0x65;
    public static final int ERROR_EMPTY_PAYMENT_URL                = 0x66;
    public static final int ERROR_WALLET_OPTIONS_MISSING           = 0x67;
    public static final int ERROR_WALLET_PAY_FAILED                = 0x68;
    public static final int ERROR_INVALID_CODE                     = 0x69;
    public static final int ERROR_NULL_PURCHASES                   = 0x6A;
    public static final int ERROR_NULL_URL                         = 0x6B;
    public static final int EMPTY_PURCHASES                        = 0xC8;
    public static final int STATUS_EMPTY                           = 0xC9;
    // max delay for exponential backoff
    public static final int MAX_DELAY                              = 60;


    /**
     * Status codes from PaymentsClient: checkProductAccess treats 0 as a result and 1, -1 and -3
     * as errors, and buy treats 0 and 1 as success.
     */
    public static final int STATUS_NONE                            = 0x00;
    public static final int STATUS_ONE                             = 0x01;
    public static final int STATUS_NEGATIVE                        = -0x01;
    public static final int STATUS_NEGATIVE_THREE                  = -0x03;


    /**
     * Order status codes from fetchOrderStatus: 0, 1 and 2 are results, and 3 is an error that
     * carries 3 itself as errorCode.
     */
    public static final int PAY_NONE                               = 0x00;
    public static final int PAY_ONE                                = 0x01;
    public static final int PAY_TWO                                = 0x02;
    public static final int PAY_THREE                              = 0x03;

    public static final String PRODUCT_SOURCE                      = "cpgo";
    public static final String PRODUCT_DOMAIN                      = "media.example";

    public static final String RESULT_SUCCESS = "success";
    public static final String RESULT_FAIL = "fail";

    public static final String KEY_ORDER_ID = "orderId";
    public static final String KEY_ID = "id";
    public static final String KEY_TYPE = "type";

    /**
     * Called on the worker thread, so an implementation that touches views has to switch to the UI
     * thread itself; the type of result depends on the method, and on error the exception is null
     * unless an RpcException was thrown.
     */
    public interface PaymentCallback {
        void onResult(Object result, boolean isCached);
        void onError(RpcException error, int errorCode, boolean isCached);
    }

    /**
     * The holder class, and with it the instance, is initialized only on the first getInstance(),
     * and class initialization guarantees one instance even with concurrent first calls.
     */
    private static class InstanceHolder {
        private final static PaymentService INSTANCE = new PaymentService();
    }

    private PaymentService() {
    }

    /**
     * Every call, not just the first, tells the network listener the device is offline when there
     * is no connection, so merely looking up the service can fire onNetworkStateChanged(false).
     */
    public static PaymentService getInstance() {
        if (!NetworkUtils.isConnected() && NetworkUtils.getListener() != null)
            NetworkUtils.getListener().onNetworkStateChanged(false);
        return InstanceHolder.INSTANCE;
    }

    public void fetchProduct(final MDProduct product, final PaymentCallback callback) {
        // Offline mode also stops the call, and in both cases the callback is not called.
        if(!NetworkUtils.isConnected() || CpGoProcess.getInstance().isOfflineMode()) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    Product fetchedProduct = PaymentsClient.getInstance().fetchProduct(product);
                    if (fetchedProduct != null) {
                        // Products fetched here are marked normal, while fetchProductsForCategory
                        // marks its products as not normal.
                        fetchedProduct.setNormal(true);
                        callback.onResult(fetchedProduct, false);
                    } else {
                        callback.onError(null, ERROR_PRODUCT_NOT_FOUND, false);
                    }
                } catch (RpcException ex) {
                    ex.printStackTrace();
                    callback.onError(ex, 0, false);
                    handleError(ex);
                }
            }
        }).start();
    }

    public void fetchPurchases(final MDProduct product, final boolean active, final Date activeFrom, final Date activeTo, final PaymentCallback callback) {
        if (!NetworkUtils.isConnected()) {
           callback.onError(null, 0, false);
       } else {

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        List<Purchase> purchases = PaymentsClient.getInstance().fetchAcquiredProducts(product, active, activeFrom, activeTo);
                        if (purchases != null) {

                            // A null list and an empty list are reported differently:
                            // ERROR_NULL_PURCHASES versus EMPTY_PURCHASES.
                            if (purchases.size() > 0) {
                                callback.onResult(purchases, false);
                            } else {
                                callback.onError(null, EMPTY_PURCHASES, false);
                            }
                        } else {
                            callback.onError(null, ERROR_NULL_PURCHASES, false);
                        }
                    } catch (RpcException ex) {
                        ex.printStackTrace();
                        callback.onError(ex, 0, false);
                        handleError(ex);
                    }
                }
            }).start();

       }
    }

    public void checkProductStatus(final MDProduct product, final PaymentCallback callback) {
        if(!NetworkUtils.isConnected() || CpGoProcess.getInstance().isOfflineMode()) {
            callback.onResult(null, false);
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int status = PaymentsClient.getInstance().checkProductAccess(product);
                    // E.g. status 0 gives onResult(0), -3 gives onError(null, -3), and 5 gives
                    // onError(null, ERROR_PRODUCT_STATUS_INVALID).
                    if(status == STATUS_NONE) {
                        callback.onResult(status, false);
                    } else if (status == STATUS_ONE || status == STATUS_NEGATIVE || status == STATUS_NEGATIVE_THREE) {
                        callback.onError(null, status, false);
                    } else {
                        callback.onError(null, ERROR_PRODUCT_STATUS_INVALID, false);
                    }
                } catch (RpcException ex) {
                    ex.printStackTrace();
                    callback.onError(ex, 0, false);
                    handleError(ex);
                }
            }
        }).start();
    }

    /**
     * Returns false when offline, after calling onError; true only means the worker thread was
     * started, not that the request succeeded.
     */
    public boolean fetchAccessProducts(final List<MDProduct> products, final PaymentCallback callback) {
        if (!NetworkUtils.isConnected()) {
            callback.onError(null, 0, false);
            return false;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final List<AccessProduct> accessProducts = PaymentsClient.getInstance().checkProductsAccess(products);
                    // The list is passed on without a null or empty check.
                    callback.onResult(accessProducts, false);
                } catch (RpcException ex) {
                    ex.printStackTrace();
                    if(callback != null) {
                        callback.onError(ex, 0, false);
                    }
                    handleError(ex);
                }
        }
        }).start();
        return true;
    }

    public void requestPaymentUrls(final Product product, final Offer offer, final List<Pair<Integer, PaymentOption>> paymentOptions, final PaymentCallback callback) {
        if(!NetworkUtils.isConnected()) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<Pair<Integer, String>> options = new ArrayList<>();
                    // One fetchOrderId call per option, in list order; the Integer key of each
                    // input pair is kept beside its URL in the result.
                    for(Pair<Integer, PaymentOption> paymentOption : paymentOptions) {
                        String paymentUrl = PaymentsClient.getInstance().fetchOrderId(product, offer, paymentOption.second);
                        if(paymentUrl != null) {
                            options.add(new Pair<Integer, String>(paymentOption.first, paymentUrl));
                        } else {
                           // The first null URL ends the loop and drops the URLs already fetched,
                           // so the caller gets either all URLs or one error.
                           callback.onError(null, ERROR_EMPTY_PAYMENT_URL, false);
                           return;
                        }
                    }
                    // The size can only be zero here when paymentOptions was empty, since a null
                    // URL would have returned earlier.
                    if(options.size() > 0) {
                        callback.onResult(options, false);
                    } else {
                        callback.onError(null, ERROR_EMPTY_PAYMENT_URL, false);
                    }
                } catch (RpcException ex) {
                    ex.printStackTrace();
                    callback.onError(ex, 0, false);
                    handleError(ex);
                }
            }
        }).start();
    }

    public void payWithWallet(final Product product, final Offer offer, final PaymentOption paymentOption, final String orderId, final CPWallet wallet, final PaymentCallback callback) {
        if(!NetworkUtils.isConnected()) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int resultCode = PaymentsClient.getInstance().buy(product, offer, paymentOption, orderId, wallet);
                    // Both success codes reach onResult so the caller can tell them apart; any
                    // other code becomes ERROR_WALLET_PAY_FAILED.
                    if(resultCode == STATUS_NONE || resultCode == STATUS_ONE) {
                        callback.onResult(resultCode, false);
                    } else {
                        callback.onError(null, ERROR_WALLET_PAY_FAILED, false);
                    }
                } catch (RpcException ex) {
                    ex.printStackTrace();
                    callback.onError(ex, 0, false);
                    handleError(ex);
                }
            }
        }).start();
    }

    public void requestPayment(final Product product, final Offer offer, final PaymentOption paymentOption, final String callbackUrl, final String providerIdKey, final String providerIdValue, final PaymentCallback callback) {
        if(!NetworkUtils.isConnected()) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String paymentUrl = PaymentsClient.getInstance().fetchOptionData(product, offer, paymentOption, callbackUrl, providerIdKey, providerIdValue);
                    if(callbackUrl != null) {
                        callback.onResult(paymentUrl, false);
                    } else {
                        callback.onError(null, ERROR_NULL_URL, false);
                    }
                } catch (RpcException ex) {
                    ex.printStackTrace();
                    callback.onError(ex, 0, false);
                    handleError(ex);
                }
            }
        }).start();
    }

    public void fetchWallets(final Product product, final Offer offer, final PaymentOption paymentOption, final String callbackUrl, final PaymentCallback callback) {
        if(!NetworkUtils.isConnected()) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<CPWalletsOptionData> wallets = PaymentsClient.getInstance().fetchCpWalletsOptionData(product, offer, paymentOption, callbackUrl);
                    if (callbackUrl != null) {
                        callback.onResult(wallets, false);
                    } else {
                        callback.onError(null, ERROR_WALLET_OPTIONS_MISSING, false);
                    }
                } catch (RpcException ex) {
                    ex.printStackTrace();
                    callback.onError(ex, 0, false);
                    handleError(ex);
                }
            }
        }).start();
    }

    public void requestPaymentUrl(final Product product, final Offer offer, final PaymentOption paymentOption, final PaymentCallback callback) {
        if(!NetworkUtils.isConnected()) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String paymentUrl = PaymentsClient.getInstance().fetchOrderId(product, offer, paymentOption);
                    if(paymentUrl != null) {
                        callback.onResult(paymentUrl, false);
                    } else {
                        callback.onError(null, ERROR_EMPTY_PAYMENT_URL, false);
                    }
                } catch (RpcException ex) {
                    ex.printStackTrace();
                    callback.onError(ex, 0, false);
                    handleError(ex);
                }
            }
        }).start();
    }

    public void checkPaymentStatus(final String orderId, final PaymentCallback callback) {
        if(!NetworkUtils.isConnected()) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int status = PaymentsClient.getInstance().fetchOrderStatus(orderId);

                    // E.g. status 2 gives onResult(2), 3 gives onError(null, 3), and 7 gives
                    // onError(null, ERROR_INVALID_CODE).
                    if(status == PAY_NONE || status == PAY_ONE || status == PAY_TWO) {
                        callback.onResult(status, false);
                    } else {
                        if (status == PAY_THREE) {
                            callback.onError(null, status, false);
                        } else {
                            callback.onError(null, ERROR_INVALID_CODE, false);
                        }
                    }

                } catch (RpcException e) {
                    e.printStackTrace();
                    callback.onError(e, 0, false);
                    handleError(e);
                }

            }
        }).start();
    }

    public void fetchProductsForCategory(final String productId, final PaymentCallback callback) {
        if(!NetworkUtils.isConnected()) {
            callback.onError(null, 0, false);
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<Product> products = PaymentsClient.getInstance().fetchMultipleProducts(productId);
                    // A non-null empty list is reported as a result, not as
                    // ERROR_PRODUCT_NOT_FOUND.
                    if (products != null) {
                        for (Product product : products) {
                            product.setNormal(false);
                        }
                        callback.onResult(products, false);
                    } else {
                        callback.onError(null, ERROR_PRODUCT_NOT_FOUND, false);
                    }
                } catch (RpcException ex) {
                    ex.printStackTrace();
                    callback.onError(ex, 0, false);
                    handleError(ex);
                }
            }
        }).start();

    }

    /**
     * Called here from the worker thread that caught the exception; nothing is shown when
     * PaymentActivity.restoreSession() gives no activity or that activity is finishing, and the
     * dialog gets an ErrorEmailListener built from the exception.
     */
    public static void handleError(RpcException ex) {
        FragmentActivity paymentActivity = PaymentActivity.restoreSession();
        if(paymentActivity == null || paymentActivity.isFinishing()) return;
        AppUtils.showGenericErrorDialog(paymentActivity, new FeedbackUtils.ErrorEmailListener(ex, null));
    }

    /**
     * Returns 1 for 0 and otherwise doubles the value, capped at MAX_DELAY: 0 gives 1, 1 gives 2,
     * 20 gives 40, and 30 or 45 give 60. Negative values are doubled and stay below the cap, e.g.
     * -5 gives -10; STATUS_NONE and STATUS_ONE serve here only as the numbers 0 and 1.
     */
    public static int clampDelay(int value) {
        int delay = 0;

        if (value == STATUS_NONE) {
            delay = STATUS_ONE;
        } else {
            delay = value * 2;

            if (delay >= MAX_DELAY) {
                delay = MAX_DELAY;
            }
        }

        return delay;
    }
}
