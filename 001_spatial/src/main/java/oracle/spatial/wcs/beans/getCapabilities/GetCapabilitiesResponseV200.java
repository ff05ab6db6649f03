/*
 * JAXB model of the WCS 2.0.1 Capabilities document. The root holds a version attribute and five
 * optional sections, written in propOrder sequence, and nested static classes model each section
 * down to its attributes and text. Callers fill an instance through the setters and constructors,
 * and JAXB marshals it with the prefixes declared for the package. The three OWS sections name the
 * OWS namespace explicitly, while ServiceMetadata and Contents fall back to the package default
 * (WCS 2.0). Classes that are also unmarshalled keep no-argument constructors and any-element
 * lists so that unmapped content survives a round trip.
 */
package oracle.spatial.wcs.beans.getCapabilities;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

import oracle.spatial.wcs.beans.WCSResponse;

/**
 * wcs:Capabilities (WCS 2.0.1) with its OWS 2.0 sections. A section left null is not written.
 */
@XmlRootElement(name = "Capabilities")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = { "serviceIdentification", "serviceProvider", "operationsMetadata", "serviceMetadata", "contents" })
public class GetCapabilitiesResponseV200 implements WCSResponse {
	// Must match the ows prefix declared for the package so that the sections marshal under that
	// prefix.
	static final String OWS = "http://www.opengis.net/ows/2.0";
	// Used for the href attributes on provider sites and request methods.
	static final String XLINK = "http://www.w3.org/1999/xlink";

	// Written as an unqualified attribute on the root. It is null after the no-argument
	// constructor, and JAXB then leaves it out.
	@XmlAttribute
	private String version;
	@XmlElement(name = "ServiceIdentification", namespace = OWS)
	private ServiceIdentification serviceIdentification;
	@XmlElement(name = "ServiceProvider", namespace = OWS)
	private ServiceProvider serviceProvider;
	@XmlElement(name = "OperationsMetadata", namespace = OWS)
	private OperationsMetadata operationsMetadata;
	// No namespace is given, so the element takes the package default WCS namespace, unlike the
	// three OWS sections above.
	@XmlElement(name = "ServiceMetadata")
	private ServiceMetadata serviceMetadata;
	@XmlElement(name = "Contents")
	private Contents contents;

	// JAXB needs this constructor to create the root reflectively when unmarshalling.
	public GetCapabilitiesResponseV200() {
	}

	public GetCapabilitiesResponseV200(String version) {
		this.version = version;
	}

	public void setServiceIdentification(ServiceIdentification serviceIdentification) {
		this.serviceIdentification = serviceIdentification;
	}

	public void setServiceProvider(ServiceProvider serviceProvider) {
		this.serviceProvider = serviceProvider;
	}

	public void setOperationsMetadata(OperationsMetadata operationsMetadata) {
		this.operationsMetadata = operationsMetadata;
	}

	public void setServiceMetadata(ServiceMetadata serviceMetadata) {
		this.serviceMetadata = serviceMetadata;
	}

	public void setContents(Contents contents) {
		this.contents = contents;
	}

	// Text content plus an optional codeSpace attribute. codeSpace has no setter and stays null
	// when built through the constructor, and a null attribute is not written.
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class CodeType {
		@XmlValue
		private String value;
		@XmlAttribute
		private String codeSpace;

		public CodeType() {
		}

		public CodeType(String value) {
			this.value = value;
		}
	}

	// The lang attribute is placed in the XML namespace, so it marshals as xml:lang.
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class LanguageStringType {
		@XmlValue
		private String value;
		@XmlAttribute(namespace = "http://www.w3.org/XML/1998/namespace")
		private String lang;

		public LanguageStringType() {
		}

		public LanguageStringType(String value) {
			this.value = value;
		}
	}

	/** ows:ServiceIdentification; also read from WCSConfig.xml. */
	@XmlRootElement(name = "ServiceIdentification", namespace = OWS)
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(namespace = OWS, propOrder = { "title", "_abstract", "keywords", "serviceType", "serviceTypeVersion", "profile", "fees", "accessConstraints" })
	public static class ServiceIdentification {
		// propOrder must list every mapped field, including _abstract, or JAXB rejects the class
		// when it builds the context.
		@XmlElement(name = "Title", namespace = OWS)
		private LanguageStringType title;
		// Each array entry becomes one ows:Abstract, so several languages can appear side by side.
		@XmlElement(name = "Abstract", namespace = OWS)
		private LanguageStringType[] _abstract;
		// Catches every child not mapped by name, such as keywords read from configuration, and
		// writes it back unchanged at this point in the order.
		@XmlAnyElement
		private List<Object> keywords;
		@XmlElement(name = "ServiceType", namespace = OWS)
		private CodeType serviceType;
		// Each entry becomes one ows:ServiceTypeVersion; a null array writes none.
		@XmlElement(name = "ServiceTypeVersion", namespace = OWS)
		private String[] serviceTypeVersion;
		@XmlElement(name = "Profile", namespace = OWS)
		private String[] profile;
		@XmlElement(name = "Fees", namespace = OWS)
		private String fees;
		@XmlElement(name = "AccessConstraints", namespace = OWS)
		private String[] accessConstraints;

		public ServiceIdentification() {
		}

		// Builds only the service type and versions; title, abstract and profile are set
		// separately.
		public ServiceIdentification(CodeType serviceType, String[] serviceTypeVersion) {
			this.serviceType = serviceType;
			this.serviceTypeVersion = serviceTypeVersion;
		}

		public LanguageStringType getTitle() {
			return title;
		}

		public void setTitle(LanguageStringType title) {
			this.title = title;
		}

		public LanguageStringType[] getAbstract() {
			return _abstract;
		}

		public void setAbstract(LanguageStringType[] _abstract) {
			this._abstract = _abstract;
		}

		public String[] getProfile() {
			return profile;
		}

		public void setProfile(String[] profile) {
			this.profile = profile;
		}
	}

	/** ows:ServiceProvider; also read from WCSConfig.xml. */
	@XmlRootElement(name = "ServiceProvider", namespace = OWS)
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(namespace = OWS, propOrder = { "providerName", "providerSite", "serviceContact" })
	public static class ServiceProvider {
		@XmlElement(name = "ProviderName", namespace = OWS)
		private String providerName;
		// Written as an empty element carrying only xlink:href.
		@XmlElement(name = "ProviderSite", namespace = OWS)
		private OnlineResourceType providerSite;
		@XmlElement(name = "ServiceContact", namespace = OWS)
		private ResponsiblePartySubsetType serviceContact;

		public void setProviderName(String providerName) {
			this.providerName = providerName;
		}

		public void setProviderSite(OnlineResourceType providerSite) {
			this.providerSite = providerSite;
		}

		public void setServiceContact(ResponsiblePartySubsetType serviceContact) {
			this.serviceContact = serviceContact;
		}

		@XmlAccessorType(XmlAccessType.FIELD)
		public static class OnlineResourceType {
			@XmlAttribute(namespace = XLINK)
			private String href;

			public OnlineResourceType() {
			}

			public OnlineResourceType(String href) {
				this.href = href;
			}
		}

		/** ows:IndividualName and ows:PositionName; ContactInfo and Role are kept as read. */
		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(namespace = OWS, propOrder = { "individualName", "positionName", "rest" })
		public static class ResponsiblePartySubsetType {
			@XmlElement(name = "IndividualName", namespace = OWS)
			private String individualName;
			@XmlElement(name = "PositionName", namespace = OWS)
			private String positionName;
			// ContactInfo, Role and any other unmapped children land here when read and are
			// written after the two names.
			@XmlAnyElement
			private List<Object> rest;

			public ResponsiblePartySubsetType() {
			}

			public ResponsiblePartySubsetType(String individualName, String positionName) {
				this.individualName = individualName;
				this.positionName = positionName;
			}
		}
	}

	// Each array entry becomes one ows:Operation, and a null array leaves OperationsMetadata
	// empty.
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class OperationsMetadata {
		@XmlElement(name = "Operation", namespace = OWS)
		private Operation[] operation;

		public OperationsMetadata() {
		}

		public OperationsMetadata(Operation[] operation) {
			this.operation = operation;
		}
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(propOrder = { "dcp", "parameter" })
	public static class Operation {
		// The operation name as an unqualified attribute, for example GetCoverage.
		@XmlAttribute
		private String name;
		@XmlElement(name = "DCP", namespace = OWS)
		private DCP[] dcp;
		// Each DomainType becomes one ows:Parameter listing the values allowed for that operation.
		@XmlElement(name = "Parameter", namespace = OWS)
		private List<DomainType> parameter;

		public Operation() {
		}

		public Operation(String name, DCP[] dcp, List<DomainType> parameter) {
			this.name = name;
			this.dcp = dcp;
			this.parameter = parameter;
		}

		@XmlAccessorType(XmlAccessType.FIELD)
		public static class DCP {
			/**
			 * Final and always present, so callers fill Get and Post through this object in place,
			 * and every DCP writes an ows:HTTP element.
			 */
			@XmlElement(name = "HTTP", namespace = OWS)
			public final HTTP HTTP = new HTTP();

			@XmlAccessorType(XmlAccessType.FIELD)
			@XmlType(propOrder = { "get", "post" })
			public static class HTTP {
				// Each entry is one endpoint. With both arrays null, ows:HTTP is written empty.
				@XmlElement(name = "Get", namespace = OWS)
				private RequestMethodType[] get;
				@XmlElement(name = "Post", namespace = OWS)
				private RequestMethodType[] post;

				public void setGet(RequestMethodType[] get) {
					this.get = get;
				}

				public void setPost(RequestMethodType[] post) {
					this.post = post;
				}
			}
		}
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class RequestMethodType {
		@XmlAttribute(namespace = XLINK)
		private String href;

		public RequestMethodType() {
		}

		public RequestMethodType(String href) {
			this.href = href;
		}
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class DomainType {
		@XmlAttribute
		private String name;
		/**
		 * The wrapper puts all Value elements inside a single ows:AllowedValues element; with a
		 * null array the wrapper is left out.
		 */
		@XmlElementWrapper(name = "AllowedValues", namespace = OWS)
		@XmlElement(name = "Value", namespace = OWS)
		private String[] allowedValues;

		public DomainType() {
		}

		public DomainType(String name, String[] allowedValues) {
			this.name = name;
			this.allowedValues = allowedValues;
		}
	}

	/** wcs:ServiceMetadata: formats, then the interpolation and CRS extensions. */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(propOrder = { "formatSupported", "extension" })
	public static class ServiceMetadata {
		// Both URIs match the int and crs prefixes declared for the package, so the extension
		// elements marshal with those prefixes.
		private static final String INT = "http://www.opengis.net/WCS_service-extension_interpolation/1.0";
		private static final String CRS = "http://www.opengis.net/wcs/crs/1.0";

		// The element name defaults to the field name, formatSupported, in the WCS namespace. The
		// list is final, so callers change it only through the add and clear methods.
		@XmlElement
		private final List<String> formatSupported = new ArrayList<String>();
		// Always present, so an Extension with both metadata blocks is written even when nothing
		// was added to them.
		@XmlElement(name = "Extension")
		private final Extension extension = new Extension();

		public void addFormatSupported(String format) {
			formatSupported.add(format);
		}

		// Lets a caller replace the format list; the interpolation and CRS lists have no matching
		// clear.
		public void clearFormatSupported() {
			formatSupported.clear();
		}

		public void addInterpolationSupported(String interpolation) {
			extension.interpolation.supported.add(interpolation);
		}

		public void addCrsSupported(String crs) {
			extension.crs.supported.add(crs);
		}

		// Package-private with no accessors; the add methods above reach into these lists
		// directly.
		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(propOrder = { "interpolation", "crs" })
		static class Extension {
			@XmlElement(name = "InterpolationMetadata", namespace = INT)
			final Interpolation interpolation = new Interpolation();
			@XmlElement(name = "CrsMetadata", namespace = CRS)
			final Crs crs = new Crs();
		}

		@XmlAccessorType(XmlAccessType.FIELD)
		static class Interpolation {
			@XmlElement(name = "InterpolationSupported", namespace = INT)
			final List<String> supported = new ArrayList<String>();
		}

		@XmlAccessorType(XmlAccessType.FIELD)
		static class Crs {
			@XmlElement(name = "crsSupported", namespace = CRS)
			final List<String> supported = new ArrayList<String>();
		}
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Contents {
		/**
		 * Each entry becomes one wcs:CoverageSummary; a null array writes an empty Contents.
		 */
		@XmlElement(name = "CoverageSummary")
		private CoverageSummary[] coverageSummary;

		public Contents() {
		}

		public Contents(CoverageSummary[] coverageSummary) {
			this.coverageSummary = coverageSummary;
		}
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(propOrder = { "coverageId", "coverageSubtype" })
	public static class CoverageSummary {
		// CoverageId comes before CoverageSubtype, as propOrder fixes.
		@XmlElement(name = "CoverageId")
		private String coverageId;
		@XmlElement(name = "CoverageSubtype")
		private String coverageSubtype;

		public CoverageSummary() {
		}

		public CoverageSummary(String coverageId, String coverageSubtype) {
			this.coverageId = coverageId;
			this.coverageSubtype = coverageSubtype;
		}
	}
}
