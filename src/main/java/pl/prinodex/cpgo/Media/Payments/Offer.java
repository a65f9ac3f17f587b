/*
 * Describes one purchasable offer: its identity and text, the rules attached to it, its duration
 * and validity dates, and the PaymentOption list through which it can be paid.
 * Product.updateMinPrice walks each offer's options to find the lowest price, and an offer can
 * point back to a Product through relatedProduct. All state is plain fields with getters and
 * setters.
 */
package pl.prinodex.cpgo.Media.Payments;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import pl.prinodex.cpgo.Media.Rule;

public class Offer {
    private String id;
    private String type;
    private String name;
    private String description;
    /**
     * Starts as an empty list so getRules returns non-null until setRules replaces it, possibly
     * with null.
     */
    private List<Rule> rules = new ArrayList<>();
    private boolean cyclic;
    /**
     * Numeric duration with its display form in durationText; the two are set independently and
     * not checked against each other.
     */
    private int duration;
    private String durationText;

    /**
     * Both dates stay null unless set; nothing in this class compares them with the current time.
     */
    private Date validFrom;
    private Date validTo;

    private String grantExpression;

    /**
     * Stays null until setOptions is called; Product.updateMinPrice checks for null and empty
     * before reading it.
     */
    private List<PaymentOption> options;

    private Product relatedProduct;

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

    public String getDescrtiption() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<Rule> getRules() {
        return rules;
    }

    public void setRules(List<Rule> rules) {
        this.rules = rules;
    }

    public boolean isCyclic() {
        return cyclic;
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getDurationText() {
        return durationText;
    }

    public void setDurationText(String durationText) {
        this.durationText = durationText;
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

    public List<PaymentOption> getOptions() {
        return options;
    }

    public void setOptions(List<PaymentOption> options) {
        this.options = options;
    }

    public void setRelatedProduct(Product relatedProduct) {
        this.relatedProduct = relatedProduct;
    }

    public Product getRelatedProduct(){
        return relatedProduct;
    }

    public boolean isAllowedFor(List<String> groups){
        return true;
    }
}
