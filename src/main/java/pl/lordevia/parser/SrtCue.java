package pl.lordevia.parser;

/**
 * One SRT cue. The text is HTML: every line of the cue is followed by "<br>", and the tags the
 * file itself uses (such as <i>) are kept.
 */
public class SrtCue {
    public SrtTime startTime;
    public SrtTime endTime;
    public String text;

    public SrtCue(SrtTime startTime, SrtTime endTime, String text) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.text = text;
    }
}
