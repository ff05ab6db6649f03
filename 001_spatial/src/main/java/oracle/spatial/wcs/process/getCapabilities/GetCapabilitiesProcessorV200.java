package oracle.spatial.wcs.process.getCapabilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.spatial.ows.exception.OWSException;
import oracle.spatial.wcs.Config;
import oracle.spatial.wcs.beans.WCSRequest;
import oracle.spatial.wcs.beans.coverage.AbstractCoverage;
import oracle.spatial.wcs.beans.getCapabilities.GetCapabilitiesRequestV200;
import oracle.spatial.wcs.beans.getCapabilities.GetCapabilitiesRequestV200.SectionEnum;
import oracle.spatial.wcs.beans.getCapabilities.GetCapabilitiesResponseV200;
import oracle.spatial.wcs.beans.getCapabilities.GetCapabilitiesResponseV200.CodeType;
import oracle.spatial.wcs.beans.getCapabilities.GetCapabilitiesResponseV200.Contents;
import oracle.spatial.wcs.beans.getCapabilities.GetCapabilitiesResponseV200.CoverageSummary;
import oracle.spatial.wcs.beans.getCapabilities.GetCapabilitiesResponseV200.DomainType;
import oracle.spatial.wcs.beans.getCapabilities.GetCapabilitiesResponseV200.LanguageStringType;
import oracle.spatial.wcs.beans.getCapabilities.GetCapabilitiesResponseV200.Operation;
import oracle.spatial.wcs.beans.getCapabilities.GetCapabilitiesResponseV200.Operation.DCP;
import oracle.spatial.wcs.beans.getCapabilities.GetCapabilitiesResponseV200.OperationsMetadata;
import oracle.spatial.wcs.beans.getCapabilities.GetCapabilitiesResponseV200.RequestMethodType;
import oracle.spatial.wcs.beans.getCapabilities.GetCapabilitiesResponseV200.ServiceIdentification;
import oracle.spatial.wcs.beans.getCapabilities.GetCapabilitiesResponseV200.ServiceMetadata;
import oracle.spatial.wcs.beans.getCapabilities.GetCapabilitiesResponseV200.ServiceProvider;
import oracle.spatial.wcs.dao.DAOFactory;
import oracle.spatial.wcs.process.Processor;
import oracle.spatial.wcs.process.getCoverage.GDALDriver;
import oracle.spatial.wcs.servlet.WCSResponseInterface;
import oracle.spatial.wcs.util.Util;

/**
 * Processes getCapabilities request
 */

public class GetCapabilitiesProcessorV200 implements Processor {
	private static Logger logger = Logger.getLogger(GetCapabilitiesProcessorV200.class.getName());
	private static final String FORMAT_GML_XML = "application/gml+xml";
	/**
	 * These statics are shared by all requests and replaced on each configuration reload.
	 */
	private static ServiceProvider serviceProvider = null;
	private static ServiceIdentification serviceIdentification = null;
	private static OperationsMetadata operationsMetadata = null;
	private static ServiceMetadata serviceMetadata = null;
	// Instance variable
	private static final GetCapabilitiesProcessorV200 instance = generateInstance();

	/**
	 * This runs during class initialization. The instance field is declared after the four
	 * null-initialized statics, so their initializers run first and do not reset what the
	 * constructor assigns.
	 */
	private static GetCapabilitiesProcessorV200 generateInstance() {
		return new GetCapabilitiesProcessorV200();
	}

	public static GetCapabilitiesProcessorV200 getInstance() {
		return instance;
	}

	private GetCapabilitiesProcessorV200() {
		loadConfig();
	}

	/*
	 * Load the Service Identification and Service Provider configuration
	 * information.
	 */
	private void loadConfig() {
		
		// Service Metadata
		serviceMetadata = new ServiceMetadata();
		
		// Format  
		serviceMetadata.addFormatSupported(FORMAT_GML_XML);
		
		// GML is always listed first, followed by the GDAL formats in the order they are returned.
		for(String format: GDALDriver.getSupportedFormats()){
			serviceMetadata.addFormatSupported(format);
		}
		
		// Add Interpolation supported
		serviceMetadata.addInterpolationSupported("http://www.opengis.net/def/interpolation/OGC/0/nearest-neighbor");
		serviceMetadata.addInterpolationSupported("http://www.opengis.net/def/interpolation/OGC/0/bilinear");
		serviceMetadata.addInterpolationSupported("http://www.opengis.net/def/interpolation/OGC/0/biquadratic");
		serviceMetadata.addInterpolationSupported("http://www.opengis.net/def/interpolation/OGC/0/cubic-convolution");
		serviceMetadata.addInterpolationSupported("http://www.opengis.net/def/interpolation/OGC/0/average-4");
		serviceMetadata.addInterpolationSupported("http://www.opengis.net/def/interpolation/OGC/0/average-16");
		
		// Add CRS Supported
		try {
			// A database failure only leaves the CRS list empty or partial. The processor is still
			// created and the remaining configuration is loaded.
			DAOFactory.getDAOInstance().addSupportedCRS(serviceMetadata);
		} catch (OWSException e) {
			logger.log(Level.SEVERE, "Error discovering supportedCRS ", e);
		}
		
		// Load other configuration 
		loadConfigParameters();
	}

	/**
	 * Loads the service configuration values from the configuration.
	 */
	private static void loadConfigParameters() {
		try {
			// initialize the service identification and service provider
			// from the configuration.
			GetCapabilitiesProcessorV200.serviceProvider = Config.getServiceProvider();
			GetCapabilitiesProcessorV200.serviceIdentification = Config.getServiceIdentification();
			// Fill missing fields in serviceIdentification.
			if (serviceIdentification != null) {
				// A configured identification keeps its own values. Only the fields it leaves null
				// receive defaults.
				GetCapabilitiesProcessorV200.fillServiceIdentification(serviceIdentification);
			}

		} catch (Exception e) {
			// A failure is logged. The null checks below then supply defaults for whichever of the
			// two fields is still null, while a provider assigned before the failure is kept.
			logger.log(Level.INFO, "Error getting service serviceProvider/serviceIdentification", e);
		}

		// Use a default serviceProvider when none is configured
		if (serviceProvider == null) {
			// Fill the data with default values.
			serviceProvider = new ServiceProvider();
			serviceProvider.setProviderName("Oracle Spatial");
			serviceProvider.setProviderSite(new ServiceProvider.OnlineResourceType("http://www.oracle.com/"));
			serviceProvider.setServiceContact(new ServiceProvider.ResponsiblePartySubsetType("John Doe",
					"Director Software Developer"));
		}

		if (serviceIdentification == null) {
			// Fill the data with default values.
			serviceIdentification = new ServiceIdentification(new CodeType("OGC WCS"), new String[] { "2.0.1" });
			fillServiceIdentification(serviceIdentification);
		}

	}

	/**
	 * This will be called when the config file is updated
	 */
	public static void configurationFileUpdated() {
		// A reload refreshes the provider, the identification and the formats. The interpolation
		// methods and the CRS list from loadConfig are kept unchanged.
		loadConfigParameters();
		
		// Update the format
		serviceMetadata.clearFormatSupported();
		
		// Format  
		serviceMetadata.addFormatSupported(FORMAT_GML_XML);
		
		for(String format: GDALDriver.getSupportedFormats()){
			serviceMetadata.addFormatSupported(format);
		}
		
	}
	/**
	 * Fill each field in serviceIdentification with predefined data incase
	 * some fields are not defined in the configuration.
	 * 
	 * @param serviceIdentification
	 *            the object defined service identification.
	 */
	private static void fillServiceIdentification(ServiceIdentification serviceIdentification) {
		// Fill title
		if (serviceIdentification.getTitle() == null) {
			serviceIdentification.setTitle(new LanguageStringType("Oracle Web Coverage Service"));
		}
		// Fill abstract.
		if (serviceIdentification.getAbstract() == null) {
			serviceIdentification.setAbstract(new LanguageStringType[] { new LanguageStringType(
					"Web Coverage Service maintained by Oracle") });
		}

		// Fill profile.
		if (serviceIdentification.getProfile() == null) {
			// Used only when no profile is configured. The fixed conformance URIs come first,
			// followed by one entry per GDAL encode format profile.
			List<String> list = new ArrayList<String>(Arrays.asList(
					"http://www.opengis.net/spec/WCS/2.0/conf/core",
					"http://www.opengis.net/spec/WCS_protocol-binding_get-kvp/1.0/conf/get-kvp",
					"http://www.opengis.net/spec/WCS_protocol-binding_post-xml/1.0",
					"http://www.opengis.net/spec/WCS_protocol-binding_soap/1.0",
					"http://www.opengis.net/spec/GMLCOV/1.0/conf/gml-coverage",
					"http://www.opengis.net/spec/GMLCOV/1.0/conf/gml",
					"http://www.opengis.net/spec/GMLCOV/1.0/conf/multipart",
					"http://www.opengis.net/spec/WCS_service-extension_range-subsetting/1.0/conf/record-subsetting",
					"http://www.opengis.net/spec/WCS_service-extension_crs/1.0/conf/crs",
					"http://www.opengis.net/spec/WCS_service-extension_crs/1.0/conf/crs-gridded-coverage",
					"http://www.opengis.net/spec/WCS_service-extension_scaling/1.0/conf/scaling",
					"http://www.opengis.net/spec/WCS_service-extension_interpolation/1.0/conf/interpolation"));
			// Add profile for the formats supported
			list.addAll(GDALDriver.getEncodeFormatProfiles());
			serviceIdentification.setProfile(list.toArray(new String[list.size()]));
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see oracle.spatial.wcs.process.Processor#process(oracle.spatial.wcs.
	 * beans.WCSRequest, oracle.spatial.wcs.servlet.WCSResponseInterface)
	 */
	@Override
	public void process(WCSRequest wcsReq, WCSResponseInterface wcsr) throws OWSException {
		GetCapabilitiesResponseV200 response = new GetCapabilitiesResponseV200("2.0.1");
		// The request's own section set is changed in place. All is expanded to every section
		// value, so each check below finds its section.
		Set<SectionEnum> sections = ((GetCapabilitiesRequestV200) wcsReq).getSectionSet();
		// based on sections specified, prepare the response
		if (sections.contains(GetCapabilitiesRequestV200.SectionEnum.All)) {
			// expand the list to all the values. We do not need specific check for others validation then
			sections.addAll(Arrays.asList(GetCapabilitiesRequestV200.SectionEnum.values()));
		}

		// service identification
		if (sections.contains(GetCapabilitiesRequestV200.SectionEnum.ServiceIdentification)) {
			response.setServiceIdentification(serviceIdentification);
		}
		// service provider
		if (sections.contains(GetCapabilitiesRequestV200.SectionEnum.ServiceProvider)) {
			response.setServiceProvider(serviceProvider);
		}
		// Operations metadata
		if (sections.contains(GetCapabilitiesRequestV200.SectionEnum.OperationsMetadata)) {
			// Built once, from the service URL of the first request that asks for this section. It
			// is then reused for every later request, whatever URL that request came in on.
			if (operationsMetadata == null) {
				// Since we do not have a direct configuration for operation
				// pick it from the request url
				operationsMetadata = new OperationsMetadata(getOperation(wcsr.getServiceURL()));
			}
			response.setOperationsMetadata(operationsMetadata);
		}
		// Service Metadata
		if (sections.contains(GetCapabilitiesRequestV200.SectionEnum.ServiceMetadata)) {
			response.setServiceMetadata(serviceMetadata);
		}
		// content
		if (sections.contains(GetCapabilitiesRequestV200.SectionEnum.Contents)) {
			// dynamically computed since number of coverages keeps changing
			response.setContents(getContents());
		}
		// The response writer is closed even when writing the response fails.
		try {
			Util.writeResponse(response, wcsr.getXMLStreamWriter());
		} finally {
			Util.close(wcsr);
		}
	}

	/**
	 * Prepare the response by getting the contents from the DB.
	 * @return the contents object after adding the respective coverage summary.
	 * @throws OWSException 
	 */
	private static Contents getContents() throws OWSException {
		// prepare CoverageSummary[]
		List<CoverageSummary> summaries = new ArrayList<CoverageSummary>();
		AbstractCoverage[] coverages = null;
		try {
			// get all available coverages
			coverages = DAOFactory.getDAOInstance().getCoveragesForCapabilities();
			for (AbstractCoverage coverage : coverages) {
				summaries.add(new CoverageSummary(coverage.getCoverageId(),
						coverage.getCoverageSubtype()));
			}
		} finally {
			// coverages is null only when the DAO call threw. Otherwise every coverage is
			// released, even if building a summary fails.
			if (coverages != null) {
				// release all the rasters.
				for (AbstractCoverage coverage : coverages) {
					coverage.release();
				}
			}
		}
		Contents contents = new Contents(
				summaries.toArray(new CoverageSummary[summaries.size()]));
		return contents;
	}

	/**
	 * 
	 * @param url
	 *            the server url
	 * @return Operation object containing the operations supported
	 */
	private static Operation[] getOperation(String url) {
		// Common parameters for all the operations supported
		List<DomainType> parameters = Arrays.asList(new DomainType("PostEncoding", new String[]{"XML", "SOAP"}));
		
		// Prepare method array. We use the same URL for both POST and GET
		RequestMethodType[] methods = new RequestMethodType[] { new RequestMethodType(url + "wcs") };
		// The same method array serves GET and POST. The url is joined to "wcs" with no separator,
		// so a service URL ending in "/" yields ".../wcs".
		DCP dcp = new DCP();
		dcp.HTTP.setGet(methods);
		dcp.HTTP.setPost(methods);
		DCP[] dcps = new DCP[] { dcp };
		
		// All three operations share the same DCP array and parameter list objects.
		return new Operation[] { new Operation("GetCapabilities", dcps, parameters),
				new Operation("DescribeCoverage", dcps, parameters),
				new Operation("GetCoverage", dcps, parameters) };
	}

}
