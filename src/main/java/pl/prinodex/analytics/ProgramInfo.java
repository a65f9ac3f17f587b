/*
 * Extends the base report parameters with program metadata that GemiusReporter reads when it
 * announces a program: category, typology, premiere date, kaf, series, and a segment id and key.
 * Unset string fields stay null and are passed on as they are.
 */
package pl.prinodex.analytics;

import pl.prinodex.report.ReportParams;

public class ProgramInfo extends ReportParams {

    private String category;
    /**
     * Stored as an int but sent as its decimal string, so an unset value is sent as "0".
     */
    private int typology;
    private String premiereDate;
    /**
     * Sent under custom parameter KAF.
     */
    private String kaf;
    private String series;

    /**
     * Segment id and key are used only together, combined into one user-agent string sent under
     * parameter c.
     */
    private String segmentId;
    private String segmentKey;




    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public int getTypology() {
        return typology;
    }

    public void setTypology(int typology) {
        this.typology = typology;
    }

    public String getPremiereDate() {
        return premiereDate;
    }

    public void setPremiereDate(String premiereDate) {
        this.premiereDate = premiereDate;
    }

    public String getKaf() {
        return kaf;
    }

    public void setKaf(String kaf) {
        this.kaf = kaf;
    }

    public String getSeries() {
        return series;
    }

    public void setSeries(String series) {
        this.series = series;
    }

    public String getSegmentId() {
        return segmentId;
    }

    public void setSegmentId(String segmentId) {
        this.segmentId = segmentId;
    }

    public String getSegmentKey() {
        return segmentKey;
    }

    public void setSegmentKey(String segmentKey) {
        this.segmentKey = segmentKey;
    }
}
