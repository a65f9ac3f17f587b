/*
 * Holds the details of one purchase as a mutable bean: the product, the order id, acquire and
 * expiry causes with their texts and dates, and optional cyclic-payment data kept in a nested
 * class. Nothing is checked or derived. Every field keeps Java's default of null or 0 until its
 * setter is called.
 */
package pl.prinodex.cpgo.Media.Payments;

import java.util.Date;

public class Purchase {
    /**
     * Stays null until setCyclicPaymentData is called, so callers must null-check it before
     * reading the nested number or next payment date.
     */
    private CyclicPaymentData cyclicPaymentData;
    private String expiryCauseText;
    private Date expiryDate;
    private Product product;
    /**
     * The int causes default to 0 when never set, so a stored cause of 0 cannot be told apart from
     * one that was never set.
     */
    private int acquireCause;
    private String acquireCauseText;
    private Date acquireDate;
    private int orderId;
    private int expiryCause;

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public int getOrderId() {
        return orderId;
    }

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    public int getExpiryCause() {

        return expiryCause;
    }

    public void setExpiryCause(int expiryCause) {
        this.expiryCause = expiryCause;
    }

    /**
     * The getter and setter hand over the same Date object rather than a copy, so calling setTime
     * on a returned Date changes this purchase too.
     */
    public Date getAcquireDate() {
        return acquireDate;
    }

    public void setAcquireDate(Date acquireDate) {
        this.acquireDate = acquireDate;
    }

    public int getAcquireCause() {
        return acquireCause;
    }

    public void setAcquireCause(int acquireCause) {
        this.acquireCause = acquireCause;
    }

    public String getAcquireCauseText() {
        return acquireCauseText;
    }

    public void setAcquireCauseText(String acquireCauseText) {
        this.acquireCauseText = acquireCauseText;
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(Date expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String getExpiryCauseText() {
        return expiryCauseText;
    }

    public void setExpiryCauseText(String expiryCauseText) {
        this.expiryCauseText = expiryCauseText;
    }

    public CyclicPaymentData getCyclicPaymentData() {
        return cyclicPaymentData;
    }

    public void setCyclicPaymentData(CyclicPaymentData cyclicPaymentData) {
        this.cyclicPaymentData = cyclicPaymentData;
    }

    /**
     * Static nested class, so an instance can be created and filled without any Purchase object;
     * the payment number is kept as a String, not as a number.
     */
    public static class CyclicPaymentData {
        private String cyclicPaymentNumber;
        private Date cyclicNextPaymentDate;

        public String getCyclicPaymentNumber() {
            return cyclicPaymentNumber;
        }

        public Date getCyclicNextPaymentDate() {
            return cyclicNextPaymentDate;
        }

        public void setCyclicPaymentNumber(String cyclicPaymentNumber) {
            this.cyclicPaymentNumber = cyclicPaymentNumber;
        }

        public void setCyclicNextPaymentDate(Date cyclicNextPaymentDate) {
            this.cyclicNextPaymentDate = cyclicNextPaymentDate;
        }
    }
}
