/*
 * Shows an advert either as a still bitmap or as a GIF animated by GifDecoder on a background
 * thread, with each frame posted to the main thread. The animation thread starts only when
 * animating is on (set by start), decoded data is present and no thread is running, so it is
 * launched by whichever of start and setBytes runs second. stop clears the flag and the thread
 * reference, which makes the loop exit. destroy also asks for cleanup, which recycles the last
 * frame on the main thread once the loop ends.
 */
package pl.prinodex.cpgo.Common.LoaderAdvert;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import pl.prinodex.cpgo.Common.advert.Advert;

public class GifImageView extends ImageView implements Runnable {

    private static final String TAG = "GifImageView";
    private static final boolean DEBUG = false;

    /**
     * Frame updates and cleanup are posted here because view changes must happen on the Android
     * main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private boolean animating = false;
    /**
     * Set by destroy; when run finishes, it posts cleanupTask instead of keeping the decoder and
     * last frame.
     */
    private boolean recycleRequested = false;
    /**
     * Stops setAdvertImage from replacing the image until stop clears it.
     */
    private boolean advertSet = false;

    private Thread animationThread;
    private GifDecoder gifDecoder;
    private Bitmap currentFrame;

    /**
     * Posted once per frame; skips a bitmap that has already been recycled.
     */
    private final Runnable frameUpdater = new Runnable() {
        public void run() {
            if (currentFrame != null && !currentFrame.isRecycled()) {
                setImageBitmap(currentFrame);
            }
        }
    };

    private final Runnable cleanupTask = new Runnable() {
        public void run() {
            if (currentFrame != null && !currentFrame.isRecycled()) {
                currentFrame.recycle();
            }
            currentFrame = null;
            gifDecoder = null;
            animationThread = null;
        }
    };

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBytes(byte[] bytes) {
        // New bytes are ignored while a decoder exists; setAdvertImage clears gifDecoder first so
        // it can load new data.
        if (gifDecoder != null) return;
        if (bytes != null) {
            gifDecoder = new GifDecoder();
            try {
                gifDecoder.read(bytes);
            } catch (OutOfMemoryError e) {
                gifDecoder = null;
                return;
            }
            // Returns here if start has not been called yet; start will launch the thread later.
            if (!shouldAnimate()) return;
            animationThread = new Thread(this);
            animationThread.start();
        }
    }

    public void start() {
        animating = true;
        if (!shouldAnimate()) return;
        animationThread = new Thread(this);
        animationThread.start();
    }

    public void stop() {
        animating = false;
        if (animationThread != null) {
            // The interrupt wakes a sleeping loop, and clearing the field makes the loop's
            // ownership check fail, so the old thread exits.
            animationThread.interrupt();
            animationThread = null;
        }
        advertSet = false;
    }

    public void destroy() {
        // Set before stop so the exiting thread still sees it and posts the cleanup.
        recycleRequested = true;
        stop();
        gifDecoder = null;
    }

    private boolean shouldAnimate() {
        return (animating && gifDecoder != null && animationThread == null);
    }

    @Override
    public void run() {
        try {
            final int nFrames = gifDecoder.getFrameCount();
            do {
                for (int i = 0; (i < nFrames) && animating
                        && animationThread == Thread.currentThread(); i++) {
                    gifDecoder.advance();
                    try {
                        currentFrame = gifDecoder.getNextFrame();
                        if (!animating) break;
                        mainHandler.post(frameUpdater);
                    } catch (Exception ignore) {}
                    if (!animating) break;
                    try {
                        // The wait is the decoder's delay for the frame, in milliseconds as
                        // Thread.sleep takes them.
                        Thread.sleep(gifDecoder.getNextDelay());
                    } catch (InterruptedException ignore) {}
                }
            } while (animating && animationThread == Thread.currentThread());
            // After a plain stop, the decoder and the last frame are kept so the animation can be
            // restarted.
            if (recycleRequested) {
                mainHandler.post(cleanupTask);
            }
        } catch (Exception ignore) {
            /* Fail silently. */
        }
    }

    public void setAdvertImage (Advert advert) {
        // The branch is chosen by a case-sensitive ".gif" suffix on src, so "a.GIF" is shown as a
        // still bitmap; once one branch sets advertSet, the other is skipped.
        if (!advert.src.endsWith(".gif") && advert.getBitmap() != null && !advertSet) {
            setImageBitmap(advert.getBitmap());
            setTag(advert);
            advertSet = true;
        }

        if (advert.src.endsWith(".gif") && advert.getData() != null && !advertSet) {
            // Cleared so that setBytes does not ignore the new GIF data.
            gifDecoder = null;
            setBytes(advert.getData());
            setTag(advert);
            advertSet = true;
        }
    }

}
