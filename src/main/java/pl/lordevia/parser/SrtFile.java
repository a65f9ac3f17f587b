package pl.lordevia.parser;

import java.util.TreeMap;

/**
 * The cues of an SRT file, keyed by their order of appearance (starting at 1).
 */
public class SrtFile {
    public final TreeMap<Integer, SrtCue> cues = new TreeMap<Integer, SrtCue>();
}
