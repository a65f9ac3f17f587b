package pl.prinodex.cpgo.Media;

/**
 * A cpid of -1 means no cpid has been set; Factory.create leaves both cpid and mediaId unset.
 */
public class MediaSuggestion {
    public String mediaId;
    public String text;
    public int cpid = -1;

    public static class Factory {
        public static MediaSuggestion create(String item) {
            MediaSuggestion mediaSuggestion = new MediaSuggestion();
            mediaSuggestion.text = item;
            return mediaSuggestion;
        }
    }
}
