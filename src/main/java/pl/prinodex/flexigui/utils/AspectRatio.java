/*
 * Lists the supported display aspect ratios, each pairing a text label with integer width and
 * height proportions.
 */
package pl.prinodex.flexigui.utils;

public enum AspectRatio {
    /**
     * Declaration order runs widest first, the reverse of the order AspectRatios.values() returns.
     */
    A18X9("18x9", 18, 9),
    A16X9("16x9", 16, 9),
    A4X3("4x3", 4, 3);

    int width;
    int height;
    String label;

    AspectRatio(String label, int width, int height) {
        this.label = label;
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getLabel() {
        return label;
    }
}
