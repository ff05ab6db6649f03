/*
 * Holds the coverage ids of a DescribeCoverage request and hands the request to the shared
 * DescribeCoverage processor, which reads the ids back through the getter.
 */
package oracle.spatial.wcs.beans.describeCoverage;

import oracle.spatial.wcs.beans.WCSRequest;
import oracle.spatial.wcs.process.Processor;
import oracle.spatial.wcs.process.describeCoverage.DescribeCoverageProcessorV200;

/**
 * A DescribeCoverage request: the coverage ids to describe.
 */
public class DescribeCoverageRequestV200 implements WCSRequest {
	private final String[] coverageIds;

	public DescribeCoverageRequestV200(String[] coverageIds) {
		// The array is kept as passed, not copied, and the processor answers the ids in this
		// array's order.
		this.coverageIds = coverageIds;
	}

	public String[] getCoverageIds() {
		return coverageIds;
	}

	@Override
	public Processor getRequestProcessor() {
		return DescribeCoverageProcessorV200.getInstance();
	}
}
