/*
 * Describes a rule with a name, description, agreement text, type and id, plus sources that pair a
 * type such as TYPE_PDF with a URL. addSource appends a source and getSourceUrl looks one up by
 * type; both classes are Serializable so a Rule can be serialized together with its sources.
 */
package pl.prinodex.cpgo.Media;

import java.io.Serializable;
import java.util.ArrayList;

public class Rule implements Serializable{
    private static final long serialVersionUID = 0L;

    public static final String TYPE_PDF = "pdf";
    public static final String TYPE_TXT = "txt";
    public static final String TYPE_HTML = "html";


    private String name;
    private String description;
    private String agreeDescription;
    private String type;
    private int id;
    /**
     * Starts empty so addSource works at once; setSources can replace it, including with null.
     */
    private ArrayList<RuleSource> sources = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAgreeDescription() {
        return agreeDescription;
    }

    public void setAgreeDescription(String agreeDescription) {
        this.agreeDescription = agreeDescription;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public ArrayList<RuleSource> getSources() {
        return sources;
    }

    public void setSources(ArrayList<RuleSource> sources) {
        this.sources = sources;
    }

    public void addSource(String type, String url){
        RuleSource source = new RuleSource(type, url);
        sources.add(source);
    }

    /**
     * Returns the URL of the first source whose type equals the argument exactly, or null if none
     * does; with sources pdf then html, asking for html returns the second URL.
     */
    public String getSourceUrl(String type){
        for(RuleSource source : sources){
            if(source.getType().equals(type)){
                return source.getUrl();
            }
        }

        return null;
    }

    /**
     * Must implement Serializable because Rule holds these in a non-transient field; otherwise
     * serializing a Rule with sources would fail.
     */
    public static class RuleSource implements Serializable{
        private static final long serialVersionUID = 0L;

        private String url;
        private String sourceType;

        public RuleSource(){

        }

        public RuleSource(String type, String url){
            this.url = url;
            this.sourceType = type;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getType() {
            return sourceType;
        }

        public void setType(String type) {
            this.sourceType = type;
        }
    }
}
