/*
 * Turns payment-related JSON responses into model objects and maps API status codes to localized
 * error strings. The order id, the buy url and the wallet object are read by walking Jackson
 * streaming tokens field by field. The array parsers use MappingJsonFactory so that each array
 * element can be pulled out as a JsonNode tree. The wallet-option parser converts each element's
 * nested cpWallet node back to JSON text and hands it to the streaming wallet parser. Every parser
 * creates its own JsonParser and closes it in a finally block, so calls share no state.
 */
package pl.prinodex.cpgo.parser;

import android.content.Context;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MappingJsonFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import pl.prinodex.cpgo.Media.Payments.CPWallet;
import pl.prinodex.cpgo.Media.Payments.CPWalletsOptionData;
import pl.prinodex.cpgo.Media.Payments.PaymentOption;
import pl.prinodex.cpgo.R;

public class PaymentJsonMapper {


    /*
        MAPPING API MESSAGE CODES TO ERROR MESSAGES
     */

    private static final String urlExpiredCode = "URL_EXPIRED";
    private static final String noWalletsCode = "NO_WALLETS";
    private static final String paymentGatewayUnavailableCode = "PAYMENT_GATEWAY_UNAVAILABLE";
    private static final String alreadyPurchasedCode = "ALREADY_PURCHASED";
    private static final String duringPurchaseProcessCode = "DURING_PURCHASE_PROCESS";
    private static final String cyclicPackageAlreadyPurchasedCode = "CYCLIC_PACKAGE_ALREADY_PURCHSED";
    private static final String unknownPaymentStatusCode = "UNKNOWN_PAYMENT_STATUS";
    private static final String paymentErrorCode = "PAYMENT_ERROR";

    /**
     * This method returns corresponding error message to api message code
     * @param code string with api message code
     * @param context App context
     * @return string with localized error message or null if not found matching string
     */
    public static String getErrorMessage(String code, Context context) {

        // A switch on a String throws NullPointerException for a null code instead of reaching
        // default, while an unrecognized code returns null, which callers must handle.
        switch (code) {
            case urlExpiredCode:
                return context.getString(R.string.payments_error_url_expired);
            case noWalletsCode:
                return context.getString(R.string.payments_error_no_wallets);
            case paymentGatewayUnavailableCode:
                return context.getString(R.string.payments_error_payment_gateway_unavailable);
            // Three different codes fall through to the same in-progress message, e.g.
            // ALREADY_PURCHASED and DURING_PURCHASE_PROCESS produce identical text.
            case alreadyPurchasedCode:
            case duringPurchaseProcessCode:
            case cyclicPackageAlreadyPurchasedCode:
                return context.getString(R.string.payments_error_payment_in_progress);
            case unknownPaymentStatusCode:
                return context.getString(R.string.payments_error_unknown_payment_status);
            case paymentErrorCode:
                return context.getString(R.string.payments_error_default);
            default:
                return null;
        }

    }

    /*
        CPWallet PURCHASE PARSERS
    */

    /**
     * Parsing payment options from the json stream
     *
     * @param json A Json stream
     * @return PaymentOption list parsed from json
     * @throws IOException
     */
    private static List<PaymentOption> parsePaymentOptions(String json) throws IOException {

        List<PaymentOption> options = new ArrayList<>();
        JsonParser parser = null;
        // MappingJsonFactory gives the parser an ObjectCodec, which readValueAsTree below needs; a
        // parser from a plain JsonFactory has no codec for building trees.
        JsonFactory jsonFactory = new MappingJsonFactory();

        try {

            parser = jsonFactory.createParser(json);
            // With AUTO_CLOSE_SOURCE, closing the parser also closes the reader Jackson built over
            // the string.
            parser.enable(JsonParser.Feature.AUTO_CLOSE_SOURCE);

            JsonToken current = parser.nextToken();

            // Only a top-level array is read; for any other root value, skipChildren passes over
            // it and the list comes back empty.
            if (current == JsonToken.START_ARRAY) {
                while (parser.nextToken() != JsonToken.END_ARRAY) {

                    // readValueAsTree consumes the whole element and leaves the parser on its last
                    // token, so the next nextToken lands on the following element or on END_ARRAY.
                    JsonNode node = parser.readValueAsTree();

                    PaymentOption option = new PaymentOption();
                    // Each key is read with get(...) and no null check, so every element must
                    // carry all thirteen keys; if one is absent, get returns null and the chained
                    // call throws NullPointerException.
                    option.setId(node.get("id").asText());
                    option.setType(node.get("type").asText());
                    option.setName(node.get("name").asText());
                    option.setDescription(node.get("description").asText());
                    // The value is multiplied by 1000 into long milliseconds for Date, e.g.
                    // validFrom 1500 becomes new Date(1500000); the multiplication is done in
                    // long, so the seconds value does not overflow an int.
                    option.setValidFrom(new Date(node.get("validFrom").asLong()*1000));
                    option.setValidTo(new Date(node.get("validTo").asLong()*1000));
                    option.setGrantExpression(node.get("grantExpression").asText());
                    option.setCurrency(node.get("currency").asText());
                    // Price is kept as an int; asInt returns 0 when the value cannot be converted.
                    option.setPrice(node.get("price").asInt());
                    option.setPriceText(node.get("priceText").asText());
                    option.setSmsNumber(node.get("smsNumber").asText());
                    option.setSmsText(node.get("smsText").asText());
                    option.setCpWalletRequired(node.get("cpWalletRequired").asBoolean());
                    options.add(option);

                }
            } else {
                parser.skipChildren();
            }
        } finally {

            // The parser may already be closed after a full read, so close() is only called when
            // isClosed() reports it still open.
            if (parser != null && !parser.isClosed()) {
                parser.close();
            }
        }

        return options;
    }

    /**
     * Parsing order id from a JSON stream
     *
     * @param json A response in JSON format
     * @return Order id
     * @throws IOException
     */
    public static String getOrderId(String json) throws IOException {

        JsonFactory jfactory = new JsonFactory();
        JsonParser parser = null;
        // Starting with an empty string means a response without orderId yields "" rather than
        // null.
        String orderId = "";

        try {

            parser = jfactory.createParser(json);
            parser.enable(JsonParser.Feature.AUTO_CLOSE_SOURCE);

            // Steps onto the root START_OBJECT; each loop pass then reads one FIELD_NAME and value
            // pair until the matching END_OBJECT.
            parser.nextToken();

            while (parser.nextToken() != JsonToken.END_OBJECT) {

                String fieldName = parser.getCurrentName();
                // Moves from the key onto its value, so getValueAsString reads the value rather
                // than the field name.
                parser.nextToken();

                switch (fieldName) {

                    // Only a top-level orderId is taken, and a repeated key leaves the last value.
                    // Other fields are not passed to skipChildren, so the loop expects their
                    // values to be scalars.
                    case "orderId":
                        orderId = parser.getValueAsString();
                        break;

                }

            }

        } finally {

            if (parser != null) {
                if (!parser.isClosed()) {
                    parser.close();
                }
            }

        }

        return orderId;

    }

    /**
     * Parsing buy url from a JSON stream
     *
     * @param json A response in JSON format
     * @return Buy url
     * @throws IOException
     */
    public static String getBuyUrl(String json) throws IOException {

        JsonFactory jfactory = new JsonFactory();
        JsonParser parser = null;
        // An empty string is returned when the response has no buyUrl field.
        String buyUrl = "";

        try {

            parser = jfactory.createParser(json);
            parser.enable(JsonParser.Feature.AUTO_CLOSE_SOURCE);

            parser.nextToken();

            // Same key-then-value walk as getOrderId, keeping only the top-level buyUrl.
            while (parser.nextToken() != JsonToken.END_OBJECT) {

                String fieldName = parser.getCurrentName();
                parser.nextToken();

                switch (fieldName) {

                    case "buyUrl":
                        buyUrl = parser.getValueAsString();
                        break;

                }

            }

        } finally {

            if (parser != null) {
                if (!parser.isClosed()) {
                    parser.close();
                }
            }

        }

        return buyUrl;

    }

    /**
     * Parsing data about available wallets from a JSON stream
     *
     * @param json A response in JSON format
     * @return List of CPWalletsOptionData objects
     * @throws IOException
     */
    public static List<CPWalletsOptionData> parseWalletsOptions(String json) throws IOException {
        // Public entry point that delegates to the private wallet-option parser without changing
        // the input.
        return parseWalletsOptionData(json);
    }

    /**
     * Parsing wallets options from a JSON stream
     *
     * @param json A response in JSON format
     * @return List of CPWalletsOptionData objects
     * @throws IOException
     */
    private static List<CPWalletsOptionData> parseWalletsOptionData(String json) throws IOException {

        List<CPWalletsOptionData> walletOptions = new ArrayList<>();

        JsonParser parser = null;
        JsonFactory jacksonFactory = new MappingJsonFactory();

        try {

            parser = jacksonFactory.createParser(json);
            parser.enable(JsonParser.Feature.AUTO_CLOSE_SOURCE);

            JsonToken current = parser.nextToken();

            // As in parsePaymentOptions, only a root array produces entries, and each element is
            // read as a tree.
            if (current == JsonToken.START_ARRAY) {
                while (parser.nextToken() != JsonToken.END_ARRAY) {

                    JsonNode node = parser.readValueAsTree();

                    CPWalletsOptionData o = new CPWalletsOptionData();

                    // buyUrl is optional; when it is absent the setter is not called and the
                    // object keeps its own default.
                    if (node.get("buyUrl") != null) {
                        o.setBuyUrl(node.get("buyUrl").asText());
                    }

                    JsonNode n = node.get("alreadyPurchased");
                    // A missing alreadyPurchased counts as false, e.g. an element holding only
                    // cpWallet yields false.
                    o.setAlreadyPurchased(n != null ? n.asBoolean() : false);
                    // cpWallet is mandatory: its node is turned back into JSON text with toString
                    // and parsed again by parseWallet, and an absent key makes get return null, so
                    // toString throws NullPointerException.
                    o.setCpWallet(parseWallet(node.get("cpWallet").toString()));

                    walletOptions.add(o);
                }
            } else {
                parser.skipChildren();
            }
        } finally {
            if (parser != null && !parser.isClosed()) {
                parser.close();
            }
        }

        return walletOptions;
    }

    /**
     * Reads one wallet object with the streaming API and sets only the fields that are present.
     */
    private static CPWallet parseWallet(String json) throws IOException {

        JsonFactory jfactory = new JsonFactory();
        JsonParser parser = null;

        CPWallet w = new CPWallet();

        try {

            parser = jfactory.createParser(json);
            parser.enable(JsonParser.Feature.AUTO_CLOSE_SOURCE);

            parser.nextToken();

            while (parser.nextToken() != JsonToken.END_OBJECT) {

                String fieldName = parser.getCurrentName();
                parser.nextToken();

                switch (fieldName) {

                    case "default":
                        // getValueAsBoolean(false) falls back to false when the token cannot be
                        // read as a boolean, such as JSON null.
                        w.setDefaultWallet(parser.getValueAsBoolean(false));
                        break;
                    case "credit":
                        // getIntValue requires a numeric token, so a quoted or null credit throws
                        // instead of falling back to a default.
                        w.setCredit(parser.getIntValue());
                        break;
                    case "creditText":
                        w.setCreditText(parser.getValueAsString());
                        break;
                    case "contractName":
                        w.setContractName(parser.getValueAsString());
                        break;
                    case "contractId":
                        w.setContractId(parser.getValueAsString());
                        break;
                    default:
                        // skipChildren does nothing for a scalar value; for an object or array it
                        // jumps to the matching end token, so the next nextToken reads the
                        // following field name.
                        parser.skipChildren();
                        break;

                }

            }
        } finally {

            if (parser != null) {
                if (!parser.isClosed()) {
                    parser.close();
                }
            }

        }

        return w;

    }

}
