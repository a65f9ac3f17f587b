/*
 * Stand-in for the Gemius SDK stream program data (com.gemius.sdk.stream.ProgramData): analytics
 * stand-in holding the values the app sets; nothing is sent.
 */
package com.gemius.sdk.stream;

import java.util.LinkedHashMap;
import java.util.Map;

public class ProgramData {

    public enum ProgramType {
        VIDEO
    }

    private String name;
    private Integer duration;
    private ProgramType programType;
    private String series;
    private String typology;
    private String premiereDate;
    private String quality;
    private final Map<String, String> customParameters = new LinkedHashMap<String, String>();

    public void setName(String name) {
        this.name = name;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public void setProgramType(ProgramType programType) {
        this.programType = programType;
    }

    public void setSeries(String series) {
        this.series = series;
    }

    public void setTypology(String typology) {
        this.typology = typology;
    }

    public void setPremiereDate(String premiereDate) {
        this.premiereDate = premiereDate;
    }

    public void setQuality(String quality) {
        this.quality = quality;
    }

    public void addCustomParameter(String key, String value) {
        customParameters.put(key, value);
    }

    @Override
    public String toString() {
        return "name=" + name + " duration=" + duration + " type=" + programType + " series=" + series
                + " typology=" + typology + " premiere=" + premiereDate + " quality=" + quality
                + " custom=" + customParameters;
    }
}
