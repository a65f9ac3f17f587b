/*
 * Mutable ResourceInfo whose two names start null and are set independently; Stream copies the
 * primary name when constructed, so set it first.
 */
package pl.prinodex.ads.breaks;

public class ResourceInfoImpl implements ResourceInfo {

    private String primaryName;
    private String secondaryName;

    public void setPrimaryName(String primaryName) {
        this.primaryName = primaryName;
    }

    public void setSecondaryName(String secondaryName) {
        this.secondaryName = secondaryName;
    }

    @Override
    public String getSecondaryName() {
        return secondaryName;
    }

    @Override
    public String getPrimaryName() {
        return primaryName;
    }
}
