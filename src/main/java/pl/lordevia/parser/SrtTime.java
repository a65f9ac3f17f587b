package pl.lordevia.parser;

/**
 * A point in time of an SRT cue, in milliseconds from the start of the video.
 */
public class SrtTime {
    public final long millis;

    public SrtTime(long millis) {
        this.millis = millis;
    }
}
