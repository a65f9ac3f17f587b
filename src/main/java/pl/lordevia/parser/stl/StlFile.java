package pl.lordevia.parser.stl;

import java.util.List;

import pl.lordevia.parser.stl.model.StlCue;

/**
 * The subtitles of an STL file in the order of their TTI blocks.
 */
public class StlFile {
    private final List<StlCue> cues;

    public StlFile(List<StlCue> cues) {
        this.cues = cues;
    }

    public List<StlCue> cues() {
        return cues;
    }
}
