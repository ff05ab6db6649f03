/*
 * Holds only a name and a subtype, so a coverage can be listed without its data; every data
 * accessor returns null or false, and release does nothing.
 */
package oracle.spatial.wcs.beans.coverage;

import javax.xml.stream.XMLStreamWriter;

import oracle.spatial.ows.exception.OWSException;
import oracle.spatial.wcs.process.getCoverage.Dim;

public class CapabilitiesCoverage extends AbstractCoverage{

	/**
	 * subTypeStr must match a SUBTYPE constant exactly, or valueOf throws
	 * IllegalArgumentException; srs, axes and description are left null.
	 */
	public CapabilitiesCoverage(String name,String subTypeStr) {
		super(SUBTYPE.valueOf(subTypeStr), name,null, null, null, null);
	}
	@Override
	public void writeTupleList(XMLStreamWriter writer) throws OWSException {
	}

	@Override
	public CellDepth getCellDepth() {
		return null;
	}

	@Override
	public Dim getDimentions() {
		return null;
	}

	@Override
	public LayerInfo[] getLayerInfo() {
		return null;
	}

	@Override
	public SUBTYPE getSubtype()  throws OWSException{
		return type;
	}

	@Override
	public void release() {}

	@Override
	public String getGDALParameters() {
		return null;
	}
	

	@Override
	public boolean listBands() {		
		return false;
	}
}
