/*
 * A mutable pair of type code and value. bindInputParams picks the JDBC setter from the type, and
 * getCacheItem builds one from a result column.
 */
package oracle.spatial.ws.cache;

/**
 * A typed value bound to a statement placeholder: the type is a java.sql.Types code or one of
 * CacheConstants.SPATIAL_TYPE and XML_TYPE.
 */
public class CacheItem {

    private int type;
    private Object content;

    public CacheItem() {
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void setContent(Object content) {
        this.content = content;
    }

    public Object getContent() {
        return content;
    }

    /**
     * The content as a string, or null when there is none.
     */
    public String strVal() {
        // Uses the content's toString, so a BigDecimal 1.50 gives "1.50".
        return content == null ? null : content.toString();
    }
}
