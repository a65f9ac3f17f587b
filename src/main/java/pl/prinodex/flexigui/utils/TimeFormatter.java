/*
 * Formats times for display: a time of day, a media duration as mm:ss or h:mm:ss, a short seconds
 * label, a signed seconds label, and a duration sentence built from a template. For the template,
 * @Y and @X become whole minutes and leftover seconds, and @R and @P get plural endings chosen
 * from those two numbers.
 */
package pl.prinodex.flexigui.utils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class TimeFormatter {

	private static NumberFormat signedFormat = new DecimalFormat("+#;-#");


	public static String formatTimeOfDay(long timeMillis) {
		// Zero and negative inputs return the fixed midnight text without formatting.
		if (timeMillis <= 0) {
			return "00:00:00";
		}
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");

		Date timeSource = new Date(timeMillis);
		Date timeFixed = new Date();
		TimeZone tz = Calendar.getInstance().getTimeZone();
		// Shifts the instant by the default zone's offset at that instant before it is formatted.
		long offset = tz.getOffset(timeSource.getTime());
		timeFixed.setTime(timeSource.getTime() + offset);

		return formatter.format(timeFixed);
	}

	public static String formatDuration(long milliseconds) {
		// For 3,725,000 ms: 1 hour, 125,000 ms remaining, 2 minutes, 5,000 ms remaining, 5
		// seconds, giving "1:02:05"; below one hour the hour part is dropped, so 65,000 ms gives
		// "01:05".
		long durationHours = TimeUnit.MILLISECONDS.toHours(milliseconds);
		long durationMinutesRemainder = milliseconds - TimeUnit.HOURS.toMillis(durationHours);
		long durationMinutes = TimeUnit.MILLISECONDS.toMinutes(durationMinutesRemainder);
		long durationSeconds = durationMinutesRemainder - TimeUnit.MINUTES.toMillis(durationMinutes);
		durationSeconds = TimeUnit.MILLISECONDS.toSeconds(durationSeconds);

		String mediaDuration = String.format(Locale.ENGLISH, "%02d:%02d", durationMinutes,
				durationSeconds);
		if (durationHours > 0) {
			mediaDuration = String.format(Locale.ENGLISH, "%d:%s", durationHours, mediaDuration);
		}

		return mediaDuration;
	}

	public static String formatSecondsShort(int seconds) {
		// Values strictly between -60 and 60 print as plain seconds, such as "45s" or "-5s".
		if (seconds > -60 && seconds < 60) {
			return String.valueOf(seconds) + "s";
		}
		// seconds / 60 is integer division that truncates toward zero before Math.round sees it,
		// so 125 gives "2m05s" and -125 gives "-2m05s".
		int minutes = Math.round(seconds / 60);
		String result = String.valueOf(minutes) + "m";

		result += String.format(Locale.getDefault(), "%02ds", Math.abs(seconds - minutes * 60));

		return result;

	}

	public static String formatLocalizedDuration(String format, int totalSeconds) {
		// For 125 seconds, x is 5 and y is 2; the remainder keeps the sign of a negative input.
		int x = totalSeconds % 60;
		int y = totalSeconds / 60;
		String durationText = replaceMinutesPlaceholders(x, y, format);

		// gdzie:
		// X - sekundy (reszta z minut)
		// Y - minuty
		// P - końcówka zależna od X
		// R - końcówka zależna od Y


		// część z "P", która zależy tylko od X
		durationText = replacePluralForm(x, durationText, "@P");
		// część z "R", która zależy tylko od Y
		durationText = replacePluralForm(y, durationText, "@R");

		// Removes whitespace left at either end, for example after the minutes phrase has been
		// dropped.
		durationText = durationText.trim();

		return durationText;
	}

	private static String replaceMinutesPlaceholders(int x, int y, String text) {
		// With no whole minutes, the literal "@Y minut" phrase is removed so that only the seconds
		// part remains; a template phrased differently keeps its @Y and gets "0".
		if (y == 0) {
			text = text.replace("@Y minut", "");
		} else {
			text = text.replace("@Y", String.valueOf(y));
		}
		text = text.replace("@X", String.valueOf(x));
		return text;
	}


	// Dobiera końcówkę: 1 -> "ę", 2-4 (poza 12-14) -> "y", pozostałe -> ""
	private static String replacePluralForm(int pluralValue, String pluralFormTemplate, String pluralPattern) {
		String result = pluralFormTemplate;
		final String singleFormat = "ę";

		// For 22, the last digit is 2 and 22 % 100 is above 20, giving "y"; for 12 the remainder
		// falls in 10 to 20, giving ""; 21 also gives "", since only exactly 1 takes "ę".
		if (pluralValue == 1) {
			result = result.replace(pluralPattern, singleFormat);
		} else if (pluralValue % 10 >= 2 && pluralValue % 10 <= 4 && (pluralValue % 100 < 10 || pluralValue % 100 > 20)) {
			result = result.replace(pluralPattern, "y");
		} else {
			result = result.replace(pluralPattern, "");
		}
		return result;
	}

	/**
	 * The pattern "+#;-#" puts a sign in front of both positive and negative values, so 5 becomes
	 * "+5s" and -5 becomes "-5s".
	 */
	public static String formatSignedSeconds(int seconds) {
		return String.format("%ss", signedFormat.format(seconds));
	}

}
