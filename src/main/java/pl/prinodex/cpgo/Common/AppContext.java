/*
 * Keeps one shared set of loaders for the app: a channel cache in TV mode, a subscriptions list, a
 * channel loader and a holder for what is playing. The single instance is created on the first
 * getInstance call, and its constructor builds every loader up front. Login events and reset clear
 * only the subscriptions list; the channel cache and the channel loader keep their data.
 */
package pl.prinodex.cpgo.Common;

import pl.prinodex.cpgo.Utils.AppConstants;

public class AppContext {

    /**
     * Set on the first getInstance call and returned by every later call.
     */
    private static AppContext instance;

    private MediaListLoader2 channelCache;

    private MediaListLoader subscriptions;

    private ChannelLoader channelLoader;

    /**
     * Created with the context, so getPlayback never returns null; the title inside stays null
     * until setChannelTitle is called.
     */
    private Playback playback = new Playback();

    public static AppContext getInstance() {
        if (instance == null) {
            instance = new AppContext();
        }
        return instance;
    }

    AppContext() {
        channelCache = new MediaListLoader2(AppConstants.ViewMode.TV);
        subscriptions = new MediaListLoader();
        channelLoader = new ChannelLoader();
    }

    public MediaListLoader2 getChannelCache() {
        return channelCache;
    }

    public MediaListLoader getSubscriptions() {
        return subscriptions;
    }

    public ChannelLoader getChannelLoader() {
        return channelLoader;
    }

    /**
     * What is being played now: the title of the channel last opened from the channel grid.
     */
    public Playback getPlayback() {
        return playback;
    }

    public static class Playback {

        private String channelTitle;

        public void setChannelTitle(String channelTitle) {
            this.channelTitle = channelTitle;
        }

        public String getChannelTitle() {
            return channelTitle;
        }
    }

    /**
     * The session hooks: a new login or a reset drops the lists loaded for the previous session.
     */
    public AppContext getSessionManager() {
        // Each of these four accessors returns this same object, so every caller shares one
        // context.
        return this;
    }

    public AppContext getLoginObserver() {
        return this;
    }

    public AppContext getSessionState() {
        return this;
    }

    public AppContext getService() {
        return this;
    }

    public void onLoginSuccess() {
        reset();
    }

    public void onUserLoggedIn() {
        reset();
    }

    /**
     * Clears only subscriptions; channelCache and channelLoader keep their contents.
     */
    public void reset() {
        subscriptions.clear();
    }
}
