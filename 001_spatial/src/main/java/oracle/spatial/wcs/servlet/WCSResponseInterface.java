/*
 * Declares the sink a WCS response goes to: status, headers, an XML stream writer, raw bytes and
 * attachments, all released by one close.
 */
package oracle.spatial.wcs.servlet;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.stream.XMLStreamWriter;

/**
 * Where a WCS response is written. Everything goes to one output stream: XML through the stream
 * writer, raw bytes through write and AddAttachment. setSOAP must be called before the first
 * getXMLStreamWriter, which opens the SOAP Envelope and Body; close ends the document.
 */
public interface WCSResponseInterface extends Closeable {
	void setSOAP(boolean soap);

	boolean isSOAP();

	void setStatus(int status);

	void setHeader(String name, String value);

	XMLStreamWriter getXMLStreamWriter();

	@Override
	void close() throws IOException;

	void AddAttachment(String contentId, String contentType, InputStream stream) throws IOException;

	void write(byte[] bin) throws IOException;

	String getServiceURL();
}
