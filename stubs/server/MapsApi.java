/*
 * Stand-in server: stands in for Google's directions, place autocomplete and place details web
 * APIs (maps/api/...). Directions are straight segments through origin, waypoints and destination,
 * with an encoded polyline and distance and duration computed from the coordinates; places come
 * from the small list places.txt (id|description|lat|lng).
 */
package server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class MapsApi
{
	/** Assumed average speed on a straight segment, metres per second (60 km/h). */
	private static final double SPEED = 60 / 3.6;

	private final List<String[]> places = new ArrayList<String[]>();

	MapsApi(List<String> placeLines)
	{
		for (String line : placeLines)
			places.add(line.split("\\|"));
	}

	/** path is the part after maps/api/; q holds the decoded query parameters. */
	String reply(String path, Map<String, String> q)
	{
		// Any key parameter is ignored here, while Google's web services refuse a request that
		// lacks a valid API key.
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		if (path.equals("directions/json"))
			directions(q, m);
		else if (path.equals("place/autocomplete/json"))
		{
			List<Object> predictions = new ArrayList<Object>();
			// Google's autocomplete ranks predictions by relevance and adds fields such as terms
			// and structured_formatting; here a prediction is any place whose description contains
			// the input, ignoring case, taken in file order and capped at five.
			String input = TravelService.str(q, "input").trim().toLowerCase(Locale.ROOT);
			for (String[] p : places)
				if (!input.isEmpty() && p[1].toLowerCase(Locale.ROOT).contains(input) && predictions.size() < 5)
				{
					Map<String, Object> row = new LinkedHashMap<String, Object>();
					row.put("description", p[1]);
					row.put("place_id", p[0]);
					predictions.add(row);
				}
			m.put("status", predictions.isEmpty() ? "ZERO_RESULTS" : "OK");
			m.put("predictions", predictions);
		}
		else if (path.equals("place/details/json"))
		{
			m.put("status", "NOT_FOUND");
			for (String[] p : places)
				if (p[0].equals(TravelService.str(q, "placeid")))
				{
					// Google's details result also carries fields such as formatted_address; here
					// it holds only place_id, the description as name, and the location.
					Map<String, Object> result = new LinkedHashMap<String, Object>();
					result.put("place_id", p[0]);
					result.put("name", p[1]);
					result.put("geometry", single("location", point(Double.parseDouble(p[2]), Double.parseDouble(p[3]))));
					m.put("status", "OK");
					m.put("result", result);
				}
		}
		else
			return null;
		return Json.write(m);
	}

	private void directions(Map<String, String> q, Map<String, Object> m)
	{
		List<double[]> points = new ArrayList<double[]>();
		try
		{
			// Each point must be "lat,lng" text, so an address or place id fails to parse and
			// gives INVALID_REQUEST here, while Google's directions API geocodes those.
			points.add(latLng(q.get("origin")));
			if (q.get("waypoints") != null && !q.get("waypoints").isEmpty())
				for (String w : q.get("waypoints").split("\\|"))
					points.add(latLng(w));
			points.add(latLng(q.get("destination")));
		}
		catch (RuntimeException e)
		{
			m.put("status", "INVALID_REQUEST");
			m.put("routes", new ArrayList<Object>());
			return;
		}
		List<Object> legs = new ArrayList<Object>();
		for (int k = 1; k < points.size(); k++)
		{
			double[] a = points.get(k - 1), b = points.get(k);
			double metres = distance(a, b);
			Map<String, Object> step = new LinkedHashMap<String, Object>();
			step.put("start_location", point(a[0], a[1]));
			step.put("end_location", point(b[0], b[1]));
			step.put("polyline", single("points", encode(a, b)));
			Map<String, Object> leg = new LinkedHashMap<String, Object>();
			leg.put("distance", measure(metres >= 1000 ? String.format(Locale.US, "%.1f km", metres / 1000)
					: Math.round(metres) + " m", metres));
			long minutes = Math.round(metres / SPEED / 60);
			leg.put("duration", measure(minutes >= 60 ? (minutes / 60) + (minutes < 120 ? " hour " : " hours ") + (minutes % 60) + " mins"
					: minutes + " mins", metres / SPEED));
			leg.put("start_location", step.get("start_location"));
			leg.put("end_location", step.get("end_location"));
			List<Object> steps = new ArrayList<Object>();
			steps.add(step);
			leg.put("steps", steps);
			legs.add(leg);
		}
		Map<String, Object> route = new LinkedHashMap<String, Object>();
		route.put("legs", legs);
		route.put("overview_polyline", single("points", encode(points.toArray(new double[0][]))));
		List<Object> routes = new ArrayList<Object>();
		routes.add(route);
		m.put("status", "OK");
		m.put("routes", routes);
	}

	private static double[] latLng(String text)
	{
		String[] p = text.split(",");
		return new double[]{Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())};
	}

	private static Map<String, Object> single(String key, Object value)
	{
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put(key, value);
		return m;
	}

	private static Map<String, Object> point(double lat, double lng)
	{
		Map<String, Object> m = single("lat", lat);
		m.put("lng", lng);
		return m;
	}

	private static Map<String, Object> measure(String text, double value)
	{
		Map<String, Object> m = single("text", text);
		m.put("value", Math.round(value));
		return m;
	}

	/** Great-circle distance in metres. */
	private static double distance(double[] a, double[] b)
	{
		double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	/** The encoded polyline format: 1e5 precision, each value a zig-zag delta in 5-bit groups. */
	static String encode(double[]... points)
	{
		StringBuilder b = new StringBuilder();
		long lastLat = 0, lastLng = 0;
		for (double[] p : points)
		{
			long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
			encode(b, lat - lastLat);
			encode(b, lng - lastLng);
			lastLat = lat;
			lastLng = lng;
		}
		return b.toString();
	}

	private static void encode(StringBuilder b, long v)
	{
		v = v < 0 ? ~(v << 1) : v << 1;
		while (v >= 0x20)
		{
			b.append((char) ((0x20 | (v & 0x1f)) + 63));
			v >>= 5;
		}
		b.append((char) (v + 63));
	}
}
