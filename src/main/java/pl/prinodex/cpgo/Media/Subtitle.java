/*
 * Describes one subtitle track: language, format, URL, label and whether it is the default track.
 */
package pl.prinodex.cpgo.Media;

public class Subtitle {
    public enum SubtitlesFormat {SRT, STL};

    public String            language;
    public SubtitlesFormat   format;
    public String            url;
    public String            label;
    public boolean           isDefault;

    public void setFormat(String format){
        // Only the exact lowercase strings srt and stl set the format; any other string leaves it
        // unchanged.
        if(format.equals("srt")){
            this.format = Subtitle.SubtitlesFormat.SRT;
        } else if (format.equals("stl")){
            this.format = Subtitle.SubtitlesFormat.STL;
        }
    }


}
