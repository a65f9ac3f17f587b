/*
 * Mutable key, value and source triple, set at construction or one field at a time. StatsManager
 * reads value as the stored session id and source as the access token.
 */
package pl.prinodex.report;

public class ReportMetadata {
    private String key;
    private String value;
    private String source;

    public ReportMetadata() {

    }

    public ReportMetadata(String key, String value, String source) {
        this.key = key;
        this.value = value;
        this.source = source;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
