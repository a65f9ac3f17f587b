/*
 * A serializable holder for a list of kids-mode age groups, set either through the constructor or
 * the setter.
 */
package pl.prinodex.cpgo.Media;

import java.io.Serializable;
import java.util.ArrayList;

public class FilterContainer implements Serializable {

    public ArrayList<KidsMode.AgeGroup> filters;

    public FilterContainer() {

    }

    public FilterContainer(ArrayList<KidsMode.AgeGroup> filters) {
        this.filters = filters;
    }

    public ArrayList<KidsMode.AgeGroup> getFilters() {
        return filters;
    }

    public void setFilters(ArrayList<KidsMode.AgeGroup> filters) {
        this.filters = filters;
    }
}
