/*
 * Identifies a product by id, type and subType and compares as a value on all three strings, with
 * null equal only to null.
 */
package pl.prinodex.cpgo.Media;

public class MDProduct {
    private String id;
    private String type;
    private String subType;

    /**
     * Leaves all three fields null; the setters can fill them later.
     */
    public MDProduct() {

    }

    public MDProduct(String id, String type, String subType) {
        this.id = id;
        this.type = type;
        this.subType = subType;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSubType() {
        return subType;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        MDProduct that = (MDProduct) o;

        // Fields are checked in the order subType, type, id. Any mismatch, including null against
        // non-null, ends the check early.
        if (subType != null ? !subType.equals(that.subType) : that.subType != null)
            return false;
        if (type != null ? !type.equals(that.type) : that.type != null)
            return false;
        return id != null ? id.equals(that.id) : that.id == null;
    }

    @Override
    public int hashCode() {
        // Folds the same three fields in the same order with factor 31, so equal products hash
        // alike. All fields null gives 0; only subType set gives subType.hashCode() times 961.
        int result = subType != null ? subType.hashCode() : 0;
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (id != null ? id.hashCode() : 0);
        return result;
    }
}
