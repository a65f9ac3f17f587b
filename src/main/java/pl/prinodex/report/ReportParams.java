/*
 * Mutable bag of reporting settings with a plain getter and setter per field and no validation. No
 * constructor is declared, so every instance starts with null fields and a timeout of 0 until the
 * setters run.
 */
package pl.prinodex.report;

import java.util.List;

import pl.prinodex.i.model.ItemData;

public class ReportParams {

    private String title;
    private int timeout;
    private String url;
    private String token;
    /**
     * Holds the ItemData that the reporter config builders fill with a media item's name and
     * count.
     */
    private ItemData config;
    private String tag;
    private String channel;
    /**
     * setTags stores the caller's list by reference and getTags returns that same list, so later
     * changes made by the caller show through.
     */
    private List<String> tags;
    private String lang;
    private String region;


    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public ItemData getConfig() {
        return config;
    }

    public void setConfig(ItemData config) {
        this.config = config;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    public void setChannel(String channel) { this.channel = channel; }

    public String getChannel() {
        return channel;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }
}
