/*
 * Reports a player error to Crashlytics as a non-fatal exception. First it sets custom keys for
 * the error code, media id and cpid, plus the quality label and playing position when track info
 * exists. A null error or error code ends the method early, and any exception raised while
 * reporting is only printed.
 */
package pl.prinodex.cpgo.flexiplayer;

import pl.prinodex.hls.proxy.PlayerError;
import pl.prinodex.hls.proxy.PlayerEvent;

public class PlaybackErrorReporter {

    public static void reportError(PlayerError error, String mediaId, int cpid) {
        try {
            if (error == null || error.getError() == null) return;
            PlayerEvent.TrackInfo track = error.getInfo();
            if (track != null) {
                com.crashlytics.android.Crashlytics.setString("QUALITY", track.getLabel());
                com.crashlytics.android.Crashlytics.setInt("PLAYING_POSITION", track.getPosition());
            }
            com.crashlytics.android.Crashlytics.setInt("ERROR_CODE", error.getError().getCode());
            com.crashlytics.android.Crashlytics.setString("MEDIA_ID", mediaId);
            com.crashlytics.android.Crashlytics.setInt("CPID", cpid);
            // The exception message is the error code's enum name.
            com.crashlytics.android.Crashlytics.logException(new PlaybackException(error.getError()));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The extra first frame puts the enum name in the method slot and the numeric code in the
     * file-name slot of the stack trace.
     */
    private static class PlaybackException extends Exception {
        PlaybackException(PlayerError.ErrorCode error) {
            super(error.name());
            // prepend a synthetic frame carrying the error name and code
            StackTraceElement[] trace = getStackTrace();
            StackTraceElement[] newTrace = new StackTraceElement[trace.length + 1];
            System.arraycopy(trace, 0, newTrace, 1, trace.length);
            newTrace[0] = new StackTraceElement("error", error.name(), "" + error.getCode(), 0);
            setStackTrace(newTrace);
        }
    }
}
