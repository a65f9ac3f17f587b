/*
 * Callback for a finished payment, given a message and the product, optionally with an extra data
 * string.
 */
package pl.prinodex.cpgo.Media.Payments;

import pl.prinodex.cpgo.Media.MDProduct;

public interface PaymentListener {
    void onPayment(String message, MDProduct product);

    void onPaymentWithData(String message, MDProduct product, String data);
}
