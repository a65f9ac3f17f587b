/*
 * Receives lifecycle callbacks for a video SurfaceView (creation, attachment, size changes,
 * detachment) and the PlaybackController to pair with it.
 */
package pl.prinodex.flexigui;

import android.view.SurfaceView;

public interface SurfaceListener {

    void onSurfaceCreated();

    void onSurfaceAttached(SurfaceView surfaceView);

    void setPlaybackController(PlaybackController playerController);

    void onSurfaceChanged(int width, int height);

    void onSurfaceDetached(SurfaceView surfaceView);
}
