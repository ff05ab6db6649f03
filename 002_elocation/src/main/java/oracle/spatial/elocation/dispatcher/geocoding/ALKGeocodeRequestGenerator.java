/*
 * Reads the InputLocations of GeocodeRequestOptions, sharing its list, and lets a caller walk them
 * by index. getGeocodeLength gives the count, and for each i, getId and
 * getGeocodeRequestProperties give that location's id and query parameters. Coordinates take
 * precedence over address lines, and address lines over the form's fields.
 */
package oracle.spatial.elocation.dispatcher.geocoding;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Turns each address of a geocode request into the query parameters of the REST geocoder:
 * street, city, state, zip, or coords ("latitude,longitude") for a reverse request. A parameter
 * the address does not give is left out.
 */
public class ALKGeocodeRequestGenerator {
	private final List<GeocodeRequestOptions.InputLocation> locations;

	public ALKGeocodeRequestGenerator(GeocodeRequestOptions options) {
		locations = options.getInputLocations();
	}

	public int getGeocodeLength() {
		return locations.size();
	}

	public String getId(int i) {
		return locations.get(i).getId();
	}

	/**
	 * A new Properties object on every call.
	 */
	public Properties getGeocodeRequestProperties(int i) {
		GeocodeRequestOptions.InputLocation loc = locations.get(i);
		Map<String, String> f = loc.getFields();
		Properties p = new Properties();
		// Both coordinates are needed, and latitude goes first: longitude -71.06 with latitude
		// 42.36 gives coords=42.36,-71.06 and nothing else.
		if (f.containsKey("longitude") && f.containsKey("latitude")) {
			p.put("coords", f.get("latitude") + "," + f.get("longitude"));
			return p;
		}
		if (!loc.getLines().isEmpty()) {
			// "house street, city, state zip" over one or more lines; a last part that is
			// only a country name is dropped.
			List<String> parts = new ArrayList<String>();
			for (String line : loc.getLines())
				for (String part : line.split(","))
					if (part.trim().length() > 0)
						parts.add(part.trim());
			String last = parts.isEmpty() ? "" : parts.get(parts.size() - 1);
			// When there is no country field, equalsIgnoreCase(null) is false, so only a last part
			// of US can be dropped.
			if (parts.size() > 1 && (last.equalsIgnoreCase(f.get("country")) || last.equalsIgnoreCase("US")))
				parts.remove(parts.size() - 1);
			if (parts.isEmpty())
				return p;
			p.put("street", parts.get(0));
			List<String> rest = new ArrayList<String>();
			for (String part : parts.subList(1, parts.size()))
				rest.addAll(Arrays.asList(part.split("\\s+")));
			if (!rest.isEmpty() && rest.get(rest.size() - 1).matches("\\d{5}(-\\d{4})?"))
				p.put("zip", rest.remove(rest.size() - 1));
			// Requiring more than one word left keeps a lone two-letter word as the city instead
			// of the state.
			if (rest.size() > 1 && rest.get(rest.size() - 1).matches("[A-Za-z]{2}"))
				p.put("state", rest.remove(rest.size() - 1));
			if (!rest.isEmpty())
				p.put("city", String.join(" ", rest));
			return p;
		}
		String street = first(f, "street");
		String house = first(f, "house_number");
		if (street != null)
			p.put("street", house == null ? street : house + " " + street);
		put(p, "city", first(f, "city", "builtup_area", "settlement", "municipality"));
		put(p, "state", first(f, "state", "region", "order1_area"));
		put(p, "zip", first(f, "zip_code", "postal_code"));
		return p;
	}

	/**
	 * The first name with a non-blank value wins, trimmed, so builtup_area is used only when city
	 * is absent or blank.
	 */
	private static String first(Map<String, String> f, String... names) {
		for (String n : names)
			if (f.get(n) != null && f.get(n).trim().length() > 0)
				return f.get(n).trim();
		return null;
	}

	private static void put(Properties p, String key, String value) {
		if (value != null)
			p.put(key, value);
	}
}
