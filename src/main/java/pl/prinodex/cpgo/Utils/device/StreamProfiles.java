/*
 * Holds the stream profiles in one shared list and finds a profile by the key "id name". Callers
 * add profiles through the list returned by getProfiles. hasProfile and findProfile then index
 * whatever the list holds at lookup time. StreamProfile holds one profile's quality and eleven
 * capability flags, has no setters, and summarises them in toString.
 */
package pl.prinodex.cpgo.Utils.device;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pl.prinodex.cpgo.Utils.helpers.SharedPreferencesUtils;

/**
 * Lazy singleton without synchronisation. The key index is rebuilt from the current profiles on
 * each lookup.
 */
public class StreamProfiles {
    private static StreamProfiles instance;

    /**
     * Package-visible and mutable. While it is empty, every lookup misses and findProfile returns
     * null.
     */
    List<StreamProfile> profiles = new ArrayList<>();

    /**
     * Maps "id name" to the profile's position. For a duplicate key the later position wins, so
     * findProfile returns the last matching profile.
     */
    private HashMap<String, Integer> indexByKey = new HashMap<>();

    /**
     * Field initializers run before this body, so profiles is still empty here and the index
     * starts empty.
     */
    private StreamProfiles() {
        for (int i = 0; i < profiles.size(); i++) {
            indexByKey.put(profiles.get(i).getId() + " " + profiles.get(i).getName(), i);
        }
    }

    public static StreamProfiles getInstance() {
        if (instance == null) {
            instance = new StreamProfiles();
        }
        return instance;
    }

    /**
     * Returns the live list. Profiles added to it later are indexed on the next lookup.
     */
    public List<StreamProfile> getProfiles() {
        return profiles;
    }

    /**
     * For example, a profile with id "7" and name "Basic" matches only the key "7 Basic"; a null
     * id gives keys starting with "null".
     */
    public boolean hasProfile(String key) {
        rebuildIndex();
        return indexByKey.containsKey(key) ? true : false;
    }

    private void rebuildIndex() {
        // Clearing first drops the keys of profiles removed from the list since the last lookup.
        indexByKey.clear();
        for (int i = 0; i < profiles.size(); i++) {
            indexByKey.put(profiles.get(i).getId() + " " + profiles.get(i).getName(), i);
        }
    }

    public StreamProfile findProfile(String key) {
        // Relies on hasProfile having just rebuilt the index, so the stored position matches the
        // current list.
        return hasProfile(key) ? profiles.get(indexByKey.get(key)) : null;
    }

    public void setPoorDevice(boolean poorDevice) {
        // Only stores the flag under the preference key "poor_device".
        SharedPreferencesUtils.putBoolean("poor_device", poorDevice);
    }

    public boolean isSupported() {
        return true;
    }

    /**
     * An inner, non-static class: creating one needs an outer instance, for example
     * StreamProfiles.getInstance().new StreamProfile(...).
     */
    public class StreamProfile {
        private String id;
        private String name;
        private String quality;
        private boolean kanalyTv;
        private boolean hls;
        private boolean sd576;
        private boolean hd720;
        private boolean hd1080;
        private boolean tvSd576;
        private boolean tvHd720;
        private boolean tvHd1080;
        private boolean drmSd576;
        private boolean drmHd720;
        private boolean drmHd1080;

        /**
         * Takes the id, name and quality, then eleven flags in the same order as the fields.
         */
        public StreamProfile(String id, String name, String quality,
                             boolean kanalyTv, boolean hls,
                             boolean sd576, boolean hd720, boolean hd1080,
                             boolean tvSd576, boolean tvHd720, boolean tvHd1080,
                             boolean drmSd576, boolean drmHd720, boolean drmHd1080
        ) {
            this.id = id;
            this.name = name;
            this.quality = quality;
            this.kanalyTv = kanalyTv;
            this.hls = hls;
            this.sd576 = sd576;
            this.hd720 = hd720;
            this.hd1080 = hd1080;
            this.tvSd576 = tvSd576;
            this.tvHd720 = tvHd720;
            this.tvHd1080 = tvHd1080;
            this.drmSd576 = drmSd576;
            this.drmHd720 = drmHd720;
            this.drmHd1080 = drmHd1080;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getQuality() {
            return quality;
        }

        public boolean hasKanalyTv() {
            return kanalyTv;
        }

        public boolean hasHls() {
            return hls;
        }

        public boolean hasSd576() {
            return sd576;
        }

        public boolean hasHd720() {
            return hd720;
        }

        public boolean hasHd1080() {
            return hd1080;
        }

        public boolean hasTvSd576() {
            return tvSd576;
        }

        public boolean hasTvHd720() {
            return tvHd720;
        }

        public boolean hasTvHd1080() {
            return tvHd1080;
        }

        public boolean hasDrmSd576() {
            return drmSd576;
        }

        public boolean hasDrmHd720() {
            return drmHd720;
        }

        public boolean hasDrmHd1080() {
            return drmHd1080;
        }

        @Override
        public String toString() {
            // Builds "id name (quality)" and appends " + label" for each true flag, in field
            // order. For example, id "7", name "Basic" and quality "HD" with only hls and hd720
            // set gives "7 Basic (HD) + HLS + 720p HD".
            StringBuilder sb = new StringBuilder();
            sb.append(id);
            sb.append(" ");
            sb.append(name);
            sb.append(" (" + quality + ")");
            if (hasKanalyTv()) {
                sb.append(" + ");
                sb.append("Kanały TV");
            }
            if (hasHls()) {
                sb.append(" + ");
                sb.append("HLS");
            }
            if (hasSd576()) {
                sb.append(" + ");
                sb.append("576p");
            }
            if (hasHd720()) {
                sb.append(" + ");
                sb.append("720p HD");
            }
            if (hasHd1080()) {
                sb.append(" + ");
                sb.append("1080p HD");
            }
            if (hasTvSd576()) {
                sb.append(" + ");
                sb.append("TV 576p");
            }
            if (hasTvHd720()) {
                sb.append(" + ");
                sb.append("TV 720p HD");
            }
            if (hasTvHd1080()) {
                sb.append(" + ");
                sb.append("TV 1080p HD");
            }
            if (hasDrmSd576()) {
                sb.append(" + ");
                sb.append("DRM 576p");
            }
            if (hasDrmHd720()) {
                sb.append(" + ");
                sb.append("DRM 720p HD");
            }
            if (hasDrmHd1080()) {
                sb.append(" + ");
                sb.append("DRM 1080p HD");
            }

            return sb.toString();
        }
    }
}
