/*
 * Adds series, tag ids, extras, group and player fields to the base report parameters;
 * BeaconTracker reads them when it is built from content. getTagStack turns the integer ids into
 * strings for the tracker's tag stack.
 */
package pl.prinodex.analytics3;

import pl.prinodex.report.ReportParams;

import java.util.List;
import java.util.Stack;

public class ContentMetadata extends ReportParams {
    
    private String series;
    /**
     * May be null; getTagStack then returns an empty stack.
     */
    private List<Integer> tagIds;
    private String extras;
    private String group;
    private String player;

    public String getSeries() {
        return series;
    }

    public void setSeries(String series) {
        this.series = series;
    }

    public List<Integer> getTagIds() {
        return tagIds;
    }

    /**
     * Builds a new stack on each call in list order, so the last id ends up on top.
     */
    public Stack<String> getTagStack() {
        Stack<String> tagStack = new Stack<String>();
        if(tagIds != null) {
            for(Integer x: tagIds) {
                tagStack.push(x.toString());
            }            
        }
        return tagStack;
    }
    
    public void setTagIds(List<Integer> tagIds) {
        this.tagIds = tagIds;
    }

    public String getExtras() {
        return extras;
    }

    public void setExtras(String extras) {
        this.extras = extras;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }
    
    public String getPlayer() {
        return player;
    }

    public void setPlayer(String player) {
        this.player = player;
    }

    
}
