/*
 * Holds kids-mode settings read from JSON, where unknown properties are skipped, with age groups
 * that each carry their own filters and tags.
 */
package pl.prinodex.cpgo.Media;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class KidsMode {
    public List<Filter> filters;
    public int ageRestriction;
    public List<AgeGroup> ageGroups = new ArrayList<>();
    /** Kids category id, copied in from the configuration when kids mode is cached. */
    public int level;

    /**
     * AgeGroup identity rests on name alone: two groups with the same name, or both with a null
     * name, are equal and hash alike, whatever their filters and tags.
     */
    public static class AgeGroup implements Serializable
    {
        public List<Filter> filters = new ArrayList<>();
        public List<String> tags = new ArrayList<>();
        public String name;


        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            AgeGroup ageGroup = (AgeGroup) o;

            return !(name != null ? !name.equals(ageGroup.name) : ageGroup.name != null);

        }

        @Override
        public int hashCode() {
            return name != null ? name.hashCode() : 0;
        }
    }
}
