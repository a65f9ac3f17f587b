/*
 * Wraps a resolution label such as "720p", normalizing it at construction and comparing by label.
 * equals also accepts a String, which it first builds into a Resolution, so "384p" equals a
 * Resolution labelled "320p".
 */
package pl.prinodex.ads.stream;

public class Resolution implements Comparable<Object> {
    public enum SelectionPolicy {BEST, WORST, LAST}
    private String label;

    public Resolution(String label) {
        // a missing label and "384p" are both treated as "320p"
        this.label = label == null || label.equalsIgnoreCase("384p") ? "320p" : label;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public boolean equals(Object o) {
        Resolution r = null;
        if (o != null) {
            if (o instanceof Resolution) {
                r = ((Resolution) o);
            } else if (o instanceof String) {
                r = new Resolution((String) o);
            }
        }
        return r != null && r.label.equals(this.label);
    }

    @Override
    public int compareTo(Object o) {
        if (o instanceof Resolution) {
            String l = ((Resolution) o).label;
            // Never true for objects built by the constructor, which replaces a null label; labels
            // must also be non-empty for the substring calls below.
            if (l == null || label == null) {
                return 0;
            }
            // compare the numeric part without the trailing unit letter
            String n1 = l.substring(0, l.length() - 1);
            String n2 = label.substring(0, label.length() - 1);
            if (!isNumeric(n1) || !isNumeric(n2)) {
                // Reversed string order: this "hd" against "sd" returns "sd".compareTo("hd"), a
                // positive value.
                return l.compareTo(label);
            }
            int i1 = Integer.parseInt(n1);
            int i2 = Integer.parseInt(n2);
            // Ascending by number: this "480p" against "720p" gives -1, and "1080p" against "720p"
            // gives 1.
            if (i2 < i1) {
                return -1;
            } else if (i2 > i1) {
                return 1;
            }
        }
        return 0;
    }

    private boolean isNumeric(String s) {
        return s.matches("-?\\d+(\\.\\d+)?");
    }
}
