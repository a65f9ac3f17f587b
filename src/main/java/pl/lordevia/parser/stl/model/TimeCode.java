package pl.lordevia.parser.stl.model;

/**
 * A point in time of an STL cue, in milliseconds from the start of the programme.
 */
public class TimeCode {
    /**
     * Any long is accepted, negatives included, and nothing here checks it.
     */
    private final long millis;

    public TimeCode(long millis) {
        this.millis = millis;
    }

    public long millis() {
        return millis;
    }
}
