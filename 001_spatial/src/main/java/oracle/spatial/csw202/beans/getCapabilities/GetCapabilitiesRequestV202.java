/*
 * Turns the requested GetCapabilities sections into an EnumSet and routes the request to
 * GetCapabilitiesProcessorV202.
 */
package oracle.spatial.csw202.beans.getCapabilities;

import java.util.EnumSet;
import java.util.Set;

import oracle.spatial.csw202.beans.CSWRequest;
import oracle.spatial.csw202.process.Processor;
import oracle.spatial.csw202.process.getCapabilities.GetCapabilitiesProcessorV202;

/**
 * A GetCapabilities request: the sections asked for (All when none is named).
 */
public class GetCapabilitiesRequestV202 implements CSWRequest
{
  public static enum SectionEnum
  {
    ServiceIdentification, ServiceProvider, OperationsMetadata, Filter_Capabilities, All
  }

  private final Set<SectionEnum> sectionSet = EnumSet.noneOf(SectionEnum.class);

  public GetCapabilitiesRequestV202(Set<SectionEnum> sections)
  {
    // Null and empty both mean every section and give {All}. A non-empty set is copied as given,
    // so {ServiceProvider, All} keeps both members.
    if (sections == null || sections.isEmpty())
      sectionSet.add(SectionEnum.All);
    else
      sectionSet.addAll(sections);
  }

  /** A modifiable set. */
  public Set<SectionEnum> getSectionSet()
  {
    return sectionSet;
  }

  public Processor getRequestProcessor()
  {
    return GetCapabilitiesProcessorV202.getInstance();
  }
}
