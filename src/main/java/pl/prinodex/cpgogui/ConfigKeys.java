/*
 * Holds string keys for reported settings; GuiFragment sends aspect-ratio labels under ASPECT_KEY.
 */
package pl.prinodex.cpgogui;

public class ConfigKeys {
    public static final String QUALITY_KEY = "quality";
    public static final String ASPECT_KEY = "aspect";

}
