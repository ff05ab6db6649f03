/*
 * Looks coverages up through the shared DAO, puts them in the order of the requested ids, and
 * writes one wcs:CoverageDescription per coverage with GMLCoverageWriter. GetCoverage also calls
 * describe to check a request. Every coverage describe returns must be released by the caller, and
 * when describe throws it has already released them itself.
 */
package oracle.spatial.wcs.process.describeCoverage;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import oracle.spatial.ows.exception.OWSException;
import oracle.spatial.wcs.ExceptionHandler;
import oracle.spatial.wcs.beans.WCSRequest;
import oracle.spatial.wcs.beans.coverage.AbstractCoverage;
import oracle.spatial.wcs.beans.describeCoverage.DescribeCoverageRequestV200;
import oracle.spatial.wcs.dao.DAOFactory;
import oracle.spatial.wcs.process.GMLCoverageWriter;
import oracle.spatial.wcs.process.Processor;
import oracle.spatial.wcs.servlet.WCSResponseInterface;
import oracle.spatial.wcs.util.Constants;
import oracle.spatial.wcs.util.Util;

/**
 * Answers DescribeCoverage with wcs:CoverageDescriptions, or NoSuchCoverage naming the ids the
 * database does not know.
 */
public class DescribeCoverageProcessorV200 implements Processor {
	private static final DescribeCoverageProcessorV200 instance = new DescribeCoverageProcessorV200();

	public static DescribeCoverageProcessorV200 getInstance() {
		return instance;
	}

	/**
	 * Describes the ids, in the order given. Unknown ids throw NoSuchCoverage.
	 */
	public static AbstractCoverage[] describe(String[] ids) throws OWSException {
		// Results are matched to ids by coverage id, so the order in which the DAO returns them
		// does not matter.
		AbstractCoverage[] found = DAOFactory.getDAOInstance().describeCoverages(ids);
		AbstractCoverage[] ordered = new AbstractCoverage[ids.length];
		List<String> missing = new ArrayList<String>();
		for (int i = 0; i < ids.length; i++) {
			// Scans all results for each id. A repeated id fills both slots with the same coverage
			// object.
			for (AbstractCoverage c : found)
				if (c.getCoverageId().equals(ids[i]))
					ordered[i] = c;
			if (ordered[i] == null)
				missing.add(ids[i]);
		}
		if (!missing.isEmpty()) {
			// Everything fetched is released before throwing, because the caller receives no array
			// to release.
			for (AbstractCoverage c : found)
				c.release();
			// Example: ids a,b,c with b and c unknown give the locator "b,c".
			String list = String.join(",", missing);
			throw ExceptionHandler.getOWSException("No such coverage: " + list, ExceptionHandler.Code.NoSuchCoverage, list);
		}
		return ordered;
	}

	@Override
	public void process(WCSRequest request, WCSResponseInterface wcsr) throws OWSException {
		// describe runs before the try, so its exception skips the finally and the response is not
		// closed here.
		AbstractCoverage[] coverages = describe(((DescribeCoverageRequestV200) request).getCoverageIds());
		try {
			XMLStreamWriter sw = wcsr.getXMLStreamWriter();
			sw.writeStartElement("wcs", "CoverageDescriptions", Constants.WCS_2_0);
			GMLCoverageWriter.writeNamespaces(sw);
			for (AbstractCoverage coverage : coverages) {
				sw.writeStartElement("wcs", "CoverageDescription", Constants.WCS_2_0);
				// gml:id and CoverageId both carry the coverage id. The elements follow in the
				// order boundedBy, CoverageId, domainSet, rangeType, ServiceParameters.
				sw.writeAttribute("gml", Constants.GML_3_2, "id", coverage.getCoverageId());
				GMLCoverageWriter.writeBoundedBy(sw, coverage);
				sw.writeStartElement("wcs", "CoverageId", Constants.WCS_2_0);
				sw.writeCharacters(coverage.getCoverageId());
				sw.writeEndElement();
				GMLCoverageWriter.writeDomainSet(sw, coverage);
				GMLCoverageWriter.writeRangeType(sw, coverage);
				sw.writeStartElement("wcs", "ServiceParameters", Constants.WCS_2_0);
				sw.writeStartElement("wcs", "CoverageSubtype", Constants.WCS_2_0);
				sw.writeCharacters(coverage.getSubtype().name());
				sw.writeEndElement();
				sw.writeStartElement("wcs", "nativeFormat", Constants.WCS_2_0);
				sw.writeCharacters(GMLCoverageWriter.GML_MIME);
				sw.writeEndElement();
				sw.writeEndElement();
				sw.writeEndElement();
			}
			sw.writeEndElement();
		} catch (XMLStreamException e) {
			throw ExceptionHandler.generateException(e);
		} finally {
			// Coverages are released and the response is closed whether writing succeeded or
			// failed.
			for (AbstractCoverage coverage : coverages)
				coverage.release();
			Util.close(wcsr);
		}
	}
}
