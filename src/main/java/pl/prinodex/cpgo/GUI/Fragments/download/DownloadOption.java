/*
 * Serializable description of one download choice: resolution, name, size and whether it is
 * already downloaded. compareTo orders options by the number in their resolution label.
 */
package pl.prinodex.cpgo.GUI.Fragments.download;

import android.support.annotation.NonNull;

import java.io.Serializable;

import pl.prinodex.ads.stream.Resolution;

public class DownloadOption  implements Serializable, Comparable {
    public Resolution quality;
    public String name;
    public long size;
    public boolean downloaded;

    @Override
    public int compareTo(@NonNull Object o) {
        return compareResolution((DownloadOption)o);
    }

    public DownloadOption(String name, Resolution quality, long size, boolean downloaded) {
        this.name = name;
        this.quality = quality;
        this.size = size;
        this.downloaded = downloaded;
    }

    /**
     * Strips every "p" and parses the rest as an integer. For example, "720p" against "1080p"
     * compares 720 with 1080 and returns a negative value. Any label that fails to parse prints
     * the stack trace and compares as equal (0).
     */
    public int compareResolution(@NonNull DownloadOption o) {
        Integer  int1 = 0;
        try {
            int1 = Integer.valueOf(Integer.parseInt(this.quality.getLabel().replace("p", "")));
            Integer  int2 = Integer.valueOf(Integer.parseInt(o.quality.getLabel().replace("p", "")));
            return int1.compareTo(int2);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

}
