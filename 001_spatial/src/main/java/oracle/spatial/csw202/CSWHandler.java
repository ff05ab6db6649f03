/*
 * Turns a CSW 2.0.2 request into a request bean and runs that bean's processor. A GET folds
 * parameter names case-insensitively and keeps the first value of each, while a POST is parsed
 * into a namespace-aware DOM and unwrapped from the SOAP Body at the SOAP endpoint. Both paths end
 * in process, and any OWSException or runtime failure on the way becomes an exception report on
 * the same response. GetCapabilities negotiates versions itself; every other operation must carry
 * version 2.0.2. A GetRecords POST is bound through a shared JAXB context built on first use, and
 * the other operations are read from the DOM by hand.
 */
package oracle.spatial.csw202;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.spatial.csw202.beans.CSWRequest;
import oracle.spatial.csw202.beans.describeRecord.DescribeRecordRequestV202;
import oracle.spatial.csw202.beans.getCapabilities.GetCapabilitiesRequestV202;
import oracle.spatial.csw202.beans.getCapabilities.GetCapabilitiesRequestV202.SectionEnum;
import oracle.spatial.csw202.beans.getRecordById.GetRecordByIdRequestV202;
import oracle.spatial.csw202.beans.getRecords.Constraint;
import oracle.spatial.csw202.beans.getRecords.GetRecordsRequestV202;
import oracle.spatial.csw202.beans.getRecords.SortBy;
import oracle.spatial.csw202.servlet.CSWResponseInterface;
import oracle.spatial.csw202.util.Constants;
import oracle.spatial.csw202.util.Util;
import oracle.spatial.ows.exception.OWSException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Entry of the CSW 2.0.2 service: builds the request bean of a key-value GET or of an XML POST,
 * hands it to its processor, and answers an ows:ExceptionReport when that fails.
 */
public class CSWHandler
{

  private static final String GET_CAPABILITIES = "GetCapabilities";
  private static final String DESCRIBE_RECORD = "DescribeRecord";
  private static final String GET_RECORDS = "GetRecords";
  private static final String GET_RECORD_BY_ID = "GetRecordById";

  /** Namespaces a key-value CONSTRAINT may use without declaring them. */
  private static final String FILTER_NAMESPACES = "xmlns:ogc=\"" + Constants.OGC_URL + "\" xmlns:gml=\"http://www.opengis.net/gml\""
      + " xmlns:csw=\"" + Constants.CSW_2_0_2 + "\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
      + " xmlns:dct=\"http://purl.org/dc/terms/\" xmlns:ows=\"http://www.opengis.net/ows\"";

  /**
   * Null until the first GetRecords POST; getRecordsContext sets it under the class lock.
   */
  private static JAXBContext getRecordsContext;

  /** A GET request: keys are matched ignoring case. */
  public static void handle(Map<String, String[]> parameters, CSWResponseInterface response)
  {
    try {
      // With CASE_INSENSITIVE_ORDER, REQUEST and request are one key, and if both are sent, the
      // one iterated later wins; keys with a null or empty value array are skipped, so kvp.get
      // returns null for them.
      Map<String, String> kvp = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
      for (Map.Entry<String, String[]> e : parameters.entrySet())
        if (e.getValue() != null && e.getValue().length > 0)
          kvp.put(e.getKey(), e.getValue()[0]);
      process(parseKVP(kvp), response);
    } catch (OWSException e) {
      ExceptionHandler.writeExceptionReport(e, response);
    } catch (RuntimeException e) {
      // Any unchecked failure, for example a NullPointerException in a processor, is reported as
      // NoApplicableCode, which gives status 500.
      ExceptionHandler.writeExceptionReport(ExceptionHandler.generateException(e), response);
    }
  }

  /** A POST request: an XML document in the CSW 2.0.2 namespace, or a SOAP 1.2 envelope around one. */
  public static void handle(InputStream body, CSWResponseInterface response)
  {
    try {
      Document doc;
      try {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        // A parser error and an I/O failure both reach the catch below and are reported as
        // NoApplicableCode, so malformed XML gets status 500, not 400.
        doc = dbf.newDocumentBuilder().parse(body);
      } catch (Exception e) {
        throw ExceptionHandler.getOWSException("The request is not well-formed XML: " + e.getMessage(),
            ExceptionHandler.Exception.NoApplicableCode, null);
      }
      Element root = doc.getDocumentElement();
      if (response.isSOAP()) // the SOAP endpoint: the request is the element in the envelope's Body
        root = (Element) Util.getChildElement(Util.getChildNode(root.getChildNodes(), "Body"));
      process(parseXML(root), response);
    } catch (OWSException e) {
      ExceptionHandler.writeExceptionReport(e, response);
    } catch (RuntimeException e) {
      ExceptionHandler.writeExceptionReport(ExceptionHandler.generateException(e), response);
    }
  }

  private static void process(CSWRequest request, CSWResponseInterface response) throws OWSException
  {
    // the GetCapabilities processor sets no content type of its own
    if (request instanceof GetCapabilitiesRequestV202)
      response.setContentType("application/xml");
    // The bean supplies its own processor, so no dispatch on the operation happens here.
    request.getRequestProcessor().process(request, response);
  }

  // ---------------------------------------------------------------- key-value GET

  private static CSWRequest parseKVP(Map<String, String> kvp) throws OWSException
  {
    // Both request and service are required for every operation, GetCapabilities included; service
    // is trimmed and compared ignoring case, so " csw " passes.
    String request = kvp.get("request");
    if (Util.isEmpty(request))
      throw ExceptionHandler.getOWSException(ExceptionHandler.Exception.MissingParameterValue, "request");
    String service = kvp.get("service");
    if (Util.isEmpty(service))
      throw ExceptionHandler.getOWSException(ExceptionHandler.Exception.MissingParameterValue, "service");
    if (!"CSW".equalsIgnoreCase(service.trim()))
      throw ExceptionHandler.getOWSException("The service must be CSW", ExceptionHandler.Exception.InvalidParameterValue, "service");

    // The operation name is matched ignoring case, so request=getrecords works here, while
    // parseXML needs the exact local name.
    if (GET_CAPABILITIES.equalsIgnoreCase(request)) {
      String acceptVersions = kvp.get("acceptVersions");
      // For example, "1.0.0,2.0.2" passes, but "1.0.0" alone fails with VersionNegotiationFailed;
      // an absent list accepts anything, and no version parameter is checked for GetCapabilities.
      if (!Util.isEmpty(acceptVersions) && !split(acceptVersions).contains(Constants.VERSION_2_0_2))
        throw ExceptionHandler.getOWSException("Only version 2.0.2 is supported",
            ExceptionHandler.Exception.VersionNegotiationFailed, "acceptVersions");
      // split(null) is empty, so without sections the set passed on is empty.
      return new GetCapabilitiesRequestV202(parseSections(split(kvp.get("sections"))));
    }
    // Every operation below needs version exactly 2.0.2 after trimming.
    checkVersion(kvp.get("version"));
    if (DESCRIBE_RECORD.equalsIgnoreCase(request)) {
      // A missing TypeName gives an empty array, not null.
      List<String> typeNames = split(kvp.get("TypeName"));
      return new DescribeRecordRequestV202(typeNames.toArray(new String[0]), kvp.get("NAMESPACE"), kvp.get("outputFormat"),
          kvp.get("schemaLanguage"));
    }
    if (GET_RECORDS.equalsIgnoreCase(request))
      return parseGetRecordsKVP(kvp);
    if (GET_RECORD_BY_ID.equalsIgnoreCase(request)) {
      // Id=a,,b gives [a, b]; an Id made only of commas counts as missing.
      List<String> ids = split(kvp.get("Id"));
      if (ids.isEmpty())
        throw ExceptionHandler.getOWSException(ExceptionHandler.Exception.MissingParameterValue, "Id");
      return new GetRecordByIdRequestV202(ids.toArray(new String[0]), kvp.get("ElementSetName"), kvp.get("outputSchema"),
          kvp.get("outputFormat"));
    }
    throw ExceptionHandler.getOWSException("The operation " + request + " is not supported",
        ExceptionHandler.Exception.OperationNotSupported, request);
  }

  private static GetRecordsRequestV202 parseGetRecordsKVP(Map<String, String> kvp) throws OWSException
  {
    String typeNames = kvp.get("typeNames");
    if (Util.isEmpty(typeNames))
      throw ExceptionHandler.getOWSException(ExceptionHandler.Exception.MissingParameterValue, "typeNames");
    // All type names go to the request, but only the first becomes the query's type name below.
    List<String> typeNameList = split(typeNames);
    String namespace = kvp.get("NAMESPACE");
    // startPosition defaults to 1 and maxRecords to Constants.MAXRECORDS, and a single NAMESPACE
    // value is wrapped in a one-element array.
    GetRecordsRequestV202 request = new GetRecordsRequestV202(typeNameList.toArray(new String[0]),
        namespace == null ? null : new String[] { namespace }, kvp.get("resultType"), kvp.get("requestId"), kvp.get("outputFormat"),
        kvp.get("outputSchema"), parseInt(kvp, "startPosition", 1), parseInt(kvp, "maxRecords", Constants.MAXRECORDS), null, null,
        kvp.get("CONSTRAINTLANGUAGE"), kvp.get("CONSTRAINT_LANGUAGE_VERSION"), null, null, false, 0, null);

    Constraint constraint = null;
    String filter = kvp.get("CONSTRAINT");
    if (!Util.isEmpty(filter)) {
      Element filterElement;
      try {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        // CONSTRAINT=<ogc:Filter>...</ogc:Filter> becomes <c
        // xmlns:ogc=...><ogc:Filter>...</ogc:Filter></c>, so it parses without its own namespace
        // declarations.
        Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader("<c " + FILTER_NAMESPACES + ">" + filter + "</c>")));
        // Leading text is skipped and only the first element is kept. Text with no element at all
        // leaves filterElement null, and the constraint then gets an empty element list.
        filterElement = firstElement(doc.getDocumentElement().getFirstChild());
      } catch (Exception e) {
        throw ExceptionHandler.getOWSException("The CONSTRAINT is not well-formed XML: " + e.getMessage(),
            ExceptionHandler.Exception.InvalidParameterValue, "CONSTRAINT");
      }
      List<Object> elements = new ArrayList<Object>();
      if (filterElement != null)
        elements.add(filterElement);
      constraint = new Constraint(kvp.get("CONSTRAINT_LANGUAGE_VERSION"), elements);
    }

    SortBy sortBy = null;
    String sortByValue = kvp.get("SORTBY");
    if (!Util.isEmpty(sortByValue)) {
      sortBy = new SortBy();
      for (String item : split(sortByValue)) {
        // lastIndexOf keeps a prefixed name whole: "dc:title:D" gives dc:title DESC. "dc:title"
        // alone has the suffix "title", which is neither A nor D, so the whole item sorts ASC;
        // colon > 0 also treats a leading colon as no suffix.
        int colon = item.lastIndexOf(':');
        String order = colon > 0 ? item.substring(colon + 1) : "";
        if ("A".equalsIgnoreCase(order) || "D".equalsIgnoreCase(order))
          sortBy.getSortProperty().add(new SortBy.SortProperty(item.substring(0, colon), "A".equalsIgnoreCase(order) ? "ASC" : "DESC"));
        else
          sortBy.getSortProperty().add(new SortBy.SortProperty(item, "ASC"));
      }
    }

    String elementNames = kvp.get("ElementName");
    // ElementName entries are split like the other lists; without the key the query gets null, not
    // an empty array.
    request.setQuery(new GetRecordsRequestV202.Query(typeNameList.get(0), kvp.get("ElementSetName"),
        elementNames == null ? null : split(elementNames).toArray(new String[0]), constraint, sortBy));
    return request;
  }

  /**
   * An absent or empty value gives defaultValue, and " 10 " gives 10. "ten" gives
   * InvalidParameterValue located at the key; no range is checked, so 0 or a negative number is
   * passed on as it is.
   */
  private static int parseInt(Map<String, String> kvp, String key, int defaultValue) throws OWSException
  {
    String value = kvp.get(key);
    if (Util.isEmpty(value))
      return defaultValue;
    try {
      return Integer.parseInt(value.trim());
    } catch (NumberFormatException e) {
      throw ExceptionHandler.getOWSException("The " + key + " value must be an integer",
          ExceptionHandler.Exception.InvalidParameterValue, key);
    }
  }

  // ---------------------------------------------------------------- XML POST

  private static CSWRequest parseXML(Element root) throws OWSException
  {
    String name = root.getLocalName();
    // The namespace is checked before the name, so a root in any other namespace is reported as
    // OperationNotSupported with its local name as locator.
    if (!Constants.CSW_2_0_2.equals(root.getNamespaceURI()))
      throw ExceptionHandler.getOWSException("The request must be in the namespace " + Constants.CSW_2_0_2,
          ExceptionHandler.Exception.OperationNotSupported, name);
    String service = root.getAttribute("service");
    // Unlike GET, service may be absent here; only a value other than CSW is rejected.
    if (!Util.isEmpty(service) && !"CSW".equalsIgnoreCase(service.trim()))
      throw ExceptionHandler.getOWSException("The service must be CSW", ExceptionHandler.Exception.InvalidParameterValue, "service");

    // Names are compared exactly here, unlike the GET path.
    if (GET_CAPABILITIES.equals(name)) {
      // Without AcceptVersions, firstChild returns null and childTexts(null) returns an empty
      // list, so any version is accepted.
      List<String> versions = childTexts(firstChild(root, "AcceptVersions"), "Version");
      if (!versions.isEmpty() && !versions.contains(Constants.VERSION_2_0_2))
        throw ExceptionHandler.getOWSException("Only version 2.0.2 is supported",
            ExceptionHandler.Exception.VersionNegotiationFailed, "AcceptVersions");
      return new GetCapabilitiesRequestV202(parseSections(childTexts(firstChild(root, "Sections"), "Section")));
    }
    // DOM getAttribute gives an empty string for an absent attribute, so a missing version is
    // handled like an empty one.
    String version = root.getAttribute("version");
    checkVersion(version);
    if (DESCRIBE_RECORD.equals(name)) {
      // Here attribute gives null for a missing outputFormat or schemaLanguage, the same as
      // kvp.get on the GET path; no namespace is read from the POST.
      return new DescribeRecordRequestV202(childTexts(root, "TypeName").toArray(new String[0]), null, attribute(root, "outputFormat"),
          attribute(root, "schemaLanguage"));
    }
    if (GET_RECORDS.equals(name)) {
      try {
        // The whole GetRecords element is bound by JAXB from the DOM node, so its fields follow
        // the bean's mapping rather than code here; a binding error is InvalidParameterValue
        // located at GetRecords.
        return (GetRecordsRequestV202) getRecordsContext().createUnmarshaller().unmarshal(root);
      } catch (JAXBException e) {
        throw ExceptionHandler.getOWSException("Invalid GetRecords request: " + e, ExceptionHandler.Exception.InvalidParameterValue,
            GET_RECORDS);
      }
    }
    if (GET_RECORD_BY_ID.equals(name)) {
      List<String> ids = childTexts(root, "Id");
      if (ids.isEmpty())
        throw ExceptionHandler.getOWSException(ExceptionHandler.Exception.MissingParameterValue, "Id");
      // Only the first ElementSetName is used, and none gives null.
      List<String> esn = childTexts(root, "ElementSetName");
      return new GetRecordByIdRequestV202(ids.toArray(new String[0]), esn.isEmpty() ? null : esn.get(0), attribute(root, "outputSchema"),
          attribute(root, "outputFormat"));
    }
    throw ExceptionHandler.getOWSException("The operation " + name + " is not supported",
        ExceptionHandler.Exception.OperationNotSupported, name);
  }

  /**
   * The context is built once and reused, and the lock makes concurrent first requests build only
   * one; unmarshallers are not shared across threads, so each call creates its own.
   */
  private static synchronized JAXBContext getRecordsContext() throws JAXBException
  {
    if (getRecordsContext == null)
      getRecordsContext = JAXBContext.newInstance(GetRecordsRequestV202.class);
    return getRecordsContext;
  }

  // ---------------------------------------------------------------- helpers

  private static void checkVersion(String version) throws OWSException
  {
    if (Util.isEmpty(version))
      throw ExceptionHandler.getOWSException(ExceptionHandler.Exception.MissingParameterValue, "version");
    // " 2.0.2 " passes after trimming; "2.0" is InvalidParameterValue located at version.
    if (!Constants.VERSION_2_0_2.equals(version.trim()))
      throw ExceptionHandler.getOWSException("Only version 2.0.2 is supported", ExceptionHandler.Exception.InvalidParameterValue,
          "version");
  }

  private static Set<SectionEnum> parseSections(List<String> names) throws OWSException
  {
    Set<SectionEnum> sections = EnumSet.noneOf(SectionEnum.class);
    for (String name : names) {
      try {
        // valueOf is exact and case-sensitive, so each name must match a SectionEnum constant as
        // spelled; duplicate names collapse in the set.
        sections.add(SectionEnum.valueOf(name));
      } catch (IllegalArgumentException e) {
        throw ExceptionHandler.getOWSException("Unknown section " + name, ExceptionHandler.Exception.InvalidParameterValue, "sections");
      }
    }
    return sections;
  }

  /** The trimmed, non-empty entries of a comma-separated list. */
  private static List<String> split(String list)
  {
    List<String> result = new ArrayList<String>();
    if (list != null)
      for (String s : list.split(","))
        if (!Util.isEmpty(s))
          result.add(s.trim());
    return result;
  }

  private static String attribute(Element e, String name)
  {
    // hasAttribute separates an absent attribute, which gives null, from one set to an empty
    // value, which is kept.
    return e.hasAttribute(name) ? e.getAttribute(name) : null;
  }

  private static Element firstElement(Node n)
  {
    // Skips text, comment and other non-element siblings, and returns null at the end of the list.
    while (n != null && !(n instanceof Element))
      n = n.getNextSibling();
    return (Element) n;
  }

  private static Element firstChild(Element parent, String localName)
  {
    // Looks at direct children only and matches by local name in any namespace; the first match
    // wins.
    for (Element e = firstElement(parent.getFirstChild()); e != null; e = firstElement(e.getNextSibling()))
      if (localName.equals(e.getLocalName()))
        return e;
    return null;
  }

  /** The texts of the child elements of parent with that local name. */
  private static List<String> childTexts(Element parent, String localName)
  {
    List<String> texts = new ArrayList<String>();
    if (parent != null)
      for (Element e = firstElement(parent.getFirstChild()); e != null; e = firstElement(e.getNextSibling()))
        if (localName.equals(e.getLocalName()) && !Util.isEmpty(e.getTextContent()))
          texts.add(e.getTextContent().trim());
    return texts;
  }
}
