/*
 * Stand-in for the ExoPlayer 2.7 fork (a player/renderer this machine lacks): DashManifestParser.
 * Parses a simple MPD for real: MPD (type, mediaPresentationDuration, minBufferTime), nested BaseURL,
 * Period, AdaptationSet, Representation, ContentProtection (with cenc:pssh), AudioChannelConfiguration and
 * SegmentBase (indexRange, timescale, Initialization). SegmentTemplate and SegmentList are not read.
 */
package com.google.android.exoplayer2.source.dash.manifest;

import android.net.Uri;
import android.util.Base64;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.upstream.ParsingLoadable;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.UriUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DashManifestParser implements ParsingLoadable.Parser<DashManifest> {

    private static final Pattern XS_DURATION_PATTERN = Pattern.compile("^(-)?P(([0-9]*)Y)?(([0-9]*)M)?(([0-9]*)D)?"
            + "(T(([0-9]*)H)?(([0-9]*)M)?(([0-9.]*)S)?)?$");

    /** Attributes an AdaptationSet passes down to its Representations. */
    private static final class Inherited {
        String baseUrl;
        String mimeType;
        String codecs;
        String language;
        int width = Format.NO_VALUE;
        int height = Format.NO_VALUE;
        int sampleRate = Format.NO_VALUE;
        int channelCount = Format.NO_VALUE;
        SegmentBase.SingleSegmentBase segmentBase;
        final List<DrmInitData.SchemeData> schemeDatas = new ArrayList<>();
    }

    public DashManifestParser() {
    }

    @Override
    public DashManifest parse(Uri uri, InputStream inputStream) throws IOException {
        try {
            XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
            xpp.setInput(inputStream, null);
            int eventType = xpp.next();
            if (eventType != XmlPullParser.START_TAG || !"MPD".equals(xpp.getName())) {
                throw new ParserException("inputStream does not contain a valid media presentation description");
            }
            return parseMediaPresentationDescription(xpp, uri.toString());
        } catch (XmlPullParserException e) {
            throw new ParserException(e);
        } catch (RuntimeException e) {
            throw new ParserException(e);
        }
    }

    private DashManifest parseMediaPresentationDescription(XmlPullParser xpp, String baseUrl)
            throws XmlPullParserException, IOException {
        boolean dynamic = "dynamic".equals(xpp.getAttributeValue(null, "type"));
        long durationMs = parseDuration(xpp, "mediaPresentationDuration", C.TIME_UNSET);
        long minBufferTimeMs = parseDuration(xpp, "minBufferTime", C.TIME_UNSET);
        List<Period> periods = new ArrayList<>();
        do {
            next(xpp);
            if (isStartTag(xpp, "BaseURL")) {
                baseUrl = UriUtil.resolve(baseUrl, xpp.nextText().trim());
            } else if (isStartTag(xpp, "Period")) {
                periods.add(parsePeriod(xpp, baseUrl));
            }
        } while (!isEndTag(xpp, "MPD"));
        return new DashManifest(durationMs, minBufferTimeMs, dynamic, periods);
    }

    private Period parsePeriod(XmlPullParser xpp, String baseUrl) throws XmlPullParserException, IOException {
        String id = xpp.getAttributeValue(null, "id");
        long startMs = parseDuration(xpp, "start", 0);
        List<AdaptationSet> adaptationSets = new ArrayList<>();
        do {
            next(xpp);
            if (isStartTag(xpp, "BaseURL")) {
                baseUrl = UriUtil.resolve(baseUrl, xpp.nextText().trim());
            } else if (isStartTag(xpp, "AdaptationSet")) {
                adaptationSets.add(parseAdaptationSet(xpp, baseUrl));
            }
        } while (!isEndTag(xpp, "Period"));
        return new Period(id, startMs, adaptationSets);
    }

    private AdaptationSet parseAdaptationSet(XmlPullParser xpp, String baseUrl)
            throws XmlPullParserException, IOException {
        int id = parseInt(xpp, "id", AdaptationSet.ID_UNSET);
        int contentType = parseContentType(xpp.getAttributeValue(null, "contentType"));
        Inherited set = new Inherited();
        set.baseUrl = baseUrl;
        set.mimeType = xpp.getAttributeValue(null, "mimeType");
        set.codecs = xpp.getAttributeValue(null, "codecs");
        set.language = xpp.getAttributeValue(null, "lang");
        set.width = parseInt(xpp, "width", Format.NO_VALUE);
        set.height = parseInt(xpp, "height", Format.NO_VALUE);
        set.sampleRate = parseInt(xpp, "audioSamplingRate", Format.NO_VALUE);
        List<XmlRepresentation> parsed = new ArrayList<>();
        do {
            next(xpp);
            if (isStartTag(xpp, "BaseURL")) {
                set.baseUrl = UriUtil.resolve(set.baseUrl, xpp.nextText().trim());
            } else if (isStartTag(xpp, "ContentProtection")) {
                set.schemeDatas.add(parseContentProtection(xpp));
            } else if (isStartTag(xpp, "AudioChannelConfiguration")) {
                set.channelCount = parseAudioChannelConfiguration(xpp);
            } else if (isStartTag(xpp, "SegmentBase")) {
                set.segmentBase = parseSegmentBase(xpp);
            } else if (isStartTag(xpp, "Representation")) {
                parsed.add(parseRepresentation(xpp, set));
            }
        } while (!isEndTag(xpp, "AdaptationSet"));

        // The set's own ContentProtection and SegmentBase may follow its Representations, so build last.
        List<Representation> representations = new ArrayList<>();
        for (XmlRepresentation rep : parsed) {
            Format format = rep.buildFormat(set, contentType);
            if (contentType == C.TRACK_TYPE_UNKNOWN) {
                contentType = MimeTypes.getTrackType(format.sampleMimeType);
            }
            SegmentBase.SingleSegmentBase segmentBase = rep.segmentBase != null ? rep.segmentBase
                    : set.segmentBase != null ? set.segmentBase : new SegmentBase.SingleSegmentBase();
            representations.add(new Representation.SingleSegmentRepresentation(format, rep.baseUrl, segmentBase));
        }
        return new AdaptationSet(id, contentType, representations);
    }

    /** A Representation element as read, before the set's inherited attributes are applied. */
    private static final class XmlRepresentation {
        String id;
        int bandwidth;
        String mimeType;
        String codecs;
        String language;
        int width;
        int height;
        int sampleRate;
        int channelCount = Format.NO_VALUE;
        String baseUrl;
        SegmentBase.SingleSegmentBase segmentBase;
        final List<DrmInitData.SchemeData> schemeDatas = new ArrayList<>();

        Format buildFormat(Inherited set, int contentType) {
            String containerMimeType = mimeType != null ? mimeType : set.mimeType;
            String codecString = codecs != null ? codecs : set.codecs;
            List<DrmInitData.SchemeData> drm = new ArrayList<>(set.schemeDatas);
            drm.addAll(schemeDatas);
            return new Format(id, containerMimeType, getSampleMimeType(containerMimeType, codecString, contentType),
                    codecString, bandwidth,
                    width != Format.NO_VALUE ? width : set.width,
                    height != Format.NO_VALUE ? height : set.height,
                    channelCount != Format.NO_VALUE ? channelCount : set.channelCount,
                    sampleRate != Format.NO_VALUE ? sampleRate : set.sampleRate,
                    language != null ? language : set.language,
                    drm.isEmpty() ? null : new DrmInitData(drm));
        }
    }

    private XmlRepresentation parseRepresentation(XmlPullParser xpp, Inherited set)
            throws XmlPullParserException, IOException {
        XmlRepresentation rep = new XmlRepresentation();
        rep.id = xpp.getAttributeValue(null, "id");
        rep.bandwidth = parseInt(xpp, "bandwidth", Format.NO_VALUE);
        rep.mimeType = xpp.getAttributeValue(null, "mimeType");
        rep.codecs = xpp.getAttributeValue(null, "codecs");
        rep.language = xpp.getAttributeValue(null, "lang");
        rep.width = parseInt(xpp, "width", Format.NO_VALUE);
        rep.height = parseInt(xpp, "height", Format.NO_VALUE);
        rep.sampleRate = parseInt(xpp, "audioSamplingRate", Format.NO_VALUE);
        rep.baseUrl = set.baseUrl;
        do {
            next(xpp);
            if (isStartTag(xpp, "BaseURL")) {
                rep.baseUrl = UriUtil.resolve(set.baseUrl, xpp.nextText().trim());
            } else if (isStartTag(xpp, "AudioChannelConfiguration")) {
                rep.channelCount = parseAudioChannelConfiguration(xpp);
            } else if (isStartTag(xpp, "SegmentBase")) {
                rep.segmentBase = parseSegmentBase(xpp);
            } else if (isStartTag(xpp, "ContentProtection")) {
                rep.schemeDatas.add(parseContentProtection(xpp));
            }
        } while (!isEndTag(xpp, "Representation"));
        return rep;
    }

    private SegmentBase.SingleSegmentBase parseSegmentBase(XmlPullParser xpp)
            throws XmlPullParserException, IOException {
        long timescale = parseLong(xpp, "timescale", 1);
        long indexStart = 0;
        long indexLength = 0;
        String indexRange = xpp.getAttributeValue(null, "indexRange");
        if (indexRange != null) {
            String[] range = indexRange.split("-");
            indexStart = Long.parseLong(range[0].trim());
            indexLength = Long.parseLong(range[1].trim()) - indexStart + 1;
        }
        RangedUri initialization = null;
        do {
            next(xpp);
            if (isStartTag(xpp, "Initialization")) {
                initialization = parseInitialization(xpp);
            }
        } while (!isEndTag(xpp, "SegmentBase"));
        return new SegmentBase.SingleSegmentBase(initialization, timescale, indexStart, indexLength);
    }

    private RangedUri parseInitialization(XmlPullParser xpp) {
        String sourceUrl = xpp.getAttributeValue(null, "sourceURL");
        long start = 0;
        long length = C.LENGTH_UNSET;
        String range = xpp.getAttributeValue(null, "range");
        if (range != null) {
            String[] parts = range.split("-");
            start = Long.parseLong(parts[0].trim());
            if (parts.length == 2) {
                length = Long.parseLong(parts[1].trim()) - start + 1;
            }
        }
        return new RangedUri(sourceUrl, start, length);
    }

    private DrmInitData.SchemeData parseContentProtection(XmlPullParser xpp)
            throws XmlPullParserException, IOException {
        String schemeIdUri = xpp.getAttributeValue(null, "schemeIdUri");
        UUID uuid = null;
        if (schemeIdUri != null && schemeIdUri.toLowerCase().startsWith("urn:uuid:")) {
            try {
                uuid = UUID.fromString(schemeIdUri.substring("urn:uuid:".length()));
            } catch (IllegalArgumentException e) {
                uuid = null;
            }
        }
        byte[] data = null;
        do {
            next(xpp);
            if (xpp.getEventType() == XmlPullParser.START_TAG
                    && ("pssh".equals(xpp.getName()) || xpp.getName().endsWith(":pssh"))) {
                String text = xpp.nextText().trim();
                if (!text.isEmpty()) {
                    data = Base64.decode(text, Base64.DEFAULT);
                }
            }
        } while (!isEndTag(xpp, "ContentProtection"));
        return new DrmInitData.SchemeData(uuid, schemeIdUri, "video/mp4", data);
    }

    private int parseAudioChannelConfiguration(XmlPullParser xpp) throws XmlPullParserException, IOException {
        int channelCount = parseInt(xpp, "value", Format.NO_VALUE);
        do {
            next(xpp);
        } while (!isEndTag(xpp, "AudioChannelConfiguration"));
        return channelCount;
    }

    private static int parseContentType(String contentType) {
        if ("audio".equals(contentType)) {
            return C.TRACK_TYPE_AUDIO;
        } else if ("video".equals(contentType)) {
            return C.TRACK_TYPE_VIDEO;
        } else if ("text".equals(contentType)) {
            return C.TRACK_TYPE_TEXT;
        }
        return C.TRACK_TYPE_UNKNOWN;
    }

    /** The sample MIME type of the first codec, or of the container (or content type) when the codec is unknown. */
    private static String getSampleMimeType(String containerMimeType, String codecs, int contentType) {
        String codec = codecs == null ? "" : codecs.split(",")[0].trim().toLowerCase();
        if (codec.startsWith("avc1") || codec.startsWith("avc3")) {
            return "video/avc";
        } else if (codec.startsWith("hev1") || codec.startsWith("hvc1")) {
            return "video/hevc";
        } else if (codec.startsWith("vp9") || codec.startsWith("vp09")) {
            return "video/x-vnd.on2.vp9";
        } else if (codec.startsWith("mp4a")) {
            return "audio/mp4a-latm";
        } else if (codec.startsWith("ac-3")) {
            return "audio/ac3";
        } else if (codec.startsWith("ec-3")) {
            return "audio/eac3";
        } else if (codec.startsWith("opus")) {
            return "audio/opus";
        } else if (codec.startsWith("stpp")) {
            return "application/ttml+xml";
        } else if (codec.startsWith("wvtt")) {
            return "text/vtt";
        }
        if (containerMimeType != null && MimeTypes.getTrackType(containerMimeType) != C.TRACK_TYPE_UNKNOWN) {
            return containerMimeType;
        }
        switch (contentType) {
            case C.TRACK_TYPE_VIDEO:
                return "video/x-unknown";
            case C.TRACK_TYPE_AUDIO:
                return "audio/x-unknown";
            case C.TRACK_TYPE_TEXT:
                return "text/x-unknown";
            default:
                return null;
        }
    }

    private static void next(XmlPullParser xpp) throws XmlPullParserException, IOException {
        if (xpp.next() == XmlPullParser.END_DOCUMENT) {
            throw new ParserException("Unexpected end of the media presentation description");
        }
    }

    private static boolean isStartTag(XmlPullParser xpp, String name) throws XmlPullParserException {
        return xpp.getEventType() == XmlPullParser.START_TAG && name.equals(xpp.getName());
    }

    private static boolean isEndTag(XmlPullParser xpp, String name) throws XmlPullParserException {
        return xpp.getEventType() == XmlPullParser.END_TAG && name.equals(xpp.getName());
    }

    private static int parseInt(XmlPullParser xpp, String name, int defaultValue) {
        String value = xpp.getAttributeValue(null, name);
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }

    private static long parseLong(XmlPullParser xpp, String name, long defaultValue) {
        String value = xpp.getAttributeValue(null, name);
        return value == null ? defaultValue : Long.parseLong(value.trim());
    }

    /** An xs:duration attribute in milliseconds, e.g. "PT1M30.5S" gives 90500. */
    private static long parseDuration(XmlPullParser xpp, String name, long defaultValue) throws ParserException {
        String value = xpp.getAttributeValue(null, name);
        if (value == null) {
            return defaultValue;
        }
        Matcher matcher = XS_DURATION_PATTERN.matcher(value.trim());
        if (!matcher.matches()) {
            throw new ParserException("Invalid duration: " + value);
        }
        double seconds = part(matcher.group(3)) * 31556908 + part(matcher.group(5)) * 2629739
                + part(matcher.group(7)) * 86400 + part(matcher.group(10)) * 3600
                + part(matcher.group(12)) * 60 + part(matcher.group(14));
        long ms = (long) (seconds * 1000);
        return matcher.group(1) != null ? -ms : ms;
    }

    private static double part(String group) {
        return group == null || group.isEmpty() ? 0 : Double.parseDouble(group);
    }
}
