package oracle.spatial.wfs;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.jdbc.OracleResultSet;
import oracle.spatial.util.JDBCAdapter;
import oracle.spatial.ws.Util;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheManager;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * GetCapabilitiesProcess
 *      Handle Get Capabilities Request for both POST and GET method.
 */
public class GetCapabilitiesProcess {
    /**
     * request as POST or GET <br>
     */
    protected WFSRequest input;

    /**
     * conn
     */
    protected Connection conn;

    /**
     * wfsResult
     */
    protected WFSResult wfsResult;


    /**
     * logger is for logging
     */
    private static final Logger logger =
        Logger.getLogger(GetCapabilitiesProcess.class.getName());


    /**
     * GetCapabilitiesProcess constructor
     * @param _input  WFSRequest
     * @param _conn   Connection
     * @param _result WFSResult
     * @throws WFSException
     */
    public GetCapabilitiesProcess(WFSRequest _input,
                                  Connection _conn,
                                  WFSResult _result) throws WFSException {
        input = _input;
        conn = _conn;
        wfsResult = _result;
    }


    /**
     * Common routine for both GET and POST Method
     * @throws SQLException
     * @throws XSLException
     * @throws RuntimeException
     * @throws WFSException
     * @throws Exception
     */
    public void
    execute() throws SQLException, XSLException, RuntimeException, WFSException,
                     Exception {

        GetCapabilitiesRequest gcReq =
            (GetCapabilitiesRequest)input.getRequest();
        GetCapabilitiesResponse gcRes = new GetCapabilitiesResponse();

        generateGetCapabilitiesRoot(conn, gcReq, gcRes, input.getCacheManager(),
                                    input);
        // result type of a capabilities response
        wfsResult.setType(3);
        wfsResult.setResult(gcRes);
    }

    /**
     * generateGetCapabilitiesRoot
     *   Common Routine for both GET and POST Method
     * @param conn Connection
     * @param req  original request for GetCapabilities
     * @param res  response document
     * @param cache CacheManager
     * @param request Request from the client
     * @throws SQLException
     * @throws XSLException
     * @throws IOException
     * @throws WFSException
     * @throws Exception
     */
    protected static void
    generateGetCapabilitiesRoot(Connection conn, GetCapabilitiesRequest req,
                      GetCapabilitiesResponse res, CacheManager cache,
                      WFSRequest request) throws SQLException, XSLException,
                                            IOException, WFSException,
                                            Exception {
        // exception handling if there are no FeatureTypes
        if (cache.getFeatureTypeTable().size() == 0) {
            // With no feature types cached, the request is reported as WFS-1041 instead of
            // building a document.
            WFSProcessor.throwWFSException(request,
                                           "WFS-1041",
                                           null);
            return;
        }

        String versionToProcess =
            VersionNegotiation.negotiateVersion(conn, req, res, cache, request);
        // The negotiated version is stored on the request so later processing sees the same
        // version.
        request.setVersion(versionToProcess);
        String updateSequenceParameter = "";

        XMLDocument capabilities = null;

        String updatesequence = request.getUpdatesequence();
        ArrayList<String> sections = request.getSections();

        // updatesequence is checked only for versions other than 1.0.0, and an empty value is
        // treated as not given.
        if (!versionToProcess.equals("1.0.0")) // if not WFS
            // 1.0.0
            if (updatesequence != null) {
                if (!updatesequence.equals("")) {
                    // A non-digit value is WFS-1058. A value above the server's current sequence
                    // is WFS-1057.
                    if (!WFSUtil.containingOnlyNumbers(updatesequence))
                        WFSProcessor.throwWFSException(request,
                                                       "WFS-1058",
                                                       null);
                    if (Long.valueOf(updatesequence).longValue() >
                        getUpdateSequenceFromServer(conn)) {
                        logger.finest("INVALID UPDATESEQUENCE "
                            + "PARAMETER IN GETCAPABILITIES POST REQUEST");
                        WFSProcessor.throwWFSException(request,
                                                       "WFS-1057",
                                                       null);

                    }
                }
            }

        capabilities =
                computeWFSCapabilities(conn, request.getGetBaseURI(), request.getPostBaseURI(),
                                 versionToProcess, cache, updatesequence,
                                 sections);

        res.setXMLDocument(capabilities);

    }


    /**
     * Computes the capabilities document for the given version
     * without base URLs.
     *
     * @param conn
     * @param versionToProcess
     * @param cache
     * @return
     * @throws SQLException
     * @throws XSLException
     * @throws IOException
     * @throws Exception
     */
    public static XMLDocument
    computeWFSCapabilities(Connection conn, String versionToProcess,
                           CacheManager cache) throws SQLException,
                                                      XSLException, IOException,
                                                      Exception {
        // With null base URLs, the template keeps its stored online resource values.
        return computeWFSCapabilities(conn, null, null, versionToProcess, cache);
    }


    /**
     * Computes the capabilities document without updatesequence
     * and sections processing.
     *
     * @param conn
     * @param baseURLGet
     * @param basURLPost
     * @param versionToProcess
     * @param cache
     * @return
     * @throws SQLException
     * @throws XSLException
     * @throws IOException
     * @throws Exception
     */
    public static XMLDocument
    computeWFSCapabilities(Connection conn, String baseURLGet,
                                          String basURLPost,
                                          String versionToProcess,
                                          CacheManager cache) throws SQLException,
                                                                     XSLException,
                                                                     IOException,
                                                                     Exception {
        try {
            // Null updatesequence and sections produce the complete document.
            return computeWFSCapabilities(conn, baseURLGet, basURLPost, versionToProcess,
                                              cache, null, null);
        } catch (SQLException e) {
              throw e;
          } catch (XSLException e) {
              throw e;
          } catch (IOException e) {
              throw e;
          } catch (Exception e) {
              throw e;
        }
    }

    /**
     * Compute WFS capabilities for GetCapabilities requests
     * for both GET and POST.
     *
     * @param conn
     * @param baseURLGet
     * @param basURLPost
     * @param versionToProcess
     * @param cache
     * @param updatesequence
     * @param sections
     * @return XMLDocument 
     * @throws SQLException
     * @throws XSLException
     * @throws IOException
     * @throws Exception
     */
    public static XMLDocument
    computeWFSCapabilities(Connection conn, String baseURLGet,
                                          String basURLPost,
                                          String versionToProcess,
                                          CacheManager cache,
                                          String updatesequence,
                                          ArrayList<String> sections) throws SQLException,
                                                                     XSLException,
                                                                     IOException,
                                                                     Exception {

        Timestamp tmpMetadataUpdateTS = null;
        PreparedStatement st = null;
        OracleResultSet rs = null;
        XMLDocument capabilities = null;

        XMLDocument infoDoc = null;

        try {
            // The statement is meant to return one row per WFS version; only the first row is
            // read.
            String getcapabilitiesStat =
                " select " + "LASTCAPABILITYINFOUPDTS, " +
                "CAPABILITIESINFOTMPL" + " from " + "MDSYS.WFS_CapabilitiesInfo$" +
                " where " + "WFS_VERSION = ?";
            st = conn.prepareStatement(getcapabilitiesStat);
            st.setString(1, versionToProcess);

            logger.log(Level.FINEST, "DB Command :  {0}", getcapabilitiesStat);
            rs = (OracleResultSet) st.executeQuery();
            // With no row for this version, infoDoc stays null and the version-specific template
            // parser receives null.
            if (rs.next()) {
                if (rs.getTimestamp(1) != null) {
                    tmpMetadataUpdateTS = rs.getTimestamp(1);
                }

                /*
                 * Without both timestamps, use the stored template,
                 * or the cached one if no template is stored
                 */
                if (tmpMetadataUpdateTS == null ||
                    cache.getCapabilitiesUpdateTS(versionToProcess) == null) {
                    if (rs.getObject(2) != null) {
                        infoDoc =
                                (XMLDocument)JDBCAdapter.getXMLType(rs.getObject(2)).getDocument();
                    } else {
                        if (cache.getCapabilitiesInfo(versionToProcess) != null) {
                            // The cached template is deep-cloned so edits made while filling in
                            // the response never reach the cache. The clone is taken while holding
                            // the GetCapabilitiesProcess class lock.
                            synchronized (GetCapabilitiesProcess.class) {
                                infoDoc =
                                        (XMLDocument)cache.getCapabilitiesInfo(versionToProcess).cloneNode(true);
                            }
                        }
                    }
                }
                // The stored template is not newer than the cached one,
                // so use a copy of the cached template
                else if (!tmpMetadataUpdateTS.after(cache.getCapabilitiesUpdateTS(versionToProcess)) &&
                         cache.getCapabilitiesInfo(versionToProcess) != null) {
                    infoDoc = cache.getCapabilitiesInfo(versionToProcess);
                    if (infoDoc != null) {
                        synchronized (GetCapabilitiesProcess.class) {
                            infoDoc =
                                    (XMLDocument)infoDoc.cloneNode(true); // clone the document
                        }
                    }
                }
                // The stored template is newer than the cached one
                // (or nothing is cached), so the template is reloaded
                else {
                    logger.log(Level.FINEST, "TimeStamp of last time "
                        + "capabilities template was updated in "
                        + "MDSYS.WFS_CapabilitiesInfo table: "
                        + "{0} and TimeStamp of last time a "
                        + "capabilities template was loaded to cache: {1}",
                               new Object[] { tmpMetadataUpdateTS,
                                              cache.getCapabilitiesUpdateTS(versionToProcess) });

                    if (rs.getObject(2) != null) {
                        infoDoc = (XMLDocument)JDBCAdapter.getXMLType(rs.getObject(2)).getDocument();
                    } else if (cache.getCapabilitiesInfo(versionToProcess) != null) {
                        // If no template is stored in the table, a copy of the cached template is
                        // used instead, if one is cached.
                        synchronized (GetCapabilitiesProcess.class) {
                            infoDoc =
                                    (XMLDocument)cache.getCapabilitiesInfo(versionToProcess).cloneNode(true);
                        }
                    }
                }
            }
        } finally {
            // Clean up all open resources
            Util.close(rs, st);
        }
        // Only 1.0.0 and 1.1.0 are supported. The 1.0.0 path ignores updatesequence and sections.
        if (versionToProcess.equals("1.0.0"))
            capabilities = GetCapabilitiesProcess10.parsing_template(cache, infoDoc, baseURLGet, basURLPost);
        else if (versionToProcess.equals("1.1.0")) {
            capabilities =
                    GetCapabilitiesProcess11.parsing_template(conn, cache, infoDoc, baseURLGet, basURLPost);

            // process updatesequence, otherwise sections
            if (updatesequence != null) {
                if (!updatesequence.equals("")) {
                    capabilities =
                            processUpdateSequence(capabilities, updatesequence,
                                                  getUpdateSequenceFromServer(conn));
                } else if (sections != null) {
                    capabilities = processSections(capabilities, sections);
                }

            } else if (sections != null) {
                capabilities = processSections(capabilities, sections);
            }
        } else
            throw new Exception("Version not understood properly");

        return capabilities;
    }


    /**
     * getUpdateSequenceFromServer
     * Returns the current update sequence: the seconds between
     * 2011-01-01 00:00:00 and the last capabilities info update,
     * or -100 if there is no capabilities info.
     *
     * @param conn
     * @return long
     * @throws SQLException
     * @throws XSLException
     * @throws IOException
     * @throws Exception
     */
    public static long getUpdateSequenceFromServer(Connection conn) throws SQLException, XSLException, IOException,
                             Exception {
        Timestamp tmpMetadataUpdateTS = null;
        // With no capabilities row, -100 stays the sequence. Any non-empty client value passes the
        // digits-only check, so it is at least 0 and is always rejected as newer than the server.
        long updateSequence = -100;
        PreparedStatement st = null;
        OracleResultSet rs = null;

        XMLDocument capabilities = null;
        String versionToProcess = null;
        XMLDocument infoDoc = null;
        try {

            String getcapabilitiesStat =
                " SELECT * from " + "MDSYS.WFS_CAPABILITIESINFO$ ";

            st = conn.prepareStatement(getcapabilitiesStat);
            logger.log(Level.FINEST,
                       "DB Command for getting "+"current updatesequence: {0}",
                       getcapabilitiesStat);

            rs = (OracleResultSet)st.executeQuery();
            while (rs.next()) {
                // Columns are read by position from SELECT *, so the table must list the
                // timestamp, the template and the version in that order. The latest update of
                // any version's template is the server's sequence.
                if (rs.getTimestamp(1) == null || (tmpMetadataUpdateTS != null && !rs.getTimestamp(1).after(tmpMetadataUpdateTS)))
                    continue;
                tmpMetadataUpdateTS = rs.getTimestamp(1);
                // A row may hold no stored template; its timestamp still counts.
                if (rs.getObject(2) != null)
                    infoDoc = (XMLDocument)JDBCAdapter.getXMLType(rs.getObject(2)).getDocument();
                versionToProcess = rs.getString(3);

                // Both instants are cut to whole seconds before subtracting, so the result counts
                // seconds. A last update one day after the reference instant gives 86400. The
                // reference literal is parsed in the JVM default time zone.
                updateSequence =
                        tmpMetadataUpdateTS.getTime() / 1000 - Timestamp.valueOf("2011-01-01 00:00:00").getTime() /
                        1000;

                logger.log(Level.FINEST,
                           "Current updatesequence value = {0}", updateSequence);
            }
        } finally {
            // Clean up all open resources
            Util.close(rs, st);
        }
        return updateSequence;
    }


    /**
     * processUpdateSequence
     *
     * If updatesequence is equal to the current sequence number, all
     * sections are removed, so only the Capabilities element with its
     * attributes remains.
     *
     * Otherwise the complete Capabilities document is returned.
     *
     * @param capabilities
     * @param updatesequence
     * @param updateSequenceFromServer
     * @return
     * @throws SQLException
     * @throws XSLException
     * @throws IOException
     */
    private static XMLDocument
    processUpdateSequence(XMLDocument capabilities, String updatesequence,
                          long updateSequenceFromServer) throws SQLException,
                                                                XSLException,
                                                                IOException {
        // Only an exact match strips the sections. A smaller client value returns the full
        // document, and a larger one is rejected earlier by generateGetCapabilitiesRoot.
        if (Long.valueOf(updatesequence).longValue() ==
            updateSequenceFromServer) {
            logger.finest("--- Processing updatesequence "
                + "parameter (equal case) ... --- ");
            XMLElement root =
                (XMLElement)capabilities.getDocumentElement();

            // create and intialize context for namespace resolution
            XMLElement ns_res =
                (XMLElement)(new XMLDocument()).createElement("wfsNSResolve");
            ns_res.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:wfs",
                                  CacheConstants.WFS_URL);
            ns_res.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:ows",
                                  "http://www.opengis.net/ows");
            ns_res.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:ogc",
                                  "http://www.opengis.net/ogc");

            removeSection(root.selectNodes("//ows:ServiceIdentification",
                                           ns_res));
            removeSection(root.selectNodes("//ows:ServiceProvider", ns_res));
            removeSection(root.selectNodes("//ows:OperationsMetadata", ns_res));
            removeSection(root.selectNodes("//wfs:FeatureTypeList", ns_res));
            removeSection(root.selectNodes("//wfs:ServesGMLObjectTypeList",
                                           ns_res));
            removeSection(root.selectNodes("//wfs:SupportsGMLObjectTypeList",
                                           ns_res));
            removeSection(root.selectNodes("//ogc:Filter_Capabilities", ns_res));

            return capabilities;
        } else {
            return capabilities;
        }
    }


    /**
     * Process Section request parameter for "Enhanced Version Negotiation"
     *
     * @param capabilities
     * @param enabledSections
     * @return
     * @throws SQLException
     * @throws XSLException
     * @throws IOException
     */
    private static XMLDocument
    processSections(XMLDocument capabilities,
                    ArrayList<String> enabledSections) throws SQLException,
                                                              XSLException,
                                                              IOException {
        logger.finest("+++ Processing sections "+"parameter ... +++ ");

        XMLElement root =
            (XMLElement)capabilities.getDocumentElement();

        // create and intialize context for namespace resolution
        XMLElement ns_res =
            (XMLElement)(new XMLDocument()).createElement("wfsNSResolve");
        ns_res.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:wfs",
                              CacheConstants.WFS_URL);
        ns_res.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:ows",
                              "http://www.opengis.net/ows");
        ns_res.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:ogc",
                              "http://www.opengis.net/ogc");

        // An absent or empty sections value removes the four main sections and keeps the GML
        // object type lists and Filter_Capabilities.
        if ((enabledSections.size() == 0) ||
            ((enabledSections.size() == 1) &&
             (enabledSections.get(0).equalsIgnoreCase("")))) {
            removeSection(root.selectNodes("//ows:ServiceIdentification",
                                           ns_res));
            removeSection(root.selectNodes("//ows:ServiceProvider", ns_res));
            removeSection(root.selectNodes("//ows:OperationsMetadata", ns_res));
            removeSection(root.selectNodes("//wfs:FeatureTypeList", ns_res));
            return capabilities;
        }
        /*  if at least one section value is given */
        else {
            /*  delete invalid values from sections */
            for (int i = enabledSections.size() - 1; i >= 0; i--) {
                // "All" anywhere returns the complete document at once, even if some entries were
                // already renamed or removed.
                if (enabledSections.get(i).equalsIgnoreCase("All")) {
                    return capabilities;
                }
                // "Contents" is renamed to FeatureTypeList so the removal step below keeps the
                // wfs:FeatureTypeList section.
                if (enabledSections.get(i).equalsIgnoreCase("Contents"))
                    enabledSections.set(i, "FeatureTypeList");

                if (!enabledSections.get(i).equalsIgnoreCase("ServiceProvider") &&
                    !enabledSections.get(i).equalsIgnoreCase("ServiceIdentification") &&
                    !enabledSections.get(i).equalsIgnoreCase("OperationsMetadata") &&
                    !enabledSections.get(i).equalsIgnoreCase("FeatureTypeList") &&
                    !enabledSections.get(i).equalsIgnoreCase("Contents") &&
                    !enabledSections.get(i).equalsIgnoreCase("ServesGMLObjectTypeList") &&
                    !enabledSections.get(i).equalsIgnoreCase("SupportsGMLObjectTypeList") &&
                    !enabledSections.get(i).equalsIgnoreCase("Filter_Capabilities"))
                    enabledSections.remove(i);

            }

            // If every value was invalid, the list is now empty and the full document is returned
            // unchanged.
            if ((enabledSections != null) && (enabledSections.size() != 0)) {
                // Only these four sections can be removed. ServesGMLObjectTypeList,
                // SupportsGMLObjectTypeList and Filter_Capabilities are always kept.
                removeSectionByName(root, enabledSections, "ows",
                                    "ServiceProvider", ns_res);
                removeSectionByName(root, enabledSections, "ows",
                                    "ServiceIdentification",
                                    ns_res);
                removeSectionByName(root, enabledSections, "ows",
                                    "OperationsMetadata", ns_res);
                removeSectionByName(root, enabledSections, "wfs",
                                    "FeatureTypeList", ns_res);

                return capabilities;
            }

            return capabilities;
        }
    }

    /**
     * removeSection
     * @param sections NodeList
     */
    private static void removeSection(NodeList sections) {

        Node section = null;
        for (int j = 0; j < sections.getLength(); j++) {
            section = sections.item(j);
            ((XMLElement)section).getParentNode().removeChild((XMLElement)section);
        }
    }


    /**
     * removeSectionByName
     * @param root XMLElement
     * @param enabledSections ArrayList<String>
     * @param nsName String
     * @param sectionName String
     * @param ns_res XMLElement
     * @throws SQLException
     * @throws XSLException
     * @throws IOException
     */
    private static void removeSectionByName(XMLElement root,
                                            ArrayList<String> enabledSections,
                                            String nsName,
                                            String sectionName,
                                            XMLElement ns_res) throws SQLException,
                                                                      XSLException,
                                                                      IOException {
        NodeList sections = null;
        // The list is upper-cased into a copy so the membership test below ignores case.
        ArrayList tmp = new ArrayList();
        for (int s = 0; s < enabledSections.size(); s++)
            tmp.add(enabledSections.get(s).toUpperCase());
        // Any name other than these three is removed when the client did not list it.
        if (!tmp.contains(sectionName.toUpperCase()) &&
            !sectionName.equalsIgnoreCase("ServesGMLObjectTypeList") &&
            !sectionName.equalsIgnoreCase("SupportsGMLObjectTypeList") &&
            !sectionName.equalsIgnoreCase("Filter_Capabilities"))
            removeSection(root.selectNodes("//" + nsName + ":" + sectionName,
                                           ns_res));
    }
}
