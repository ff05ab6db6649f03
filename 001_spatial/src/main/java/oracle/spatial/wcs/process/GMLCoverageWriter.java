/*
 * Streams the GML pieces of a coverage through an XMLStreamWriter. All geometry comes from the
 * coverage's Dim: each DimElement supplies one axis's label, unit, model bounds, grid bounds and
 * offset vector, and the writers join these per axis in array order. writeCoverage nests
 * boundedBy, domainSet, rangeSet and rangeType inside one RectifiedGridCoverage, while
 * DescribeCoverage calls the section writers itself. Each writer closes every element it opens, so
 * callers can put their own elements between calls.
 */
package oracle.spatial.wcs.process;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import oracle.spatial.ows.exception.OWSException;
import oracle.spatial.wcs.beans.coverage.AbstractCoverage;
import oracle.spatial.wcs.beans.coverage.AbstractCoverage.LayerInfo;
import oracle.spatial.wcs.process.getCoverage.Dim;
import oracle.spatial.wcs.process.getCoverage.Dim.DimElement;
import oracle.spatial.wcs.util.Constants;

/**
 * Writes the GML 3.2 / GMLCOV 1.0 parts shared by DescribeCoverage and GetCoverage: the envelope,
 * the rectified grid and the range type of a coverage.
 */
public class GMLCoverageWriter {
	/**
	 * The native format. GetCoverage also uses it as the default format and as the only format for
	 * SOAP answers.
	 */
	public static final String GML_MIME = "application/gml+xml";
	private static final String GML = Constants.GML_3_2;

	/**
	 * Declares the prefixes on the element just started. It must follow a writeStartElement and
	 * come before any child, and the prefixed writes below then reuse these declarations.
	 */
	public static void writeNamespaces(XMLStreamWriter sw) throws XMLStreamException {
		sw.writeNamespace("wcs", Constants.WCS_2_0);
		sw.writeNamespace("gml", GML);
		sw.writeNamespace("gmlcov", Constants.GMLCOV_1_0);
		sw.writeNamespace("swe", Constants.SWE_2_0);
		sw.writeNamespace("xlink", "http://www.w3.org/1999/xlink");
	}

	/**
	 * Writes a gml element with text content; an empty string still yields a start and an end tag.
	 */
	private static void element(XMLStreamWriter sw, String name, String text) throws XMLStreamException {
		sw.writeStartElement("gml", name, GML);
		sw.writeCharacters(text);
		sw.writeEndElement();
	}

	/**
	 * Joins one field of every axis with single spaces. Field 0 is name, 1 uom, 2 modelMin, 3
	 * modelMax, 4 cellMin, and any other value is cellMax. For axes Lat and Long, field 0 gives
	 * "Lat Long".
	 */
	private static String join(DimElement[] dims, int field) {
		StringBuilder sb = new StringBuilder();
		for (DimElement d : dims) {
			String v = field == 0 ? d.name : field == 1 ? d.uom : field == 2 ? d.modelMin : field == 3 ? d.modelMax
					: field == 4 ? d.cellMin : d.cellMax;
			sb.append(sb.length() > 0 ? " " : "").append(v);
		}
		return sb.toString();
	}

	public static void writeBoundedBy(XMLStreamWriter sw, AbstractCoverage coverage) throws XMLStreamException {
		Dim dim = coverage.getDimentions();
		DimElement[] dims = dim.getDimArray();
		sw.writeStartElement("gml", "boundedBy", GML);
		sw.writeStartElement("gml", "Envelope", GML);
		sw.writeAttribute("srsName", dim.getSRS());
		sw.writeAttribute("axisLabels", join(dims, 0));
		sw.writeAttribute("uomLabels", join(dims, 1));
		// srsDimension is the number of axes, so each corner holds one value per axis, in the same
		// order as axisLabels.
		sw.writeAttribute("srsDimension", String.valueOf(dims.length));
		element(sw, "lowerCorner", join(dims, 2));
		element(sw, "upperCorner", join(dims, 3));
		sw.writeEndElement();
		sw.writeEndElement();
	}

	/**
	 * The grid origin is the centre of cell (0,0): on each axis the model bound the offset points
	 * away from, plus half the offset.
	 */
	public static void writeDomainSet(XMLStreamWriter sw, AbstractCoverage coverage) throws XMLStreamException {
		Dim dim = coverage.getDimentions();
		DimElement[] dims = dim.getDimArray();
		String id = coverage.getCoverageId();
		sw.writeStartElement("gml", "domainSet", GML);
		sw.writeStartElement("gml", "RectifiedGrid", GML);
		sw.writeAttribute("gml", GML, "id", id + "-grid");
		sw.writeAttribute("dimension", String.valueOf(dims.length));
		sw.writeStartElement("gml", "limits", GML);
		sw.writeStartElement("gml", "GridEnvelope", GML);
		element(sw, "low", join(dims, 4));
		element(sw, "high", join(dims, 5));
		sw.writeEndElement();
		sw.writeEndElement();
		element(sw, "axisLabels", join(dims, 0));
		StringBuilder origin = new StringBuilder();
		for (int i = 0; i < dims.length; i++) {
			// Splits axis i's offset vector on whitespace and uses only its i-th component, taking
			// vector i to lie along axis i.
			double offset = Double.parseDouble(dims[i].offsetVector.trim().split("\\s+")[i]);
			// Example: modelMin 0, modelMax 10 and offset 0.5 give origin 0.25. An offset of -0.5
			// picks modelMax 10 and gives 9.75.
			double bound = Double.parseDouble(offset >= 0 ? dims[i].modelMin : dims[i].modelMax);
			origin.append(i > 0 ? " " : "").append(bound + offset / 2);
		}
		sw.writeStartElement("gml", "origin", GML);
		sw.writeStartElement("gml", "Point", GML);
		sw.writeAttribute("gml", GML, "id", id + "-origin");
		sw.writeAttribute("srsName", dim.getSRS());
		element(sw, "pos", origin.toString());
		sw.writeEndElement();
		sw.writeEndElement();
		// One offsetVector per axis, written as the stored text.
		for (DimElement d : dims) {
			sw.writeStartElement("gml", "offsetVector", GML);
			sw.writeAttribute("srsName", dim.getSRS());
			sw.writeCharacters(d.offsetVector);
			sw.writeEndElement();
		}
		sw.writeEndElement();
		sw.writeEndElement();
	}

	/**
	 * One swe:field per layer, in getLayerInfo order. Its name attribute is the name that
	 * GetCoverage range subsetting matches against.
	 */
	public static void writeRangeType(XMLStreamWriter sw, AbstractCoverage coverage) throws XMLStreamException {
		sw.writeStartElement("gmlcov", "rangeType", Constants.GMLCOV_1_0);
		sw.writeStartElement("swe", "DataRecord", Constants.SWE_2_0);
		for (LayerInfo layer : coverage.getLayerInfo()) {
			sw.writeStartElement("swe", "field", Constants.SWE_2_0);
			sw.writeAttribute("name", layer.getName());
			sw.writeStartElement("swe", "Quantity", Constants.SWE_2_0);
			if (layer.getDescription() != null) {
				sw.writeStartElement("swe", "description", Constants.SWE_2_0);
				sw.writeCharacters(layer.getDescription());
				sw.writeEndElement();
			}
			sw.writeEmptyElement("swe", "uom", Constants.SWE_2_0);
			// A layer without a unit gets the code 10^0.
			sw.writeAttribute("code", layer.getUom() != null ? layer.getUom() : "10^0");
			sw.writeEndElement();
			sw.writeEndElement();
		}
		sw.writeEndElement();
		sw.writeEndElement();
	}

	/**
	 * gmlcov:RectifiedGridCoverage. With fileHref null the cells follow as a gml:tupleList;
	 * otherwise the range set points at the file part of a multipart response.
	 */
	public static void writeCoverage(XMLStreamWriter sw, AbstractCoverage coverage, String fileHref, String fileMime)
			throws XMLStreamException, OWSException {
		sw.writeStartElement("gmlcov", "RectifiedGridCoverage", Constants.GMLCOV_1_0);
		// Namespaces are declared on the coverage root itself, so the element stands alone when it
		// is the whole answer or one multipart part.
		writeNamespaces(sw);
		sw.writeAttribute("gml", GML, "id", coverage.getCoverageId());
		writeBoundedBy(sw, coverage);
		writeDomainSet(sw, coverage);
		sw.writeStartElement("gml", "rangeSet", GML);
		// Inline branch: components are separated by commas and tuples by spaces, and the coverage
		// writes the cell text itself.
		if (fileHref == null) {
			sw.writeStartElement("gml", "DataBlock", GML);
			sw.writeEmptyElement("gml", "rangeParameters", GML);
			sw.writeStartElement("gml", "tupleList", GML);
			sw.writeAttribute("cs", ",");
			sw.writeAttribute("ts", " ");
			coverage.writeTupleList(sw);
			sw.writeEndElement();
		} else {
			// File branch: href and role go as xlink attributes on the empty rangeParameters, and
			// fileStructure is written empty.
			sw.writeStartElement("gml", "File", GML);
			sw.writeEmptyElement("gml", "rangeParameters", GML);
			sw.writeAttribute("xlink", "http://www.w3.org/1999/xlink", "href", fileHref);
			sw.writeAttribute("xlink", "http://www.w3.org/1999/xlink", "role", fileMime);
			element(sw, "fileReference", fileHref);
			element(sw, "fileStructure", "");
			element(sw, "mimeType", fileMime);
		}
		sw.writeEndElement();
		sw.writeEndElement();
		writeRangeType(sw, coverage);
		sw.writeEndElement();
	}
}
