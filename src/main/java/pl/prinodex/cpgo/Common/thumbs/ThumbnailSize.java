/*
 * One registered image size: a name, its "WxH" key, and the width, height and area parsed from
 * that key once, in the constructor.
 */
package pl.prinodex.cpgo.Common.thumbs;

public class ThumbnailSize {

    private int width, height, area;
    private String name, key;

    public ThumbnailSize(String name, String key) {
        this.name = name;
        this.key = key;

        int[] size = parseSize(key);
        this.width = size[0];
        this.height = size[1];
        this.area = this.width * this.height;
    }

    public int getWidth(){

        return this.width;
    }

    public int getHeight(){

        return this.height;
    }

    public String getName(){

        return this.name;
    }

    public String getKey(){

        return this.key;
    }

    public int getArea(){

        return this.area;
    }

    /**
     * "640x360" gives {640, 360}. A null key, or one that does not split into exactly two parts,
     * gives {0, 0}. If only the height is not a number, as in "640xabc", the width is kept and the
     * result is {640, 0}.
     */
    private int[] parseSize(String size) {
        int width = 0;
        int height = 0;

        if (size != null) {
            String[] parts = size.split("x");

            if (parts != null && parts.length == 2) {
                try {
                    width = Integer.parseInt(parts[0]);
                    height = Integer.parseInt(parts[1]);
                } catch (NumberFormatException e) {
                }
            }
        }
        return new int[]{width, height};
    }

}
