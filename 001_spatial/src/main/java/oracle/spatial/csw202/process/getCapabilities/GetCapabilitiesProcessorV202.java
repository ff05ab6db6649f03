/*
 * Answers a catalogue service GetCapabilities request by building a response from up to three
 * shared sections and writing it as XML. When the class is initialized, the constructor of the
 * single instance reads a configuration resource and cuts the ServiceProvider and
 * ServiceIdentification elements out of it as raw text. It then unmarshals them with JAXB through
 * a namespace filter, and any failure falls back to built-in default sections. process picks the
 * sections the request names, preferring those held by Config over the loaded ones, and builds
 * OperationsMetadata from the service URL the first time it is needed. The sections are static and
 * shared by all requests, and the response writer is closed after every write.
 */
package oracle.spatial.csw202.process.getCapabilities;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.sax.SAXSource;

import oracle.spatial.csw202.Config;
import oracle.spatial.csw202.beans.CSWRequest;
import oracle.spatial.csw202.beans.getCapabilities.GetCapabilitiesRequestV202;
import oracle.spatial.csw202.beans.getCapabilities.GetCapabilitiesRequestV202.SectionEnum;
import oracle.spatial.csw202.beans.getCapabilities.GetCapabilitiesResponseV202;
import oracle.spatial.csw202.beans.getCapabilities.GetCapabilitiesResponseV202.AdditionalParameter;
import oracle.spatial.csw202.beans.getCapabilities.GetCapabilitiesResponseV202.CodeType;
import oracle.spatial.csw202.beans.getCapabilities.GetCapabilitiesResponseV202.DomainType;
import oracle.spatial.csw202.beans.getCapabilities.GetCapabilitiesResponseV202.KeywordsType;
import oracle.spatial.csw202.beans.getCapabilities.GetCapabilitiesResponseV202.LanguageStringType;
import oracle.spatial.csw202.beans.getCapabilities.GetCapabilitiesResponseV202.Operation;
import oracle.spatial.csw202.beans.getCapabilities.GetCapabilitiesResponseV202.OperationsMetadata;
import oracle.spatial.csw202.beans.getCapabilities.GetCapabilitiesResponseV202.RequestMethodType;
import oracle.spatial.csw202.beans.getCapabilities.GetCapabilitiesResponseV202.ServiceIdentification;
import oracle.spatial.csw202.beans.getCapabilities.GetCapabilitiesResponseV202.ServiceProvider;
import oracle.spatial.csw202.beans.getCapabilities.GetCapabilitiesResponseV202.ServiceProvider.OnlineResourceType;
import oracle.spatial.csw202.beans.getCapabilities.GetCapabilitiesResponseV202.ServiceProvider.ResponsiblePartySubsetType;
import oracle.spatial.csw202.beans.getCapabilities.GetCapabilitiesResponseV202.ServiceProvider.ResponsiblePartySubsetType.ContactType;
import oracle.spatial.csw202.beans.getCapabilities.GetCapabilitiesResponseV202.ServiceProvider.ResponsiblePartySubsetType.ContactType.AddressType;
import oracle.spatial.csw202.beans.getCapabilities.GetCapabilitiesResponseV202.ServiceProvider.ResponsiblePartySubsetType.ContactType.TelephoneType;
import oracle.spatial.csw202.beans.getCapabilities.NamespaceFilter;
import oracle.spatial.csw202.dao.CSWMetadata;
import oracle.spatial.csw202.process.Processor;
import oracle.spatial.csw202.servlet.CSWResponseInterface;
import oracle.spatial.csw202.util.Util;
import oracle.spatial.ows.exception.OWSException;
import oracle.spatial.ws.WSProperties;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Class to handle the GetCapabilities-Request and create the appropriate Response.
 */
public class GetCapabilitiesProcessorV202 implements Processor {
    
    /**
     * Used only when loadConfig falls back to a default provider section.
     */
    private static Logger logger = 
        Logger.getLogger(GetCapabilitiesProcessorV202.class.getName());
    
    //members
    /**
     * Shared ServiceProvider-Element.
     */
    private static ServiceProvider serviceProvider;
    
    /**
     * Shared ServiceIdentification-Element.
     */
    private static ServiceIdentification serviceIdentification; 
    
    /**
     * Shared OperationsMetadata-Element.
     */
    private static OperationsMetadata operationsMetadata = null; 
    
    /**
     * The configuration Path.
     */
    private static String configPath;
    
    /**
     * The CSW configuration Path.
     */
    private static String cswConfigPath;
    
    //one shared instance
    private static final GetCapabilitiesProcessorV202 instance = generateInstance();

    /**
     * Returns a created GetCapabilitiesProcessorV202-Object.
     * @return Instance of GetCapabilitiesProcessorV202.
     */
    private static GetCapabilitiesProcessorV202 generateInstance() {
        // Runs from the initializer of the static instance field, so the constructor, and
        // loadConfig with it, runs once during class initialization.
        return new GetCapabilitiesProcessorV202();
    }
    
    /**
     * Returns a single instance of a GetCapabilitiesProcessorV202-Object.
     * @return Instance of GetCapabilitiesProcessorV202.
     */
    public static GetCapabilitiesProcessorV202 getInstance() {
        // Every caller shares this one object; it holds no per-request state, since all cached
        // sections are static.
        return instance;
    }
    
    /**
     * Method to set the configuration path.
     * @param path String, the new Path.
     */
    public static void setConfigPath(String path) {
        // Only stored here; the value is read back through getConfigPath.
        configPath = path;
    }
    
    /**
     * Method to retrieve the configuration Path.
     * @return String, the configuration Path.
     */
    public static String getConfigPath() {
        // A null path means none was set, so the WSProperties value is fetched on each call and
        // not cached.
        if(configPath == null) {
            return WSProperties.getPath();
        }
        return configPath;
    }
    
    /**
     * Method to set the configuration path for the CSW-Settings.
     * @param path String, the new Path.
     */
    public static void setCSWConfigPath(String path) {
        // Calling this static method first initializes the class, and initialization already runs
        // loadConfig through the instance field, so a path set here reaches only later
        // getCSWConfigPath calls, not that load.
        cswConfigPath = path;
    }
    
    /**
     * Method to retrieve the configuration Path for the CSW-Settings.
     * @return String, the configuration Path.
     */
    public static String getCSWConfigPath() {
        // Null means no override was set, so the default comes from
        // WSProperties.getCSWConfigPath() each time.
        if(cswConfigPath == null) {
            return WSProperties.getCSWConfigPath();
        }
        return cswConfigPath;
    }
    
    //private constructor
    private GetCapabilitiesProcessorV202() {
        // Fills the static serviceProvider and serviceIdentification fields; it runs once, while
        // the class is being initialized.
        loadConfig(); 
    }
    
    /**
     * loads the data from the given String-path and stores it in a 
     * StringBuilder-object.
     * @param path String, file-path.
     * @return StringBuilder-object containing the loaded xml-configuration-file.
     * Empty File returns empty StringBuilder (zero length). 
     * @throws IOException if an I/O error occurs.
     */
    private static StringBuilder loadFile(String path) throws IOException {
        // Declared outside the try so the finally block can close it; it stays null if creating
        // the reader throws.
        InputStreamReader fileReader = null;
        // Collects every character read; an empty resource leaves it at length zero.
        StringBuilder sb = new StringBuilder();
        try {
            // getResourceAsStream resolves a path without a leading "/" relative to this class's package.
            // If it finds nothing, it returns null and the reader throws, which loadConfig turns into
            // default values.
            fileReader = new InputStreamReader(
                GetCapabilitiesProcessorV202
                .class.getResourceAsStream(path));
            // The resource is read in chunks of up to 4092 characters; the size only changes how
            // many loop passes are needed.
            char[] buffer = new char[4092];
            int charsRead = 0;
            
            // read returns -1 at end of stream, which ends the loop.
            while ((charsRead = fileReader.read(buffer, 0, buffer.length)) > 0) {
                // Only charsRead characters are appended, because the last chunk usually does not
                // fill the buffer.
                sb.append(buffer, 0, charsRead);
            }
        }
        finally {
            // Closing the reader also closes the underlying resource stream; an IOException from
            // close goes to the caller.
            if(null != fileReader) {
                fileReader.close();
            }
        }
        
        //return content of file
        return sb;           
    }
    
    /**
     * Extracts the first element with the given name, including its closing tag,
     * from the file data; an element inside a comment yields null.
     */
    private static String getElementContent(StringBuilder fileData, 
                                            String elementName) {
        // Stays null for null or empty data, a missing start tag, a start tag inside a comment, or
        // a missing end tag.
        String result = null;
        if (fileData != null && fileData.length() != 0) {
            int index = -1;
            int endTagIndex = -1;
            // Only the exact form "<Name>" matches, so a tag with attributes or a namespace prefix
            // is not found, and only the first occurrence is examined.
            if ((index = fileData.indexOf("<" + elementName + ">")) >
                -1) {
                int commentStartIndex = -1;
                // lastIndexOf starting at the tag position finds the nearest comment opening at or
                // before the start tag.
                if ((commentStartIndex = 
                     fileData.lastIndexOf("<!--", index)) > -1) {
                    // Searching for "-->" from that opening finds where that comment closes.
                    int commentEndIndex = 
                        fileData.indexOf("-->", commentStartIndex);
                    // Extraction goes ahead when that comment closed before the start tag or no
                    // closing marker follows it; if it closes after the tag, the tag lies inside
                    // the comment and the result stays null.
                    if (commentEndIndex == -1 || commentEndIndex <= index) {
                        endTagIndex = 
                                fileData.indexOf("</" + elementName + ">", 
                                                 index);
                        if (endTagIndex != -1) {
                            // The end tag "</Name>" is the name's length plus 3 characters long,
                            // so adding that to its index ends the slice just after the closing
                            // '>'; for ServiceProvider (15 characters) the slice ends 18
                            // characters after the end tag's '<'.
                            result = fileData.
                                substring(index, endTagIndex + 
                                          elementName.length() + 3);
                        }
                    }
                } else {
                    // With no comment opening anywhere before the tag, the end-tag search runs
                    // without the comment check.
                    endTagIndex = 
                            fileData.indexOf("</" + elementName + ">", index);
                    if (endTagIndex != -1) {
                        result = fileData.substring(index, endTagIndex + 
                                                    elementName.length() + 3);
                    }
                }
            }
        }
        // The returned text keeps the start and end tags, so it can be unmarshalled as one XML
        // element.
        return result;
    }
    


    /**
     * Loads the two shared elements (serviceProvider and serviceIdentification)
     * from a configuration-file.
     */
    private void loadConfig() {
        // Holds the raw text of the whole configuration resource.
        StringBuilder result = null;
        
        try {
            // A missing resource or a read failure jumps straight to the catch block, where both
            // sections get defaults.
            result = loadFile(getCSWConfigPath());
            //Retrieve ServiceProvider and ServiceIdentification from xml
            String serviceProviderTemp = getElementContent(result, "ServiceProvider");
            String serviceIdentificationTemp = getElementContent(result, "ServiceIdentification");
            
            //filter the OWS 2.0 namespace while parsing
            final NamespaceFilter tnsFilter = 
                new NamespaceFilter("http://www.opengis.net/ows/2.0", true);
            // A SAX reader from XMLReaderFactory becomes the filter's parent, so JAXB receives
            // only events that have passed through NamespaceFilter.
            final XMLReader r = XMLReaderFactory.createXMLReader();
            tnsFilter.setParent(r);
            
            //transform to ServiceProvider-Object with JAXB 
            //(enhanced with the tnsFilter)
            Unmarshaller m = 
                JAXBContext.newInstance(ServiceProvider.class).createUnmarshaller();
            // The same filter is used as the XMLReader for both unmarshal calls, one after the
            // other.
            serviceProvider= 
                    (ServiceProvider)m.unmarshal(
                                                 new SAXSource(tnsFilter, 
                                                               new InputSource(
                                                                               new StringReader(serviceProviderTemp.
                                                                                                toString()))));
            
            //transform to ServiceIdentification-Object with JAXB 
            //(enhanced with the tnsFilter)
            m = JAXBContext.newInstance(ServiceIdentification.class).createUnmarshaller();
             // If this step fails, serviceProvider already holds its loaded value and keeps it;
             // only the identification is then replaced in the catch block.
             serviceIdentification = 
                    (ServiceIdentification)m.unmarshal(new SAXSource(tnsFilter, 
                                                                     new InputSource(
                                                                                     new StringReader(serviceIdentificationTemp.
                                                                                                      toString()))));
            // The loaded identification then has its title, abstract, profile, keywords, fees and
            // access constraints overwritten with fixed values, so the file supplies only its
            // other fields.
            fillServiceIdentification(serviceIdentification);
        } catch (Exception e) {
            // Each section is defaulted only if it is still null, so a provider parsed before the
            // failure is kept.
            if (serviceProvider == null) {
                // Logged only on the branch that builds a default provider.
                logger.info("Default ServiceIdentification gets created.");
                //no file found or not able to transform, use default values
                serviceProvider = new ServiceProvider();
                serviceProvider.setProviderName("Oracle Spatial and Graph");
                serviceProvider.setProviderSite(new OnlineResourceType("http://www.vendor.example/")); 
                
                List<String> voices = new ArrayList<String>();
                List<String> facsimiles = new ArrayList<String>();
                voices.add("+5-555-555-5555");
                facsimiles.add("+5-555-555-5555");
                
                //phone
                TelephoneType phone = new TelephoneType(voices, facsimiles);
                
                //adress
                List<String> deliveryPoints = new ArrayList<String>();
                deliveryPoints.add("Example Street");
                String city = "Exampleville", administrativeArea = "CA", postalCode = "00000", country = "USA";
                
                List<String> emails = new ArrayList<String>();
                emails.add("John.Doe@vendor.example");
                
                // The constructor takes delivery points, city, administrative area, postal code,
                // country and e-mail list in that order.
                AddressType address = 
                    new AddressType(deliveryPoints, city, administrativeArea, postalCode, country, emails);
                
                //online
                OnlineResourceType onlineResource = new OnlineResourceType("mailto:John.Doe@vendor.example");
                
                //contactinfo
                ContactType contactInfo = new ContactType(phone, address, onlineResource, "ALL", "NONE");
                
                //role
                CodeType role = new CodeType("Senior Director");
                
                
                //setup complete
                serviceProvider.setServiceContact(new ResponsiblePartySubsetType("John Doe", "Senior Director of Software Development", contactInfo, role));
            }
            
            // Also reached when the provider loaded but the identification failed.
            if (serviceIdentification == null) {
                // The default identification carries a service type code and one supported
                // version, 2.0.2, before the fixed descriptive fields are added.
                serviceIdentification = new ServiceIdentification(new CodeType("OGC CSW"), new String[] { "2.0.2" });
                // Applying the same helper as on the success path gives the default and the loaded
                // identification the same title, keywords and other fixed fields.
                fillServiceIdentification(serviceIdentification);
            }
        }
    }
    
    
    /**
     * Helper method to set values within a ServiceIdentification.
     * @param serviceIdentification
     */
    private void fillServiceIdentification(final ServiceIdentification serviceIdentification) {
        
        // This helper runs on both a loaded and a default identification, so these values replace
        // whatever the configuration file gave for the same fields.
        serviceIdentification.setTitle(new LanguageStringType("Oracle Catalog Service for the Web"));
        serviceIdentification.setAbstract(new LanguageStringType[] 
              {new LanguageStringType("Catalag Service for the Web maintained by Oracle")});
        
        serviceIdentification.setProfile(new String[] {"http://www.opengis.net/spec/cat/csw/2.0.2/"});
        
        // Each keyword gets its own list and KeywordsType, giving four keyword groups of one word
        // each rather than one group of four.
        List<LanguageStringType> keywordItems1 = new ArrayList<LanguageStringType>();
        keywordItems1.add(new LanguageStringType("CSW202"));
        List<LanguageStringType> keywordItems2 = new ArrayList<LanguageStringType>();
        keywordItems2.add(new LanguageStringType("Oracle"));
        List<LanguageStringType> keywordItems3 = new ArrayList<LanguageStringType>();
        keywordItems3.add(new LanguageStringType("geospatial"));
        List<LanguageStringType> keywordItems4 = new ArrayList<LanguageStringType>();
        keywordItems4.add(new LanguageStringType("catalogue"));
        
        serviceIdentification.setKeywords(new KeywordsType [] 
              {new KeywordsType(keywordItems1), new KeywordsType(keywordItems2), 
               new KeywordsType(keywordItems3), new KeywordsType(keywordItems4)});
        
        // Fees and access constraints are both reported as the literal NONE.
        serviceIdentification.setFees("NONE");
        serviceIdentification.setAccessConstraints("NONE");
    }
    

    /**
     * Precondition: cswr must be a GetCapabilitiesRequestV202, or the cast below throws
     * ClassCastException.
     */
    @Override
    public void process(CSWRequest cswr, 
                        CSWResponseInterface cswri) throws OWSException {
        
        // A new response object per call; only the section objects put into it are shared.
        final GetCapabilitiesResponseV202 capabilitiesResponse = new GetCapabilitiesResponseV202("2.0.2");
        
        // This is the request's own set, so adding to it below also changes the request object.
        Set<SectionEnum> mustSectionSet = ((GetCapabilitiesRequestV202)cswr).getSectionSet();
        
        
        //Will entire MetaData be requested?
        if (mustSectionSet.contains(SectionEnum.All)) {
            //In this case we must use .addAll to add all sections to our list.
            //Using = would set the list only to ALL (which is wrong).
            mustSectionSet.addAll(Arrays.asList(SectionEnum.values()));
        }
        
        //respond with requested Sections
        if (mustSectionSet.contains(SectionEnum.ServiceIdentification)) {
            // The static shared objects go into every response, so changing them for one request
            // would change all later responses.
            // the sections configured in CSWConfig.xml come first
            capabilitiesResponse.setServiceIdentification(Config.getServiceIdentification() != null ? Config.getServiceIdentification() : serviceIdentification);
        }
        // A provider held by Config, when non-null, takes the place of the one loaded at startup.
        if (mustSectionSet.contains(SectionEnum.ServiceProvider)) {
            capabilitiesResponse.setServiceProvider(Config.getServiceProvider() != null ? Config.getServiceProvider() : serviceProvider);
        }
        // Sections the request does not name are never set on the response.
        if (mustSectionSet.contains(SectionEnum.OperationsMetadata)) {
            // Built once, from the service URL of the first request that asks for this section,
            // and reused afterwards, so later requests get the same URLs even if their service URL
            // differs.
            if (operationsMetadata == null) {
                // getOperation builds all five operations at once from the same base URL.
                operationsMetadata = new OperationsMetadata(getOperation(cswri.getServiceURL()));
            }
            // The cached object itself is placed in the response, shared with every other
            // response.
            capabilitiesResponse.setOperationsMetadata(operationsMetadata);
        }
        
        
        
        
        // The writer is closed in the finally block whether or not writing throws.
        try {
            Util.writeResponse(capabilitiesResponse, cswri.getXMLStreamWriter());
        }
        finally {
            // An XMLStreamException from closing is ignored, so an exception from writeResponse is
            // the one that reaches the caller.
            try {
                cswri.closeWriter();
            }
            catch (XMLStreamException e) {}
        }
        
        
    }
    
    
    /**
     * Method to retrieve the operation-Entries for the supported operations.
     * @param base String, the Base of the URL
     * @return Array of Operation Elements, containing the needed information.
     */
    private static Operation[] getOperation(final String base) {
        
        // GET accepts a single input format, form-urlencoded key-value pairs.
        DomainType[] TypesGET = 
        {new DomainType("InputFormat",
                        new AdditionalParameter[] 
                            {new AdditionalParameter("InputFormat", 
                                                     "application/x-www-form-urlencoded")})};
        
        // POST to the csw endpoint is advertised with XML encoding and text/xml input.
        DomainType[] TypesPOST = 
        {new DomainType("PostEncoding", new String[] { "XML" }),
         new DomainType("InputFormat", 
                        new AdditionalParameter[] {new AdditionalParameter(
                                                                           "InputFormat","text/xml")})};
        
        // POST to the CSWWS endpoint is advertised with SOAP encoding and application/soap+xml
        // input.
        DomainType[] TypesSOAP = 
        {new DomainType("PostEncoding", new String[] { "SOAP" }),
         new DomainType("InputFormat", 
                        new AdditionalParameter[] { new AdditionalParameter(
                                                                            "InputFormat","application/soap+xml")})};
        
        // Each operation gets its own DCP, but all five are filled the same way and share the
        // three DomainType arrays: GET at base + "csw", and POST at both base + "csw" and base +
        // "CSWWS". The base is joined directly, so it must end with a separator; a base ending in
        // "/ctx/" gives a GET URL ending in "/ctx/csw".
        Operation.DCP dcp;
        dcp = new Operation.DCP();
        dcp.HTTP.setGet(new RequestMethodType[] { new RequestMethodType(
                                                                        base + 
                                                                        "csw", 
                                                                        TypesGET) });
        dcp.HTTP.setPost(new RequestMethodType[] { new RequestMethodType(
                                                                         base + 
                                                                         "csw", 
                                                                         TypesPOST), new RequestMethodType(
                                                                                                           base + 
                                                                                                           "CSWWS", 
                                                                                                           TypesSOAP) });
        Operation.DCP dcp1;
        dcp1 = new Operation.DCP();
        dcp1.HTTP.setGet(new RequestMethodType[] { new RequestMethodType(
                                                                         base + 
                                                                         "csw", 
                                                                         TypesGET) });
        dcp1.HTTP.setPost(new RequestMethodType[] { new RequestMethodType(
                                                                          base + 
                                                                          "csw", 
                                                                          TypesPOST), new RequestMethodType(
                                                                                                            base + 
                                                                                                            "CSWWS", 
                                                                                                            TypesSOAP) });
        Operation.DCP dcp2;
        dcp2 = new Operation.DCP();
        dcp2.HTTP.setGet(new RequestMethodType[] { new RequestMethodType(
                                                                         base + 
                                                                         "csw", 
                                                                         TypesGET) });
        dcp2.HTTP.setPost(new RequestMethodType[] { new RequestMethodType(
                                                                          base + 
                                                                          "csw", 
                                                                          TypesPOST), new RequestMethodType(
                                                                                                            base + 
                                                                                                            "CSWWS", 
                                                                                                            TypesSOAP) });
        Operation.DCP dcp3;
        dcp3 = new Operation.DCP();
        dcp3.HTTP.setGet(new RequestMethodType[] { new RequestMethodType(
                                                                         base + 
                                                                         "csw", 
                                                                         TypesGET) });
        dcp3.HTTP.setPost(new RequestMethodType[] { new RequestMethodType(
                                                                          base + 
                                                                          "csw", 
                                                                          TypesPOST), new RequestMethodType(
                                                                                                            base + 
                                                                                                            "CSWWS", 
                                                                                                            TypesSOAP) });
        Operation.DCP dcp4;
        dcp4 = new Operation.DCP();
        dcp4.HTTP.setGet(new RequestMethodType[] { new RequestMethodType(
                                                                         base + 
                                                                         "csw", 
                                                                         TypesGET) });
        dcp4.HTTP.setPost(new RequestMethodType[] { new RequestMethodType(
                                                                          base + 
                                                                          "csw", 
                                                                          TypesPOST), new RequestMethodType(
                                                                                                            base + 
                                                                                                            "CSWWS", 
                                                                                                            TypesSOAP) });
        
        
        // GetCapabilities gets a null parameter list, so it advertises no parameters.
        List<DomainType> parameters1 = null;
        List<DomainType> parameters2 = new ArrayList<DomainType>();
        List<DomainType> parameters3 = new ArrayList<DomainType>();
        List<DomainType> parameters4 = new ArrayList<DomainType>();
        List<DomainType> parameters5 = new ArrayList<DomainType>();
        
        // Each helper appends to the empty list it is given, and GetRecords and DescribeRecord
        // both start with the shared generic parameters.
        setDescribeRecordParameters(parameters2);
        setGetDomainParameters(parameters3);
        setGetRecordsParameters(parameters4);
        setGetRecordByIdParameters(parameters5);
        
        // The array order sets the order of the operations in OperationsMetadata, and each name is
        // paired with its own DCP and parameter list.
        return new Operation[] { 
            new Operation(
                          "GetCapabilities", 
                          new Operation.DCP[] { dcp }, 
                          parameters1, null, null),
            new Operation("DescribeRecord", 
                          new Operation.DCP[] { dcp1 }, 
                          parameters2, null, null),
            new Operation("GetDomain", 
                          new Operation.DCP[] { dcp2 }, parameters3, null, null),
            new Operation("GetRecords", 
                          new Operation.DCP[] { dcp3 }, parameters4, null, null),
            new Operation("GetRecordById", 
                          new Operation.DCP[] { dcp4 }, parameters5, null, null) };
    }
    

    /**
     * Adds to a given list the CSW-parameters shared by DescribeRecord and GetRecords.
     * @param list List&ltDomainType&gt, reference to the list.
     */
    private static void setGenericParameters(List<DomainType> list) {
        //TypeName
        String[] domainEntries = new String[1];
        // The TypeName value is read from CSWMetadata when getOperation runs; because the result
        // is cached, that happens once, for the first request that needs OperationsMetadata.
        domainEntries[0] = CSWMetadata.getTypeNameDB();
        list.add(new DomainType("TypeName", domainEntries));
        //outputFormat
        domainEntries = new String[]{"text/xml"};
        // outputFormat offers only text/xml.
        list.add(new DomainType("outputFormat", domainEntries));
    }
    
    /**
     * Method to fill the list of DomainTypes for DescribeRecord.
     * @param list List&ltDomainType&gt, reference to the list.
     */
    private static void setDescribeRecordParameters(List<DomainType> list) {
        // DescribeRecord advertises just the two shared parameters, TypeName and outputFormat.
        setGenericParameters(list);
    }
    
    /**
     * Method to fill the list of DomainTypes for GetRecords.
     * @param list List&ltDomainType&gt, reference to the list.
     */
    private static void setGetRecordsParameters(List<DomainType> list) {
        String[] domainEntries;
        // The shared TypeName and outputFormat come first, so GetRecords lists six parameters in
        // this order.
        setGenericParameters(list);
        //outputSchema
        domainEntries = new String[]{"OGCCORE"};
        // outputSchema offers the single value OGCCORE.
        list.add(new DomainType("outputSchema", domainEntries));
        //resultType
        domainEntries = new String[]{"hits", "results", "validate"};
        list.add(new DomainType("resultType", domainEntries));
        //ElementSetName
        domainEntries = new String[]{"brief", "summary", "full"};
        list.add(new DomainType("ElementSetName", domainEntries));
        //ConstraintLanguage
        domainEntries = new String[]{"filter"};
        // The name is written in upper case here, matching the "GetRecords.CONSTRAINTLANGUAGE"
        // entry advertised for GetDomain.
        list.add(new DomainType("CONSTRAINTLANGUAGE", domainEntries));
    }
    
    /**
     * Method to fill the list of DomainTypes for GetRecordById.
     * @param list List&ltDomainType&gt, reference to the list.
     */
    private static void setGetRecordByIdParameters(List<DomainType> list) {
        // GetRecordById takes none of the shared parameters, only ElementSetName.
        String[] domainEntries;
        //ElementSetName
        domainEntries = new String[]{"brief", "summary", "full"};
        // Offers the same three element set names as GetRecords.
        list.add(new DomainType("ElementSetName", domainEntries));
    }
    
    /**
     * Method to fill the list of DomainTypes for GetDomain.
     * @param list List&ltDomainType&gt, reference to the list.
     */
    private static void setGetDomainParameters(List<DomainType> list) {
        //ParameterName
        String[] domainEntries = 
        {"GetRecords.resultType", "GetRecords.outputFormat", "GetRecords.outputRecType", "GetRecords.typeNames", "GetRecords.ElementSetName", "GetRecords.ElementName", "GetRecords.CONSTRAINTLANGUAGE",
         "GetRecordById.ElementSetName", "DescribeRecord.typeName", "DescribeRecord.schemaLanguage"};
        // A single ParameterName domain lists, as Operation.parameter strings, the ten parameters
        // a GetDomain request can ask about: seven for GetRecords, one for GetRecordById and two
        // for DescribeRecord.
        list.add(new DomainType("ParameterName", domainEntries));
    }
}
