/*
 * Models the GetCapabilities answer as a tree of JAXB beans: the caller fills the root through its
 * setters and constructors, and marshalling writes csw:Capabilities with its sections in the OWS
 * namespace that the package declares. Every nested type maps its fields directly, and a null
 * field leaves out its element or attribute, so an unset section is simply not written. Element
 * order inside each type follows its propOrder, which must name every mapped element field by its
 * field name. ServiceIdentification and ServiceProvider are also root elements, so each can be
 * marshalled or unmarshalled on its own.
 */
package oracle.spatial.csw202.beans.getCapabilities;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

import oracle.spatial.csw202.beans.CSWResponse;

/**
 * The csw:Capabilities document with its OWS sections (elements in the package's OWS namespace).
 */
@XmlRootElement(name = "Capabilities", namespace = GetCapabilitiesResponseV202.CSW_2_0_2)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "serviceIdentification", "serviceProvider", "operationsMetadata" })
public class GetCapabilitiesResponseV202 implements CSWResponse
{
  // Package-private constants so that the annotations in this file can use them; the root element
  // names this namespace explicitly because the package default is the OWS one.
  static final String CSW_2_0_2 = "http://www.opengis.net/cat/csw/2.0.2";
  // Namespace of the href attributes on OnlineResourceType and RequestMethodType, so both marshal
  // as xlink:href.
  static final String XLINK = "http://www.w3.org/1999/xlink";

  // Written as the version attribute; it stays null with the no-argument constructor, and the
  // attribute is then left out.
  @XmlAttribute
  private String version;
  // The section fields stay null until set; the class propOrder writes them as
  // ServiceIdentification, then ServiceProvider, then OperationsMetadata.
  @XmlElement(name = "ServiceIdentification")
  private ServiceIdentification serviceIdentification;
  @XmlElement(name = "ServiceProvider")
  private ServiceProvider serviceProvider;
  @XmlElement(name = "OperationsMetadata")
  private OperationsMetadata operationsMetadata;

  // Needed by JAXB to create the root when unmarshalling.
  public GetCapabilitiesResponseV202()
  {
  }

  public GetCapabilitiesResponseV202(String version)
  {
    this.version = version;
  }

  public void setServiceIdentification(ServiceIdentification serviceIdentification)
  {
    this.serviceIdentification = serviceIdentification;
  }

  public void setServiceProvider(ServiceProvider serviceProvider)
  {
    this.serviceProvider = serviceProvider;
  }

  public void setOperationsMetadata(OperationsMetadata operationsMetadata)
  {
    this.operationsMetadata = operationsMetadata;
  }

  // Being a root element as well, this section can be unmarshalled as a document of its own; its
  // elements still take the OWS namespace from the package.
  @XmlRootElement(name = "ServiceIdentification")
  @XmlAccessorType(XmlAccessType.FIELD)
  @XmlType(propOrder = { "title", "abstracts", "keywords", "serviceType", "serviceTypeVersion", "profile", "fees", "accessConstraints" })
  public static class ServiceIdentification
  {
    @XmlElement(name = "Title")
    private LanguageStringType title;
    // Each array entry becomes one repeated Abstract element; a null or empty array writes none.
    @XmlElement(name = "Abstract")
    private LanguageStringType[] abstracts;
    @XmlElement(name = "Keywords")
    private KeywordsType[] keywords;
    @XmlElement(name = "ServiceType")
    private CodeType serviceType;
    // One ServiceTypeVersion element per entry, so a one-entry array yields exactly one element.
    @XmlElement(name = "ServiceTypeVersion")
    private String[] serviceTypeVersion;
    @XmlElement(name = "Profile")
    private String[] profile;
    @XmlElement(name = "Fees")
    private String fees;
    @XmlElement(name = "AccessConstraints")
    private String accessConstraints;

    public ServiceIdentification()
    {
    }

    // Fills only the two fields that have no setter; title, abstracts, keywords, profile, fees and
    // access constraints come from the setters.
    public ServiceIdentification(CodeType serviceType, String[] serviceTypeVersion)
    {
      this.serviceType = serviceType;
      this.serviceTypeVersion = serviceTypeVersion;
    }

    public void setTitle(LanguageStringType title)
    {
      this.title = title;
    }

    // The setter name is singular while the element repeats once per entry; the array is stored as
    // passed, not copied.
    public void setAbstract(LanguageStringType[] abstracts)
    {
      this.abstracts = abstracts;
    }

    public void setKeywords(KeywordsType[] keywords)
    {
      this.keywords = keywords;
    }

    public void setProfile(String[] profile)
    {
      this.profile = profile;
    }

    public void setFees(String fees)
    {
      this.fees = fees;
    }

    public void setAccessConstraints(String accessConstraints)
    {
      this.accessConstraints = accessConstraints;
    }
  }

  // A root element as well, like ServiceIdentification; its three children are written in
  // propOrder and each is left out while null.
  @XmlRootElement(name = "ServiceProvider")
  @XmlAccessorType(XmlAccessType.FIELD)
  @XmlType(propOrder = { "providerName", "providerSite", "serviceContact" })
  public static class ServiceProvider
  {
    @XmlElement(name = "ProviderName")
    private String providerName;
    @XmlElement(name = "ProviderSite")
    private OnlineResourceType providerSite;
    @XmlElement(name = "ServiceContact")
    private ResponsiblePartySubsetType serviceContact;

    public ServiceProvider()
    {
    }

    public void setProviderName(String providerName)
    {
      this.providerName = providerName;
    }

    public void setProviderSite(OnlineResourceType providerSite)
    {
      this.providerSite = providerSite;
    }

    public void setServiceContact(ResponsiblePartySubsetType serviceContact)
    {
      this.serviceContact = serviceContact;
    }

    // Has no child elements, only the xlink:href attribute, which is left out when href is null;
    // Operation metadata and ContactType's OnlineResource use this same type.
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class OnlineResourceType
    {
      @XmlAttribute(name = "href", namespace = XLINK)
      private String href;

      public OnlineResourceType()
      {
      }

      public OnlineResourceType(String href)
      {
        this.href = href;
      }
    }

    // Children are written in propOrder, so Role always comes last; the four-argument constructor
    // fills them all at once.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(propOrder = { "individualName", "positionName", "contactInfo", "role" })
    public static class ResponsiblePartySubsetType
    {
      @XmlElement(name = "IndividualName")
      private String individualName;
      @XmlElement(name = "PositionName")
      private String positionName;
      @XmlElement(name = "ContactInfo")
      private ContactType contactInfo;
      @XmlElement(name = "Role")
      private CodeType role;

      public ResponsiblePartySubsetType()
      {
      }

      public ResponsiblePartySubsetType(String individualName, String positionName, ContactType contactInfo, CodeType role)
      {
        this.individualName = individualName;
        this.positionName = positionName;
        this.contactInfo = contactInfo;
        this.role = role;
      }

      // Every field is optional; the constructor stores whatever it is given, and null entries
      // produce no element.
      @XmlAccessorType(XmlAccessType.FIELD)
      @XmlType(propOrder = { "phone", "address", "onlineResource", "hoursOfService", "contactInstructions" })
      public static class ContactType
      {
        @XmlElement(name = "Phone")
        private TelephoneType phone;
        @XmlElement(name = "Address")
        private AddressType address;
        @XmlElement(name = "OnlineResource")
        private OnlineResourceType onlineResource;
        @XmlElement(name = "HoursOfService")
        private String hoursOfService;
        @XmlElement(name = "ContactInstructions")
        private String contactInstructions;

        public ContactType()
        {
        }

        public ContactType(TelephoneType phone, AddressType address, OnlineResourceType onlineResource, String hoursOfService,
            String contactInstructions)
        {
          this.phone = phone;
          this.address = address;
          this.onlineResource = onlineResource;
          this.hoursOfService = hoursOfService;
          this.contactInstructions = contactInstructions;
        }

        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(propOrder = { "voice", "facsimile" })
        public static class TelephoneType
        {
          // Each list entry becomes one Voice or Facsimile element, Voice elements first; a null
          // list writes none.
          @XmlElement(name = "Voice")
          private List<String> voice;
          @XmlElement(name = "Facsimile")
          private List<String> facsimile;

          public TelephoneType()
          {
          }

          public TelephoneType(List<String> voice, List<String> facsimile)
          {
            this.voice = voice;
            this.facsimile = facsimile;
          }
        }

        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(propOrder = { "deliveryPoint", "city", "administrativeArea", "postalCode", "country", "electronicMailAddress" })
        public static class AddressType
        {
          // DeliveryPoint and ElectronicMailAddress repeat once per list entry; the single-valued
          // fields each give one element when not null.
          @XmlElement(name = "DeliveryPoint")
          private List<String> deliveryPoint;
          @XmlElement(name = "City")
          private String city;
          @XmlElement(name = "AdministrativeArea")
          private String administrativeArea;
          @XmlElement(name = "PostalCode")
          private String postalCode;
          @XmlElement(name = "Country")
          private String country;
          @XmlElement(name = "ElectronicMailAddress")
          private List<String> electronicMailAddress;

          public AddressType()
          {
          }

          public AddressType(List<String> deliveryPoint, String city, String administrativeArea, String postalCode, String country,
              List<String> electronicMailAddress)
          {
            this.deliveryPoint = deliveryPoint;
            this.city = city;
            this.administrativeArea = administrativeArea;
            this.postalCode = postalCode;
            this.country = country;
            this.electronicMailAddress = electronicMailAddress;
          }
        }
      }
    }
  }

  // The value becomes the element text and codeSpace an attribute; the one-argument constructor
  // leaves codeSpace null, so it is written only when unmarshalling has set it.
  @XmlAccessorType(XmlAccessType.FIELD)
  public static class CodeType
  {
    @XmlValue
    private String value;
    @XmlAttribute
    private String codeSpace;

    public CodeType()
    {
    }

    public CodeType(String value)
    {
      this.value = value;
    }
  }

  // lang is in the XML namespace, so it marshals as xml:lang; it has no setter, so beans built
  // with the constructor leave it out.
  @XmlAccessorType(XmlAccessType.FIELD)
  public static class LanguageStringType
  {
    @XmlValue
    private String value;
    @XmlAttribute(name = "lang", namespace = "http://www.w3.org/XML/1998/namespace")
    private String lang;

    public LanguageStringType()
    {
    }

    public LanguageStringType(String value)
    {
      this.value = value;
    }
  }

  // Marshals as one Keywords element that wraps a Keyword element for each list entry.
  @XmlAccessorType(XmlAccessType.FIELD)
  public static class KeywordsType
  {
    @XmlElement(name = "Keyword")
    private List<LanguageStringType> keyword;

    public KeywordsType()
    {
    }

    public KeywordsType(List<LanguageStringType> keyword)
    {
      this.keyword = keyword;
    }
  }

  // One Operation child is written per array entry; a null array gives an empty OperationsMetadata
  // element.
  @XmlAccessorType(XmlAccessType.FIELD)
  public static class OperationsMetadata
  {
    @XmlElement(name = "Operation")
    private Operation[] operation;

    public OperationsMetadata()
    {
    }

    public OperationsMetadata(Operation[] operation)
    {
      this.operation = operation;
    }
  }

  // The name attribute identifies the operation; each null list or array produces no elements.
  @XmlAccessorType(XmlAccessType.FIELD)
  @XmlType(propOrder = { "dcp", "parameter", "constraint", "metadata" })
  public static class Operation
  {
    @XmlAttribute
    private String name;
    @XmlElement(name = "DCP")
    private DCP[] dcp;
    @XmlElement(name = "Parameter")
    private List<DomainType> parameter;
    @XmlElement(name = "Constraint")
    private List<DomainType> constraint;
    @XmlElement(name = "Metadata")
    private List<ServiceProvider.OnlineResourceType> metadata;

    public Operation()
    {
    }

    public Operation(String name, DCP[] dcp, List<DomainType> parameter, List<DomainType> constraint,
        List<ServiceProvider.OnlineResourceType> metadata)
    {
      this.name = name;
      this.dcp = dcp;
      this.parameter = parameter;
      this.constraint = constraint;
      this.metadata = metadata;
    }

    // The HTTP field is public and created eagerly, so callers set the Get and Post endpoints
    // directly on dcp.HTTP instead of through a setter.
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class DCP
    {
      @XmlElement(name = "HTTP")
      public HTTPType HTTP = new HTTPType();

      @XmlAccessorType(XmlAccessType.FIELD)
      @XmlType(propOrder = { "get", "post" })
      public static class HTTPType
      {
        // Get elements come before Post as propOrder says; each RequestMethodType carries its own
        // xlink:href and optional Constraint elements.
        @XmlElement(name = "Get")
        private RequestMethodType[] get;
        @XmlElement(name = "Post")
        private RequestMethodType[] post;

        public void setGet(RequestMethodType[] get)
        {
          this.get = get;
        }

        public void setPost(RequestMethodType[] post)
        {
          this.post = post;
        }
      }
    }
  }

  // One Get or Post endpoint: the href attribute plus one Constraint element for each array entry.
  @XmlAccessorType(XmlAccessType.FIELD)
  public static class RequestMethodType
  {
    @XmlAttribute(name = "href", namespace = XLINK)
    private String href;
    @XmlElement(name = "Constraint")
    private DomainType[] constraint;

    public RequestMethodType()
    {
    }

    public RequestMethodType(String href, DomainType[] constraint)
    {
      this.href = href;
      this.constraint = constraint;
    }
  }

  /**
   * A named parameter or constraint with its allowed values; additional parameters are listed by
   * their values.
   */
  @XmlAccessorType(XmlAccessType.FIELD)
  public static class DomainType
  {
    /**
     * Written as the name attribute.
     */
    @XmlAttribute
    private String name;
    /**
     * Values are wrapped as AllowedValues holding one Value element per entry; a null array leaves
     * the wrapper out.
     */
    @XmlElementWrapper(name = "AllowedValues")
    @XmlElement(name = "Value")
    private String[] value;

    public DomainType()
    {
    }

    public DomainType(String name, String[] value)
    {
      this.name = name;
      this.value = value;
    }

    /**
     * Keeps only each parameter's value, in order, and drops its name: two parameters with values
     * a and b give Value a, then Value b. A null array throws NullPointerException at
     * params.length.
     */
    public DomainType(String name, AdditionalParameter[] params)
    {
      this.name = name;
      this.value = new String[params.length];
      for (int i = 0; i < params.length; i++)
        this.value[i] = params[i].value;
    }
  }

  // Has no JAXB annotations and is the type of no mapped field here, so it is never marshalled
  // itself; DomainType reads its private value because nested classes share access.
  public static class AdditionalParameter
  {
    private final String name;
    private final String value;

    public AdditionalParameter(String name, String value)
    {
      this.name = name;
      this.value = value;
    }
  }
}
