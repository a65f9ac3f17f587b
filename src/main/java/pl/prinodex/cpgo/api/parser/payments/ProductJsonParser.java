/*
 * Turns payment-product JSON into Product objects with Jackson's streaming parser, reading token
 * by token rather than binding to classes. The two String entry points create a parser, step onto
 * the first token, hand it to the array or object reader, and close the parser afterwards whatever
 * happens. Each reader expects the parser to sit on its opening token and leaves it on the
 * matching closing token, which lets the product, offer, payment-option and related-product
 * readers nest inside one another. parseProductObject is public so other parsers can reuse it for
 * embedded products, and unknown fields are skipped whole.
 */
package pl.prinodex.cpgo.api.parser.payments;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pl.prinodex.cpgo.Media.Payments.Offer;
import pl.prinodex.cpgo.Media.Payments.PaymentOption;
import pl.prinodex.cpgo.Media.Payments.Product;
import pl.prinodex.cpgo.Utils.helpers.DateUtils;
import pl.prinodex.cpgo.parser.ImageSizeListParser;
import pl.prinodex.cpgo.parser.RuleParser;

public class ProductJsonParser {
    public static List<Product> parseProducts(String body) throws IOException {
        JsonFactory jsonFactory = new JsonFactory();
        JsonParser jp = null;
        try {
            jp = jsonFactory.createParser(body);
            jp.enable(JsonParser.Feature.AUTO_CLOSE_SOURCE);

            // Moves onto START_ARRAY, so the first nextToken in parseProductArray lands on the
            // first element, or on END_ARRAY for an empty array.
            jp.nextToken();
            return parseProductArray(jp);
        } finally {
            // Closing in finally releases the parser even when parsing throws; the isClosed check
            // avoids closing it twice.
            if (jp != null && !jp.isClosed())
                jp.close();
        }
    }

    public static Product parseProduct(String body) throws IOException {
        JsonFactory jsonFactory = new JsonFactory();
        JsonParser jp = null;
        try {
            jp = jsonFactory.createParser(body);
            jp.enable(JsonParser.Feature.AUTO_CLOSE_SOURCE);

            // Moves onto START_OBJECT; parseProductObject then reads field by field from there.
            jp.nextToken();
            return parseProductObject(jp);
        } finally {
            if (jp != null && !jp.isClosed())
                jp.close();
        }
    }

    private static List<Product> parseProductArray(JsonParser jp) throws IOException {
        List<Product> result = new ArrayList<Product>();
        // Each element must be an object: nextToken lands on its START_OBJECT, and
        // parseProductObject consumes it through END_OBJECT so the next nextToken reaches the
        // following element or END_ARRAY. An empty array gives an empty list.
        while (jp.nextToken() != JsonToken.END_ARRAY) {
            Product product = parseProductObject(jp);
            result.add(product);
        }
        return result;
    }

    public static Product parseProductObject(JsonParser jp) throws IOException {
        Product product = new Product();
        // Tokens alternate FIELD_NAME and value; each case must leave the parser on the last token
        // of its value, either the scalar itself or the END token of a nested structure, or the
        // name/value pairing falls out of step.
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();

            jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
            switch (fieldName) {
                case "id":
                    product.setId(jp.getValueAsString());
                    break;
                case "name":
                    product.setName(jp.getValueAsString());
                    break;
                case "description":
                    product.setDescription(jp.getValueAsString());
                    break;
                case "type":
                    product.setType(jp.getValueAsString());
                    break;
                case "subType":
                    product.setSubType(jp.getValueAsString());
                    break;
                case "offers":
                    product.setOffers(parseOffers(jp));
                    break;
                case "thumbnails":
                    product.setThumbnails(ImageSizeListParser.parseImageSizes(jp));
                    break;
                case "relatedProducts":
                    // Related products are a nested array of full product objects, parsed
                    // recursively with the same rules, including their own minimum-price update.
                    product.setRelatedProducts(ProductJsonParser.parseProductArray(jp));
                    break;
                case "platforms":
                    // platforms is read as a flat array of scalars, and each element's text is
                    // added in order.
                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                        product.addPlatform(jp.getText());
                    }
                    break;
                default:
                    // skipChildren jumps past a whole nested object or array and does nothing on a
                    // scalar, so unknown fields of any shape are ignored.
                    jp.skipChildren();
                    break;
            }
        }
        // Runs after every field has been read, so the minimum price is derived from the offers
        // just set, wherever offers appeared in the JSON.
        product.updateMinPrice();
        return product;
    }

    private static List<Offer> parseOffers(JsonParser jp) throws IOException {
        List<Offer> result = new ArrayList<Offer>();
        // Offers follow the same token pattern: each array element is an object read field by
        // field up to its END_OBJECT.
        while (jp.nextToken() != JsonToken.END_ARRAY) {
            Offer offer = new Offer();
            while (jp.nextToken() != JsonToken.END_OBJECT) {
                String fieldName = jp.getCurrentName();

                jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
                switch (fieldName) {
                    case "id":
                        offer.setId(jp.getValueAsString());
                        break;
                    case "name":
                        offer.setName(jp.getValueAsString());
                        break;
                    case "description":
                        offer.setDescription(jp.getValueAsString());
                        break;
                    case "type":
                        offer.setType(jp.getValueAsString());
                        break;
                    case "rules":
                        // The loop relies on RuleParser.parseRule returning with the parser on the
                        // rule's last token, so the next nextToken reaches the next rule or
                        // END_ARRAY.
                        while (jp.nextToken() != JsonToken.END_ARRAY) {
                            offer.getRules().add(RuleParser.parseRule(jp));
                        }
                        break;
                    case "options":
                        offer.setOptions(parsePaymentOptions(jp));
                        break;
                    case "cyclic":
                        offer.setCyclic(jp.getValueAsBoolean());
                        break;
                    case "duration":
                        // getValueAsInt also converts numeric strings and yields 0 when the value
                        // cannot be converted.
                        offer.setDuration(jp.getValueAsInt());
                        break;
                    case "durationText":
                        offer.setDurationText(jp.getValueAsString());
                        break;
                    case "validFrom":
                        // validFrom must match the UTC pattern with a trailing Z.
                        offer.setValidFrom(DateUtils.parseDate(jp.getValueAsString(), "yyyy-MM-dd'T'HH:mm:ss'Z'"));
                        break;
                    case "validTo":
                        // An offer's validTo uses a different pattern, with six fraction digits
                        // and no zone letter, so the two offer dates are expected in different
                        // formats.
                        offer.setValidTo(DateUtils.parseDate(jp.getValueAsString(), "yyyy-MM-dd'T'HH:mm:ss.SSSSSS"));
                        break;
                    case "grantExpression":
                        offer.setGrantExpression(jp.getValueAsString());
                        break;
                    default:
                        jp.skipChildren();
                        break;
                }
            }
            result.add(offer);
        }

        return result;
    }

    private static List<PaymentOption> parsePaymentOptions(JsonParser jp) throws IOException {
        List<PaymentOption> result = new ArrayList<>();
        while (jp.nextToken() != JsonToken.END_ARRAY) {
            PaymentOption option = new PaymentOption();
            while (jp.nextToken() != JsonToken.END_OBJECT) {
                String fieldName = jp.getCurrentName();

                jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
                switch (fieldName) {
                    case "id":
                        option.setId(jp.getValueAsString());
                        break;
                    case "type":
                        option.setType(jp.getValueAsString());
                        break;
                    case "name":
                        option.setName(jp.getValueAsString());
                        break;
                    case "description":
                        option.setDescription(jp.getValueAsString());
                        break;
                    case "currency":
                        option.setCurrency(jp.getValueAsString());
                        break;
                    case "price":
                        // The price is read as an int, while its display text is stored separately
                        // under priceText.
                        option.setPrice(jp.getValueAsInt());
                        break;
                    case "priceText":
                        option.setPriceText(jp.getValueAsString());
                        break;
                    case "processorFee":
                        option.setProcessorFee(jp.getValueAsInt());
                        break;
                    case "processorFeeText":
                        option.setProcessorFeeText(jp.getValueAsString());
                        break;
                    case "grantExpression":
                        option.setGrantExpression(jp.getValueAsString());
                        break;
                    case "rules":
                        while (jp.nextToken() != JsonToken.END_ARRAY) {
                            option.getRules().add(RuleParser.parseRule(jp));
                        }
                        break;
                    case "optionDataRequired":
                        option.setOptionDataRequired(jp.getValueAsBoolean());
                        break;
                    case "cpWalletRequired":
                        option.setCpWalletRequired(jp.getValueAsBoolean());
                        break;
                    case "smsNumber":
                        option.setSmsNumber(jp.getValueAsString());
                        break;
                    case "smsText":
                        option.setSmsText(jp.getValueAsString());
                        break;
                    case "validFrom":
                        option.setValidFrom(DateUtils.parseDate(jp.getValueAsString(), "yyyy-MM-dd'T'HH:mm:ss'Z'"));
                        break;
                    case "validTo":
                        // Both payment-option dates use the same Z-suffixed pattern.
                        option.setValidTo(DateUtils.parseDate(jp.getValueAsString(), "yyyy-MM-dd'T'HH:mm:ss'Z'"));
                        break;
                    default:
                        jp.skipChildren();
                        break;
                }
            }
            result.add(option);
        }
        return result;
    }
}
