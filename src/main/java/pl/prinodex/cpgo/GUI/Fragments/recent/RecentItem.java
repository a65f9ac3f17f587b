/*
 * Plain data holder for one recently viewed entry: database row id, media id and date string. The
 * two-argument constructor leaves id at 0 for items not yet stored, because RecentDatabase assigns
 * ids on insert.
 */
package pl.prinodex.cpgo.GUI.Fragments.recent;

public class RecentItem {

    int id;
    String mediaId;
    String date;

    public RecentItem() { }

    public RecentItem(int id, String mediaId, String date) {

        this.id = id;
        this.mediaId = mediaId;
        this.date = date;

    }

    public RecentItem(String mediaId, String date) {

        this.mediaId = mediaId;
        this.date = date;

    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getMediaId() {
        return mediaId;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
