/*
 * Hosts the video surface, a DefaultGui and a layout for extra module views inside a support
 * Fragment, which acts as the player's PlayerController. setSurfaceListener has to be called
 * before onCreateView, because onCreateView hands the new GUI to the listener, and surface
 * creation and destruction are later forwarded to it. The size is set once from the display width
 * at a 16:9 ratio, then recomputed from the window on every configuration change, and each new
 * size is reported to the listener. Module views are added and removed through the main looper, so
 * they may be supplied from any thread once the view exists.
 */
package pl.prinodex.flexigui.views;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import pl.prinodex.config.PlayerControls;
import pl.prinodex.flexigui.PlayerController;
import pl.prinodex.flexigui.R;
import pl.prinodex.flexigui.SurfaceListener;
import pl.prinodex.flexigui.utils.ControlsConfig;
import pl.prinodex.flexigui.utils.ScreenUtils;

public class PlayerFragment extends Fragment implements PlayerControls.PlayerListener, PlayerController
{

    private SurfaceView surfaceView;
    private DefaultGui gui;
    private FrameLayout guiHolder;

    private SurfaceListener surfaceListener;

    private RelativeLayout modulesLayout;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState)
    {
        View video = inflater.inflate(R.layout.default_fragment, container, false);
        bindViews(video);
        // This requires surfaceListener to be set already; setSurfaceListener in this class only
        // stores the listener, so this is the only place the GUI is handed over.
        surfaceListener.setGui(gui);
        surfaceView.getHolder().addCallback(surfaceCallback);
        // The initial size uses the full display width and 9/16 of it: a display 1080 px wide
        // gives 1080 * 9 / 16 = 607 px tall, rounded down.
        setVideoSize(
                getResources().getDisplayMetrics().widthPixels,
                getResources().getDisplayMetrics().widthPixels * 9 / 16
        );
        return video;
    }

    private void bindViews(View video)
    {
        surfaceView = (SurfaceView)video.findViewById(R.id.gui_surface);
        guiHolder = (FrameLayout)video.findViewById(R.id.gui_holder);
        modulesLayout = (RelativeLayout)video.findViewById(R.id.gui_modules);

        // The GUI is built in code rather than taken from the layout, so each created view gets a
        // fresh DefaultGui inside gui_holder.
        gui = new DefaultGui(getActivity());
        guiHolder.addView(gui);
    }

    private void setVideoSize(int width, int height)
    {
        if (surfaceView != null)
        {
            // New RelativeLayout params with zero margins replace whatever size the surface had
            // before.
            RelativeLayout.LayoutParams nowParams = new RelativeLayout.LayoutParams(width, height);
            nowParams.leftMargin = 0;
            nowParams.topMargin = 0;

            try {
                surfaceView.setLayoutParams(nowParams);
            } catch (Exception ex)
            {
                // A failure is only logged, and the surface keeps its previous size.
                ex.printStackTrace();
            }
        }

    }

    @Override
    public void onSettingSelected(PlayerControls.SettingItem settingItem)
    {

    }

    @Override
    public void setSurfaceListener(SurfaceListener surfaceListener)
    {
        this.surfaceListener = surfaceListener;
    }



    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        applyLayout();
    }

    private void applyLayout()
    {
        int w = ScreenUtils.getWindowWidth(getActivity());
        // In landscape the full window height is used. Otherwise the height is replaced below by
        // dividing before multiplying, which truncates to whole 16ths: a width of 1080 px gives
        // 1080 / 16 = 67, then 67 * 9 = 603 px.
        int h = ScreenUtils.getWindowHeight(getActivity());

        // outside landscape the video keeps a 16:9 ratio
        if (!ScreenUtils.isLandscape(getActivity())) h = w/16*9;

        // The listener learns the new size before the surface is resized; as in onCreateView, it
        // must already be set.
        surfaceListener.onSurfaceSizeChanged(w, h);

        if (surfaceView != null)
        {
            RelativeLayout.LayoutParams nowParams = new RelativeLayout.LayoutParams(w, h);
            nowParams.leftMargin = 0;
            nowParams.topMargin = 0;

            try {
                surfaceView.setLayoutParams(nowParams);
            } catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

    }

    @Override
    public void attachView(final View view)
    {
        // The add is posted to the main looper so callers on other threads can attach views.
        // modulesLayout only exists after onCreateView, so the view must have been created by the
        // time the runnable runs.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable()
        {
            @Override
            public void run() {
                modulesLayout.addView(view);
            }
        });
    }

    @Override
    public void detachView(final View view)
    {
        // The removal is queued on the same looper, so it runs after any attach posted earlier for
        // the same view.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable()
        {
            @Override
            public void run() {
                modulesLayout.removeView(view);
            }
        });
    }

    @Override
    public void showControls()
    {

    }

    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback()
    {


        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder)
        {
            // The SurfaceView itself is handed over, not the holder, both on creation and on
            // destruction.
            if (surfaceListener != null)
            {
                surfaceListener.onSurfaceCreated(surfaceView);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2)
        {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder)
        {
            if (surfaceListener != null)
            {
                surfaceListener.onSurfaceDestroyed(surfaceView);
            }
        }
    };



    @Override
    public void onPlayerReady(PlayerControls playerControls)
    {

    }

    @Override
    public void setControlsConfig(ControlsConfig controlsConfig)
    {

    }

    @Override
    public void setPlayingState(boolean anim, boolean isPlaying)
    {

    }

    @Override
    public void hideControls()
    {

    }

    @Override
    public Fragment getFragment()
    {
        // Returns this instance as the fragment behind the controller.
        return this;
    }

    @Override
    public void setExternalEventListener(PlayerControls.TextChangeListener listener)
    {

    }

    @Override
    public void onSettingChanged(PlayerControls.SettingItem nextItem)
    {

    }

    @Override
    public void toggleControls()
    {

    }

    @Override
    public PlayerControls.PlayerConfig getConfig()
    {
        return null;
    }
}
