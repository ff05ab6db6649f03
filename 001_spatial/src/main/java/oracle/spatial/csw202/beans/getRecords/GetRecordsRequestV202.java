/*
 * JAXB binding for a CSW 2.0.2 GetRecords request. JAXB reads the fields directly from attributes
 * and elements in the CSW namespace. The nested Query carries the per-query type names, element
 * set, element names, constraint and sort order. getRequestProcessor hands the request to the
 * shared GetRecordsProcessorV202 instance, which reads it back through the getters. Fields are
 * filled by unmarshalling or by a constructor; afterwards only setQuery and setMaxRecords change
 * them.
 */
package oracle.spatial.csw202.beans.getRecords;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import oracle.spatial.csw202.beans.CSWRequest;
import oracle.spatial.csw202.process.Processor;
import oracle.spatial.csw202.process.getRecords.GetRecordsProcessorV202;
import oracle.spatial.csw202.util.Constants;

@XmlRootElement(name = "GetRecords", namespace = GetRecordsRequestV202.CSW_2_0_2)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = GetRecordsRequestV202.CSW_2_0_2)
public class GetRecordsRequestV202 implements CSWRequest
{
	/**
	 * Referenced from the class-level annotations, so it has to stay a compile-time constant.
	 */
	static final String CSW_2_0_2 = "http://www.opengis.net/cat/csw/2.0.2";

	private static final String CONSTRAINT_LANGAUAGE_VERSION = "1.1.0";
	private static final String ISO19139_NAMESPACE = "http://www.isotc211.org/2005/gmd";
	private static final String DCMI_NAMESPACE = "http://www.opengis.net/cat/csw/2.0.2";

	@XmlAttribute
	private String version;
	@XmlAttribute
	private String service;

	/**
	 * Query holds its element set name as a plain String, so this enum does not check the
	 * unmarshalled value.
	 */
	@XmlType(namespace = CSW_2_0_2)
	@XmlAccessorType(XmlAccessType.FIELD)
	public static enum ElementSetName
	{
		brief, summary, full
	}
	
	/**
	 * Required element; the one-argument constructor sets only this field.
	 */
	@XmlElement(required = true, namespace = CSW_2_0_2)
	private String[] typeNames;
	
	@XmlAttribute(required = false)
	private String[] NAMESPACE;
	
	@XmlAttribute(required = false)
	private String resultType;
	
	@XmlAttribute(required = false)
	private String requestId;
	
	@XmlAttribute(required = false)
	private String outputFormat;
	
	@XmlAttribute(required = false)
	private String outputSchema;
	
	/**
	 * A primitive int, so a request without startPosition reads as 0.
	 */
	@XmlAttribute(required = false)
	private int startPosition;
	
	/**
	 * Boxed so that a missing attribute stays null and getMaxRecords can substitute
	 * Constants.MAXRECORDS.
	 */
	@XmlAttribute(required = false)
	private Integer maxRecords;
	
	@XmlAttribute(required = false)
	private String ConstraintLanguage;
	
	@XmlAttribute(required = true)
	private String constraintLanguageVersion;
	
	/**
	 * It has no annotation, so with field access JAXB binds it as an element named by the field,
	 * "Query"; getQuery and setQuery are not used for binding.
	 */
	private GetRecordsRequestV202.Query Query = null;
	
	private Constraint constraint;
	
	/**
	 * Bound by field access in the CSW namespace; its own typeNames attribute is a single String,
	 * unlike the outer array.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(namespace = CSW_2_0_2)
	public static class Query
	{
		@XmlAttribute
		private String typeNames;
		
		@XmlElement(name = "ElementSetName")
		private String ElementSetName;
		
		@XmlElement(name = "ElementName")
		private String[] elementName;
		
		/**
		 * Without an annotation this binds as an element named "Constraint", after the field.
		 */
		private Constraint Constraint;
		
		/**
		 * Unlike the request-level sortBy attribute, this is the OGC SortBy element.
		 */
		@XmlElement(name = "SortBy", namespace = "http://www.opengis.net/ogc")
		private SortBy sortBy;
		
		public Query(String typeNames, String elementSetName, String[] elementName, Constraint constraint, SortBy sortBy)
		{
			this.typeNames = typeNames;
			this.ElementSetName = elementSetName;
			this.elementName = elementName;
			this.Constraint = constraint;
			this.sortBy = sortBy;
		}
		
		/**
		 * JAXB needs this no-argument constructor to unmarshal a Query.
		 */
		public Query()
		{
			
		}
		
		public String getElementSetName()
		{
			return ElementSetName;
		}
		
		public Constraint getConstraint()
		{
			return Constraint;
		}
		
		public String[] getElementName()
		{
			return elementName;
		}
		
		public SortBy getSortBy()
		{
			return sortBy;
		}
		
		public String getTypeNames()
		{
			return typeNames;
		}
	}
	
	/**
	 * A list-valued attribute, separate from the SortBy element inside Query.
	 */
	@XmlAttribute(required = false)
	private String[] sortBy;
	
	/**
	 * An absent attribute leaves false here, and hopCount below stays 0.
	 */
	@XmlAttribute(required = false)
	private boolean distributedSearch;
	
	@XmlAttribute(required = false)
	private int hopCount;
	
	@XmlAttribute(required = false)
	private String responseHandler;

	public GetRecordsRequestV202.Query getQuery()
	{
		return this.Query;
	}

	public void setQuery(GetRecordsRequestV202.Query query)
	{
		this.Query = query;
	}

 
	/**
	 * Needed by JAXB to unmarshal; every field keeps its default until binding fills it.
	 */
	public GetRecordsRequestV202()
	{
	}

	public GetRecordsRequestV202(String[] typeNames)
	{
		this.typeNames = typeNames;
	}

	/**
	 * maxRecords is always boxed here, so getMaxRecords returns the given value rather than the
	 * default of 10. recursive is stored as distributedSearch and depth as hopCount. typeName,
	 * filter and queryConstraint are not kept: the Query set by setQuery carries them.
	 */
	public GetRecordsRequestV202(String[] typeNames, String[] NameSpaceList, String resultType, String requestId, String outputFormat, String outputSchema, int startPosition, int maxRecords, String typeName, String[] sortBy, String constraintLanguage, String constraintLanguageVersion, String filter, String[] queryConstraint, boolean recursive, int depth, String responseHandler)
	{
		this.typeNames = typeNames;
		this.NAMESPACE = NameSpaceList;
		this.resultType = resultType;      
		this.requestId = requestId;
		this.outputFormat = outputFormat;
		this.outputSchema = outputSchema;    
		this.startPosition = startPosition; 
		this.maxRecords = new Integer(maxRecords);    
		this.ConstraintLanguage = constraintLanguage;
		this.constraintLanguageVersion = constraintLanguageVersion;
		this.sortBy = sortBy;
		this.distributedSearch = recursive;
		this.hopCount = depth;
		this.responseHandler = responseHandler;
	}

	/**
	 * Returns the one shared processor rather than a new one per request.
	 */
	public Processor getRequestProcessor()
	{
		return GetRecordsProcessorV202.getInstance();
	}

	public String getVersion()
	{
		return this.version;
	}


	public String[] getTypeNames()
	{
		return this.typeNames;
	}

	public String getResultType()
	{
		return this.resultType;
	}

	public String getReuqestId()
	{
		return this.requestId;
	}

	public String getOutputFormat()
	{
		return this.outputFormat;
	}

	public String getOutputSchema()
	{
		return this.outputSchema;
	}

	public int getStartPosition()
	{
		return this.startPosition;
	}

	/**
	 * For example, an unmarshalled request with no maxRecords attribute leaves the field null, so
	 * this returns Constants.MAXRECORDS.
	 */
	public int getMaxRecords()
	{
		if (this.maxRecords == null) return Constants.MAXRECORDS;
		return this.maxRecords.intValue();
	}

	/**
	 * Passing null brings back the Constants.MAXRECORDS fallback.
	 */
	public void setMaxRecords(Integer maxRecords)
	{
		this.maxRecords = maxRecords;
	}

	public String getConstraintLangauage()
	{
		return this.ConstraintLanguage;
	}

	public String getConstraintLanguageVersion()
	{
		return this.constraintLanguageVersion;
	}

	public String[] getSortBy()
	{
		return this.sortBy;
	}

	public boolean getDistributedSearch()
	{
		return this.distributedSearch;
	}

	public int getHopCount()
	{
		return this.hopCount;
	}

	public String getResponseHandler()
	{
		return this.responseHandler;
	}
}
