/*
 * Holds one TV channel or live item, with its name, URLs, images and start and end times kept as
 * strings, and can be passed between Android components as a Parcelable. The Parcel constructor
 * and writeToParcel must keep the same field order. The start and end strings are turned into
 * epoch milliseconds or into a localized label only when asked.
 */
package pl.prinodex.cpgo.Media;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import pl.prinodex.cpgo.GUI.Activities.MainActivity;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Utils.helpers.DateUtils;

public class ChannelItem implements Parcelable {
    public String id;
    public boolean live;
    public String name;
    public String startDate;
    public String endDate;
    public String url;

    public String image;
    public String logo;
    public String extra;
    /**
     * Not written to the Parcel, so an item rebuilt through CREATOR has media set to null.
     */
    public MediaDef media;

    /**
     * Starts at -1 and travels through the Parcel, so a number that was never set is still -1
     * after unparcelling.
     */
    public int channelNumber = -1;

    public ChannelItem() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: id, live, name, startDate, endDate, image,
     * url, logo, extra, channelNumber. Reordering either side shifts every later field.
     */
    public ChannelItem(Parcel in) {
        this.id = in.readString();
        // live travels as one byte, 1 for true and 0 for false.
        this.live = in.readByte() != 0;
        this.name = in.readString();
        this.startDate = in.readString();
        this.endDate = in.readString();
        this.image = in.readString();
        this.url = in.readString();
        this.logo = in.readString();
        this.extra = in.readString();
        this.channelNumber = in.readInt();
    }

    public static final Creator<ChannelItem> CREATOR = new Creator<ChannelItem>() {
        public ChannelItem createFromParcel(Parcel in) {
            return new ChannelItem(in);
        }

        public ChannelItem[] newArray(int size) {
            return new ChannelItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeByte((byte) (live ? 1 : 0));
        dest.writeString(name);
        dest.writeString(startDate);
        dest.writeString(endDate);
        dest.writeString(image);
        dest.writeString(url);
        dest.writeString(logo);
        dest.writeString(extra);
        dest.writeInt(channelNumber);
    }


    public long getStartTimestamp() {
        // The pattern expects a literal trailing Z. How a null or malformed startDate is handled
        // depends on DateUtils.parseDate.
        return DateUtils.parseDate(startDate, "yyyy-MM-dd'T'HH:mm:ss'Z'").getTime();
    }

    public long getEndTimestamp() {
        return DateUtils.parseDate(endDate, "yyyy-MM-dd'T'HH:mm:ss'Z'").getTime();
    }

    /**
     * Returns the start date as week day name, dd.MM.yyyy and HH:mm, or a no data text
     *
     * @return date as a string
     */
    public String getLiveStartDate() {
        if (startDate != null) {
            try {
                // This pattern has no Z. SimpleDateFormat.parse(String) stops after the seconds
                // and ignores trailing text, so values ending in Z also parse, read in the
                // device's default time zone.
                SimpleDateFormat fmt1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                SimpleDateFormat fmt2 = new SimpleDateFormat("dd.MM.yyyy");
                SimpleDateFormat fmt3 = new SimpleDateFormat("HH:mm");

                Date date = fmt1.parse(startDate);
                String dateStr = fmt2.format(date);
                String dateTimeStr = fmt3.format(date);

                Calendar calendar = Calendar.getInstance();
                // Calendar.DAY_OF_WEEK yields 1 for Sunday through 7 for Saturday, which matches
                // the ChannelsProgram constants.
                calendar.setTime(date);

                // The result is the weekday name, a comma, dd.MM.yyyy, a newline, then the hour
                // abbreviation followed directly by HH:mm. It needs a MainActivity instance.
                return ChannelsProgram.getWeekDayName(calendar.get(Calendar.DAY_OF_WEEK)) + ", " + dateStr + "\n" + MainActivity.getInstance().getString(R.string.hour_abb) + dateTimeStr;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // Reached when startDate is null or fails to parse; this path also needs a MainActivity
        // instance.
        return MainActivity.getInstance().getString(R.string.transmission_no_data);
    }

}
