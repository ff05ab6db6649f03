/*
 * Turns the requested GetCapabilities section names into a set of enum values and routes the
 * request to the shared GetCapabilities processor. The processor reads the set back and may change
 * it in place.
 */
package oracle.spatial.wcs.beans.getCapabilities;

import java.util.EnumSet;
import java.util.Set;

import oracle.spatial.wcs.beans.WCSRequest;
import oracle.spatial.wcs.process.Processor;
import oracle.spatial.wcs.process.getCapabilities.GetCapabilitiesProcessorV200;

/**
 * A GetCapabilities request: the sections asked for (All when none is named).
 */
public class GetCapabilitiesRequestV200 implements WCSRequest {
	public enum SectionEnum {
		All, ServiceIdentification, ServiceProvider, OperationsMetadata, ServiceMetadata, Contents
	}

	private final Set<SectionEnum> sectionSet = EnumSet.noneOf(SectionEnum.class);

	/**
	 * @param sections section names; null or empty means All. An unknown name throws
	 *            IllegalArgumentException.
	 */
	public GetCapabilitiesRequestV200(String[] sections) {
		// Each name is trimmed before Enum.valueOf, so " Contents" works, but case must match
		// exactly. Repeated names collapse into one set entry.
		if (sections != null)
			for (String section : sections)
				sectionSet.add(SectionEnum.valueOf(section.trim()));
		// The set is also empty when every input was dropped or none was given, so after
		// construction it always holds at least one value.
		if (sectionSet.isEmpty())
			sectionSet.add(SectionEnum.All);
	}

	/** The set is mutable: the processor expands All in place. */
	public Set<SectionEnum> getSectionSet() {
		return sectionSet;
	}

	@Override
	public Processor getRequestProcessor() {
		return GetCapabilitiesProcessorV200.getInstance();
	}
}
