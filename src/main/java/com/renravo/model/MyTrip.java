/*
 * Describes a passenger's booking on a trip, with its route, departure time and three status
 * flags, and turns it into an Android Parcel and back. The departure Calendar goes into the parcel
 * as a DateConverter string and each boolean as one byte. writeToParcel and createFromParcel must
 * therefore keep the same field order and types.
 */
package com.renravo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.renravo.Tools.DateUtils.DateConverter;

import java.util.Calendar;

public class MyTrip implements Parcelable {
    public long passengerId;
    public long tripId;
    public String origin;
    public String destination;
    public Calendar departureTime;
    public boolean confirmed;
    public boolean done;
    public boolean rated;

    public static final Parcelable.Creator<MyTrip> CREATOR = new Parcelable.Creator<MyTrip>() {

        @Override
        public MyTrip[] newArray(int size) {
            return new MyTrip[size];
        }

        @Override
        public MyTrip createFromParcel(Parcel in) {
            MyTrip myTrip = new MyTrip();
            myTrip.passengerId = in.readLong();
            myTrip.tripId = in.readLong();
            myTrip.origin = in.readString();
            myTrip.destination = in.readString();
            // The departure time is stored as text, so stringToCalendar must accept whatever
            // calendarToString wrote in writeToParcel.
            myTrip.departureTime = DateConverter.stringToCalendar(in.readString());
            // Any nonzero byte reads as true, and writeToParcel only ever writes 0 or 1.
            myTrip.confirmed = in.readByte() != 0;
            myTrip.done = in.readByte() != 0;
            myTrip.rated = in.readByte() != 0;
            return myTrip;
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.passengerId);
        dest.writeLong(this.tripId);
        dest.writeString(this.origin);
        dest.writeString(this.destination);
        dest.writeString(DateConverter.calendarToString(this.departureTime));
        // The three flags take one byte each, in the order confirmed, done, rated, which the reads
        // above follow.
        dest.writeByte((byte) (this.confirmed ? 1 : 0));
        dest.writeByte((byte) (this.done ? 1 : 0));
        dest.writeByte((byte) (this.rated ? 1 : 0));
    }
}
