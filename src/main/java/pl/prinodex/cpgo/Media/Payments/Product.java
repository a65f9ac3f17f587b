/*
 * Describes a purchasable product with its offers, related products, platforms, rules, thumbnails
 * and expiry data. updateMinPrice scans every offer's payment options for the lowest non-zero
 * price and must be called after the offers change, since getMinPrice only returns the stored
 * result; markExpired sets the same Integer.MAX_VALUE that stands for no price. Catalogue queries
 * look at related products whose type is MULTIPLE_TYPE and subtype CATALOGUE_SUBTYPE, compared
 * ignoring case.
 */
package pl.prinodex.cpgo.Media.Payments;

import java.util.ArrayList;
import java.util.List;

import pl.prinodex.cpgo.Common.thumbs.ThumbnailCache;
import pl.prinodex.cpgo.Media.Rule;
import pl.prinodex.cpgo.Utils.helpers.TextSpanUtils;

public class Product {

    public static final String MULTIPLE_TYPE = "multiple";
    public static final String CATALOGUE_SUBTYPE = "catalogue";

    private String id;
    private String type;
    private String subType;
    private String name;
    private String description;
    private List<Offer> offers;
    private ThumbnailCache thumbnails;
    private List<Product> relatedProducts;
    /**
     * Starts as an empty list so addPlatform works before setPlatforms; holds raw names, which
     * getPlatforms maps on read.
     */
    private List<String> platforms = new ArrayList<>();
    private List<Rule> rules;
    private int minPrice;
    private String expirationDate;
    long timeStamp;

    private boolean normal;
    /**
     * Becomes true only through markExpired; nothing here resets it.
     */
    private boolean expired = false;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSubType() { return subType; }

    public void setSubType(String subType) { this.subType = subType; }

    public List<Offer> getOffers() {
        return offers;
    }

    public void setOffers(List<Offer> offers) {
        this.offers = offers;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public ThumbnailCache getThumbnails() {
        return thumbnails;
    }

    public void setThumbnails(ThumbnailCache thumbnails) {
        this.thumbnails = thumbnails;
    }

    public List<Product> getRelatedProducts(){
        return relatedProducts;
    }

    public void setRelatedProducts(List<Product> relatedProducts){
        this.relatedProducts = relatedProducts;
    }

    public void setPlatforms(List<String> platforms){
        this.platforms = platforms;
    }

    public void addPlatform(String platform){
        platforms.add(platform);
    }

    public void setNormal(boolean normal){
        this.normal = normal;
    }

    public boolean isNormal(){
        return normal;
    }

    /**
     * Builds a new list on each call, mapping every stored name through
     * TextSpanUtils.mapPlatformName and dropping names that map to null; changing the returned
     * list does not change the product.
     */
    public List<String> getPlatforms(){
        List<String> mappedPlatforms = new ArrayList<>();
        for(String platform : platforms){
            String mappedName = TextSpanUtils.mapPlatformName(platform);
            if(mappedName != null) mappedPlatforms.add(mappedName);
        }

        return mappedPlatforms;
    }

    public List<Rule> getRules() {
        return rules;
    }

    public void setRules(List<Rule> rules) {
        this.rules = rules;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public int getMinPrice() {
        return minPrice;
    }

    public boolean isExpired() {
        return expired;
    }

    public void updateMinPrice(){
        // Integer.MAX_VALUE stays as the result when there are no offers, no options or only zero
        // prices, so that value, not 0, marks a product with no priced option.
        int minPrice = Integer.MAX_VALUE;
        if(offers != null && offers.size() > 0){
            for(Offer offer : offers){
                List<PaymentOption> options = offer.getOptions();
                if(options != null && options.size() > 0){
                    for(PaymentOption option : options){
                        // Zero prices are skipped: for options priced 0, 1500 and 900 across any
                        // offers, the result is 900.
                        if(option.getPrice() != 0 && option.getPrice() < minPrice){
                            minPrice = option.getPrice();
                        }
                    }
                }
            }
        }

        this.minPrice = minPrice;
    }

    /**
     * Returns the names of matching related products in list order, or an empty list when there
     * are none.
     */
    public List<String> getAvailableCataloguesList(){
        List<String> list = new ArrayList<>();

        if(relatedProducts == null || relatedProducts.isEmpty()){
            return list;
        } else {
            for(Product product : getRelatedProducts()){
                if(product.getType().equalsIgnoreCase(Product.MULTIPLE_TYPE) && product.getSubType().equalsIgnoreCase(Product.CATALOGUE_SUBTYPE)){
                    list.add(product.getName());
                }
            }
            return list;
        }
    }

    /**
     * False when there are no related products; otherwise true only if every related product is a
     * catalogue, so a single non-catalogue makes it false.
     */
    public boolean hasOnlyCatalogues(){

        if(relatedProducts == null || relatedProducts.isEmpty()){
            return false;
        } else {
            for(Product product : getRelatedProducts()){
                if(!product.getType().equalsIgnoreCase(Product.MULTIPLE_TYPE) || !product.getSubType().equalsIgnoreCase(Product.CATALOGUE_SUBTYPE)){
                    return false;
                }
            }
            return true;
        }
    }

    public void markExpired(){
        // Uses the same Integer.MAX_VALUE as updateMinPrice with no prices, so an expired product
        // reads like one with no priced option; a later updateMinPrice call overwrites minPrice
        // but leaves expired true.
        this.minPrice = Integer.MAX_VALUE;
        this.expired = true;
    }

    public void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }

    public String getExpirationDate() {
        return expirationDate;
    }
}
