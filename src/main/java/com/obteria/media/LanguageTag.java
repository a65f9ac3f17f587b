package com.obteria.media;

import java.util.ArrayList;
import java.util.List;

/**
 * Class for providing information about supported media languages. 
 * A LanguageTag instance contains a {@link #getCode() BCP47} language code and,
 * if provided, a name that can be displayed to the user.
 * <p>
 * It is possible for an instance of this object to only refer to a language code.
 * 
 *
 */
public class LanguageTag {

    /** Language name */
    private String name;
    /** BCP47 language code */
    private String code;

    /**
     * Instantiate a new language tag instance.
     * 
     * @param languageName 
     *      the name of the language. See {@link #getName()}.
     * 
     * @param languageCode
     *      the BCP47-compliant language code. See {@link #getCode()}.
     * 
     */
    public LanguageTag(String languageName, String languageCode) {
        name = languageName;
        code = languageCode;
    }

    /**
     * Gets the name for the language code.
     * 
     * @return The name of the language.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the BCP47-compliant language code such as "en" or "fr".
     * 
     * @return
     *      A BCP47-compliant language code such as "en" or "fr".
     */
    public String getCode() {
        return code;
    }

    /**
     * The id a track is selected by when no name is known: the language code, which for a tag
     * named "None" holds the requested track name.
     */
    public String getId() {
        return code;
    }

    /**
     * Converts a player track to a tag named after the track label; null gives null.
     */
    static LanguageTag fromTrack(TrackInfo track) {
        return track == null ? null : new LanguageTag(track.getLabel(), track.getLanguage());
    }

   /**
    * Converts a list of language tags to their language codes.
    *
    */
	protected static List toCodes(List languages) {
		// Builds a new list, so later changes to it do not affect the tags. A null argument
		// throws.
		ArrayList l = new ArrayList();

		for (LanguageTag lt : (List<LanguageTag>)languages) {
			l.add(lt.getCode());
		}
		return l;
	}

	/**
	 * The tags are created with a null name, as the settings setters do.
	 */
	protected static List fromCodes(List codes) {
		ArrayList l = new ArrayList();

		for (String c : (List<String>)codes) {
			l.add(new LanguageTag(null, c));
		}
		return l;
	}
}
