/*
 * Carries a parsed GetCoverage request to the shared GetCoverage processor. The four scalar
 * parameters are fixed at construction. The subset and range lists start empty and are filled
 * through their getters, which return the live lists, so they must be filled before the request is
 * processed.
 */
package oracle.spatial.wcs.beans.getCoverage;

import java.util.ArrayList;
import java.util.List;

import oracle.spatial.wcs.beans.WCSRequest;
import oracle.spatial.wcs.process.Processor;
import oracle.spatial.wcs.process.getCoverage.GetCoverageProcessorV200;

/**
 * A GetCoverage request: coverage id, format, media type, subsets (trims and slices on axis
 * labels), scale factor and range subset.
 */
public class GetCoverageRequestV200 implements WCSRequest {
	/** A trim (low, high; either may be null for "*") or, with slice set, a slice at low. */
	public static class Subset {
		public final String axis;
		public final String low;
		public final String high;
		/**
		 * When true, the processor ignores high and uses low as both ends of a zero-width trim.
		 */
		public final boolean slice;

		public Subset(String axis, String low, String high, boolean slice) {
			this.axis = axis;
			this.low = low;
			this.high = high;
			this.slice = slice;
		}
	}

	private final String coverageId;
	private final String format;
	private final String mediaType;
	/**
	 * Order is kept, and the processor checks and serialises subsets in this order.
	 */
	private final List<Subset> subsets = new ArrayList<Subset>();
	/**
	 * Kept as text. The processor parses it and rejects a value that is not a number or not above
	 * zero.
	 */
	private final String scaleFactor;
	/** Range items: a band name, or "from:to" for an interval. */
	private final List<String> rangeSubset = new ArrayList<String>();

	public GetCoverageRequestV200(String coverageId, String format, String mediaType, String scaleFactor) {
		this.coverageId = coverageId;
		this.format = format;
		this.mediaType = mediaType;
		this.scaleFactor = scaleFactor;
	}

	public String getCoverageId() {
		return coverageId;
	}

	public String getFormat() {
		return format;
	}

	public String getMediaType() {
		return mediaType;
	}

	public List<Subset> getSubsets() {
		return subsets;
	}

	public String getScaleFactor() {
		return scaleFactor;
	}

	public List<String> getRangeSubset() {
		return rangeSubset;
	}

	@Override
	public Processor getRequestProcessor() {
		return GetCoverageProcessorV200.getInstance();
	}
}
