/*
 * Holds one trip listing with its driver, car, route, preferences and request counters, and moves
 * it between three forms: a server JSON object (read by the JSONObject constructor, written by
 * toJson), a JSON string (fromJson), and an Android Parcel (writeToParcel and the CREATOR). Seat
 * offers and an optional repeat template are nested as TripSeatInfo and TripInfoRepeatTemplate
 * objects and travel with the trip in both formats. The parcel writer and reader must handle
 * fields in exactly the same order and types, because a Parcel carries no field names. isSameTrip
 * compares the listing fields of two instances.
 */
package com.renravo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.renravo.Tools.DateUtils.DateConverter;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TripInfo implements Parcelable
{
    public long id;
    public Calendar departureTime;
    public String model;
    public String carNo;
    public Calendar registerTime;
    public short seatCount;
    public String email;
    public String firstName;
    public String surname;
    public String cellPhone1;
    public String cellPhone2;
    public String fromCityName;
    /**
     * Starts at (0,0), so a trip whose JSON lacks coordinates still has a non-null point. toJson
     * and the parcel writer also turn a null point into 0,0.
     */
    public LatLng fromLatLng = new LatLng(0,0);
    public String fromDetail;
    public String toCityName;
    /**
     * Same (0,0) default and null handling as fromLatLng.
     */
    public LatLng toLatLng = new LatLng(0,0);
    public String toDetail;
    public String wayPoints;
    public String nationalId;
    public int age;
    public boolean married;
    public int userId;
    public String description;
    public String selfDescription;
    public boolean instagramVerified;
    public boolean verified;
    public boolean full;
    public boolean done;
    public Calendar doneTime;
    public String carType;
    public String color;
    public int viewCount;
    public String sex;
    public boolean deleted;
    public String userImage;
    public int minPrice;
    public int maxPrice;
    public boolean ladiesOnly;
    public boolean smokeFree;
    public boolean music;
    public boolean cooler;
    public boolean heater;
    public boolean restTime;
    public boolean petsFree;
    public byte midWay;
    public byte luggageType;
    public boolean cellPhoneVerified;
    public boolean bankAccountVerified;
    public boolean idCardVerified;
    public boolean emailVerified;
    public boolean sexVerified;
    public boolean isNowPassenger;
    public boolean passengerAccepted;
    public byte passengerSeatCount;
    public byte rate;
    public int rateCount;
    public int totalRequestsCount;
    public int acceptedRequestsCount;
    /**
     * Serialized by toJson as the Seats array and by the parcel writer as a TripSeatInfo array.
     */
    public List<TripSeatInfo> seats;
    /**
     * Written to JSON only when non-null, and always passed to the parcel, where null survives as
     * null.
     */
    public TripInfoRepeatTemplate repeatTemplate = null;
    /**
     * Set true only as the last step of the JSON constructor, so it stays false if any required
     * key is missing or mistyped. It also stays false for the other constructors and after a
     * parcel read.
     */
    public boolean loaded = false;

    /**
     * Empty instance used by the parcel reader, which assigns the fields one by one.
     */
    public TripInfo()
    {

    }

    /**
     * Creates a stub that carries only the id; every other field keeps its default and loaded
     * stays false.
     */
    public TripInfo(long id) {
        this.id = id;
    }

    /**
     * Keys fetched with a plain get call are required. A missing or mistyped one throws
     * JSONException, which is printed and ends parsing at that point, leaving earlier fields set
     * and later ones at their defaults. Keys guarded by has() are optional and keep the Java
     * default (false, 0, null, or the (0,0) point) when absent.
     */
    public TripInfo(JSONObject tripObj)
    {
        try
        {
            this.id = tripObj.getLong("ID");
            this.departureTime = DateConverter.toCalendar(tripObj.getString("DepartureDateTimeStr"));
            this.model = tripObj.getString("Model");
            this.carNo = tripObj.getString("CarNo");
            this.registerTime = DateConverter.toCalendar(tripObj.getString("RegisterDateTimeStr"));
            // Narrowed from int to short, so only values within the short range survive unchanged.
            this.seatCount = (short) tripObj.getInt("SeatCount");
            this.email = tripObj.getString("Email");
            this.firstName = tripObj.getString("FirstName");
            this.surname = tripObj.getString("Surname");
            this.cellPhone1 = tripObj.getString("CellPhone1");
            this.cellPhone2 = tripObj.getString("CellPhone2");
            this.fromCityName = tripObj.getString("FromCityName");

            // Only the latitude key is tested. If it exists, the longitude key must exist too, or
            // the JSONException ends parsing here.
            if (tripObj.has("FromLatLnglatitude"))
                this.fromLatLng = new LatLng(tripObj.getDouble("FromLatLnglatitude"),
                        tripObj.getDouble("FromLatLnglongitude"));

            this.fromDetail = tripObj.getString("FromDetail");
            this.toCityName = tripObj.getString("ToCityName");

            if (tripObj.has("ToLatLnglatitude"))
                this.toLatLng = new LatLng(tripObj.getDouble("ToLatLnglatitude"),
                        tripObj.getDouble("ToLatLnglongitude"));

            this.toDetail = tripObj.getString("ToDetail");
            this.wayPoints = tripObj.getString("WayPoints");
            // The value is trimmed before the check, so a padded " null " also becomes an empty
            // string.
            this.nationalId = tripObj.getString("NationalID").trim();
            if(nationalId.equals("null")) nationalId = "";
            this.age = tripObj.getInt("Age");
            this.married = tripObj.getBoolean("Married");
            this.userId = tripObj.getInt("UserId");
            this.description = tripObj.getString("Description");

            // Optional. When absent, selfDescription stays null.
            if (tripObj.has("SelfDescription"))
                this.selfDescription = tripObj.getString("SelfDescription");

            this.verified = tripObj.getBoolean("Verified");
            this.full = tripObj.getBoolean("Full");
            this.done = tripObj.getBoolean("Done");
            // An empty string marks a trip with no completion time, and doneTime then stays null.
            // toJson and writeToParcel write "" for a null doneTime, so this check keeps both
            // round trips consistent.
            String doneTimeStr = tripObj.getString("DoneDateTimeStr");
            if (! doneTimeStr.equals(""))
                this.doneTime = DateConverter.toCalendar(doneTimeStr);
            this.carType = tripObj.getString("CarType");
            this.color = tripObj.getString("Color");
            this.viewCount = tripObj.getInt("ViewCount");
            this.sex = tripObj.getString("Sex");
            this.deleted = tripObj.getBoolean("Deleted");
            this.userImage = tripObj.getString("UserImage");
            this.minPrice = tripObj.getInt("MinPrice");
            this.maxPrice = tripObj.getInt("MaxPrice");
            this.ladiesOnly = tripObj.getBoolean("LadiesOnly");
            this.smokeFree = tripObj.getBoolean("SmokeFree");
            this.music = tripObj.getBoolean("Music");
            this.cooler = tripObj.getBoolean("Cooler");
            this.heater = tripObj.getBoolean("Heater");
            this.restTime = tripObj.getBoolean("RestTime");
            this.petsFree = tripObj.getBoolean("PetsFree");
            // Byte casts keep only the low eight bits, so a value of 300 would become 44. The same
            // applies to LuggageType, PassengerSeatCount and Rate below.
            if (tripObj.has("MidWay"))
                this.midWay = (byte) tripObj.getInt("MidWay");
            this.luggageType = (byte) tripObj.getInt("LuggageType");
            // These verification flags are optional and stay false when their key is absent.
            if (tripObj.has("CellPhoneVerified"))
                this.cellPhoneVerified = tripObj.getBoolean("CellPhoneVerified");
            if (tripObj.has("BankAccountVerified"))
                this.bankAccountVerified = tripObj.getBoolean("BankAccountVerified");
            if (tripObj.has("IdCardVerified"))
                this.idCardVerified = tripObj.getBoolean("IdCardVerified");
            if (tripObj.has("EmailVerified"))
                this.emailVerified = tripObj.getBoolean("EmailVerified");
            if (tripObj.has("SexVerified"))
                this.sexVerified = tripObj.getBoolean("SexVerified");
            if (tripObj.has("InstagramVerified"))
                this.instagramVerified = tripObj.getBoolean("InstagramVerified");
            // Unlike the flags above, these passenger keys are required.
            this.isNowPassenger = tripObj.getBoolean("IsNowPassenger");
            this.passengerAccepted = tripObj.getBoolean("PassengerAccepted");
            this.passengerSeatCount = (byte) tripObj.getInt("PassengerSeatCount");

            // Rate and the request counters are optional; absent keys leave them at 0.
            if (tripObj.has("Rate"))
                this.rate = (byte) tripObj.getInt("Rate");
            if (tripObj.has("RateCount"))
                this.rateCount = tripObj.getInt("RateCount");
            if (tripObj.has("TotalRequestsCount"))
                this.totalRequestsCount = tripObj.getInt("TotalRequestsCount");
            if (tripObj.has("AcceptedRequestsCount"))
                this.acceptedRequestsCount = tripObj.getInt("AcceptedRequestsCount");
            // An empty or absent array leaves seats null rather than an empty list. A parcel
            // round-trip, by contrast, always yields a list.
            JSONArray seatsArray = tripObj.optJSONArray("Seats");

            if (seatsArray != null && seatsArray.length() > 0)
            {
                seats = new ArrayList<>();
                for (int i = 0; i < seatsArray.length(); i++)
                {
                    JSONObject seatObj = seatsArray.getJSONObject(i);
                    TripSeatInfo seat = new TripSeatInfo();
                    // Seat keys are lower-case except ID; toJson writes the same names back.
                    seat.id = seatObj.getInt("ID");
                    seat.price = seatObj.getInt("price");
                    seat.count = (byte) seatObj.getInt("count");
                    seat.desc = seatObj.getString("desc");
                    seats.add(seat);
                }
            }

            // isNull is true both when the key is absent and when it maps to JSON null, so either
            // case leaves repeatTemplate null.
            if (! tripObj.isNull("RepeatTemplate")) {
                JSONObject templateObj = tripObj.getJSONObject("RepeatTemplate");
                repeatTemplate = new TripInfoRepeatTemplate(templateObj);
            }

            loaded = true;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns null only when the text is not a JSON object. A valid object with missing keys still
     * yields an instance, with loaded left false.
     */
    public static TripInfo fromJson(String jsonStr)
    {
        try
        {
            JSONObject jObject = new JSONObject(jsonStr);
            return new TripInfo(jObject);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Writes the same key names the JSON constructor reads, so the output can be fed back to
     * fromJson. Coordinates are always written, with 0 for a null point. The seat and template
     * sections are added only when those fields are non-null. Any JSONException is printed, and
     * the object built so far is still returned as text.
     */
    public String toJson()
    {
        JSONObject jObject = new JSONObject();
        try
        {
            jObject.put("ID", id);
            jObject.put("DepartureDateTimeStr", DateConverter.toDateString(departureTime));
            jObject.put("Model", model);
            jObject.put("CarNo", carNo);
            jObject.put("RegisterDateTimeStr", DateConverter.toDateString(registerTime));
            jObject.put("SeatCount", seatCount);
            jObject.put("Email", email);
            jObject.put("FirstName", firstName);
            jObject.put("Surname", surname);
            jObject.put("CellPhone1", cellPhone1);
            jObject.put("CellPhone2", cellPhone2);
            jObject.put("FromCityName", fromCityName);
            jObject.put("FromLatLnglatitude", fromLatLng == null ? 0 : fromLatLng.latitude);
            jObject.put("FromLatLnglongitude", fromLatLng == null ? 0 : fromLatLng.longitude);

            jObject.put("FromDetail", fromDetail);
            jObject.put("ToCityName", toCityName);
            jObject.put("ToLatLnglatitude", toLatLng == null ? 0 : toLatLng.latitude);
            jObject.put("ToLatLnglongitude", toLatLng == null ? 0 : toLatLng.longitude);
            jObject.put("ToDetail", toDetail);
            jObject.put("WayPoints", wayPoints);
            jObject.put("NationalID", nationalId);
            jObject.put("Age", age);
            jObject.put("Married", married);
            jObject.put("UserId", userId);
            jObject.put("Description", description);
            // A null value makes put drop the key. The reader accepts that for SelfDescription
            // because it checks has() first.
            jObject.put("SelfDescription", selfDescription);
            jObject.put("InstagramVerified", instagramVerified);
            jObject.put("Verified", verified);
            jObject.put("Full", full);
            jObject.put("Done", done);
            jObject.put("DoneDateTimeStr", doneTime == null ? "" : DateConverter.toDateString(doneTime));
            jObject.put("CarType", carType);
            jObject.put("Color", color);
            jObject.put("ViewCount", viewCount);
            jObject.put("Sex", sex);
            jObject.put("Deleted", deleted);
            jObject.put("UserImage", userImage);
            jObject.put("MinPrice", minPrice);
            jObject.put("MaxPrice", maxPrice);
            jObject.put("LadiesOnly", ladiesOnly);
            jObject.put("SmokeFree", smokeFree);
            jObject.put("Music", music);
            jObject.put("Cooler",cooler);
            jObject.put("Heater", heater);
            jObject.put("RestTime", restTime);
            jObject.put("PetsFree", petsFree);
            jObject.put("MidWay",midWay);
            jObject.put("LuggageType", luggageType);
            jObject.put("CellPhoneVerified", cellPhoneVerified);
            jObject.put("BankAccountVerified", bankAccountVerified);
            jObject.put("IdCardVerified", idCardVerified);
            jObject.put("EmailVerified", emailVerified);
            jObject.put("SexVerified", sexVerified);
            jObject.put("IsNowPassenger", isNowPassenger);
            jObject.put("PassengerAccepted", passengerAccepted);
            jObject.put("PassengerSeatCount", passengerSeatCount);
            jObject.put("Rate", rate);
            jObject.put("RateCount", rateCount);
            jObject.put("TotalRequestsCount", totalRequestsCount);
            jObject.put("AcceptedRequestsCount", acceptedRequestsCount);

            // Skipped entirely when seats is null, so the output then has no Seats key.
            if (seats != null)
            {
                JSONArray seatsArray = new JSONArray();

                for (TripSeatInfo seat : seats)
                {
                    JSONObject seatObj = new JSONObject();
                    seatObj.put("ID", seat.id);
                    seatObj.put("price", seat.price);
                    seatObj.put("count", seat.count);
                    seatObj.put("desc", seat.desc);
                    seatsArray.put(seatObj);
                }

                jObject.put("Seats", seatsArray);
            }

            if (repeatTemplate != null)
            {
                // Mirrors the keys TripInfoRepeatTemplate(JSONObject) reads. The two
                // departure-time strings must hold at least five characters, since that reader
                // keeps only their first five.
                JSONObject templateObj = new JSONObject();
                templateObj.put("ID", repeatTemplate.id);
                templateObj.put("FirstDepartureDateTimeStr", DateConverter.toDateString(repeatTemplate.firstDepartureTime));
                templateObj.put("WeeklyPattern", repeatTemplate.weeklyPattern);
                templateObj.put("DaysCount", repeatTemplate.daysCount);
                templateObj.put("ThursdaysDepartureTime", repeatTemplate.thursdaysDepartureTime);
                templateObj.put("FridaysDepartureTime",  repeatTemplate.fridaysDepartureTime);
                jObject.put("RepeatTemplate", templateObj);
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return jObject.toString();
    }

    /**
     * Compares the listing fields of two trips with short-circuit &&, stopping at the first
     * difference. Not compared: done, doneTime, viewCount, the passenger and rating values, the
     * request counters, the verification flags other than verified and instagramVerified, seats,
     * repeatTemplate and loaded. Trips that differ only there count as the same. Calendars are
     * compared with Calendar.equals, which checks calendar settings such as the time zone as well
     * as the instant.
     */
    public boolean isSameTrip(TripInfo trip)
    {

        // For each coordinate pair, the three clauses accept either two nulls or two non-null
        // points with exactly equal latitude and longitude doubles. One null and one non-null
        // fails the check.
        return id == trip.id     &&
        departureTime.equals(trip.departureTime) &&
        model.equals(trip.model) &&
        carNo.equals(trip.carNo) &&
        registerTime.equals(trip.registerTime)   &&
        seatCount == trip.seatCount              &&
        email.equals(trip.email)        &&
        firstName.equals(trip.firstName)&&
        surname.equals(trip.surname)    &&
        cellPhone1.equals(trip.cellPhone1)       &&
        cellPhone2.equals(trip.cellPhone2)       &&
        fromCityName.equals(trip.fromCityName)   &&
        (fromLatLng != null || trip.fromLatLng == null) &&
        (fromLatLng == null || trip.fromLatLng != null) &&
        (fromLatLng == null || trip.fromLatLng == null ||
                fromLatLng.latitude == trip.fromLatLng.latitude &&
                fromLatLng.longitude == trip.fromLatLng.longitude)&&
        fromDetail.equals(trip.fromDetail)&&
        toCityName.equals(trip.toCityName)&&
        (toLatLng != null || trip.toLatLng == null) &&
        (toLatLng == null || trip.toLatLng != null) &&
        (toLatLng == null || trip.toLatLng == null ||
                toLatLng.latitude == trip.toLatLng.latitude &&
                toLatLng.longitude == trip.toLatLng.longitude)&&
        toDetail.equals(trip.toDetail)    &&
        wayPoints.equals(trip.wayPoints)  &&
        nationalId.equals(trip.nationalId)&&
        age == trip.age                   &&
        married == trip.married           &&
        userId == trip.userId             &&
        description.equals(trip.description)&&
        selfDescription.equals(trip.selfDescription)&&
        instagramVerified == trip.instagramVerified&&
        verified == trip.verified         &&
        full == trip.full                 &&
        carType.equals(trip.carType)      &&
        color.equals(trip.color)          &&
        sex.equals(trip.sex)              &&
        deleted == trip.deleted           &&
        userImage.equals(trip.userImage)  &&
        minPrice == trip.minPrice         &&
        maxPrice == trip.maxPrice         &&
        ladiesOnly == trip.ladiesOnly     &&
        smokeFree  == trip.smokeFree      &&
        music      == trip.music          &&
        cooler     == trip.cooler         &&
        heater     == trip.heater         &&
        restTime   == trip.restTime       &&
        petsFree   == trip.petsFree       &&
        midWay     == trip.midWay         &&
        luggageType == trip.luggageType;
    }

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Field order and types here must match readFromParcel exactly. Booleans go out as one byte
     * each (1 or 0), seatCount is widened to an int, and dates are sent as strings through
     * DateConverter. A null coordinate pair becomes 0,0, and a null doneTime becomes an empty
     * string.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeLong(id);
        dest.writeString(DateConverter.toDateString(departureTime));
        dest.writeString(model);
        dest.writeString(carNo);
        dest.writeString(DateConverter.toDateString(registerTime));
        dest.writeInt(seatCount);
        dest.writeString(email);
        dest.writeString(firstName);
        dest.writeString(surname);
        dest.writeString(cellPhone1);
        dest.writeString(cellPhone2);
        dest.writeString(fromCityName);
        dest.writeDouble(fromLatLng == null ? 0 : fromLatLng.latitude);
        dest.writeDouble(fromLatLng == null ? 0 : fromLatLng.longitude);
        dest.writeString(fromDetail);
        dest.writeString(toCityName);
        dest.writeDouble(toLatLng == null ? 0 : toLatLng.latitude);
        dest.writeDouble(toLatLng == null ? 0 : toLatLng.longitude);
        dest.writeString(toDetail);
        dest.writeString(wayPoints);
        dest.writeString(nationalId);
        dest.writeInt(age);
        dest.writeByte(married ? (byte) 1 : (byte) 0);
        dest.writeInt(userId);
        dest.writeString(description);
        dest.writeString(selfDescription);
        dest.writeByte(instagramVerified ? (byte) 1 : (byte) 0);
        dest.writeByte(verified ? (byte) 1 : (byte) 0);
        dest.writeByte(full ? (byte) 1 : (byte) 0);
        dest.writeByte(done ? (byte) 1 : (byte) 0);
        dest.writeString(doneTime == null ? "" : DateConverter.toDateString(doneTime));
        dest.writeString(carType);
        dest.writeString(color);
        dest.writeInt(viewCount);
        dest.writeString(sex);
        dest.writeByte(deleted ? (byte) 1 : (byte) 0);
        dest.writeString(userImage);
        dest.writeInt(minPrice);
        dest.writeInt(maxPrice);
        dest.writeByte(ladiesOnly ? (byte) 1 : (byte) 0);
        dest.writeByte(smokeFree ? (byte) 1 : (byte) 0);
        dest.writeByte(music ? (byte) 1 : (byte) 0);
        dest.writeByte(cooler ? (byte) 1 :(byte) 0);
        dest.writeByte(heater ? (byte) 1 : (byte) 0);
        dest.writeByte(restTime ? (byte) 1 : (byte) 0);
        dest.writeByte(petsFree ? (byte) 1 : (byte) 0);
        dest.writeByte(midWay);
        dest.writeByte(luggageType);
        dest.writeByte(cellPhoneVerified ? (byte) 1 : (byte) 0);
        dest.writeByte(bankAccountVerified ? (byte) 1 : (byte) 0);
        dest.writeByte(idCardVerified ? (byte) 1 : (byte) 0);
        dest.writeByte(emailVerified ? (byte) 1 : (byte) 0);
        dest.writeByte(sexVerified ? (byte) 1 : (byte) 0);
        dest.writeByte(isNowPassenger ? (byte) 1 : (byte) 0);
        dest.writeByte(passengerAccepted ? (byte) 1 : (byte) 0);
        dest.writeByte(passengerSeatCount);
        dest.writeByte(rate);
        dest.writeInt(rateCount);
        dest.writeInt(totalRequestsCount);
        dest.writeInt(acceptedRequestsCount);

        if (seats != null)
        {
            TripSeatInfo[] items = new  TripSeatInfo[seats.size()];
            for (int i = 0; i < seats.size(); i++)
            {
                items[i] = seats.get(i);
            }
            // writeParcelableArray records each element's class name, which lets
            // readParcelableArray rebuild the seats through TripSeatInfo's CREATOR.
            dest.writeParcelableArray(items, flags);
        }
        else
        {
            // the reader always expects a seat array here
            dest.writeParcelableArray(new TripSeatInfo[0], flags);
        }

        // A null template is written as a null marker and readParcelable then returns null, so no
        // guard is needed on either side.
        dest.writeParcelable(repeatTemplate, flags);
    }

    /**
     * Prefers cellPhone1 when it is non-null and non-empty. Otherwise it returns cellPhone2 as is,
     * which may itself be empty or null.
     */
    public String getContactPhone()
    {
        if (cellPhone1 != null && cellPhone1.length() != 0)
            return cellPhone1;
        else
            return cellPhone2;
    }

    /**
     * Joins the first name, a space, the surname's first character and " ...". For example, first
     * name F with surname Xyz gives "F X ...". The surname needs at least one character, because
     * index 0 is read.
     */
    public String getShortName()
    {
        return firstName + " " + surname.toCharArray()[0] + " ...";
    }

    public String getFullName()
    {
        return  firstName + " " + surname;
    }

    /**
     * Lets Android rebuild TripInfo objects and arrays from a Parcel; both public methods delegate
     * to private helpers.
     */
    public static final Parcelable.Creator<TripInfo> CREATOR = new Parcelable.Creator<TripInfo>()
    {
        @Override
        public TripInfo createFromParcel(Parcel source)
        {
            return readFromParcel(source);
        }

        @Override
        public TripInfo[] newArray(int size)
        {
            return newArrayOf(size);
        }

        // Reads values in the order writeToParcel wrote them. Changing either side without the
        // other shifts every later read. Coordinates always come back as non-null LatLng objects,
        // seats as a list that may be empty, and loaded stays false.
        private TripInfo readFromParcel(Parcel source)
        {
                TripInfo tripInfo = new TripInfo();
                tripInfo.id = source.readLong();
                tripInfo.departureTime = DateConverter.toCalendar(source.readString());
                tripInfo.model = source.readString();
                tripInfo.carNo = source.readString();
                tripInfo.registerTime = DateConverter.toCalendar(source.readString());
                tripInfo.seatCount = (short) source.readInt();
                tripInfo.email = source.readString();
                tripInfo.firstName = source.readString();
                tripInfo.surname = source.readString();
                tripInfo.cellPhone1 = source.readString();
                tripInfo.cellPhone2 = source.readString();
                tripInfo.fromCityName = source.readString();
                // Java evaluates arguments left to right, so the first double read is the
                // latitude, matching the write order.
                tripInfo.fromLatLng = new LatLng(source.readDouble(), source.readDouble());
                tripInfo.fromDetail = source.readString();
                tripInfo.toCityName = source.readString();
                tripInfo.toLatLng = new LatLng(source.readDouble(), source.readDouble());
                tripInfo.toDetail = source.readString();
                tripInfo.wayPoints = source.readString();
                tripInfo.nationalId = source.readString();
                tripInfo.age = source.readInt();
                tripInfo.married = source.readByte() != 0 ;
                tripInfo.userId = source.readInt();
                tripInfo.description = source.readString();
                tripInfo.selfDescription = source.readString();
                tripInfo.instagramVerified = source.readByte() != 0;
                tripInfo.verified = source.readByte() != 0;
                tripInfo.full = source.readByte() != 0;
                tripInfo.done = source.readByte() != 0;
                String doneTimeStr = source.readString();
                // doneTimeStr is not null here, because the writer sends an empty string in place
                // of a null doneTime.
                if (! doneTimeStr.equals(""))
                    tripInfo.doneTime = DateConverter.toCalendar(doneTimeStr);
                tripInfo.carType = source.readString();
                tripInfo.color = source.readString();
                tripInfo.viewCount = source.readInt();
                tripInfo.sex = source.readString();
                tripInfo.deleted = source.readByte() != 0;
                tripInfo.userImage = source.readString();
                tripInfo.minPrice = source.readInt();
                tripInfo.maxPrice = source.readInt();
                tripInfo.ladiesOnly = source.readByte() != 0;
                tripInfo.smokeFree  = source.readByte() != 0;
                tripInfo.music      = source.readByte() != 0;
                tripInfo.cooler     = source.readByte() != 0;
                tripInfo.heater     = source.readByte() != 0;
                tripInfo.restTime   = source.readByte() != 0;
                tripInfo.petsFree   = source.readByte() != 0;
                tripInfo.midWay     = source.readByte();
                tripInfo.luggageType = source.readByte();
                tripInfo.cellPhoneVerified = source.readByte() != 0;
                tripInfo.bankAccountVerified = source.readByte() != 0;
                tripInfo.idCardVerified      = source.readByte() != 0;
                tripInfo.emailVerified       = source.readByte() != 0;
                tripInfo.sexVerified         = source.readByte() != 0;
                tripInfo.isNowPassenger      = source.readByte() != 0;
                tripInfo.passengerAccepted   = source.readByte() != 0;
                tripInfo.passengerSeatCount  = source.readByte();
                tripInfo.rate                = source.readByte();
                tripInfo.rateCount           = source.readInt();
                tripInfo.totalRequestsCount  = source.readInt();
                tripInfo.acceptedRequestsCount = source.readInt();
                // Passing TripSeatInfo's class loader lets the parcel resolve the seat class names
                // written by writeParcelableArray.
                Parcelable[] items = source.readParcelableArray(TripSeatInfo.class.getClassLoader());
                tripInfo.seats = new ArrayList<>();
                for (int i = 0; i < items.length; i++) {
                    tripInfo.seats.add((TripSeatInfo) items[i]);
                }
                tripInfo.repeatTemplate = (TripInfoRepeatTemplate) source.readParcelable(TripInfoRepeatTemplate.class.getClassLoader());
                return tripInfo;
        }

        private TripInfo[] newArrayOf(int size)
        {
            return new TripInfo[size];
        }
    };
}
