package oracle.spatial.wcs.dao;

import oracle.spatial.ows.exception.OWSException;
import oracle.spatial.wcs.beans.coverage.AbstractCoverage;
import oracle.spatial.wcs.beans.getCapabilities.GetCapabilitiesResponseV200;

/**
 * Interface to be implemented by the database access layer. 
 */
public interface DAOInterface {

	/**
	 * Get a coverage from the back end.
	 * @param coverageId The coverage the user has requested.
	 * @param format The format the user has requested.
	 * @param subset The requested coordinate subsets.
	 * @param scaleFactor The scale factor the user has requested as a String.
	 * @param rangeSubset Coverage Field, can be an Key name or field name.
	 * @return The generated coverage.
	 * @throws OWSException
	 */
	public AbstractCoverage getCoverage(String coverageId, String format, String subset, String scaleFactor,
			String rangeSubset) throws OWSException;

	/**
	 * Get all coverages. (For processing GetCapabilities request)
	 * @return All the available raster objects.
	 * @throws OWSException
	 */
	public AbstractCoverage[] getCoveragesForCapabilities() throws OWSException;

	/**
	 * Get the describe coverage information for these coverages
	 * @param coverageIds The Coverages to be described
	 * @return Coverages generated from the georaster objects.
	 * @throws OWSException
	 */
	public AbstractCoverage[] describeCoverages(String[] coverageIds) throws OWSException;

	/**
	 * Delete a temporary raster from the Database
	 * @param rasterId The Id of the temporary raster
	 */
	public void deleteTemporaryRaster(String rasterId);
	
	/**
	 * Add a list of Supported CRS
	 * @param serviceMetadata Service Metadata which need to be populated 
	 */
	public void addSupportedCRS(GetCapabilitiesResponseV200.ServiceMetadata serviceMetadata)throws OWSException;
}
