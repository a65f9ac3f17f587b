/*
 * Reads purchase JSON into Purchase objects with Jackson's streaming parser. parsePurchases and
 * parsePurchase create and close the parser and hand the first token to the list reader or the
 * object reader. Each reader starts on its opening token and ends on its closing one. A purchase
 * may embed a cyclic-payment object, read here, and a product, read by
 * ProductJsonParser.parseProductObject, so products inside purchases follow the same rules,
 * including the minimum-price update.
 */
package pl.prinodex.cpgo.api.parser.payments;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.util.ArrayList;
import java.util.List;

import pl.prinodex.cpgo.Media.Payments.Purchase;
import pl.prinodex.cpgo.Utils.helpers.DateUtils;

public class PurchaseJsonParser {
    public static List<Purchase> parsePurchases(String body) throws Exception {

        JsonFactory jsonFactory = new JsonFactory();
        JsonParser jp = null;
        try {
            jp = jsonFactory.createParser(body);
            jp.enable(JsonParser.Feature.AUTO_CLOSE_SOURCE);

            // Steps onto START_ARRAY; parsePurchaseList reads the rest.
            jp.nextToken();
            return parsePurchaseList(jp);
        } finally {
            if (jp != null && !jp.isClosed())
                jp.close();
        }

    }

    /**
     * Public so callers already holding a parser positioned on START_ARRAY can read a list; an
     * empty array yields an empty list.
     */
    public static List<Purchase> parsePurchaseList(JsonParser jp) throws Exception {

        List<Purchase> result = new ArrayList<Purchase>();
        while (jp.nextToken() != JsonToken.END_ARRAY) {
            Purchase purchase = parsePurchaseObject(jp);
            result.add(purchase);
        }
        return result;
    }

    public static Purchase parsePurchase(String body) throws Exception {

        JsonFactory jsonFactory = new JsonFactory();
        JsonParser jp = null;
        try {
            jp = jsonFactory.createParser(body);
            jp.enable(JsonParser.Feature.AUTO_CLOSE_SOURCE);

            jp.nextToken();
            return parsePurchaseObject(jp);
        } finally {
            if (jp != null && !jp.isClosed())
                jp.close();
        }

    }

    public static Purchase parsePurchaseObject(JsonParser jp) throws Exception {

        Purchase purchase = new Purchase();
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            // Advances from the field name to its value before the switch, as every case expects.
            jp.nextToken();
            switch (fieldName) {
                case "orderId":
                    // Read with getValueAsInt, so a non-numeric value becomes 0.
                    purchase.setOrderId(jp.getValueAsInt());
                    break;
                case "expiryCause":
                    purchase.setExpiryCause(jp.getValueAsInt());
                    break;
                case "expiryCauseText":
                    purchase.setExpiryCauseText(jp.getValueAsString());
                    break;
                case "expiryDate":
                    purchase.setExpiryDate(DateUtils.parseDate(jp.getValueAsString(), "yyyy-MM-dd'T'HH:mm:ss'Z'"));
                    break;
                case "acquireCause":
                    purchase.setAcquireCause(jp.getValueAsInt());
                    break;
                case "acquireCauseText":
                    purchase.setAcquireCauseText(jp.getValueAsString());
                    break;
                case "acquireDate":
                    purchase.setAcquireDate(DateUtils.parseDate(jp.getValueAsString(), "yyyy-MM-dd'T'HH:mm:ss'Z'"));
                    break;
                case "cyclicPaymentData":
                    purchase.setCyclicPaymentData(parseCyclicPaymentData(jp));
                    break;
                case "product":
                    // The nested product starts at START_OBJECT here, and parseProductObject
                    // leaves the parser on its END_OBJECT, keeping this loop in step.
                    purchase.setProduct(ProductJsonParser.parseProductObject(jp));
                    break;
                default:
                    // Unknown fields, including nested objects and arrays, are skipped whole.
                    jp.skipChildren();
                    break;
            }

        }
        return purchase;
    }

    public static Purchase.CyclicPaymentData parseCyclicPaymentData(JsonParser jp) throws Exception {
        Purchase.CyclicPaymentData data = new Purchase.CyclicPaymentData();
        // Reads the cyclic-payment object field by field, stopping on its END_OBJECT so the
        // enclosing purchase loop continues correctly.
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            jp.nextToken();
            switch (fieldName) {
                case "nextPaymentDate":
                    data.setCyclicNextPaymentDate(DateUtils.parseDate(jp.getValueAsString(), "yyyy-MM-dd'T'HH:mm:ss'Z'"));
                    break;
                case "msisdn":
                    // The msisdn value is stored as the cyclic payment number.
                    data.setCyclicPaymentNumber(jp.getValueAsString());
                    break;
                default:
                    jp.skipChildren();
                    break;
            }
        }
        return data;
    }
}
