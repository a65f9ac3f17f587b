/*
 * Provides the aspect ratios in a fixed order from 4x3 to 18x9, their labels in that same order,
 * and a lookup by label.
 */
package pl.prinodex.flexigui.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AspectRatios {

    public static List<AspectRatio> values() {
        return Arrays.asList(AspectRatio.A4X3, AspectRatio.A16X9, AspectRatio.A18X9);
    }

    public static List<String> labels() {
        List<String> labels = new ArrayList<>();
        for (AspectRatio ar : AspectRatios.values()) {
            labels.add(ar.getLabel());
        }
        return labels;
    }

    /**
     * Matching ignores case, so "16X9" finds A16X9; a null or unknown label never throws and falls
     * back to A16X9, since equalsIgnoreCase returns false for null.
     */
    public static AspectRatio fromLabel(String label) {
        for (AspectRatio ar : AspectRatios.values()) {
            if (ar.getLabel().equalsIgnoreCase(label)) {
                return ar;
            }
        }
        return AspectRatio.A16X9; // default
    }

}
