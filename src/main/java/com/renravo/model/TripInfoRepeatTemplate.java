/*
 * Describes how a trip repeats: a first departure, a day count, a weekly pattern string, and
 * separate departure times for Thursdays and Fridays. A template can be built from fields, read
 * from the JSON object that TripInfo nests under RepeatTemplate, or carried through a Parcel by
 * writeToParcel and its CREATOR. The writer and reader must keep the same field order.
 */
package com.renravo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.renravo.Tools.DateUtils.DateConverter;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class TripInfoRepeatTemplate implements Parcelable {

    /**
     * Stays -1 when the template is built from fields or the JSON has no ID key.
     */
    public long id = -1;
    public Calendar firstDepartureTime;
    public int daysCount;
    public String weeklyPattern;
    public String thursdaysDepartureTime;
    public String fridaysDepartureTime;

    public TripInfoRepeatTemplate() {}

    public TripInfoRepeatTemplate(Calendar firstDepartureTime, int daysCount, String weeklyPattern,
                       String thursdaysDepartureTime, String fridaysDepartureTime) {
        this.firstDepartureTime = firstDepartureTime;
        this.daysCount = daysCount;
        this.weeklyPattern = weeklyPattern;
        this.thursdaysDepartureTime = thursdaysDepartureTime;
        this.fridaysDepartureTime = fridaysDepartureTime;
    }

    /**
     * ID is optional, and the other keys are required; a JSONException is printed and leaves the
     * fields read so far. Each departure-time string is cut to its first five characters, so
     * "07:30:00" becomes "07:30". A string shorter than five characters throws
     * StringIndexOutOfBoundsException, which this catch does not handle.
     */
    public TripInfoRepeatTemplate(JSONObject templateObj) {
        try {
            if(templateObj.has("ID"))
                id = templateObj.getLong("ID");
            firstDepartureTime = DateConverter.toCalendar(templateObj.getString("FirstDepartureDateTimeStr"));
            daysCount = templateObj.getInt("DaysCount");
            weeklyPattern = templateObj.getString("WeeklyPattern");
            thursdaysDepartureTime = templateObj.getString("ThursdaysDepartureTime")
                                                .substring(0, 5);
            fridaysDepartureTime = templateObj.getString("FridaysDepartureTime")
                                                .substring(0, 5);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order must match readFromParcel below: a long, a date string, an int, then three
     * strings.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(DateConverter.toDateString(firstDepartureTime));
        dest.writeInt(daysCount);
        dest.writeString(weeklyPattern);
        dest.writeString(thursdaysDepartureTime);
        dest.writeString(fridaysDepartureTime);
    }

    public static final Parcelable.Creator<TripInfoRepeatTemplate> CREATOR =
                            new Parcelable.Creator<TripInfoRepeatTemplate>() {
        @Override
        public TripInfoRepeatTemplate createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        @Override
        public TripInfoRepeatTemplate[] newArray(int size) {
            return newArrayOf(size);
        }

        // Parses firstDepartureTime back through DateConverter, the inverse of the toDateString
        // call used when writing.
        private TripInfoRepeatTemplate readFromParcel(Parcel source) {
            TripInfoRepeatTemplate template = new TripInfoRepeatTemplate();
            template.id = source.readLong();
            template.firstDepartureTime = DateConverter.toCalendar(source.readString());
            template.daysCount = source.readInt();
            template.weeklyPattern = source.readString();
            template.thursdaysDepartureTime = source.readString();
            template.fridaysDepartureTime = source.readString();
            return template;
        }

        private TripInfoRepeatTemplate[] newArrayOf(int size) {
            return new TripInfoRepeatTemplate[size];
        }
    };
}
