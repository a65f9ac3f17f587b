/*
 * Mutable pair of a name and a count, set either through the two-argument constructor or through
 * the setters.
 */
package pl.prinodex.i.model;

public class ItemData {

    private String name;
    private int count;

    /**
     * Leaves name null and count 0, the Java defaults, until the setters are called.
     */
    public ItemData() {

    }

    public ItemData(String name, int count) {
        this.name = name;
        this.count = count;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
