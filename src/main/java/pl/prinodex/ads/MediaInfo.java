/*
 * Mutable data holder for one media item: name, position, count, URL, description, title and a
 * selected flag, each set and read independently, with no validation and no defaults beyond Java's
 * null, zero and false.
 */
package pl.prinodex.ads;

public class MediaInfo {
    private String name;
    private int position;
    private int count;
    private String url;
    private String description;
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Public, so callers may read or write title directly as well as through the accessors.
     */
    public String title;

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle(){
        return title;
    }

    /**
     * Public and without a getter, so selected is read through the field itself.
     */
    public boolean selected;

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
