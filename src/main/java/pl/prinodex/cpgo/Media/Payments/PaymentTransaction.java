/*
 * Carries the state of one purchase as it moves through a sequence of server requests: media,
 * product, offer and payment options, order id, wallet choices and buy URL, plus progress,
 * messages and retry counters. The current step is one of the REQUEST_ constants, changed through
 * setCurrentRequest, which also resets the per-step attempt counter; getCurrentRequestName turns
 * the step into a name string. getPaymentOptionByType compares option types with string resources,
 * so it needs context set first.
 */
package pl.prinodex.cpgo.Media.Payments;

import android.content.Context;

import java.util.List;

import pl.prinodex.cpgo.Media.MediaDef;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Session.Management.PaymentService;

public class PaymentTransaction {
    private static String NAME_PRODUCT = "getProduct";
    private static String NAME_ORDER_ID = "getOrderId";
    private static String NAME_CPWALLET_OPTIONS = "getCPWalletOptionsData";
    private static String NAME_BUY = "buy";
    private static String NAME_ORDER_STATUS = "getOrderStatus";

    public static final int REQUEST_TYPE_COUNT = 3;

    public static final int REQUEST_NONE = 0;
    public static final int REQUEST_PENDING = 1;
    public static final int REQUEST_PRODUCT = 2;
    public static final int REQUEST_ORDER_ID = 3;
    public static final int REQUEST_CPWALLET_OPTIONS = 4;
    public static final int REQUEST_BUY = 5;
    public static final int REQUEST_ORDER_STATUS = 6;

    public static final int PAYMENT_TYPE_CPWALLET = 0;
    public static final int PAYMENT_TYPE_CP_TRANSFER = 1;

    public Context context;

    public MediaDef mediaDef;
    public Product product;
    public Offer offer;

    public List<PaymentOption> paymentOptions;

    public String orderId;
    public String productId;

    public List<CPWalletsOptionData> cpWalletOptionsData;
    /** Index in cpWalletOptionsData of the wallet (decoder) the user chose. */
    public int selectedWalletIndex;

    public String buyUrl;

    public PaymentService.PaymentCallback listener;

    public boolean inProgress = false;
    public String errorMessage = null;
    public String successMessage = null;
    public double amount = 0;

    public int retryCount = 0;
    /**
     * Guarded by the synchronized getter and setter; getCurrentRequestName reads it without
     * locking.
     */
    private int currentRequest = REQUEST_NONE;
    public int requestAttempts = 0;

    /**
     * Maps the PAYMENT_TYPE_ constant to a resource string and returns the first option whose type
     * equals it, or null when context or paymentOptions is null or nothing matches.
     */
    public PaymentOption getPaymentOptionByType(int paymentType){
        if(context == null || paymentOptions == null){
            return null;
        }

        String type = "";
        switch (paymentType){
            case PAYMENT_TYPE_CPWALLET:
                type = context.getString(R.string.payments_access_cpwallet);
                break;
            case PAYMENT_TYPE_CP_TRANSFER:
                type = context.getString(R.string.payments_access_cp_transfer);
                break;
        }

        for(PaymentOption option : paymentOptions){
            if(option.getType().equals(type)){
                return option;
            }
        }

        return null;
    }

    public String getCurrentRequestName(){
        switch (currentRequest){
            case REQUEST_PRODUCT:
                return NAME_PRODUCT;
            case REQUEST_ORDER_ID:
                return NAME_ORDER_ID;
            case REQUEST_CPWALLET_OPTIONS:
                return NAME_CPWALLET_OPTIONS;
            case REQUEST_BUY:
                return NAME_BUY;
            case REQUEST_ORDER_STATUS:
                return NAME_ORDER_STATUS;
        }

        // REQUEST_NONE, REQUEST_PENDING and any unknown value fall through to an empty name.
        return "";
    }

    public synchronized int getCurrentRequest(){
        return currentRequest;
    }

    public synchronized void setCurrentRequest(int requestType){
        // Attempts reset only on a real change: setting REQUEST_BUY twice keeps the count, while
        // switching to REQUEST_ORDER_STATUS sets it back to 0.
        if(currentRequest != requestType){
            currentRequest = requestType;
            requestAttempts = 0;
        }
    }
}
