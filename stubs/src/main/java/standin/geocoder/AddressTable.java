/*
 * Stand-in data for the two stand-in remote geocoders (XmlGeocoderServer, RestGeocoderServer):
 * a few US street addresses and postal-code centroids, and the address parsing both servers use.
 */
package standin.geocoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class AddressTable {
	/** One row: a street address or, with a null street, a postal-code centroid. */
	public static final class Entry {
		public final String houseNumber, street, city, county, state, zip;
		public final double lon, lat;
		public final long edgeId;

		Entry(String houseNumber, String street, String city, String county, String state, String zip,
				double lon, double lat, long edgeId) {
			this.houseNumber = houseNumber;
			this.street = street;
			this.city = city;
			this.county = county;
			this.state = state;
			this.zip = zip;
			this.lon = lon;
			this.lat = lat;
			this.edgeId = edgeId;
		}

		boolean isCentroid() {
			return street == null;
		}
	}

	/** A parsed input address; every part may be null. */
	public static final class Query {
		public String houseNumber, street, city, state, zip, country;
	}

	/**
	 * Only these eleven rows exist, so any address or postal code outside them finds nothing,
	 * unlike the remote geocoders this table stands in for.
	 */
	public static final List<Entry> ROWS = List.of(
			new Entry("1", "Market St", "San Francisco", "San Francisco", "CA", "94105", -122.39459, 37.79478, 1001),
			new Entry("101", "Market St", "San Francisco", "San Francisco", "CA", "94105", -122.39617, 37.79286, 1002),
			new Entry("350", "5th Ave", "New York", "New York", "NY", "10118", -73.98566, 40.74844, 2001),
			new Entry("77", "Massachusetts Ave", "Cambridge", "Middlesex", "MA", "02139", -71.09416, 42.35982, 3001),
			new Entry("1", "City Hall Sq", "Boston", "Suffolk", "MA", "02201", -71.05767, 42.36035, 3002),
			new Entry(null, null, "San Francisco", "San Francisco", "CA", "94105", -122.39370, 37.78980, 0),
			new Entry(null, null, "New York", "New York", "NY", "10118", -73.98640, 40.74860, 0),
			new Entry(null, null, "Cambridge", "Middlesex", "MA", "02138", -71.12260, 42.37700, 0),
			new Entry(null, null, "Cambridge", "Middlesex", "MA", "02139", -71.10150, 42.36470, 0),
			new Entry(null, null, "Boston", "Suffolk", "MA", "02108", -71.06370, 42.35760, 0),
			new Entry(null, null, "Boston", "Suffolk", "MA", "02201", -71.05870, 42.35960, 0));

	private AddressTable() {
	}

	/** Upper case, no dots, single spaces, common suffixes shortened. */
	static String norm(String s) {
		if (s == null || s.trim().isEmpty())
			return null;
		String[] words = s.toUpperCase(Locale.ROOT).replace(".", "").trim().split("\\s+");
		List<String> long_ = Arrays.asList("STREET", "AVENUE", "DRIVE", "ROAD", "SQUARE", "BOULEVARD");
		List<String> short_ = Arrays.asList("ST", "AVE", "DR", "RD", "SQ", "BLVD");
		for (int i = 0; i < words.length; i++)
			if (long_.contains(words[i]))
				words[i] = short_.get(long_.indexOf(words[i]));
		return String.join(" ", words);
	}

	static boolean same(String a, String b) {
		return norm(a) != null && norm(a).equals(norm(b));
	}

	/** Street rows with this house number (any, when null) and street. */
	static List<Entry> streetRows(String houseNumber, String street) {
		List<Entry> out = new ArrayList<>();
		for (Entry e : ROWS)
			if (!e.isCentroid() && same(e.street, street) && (houseNumber == null || houseNumber.equals(e.houseNumber)))
				out.add(e);
		return out;
	}

	static Entry centroid(String zip) {
		for (Entry e : ROWS)
			if (e.isCentroid() && e.zip.equals(zip))
				return e;
		return null;
	}

	static Entry nearest(double lat, double lon) {
		Entry best = null;
		for (Entry e : ROWS)
			if (!e.isCentroid() && (best == null || dist(e, lat, lon) < dist(best, lat, lon)))
				best = e;
		return best;
	}

	private static double dist(Entry e, double lat, double lon) {
		return Math.hypot(e.lat - lat, (e.lon - lon) * Math.cos(Math.toRadians(lat)));
	}

	/** Sets q.houseNumber and q.street from "123 Some St" (the number only when it leads). */
	static void splitStreet(Query q, String street) {
		if (street == null)
			return;
		String s = street.trim();
		int sp = s.indexOf(' ');
		if (sp > 0 && s.substring(0, sp).matches("\\d+[A-Za-z]?")) {
			q.houseNumber = s.substring(0, sp);
			s = s.substring(sp + 1).trim();
		}
		q.street = s;
	}

	/**
	 * Reads "house street, city, state zip[, country]" written over one or more lines.
	 */
	static Query parseLines(List<String> lines) {
		Query q = new Query();
		List<String> parts = new ArrayList<>();
		for (String line : lines)
			for (String p : line.split(","))
				if (!p.trim().isEmpty())
					parts.add(p.trim());
		if (parts.size() > 1 && parts.get(parts.size() - 1).matches("(?i)US|USA"))
			q.country = "US";
		if (q.country != null)
			parts.remove(parts.size() - 1);
		if (parts.isEmpty())
			return q;
		splitStreet(q, parts.get(0));
		List<String> rest = new ArrayList<>();
		for (String p : parts.subList(1, parts.size()))
			rest.addAll(Arrays.asList(p.split("\\s+")));
		if (!rest.isEmpty() && rest.get(rest.size() - 1).matches("\\d{5}"))
			q.zip = rest.remove(rest.size() - 1);
		if (rest.size() > 1 && rest.get(rest.size() - 1).matches("[A-Za-z]{2}"))
			q.state = rest.remove(rest.size() - 1);
		if (!rest.isEmpty())
			q.city = String.join(" ", rest);
		return q;
	}
}
