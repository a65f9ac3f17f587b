package com.obteria.media;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Describes the stream information of a downloaded stream.
 * <p>
 * Instances of this class are returned by the
 * {@link DownloadManager2#readDownloadInfo(String)} method.
 *
 */
public class DownloadInfo {

	
	
		private List subtitleLanguages = null;
		private List captionLanguages = null;
		private EncryptionType encryptionType;
		private StreamType streamType;
		private List audioLanguages;
		/**
		 * These are the raw codes from the engine. They differ from EncryptionType's own code
		 * values.
		 */
		private int noneCode = -1; // used for non-encrypted stream 
		private int playReadyCode = 0; // used for encrypted stream through PlayReady
		private int aesCbcCode = 4; // used for encrypted stream through AES_Encryption
	
	
	/**
	 * Retrieves the {@link EncryptionType} for the stream.
	 * 
	 * @return
	 * 		the encryption type
	 */
	public EncryptionType getEncryptionType() {
		return encryptionType;
	}

	/**
	 * Retrieves the {@link StreamType} for the stream, HLS if none was given.
	 * @return
	 * 		the stream type
	 */
	public StreamType getStreamType() {
		// A null stream type becomes HLS the first time this is read, and that value is stored.
		if (streamType == null)
			streamType = StreamType.HLS;
		
		return streamType;
	}

	/**
	 * Retrieves the list of audio language {@link LanguageTag LanguageTags} in the stream.
	 * 
	 * @return
	 * 		the audio language list
	 */
	public List getAudioLanguages() {
		return audioLanguages;
	}

	/**
	 * Retrieves the list of subtitle language {@link LanguageTag LanguageTags} in the stream.
	 * 
	 * @return
	 * 		the subtitle language list
	 */
	public List getSubtitleLanguages() {
		return subtitleLanguages;
	}

	/**
	 * Retrieves the list of caption language {@link LanguageTag LanguageTags} in the stream.
	 * 
	 * @return
	 * 		the caption language list
	 */
	public List getCaptionLanguages() {
		return captionLanguages;
	}

	/**
	 * Encryption Types
	 *
	 */
	public static enum EncryptionType {
		NONE(0),
		UNKNOWN(1),
		PLAYREADY(2),
		AES_CBC(3);
		private int code;

		EncryptionType(int code) {
			this.code = code;
		}
		/**
		 * A reverse lookup from getCode values. Integer keys are autoboxed, so an unknown code
		 * returns null.
		 */
		private final static Map codeToType = new HashMap();
	    static {
	        for (EncryptionType type : EnumSet.allOf(EncryptionType.class)) {
	        	codeToType.put(type.getCode(), type);
	        }
	    }

	    public static EncryptionType fromCode(int code) {
	        return (EncryptionType)codeToType.get(code);
	    }

		public int getCode() {
			return code;
		}
	}
	
	/**
	 * DownloadInfo constructor.
	 * 
	 * @param stream_type
	 *      the stream type
	 * @param encryption_type_code
	 *      the encryption type code
	 * @param audioLangs
	 *      the audio language list
	 * @param subtitleLangs
	 *      the subtitle language list
	 * @param captionLangs
	 *      the caption language list
	 * 		
	 */
	public DownloadInfo(StreamType stream_type, int encryption_type_code, List audioLangs,
			List subtitleLangs, List captionLangs) {
		this.streamType = stream_type;
		this.audioLanguages = audioLangs;
		this.subtitleLanguages = subtitleLangs;
		this.captionLanguages = captionLangs;
		// map returning integer value of encryption type to enum
		this.encryptionType = (encryption_type_code == aesCbcCode) ? 
				EncryptionType.AES_CBC : (encryption_type_code == playReadyCode) ? 
						EncryptionType.PLAYREADY : (encryption_type_code == noneCode) ? 
								EncryptionType.NONE : EncryptionType.UNKNOWN;
	}

}
