/*
 * Filters a list of media definitions down to those the payments service reports as accessible.
 * filterAccessible gathers each definition's product through extractProducts and sends the whole
 * batch to PaymentsClient in one call. collectAccessible then walks the returned access records
 * and maps each granted record back to its definition through findMediaDef, which matches product
 * id to media id. A failure during the check returns the input list unchanged, while an empty
 * input or a result with no granted entries returns null, so callers must handle both null and a
 * possibly unfiltered list.
 */
package pl.prinodex.cpgo.GUI.Components.MediaGrid;

import java.util.ArrayList;
import java.util.List;

import pl.prinodex.cpgo.Common.AppLog;
import pl.prinodex.cpgo.Media.AccessProduct;
import pl.prinodex.cpgo.Media.MDProduct;
import pl.prinodex.cpgo.Media.MediaDef;
import pl.prinodex.cpgo.Session.Management.PaymentsClient;

public class MediaAccessUtils {

    private static final String TAG = "MediaAccessUtils";
    private static final boolean LOG_ENABLED = true;
    private static final boolean ACCESS_LOG_ENABLED = true;

    /*
     * Send all media defs products for an access check, filter out not accessible.
     */
    public static List<MediaDef> filterAccessible (List<MediaDef> mediaDefs) {

        // Null and empty input both yield null rather than an empty list.
        if (mediaDefs == null || mediaDefs.isEmpty()) {
            AppLog.info(TAG, "Media defs list is null or empty");
            return null;
        }

        try {
            AppLog.verbose(TAG, "Check access for " + mediaDefs.size() + " media defs");
            // extractProducts skips null definitions, so the product list can be shorter than
            // mediaDefs; a definition whose getProduct returns null still adds a null entry.
            List<MDProduct> products = extractProducts(mediaDefs);

            // With nothing to check, every definition is passed through unfiltered.
            if (products == null || products.isEmpty()) {
                AppLog.info(TAG, "Products are null or empty");
                return mediaDefs;
            }

            try {
                // One remote call covers all products, and its answer decides which definitions
                // survive.
                final List<AccessProduct> accessProducts = PaymentsClient.getInstance().checkProductsAccess(products);
                List<MediaDef> accessibleMediaDefs = collectAccessible(accessProducts, mediaDefs);

                // Zero granted entries gives null, not an empty list, matching the empty-input
                // case.
                if(accessibleMediaDefs == null || accessibleMediaDefs.isEmpty()) {
                    AppLog.info(TAG, "Accessible media defs are null or empty");
                    return null;
                } else {
                    AppLog.verbose(TAG, "Access granted for " + accessibleMediaDefs.size() + " media defs");
                    return accessibleMediaDefs;
                }
            } catch (Exception e) {
               e.printStackTrace();
               AppLog.info(TAG, "Exception during checking the access " + AppLog.getStackTrace(e));
               return mediaDefs;
            }

        } catch (Exception e) {
            e.printStackTrace();
            AppLog.info(TAG, "Exception during getting accessible media defs " + AppLog.getStackTrace(e));
            return mediaDefs;
        }
    }

    /**
     * Builds the result in the order of accessProducts, not of mediaDefs. A record is skipped when
     * it or its access is null, and a granted record whose product id matches no definition adds
     * nothing. Two granted records with the same id both resolve to the first definition with that
     * id, so that definition is added twice.
     */
    private static List<MediaDef> collectAccessible (List<AccessProduct> accessProducts, List<MediaDef> mediaDefs) {

        if (accessProducts == null || mediaDefs == null) {
            return null;
        }

        List<MediaDef> accessibleMediaDefs = new ArrayList<MediaDef>();

        for (int i=0; i<accessProducts.size(); i++){

            if (accessProducts.get(i) == null) {
                continue;
            }

            if (accessProducts.get(i).getAccess() == null) {
                continue;
            }

            // status 0 means access granted
            if (accessProducts.get(i).getAccess().getStatus().intValue() == 0) {

                MediaDef mediaDef = findMediaDef(accessProducts.get(i), mediaDefs);

                if (mediaDef != null) {
                    AppLog.verbose(TAG, "Access granted for media def: " + mediaDef.getTitle());
                    accessibleMediaDefs.add(mediaDef);
                }
            } else {
                // Denied records are looked up only so they can be logged; nothing is added.
                MediaDef mediaDef = findMediaDef(accessProducts.get(i), mediaDefs);
                if (mediaDef != null) {
                    AppLog.wtf(TAG, "Access not granted for media def: " + mediaDef.getTitle());
                }
            }
        }

        return accessibleMediaDefs;
    }

    /**
     * Returns the first non-null definition whose media id equals the product id, using
     * case-sensitive equals; a null anywhere along the product chain gives null.
     */
    private static MediaDef findMediaDef (AccessProduct accessProduct, List<MediaDef> mediaDefs) {

        if (mediaDefs == null) {
            return null;
        }

        if (accessProduct == null) {
            return null;
        }

        if (accessProduct.getProduct() == null) {
            return null;
        }

        if (accessProduct.getProduct().getId() == null) {
            return null;
        }

        AppLog.verbose(TAG, "Get accessible media def from list of size " + mediaDefs.size());

        for (int i=0; i<mediaDefs.size(); i++){
            if (mediaDefs.get(i) == null) {
                continue;
            }
            if (accessProduct.getProduct().getId().equals(mediaDefs.get(i).getMediaId())) {
                return mediaDefs.get(i);
            }
        }

        return null;
    }

    /**
     * Collects getProduct of every non-null definition in list order; for example, [a, null, b]
     * gives [a.product, b.product].
     */
    private static List<MDProduct> extractProducts (List<MediaDef> mediaDefs) {

        if (mediaDefs == null) {
            return null;
        }

        ArrayList<MDProduct> mdProducts = new ArrayList<MDProduct>();

        for (int i=0; i<mediaDefs.size(); i++) {
            if (mediaDefs.get(i) == null) {
                continue;
            }
            mdProducts.add(mediaDefs.get(i).getProduct());
        }

        return mdProducts;

    }
}
