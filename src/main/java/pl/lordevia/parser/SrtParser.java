package pl.lordevia.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.b.parser.ParserException;

/**
 * Reads SubRip (SRT) subtitles in UTF-8: blocks of a cue number, a timing line
 * "HH:MM:SS,mmm --> HH:MM:SS,mmm" and the text lines, separated by blank lines.
 */
public class SrtParser {

    private static final Pattern TIMING = Pattern.compile(
            "(\\d+):(\\d{2}):(\\d{2})[,.](\\d{1,3})\\s*-->\\s*(\\d+):(\\d{2}):(\\d{2})[,.](\\d{1,3})(\\s.*)?");
    private static final Pattern NUMBER = Pattern.compile("\\d+");

    /**
     * The name only appears in error messages. The stream is read to its end but not closed.
     */
    public SrtFile parse(String name, InputStream inputStream) throws IOException, ParserException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        SrtFile file = new SrtFile();
        int lineNumber = 0;
        String line;

        while ((line = reader.readLine()) != null) {
            lineNumber++;
            if (lineNumber == 1 && line.startsWith("\uFEFF")) {
                line = line.substring(1);
            }
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }

            // The cue number is optional; the cues are keyed by their order anyway.
            if (NUMBER.matcher(line).matches()) {
                line = reader.readLine();
                lineNumber++;
                if (line == null) {
                    throw new ParserException(name + ":" + lineNumber + ": cue without timing line");
                }
                line = line.trim();
            }

            Matcher timing = TIMING.matcher(line);
            if (!timing.matches()) {
                throw new ParserException(name + ":" + lineNumber + ": expected a timing line, found \"" + line + "\"");
            }
            long start = millis(timing, 1);
            long end = millis(timing, 5);
            if (start < 0 || end < start) {
                throw new ParserException(name + ":" + lineNumber + ": invalid time range \"" + line + "\"");
            }

            StringBuilder text = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                lineNumber++;
                if (line.trim().isEmpty()) {
                    break;
                }
                text.append(line.trim()).append("<br>");
            }

            file.cues.put(file.cues.size() + 1, new SrtCue(new SrtTime(start), new SrtTime(end), text.toString()));
        }
        return file;
    }

    /**
     * Reads the four groups starting at first; -1 for minutes or seconds out of range. Fewer than
     * three digits of milliseconds are a fraction of a second ("5" is 500 ms).
     */
    private static long millis(Matcher m, int first) {
        long hours = Long.parseLong(m.group(first));
        long minutes = Long.parseLong(m.group(first + 1));
        long seconds = Long.parseLong(m.group(first + 2));
        String fraction = (m.group(first + 3) + "00").substring(0, 3);
        if (minutes > 59 || seconds > 59) {
            return -1;
        }
        return ((hours * 60 + minutes) * 60 + seconds) * 1000 + Long.parseLong(fraction);
    }
}
