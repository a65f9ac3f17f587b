/*
 * A full-screen RelativeLayout of video controls. A player drives it through PlaybackController
 * calls, and it reports user actions back through GuiEventListener and GuiCallback. The
 * constructor inflates the subclass layout, binds the views, applies the theme, wires the touch
 * sandbox, starts the auto-hide timer and lets the subclass attach ad controls, in that order.
 * Most setters update the shared GuiState at once and post view changes to a main-looper Handler.
 * Horizontal swipes on the sandbox preview a seek and request it on release; short taps toggle the
 * controls, which hide themselves after hideDelayMs.
 */
package pl.prinodex.cpgogui.guis;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import pl.prinodex.ads.MediaInfo;
import pl.prinodex.ads.breaks.Ad;
import pl.prinodex.ads.breaks.InteractiveAd;
import pl.prinodex.ads.stream.Resolution;
import pl.prinodex.config.PlayerControls.OptionListener;
import pl.prinodex.config.PlayerControls.SettingItem;
import pl.prinodex.cpgogui.R;
import pl.prinodex.cpgogui.VolumeUtils;
import pl.prinodex.flexigui.GuiEventListener;
import pl.prinodex.flexigui.PlaybackController;
import pl.prinodex.flexigui.PlayerController;
import pl.prinodex.flexigui.utils.AspectRatio;
import pl.prinodex.flexigui.utils.AspectRatios;
import pl.prinodex.flexigui.utils.ControlsConfig;
import pl.prinodex.flexigui.utils.DisplayUtils;
import pl.prinodex.flexigui.utils.ProgressCalculator;
import pl.prinodex.flexigui.utils.ScreenUtils;
import pl.prinodex.flexigui.utils.TimeFormatter;
import pl.prinodex.flexigui.views.SeekLayout;

public abstract class CpgoBaseGui extends RelativeLayout implements PlaybackController {
    protected String langTitle;

    /**
     * These hold the last progress seen by seekListener and whether that change came from the
     * user; only a user-made last change is reported when tracking stops.
     */
    private boolean seekTracking;
    private int seekProgress;

    /**
     * This is called without a null check by setVideoInfo, toggleControls, the hide task, pause,
     * resume and the loading methods, so it must be set before any of those run.
     */
    protected GuiCallback updateCallback;

    /**
     * This receives play, seek and audio-language events and supplies the current ad; like
     * updateCallback, it is used without null checks.
     */
    GuiEventListener guiEventListener;

    protected TextView progressText;

    protected ImageButton playPauseButton;
    private TextView titleText;
    protected TextView lengthText;
    private TextView separatorText;
    protected SeekBar seekBar;
    protected ImageButton volumeButton;
    private ImageButton closeButton;
    private RelativeLayout topLayout;
    private RelativeLayout bottomLayout;
    private RelativeLayout sandboxLayout;
    private RelativeLayout midrollLayout;
    protected Theme theme;
    /**
     * These are pixel sizes from setViewSize. While viewWidth is 0, swipe distances convert to 0
     * seconds and the preview offset is 0.
     */
    int viewWidth = 0;
    int viewHeight = 0;

    Button removeAdButton;
    /**
     * Time of the last accepted play/pause click, used for the 500 ms debounce.
     */
    private long lastClickTime;
    LinearLayout bottomContainer;
    /**
     * Delay in ms before hideControlsTask runs after scheduleHideTask.
     */
    private int hideDelayMs = 5000;
    /**
     * Last position from setPlaybackRange; swipe seek targets are this value plus the swiped
     * seconds.
     */
    protected long currentPosition = 0;
    protected long totalDuration = 0;
    View contentView;
    /**
     * Bound to the main looper, so posted Runnables touch views on the UI thread; it also carries
     * the auto-hide timer.
     */
    Handler handler;

    /**
     * Shared state for playback, buffer range, menus and languages; setGuiState replaces it
     * wholesale.
     */
    GuiState guiState = new GuiState();

    AudioManager audioManager;


    /**
     * Constructor with aspect ratio
     */
    public CpgoBaseGui(Context context, AspectRatio aspectRatio) {
        super(context);
        // A null ratio keeps the GuiState default.
        if (aspectRatio != null) {
            guiState.aspectRatio = aspectRatio;

        }

        audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);


        handler = new Handler(Looper.getMainLooper());

        // The layout id comes from the subclass, called here before any subclass fields are
        // initialised. It is inflated without attaching and then added explicitly below.
        contentView = LayoutInflater.from(getContext()).inflate(getViewId(), this, false);

        this.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        this.addView(contentView);

        // setViews must run before applyTheme, setupSandboxTouch and setupAdControls, because all
        // three use the views it binds.
        setViews(contentView);

        applyTheme();



        setupSandboxTouch();

        // Starts the countdown, so the controls disappear after hideDelayMs unless a later call
        // cancels it.
        scheduleHideTask();

        setupAdControls();

    }

 public void setViewSize(int width, int height) {
     this.viewWidth = width;
     this.viewHeight = height;
 }

    public void setImageUrl(String url) {
        this.guiState.imageUrl = url;
    }

    public void showReplayIcon() {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                // Stops the hide timer, so the controls stay visible while the replay icon shows.
                cancelHideTask();
                CpgoBaseGui.this.playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.cpgo_player_replay_btn));

            }
        });
    }

    public void setGuiState(GuiState guiState) {
        this.guiState = guiState;
        // First any existing aspect item is dropped, then a fresh one labelled with the current
        // ratio is put at index 0, so the new state holds one aspect entry at the top.
        filterAspectItems();

        insertMenuItem(0, createAspectItem(guiState.aspectRatio.getLabel(), AspectRatios.labels()));
        // These calls reapply media info, menus, close-button config and the play/pause icon from
        // the new state; setVideoInfo also forwards the info to updateCallback.
        setVideoInfo(guiState.videoInfo);
        refreshMenus();
        setConfig(guiState.controlsConfig);
        updatePlayPauseIcon();
    }

    void updatePlayPauseIcon() {
        // findViewById gives null when a layout lacks this button, so the icon update is skipped.
        if (playPauseButton == null) {
            return;
        }
        if (guiState.playing) {

            playPauseButton.setImageDrawable(ContextCompat.getDrawable(getContext(), theme.pauseIcon));
        } else {
            playPauseButton.setImageDrawable(ContextCompat.getDrawable(getContext(), theme.playIcon));
        }
    }

    public GuiState getGuiState() {
        return guiState;
    }

    protected SettingItem createAspectItem(String title, List<String> options) {

        OptionListener adaptOptionListener = new OptionListener() {

            @Override
            public void onOptionChanged(String aspectRatioStr) {

                // A label unknown to AspectRatios gives null and is ignored.
                AspectRatio aspectRatio = AspectRatios.fromLabel(aspectRatioStr);

                if (aspectRatio != null) {
                    updateCallback.onAspectRatioChanged(aspectRatio);
                }

            }
        };

        return new SettingItem(getContext().getString(R.string.player_aspect), title, "", options, adaptOptionListener);
    }

    protected SettingItem createAudioLangItem(String title, List<String> options) {

        OptionListener listener = new OptionListener() {

            @Override
            public void onOptionChanged(String langStr) {

                // Choosing the current language does nothing. Otherwise the first language whose
                // label matches becomes current and is reported, and an unknown label is ignored.
                if (langStr.equals(getSelectedLangStr())) {
                    return;
                }

                for (Resolution lang : getAvailableLangs()) {
                    if (langStr.equals(lang.getLabel())) {
                        setSelectedLang(lang);
                        guiEventListener.onAudioLangChanged(lang);
                        return;
                    }
                }

            }

        };

        return new SettingItem(getContext().getString(R.string.player_audio_lang), title, "", options, listener);
    }

    /**
     * Empty hook; setGuiState and setQualities call it so subclasses can rebuild their menus.
     */
    void refreshMenus() {
    }

    protected void setViews(View view){
        LayoutInflater inflater = LayoutInflater.from(getContext());

        // When called from the constructor, getParent() is still null, so the bottom view comes
        // back unattached and gets LayoutParams from addView. That is why the height override must
        // follow addView.
        View layoutView = inflater.inflate(getBottomLayout(), (ViewGroup) getParent());

        bottomContainer = (LinearLayout) view.findViewById(R.id.gui_bottom);
        bottomContainer.addView(layoutView);
        layoutView.getLayoutParams().height = getResources().getDimensionPixelOffset(R.dimen.bottom_bar_height);

        progressText = (TextView) view.findViewById(R.id.cpgo_gui_progress);

        titleText = (TextView) view.findViewById(R.id.cpgo_gui_title);

        lengthText = (TextView) view.findViewById(R.id.cpgo_gui_video_length);

        playPauseButton = (ImageButton) view.findViewById(R.id.cpgo_gui_play_pause);

        seekBar = (SeekBar) view.findViewById(R.id.cpgo_gui_seekbar);

        volumeButton = (ImageButton) view.findViewById(R.id.cpgo_gui_volume);

        closeButton = (ImageButton) view.findViewById(R.id.cpgo_gui_close);

        /* Background */
        topLayout = (RelativeLayout) view.findViewById(R.id.gui_top);
        bottomLayout = (RelativeLayout) view.findViewById(R.id.cpgo_gui_bottom_layout);

        /* Separator */
        separatorText = (TextView) view.findViewById(R.id.cpgo_gui_text_separator);

        // Touch area for swipe seeking and tap toggling; the constructor needs it non-null to
        // attach sandboxTouchListener.
        sandboxLayout = (RelativeLayout) view.findViewById(R.id.cpgo_gui_sandbox);

        midrollLayout = (RelativeLayout) view.findViewById(R.id.cpgo_gui_midrolls);

        removeAdButton = (Button) view.findViewById(R.id.cpgo_gui_advert_remove);
    }

    abstract int getViewId();

    /**
     * This method is responsible for returning bottom layout for current layout
     * it allows multiple sub layouts for each gui in project
     *
     * @return bottom layout id
     */

    abstract int getBottomLayout();

    /**
     * Called last in the constructor, after all views are bound, to attach ad-specific listeners.
     */
    abstract void setupAdControls();

    public void setUpdateCallback(GuiCallback callback) {
        this.updateCallback = callback;
    }

    protected View.OnClickListener volumeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // ADJUST_SAME with FLAG_SHOW_UI opens the system volume panel for the music stream
            // without changing the level.
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);



        }
    };

    SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // A drag ending on a programmatic update sends nothing; a user drag sends the last
            // progress value as the seek percent.
            if (seekTracking) {
                guiEventListener.onSeekPercent(seekProgress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            seekTracking = fromUser;
            seekProgress = progress;
        }
    };

    /**
     * Hides or shows controls
     */
    public void toggleControls() {

        // When a subclass disables controls, taps never show or hide them.
        if (!isControlsEnabled()) {
            return;
        }

        if (contentView.getVisibility() == VISIBLE) {

            // While playing, a tap on visible controls only stops the hide timer and leaves them
            // shown.
            if (guiState.playing) {
                cancelHideTask();
                return;
            }

            // Show the current ad's message instead of hiding the controls
            if (guiEventListener.getCurrentAd() != null && guiEventListener.getCurrentAd().getMessage() != null) {
                Toast.makeText(getContext(), guiEventListener.getCurrentAd().getMessage(), Toast.LENGTH_SHORT).show();
                return;
            }
            // INVISIBLE here and GONE from hideControlsTask both fail the VISIBLE check above, so
            // either state is shown again by the next tap.
            contentView.setVisibility(INVISIBLE);

            updateCallback.onControlsVisibilityChanged(false);
        } else {
            contentView.setVisibility(VISIBLE);
            updateCallback.onControlsVisibilityChanged(true);

            // Restarts the countdown, so newly shown controls hide after hideDelayMs.
            scheduleHideTask();
        }
    }
    OnClickListener playPauseListener = new OnClickListener() {

        @Override
        public void onClick(View v) {

            // Prevent double play/pause.
            if (System.currentTimeMillis() - lastClickTime > 500) {
                // Clicks within 500 ms of the last accepted one are dropped; for example, clicks
                // at 1000 ms and 1300 ms send one onPlay.
                lastClickTime = System.currentTimeMillis();

                guiEventListener.onPlay();



            }
        }
    };

    protected Runnable hideControlsTask = new Runnable() {
        @Override
        public void run() {

            if (!isControlsEnabled()) {
                return;
            }

            // GONE also removes the controls from layout. hideSystemUi then enters immersive mode
            // only when the subclass allows fullscreen.
            contentView.setVisibility(GONE);

            updateCallback.onControlsVisibilityChanged(false);
            hideSystemUi();
        }
    };




    View.OnTouchListener sandboxTouchListener = new OnTouchListener() {

        // Pixels per second is viewWidth / 90, so a swipe across the whole view covers about 90
        // seconds.
        private final int seekWidth = 90;
        private SeekLayout seekLayout = new SeekLayout(getContext());

        private long seekOffsetMs;
        private float touchDownX;

        // Converts a horizontal swipe distance into a number of seconds.
        private int deltaToSeconds(float diffX) {
            int delta = 0;
            if (viewWidth == 0) { // Can happen when view is not yet measured.
                return delta;
            }

            int deltaw = (int) (diffX);
            // The division is integer. viewWidth 1080 gives 12 px per second, so a 240 px swipe is
            // 20 s and a -250 px swipe truncates to -20 s.
            delta = (int) (deltaw / (viewWidth / seekWidth));
            return delta;

        }

        private int secondsToPixels(int seconds) {
            // guiState.position (ms, from setBufferRange) is treated as the seconds spanned by
            // viewWidth. For example, 600000 ms and width 1080 make 10 s equal 18 px.
            float durationSec = guiState.position / 1000.0f;

            return (int) (viewWidth / durationSec * seconds);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            float curX = event.getX();

            switch (event.getAction()) {
                // Remember initial x.
                case MotionEvent.ACTION_DOWN:
                    // On ACTION_DOWN, diffX below is 0, so the 100 px check breaks out with no
                    // preview.
                    touchDownX = curX;
                    /*
                     Here there is no break
                     to make ACTION_DOWN actually act as ACTION_MOVE
                      */
                case MotionEvent.ACTION_MOVE:
                    // Check if is long enough.
                    float diffX = curX - touchDownX;

                    // Moves under 100 px neither show the preview nor change seekOffsetMs.
                    if (Math.abs(diffX) < 100) {
                        break;
                    }

                    // The first qualifying move adds the preview and stops the hide timer, so the
                    // controls stay while dragging.
                    if (seekLayout.getParent() == null) {
                        sandboxLayout.addView(seekLayout);
                        cancelHideTask();
                    }

                    int diffS = deltaToSeconds(diffX);

                    int diffXPixels = secondsToPixels(diffS);

                    // The preview sits at the seek bar's current percent plus the swipe offset,
                    // using 100 dp as its width for clamping.
                    int leftMargin = computeLeftMargin(seekBar.getProgress(), DisplayUtils.dpToPx(100), diffXPixels, viewWidth);

                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) seekLayout.getLayoutParams();
                    layoutParams.leftMargin = leftMargin;

                    seekLayout.setSeekInfo(String.valueOf(getLabel(diffS * 1000)), TimeFormatter.formatDuration(diffS * 1000));
                    seekLayout.requestLayout();

                    // The target is absolute: with currentPosition 60000 and diffS 20 it is 80000
                    // ms.
                    this.seekOffsetMs = CpgoBaseGui.this.currentPosition + (diffS * 1000);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Release seeks only when the stored target exceeds 1000 ms in magnitude.
                    // Otherwise, including a plain tap where it is still 0, the gesture counts as
                    // a click and toggles the controls.
                    if (Math.abs(seekOffsetMs) > 1000) { // Check whether this is a real seek and not just a tap

                        scheduleHideTask();
                        guiEventListener.onSeek(seekOffsetMs);
                        sandboxLayout.removeView(seekLayout);
                        // Resetting the target means a following tap is not mistaken for a seek.
                        seekOffsetMs = 0;
                    } else {

                        getSandboxClickListener().onClick(null);
                    }
                    break;
            }


            return true;
        }

        int percentToOffset(int percent, int viewWidth) {
            // For example, viewWidth 1080 at 50 % gives 540 px, which DisplayUtils.calculateOffset
            // then adjusts using half the preview width and the full view width.
            int offset = (int) (CpgoBaseGui.this.viewWidth * percent / 100.0f);
            return DisplayUtils.calculateOffset(offset, viewWidth / 2, CpgoBaseGui.this.viewWidth);
        }

        private int computeLeftMargin(int seekPercent, int seekWidth, int diffXPixels, int viewWidth) {
            int leftMargin = percentToOffset(seekPercent, seekWidth);

            leftMargin += diffXPixels;

            // The margin is clamped to [0, viewWidth - preview width]; with width 1080 and preview
            // 300, 900 becomes 780 and -40 becomes 0.
            if (leftMargin <= 0) {
                leftMargin = 0;
            } else {
                int maxOffset = viewWidth - seekWidth;
                if (leftMargin >= maxOffset) {
                    leftMargin = maxOffset;
                }
            }
            return leftMargin;
        }
    };

    View.OnClickListener adClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Clicks on ad controls go to the current ad's own click listener when it has one;
            // otherwise nothing happens.
            InteractiveAd ad = guiEventListener.getCurrentAd();
            if (ad != null && ad.getClickListener() != null) {
                ad.getClickListener().onClick(view);
                return;
            }
        }
    };



    protected void applyTheme() {

        // With no theme the views keep their layout styling. Each styled view below is
        // null-checked because a layout may not contain it.
        if (theme == null) {
            return;
        }

        playPauseButton.setImageDrawable(ContextCompat.getDrawable(getContext(), theme.pauseIcon));

        if (topLayout != null) {
            topLayout.setBackgroundColor(ContextCompat.getColor(getContext(), theme.backgroundColor));
        }

        if (closeButton != null) {
            closeButton.setImageDrawable(ContextCompat.getDrawable(getContext(), theme.closeIcon));

        }

        if (bottomLayout != null) {
            bottomLayout.setBackgroundColor(ContextCompat.getColor(getContext(), theme.barColor));
        }

        if (titleText != null) {
            titleText.setTextColor(ContextCompat.getColor(getContext(), theme.textColor));
        }

        if  (lengthText != null) {
            lengthText.setTextColor(ContextCompat.getColor(getContext(), theme.textColor));
        }

        if (progressText != null) {
            progressText.setTextColor(ContextCompat.getColor(getContext(), theme.textColor));
        }

        if (separatorText != null) {
            separatorText.setTextColor(ContextCompat.getColor(getContext(), theme.textColor));
        }

    }

    /**
     * Method that forwards event to the sandbox.
     *
     * @param event
     */
    public void dispatchSandboxTouch(MotionEvent event) {
        // Lets a host pass in touch events it captured, so they run through sandboxTouchListener
        // as if made on the sandbox.
        getSandBox().dispatchTouchEvent(event);
    }


    @Override
    public void setGuiEventListener(GuiEventListener guiEventListener) {
        this.guiEventListener = guiEventListener;
    }

    @Override
    public void setPlaybackRange(final long position, final long duration) {
        // Stored synchronously, so swipe seeks use the latest position; only the volume icon
        // refresh is posted.
        this.currentPosition = position;
        this.totalDuration = duration;



        this.handler.post(new Runnable() {

            @Override
            public void run() {
                if (theme != null && theme.volumeIcons != null) {
                    // VolumeUtils picks from theme.volumeIcons for volumeButton; nothing changes
                    // when no icons are themed.
                    VolumeUtils.setVolumeIcon(theme.volumeIcons, volumeButton, getContext());
                }
            }
        });
    }

    protected void hideSystemUi() {
        if (!isFullscreenAllowed()) {
            return;
        }
        ((Activity) getContext()).getWindow().getDecorView()
                .setSystemUiVisibility(SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                        | SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                        | SYSTEM_UI_FLAG_IMMERSIVE);

    }

    @Override
    public void setAdPositions(List<Integer> positions) {
        this.guiState.adPositions = positions;
    }

    @Override
    public void setVideoInfo(final MediaInfo mediaInfo) {

        this.guiState.videoInfo = mediaInfo;
        // updateCallback must already be set. The title is changed only on the UI thread and is
        // left as it is for null info.
        this.updateCallback.setMediaInfo(mediaInfo);



        if (titleText == null) {
            return;
        }

        this.handler.post(new Runnable() {
            @Override
            public void run() {
                if (mediaInfo != null) {
                    titleText.setText(mediaInfo.getName());
                }
            }
        });

    }

    public void addMenuItem(SettingItem item) {
        // Appends at the end, subject to the same duplicate check.
        insertMenuItem(guiState.settingItems.size(), item);
    }

    public void insertMenuItem(int position, SettingItem item) {
        // Items already present by equals are skipped; a position past the list size throws
        // IndexOutOfBoundsException.
        if (!guiState.settingItems.contains(item)) {
            guiState.settingItems.add(position, item);
        }
    }

    public void removeMenuItem(SettingItem item) {
        if (guiState.settingItems.contains(item)) {
            guiState.settingItems.remove(item);
        }
    }

    public void filterAspectItems() {
        // Builds a new list rather than removing in place, keeping every item whose title does not
        // match the player_aspect string case-insensitively.
        ArrayList<SettingItem> nonaspects = new ArrayList<SettingItem>();
        for (SettingItem item : guiState.settingItems) {
            if (!item.getTitle().equalsIgnoreCase(getResources().getString(R.string.player_aspect))) {
                nonaspects.add(item);
            }
        }
        guiState.settingItems = nonaspects;
    }

    protected void cancelHideTask() {
        handler.removeCallbacks(hideControlsTask);
    }

    protected void scheduleHideTask() {
        // Removing first makes repeated calls restart the countdown instead of queuing several
        // hides.
        handler.removeCallbacks(hideControlsTask);
        handler.postDelayed(hideControlsTask, hideDelayMs);
    }




    @Override
    public void setBufferRange(final long position, final long duration) {
        // guiState.position is the reference total for the seek-bar percentages and the swipe
        // scale.
        guiState.position = position;
        guiState.duration = duration;
        guiState.position = position;

        if (lengthText == null) {
            return;
        }

        this.handler.post(new Runnable() {

            @Override
            public void run() {

                if (separatorText != null) {
                    separatorText.setVisibility(VISIBLE);
                }

                // A real duration is shown as a time of day; DEFAULT_OFFSET instead shows the
                // position formatted as a duration.
                if (duration != PlayerController.DEFAULT_OFFSET) {
                    lengthText.setText(TimeFormatter.formatTimeOfDay(duration));
                } else {
                    lengthText.setText(TimeFormatter.formatDuration(position));
                }
            }
        });
    }

    @Override
    public void setBufferedProgress(final long position) {
        Handler uiHandler = new Handler(Looper.getMainLooper());

        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // The buffered percent is taken against guiState.position, the same reference used
                // for the primary progress.
                seekBar.setSecondaryProgress(ProgressCalculator.calculatePercent(position, guiState.position));
            }
        });

    }

    @Override
    public boolean isPlaying() {
        // The result comes from control visibility: it is true only when contentView exists and is
        // VISIBLE.
        return contentView != null && contentView.getVisibility() == VISIBLE;
    }

    @Override
    public void setQualities(List<Resolution> langs, Resolution selectedLang) {
        // The state is stored at once; menus are rebuilt on the UI thread.
        guiState.selectedQuality = selectedLang;
        guiState.qualities = langs;
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                refreshMenus();
            }
        });
    }

    @Override
    public void setAudioLangs(List<Resolution> availableLangs, Resolution currentLang) {
        guiState.availableLangs = availableLangs;
        guiState.currentLang = currentLang;
        // The language menu item is added only when there are two or more languages, labelled with
        // the current selection.
        if (availableLangs != null && availableLangs.size() > 1) {
            addMenuItem(createAudioLangItem(getSelectedLangStr(), getAvailableAudioLangsStr()));
        }
    }


    @Override
    public void pause() {

        // Pausing lets the hide timer run, and resume cancels it. The icon and material info are
        // updated on the UI thread.
        guiState.playing = false;
        scheduleHideTask();

        this.handler.post(new Runnable() {
            @Override
            public void run() {
                updateCallback.showMaterialInfo();
                if (playPauseButton != null) {
                    playPauseButton.setImageDrawable(ContextCompat.getDrawable(getContext(), theme.playIcon));
                }
            }
        });
    }

    @Override
    public void resume() {
        guiState.playing = true;
        cancelHideTask();
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                updateCallback.hideMaterialInfo();
                if (playPauseButton != null) {
                    playPauseButton.setImageDrawable(ContextCompat.getDrawable(getContext(), theme.pauseIcon));
                }
            }
        });
    }

    @Override
    public void showSwirly(Ad info) {
        // Without a callback, the ad request is silently dropped.
        if (this.updateCallback != null) {
            this.updateCallback.showAd(info);
        }
    }

    @Override
    public void showLoading() {
        this.updateCallback.showLoading();
    }

    @Override
    public void hideLoading() {
        updateCallback.hideLoading();
    }

    public void setConfig(ControlsConfig config) {
        this.guiState.controlsConfig = config;
        // The close button is bound only when there is a config. Its listener looks up "close"
        // from guiState.controlsConfig at click time, so a later config is used.
        if (config != null) {
            bindCloseButton();
        }
    }

    public RelativeLayout getSandBox() {
        return sandboxLayout;
    }

    public abstract void setControlsShown(boolean shown);
    private void bindCloseButton() {
        if (closeButton == null) {
            return;
        }
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                guiState.controlsConfig.getListener("close").onClick(null);
            }
        });
    }

    public View.OnClickListener getSandboxClickListener() {
        // Each call returns a new listener that toggles the controls, as a tap on the sandbox
        // does.
        return new OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleControls();
            }
        };
    }

    private void setupSandboxTouch() {
        sandboxLayout.setOnTouchListener(sandboxTouchListener);
    }

    public abstract boolean isSeekable();

    public abstract boolean isControlsEnabled();


    public void stopHideTimer() {
        // Same effect as cancelHideTask, exposed publicly.
        handler.removeCallbacks(hideControlsTask);
    }

    /**
     * Show midroll markers
     *
     * @param position [0 - 100]
     */
    public void setMidrollMarkers(final List<Integer> position) {
        // A null list leaves the existing markers untouched.
        if (position == null) {

            return;
        }

        this.handler.post(new Runnable() {
            @Override
            public void run() {

                // Old markers are cleared, so repeated calls replace them rather than stacking
                // them.
                if (midrollLayout.getChildCount() > 0) {
                    midrollLayout.removeAllViews();
                }

                for (Integer each : position) {
                    int relativePosition = each;

                    // Position the marker as a percentage of the screen width
                    int leftMargin = (ScreenUtils.getScreenWidth() * relativePosition / 100) ;

                    // Bounds for marker image
                    int size = DisplayUtils.dpToPx(9);
                    int topMargin = 0;

                    ImageView midroll = new ImageView(getContext());
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(size, size);
                    layoutParams.setMargins(leftMargin, topMargin, 0, 0);
                    midroll.setLayoutParams(layoutParams);
                    midroll.setImageDrawable(getResources().getDrawable(R.drawable.player_midroll_indicator));
                    midrollLayout.addView(midroll);
                }

            }
        });
    }

    public abstract boolean isFullscreenAllowed();

    public List<Resolution> getAvailableLangs() {
        return guiState.availableLangs;
    }

    void setSelectedLang(Resolution lang) {
        guiState.currentLang = lang;
    }

    public String getSelectedLangStr() {
        // Returns the current language's label, or an empty string when none is selected.
        if (guiState.currentLang != null) {
            return guiState.currentLang.getLabel();
        }

        return "";
    }

    public List<String> getAvailableAudioLangsStr() {
        // Labels follow the order of availableLangs; the list is empty when no languages are set.
        List<String> result = new ArrayList<>();

        if (guiState.availableLangs != null) {
            for (Resolution res : guiState.availableLangs) {
                result.add(res.getLabel());
            }
        }

        return result;
    }

    abstract String getLabel(int resolutionIndex);

    // Colour and drawable resource ids used to style the controls
    class Theme {
        int backgroundColor;
        int barColor;
        int closeIcon;
        int pauseIcon;
        int playIcon;
        int replayIcon;
        int textColor;
        int accentColor;
        /**
         * Passed to VolumeUtils on each setPlaybackRange to refresh the volume button.
         */
        int[] volumeIcons;
    }

}
