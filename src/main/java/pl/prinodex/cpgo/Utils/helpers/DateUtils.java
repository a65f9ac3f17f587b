/*
 * Static helpers that parse, format and compare dates with Calendar and SimpleDateFormat, and
 * every formatter here is built with the locale from getPolishLocale, which is resolved once and
 * cached. Most calculations run in the device's default time zone. The server-time helpers read
 * epoch milliseconds from ConfigurationCache and shift them with toDeviceTime and toWarsawTime.
 * Parsing helpers catch ParseException and return a sentinel (null, -1 or 24) instead of throwing,
 * so callers must check the result. Labels such as today, tomorrow and weekday names come from
 * string resources, through a passed Context or the application context.
 */
package pl.prinodex.cpgo.Utils.helpers;

import android.content.Context;
import android.text.format.Time;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import pl.prinodex.cpgo.Common.AppLog;
import pl.prinodex.cpgo.General.CpGoProcess;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Session.Management.ConfigurationCache;

public class DateUtils {

    public static final String ZERO = "0";
    public static final String DOUBLE_ZERO = "00";
    public static final String DASH = "-";
    public static final String COLON = ":";
    public static final String PLUS = "+";
    public static final String DOT = ".";
    public static final String SPACE = " ";

    /**
     * The quoted 'Z' is literal text, not a zone field, so parsing reads the fields in the
     * device's default time zone and formatting just appends the letter Z.
     */
    public static final String ISO_DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    /**
     * Same pattern text as ISO_DATE_TIME_FORMAT; convertToReadable parses with this one.
     */
    public static final String ISO_DATE_TIME_FORMAT_Z = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    /**
     * Unquoted Z is an RFC 822 offset such as +0100, so values carry their own zone.
     */
    public static final String ISO_DATE_TIME_OFFSET_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
    /**
     * Digits are not pattern letters, so 000 is emitted literally after the three millisecond
     * digits, giving six fractional digits followed by an offset such as +0100.
     */
    public static final String SQL_TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS000Z";
    public static final String ISO_MICROS_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSSSS";
    public static final String SHORT_DATE_TIME_FORMAT = "dd.MM-HH.mm";
    public static final String DATE_FORMAT_DOTTED = "dd.MM.yyyy"; // dotted has dots formatting
    public static final String DATE_FORMAT_ISO = "yyyy-MM-dd"; // iso has dashes formatting
    public static final String TIME_FORMAT = "HH:mm";
    public static final String WEEKDAY_FORMAT = "EEEE";
    public static final String DAY_MONTH_FORMAT = "d MMMM";
    public static final String DAY_MONTH_YEAR_FORMAT = "d MMMM yyyy";
    /**
     * 3,600,000; the int product fits before it is widened to long.
     */
    public static final long MILLIS_PER_HOUR = 1000 * 60 * 60;
    public static final String DATE_TIME_SECONDS_FORMAT = "dd.MM.yyyy-HH:mm:ss";

    public static final String DATE_TIME_FORMAT = "dd.MM.yyyy HH:mm";

    private static final String TAG = "DateUtils";
    /**
     * Filled by getPolishLocale on first use; null until then.
     */
    private static Locale polishLocale;
    /**
     * Gates the extra AppLog message in timestampToDateString.
     */
    private static boolean debugEnabled;

    /**
     * Builds the local time as yyyy-MM-dd HH:mm:ss.SSS followed by a signed two-digit hour offset,
     * padding each field by hand, e.g. 9:05:07.045 at UTC+2 ends in 09:05:07.045+02.
     */
    public static String getCurrentTimestamp() {
        GregorianCalendar cal = new GregorianCalendar();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);
        int milis = cal.get(Calendar.MILLISECOND);
        // The offset includes DST at the current instant and is cut to whole hours by integer
        // division toward zero, so +5:30 gives 5 and -3:30 gives -3; offset minutes are dropped.
        int timeZoneOffset = cal.getTimeZone().getOffset(cal.getTimeInMillis()) / (1000 * 60 * 60);
        StringBuilder sb = new StringBuilder();
        sb.append(year);
        sb.append(DASH);
        if (month < 10)
            sb.append(ZERO);
        sb.append(month);
        sb.append(DASH);
        if (day < 10)
            sb.append(ZERO);
        sb.append(day);
        sb.append(SPACE);
        if (hour < 10)
            sb.append(ZERO);
        sb.append(hour);
        sb.append(COLON);
        if (minute < 10)
            sb.append(ZERO);
        sb.append(minute);
        sb.append(COLON);
        if (second < 10)
            sb.append(ZERO);
        sb.append(second);
        sb.append(DOT);
        // Pads milliseconds to three digits: 7 becomes 007 and 45 becomes 045.
        if (milis < 10) {
            sb.append(DOUBLE_ZERO);
            sb.append(milis);
        } else if (milis < 100) {
            sb.append(ZERO);
            sb.append(milis);
        } else {
            sb.append(milis);
        }
        // Sign and magnitude are written separately so the magnitude can be zero-padded, e.g. -3
        // becomes -03 and 0 becomes +00.
        if (timeZoneOffset < 0)
            sb.append(DASH);
        else
            sb.append(PLUS);
        if (Math.abs(timeZoneOffset) < 10) {
            sb.append(ZERO);
        }
        sb.append(Math.abs(timeZoneOffset));

        return sb.toString();
    }

    /**
     * Returns HH:mm in the device time zone, e.g. 9:05 becomes 09:05.
     */
    public static String formatHourMinute(Date d) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(d);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        StringBuilder sb = new StringBuilder();
        if (hour < 10) {
            sb.append(ZERO);
        }
        sb.append(hour);
        sb.append(COLON);
        if (minute < 10) {
            sb.append(ZERO);
        }
        sb.append(minute);
        return sb.toString();
    }

    /**
     * Checks if dates are the same day of year.
     */
    public static boolean isSameDay(Date d1, Date d2) {

        Calendar c1 = Calendar.getInstance();
        Calendar c2 = Calendar.getInstance();
        c1.setTime(d1);
        c2.setTime(d2);
        // Both calendars use the default zone, so two instants an hour apart across local midnight
        // count as different days.
        return c2.get(Calendar.YEAR) == c1.get(Calendar.YEAR) && c2.get(Calendar.DAY_OF_YEAR) == c1.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Function counts day of year difference, current day of year - reference day of year
     */
    public static int getDayDifference(Date refdate, Date date) {
        Calendar c1 = Calendar.getInstance();
        Calendar c2 = Calendar.getInstance();
        c1.setTime(date);
        c2.setTime(refdate);
        // Counted in local calendar days, so Jan 1 minus Dec 31 is 1.
        return (int) (Math.floorDiv(c1.getTimeInMillis() + c1.get(Calendar.ZONE_OFFSET) + c1.get(Calendar.DST_OFFSET), 86400000L)
                - Math.floorDiv(c2.getTimeInMillis() + c2.get(Calendar.ZONE_OFFSET) + c2.get(Calendar.DST_OFFSET), 86400000L));
    }

    /**
     * Parses date with the given pattern and returns its hour 0..23 in the device zone; 24,
     * outside that range, signals a parse failure.
     */
    public static int getHourOfDate(String date, String dateFormat) {

        try {
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, getPolishLocale());
            Calendar d1 = Calendar.getInstance();
            d1.setTime(sdf.parse(date));
            return d1.get(Calendar.HOUR_OF_DAY);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return 24;
    }

    /**
     * Returns Calendar.SUNDAY (1) through Calendar.SATURDAY (7) for the parsed date, or -1 when it
     * does not parse.
     */
    public static int getWeekDay(String date, String dateFormat) {

        try {
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, getPolishLocale());
            Calendar d1 = Calendar.getInstance();
            d1.setTime(sdf.parse(date));
            return d1.get(Calendar.DAY_OF_WEEK);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * 1-based day of year in the device zone, or -1 on parse failure.
     */
    public static int getDayOfYear(String date, String dateFormat) {

        try {
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, getPolishLocale());
            Calendar d1 = Calendar.getInstance();
            d1.setTime(sdf.parse(date));
            return d1.get(Calendar.DAY_OF_YEAR);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Steps back one calendar day before reading the weekday, so Calendar.add handles month and
     * year boundaries and Sunday (1) yields Saturday (7); -1 on parse failure.
     */
    public static int getPreviousWeekDay(String date, String dateFormat) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, getPolishLocale());
            Calendar d1 = Calendar.getInstance();
            d1.setTime(sdf.parse(date));
            d1.add(Calendar.DAY_OF_MONTH, -1);
            return d1.get(Calendar.DAY_OF_WEEK);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * A new SimpleDateFormat per call keeps the formatter, which is not thread-safe, from being
     * shared between threads.
     */
    public static String formatDate(Date date, String dateFormat) {
        SimpleDateFormat dateFormatter = new SimpleDateFormat(dateFormat, getPolishLocale());
        return dateFormatter.format(date);
    }

    /**
     * Moves the current date to the given weekday within the current week, then names it with the
     * EEEE pattern; only the weekday of that date matters.
     */
    public static String getWeekdayName(int weekday) {
        Calendar weekdayCalendar = Calendar.getInstance();
        weekdayCalendar.set(Calendar.DAY_OF_WEEK, weekday);
        return formatDate(weekdayCalendar.getTime(), WEEKDAY_FORMAT);
    }

    /**
     * Parses with inputFormat and reformats with toFormat; returns null when parsing fails, so a
     * bad input never reaches the second formatter.
     */
    public static String convertDateFormat(String input, String inputFormat, String toFormat) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(inputFormat, getPolishLocale());
            Date inputDate = sdf.parse(input);

            SimpleDateFormat f = new SimpleDateFormat(toFormat, getPolishLocale());
            return f.format(inputDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return null;
    }
    
    /**
     * Null on parse failure rather than an exception.
     */
    public static Date parseDate(String date, String dateFormat) {
    	try {
    		SimpleDateFormat dateFormatter = new SimpleDateFormat(
    				dateFormat, getPolishLocale());
    		return dateFormatter.parse(date);
    	} catch (ParseException e) {
    		e.printStackTrace();
    	}
    	return null;
    }
    
    /**
     * Returns null when dateFormat is null or no locale is available, instead of letting the
     * SimpleDateFormat constructor throw.
     */
    public static String formatDateSafe(Date date, String dateFormat) {
    	if(dateFormat == null) {
    		return null;
    	}
    	if(getPolishLocale() == null) {
    		return null;
    	}
    	SimpleDateFormat dateFormatter = new SimpleDateFormat(
    			dateFormat, getPolishLocale());
    	return dateFormatter.format(date);
    }
    
    /**
     * calendarAttribute is a Calendar field constant such as Calendar.DAY_OF_MONTH and addValue
     * may be negative; Calendar.add carries into larger fields and clamps the day, so day 31 plus
     * one MONTH lands on the last day of a shorter month.
     */
    public static Date addToDate(Date date, int addValue, int calendarAttribute) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(calendarAttribute, addValue);
        return calendar.getTime();
    }
    
    /**
     * Compares the parsed date with the server clock from ConfigurationCache rather than the
     * device clock, and returns the today or tomorrow string, or null for any other day. A parse
     * failure leaves refDate null, setTime then throws, and the catch also returns null.
     */
    public static String getDayLabel(String date, String dateFormat) {
    	try {
    		Date currentTime = DateUtils.dateFromMillis(ConfigurationCache.getInstance().getServerTimeMillis());
    		Date refDate = parseDate(date, dateFormat);
    		Calendar d2 = Calendar.getInstance();
    		d2.setTime(refDate);

    		// Today is checked first, then tomorrow by the day difference.
    		if (isSameDay(currentTime, refDate)) {
    			return CpGoProcess.getAppContext().getString(R.string.today);
    		} else if (getDayDifference(currentTime, refDate) == 1) {
    			return CpGoProcess.getAppContext().getString(R.string.tomorrow);
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}

    	return null;
    }
    
    /**
     * Checks against the device clock, not server time, by year and day of year in the default
     * zone.
     */
    public static boolean isToday(Date date) {
        Calendar date1 = Calendar.getInstance();
        Calendar date2 = Calendar.getInstance();

        date1.setTime(date);
        Date currentTime = date2.getTime();

        return date1.get(Calendar.YEAR) == date2.get(Calendar.YEAR) && date1.get(Calendar.DAY_OF_YEAR) == date2.get(Calendar.DAY_OF_YEAR);

    }
    
    /**
     * SimpleDateFormat is lenient by default and may stop before the end of the text, so this only
     * checks that the start of the string fits the pattern; out-of-range fields roll over instead
     * of failing.
     */
    public static boolean isValidDate(String date, String dateFormat) {
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, getPolishLocale());
        try {
            sdf.parse(date);
        } catch (ParseException e) {
            return false;
        }
        return true;
    }
    
    /**
     * Epoch milliseconds of the parsed date, or -1 on parse failure.
     */
    public static long parseTimestamp(String date, String dateFormat) {
        try {
            SimpleDateFormat dateFormatter = new SimpleDateFormat(dateFormat, getPolishLocale());
            return dateFormatter.parse(date).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return -1;
    }
    
    
    /**
     * Turns a yyyy-MM-dd'T'HH:mm:ss'Z' string into day, month name and year using the
     * getPolishLocale formatter; null when it does not parse.
     */
    public static String convertToReadable(String date) {
         return convertDateFormat(date, ISO_DATE_TIME_FORMAT_Z, DAY_MONTH_YEAR_FORMAT);
    }

    /**
     * timestamp is epoch milliseconds, formatted in the device zone; null when dateFormat is null.
     */
    public static String formatTimestamp(long timestamp, String dateFormat) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timestamp);
        return formatDateSafe(c.getTime(), dateFormat);
    }
    	
    public static Date dateFromMillis(long millis) {
    	Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c.getTime();
    }

    /**
     * Input is epoch seconds, multiplied by 1000, and the result is the local-zone date as
     * yyyy-MM-dd with month and day zero-padded, e.g. month 3 becomes 03; null if anything throws.
     */
    public static String timestampToDateString(long timestampSeconds) {
        try {
            long timestamp = Long.parseLong(Long.toString(timestampSeconds));
            long mSegundos = timestamp * 1000;
            Date date = new Date(mSegundos);
            Calendar mCalendar = Calendar.getInstance();

            mCalendar.setTime(date);
            int year = mCalendar.get(Calendar.YEAR);
            // Calendar months are zero-based
            int month = mCalendar.get(Calendar.MONTH) + 1;
            int day = mCalendar.get(Calendar.DAY_OF_MONTH);

            String monthString = Integer.toString(month);
            String dayString = Integer.toString(day);

            if (monthString.length() == 1) {
                monthString = "0" + monthString;
            }
            if (dayString.length() == 1) {
                dayString = "0" + dayString;
            }

            return year + "-" + monthString + "-" + dayString;
        } catch (Exception e) {
            if (debugEnabled) {
                AppLog.info(TAG, "Exception during timestamp to date string conversion, timestamp " + timestampSeconds + ", exception " + e);
            }
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns Polish locale from the available ones or, if none matches,
     * creates new locale pl_PL.
     *
     * @return polish locale
     */
    private static Locale getPolishLocale() {
        // Resolved only on the first call, and later calls return the cached instance; the loop
        // matches only a locale whose whole toString is pl, so a locale such as pl_PL does not
        // match it.
        if (polishLocale == null) {
            for (Locale l : Locale.getAvailableLocales()) {
                if ("pl".equalsIgnoreCase(l.toString())) {
                    polishLocale = new Locale(l.toString());
                    return polishLocale;
                }
            }
            polishLocale = new Locale("pl_PL");
        }
        return polishLocale;
    }
    
    
    /**
     * Returns HH:mm from an android.text.format.Time, padding single digits, e.g. hour 7 and
     * minute 3 give 07:03; null for null input.
     */
    public static String formatAndroidTime(Time time) {
    	if (time == null) {
			return null;
		}
    	String hour = Integer.toString(time.hour);
    	String minute = Integer.toString(time.minute);

    	if(hour.length() == 1) {
    		hour = "0" + hour;
    	} 
    	if(minute.length() == 1) {
    		minute = "0" + minute;
    	}
    	return hour + ":" + minute;
    }
    
	 /**
     * Converts local time to Warsaw time.
     * 
     * @param localTime the local time
     */
    public static Date toWarsawTime(Date localTime) {
    	Date currentDate = Calendar.getInstance().getTime();
    	TimeZone timeZone = TimeZone.getTimeZone("Europe/Warsaw");
    	// Uses Warsaw's offset at the current moment, not at localTime, so a date on the other
    	// side of a DST change gets today's offset; e.g. with Warsaw at UTC+1 the result is
    	// 3,600,000 ms later.
    	int offsetMilis = timeZone.getOffset(currentDate.getTime()); 
    	return new Date(localTime.getTime() + offsetMilis);
    }
    
    /**
     * Converts Warsaw time to current local time.
     *
     * @param warsawTime the warsaw time
     */
    public static Date toDeviceTime(Date warsawTime) {
        Date currentDate = Calendar.getInstance().getTime();
    	TimeZone timeZone = TimeZone.getDefault();
    	// Subtracts the device zone's offset at the current moment, mirroring the shift
    	// toWarsawTime adds; in a UTC+2 zone the result is 7,200,000 ms earlier.
    	int offsetMilis = timeZone.getOffset(currentDate.getTime());
    	return new Date(warsawTime.getTime() - offsetMilis);
    }
    
    /**
     * True for today or any later day, judged against the device clock in the default zone.
     */
    public static boolean isNotBeforeToday(Date startTime) {
 	   Calendar calendarProgrammeDate = Calendar.getInstance();
 	   calendarProgrammeDate.setTime(startTime);
 	   Calendar calendarToday = Calendar.getInstance();
 	   // Compares year first, then day of year within the same year.
 	   int programmeYear = calendarProgrammeDate.get(Calendar.YEAR);
 	   int todayYear = calendarToday.get(Calendar.YEAR);
 	   return programmeYear > todayYear || (programmeYear == todayYear
 			   && calendarProgrammeDate.get(Calendar.DAY_OF_YEAR)  >= calendarToday.get(Calendar.DAY_OF_YEAR));
    }
    
    /**
     * Server epoch milliseconds from ConfigurationCache, shifted back by the device's current zone
     * offset.
     */
    public static Date getServerTime() {
    	return toDeviceTime(dateFromMillis(ConfigurationCache.getInstance().getServerTimeMillis()));
    }
    
    /**
     * Applies toDeviceTime and then toWarsawTime, so the net shift is Warsaw's current offset
     * minus the device's; on a device set to the Warsaw zone the two cancel.
     */
    public static Date getServerTimeWarsaw() {
    	return toWarsawTime(toDeviceTime(dateFromMillis(ConfigurationCache.getInstance().getServerTimeMillis())));
    }
    
    /**
     * Return UTC time in "yyyy-MM-dd'T'HH:mm:ss'Z'" format.
     */ 
    public static String getUtcTimestamp() {
        TimeZone tz = TimeZone.getTimeZone("UTC");
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", getPolishLocale());
        // Switching the formatter to UTC makes the fields agree with the literal Z the pattern
        // appends.
        df.setTimeZone(tz);
        return df.format(new Date());
    }

    /**
     * Zeroes minutes, seconds and milliseconds in the device zone, keeping the local hour.
     */
    public static Date truncateToHour(Date time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(time);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public static long truncateMillisToHour(long millis) {
        // Truncates in epoch terms, which matches local hour boundaries only for zones offset by
        // whole hours, e.g. 5,400,000 becomes 3,600,000; for negative millis the remainder is
        // negative, so the value moves up to the following hour boundary.
        return millis - (millis % MILLIS_PER_HOUR);
    }

    /**
     * Weekday of the instant in the device zone, named through the string resources.
     */
    public static String getWeekdayNameForMillis(Context context,
                                                  long timeInMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        return DateUtils.getLocalizedWeekdayName(context, calendar.get(Calendar.DAY_OF_WEEK));
    }

    /**
     * Builds seven labels (today, tomorrow, then the weekday names of the next five days) and
     * returns the first dayCount; a dayCount above 7 throws IndexOutOfBoundsException and a
     * negative one fails in the ArrayList constructor.
     */
    public static List<String> getDayLabels(Context context, boolean uppercase, int dayCount) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        final List<String> weekDays = new ArrayList<String>(7);
        if (uppercase) {
            weekDays.add(context.getString(R.string.TODAY).toUpperCase());
            weekDays.add(context.getString(R.string.TOMORROW).toUpperCase());
        } else {
            weekDays.add(context.getString(R.string.TODAY));
            weekDays.add(context.getString(R.string.TOMORROW));
        }

        for (int i = 2; i < 7; i++) {
            // Calendar weekdays run 1..7 from Sunday, so sums past 7 wrap: on a Friday (6), i=2
            // gives 8, wrapped to 1, Sunday.
            int weekday = calendar.get(Calendar.DAY_OF_WEEK) + i;
            if (weekday > 7) {
                weekday -= 7;
            }
            String weekdayLabel = DateUtils.getLocalizedWeekdayName(context, weekday);
            if (uppercase) {
                weekdayLabel = weekdayLabel.toUpperCase();
            }
            weekDays.add(weekdayLabel);
        }

        final List<String> retDays = new ArrayList<String>(dayCount);
        for (int i = 0; i < dayCount; i++) {
            retDays.add(weekDays.get(i));
        }

        return retDays;
    }

    /**
     * Maps Calendar.SUNDAY through SATURDAY to resource strings; any other value yields an empty
     * string.
     */
    public static String getLocalizedWeekdayName(Context context, int dayOfWeek) {
        String result = "";

        switch (dayOfWeek) {
            case Calendar.MONDAY:
                result = context.getResources().getString(R.string.MONDAY);
                break;
            case Calendar.TUESDAY:
                result = context.getResources().getString(R.string.TUESDAY);
                break;
            case Calendar.WEDNESDAY:
                result = context.getResources().getString(R.string.WEDNESDAY);
                break;
            case Calendar.THURSDAY:
                result = context.getResources().getString(R.string.THURSDAY);
                break;
            case Calendar.FRIDAY:
                result = context.getResources().getString(R.string.FRIDAY);
                break;
            case Calendar.SATURDAY:
                result = context.getResources().getString(R.string.SATURDAY);
                break;
            case Calendar.SUNDAY:
                result = context.getResources().getString(R.string.SUNDAY);
                break;
        }

        return result;
    }

    /**
     * Return device timezone offset in milliseconds
     */
    public static long getTimezoneOffsetMillis() {
        Calendar calendar = Calendar.getInstance();

        // Zone plus DST offset at the current moment, e.g. 3,600,000 + 3,600,000 = 7,200,000 in a
        // UTC+1 zone during summer time.
        long localTimezoneOffsetMillis = calendar.get(Calendar.ZONE_OFFSET) + Calendar.getInstance().get(Calendar.DST_OFFSET);
        return localTimezoneOffsetMillis;
    }

    /**
     * Formats the raw server milliseconds in the device zone, without the toDeviceTime shift that
     * getServerTime applies.
     */
    public static String formatServerTime(String format) {
        return formatTimestamp(ConfigurationCache.getInstance().getServerTimeMillis(), format);
    }

    /**
     * Device clock as HH:mm.
     */
    public static String getCurrentTime(){

        return formatDateSafe(Calendar.getInstance().getTime(), TIME_FORMAT);
    }

    /**
     * Device clock as yyyy-MM-dd.
     */
    public static String getCurrentDate(){

        return formatDateSafe(Calendar.getInstance().getTime(), DATE_FORMAT_ISO);
    }
}
