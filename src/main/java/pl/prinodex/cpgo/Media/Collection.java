/*
 * A serializable media-grid collection entry, identified by key, id and type, with a count and a
 * selection flag.
 */
package pl.prinodex.cpgo.Media;

import java.io.Serializable;

public class Collection implements Serializable {

    public static final long SERIAL_VERSION = 0L;

    public String key;

    public String id;

    public String type;

    public int count;

    public boolean selected;

    @Override
    public boolean equals(Object o) {

        // Equality uses only key, id and type; count and selected are ignored. A null key, id or
        // type on this object throws NullPointerException, while nulls on the other object just
        // give false.
        if(o instanceof Collection) {
            Collection collection = (Collection) o;
            if (this.key.equals(collection.key) && this.id.equals(collection.id) && this.type.equals(collection.type)){
                return true;
            }
        }
        return false;
    }
}
