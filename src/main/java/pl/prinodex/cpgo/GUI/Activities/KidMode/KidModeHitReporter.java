package pl.prinodex.cpgo.GUI.Activities.KidMode;

import java.util.List;

import pl.prinodex.cpgo.Common.AppLog;
import pl.prinodex.cpgo.General.CpGoProcess;
import pl.prinodex.cpgo.Media.Filter;

/**
 * Wrapper class putting together all methods that deal with prism reporting in kid mode.
 */
public class KidModeHitReporter {

    private static final String LOG_TAG = "KidModePrismUtils";

    /**
     * Method that sends appropriate hits in kid mode on the entry into mode.
     *
     * @param kidModeFilters kid mode filters used for entering
     */
    public static void sendFilterHits(List<Filter> kidModeFilters) {
        // A null or empty list sends nothing and only logs; null entries inside a non-empty list
        // are skipped individually.
        if (kidModeFilters != null && !kidModeFilters.isEmpty()) {
            for (int i = 0; i < kidModeFilters.size(); i++) {
                if (kidModeFilters.get(i) != null)
                    sendEntryHit(kidModeFilters.get(i).value);
            }
        } else
            AppLog.info(LOG_TAG, "Kid mode filters null, no hits were sent :(");
    }

    public static void sendExitHit() {
        // Tracking failures are swallowed so leaving kid mode never fails because of reporting.
        try {
            CpGoProcess.getInstance().getTracker().trackEvent("Interfejs/Tryb_Dziecko/Wyjście", null, 1L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void sendEntryHit(String filterValue) {
        if (filterValue == null) {
            AppLog.info(LOG_TAG, "Filter null, hit not sent");
            return;
        }
        // One event per filter: the filter value becomes the last segment of the event path.
        String path = "Interfejs/Tryb_Dziecko/Wejście/" + filterValue;
        try {
            CpGoProcess.getInstance().getTracker().trackEvent(path, null, 1L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
