/*
 * Holds a CSW constraint as a version attribute plus its child elements, which stay unmapped.
 */
package oracle.spatial.csw202.beans.getRecords;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * csw:Constraint: the version of the constraint language and its content (an ogc:Filter) as DOM
 * elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Constraint
{
  @XmlAttribute
  private String version;

  @XmlAnyElement
  private List<Object> elementList = new ArrayList<Object>();

  public Constraint()
  {
  }

  /**
   * Uses the given list itself; a null list makes getElementList return null.
   */
  public Constraint(String version, List<Object> elementList)
  {
    this.version = version;
    this.elementList = elementList;
  }

  public String getVersion()
  {
    return version;
  }

  public List<Object> getElementList()
  {
    return elementList;
  }
}
