package pl.prinodex.hls.proxy;

import pl.prinodex.ads.breaks.AdContainer;

/**
 * Base class of events reported by the player: errors and playback events.
 */
public abstract class PlayerEvent {
	AdContainer session;
	Player2 player;
	TrackInfo info;

	public AdContainer getSession() { return session; }
	public TrackInfo getInfo() { return info; }
	public void setInfo(TrackInfo i) { this.info = i; }
	public void setSession(AdContainer s) { this.session = s; }
	Player2 getPlayer() {return player; }
	/**
	 * Describes the playback: its position, played time in ms, quality and label.
	 */
	public static class TrackInfo {
		private int position = 0;
		private int playedMs = 0;
		private int quality = 0;
		private String label;

		public TrackInfo(int position, int playedMs, int u, String l) {
			this.position = position;
			this.playedMs = playedMs;
			this.quality = u;
			this.label = l;
		}

		public TrackInfo(int playedMs, String l) {
			this.playedMs = playedMs;
			this.label = l;
		}

		public TrackInfo(String l) {
			this.label = l;
		}


		public int getPosition() { return position; }
		public int getPlayedMs() { return playedMs; }
		public String getLabel() { return label; }
		public int getQuality() { return quality; }

		public void setLabel(String label) {
			this.label = label;
		}
	}
}
