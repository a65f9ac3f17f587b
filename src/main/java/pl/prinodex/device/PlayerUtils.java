/*
 * Static helpers for player reporting: stream volume as a percentage, a key from an item's count
 * and name, milliseconds rounded to seconds, and a width-by-height string.
 */
package pl.prinodex.device;

import android.content.Context;
import android.media.AudioManager;

import pl.prinodex.i.model.ItemData;

public class PlayerUtils {

	public static int getVolumePercent(Context context) {
		try {
			AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			// Percent per volume step: with a maximum of 15 this is about 6.67, so step 7 gives 46
			// after truncation and step 15 gives 100.
			float p = 100.0f / (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			return (int) ((float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * p);
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	public static String formatMediaKey(ItemData itemData) {
		if (itemData == null) {
			return null;
		}

		return String.format("%s_%s", itemData.getCount(), itemData.getName());
	}

	public static int millisToSeconds(long milliseconds) {
		// Rounds to the nearest second: 1499 ms gives 1, 1500 ms gives 2.
		return Math.round((float) milliseconds / 1000.0f);
	}

	public static String formatResolution(int width, int height) {
		return String.format("%sx%s", width, height);
	}
}
