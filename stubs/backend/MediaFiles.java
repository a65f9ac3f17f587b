// Stand-in replacing the product's media CDN for tests and local runs (not product code): tiny
// clear media files the stand-in backend serves under /media/, written from Java on request.
package backend;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Silent mono AAC-LC audio at 48 kHz: HLS as MPEG-TS segments of 94 frames (about 2 s;
 * VOD 3 segments, live a two-hour window on the wall clock), DASH as one fragmented MP4 with a
 * sidx (SegmentBase, as the downloader's MpdWriter writes it) next to a DASH video set (one black
 * 176x144 H.264 frame for the whole duration, the track the downloader takes its qualities
 * from; numeric representation ids, as the downloader reads them); subtitles as SRT and EBU STL (25
 * fps); images as one 1x1 PNG; rule documents as HTML.
 */
final class MediaFiles {
    record Reply(String type, byte[] body) {
    }

    private static final int FRAMES = 94;
    private static final int VOD_SEGMENTS = 3;
    private static final double SEGMENT_SECONDS = FRAMES * 1024 / 48000.0;
    private static final long WINDOW_MS = 2 * 3600 * 1000L;
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC);
    private static final Pattern START = Pattern.compile("(?:^|&)start=(\\d{8}T\\d{6}Z)");
    private static final byte[] SILENCE = {0x01, 0x40, 0x20, 0x07}; // one AAC-LC raw data block of zero spectra
    private static final byte[] PNG = java.util.Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGOI7tkBAALlAaD1GoW7AAAAAElFTkSuQmCC");
    private static byte[][] mp4; // {file, init end, sidx end}
    private static byte[][] video; // {file, init end, sidx end}

    private MediaFiles() {
    }

    /** The file at /media/{path}?{query} (the query may be null); null when the path names nothing. */
    static Reply get(String path, String query, Catalogue cat) {
        String[] part = path.split("/");
        if (part.length == 2 && part[0].equals("img") && part[1].endsWith(".png")) return new Reply("image/png", PNG);
        if (part.length == 2 && part[0].equals("rules") && cat.rules.containsKey(Catalogue.parseId(part[1].replace(".html", "")))) {
            JsonObject r = cat.rules.get(Catalogue.parseId(part[1].replace(".html", "")));
            return text("text/html", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(Json.str(r, "name")) + "</title></head><body><h1>"
                    + esc(Json.str(r, "name")) + "</h1><p>" + esc(Json.str(r, "description")) + "</p></body></html>");
        }
        if (part.length == 2 && part[0].equals("subs")) {
            String id = part[1].replaceAll("\\.(srt|stl)$", "");
            JsonObject m = cat.media.get(id);
            if (m == null) return null;
            String[] lines = {Json.str(m, "title"), Json.str(m, "description"), "Stand-in subtitles"};
            if (part[1].endsWith(".srt")) return text("application/x-subrip", srt(lines));
            if (part[1].endsWith(".stl")) return new Reply("application/octet-stream", stl(Json.str(m, "title"), lines));
            return null;
        }
        if (part.length != 3) return null;
        boolean live = part[0].equals("live") && cat.channels.containsKey(part[1]);
        boolean vod = part[0].equals("vod") && cat.media.containsKey(part[1]);
        if (!live && !vod) return null;
        String file = part[2];
        if (file.equals("index.m3u8")) return text("application/vnd.apple.mpegurl", live ? livePlaylist(query) : vodPlaylist());
        if (file.matches("\\d{1,12}\\.ts")) {
            long n = Long.parseLong(file.substring(0, file.length() - 3));
            return vod && n >= VOD_SEGMENTS ? null : new Reply("video/mp2t", ts(n * FRAMES * 1920L));
        }
        if (vod && file.equals("master.m3u8")) {
            return text("application/vnd.apple.mpegurl", "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-STREAM-INF:BANDWIDTH=64000,CODECS=\"mp4a.40.2\"\nindex.m3u8\n");
        }
        if (vod && file.equals("audio.mp4")) return new Reply("audio/mp4", mp4()[0]);
        if (vod && file.equals("video.mp4")) return new Reply("video/mp4", video()[0]);
        if (vod && file.equals("manifest.mpd")) return text("application/dash+xml", mpd(Json.bool(cat.media.get(part[1]), "protected")));
        return null;
    }

    private static Reply text(String type, String text) {
        return new Reply(type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // --- HLS ---

    private static String vodPlaylist() {
        StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n");
        for (int i = 0; i < VOD_SEGMENTS; i++) b.append(String.format(Locale.ROOT, "#EXTINF:%.3f,\n%d.ts\n", SEGMENT_SECONDS, i));
        return b.append("#EXT-X-ENDLIST\n").toString();
    }

    /**
     * A two-hour window by the wall clock (segment n starts at n * SEGMENT_SECONDS since 1970): its last three segments, or
     * with start={date} (clamped to the window) three segments from the one holding that time; it names the window's start,
     * its live edge and the first segment's time (UTC) in the tags the player's proxy reads.
     */
    private static String livePlaylist(String query) {
        long now = System.currentTimeMillis() / 1000 * 1000;
        long last = (long) (now / 1000.0 / SEGMENT_SECONDS);
        long first = last - 2;
        Matcher start = START.matcher(query == null ? "" : query);
        if (start.find()) {
            long at = Math.max(now - WINDOW_MS, Instant.from(DATE.parse(start.group(1))).toEpochMilli());
            first = Math.min(first, (long) (at / 1000.0 / SEGMENT_SECONDS));
        }
        StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:" + first + "\n")
                .append("#X-IPLA-LIVE-START:").append(DATE.format(Instant.ofEpochMilli(now - WINDOW_MS))).append('\n')
                .append("#X-IPLA-SEEKABLE-TO:").append(DATE.format(Instant.ofEpochMilli(now))).append('\n')
                .append("#X-IPLA-TIMESTAMP:").append(DATE.format(Instant.ofEpochMilli((long) (first * SEGMENT_SECONDS * 1000)))).append('\n');
        for (long n = first; n < first + 3; n++) b.append(String.format(Locale.ROOT, "#EXTINF:%.3f,\n%d.ts\n", SEGMENT_SECONDS, n));
        return b.toString();
    }

    /** MPEG-TS: PAT, PMT (program 1, PMT pid 0x1000, ADTS AAC on pid 0x101), one PES per frame with PTS and PCR. */
    static byte[] ts(long pts0) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        psi(out, 0x0000, new byte[] {0x00, (byte) 0xB0, 0x0D, 0x00, 0x01, (byte) 0xC1, 0x00, 0x00, 0x00, 0x01, (byte) 0xF0, 0x00});
        psi(out, 0x1000, new byte[] {0x02, (byte) 0xB0, 0x12, 0x00, 0x01, (byte) 0xC1, 0x00, 0x00, (byte) 0xE1, 0x01, (byte) 0xF0, 0x00,
                0x0F, (byte) 0xE1, 0x01, (byte) 0xF0, 0x00});
        for (int i = 0; i < FRAMES; i++) {
            long pts = (pts0 + i * 1920L) & 0x1FFFFFFFFL;
            int frameLength = 7 + SILENCE.length;
            byte[] pes = ByteBuffer.allocate(14 + frameLength).put(new byte[] {0, 0, 1, (byte) 0xC0, 0, (byte) (8 + frameLength), (byte) 0x80, (byte) 0x80, 5,
                    (byte) (0x21 | ((pts >> 29) & 0x0E)), (byte) (pts >> 22), (byte) (((pts >> 14) & 0xFE) | 1), (byte) (pts >> 7), (byte) (((pts << 1) & 0xFE) | 1),
                    (byte) 0xFF, (byte) 0xF1, 0x4C, (byte) (0x40 | (frameLength >> 11)), (byte) (frameLength >> 3), (byte) (((frameLength & 7) << 5) | 0x1F), (byte) 0xFC})
                    .put(SILENCE).array();
            long pcr = (pts - 9000) & 0x1FFFFFFFFL;
            out.write(new byte[] {0x47, 0x41, 0x01, (byte) (0x30 | (i & 0x0F)), (byte) (183 - pes.length), (byte) (i == 0 ? 0x50 : 0x10),
                    (byte) (pcr >> 25), (byte) (pcr >> 17), (byte) (pcr >> 9), (byte) (pcr >> 1), (byte) (((pcr & 1) << 7) | 0x7E), 0}, 0, 12);
            for (int k = 0; k < 183 - pes.length - 7; k++) out.write(0xFF);
            out.write(pes, 0, pes.length);
        }
        return out.toByteArray();
    }

    private static void psi(ByteArrayOutputStream out, int pid, byte[] section) {
        byte[] packet = new byte[188];
        java.util.Arrays.fill(packet, (byte) 0xFF);
        ByteBuffer.wrap(packet).put(new byte[] {0x47, (byte) (0x40 | (pid >> 8)), (byte) pid, 0x10, 0}).put(section).putInt(crc(section));
        out.write(packet, 0, 188);
    }

    /** CRC-32/MPEG-2 of a PSI section. */
    private static int crc(byte[] data) {
        int crc = 0xFFFFFFFF;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 24;
            for (int i = 0; i < 8; i++) crc = crc < 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
        }
        return crc;
    }

    // --- DASH: ftyp moov | sidx | moof mdat, video.mp4 and audio.mp4 next to the MPD ---

    /** A protected item's MPD carries a Widevine ContentProtection (no key: its licence is always refused). */
    private static String mpd(boolean protect) {
        byte[][] f = mp4();
        int init = ByteBuffer.wrap(f[1]).getInt();
        int sidx = ByteBuffer.wrap(f[2]).getInt();
        byte[][] v = video();
        int vInit = ByteBuffer.wrap(v[1]).getInt();
        int vSidx = ByteBuffer.wrap(v[2]).getInt();
        double seconds = VOD_SEGMENTS * SEGMENT_SECONDS;
        return String.format(Locale.ROOT, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" profiles=\"urn:mpeg:dash:profile:isoff-on-demand:2011\" type=\"static\""
                + " mediaPresentationDuration=\"PT%.3fS\" minBufferTime=\"PT2.0S\">\n <Period id=\"0\">\n"
                + "  <AdaptationSet id=\"0\" contentType=\"audio\" mimeType=\"audio/mp4\" lang=\"pl\" subsegmentAlignment=\"true\" subsegmentStartsWithSAP=\"1\">\n"
                + (protect ? "   <ContentProtection schemeIdUri=\"urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed\" value=\"Widevine\"/>\n" : "")
                + "   <Representation id=\"0\" bandwidth=\"2000\" codecs=\"mp4a.40.2\" audioSamplingRate=\"48000\">\n"
                + "    <AudioChannelConfiguration schemeIdUri=\"urn:mpeg:dash:23003:3:audio_channel_configuration:2011\" value=\"1\"/>\n"
                + "    <BaseURL>audio.mp4</BaseURL>\n    <SegmentBase indexRange=\"%d-%d\"><Initialization range=\"0-%d\"/></SegmentBase>\n"
                + "   </Representation>\n  </AdaptationSet>\n"
                + "  <AdaptationSet id=\"1\" contentType=\"video\" mimeType=\"video/mp4\" subsegmentAlignment=\"true\" subsegmentStartsWithSAP=\"1\">\n"
                + (protect ? "   <ContentProtection schemeIdUri=\"urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed\" value=\"Widevine\"/>\n" : "")
                + "   <Representation id=\"1\" bandwidth=\"60000\" codecs=\"avc1.42C00A\" width=\"176\" height=\"144\">\n"
                + "    <BaseURL>video.mp4</BaseURL>\n    <SegmentBase indexRange=\"%d-%d\"><Initialization range=\"0-%d\"/></SegmentBase>\n"
                + "   </Representation>\n  </AdaptationSet>\n"
                + " </Period>\n</MPD>\n", seconds, init, sidx - 1, init - 1, vInit, vSidx - 1, vInit - 1);
    }

    private static synchronized byte[][] mp4() {
        if (mp4 != null) return mp4;
        int n = VOD_SEGMENTS * FRAMES;
        int[] matrix = {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000};
        byte[] esds = {0x03, 0x19, 0x00, 0x01, 0x00, 0x04, 0x11, 0x40, 0x15, 0, 0, 0, 0, 0, 0x7D, 0, 0, 0, 0x07, (byte) 0xD0, 0x05, 0x02, 0x11, (byte) 0x88, 0x06, 0x01, 0x02};
        byte[] init = cat(box("ftyp", "dash".getBytes(StandardCharsets.US_ASCII), u32(0), "iso6dashmp41".getBytes(StandardCharsets.US_ASCII)),
                box("moov",
                        full("mvhd", 0, 0, u32(0, 0, 1000, 0, 0x10000), new byte[] {1, 0}, new byte[10], u32(matrix), new byte[24], u32(2)),
                        box("trak",
                                full("tkhd", 0, 3, u32(0, 0, 1, 0, 0, 0, 0, 0), new byte[] {1, 0, 0, 0}, u32(matrix), u32(0, 0)),
                                box("mdia",
                                        full("mdhd", 0, 0, u32(0, 0, 48000, 0), new byte[] {0x55, (byte) 0xC4, 0, 0}),
                                        full("hdlr", 0, 0, u32(0), "soun".getBytes(StandardCharsets.US_ASCII), new byte[12], "SoundHandler\0".getBytes(StandardCharsets.US_ASCII)),
                                        box("minf", full("smhd", 0, 0, u32(0)), box("dinf", full("dref", 0, 0, u32(1), full("url ", 0, 1))),
                                                box("stbl",
                                                        full("stsd", 0, 0, u32(1), box("mp4a", new byte[6], new byte[] {0, 1}, new byte[8],
                                                                new byte[] {0, 1, 0, 16, 0, 0, 0, 0}, u32((int) (48000L << 16)), full("esds", 0, 0, esds))),
                                                        full("stts", 0, 0, u32(0)), full("stsc", 0, 0, u32(0)), full("stsz", 0, 0, u32(0, 0)), full("stco", 0, 0, u32(0)))))),
                        box("mvex", full("trex", 0, 0, u32(1, 1, 0, 0, 0)))));
        byte[] moof = null;
        for (int pass = 0, offset = 0; pass < 2; pass++, offset = moof.length + 8) {
            ByteBuffer samples = ByteBuffer.allocate(n * 8);
            for (int i = 0; i < n; i++) samples.putInt(1024).putInt(SILENCE.length);
            moof = box("moof", full("mfhd", 0, 0, u32(1)),
                    box("traf", full("tfhd", 0, 0x020000, u32(1)), full("tfdt", 1, 0, new byte[8]), full("trun", 0, 0x301, u32(n, offset), samples.array())));
        }
        ByteArrayOutputStream media = new ByteArrayOutputStream();
        for (int i = 0; i < n; i++) media.write(SILENCE, 0, SILENCE.length);
        byte[] mdat = box("mdat", media.toByteArray());
        byte[] sidx = full("sidx", 0, 0, u32(1, 48000, 0, 0, 1, moof.length + mdat.length, n * 1024, 0x90000000));
        mp4 = new byte[][] {cat(init, sidx, moof, mdat), u32(init.length), u32(init.length + sidx.length)};
        return mp4;
    }

    /** One IDR frame of I_PCM macroblocks (black) lasting the whole VOD, in a fragmented MP4 like mp4(). */
    private static synchronized byte[][] video() {
        if (video != null) return video;
        int mbs = (176 / 16) * (144 / 16);
        int duration = (int) Math.round(VOD_SEGMENTS * SEGMENT_SECONDS * 1000);
        Bits sps = new Bits();
        sps.u(8, 66); sps.u(8, 0xC0); sps.u(8, 10); sps.ue(0); sps.ue(0); sps.ue(2); sps.ue(1); sps.u(1, 0);
        sps.ue(176 / 16 - 1); sps.ue(144 / 16 - 1); sps.u(1, 1); sps.u(1, 1); sps.u(1, 0); sps.u(1, 0);
        Bits pps = new Bits();
        pps.ue(0); pps.ue(0); pps.u(1, 0); pps.u(1, 0); pps.ue(0); pps.ue(0); pps.ue(0); pps.u(1, 0); pps.u(2, 0);
        pps.ue(0); pps.ue(0); pps.ue(0); pps.u(1, 0); pps.u(1, 0); pps.u(1, 0);
        Bits idr = new Bits();
        idr.ue(0); idr.ue(7); idr.ue(0); idr.u(4, 0); idr.ue(0); idr.u(1, 0); idr.u(1, 0); idr.ue(0);
        for (int m = 0; m < mbs; m++) {
            idr.ue(25); // I_PCM
            idr.align();
            for (int i = 0; i < 384; i++) idr.u(8, i < 256 ? 16 : 128);
        }
        byte[] spsNal = sps.nal(0x67), ppsNal = pps.nal(0x68), idrNal = idr.nal(0x65);
        byte[] avcC = cat(new byte[] {1, 66, (byte) 0xC0, 10, (byte) 0xFF, (byte) 0xE1, 0, (byte) spsNal.length}, spsNal,
                new byte[] {1, 0, (byte) ppsNal.length}, ppsNal);
        int[] matrix = {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000};
        byte[] init = cat(box("ftyp", "dash".getBytes(StandardCharsets.US_ASCII), u32(0), "iso6avc1mp41".getBytes(StandardCharsets.US_ASCII)),
                box("moov",
                        full("mvhd", 0, 0, u32(0, 0, 1000, 0, 0x10000), new byte[] {1, 0}, new byte[10], u32(matrix), new byte[24], u32(2)),
                        box("trak",
                                full("tkhd", 0, 3, u32(0, 0, 1, 0, 0, 0, 0, 0), new byte[4], u32(matrix), u32(176 << 16, 144 << 16)),
                                box("mdia",
                                        full("mdhd", 0, 0, u32(0, 0, 1000, 0), new byte[] {0x55, (byte) 0xC4, 0, 0}),
                                        full("hdlr", 0, 0, u32(0), "vide".getBytes(StandardCharsets.US_ASCII), new byte[12], "VideoHandler\0".getBytes(StandardCharsets.US_ASCII)),
                                        box("minf", full("vmhd", 0, 1, new byte[8]), box("dinf", full("dref", 0, 0, u32(1), full("url ", 0, 1))),
                                                box("stbl",
                                                        full("stsd", 0, 0, u32(1), box("avc1", new byte[6], new byte[] {0, 1}, new byte[16],
                                                                new byte[] {0, (byte) 176, 0, (byte) 144}, u32(0x00480000, 0x00480000, 0), new byte[] {0, 1}, new byte[32],
                                                                new byte[] {0, 0x18, -1, -1}, box("avcC", avcC))),
                                                        full("stts", 0, 0, u32(0)), full("stsc", 0, 0, u32(0)), full("stsz", 0, 0, u32(0, 0)), full("stco", 0, 0, u32(0)))))),
                        box("mvex", full("trex", 0, 0, u32(1, 1, 0, 0, 0)))));
        byte[] sample = cat(u32(idrNal.length), idrNal);
        byte[] moof = null;
        for (int pass = 0, offset = 0; pass < 2; pass++, offset = moof.length + 8) {
            moof = box("moof", full("mfhd", 0, 0, u32(1)),
                    box("traf", full("tfhd", 0, 0x020000, u32(1)), full("tfdt", 1, 0, new byte[8]), full("trun", 0, 0x301, u32(1, offset, duration, sample.length))));
        }
        byte[] mdat = box("mdat", sample);
        byte[] sidx = full("sidx", 0, 0, u32(1, 1000, 0, 0, 1, moof.length + mdat.length, duration, 0x90000000));
        video = new byte[][] {cat(init, sidx, moof, mdat), u32(init.length), u32(init.length + sidx.length)};
        return video;
    }

    /** An H.264 bit writer: fixed-width and Exp-Golomb fields, then a NAL unit with emulation prevention. */
    private static final class Bits {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int current;
        private int count;

        void u(int bits, int value) {
            for (int i = bits - 1; i >= 0; i--) {
                current = (current << 1) | ((value >> i) & 1);
                if (++count == 8) {
                    out.write(current);
                    current = 0;
                    count = 0;
                }
            }
        }

        void ue(int value) {
            int length = 32 - Integer.numberOfLeadingZeros(value + 1);
            u(length - 1, 0);
            u(length, value + 1);
        }

        void align() {
            while (count != 0) u(1, 0);
        }

        byte[] nal(int header) {
            u(1, 1);
            align();
            ByteArrayOutputStream nal = new ByteArrayOutputStream();
            nal.write(header);
            int zeros = 0;
            for (byte b : out.toByteArray()) {
                if (zeros == 2 && (b & 0xFF) <= 3) {
                    nal.write(3);
                    zeros = 0;
                }
                nal.write(b);
                zeros = b == 0 ? zeros + 1 : 0;
            }
            return nal.toByteArray();
        }
    }

    private static byte[] box(String type, byte[]... parts) {
        byte[] body = cat(parts);
        return ByteBuffer.allocate(8 + body.length).putInt(8 + body.length).put(type.getBytes(StandardCharsets.US_ASCII)).put(body).array();
    }

    private static byte[] full(String type, int version, int flags, byte[]... parts) {
        return box(type, cat(u32((version << 24) | flags), cat(parts)));
    }

    private static byte[] u32(int... values) {
        ByteBuffer b = ByteBuffer.allocate(values.length * 4);
        for (int v : values) b.putInt(v);
        return b.array();
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    // --- subtitles: one cue every 2 s from 0.5 s ---

    private static String srt(String[] lines) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            b.append(i + 1).append('\n').append(String.format(Locale.ROOT, "00:00:%02d,500 --> 00:00:%02d,300\n", i * 2, i * 2 + 2))
                    .append(lines[i]).append("\n\n");
        }
        return b.toString();
    }

    /** EBU Tech 3264: a 1024-byte GSI block, then one 128-byte TTI block per cue (plain ASCII text). */
    private static byte[] stl(String title, String[] lines) {
        ByteBuffer b = ByteBuffer.allocate(1024 + 128 * lines.length);
        String today = LocalDate.now().format(DateTimeFormatter.ofPattern("yyMMdd"));
        String gsi = "850STL25.01" + "0" + "00" + "20" + pad(ascii(title), 32) + pad("", 32) + pad(ascii(title), 32) + pad("", 32)
                + pad("", 32) + pad("", 32) + pad("", 16) + today + today + "00" + String.format(Locale.ROOT, "%05d%05d", lines.length, lines.length)
                + "001" + "40" + "23" + "1" + "00000000" + "00000000" + "1" + "1" + "POL";
        b.put(pad(gsi, 1024).getBytes(StandardCharsets.US_ASCII));
        for (int i = 0; i < lines.length; i++) {
            byte[] text = ascii(lines[i]).getBytes(StandardCharsets.US_ASCII);
            byte[] tf = new byte[112];
            java.util.Arrays.fill(tf, (byte) 0x8F);
            System.arraycopy(text, 0, tf, 0, Math.min(text.length, 112));
            b.put(new byte[] {0, (byte) (i + 1), 0, (byte) 0xFF, 0, 0, 0, (byte) (i * 2), 12, 0, 0, (byte) (i * 2 + 2), 8, 20, 2, 0}).put(tf);
        }
        return b.array();
    }

    private static String ascii(String s) {
        String plain = java.text.Normalizer.normalize(s.replace('ł', 'l').replace('Ł', 'L'), java.text.Normalizer.Form.NFD);
        return plain.replaceAll("[^\\x20-\\x7E]", "");
    }

    private static String pad(String s, int length) {
        StringBuilder b = new StringBuilder(s.length() > length ? s.substring(0, length) : s);
        while (b.length() < length) b.append(' ');
        return b.toString();
    }
}
