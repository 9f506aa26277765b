/*
 * Stand-in server: stands in for the app's SOAP web service WSAndroid.asmx (namespace
 * http://tempuri.org/). It keeps users, sessions, cars, trips (seats, repeat series), seat requests,
 * alerts, ratings, support messages and images in memory, and answers each method in the encoding
 * the app's parser expects (plain, "#" + URL-encoded message, "$" when the session has no user,
 * URL-encoded JSON, Base64 of gzip of twice URL-encoded JSON, SearchTripsEx's prefixed form).
 * Support messages and client reports (presence, uploaded logs, pings) are printed on stdout for the
 * operator. The version info it offers is the system property standin.versionInfo (default none).
 */
package server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

final class TravelService
{
	static final class Session
	{
		int userId;
	}

	static final class User
	{
		int id;
		Map<String, Object> p = new LinkedHashMap<String, Object>();
		String[] car;
		String photo = "";
		String idCard = "";
		int rateSum, rateCount, credit;
	}

	static final class Trip
	{
		long id, departure, registered, doneTime;
		int ownerId, viewCount;
		Map<String, Object> d;
		List<Map<String, Object>> seats;
		Map<String, Object> template;
		boolean full, done, deleted;
	}

	static final class Request
	{
		long id, tripId, time;
		int userId, count;
		String comment;
		boolean accepted, passengerDone, ratedByDriver, ratedByPassenger;
	}

	static final class Alert
	{
		long id, param, time;
		int userId, type;
		String desc;
		boolean visited;
	}

	private static final String[] TEXT_KEYS = {"Password", "FirstName", "Surname", "NationalID", "Sex",
			"BirthDateStr", "BirthPlace", "CellPhone1", "CellPhone2", "CurrentCity", "CurrentArea", "HomePhone", "Job",
			"Education", "Email", "HomeAddress", "DrivingLicenseID", "PassportNo", "BankAccountNo", "BankAccontSheba",
			"BankAccountType", "SelfDescription"};
	/** Keys of a profile that the server sets, not the client. */
	private static final String[] SERVER_KEYS = {"ID", "CellPhoneVerified", "EmailVerified", "BankAccountVerified",
			"ImageUrl", "ImageUrlTemp", "CarInfo", "Rate", "RateCount", "InstagramRegistered", "InstagramVerified",
			"IdCardRegistered", "IdCardVerified", "IntroducingCode"};
	private static final String[] TRIP_TEXT = {"FromCityName", "FromDetail", "ToCityName", "ToDetail", "WayPoints",
			"Description"};
	private static final String[] TRIP_FLAGS = {"LadiesOnly", "SmokeFree", "Music", "Cooler", "Heater", "RestTime",
			"PetsFree"};
	private static final String[] ALERT_TEXT = {"", "",
			"درخواست جدید برای سفر شما",
			"درخواست شما پذیرفته شد",
			"مسافر درخواست خود را لغو کرد",
			"درخواست شما حذف شد"};

	private final SecureRandom random = new SecureRandom();
	private final Map<String, Session> sessions = new HashMap<String, Session>();
	private final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	private final Map<Long, Trip> trips = new LinkedHashMap<Long, Trip>();
	private final Map<Long, Request> requests = new LinkedHashMap<Long, Request>();
	private final List<Alert> alerts = new ArrayList<Alert>();
	private final Map<String, byte[]> images = new HashMap<String, byte[]>();
	private final List<Map<String, Object>> messages = new ArrayList<Map<String, Object>>();
	private final List<String> clientReports = new ArrayList<String>();
	private final List<String> cities, carTypes, colors;
	private long nextId = 1;
	private String host;

	TravelService(List<String> cities, List<String> carTypes, List<String> colors)
	{
		this.cities = cities;
		this.carTypes = carTypes;
		this.colors = colors;
	}

	/** The session named by the cookie value, or null. */
	synchronized Session session(String id)
	{
		return id == null ? null : sessions.get(id);
	}

	synchronized String newSession(Session s)
	{
		String id = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
		sessions.put(id, s);
		return id;
	}

	synchronized byte[] image(String name)
	{
		return images.get(name);
	}

	/** Runs one SOAP method; host (host:port) builds image URLs. Returns the result text. */
	synchronized String call(String method, Map<String, String> a, Session s, String host) throws IOException
	{
		this.host = host;
		User me = users.get(s.userId);
		switch (method)
		{
			case "CheckLogin": return checkLogin(json(a, "userInfoJsonStr"), s);
			case "RegisterUser": return registerUser(json(a, "registerInfoJsonStr"));
			case "ForgetPasswordNew": return forgetPassword(URLDecoder.decode(str(a, "email"), "UTF-8"));
			case "SendUserMessage":
				messages.add(json(a, "userMessageJsonStr"));
				System.out.println("stand-in server: SendUserMessage " + Json.write(messages.get(messages.size() - 1)));
				return "OK";
			case "GetTrip": return getTrip(lng(a, "tripId"), me);
			case "SearchTripsEx":
				if (me == null && bool(a, "loggedIn"))
					return "$";
				return search(a, me);
			case "GetAllCitiesList": return gz(Json.write(cities));
			case "GetAllCarTypesList": return gz(Json.write(carTypes));
			case "GetAllColorsList": return u1(Json.write(colors));
			case "GetServerDateTime": return Jalali.format(System.currentTimeMillis());
			// "latest code;name;size;minimum code"; set -Dstandin.versionInfo=2;1.1;0;1 to offer an update
			case "GetLatestVersionDownloadInfo": return System.getProperty("standin.versionInfo", "0;0;0;0");
			case "Presence":
			case "SendClientLog":
			case "RecieveClientPing":
				clientReports.add(method + " " + a);
				System.out.println("stand-in server: " + method + (method.equals("SendClientLog")
						? " token=" + str(a, "token") + ", log:\n" + gunzip(str(a, "logText")) : " " + a));
				return "OK";
		}
		if (me == null)
			return "$";
		switch (method)
		{
			case "UpdateUserInfo": return updateUser(me, json(a, "userInfoJsonStr"));
			case "UploadImage": return uploadImage(me, str(a, "jpegBase64"), str(a, "type"));
			case "getUserCarInfo":
				if (me.car == null)
					return "#";
				Map<String, Object> car = new LinkedHashMap<String, Object>();
				car.put("carType", me.car[0]);
				car.put("carModel", me.car[1]);
				car.put("carColor", me.car[2]);
				car.put("carNo", me.car[3]);
				return u1(Json.write(car));
			case "UpdateUserCarInfo":
				Map<String, Object> c = json(a, "carInfoJsonStr");
				me.car = new String[]{str(c, "carType"), str(c, "carModel"), str(c, "carColor"), str(c, "carNo")};
				return "OK";
			case "GetCredit":
				Map<String, Object> credit = new LinkedHashMap<String, Object>();
				credit.put("credit", me.credit);
				credit.put("chargePerTrip", 0);
				return gz(Json.write(credit));
			case "GetAlerts": return getAlerts(me, a);
			case "GetAlertsUnreadCount":
				int unread = 0;
				for (Alert al : alerts)
					if (al.userId == me.id && !al.visited)
						unread++;
				return String.valueOf(unread);
			case "FlagAlertAsRead":
				for (Alert al : alerts)
					if (al.id == lng(a, "AlertID") && al.userId == me.id)
					{
						al.visited = true;
						return "OK";
					}
				return fail("پیام پیدا نشد");
			case "GetMyTrips": return getMyTrips(me);
			case "GetUserTrips": return getUserTrips(me, (int) lng(a, "count"));
			case "GetTripPassengers": return getPassengers(me, lng(a, "tripId"));
			case "AcceptPassenger": return accept(me, lng(a, "passengerId"));
			case "DeleteRegisterAsPassenger": return rejectPassenger(me, lng(a, "passengerId"));
			case "RegisterAsPassenger": return registerAsPassenger(me, lng(a, "tripId"), (int) lng(a, "count"), str(a, "requestComment"));
			case "CancelRegisterAsPassenger": return cancelRequest(me, lng(a, "tripId"));
			case "RegisterTrip": return registerTrip(me, json(a, "registerTripInfoJsonStr"));
			case "EditTrip": return editTrip(me, lng(a, "tripId"), json(a, "editTripInfoJsonStr"), bool(a, "updateAll"));
			case "DeleteTrip": return deleteTrip(me, lng(a, "tripId"));
			case "FlagTripAsFull":
			case "DriverFlagTripAsDone":
				Trip t = trips.get(lng(a, "tripId"));
				if (t == null || t.deleted || t.ownerId != me.id)
					return fail(NO_TRIP);
				if (method.equals("FlagTripAsFull"))
					t.full = bool(a, "FlagAsFull");
				else
				{
					t.done = true;
					t.doneTime = System.currentTimeMillis();
				}
				return "OK";
			case "PassengerFlagTripAsDone":
				Request r = requests.get(lng(a, "passengerId"));
				if (r == null || r.userId != me.id || !r.accepted)
					return "#";
				r.passengerDone = true;
				return "OK";
			case "DriverRatePassenger": return rate(me, lng(a, "passengerId"), -1, (int) lng(a, "rate"));
			case "PassengerRateDriver": return rate(me, lng(a, "passengerId"), lng(a, "tripId"), (int) lng(a, "rate"));
		}
		throw new IllegalArgumentException("Unknown method " + method);
	}

	private static final String NO_TRIP = "سفر پیدا نشد";
	private static final String NO_REQUEST = "درخواست پیدا نشد";

	// ---- account

	private String checkLogin(Map<String, Object> d, Session s)
	{
		String email = str(d, "Email").trim(), phone = str(d, "CellPhone").trim(), pass = str(d, "Password");
		for (User u : users.values())
			if (pass.equals(str(u.p, "Password")) && (isUser(u, email) || isUser(u, phone)))
			{
				s.userId = u.id;
				return u1(Json.write(profile(u)));
			}
		return fail("نام کاربری یا رمز عبور اشتباه است");
	}

	/** Whether the login name is this user's email or cell phone. */
	private static boolean isUser(User u, String name)
	{
		return !name.isEmpty() && (name.equalsIgnoreCase(str(u.p, "Email")) || name.equals(str(u.p, "CellPhone1")));
	}

	private String takenBy(Map<String, Object> d, User self)
	{
		for (User u : users.values())
			if (u != self && (isUser(u, str(d, "Email")) || isUser(u, str(d, "CellPhone1"))))
				return fail("این ایمیل یا شماره تلفن قبلا ثبت شده است");
		return null;
	}

	private String registerUser(Map<String, Object> d)
	{
		if (str(d, "Password").isEmpty() || (str(d, "Email").isEmpty() && str(d, "CellPhone1").isEmpty()))
			return fail("ایمیل یا شماره تلفن و رمز عبور لازم است");
		String taken = takenBy(d, null);
		if (taken != null)
			return taken;
		User u = new User();
		u.id = users.size() + 1;
		copyProfile(u, d);
		users.put(u.id, u);
		return "OK";
	}

	private String updateUser(User me, Map<String, Object> d)
	{
		String taken = takenBy(d, me);
		if (taken != null)
			return taken;
		copyProfile(me, d);
		return "OK";
	}

	private static void copyProfile(User u, Map<String, Object> d)
	{
		for (Map.Entry<String, Object> e : d.entrySet())
			u.p.put(e.getKey(), e.getValue());
		for (String k : SERVER_KEYS)
			u.p.remove(k);
	}

	private String forgetPassword(String name)
	{
		for (User u : users.values())
			if (isUser(u, name.trim()))
			{
				String pass = String.valueOf(100000 + random.nextInt(900000));
				u.p.put("Password", pass);
				return "رمز عبور جدید شما: " + pass;
			}
		return fail("کاربری با این ایمیل پیدا نشد");
	}

	private String uploadImage(User me, String base64, String type)
	{
		byte[] jpeg = Base64.getMimeDecoder().decode(base64);
		String name = "u" + me.id + "_" + (nextId++);
		images.put(name, jpeg);
		if (type.equals("NationalCard") || type.equals("Identity"))
			me.idCard = name;
		else
			me.photo = name;
		return imageUrl(name, sex(me));
	}

	private Map<String, Object> profile(User u)
	{
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("ID", u.id);
		for (String k : TEXT_KEYS)
			m.put(k, k.equals("Sex") ? sex(u) : str(u.p, k));
		m.put("Married", bool(u.p, "Married"));
		m.put("BankID", (int) num(u.p, "BankID"));
		m.put("CellPhoneVerified", !str(u.p, "CellPhone1").isEmpty());
		m.put("EmailVerified", !str(u.p, "Email").isEmpty());
		boolean bank = bankCard(u);
		m.put("BankCardRegistered", bank);
		m.put("BankAccountVerified", bank);
		String photo = u.photo.isEmpty() ? "" : imageUrl(u.photo, sex(u));
		m.put("ImageUrl", photo);
		m.put("ImageUrlTemp", photo);
		m.put("CarInfo", u.car != null);
		m.put("Rate", rate(u));
		m.put("RateCount", u.rateCount);
		m.put("InstagramRegistered", false);
		m.put("InstagramVerified", false);
		m.put("IdCardRegistered", !u.idCard.isEmpty());
		m.put("IdCardVerified", !u.idCard.isEmpty());
		m.put("IntroducingCode", String.format(Locale.US, "RV%06d", u.id)); // the invite names an 8-letter code
		return m;
	}

	private static boolean bankCard(User u)
	{
		return !str(u.p, "BankAccountNo").isEmpty() || bool(u.p, "BankCardRegistered");
	}

	private static String sex(User u)
	{
		return str(u.p, "Sex").toUpperCase().startsWith("F") ? "F" : "M";
	}

	private static int rate(User u)
	{
		return u.rateCount == 0 ? 0 : Math.round((float) u.rateSum / u.rateCount);
	}

	private static int age(User u)
	{
		int[] n = Jalali.numbers(str(u.p, "BirthDateStr"));
		return n.length > 0 && n[0] > 1000 ? Jalali.currentYear() - n[0] : 0;
	}

	private String imageUrl(String name, String sex)
	{
		return "http://" + host + "/Image.ashx?img=" + (name.isEmpty() ? "" : name + "_thumb.jpg") + "&sex=" + sex;
	}

	// ---- trips

	private String registerTrip(User me, Map<String, Object> d)
	{
		long departure = Jalali.parse(str(d, "DepartureDateTimeStr"), -1);
		if (departure < 0 || seats(d).isEmpty())
			return fail("اطلاعات سفر کامل نیست");
		Map<String, Object> tpl = obj(d.get("RepeatTemplate"));
		if (tpl == null)
			return String.valueOf(newTrip(me, d, departure, null).id);
		tpl = new LinkedHashMap<String, Object>(tpl);
		tpl.put("ID", nextId++);
		Calendar first = Calendar.getInstance();
		first.setTimeInMillis(Jalali.parse(str(tpl, "FirstDepartureDateTimeStr"), departure));
		String hhmm = String.format(Locale.US, "%02d:%02d", first.get(Calendar.HOUR_OF_DAY), first.get(Calendar.MINUTE));
		for (String k : new String[]{"ThursdaysDepartureTime", "FridaysDepartureTime"})
			if (str(tpl, k).length() < 5)
				tpl.put(k, hhmm);
		tpl.put("FirstDepartureDateTimeStr", Jalali.format(first.getTimeInMillis()));
		String pattern = str(tpl, "WeeklyPattern");
		Trip firstTrip = null;
		Calendar day = (Calendar) first.clone();
		for (int k = 0; k < (int) num(tpl, "DaysCount"); k++, day.add(Calendar.DAY_OF_MONTH, 1))
		{
			int dow = day.get(Calendar.DAY_OF_WEEK);
			int index = dow == Calendar.SATURDAY ? 0 : dow; // the pattern runs Saturday..Friday
			if (index >= pattern.length() || pattern.charAt(index) != '1')
				continue;
			Calendar dep = (Calendar) day.clone();
			if (dow == Calendar.THURSDAY || dow == Calendar.FRIDAY)
			{
				int[] t = Jalali.numbers(str(tpl, dow == Calendar.THURSDAY ? "ThursdaysDepartureTime" : "FridaysDepartureTime"));
				dep.set(Calendar.HOUR_OF_DAY, t[0]);
				dep.set(Calendar.MINUTE, t.length > 1 ? t[1] : 0);
			}
			Trip t = newTrip(me, d, dep.getTimeInMillis(), tpl);
			if (firstTrip == null)
				firstTrip = t;
		}
		if (firstTrip == null)
			return fail("هیچ روزی برای تکرار انتخاب نشده است");
		return String.valueOf(firstTrip.id);
	}

	private Trip newTrip(User me, Map<String, Object> d, long departure, Map<String, Object> template)
	{
		Trip t = new Trip();
		t.id = nextId++;
		t.ownerId = me.id;
		t.registered = System.currentTimeMillis();
		t.template = template;
		setTrip(t, d, departure);
		trips.put(t.id, t);
		return t;
	}

	private void setTrip(Trip t, Map<String, Object> d, long departure)
	{
		t.d = new LinkedHashMap<String, Object>(d);
		t.d.remove("RepeatTemplate");
		t.seats = seats(d);
		t.departure = departure;
	}

	private List<Map<String, Object>> seats(Map<String, Object> d)
	{
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		if (d.get("Seats") instanceof List)
			for (Object o : (List<?>) d.get("Seats"))
			{
				Map<String, Object> seat = new LinkedHashMap<String, Object>();
				seat.put("ID", nextId++);
				seat.put("price", (long) num(obj(o), "price"));
				seat.put("count", (long) num(obj(o), "count"));
				seat.put("desc", str(obj(o), "desc"));
				out.add(seat);
			}
		return out;
	}

	private String editTrip(User me, long tripId, Map<String, Object> d, boolean updateAll)
	{
		Trip t = trips.get(tripId);
		if (t == null || t.deleted || t.ownerId != me.id)
			return fail(NO_TRIP);
		long departure = Jalali.parse(str(d, "DepartureDateTimeStr"), t.departure);
		if (updateAll && t.template != null)
		{
			// The series keeps its days; each trip takes the new details and the new time of its
			// weekday (Thursday's and Friday's own, else the main one), and so does the template.
			Map<String, Object> tpl = obj(d.get("RepeatTemplate"));
			for (String k : new String[]{"ThursdaysDepartureTime", "FridaysDepartureTime"})
				if (tpl != null)
					t.template.put(k, str(tpl, k));
			t.template.put("FirstDepartureDateTimeStr", Jalali.format(departure));
			for (Trip x : trips.values())
				if (x.template == t.template && !x.deleted && x != t)
					setTrip(x, d, seriesTime(x.departure, t.template, departure));
			departure = seriesTime(t.departure, t.template, departure);
		}
		else
			t.template = null;
		setTrip(t, d, departure);
		return "OK";
	}

	/** The day of departure at the series' time for its weekday; main gives the time of other days. */
	private static long seriesTime(long day, Map<String, Object> template, long main)
	{
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(main);
		int[] hm = {c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)};
		c.setTimeInMillis(day);
		int dow = c.get(Calendar.DAY_OF_WEEK);
		int[] own = Jalali.numbers(str(template, dow == Calendar.THURSDAY ? "ThursdaysDepartureTime" : "FridaysDepartureTime"));
		if ((dow == Calendar.THURSDAY || dow == Calendar.FRIDAY) && own.length > 1)
			hm = own;
		c.set(Calendar.HOUR_OF_DAY, hm[0]);
		c.set(Calendar.MINUTE, hm[1]);
		c.set(Calendar.SECOND, 0);
		return c.getTimeInMillis();
	}

	private String deleteTrip(User me, long tripId)
	{
		Trip t = trips.get(tripId);
		if (t == null || t.deleted || t.ownerId != me.id)
			return fail(NO_TRIP);
		t.deleted = true;
		for (Iterator<Request> it = requests.values().iterator(); it.hasNext(); )
		{
			Request r = it.next();
			if (r.tripId == t.id)
			{
				alert(r.userId, 5, t);
				it.remove();
			}
		}
		return "OK";
	}

	private int seatTotal(Trip t)
	{
		int n = 0;
		for (Map<String, Object> s : t.seats)
			n += (int) num(s, "count");
		return n;
	}

	private int freeSeats(Trip t)
	{
		int n = seatTotal(t);
		for (Request r : requests.values())
			if (r.tripId == t.id && r.accepted)
				n -= r.count;
		return n;
	}

	private Request requestOf(Trip t, User u)
	{
		if (u != null)
			for (Request r : requests.values())
				if (r.tripId == t.id && r.userId == u.id)
					return r;
		return null;
	}

	private Map<String, Object> tripJson(Trip t, User viewer)
	{
		User o = users.get(t.ownerId);
		boolean owner = viewer != null && viewer.id == o.id;
		Request mine = requestOf(t, viewer);
		boolean contacts = owner || (mine != null && mine.accepted);
		int accepted = 0, total = 0, min = Integer.MAX_VALUE, max = 0;
		for (Request r : requests.values())
			if (r.tripId == t.id)
			{
				total++;
				if (r.accepted)
					accepted++;
			}
		for (Map<String, Object> s : t.seats)
		{
			min = Math.min(min, (int) num(s, "price"));
			max = Math.max(max, (int) num(s, "price"));
		}
		String[] car = o.car == null ? new String[]{"", "", "", ""} : o.car;
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("ID", t.id);
		m.put("DepartureDateTimeStr", Jalali.format(t.departure));
		m.put("RegisterDateTimeStr", Jalali.format(t.registered));
		m.put("Model", car[1]);
		m.put("CarNo", car[3]);
		m.put("CarType", car[0]);
		m.put("Color", car[2]);
		m.put("SeatCount", owner ? seatTotal(t) : freeSeats(t));
		m.put("Email", contacts ? str(o.p, "Email") : "");
		m.put("CellPhone1", contacts ? str(o.p, "CellPhone1") : "");
		m.put("CellPhone2", contacts ? str(o.p, "CellPhone2") : "");
		m.put("NationalID", contacts ? str(o.p, "NationalID") : "");
		m.put("FirstName", str(o.p, "FirstName"));
		m.put("Surname", str(o.p, "Surname"));
		for (String k : TRIP_TEXT)
			m.put(k, str(t.d, k));
		for (String end : new String[]{"From", "To"})
			if (num(t.d, end + "LatLnglatitude") != 0 || num(t.d, end + "LatLnglongitude") != 0)
			{
				m.put(end + "LatLnglatitude", num(t.d, end + "LatLnglatitude"));
				m.put(end + "LatLnglongitude", num(t.d, end + "LatLnglongitude"));
			}
		m.put("Age", age(o));
		m.put("Married", bool(o.p, "Married"));
		m.put("UserId", o.id);
		m.put("SelfDescription", str(o.p, "SelfDescription"));
		m.put("Verified", true);
		m.put("Full", t.full);
		m.put("Done", t.done);
		m.put("DoneDateTimeStr", t.done ? Jalali.format(t.doneTime) : "");
		m.put("ViewCount", t.viewCount);
		m.put("Sex", sex(o));
		m.put("Deleted", t.deleted);
		m.put("UserImage", imageUrl(o.photo, sex(o)));
		m.put("MinPrice", t.seats.isEmpty() ? 0 : min);
		m.put("MaxPrice", max);
		for (String k : TRIP_FLAGS)
			m.put(k, bool(t.d, k));
		m.put("MidWay", (int) num(t.d, "MidWay"));
		m.put("LuggageType", (int) num(t.d, "LuggageType"));
		m.put("CellPhoneVerified", !str(o.p, "CellPhone1").isEmpty());
		m.put("BankAccountVerified", bankCard(o));
		m.put("IdCardVerified", !o.idCard.isEmpty());
		m.put("EmailVerified", !str(o.p, "Email").isEmpty());
		m.put("SexVerified", false);
		m.put("InstagramVerified", false);
		m.put("IsNowPassenger", mine != null);
		m.put("PassengerAccepted", mine != null && mine.accepted);
		m.put("PassengerSeatCount", mine == null ? 0 : mine.count);
		m.put("Rate", rate(o));
		m.put("RateCount", o.rateCount);
		m.put("TotalRequestsCount", total);
		m.put("AcceptedRequestsCount", accepted);
		m.put("Seats", t.seats);
		m.put("RepeatTemplate", t.template);
		return m;
	}

	private String tripList(List<Trip> list, int count, User viewer)
	{
		List<Object> out = new ArrayList<Object>();
		for (Trip t : list)
			out.add(tripJson(t, viewer));
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("Count", count);
		m.put("Trips", out);
		return Json.write(m);
	}

	private String getTrip(long tripId, User me)
	{
		Trip t = trips.get(tripId);
		if (t == null || t.deleted)
			return "#";
		if (me == null || me.id != t.ownerId)
			t.viewCount++;
		return gz(tripList(Collections.singletonList(t), 1, me));
	}

	private String getUserTrips(User me, int count)
	{
		List<Trip> list = new ArrayList<Trip>();
		for (Trip t : trips.values())
			if (t.ownerId == me.id && !t.deleted)
				list.add(0, t);
		if (count > 0 && list.size() > count)
			list = list.subList(0, count);
		return list.isEmpty() ? "#" : gz(tripList(list, list.size(), me));
	}

	private String search(Map<String, String> a, User me) throws IOException
	{
		String from = URLDecoder.decode(str(a, "fromCity"), "UTF-8").trim();
		String to = URLDecoder.decode(str(a, "toCity"), "UTF-8").trim();
		long lo = Math.max(Jalali.parse(str(a, "date"), 0), System.currentTimeMillis());
		long hi = Jalali.parse(str(a, "date2"), Long.MAX_VALUE - 86400000L) + 86400000L;
		int count = Math.max(1, (int) lng(a, "count"));
		int page = Math.max(1, (int) lng(a, "pageNumber"));
		List<Trip> found = new ArrayList<Trip>();
		for (Trip t : trips.values())
			if (!t.deleted && str(t.d, "FromCityName").contains(from) && str(t.d, "ToCityName").contains(to)
					&& t.departure >= lo && t.departure < hi)
				found.add(t);
		Collections.sort(found, new Comparator<Trip>()
		{
			@Override
			public int compare(Trip x, Trip y)
			{
				return Long.compare(x.departure, y.departure);
			}
		});
		int start = (page - 1) * count;
		if (start >= found.size())
			return "#";
		List<Trip> slice = found.subList(start, Math.min(found.size(), start + count));
		byte[] g = gzip(twice(tripList(slice, found.size(), me)));
		g[g.length / 2]++;
		StringBuilder prefix = new StringBuilder();
		for (int k = 0; k < 10; k++)
			prefix.append((char) ('A' + random.nextInt(26)));
		return prefix + Base64.getEncoder().encodeToString(g);
	}

	// ---- seat requests

	private String registerAsPassenger(User me, long tripId, int count, String comment)
	{
		Trip t = trips.get(tripId);
		if (t == null || t.deleted || t.done || t.full || t.departure < System.currentTimeMillis())
			return fail(NO_TRIP);
		if (t.ownerId == me.id)
			return fail("این سفر خود شماست");
		if (bool(t.d, "LadiesOnly") && !sex(me).equals("F"))
			return fail("این سفر فقط برای بانوان است");
		if (requestOf(t, me) != null)
			return fail("شما قبلا درخواست داده اید");
		if (count < 1 || count > freeSeats(t))
			return fail("ظرفیت کافی نیست");
		Request r = new Request();
		r.id = nextId++;
		r.tripId = t.id;
		r.userId = me.id;
		r.count = count;
		r.comment = comment;
		r.time = System.currentTimeMillis();
		requests.put(r.id, r);
		alert(t.ownerId, 2, t);
		return "OK";
	}

	private String cancelRequest(User me, long tripId)
	{
		Trip t = trips.get(tripId);
		Request r = t == null ? null : requestOf(t, me);
		if (r == null)
			return fail(NO_REQUEST);
		requests.remove(r.id);
		alert(t.ownerId, 4, t);
		return "OK";
	}

	/** The request passengerId on a trip of the driver me, or null. */
	private Request driversRequest(User me, long passengerId)
	{
		Request r = requests.get(passengerId);
		return r != null && trips.get(r.tripId).ownerId == me.id ? r : null;
	}

	private String accept(User me, long passengerId)
	{
		Request r = driversRequest(me, passengerId);
		if (r == null)
			return fail(NO_REQUEST);
		Trip t = trips.get(r.tripId);
		if (!r.accepted)
		{
			if (r.count > freeSeats(t))
				return fail("ظرفیت کافی نیست");
			r.accepted = true;
			alert(r.userId, 3, t);
		}
		return "OK";
	}

	private String rejectPassenger(User me, long passengerId)
	{
		Request r = driversRequest(me, passengerId);
		if (r == null)
			return fail(NO_REQUEST);
		requests.remove(r.id);
		alert(r.userId, 5, trips.get(r.tripId));
		return "OK";
	}

	/** tripId -1: the driver rates the passenger of request passengerId; else the passenger rates the driver. */
	private String rate(User me, long passengerId, long tripId, int rate)
	{
		Request r = requests.get(passengerId);
		if (r == null || rate < 1 || rate > 5)
			return fail(NO_REQUEST);
		Trip t = trips.get(r.tripId);
		User rated;
		if (tripId == -1)
		{
			if (t.ownerId != me.id || r.ratedByDriver)
				return fail(NO_REQUEST);
			r.ratedByDriver = true;
			rated = users.get(r.userId);
		}
		else
		{
			if (r.userId != me.id || r.tripId != tripId || r.ratedByPassenger)
				return fail(NO_REQUEST);
			r.ratedByPassenger = true;
			rated = users.get(t.ownerId);
		}
		rated.rateSum += rate;
		rated.rateCount++;
		return "OK";
	}

	private String getMyTrips(User me)
	{
		List<Object> out = new ArrayList<Object>();
		for (Request r : requests.values())
			if (r.userId == me.id)
			{
				Trip t = trips.get(r.tripId);
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				m.put("ID", r.id);
				m.put("TripID", t.id);
				m.put("FromCityName", str(t.d, "FromCityName"));
				m.put("ToCityName", str(t.d, "ToCityName"));
				m.put("DepartureDateTimeStr", Jalali.format(t.departure));
				m.put("Accepted", r.accepted);
				m.put("PassengerDone", r.passengerDone);
				m.put("RatedByPassenger", r.ratedByPassenger);
				out.add(0, m);
			}
		if (out.isEmpty())
			return "#";
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("Count", out.size());
		m.put("MyTrips", out);
		return gz(Json.write(m));
	}

	private String getPassengers(User me, long tripId)
	{
		Trip t = trips.get(tripId);
		if (t == null || t.ownerId != me.id)
			return fail(NO_TRIP);
		List<Object> out = new ArrayList<Object>();
		for (Request r : requests.values())
			if (r.tripId == t.id)
			{
				User u = users.get(r.userId);
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				m.put("ID", r.id);
				m.put("UserId", u.id);
				for (String k : new String[]{"FirstName", "Surname", "NationalID", "CellPhone1", "CellPhone2"})
					m.put(k, str(u.p, k));
				m.put("Sex", sex(u));
				m.put("Age", age(u));
				m.put("Married", bool(u.p, "Married"));
				m.put("ImageUrl", imageUrl(u.photo, sex(u)));
				m.put("RegisterAsPassengerDateTimeStr", Jalali.format(r.time));
				m.put("Accepted", r.accepted);
				m.put("Count", r.count);
				m.put("RequestComment", r.comment == null ? "" : r.comment);
				m.put("PassengerSelfDescription", str(u.p, "SelfDescription"));
				m.put("Rate", rate(u));
				m.put("RateCount", u.rateCount);
				m.put("RatedByDriver", r.ratedByDriver);
				m.put("PassengerCellPhoneVerified", !str(u.p, "CellPhone1").isEmpty());
				m.put("PassengerBankAccountVerified", bankCard(u));
				m.put("PassengerIdCardVerified", !u.idCard.isEmpty());
				m.put("PassengerInstagramVerified", false);
				m.put("PassengerSexVerified", false);
				out.add(m);
			}
		return out.isEmpty() ? "#" : gz(Json.write(out));
	}

	// ---- alerts

	private void alert(int userId, int type, Trip t)
	{
		Alert a = new Alert();
		a.id = nextId++;
		a.userId = userId;
		a.type = type;
		a.param = t.id;
		a.time = System.currentTimeMillis();
		a.desc = ALERT_TEXT[type] + ": " + str(t.d, "FromCityName") + " - " + str(t.d, "ToCityName");
		alerts.add(a);
	}

	private String getAlerts(User me, Map<String, String> a)
	{
		boolean onlyUnread = bool(a, "onlyUnread");
		long from = Jalali.parse(str(a, "fromDateTimeStr"), 0);
		long fromId = a.get("fromID") == null ? -1 : lng(a, "fromID");
		List<Object> out = new ArrayList<Object>();
		for (Alert al : alerts)
			if (al.userId == me.id && !(onlyUnread && al.visited) && al.time >= from && al.id > fromId)
			{
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				m.put("ID", al.id);
				m.put("UserId", al.userId);
				m.put("AlertDesc", al.desc);
				m.put("AlertType", al.type);
				m.put("Parameter", al.param);
				m.put("DateTimeStr", Jalali.format(al.time));
				m.put("visited", al.visited);
				out.add(0, m);
			}
		if (out.isEmpty())
			return "#";
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("Count", out.size());
		m.put("Alerts", out);
		return gz(Json.write(m));
	}

	// ---- encodings and parameter reading

	static String fail(String message)
	{
		return "#" + enc(message);
	}

	static String enc(String s)
	{
		try
		{
			return URLEncoder.encode(s, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}

	static String u1(String json)
	{
		return enc(json);
	}

	private static String twice(String json)
	{
		return enc(enc(json));
	}

	static String gz(String json)
	{
		return Base64.getEncoder().encodeToString(gzip(twice(json)));
	}

	private static byte[] gzip(String ascii)
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			GZIPOutputStream out = new GZIPOutputStream(bytes);
			out.write(ascii.getBytes(StandardCharsets.US_ASCII));
			out.close();
			return bytes.toByteArray();
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** The text of a Base64 (with line breaks) gzip upload. */
	private static String gunzip(String base64) throws IOException
	{
		GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64)));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n = in.read(buf); n > 0; n = in.read(buf))
			out.write(buf, 0, n);
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/** A form-encoded JSON object parameter. */
	private static Map<String, Object> json(Map<String, String> a, String name) throws IOException
	{
		return Json.parseObject(URLDecoder.decode(str(a, name), "UTF-8"));
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> obj(Object o)
	{
		return o instanceof Map ? (Map<String, Object>) o : null;
	}

	static String str(Map<String, ?> m, String k)
	{
		Object v = m == null ? null : m.get(k);
		return v == null ? "" : v.toString();
	}

	private static boolean bool(Map<String, ?> m, String k)
	{
		return Boolean.parseBoolean(str(m, k).trim());
	}

	private static double num(Map<String, ?> m, String k)
	{
		try
		{
			return Double.parseDouble(str(m, k).trim());
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	private static long lng(Map<String, String> m, String k)
	{
		return (long) num(m, k);
	}
}
