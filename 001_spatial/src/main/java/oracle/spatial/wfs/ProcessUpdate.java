/*
 * Applies the Update action of a WFS Transaction request to the tables behind a feature type. The
 * seven-argument processUpdate is the entry point. It sends complex-object updates to
 * processUpdateComplexObject, uncached tables to processUpdateDocBased or the plain processUpdate,
 * and cached document-based types to processUpdateDocBasedCached. It handles cached relational
 * types itself, by first selecting the key values of the filtered rows. Every path builds SQL text
 * alongside a list of CacheItem bind values whose order must match the placeholders, then binds
 * and runs the statement on the caller's connection. Document-based paths then call
 * processUpdateForRow once per affected row to invoke mdsys.sdo_wfs_process.preProcessUpdate, and
 * all paths report into the shared TransactionResponse and, for cached tables, the shared list of
 * DBOperationMetaData.
 */
package oracle.spatial.wfs;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.spatial.geometry.DataException;
import oracle.spatial.util.JDBCAdapter;
import oracle.spatial.util.Util;
import oracle.spatial.ws.WSProperties;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheException;
import oracle.spatial.ws.cache.CacheItem;
import oracle.spatial.ws.cache.CacheManager;
import oracle.spatial.ws.cache.DateException;
import oracle.xdb.XMLType;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ProcessUpdate
{
  /**
   * Copies of the constructor arguments; the static methods below take the same values as
   * parameters and never read these fields.
   */
  protected Connection conn;
  protected String lockId;
  protected UpdateRequest updateRequest;
  protected WFSRequest wfsRequest;
  protected TransactionResponse transactionResponse;
  protected int operationsIndex;
  /**
   * Receives one DBOperationMetaData per update against a cached table; the static methods given
   * this list append to it and never remove entries.
   */
  protected ArrayList dbOperationMetaDataList;

  /**
   * Statements, bind values and the intermediate 0/1 maps are traced at FINEST; failures are
   * usually logged at SEVERE before being turned into a WFSException.
   */
  private static final Logger logger = Logger.getLogger(ProcessUpdate.class.getName());

  /**
   * Stores every argument as given; nothing is checked or copied here.
   */
  public ProcessUpdate( Connection c, String lId, 
                        UpdateRequest uReq,
                        WFSRequest wfsReq,
                        TransactionResponse tResp,
                        int operationsIndex,
                        ArrayList dbOpMetaDataList )
               throws WFSException
  {
    this.conn = c;
    lockId = lId;
    this.updateRequest = uReq;
    wfsRequest = wfsReq;
    transactionResponse = tResp;
    this.operationsIndex = operationsIndex;
    dbOperationMetaDataList = dbOpMetaDataList;
  }
  
  static void processUpdateMT( Connection conn,
                             String lockId,  
                             UpdateRequest updateRequest,
                             WFSRequest wfsRequest,
                             TransactionResponse transactionResponse,
                             int operationsIndex,
                             ArrayList dbOperationMetaDataList)
               throws WFSException
  {
    
  }
  
  /**
   * Routes one Update action. For a cached relational table it also performs the update, in three
   * steps: select the key columns of the rows the filter matches, build an OR of key equalities
   * from them, then run one UPDATE restricted to those keys. The key criteria and its bind values
   * go into dbOperationMetaDataList so the touched rows can be identified after the statement ran.
   * Any SQL, data, cache or I/O failure marks the response as failed and is raised again through
   * throwWFSException.
   */
  static void processUpdate( Connection conn,
                             String lockId,  
                             UpdateRequest updateRequest,
                             WFSRequest wfsRequest,
                             TransactionResponse transactionResponse,
                             int operationsIndex,
                             ArrayList dbOperationMetaDataList)
               throws WFSException
  {
    // The transaction request supplies the handle that is copied into the response on both success
    // and failure.
    TransactionRequest transactionRequest = (TransactionRequest)wfsRequest.getRequest();
    // Three separate bind lists keep the placeholder order straight. filterBindParams feeds only
    // the key query, updateBindParams the SET clause, and keyColumnBindParams the key equalities
    // that follow the SET clause; the last one is also stored in the metadata.
    ArrayList filterBindParams = new ArrayList();
    ArrayList keyColumnBindParams = new ArrayList();
    ArrayList updateBindParams = new ArrayList();
    // updateCommand collects "column = value," fragments, one per property; selectCriteria
    // collects the OR-joined key matches. Both stay empty strings until filled.
    String updateCommand = "";
    String selectCriteria = "";
    OraclePreparedStatement stmt = null;
    // Namespace declarations of the request root. The where-clause, XML-column and update-string
    // generators receive them so prefixes in the filter and in property names can be resolved.
    ArrayList rootAttrs = ((TransactionRequest)wfsRequest.getRequest()).getRootAttrs();
    
    try
    {
      String typeNameNSURL = updateRequest.getTypeNameNSURL();
      String typeName = updateRequest.getTypeName();
      boolean isGml3 = false;
      // The string "namespace URL + NS_SEP + type name" is the lookup key for every cache call in
      // this method. isGml3 is later passed to populateCacheItem when values are converted.
      if (wfsRequest.getCacheManager().isGML3(typeNameNSURL + CacheConstants.NS_SEP + typeName)) isGml3 = true;

      // The complex-object test applies only to feature types that are not document based. When it
      // matches, processUpdateComplexObject does the whole update and this method returns without
      // touching the table itself.
      if (!wfsRequest.getCacheManager().isDocBasedFeatureType(typeNameNSURL + CacheConstants.NS_SEP + typeName) &&
          hasComplexObjectUpdatePattern( updateRequest, wfsRequest))
      {
        processUpdateComplexObject( conn, lockId,
                                    updateRequest, wfsRequest, transactionResponse,
                                    operationsIndex, dbOperationMetaDataList);
        return;
      }

      logger.log( Level.FINEST, " Begin processUpdate ");
      logger.log( Level.FINEST, " ftNSUrl: {0} ftName: {1}", new Object[]{ typeNameNSURL, typeName });
      
      String tableName = wfsRequest.getCacheManager().getFeatureTableName( 
            typeNameNSURL + CacheConstants.NS_SEP + typeName);
      // Util.checkSQLName limits the qualified name to the cache's maximum length and signals a
      // bad name with SQLException, which the first catch below reports as WFS-1013.
      tableName = Util.checkSQLName(tableName, CacheConstants.fullyQualifiedSchemaNameTableNameObjNameMaxLen);
      boolean isTableCached = wfsRequest.getCacheManager().isTableCached(tableName);
      logger.log( Level.FINEST, " tableName : {0}", tableName );
      // Uncached tables are updated directly through their filter, so no key query runs and
      // nothing is added to dbOperationMetaDataList on these branches.
      if (!isTableCached)
      {
        if (wfsRequest.getCacheManager().isDocBasedFeatureType(typeNameNSURL + CacheConstants.NS_SEP + typeName))
        {
          processUpdateDocBased( conn, lockId, 
                                 updateRequest, wfsRequest, 
                                 transactionResponse,
                                 operationsIndex, typeNameNSURL, typeName,
                                 tableName);
          return;
        }
        // Relational table without caching: the overload with table name parameters issues one
        // UPDATE whose WHERE clause is the filter itself.
        processUpdate( conn, lockId, 
                       updateRequest, wfsRequest, 
                       transactionResponse,
                       operationsIndex, typeNameNSURL, typeName,
                       tableName);
        return;
      }
        
      // Cached document-based types need the per-row XML post-processing and ROWID bookkeeping
      // done by processUpdateDocBasedCached.
      if (wfsRequest.getCacheManager().isDocBasedFeatureType(typeNameNSURL + CacheConstants.NS_SEP + typeName))
      {
        processUpdateDocBasedCached( conn, lockId, 
                                     updateRequest, wfsRequest, 
                                     transactionResponse,
                                     operationsIndex, typeNameNSURL, typeName,
                                     tableName,
                                     dbOperationMetaDataList);
        return;
      }
      
      // Key column names for the type. Their order fixes the column order in the key query, the
      // type array and the placeholder order of each key match below.
      ArrayList ftKeyColName = WFSProcessor.getFtKeyColName( 
                                    typeNameNSURL + CacheConstants.NS_SEP + typeName,
                                    wfsRequest);
      // The filter becomes a WHERE clause over alias "t". Its placeholders are filled, in order,
      // into filterBindParams, which is bound only to the key query and never to the UPDATE.
      String whereClause = wfsRequest.getCacheManager().generateWhereClause(conn, updateRequest.getFilter(),
                                                             typeNameNSURL + CacheConstants.NS_SEP + typeName, "t",rootAttrs, 
                                                             filterBindParams, wfsRequest.getScopedNSList());
      // Builds the select list from the key columns. For example, keys ID and VER give " t.ID,
      // t.VER"; only the last column goes without a trailing comma.
      String columnStr = "";
      for (int i = 0; i < ftKeyColName.size(); i++)
      {
        if ( i < (ftKeyColName.size()-1))
          columnStr += " " + "t." + (String)ftKeyColName.get(i) +",";
        else 
          columnStr += " " + "t." + (String)ftKeyColName.get(i);
      }      
      String keyQueryStr = "SELECT  " + columnStr + " FROM "  + tableName + " t where " + whereClause;
      OracleResultSet resultSet = null;
      try
      {
        stmt = (OraclePreparedStatement)conn.prepareStatement(keyQueryStr);
  
        wfsRequest.getCacheManager().bindInputParams(conn, stmt,filterBindParams);
        
        logger.log(Level.FINEST, "DB Command :{0}", new Object[]{ keyQueryStr });
        WSProperties.logBindParams(logger, filterBindParams);
        
        resultSet = (OracleResultSet) stmt.executeQuery();
        
        // Result columns come back in the same order as ftKeyColName, so column i+1 gives the
        // database type of key i. That type is converted to the type code getCacheItem needs to
        // read the value.
        ResultSetMetaData rsmd = resultSet.getMetaData();
        int[] ftKeyColType = new int[ftKeyColName.size()];
        
        for (int i = 0; i < ftKeyColName.size(); i++)
        {
          String dbColType = rsmd.getColumnTypeName(i+1);
          ftKeyColType[i] = WFSUtil.convertColumnTypeToJDBCOracleTypes( dbColType);
        }
        
        // XML type information per key column is looked up once, by upper-cased column name,
        // rather than once per fetched row.
        Object[] ftKeyColXMLInfo = new Object[ftKeyColName.size()];
        for (int i = 0; i < ftKeyColName.size(); i++)
        {                  
          ftKeyColXMLInfo[i] = wfsRequest.getCacheManager().findXMLTypeInfo( typeNameNSURL,
                                                      typeName,
                                                      ((String)ftKeyColName.get(i)).toUpperCase());
        }
        boolean firstTime = true;
        
        // Build a criteria that matches the key values of every selected row
        while (resultSet.next())
        {
          // Rows after the first are joined with " OR ", so every row that matched the filter at
          // query time is matched again by its key values.
          if (firstTime == false)
            selectCriteria += " OR ";
          else 
            firstTime = false;
          
          // For keys ID and VER one row yields "( t.ID = ? and t.VER = ? ) ", and two rows give
          // two such groups joined by OR. keyColumnBindParams grows by one item per key per row,
          // row by row, which is exactly the placeholder order of selectCriteria.
          String where_cl = "";
          for (int j = 0; j < ftKeyColName.size(); j++)
          {
            String colName = (String)ftKeyColName.get(j);
            keyColumnBindParams.add(wfsRequest.getCacheManager().getCacheItem(resultSet, j+1, 
                                                                              ftKeyColType[j], 
                                                                              (String[])ftKeyColXMLInfo[j],
                                                                              wfsRequest));
            if ( where_cl.equals(""))
              where_cl += "( t." + colName + " = ?";
            else
              where_cl += " and t." + colName + " = ?";
            
            if (j == (ftKeyColName.size()-1))
              where_cl += " ) ";
          }
          selectCriteria += where_cl;
        }
      }
      finally
      {
        // Closing in finally releases the result set and statement even when binding or reading
        // fails; stmt is reused afterwards for the UPDATE.
        oracle.spatial.ws.Util.close(resultSet, stmt);
      }

      // Each property entry is an Object[] of property name and value node; a null value node
      // means the property is set to SQL null. getPropertyNodes() holds the property elements in
      // the same order, so index i links both lists.
      ArrayList properties = updateRequest.getProperties();
      for (int i = 0; i < properties.size(); i++)
      {
        Object[] item = (Object[])properties.get(i);
        logger.log(Level.FINEST, "item[0] : {0}", new Object[]{ item[0] });
        if (item[1] != null)
          logger.log(Level.FINEST, "item[1] : {0}", new Object[]{ WFSProcessor.getFirstNonWSChildNode((Node)item[1]).getNodeValue()});
        else logger.log(Level.FINEST, "item[1] is nULL");
        String propName = (String)item[0];
        
        // XML-typed columns get their SET fragment from generateUpdateStr. It adds its own bind
        // items to updateBindParams and leaves one more item in bindArray for setUpdateValContent
        // to place after the value.
        if (wfsRequest.getCacheManager().isXmlColType(rootAttrs, 
                                                      typeNameNSURL + CacheConstants.NS_SEP + typeName,
                                                      propName, 
                                                      wfsRequest.getScopedNSList(),
                                                      (Node)updateRequest.getPropertyNodes().get(i)))
        {
          // update a value of one of xml cols
          ArrayList bindArray = new ArrayList();
          Node propertyVal = (Node)item[1];
          Node propertyNode = null;
          if (propertyVal != null) propertyNode = WFSProcessor.getFirstNonWSChildNode(propertyVal);
          updateCommand += wfsRequest.getCacheManager().generateUpdateStr(rootAttrs, typeNameNSURL + CacheConstants.NS_SEP + typeName, propName,
                                                                          updateBindParams, bindArray, wfsRequest.getScopedNSList(),
                                                                          (Node)updateRequest.getPropertyNodes().get(i), propertyNode) + ",";
          // Without a value node only the items added by generateUpdateStr are bound;
          // setUpdateValContent runs only when there is a value to convert.
          if (propertyNode != null)
        	  setUpdateValContent(conn, propertyNode, updateBindParams, bindArray, wfsRequest);
        }
        else //simple type
        {
          // For simple columns, generateColumnType returns an array whose element 0 is the data
          // type and element 1 a value passed on to populateCacheItem. Element 3 equal to "Y"
          // selects the "(select ? from dual)" form, with the raw text bound as VARCHAR.
          String colName = WFSProcessor.generateColumnAlias( wfsRequest, typeNameNSURL + CacheConstants.NS_SEP + typeName,
                                                            propName, 
                                                            (Node)updateRequest.getPropertyNodes().get(i));
          logger.log(Level.FINEST, "in processUpdate colName  : {0}", colName);
          String[] scaleFac = WFSProcessor.generateColumnType( wfsRequest, typeNameNSURL + CacheConstants.NS_SEP + typeName,
                                                               propName, 
                                                               (Node)updateRequest.getPropertyNodes().get(i));
          String dataType = scaleFac[0];
          Node propertyVal = (Node)item[1];
          CacheItem valueItem = new CacheItem();
          if ( propertyVal != null)
          {
            if ( scaleFac[3] != null && scaleFac[3].equals("Y"))
            {
              Node valueNode = WFSProcessor.getFirstNonWSChildNode(propertyVal);
              updateCommand += colName + " =  (select ? from dual),";
              valueItem.setType(Types.VARCHAR);
              valueItem.setContent(valueNode.getNodeValue());
              updateBindParams.add(valueItem);
            }
            else
            {
              // Otherwise populateCacheItem converts the value node into a typed CacheItem. The
              // placeholder and its item are added in the same pass, so both stay at the same
              // position.
              updateCommand += colName + " =  ?,";
              WFSProcessor.populateCacheItem( conn, wfsRequest, dataType,
                                              scaleFac[1], valueItem, propertyVal,
                                              wfsRequest.getNSList(),
                                              wfsRequest.getScopedNSList(), isGml3);
              updateBindParams.add(valueItem);
            }
          }
          else
          {
            // A null value is written as a literal, with no bind item, so updateBindParams stays
            // aligned with the placeholders.
            updateCommand += colName + " = null," ;
          }
        }
      }
      
      // Every branch above ends its fragment with a comma, so exactly one trailing character is
      // dropped. For example, "A = ?,B = null," becomes "A = ?,B = null".
      updateCommand = updateCommand.substring(0, updateCommand.length()-1);      
      
      // Placeholders appear in this order: the SET values first, then the key equalities of
      // selectCriteria.
      String dbUpdateCommand = "UPDATE " + tableName + " t SET " + updateCommand + " where " + selectCriteria ;
      logger.log(Level.FINEST, " dbUpdateCommand : {0}", new Object[]{ dbUpdateCommand });
      
      // no row passes the filter: nothing to update
      if (!selectCriteria.equals(""))
      try
      {
        stmt = (OraclePreparedStatement)conn.prepareStatement(dbUpdateCommand);
        // Key values are appended after the SET values because that is where their placeholders
        // sit in dbUpdateCommand; binding them first would shift every value by one or more
        // positions.
        for (int i=0; i<keyColumnBindParams.size(); i++) updateBindParams.add((CacheItem)keyColumnBindParams.get(i));
        wfsRequest.getCacheManager().bindInputParams(conn, stmt,updateBindParams);
  
        logger.log(Level.FINEST, "DB Command :{0}", new Object[]{ dbUpdateCommand  });
        WSProperties.logBindParams(logger, updateBindParams);
        
        stmt.executeUpdate();
      }
      finally
      {
        oracle.spatial.ws.Util.close(stmt);
      }
      
      // Success is reported even when no row matched and no UPDATE ran.
      transactionResponse.setStatusSuccess( true);
      transactionResponse.setHandle(transactionRequest.getHandle());
      
      // Records the update as operation type 2, together with the key criteria and its bind
      // values. keyColumnBindParams is the same list object that was just bound.
      DBOperationMetaData dbOpMetaData = new DBOperationMetaData();
      dbOpMetaData.setOpType( 2);
      dbOpMetaData.setFeatureTypeNameNS(typeNameNSURL);
      dbOpMetaData.setFeatureTypeName(typeName);
      dbOpMetaData.setSelectCriteria(selectCriteria);
      dbOpMetaData.setBindParams(keyColumnBindParams);
      dbOperationMetaDataList.add(dbOpMetaData);
      
    }
    catch ( SQLException sqle )
    {
      transactionResponse.setStatusSuccess( false);
      transactionResponse.setErrorLocator(updateRequest.getHandle());
      transactionResponse.setMessage(sqle.getMessage());
      transactionResponse.setHandle(transactionRequest.getHandle());
      logger.log( Level.SEVERE, sqle.getMessage(), sqle);
      WFSProcessor.throwWFSException( wfsRequest, "WFS-1013", sqle);
    }
    catch ( DataException dataEx )
    {
      transactionResponse.setStatusSuccess( false);
      transactionResponse.setErrorLocator(updateRequest.getHandle());
      transactionResponse.setMessage(dataEx.getMessage());
      transactionResponse.setHandle(transactionRequest.getHandle());
      logger.log( Level.SEVERE, dataEx.getMessage(), dataEx);
      WFSProcessor.throwWFSException( wfsRequest, "WFS-1014", dataEx);
    }
    catch( CacheException cacheEx)
    {
      transactionResponse.setStatusSuccess( false);
      transactionResponse.setErrorLocator(updateRequest.getHandle());
      transactionResponse.setMessage(cacheEx.getMessage());
      transactionResponse.setHandle(transactionRequest.getHandle());
      WFSProcessor.throwWFSException( wfsRequest, "WFS-1018", cacheEx);
    }
    catch ( IOException ioe )
    {
      transactionResponse.setStatusSuccess( false);
      transactionResponse.setErrorLocator(updateRequest.getHandle());
      transactionResponse.setMessage(ioe.getMessage());
      transactionResponse.setHandle(transactionRequest.getHandle());
      WFSProcessor.throwWFSException( wfsRequest, "WFS-1022", ioe);
    }
    catch ( DateException dateEx )
    {
      // A DateException is passed on directly; unlike the other catches it leaves the response
      // fields as they are.
      WFSProcessor.throwWFSException( wfsRequest, "WFS-1024", dateEx);
    }
  }
  
  /**
   * Converts one property value node into a CacheItem and appends it to updateBindParams, followed
   * by the first element of bindArray. bindArray must therefore hold at least one item, as left by
   * generateUpdateStr. Text nodes become numbers or strings; any other node becomes an XMLType
   * built on this connection.
   */
  static void setUpdateValContent( Connection conn,
                                   Node geomNode,
                                   ArrayList updateBindParams, 
                                   ArrayList bindArray,
                                   WFSRequest wfsRequest)
		  throws IOException, SQLException
  {
    CacheItem cItem = new CacheItem();
    if ( geomNode.getNodeType() == Node.TEXT_NODE)
    {
      // Trimming first turns whitespace-only text into "", which is then bound as an empty VARCHAR
      // rather than tested as a number.
      String valStr = geomNode.getNodeValue().trim();
      if (valStr != null && !valStr.equals(""))
      {
        if (wfsRequest.getCacheManager().isNumeric( valStr))
        {
          // The numeric kinds are tested in the order float, double, long, int, and the first that
          // accepts the text wins. A value that isFloat accepts is therefore bound as FLOAT even
          // if the later checks would also accept it.
          if (wfsRequest.getCacheManager().isFloat( valStr))
          {
            cItem.setContent( (new Float(valStr)));
            cItem.setType(Types.FLOAT);
          }
          else if (wfsRequest.getCacheManager().isDouble( valStr))
          {
            cItem.setContent( (new Double(valStr)));
            cItem.setType(Types.DOUBLE);
          }
          else if (wfsRequest.getCacheManager().isLong( valStr))
          {
            // Values accepted as long are held as BigDecimal, which keeps every digit, and are
            // tagged Types.REAL.
            cItem.setContent( (new BigDecimal(valStr)));
            cItem.setType(Types.REAL);
          }
          else if (wfsRequest.getCacheManager().isInt( valStr))
          {
            cItem.setContent( (new Integer(valStr)));
            cItem.setType(Types.INTEGER);
          }
        }
        else
        {
          cItem.setContent( valStr);
          cItem.setType(Types.VARCHAR);
        }
      }
      else
      {
        cItem.setContent( valStr);
        cItem.setType(Types.VARCHAR);
      }
      
      updateBindParams.add( cItem);
      // The value item goes in before bindArray's item; together they take the two positions that
      // follow whatever generateUpdateStr already added.
      updateBindParams.add( (CacheItem)bindArray.get(0));
    }
    else 
    {
      // A non-text node is imported with its whole subtree into a new document so it can be
      // printed on its own. The printed text then becomes an XMLType on this connection.
      XMLDocument document = new XMLDocument();
      document.appendChild( document.importNode( geomNode, true));
      StringWriter writer = new StringWriter();
      PrintWriter out = new PrintWriter( writer);
      document.print( out);
      String xmlStr = writer.toString();
      XMLType propXML = new XMLType( conn, xmlStr);
			
      cItem.setType( CacheConstants.XML_TYPE);
      cItem.setContent( propXML);
      updateBindParams.add( cItem);
      updateBindParams.add( (CacheItem)bindArray.get(0));
    }
  }
  
  /**
   * Removes prefix.length() characters from the start of every '/'-separated segment; for example,
   * "ns:a/ns:b" with prefix "ns:" gives "a/b". StringTokenizer drops empty tokens, so a leading
   * "/" is lost: "/ns:a" gives "a". A segment shorter than the prefix throws
   * StringIndexOutOfBoundsException.
   */
  static String trimNSSpatialPath( String path, String prefix)
  {
    if ( path.indexOf("/") < 0) return path.substring(prefix.length());
    else
    {
      StringTokenizer st = new StringTokenizer( path, "/");
      String retStr = "";
      boolean firstToken = true;
      while (st.hasMoreTokens())
      {
        String pathSegment = st.nextToken();
        if ( firstToken)
        {
          retStr += pathSegment.substring( prefix.length());
          firstToken = false;
        }
        else
          retStr += "/" + pathSegment.substring( prefix.length());
      }
      return retStr;
    }
  }
  
  /*
   * Return true if any updated property path is analysed as kind "1" or "2"
   */
  static boolean hasComplexObjectUpdatePattern( UpdateRequest uReq,
                                                WFSRequest wfsReq)
                 throws WFSException
  {
    // analysePath classifies each property path into kindPtr[0], using pathInfo as scratch space.
    // "1" and "2" are the kinds processAssignment handles as array and object. The loop stops at
    // the first such kind, and an empty property list returns false.
    String typeNameNSURL = uReq.getTypeNameNSURL();
    String typeName = uReq.getTypeName();
    
    ArrayList properties = uReq.getProperties();
    for (int i = 0; i < properties.size(); i++)
    {
      Object[] item = (Object[])properties.get(i);
      logger.log(Level.FINEST, "item[0] : {0}", new Object[]{ item[0] });
      if (item[1] != null)
        logger.log(Level.FINEST, "item[1] : {0}", new Object[]{ WFSProcessor.getFirstNonWSChildNode((Node)item[1]).getNodeValue()});
      else logger.log(Level.FINEST, "item[1] is NULL");
      String propName = (String)item[0];      
      String[] kindPtr = new String[1];
      String[] pathInfo = new String[4];
      wfsReq.analysePath( typeNameNSURL + CacheConstants.NS_SEP + typeName,
      						        propName,
      						        kindPtr,
      						        pathInfo,
      						        (Node)uReq.getPropertyNodes().get(i));
      if ( kindPtr[0].equals("1") || kindPtr[0].equals("2")) 
      {
        logger.log(Level.FINEST, "Returning true");
        return true;
      }
    }
    logger.log(Level.FINEST, "Returning false");
    return false;
  }
  
  
  /**
   * True only when the type has a spatial array column table and that table has an entry keyed by
   * exactly this xPath.
   */
  static boolean hasSpatialArrPathSepInfo( String xPath,
                                           String typeName,
                                           WFSRequest wfsReq)
  {
    Hashtable spatialArrColInfo = wfsReq.getCacheManager().getFeatureTypeSpatialArrColInfo(typeName);
    if (spatialArrColInfo == null) return false;
    
    if (spatialArrColInfo.get(xPath) != null) return true;
    else return false;
  }
  
  /**
   * Counts how many entries, across all inner lists of the type's spatial column list, equal
   * xPath; the first match sets the count to 1 and each later one adds 1. For [[a, b], [a]] and
   * xPath a the result is 2; a missing list gives 0.
   */
  static int getSpatialArrPathCnt( String xPath,
                                   String typeName,
                                   WFSRequest wfsReq)
  {
    ArrayList spatialArray = wfsReq.getCacheManager().getFeatureTypeSpatialColList(typeName);
    if (spatialArray == null) return 0;
    boolean getCountTime = true;
    int count = 0;    
    for (int i = 0; i < spatialArray.size(); i++)
    {
      ArrayList itemArray = (ArrayList)spatialArray.get(i);
      for (int j = 0; j < itemArray.size(); j++)
      {
        String item = (String)itemArray.get(j);
        if (item.equals(xPath) && getCountTime)
        {
          count = 1;
          getCountTime = false;
        }
        else if (item.equals(xPath))
        {
          count++;
        }
      }
    }
    return count;
  }
  
  /**
   * Is spatial col
   */
  static boolean isSpatialCol( String currentPath,
                               String typeName,
                               ArrayList spatialArray,
                               String rootElementName,
                               ArrayList nsList,
                               WFSRequest wfsRequest,
                               Node currentNode
                               )
  {
    // A path whose first ']' is its last character loses its trailing [n] index before the
    // comparison, so "ns:geom[2]" is tested as "ns:geom", while "a[1]/b[2]" is kept whole. The
    // namespace-expanded path must then equal some entry of the nested spatial list.
    CacheManager cManager = wfsRequest.getCacheManager();
    
    String columnName = currentPath;
    
    if ( currentPath.indexOf("]") == (currentPath.length()-1))
      columnName = currentPath.substring( 0, currentPath.lastIndexOf("["));
    logger.log(Level.FINEST, "Innnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnn isSpatialCol  : {0}", columnName);
    
    String res = WFSProcessor.expandNSPath( columnName, rootElementName, nsList, cManager, wfsRequest.getScopedNSList(), currentNode);
      
    logger.log(Level.FINEST, "Innnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnn res : {0}", res);
      
    for (int i = 0; i < spatialArray.size(); i++)
    {
      ArrayList itemArray = (ArrayList)spatialArray.get(i);
      for (int j = 0; j < itemArray.size(); j++)
      {
        String item = (String)itemArray.get(j);
          
        if (res != null && res.equals(item)) 
          return true;
      }
    }
    return false;
  }
  
  /**
   * Get Spatial col index
   */
  static int getSpatialColIndex( ArrayList spatialArray,
                                 String currentPath,
                                 String typeName,
                                 String rootElementName,
                                 ArrayList nsList,
                                 WFSRequest wfsRequest,
                                 Node currentNode,
                                 String rootAttrs)
  {
    
    // Returns the outer position of the matching entry shifted by the trailing [n] index, which
    // counts from 1. For "ns:geom[3]" matching an entry in outer list 2, the result is 2 + 3 - 1 =
    // 4. With no index the result is the outer position itself, and -1 means no match; a
    // non-numeric index throws NumberFormatException.
    CacheManager cManager = wfsRequest.getCacheManager();
    
    int currentIndex = 1;
    
    String columnName = currentPath;
    
    if ( currentPath.indexOf("]") == (currentPath.length()-1))
    {
      String indexStr = currentPath.substring( currentPath.lastIndexOf("[")+1, currentPath.lastIndexOf("]"));
      currentIndex = new Integer(indexStr).intValue();
      columnName = currentPath.substring( 0, currentPath.lastIndexOf("["));
    }
    
    String res = WFSProcessor.expandNSPath( columnName, rootElementName, nsList, cManager, wfsRequest.getScopedNSList(), currentNode);
      
    for (int i = 0; i < spatialArray.size(); i++)
    {
      ArrayList itemArray = (ArrayList)spatialArray.get(i);
      for (int j = 0; j < itemArray.size(); j++)
      {
        String item = (String)itemArray.get(j);
        if (res != null && res.equals(item)) 
          return i + currentIndex - 1;
      }
    }
    return -1;
  }
  
  /**
   * Is spatial col subset
   */
  static boolean isSpatialColSubset( String currentPath,
                                     ArrayList spatialArray,
                                     ArrayList propertiesArray
                                     )
  {
    
    // Substring test: true when any spatial entry occurs anywhere in currentPath, so "/a/geom/x"
    // matches entry "/a/geom". A null spatial list gives false.
    logger.log(Level.FINEST, "in isSpatialColSubset : {0}", currentPath);

    if ( spatialArray != null)
    {
      for (int i = 0; i < spatialArray.size(); i++)
      {
	      ArrayList itemArray = (ArrayList)spatialArray.get(i);
	      for (int j = 0; j < itemArray.size(); j++)
	      {
	        String item = (String)itemArray.get(j);
	        logger.log(Level.FINEST, "in isSpatialColSubset item: {0}", item);
	        if ( currentPath.indexOf(item) > -1) return true;
	      }
      }
    }    
    return false;
  }
  
  static boolean isSpatialPathUpdateProperty( String propName,
                                              ArrayList spatialArray,
                                              ArrayList propertiesArray
                                              )
  {
    // A spatial entry matches when propName contains it, when the entry contains propName at a
    // position after its first character, or when both are equal. The first match returns true; a
    // null list gives false.
    logger.log(Level.FINEST, "in isSpatialPathUpdateProperty: {0}", propName);
    if (spatialArray != null)
    {
    	// If an update is done specifying an element (gml path)
    	// with aggregation path /c/building, the spatial geometry under the
    	// elements (represented by the gml paths) with aggregation
    	// path e.g. /c/building/box(units 0..1) need to be updated
	    for (int i = 0; i < spatialArray.size(); i++)
	    {
	      ArrayList itemArray = (ArrayList)spatialArray.get(i);
	      for (int j = 0; j < itemArray.size(); j++)
	      {
	        String item = (String)itemArray.get(j);
	        logger.log(Level.FINEST, "in isSpatialPathUpdateProperty" +
	                      "item: {0}", item);
	        if (propName.indexOf(item) > -1 ||
	             item.indexOf(propName) > 0 || propName.equals(item))
	        {
	          return true;
	        }
	      }
	    }
    }    
    return false;
  }  
 
  /**
   * Same substring test as isSpatialColSubset, over a flat list of id paths: true when propName
   * contains any of them.
   */
  static boolean isIdColSubset( String propName,
                                ArrayList idPathArray,
                                ArrayList propertiesArray
                                )
  {
    logger.log(Level.FINEST, "in isIdColSubset: {0}", propName);
    if (idPathArray != null)
    {
	    for (int j = 0; j < idPathArray.size(); j++)
	    {
	      String item = (String)idPathArray.get(j);
	      logger.log(Level.FINEST, "in isIdColSubset item: {0}", item);    
	      if ( propName.indexOf(item) > -1) return true;
	    }
    }    
    return false;
  } 
  
  /**
   * Same three-way match as isSpatialPathUpdateProperty, applied to the flat list of id paths. The
   * document-based update methods use it to set containsIdPathUpdate.
   */
  static boolean isIdPathUpdateProperty( String propName,
                                         ArrayList idPathArray,
                                         ArrayList propertiesArray
                                       )
  {
    logger.log(Level.FINEST, "in isIdPathUpdateProperty: {0}", propName);
    if (idPathArray != null)
    {
	    for (int i = 0; i < idPathArray.size(); i++)
	    {
	      String item = (String)idPathArray.get(i);
	      logger.log(Level.FINEST, "in isIdPathUpdatePropertyitem: {0}", item);
	      if ( propName.indexOf(item) > -1 ||
	           item.indexOf(propName) > 0 || propName.equals(item))
	      {
	        return true;
	      }
	    }
    }    
    return false;
  } 

  /**
   * Updates a document-based feature type whose table is not cached. All properties go into one
   * updateXML call on dataCol, and the rows are chosen by a pkcol subquery built from the filter.
   * Afterwards every chosen row is read again and passed to processUpdateForRow, together with 0/1
   * maps saying which spatial columns and collections the update touched.
   */
  static void processUpdateDocBased( Connection conn,
                                     String lockId,
                                     UpdateRequest updateRequest,
                                     WFSRequest wfsRequest,
                                     TransactionResponse transactionResponse,
                                     int operationsIndex,
                                     String ftNSUrl,
                                     String ftName,
                                     String tName)
               throws WFSException
  {
    TransactionRequest transactionRequest = (TransactionRequest)wfsRequest.getRequest();
    String updateCommand="";
    String dbUpdateCommand="";
    OraclePreparedStatement stmt = null;
    OracleResultSet updateResultSet = null;
    ArrayList rootAttrs = ((TransactionRequest)wfsRequest.getRequest()).getRootAttrs();
    ArrayList nsList_ = ((TransactionRequest)wfsRequest.getRequest()).getNSList();
    // The spatial column list and id path list are fetched once; they feed the per-property tests
    // that set spatialUpdMap and containsIdPathUpdate.
    ArrayList spatialArray_ = wfsRequest.getCacheManager().getFeatureTypeSpatialColList(ftNSUrl + CacheConstants.NS_SEP + ftName);
    
    String spatialUpdMap = null;
    ArrayList idPathList_ = wfsRequest.getCacheManager().getFeatureTypeIdPathList(ftNSUrl + CacheConstants.NS_SEP + ftName);
        
    try
    {
      // Each property adds ", ?, ?" (XPath then value) or ", ?, null" to this updateXML
      // expression, and it is closed later by ", ?)" for the namespace alias string.
      updateCommand = " t.dataCol = updateXML(t.dataCol ";
      
      // Starts the prefix-to-URL map from root declarations whose URL is the feature type's
      // namespace. accumulateNsAliasList then adds the prefixes found in each property name, and
      // the map is bound as the last updateXML argument.
      Hashtable nsAliasList = new Hashtable();
      for (int i = 0; i < rootAttrs.size(); i++)
      {
        String[] rootAttr = (String[])rootAttrs.get(i);
        if (rootAttr[1].equals(ftNSUrl))
        {
          nsAliasList.put(rootAttr[0], rootAttr[1]);
        }
      }
      // Bind order follows the placeholders: for each property its XPath then, unless null, its
      // value, and at the end the namespace alias string.
      ArrayList bindParams = new ArrayList();
      logger.log( Level.FINEST, " Begin processUpdate ");
      logger.log( Level.FINEST, " ftNSUrl: {0} ftName: {1}", new Object[]{ ftNSUrl, ftName });
      
      logger.log( Level.FINEST, " tableName : {0}", tName );
      boolean containsSpatialCollectionUpdate = false;
      boolean containsSpatialPathUpdate = false;
      boolean containsIdPathUpdate = false;
      
      ArrayList properties = updateRequest.getProperties();
      String spatialCollUpdMap = null;
      String spatialCollValMap = null;
      ArrayList spatialCollIndexPathList = new ArrayList();
      // spatialCollUpdMap and spatialCollValMap start as one '0' per generic spatial collection,
      // e.g. "000" for three. spatialCollIndexPathList gets a null slot per collection so that
      // set(colIndex, ...) below can fill it. The two maps stay null when the type has no such
      // collections.
      if (wfsRequest.getCacheManager().getGenericSpatialCollPathList(ftNSUrl + CacheConstants.NS_SEP + ftName) != null)
      {
        ArrayList spatialCollArray = wfsRequest.getCacheManager().getGenericSpatialCollPathList(ftNSUrl + CacheConstants.NS_SEP + ftName);
        spatialCollUpdMap = "";
        spatialCollValMap = "";
        for (int i = 0; i < spatialCollArray.size(); i++)
        {
          spatialCollUpdMap = spatialCollUpdMap + "0";
          spatialCollValMap = spatialCollValMap + "0";
          // Initialize to null 
          spatialCollIndexPathList.add(null);
        }
      }
      // spatialUpdMap likewise holds one '0' per spatial column and stays null when the type has
      // no spatial column list.
      if (wfsRequest.getCacheManager().getFeatureTypeSpatialColList(ftNSUrl + CacheConstants.NS_SEP + ftName) != null)
      {
        ArrayList spatialArray = wfsRequest.getCacheManager().getFeatureTypeSpatialColList(ftNSUrl + CacheConstants.NS_SEP + ftName);
        spatialUpdMap = "";
        for (int i = 0; i < spatialArray.size(); i++)
        {
          spatialUpdMap = spatialUpdMap + "0";
        }
      }
      
      for (int i = 0; i < properties.size(); i++)
      {
        Object[] item = (Object[])properties.get(i);
        // propertyNode is the Property element itself, used for namespace scoping and for the
        // collection test; the value comes from item[1].
        Node propertyNode = updateRequest.getPropertyNode( i);
        logger.log(Level.FINEST, "item[0] : {0}", new Object[]{ item[0] });
        if (item[1] != null)
          logger.log(Level.FINEST, "item[1] : {0}", new Object[]{ WFSProcessor.getFirstNonWSChildNode((Node)item[1]).getNodeValue()});
        else logger.log(Level.FINEST, "item[1] is NULl");
        String propName = (String)item[0];
        WFSUtil.accumulateNsAliasList( propName, rootAttrs, nsAliasList);
        Node propertyVal = null;
        // get xmlType value
        if (item[1] != null)
        {
          // Whitespace-only children are skipped, so the value is the first real child: an element
          // for XML content, or a text or attribute node for a scalar.
          propertyVal = WFSProcessor.getFirstNonWSChildNode( (Node)item[1]);
        }

        if (propertyVal == null)
          logger.log(Level.FINEST, "propertyVal is NULL");
        else logger.log(Level.FINEST, "propertyVal is NOT NULL");
        
        String valStr = null;
        XMLType propXML = null;
        int nullFlag = 0;
        // Element values are sent as XMLType. Text and attribute values, and missing values, take
        // the scalar branch below.
        if ( propertyVal != null && 
            (propertyVal.getNodeType() != Node.TEXT_NODE && propertyVal.getNodeType() != Node.ATTRIBUTE_NODE))
        {
          // The property name expanded with full namespace URLs is the aggregation path that the
          // spatial and id path lists are compared against.
          String gmlColAggPath =
            WFSProcessor.expandNSPath( propName, "", nsList_, wfsRequest.getCacheManager(), wfsRequest.getScopedNSList(), propertyNode);
          // updateXML needs an absolute XPath, so a relative name gets a leading '/'.
          if (propName.indexOf("/") != 0)
            propName = "/" + propName;
          
          // wholeCollFlag is an out parameter; isSpatialCollectionUpdateProperty sets it to 1 when
          // the whole collection is being replaced.
          int[] wholeCollFlag = new int[1];
          wholeCollFlag[0] = 0;
          
          if ( WFSProcessor.isSpatialCollectionUpdateProperty( WFSProcessor.getFirstNonWSChildNode(propertyNode),
                                                  wfsRequest.getCacheManager(),
                                                  rootAttrs,
                                                  wfsRequest.getScopedNSList(),
                                                  ftNSUrl + CacheConstants.NS_SEP + ftName, wholeCollFlag))
          {
            containsSpatialCollectionUpdate = true;
            // The normalized path gives the collection's position. The update map gets a 1 there,
            // and the value map only when the whole collection is replaced: with "000", index 1
            // and flag 0, the maps become "010" and "000".
            String spatialArrPath = WFSProcessor.getNormalizedPath( wfsRequest.getCacheManager(), gmlColAggPath);
            int colIndex = WFSProcessor.getCollectionIndex( wfsRequest.getCacheManager(), ftNSUrl + CacheConstants.NS_SEP + ftName,
                                               spatialArrPath);
            logger.log(Level.FINEST, "getCollectionIndex   ..... : {0}", Integer.valueOf(colIndex));
            spatialCollUpdMap = modifyUpdMap( spatialCollUpdMap, colIndex);
            spatialCollValMap = modifyUpdMap( spatialCollValMap, colIndex, wholeCollFlag[0]);
            // Only partial collection updates remember their concrete paths, and only until an id
            // path update has been seen. After the loop, an id path update marks every collection
            // as fully replaced, so no paths are needed then.
            if (!containsIdPathUpdate && spatialCollValMap.charAt(colIndex) == '0' )
            {
              ArrayList spIndexList = null;
              if ( spatialCollIndexPathList.get(colIndex) == null)
              {
                spIndexList = new ArrayList();
                spatialCollIndexPathList.set(colIndex, spIndexList);
              }
              else spIndexList = (ArrayList)spatialCollIndexPathList.get( colIndex);
              spIndexList.add( WFSProcessor.getActualSpatialArrPath( spatialArrPath, gmlColAggPath));
            }
          }
          // getSpatialPathIndex gives the position in spatialUpdMap that is switched to 1 for a
          // property on a spatial path.
          if ( isSpatialPathUpdateProperty( gmlColAggPath, spatialArray_, nsList_))
          {
            spatialUpdMap = modifyUpdMap( spatialUpdMap,
                                          WFSProcessor.getSpatialPathIndex( wfsRequest.getCacheManager(),
                                                                            ftNSUrl + CacheConstants.NS_SEP + ftName, gmlColAggPath));
            containsSpatialPathUpdate = true;
          }
          if ( isIdPathUpdateProperty( gmlColAggPath, idPathList_, nsList_))
            containsIdPathUpdate = true;
          
          // The element is printed to text and turned into an XMLType on this connection, so it is
          // bound as an XML value rather than a string.
          XMLDocument document = new XMLDocument();
          document.appendChild( document.importNode( propertyVal, true));
          StringWriter writer = new StringWriter();
          PrintWriter out = new PrintWriter( writer);
          document.print( out);
          String xmlStr = writer.toString();
          propXML = new XMLType( conn, xmlStr);
        }
        else
        {
          // nullFlag becomes 1 when there is no value node or its text is null or empty; such a
          // property becomes a literal null in updateXML.
          if ( propertyVal != null)
            valStr = propertyVal.getNodeValue();
          else nullFlag = 1;
          if ( valStr == null || valStr.equals("") )
            nullFlag = 1;

          // The same spatial collection, spatial path and id path bookkeeping as in the element
          // branch runs for scalar values.
          String gmlColAggPath =
            WFSProcessor.expandNSPath( propName, "", nsList_, wfsRequest.getCacheManager(), wfsRequest.getScopedNSList(), propertyNode);

          int[] wholeCollFlag = new int[1];
          wholeCollFlag[0] = 0;
          
          if ( WFSProcessor.isSpatialCollectionUpdateProperty( WFSProcessor.getFirstNonWSChildNode(propertyNode),
                                                  wfsRequest.getCacheManager(),
                                                  rootAttrs,
                                                  wfsRequest.getScopedNSList(),
                                                  ftNSUrl + CacheConstants.NS_SEP + ftName, wholeCollFlag))
          {
            containsSpatialCollectionUpdate = true;
            String spatialArrPath = WFSProcessor.getNormalizedPath( wfsRequest.getCacheManager(), gmlColAggPath);
            int colIndex = WFSProcessor.getCollectionIndex( wfsRequest.getCacheManager(), ftNSUrl + CacheConstants.NS_SEP + ftName,
                                               spatialArrPath);            
            spatialCollUpdMap = modifyUpdMap( spatialCollUpdMap, colIndex);
            spatialCollValMap = modifyUpdMap( spatialCollValMap, colIndex, wholeCollFlag[0]);
            if (!containsIdPathUpdate && spatialCollValMap.charAt(colIndex) == '0' )
            {
              ArrayList spIndexList = null;
              if ( spatialCollIndexPathList.get(colIndex) == null)
              {
                spIndexList = new ArrayList();
                spatialCollIndexPathList.set(colIndex, spIndexList);
              }
              else spIndexList = (ArrayList)spatialCollIndexPathList.get( colIndex);
              spIndexList.add( WFSProcessor.getActualSpatialArrPath( spatialArrPath, gmlColAggPath));
            }
          }
          if ( isSpatialPathUpdateProperty( gmlColAggPath, spatialArray_, nsList_))
          {
            spatialUpdMap = modifyUpdMap( spatialUpdMap,
                                          WFSProcessor.getSpatialPathIndex( wfsRequest.getCacheManager(),
                                                                            ftNSUrl + CacheConstants.NS_SEP + ftName, gmlColAggPath));
            containsSpatialPathUpdate = true;
          }
          if ( isIdPathUpdateProperty( gmlColAggPath, idPathList_, nsList_))
            containsIdPathUpdate = true;

          
          // A non-null scalar targets the text node, so "ns:name" with value "abc" becomes XPath
          // "/ns:name/text()". A null one targets the element "/ns:name" itself.
          if ( nullFlag == 0)
          {
            if (propName.indexOf("/") != 0)
              propName = "/" + propName + "/text()";
            else
              propName = propName + "/text()";
          }
          else
          {
            if (propName.indexOf("/") != 0)
              propName = "/" + propName;
          }
        }
        // Placeholder shape per property: XPath and value, or XPath followed by literal null.
        if ( nullFlag == 0)
          updateCommand += ", ?, ?";
        else
          updateCommand += ", ?, null";
        
        CacheItem pXPathItem = new CacheItem();
        pXPathItem.setType(Types.VARCHAR);
        logger.log(Level.FINEST, "propertyPath : {0}", new Object[]{ propName });
        pXPathItem.setContent( propName);
        bindParams.add(pXPathItem);
        
        // With nullFlag 0, a null valStr can only mean the element branch ran, so the XMLType is
        // bound; otherwise the text is bound as VARCHAR.
        if ( nullFlag == 0)
        {
          if ( valStr == null)
          {
            CacheItem propItem = new CacheItem();
            propItem.setType( CacheConstants.XML_TYPE);
            propItem.setContent( propXML);
            bindParams.add(propItem);
          }
          else
          {
            CacheItem valStrItem = new CacheItem();
            valStrItem.setType(Types.VARCHAR);
            valStrItem.setContent( valStr);
            logger.log(Level.FINEST, "valStr : {0}", new Object[]{ valStr });
            bindParams.add(valStrItem);
          }
        }        
      }
      
      // An id path update marks every spatial collection as fully changed
      if (containsIdPathUpdate)
      {
        if (wfsRequest.getCacheManager().getGenericSpatialCollPathList(ftNSUrl + CacheConstants.NS_SEP + ftName) != null)
        {
          ArrayList spatialCollArray = wfsRequest.getCacheManager().getGenericSpatialCollPathList(ftNSUrl + CacheConstants.NS_SEP + ftName);
          spatialCollValMap = "";
          for (int i = 0; i < spatialCollArray.size(); i++)
          {
            spatialCollValMap = spatialCollValMap + "1";
          }
        }
      }
      
      // Closes updateXML with its last placeholder, filled by the namespace alias string that
      // getNSAliasStr builds from nsAliasList.
      updateCommand += ", ?) ";
      CacheItem nsAliasItem = new CacheItem();
      nsAliasItem.setType(Types.VARCHAR);
      String nsAliasStr = WFSUtil.getNSAliasStr(nsAliasList);
      nsAliasItem.setContent( nsAliasStr);
      logger.log(Level.FINEST, "nsAlias: {0}", new Object[]{ nsAliasStr });
      bindParams.add(nsAliasItem);
      
      ArrayList whereBindParams = new ArrayList();
      
      // This overload also takes the index view join flag, the index info and the spatial
      // collection info, so the filter can refer to the XMLTable alias v and to collection
      // sources.
      String whereClause = wfsRequest.getCacheManager().generateWhereClause(
                  conn, updateRequest.getFilter(), ftNSUrl + CacheConstants.NS_SEP + ftName,
		              "t", rootAttrs, whereBindParams, wfsRequest.getScopedNSList(),
		              updateRequest.getIndexViewJoin(), updateRequest.getIndexInfo(),
                  updateRequest.getSpatialCollInfo() );
          
      logger.log( Level.FINEST, "updateStr clause : {0}", new Object[]{ updateCommand });
      logger.log( Level.FINEST, "Where clause : {0}", new Object[]{ whereClause });
      Object[] wResult = null;
      String subQry = null;
      ArrayList wBindParams = null;
      // There are four FROM shapes: t alone; t with the spatial collection segment; t with the
      // XMLTable clause aliased v; or t, v and the segment. processWhereClause returns, in
      // wResult[0], the text placed after the SET clause and, in wResult[1], the bind list used
      // later to select the same rows again.
      if ( whereClause != null && !whereClause.equals(""))
      {
        if (containsSpatialCollectionUpdate == true)
        {
          if (updateRequest.getIndexViewJoin() == false)
          {
        	  if (updateRequest.getSpatialCollInfo(ftNSUrl + CacheConstants.NS_SEP + ftName) == null)
            {
          	  wResult = WFSProcessor.processWhereClause(
          			  "select distinct(t.pkcol) from " + 
          			  tName + "  t where " + whereClause,
          			  conn, whereBindParams, wfsRequest, bindParams);

          	  subQry = (String)wResult[0];
          	  wBindParams = (ArrayList)wResult[1];
            }
            else
        	{
        	  String subqueryXML = " select distinct(t.pkcol) from "
        			  + tName + "  t,  "
        			  + updateRequest.getSpatialCollInfo(ftNSUrl + CacheConstants.NS_SEP + ftName).generateFromClauseSegment()
        			  + " where " + whereClause;
        	  logger.log(Level.FINEST, "subqry: {0}", new Object[]{ subqueryXML });
        	  wResult = WFSProcessor.processWhereClause(subqueryXML,
        			  conn, whereBindParams, wfsRequest, bindParams);
        	  subQry = (String)wResult[0];
        	  wBindParams = (ArrayList)wResult[1];
        	}
          }
          else
          {
            if (updateRequest.getSpatialCollInfo(ftNSUrl + CacheConstants.NS_SEP + ftName) == null)
            {
          	  wResult = WFSProcessor.processWhereClause(
        			  " select distinct(t.pkcol) from " 
        			  + tName + "  t,  "  
        			  + wfsRequest.getCacheManager().generateXMLTableClause( ftNSUrl + CacheConstants.NS_SEP + ftName,
                                                                       updateRequest.getIndexInfo())
        			  + " v where " + whereClause,
        			  conn, whereBindParams, wfsRequest, bindParams);
        	  subQry = (String)wResult[0];
        	  wBindParams = (ArrayList)wResult[1];
            }
        	else
        	{
        	  wResult = WFSProcessor.processWhereClause(
        			  " select distinct(t.pkcol) from " 
        			  + tName + "  t,  "  
        			  + wfsRequest.getCacheManager().generateXMLTableClause( ftNSUrl + CacheConstants.NS_SEP + ftName,
                                                                       updateRequest.getIndexInfo())
        			  + " v, "
        			  + updateRequest.getSpatialCollInfo(ftNSUrl + CacheConstants.NS_SEP + ftName).generateFromClauseSegment()
        			  + " where " 
        			  + whereClause,
        			  conn, whereBindParams, wfsRequest, bindParams);
              subQry = (String)wResult[0];
              wBindParams = (ArrayList)wResult[1];
        	}
          }

          dbUpdateCommand = "UPDATE " + tName + " t SET " + updateCommand + " " + subQry;
        }
        else
        {
          if (updateRequest.getIndexViewJoin() == false)
          {
        	  if (updateRequest.getSpatialCollInfo(ftNSUrl + CacheConstants.NS_SEP + ftName) == null)
            {
          	  wResult = WFSProcessor.processWhereClause(
          			  " select distinct(t.pkcol) from " 
          			  + tName + "  t where " + whereClause,
          			  conn, whereBindParams, wfsRequest, bindParams);
          	  subQry = (String)wResult[0];
          	  wBindParams = (ArrayList)wResult[1];
            }
        	else
        	{
     		  wResult = WFSProcessor.processWhereClause(
      			  " select distinct(t.pkcol) from " 
      			  + tName + "  t, "
      			  + updateRequest.getSpatialCollInfo(ftNSUrl + CacheConstants.NS_SEP + ftName).generateFromClauseSegment()
      			  + " where " + whereClause,
      			  conn, whereBindParams, wfsRequest, bindParams);
      	      subQry = (String)wResult[0];
      	    wBindParams = (ArrayList)wResult[1];
        	}
          }
          else
          {
            if (updateRequest.getSpatialCollInfo(ftNSUrl + CacheConstants.NS_SEP + ftName) == null)
            {
          	  wResult = WFSProcessor.processWhereClause(
        			  " select distinct(t.pkcol) from " 
        			  + tName + "  t, "  
        			  + wfsRequest.getCacheManager().generateXMLTableClause( ftNSUrl + CacheConstants.NS_SEP + ftName,
                                                                       updateRequest.getIndexInfo())
        			  + " v where " + whereClause,
        			  conn, whereBindParams, wfsRequest, bindParams);
        	  subQry = (String)wResult[0];
        	  wBindParams = (ArrayList)wResult[1];
            }
        	else
        	{
        	  wResult = WFSProcessor.processWhereClause(
        			  " select distinct(t.pkcol) from " 
        			  + tName + "  t, "  
        			  + wfsRequest.getCacheManager().generateXMLTableClause( ftNSUrl + CacheConstants.NS_SEP + ftName,
                                                                       updateRequest.getIndexInfo())
        			  + " v, "
        			  + updateRequest.getSpatialCollInfo(ftNSUrl + CacheConstants.NS_SEP + ftName).generateFromClauseSegment()
        			  + " where " 
        			  + whereClause,
        			  conn, whereBindParams, wfsRequest, bindParams);
              subQry = (String)wResult[0];
              wBindParams = (ArrayList)wResult[1];
        	}
          }

          dbUpdateCommand = "UPDATE " + tName + " t SET " + updateCommand + " " + subQry;
        }        
      }
      else
      {
    	// Without a filter the subquery covers every pkcol of the table.
    	wResult = WFSProcessor.processWhereClause(
    			"select distinct(t.pkcol) from " + tName + "  t ",
    			conn, whereBindParams, wfsRequest, bindParams);
    	subQry = (String)wResult[0];
    	wBindParams = (ArrayList)wResult[1];
        dbUpdateCommand = "UPDATE " + tName + " t SET " + updateCommand + " " + subQry;
      }
      
      logger.log(Level.FINEST, " dbUpdateCommand : {0}", new Object[]{ dbUpdateCommand });
      
      // The update and per-row processing run unless the subquery text came back as an empty
      // string.
      if ( subQry == null || !subQry.equals(""))
      {  	
        try
        {
          stmt = (OraclePreparedStatement)conn.prepareStatement(dbUpdateCommand);
          wfsRequest.getCacheManager().bindInputParams(conn, stmt,bindParams);
    
          logger.log(Level.FINEST, "DB Command :{0}", new Object[]{ dbUpdateCommand });
          WSProperties.logBindParams(logger, bindParams);
          
          // The update count is only logged; the affected rows are found again by the select
          // below.
          int updateCount = stmt.executeUpdate();
          logger.log( Level.FINEST, " updateCount : {0}", Integer.valueOf(updateCount));
        }
        finally
        {
          oracle.spatial.ws.Util.close(stmt);
        }
        
        // retrieve data col of updated rows
        String queryStr = null;
        // Selects pkcol and the already updated dataCol using the same subquery text and its own
        // bind list wBindParams; when subQry is null the whole table is read.
        if ( subQry != null) 
          queryStr = " select t.pkcol, t.datacol from " + tName + "  t  " + (String)wResult[0];
        else queryStr = " select t.pkcol, t.datacol from " + tName + "  t  ";
        
        ArrayList changedRowIds = null;
        try
        {
          stmt = (OraclePreparedStatement)conn.prepareStatement(queryStr);
          
          if ( subQry != null) 
            wfsRequest.getCacheManager().bindInputParams(conn, stmt, wBindParams);
          
          logger.log(Level.FINEST, "DB Query Command :{0}", new Object[]{ queryStr });
          WSProperties.logBindParams(logger, wBindParams);
          
          updateResultSet = (OracleResultSet) stmt.executeQuery();
          
          while (updateResultSet.next())
          {
            // Column 1 is the row's pkcol as text and column 2 its dataCol. The DOM of the updated
            // document is passed on for collection path processing.
            String rowId = updateResultSet.getString(1);
            XMLType xt = JDBCAdapter.getXMLType(updateResultSet.getObject(2));
            XMLDocument rowDoc = (XMLDocument)xt.getDocument();
            
            // processUpdateForRow writes the procedure's out value into valuesList[0]; rows whose
            // returned value differs from their pkcol are collected in changedRowIds.
            String[] valuesList = new String[1];
            processUpdateForRow( conn, rowId, ftNSUrl, ftName, 
                                 xt,
                                 rowDoc,
                                 spatialUpdMap,
                                 spatialCollUpdMap,
                                 spatialCollValMap,
                                 containsIdPathUpdate,
                                 containsSpatialPathUpdate,
                                 spatialCollIndexPathList,
                                 wfsRequest, valuesList);
            
            if (!valuesList[0].equals(rowId))
            {
              if (changedRowIds == null) changedRowIds = new ArrayList();
              changedRowIds.add( rowId);
            }
          }
        }
        finally
        {
          oracle.spatial.ws.Util.close(updateResultSet, stmt);
        }

        try
        {
          // Empties mdsys.wfs_trg_table_temp$ once all rows are processed;
          // processUpdateDocBasedCached reads updated ROWIDs from this table before clearing it
          // the same way.
          String updateTempSQLCommand = "delete from mdsys.wfs_trg_table_temp$ ";
          stmt = (OraclePreparedStatement)conn.prepareStatement(updateTempSQLCommand);
          logger.log( Level.FINEST, "DB Command : {0}", new Object[]{ updateTempSQLCommand });
          stmt.executeUpdate();      
        }
        finally
        {
          oracle.spatial.ws.Util.close(stmt);
        }
      }
      
      transactionResponse.setStatusSuccess( true);
      transactionResponse.setHandle(transactionRequest.getHandle());
    }
    catch ( SQLException sqle )
    {
      transactionResponse.setStatusSuccess( false);
      transactionResponse.setErrorLocator(updateRequest.getHandle());
      transactionResponse.setMessage(sqle.getMessage());
      transactionResponse.setHandle(transactionRequest.getHandle());
      logger.log( Level.SEVERE, sqle.getMessage(), sqle);
      WFSProcessor.throwWFSException( wfsRequest, "WFS-1013", sqle);
    }
    catch ( DataException dataEx )
    {
      transactionResponse.setStatusSuccess( false);
      transactionResponse.setErrorLocator(updateRequest.getHandle());
      transactionResponse.setMessage(dataEx.getMessage());
      transactionResponse.setHandle(transactionRequest.getHandle());
      logger.log( Level.SEVERE, dataEx.getMessage(), dataEx);
      WFSProcessor.throwWFSException( wfsRequest, "WFS-1014", dataEx);
    }
    catch( CacheException cacheEx)
    {
      transactionResponse.setStatusSuccess( false);
      transactionResponse.setErrorLocator(updateRequest.getHandle());
      transactionResponse.setMessage(cacheEx.getMessage());
      transactionResponse.setHandle(transactionRequest.getHandle());
      logger.log( Level.SEVERE, cacheEx.getMessage(), cacheEx);
      WFSProcessor.throwWFSException( wfsRequest, "WFS-1018", cacheEx);
    }
    catch ( IOException ioe )
    {
      transactionResponse.setStatusSuccess( false);
      transactionResponse.setErrorLocator(updateRequest.getHandle());
      transactionResponse.setMessage(ioe.getMessage());
      transactionResponse.setHandle(transactionRequest.getHandle());
      logger.log( Level.SEVERE, ioe.getMessage(), ioe);
      WFSProcessor.throwWFSException( wfsRequest, "WFS-1022", ioe);
    }      
    catch ( XSLException xsle )
    {
      // XSLException can come from the per-row processing and is reported with the same code as
      // I/O failures.
      transactionResponse.setStatusSuccess( false);
      transactionResponse.setErrorLocator(updateRequest.getHandle());
      transactionResponse.setMessage(xsle.getMessage());
      transactionResponse.setHandle(transactionRequest.getHandle());
      WFSProcessor.throwWFSException( wfsRequest, "WFS-1022", xsle);
    }
  }
  
  /**
   * Calls mdsys.sdo_wfs_process.preProcessUpdate for one row and stores its VARCHAR out value in
   * valuesList[0]. The arguments are positional: data XML, row id, spatial column map, collection
   * value map, id paths, GML paths, processed spatial paths, SRS info, collection paths,
   * collection SRS info, namespace, type name, type id, owner, table, SRS namespace, GML3 flag,
   * two SRID lists, spatial path flag, and then the out parameter. Each optional argument is
   * written either as "?" with a bind item or as literal null, so positions never shift.
   */
  public static void processUpdateForRow ( Connection conn,
                                           String rowId, 
                                           String ftNSUrl, 
                                           String ftName,
                                           XMLType xt,
                                           XMLDocument rowDoc,
                                           String spatialUpdMap,
                                           String spatialCollUpdMap,
                                           String spatialCollValMap,
                                           boolean containsIdPathUpdate,
                                           boolean containsSpatialPathUpdate,
                                           ArrayList<ArrayList<String>> spatialCollIndexPathList,
                                           WFSRequest wfsRequest,
                                           String[] valuesList)
      throws SQLException, XSLException
  {
    ArrayList bindParams = new ArrayList();
    logger.log( Level.FINEST, "BEGIN" );
    String preProcessUpdCommand = "begin " 
      + "mdsys.sdo_wfs_process.preProcessUpdate( ";
    OracleCallableStatement stmt = null;
    try
    {
      // A missing document is passed as literal null and adds no bind item.
      if ( xt != null)
      {
        CacheItem inParItem = new CacheItem();
        inParItem.setContent( xt);
        inParItem.setType(CacheConstants.XML_TYPE);
        bindParams.add(inParItem);

        preProcessUpdCommand += " ?";
      }
      else
        preProcessUpdCommand += " null";
      
      CacheItem rowIdItem = new CacheItem();
      rowIdItem.setContent( rowId);
      rowIdItem.setType(Types.VARCHAR);
      bindParams.add(rowIdItem);
      
      preProcessUpdCommand += ", ?";

      // The 0/1 string is split into a list and bound as a string array, e.g. "0101" for four
      // spatial columns; a null list is passed as literal null.
      ArrayList spColMapAList = WFSProcessor.convertStringToArrayList( spatialUpdMap);
      logger.log(Level.FINEST, "spColMap: {0}", new Object[]{ spatialUpdMap });
        
      if ( spColMapAList != null)
      {
        CacheItem spColMapItem = new CacheItem();
        spColMapItem.setContent( WFSUtil.convertArrayListToStringList( spColMapAList, conn));
        spColMapItem.setType(Types.ARRAY);
        bindParams.add(spColMapItem);
        preProcessUpdCommand += ", ?";
      }
      else
      {
        preProcessUpdCommand += ", null";
      }
      
      ArrayList spArrFullMapAList = WFSProcessor.convertStringToArrayList( spatialCollValMap);
      logger.log(Level.FINEST, "spArrFullMap: {0}", new Object[]{ spatialCollValMap });
        
      if ( spArrFullMapAList != null)
      {
        CacheItem spArrFullMapItem = new CacheItem();
        spArrFullMapItem.setContent( WFSUtil.convertArrayListToStringList( spArrFullMapAList, conn));
        spArrFullMapItem.setType(Types.ARRAY);
        bindParams.add(spArrFullMapItem);
        preProcessUpdCommand += ", ?";
      }
      else
      {
        preProcessUpdCommand += ", null";
      }

      ArrayList idPathList = wfsRequest.getCacheManager().getFeatureTypeIdPathList(ftNSUrl + CacheConstants.NS_SEP + ftName);
      // Id paths are sent only when the update touched an id path; otherwise the argument is null
      // even if the type has id paths.
      if ( idPathList != null && containsIdPathUpdate)
      {
        CacheItem idPathListItem = new CacheItem();
        idPathListItem.setContent( WFSUtil.convertArrayListToStringList(
                                   WFSProcessor.processIdPaths( idPathList), conn));
        idPathListItem.setType(Types.ARRAY);
        bindParams.add(idPathListItem);
        preProcessUpdCommand += ", ?";
      }
      else
        preProcessUpdCommand += ", null";
      
      // The original spatial column paths are passed twice: once as they are, and once after
      // processSpatialPaths has applied spatialUpdMap to them.
      ArrayList gmlPaths = wfsRequest.getCacheManager().getFeatureTypeOrigSpatialColList(
      		ftNSUrl + CacheConstants.NS_SEP + ftName);      

      if ( gmlPaths != null && gmlPaths.size() > 0)
      {
        CacheItem gmlPathListItem = new CacheItem();
        gmlPathListItem.setContent( WFSUtil.convertArrayListToStringList( gmlPaths, conn));
        gmlPathListItem.setType(Types.ARRAY);
        bindParams.add(gmlPathListItem);
        preProcessUpdCommand += ", ?";
      }
      else
        preProcessUpdCommand += ", null";
      
      if ( gmlPaths != null && gmlPaths.size() > 0)
      {
        CacheItem gmlPathsItem = new CacheItem();
        ArrayList spatialPaths = WFSProcessor.processSpatialPaths( gmlPaths, spatialUpdMap);
        logger.log( Level.FINEST, "processedSpatialPaths BEG");
        WFSProcessor.logArrayList( spatialPaths);
        logger.log( Level.FINEST, "processedSpatialPaths END ");
        gmlPathsItem.setContent( WFSUtil.convertArrayListToStringListList( spatialPaths, conn));
        gmlPathsItem.setType(Types.ARRAY);
        bindParams.add(gmlPathsItem);
        preProcessUpdCommand += ", ?";
      }
      else
        preProcessUpdCommand += ", null";
      
      ArrayList spatialSrsInfo = wfsRequest.getCacheManager().getFeatureTypeSpatialSrsInfo(ftNSUrl + CacheConstants.NS_SEP + ftName);
      if ( spatialSrsInfo != null && spatialSrsInfo.size() > 0)
      {
        CacheItem spSrsListItem = new CacheItem();
        spSrsListItem.setContent( WFSUtil.convertArrayListToStringListList( spatialSrsInfo, conn));
        spSrsListItem.setType(Types.ARRAY);
        bindParams.add(spSrsListItem);
        
        preProcessUpdCommand += ", ?";
      }
      else
        preProcessUpdCommand += ", null";
      
      ArrayList spColPathsList = wfsRequest.getCacheManager().getGenericSpatialCollPathList(ftNSUrl + CacheConstants.NS_SEP + ftName);
      if ( spColPathsList != null && spColPathsList.size() > 0)
      {
        CacheItem spColPathsListItem = new CacheItem();
        // For collections the paths are derived from the row's DOM, using which collections
        // changed, which were replaced whole, and the concrete index paths gathered during
        // property processing.
        ArrayList spArrRes = WFSProcessor.processSpatialArrUpdPaths( rowDoc, spColPathsList, spatialCollUpdMap,
                                                                     spatialCollValMap, spatialCollIndexPathList);
        logger.log( Level.FINEST, "spArrRes Beg");
        WFSProcessor.logArrayList( spArrRes);
        logger.log( Level.FINEST, "spArrRes End");
        spColPathsListItem.setContent( WFSUtil.convertArrayListToStringListList( spArrRes, conn));
        spColPathsListItem.setType(Types.ARRAY);
        bindParams.add(spColPathsListItem);
        preProcessUpdCommand += ", ?";
      }
      else
        preProcessUpdCommand += ", null";
      
      ArrayList spatialArrSrsInfo = wfsRequest.getCacheManager().getFeatureTypeSpatialArrSrsInfo(ftNSUrl + CacheConstants.NS_SEP + ftName);
      if ( spatialArrSrsInfo != null && spatialArrSrsInfo.size() > 0)
      {
        CacheItem spArrSrsListItem = new CacheItem();
        spArrSrsListItem.setContent( WFSUtil.convertArrayListToStringListList( spatialArrSrsInfo, conn));
        spArrSrsListItem.setType(Types.ARRAY);
        bindParams.add(spArrSrsListItem);
        
        preProcessUpdCommand += ", ?";
      }
      else
        preProcessUpdCommand += ", null";
      
      // The namespace argument is always bound; a missing namespace, or one already equal to
      // WFSConstants.NULL, is sent as WFSConstants.NULL rather than SQL null.
      if ( ftNSUrl != null && !ftNSUrl.equals(WFSConstants.NULL))
      {
        CacheItem ftNSUrlItem = new CacheItem();
        ftNSUrlItem.setContent( ftNSUrl);
        ftNSUrlItem.setType(Types.VARCHAR);
        bindParams.add(ftNSUrlItem);
        
        preProcessUpdCommand += ", ?";
      }
      else
      {
        CacheItem ftNSUrlItem = new CacheItem();
        ftNSUrlItem.setContent( WFSConstants.NULL);
        ftNSUrlItem.setType(Types.VARCHAR);
        bindParams.add(ftNSUrlItem);
        preProcessUpdCommand += ", ?";
      }
      
      if ( ftName != null)
      {
        CacheItem ftNameItem = new CacheItem();
        ftNameItem.setContent( ftName);
        ftNameItem.setType( Types.VARCHAR);
        bindParams.add(ftNameItem);
        
        preProcessUpdCommand += ", ?";
      }
      else
        preProcessUpdCommand += ", null";
        
      CacheItem typeIdItem = new CacheItem();
      // The feature type id is always bound, as NUMERIC.
      int typeId = wfsRequest.getCacheManager().getFeatureTypeId(ftNSUrl + CacheConstants.NS_SEP + ftName);
      typeIdItem.setContent( new Integer( typeId));
      typeIdItem.setType( Types.NUMERIC);
      bindParams.add(typeIdItem);
        
      preProcessUpdCommand += ", ?";
      
      CacheItem dbTableOwnerItem = new CacheItem();
      String dbFullyQualifiedTableName = wfsRequest.getCacheManager().getFeatureTableName(ftNSUrl + CacheConstants.NS_SEP + ftName);
      // The cached table name must be qualified as OWNER.TABLE and is split at the first '.':
      // "GIS.ROADS" yields owner "GIS" and table "ROADS". A name without a dot makes substring
      // throw.
      dbTableOwnerItem.setContent( dbFullyQualifiedTableName.substring( 0, dbFullyQualifiedTableName.indexOf(".")));
      dbTableOwnerItem.setType( Types.VARCHAR);
      bindParams.add(dbTableOwnerItem);
        
      preProcessUpdCommand += ", ?";
      
      CacheItem dbTableNameItem = new CacheItem();
      dbTableNameItem.setContent( dbFullyQualifiedTableName.substring( dbFullyQualifiedTableName.indexOf(".")+1));
      dbTableNameItem.setType( Types.VARCHAR);
      bindParams.add(dbTableNameItem);
        
      preProcessUpdCommand += ", ?";
      
      String ftSRSNS = wfsRequest.getCacheManager().getFeatureTypeSRSNS(ftNSUrl + CacheConstants.NS_SEP + ftName);
      if ( ftSRSNS != null)
      {
        CacheItem ftSRSNameItem = new CacheItem();
        ftSRSNameItem.setContent( ftSRSNS);
        ftSRSNameItem.setType( Types.VARCHAR);
        bindParams.add(ftSRSNameItem);
        preProcessUpdCommand += ", ?";
      } 
      else
        preProcessUpdCommand += ", null";
      
      // The GML3 flag is bound as "Y" only for GML3 types; other types pass literal null rather
      // than "N".
      boolean isGml3FeatureType = wfsRequest.getCacheManager().isGML3(ftNSUrl + CacheConstants.NS_SEP + ftName);
      String isGml3FeatureTypeStr = "N";
      if (isGml3FeatureType)
        isGml3FeatureTypeStr = "Y";
      if ( isGml3FeatureType) { 
    	  CacheItem isGml3Item = new CacheItem();
    	  isGml3Item.setContent( isGml3FeatureTypeStr);
    	  isGml3Item.setType( Types.VARCHAR);
    	  bindParams.add(isGml3Item);
    	  preProcessUpdCommand += ", ?";
      } 
      else
        preProcessUpdCommand += ", null";
      
      ArrayList spatialColSRIDList = wfsRequest.getCacheManager().getFeatureTypeSpatialColSRIDList(ftNSUrl + CacheConstants.NS_SEP + ftName);
      
      if ( spatialColSRIDList != null && spatialColSRIDList.size() > 0)
      {
        CacheItem spColSRIDItem = new CacheItem();
        logger.log(Level.FINEST, "getFeatureTypeSpatialColSRIDList");
        spColSRIDItem.setContent( WFSUtil.convertArrayListToSDONUMLIST( spatialColSRIDList, conn));
        spColSRIDItem.setType(Types.ARRAY);
        bindParams.add(spColSRIDItem);
        
        preProcessUpdCommand += ", ?";
      }
      else
        preProcessUpdCommand += ", null";
      
      ArrayList spatialArrColSRIDList = wfsRequest.getCacheManager().getFeatureTypeSpatialArrColSRIDList(ftNSUrl + CacheConstants.NS_SEP + ftName);
      if ( spatialArrColSRIDList != null && spatialArrColSRIDList.size() > 0)
      {
        CacheItem spArrColSRIDItem = new CacheItem();
        logger.log(Level.FINEST, "getFeatureTypeSpatialArrColSRIDList");
        spArrColSRIDItem.setContent( WFSUtil.convertArrayListToSDONUMLIST( spatialArrColSRIDList, conn));
        spArrColSRIDItem.setType(Types.ARRAY);
        bindParams.add(spArrColSRIDItem);
        preProcessUpdCommand += ", ?";
      }
      else
        preProcessUpdCommand += ", null";
      
      // containsSpatialPathUpdate is sent as the number 1 or 0.
      int spFlagVal = 0;
      if (containsSpatialPathUpdate) spFlagVal = 1;
      
      CacheItem isSpPathUpdItem = new CacheItem();
      isSpPathUpdItem.setContent( new Integer(spFlagVal));
      isSpPathUpdItem.setType( Types.NUMERIC);
      bindParams.add(isSpPathUpdItem);
      
      // spatial path update flag, then the out parameter
      preProcessUpdCommand += ", ?";
            
      preProcessUpdCommand += ", ?";
      preProcessUpdCommand += "); end;";
      
      logger.log( Level.FINEST, " updateStr : {0}", new Object[]{ preProcessUpdCommand });
      
      logger.log( Level.FINEST, "List username: {0}", new Object[]{ conn.getMetaData().getUserName() });
      // Prepared as a callable statement so the last placeholder can be registered as an out
      // parameter.
      stmt = (OracleCallableStatement)conn.prepareCall(preProcessUpdCommand);
      wfsRequest.getCacheManager().bindInputParams(conn, stmt,bindParams);
      // The input items fill positions 1..n, so the out parameter is at n+1, the final "?" of the
      // call.
      stmt.registerOutParameter( bindParams.size()+1, java.sql.Types.VARCHAR);
      
      logger.log(Level.FINEST, "DB Command :{0}", new Object[]{ preProcessUpdCommand });
      WSProperties.logBindParams(logger, bindParams);
      
      stmt.execute();
      
      // The out value is read only after execute; if the call fails, the exception leaves
      // valuesList[0] unset.
      valuesList[0] = stmt.getString( bindParams.size()+1);
    }
    finally
    {
      oracle.spatial.ws.Util.close(stmt);
    }
  }
  
  // Returns a copy of the 0/1 map with the position colIndex set to 1
  static String modifyUpdMap( String mapStr,
                              int colIndex)
  {
    // Builds a new string rather than changing the argument, so callers must keep the return
    // value. "0010" with colIndex 0 gives "1010", and an index outside the string returns an equal
    // copy.
    String rStr = "";
    for (int i = 0; i < mapStr.length(); i++)
    {
      if ( i == colIndex)
      {
        rStr += "1";
      }
      else if (mapStr.charAt(i) == '0')
      {
        rStr += "0";
      }
      else
      {
        rStr += "1";
      }
    }
    return rStr;
  }
  
  // Returns a copy of the 0/1 map with the position colIndex set to 1 when wholeCollFlag is 1
  static String modifyUpdMap( String mapStr,
                              int colIndex,
                              int wholeCollFlag)
  {
    // Existing 1s are never cleared: "0100" with colIndex 1 and flag 0 stays "0100", while "0000"
    // with colIndex 2 and flag 1 becomes "0010".
    String rStr = "";
    for (int i = 0; i < mapStr.length(); i++)
    {
      if ( i == colIndex)
      {
        if ( wholeCollFlag == 1) rStr += "1";
        else if (mapStr.charAt(i) == '0') 
          rStr += "0";
        else
        	rStr += "1";
      }
      else if (mapStr.charAt(i) == '0')
      {
        rStr += "0";
      }
      else 
      {
        rStr += "1";
      }
    }
    return rStr;
  }
  
  /**
   * Performs the same XML update as processUpdateDocBased, for a cached table, with one addition.
   * After the UPDATE, the ROWIDs found in mdsys.wfs_trg_table_temp$ are turned into a "t.rowid = ?
   * or ..." criteria. That criteria is recorded in dbOperationMetaDataList with its bind values
   * and any changed row ids.
   */
  static void processUpdateDocBasedCached( Connection conn,
                                           String lockId,
                                           UpdateRequest updateRequest,
                                           WFSRequest wfsRequest,
                                           TransactionResponse transactionResponse,
                                           int operationsIndex,
                                           String ftNSUrl,
                                           String ftName,
                                           String tName,
                                           ArrayList dbOperationMetaDataList)
               throws WFSException
  {
  
    TransactionRequest transactionRequest = (TransactionRequest)wfsRequest.getRequest();
    String updateCommand="";
    String dbUpdateCommand="";
    OraclePreparedStatement stmt = null;
    OracleResultSet updateResultSet = null;
    // rowIdParams and rowIdUpdateCommand grow together: one ROWID item per " t.rowid = ?" term.
    ArrayList rowIdParams = new ArrayList();
    String rowIdUpdateCommand = "";
    ArrayList rootAttrs = ((TransactionRequest)wfsRequest.getRequest()).getRootAttrs();
    ArrayList nsList_ = ((TransactionRequest)wfsRequest.getRequest()).getNSList();
    ArrayList spatialArray_ = wfsRequest.getCacheManager().getFeatureTypeSpatialColList(ftNSUrl + CacheConstants.NS_SEP + ftName);
    
    String spatialUpdMap = null;
    ArrayList idPathList_ = wfsRequest.getCacheManager().getFeatureTypeIdPathList(ftNSUrl + CacheConstants.NS_SEP + ftName);
        
    try
    {
      // updateXML expression on dataCol; the property loop appends the XPath/value placeholder
      // pairs.
      updateCommand = " t.dataCol = updateXML(t.dataCol ";
      
      // Seeds the prefix map with the root declarations for the feature type namespace, as in the
      // uncached variant.
      Hashtable nsAliasList = new Hashtable();
      for (int i = 0; i < rootAttrs.size(); i++)
      {
        String[] rootAttr = (String[])rootAttrs.get(i);
        if (rootAttr[1].equals(ftNSUrl))
        {
          nsAliasList.put(rootAttr[0], rootAttr[1]);
        }
      }
      ArrayList bindParams = new ArrayList();
      logger.log( Level.FINEST, " Begin processUpdate ");
      logger.log( Level.FINEST, " ftNSUrl: {0} ftName: {1}", new Object[]{ ftNSUrl, ftName });
      
      logger.log( Level.FINEST, " tableName : {0}", tName );
      boolean containsSpatialCollectionUpdate = false;
      boolean containsSpatialPathUpdate = false;
      boolean containsIdPathUpdate = false;
      
      ArrayList properties = updateRequest.getProperties();
      
      String spatialCollUpdMap = null;
      String spatialCollValMap = null;
      ArrayList spatialCollIndexPathList = new ArrayList();
      // One '0' per generic spatial collection in both maps, and a null slot per collection in
      // spatialCollIndexPathList.
      if (wfsRequest.getCacheManager().getGenericSpatialCollPathList(ftNSUrl + CacheConstants.NS_SEP + ftName) != null)
      {
        ArrayList spatialCollArray = wfsRequest.getCacheManager().getGenericSpatialCollPathList(ftNSUrl + CacheConstants.NS_SEP + ftName);
        spatialCollUpdMap = "";
        spatialCollValMap = "";
        for (int i = 0; i < spatialCollArray.size(); i++)
        {
          spatialCollUpdMap = spatialCollUpdMap + "0";
          spatialCollValMap = spatialCollValMap + "0";
          // Initialize to null 
          spatialCollIndexPathList.add(null);
        }
      }
      if (wfsRequest.getCacheManager().getFeatureTypeSpatialColList(ftNSUrl + CacheConstants.NS_SEP + ftName) != null)
      {
        ArrayList spatialArray = wfsRequest.getCacheManager().getFeatureTypeSpatialColList(ftNSUrl + CacheConstants.NS_SEP + ftName);
        spatialUpdMap = "";
        for (int i = 0; i < spatialArray.size(); i++)
        {
          spatialUpdMap = spatialUpdMap + "0";
        }
      }
      
      // Each property is classified for spatial collections, spatial paths and id paths, and adds
      // its XPath and value to bindParams in placeholder order.
      for (int i = 0; i < properties.size(); i++)
      {
        Object[] item = (Object[])properties.get(i);
        Node propertyNode = updateRequest.getPropertyNode( i);
        logger.log(Level.FINEST, "item[0] : {0}", new Object[]{ item[0] });
        if (item[1] != null)
          logger.log(Level.FINEST, "item[1] : {0}", new Object[]{ WFSProcessor.getFirstNonWSChildNode((Node)item[1]).getNodeValue()});
        else logger.log(Level.FINEST, "item[1] is NUlL");
        String propName = (String)item[0];
        
        WFSUtil.accumulateNsAliasList( propName, rootAttrs, nsAliasList);
        Node propertyVal = null;
        // get xmlType value
        if (item[1] != null)
        {
          propertyVal = WFSProcessor.getFirstNonWSChildNode( (Node)item[1]);
        }
        
        String valStr = null;
        XMLType propXML = null;
        int nullFlag = 0;
        // Element values become XMLType binds; text, attribute and missing values take the scalar
        // branch.
        if ( propertyVal != null && 
            (propertyVal.getNodeType() != Node.TEXT_NODE && propertyVal.getNodeType() != Node.ATTRIBUTE_NODE))
        {
          // Get normal aggregation path from the property path specified in the update
          String gmlColAggPath = WFSProcessor.expandNSPath( propName, "", nsList_, wfsRequest.getCacheManager(), wfsRequest.getScopedNSList(), propertyNode);
          if (propName.indexOf("/") != 0)
            propName = "/" + propName;
          int[] wholeCollFlag = new int[1];
          wholeCollFlag[0] = 0;
          if ( WFSProcessor.isSpatialCollectionUpdateProperty( WFSProcessor.getFirstNonWSChildNode(propertyNode),
                                                  wfsRequest.getCacheManager(),
                                                  rootAttrs,
                                                  wfsRequest.getScopedNSList(),
                                                  ftNSUrl + CacheConstants.NS_SEP + ftName, wholeCollFlag))
          {
            containsSpatialCollectionUpdate = true; 
            String spatialArrPath = WFSProcessor.getNormalizedPath( wfsRequest.getCacheManager(), gmlColAggPath);
            int colIndex = WFSProcessor.getCollectionIndex( wfsRequest.getCacheManager(), ftNSUrl + CacheConstants.NS_SEP + ftName,
                                               spatialArrPath);
            // Marks the collection as changed, and as replaced whole only when wholeCollFlag is 1.
            spatialCollUpdMap = modifyUpdMap( spatialCollUpdMap, colIndex);
            spatialCollValMap = modifyUpdMap( spatialCollValMap, colIndex, wholeCollFlag[0]);
            if (!containsIdPathUpdate && spatialCollValMap.charAt(colIndex) == '0' )
            {
              // save spatial index paths parts to determine structure in prog
              ArrayList spIndexList = null;
              if ( spatialCollIndexPathList.get(colIndex) == null)
              {
                spIndexList = new ArrayList();
                spatialCollIndexPathList.set(colIndex, spIndexList);
              }
              else spIndexList = (ArrayList)spatialCollIndexPathList.get( colIndex);
              spIndexList.add( WFSProcessor.getActualSpatialArrPath( spatialArrPath, gmlColAggPath));
            }
          }
          if ( isSpatialPathUpdateProperty( gmlColAggPath, spatialArray_, nsList_))
          {
            spatialUpdMap = modifyUpdMap( spatialUpdMap,
                                          WFSProcessor.getSpatialPathIndex( wfsRequest.getCacheManager(),
                                                                            ftNSUrl + CacheConstants.NS_SEP + ftName, gmlColAggPath));
            containsSpatialPathUpdate = true;
          }
          if ( isIdPathUpdateProperty( gmlColAggPath, idPathList_, nsList_))
            containsIdPathUpdate = true;
          
          XMLDocument document = new XMLDocument();
          document.appendChild( document.importNode( propertyVal, true));
          StringWriter writer = new StringWriter();
          PrintWriter out = new PrintWriter( writer);
          document.print( out);
          String xmlStr = writer.toString();
          propXML = new XMLType( conn, xmlStr);
        }
        else
        {
          // A missing value node sets nullFlag. Unlike the uncached variant, an empty text value
          // is still bound, as an empty VARCHAR.
          if ( propertyVal != null)
            valStr = propertyVal.getNodeValue();
          else nullFlag = 1;

          String gmlColAggPath =
          WFSProcessor.expandNSPath( propName, "", nsList_, wfsRequest.getCacheManager(), wfsRequest.getScopedNSList(), propertyNode);
          int[] wholeCollFlag = new int[1];
          wholeCollFlag[0] = 0;
          if ( WFSProcessor.isSpatialCollectionUpdateProperty( WFSProcessor.getFirstNonWSChildNode(propertyNode),
                                                  wfsRequest.getCacheManager(),
                                                  rootAttrs,
                                                  wfsRequest.getScopedNSList(),
                                                  ftNSUrl + CacheConstants.NS_SEP + ftName, wholeCollFlag))
          {
            containsSpatialCollectionUpdate = true;
            String spatialArrPath = WFSProcessor.getNormalizedPath( wfsRequest.getCacheManager(), gmlColAggPath);
            int colIndex = WFSProcessor.getCollectionIndex( wfsRequest.getCacheManager(), ftNSUrl + CacheConstants.NS_SEP + ftName,
                                               spatialArrPath);
            spatialCollUpdMap = modifyUpdMap( spatialCollUpdMap, colIndex);
            spatialCollValMap = modifyUpdMap( spatialCollValMap, colIndex, wholeCollFlag[0]);
            if (!containsIdPathUpdate && spatialCollValMap.charAt(colIndex) == '0' )
            {
              // save spatial index paths parts to determine structure in prog
              ArrayList spIndexList = null;
              if ( spatialCollIndexPathList.get(colIndex) == null)
              {
                spIndexList = new ArrayList();
                spatialCollIndexPathList.set(colIndex, spIndexList);
              }
              else spIndexList = (ArrayList)spatialCollIndexPathList.get( colIndex);
              spIndexList.add( WFSProcessor.getActualSpatialArrPath( spatialArrPath, gmlColAggPath));
            }
          }
          if ( isSpatialPathUpdateProperty( gmlColAggPath, spatialArray_, nsList_))
          {
            spatialUpdMap = modifyUpdMap( spatialUpdMap,
                                          WFSProcessor.getSpatialPathIndex( wfsRequest.getCacheManager(),
                                                                            ftNSUrl + CacheConstants.NS_SEP + ftName, gmlColAggPath));
            containsSpatialPathUpdate = true;
          }
          if ( isIdPathUpdateProperty( gmlColAggPath, idPathList_, nsList_))
          {
            containsIdPathUpdate = true;
          }
          // Non-null scalars target the text node, e.g. "/ns:name/text()"; null ones target the
          // element path itself.
          if ( nullFlag == 0)
          {
            if (propName.indexOf("/") != 0)
              propName = "/" + propName + "/text()";
            else propName = propName + "/text()";
          }
          else
          {
            if (propName.indexOf("/") != 0)
              propName = "/" + propName;
          }
        }
        // Same placeholder pattern as the uncached variant: ", ?, ?" or ", ?, null".
        if ( nullFlag == 0)
          updateCommand += ", ?, ?";
        else
          updateCommand += ", ?, null";
        
        CacheItem pXPathItem = new CacheItem();
        pXPathItem.setType(Types.VARCHAR);
        pXPathItem.setContent( propName);
        bindParams.add(pXPathItem);
        
        if ( nullFlag == 0)
        {
          if ( valStr == null)
          {
            CacheItem propItem = new CacheItem();
            propItem.setType( CacheConstants.XML_TYPE);
            propItem.setContent( propXML);
            bindParams.add(propItem);
          }
          else
          {
            CacheItem valStrItem = new CacheItem();
            valStrItem.setType(Types.VARCHAR);
            valStrItem.setContent( valStr);
            bindParams.add(valStrItem);
          }
        }
      }
      
      // An id path update marks every spatial collection as fully changed
      if (containsIdPathUpdate)
      {
        if (wfsRequest.getCacheManager().getGenericSpatialCollPathList(ftNSUrl + CacheConstants.NS_SEP + ftName) != null)
        {
          ArrayList spatialCollArray = wfsRequest.getCacheManager().getGenericSpatialCollPathList(ftNSUrl + CacheConstants.NS_SEP + ftName);
          spatialCollValMap = "";
          for (int i = 0; i < spatialCollArray.size(); i++)
          {
            spatialCollValMap = spatialCollValMap + "1";
          }
        }
      }
      
      // Final updateXML argument: the namespace alias string, appended as the last bind item.
      updateCommand += ", ?) ";
      CacheItem nsAliasItem = new CacheItem();
      nsAliasItem.setType(Types.VARCHAR);
      nsAliasItem.setContent( WFSUtil.getNSAliasStr(nsAliasList));
      bindParams.add(nsAliasItem);
      
      ArrayList whereBindParams = new ArrayList();
      
      // The filter's placeholders go into whereBindParams; both this list and bindParams are then
      // handed to processWhereClause.
      String whereClause = wfsRequest.getCacheManager().generateWhereClause(
                  conn, updateRequest.getFilter(), ftNSUrl + CacheConstants.NS_SEP + ftName,
                  "t", rootAttrs, whereBindParams, wfsRequest.getScopedNSList(),
                  updateRequest.getIndexViewJoin(), updateRequest.getIndexInfo(),
                  updateRequest.getSpatialCollInfo() );
          
      String subQry = null;
      ArrayList wBindParams = null;
      Object[] wResult = null;
      // The subquery is built from the same four FROM shapes as the uncached variant, depending on
      // the index view join and on whether spatial collection info exists.
      if ( whereClause != null && !whereClause.equals(""))
      {
        if (containsSpatialCollectionUpdate == true)
        {
          if (updateRequest.getIndexViewJoin() == false)
          {
        	if (updateRequest.getSpatialCollInfo(ftNSUrl + CacheConstants.NS_SEP + ftName) == null)
        	{
        	  wResult = WFSProcessor.processWhereClause(
        			  " select distinct(t.pkcol) from " + tName + " t where " + whereClause,
        			  conn, whereBindParams, wfsRequest, bindParams);
              subQry = (String)wResult[0];
              wBindParams = (ArrayList)wResult[1];
        	}
        	else
        	{
        	  wResult = WFSProcessor.processWhereClause(
        			  " select distinct(t.pkcol) from " + tName + " t, "
        			  + updateRequest.getSpatialCollInfo(ftNSUrl + CacheConstants.NS_SEP + ftName).generateFromClauseSegment()
        			  + " where " + whereClause,
        			  conn, whereBindParams, wfsRequest, bindParams);
              subQry = (String)wResult[0];
              wBindParams = (ArrayList)wResult[1];
        	}
          }
          else
          {
        	if (updateRequest.getSpatialCollInfo(ftNSUrl + CacheConstants.NS_SEP + ftName) == null)
        	{
              wResult = WFSProcessor.processWhereClause(
          			  " select distinct(t.pkcol) from " + tName + " t, "
          			  + wfsRequest.getCacheManager().generateXMLTableClause( ftNSUrl + CacheConstants.NS_SEP + ftName,
                                                                         updateRequest.getIndexInfo())
        			  + "  v where " + whereClause,
        			  conn, whereBindParams, wfsRequest, bindParams);
              subQry = (String)wResult[0];
              wBindParams = (ArrayList)wResult[1];
        	}
        	else
        	{
        	  wResult = WFSProcessor.processWhereClause(
        			  " select distinct(t.pkcol) from " + tName + " t, "
        			  + wfsRequest.getCacheManager().generateXMLTableClause( ftNSUrl + CacheConstants.NS_SEP + ftName,
                                                                         updateRequest.getIndexInfo())
        			  + "  v, "
        			  + updateRequest.getSpatialCollInfo(ftNSUrl + CacheConstants.NS_SEP + ftName).generateFromClauseSegment()
        			  + "  where " + whereClause,
        			  conn, whereBindParams, wfsRequest, bindParams);
              subQry = (String)wResult[0];
              wBindParams = (ArrayList)wResult[1];
        	}
          }
          
          dbUpdateCommand = "UPDATE " + tName + " t SET  " + updateCommand + " " + subQry;
        }
        else
        {
          if (updateRequest.getIndexViewJoin() == false)
          {
        	if (updateRequest.getSpatialCollInfo(ftNSUrl + CacheConstants.NS_SEP + ftName) == null)
        	{
              wResult = WFSProcessor.processWhereClause(
          			  " select distinct(t.pkcol) from " + tName + "  t where " + whereClause,
          			  conn, whereBindParams, wfsRequest, bindParams);
              subQry = (String)wResult[0];
              wBindParams = (ArrayList)wResult[1];
        	}
        	else 
        	{
        	  wResult = WFSProcessor.processWhereClause(
        			  " select distinct(t.pkcol) from " + tName + "  t, "
        			  + updateRequest.getSpatialCollInfo(ftNSUrl + CacheConstants.NS_SEP + ftName).generateFromClauseSegment()
        			  + "  where " + whereClause,
        			  conn, whereBindParams, wfsRequest, bindParams);
              subQry = (String)wResult[0];
              wBindParams = (ArrayList)wResult[1];
        	}
          }
          else
          {
        	if (updateRequest.getSpatialCollInfo(ftNSUrl + CacheConstants.NS_SEP + ftName) == null)
        	{
          	  wResult = WFSProcessor.processWhereClause(
        			  " select distinct(t.pkcol) from " + tName + "  t, "
        			  + wfsRequest.getCacheManager().generateXMLTableClause( ftNSUrl + CacheConstants.NS_SEP + ftName,
                                                                             updateRequest.getIndexInfo())
        			  + " v where " + whereClause,
        			  conn, whereBindParams, wfsRequest, bindParams);
          	  subQry = (String)wResult[0];
              wBindParams = (ArrayList)wResult[1];
        	}
        	else
        	{
          	  wResult = WFSProcessor.processWhereClause(
          			  " select distinct(t.pkcol) from " + tName + "  t, "
          			  + wfsRequest.getCacheManager().generateXMLTableClause( ftNSUrl + CacheConstants.NS_SEP + ftName,
                                                                             updateRequest.getIndexInfo())
          			  + " v, " + updateRequest.getSpatialCollInfo(ftNSUrl + CacheConstants.NS_SEP + ftName).generateFromClauseSegment() + "  where " + whereClause,
          			  conn, whereBindParams, wfsRequest, bindParams);
          	  subQry = (String)wResult[0];
                wBindParams = (ArrayList)wResult[1];
        	}
          }
          
          dbUpdateCommand = "UPDATE " + tName + " t SET " + updateCommand + " " + subQry;
        }
      }
      else
      {
    	// No filter: every pkcol is selected.
    	wResult = WFSProcessor.processWhereClause(
    			" select distinct(t.pkcol) from " + tName + " t ",
    			conn, whereBindParams, wfsRequest, bindParams);
        subQry = (String)wResult[0];
        wBindParams = (ArrayList)wResult[1];
        dbUpdateCommand = "UPDATE " + tName + " t SET " + updateCommand + " " + subQry;
      }
      
      logger.log(Level.FINEST, " dbUpdateCommand : {0}", new Object[]{ dbUpdateCommand });
      
      ArrayList changedRowIds = null;
			
      // Runs unless the subquery came back as an empty string; otherwise only success and an empty
      // ROWID criteria are recorded.
      if ( subQry == null || !subQry.equals(""))
      {  	  
        try
        {
          stmt = (OraclePreparedStatement)conn.prepareStatement(dbUpdateCommand);

          wfsRequest.getCacheManager().bindInputParams(conn, stmt,bindParams);
          
          logger.log(Level.FINEST, "DB Command :{0}", new Object[]{ dbUpdateCommand });
          WSProperties.logBindParams(logger, bindParams);
          
          // The update count is only logged.
          int updateCount = stmt.executeUpdate();
          logger.log(Level.FINEST, "UPDATE COUNT : {0}", new Object[]{ Integer.valueOf(updateCount) });
        }
        finally
        {
          oracle.spatial.ws.Util.close(stmt);
        }
        
        try
        {
          // collect the row ids of the updated rows
          String qryStr = "select r from mdsys.wfs_trg_table_temp$ ";
          // The ROWIDs are read after the UPDATE and before the table is cleared further down;
          // reordering these steps would leave the criteria empty.
          stmt = (OraclePreparedStatement)conn.prepareStatement(qryStr);
          logger.log( Level.FINEST, "DB Command : {0}", new Object[]{ qryStr  });
          
          updateResultSet = (OracleResultSet) stmt.executeQuery();
          int ind = 1;
          while (updateResultSet.next())
          {
            // Null ROWIDs are skipped. Two rows give " t.rowid = ? or t.rowid = ?" with two
            // Types.ROWID bind items in the same order.
            if (updateResultSet.getROWID(1) != null)
            {
              String rowIdStr = updateResultSet.getROWID(1).stringValue();
              logger.log( Level.FINEST, "wfs_trg_table_temp$ COUNT : {0}    : {1}", new Object[]{ rowIdStr, Integer.valueOf(ind++)  });
              
              CacheItem rowIdItem = new CacheItem();
              rowIdItem.setType( Types.ROWID);
              rowIdItem.setContent( updateResultSet.getROWID(1));
              rowIdParams.add( rowIdItem);
              if ( rowIdUpdateCommand.equals(""))
                rowIdUpdateCommand += " t.rowid = ?";
              else
                rowIdUpdateCommand += " or t.rowid = ?";
            }
          }
        }
        finally
        {
          oracle.spatial.ws.Util.close(updateResultSet, stmt);
        }
	      String selectStr = null;
        // Reads pkcol and the updated dataCol for the same rows, using the subquery text and
        // wBindParams.
        if ( subQry != null) 
          selectStr = " select t.pkcol, t.datacol from " + tName + "  t  " + (String)wResult[0];
        else selectStr = " select t.pkcol, t.datacol from " + tName + "  t  ";

        try
        {
          stmt = (OraclePreparedStatement)conn.prepareStatement(selectStr);
          
          if ( subQry != null) 
            wfsRequest.getCacheManager().bindInputParams(conn, stmt,wBindParams);
          
          logger.log( Level.FINEST, "DB Query Command :{0}", new Object[]{ selectStr  });
          WSProperties.logBindParams(logger, bindParams);

          updateResultSet = (OracleResultSet) stmt.executeQuery();
          
          while (updateResultSet.next())
          {
            String rowId = updateResultSet.getString(1);
            XMLType xt = JDBCAdapter.getXMLType(updateResultSet.getObject(2));
            XMLDocument rowDoc = (XMLDocument)xt.getDocument();
            
            String[] valuesList = new String[1];
            processUpdateForRow( conn, rowId, ftNSUrl, ftName, 
                                 xt,
                                 rowDoc,
                                 spatialUpdMap,
                                 spatialCollUpdMap,
                                 spatialCollValMap,
                                 containsIdPathUpdate,
                                 containsSpatialPathUpdate,
                                 spatialCollIndexPathList,
                                 wfsRequest, valuesList);
            
            // Rows whose procedure result differs from their pkcol are kept as keys to be deleted
            // in the metadata.
            if (!valuesList[0].equals(rowId))
            {
              if (changedRowIds == null) changedRowIds = new ArrayList();
              changedRowIds.add( rowId);
            }
          }
        }
        finally
        {
          oracle.spatial.ws.Util.close(updateResultSet, stmt);
        }
        
        try
        {
          // Clears the temp table after its ROWIDs were read and all rows processed.
          String updateTempSQLCommand = "delete from mdsys.wfs_trg_table_temp$ ";
          stmt = (OraclePreparedStatement)conn.prepareStatement(updateTempSQLCommand);
          logger.log( Level.FINEST, "DB Command : {0}", new Object[]{ updateTempSQLCommand });
          stmt.executeUpdate();
        }
        finally
        {
          oracle.spatial.ws.Util.close(stmt);
        }
      }
      
      transactionResponse.setStatusSuccess( true);
      transactionResponse.setHandle(transactionRequest.getHandle());
      
      // Records operation type 2 with the ROWID criteria; the criteria is an empty string when no
      // ROWIDs were read.
      DBOperationMetaData dbOpMetaData = new DBOperationMetaData();
      dbOpMetaData.setOpType( 2);
      dbOpMetaData.setFeatureTypeNameNS(ftNSUrl);
      dbOpMetaData.setFeatureTypeName(ftName);
      dbOpMetaData.setSelectCriteria( rowIdUpdateCommand);
      dbOpMetaData.setBindParams(rowIdParams);
      // setToBeDeletedKeys is called only when at least one row's returned value differed from its
      // id.
      if (changedRowIds != null) dbOpMetaData.setToBeDeletedKeys(changedRowIds);
      dbOperationMetaDataList.add(dbOpMetaData);
    }
    catch ( SQLException sqle )
    {
      transactionResponse.setStatusSuccess( false);
      transactionResponse.setErrorLocator(updateRequest.getHandle());
      transactionResponse.setMessage(sqle.getMessage());
      transactionResponse.setHandle(transactionRequest.getHandle());
      logger.log( Level.SEVERE, sqle.getMessage(), sqle);
      WFSProcessor.throwWFSException( wfsRequest, "WFS-1013", sqle);
    }
    catch ( DataException dataEx )
    {
      transactionResponse.setStatusSuccess( false);
      transactionResponse.setErrorLocator(updateRequest.getHandle());
      transactionResponse.setMessage(dataEx.getMessage());
      transactionResponse.setHandle(transactionRequest.getHandle());
      logger.log( Level.SEVERE, dataEx.getMessage(), dataEx);
	  WFSProcessor.throwWFSException( wfsRequest, "WFS-1014", dataEx);
    }
    catch( CacheException cacheEx)
    {
      transactionResponse.setStatusSuccess( false);
      transactionResponse.setErrorLocator(updateRequest.getHandle());
      transactionResponse.setMessage(cacheEx.getMessage());
      transactionResponse.setHandle(transactionRequest.getHandle());
      WFSProcessor.throwWFSException( wfsRequest, "WFS-1018", cacheEx);
    }
    catch ( IOException ioe )
    {
      transactionResponse.setStatusSuccess( false);
      transactionResponse.setErrorLocator(updateRequest.getHandle());
      transactionResponse.setMessage(ioe.getMessage());
      transactionResponse.setHandle(transactionRequest.getHandle());
      WFSProcessor.throwWFSException( wfsRequest, "WFS-1022", ioe);
    }      
    catch ( XSLException xsle )
    {
      transactionResponse.setStatusSuccess( false);
      transactionResponse.setErrorLocator(updateRequest.getHandle());
      transactionResponse.setMessage(xsle.getMessage());
      transactionResponse.setHandle(transactionRequest.getHandle());
      WFSProcessor.throwWFSException( wfsRequest, "WFS-1022", xsle);
    }
  }
  
  /**
   * Uses the standard Update statement.
   */
  static void processUpdate( Connection conn,
                             String lockId,
                             UpdateRequest updateRequest,
                             WFSRequest wfsRequest,
                             TransactionResponse transactionResponse,
                             int operationsIndex,
                             String ftNSUrl,
                             String ftName,
                             String tName)
               throws WFSException
  {
    // Builds one UPDATE whose SET list comes from the properties and whose WHERE clause is the
    // filter, and runs it directly; no metadata is recorded.
    TransactionRequest transactionRequest = (TransactionRequest)wfsRequest.getRequest();
    // One bind list serves the whole statement. SET values are added while the properties are
    // processed, and generateWhereClause appends the filter's values after them, matching their
    // order in the SQL.
    ArrayList bindParams = new ArrayList();
    String updateCommand = "";
    OraclePreparedStatement stmt = null;
    ArrayList rootAttrs = ((TransactionRequest)wfsRequest.getRequest()).getRootAttrs();

    try
    {
      logger.log( Level.FINEST, " Begin processUpdate ");
      logger.log( Level.FINEST, " ftNSUrl: {0}" + ftNSUrl + " ftName: {1}", new Object[]{ ftNSUrl, ftName });
      logger.log( Level.FINEST, " tableName : {0}", tName );

      ArrayList properties = updateRequest.getProperties();

      boolean isGml3 = false;
      // isGml3 is passed to populateCacheItem when simple values are converted.
      if (wfsRequest.getCacheManager().isGML3(ftNSUrl + CacheConstants.NS_SEP + ftName)) isGml3 = true;

      for (int i = 0; i < properties.size(); i++)
      {
        Object[] item = (Object[])properties.get(i);
        logger.log(Level.FINEST, "item[0] : {0}", new Object[]{ item[0] });
        if (item[1] != null)
          logger.log(Level.FINEST, "item[1] : {0}", new Object[]{ WFSProcessor.getFirstNonWSChildNode((Node)item[1]).getNodeValue()});
        else logger.log(Level.FINEST, "item[1] is NUll");
        String propName = (String)item[0];
        // XML-typed columns get their fragment from generateUpdateStr; setUpdateValContent then
        // adds the value and the item left in bindArray.
        if (wfsRequest.getCacheManager().isXmlColType(rootAttrs, ftNSUrl + CacheConstants.NS_SEP
                                                      + ftName, propName,
                    wfsRequest.getScopedNSList(),(Node)updateRequest.getPropertyNodes().get(i)))
        {
          // update a value of one of xml cols
          ArrayList bindArray = new ArrayList();
          Node propertyVal = (Node)item[1];
          Node propertyNode = null;
          if (propertyVal != null) propertyNode = WFSProcessor.getFirstNonWSChildNode(propertyVal);
          updateCommand += wfsRequest.getCacheManager().generateUpdateStr(rootAttrs, ftNSUrl + CacheConstants.NS_SEP + ftName, propName,
                                                                          bindParams, bindArray, wfsRequest.getScopedNSList(),
                                                                          (Node)updateRequest.getPropertyNodes().get(i), propertyNode) + ",";
          if (propertyNode != null)
        	  setUpdateValContent(conn, propertyNode, bindParams, bindArray, wfsRequest);
        }
        else //simple type
        {
          String colName = WFSProcessor.generateColumnAlias( wfsRequest, ftNSUrl + CacheConstants.NS_SEP + ftName,
                                                            propName, 
                                                            (Node)updateRequest.getPropertyNodes().get(i));
          logger.log(Level.FINEST, "in processUpdate colName  : {0}", colName);
          String[] scaleFac = WFSProcessor.generateColumnType( wfsRequest, ftNSUrl + CacheConstants.NS_SEP + ftName,
                                                               propName, 
                                                               (Node)updateRequest.getPropertyNodes().get(i));
          String dataType = scaleFac[0];
          Node propertyVal = (Node)item[1];
          CacheItem valueItem = new CacheItem();
          if ( propertyVal != null)
          {            
            // Element 3 of the column type array equal to "Y" selects the "(select ? from dual)"
            // form with the raw text bound as VARCHAR.
            if ( scaleFac[3] != null && scaleFac[3].equals("Y"))
            {
              Node geometryXMLNode = WFSProcessor.getFirstNonWSChildNode(propertyVal);
              updateCommand += colName + " =  (select ? from dual),";
              valueItem.setType(Types.VARCHAR);
              valueItem.setContent(geometryXMLNode.getNodeValue());
              bindParams.add(valueItem);
            }
            else
            {
              WFSProcessor.populateCacheItem( conn, wfsRequest, dataType, scaleFac[1], valueItem, propertyVal,
                                              wfsRequest.getNSList(), wfsRequest.getScopedNSList(), isGml3);
              bindParams.add(valueItem);         
              updateCommand += colName + " =  ?,";
            }            
          }
          else
          {
            // A null value is a literal with no bind item.
            updateCommand += colName + " = null,";
          }
        }
      }

      // Every fragment ends with a comma, so one trailing character is dropped.
      updateCommand = updateCommand.substring(0, updateCommand.length()-1);
      // Must run after the SET loop: it appends the filter values to bindParams, and they have to
      // follow the SET values.
      String whereClause = wfsRequest.getCacheManager().generateWhereClause(
              conn, updateRequest.getFilter(), ftNSUrl + CacheConstants.NS_SEP + ftName,
              "t", rootAttrs, bindParams, wfsRequest.getScopedNSList());

      String dbUpdateCommand = "UPDATE " + tName + " t SET " + updateCommand + " where " + whereClause ;
      logger.log(Level.FINEST, " dbUpdateCommand : {0}", new Object[]{ dbUpdateCommand });

      try
      {
        stmt = (OraclePreparedStatement)conn.prepareStatement(dbUpdateCommand);
        wfsRequest.getCacheManager().bindInputParams(conn, stmt,bindParams);

        logger.log(Level.FINEST, "DB Command :{0}", new Object[]{ dbUpdateCommand });
        WSProperties.logBindParams(logger, bindParams);

        // The affected row count is not used.
        stmt.executeUpdate();
      }
      finally
      {
        oracle.spatial.ws.Util.close(stmt);
      }

      transactionResponse.setStatusSuccess( true);
      transactionResponse.setHandle(transactionRequest.getHandle());
    }
    catch ( SQLException sqle )
    {
      transactionResponse.setStatusSuccess( false);
      transactionResponse.setErrorLocator(updateRequest.getHandle());
      transactionResponse.setMessage(sqle.getMessage());
      transactionResponse.setHandle(transactionRequest.getHandle());
      logger.log( Level.SEVERE, sqle.getMessage(), sqle);
      WFSProcessor.throwWFSException( wfsRequest, "WFS-1013", sqle);
    }
    catch ( DataException dataEx )
    {
      transactionResponse.setStatusSuccess( false);
      transactionResponse.setErrorLocator(updateRequest.getHandle());
      transactionResponse.setMessage(dataEx.getMessage());
      transactionResponse.setHandle(transactionRequest.getHandle());
      logger.log( Level.FINEST, dataEx.getMessage(), dataEx);
      WFSProcessor.throwWFSException( wfsRequest, "WFS-1014", dataEx);
    }
    catch( CacheException cacheEx)
    {
      transactionResponse.setStatusSuccess( false);
      transactionResponse.setErrorLocator(updateRequest.getHandle());
      transactionResponse.setMessage(cacheEx.getMessage());
      transactionResponse.setHandle(transactionRequest.getHandle());
      WFSProcessor.throwWFSException( wfsRequest, "WFS-1018", cacheEx);
    }
    catch ( IOException ioe )
    {
      transactionResponse.setStatusSuccess( false);
      transactionResponse.setErrorLocator(updateRequest.getHandle());
      transactionResponse.setMessage(ioe.getMessage());
      transactionResponse.setHandle(transactionRequest.getHandle());
      WFSProcessor.throwWFSException( wfsRequest, "WFS-1022", ioe);
    }
    catch ( DateException dateEx)
    {
      WFSProcessor.throwWFSException( wfsRequest, "WFS-1024", dateEx);
    }
  }
  
    // Updates properties of complex objects through a PL/SQL cursor block (cached table)
    static void processUpdateComplexObject( Connection conn,
                                             String lockId,
                                             UpdateRequest updateRequest,
                                             WFSRequest wfsRequest,
                                             TransactionResponse transactionResponse,
                                             int operationsIndex,
                                             ArrayList dbOperationMetaDataList)
                 throws WFSException
    {
      // Cached complex-object update. processAssignment turns array and object properties into
      // PL/SQL assignments; the rows are then fixed by key values, as in processUpdate, and
      // updated one by one through the cursor block from getDBUpdateStatement.
      TransactionRequest transactionRequest = (TransactionRequest)wfsRequest.getRequest();
      ArrayList filterBindParams = new ArrayList();
      ArrayList keyColumnBindParams = new ArrayList();
      ArrayList updateBindParams = new ArrayList();
      // pathCols marks properties already handled by PL/SQL assignments, and bindParams holds
      // their values. updateStr_[0] receives the assignments and updateStr_[1] the column
      // write-back. columnNames lists the table columns the cursor fetches; their positions give
      // the alias numbers.
      Hashtable pathCols = new Hashtable();
      ArrayList bindParams = new ArrayList();
      String[] updateStr_ = new String[2];
      updateStr_[0] = "";
      updateStr_[1] = "";
      Vector columnNames = new Vector();
      String updateCommand="";
      String selectCriteria="";
      OraclePreparedStatement stmt = null;
      
      ArrayList rootAttrs = ((TransactionRequest)wfsRequest.getRequest()).getRootAttrs();
      
      try
      {
        String ftNSUrl = updateRequest.getTypeNameNSURL();
        String ftName = updateRequest.getTypeName();
        boolean isGml3 = false;
        if (wfsRequest.getCacheManager().isGML3(ftNSUrl + CacheConstants.NS_SEP + ftName)) isGml3 = true;

        // Runs first because it fills columnNames, pathCols, updateStr_ and bindParams, which both
        // the cursor block and the property loop below depend on.
        processAssignment(conn, updateRequest, wfsRequest,
                            pathCols, bindParams, updateStr_, columnNames);
        logger.log( Level.FINEST, " Begin processUpdate ");
        logger.log( Level.FINEST, " ftNSUrl: {0} ftName: {1}", new Object[]{ ftNSUrl, ftName });
        
        String tName = wfsRequest.getCacheManager().getFeatureTableName( 
                ftNSUrl + CacheConstants.NS_SEP + ftName);
        tName = Util.checkSQLName(tName, CacheConstants.fullyQualifiedSchemaNameTableNameObjNameMaxLen);
          
        boolean isTableCached = wfsRequest.getCacheManager().isTableCached(tName);
        logger.log( Level.FINEST, " tableName : {0}", tName );
        // Without caching, the ten-argument overload uses the filter itself as the cursor's WHERE
        // clause and records no metadata.
        if (!isTableCached)
        {
          processUpdateComplexObject( conn, lockId,
                                      updateRequest, wfsRequest, transactionResponse,
                                      operationsIndex, ftNSUrl, ftName,
                                      tName, 
                                      updateStr_, bindParams, pathCols, columnNames);
          return;
        }
        // The key selection below works the same way as in processUpdate: key values of every
        // filtered row become "( t.K = ? ... )" groups joined by OR.
        ArrayList ftKeyColName = WFSProcessor.getFtKeyColName( 
                                      ftNSUrl + CacheConstants.NS_SEP + ftName,
                                      wfsRequest);
        
        String whereClause = wfsRequest.getCacheManager().generateWhereClause(conn, updateRequest.getFilter(),
                                                               ftNSUrl + CacheConstants.NS_SEP + ftName, "t",rootAttrs, 
                                                               filterBindParams, wfsRequest.getScopedNSList());
        String columnStr = "";
        for (int i = 0; i < ftKeyColName.size(); i++)
        {
          if ( i < (ftKeyColName.size()-1))
            columnStr += " " + "t." + (String)ftKeyColName.get(i) +",";
          else 
            columnStr += " " + "t." + (String)ftKeyColName.get(i);
        }      
        // keyQueryStr reads only the key columns of the rows the filter matches.
        String keyQueryStr = "SELECT  " + columnStr + " FROM "  + tName + " t where " + whereClause;
        OracleResultSet resultSet = null;
        try
        {
          stmt = (OraclePreparedStatement)conn.prepareStatement(keyQueryStr);
    
          wfsRequest.getCacheManager().bindInputParams(conn, stmt,filterBindParams);
          
          logger.log(Level.FINEST, "DB Command :{0}", new Object[]{ keyQueryStr });
          WSProperties.logBindParams(logger, filterBindParams);
          
          resultSet = (OracleResultSet) stmt.executeQuery();
          
          ResultSetMetaData rsmd = resultSet.getMetaData();
          int[] ftKeyColType = new int[ftKeyColName.size()];
          
          for (int i = 0; i < ftKeyColName.size(); i++)
          {
            String dbColType = rsmd.getColumnTypeName(i+1);
            ftKeyColType[i] = WFSUtil.convertColumnTypeToJDBCOracleTypes( dbColType);
          }
          
          Object[] ftKeyColXMLInfo = new Object[ftKeyColName.size()];
          for (int i = 0; i < ftKeyColName.size(); i++)
          {                  
            ftKeyColXMLInfo[i] = wfsRequest.getCacheManager().findXMLTypeInfo( ftNSUrl,
                                                        ftName,
                                                        ((String)ftKeyColName.get(i)).toUpperCase());
          }
          boolean firstTime = true;
          
          // Build a criteria that matches the key values of every selected row
          while (resultSet.next())
          {
            // Rows after the first are joined with " OR ".
            if (firstTime == false)
              selectCriteria += " OR ";
            else 
              firstTime = false;
            
            // For keys ID and VER one row yields " ( t.ID = ? and t.VER = ? ) "; key values are
            // added row by row in placeholder order.
            String where_cl = "";
            for (int j = 0; j < ftKeyColName.size(); j++)
            {
              String colName = (String)ftKeyColName.get(j);
              keyColumnBindParams.add(wfsRequest.getCacheManager().getCacheItem(resultSet, j+1, 
                                                                                ftKeyColType[j], 
                                                                                (String[])ftKeyColXMLInfo[j],
                                                                                wfsRequest));
              if ( where_cl.equals(""))
                where_cl += " ( t." + colName + " = ?";
              else
                where_cl += " and t." + colName + " = ?";
              
              if (j == (ftKeyColName.size()-1))
                where_cl += " ) ";
            }
            selectCriteria += where_cl;
          }
        }
        finally
        {
          oracle.spatial.ws.Util.close(resultSet, stmt);
        }
  
        ArrayList properties = updateRequest.getProperties();
        for (int i = 0; i < properties.size(); i++)
        {
          Object[] item = (Object[])properties.get(i);
          logger.log(Level.FINEST, "item[0] : {0}", new Object[]{ item[0] });
          if (item[1] != null)
            logger.log(Level.FINEST, "item[1] : {0}", new Object[]{ WFSProcessor.getFirstNonWSChildNode((Node)item[1]).getNodeValue()});
          else logger.log(Level.FINEST, "item[1] is nUll");
          String propName = (String)item[0];
          // The XML-column test runs before the pathCols check, so XML-typed properties are always
          // handled here.
          if (wfsRequest.getCacheManager().isXmlColType(rootAttrs, ftNSUrl + CacheConstants.NS_SEP + ftName,
                                                        propName,
                      wfsRequest.getScopedNSList(),(Node)updateRequest.getPropertyNodes().get(i)))
          {
            // update a value of one of xml cols
            ArrayList bindArray = new ArrayList();
            Node propertyVal = (Node)item[1];
            Node propertyNode = null;
            if (propertyVal != null) propertyNode = WFSProcessor.getFirstNonWSChildNode(propertyVal);
            updateCommand += wfsRequest.getCacheManager().generateUpdateStr(rootAttrs, ftNSUrl + CacheConstants.NS_SEP + ftName, propName,
                                                                            updateBindParams, bindArray, wfsRequest.getScopedNSList(),
                                                                            (Node)updateRequest.getPropertyNodes().get(i), propertyNode) + ",";
            if (propertyNode != null)
            	setUpdateValContent(conn, propertyNode, updateBindParams, bindArray, wfsRequest);
          }
          else if (pathCols.get(propName) == null) //simple type
          {
            String colName = WFSProcessor.generateColumnAlias( wfsRequest, ftNSUrl + CacheConstants.NS_SEP + ftName,
                                                              propName, 
                                                              (Node)updateRequest.getPropertyNodes().get(i));
            logger.log(Level.FINEST, "in processUpdate colName  : {0}", colName);
            String[] scaleFac = WFSProcessor.generateColumnType( wfsRequest, ftNSUrl + CacheConstants.NS_SEP + ftName,
                                                                 propName, 
                                                                 (Node)updateRequest.getPropertyNodes().get(i));
            String dataType = scaleFac[0];
            Node propertyVal = (Node)item[1];
            // Unlike the plain update, there is no "(select ? from dual)" form here; every
            // non-null value is bound directly.
            if ( propertyVal != null)
            {            
                CacheItem valueItem = new CacheItem();
                updateCommand += colName + " =  ?,";
                WFSProcessor.populateCacheItem( conn, wfsRequest, dataType, scaleFac[1], valueItem, propertyVal,
                                                wfsRequest.getNSList(), wfsRequest.getScopedNSList(), isGml3);
                updateBindParams.add(valueItem);         
            }
            else
            {
              updateCommand += colName + " =  null,";
            }
          }
        }
        
        // updateStr_[1] starts as "" and processAssignment only appends to it, so this branch is
        // the one taken; the cursor write-back pairs follow the per-property fragments.
        if ( updateStr_[1] != null)
        {
          updateCommand += " " + updateStr_[1];
        }
        else
          updateCommand = updateCommand.substring(0, updateCommand.length()-1);
        
        // The key criteria becomes the cursor's WHERE clause, so only rows selected above are
        // fetched and updated.
        String dbUpdateCommand = getDBUpdateStatement( tName, updateCommand,
                                                       updateStr_[0],
                                                       columnNames,
                                                       selectCriteria);
        
        logger.log(Level.FINEST, " dbUpdateCommand : {0}", new Object[]{ dbUpdateCommand });
        
        // no row passes the filter: nothing to update
        if (!selectCriteria.equals(""))
        try
        {
          stmt = (OraclePreparedStatement)conn.prepareStatement(dbUpdateCommand);
          
          // Bind order follows the block's text: key values in the cursor WHERE of the DECLARE
          // part, then assignment values in the loop, then the SET values of the UPDATE.
          ArrayList allBindParams = new ArrayList();
          for (int i=0; i<keyColumnBindParams.size(); i++) allBindParams.add((CacheItem)keyColumnBindParams.get(i));
          
          for (int i=0; i<bindParams.size(); i++) allBindParams.add((CacheItem)bindParams.get(i));
          
          for (int i=0; i<updateBindParams.size(); i++) allBindParams.add((CacheItem)updateBindParams.get(i));
          
          wfsRequest.getCacheManager().bindInputParams(conn, stmt,allBindParams);
         
          logger.log(Level.FINEST, "DB Command :{0}", new Object[]{ dbUpdateCommand });
          WSProperties.logBindParams(logger, allBindParams);
          
          // The anonymous block is run with executeUpdate; its result is not used.
          stmt.executeUpdate();
        }
        finally
        {
          oracle.spatial.ws.Util.close(stmt);
        }
        
        transactionResponse.setStatusSuccess( true);
        transactionResponse.setHandle(transactionRequest.getHandle());
        
        // Records operation type 2 with the key criteria and key bind values, as in processUpdate.
        DBOperationMetaData dbOpMetaData = new DBOperationMetaData();
        dbOpMetaData.setOpType( 2);
        dbOpMetaData.setFeatureTypeNameNS(ftNSUrl);
        dbOpMetaData.setFeatureTypeName(ftName);
        dbOpMetaData.setSelectCriteria(selectCriteria);
        dbOpMetaData.setBindParams(keyColumnBindParams);
        dbOperationMetaDataList.add(dbOpMetaData);        
      }
      catch ( SQLException sqle )
      {
        transactionResponse.setStatusSuccess( false);
        transactionResponse.setErrorLocator(updateRequest.getHandle());
        transactionResponse.setMessage(sqle.getMessage());
        transactionResponse.setHandle(transactionRequest.getHandle());
        logger.log( Level.FINEST, sqle.getMessage(), sqle);
        WFSProcessor.throwWFSException( wfsRequest, "WFS-1013", sqle);
      }
      catch ( DataException dataEx )
      {
        transactionResponse.setStatusSuccess( false);
        transactionResponse.setErrorLocator(updateRequest.getHandle());
        transactionResponse.setMessage(dataEx.getMessage());
        transactionResponse.setHandle(transactionRequest.getHandle());
        WFSProcessor.throwWFSException( wfsRequest, "WFS-1014", dataEx);
        logger.log( Level.FINEST, dataEx.getMessage(), dataEx);
      }
      catch( CacheException cacheEx)
      {
        transactionResponse.setStatusSuccess( false);
        transactionResponse.setErrorLocator(updateRequest.getHandle());
        transactionResponse.setMessage(cacheEx.getMessage());
        transactionResponse.setHandle(transactionRequest.getHandle());
        WFSProcessor.throwWFSException( wfsRequest, "WFS-1018", cacheEx);
      }
      catch ( IOException ioe )
      {
        transactionResponse.setStatusSuccess( false);
        transactionResponse.setErrorLocator(updateRequest.getHandle());
        transactionResponse.setMessage(ioe.getMessage());
        transactionResponse.setHandle(transactionRequest.getHandle());
        WFSProcessor.throwWFSException( wfsRequest, "WFS-1022", ioe);
      }
      catch ( DateException dateEx )
      {
        WFSProcessor.throwWFSException( wfsRequest, "WFS-1024", dateEx);
      }
    }
  
    // Updates properties of complex objects through a PL/SQL cursor block (table not cached)
    static void processUpdateComplexObject( Connection conn,
                                             String lockId,
                                             UpdateRequest updateRequest,
                                             WFSRequest wfsRequest,
                                             TransactionResponse transactionResponse,
                                             int operationsIndex,
                                             String ftNSUrl,
                                             String ftName,
                                             String tName,
                                             String[] updateStr_,
                                             ArrayList bindParams,
                                             Hashtable pathCols,
                                             Vector columnNames)
                 throws WFSException
    {
      // Uncached complex-object update: the cursor's WHERE clause is the filter, and the response
      // is updated but no metadata is recorded.
      TransactionRequest transactionRequest = (TransactionRequest)wfsRequest.getRequest();
      ArrayList updateBindParams = new ArrayList();
      // whereBindParams is filled by generateWhereClause and bound first, because the filter sits
      // in the cursor declaration at the top of the block.
      ArrayList whereBindParams = new ArrayList();
      String updateCommand="";
      String dbUpdateCommand="";
      OraclePreparedStatement stmt = null;
      ArrayList rootAttrs = ((TransactionRequest)wfsRequest.getRequest()).getRootAttrs();
      
      boolean isGml3 = false;
      if (wfsRequest.getCacheManager().isGML3(ftNSUrl + CacheConstants.NS_SEP + ftName)) isGml3 = true;
      
      try
      {
        logger.log( Level.FINEST, " Begin processUpdate ");
        logger.log( Level.FINEST, " ftNSUrl: {0}" + ftNSUrl + " ftName: {1}", new Object[]{ ftNSUrl, ftName });
        logger.log( Level.FINEST, " tableName : {0}", tName );
        
        ArrayList properties = updateRequest.getProperties();
        for (int i = 0; i < properties.size(); i++)
        {
          Object[] item = (Object[])properties.get(i);
          logger.log(Level.FINEST, "item[0] : {0}", new Object[]{ item[0] });
          if (item[1] != null)
            logger.log(Level.FINEST, "item[1] : {0}", new Object[]{ WFSProcessor.getFirstNonWSChildNode((Node)item[1]).getNodeValue()});
          else logger.log(Level.FINEST, "item[1] is Null");
          String propName = (String)item[0];

          // properties already assigned by processAssignment are skipped
          if (pathCols.get(propName) == null)
          {
            if (wfsRequest.getCacheManager().isXmlColType(rootAttrs, ftNSUrl + CacheConstants.NS_SEP + ftName,
                                                          propName,
                        wfsRequest.getScopedNSList(),(Node)updateRequest.getPropertyNodes().get(i)))
            {
              // update a value of one of xml cols
              ArrayList bindArray = new ArrayList();
              Node propertyVal = (Node)item[1];
              Node propertyNode = null;
              if (propertyVal != null) propertyNode = WFSProcessor.getFirstNonWSChildNode(propertyVal);
              updateCommand += wfsRequest.getCacheManager().generateUpdateStr(rootAttrs, ftNSUrl + CacheConstants.NS_SEP + ftName, propName,
                                                                              updateBindParams, bindArray, wfsRequest.getScopedNSList(),
                                                                              (Node)updateRequest.getPropertyNodes().get(i), propertyNode) + ",";
              if (propertyNode != null)
            	  setUpdateValContent(conn, propertyNode, updateBindParams, bindArray, wfsRequest);
            }
            else
            {
              String colName = WFSProcessor.generateColumnAlias( wfsRequest, ftNSUrl + CacheConstants.NS_SEP + ftName,
                                                                propName, 
                                                                (Node)updateRequest.getPropertyNodes().get(i));
              logger.log(Level.FINEST, "in processUpdate colName  : {0}", colName);
              String[] scaleFac = WFSProcessor.generateColumnType( wfsRequest, ftNSUrl + CacheConstants.NS_SEP + ftName,
                                                                   propName, 
                                                                   (Node)updateRequest.getPropertyNodes().get(i));
              String dataType = scaleFac[0];
              Node propertyVal = (Node)item[1];
              if ( propertyVal != null)
              {            
                CacheItem valueItem = new CacheItem();
                
                WFSProcessor.populateCacheItem( conn, wfsRequest, dataType, scaleFac[1], valueItem, propertyVal,
                                                wfsRequest.getNSList(), wfsRequest.getScopedNSList(), isGml3);
                updateBindParams.add(valueItem);         
                updateCommand += colName + " =  ?,";
              }
              else
              {
                updateCommand += colName + " =  null,";
              }
            }
          }
        }
        
        // As in the cached variant, the write-back pairs from processAssignment follow the
        // per-property fragments.
        if ( updateStr_[1] != null)
        {
          updateCommand += " " + updateStr_[1];
        }
        else
          updateCommand = updateCommand.substring(0, updateCommand.length()-1);
          
        // The filter is generated after the property loop, but its binds go into their own list,
        // so their position is decided when allBindParams is assembled.
        String whereClause = wfsRequest.getCacheManager().generateWhereClause(
            conn, updateRequest.getFilter(), ftNSUrl + CacheConstants.NS_SEP + ftName,
            "t", rootAttrs, whereBindParams, wfsRequest.getScopedNSList());
  
        dbUpdateCommand = getDBUpdateStatement( tName, updateCommand,
                                                updateStr_[0],
                                                columnNames,
                                                whereClause);
        
        logger.log(Level.FINEST, " dbUpdateCommand : {0}", new Object[]{ dbUpdateCommand });
        
        try
        {
          stmt = (OraclePreparedStatement)conn.prepareStatement(dbUpdateCommand);
          
          // Order: filter values (cursor in DECLARE), assignment values, then SET values.
          ArrayList allBindParams = new ArrayList();
          
          for (int i=0; i<whereBindParams.size(); i++) allBindParams.add((CacheItem)whereBindParams.get(i));
          
          for (int i=0; i<bindParams.size(); i++) allBindParams.add((CacheItem)bindParams.get(i));
          
          for (int i=0; i<updateBindParams.size(); i++) allBindParams.add((CacheItem)updateBindParams.get(i));
          
          wfsRequest.getCacheManager().bindInputParams(conn, stmt,allBindParams);
         
          logger.log(Level.FINEST, "DB Command :{0}", new Object[]{ dbUpdateCommand });
          WSProperties.logBindParams(logger, allBindParams);
          
          // execute() is used because the statement is a PL/SQL block.
          stmt.execute();
        }
        finally
        {
          oracle.spatial.ws.Util.close(stmt);
        }

        transactionResponse.setStatusSuccess( true);
        transactionResponse.setHandle(transactionRequest.getHandle());

      }
      catch ( SQLException sqle )
      {
        transactionResponse.setStatusSuccess( false);
        transactionResponse.setErrorLocator(updateRequest.getHandle());
        transactionResponse.setMessage(sqle.getMessage());
        transactionResponse.setHandle(transactionRequest.getHandle());
        logger.log( Level.SEVERE, sqle.getMessage(), sqle);
        WFSProcessor.throwWFSException( wfsRequest, "WFS-1013", sqle);
      }
      catch ( DataException dataEx )
      {
        transactionResponse.setStatusSuccess( false);
        transactionResponse.setErrorLocator(updateRequest.getHandle());
        transactionResponse.setMessage(dataEx.getMessage());
        transactionResponse.setHandle(transactionRequest.getHandle());
        logger.log( Level.SEVERE, dataEx.getMessage(), dataEx);
        WFSProcessor.throwWFSException( wfsRequest, "WFS-1014", dataEx);
      }
      catch( CacheException cacheEx)
      {
        transactionResponse.setStatusSuccess( false);
        transactionResponse.setErrorLocator(updateRequest.getHandle());
        transactionResponse.setMessage(cacheEx.getMessage());
        transactionResponse.setHandle(transactionRequest.getHandle());
        WFSProcessor.throwWFSException( wfsRequest, "WFS-1018", cacheEx);
      }
      catch ( IOException ioe )
      {
        transactionResponse.setStatusSuccess( false);
        transactionResponse.setErrorLocator(updateRequest.getHandle());
        transactionResponse.setMessage(ioe.getMessage());
        transactionResponse.setHandle(transactionRequest.getHandle());
        WFSProcessor.throwWFSException( wfsRequest, "WFS-1022", ioe);
      }
      catch ( DateException dateEx )
      {
        WFSProcessor.throwWFSException( wfsRequest, "WFS-1024", dateEx);
      }
    }
    
    // Builds a PL/SQL block that fetches the selected rows through a FOR UPDATE cursor,
    // runs the assignment statements and updates the current row
    static String getDBUpdateStatement(  String tableName,
                                         String updateCommand,
                                         String preUpdateStatements,
                                         Vector columnNames,
                                         String whereClause)
    {
      // For table T, columns A and B, and alias prefix P, the block reads: "DECLARE P0 T.A%TYPE;
      // P1 T.B%TYPE; CURSOR T1Cursor IS SELECT t.A, t.B FROM T t WHERE ... FOR UPDATE; BEGIN OPEN
      // T1Cursor; LOOP FETCH T1Cursor INTO P0, P1; EXIT WHEN T1Cursor%NOTFOUND; <assignments>
      // UPDATE T set ... WHERE CURRENT OF T1Cursor; END LOOP; CLOSE T1Cursor; END;". Alias i
      // always stands for columnNames.get(i).
      StringBuffer stBuf = new StringBuffer();
      
      stBuf.append( " DECLARE " );
      
      for (int i = 0; i < columnNames.size(); i++)
      {
        // %TYPE gives each alias variable the exact type of its column, including object and
        // collection types.
        stBuf.append( " " + WFSConstants.WFS_COL_ALIAS + i + " "
                             + tableName + "." + (String)columnNames.get(i) + "%TYPE; ");
      }
      
      stBuf.append( " CURSOR T1Cursor IS SELECT ");
      
      boolean firstTime = true;
      for (int i = 0; i < columnNames.size(); i++)
      {
        if ( firstTime == false)
        {
          stBuf.append(", ");
        }
        stBuf.append("t." + (String)columnNames.get(i));
        firstTime = false;
      }      
      // FOR UPDATE locks the selected rows and is what allows the WHERE CURRENT OF update inside
      // the loop.
      stBuf.append( " FROM " + tableName + " t WHERE " + whereClause
          + " FOR UPDATE; ");
      
      stBuf.append( " BEGIN ");
      stBuf.append( " OPEN T1Cursor; ");
      stBuf.append( " LOOP ");
      stBuf.append( " FETCH T1Cursor INTO ");
      
      firstTime = true;
      for (int i = 0; i < columnNames.size(); i++)
      {
        if ( firstTime == false)
        {
          stBuf.append(", ");
        }
        stBuf.append(WFSConstants.WFS_COL_ALIAS + i);
        firstTime = false;
      }      
      stBuf.append(";");
      
      // The exit test comes right after the fetch, so no assignments or update run once the cursor
      // is exhausted.
      stBuf.append( " EXIT WHEN T1Cursor%NOTFOUND; ");
      
      // The assignments run after each fetch, so they change the fetched aliases before the UPDATE
      // writes them back.
      stBuf.append( preUpdateStatements);
      
      stBuf.append( " UPDATE " + tableName + " set " + updateCommand +
                    " WHERE CURRENT OF T1Cursor; ");
      stBuf.append( " END LOOP; ");
      stBuf.append( " CLOSE T1Cursor; ");
      
      stBuf.append( " END;\n");
      
      return stBuf.toString();
    }
    
    // Builds the PL/SQL assignments for complex object properties (updateStr[0])
    // and the column settings of the cursor update (updateStr[1])
    static void processAssignment ( Connection conn,
                                    UpdateRequest request,
                                    WFSRequest wfsRequest,
                                    Hashtable pathCols,
                                    ArrayList bindParams,
                                    String[] updateStr,
                                    Vector columnNames)
        throws WFSException, SQLException, DataException, IOException
    {
      // For each array or object property, analysePath gives the column path and kind; the value
      // becomes a PL/SQL assignment to the cursor alias for that path, and the property is marked
      // in pathCols. A second pass assigns simple properties whose column the cursor already
      // fetches, and a final pass writes every fetched column back from its alias.
      try
      {
        Hashtable propertyPaths = new Hashtable();
        String typeNameNSURL = request.getTypeNameNSURL();
        String typeName = request.getTypeName();
        wfsRequest.getCacheManager().getFeatureTableName(typeNameNSURL + CacheConstants.NS_SEP + typeName);

        boolean isGml3 = false;
        if (wfsRequest.getCacheManager().isGML3(typeNameNSURL + CacheConstants.NS_SEP + typeName)) isGml3 = true;
        
        ArrayList properties = request.getProperties();
        // pathInfo is allocated once and overwritten by each analysePath call, so its values are
        // only valid for the current property.
        String[] pathInfo = new String[4];
        for (int i = 0; i < properties.size(); i++)
        {
          Object[] item = (Object[])properties.get(i);
          String propName = (String)item[0];
          Node propertyVal = (Node)item[1];
          String baseCol = null;
                  
          String[] kindPtr = new String[1];
          wfsRequest.analysePath( typeNameNSURL + CacheConstants.NS_SEP + typeName, propName, kindPtr, pathInfo,
                                  (Node)request.getPropertyNodes().get(i));
          // pathInfo[0] is kept per property; it is later given to populateCacheItem as the type
          // for values without a base column.
          propertyPaths.put( propName, pathInfo[0]);
        
          String columnName;
          // A dotted column path is split at the first '.', so "ADDR.STREET" gives base column
          // "ADDR" and attribute "STREET"; without a dot there is no base column.
          if ( pathInfo[0].indexOf(".") > -1)
          {
            baseCol = pathInfo[0].substring(0, pathInfo[0].indexOf("."));
            columnName = pathInfo[0].substring(pathInfo[0].indexOf(".")+1);
          }
          else columnName = pathInfo[0];
          
          if ( kindPtr[0].equals("1")) // array
          {
            // generateComplexColumnAlias adds any table column the path needs to columnNames and
            // returns the PL/SQL expression for the target.
            String colAlias = generateComplexColumnAlias( wfsRequest, typeNameNSURL + CacheConstants.NS_SEP + typeName,
                                                          propName, columnNames, (Node)request.getPropertyNodes().get(i));
            String valueStr;
            if (baseCol != null)
            {
              // Each non-whitespace child of the value element is an array element, numbered from
              // 1 in document order.
              Hashtable childValues = new Hashtable();
              int position = 1;
              if (propertyVal != null)
              {
                NodeList childNodes = WFSProcessor.getFirstNonWSChildNode(propertyVal).getChildNodes();
                for (int j = 0; j < childNodes.getLength(); j++)
                {
                  Node childNode = childNodes.item(j);
                  if (WFSProcessor.isNotWSNode(childNode))
                  {
                    String c_tagName = childNode.getLocalName();
                    String c_tagNameNSURL = childNode.getNamespaceURI();
                    logger.log(Level.FINEST, "c_tagNameNSURL : {0} c_tagName: {1}",
                               new Object[]{ c_tagNameNSURL, c_tagName });
                    // The element's tags are looked up by the type recorded in pathInfo[2] and
                    // pathInfo[1]; simple and complex elements are collected into childValues by
                    // different helpers.
                    ArrayList complexTags = wfsRequest.getCacheManager()
                        .getFeatureTypeComplexTags(pathInfo[2] + CacheConstants.NS_SEP + pathInfo[1]);
                    if (WFSUtil.isTagTypeSimple(c_tagName, complexTags, false, wfsRequest))
                      WFSProcessor.processArraySimpleNode(conn, childValues, null, childNode,
                                                          complexTags, wfsRequest, position++, isGml3);
                    else
                      WFSProcessor.processArrayComplexNode(conn, childValues, null, childNode,
                                                           complexTags, wfsRequest, position++, isGml3);
                  }
                }
                // populateDBArrBindParams turns the collected element values into the value
                // expression, adding any binds it needs to bindParams.
                valueStr = WFSProcessor.populateDBArrBindParams(bindParams, baseCol, columnName, conn, childValues);
              }
              else
                valueStr = "null";
            }
            else if (propertyVal != null)
            {
              // Without a base column the whole value is converted with the column path as its
              // type and bound as a single " ? ".
              CacheItem valueItem = new CacheItem();
              WFSProcessor.populateCacheItem( conn, wfsRequest, (String)propertyPaths.get(propName), "", valueItem,
                                              propertyVal, wfsRequest.getNSList(), wfsRequest.getScopedNSList(), isGml3);
              bindParams.add(valueItem);
              valueStr = " ? ";
            }
            else
              valueStr = "null";
            // Appends e.g. " P0.STREET :=  ? ; " to the assignment text.
            updateStr[0] = updateStr[0] + " " + colAlias + " := " + valueStr + "; ";
            pathCols.put(propName, "1");
          }
          else if ( kindPtr[0].equals("2")) // object
          {
            String colAlias = generateComplexColumnAlias( wfsRequest, typeNameNSURL + CacheConstants.NS_SEP + typeName,
                                                          propName, columnNames, (Node)request.getPropertyNodes().get(i));
            String valueStr;
            if (baseCol != null)
            {
              Hashtable childValues = new Hashtable();
              if (propertyVal != null)
              {
                // For an object, the first real child is the object element; its children and
                // attributes are collected into childValues.
                Node firstChild = WFSProcessor.getFirstNonWSChildNode(propertyVal);
                NodeList childNodes = firstChild.getChildNodes();
                for (int j = 0; j < childNodes.getLength(); j++)
                {
                  Node childNode = childNodes.item(j);
                  if (WFSProcessor.isNotWSNode(childNode))
                  {
                    String c_tagName = childNode.getLocalName();
                    String c_tagNameNSURL = childNode.getNamespaceURI();
                    logger.log(Level.FINEST, "c_tagNameNSURL : {0} c_tagName: {1}",
                               new Object[]{ c_tagNameNSURL, c_tagName });
                    ArrayList complexTags = wfsRequest.getCacheManager()
                        .getFeatureTypeComplexTags(pathInfo[2] + CacheConstants.NS_SEP + pathInfo[1]);
                    if (WFSUtil.isTagTypeSimple(c_tagName, complexTags, false, wfsRequest))
                      WFSProcessor.processSimpleNode(conn, childValues, null, childNode,
                                                     complexTags, wfsRequest, false, isGml3);
                    else if (WFSProcessor.isTagTypeArray(c_tagName, complexTags, false, wfsRequest))
                      WFSProcessor.processArrayNode(conn, childValues, null, childNode,
                                                    complexTags, wfsRequest, false, isGml3);
                    else
                      WFSProcessor.processComplexNode(conn, childValues, null, childNode,
                                                      complexTags, wfsRequest, false, isGml3);
                  }
                }
                // Attributes of the object element are added after its children, before
                // populateDBObjectBindParams builds the value expression.
                WFSProcessor.processFeatureTypeComplexTagAttrs(conn, childValues, firstChild, wfsRequest, isGml3);
                valueStr = WFSProcessor.populateDBObjectBindParams(bindParams, baseCol, columnName, conn, childValues);
              }
              else
                valueStr = "null";
            }
            else if (propertyVal != null)
            {
              CacheItem valueItem = new CacheItem();
              WFSProcessor.populateCacheItem( conn, wfsRequest, (String)propertyPaths.get(propName), "", valueItem,
                                              propertyVal, wfsRequest.getNSList(), wfsRequest.getScopedNSList(), isGml3);
              bindParams.add(valueItem);
              valueStr = " ? ";
            }
            else
              valueStr = "null";
            updateStr[0] = updateStr[0] + " " + colAlias + " := " + valueStr + "; ";
            pathCols.put(propName, "1");
          }
        }
        
        // simple properties whose column is already fetched by the cursor
        for (int i = 0; i < properties.size(); i++)
        {
          Object[] item = (Object[])properties.get(i);
          String propName = (String)item[0];
          // Runs after the first loop, once columnNames is complete. A simple property whose
          // column the cursor already fetches is assigned to that alias so the value survives the
          // write-back from updateStr[1].
          if (pathCols.get(propName) == null &&
              isInList(getPathColumn(wfsRequest, typeNameNSURL + CacheConstants.NS_SEP + typeName, propName,
                                     (Node)request.getPropertyNodes().get(i)), columnNames))
          {
            String colAlias = generateComplexColumnAlias( wfsRequest, typeNameNSURL + CacheConstants.NS_SEP + typeName,
                                                          propName, columnNames, (Node)request.getPropertyNodes().get(i));
            Node propertyVal = (Node)item[1];
            if (propertyVal != null)
            {
              CacheItem valueItem = new CacheItem();
              WFSProcessor.populateCacheItem( conn, wfsRequest, (String)propertyPaths.get(propName), "", valueItem,
                                              propertyVal, wfsRequest.getNSList(), wfsRequest.getScopedNSList(), isGml3);
              bindParams.add(valueItem);
              updateStr[0] = updateStr[0] + " " + colAlias + " := ? ; ";
            }
            else
              updateStr[0] = updateStr[0] + " " + colAlias + " := null ; ";
          }
        }
        
        // Write-back list, e.g. "A = P0, B = P1" for columns A and B; separators go only between
        // pairs.
        for (int i = 0; i < columnNames.size(); i++)
        {
          String colName = (String)columnNames.get(i);
          updateStr[1] = updateStr[1] + colName + " = " + WFSConstants.WFS_COL_ALIAS + i;
          if (i < columnNames.size() - 1)
            updateStr[1] = updateStr[1] + ", ";
        }
      }
      catch( DateException dateEx)
      {
        // A DateException during value conversion is raised as WFS-1024.
        WFSProcessor.throwWFSException( wfsRequest, "WFS-1024", dateEx);
      }
    }
    
    /**
     * Linear search by String.equals over the cursor column names.
     */
    static boolean isInList( String colName, Vector columnNames)
    {
      for (int i = 0; i < columnNames.size(); i++)
      {
        if (colName.equals((String)columnNames.get(i))) return true;
      }
      return false;
    }
    
    /**
     * Linear search by equals over any list.
     */
    static boolean isInArrayList( String item, ArrayList list)
    {
      for (int i = 0; i < list.size(); i++)
      {
        if (item.equals(list.get(i))) return true;
      }
      return false;
    }
    
    /**
     * Position of the first equal entry, or -1; for columns A and B, getColIndex("B") gives 1.
     */
    static int getColIndex( String colName, Vector columnNames)
    {
      for (int i = 0; i < columnNames.size(); i++)
      {
        if (colName.equals((String)columnNames.get(i))) return i;
      }
      return -1;
    }
    
    // Maps a property path to the PL/SQL expression over the cursor column aliases,
    // registering the referenced table columns in columnNames
    static String generateComplexColumnAlias( WFSRequest wfsRequest,
                                              String typeName,
                                              String propertyNamePath,
                                              Vector columnNames,
                                              Node propertyNode)
        throws WFSException
    {
      // Walks the '/'-separated path one segment at a time and keeps the tag type and name of the
      // last step in lastTagType, lastTagName and the related variables. The first real segment
      // chooses a table column and appends its alias; later segments append ".attribute" or
      // "(index)" according to the type of the previous step. Segments that match nothing add no
      // text.
      StringTokenizer st = new StringTokenizer(propertyNamePath, "/");
      logger.log(Level.FINEST, "propertyNamePath : {0}", propertyNamePath);
      StringBuffer aliasBuf = new StringBuffer("");
      boolean firstSegment = true;
      String lastTagType = null;
      String lastTagTypeNS = null;
      String lastColumnDataType = null;
      String lastTagName = null;
      String lastTagNameNS = null;
      String prevTagType = null;
      String prevTagTypeNS = null;
      ArrayList nsList = null;
      // Prefixes are resolved only against a transaction request's namespace list; other request
      // types pass null.
      if (wfsRequest.getType() == WFSRequest.TRANSACTION)
        nsList = ((TransactionRequest)wfsRequest.getRequest()).getNSList();
      int rootSkipped = 0;
      int depth = 0;
      while (st.hasMoreTokens())
      {
        String pathSegment = st.nextToken();
        // A segment without a resolvable namespace falls back to the feature type's namespace.
        String itemNameNs = CacheManager.getNsUrlSegment(
            WFSProcessor.getFullyQualifiedPropertyName(pathSegment, nsList, wfsRequest, propertyNode));
        if (itemNameNs == null)
          itemNameNs = CacheManager.getNsUrlSegment(typeName);
        String itemName = wfsRequest.getCacheManager().getNameSegment(
            WFSProcessor.getFullyQualifiedPropertyName(pathSegment, nsList, wfsRequest, propertyNode));
        // A leading segment equal to the feature type name is skipped once, so "ns:Road/ns:name"
        // and "ns:name" reach the same column.
        if (rootSkipped == 0)
        {
          String typeNameSegment = wfsRequest.getCacheManager().getNameSegment(typeName);
          String typeNameNs = CacheManager.getNsUrlSegment(typeName);
          // a leading segment naming the feature type itself is skipped
          if (WFSUtil.trimNS(pathSegment).equals(typeNameSegment))
          {
            if (pathSegment.indexOf(":") > -1)
            {
              String prefix = pathSegment.substring(0, pathSegment.indexOf(":"));
              if (nsList != null)
              {
                for (int j = 0; j < nsList.size(); j++)
                {
                  String[] nsEntry = (String[])nsList.get(j);
                  // WFS-1007 is raised when another declared prefix maps to the type's namespace,
                  // and the prefix used here is neither that one nor declared in scope at the
                  // property node.
                  if (nsEntry[1].equals(typeNameNs) && !nsEntry[0].equals("xmlns") && !nsEntry[0].equals(prefix)
                      && WFSProcessor.resolveNSValue(wfsRequest.getScopedNSList(), propertyNode, "xmlns:" + prefix) == null)
                  {
                    WFSProcessor.throwWFSException(wfsRequest, "WFS-1007", null);
                  }
                }
              }
            }
            rootSkipped++;
            continue;
          }
        }
        if (firstSegment)
        {
          logger.log(Level.FINEST, "First Path Segment: {0}", pathSegment);
          depth = 1;
          // An attribute as the first segment names a feature-type attribute column, and nothing
          // may follow it.
          if (WFSProcessor.isAttribute(pathSegment))
          {
            String attrName = pathSegment.substring(1);
            ArrayList attrs = (ArrayList)wfsRequest.getCacheManager().getFeatureTypeAttrs().get(typeName);
            for (int j = 0; j < attrs.size(); j++)
            {
              Hashtable attr = (Hashtable)attrs.get(j);
              if (((String)attr.get(CacheConstants.ATTRNAME)).equals(attrName))
              {
                String colName = (String)attr.get(CacheConstants.COLUMNNAME);
                int colIndex;
                // Each column is added once: a second path on the same column reuses its index, so
                // both refer to the same alias and the same fetched value.
                if (!isInList(colName, columnNames))
                {
                  columnNames.add(colName);
                  colIndex = columnNames.size() - 1;
                }
                else colIndex = getColIndex(colName, columnNames);
                aliasBuf.append(WFSConstants.WFS_COL_ALIAS + colIndex);
                if (st.hasMoreTokens())
                  WFSProcessor.throwWFSException(wfsRequest, "WFS-1007", null);
              }
            }
          }
          else
          {
            logger.log(Level.FINEST, "typeName : {0}", typeName);
            logger.log(Level.FINEST, "itemName : {0}", itemName);
            logger.log(Level.FINEST, "itemNameNs : {0}", itemNameNs);
            // An element as the first segment is matched against the feature type's tags by name
            // and namespace URL.
            ArrayList tags = (ArrayList)wfsRequest.getCacheManager().getFeatureTypeTags().get(typeName);
            for (int j = 0; j < tags.size(); j++)
            {
              Hashtable tag = (Hashtable)tags.get(j);
              String attrName = (String)tag.get(CacheConstants.ATTRNAME);
              String attrNameNs = (String)tag.get(CacheConstants.ATTRNAMENSURL);
              logger.log(Level.FINEST, "attrName : {0}", attrName);
              logger.log(Level.FINEST, "attrNameNs : {0}", attrNameNs);
              if (attrName.equals(itemName) && attrNameNs.equals(itemNameNs))
              {
                // The previous type is kept because deeper attribute lookups are keyed by the
                // parent type and the current tag.
                prevTagType = lastTagType;
                prevTagTypeNS = lastTagTypeNS;
                lastTagType = (String)tag.get(CacheConstants.ATTRTYPE);
                lastTagTypeNS = (String)tag.get(CacheConstants.ATTRTYPENSURL);
                lastColumnDataType = (String)tag.get(CacheConstants.COLUMN_DATA_TYPE);
                lastTagName = attrName;
                lastTagNameNS = (String)tag.get(CacheConstants.ATTRNAMENSURL);
                String colName = (String)tag.get(CacheConstants.COLUMNNAME);
                int colIndex;
                if (!isInList(colName, columnNames))
                {
                  columnNames.add(colName);
                  colIndex = columnNames.size() - 1;
                }
                else colIndex = getColIndex(colName, columnNames);
                aliasBuf.append(WFSConstants.WFS_COL_ALIAS + colIndex);
                logger.log(Level.FINEST, "lastTagTypeNS : {0}", lastTagTypeNS);
                logger.log(Level.FINEST, "lastTagType : {0}", lastTagType);
              }
            }
          }
        }
        else
        {
          // depth counts the real segments; depth 2 means the step directly below the column.
          depth++;
          if (WFSProcessor.isAttribute(pathSegment))
          {
            // An attribute directly under a column is looked up either among the tag's own
            // attributes, when the column holds a simple type, or among the attributes of the
            // column's complex type.
            if (depth == 2)
            {
              if (WFSUtil.isSimple(lastColumnDataType))
              {
                String attrName = pathSegment.substring(1);
                ArrayList attrs = (ArrayList)wfsRequest.getCacheManager().getFeatureTypeTagAttrs()
                    .get(typeName + CacheConstants.FIELD_SEP + lastTagNameNS + CacheConstants.NS_SEP + lastTagName);
                for (int j = 0; j < attrs.size(); j++)
                {
                  Hashtable attr = (Hashtable)attrs.get(j);
                  if (((String)attr.get(CacheConstants.ATTRNAME)).equals(attrName))
                  {
                    String colName = (String)attr.get(CacheConstants.COLUMNNAME);
                    // Drops the text from the first '.' onward before appending the attribute's
                    // column, so the attribute's column replaces everything after the first '.'.
                    aliasBuf = aliasBuf.delete(aliasBuf.toString().indexOf("."), aliasBuf.length());
                    aliasBuf.append("." + colName);
                    if (st.hasMoreTokens())
                      WFSProcessor.throwWFSException(wfsRequest, "WFS-1007", null);
                  }
                }
              }
              else
              {
                String attrName = pathSegment.substring(1);
                ArrayList attrs = (ArrayList)wfsRequest.getCacheManager().getFeatureTypeComplexTagAttrs()
                    .get(lastTagTypeNS + CacheConstants.NS_SEP + lastTagType + CacheConstants.FIELD_SEP);
                for (int j = 0; j < attrs.size(); j++)
                {
                  Hashtable attr = (Hashtable)attrs.get(j);
                  if (((String)attr.get(CacheConstants.XML_TYPEATTRNAME)).equals(attrName))
                  {
                    String dbAttrName = (String)attr.get(CacheConstants.DB_ATTRNAME);
                    aliasBuf.append("." + dbAttrName);
                    if (st.hasMoreTokens())
                      WFSProcessor.throwWFSException(wfsRequest, "WFS-1007", null);
                  }
                }
              }
            }
            else if (WFSUtil.isSimple(lastColumnDataType))
            {
              // Deeper attributes of a simple tag are looked up under the parent type combined
              // with the tag name.
              String attrName = pathSegment.substring(1);
              ArrayList attrs = (ArrayList)wfsRequest.getCacheManager().getFeatureTypeComplexTagAttrs()
                  .get(prevTagTypeNS + CacheConstants.NS_SEP + prevTagType + CacheConstants.FIELD_SEP + lastTagNameNS
                       + CacheConstants.NS_SEP + lastTagName);
              for (int j = 0; j < attrs.size(); j++)
              {
                Hashtable attr = (Hashtable)attrs.get(j);
                if (((String)attr.get(CacheConstants.XML_TYPEATTRNAME)).equals(attrName))
                {
                  String dbAttrName = (String)attr.get(CacheConstants.DB_ATTRNAME);
                  aliasBuf.append("." + dbAttrName);
                  if (st.hasMoreTokens())
                    WFSProcessor.throwWFSException(wfsRequest, "WFS-1007", null);
                }
              }
            }
            else
            {
              String attrName = pathSegment.substring(1);
              ArrayList attrs = (ArrayList)wfsRequest.getCacheManager().getFeatureTypeComplexTagAttrs()
                  .get(lastTagTypeNS + CacheConstants.NS_SEP + lastTagType + CacheConstants.FIELD_SEP);
              for (int j = 0; j < attrs.size(); j++)
              {
                Hashtable attr = (Hashtable)attrs.get(j);
                if (((String)attr.get(CacheConstants.XML_TYPEATTRNAME)).equals(attrName))
                {
                  String dbAttrName = (String)attr.get(CacheConstants.DB_ATTRNAME);
                  aliasBuf.append("." + dbAttrName);
                  if (st.hasMoreTokens())
                    WFSProcessor.throwWFSException(wfsRequest, "WFS-1007", null);
                }
              }
            }
          }
          else if (wfsRequest.getCacheManager().isCollectionRef(lastTagTypeNS + CacheConstants.NS_SEP + lastTagType))
          {
            // For a collection type, the segment gives the element index and the first complex tag
            // describes the element type.
            int collectionIndex = wfsRequest.getCacheManager().getCollectionIndex(pathSegment);
            Hashtable tag = (Hashtable)wfsRequest.getCacheManager()
                .getFeatureTypeComplexTags(lastTagTypeNS + CacheConstants.NS_SEP + lastTagType).get(0);
            String tagName = (String)tag.get(CacheConstants.XML_TYPEATTRNAME);
            String tagNameNs = (String)tag.get(CacheConstants.XML_TYPEATTRNAMENSURL);
            if (tagName.equals(itemName) && tagNameNs.equals(itemNameNs))
            {
              prevTagType = lastTagType;
              prevTagTypeNS = lastTagTypeNS;
              lastTagType = (String)tag.get(CacheConstants.XML_TYPEATTRTYPE);
              lastTagTypeNS = (String)tag.get(CacheConstants.XML_TYPEATTRTYPENSURL);
              String dbArrType = (String)tag.get(CacheConstants.DBARRTYPE);
              lastTagName = tagName;
              lastTagNameNS = (String)tag.get(CacheConstants.XML_TYPEATTRNAMENSURL);
              // The collection's database type, with dots replaced by underscores, is the key for
              // its package name; e.g. "A.B" becomes "A_B".
              lastColumnDataType = dbArrType.replace('.', '_');
              String packageName = (String)wfsRequest.getCacheManager().getWFSCollectionPackageMap().get(lastColumnDataType);
              try
              {
                // The package name is only checked for length here; a bad name is raised as a
                // WFSException carrying the SQL message.
                Util.checkSQLName(packageName, CacheConstants.ObjNameMaxLen);
              }
              catch (SQLException sqle)
              {
                throw new WFSException(sqle.getMessage());
              }
              // Appends the element subscript, e.g. "P0(2)".
              aliasBuf.append("(" + collectionIndex + ")");
            }
          }
          else
          {
            // A nested element of an object type appends its database attribute name, e.g.
            // ".STREET".
            ArrayList complexTags = wfsRequest.getCacheManager()
                .getFeatureTypeComplexTags(lastTagTypeNS + CacheConstants.NS_SEP + lastTagType);
            logger.log(Level.FINEST, "{0} : {1}", new Object[]{ lastTagTypeNS, lastTagType });
            for (int j = 0; j < complexTags.size(); j++)
            {
              Hashtable tag = (Hashtable)complexTags.get(j);
              String tagName = (String)tag.get(CacheConstants.XML_TYPEATTRNAME);
              String tagNameNs = (String)tag.get(CacheConstants.XML_TYPEATTRNAMENSURL);
              if (tagName.equals(itemName) && tagNameNs.equals(itemNameNs))
              {
                prevTagType = lastTagType;
                prevTagTypeNS = lastTagTypeNS;
                lastTagType = (String)tag.get(CacheConstants.XML_TYPEATTRTYPE);
                lastTagTypeNS = (String)tag.get(CacheConstants.XML_TYPEATTRTYPENSURL);
                lastColumnDataType = (String)tag.get(CacheConstants.DB_ATTRTYPE);
                lastTagName = tagName;
                lastTagNameNS = (String)tag.get(CacheConstants.XML_TYPEATTRNAMENSURL);
                String dbAttrName = (String)tag.get(CacheConstants.DB_ATTRNAME);
                aliasBuf.append("." + dbAttrName);
              }
            }
          }
        }
        firstSegment = false;
      }
      // Unmatched segments leave no text, so the alias holds only the parts that matched.
      return aliasBuf.toString();
    }
    
    // Returns the table column of the first segment of a property path, or null
    static String getPathColumn( WFSRequest wfsRequest,
                                 String typeName,
                                 String propertyNamePath,
                                 Node propertyNode)
        throws WFSException
    {
      // Same namespace handling and leading type-name skipping as generateComplexColumnAlias, but
      // it stops at the first real segment and returns only that segment's table column.
      StringTokenizer st = new StringTokenizer(propertyNamePath, "/");
      boolean firstSegment = true;
      ArrayList nsList = null;
      // GetFeature and GetFeatureWithLock requests use their own namespace list, transactions
      // theirs, and any other type has none.
      if (wfsRequest.getType() != WFSRequest.GETFEATURE && wfsRequest.getType() != WFSRequest.GETFEATUREWITHLOCK)
      {
        if (wfsRequest.getType() == WFSRequest.TRANSACTION)
          nsList = ((TransactionRequest)wfsRequest.getRequest()).getNSList();
      }
      else
        nsList = ((GetFeatureRequest)wfsRequest.getRequest()).getNSList();
      int rootSkipped = 0;
      while (st.hasMoreTokens())
      {
        String pathSegment = st.nextToken();
        String itemNameNs = CacheManager.getNsUrlSegment(
            WFSProcessor.getFullyQualifiedPropertyName(pathSegment, nsList, wfsRequest, propertyNode));
        if (itemNameNs == null)
          itemNameNs = CacheManager.getNsUrlSegment(typeName);
        String itemName = wfsRequest.getCacheManager().getNameSegment(
            WFSProcessor.getFullyQualifiedPropertyName(pathSegment, nsList, wfsRequest, propertyNode));
        if (rootSkipped == 0)
        {
          String typeNameSegment = wfsRequest.getCacheManager().getNameSegment(typeName);
          String typeNameNs = CacheManager.getNsUrlSegment(typeName);
          // a leading segment naming the feature type itself is skipped
          if (WFSUtil.trimNS(pathSegment).equals(typeNameSegment))
          {
            // Same prefix check as in generateComplexColumnAlias: a conflicting prefix for the
            // type's namespace raises WFS-1007.
            if (pathSegment.indexOf(":") > -1)
            {
              String prefix = pathSegment.substring(0, pathSegment.indexOf(":"));
              if (wfsRequest.getType() == WFSRequest.GETFEATURE || wfsRequest.getType() == WFSRequest.GETFEATUREWITHLOCK)
                nsList = ((GetFeatureRequest)wfsRequest.getRequest()).getNSList();
              if (nsList != null)
              {
                for (int j = 0; j < nsList.size(); j++)
                {
                  String[] nsEntry = (String[])nsList.get(j);
                  if (nsEntry[1].equals(typeNameNs) && !nsEntry[0].equals("xmlns") && !nsEntry[0].equals(prefix)
                      && WFSProcessor.resolveNSValue(wfsRequest.getScopedNSList(), propertyNode, "xmlns:" + prefix) == null)
                  {
                    WFSProcessor.throwWFSException(wfsRequest, "WFS-1007", null);
                  }
                }
              }
            }
            rootSkipped++;
            continue;
          }
        }
        if (firstSegment)
        {
          // An attribute segment returns its column at once, and any further segment raises
          // WFS-1007.
          if (WFSProcessor.isAttribute(pathSegment))
          {
            String attrName = pathSegment.substring(1);
            ArrayList attrs = (ArrayList)wfsRequest.getCacheManager().getFeatureTypeAttrs().get(typeName);
            for (int j = 0; j < attrs.size(); j++)
            {
              Hashtable attr = (Hashtable)attrs.get(j);
              if (((String)attr.get(CacheConstants.ATTRNAME)).equals(attrName))
              {
                String colName = (String)attr.get(CacheConstants.COLUMNNAME);
                if (st.hasMoreTokens())
                  WFSProcessor.throwWFSException(wfsRequest, "WFS-1007", null);
                return colName;
              }
            }
          }
          else
          {
            // An element segment returns the column of the tag with the same name and namespace
            // URL.
            ArrayList tags = (ArrayList)wfsRequest.getCacheManager().getFeatureTypeTags().get(typeName);
            for (int j = 0; j < tags.size(); j++)
            {
              Hashtable tag = (Hashtable)tags.get(j);
              String attrName = (String)tag.get(CacheConstants.ATTRNAME);
              String attrNameNs = (String)tag.get(CacheConstants.ATTRNAMENSURL);
              if (attrName.equals(itemName) && attrNameNs.equals(itemNameNs))
                return (String)tag.get(CacheConstants.COLUMNNAME);
            }
          }
        }
        // After the first real segment nothing else can match, so the loop ends and null is
        // returned.
        firstSegment = false;
      }
      // Also returned for an empty path or one that names only the feature type.
      return null;
    }
}
