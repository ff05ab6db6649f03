/*
 * Turns a WCS request into a request bean and runs its processor. Key-value requests arrive as a
 * parameter map. XML requests arrive as a body stream parsed with DOCTYPEs refused, and a SOAP 1.2
 * Envelope marks the response as SOAP and makes the Body's element the root. Both paths check
 * service and version, build a GetCapabilities, DescribeCoverage or GetCoverage bean and pass it
 * to dispatch. Any OWSException or runtime failure along the way is written as an exception report
 * instead of a result.
 */
package oracle.spatial.wcs;

import java.io.InputStream;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.spatial.ows.exception.OWSException;
import oracle.spatial.wcs.ExceptionHandler.Code;
import oracle.spatial.wcs.beans.WCSRequest;
import oracle.spatial.wcs.beans.describeCoverage.DescribeCoverageRequestV200;
import oracle.spatial.wcs.beans.getCapabilities.GetCapabilitiesRequestV200;
import oracle.spatial.wcs.beans.getCoverage.GetCoverageRequestV200;
import oracle.spatial.wcs.servlet.WCSResponseInterface;
import oracle.spatial.wcs.util.Constants;
import oracle.spatial.wcs.util.Util;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Front end of the WCS 2.0.1 service: parses a key-value GET, an XML POST or a SOAP 1.2 envelope
 * into a request bean, hands it to its processor, and answers any error with an OWS 2.0 exception
 * report and its HTTP status.
 */
public class WCSHandler {
	private static final String SOAP_NS = "http://www.w3.org/2003/05/soap-envelope";
	/**
	 * Matches subset values such as Long(10,20) for a trim or x(5) for a slice: group 1 is the
	 * axis, group 2 the low bound or slice point, and group 3 the high bound, absent for a slice.
	 */
	private static final Pattern SUBSET = Pattern.compile("\\s*([^(\\s]+)\\s*\\(([^,)]*)(?:,([^)]*))?\\)\\s*");

	public static void handle(Map<String, String[]> kvp, WCSResponseInterface response) {
		try {
			// parse runs first, so an invalid request never reaches a processor.
			dispatch(parse(kvp), response);
		} catch (OWSException e) {
			ExceptionHandler.writeExceptionReport(e, response);
		} catch (RuntimeException e) {
			// Runtime failures become NoApplicableCode with status 500 and are logged by
			// generateException.
			ExceptionHandler.writeExceptionReport(ExceptionHandler.generateException(e), response);
		}
	}

	public static void handle(InputStream body, WCSResponseInterface response) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Namespace awareness is needed for the local-name and namespace checks below.
			factory.setNamespaceAware(true);
			Element root;
			try {
				// Any document with a DOCTYPE is rejected; a parser without this feature throws
				// here too, so the request is refused rather than parsed without the check.
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				root = factory.newDocumentBuilder().parse(body).getDocumentElement();
			} catch (Exception e) {
				// Any parse or configuration failure is reported as InvalidEncodingSyntax, status
				// 400.
				throw ExceptionHandler.getOWSException("Request is not well-formed XML: " + e.getMessage(),
						Code.InvalidEncodingSyntax, null);
			}
			if ("Envelope".equals(root.getLocalName()) && SOAP_NS.equals(root.getNamespaceURI())) {
				// SOAP is set before anything is written, so both the answer and any exception
				// report use the SOAP form.
				response.setSOAP(true);
				// The element inside Body becomes the request root; the rest of the envelope is
				// not looked at.
				root = (Element) Util.getChildElement(Util.getChildNode(root.getChildNodes(), "Body"));
			}
			dispatch(parse(root), response);
		} catch (OWSException e) {
			ExceptionHandler.writeExceptionReport(e, response);
		} catch (RuntimeException e) {
			ExceptionHandler.writeExceptionReport(ExceptionHandler.generateException(e), response);
		}
	}

	private static void dispatch(WCSRequest request, WCSResponseInterface response) throws OWSException {
		// GetCoverage is left to set its own content type; every other operation answers in XML.
		if (!(request instanceof GetCoverageRequestV200))
			response.setHeader("Content-Type", response.isSOAP() ? "application/soap+xml" : "application/xml");
		request.getRequestProcessor().process(request, response);
	}

	private static OWSException missing(String name) {
		// The locator is the parameter's name.
		return ExceptionHandler.getOWSException("Missing parameter " + name, Code.MissingParameterValue, name);
	}

	/** service must be WCS; version (or, for GetCapabilities, acceptVersions) must hold 2.0.x. */
	private static void checkServiceAndVersion(String service, String request, String version, String acceptVersions)
			throws OWSException {
		// service is checked first, then version; GetCapabilities negotiates through
		// acceptVersions instead, and when none is given any version passes.
		if (service == null)
			throw missing("service");
		if (!"WCS".equals(service))
			throw ExceptionHandler.getOWSException("service must be WCS", Code.InvalidParameterValue, "service");
		if ("GetCapabilities".equals(request)) {
			if (acceptVersions == null)
				return;
			// E.g. acceptVersions "1.0.0,2.0.1" passes at 2.0.1, while "1.1.2" alone fails with
			// VersionNegotiationFailed.
			for (String v : Util.commaPattern.split(acceptVersions))
				if (v.trim().startsWith("2.0"))
					return;
			throw ExceptionHandler.getOWSException("Only 2.0.1 is offered", Code.VersionNegotiationFailed, "acceptVersions");
		}
		if (version == null)
			throw missing("version");
		// Other operations accept exactly 2.0.1 or 2.0.0.
		if (!Constants.VERSION_2_0_1.equals(version) && !Constants.VERSION_2_0_0.equals(version))
			throw ExceptionHandler.getOWSException("Unsupported version " + version, Code.InvalidParameterValue, "version");
	}

	private static WCSRequest parse(Map<String, String[]> kvp) throws OWSException {
		// request is read before the version check, because GetCapabilities is checked
		// differently.
		String request = Util.getValue(kvp, "request");
		if (request == null)
			throw missing("request");
		checkServiceAndVersion(Util.getValue(kvp, "service"), request, Util.getValue(kvp, "version"),
				Util.getValue(kvp, "acceptVersions"));
		if ("GetCapabilities".equals(request)) {
			String sections = Util.getValue(kvp, "sections");
			// A missing sections parameter passes null to the bean; otherwise the value is split
			// on commas.
			return capabilities(sections == null ? null : Util.commaPattern.split(sections));
		}
		if ("DescribeCoverage".equals(request)) {
			String ids = Util.getValue(kvp, "coverageId");
			// An empty coverageId counts as missing.
			if (Util.isEmpty(ids))
				throw missing("coverageId");
			// A comma list names several coverages in one request.
			return new DescribeCoverageRequestV200(Util.commaPattern.split(ids));
		}
		if ("GetCoverage".equals(request)) {
			String id = Util.getValue(kvp, "coverageId");
			if (Util.isEmpty(id))
				throw missing("coverageId");
			GetCoverageRequestV200 req = new GetCoverageRequestV200(id, Util.getValue(kvp, "format"),
					Util.getValue(kvp, "mediaType"), Util.getValue(kvp, "scaleFactor"));
			// subset may repeat, so all its values are read, each giving one Subset.
			String[] subsets = Util.getAllValues(kvp, "subset");
			if (subsets != null)
				for (String subset : subsets) {
					Matcher m = SUBSET.matcher(subset);
					if (!m.matches())
						throw ExceptionHandler.getOWSException("Invalid subset " + subset, Code.InvalidSubsetting, subset);
					// Without a second bound the value is a slice, with its point trimmed; with
					// one it is a trim whose '*' bounds become null, e.g. Long(10,*) gives low 10
					// and high null.
					req.getSubsets().add(m.group(3) == null ? new GetCoverageRequestV200.Subset(m.group(1), m.group(2).trim(), null, true)
							: new GetCoverageRequestV200.Subset(m.group(1), star(m.group(2)), star(m.group(3)), false));
				}
			// rangeSubset items are kept trimmed and in order.
			String range = Util.getValue(kvp, "rangeSubset");
			if (range != null)
				for (String item : Util.commaPattern.split(range))
					req.getRangeSubset().add(item.trim());
			return req;
		}
		// Any other request name, including a misspelled one, is OperationNotSupported with the
		// name as locator.
		throw ExceptionHandler.getOWSException("Operation not supported: " + request, Code.OperationNotSupported, request);
	}

	private static String star(String value) {
		// '*' marks an open bound and is stored as null; other values are trimmed.
		return value == null || value.trim().equals("*") ? null : value.trim();
	}

	private static GetCapabilitiesRequestV200 capabilities(String[] sections) throws OWSException {
		try {
			return new GetCapabilitiesRequestV200(sections);
		} catch (IllegalArgumentException e) {
			// The bean reports an unknown section with IllegalArgumentException, which becomes
			// InvalidParameterValue here.
			throw ExceptionHandler.getOWSException("Unknown section", Code.InvalidParameterValue, "sections");
		}
	}

	private static String text(Element parent, String localName) {
		// The search covers any namespace and any depth, so the first matching descendant anywhere
		// below parent wins, not only a direct child.
		NodeList list = parent.getElementsByTagNameNS("*", localName);
		// A missing element gives null; text is trimmed.
		return list.getLength() == 0 ? null : list.item(0).getTextContent().trim();
	}

	private static WCSRequest parse(Element root) throws OWSException {
		// The operation name is the root element's local name, e.g. GetCoverage.
		String request = root.getLocalName();
		// acceptVersions is null here; an AcceptVersions element is checked below instead.
		checkServiceAndVersion(Util.getAttribute(root, "service"), request, Util.getAttribute(root, "version"), null);
		if ("GetCapabilities".equals(request)) {
			Node sections = Util.getChildNode(root.getChildNodes(), "Sections");
			Node versions = Util.getChildNode(root.getChildNodes(), "AcceptVersions");
			if (versions != null)
				checkServiceAndVersion("WCS", request, null, String.join(",", Util.getValueArray(versions, "Version", null)));
			return capabilities(sections == null ? null : Util.getValueArray(sections, "Section", null));
		}
		if ("DescribeCoverage".equals(request)) {
			String[] ids = Util.getValueArray(root, "CoverageId", null);
			// An empty CoverageId list is reported as missing.
			if (ids.length == 0)
				throw missing("CoverageId");
			return new DescribeCoverageRequestV200(ids);
		}
		if ("GetCoverage".equals(request)) {
			// Only the first CoverageId found is used.
			String id = text(root, "CoverageId");
			if (Util.isEmpty(id))
				throw missing("CoverageId");
			GetCoverageRequestV200 req = new GetCoverageRequestV200(id, text(root, "format"), text(root, "mediaType"),
					text(root, "scaleFactor"));
			// Only direct children are read for trims and slices, in document order.
			for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (!(n instanceof Element))
					continue;
				Element e = (Element) n;
				// DimensionTrim bounds follow the same '*' rule as key-value subsets; a slice
				// keeps SlicePoint as written.
				if ("DimensionTrim".equals(e.getLocalName()))
					req.getSubsets().add(new GetCoverageRequestV200.Subset(text(e, "Dimension"), star(text(e, "TrimLow")),
							star(text(e, "TrimHigh")), false));
				else if ("DimensionSlice".equals(e.getLocalName()))
					req.getSubsets().add(new GetCoverageRequestV200.Subset(text(e, "Dimension"), text(e, "SlicePoint"), null, true));
			}
			// RangeItem elements are found at any depth.
			NodeList items = root.getElementsByTagNameNS("*", "RangeItem");
			for (int i = 0; i < items.getLength(); i++) {
				Element item = (Element) items.item(i);
				String component = text(item, "RangeComponent");
				// A RangeComponent is added as it is; otherwise the item becomes start:end, e.g.
				// red:blue.
				req.getRangeSubset().add(component != null ? component
						: text(item, "startComponent") + ":" + text(item, "endComponent"));
			}
			return req;
		}
		// Any other root element is OperationNotSupported with its local name as locator.
		throw ExceptionHandler.getOWSException("Operation not supported: " + request, Code.OperationNotSupported, request);
	}
}
