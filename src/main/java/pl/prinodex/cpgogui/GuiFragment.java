/*
 * Hosts a video surface with a player GUI overlay that can be swapped, and sizes the surface to
 * the current aspect ratio. The player drives it through the PlayerController and PlayerListener
 * calls. onPlayerReady supplies the ControlsConfig that onCreateView needs, setSurfaceListener
 * registers who gets surface events and the active GUI, and show and hide bracket loading and
 * completion. The GUI reports back through guiCallback, which runs the loading/ad view, the
 * material info and next-material tiles, and aspect-ratio changes. Many entry points post to the
 * main looper because view changes must run on the UI thread.
 */
package pl.prinodex.cpgogui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import pl.prinodex.ads.MediaInfo;
import pl.prinodex.ads.breaks.Ad;
import pl.prinodex.config.PlayerControls;
import pl.prinodex.cpgogui.dialogs.LoadingWheel;
import pl.prinodex.cpgogui.guis.CpgoAdvertGui;
import pl.prinodex.cpgogui.guis.CpgoBaseGui;
import pl.prinodex.cpgogui.guis.CpgoLiveChildGui;
import pl.prinodex.cpgogui.guis.CpgoLiveFullMobileGui;
import pl.prinodex.cpgogui.guis.CpgoLiveFullTabletGui;
import pl.prinodex.cpgogui.guis.CpgoLiveMiniGui;
import pl.prinodex.cpgogui.guis.CpgoVodChildGui;
import pl.prinodex.cpgogui.guis.CpgoVodMobileGui;
import pl.prinodex.cpgogui.guis.CpgoVodTabletGui;
import pl.prinodex.cpgogui.guis.GuiCallback;
import pl.prinodex.cpgogui.guis.GuiState;
import pl.prinodex.flexigui.PlayerController;
import pl.prinodex.flexigui.SurfaceListener;
import pl.prinodex.flexigui.utils.AspectRatio;
import pl.prinodex.flexigui.utils.ControlsConfig;
import pl.prinodex.flexigui.utils.DisplayUtils;
import pl.prinodex.flexigui.utils.ScreenUtils;
import pl.prinodex.flexigui.views.SwirlyView;

public class GuiFragment extends Fragment implements PlayerControls.PlayerListener, PlayerController {

    private SurfaceView surfaceView;
    private FrameLayout guiHolder;
    private RelativeLayout modulesLayout;
    private SwirlyView loadingView;

    private SurfaceListener surfaceListener;
    private CpgoBaseGui gui;
    /**
     * Set true by show() and cleared only in restoreSurface after an ad finishes. While true,
     * hideLoading leaves the loading view up.
     */
    private boolean loading;

    /**
     * Size given through setSize. computeViewSize uses it only when the current GUI does not allow
     * fullscreen.
     */
    int width;
    int height;

    ControlsConfig config;

    /**
     * When non-null, hide() notifies completionListener; when null, hide() shows the replay icon
     * and material info instead.
     */
    private String imageUrl;
    private int imageVersion;

    private ReadyListener completionListener;
    PlayerControls.TextChangeListener eventListener;
    NextMaterialData nextMaterialData;

    private AspectRatio aspectRatio;
    private GuiType guiType;

    /**
     * A down press toggles the GUI controls and is consumed. All other events, or any event while
     * no GUI exists, fall through unhandled.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN && gui != null) {
                gui.toggleControls();
                return true;
            }
            return false;
        }
    };

    /**
     * The type and image URL go into the fragment arguments, so they are read back from
     * getArguments() in onCreateView and setControlsVisibility.
     */
    public static GuiFragment newInstance(GuiType type, String imageUrl) {
        GuiFragment fragment = new GuiFragment();
        Bundle args = new Bundle();
        args.putSerializable("gui", type);
        args.putString("imageUrl", imageUrl);

        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gui, container, false);

        try {
            // Without a config from onPlayerReady(ControlsConfig), the bare layout is returned
            // with no views bound and no GUI created.
            if (config == null) {
                return view;
            }

            bindViews(view);

            surfaceView.getHolder().addCallback(surfaceCallback);

            GuiType type = (GuiType) getArguments().getSerializable("gui");
            // A fullscreen config overrides the requested type with the ads GUI.
            if (config.getShowFullScreen()) {
                type = GuiType.ADS;
            }
            guiType = type;
            gui = createGui(type, config.getAspectRatio());
            aspectRatio = config.getAspectRatio();

            gui.setImageUrl(getArguments().getString("imageUrl"));

            gui.setViewSize(width, height);
            gui.setUpdateCallback(guiCallback);
            gui.setConfig(config);

            guiHolder.addView(gui);

            if (surfaceListener != null) {
                surfaceListener.setPlaybackController(gui);
            }

            surfaceView.setOnTouchListener(touchListener);

            // The surface listener gets the computed size before the surface is laid out, so both
            // agree on the same dimensions. Any exception in this block is printed and the
            // inflated view is still returned.
            int[] viewSize = computeViewSize();
            surfaceListener.onSurfaceChanged(viewSize[0], viewSize[1]);
            layoutSurface(viewSize[0], viewSize[1]);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (gui != null) {
            try {
                // Seekable GUIs clear attached modules such as the info and next-material views.
                // showMaterialInfo re-adds them later, since it checks for a missing parent.
                if (gui.isSeekable()) {
                    modulesLayout.removeAllViews();
                }

                int[] viewSize = computeViewSize();
                int width = viewSize[0];
                int height = viewSize[1];

                if (surfaceListener != null) {
                    surfaceListener.onSurfaceChanged(width, height);
                }
                layoutSurface(width, height);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;

        if (gui != null) {
            gui.setViewSize(width, height);
        }

        // The new size matters only for GUIs that do not allow fullscreen, since computeViewSize
        // otherwise takes the screen size.
        int[] viewSize = computeViewSize();
        layoutSurface(viewSize[0], viewSize[1]);
    }

    public void setNextMaterial(NextMaterialData data) {
        nextMaterialData = data;
    }

    private void bindViews(View view) {
        surfaceView = (SurfaceView) view.findViewById(R.id.gui_surface);
        guiHolder = (FrameLayout) view.findViewById(R.id.gui_holder);
        modulesLayout = (RelativeLayout) view.findViewById(R.id.gui_modules);
        loadingView = (SwirlyView) view.findViewById(R.id.gui_swirly);
        // The loading view shows a LoadingWheel until showAd replaces its content with an ad.
        loadingView.setContent(new LoadingWheel(getContext()));
    }

    @Override
    public void setSurfaceListener(SurfaceListener listener) {
        surfaceListener = listener;
    }

    /**
     * Runs on the main looper. The GUI type comes from the arguments, or is ADS while an ad plays;
     * switchGui keeps the current GUI if the type is unchanged.
     */
    @Override
    public void setControlsVisibility(final boolean isVisible, final boolean isAd) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GuiType type = (GuiType) getArguments().getSerializable("gui");
                if (isAd == true) {
                    type = GuiType.ADS;
                }

                switchGui(type);
            }
        });
    }

    /**
     * Forwards surface creation and destruction to the surface listener. Size changes are ignored
     * here because sizing is driven by computeViewSize and layoutSurface.
     */
    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            if (surfaceListener != null) {
                surfaceListener.onSurfaceAttached(surfaceView);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (surfaceListener != null) {
                surfaceListener.onSurfaceDetached(surfaceView);
            }
        }
    };

    /**
     * Marks loading and hides both the GUI and the surface. They stay hidden until restoreSurface
     * runs after an ad finishes.
     */
    @Override
    public void show() {
        if (gui != null && getActivity() != null) {
            loading = true;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    gui.setVisibility(View.GONE);
                    surfaceView.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public void onPlayerReady(ControlsConfig configuration) {
        config = configuration;
    }

    /**
     * Must be called after onCreateView built the GUI when imageUrl is null, and after
     * setCompletionListener otherwise.
     */
    @Override
    public void hide() {
        if (imageUrl == null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    gui.showReplayIcon();
                    guiCallback.showMaterialInfo();
                }
            });
        } else {
            completionListener.onReady();
        }
    }

    @Override
    public void setExternalEventListener(PlayerControls.TextChangeListener listener) {
        eventListener = listener;
    }

    /**
     * Posted to the main thread so callers on other threads can add module views safely.
     */
    @Override
    public void attachView(View view) {
        final View v = view;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                modulesLayout.addView(v);
            }
        });
    }

    @Override
    public void detachView(View view) {
        final View v = view;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                modulesLayout.removeView(v);
            }
        });
    }

    @Override
    public void onSettingSelected(PlayerControls.SettingItem item) {
        gui.addMenuItem(item);
    }

    /**
     * The text listener from setExternalEventListener is passed on here, so it must be set before
     * this callback.
     */
    @Override
    public void onPlayerReady(PlayerControls controls) {
        controls.setTextListener(eventListener);
    }

    @Override
    public void onSettingChanged(PlayerControls.SettingItem item) {
        gui.removeMenuItem(item);
    }

    /**
     * Builds a new config on each call, always for VOD in full screen mode.
     */
    @Override
    public PlayerControls.PlayerConfig getConfig() {
        PlayerControls.PlayerConfig config = new PlayerControls.PlayerConfig();
        config.streamType = PlayerControls.StreamType.VOD;
        config.screenMode = PlayerControls.ScreenMode.FULL;
        return config;
    }

    /**
     * Picks a base size and then fits it to the aspect ratio; it needs a non-null gui.
     * Fullscreen-capable GUIs use the real screen width, with the screen height in landscape or
     * width*9/16 in portrait (1080 gives 607). Other GUIs use width and height from setSize. With
     * no activity attached, {1, 1} is returned.
     */
    private int[] computeViewSize() {
        if (getActivity() != null) {
            int defaultWidth;
            if (gui.isFullscreenAllowed()) {
                defaultWidth = ScreenUtils.getRealScreenSize(getActivity())[0];
            } else {
                defaultWidth = width;
            }

            int defaultHeight;
            if (gui.isFullscreenAllowed()) {
                if (ScreenUtils.isLandscape(getContext()))
                    defaultHeight = ScreenUtils.getScreenHeight();
                else {
                    defaultHeight = defaultWidth * 9 / 16;
                }
            } else {
                defaultHeight = height;
            }

            int realWidth;
            int realHeight;
            if (aspectRatio != null) {
                switch (aspectRatio) {
                    // Fit to width, then shrink to the screen height if needed. For example, width
                    // 1080 with a ratio reporting 16 and 9 gives a height of 1080*9/16 = 607.
                    case A18X9:
                    case A16X9:
                        realWidth = defaultWidth;
                        realHeight = aspectRatio.getHeight() * defaultWidth / aspectRatio.getWidth();
                        if (realHeight > ScreenUtils.getScreenHeight()) {
                            realHeight = ScreenUtils.getScreenHeight();
                            realWidth = aspectRatio.getWidth() * realHeight / aspectRatio.getHeight();
                        }
                        break;
                    case A4X3:
                        // For a landscape-shaped base box, a portrait fullscreen GUI fits to
                        // width. Otherwise the ratio fits to the base height, so the surface is
                        // narrower than the box.
                        if (defaultWidth > defaultHeight) {
                            if (!(ScreenUtils.isLandscape(getContext())) && gui.isFullscreenAllowed()){
                                realWidth = defaultWidth;
                                realHeight = aspectRatio.getHeight() * defaultWidth / aspectRatio.getWidth();
                            } else {
                                realHeight = defaultHeight;
                                realWidth = aspectRatio.getWidth() * realHeight / aspectRatio.getHeight();
                            }
                        } else {
                            realWidth = defaultWidth;
                            realHeight = aspectRatio.getHeight() * defaultWidth / aspectRatio.getWidth();
                        }
                        break;
                    default:
                        realWidth = defaultWidth;
                        realHeight = defaultHeight;
                        break;
                }
            } else {
                realWidth = defaultWidth;
                realHeight = defaultHeight;
            }

            return new int[]{realWidth, realHeight};
        }
        return new int[]{1, 1};
    }

    private int[] computeDefaultSize() {
        int defaultWidth = ScreenUtils.getRealScreenSize(getActivity())[0];
        int defaultHeight;
        if (ScreenUtils.isLandscape(getContext()))
            defaultHeight = ScreenUtils.getScreenHeight();
        else {
            defaultHeight = defaultWidth * 9 / 16;
        }
        return new int[]{defaultWidth, defaultHeight};
    }

    /**
     * The surface is centred in its RelativeLayout parent, so any space left by the aspect fit
     * becomes equal bars on both sides.
     */
    private void layoutSurface(int width, int height) {
        if (surfaceView != null) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);

            layoutParams.leftMargin = 0;
            layoutParams.topMargin = 0;
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

            try {
                surfaceView.setLayoutParams(layoutParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void forwardTouch(MotionEvent event) {
        if (gui != null) {
            gui.dispatchSandboxTouch(event);
        }
    }

    /**
     * Carries the GUI state across the switch and stops the old GUI's hide timer. If the type is
     * the same, the state is reapplied to the same GUI. Otherwise a new GUI is built with the old
     * aspect ratio, swapped into guiHolder and registered with the surface listener. Then
     * onAspectRatioChanged lays out the surface again and reports the ratio.
     */
    public void switchGui(GuiType guiType) {
        if (getContext() != null) {
            GuiState guiState = null;
            AspectRatio aspectRatio = null;
            if (gui != null) {
                guiState = gui.getGuiState();
                gui.stopHideTimer();
                aspectRatio = guiState.aspectRatio;
            }
            if (guiType == this.guiType) {
                if (guiState != null) {
                    gui.setGuiState(guiState);
                }
            }else {
                gui = null;
                this.guiType = guiType;
                gui = createGui(guiType, aspectRatio);

                gui.setViewSize(width, height);
                gui.setUpdateCallback(guiCallback);

                if (guiState != null) {
                    gui.setGuiState(guiState);
                }
                guiHolder.removeAllViews();
                surfaceListener.setPlaybackController(gui);
                guiHolder.addView(gui);
                if (guiState != null) {
                    guiCallback.onAspectRatioChanged(guiState.aspectRatio);
                }
            }
        }
    }

    /**
     * Maps each of the eight GuiType values to its GUI class, all built with the same context and
     * aspect ratio.
     */
    CpgoBaseGui createGui(GuiType type, AspectRatio aspectRatio) {
        switch (type) {
            case LIVE_MINI:
                return new CpgoLiveMiniGui(getContext(), aspectRatio);
            case LIVE_FULL_MOBILE:
                return new CpgoLiveFullMobileGui(getContext(), aspectRatio);
            case LIVE_FULL_TABLET:
                return new CpgoLiveFullTabletGui(getContext(), aspectRatio);
            case VOD_MOBILE:
                return new CpgoVodMobileGui(getContext(), aspectRatio);
            case VOD_TABLET:
                return new CpgoVodTabletGui(getContext(), aspectRatio);
            case CHILD_VOD:
                return new CpgoVodChildGui(getContext(), aspectRatio);
            case CHILD_LIVE:
                return new CpgoLiveChildGui(getContext(), aspectRatio);
            case ADS:
                return new CpgoAdvertGui(getContext(), aspectRatio);

            default:
                return null;
        }
    }

    /**
     * The version is only stored and returned; imageUrl also decides which branch hide() takes.
     */
    public void setImage(String imageUrl, int version) {
        this.imageUrl = imageUrl;
        imageVersion = version;
    }

    public int getImageVersion() {
        return imageVersion;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setCompletionListener(ReadyListener listener) {
        completionListener = listener;
    }

    @Override
    public void release() {
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    /**
     * Receives GUI events and owns the overlay views that come and go. infoView and nextView are
     * rebuilt in setMediaInfo, and shown records whether the controls are visible.
     */
    GuiCallback guiCallback = new GuiCallback() {
        MaterialInfoView infoView;
        NextMaterial nextView;
        boolean shown;

        @Override
        public void onControlsVisibilityChanged(boolean isVisible) {
            // Skips the update once the activity is gone or finishing, since the resources and
            // layout may no longer be usable.
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) modulesLayout.getLayoutParams();

            int lighBarMargin = getContext().getResources().getDimensionPixelSize(R.dimen.bottom_bar_margin);
            int topBarHeight = getContext().getResources().getDimensionPixelSize(R.dimen.top_bar_height);
            // While the controls are visible, the modules layout is inset by the top bar height
            // and the bottom bar margin, so overlays do not sit under the bars.
            int topMargin = (isVisible) ? topBarHeight : 0;
            int bottomMargin = (isVisible) ? lighBarMargin : 0;

            layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            layoutParams.topMargin = topMargin;
            layoutParams.bottomMargin = bottomMargin;

            modulesLayout.setLayoutParams(layoutParams);
            shown = isVisible;

            if (!shown) {
                hideNextMaterial();
            }

            gui.setControlsShown(isVisible);
        }

        @Override
        public void showLoading() {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    loadingView.setVisibility(View.VISIBLE);
                }
            });

        }

        @Override
        public void hideLoading() {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Leaves the view up while show() has marked loading, so the ad path stays in
                    // charge of hiding it.
                    if (!loading) {
                        loadingView.setVisibility(View.GONE);
                    }
                }
            });
        }

        @Override
        public void showAd(final Ad ad) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    loadingView.setAd(ad);

                    // The ad is shown in a 100dp square.
                    loadingView.getLayoutParams().width = DisplayUtils.dpToPx(100);
                    loadingView.getLayoutParams().height = DisplayUtils.dpToPx(100);

                    loadingView.startAd(new SwirlyView.AdListener() {
                        @Override
                        public void onAdStarted() {
                            if (loadingView != null) {
                                loadingView.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onAdFinished() {
                            if (loadingView != null) {
                                loadingView.setVisibility(View.GONE);
                            }
                            // Only after the ad finishes are the surface and GUI made visible
                            // again and the listener told the surface is ready.
                            restoreSurface();
                        }
                    });
                }
            });
        }

        private void restoreSurface() {
            loading = false;
            surfaceView.setVisibility(View.VISIBLE);
            gui.setVisibility(View.VISIBLE);

            if (surfaceListener != null) {
                surfaceListener.onSurfaceCreated();
            }
        }

        @Override
        public void onAspectRatioChanged(AspectRatio aspectRatio) {
            // The ratio is stored both in the fragment and in the GUI state, so computeViewSize
            // and a later switchGui both see it. eventListener must already be set, because the
            // label is reported under ASPECT_KEY.
            GuiFragment.this.aspectRatio = aspectRatio;
            gui.getGuiState().aspectRatio = aspectRatio;
            layoutSurface(computeViewSize()[0], computeViewSize()[1]);
            eventListener.onTextChanged(ConfigKeys.ASPECT_KEY, aspectRatio.getLabel());
        }

        @Override
        public void hideMaterialInfo() {
            if (gui.isSeekable()) {
                if (infoView != null) {
                    modulesLayout.removeView(infoView);
                }

                if (nextView != null) {
                    modulesLayout.removeView(nextView);
                }
            }
        }

        @Override
        public void showMaterialInfo() {
            // Does nothing unless the GUI is seekable and setMediaInfo has created infoView.
            if (gui.isSeekable()) {
                if (infoView != null) {
                    // The parent check avoids adding the same view twice, which Android rejects.
                    if (infoView.getParent() == null) {
                        modulesLayout.addView(infoView);

                        if (nextView != null) {
                            // With a next tile on the right, the description gets 95% of the
                            // screen width minus 140dp. For example, a 1080px screen with 140dp at
                            // 420px gives (1080-420)*0.95 = 627.
                            int w = (int) ((ScreenUtils.getScreenWidth() - DisplayUtils.dpToPx(140)) * 0.95);
                            infoView.getDescriptionTextView().getLayoutParams().width = w;
                            nextView.bringToFront();
                        }
                    }
                    showNextMaterial();
                }
            }
        }

        @Override
        public void setMediaInfo(MediaInfo mediaInfo) {
            // New views replace the old ones on each call. The next-material tile exists only if
            // setNextMaterial was called first.
            if (getContext() == null) return;

            infoView = new MaterialInfoView(getContext());
            infoView.setTitle(mediaInfo.getName());
            infoView.setDescription(mediaInfo.getUrl());

            if (nextMaterialData != null) {
                nextView = new NextMaterial(getContext(), nextMaterialData);
            }
        }

        void showNextMaterial() {
            if (nextView != null) {
                if (nextView.getParent() == null) {

                    // Fades the tile in over 500 ms as it is added, and keeps it above the info
                    // view.
                    Animation fadeIn = new AlphaAnimation(0, 1);
                    fadeIn.setDuration(500);

                    nextView.startAnimation(fadeIn);
                    modulesLayout.addView(nextView);
                    nextView.bringToFront();
                }
            }
        }

        void hideNextMaterial() {
            modulesLayout.removeView(nextView);
        }

        // While the content plays, the paused-state material info is taken down.
        @Override
        public void onPlayingChanged(boolean playing) {
            if (playing) {
                hideMaterialInfo();
            }
        }

        // The next-material tile shows only when the level is above 90 and the controls are
        // visible. A level of 91 shows it, while a level of 90 or any hidden-controls state
        // removes it.
        @Override
        public void onProgressChanged(int level) {
            if (level > 90 && shown) {
                showNextMaterial();
            } else {
                hideNextMaterial();
            }
        }

    };

    /**
     * Notified from hide() when an image URL has been set.
     */
    public interface ReadyListener {
        void onReady();
    }

    /**
     * ADS is chosen instead of the requested type when the config asks for fullscreen or an ad is
     * playing.
     */
    public enum GuiType {
        LIVE_MINI,
        LIVE_FULL_MOBILE,
        LIVE_FULL_TABLET,
        VOD_MOBILE,
        VOD_TABLET,
        CHILD_VOD,
        CHILD_LIVE,
        ADS,
    }

}
