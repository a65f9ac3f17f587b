/*
 * Helpers for player track selection. They label ExoPlayer formats and check whether they are
 * selectable by language or resolution, round video heights to common values, and find a
 * previously chosen resolution in a new track list. They also check the device for Widevine DRM
 * and list its secure AVC decoders.
 */
package pl.prinodex.player.track;

import android.media.MediaDrm;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.mediacodec.MediaCodecInfo;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import pl.prinodex.ads.stream.Resolution;

import java.util.List;

public class FormatUtils {

    /**
     * Type codes accepted by getLabel and isSelectable; any other value yields null or false.
     */
    public static final int TYPE_LANGUAGE = 0;
    public static final int TYPE_RESOLUTION = 1;
    private static final String POLISH_LABEL = "Polski";
    private static final String ENGLISH_LABEL = "Angielski";

    public static String getLabel(Format format, int type) {
        try {
            switch (type) {
                case TYPE_RESOLUTION:
                    // The height goes through toStandardHeight, so a 360-pixel format is labelled
                    // 320p.
                    return Integer.valueOf(FormatUtils.toStandardHeight(format.height)).toString() + "p";
                case TYPE_LANGUAGE:
                    return getLanguageLabel(format.language);
                default:
                    return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Any exception, such as one from a null format, ends here and yields 320p, whereas an
        // unknown type yields null.
        return "320p";
    }

    public static boolean isSelectable(Format format, int type) {
        boolean success = true;

        switch (type) {
            case TYPE_LANGUAGE:
                success = hasLanguage(format);
                break;
            case TYPE_RESOLUTION:
                success = hasResolution(format);
                break;
            default:
                success = false;
                break;
        }

        return success;
    }

    private static boolean hasResolution(Format f) {
        return f != null && f.height > 0;
    }

    private static boolean hasLanguage(Format f) {
        return f != null && f.language != null;
    }

    /**
     * Only pl and en have labels; any other code, or null, yields an empty string.
     */
    private static String getLanguageLabel(String language) {
        if (language != null) {
            if (language.equals("pl")) {
                return POLISH_LABEL;
            } else if (language.equals("en")) {
                return ENGLISH_LABEL;
            }
        }

        return "";
    }

    /**
     * Returns the first track whose label equals the current one's, else the first track. A null
     * current also yields the first track, and a null or empty list yields null.
     */
    public static Resolution findMatchingTrack(Resolution current, List<Resolution> tracks) {
        if (tracks != null && !tracks.isEmpty()) {
            for (Resolution track : tracks) {
                if ((current != null) && (current.getLabel().equals(track.getLabel()))) {
                    return track;
                }
            }

            return tracks.get(0);
        }

        return null;
    }

    // Zaokrągla wysokość obrazu do standardowej wartości według setek pikseli
    public static int toStandardHeight(int height) {
        // Buckets heights by hundreds with integer division. 360 gives 3 and becomes 320, and 1088
        // gives 10 and becomes 1080. 480 gives 4, has no case, and stays 480.
        switch (height / 100) {
            case 1:
                return 144;
            case 2:
                return 240;
            case 3:
                return 320;
            case 5:
                return 576;
            case 7:
                return 720;
            case 10:
                return 1080;
            default:
                return height;
        }
    }

    public static boolean isDrmSupported() {
        // Gdy utworzenie MediaDrm zgłosi wyjątek - brak wsparcia dla schematu.
        try {
            MediaDrm drm = new MediaDrm(com.google.android.exoplayer2.C.WIDEVINE_UUID);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public static String describeAvcCodecs() {
        StringBuilder sb = new StringBuilder();

        sb.append("avc codecs: ");

        try {
            // The true argument asks for secure decoders. Each one is written as its name and
            // secure flag on its own line, and a query failure leaves only the prefix.
            for (MediaCodecInfo codec : MediaCodecUtil.getDecoderInfos("video/avc", true)) {
                sb.append(codec.name).append(", secure: ").append(codec.secure).append("\n");
            }
        } catch (MediaCodecUtil.DecoderQueryException e) {
            e.printStackTrace();
        }

        return sb.toString();
    }

}
