/*
 * The plain-view counterpart of the player fragment. It inflates simple_player, creates a
 * SurfaceView inside the gui_surface container and a DefaultGui inside gui_holder, and acts as a
 * PlayerController. Surface creation and destruction are forwarded to the SurfaceListener, which
 * also receives the GUI when it is set. getFragment returns null, so callers get no fragment from
 * this controller.
 */
package pl.prinodex.flexigui.views;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import pl.prinodex.config.PlayerControls;
import pl.prinodex.flexigui.PlayerController;
import pl.prinodex.flexigui.R;
import pl.prinodex.flexigui.SurfaceListener;
import pl.prinodex.flexigui.utils.ControlsConfig;

public class SimplePlayer extends RelativeLayout implements PlayerController {

    private SurfaceView surfaceView;
    private DefaultGui gui;
    private RelativeLayout surfaceContainer;
    private FrameLayout guiHolder;

    private SurfaceListener surfaceListener;

    public SimplePlayer(final Context context)
    {
        super(context);
        init();
    }

    public SimplePlayer(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SimplePlayer(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void init()
    {
        View video = LayoutInflater.from(getContext()).inflate(R.layout.simple_player, this, false);
        setViews(video);
        if (surfaceListener != null)
            surfaceListener.setGui(gui);
        // surfaceCallback is a field initializer and is already set here. The SurfaceView itself
        // is created in setViews, so that call must come first.
        surfaceView.getHolder().addCallback(surfaceCallback);
        addView(video);
    }

    private void setViews(View video)
    {
        // gui_surface is cast to a RelativeLayout and serves only as a container; the SurfaceView
        // is created in code and added to it.
        surfaceContainer = (RelativeLayout)video.findViewById(R.id.gui_surface);
        guiHolder = (FrameLayout)video.findViewById(R.id.gui_holder);

        surfaceView = new SurfaceView(getContext());
        surfaceContainer.addView(surfaceView);

        gui = new DefaultGui(getContext());
        guiHolder.addView(gui);
    }

    @Override
    public void setSurfaceListener(SurfaceListener surfaceListener)
    {
        this.surfaceListener = surfaceListener;
        // the gui exists before any listener can be set, so hand it over here
        if (surfaceListener != null)
            surfaceListener.setGui(gui);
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
            // Callbacks that arrive before a listener is set are dropped, so a listener set after
            // the surface exists never sees its creation.
            if (surfaceListener != null)
            {
                surfaceListener.onSurfaceCreated(surfaceView);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {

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
    public void setControlsConfig(ControlsConfig controlsConfig)
    {

    }

    @Override
    public void setExternalEventListener(PlayerControls.TextChangeListener listener)
    {

    }

    @Override public void setPlayingState(boolean anim, boolean isPlaying)
    {

    }

    @Override public void hideControls()
    {

    }

    @Override public void toggleControls()
    {

    }

    @Override
    public Fragment getFragment()
    {
        // No fragment backs this controller, so null is returned.
        return null;
    }
}
