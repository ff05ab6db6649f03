/*
 * Exposes the CSW handler over HTTP: init resolves the general and CSW configuration paths for the
 * capabilities processor, and each request passes either its GET parameters or its POST body to
 * CSWHandler with a fresh response wrapper. The wrapper writes XML events and raw byte fragments
 * to one servlet output stream, so the two must be flushed in order.
 */
package oracle.spatial.csw202.servlet;

import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.Hashtable;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import oracle.spatial.csw202.CSWHandler;
import oracle.spatial.csw202.process.getCapabilities.GetCapabilitiesProcessorV202;
import oracle.spatial.ws.WSProperties;

public class CSWServlet extends HttpServlet
{
  private static final long serialVersionUID = 1L;
  
  private static Logger logger = Logger.getLogger(CSWServlet.class.getName());
  
  /**
   * Shared by all wrappers; the writers it creates always encode UTF-8, matching the declaration
   * written in getXMLStreamWriter.
   */
  private static XMLOutputFactory xmlOF = XMLOutputFactory.newInstance();

  public CSWServlet() {}
  
  private static XMLStreamWriter createXMLStreamWriter(OutputStream os)
    throws XMLStreamException
  {
    return xmlOF.createXMLStreamWriter(os, "UTF-8");
  }

  public void init(ServletConfig servletConfig)
    throws ServletException
  {
	 try {
		logger.info("Initializing CSWServlet");
	    super.init(servletConfig);
	    ServletContext servletContext = servletConfig.getServletContext();
	    String configFilePath = WSProperties.getPath();
	    //if the config file path is not set, resolve it from the servlet context
	    if (configFilePath == null) {
	      try {
	        configFilePath = servletContext.getResource("/" + WSProperties.getPath()).getPath();
	      } catch (MalformedURLException e) {
	        logger.severe(e.toString());
	      }
	    }

	    GetCapabilitiesProcessorV202.setConfigPath(configFilePath);
	    String cswConfigFilePath = WSProperties.getCSWConfigPath();
	    //if the config file path is not set, resolve the CSW config path from the servlet context
	    if (configFilePath == null) {
	      try {
	        cswConfigFilePath = servletContext.getResource("/" + WSProperties.getCSWConfigPath()).getPath();
	      } catch (MalformedURLException e) {
	        logger.severe(e.toString());
	      }
	    }

	    GetCapabilitiesProcessorV202.setCSWConfigPath(cswConfigFilePath);
	 } catch (ServletException e) {
		 // A ServletException here is logged, not rethrown, so init returns normally and the
		 // servlet stays available.
		 logger.finest(e.toString());
		 logger.warning("Metadata and/or DataSources have not been set for Catalog Service for the Web (CSW). "
		 		+ "Please publish Record(s) and/or setup DataSources to use CSW202+ service. "
		 		+ "If you are not using CSW, please ignore this warning.");
	 }
  }
  

  protected void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
  {
    CSWHandler.handle(request.getParameterMap(), new ServletResponseWrapper(response, request));
  }

  protected void doPost(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
  {
    CSWHandler.handle(request.getInputStream(), new ServletResponseWrapper(response, request));
  }

  /**
   * Serves one request only, since it caches that response's stream and writer.
   */
  static class ServletResponseWrapper implements CSWResponseInterface
  {
    HttpServletResponse response;
    HttpServletRequest request;
    XMLStreamWriter sw;
    OutputStream os;

    public ServletResponseWrapper(HttpServletResponse response, HttpServletRequest request)
      throws IOException
    {
      this.response = response;
      this.request = request;
      // Once the byte stream is taken here, getWriter can no longer be used on this response, so
      // all output goes through os.
      this.os = response.getOutputStream();
    }

    public void setStatus(int statusCode)
    {
      this.response.setStatus(statusCode);
    }

    public void setContentType(String contentType)
    {
      this.response.setContentType(contentType);
    }

    public XMLStreamWriter getXMLStreamWriter()
    {
      // Created on the first call and reused afterwards, so the XML declaration appears once. On
      // failure null is returned and the next call tries again.
      if (this.sw == null) {
        try {
          this.sw = CSWServlet.createXMLStreamWriter(this.os);
          this.sw.writeStartDocument("UTF-8", "1.0");
        } catch (XMLStreamException e) {
          e.printStackTrace();
        } catch (FactoryConfigurationError e) {
          e.printStackTrace();
        }
      }
      return this.sw;
    }

    public void closeWriter()
      throws XMLStreamException
    {
      // Needs a prior getXMLStreamWriter call, otherwise sw is null.
      this.sw.writeEndDocument();
      this.sw.flush();
      this.sw.close();
    }

    public void write(byte[] buffer)
      throws IOException
    {
      this.os.write(buffer);
    }

    public void writeXMLFragment(byte[] buffer)
      throws XMLStreamException
    {
      // Empty text makes the writer finish any pending start tag, and the flush moves buffered XML
      // into os, so the raw fragment lands after the markup already emitted.
      this.sw.writeCharacters("");
      this.sw.flush();
      try {
        this.os.write(buffer);
        this.os.flush();
      } catch (IOException e) {
        throw new XMLStreamException(e.getMessage());
      }
    }

    public boolean isSOAP()
    {
      return false;
    }

    public String getServiceURL() {
      boolean includeWFSVersion = true;
      Hashtable config = WSProperties.getProperties(this.request, includeWFSVersion);
      String uriPrefix = (String)config.get("SERVICE_URI_PREFIX");
      String uriPattern = (String)config.get("WFS_GET_URI_PATTERN");
      // Keeps the pattern through its last slash, or appends a slash if it has none: "a/b/wfs"
      // gives pos 3 and "a/b/", while "wfs" gives "wfs/". The prefix is then put in front.
      int pos = uriPattern.lastIndexOf('/');
      return uriPrefix + ((pos == -1) ? uriPattern + '/' : uriPattern.substring(0, pos + 1));
    }
  }
}
