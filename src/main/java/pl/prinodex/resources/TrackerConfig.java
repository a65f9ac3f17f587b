/*
 * ReportParams extended with a send interval, an enabled flag and a second tag, all read by
 * PlaybackAnalytics.
 */
package pl.prinodex.resources;

import pl.prinodex.report.ReportParams;

public class TrackerConfig extends ReportParams {
    private int interval;
    private boolean enabled;
    private String tag2;

    /**
     * Returns the stored interval only when enabled; otherwise it returns 20 whatever was set.
     */
    public int getInterval() {
        if(isEnabled()) {
            return this.interval;
        } else {
            return 20;
        }
    }

    public void setInterval(int seconds) {
        this.interval = seconds;
    }

    public void setEnabled(boolean e) {
        this.enabled = e;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public String getTag2() {
        return this.tag2;
    }

    public void setTag2(String tag2) {
        this.tag2 = tag2;
    }
}
