/*
 * Collects the parameters of a WFS DescribeFeatureType request: type names, their target
 * namespaces, version, service, output format and namespace declarations. addTypeName checks each
 * name against the feature type table of a CacheManager and records its namespace URL once.
 * populateDescribeFeatureAttributes copies name-value attribute pairs onto an instance and rejects
 * output formats other than XMLSCHEMA.
 */
package oracle.spatial.wfs;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheManager;

public class DescribeFeatureRequest {
	private static final Logger logger = Logger.getLogger(DescribeFeatureRequest.class.getName());
	ArrayList typeNames;
	ArrayList typeNameNodes;
	ArrayList targetNS;
	String version;
	String service;
	String outputFormat;

	ArrayList nsList;

	Hashtable scopedNSList;

	public DescribeFeatureRequest() {

	}

	public void setScopedNSList(Hashtable scopedNSList) {
		this.scopedNSList = scopedNSList;
	}

	public Hashtable getScopedNSList() {
		return scopedNSList;
	}

	public void addTypeName(String typeName, CacheManager cacheManager) throws WFSException {
		if (typeNames == null) {
			typeNames = new ArrayList();
		}
		// The name is recorded before it is looked up, so an unknown name stays in the list when
		// the exception is thrown.
		typeNames.add(typeName);
		if (logger.isLoggable(Level.FINEST)) {
			logger.log(Level.FINEST, "typename: {0}", typeName);
			Iterator itr = cacheManager.getFeatureTypeTable().entrySet().iterator();
			while (itr.hasNext()) {
				Map.Entry e = (Map.Entry) itr.next();
				logger.log(Level.FINEST, "Hashtable's featuretypes for featuretype {0}: {1}", 
						new Object[]{e.getKey(), e.getValue()});
			}
		}

		// Each feature type's property table supplies the namespace URL that the generated schema
		// targets.
		Hashtable featureTypeProps = (Hashtable) (cacheManager.getFeatureTypeTable().get(typeName));
		if (featureTypeProps == null) {
			throw new WFSException("WFS-1021", "", "Unknown Feature Type", null);
		}

		String ns_url = (String) (featureTypeProps.get(CacheConstants.NAMESPACEURL));
		if (targetNS == null) {
			targetNS = new ArrayList();
		}
		// Several type names from one namespace add its URL only once, keeping targetNS in
		// first-seen order.
		if (WFSUtil.isNotIn(ns_url, targetNS)) {
			targetNS.add(ns_url);
		}
	}

	public String getTargetNamespace(int index) {
		// Index 0 is the namespace of the first type name added; the list is null until
		// addTypeName or setTargetNsList fills it.
		return (String) targetNS.get(index);
	}

	public ArrayList getTargetNSList() {
		return targetNS;
	}

	public void setTargetNsList(ArrayList targetNS) {
		this.targetNS = targetNS;
	}

	public void setTypeNames(ArrayList typeNames) {
		this.typeNames = typeNames;
	}

	public ArrayList getTypeNames() {
		return typeNames;
	}

	public void setTypeNameNodes(ArrayList typeNameNodes) {
		this.typeNameNodes = typeNameNodes;
	}

	public ArrayList getTypeNameNodes() {
		return typeNameNodes;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getVersion() {
		return version;
	}

	public void setService(String service) {
		this.service = service;
	}

	public String getService() {
		return service;
	}

	public void setOutputFormat(String outputFormat) {
		this.outputFormat = outputFormat;
	}

	public String getOutputFormat() {
		return outputFormat;
	}

	public void setNSList(ArrayList nsList) {
		this.nsList = nsList;
	}

	public ArrayList getNSList() {
		return nsList;
	}

	static void populateDescribeFeatureAttributes(ArrayList attributeList, DescribeFeatureRequest dfr,
			WFSRequest wfsreq) throws WFSException {
		for (int i = 0; i < attributeList.size(); i++) {
			// Each entry is a two-element array of attribute name and value; names are compared
			// case-sensitively and unknown names are ignored.
			String[] attribute = (String[]) attributeList.get(i);
			if (attribute[0].equals("version")) {
				dfr.setVersion(attribute[1]);
			}
			if (attribute[0].equals("service")) {
				dfr.setService(attribute[1]);
			}
			if (attribute[0].equals("outputFormat")) {
				dfr.setOutputFormat(attribute[1]);
				// The format is stored before the check, and any value other than XMLSCHEMA is
				// reported as WFS-1019.
				if (!attribute[1].equals("XMLSCHEMA")) {
					WFSProcessor.throwWFSException(wfsreq, "WFS-1019", null);
				}
			}
		}
	}

}
