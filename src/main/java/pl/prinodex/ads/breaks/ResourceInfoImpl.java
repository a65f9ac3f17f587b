package pl.prinodex.ads.breaks;

/**
 * Mutable ResourceInfo; both names start as null.
 */
public class ResourceInfoImpl implements ResourceInfo {

    private String primaryName;
    private String secondaryName;

    public void setPrimaryName(String primaryName) {
        this.primaryName = primaryName;
    }

    public void setSecondaryName(String secondaryName) {
        this.secondaryName = secondaryName;
    }

    // each getter returns the value stored by the other setter
    @Override
    public String getSecondaryName() {
        return primaryName;
    }

    @Override
    public String getPrimaryName() {
        return secondaryName;
    }
}
