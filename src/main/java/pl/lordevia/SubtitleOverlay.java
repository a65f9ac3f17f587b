/*
 * Shows subtitles for a player host through a TextView driven by SubtitleManager. The constructor
 * builds the manager with cueListener, loads the tracks and starts it. After that,
 * onPositionChanged feeds positions in seconds and toggles display by screen mode and stream type.
 * setListener must run first, since onPositionChanged returns early and buildOptions needs host
 * while it is null. showControls publishes a language setting and a size setting to the host, and
 * their callbacks report choices and apply them. The text view is attached to the host on the
 * first cue text.
 */
package pl.lordevia;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.prinodex.adapter.advert.SubtitleTrack2;
import pl.prinodex.config.PlayerControls;

public class SubtitleOverlay implements PlayerControls {
    /**
     * Holds a size label: applyTextSize reads it at construction, and the size setting shows it as
     * selected. It is not updated when a size is picked.
     */
    private String url;
    private SubtitleManager manager;
    private List<SubtitleTrack2> tracks;
    private Context context;
    /**
     * Null until setListener and again after hideControls.
     */
    private PlayerListener host;
    /**
     * Created by buildOptions, so the language callback can re-publish the size setting. It is
     * null before the first showControls.
     */
    private SettingItem subtitlesOption;
    private TextChangeListener callbacks;
    private TextView textView;

    /**
     * cueListener is a field initializer and so is already set when the manager is built. Track
     * loading starts before the text view exists, and setText ignores text while textView is null.
     */
    public SubtitleOverlay(String url, List<SubtitleTrack2> tracks, Context context, boolean subtitlesEnabled) {
        this.url = url;
        this.tracks = tracks;
        this.context = context;
        this.manager = new SubtitleManager(cueListener);
        manager.setTracks(tracks);
        manager.start();
        createTextView(context);
        setSubtitlesEnabled(subtitlesEnabled);
    }

    private void setSubtitlesEnabled(boolean subtitlesEnabled) {
        manager.setEnabled(subtitlesEnabled);
    }

    private void createTextView(Context context) {
        textView = new TextView(context);
        // Black shadow with radius 1 and offset 3,3 behind white text.
        textView.setShadowLayer(1, 3, 3, Color.BLACK);
        textView.setTextColor(Color.WHITE);
        // A value other than the four size labels leaves the default text size.
        applyTextSize(url);
    }


    @Override
    public void onPositionChanged(int seconds, boolean advert) {
        if (host == null) {
            return;
        }

        // seconds * 1000 is int arithmetic before widening, exact up to 2147483 seconds.
        PlayerConfig config = host.getConfig();
        // Subtitles are shown only in full screen and never during an advert. The position is in
        // seconds, so 12 becomes 12000 ms.
        if (config.screenMode == ScreenMode.FULL && config.streamType != StreamType.ADVERT) {
            // Called on every update, so display returns after an advert or windowed mode, but
            // only while the manager is enabled.
            manager.show();
            manager.setPosition(seconds * 1000);
        } else {
            manager.hide();
        }
    }

    @Override
    public void setTextListener(TextChangeListener callback) {
        this.callbacks = callback;
    }

    @Override
    public void setTimeListener(TimeListener timeListener) {
        //noop
    }

    @Override
    public void setListener(PlayerListener listener) {
        // Tells the host at once that this control is ready.
        host = listener;
        host.onPlayerReady(this);
    }

    @Override
    public void showControls() {
        buildOptions();
    }

    @Override
    public void setSize(int width, int height) {
        //noop
    }

    /**
     * Drops every view reference. Later position updates return early and cue text is ignored, and
     * textView is not recreated by a later setListener.
     */
    @Override
    public void hideControls() {
        host = null;
        callbacks = null;
        context = null;
        textView = null;
    }

    @Override
    public void setEnabled(boolean value) {
        //noop
    }

    @Override
    public void release() {
        //nop
    }

    @Override
    public void setTitle(String title) {
        //noop
    }

    /**
     * Needs host and context. The selected language shown is preferredTrack's, which is not
     * necessarily the one last picked through selectTrack.
     */
    private void buildOptions() {
        String lang = manager.isEnabled() ? manager.preferredTrack().language : SubtitleManager.DISABLED_LABEL;
        host.onSettingSelected(new SettingItem(
                context.getString(Resources2.Strings.subtitles), //settingsTitle
                lang, // selectedOption
                context.getString(Resources2.Strings.select_subtitles), // dialogTitle
                languageList(), // subtitles languages
                new OptionListener() {
                    @Override
                    public void onOptionChanged(String value) {
                        if (callbacks != null) {
                            callbacks.onTextChanged("subtitles-enabled", String.valueOf(!value.equals(SubtitleManager.DISABLED_LABEL)));
                        }
                        if (manager.isEnabled() && !value.equals(SubtitleManager.DISABLED_LABEL)) {
                            if (callbacks != null) {
                                callbacks.onTextChanged("subtitles-lang", value);
                            }
                            manager.selectTrack(value);
                            return;
                        } else if (manager.isEnabled()) {
                            host.onSettingChanged(subtitlesOption);
                        } else if (!value.equals(SubtitleManager.DISABLED_LABEL)) {
                            host.onSettingSelected(subtitlesOption);
                        }
                        manager.selectTrack(value);
                    }
                }
        ));

        // Published only while enabled. Otherwise it is kept for the language callback to publish
        // later.
        subtitlesOption = new SettingItem(
                context.getString(Resources2.Strings.subtitles_size), //settingsTitle
                url, // selectedOption
                context.getString(Resources2.Strings.select_subtitles_size), //dialogTitle
                sizeList(), //sizes
                new OptionListener() {
                    @Override
                    public void onOptionChanged(String value) {
                        if (callbacks != null) {
                            callbacks.onTextChanged("subtitles-size", value);
                        }
                        // Resizes at once without changing url.
                        applyTextSize(value);
                    }
                }
        );
        if (manager.isEnabled()) {
            host.onSettingSelected(subtitlesOption);
        }
    }

    /**
     * Languages in track order, duplicates kept, with the off label last.
     */
    private List<String> languageList() {
        List<String> result = new ArrayList<String>();
        for (SubtitleTrack2 track : tracks) {
            result.add(track.language);
        }
        result.add(SubtitleManager.DISABLED_LABEL);
        return result;
    }

    /**
     * Largest first. These are the same literals applyTextSize matches.
     */
    private List<String> sizeList() {
        List<String> result = new ArrayList<String>();
        result.add("Bardzo duże");
        result.add("Duże");
        result.add("Średnie");
        result.add("Małe");
        return result;
    }

    /**
     * Maps the four labels to 20, 25, 30 and 35 sp. Null or any other value leaves the size
     * unchanged.
     */
    private void applyTextSize(String value) {
        if (value == null) return;

        switch (value) {
            case "Średnie":
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
                break;
            case "Małe":
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                break;
            case "Duże":
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
                break;
            case "Bardzo duże":
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 35);
                break;
        }
    }

    private SubtitleManager.Listener cueListener = new SubtitleManager.Listener() {
        @Override
        public void setText(CharSequence text) {
            if (textView == null) {
                return;
            }

            // Attaches the view only while it has no parent, then sets bottom-centred layout
            // rules. Later calls only replace the text.
            if (((ViewGroup) textView.getParent()) == null) {
                host.attachView(textView);
                textView.setGravity(17);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
                textView.setLayoutParams(lp);
            }
            textView.setText(text);
        }

        @Override
        public void setVisibility(final int visibility) {
            // Posting to the main looper lets this be called from any thread. The null check
            // covers hideControls clearing the view before the post runs.
            Handler mainLooperHandler = new Handler(Looper.getMainLooper());
            mainLooperHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (textView != null) {
                        textView.setVisibility(visibility);
                    }
                }
            });
        }
    };

}
