package pl.prinodex.cpgo.Media;

/**
 * A rank of -1 means no rank has been set; Factory.create leaves both rank and title unset.
 */
public class MediaSuggestion {
    public String title;
    public String text;
    public int rank = -1;

    public static class Factory {
        public static MediaSuggestion create(String item) {
            MediaSuggestion mediaSuggestion = new MediaSuggestion();
            mediaSuggestion.text = item;
            return mediaSuggestion;
        }
    }
}
