package pl.lordevia.parser;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import pl.b.parser.ParserException;
import pl.lordevia.parser.stl.StlParser;
import pl.lordevia.parser.stl.model.StlCue;

public class SubtitleParsersTest {

    @Test
    public void srtFileParsesIntoCues() throws Exception {
        String srt = "\uFEFF1\r\n00:00:01,000 --> 00:00:02,500\r\nHello\r\n<i>world</i>\r\n\r\n"
                + "2\r\n00:01:03,040 --> 00:01:04,000 X1:10 X2:20\r\nBye\r\n";

        List<SrtCue> cues = new ArrayList<SrtCue>(new SrtParser()
                .parse("test.srt", new ByteArrayInputStream(srt.getBytes(StandardCharsets.UTF_8))).cues.values());

        assertEquals(2, cues.size());
        assertCue(1000, 2500, "Hello<br><i>world</i><br>", cues.get(0));
        assertCue(63040, 64000, "Bye<br>", cues.get(1));
    }

    @Test(expected = ParserException.class)
    public void srtFileWithABrokenTimingLineIsRejected() throws Exception {
        String srt = "1\n00:00:01 --> 00:00:02\nHello\n";
        new SrtParser().parse("test.srt", new ByteArrayInputStream(srt.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void stlFileParsesIntoCues() throws Exception {
        // Times count from the programme start 10:00:00:00 at 25 frames a second. The first
        // subtitle has two double-height rows, the Latin table's Ł and the diacritics of ó and ź
        // before their letters; a comment block follows; the last subtitle spans two blocks in
        // italics.
        byte[] file = stl(
                tti(1, 0xFF, 0, new int[]{10, 0, 1, 0}, new int[]{10, 0, 3, 12},
                        "\r\u000b\u000bHello &\n\n\u008a\u008a\r\u000b\u000b\u00e8\u00c2od\u00c2z"),
                tti(2, 0xFF, 1, new int[]{10, 0, 3, 0}, new int[]{10, 0, 4, 0}, "comment"),
                tti(3, 0x00, 0, new int[]{10, 0, 4, 0}, new int[]{10, 0, 5, 0}, "\u0080Two "),
                tti(3, 0xFF, 0, new int[]{10, 0, 4, 0}, new int[]{10, 0, 5, 0}, "parts\u0081"));

        List<StlCue> cues = new StlParser().parse(new ByteArrayInputStream(file)).cues();

        assertEquals(2, cues.size());
        assertCue(1000, 3480, "Hello &amp;<br>Łódź<br>", cues.get(0));
        assertCue(4000, 5000, "<i>Two parts</i><br>", cues.get(1));
    }

    @Test(expected = ParserException.class)
    public void stlFileCutInsideATtiBlockIsRejected() throws Exception {
        byte[] file = stl(tti(1, 0xFF, 0, new int[]{10, 0, 1, 0}, new int[]{10, 0, 2, 0}, "Hello"));
        new StlParser().parse(new ByteArrayInputStream(Arrays.copyOf(file, file.length - 28)));
    }

    private static void assertCue(long start, long end, String text, SrtCue cue) {
        assertEquals(Arrays.asList(start, end, text), Arrays.asList(cue.startTime.millis, cue.endTime.millis, cue.text));
    }

    private static void assertCue(long start, long end, String text, StlCue cue) {
        assertEquals(Arrays.asList(start, end, text), Arrays.asList(cue.startTime().millis(), cue.endTime().millis(), cue.text()));
    }

    /**
     * A GSI block (code page 850, 25 frames, Latin table, programme start 10:00:00:00) and the
     * given TTI blocks.
     */
    private static byte[] stl(byte[]... blocks) {
        byte[] gsi = new byte[1024];
        Arrays.fill(gsi, (byte) ' ');
        System.arraycopy(bytes("850STL25.01 00"), 0, gsi, 0, 14);
        System.arraycopy(bytes("10000000"), 0, gsi, 256, 8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(gsi, 0, gsi.length);
        for (byte[] block : blocks) {
            out.write(block, 0, block.length);
        }
        return out.toByteArray();
    }

    /**
     * A TTI block whose text field holds the text's chars as bytes, padded with 8Fh.
     */
    private static byte[] tti(int number, int extension, int comment, int[] in, int[] out, String text) {
        byte[] block = new byte[128];
        block[1] = (byte) number;
        block[3] = (byte) extension;
        for (int i = 0; i < 4; i++) {
            block[5 + i] = (byte) in[i];
            block[9 + i] = (byte) out[i];
        }
        block[15] = (byte) comment;
        Arrays.fill(block, 16, 128, (byte) 0x8F);
        System.arraycopy(bytes(text), 0, block, 16, text.length());
        return block;
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }
}
