package pl.prinodex.adapter.advert;

import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.prinodex.ads.MediaInfo;
import pl.prinodex.ads.breaks.Ad;
import pl.prinodex.ads.breaks.AdContainer;
import pl.prinodex.ads.breaks.BumperAd;
import pl.prinodex.ads.breaks.DefaultAdContainer;
import pl.prinodex.ads.breaks.ProviderAdContainer;
import pl.prinodex.ads.breaks.ShortAd;
import pl.prinodex.ads.provider.Provider;
import pl.prinodex.ads.stream.Resolution;
import pl.prinodex.ads.stream.Stream;
import pl.prinodex.playback.ads.AdItem;
import pl.prinodex.playback.ads.AdRequester;

/**
 * Turns one PlaybackData into player input: the chosen quality, the advert requests, the playlist
 * of advert and content items, the media info and the subtitle tracks.
 */
public class FlexiUtils {

	/**
	 * How a source's license is delivered: a pseudo DRM token or Widevine.
	 */
	public enum DeliveryType {
		PSEUDO,
		WIDEVINE
	}

	private final PlaybackData playback;
	private final Map<DeliveryType, Provider> drmSources = new HashMap<>();
	private View.OnClickListener clickListener;
	private Ad.Callback placement;

	public FlexiUtils(PlaybackData playback) {
		this.playback = playback;
	}

	/**
	 * BEST and WORST pick the highest and lowest quality among the sources; LAST keeps the
	 * remembered quality.
	 */
	public static String selectResolution(Resolution.SelectionPolicy policy, List<MediaSource3> sources, String last) {
		List<Resolution> qualities = new ArrayList<>();
		if (sources != null) {
			for (MediaSource3 source : sources) {
				if (source.label != null) {
					qualities.add(new Resolution(source.label));
				}
			}
		}
		if (qualities.isEmpty() || policy == null || policy == Resolution.SelectionPolicy.LAST) {
			return last;
		}
		// Resolution sorts the highest quality first.
		Collections.sort(qualities);
		if (policy == Resolution.SelectionPolicy.BEST) {
			return qualities.get(0).getLabel();
		}
		return qualities.get(qualities.size() - 1).getLabel();
	}

	/**
	 * True when one source plays without DRM, with the pseudo DRM, or with Widevine on a device
	 * that supports it.
	 */
	public boolean hasUsableSource(List<MediaSource3> sources, boolean widevineSupported) {
		if (sources == null) {
			return false;
		}
		for (MediaSource3 source : sources) {
			if (source.drm == null || source.drm.pseudoInfo != null) {
				return true;
			}
			if (source.drm.widevineInfo != null && widevineSupported) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Requests the adverts of every slot the ad config has a source for. Without an ad config the
	 * callback gets empty results at once.
	 */
	public void prepareAdvert(AdRequester.UrlParams params, AdRequester.ResultCallback callback) {
		PlaybackData.AdConfig ads = playback.ads;
		List<AdItem> items = new ArrayList<>();
		if (ads != null) {
			for (PlaybackData.AdConfig.Slot slot : PlaybackData.AdConfig.Slot.values()) {
				if (ads.hasSource(slot)) {
					items.add(new AdItem(slot, AdRequester.buildUrl(0, ads, slot, params)));
				}
			}
		}
		if (items.isEmpty()) {
			callback.onResult(new ArrayList<Advert>(), new ArrayList<Advert>(), null);
			return;
		}
		new AdRequester().fetchAll(items, params, callback);
	}

	/**
	 * The pre-roll adverts that have a stream, then the content with the license provider its
	 * sources need, starting at the given offset, cut at each mid-roll advert's offset by that
	 * advert.
	 */
	public List<AdContainer> buildPlaybackItems(int offset, List<Advert> preRolls, Advert swirly) {
		List<AdContainer> items = new ArrayList<>();
		List<Advert> midRolls = new ArrayList<>();
		if (preRolls != null) {
			for (Advert advert : preRolls) {
				if (advert != null && advert.streamUrl != null && advert.delay > 0) {
					midRolls.add(advert);
				} else if (advert != null && advert.streamUrl != null) {
					// an advert group of type 1, which the player core plays as a pre-roll; its length (dur, in
					// seconds) is what the advert GUI counts down
					items.add(new BumperAd(new Stream(advert.streamUrl, new Resolution(advert.label)), advert.timeout * 1000L));
				}
			}
		}
		List<Stream> content = new ArrayList<>();
		Provider provider = null;
		for (MediaSource3 source : playback.metadata.stats.mediaSources) {
			content.add(new Stream(source.url, new Resolution(source.label)));
			if (source.drm != null && provider == null) {
				provider = source.drm.widevineInfo != null ?
						drmSources.get(DeliveryType.WIDEVINE) :
						drmSources.get(DeliveryType.PSEUDO);
			}
		}
		if (content.isEmpty()) {
			return items;
		}
		// each part of the content plays from its start to its end offset (ms, 0: to the end);
		// the core plays the same source's parts on one player, and a group of type 2 as a mid-roll
		Collections.sort(midRolls, (a, b) -> Long.compare(offsetMs(a), offsetMs(b)));
		long start = offset;
		for (int i = 0; i <= midRolls.size(); i++) {
			long end = i < midRolls.size() ? offsetMs(midRolls.get(i)) : 0;
			AdContainer main = provider != null ?
					new ProviderAdContainer(content, start, end, provider) :
					new DefaultAdContainer(content, start, end);
			items.add(main);
			if (end != 0) {
				items.add(new ShortAd(new Stream(midRolls.get(i).streamUrl, new Resolution(midRolls.get(i).label)), midRolls.get(i).timeout * 1000L));
			}
			start = end;
		}
		return items;
	}

	/**
	 * A mid-roll's offset in ms: its delay in seconds, or, when active, in percent of the content's
	 * duration (seconds).
	 */
	private long offsetMs(Advert advert) {
		return advert.active ? playback.metadata.stats.duration * 10L * advert.delay : advert.delay * 1000L;
	}

	public void setClickListener(View.OnClickListener clickListener) {
		this.clickListener = clickListener;
	}

	public void setPlacement(Ad.Callback placement) {
		this.placement = placement;
	}

	/**
	 * Title and description of the media.
	 */
	public MediaInfo buildPlayerSettings() {
		MediaInfo info = new MediaInfo();
		if (playback.metadata != null && playback.metadata.info != null) {
			info.setName(playback.metadata.info.title);
			info.setTitle(playback.metadata.info.title);
			info.setDescription(playback.metadata.info.description);
		}
		return info;
	}

	/**
	 * Overlay adverts shown at their start time for their length.
	 */
	public List<Ad> toOffsetAdverts(List<Advert> adverts) {
		List<Ad> result = new ArrayList<>();
		if (adverts != null) {
			for (Advert advert : adverts) {
				result.add(new Ad(advert.streamUrl, advert.startTime, advert.length, advert.imageUrl,
						advert.clickUrl, null, advert.width, advert.height));
			}
		}
		return result;
	}

	public List<SubtitleTrack2> getSubtitleTracks() {
		return playback.getSubtitles();
	}

	public PlaybackData getAppConfig() {
		return playback;
	}

	/**
	 * The license provider used for sources with the given delivery type.
	 */
	public void registerDrmSource(Provider provider, DeliveryType type) {
		drmSources.put(type, provider);
	}
}
