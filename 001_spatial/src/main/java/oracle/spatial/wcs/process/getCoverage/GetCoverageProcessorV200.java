/*
 * Handles GetCoverage in three stages. First it describes the coverage and checks subsets, range
 * items, scale factor, media type and format, turning each into the text the DAO expects; the
 * description is released before the real fetch. Then the DAO returns the cut coverage. The answer
 * is either GML written straight to the stream, a GDAL-encoded file sent as an attachment, or a
 * multipart/related body whose GML part references the file part. A per-request temporary
 * directory holds the encoded file and is removed in the finally, where the coverage is also
 * released.
 */
package oracle.spatial.wcs.process.getCoverage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import oracle.spatial.ows.exception.OWSException;
import oracle.spatial.wcs.ExceptionHandler;
import oracle.spatial.wcs.ExceptionHandler.Code;
import oracle.spatial.wcs.beans.WCSRequest;
import oracle.spatial.wcs.beans.coverage.AbstractCoverage;
import oracle.spatial.wcs.beans.coverage.AbstractCoverage.LayerInfo;
import oracle.spatial.wcs.beans.getCoverage.GetCoverageRequestV200;
import oracle.spatial.wcs.beans.getCoverage.GetCoverageRequestV200.Subset;
import oracle.spatial.wcs.dao.DAOFactory;
import oracle.spatial.wcs.process.GMLCoverageWriter;
import oracle.spatial.wcs.process.Processor;
import oracle.spatial.wcs.process.describeCoverage.DescribeCoverageProcessorV200;
import oracle.spatial.wcs.process.getCoverage.Dim.DimElement;
import oracle.spatial.wcs.process.getCoverage.GDALDriver.GDALEncodeFormat;
import oracle.spatial.wcs.servlet.WCSResponseInterface;
import oracle.spatial.wcs.util.Util;

import org.gdal.gdal.Dataset;
import org.gdal.gdal.Driver;
import org.gdal.gdal.gdal;

/**
 * Answers GetCoverage. The request is checked against the coverage's description (axis labels,
 * extent, bands, scale factor, format), the database cuts the coverage, and the result is written
 * as GML with a tuple list, as a GDAL-encoded file, or as multipart/related with both.
 */
public class GetCoverageProcessorV200 implements Processor {
	private static final Logger logger = Logger.getLogger(GetCoverageProcessorV200.class.getName());
	private static final String MULTIPART = "multipart/related";
	private static final GetCoverageProcessorV200 instance = new GetCoverageProcessorV200();

	public static GetCoverageProcessorV200 getInstance() {
		return instance;
	}

	/**
	 * Parses with Double.parseDouble, which accepts surrounding whitespace, and turns a parse
	 * failure into an OWS exception with the given code and locator.
	 */
	private static double number(String value, String locator, Code code) throws OWSException {
		try {
			return Double.parseDouble(value);
		} catch (NumberFormatException e) {
			throw ExceptionHandler.getOWSException("Not a number: " + value, code, locator);
		}
	}

	/**
	 * Checks the subsets against the axes and extent; returns them as "axis(lo,hi) axis(v)". A cell
	 * holds its edge on the side the axis starts from: the extent's end where the axis ends is in no cell.
	 */
	private static String subsets(GetCoverageRequestV200 req, Dim dim) throws OWSException {
		StringBuilder sb = new StringBuilder();
		for (Subset s : req.getSubsets()) {
			DimElement axis;
			try {
				// getDimensionObj throws IllegalArgumentException for an unknown label, which
				// becomes InvalidAxisLabel with the label as locator.
				axis = dim.getDimensionObj(s.axis);
			} catch (IllegalArgumentException e) {
				throw ExceptionHandler.getOWSException("Unknown axis label: " + s.axis, Code.InvalidAxisLabel, s.axis);
			}
			double min = Double.parseDouble(axis.modelMin), max = Double.parseDouble(axis.modelMax);
			// A missing bound, meaning "*", falls back to the axis extent.
			double lo = s.low == null ? min : number(s.low, s.axis, Code.InvalidSubsetting);
			// A slice uses low for both ends, so it is checked as a zero-width trim.
			double hi = s.slice ? lo : s.high == null ? max : number(s.high, s.axis, Code.InvalidSubsetting);
			// The sign of the offset vector component picked by axis.type tells whether the axis
			// runs downward.
			boolean down = Double.parseDouble(axis.offsetVector.trim().split("\\s+")[axis.type]) < 0;
			// Rejects a reversed trim and any range that misses the extent. Example: extent 0 to
			// 10 with a positive offset rejects a slice at 10 (lo equals max) but accepts one at
			// 0; with a negative offset, a slice at 0 fails and a slice at 10 passes.
			if (lo > hi || hi < min || lo > max || (down ? hi == min : lo == max))
				throw ExceptionHandler.getOWSException("Subset outside the coverage extent on " + s.axis,
						Code.InvalidSubsetting, s.axis);
			// The DAO gets the request's own text rather than the parsed numbers, with * for an
			// open end. Example: a Lat trim from 10 to open plus a Long slice at 5 give "Lat(10,*)
			// Long(5)".
			sb.append(sb.length() > 0 ? " " : "").append(s.axis).append('(').append(s.slice ? s.low
					: (s.low == null ? "*" : s.low) + "," + (s.high == null ? "*" : s.high)).append(')');
		}
		// null rather than an empty string tells the caller there is no subsetting.
		return sb.length() == 0 ? null : sb.toString();
	}

	/** Resolves the range items to band names, in the order asked for. */
	private static List<String> bands(GetCoverageRequestV200 req, LayerInfo[] layers) throws OWSException {
		List<String> names = new ArrayList<String>();
		for (String item : req.getRangeSubset()) {
			// A name maps to one band, and "from:to" expands to every band between them inclusive,
			// in layer order. Example with layers red, green, blue: "green:blue" gives green,
			// blue, while "blue:red" is rejected.
			String[] ends = item.split(":");
			// Taking the last piece makes a plain name an interval of one band, since from and to
			// are then equal. An unknown name throws NoSuchField.
			int from = index(ends[0].trim(), layers), to = index(ends[ends.length - 1].trim(), layers);
			if (from > to)
				throw ExceptionHandler.getOWSException("Band interval ends before it starts: " + item, Code.InvalidParameterValue, item);
			for (int i = from; i <= to; i++)
				names.add(layers[i].getName());
		}
		return names;
	}

	private static int index(String name, LayerInfo[] layers) throws OWSException {
		for (int i = 0; i < layers.length; i++)
			if (layers[i].getName().equals(name))
				return i;
		throw ExceptionHandler.getOWSException("No such field: " + name, Code.NoSuchField, name);
	}

	@Override
	public void process(WCSRequest request, WCSResponseInterface wcsr) throws OWSException {
		GetCoverageRequestV200 req = (GetCoverageRequestV200) request;
		// Describing first checks that the id exists and supplies the axes and bands to check
		// against; an unknown id throws NoSuchCoverage here.
		AbstractCoverage described = DescribeCoverageProcessorV200.describe(new String[] { req.getCoverageId() })[0];
		String subset;
		List<String> bands;
		try {
			subset = subsets(req, described.getDimentions());
			bands = bands(req, described.getLayerInfo());
		} finally {
			described.release();
		}
		String scale = req.getScaleFactor();
		// Text that is not a number and numbers not above zero are both rejected as
		// InvalidScaleFactor.
		if (scale != null && !(number(scale, "scaleFactor", Code.InvalidScaleFactor) > 0))
			throw ExceptionHandler.getOWSException("Invalid scale factor " + scale, Code.InvalidScaleFactor, scale);
		// No format means GML. Any other value goes to the GDAL path and is compared
		// case-insensitively.
		String format = Util.isEmpty(req.getFormat()) ? GMLCoverageWriter.GML_MIME : req.getFormat().trim();
		boolean multipart = MULTIPART.equalsIgnoreCase(req.getMediaType());
		// The only accepted media type is multipart/related, compared case-insensitively; when it
		// is absent the answer is a single part.
		if (req.getMediaType() != null && !multipart)
			throw ExceptionHandler.getOWSException("mediaType must be " + MULTIPART, Code.InvalidParameterValue, "mediaType");
		GDALEncodeFormat encodeFormat = null;
		// Allowed combinations are GML alone, a file alone, or a file with multipart. GML with
		// multipart is rejected, and SOAP accepts only GML.
		if (!format.equalsIgnoreCase(GMLCoverageWriter.GML_MIME)) {
			try {
				encodeFormat = GDALDriver.getEncodeFormat(format);
			} catch (IllegalStateException e) {
				throw ExceptionHandler.getOWSException("Format not supported: " + format, Code.InvalidParameterValue, "format");
			}
			if (wcsr.isSOAP())
				throw ExceptionHandler.getOWSException("SOAP answers only " + GMLCoverageWriter.GML_MIME, Code.OptionNotSupported, "format");
		} else if (multipart)
			throw ExceptionHandler.getOWSException("multipart/related needs a file format", Code.InvalidParameterValue, "format");

		// The DAO is asked for GML or the format's own name. An empty band list becomes null;
		// otherwise the bands are passed as comma-joined names.
		AbstractCoverage coverage = DAOFactory.getDAOInstance().getCoverage(req.getCoverageId(),
				encodeFormat == null ? GMLCoverageWriter.GML_MIME : encodeFormat.getFormat(), subset, scale,
				bands.isEmpty() ? null : String.join(",", bands));
		File dir = null;
		try {
			if (encodeFormat == null) {
				// GML path: headers are set first, then the whole coverage is written with an
				// inline tuple list.
				wcsr.setHeader("Content-Type", wcsr.isSOAP() ? "application/soap+xml" : GMLCoverageWriter.GML_MIME);
				GMLCoverageWriter.writeCoverage(wcsr.getXMLStreamWriter(), coverage, null, null);
				Util.close(wcsr);
				return;
			}
			File tmp = GDALDriver.getTempDirectory();
			// A fresh directory per request keeps the file name, coverage id plus extension, from
			// colliding between requests.
			dir = (tmp == null ? Files.createTempDirectory("wcs") : Files.createTempDirectory(tmp.toPath(), "wcs")).toFile();
			File file = encode(coverage, encodeFormat, bands, described.getLayerInfo(), new File(dir, req.getCoverageId()
					+ encodeFormat.getExtension()));
			String name = file.getName();
			if (!multipart) {
				wcsr.setHeader("Content-Type", encodeFormat.getMimeType());
				wcsr.setHeader("Content-Disposition", "attachment; filename=\"" + name + "\"");
				attach(wcsr, file, name, encodeFormat);
				return;
			}
			// A random boundary separates the parts. The GML part comes first with Content-ID
			// GML-Part, and its rangeSet points at cid:coverage/<name>, which the second part's
			// Content-ID carries.
			String boundary = "wcs-" + UUID.randomUUID();
			String cid = "coverage/" + name;
			wcsr.setHeader("Content-Type", MULTIPART + "; boundary=\"" + boundary + "\"; type=\"" + GMLCoverageWriter.GML_MIME
					+ "\"");
			wcsr.write(("--" + boundary + "\r\nContent-Type: " + GMLCoverageWriter.GML_MIME
					+ "\r\nContent-ID: <GML-Part>\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			XMLStreamWriter sw = wcsr.getXMLStreamWriter();
			GMLCoverageWriter.writeCoverage(sw, coverage, "cid:" + cid, encodeFormat.getMimeType());
			// Flushing sends the buffered XML out before the raw part header bytes that follow it.
			sw.flush();
			wcsr.write(("\r\n--" + boundary + "\r\nContent-Type: " + encodeFormat.getMimeType() + "\r\nContent-ID: <" + cid
					+ ">\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			attach(wcsr, file, cid, encodeFormat);
			// The closing delimiter ends with two extra dashes.
			wcsr.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII));
			Util.close(wcsr);
		} catch (XMLStreamException | IOException e) {
			throw ExceptionHandler.generateException(e);
		} finally {
			// Runs on every path, including the early returns, so the coverage is always released
			// and the temporary directory removed.
			coverage.release();
			if (dir != null)
				delete(dir);
		}
	}

	/** Deletes a file, or a directory with all in it. */
	private static void delete(File file) {
		// listFiles returns null for a plain file, which stops the recursion; children are deleted
		// before their directory.
		File[] files = file.listFiles();
		if (files != null)
			for (File f : files)
				delete(f);
		// A failed delete only logs a warning and does not fail the request.
		if (!file.delete())
			logger.log(Level.WARNING, "could not delete {0}", file);
	}

	/** A dataset that GDAL writes as a directory (such as MFF2's) is answered as a zip file of it. */
	private static File zip(File dataset) throws IOException {
		// The zip sits beside the dataset inside the temporary directory, so it is removed
		// together with it.
		File zip = new File(dataset.getPath() + ".zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (File f : dataset.listFiles()) {
				// Each entry is prefixed with the dataset directory's name, so unzipping recreates
				// that folder.
				out.putNextEntry(new ZipEntry(dataset.getName() + "/" + f.getName()));
				Files.copy(f.toPath(), out);
			}
		}
		return zip;
	}

	private static void attach(WCSResponseInterface wcsr, File file, String cid, GDALEncodeFormat f) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			// The stream is closed as soon as AddAttachment returns or throws.
			wcsr.AddAttachment(cid, f.getMimeType(), in);
		} finally {
			Util.close(in);
		}
	}

	/**
	 * Encodes the coverage's raster with GDAL (GeoRaster source, CreateCopy with the format's
	 * driver) into the given file, which must not exist yet.
	 */
	private static File encode(AbstractCoverage coverage, GDALEncodeFormat f, List<String> bands, LayerInfo[] layers,
			File file) throws IOException, OWSException {
		// The GDAL source string carries the user, password and connection, followed after the
		// comma by the coverage's own parameters.
		String source = "georaster:" + GDALDriver.getGdalUser() + "/" + GDALDriver.getGdalPassword() + "@"
				+ GDALDriver.getGdalConnectionString() + "," + coverage.getGDALParameters();
		List<String> options = new ArrayList<String>();
		// Band options are added only when the coverage asks for them, using 1-based band numbers.
		// Example: bands green, blue over layers red, green, blue give "-b 2 -b 3".
		if (coverage.listBands())
			for (String band : bands) {
				options.add("-b");
				options.add(String.valueOf(index(band, layers) + 1));
			}
		Dataset src = gdal.Open(source);
		if (src == null)
			throw ExceptionHandler.getOWSException("GDAL cannot open the raster", Code.NoApplicableCode, null);
		try {
			Driver driver = gdal.GetDriverByName(f.getGdalDriver());
			// CreateCopy writes the file. The returned dataset is only checked for null and then
			// freed with delete.
			Dataset out = driver.CreateCopy(file.getPath(), src, options.toArray(new String[0]));
			if (out == null)
				throw ExceptionHandler.getOWSException("GDAL could not encode " + f.getFormat(), Code.NoApplicableCode, null);
			out.delete();
		} finally {
			// The source dataset is freed even when encoding fails.
			src.delete();
		}
		// A driver that writes a directory is answered with a zip of it, so a single file is
		// always sent.
		return file.isDirectory() ? zip(file) : file;
	}
}
