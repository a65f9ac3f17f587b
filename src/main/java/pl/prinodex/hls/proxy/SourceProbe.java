/*
 * Probes one media URL. detectFormat classifies the URL by its ending. detectMode then picks a
 * playback mode and may download the playlist or manifest to do so, while isReachable checks that
 * a remote source answers with HTTP 200. Format and mode are cached, so each is worked out once
 * per instance. detectMode switches on the cached format, so detectFormat must run first;
 * otherwise mode becomes UNSUPPORTED. Failures are stored in error and responseCode, which
 * getError turns into a message.
 */
package pl.prinodex.hls.proxy;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * SourceProbe is responsible for checking source accessibility,
 * playback mode and the media format.
 */
public class SourceProbe {
	private static final String MP4_SUFFIX = ".mp4";
	private static final String M3U8_SUFFIX = ".m3u8";
	private static final String MPD_SUFFIX = ".mpd";
	private static final String LIVX_SUFFIX = ".livx";

	private static final String USER_AGENT_HEADER = "User-Agent";
	private static final String CONNECTION_HEADER = "Connection";
	private static final String RANGE_HEADER = "Range";

	private static final String CONNECTION_CLOSE = "close";
	/**
	 * With a count of 12, downloadBytes sends the header "bytes=0-12".
	 */
	private static final String RANGE_START = "bytes=0-";
	private static final String HTTP_SCHEME = "HTTP";
	private static final String METHOD_GET = "GET";

    private static final int TIMEOUT_MS = 15000;
	/**
	 * Passed as the count to mean that no Range header is sent and the whole response is fetched.
	 */
	private static final int NO_LIMIT = -1;
	private static final int BOX_HEADER_SIZE = 12;
	private static final int CHUNK_SIZE = 10240;
	private static final int MAGIC_LENGTH = 4;
	static final String JSON_SUFFIX = ".json";

	private static final String OBTERIA_HEADER = "#X-OBTERIA-PROTECT-HEADER";
	private static final String KEY_TYPE = "type";
	private static final String TYPE_STATIC = "static";
	private static final String TYPE_DYNAMIC = "dynamic";

	private static final byte[] MP4_MAGIC = {0x66, 0x74, 0x79, 0x70}; // "ftyp"
	/**
	 * Set only by detectMode and false until then.
	 */
	private boolean dynamic = false;

	/**
	 * Media container / streaming format of the source.
	 */
	public enum MediaFormat {UNTESTED,	UNSUPPORTED, MP4, HLS, DASH }

	/**
	 * Playback mode needed for the source; OBTERIA is used when the
	 * HLS playlist carries the Obteria protection header.
	 */
	public enum PlaybackMode { UNTESTED, UNSUPPORTED, ANDROID, OBTERIA, DASH}

	private final String userAgent;
	private final String url;

	private MediaFormat format = MediaFormat.UNTESTED;
	private PlaybackMode mode = PlaybackMode.UNTESTED;
	/**
	 * Starts at 200, so getError reports "HTTP 200" when no request has stored another code or an
	 * error.
	 */
	private int responseCode = HttpURLConnection.HTTP_OK;
	private String error = null;

	// the format is derived from known extensions in the url
	SourceProbe(String url, String userAgent) {
		this.url = url;
		this.userAgent = userAgent;
	}

	public MediaFormat detectFormat() {
		if(format == MediaFormat.UNTESTED) {
			format = MediaFormat.UNSUPPORTED;
			// Local files are never fetched: a name ending in .mpd or .livx means DASH, and any
			// other name means MP4.
			if(isLocalFile()) {
				if(url.endsWith(MPD_SUFFIX)|| url.endsWith(LIVX_SUFFIX))
					format = MediaFormat.DASH;
				else
					format = MediaFormat.MP4;
				return format;
			}
			if (url.endsWith(MP4_SUFFIX))
				format = MediaFormat.MP4;
			else if (url.endsWith(MPD_SUFFIX) || url.endsWith(LIVX_SUFFIX))
				format = MediaFormat.DASH;
			else if (url.contains(M3U8_SUFFIX))
				format = MediaFormat.HLS;
		}
		return format;
	}

	public PlaybackMode detectMode() {
		if(mode == PlaybackMode.UNTESTED) {
			mode = PlaybackMode.UNSUPPORTED;
			switch (format) {
				case HLS:
					// fetchContent returns an empty string on failure, so an unreachable playlist
					// is treated as ANDROID.
					if(fetchContent().contains(OBTERIA_HEADER))
						mode = PlaybackMode.OBTERIA;
					else
						mode = PlaybackMode.ANDROID;
					// HLS sources are always treated as dynamic
					dynamic = true;
					break;
				case MP4:
					mode = PlaybackMode.ANDROID;
					dynamic = false;
					break;
				case DASH:
					mode = PlaybackMode.DASH;
					if(isLocalFile())
						break;
					String mpd = fetchContent();
					int type = mpd.indexOf(KEY_TYPE);
					if(type == -1) {
						break;
					}
					// skip the '="' after the key and compare the attribute value
					String value = mpd.substring(type + KEY_TYPE.length()+2, type + KEY_TYPE.length()+2 + TYPE_DYNAMIC.length());
					// For type="static" the seven-character slice is static" with its closing
					// quote, which never equals "dynamic", so static manifests end with dynamic
					// set to false.
					if(value.equals(TYPE_DYNAMIC)) {
						dynamic = true;
					} else {
						dynamic = false;
					}
				break;
			}
		}
		return mode;
	}
	public boolean isDynamic() { return dynamic; }
	boolean isReachable()
	{
		try {
			if(isLocalFile())
				return true;
			URL _url = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) _url.openConnection();
			conn.setRequestProperty(USER_AGENT_HEADER, userAgent);
			conn.setRequestProperty(CONNECTION_HEADER, CONNECTION_CLOSE);
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.connect();
			// Any status other than 200 returns false, and the code is kept for getError.
			responseCode = conn.getResponseCode();

			if (responseCode == HttpURLConnection.HTTP_OK)
				return true;

		} catch (MalformedURLException e) {
			error = e.getMessage();
		} catch (IOException e) {
			error = e.getMessage();
		} catch (Exception e) {
			// Every exception is caught and only its message is kept, so callers get false and
			// never a throw.
			error = e.getMessage();
		}
		return false;
	}

	boolean isLocalFile() {
		return url.startsWith("file://");
	}

	private String fetchContent() {
		byte[] dat = downloadBytes(NO_LIMIT);
		if(dat != null)
			return new String(dat);
		return "";
	}

	// reads at most CHUNK_SIZE bytes of the source
	private byte[] downloadBytes(int maybe_count) {
		try
		{
			URL _url = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) _url.openConnection();
			conn.setRequestProperty(USER_AGENT_HEADER, userAgent);
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			conn.setRequestMethod(METHOD_GET);
			conn.setDoOutput(false);
			conn.setDoInput(true);
			conn.setInstanceFollowRedirects(true);
			if(maybe_count != NO_LIMIT)
				conn.setRequestProperty(RANGE_HEADER, RANGE_START+Integer.valueOf(maybe_count).toString());
			conn.connect();

			// 206 is accepted alongside 200 because a Range request may be answered with partial
			// content.
			if(conn.getResponseCode() != HttpURLConnection.HTTP_OK && conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
				return null;
			}

			// An unknown length (-1) is read as up to CHUNK_SIZE bytes, until the stream ends.
			int length = conn.getContentLength();
			if(length < 0)
				length = CHUNK_SIZE;
			InputStream is = conn.getInputStream();
			byte[] buffer;
			// Both arrays are min(length, CHUNK_SIZE) long: a 3000-byte body gives 3000, and an
			// unknown length gives 10240.
			buffer = new byte[length > CHUNK_SIZE ? CHUNK_SIZE : length];
			byte[] temp = new byte[length <= CHUNK_SIZE ? length : CHUNK_SIZE];
			int numRead;
			int total = 0;
			// Reading goes on until length bytes have arrived or the stream ends, but copyBytes
			// keeps only what fits, so a 50000-byte body returns its first 10240 bytes. If the
			// stream ends early, the rest of buffer stays zero.
			while(total < length) {
				numRead = is.read(temp);
				if(numRead == 0) {
					continue;
				}
				if(numRead < 0) {
					break;
				}

				copyBytes(temp, buffer, total, numRead);
				total += numRead;
			}
			return buffer;
		}
		catch (MalformedURLException e) {
			error = e.getMessage();
		} catch (IOException e) {
			error = e.getMessage();
		} catch (Exception e) {
			error = e.getMessage();
		}
		return null;
	}

	private void copyBytes(byte[] source, byte[] dst, int offset, int len) {
		for(int i = 0; i<len; ++i) {
			int index = offset+i;
			// Stops at the end of dst and drops the rest of that read.
			if(index >= dst.length)
				break;
			dst[index] = source[i];
		}
	}

	private boolean startsWithAt(byte[] array, int pos, byte[] _magic) {
		for(int i = 0; i<_magic.length; ++i) {
			if(array[pos + i] != _magic[i]) {
				return false;
			}
		}
		return true;
	}

	String getError() {
		if(error != null) {
			return error;
		}
		// Prefers the exception message; otherwise it reports the stored status, for example "HTTP
		// 404".
		return "HTTP " + Integer.valueOf(responseCode).toString();
	}
}
