/*
 * Holds the parts common to all coverages, the id and the subtype. It declares what a concrete
 * coverage must supply: its cells as a GML tuple list, cell depth, dimensions, bands, the raster
 * parameters for GDAL, and release of its resources. The delete flag is set by CoverageBuilder on
 * coverages built over a temporary raster.
 */
package oracle.spatial.wcs.beans.coverage;

import javax.xml.stream.XMLStreamWriter;

import oracle.spatial.ows.exception.OWSException;
import oracle.spatial.wcs.process.getCoverage.Dim;

/**
 * A coverage as the database describes it: id, subtype, CRS, axes, bands and, for GetCoverage,
 * its cells.
 */
public abstract class AbstractCoverage {
	/** Coverage subtypes; the names are the ones the database returns. */
	public enum SUBTYPE {
		/**
		 * SUBTYPE.valueOf turns the database's subtype string into this enum, so an unlisted name
		 * throws IllegalArgumentException.
		 */
		GridCoverage, RectifiedGridCoverage, ReferenceableGridCoverage
	}

	/** Cell depths; the names are the database's cell depth names with a leading '_'. */
	public enum CellDepth {
		/**
		 * The leading '_' is needed because a Java name cannot start with a digit.
		 */
		_1BIT, _2BIT, _4BIT, _8BIT_U, _8BIT_S, _16BIT_U, _16BIT_S, _32BIT_U, _32BIT_S, _32BIT_REAL, _64BIT_REAL
	}

	/** One band (layer) of a coverage. */
	public static class LayerInfo {
		private final String name;
		private final String description;
		private final String uom;

		public LayerInfo(long layerId, String name, String description, String uom, String nilValue) {
			this.name = name;
			this.description = description;
			this.uom = uom;
		}

		public String getName() {
			return name;
		}

		public String getDescription() {
			return description;
		}

		public String getUom() {
			return uom;
		}
	}

	/**
	 * Protected so subclasses can set it; getCoverageSubtype reports whatever it holds.
	 */
	protected SUBTYPE type;
	/**
	 * Set on coverages whose raster is temporary and must be dropped on release.
	 */
	protected boolean delete;
	private final String coverageId;

	/** srs, axisNames, axes and description are kept by the subclasses that use them. */
	protected AbstractCoverage(SUBTYPE type, String coverageId, String srs, String axisNames, String axes,
			String description) {
		this.type = type;
		this.coverageId = coverageId;
	}

	public String getCoverageId() {
		return coverageId;
	}

	public String getCoverageSubtype() {
		// Gives the enum name, which is also the database's subtype string.
		return type.name();
	}

	/** Writes the cells as a GML tuple list: bands joined by ",", pixels by " ". */
	public abstract void writeTupleList(XMLStreamWriter writer) throws OWSException;

	public abstract CellDepth getCellDepth();

	public abstract Dim getDimentions();

	public abstract LayerInfo[] getLayerInfo();

	public abstract SUBTYPE getSubtype() throws OWSException;

	/** Frees the cells, drops a temporary raster and closes the connection. */
	public abstract void release();

	/** "rdt,rasterId" of the raster GDAL reads. */
	public abstract String getGDALParameters();

	/** Whether GDAL must pick the bands itself (false when the database already did). */
	public abstract boolean listBands();
}
