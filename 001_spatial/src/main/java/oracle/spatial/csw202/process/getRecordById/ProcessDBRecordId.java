/*
 * Runs the GetRecordById query through the shared GetRecords query code.
 */
package oracle.spatial.csw202.process.getRecordById;

import java.util.ArrayList;
import java.util.List;

import oracle.spatial.csw202.process.getRecords.ProcessDB;
import oracle.spatial.ows.exception.OWSException;
import oracle.spatial.ws.cache.CacheItem;

import org.w3c.dom.Document;

/**
 * Runs the GetRecordById query.
 */
public class ProcessDBRecordId
{
  public static void runQueryRecordId(String ns, String sql, List<CacheItem> binds, List<Document> records) throws OWSException
  {
    // Copies binds into a new ArrayList<Object> for ProcessDB.runQuery, so the caller's list is
    // not handed on.
    ProcessDB.runQuery(ns, sql, new ArrayList<Object>(binds), records);
  }
}
