/*
 * Plain holder filled through setters during a transaction operation and read back by package
 * code; it does no checking of its own.
 */
package oracle.spatial.wfs;

import java.util.ArrayList;

/**
 * What one operation of a transaction changed in a feature table, kept so that the cache rows of
 * a cached feature type can be refreshed after the commit: the operation type (2 = update), the
 * feature type, and a predicate on alias t with its binds that selects the changed rows.
 * toBeDeletedKeys holds the rows whose id changed.
 */
public class DBOperationMetaData
{
  /**
   * No getter exists for opType, so outside the package it can only be set.
   */
  int opType;
  String featureTypeNameNS;
  String featureTypeName;
  String selectCriteria;
  /**
   * Raw list of bind values, kept as given without copying, for the placeholders of
   * selectCriteria.
   */
  ArrayList bindParams;
  ArrayList<String> toBeDeletedKeys;

  public DBOperationMetaData() {}

  public void setOpType(int opType) { this.opType = opType; }

  public void setFeatureTypeNameNS(String ns) { featureTypeNameNS = ns; }

  public String getFeatureTypeNameNS() { return featureTypeNameNS; }

  public void setFeatureTypeName(String name) { featureTypeName = name; }

  public String getFeatureTypeName() { return featureTypeName; }

  public void setSelectCriteria(String selectCriteria) { this.selectCriteria = selectCriteria; }

  public String getSelectCriteria() { return selectCriteria; }

  public void setBindParams(ArrayList bindParams) { this.bindParams = bindParams; }

  public ArrayList getBindParams() { return bindParams; }

  /**
   * The list is stored as given, not copied, and has no getter, so outside the package it can only
   * be set.
   */
  public void setToBeDeletedKeys(ArrayList<String> keys) { toBeDeletedKeys = keys; }
}
