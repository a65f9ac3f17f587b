/*
 * Wraps a response object that holds a status string and a list of categories.
 */
package pl.prinodex.cpgo.Media;

import java.util.ArrayList;
import java.util.List;

public class Favorites {
    private Resp resp;

    public Resp getResp() {
        return resp;
    }

    public void setResp(Resp resp) {
        this.resp = resp;
    }

    public static class Resp {
        private String status;

        /**
         * Starts as an empty list, but setCategories can replace it with any list, including null.
         */
        private List<Category> categories = new ArrayList<Category>();

        public List<Category> getCategories() {
            return categories;
        }

        public void setCategories(List<Category> categories) {
            this.categories = categories;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

    }

}
