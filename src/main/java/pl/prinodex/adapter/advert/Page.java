/*
 * Mutable holder that a parser fills through its setters; each setter stores its argument
 * unchanged, with no range or null checks.
 */
package pl.prinodex.adapter.advert;

import java.util.List;

import pl.prinodex.advert.model.StreamInfo;

/**
 * One page of a video list: offset, count, total, limit and the results.
 */
public class Page {
    private int offset;
    private int count;
    private int total;
    private int limit;
    private List<StreamInfo> results;

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    /**
     * Stores the caller's list itself, not a copy, so later changes to that list show here.
     */
    public void setResults(List<StreamInfo> results) {
        this.results = results;
    }
}
