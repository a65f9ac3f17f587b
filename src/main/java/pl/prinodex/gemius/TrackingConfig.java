/*
 * Extends ReportParams with a material title, series id and video id; GemiusListener reads the ids
 * once when it sets up its tracker and the material title on every hit.
 */
package pl.prinodex.gemius;

import pl.prinodex.report.ReportParams;

public class TrackingConfig extends ReportParams {

    private String materialTitle;
    private String seriesId;
    private String videoId;

    public String getMaterialTitle() {
        return materialTitle;
    }

    public void setMaterialTitle(String materialTitle) {
        this.materialTitle = materialTitle;
    }

    public String getSeriesId() {
        return seriesId;
    }

    public String getVideoId() {
        return videoId;
    }

    public void setSeriesId(String seriesId) {
        this.seriesId = seriesId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }
}
