/*
 * Pairs an access-check Result with the MDProduct it concerns, and defines 0 and -1 as the access
 * granted and denied codes.
 */
package pl.prinodex.cpgo.Media;

public class AccessProduct {
    public static final int ACCESS_GRANTED = 0;
    public static final int ACCESS_DENIED = -1;

    private Result access;
    private MDProduct product;


    public Result getAccess() {
        return access;
    }

    public void setAccess(Result access) {
        this.access = access;
    }

    public MDProduct getProduct() {
        return product;
    }

    public void setProduct(MDProduct product) {
        this.product = product;
    }
}
