/*
 * Parses a geocode_request element into a list of InputLocations, each holding the location's id,
 * a field map and its address lines. The constructor runs once over the request using XMLUtil's
 * XPath helpers. Callers such as ALKGeocodeRequestGenerator then read the list, which
 * getInputLocations returns as is rather than as a copy.
 */
package oracle.spatial.elocation.dispatcher.geocoding;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.spatial.elocation.common.LBSException;
import oracle.spatial.elocation.util.XMLUtil;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The addresses of a geocode_request, one InputLocation per input_location in document order:
 * geocode_request/address_list/input_location[@id]/input_address/(unformatted[@country]/address_line[@value]+
 * | us_form2|gen_form|gdf_form[@...]). A reverse request gives input_location longitude and latitude.
 */
public class GeocodeRequestOptions {
	public static class InputLocation {
		private final String id;
		private final Map<String, String> fields = new LinkedHashMap<String, String>();
		private final List<String> lines = new ArrayList<String>();

		InputLocation(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}

		/** Attributes of the form element (or the unformatted country), and longitude/latitude. */
		public Map<String, String> getFields() {
			return fields;
		}

		/** The address_line values of an unformatted address. */
		public List<String> getLines() {
			return lines;
		}
	}

	private final List<InputLocation> locations = new ArrayList<InputLocation>();

	public GeocodeRequestOptions(XMLElement geocodeRequestRoot) throws LBSException {
		// Any other root, including null, fails at once with LBSException rather than producing an
		// empty list.
		if (geocodeRequestRoot == null || !"geocode_request".equals(geocodeRequestRoot.getNodeName()))
			throw new LBSException("Not a geocode_request");
		NodeList list = XMLUtil.getAllNodes(geocodeRequestRoot, "address_list/input_location");
		for (int i = 0; i < list.getLength(); i++) {
			Element loc = (Element) list.item(i);
			// A missing id attribute yields the empty string, as DOM getAttribute does.
			InputLocation in = new InputLocation(loc.getAttribute("id"));
			for (String coord : new String[] {"longitude", "latitude"})
				if (loc.hasAttribute(coord))
					in.fields.put(coord, loc.getAttribute(coord));
			// Only the first child element of input_address is read; a location without
			// input_address keeps just its coordinates.
			Node form = XMLUtil.getFirstNode(loc, "input_address/*");
			if (form != null) {
				NamedNodeMap attrs = form.getAttributes();
				// The form's attributes are put after the coordinates, so a form attribute named
				// longitude or latitude replaces the location's own value.
				for (int j = 0; j < attrs.getLength(); j++)
					in.fields.put(attrs.item(j).getNodeName(), attrs.item(j).getNodeValue());
				// A form without address_line children leaves lines empty, which sends
				// ALKGeocodeRequestGenerator to the field map instead.
				NodeList lines = XMLUtil.getAllNodes((Element) form, "address_line/@value");
				for (int j = 0; j < lines.getLength(); j++)
					in.lines.add(lines.item(j).getNodeValue());
			}
			locations.add(in);
		}
	}

	public List<InputLocation> getInputLocations() {
		return locations;
	}
}
