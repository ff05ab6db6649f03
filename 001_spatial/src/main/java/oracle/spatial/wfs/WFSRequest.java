/*
 * Holds everything one parsed WFS request carries as a mutable bean: setters fill it, and the
 * operation processors read it back. The namespace and root-attribute lists start out empty rather
 * than null, so a request whose root declares nothing still yields iterable lists. The other
 * fields stay null until set. analysePath resolves an update's property path to a database column
 * and type, using WFSProcessor lookups and the CacheManager, so setCacheManager must be called
 * before it.
 */
package oracle.spatial.wfs;

import java.util.ArrayList;
import java.util.Hashtable;

import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheManager;

import org.w3c.dom.Node;

/**
 * One parsed WFS request: the operation (type and request bean), version, service, the namespaces
 * and attributes of the request root, the base URIs of this server and the cache it runs on.
 */
public class WFSRequest {

    /**
     * Operation codes kept in type. WFSResult uses the same numbering, for example 3 for
     * capabilities.
     */
    public static final int GETFEATURE = 1;
    public static final int GETFEATUREWITHLOCK = 2;
    public static final int GETCAPABILITIES = 3;
    public static final int DESCRIBEFEATURETYPE = 4;
    public static final int LOCKFEATURE = 5;
    public static final int TRANSACTION = 6;

    private int type;
    private Object request;
    private String version;
    private String service;
    private String updatesequence;
    private ArrayList<String> sections;
    private String getBaseURI;
    private String postBaseURI;
    private String is_srsname_in_urn_form;
    /**
     * Default empty collections. The setters may replace them with any list or map, including
     * null, so a reader cannot assume non-null after a set.
     */
    private ArrayList nsList = new ArrayList();
    private Hashtable scopedNSList = new Hashtable();
    private ArrayList rootAttrs = new ArrayList();
    private CacheManager cacheManager;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * GetCapabilitiesRequest, DescribeFeatureRequest, GetFeatureRequest or TransactionRequest.
     */
    public Object getRequest() {
        return request;
    }

    public void setRequest(Object request) {
        this.request = request;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getUpdatesequence() {
        return updatesequence;
    }

    public void setUpdatesequence(String updatesequence) {
        this.updatesequence = updatesequence;
    }

    /**
     * The Sections asked, or null when the request names none.
     */
    public ArrayList<String> getSections() {
        return sections;
    }

    public void setSections(ArrayList<String> sections) {
        this.sections = sections;
    }

    public String getGetBaseURI() {
        return getBaseURI;
    }

    public void setGetBaseURI(String getBaseURI) {
        this.getBaseURI = getBaseURI;
    }

    public String getPostBaseURI() {
        return postBaseURI;
    }

    public void setPostBaseURI(String postBaseURI) {
        this.postBaseURI = postBaseURI;
    }

    public String getIs_srsname_in_urn_form() {
        return is_srsname_in_urn_form;
    }

    public void setIs_srsname_in_urn_form(String value) {
        this.is_srsname_in_urn_form = value;
    }

    /**
     * Namespace declarations of the root as String[2] {prefix ("xmlns" for the default one), URI},
     * and {"schemaLocation", value} for an xsi:schemaLocation.
     */
    public ArrayList getNSList() {
        return nsList;
    }

    public void setNSList(ArrayList nsList) {
        this.nsList = nsList;
    }

    /**
     * "xmlns:prefix" (or "xmlns") to URI, for the declarations in scope at the root.
     */
    public Hashtable getScopedNSList() {
        return scopedNSList;
    }

    public void setScopedNSList(Hashtable scopedNSList) {
        this.scopedNSList = scopedNSList;
    }

    /**
     * Attributes of the root as String[2] {name, value}.
     */
    public ArrayList getRootAttrs() {
        return rootAttrs;
    }

    public void setRootAttrs(ArrayList rootAttrs) {
        this.rootAttrs = rootAttrs;
    }

    public CacheManager getCacheManager() {
        return cacheManager;
    }

    public void setCacheManager(CacheManager cacheManager) {
        this.cacheManager = cacheManager;
    }

    // ---------------------------------------------------------------------------------------------
    // Transaction (Update)
    // ---------------------------------------------------------------------------------------------

    /**
     * What a property path of feature type ft updates: kind[0] "0" for a column of a scalar,
     * geometry or XML type, "2" for an object (an object-typed column, or an object-typed attribute
     * of one: pathInfo[0] then COLUMN.ATTRIBUTE) and "1" for a collection; pathInfo[1] and [2] the
     * name and namespace of its type. A scalar attribute inside an object is not updated alone
     * (WFS-1007).
     */
    public void analysePath(String ft, String path, String[] kind, String[] pathInfo, Node node) throws WFSException {
        // pathInfo starts as the column tag matched for the whole path. The loop below only
        // refines it when the path goes one level into an object column.
        Hashtable tag = WFSProcessor.findTag(this, ft, path, node);
        pathInfo[0] = (String) tag.get(CacheConstants.COLUMNNAME);
        pathInfo[1] = (String) tag.get(CacheConstants.ATTRTYPE);
        pathInfo[2] = (String) tag.get(CacheConstants.ATTRTYPENSURL);
        // Positional predicates such as "[2]" are dropped so a segment matches its tag name.
        // Leading slashes are stripped so the split does not give an empty first segment. For
        // example, "/app:Roads/app:addr[1]/app:loc" becomes {"app:Roads","app:addr","app:loc"}.
        String[] segs = path.replaceAll("\\[\\d+\\]", "").replaceFirst("^/+", "").split("/");
        // A path may begin with the feature type element itself. When the first segment equals the
        // type's name segment, it is skipped. A single-segment path is always taken as the
        // property, even if it carries the type's name.
        int first = segs.length > 1 && WFSUtil.trimNS(segs[0]).equals(cacheManager.getNameSegment(ft)) ? 1 : 0;
        // Complex tags are keyed as namespace + NS_SEP + type name. A null list is treated
        // throughout as a type that is not an object.
        ArrayList complex = cacheManager.getFeatureTypeComplexTags(pathInfo[2] + CacheConstants.NS_SEP + pathInfo[1]);
        for (int i = first + 1; i < segs.length; i++) {
            Hashtable attr = complex == null ? null : WFSProcessor.complexTag(WFSUtil.trimNS(segs[i]), complex);
            // Only one attribute level below the column is accepted. A second nested segment
            // throws even when its name would resolve, and so does any segment after a non-object
            // column.
            if (attr == null || i > first + 1)
                throw new WFSException("WFS-1007", path, "Unknown or unsupported property path " + path, null);
            // With a hypothetical column ADDR and attribute LOC, pathInfo[0] becomes "ADDR.LOC"
            // and pathInfo[1..2] switch to the attribute's own type.
            pathInfo[0] = pathInfo[0] + "." + attr.get(CacheConstants.DB_ATTRNAME);
            pathInfo[1] = (String) attr.get(CacheConstants.XML_TYPEATTRTYPE);
            pathInfo[2] = (String) attr.get(CacheConstants.XML_TYPEATTRTYPENSURL);
            complex = cacheManager.getFeatureTypeComplexTags(pathInfo[2] + CacheConstants.NS_SEP + pathInfo[1]);
            // An attribute whose type has no complex tags is scalar. Scalars are only updated
            // together with the object that holds them.
            if (complex == null)
                throw new WFSException("WFS-1007", path, "An attribute of an object is updated as the whole object: " + path, null);
        }
        // A path that ends on a non-object type gives "0". Otherwise the cache's collection check
        // chooses between "1" and "2".
        if (complex == null)
            kind[0] = "0";
        else
            kind[0] = cacheManager.isCollectionRef(pathInfo[2] + CacheConstants.NS_SEP + pathInfo[1]) ? "1" : "2";
    }
}
