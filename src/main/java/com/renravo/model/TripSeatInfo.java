/*
 * Holds one seat offer of a trip: an id, a price, a seat count and a description. These are copied
 * in and out of a Parcel in a fixed order of long, int, byte and string, which the CREATOR's
 * reader must follow.
 */
package com.renravo.model;

import android.os.Parcel;
import android.os.Parcelable;

public class TripSeatInfo implements Parcelable
{
    public long id;
    public int price;
    /**
     * Only a byte. TripInfo casts the JSON count to byte, so counts above 127 wrap to negative
     * values.
     */
    public byte count;
    public String desc;

    public TripSeatInfo()
    {

    }

    public TripSeatInfo(long id, int price, byte count, String desc)
    {
        this.id = id;
        this.price = price;
        this.count = count;
        this.desc = desc;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeLong(this.id);
        dest.writeInt(this.price);
        dest.writeByte(this.count);
        dest.writeString(this.desc);
    }

    public static final Parcelable.Creator<TripSeatInfo> CREATOR = new Parcelable.Creator<TripSeatInfo>()
    {
        @Override
        public TripSeatInfo createFromParcel(Parcel source)
        {
            return readFromParcel(source);
        }

        @Override
        public TripSeatInfo[] newArray(int size)
        {
            return newArrayOf(size);
        }

        // Reads the four fields in the same order writeToParcel wrote them.
        private TripSeatInfo readFromParcel(Parcel in)
        {
            TripSeatInfo seat = new TripSeatInfo();
            seat.id = in.readLong();
            seat.price = in.readInt();
            seat.count = in.readByte();
            seat.desc = in.readString();
            return seat;
        }

        private TripSeatInfo[] newArrayOf(int size)
        {
            return new TripSeatInfo[size];
        }
    };
}
