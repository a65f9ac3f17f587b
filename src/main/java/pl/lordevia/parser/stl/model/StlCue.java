package pl.lordevia.parser.stl.model;

/**
 * One subtitle of an STL file. The text is HTML: every row is followed by "<br>", italics and
 * underline become <i> and <u>, and the letters ć and Ć stay as the charset's "@c#" and "@C#".
 */
public class StlCue {
    private final TimeCode startTime;
    private final TimeCode endTime;
    private final String text;

    /**
     * The constructor checks nothing, so the times and text may be null, and the end is never
     * compared with the start.
     */
    public StlCue(TimeCode startTime, TimeCode endTime, String text) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.text = text;
    }

    public TimeCode startTime() {
        return startTime;
    }

    public TimeCode endTime() {
        return endTime;
    }

    public String text() {
        return text;
    }
}
