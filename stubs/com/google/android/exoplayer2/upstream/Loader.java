/*
 * Stand-in for the ExoPlayer 2.7 fork (a player/renderer this machine lacks): Loader.
 * Does the real work: runs a Loadable on its own thread and reports to the Callback on the looper of the
 * thread that started the load, retrying after errors as the callback asks.
 */
package com.google.android.exoplayer2.upstream;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Loader {

    public interface Loadable {
        void cancelLoad();

        void load() throws IOException, InterruptedException;
    }

    public interface Callback<T extends Loadable> {
        void onLoadCompleted(T loadable, long elapsedRealtimeMs, long loadDurationMs);

        void onLoadCanceled(T loadable, long elapsedRealtimeMs, long loadDurationMs, boolean released);

        /** Returns RETRY, RETRY_RESET_ERROR_COUNT, DONT_RETRY or DONT_RETRY_FATAL. */
        int onLoadError(T loadable, long elapsedRealtimeMs, long loadDurationMs, IOException error);
    }

    public static final int RETRY = 0;
    public static final int RETRY_RESET_ERROR_COUNT = 1;
    public static final int DONT_RETRY = 2;
    public static final int DONT_RETRY_FATAL = 3;

    private final ExecutorService downloadExecutorService;
    private LoadTask<? extends Loadable> currentTask;
    private IOException fatalError;

    public Loader(final String threadName) {
        downloadExecutorService = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, threadName);
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * defaultMinRetryCount is ignored in this stub, while ExoPlayer's Loader keeps it as the
     * number of errors a load may have before maybeThrowError rethrows the latest one.
     */
    public <T extends Loadable> long startLoading(T loadable, Callback<T> callback, int defaultMinRetryCount) {
        Looper looper = Looper.myLooper();
        if (looper == null) {
            throw new IllegalStateException("Loader.startLoading needs a Looper on the calling thread");
        }
        fatalError = null;
        long startTimeMs = SystemClock.elapsedRealtime();
        new LoadTask<>(looper, loadable, callback, startTimeMs).start(0);
        return startTimeMs;
    }

    public boolean isLoading() {
        return currentTask != null;
    }

    public void cancelLoading() {
        currentTask.cancel(false);
    }

    public void release() {
        if (currentTask != null) {
            currentTask.cancel(true);
        }
        downloadExecutorService.shutdown();
    }

    /**
     * Only an error answered with DONT_RETRY_FATAL is thrown here; ExoPlayer's Loader also
     * rethrows the current load's latest error once its error count passes the minimum retry
     * count.
     */
    public void maybeThrowError() throws IOException {
        if (fatalError != null) {
            throw fatalError;
        }
    }

    private final class LoadTask<T extends Loadable> extends Handler implements Runnable {

        private static final int MSG_START = 0;
        private static final int MSG_CANCEL = 1;
        private static final int MSG_END = 2;
        private static final int MSG_IO_EXCEPTION = 3;

        private final T loadable;
        private final Loader.Callback<T> callback;
        private final long startTimeMs;

        private int errorCount;
        private volatile Thread executorThread;
        private volatile boolean canceled;
        private volatile boolean released;

        LoadTask(Looper looper, T loadable, Loader.Callback<T> callback, long startTimeMs) {
            super(looper);
            this.loadable = loadable;
            this.callback = callback;
            this.startTimeMs = startTimeMs;
        }

        void start(long delayMillis) {
            currentTask = this;
            if (delayMillis > 0) {
                sendEmptyMessageDelayed(MSG_START, delayMillis);
            } else {
                downloadExecutorService.execute(this);
            }
        }

        void cancel(boolean released) {
            this.released = released;
            if (hasMessages(MSG_START)) {
                removeMessages(MSG_START);
                if (!released) {
                    sendEmptyMessage(MSG_CANCEL);
                }
            } else {
                canceled = true;
                loadable.cancelLoad();
                if (executorThread != null) {
                    executorThread.interrupt();
                }
            }
            if (released) {
                currentTask = null;
                long nowMs = SystemClock.elapsedRealtime();
                callback.onLoadCanceled(loadable, nowMs, nowMs - startTimeMs, true);
            }
        }

        @Override
        public void run() {
            try {
                executorThread = Thread.currentThread();
                if (!canceled) {
                    loadable.load();
                }
                if (!released) {
                    sendEmptyMessage(MSG_END);
                }
            } catch (IOException e) {
                if (!released) {
                    obtainMessage(MSG_IO_EXCEPTION, e).sendToTarget();
                }
            } catch (InterruptedException e) {
                if (!released) {
                    sendEmptyMessage(MSG_END);
                }
            } catch (Exception e) {
                if (!released) {
                    // Unexpected exceptions arrive as a plain IOException in this stub, where
                    // ExoPlayer wraps them in Loader.UnexpectedLoaderException, an IOException
                    // subclass; an Error is not caught here and reaches no callback.
                    obtainMessage(MSG_IO_EXCEPTION, new IOException("Unexpected " + e.getClass().getSimpleName()
                            + ": " + e.getMessage(), e)).sendToTarget();
                }
            } finally {
                executorThread = null;
            }
        }

        @Override
        public void handleMessage(Message msg) {
            if (released) {
                return;
            }
            if (msg.what == MSG_START) {
                downloadExecutorService.execute(this);
                return;
            }
            currentTask = null;
            long nowMs = SystemClock.elapsedRealtime();
            long durationMs = nowMs - startTimeMs;
            if (canceled) {
                callback.onLoadCanceled(loadable, nowMs, durationMs, false);
                return;
            }
            switch (msg.what) {
                case MSG_CANCEL:
                    callback.onLoadCanceled(loadable, nowMs, durationMs, false);
                    break;
                case MSG_END:
                    callback.onLoadCompleted(loadable, nowMs, durationMs);
                    break;
                case MSG_IO_EXCEPTION:
                    IOException error = (IOException) msg.obj;
                    int retryAction = callback.onLoadError(loadable, nowMs, durationMs, error);
                    if (retryAction == DONT_RETRY_FATAL) {
                        fatalError = error;
                    } else if (retryAction != DONT_RETRY) {
                        errorCount = retryAction == RETRY_RESET_ERROR_COUNT ? 1 : errorCount + 1;
                        start(Math.min((errorCount - 1) * 1000, 5000));
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
