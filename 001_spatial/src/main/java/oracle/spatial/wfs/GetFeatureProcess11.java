/*
 * Builds parts of WFS 1.1 GetFeature output. generateCollectionEnvelope adds a gml:boundedBy
 * envelope to a feature collection. It picks the srsName from the response's SRID, the type's
 * custom prefixes, the request's URN flag or an SRS namespace alias, and it writes the bounding
 * box corners in the axis order that the GML3g check returns. getVaryingAliases reads a column's
 * tag alias from the feature type tables in two steps: first the feature type id by name, then the
 * alias by id and column name.
 */
package oracle.spatial.wfs;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.spatial.geometry.DataException;
import oracle.spatial.util.GML3g;
import oracle.spatial.ws.Util;
import oracle.spatial.ws.WSProperties;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Text;

public class GetFeatureProcess11 
{
    private static final Logger logger = Logger.getLogger(GetFeatureProcess11.class.getName());
  
  public GetFeatureProcess11() 
         throws WFSException {
       
  }

  static void generateCollectionEnvelope(XMLElement Collection, GetFeatureResponse gfResponse, WFSRequest req ,Connection conn) 
            throws WFSException{
    String customSRSNamePrefixes = null;
    // The SRS settings come from the first type name of the first query only; other queries or
    // types in the request do not affect the envelope.
    String typeItem = (String)((Query)((GetFeatureRequest)req.getRequest()).
      getQueries().get(0)).getTypeNames().get(0);
    // Custom srsName prefixes are looked up only for types with an SRS entry in the cache;
    // otherwise the prefix stays null and the EPSG or URN forms below are used.
    if (req.getCacheManager().getFeatureTypeSRS().get(typeItem) != null) {
      customSRSNamePrefixes = req.getCacheManager().getFeatureTypeSRSCustomSRSNamePrefixes(typeItem);
    }

    logger.log(Level.FINEST, 
               "GetFeatureProcess11.generateCollectionEnvelope typeItem: {0}",
               typeItem);
    logger.log(Level.FINEST, 
               "GetFeatureProcess11.generateCollectionEnvelope customSRSNamePrefixes: {0}",
               customSRSNamePrefixes);
    // 1. Generate BBOX
    double bbox [] = gfResponse.getBBox();

    
    String srsInfo = gfResponse.getSRID();

    logger.log(Level.FINEST, 
                            "srsInfo in generateCollectionEnvelope method:{0}",srsInfo);
    String srsns = gfResponse.getSRSNS();
    String srsInfoOriginal = null;
    try{
       // Keeps the part before the first colon as the authority: "EPSG:4326" gives "EPSG", while a
       // bare "8307" or null gives null.
       if(srsInfo != null && srsInfo.indexOf(":") > -1){
          srsInfoOriginal = srsInfo.substring(0, srsInfo.indexOf(":"));
       }
       else{
          srsInfoOriginal = null;
       }
       
    }catch(Exception e){
       logger.log(Level.FINEST, "srsInfo is {0}",srsInfo);
       logger.log(Level.FINEST, "Exception: " + e.getMessage()
                  ,e);
    }
    XMLDocument xmlDoc = gfResponse.getXMLDocument();
    // 2. Generate GML BoundedBy
    XMLElement gmlBoundedBy = (XMLElement)xmlDoc.
      createElementNS(CacheConstants.GML_URL, "gml:boundedBy");
    
    // The envelope is built only when the response reports an updated bbox; otherwise nothing is
    // appended and the collection gets no boundedBy.
    if(gfResponse.hasUpdatedBBox()){

      XMLElement gmlEnvelope = (XMLElement)xmlDoc.
        createElementNS(CacheConstants.GML_URL, "gml:Envelope");

      // 3. Set SRS name
      if(srsInfoOriginal != null && (srsInfoOriginal.equalsIgnoreCase("SDO") || srsInfoOriginal.equalsIgnoreCase("EPSG") ) ){
         gmlEnvelope.setAttribute("srsName", srsInfo);
      }
      else{
         try{
            if(srsns == null){

                if (customSRSNamePrefixes == null) {
                    // srsInfo must be a plain integer here. Each outcome of this isLegacy test
                    // gives the same string for a given srsInfo: with the request's URN flag
                    // "TRUE" (any case), 8307 gives "urn:ogc:def:crs:EPSG::8307", otherwise
                    // "EPSG:8307"; the lookup still runs and can fail with an SQLException.
                    if (WFSProcessor.isLegacy(new Integer(srsInfo), conn)) {
                      if (srsInfo.equals("0")) {
                        if (req.getIs_srsname_in_urn_form().equalsIgnoreCase("TRUE")) {
                          gmlEnvelope.setAttribute("srsName", "urn:ogc:def:crs:EPSG::0");
                        } else {
                          gmlEnvelope.setAttribute("srsName","EPSG:" + srsInfo);
                        }
                      } else {
                        if (req.getIs_srsname_in_urn_form().equalsIgnoreCase("TRUE")) {
                          gmlEnvelope.setAttribute("srsName", "urn:ogc:def:crs:EPSG::" + srsInfo);
                        } else {
                          gmlEnvelope.setAttribute("srsName","EPSG:" + srsInfo);
                        }
                      }
                    } else {
                      if (req.getIs_srsname_in_urn_form().equalsIgnoreCase("TRUE")) {
                        gmlEnvelope.setAttribute("srsName", "urn:ogc:def:crs:EPSG::" + srsInfo);
                      } else {
                        gmlEnvelope.setAttribute("srsName","EPSG:" + srsInfo);
                      }
                    }
                } else {
                    // The configured prefix is prepended directly with no separator added, so
                    // prefix P and 8307 give P followed by "8307".
                    gmlEnvelope.setAttribute("srsName",customSRSNamePrefixes + srsInfo);
                }

            }
        
            else{
                // With an SRS namespace, the name gets the fixed srsNSAlias prefix and the
                // envelope declares that prefix bound to srsns, so the alias resolves within the
                // output.
                String srName = WFSProcessor.getSRName(srsns,srsInfo, req, conn); 
                gmlEnvelope.setAttribute
                    ("srsName", "urn:ogc:def:crs:srsNSAlias:"+srName);
                gmlEnvelope.setAttributeNS
                    ("http://www.w3.org/2000/xmlns/", 
                     CacheConstants.XMLNS+"srsNSAlias", 
                     srsns);
            }            
        }catch(WFSException wfse){
            throw wfse;
        }
         catch(SQLException e){
          // Database errors from isLegacy or getSRName are reported as WFS-1034; a WFSException is
          // rethrown as it is, so its own code is kept.
          WFSProcessor.throwWFSException(req, "WFS-1034", e);
       }
         
      
      }

      // boundedBy joins the collection before the corners are filled; lower comes before upper
      // inside the envelope because of the append order.
      Collection.appendChild(gmlBoundedBy);
      gmlBoundedBy.appendChild(gmlEnvelope);

      // 4. Add Corners
      XMLElement lowerCorner = (XMLElement)xmlDoc.createElementNS
        (CacheConstants.GML_URL, "gml:lowerCorner");
      XMLElement upperCorner = (XMLElement)xmlDoc.createElementNS
        (CacheConstants.GML_URL, "gml:upperCorner");
      gmlEnvelope.appendChild(lowerCorner);
      gmlEnvelope.appendChild(upperCorner);

      // 5. Add content to corners
      Text data = null;

      String considerCoordAxisSeqOrderingStr = 
        WSProperties.getProperty(WFSConstants.GML_CONSIDER_COORDINATE_AXIS_SEQUENCE_ORDERING);
      logger.log(Level.FINEST, 
                            "GetFeatureProcess11.generateCollectionEnvelope considerCoordAxisSeqOrdering: {0}",
                            considerCoordAxisSeqOrderingStr);
      // The property must hold an integer string; it goes to reverseAxisOrder together with the
      // SRID.
      int cnsdrCoordAxisSeqOrdering = Integer.parseInt(considerCoordAxisSeqOrderingStr);
      logger.log(Level.FINEST, 
                            "GetFeatureProcess11.generateCollectionEnvelope cnsdrCoordAxisSeqOrdering: {0}",
                            cnsdrCoordAxisSeqOrdering);
      // 1 means the axis order of the corners is swapped
      int switchXY = 0;
      try{
         // Any failure is reported as WFS-1062; a prefixed srsInfo ("EPSG:4326") gives its number.
         switchXY = GML3g.reverseAxisOrder(cnsdrCoordAxisSeqOrdering,
                       Integer.parseInt(srsInfo.substring(srsInfo.lastIndexOf(':') + 1)), conn);
      }catch(DataException ex){
         WFSProcessor.throwWFSException(req, "WFS-1062", ex);
      }catch(java.sql.SQLException ex){
         WFSProcessor.throwWFSException(req, "WFS-1062", ex);
      }catch(Exception ex){
         WFSProcessor.throwWFSException(req, "WFS-1062", ex);
      }

      logger.log(Level.FINEST, 
                            "GetFeatureProcess11.generateCollectionEnvelope switchXY: {0}",
                            switchXY);

      // bbox holds all lower ordinates, then all upper ones, e.g. [minX, minY, maxX, maxY] in 2D;
      // with {-120, 35, -110, 45} and no swap the corners read "-120.0 35.0" and "-110.0 45.0".
      if(switchXY != 1){
         if(gfResponse.getDimensions() == 1)
            data = xmlDoc.createTextNode(bbox[0] +"");
         else if(gfResponse.getDimensions() == 2)
            data = xmlDoc.createTextNode(bbox[0] +" "+bbox[1]);
         else if(gfResponse.getDimensions() == 3)
            data = xmlDoc.createTextNode (bbox[0] +" "+bbox[1]+" "+bbox[2]);
      
         lowerCorner.appendChild(data);
         if(gfResponse.getDimensions() == 1)
            data = xmlDoc.createTextNode(bbox[1] + "");
         else if(gfResponse.getDimensions() == 2)
            data = xmlDoc.createTextNode(bbox[2] +" "+ bbox[3]);
         else if(gfResponse.getDimensions() == 3)
            data = xmlDoc.createTextNode(bbox[3] +" "+ bbox[4]+" "+bbox[5]);
         upperCorner.appendChild(data);
      }
      else{
         // Swapping exchanges only the first two ordinates of each corner and leaves a third in
         // place: the 2D example gives "35.0 -120.0" and "45.0 -110.0", and in 3D the upper corner
         // is bbox[4], bbox[3], bbox[5]. A 1D box is written the same either way.
         if(gfResponse.getDimensions() == 1)
            data = xmlDoc.createTextNode(bbox[0] +"");
         else if(gfResponse.getDimensions() == 2)
            data = xmlDoc.createTextNode(bbox[1] +" "+bbox[0]);
         else if(gfResponse.getDimensions() == 3)
            data = xmlDoc.createTextNode (bbox[1] +" "+bbox[0]+" "+bbox[2]);
      
         lowerCorner.appendChild(data);
         if(gfResponse.getDimensions() == 1)
            data = xmlDoc.createTextNode(bbox[1] + "");
         else if(gfResponse.getDimensions() == 2)
            data = xmlDoc.createTextNode(bbox[3] +" "+ bbox[2]);
         else if(gfResponse.getDimensions() == 3)
            data = xmlDoc.createTextNode(bbox[4] +" "+ bbox[3]+" "+bbox[5]);
         upperCorner.appendChild(data);
      
      }
    }   

  }

    /**
     * Gets the tag alias of the given column of the given feature type.
     * @param dbConn database connection
     * @param featureTypeName feature type name
     * @param columnName column name
     * @return the alias, or null if none is stored
     * @throws Exception if the feature type does not exist
     */
    protected static String getVaryingAliases(Connection dbConn,
                                              String featureTypeName,
                                              String columnName)throws Exception
    {
        OracleResultSet transRS      = null;
        String aliasDB               = null;
        int featureTypeId            = -1;
        OraclePreparedStatement q1    = null;
        OraclePreparedStatement q2    = null;
        String q2_s                  = null;
        // Both lookups use bind variables, so the feature type name and the column name are
        // matched exactly as passed.
        String q1_s                  = "select featureTypeId from mdsys.WFS_FeatureType$ where featuretypename = ?";

        try
        {
          q1 = (OraclePreparedStatement)dbConn.prepareStatement(q1_s);
          q1.setString(1, featureTypeName);
          logger.log(Level.FINEST, "Query for getting featureTypeId: {0}"
                     ,q1_s);
          logger.log(Level.FINEST, "Parameter 1 : {0}"
                     ,featureTypeName);
          transRS = (OracleResultSet)q1.executeQuery();
          // Only the first row is read; -1 stays when the name has no row, and that triggers the
          // exception below.
          if (transRS.next())  
             featureTypeId = transRS.getInt(1);
        }
        finally
        {
          // Closing in finally releases the result set and the statement even when the query
          // throws; transRS is then reused for the second query.
          Util.close(transRS, q1);
        }

        if (featureTypeId == -1)  {
          throw (new Exception("FEATURE TYPE DOES NOT EXIST"));
        }
        logger.log(Level.FINEST, "featureTypeId: {0}"
                       ,featureTypeId);
        q2_s = "select ftVaryingNSAlias from mdsys.WFS_FeatureTypeTags$ where featuretypeid = ? and columnname = ?";
        try{
           q2 = (OraclePreparedStatement)dbConn.prepareStatement(q2_s);
           q2.setInt(1, featureTypeId);
           q2.setString(2, columnName);
           logger.log(Level.FINEST, "Query for getVaryingAliases: {0}"
                      ,q2_s);
           logger.log(Level.FINEST, "Parameter 1 : {0}"
                      ,featureTypeId);
           logger.log(Level.FINEST, "Parameter 2 : {0}"
                      ,columnName);
           transRS = (OracleResultSet)q2.executeQuery();
           // A missing row and a NULL alias column both leave aliasDB null, so the caller cannot
           // tell the two apart.
           if (transRS.next())
              aliasDB = transRS.getString(1);
        } finally
        {
          Util.close(transRS, q2);
        }
        if (aliasDB == null) {
            logger.log(Level.FINEST, "tagAlias is NULL");
        }
        else {
           logger.log(Level.FINEST, "tagAlias for featureType: {0} and its column: {1} is: {2}"
                      ,new Object[]{featureTypeName, columnName, aliasDB});
        }
        
        return aliasDB;
    }


}
