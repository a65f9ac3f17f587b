/*
 * Holds what one player needs before it exists: a context, a user agent, an ad container session,
 * a primary and a fallback resolution, and a selection policy. start hands these to a new
 * PlayerFactory together with internalListener, which stores the created player before passing it
 * on to the caller's listener. Position and duration are kept in the session's start and end
 * offsets, not in this object. After release the held references are null.
 */
package pl.prinodex.hls.proxy;

import android.content.Context;
import pl.prinodex.ads.breaks.AdContainer;
import pl.prinodex.ads.stream.Resolution;
import pl.prinodex.ads.stream.Stream;
import pl.prinodex.player.android.PlayerProvider;

/**
 * Creates a player for a source stream description.
 */
class SourceLoader {
	private Context context;
	private String userAgent;
	/**
	 * Stays -1 until setIndex is called.
	 */
	private int index = -1;
	private Resolution sourceDescriptor;
	private Resolution.SelectionPolicy type;
	private Resolution fallbackDescriptor;
	private AdContainer session;
	private Player2.PlayerFactory.CreationListener listener;
	private Player2 player;

	SourceLoader(Context context, String userAgent, AdContainer adset, Resolution descriptor, Resolution fallback, Resolution.SelectionPolicy type)
	{
		this.context = context;
		this.userAgent = userAgent;
		this.session = adset;
		this.sourceDescriptor = descriptor;
		this.fallbackDescriptor = fallback;
		this.type = type;
	}

	void start(PlayerProvider provider, Player2.PlayerFactory.CreationListener _listener, Player2.StateListener _default, Player2.ItemEventListener media, Player2.EventListener playback) {
		this.listener = _listener;
		Player2.PlayerFactory creator = new Player2.PlayerFactory();
		// internalListener is passed instead of _listener so that the created player is recorded
		// here first.
		creator.createPlayer(provider, context, session, sourceDescriptor, type, fallbackDescriptor, userAgent, internalListener, _default, media, playback);
	}

	Player2 getPlayer() { return player; }
	void setDescriptor(Resolution d) { this.sourceDescriptor = d; }
	void setPlayer(Player2 p) { this.player = p; }
	void setIndex(int i) {this.index = i;}
	void seekTo(long time) { this.session.setStartOffset(time); }
	void setBufferPosition(long time) { this.session.setEndOffset(time); }
	String getSourceName() {
		// Looks up the session's channel by the current descriptor's label and returns null when
		// no channel matches.
		Stream channel = session.findChannel(sourceDescriptor.getLabel());
		if(channel!= null)
			return channel.getSource();
		return null;
	}
	long getPosition() { return session.getStartOffset(); }
	long getDuration() { return session.getEndOffset(); }
	int getIndex() { return index; }
	AdContainer getSession() { return session; }
	Resolution getDescriptor() { return sourceDescriptor; };
	/**
	 * Clears the listeners so later creator callbacks are dropped. fallbackDescriptor and userAgent
	 * are kept.
	 */
	void release() {
		this.listener = null;
		this.internalListener = null;
		this.context = null;
		this.sourceDescriptor = null;
		this.session = null;
		this.player = null;
	}

	/**
	 * Field initializers run before the constructor body, so this listener is set on every
	 * instance before start can be called.
	 */
	private Player2.PlayerFactory.CreationListener internalListener = new Player2.PlayerFactory.CreationListener() {

		@Override
		public void onCreated(Player2 p) {
			player = p;
			if(listener != null)
				listener.onCreated(p);
		}

		@Override
		public void onError(Exception e) {
			if(listener != null)
				listener.onError(e);
		}

	};
}
