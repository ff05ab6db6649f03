/*
 * Serves WCS requests over HTTP. GET passes the query parameter map to WCSHandler.handle, and POST
 * passes the raw request body. Both hand over a ServletResponseWrapper that adapts the servlet
 * response. The wrapper creates one UTF-8 XMLStreamWriter lazily. If SOAP mode is set before that,
 * the writer starts with a SOAP 1.2 Envelope and Body, and close() ends them and the document.
 * Handler failures are logged and become status 500 while the response is still uncommitted.
 */
package oracle.spatial.wcs.servlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import oracle.spatial.wcs.WCSHandler;
import oracle.spatial.ws.WSProperties;

/**
 * Servlet implementation for WCS Service Provider.
 */
public class WCSServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(WCSServlet.class.getName());

	/**
	 * @see HttpServlet#HttpServlet()
	 */
	public WCSServlet() {
		super();
	}

	private static XMLOutputFactory xmlOF = XMLOutputFactory.newInstance();

	private static XMLStreamWriter createXMLStreamWriter(OutputStream stream) throws XMLStreamException {
		return xmlOF.createXMLStreamWriter(stream, "UTF-8");
	}

	public void init(ServletConfig config) throws ServletException {
		logger.log(Level.INFO, "Initializing WCSServlet");
		super.init(config);
	}

	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// Any Throwable from the handler is logged and answered with status 500 while nothing has
		// been sent yet; otherwise whatever was already written stands as the response.
		try {
			WCSHandler.handle(request.getParameterMap(), new ServletResponseWrapper(response, request));
		} catch (Throwable t) {
			// this should not happen
			logger.log(Level.SEVERE, "caught throwable at top level", t);
			if (!response.isCommitted())
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		try {
			// POST requests carry an XML document, so the handler reads the body stream; failures
			// are handled exactly as in doGet.
			WCSHandler.handle(request.getInputStream(), new ServletResponseWrapper(response, request));
		} catch (Throwable t) {
			// this should not happen
			logger.log(Level.SEVERE, "caught throwable at top level", t);
			if (!response.isCommitted())
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	public static class ServletResponseWrapper implements WCSResponseInterface {
		private HttpServletResponse response;
		private HttpServletRequest request;
		private XMLStreamWriter sw;
		private OutputStream os;
		private boolean soap;

		public ServletResponseWrapper(HttpServletResponse response, HttpServletRequest request)
				throws IOException {
			this.response = response;
			this.request = request;
			// The output stream is taken here, so getWriter can no longer be used for this
			// response; XML, attachments and raw bytes all share this one stream.
			this.os = response.getOutputStream();
		}

		@Override
		public void setSOAP(boolean soap) {
			// Must be set before the first getXMLStreamWriter call, because the envelope is
			// written only when the writer is created; close checks the same flag to end Body and
			// Envelope.
			this.soap = soap;
		}

		@Override
		public void setStatus(int status) {
			response.setStatus(status);
		}

		@Override
		public void setHeader(String name, String value) {
			response.setHeader(name, value);
		}

		@Override
		public XMLStreamWriter getXMLStreamWriter() {
			// Created on first use only, so the declaration and envelope are written once; if
			// creation fails, the error is logged, null is returned and the next call tries again.
			if (sw == null) {
				try {
					sw = WCSServlet.createXMLStreamWriter(os);
					sw.writeStartDocument("UTF-8", "1.0");
					if (soap) {
						// The soap prefix is bound explicitly with writeNamespace because a StAX
						// writer that is not in repairing mode declares no namespaces by itself.
						sw.writeStartElement("soap", "Envelope", "http://www.w3.org/2003/05/soap-envelope");
						sw.writeNamespace("soap", "http://www.w3.org/2003/05/soap-envelope");
						sw.writeStartElement("http://www.w3.org/2003/05/soap-envelope", "Body");
					}
				} catch (Exception e) {
					logger.log(Level.SEVERE, "Error creating Stream Writer", e);
				}
			}
			return sw;
		}

		@Override
		public void close() throws IOException {
			// When no writer was ever requested nothing is written here, so output sent only
			// through write or AddAttachment gets no XML declaration.
			if (sw != null) {
				try {
					if (soap) {
						sw.writeEndElement(); // End Body
						sw.writeEndElement(); // End Envelope
					}
					sw.writeEndDocument();
					sw.flush();
					sw.close();
				} catch (XMLStreamException e) {
					throw new IOException(e);
				}
			}
		}

		@Override
		public void AddAttachment(String contentId, String contentType, InputStream stream) throws IOException {
			int c, offset = 0;
			byte[] bin = new byte[1024];

			// Copies the stream to the output in chunks of up to 1024 bytes, flushing after each
			// one so data leaves as it is read.
			while ((c = stream.read(bin)) != -1) {
				os.write(bin, 0, c);
				os.flush();
			}
		}

		@Override
		public void write(byte[] bin) throws IOException {
			os.write(bin);
		}

		@Override
		public boolean isSOAP() {
			return soap;
		}

		@Override
		public String getServiceURL() {
			Hashtable props = WSProperties.getProperties(request, true);
			String prefix = (String) props.get("SERVICE_URI_PREFIX");
			String stem = (String) props.get("WFS_GET_URI_PATTERN");
			// Keeps the pattern up to and including its last slash, or appends a slash when there
			// is none: 'a/b' and 'a' both give 'a/'; the prefix is then prepended with no
			// separator.
			int index = stem.lastIndexOf('/');
			stem = (index == -1 ? stem + "/" : stem.substring(0, index + 1));
			return (prefix + stem);
		}
	}

}
