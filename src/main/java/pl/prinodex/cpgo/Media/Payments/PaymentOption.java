/*
 * Describes one way to pay for an Offer: its type, text, rules and validity, the price and
 * processor fee as numbers with display texts, an SMS number and text, and flags for whether a
 * wallet or extra option data must be supplied. PaymentTransaction.getPaymentOptionByType finds an
 * option by comparing its type with string resources, and Product.updateMinPrice reads getPrice
 * across all options of all offers.
 */
package pl.prinodex.cpgo.Media.Payments;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import pl.prinodex.cpgo.Media.Rule;

public class PaymentOption {
    private String id;
    /**
     * Matched with equals against a localized string resource in
     * PaymentTransaction.getPaymentOptionByType, so the stored value must equal that resource
     * exactly, case included.
     */
    private String type;
    private String name;
    private String description;
    /**
     * Initialized empty, so getRules is non-null unless setRules passes null.
     */
    private List<Rule> rules = new ArrayList<>();

    private Date validFrom;
    private Date validTo;

    private String grantExpression;

    private String currency;
    /**
     * Integer price; Product.updateMinPrice skips a price of 0 when looking for the cheapest
     * option, so a zero price never becomes the product's minimum.
     */
    private int price;
    private String priceText;
    /**
     * Fee as a number with its own display text; this class does not add it to the price.
     */
    private int processorFee;
    private String processorFeeText;

    /**
     * SMS number and message text are stored independently and may stay null.
     */
    private String smsNumber;
    private String smsText;

    /**
     * Both flags are only stored here; this class itself does not act on them.
     */
    private boolean cpWalletRequired;
    private boolean optionDataRequired;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(Date validFrom) {
        this.validFrom = validFrom;
    }

    public Date getValidTo() {
        return validTo;
    }

    public void setValidTo(Date validTo) {
        this.validTo = validTo;
    }

    public String getGrantExpression() {
        return grantExpression;
    }

    public void setGrantExpression(String grantExpression) {
        this.grantExpression = grantExpression;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public String getPriceText() {
        return priceText;
    }

    public void setPriceText(String priceText) {
        this.priceText = priceText;
    }

    public String getProcessorFeeText() {
        return processorFeeText;
    }

    public int getProcessorFee() {
        return processorFee;
    }

    public void setProcessorFeeText(String processorFeeText) {
        this.processorFeeText = processorFeeText;
    }

    public void setProcessorFee(int processorFee) {
        this.processorFee = processorFee;
    }

    public String getSmsNumber() {
        return smsNumber;
    }

    public void setSmsNumber(String smsNumber) {
        this.smsNumber = smsNumber;
    }

    public String getSmsText() {
        return smsText;
    }

    public void setSmsText(String smsText) {
        this.smsText = smsText;
    }

    public boolean isCpWalletRequired() {
        return cpWalletRequired;
    }

    public void setCpWalletRequired(boolean cpWalletRequired) {
        this.cpWalletRequired = cpWalletRequired;
    }

    public boolean isOptionDataRequired() {
        return optionDataRequired;
    }

    public void setOptionDataRequired(boolean optionDataRequired) {
        this.optionDataRequired = optionDataRequired;
    }

    public List<Rule> getRules() {
        return rules;
    }

    public void setRules(List<Rule> rules) {
        this.rules = rules;
    }
}
