package pl.prinodex.cpgo.flexiplayer;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Device stand-in for the player's video surface: Robolectric's SurfaceView has a holder with no
 * frame and never creates its surface. This one has a 1280x720 frame, and {@link #create} does
 * what the display does once the view is on screen (surfaceCreated to the holder's callbacks).
 */
@Implements(SurfaceView.class)
public class ShadowVideoSurface extends ShadowSurfaceView {

    /**
     * One holder per shadow, so getHolder and getFakeSurfaceHolder return the same object, and
     * callbacks added through either one are the ones create() fires.
     */
    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        private final Surface surface = new Surface(new SurfaceTexture(0));

        @Override
        public Surface getSurface() {
            return surface;
        }

        @Override
        public Rect getSurfaceFrame() {
            // A new Rect on each call, so a caller that changes the returned frame cannot change
            // the size later callers see.
            return new Rect(0, 0, 1280, 720);
        }
    };

    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Override
    public FakeSurfaceHolder getFakeSurfaceHolder() {
        return holder;
    }

    /**
     * Sends only surfaceCreated, never surfaceChanged or surfaceDestroyed; call it after the
     * player has added its callback, or no one is notified.
     */
    public void create() {
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }
}
