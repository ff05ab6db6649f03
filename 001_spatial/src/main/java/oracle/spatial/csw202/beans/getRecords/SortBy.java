/*
 * Maps ogc:SortBy as an ordered list of SortProperty entries, each marshalled as PropertyName
 * followed by SortOrder.
 */
package oracle.spatial.csw202.beans.getRecords;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * ogc:SortBy: the properties that order the records, each ascending (ASC) or descending (DESC).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class SortBy
{
  /**
   * Element names give this namespace explicitly, since the package default would place them in
   * the CSW namespace.
   */
  static final String OGC = "http://www.opengis.net/ogc";

  @XmlElement(name = "SortProperty", namespace = OGC)
  private List<SortProperty> sortProperty = new ArrayList<SortProperty>();

  /**
   * The live list; adding or removing entries changes what is marshalled.
   */
  public List<SortProperty> getSortProperty()
  {
    return sortProperty;
  }

  @XmlAccessorType(XmlAccessType.FIELD)
  @XmlType(propOrder = { "propertyName", "sortOrder" })
  public static class SortProperty
  {
    @XmlElement(name = "PropertyName", namespace = OGC)
    private String propertyName;
    @XmlElement(name = "SortOrder", namespace = OGC)
    private String sortOrder;

    public SortProperty()
    {
    }

    // sortOrder is stored as given, and nothing here limits it to ASC or DESC; a null value leaves
    // the SortOrder element out.
    public SortProperty(String propertyName, String sortOrder)
    {
      this.propertyName = propertyName;
      this.sortOrder = sortOrder;
    }

    public String getPropertyName()
    {
      return propertyName;
    }

    public String getSortOrder()
    {
      return sortOrder;
    }
  }
}
