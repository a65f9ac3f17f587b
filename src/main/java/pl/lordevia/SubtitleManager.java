/*
 * Drives timed subtitle text for a player. A chosen track's address is resolved through UrlLoader,
 * its SRT or STL content is parsed on an AsyncTask, and a runnable then re-posts itself every 100
 * ms on a main-thread Handler to match positionMs against the cues. Text and visibility changes go
 * to a Listener, and currentText and textVisible suppress repeated calls. The caller supplies
 * tracks with setTracks, feeds the position with setPosition, and gates display with start/stop,
 * pause/resume and show/hide. Cues are matched only while the manager is active, playing and not
 * paused.
 */
package pl.lordevia;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.view.View;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import pl.prinodex.adapter.advert.SubtitleTrack2;
import pl.lordevia.parser.SrtCue;
import pl.lordevia.parser.SrtFile;
import pl.lordevia.parser.SrtParser;
import pl.lordevia.parser.UrlLoader;
import pl.lordevia.parser.stl.StlFile;
import pl.lordevia.parser.stl.StlParser;
import pl.lordevia.parser.stl.model.StlCue;

public class SubtitleManager {

    private static final String TAG = "SubtitleManager";
    private static final boolean DEBUG = false;

    /**
     * Sentinel language value: selectTrack compares it case-insensitively to switch subtitles off,
     * and SubtitleOverlay appends it as the last language choice.
     */
    public static final String DISABLED_LABEL = "Wyłączone";

    /**
     * Receives cue text and View visibility constants. Both methods are called from the handler's
     * thread.
     */
    public interface Listener {
        void setText(CharSequence text);
        void setVisibility(int visibility);
    }

    /**
     * At most one of these is filled by a parse, because loadTrack clears both first. If both were
     * set, updateRunnable would read only the SRT one.
     */
    public SrtFile srtSubtitles;
    public StlFile stlSubtitles;

    /**
     * Set by setTracks. findTrack iterates it without a null check, so selectTrack needs setTracks
     * to have run first.
     */
    private List<SubtitleTrack2> tracks;
    Listener listener;

    /**
     * Null until the runnable posted by the constructor runs. Because it is created on the main
     * looper, updates and listener calls run on the main thread. While it is null, parsing starts
     * no updates and stopUpdates does nothing.
     */
    private Handler handler;
    private ParseTask parseTask;

    /**
     * Last position pushed by setPosition. It is read only on the next tick, so the display can
     * lag by up to about 100 ms.
     */
    private long positionMs;
    /**
     * enabled is the user's choice, and active is whether text is shown now. show() copies enabled
     * into active, so a disabled manager stays hidden.
     */
    private boolean enabled = true;
    private boolean active = true;

    private boolean playing;
    private boolean paused;
    /**
     * Holds either an SrtCue or a StlCue, matching the loaded format. The branches below cast it
     * to that type.
     */
    private Object currentCue;

    /**
     * Each tick walks the cues in order and shows the first one whose start..end range contains
     * the position, with both ends inclusive. Example with cues 1000–3000 and 5000–7000: at 4000
     * the current cue has ended, so the text is hidden. At 6000 the first cue triggers a hide
     * check and the second is then shown. The tick re-posts itself even when inactive. An
     * exception skips the re-post and ends the loop.
     */
    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (active && playing && !paused) {
                    long position = positionMs;
                    if (srtSubtitles != null) {
                        for (SrtCue cue : srtSubtitles.cues.values()) {
                            if (position >= cue.startTime.millis && position <= cue.endTime.millis) {
                                currentCue = cue;
                                // strip a trailing line break
                                if (cue.text.endsWith("<br>")) {
                                    // Writes the trimmed text back into the cue, so later ticks
                                    // find it already trimmed. The 4 is the length of "<br>".
                                    cue.text = cue.text.substring(0, cue.text.length() - 4);
                                }
                                showSrtText(cue);
                                break;
                            } else if (currentCue == null || position > ((SrtCue) currentCue).endTime.millis) {
                                // Reached for each earlier cue that does not hold the position. It
                                // hides the text when nothing is current or the current cue has
                                // ended, so gaps between cues clear the display.
                                showSrtText(null);
                            }
                        }
                    } else if (stlSubtitles != null) {
                        for (StlCue cue : stlSubtitles.cues()) {
                            if (position >= cue.startTime().millis() && position <= cue.endTime().millis()) {
                                currentCue = cue;
                                // The escape sequences are swapped for the letters before display.
                                // Unlike the SRT branch, the cue itself is not changed, so the
                                // replacement and trim are redone on every tick.
                                String text = cue.text().replace("@c#", "ć").replace("@C#", "Ć");
                                // strip a trailing line break
                                if (text.endsWith("<br>")) {
                                    text = text.substring(0, text.length() - 4);
                                }
                                showStlText(text);
                                break;
                            } else if (currentCue == null || position > ((StlCue) currentCue).endTime().millis()) {
                                showStlText(null);
                            }
                        }
                    }
                }

                if (handler != null) {
                    // Keeps polling every 100 ms until stopUpdates removes the pending post.
                    handler.postDelayed(this, 100);
                }
            }catch (Exception e){

            }
        }
    };


    /**
     * The handler is created by a runnable posted to the main looper, so it exists only once the
     * main thread has run that post. Any exception here is swallowed.
     */
    public SubtitleManager(Listener listener) {
        try {
            this.listener = listener;

            Handler mainLooperHandler = new Handler(Looper.getMainLooper());
            mainLooperHandler.post(new Runnable() {
                @Override
                public void run() {
                    handler = new Handler();
                }
            });
        }catch (Exception e){

        }
    }

    /**
     * Only stores the value. Matching happens on the next tick.
     */
    public void setPosition(long positionMs) {
        this.positionMs = positionMs;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    /**
     * start/stop and pause/resume set independent flags. Cues are matched only while playing is
     * true and paused is false.
     */
    public void start() {
        playing = true;
    }

    public void stop() {
        playing = false;
    }

    /**
     * Clearing makes the next tick treat any non-matching cue as a reason to hide the text.
     */
    public void clearCurrentCue() {
        currentCue = null;
    }

    /**
     * Expects a SubtitleTrack2 as its first parameter. Any open or parse error is swallowed, which
     * leaves both subtitle fields null, so onPostExecute starts no updates.
     */
    public class ParseTask extends AsyncTask<Object, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Object... params) {
                SubtitleTrack2 track = (SubtitleTrack2) params[0];
            try {
                    InputStream inputStream;
                    // The prefix check is case-sensitive. Any other value is opened as a local
                    // file path.
                    if (track.file.startsWith("http://") || track.file.startsWith("https://")) {
                        URL url = new URL(track.file);
                        inputStream = url.openStream();
                    } else {
                        inputStream = new DataInputStream(new FileInputStream(track.file));
                    }

                    if (track.format == SubtitleTrack2.Format2.SRT) {
                        SrtParser srtParser = new SrtParser();
                        srtSubtitles = srtParser.parse("", inputStream);
                    } else if (track.format == SubtitleTrack2.Format2.STL) {
                        StlParser stlParser = new StlParser();
                        stlSubtitles = stlParser.parse(inputStream);
                    }
                } catch (Exception ex) {
                }
                return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the main thread after doInBackground, and is not called for a task cancelled
            // by a later loadTrack.
            onSubtitlesParsed(aVoid);
        }

        /**
         * Clears the listener text and starts the polling loop, but only if a parse produced cues
         * and the handler already exists.
         */
        protected void onSubtitlesParsed(Void aVoid) {
            if (srtSubtitles != null) {
                if (listener != null) {
                    listener.setText("");
                }
                if (handler != null) {
                    handler.post(updateRunnable);
                }
            } else if (stlSubtitles != null) {
                if (listener != null) {
                    listener.setText("");
                }
                if (handler != null) {
                    handler.post(updateRunnable);
                }
            }
            super.onPostExecute(aVoid);
        }

    }

    /**
     * Cache of what the listener last received. It lets repeated ticks over the same cue skip
     * setText and setVisibility.
     */
    private CharSequence currentText;
    private boolean textVisible = false;

    /**
     * Ignored while inactive. A null cue hides the text. Otherwise the cue's HTML is rendered with
     * Html.fromHtml and sent only when it differs from currentText, ignoring letter case, so text
     * that changes only in case is not re-sent.
     */
    private void showSrtText(SrtCue cue) {
        if (!active) return;

        if (cue == null) {
            // setTextVisible calls the listener directly, so it is reached only with a listener
            // present.
            if (listener != null) {
                setTextVisible(false);
            }
            return;
        }

        CharSequence text = Html.fromHtml(cue.text);
        if (listener != null && (currentText == null ||
                !text.toString().equalsIgnoreCase(currentText.toString()))) {
            currentText = text;
            listener.setText(text);
            setTextVisible(true);
        }
    }

    /**
     * Acts only on a change of state. Hiding uses INVISIBLE and clears currentText, so the same
     * cue appearing again after a gap is sent anew.
     */
    private void setTextVisible(boolean visible) {
        if (textVisible == visible) return;
        if (visible) {
            listener.setVisibility(View.VISIBLE);
        } else {
            listener.setVisibility(View.INVISIBLE);
            currentText = null;
        }
        textVisible = visible;
    }

    /**
     * Same flow as showSrtText, applied to the already decoded STL text.
     */
    private void showStlText(String stlCue) {
        if (!active) return;

        if (stlCue == null) {
            if (listener != null) {
                setTextVisible(false);
            }
            return;
        }

        CharSequence text = Html.fromHtml(stlCue);
        if (listener != null && (currentText == null ||
                !text.toString().equalsIgnoreCase(currentText.toString()))) {
            currentText = text;
            listener.setText(text);
            setTextVisible(true);
        }
    }

    /**
     * Clears the old cues at once, then resolves the track's address by title in the background.
     * On success it cancels any earlier task, stores the resolved address into track.file, which
     * changes the caller's track object, and parses it. On failure nothing is loaded, so no
     * subtitles show.
     */
    public void loadTrack(final SubtitleTrack2 track) {
        srtSubtitles = null;
        stlSubtitles = null;
        currentCue = null;

        UrlLoader loader = new UrlLoader(track.title);
        loader.setCallback(new UrlLoader.Callback() {
            @Override
            public void onSuccess(String url) {
                try {
                    if (parseTask != null) {
                        parseTask.cancel(true);
                    }
                    parseTask = new ParseTask();
                    track.file = url;
                    parseTask.execute(track);
                }catch (Exception ex){
                }
            }

            @Override
            public void onFailure(String title) {
            }
        });
        loader.load();
    }

    /**
     * Removes only pending posts. A later successful parse posts the runnable again.
     */
    public void stopUpdates() {
        if (handler != null) {
            handler.removeCallbacks(updateRunnable);
        }
    }

    /**
     * Resolves the address by title, then copies the content to file on a new thread. Errors are
     * only logged, and copyStream's result is ignored.
     */
    public static void downloadTrack(final SubtitleTrack2 track, final File file) {
        UrlLoader loader = new UrlLoader(track.title);
        loader.setCallback(new UrlLoader.Callback() {
            @Override
            public void onSuccess(final String url) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String source = url;
                            if (source.startsWith("/")) {
                                source = "file://" + source;
                            }
                            URL url = new URL(source);
                            copyStream(url.openStream(), file);
                        } catch (Exception x) {
                            Log.d(TAG, "SaveToFile Error, ", x);
                        }
                    }
                }).start();
            }

            @Override
            public void onFailure(String title) {
            }
        });
        loader.load();
    }

    /**
     * Returns null if any read or write fails, and f otherwise. Both streams are closed here.
     */
    private static File copyStream(InputStream is,File f){
        FileOutputStream fos = null;
        try
        {
            fos = new FileOutputStream(f);

            int read = 0;
            // Each pass writes only the bytes read, up to 1024. On failure, whatever was written
            // before the error stays in the file.
            byte[] bytes = new byte[1024];

            while ((read = is.read(bytes)) != -1)
            {
                fos.write(bytes, 0, read);
            }
        }
        catch (Exception e)
        {
            return null;
        }
        finally
        {
            try { if (fos != null) fos.close(); } catch (Exception e) { }
            try { is.close(); } catch (Exception e) { }
        }
        return f;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Loading starts immediately with preferredTrack.
     */
    public void setTracks(List<SubtitleTrack2> sTracks) {
        tracks = sTracks;
        loadTrack(preferredTrack());
    }

    /**
     * A null or off label, in any letter case, hides and disables the manager and returns false. A
     * known language loads that track, enables and shows it, and returns true. An unknown language
     * returns false and changes nothing.
     */
    public boolean selectTrack(String lang) {
        if (lang == null || lang.equalsIgnoreCase((DISABLED_LABEL))) {
            hide();
            setEnabled(false);
            return false;
        } else {
            if (findTrack(lang) != null) {
                loadTrack(findTrack(lang));
                setEnabled(true);
                show();
                return true;
            }
        }

        return false;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * GONE, unlike the INVISIBLE used between cues. Clearing active makes both show methods return
     * early. Needs a non-null listener.
     */
    public void hide() {
        listener.setVisibility(View.GONE);
        active = false;
    }

    /**
     * Enables display only when the manager is enabled.
     */
    public void show() {
        active = enabled;
    }

    /**
     * Returns the first track whose language matches, ignoring case, or null.
     */
    private SubtitleTrack2 findTrack(String lang) {
        for (SubtitleTrack2 track : tracks) {
            if (lang.equalsIgnoreCase(track.language)) {
                return track;
            }
        }
        return null;
    }

    /**
     * Returns the first track flagged as default, else the first track, or null for an empty or
     * unset list.
     */
    SubtitleTrack2 defaultTrack() {
        if (tracks == null) return null;
        for (SubtitleTrack2 track : tracks) {
            if (track.defaultTrack) {
                return track;
            }
        }
        return tracks.size() > 0 ? tracks.get(0) : null;
    }

    /**
     * Returns the first track flagged enabled, else falls back to defaultTrack.
     */
    SubtitleTrack2 preferredTrack() {
        if (tracks == null) return null;
        for (SubtitleTrack2 track : tracks) {
            if (track.enabled) {
                return track;
            }
        }
        return defaultTrack();
    }

}
