/*
 * Receives deeplink URIs opened from outside the app and then finishes itself. A cpgo URI with the
 * expected host is a payment result: the product is built from the id, type and subType query
 * parameters. The outcome goes to the first listener found among the paused payment session,
 * MainActivity and LoginActivity. Any other cpgo URI is stored in PendingUriHolder and handed to
 * MainActivity, or LoginActivity is started when MainActivity is not running. The finish is posted
 * 100 ms later on the main looper.
 */
package pl.prinodex.cpgo.GUI.Activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import pl.prinodex.cpgo.Common.PendingUriHolder;
import pl.prinodex.cpgo.Media.MDProduct;
import pl.prinodex.cpgo.Media.Payments.PaymentListener;

/**
 * Activity used for transitions from external browser to application triggered by deeplinks.
 * Passes the payment result to the current payment listener and finishes.
 * <p/>
 */
public class WatcherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            if (getIntent() != null && getIntent().getData() != null) {
                Uri uri = getIntent().getData();
                // The scheme and host are compared ignoring case.
                if (uri.getScheme().equalsIgnoreCase("cpgo") && "app.example".equalsIgnoreCase(uri.getHost())) {
                    String orderId = uri.getQueryParameter("orderId");
                    String id = uri.getQueryParameter("id");
                    String type = uri.getQueryParameter("type");
                    String subType = uri.getQueryParameter("subType");
                    MDProduct mdProduct = new MDProduct();
                    mdProduct.setId(id);
                    mdProduct.setType(type);
                    mdProduct.setSubType(subType);

                    PaymentListener listener = null;
                    // Priority order: a restored payment session first, then MainActivity, then
                    // LoginActivity.
                    if (PaymentActivity.restoreSession() != null) {
                        listener = PaymentActivity.restoreSession();
                    } else if (MainActivity.getInstance() != null) {
                        listener = MainActivity.getInstance();
                    } else if (LoginActivity.getInstance() != null) {
                        listener = LoginActivity.getInstance();
                    }
                    // With no listener available, the payment result is dropped and the activity
                    // still finishes.
                    if (listener != null) {
                        // Only the path endings "success" and "fail" are acted on. Any other
                        // ending is ignored.
                        switch (uri.getLastPathSegment()) {
                            case "success":
                                listener.onPayment(orderId, mdProduct);
                                break;
                            case "fail":
                                // errorCode is null when the URI has no such parameter, and it is
                                // passed on as is.
                                String errorCode = uri.getQueryParameter("errorCode");
                                listener.onPaymentWithData(orderId, mdProduct, errorCode);
                                break;
                        }
                    }
                } else if (uri.getScheme().equalsIgnoreCase("cpgo")) {
                    // cpgo:// commands: MainActivity.handleDeepLink takes them from PendingUriHolder
                    PendingUriHolder.setPendingUri(uri);
                    if (MainActivity.getInstance() != null) {
                        MainActivity.getInstance().handleDeepLink();
                    } else {
                        // The URI stays stored in PendingUriHolder after LoginActivity is started.
                        startActivity(new Intent(this, LoginActivity.class));
                    }
                }
            }

            // Posted whether or not the URI matched any branch above.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    WatcherActivity.this.finish();
                }
            }, 100);

        } catch (Throwable e) {
            // If anything above throws, the stack trace is printed and the delayed finish is not
            // posted.
            e.printStackTrace();
        }

    }

}
