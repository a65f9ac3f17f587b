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
	 * Describes a track: its index, bitrate, quality and label.
	 */
	public static class TrackInfo {
		private int trackIndex = 0;
		private int bitrate = 0;
		private int quality = 0;
		private String label;

		public TrackInfo(int i, int b, int u, String l) {
			this.trackIndex = i;
			this.bitrate = b;
			this.quality = u;
			this.label = l;
		}

		public TrackInfo(int b, String l) {
			this.bitrate = b;
			this.label = l;
		}

		public TrackInfo(String l) {
			this.label = l;
		}


		public int getTrackIndex() { return trackIndex; }
		public int getBitrate() { return bitrate; }
		public String getLabel() { return label; }
		public int getQuality() { return quality; }

		public void setLabel(String label) {
			this.label = label;
		}
	}
}
