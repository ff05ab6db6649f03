package oracle.spatial.wfs;

import java.io.StringWriter;
import java.util.ArrayList;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

/**
 * Static helpers of the WFS request processing.
 */
public class WFSUtil {

    private WFSUtil() {
    }

    /**
     * The document (or node) as XML text; the error text when it cannot be written.
     */
    public static String convertXMLToString(Node doc) {
        if (doc == null)
            return null;
        try {
            Transformer tr = TransformerFactory.newInstance().newTransformer();
            StringWriter sw = new StringWriter();
            tr.transform(new DOMSource(doc), new StreamResult(sw));
            return sw.toString();
        } catch (Exception e) {
            return e.toString();
        }
    }

    /**
     * True for a non-empty string of ASCII digits only.
     */
    public static boolean containingOnlyNumbers(String s) {
        if (s == null || s.length() == 0)
            return false;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) < '0' || s.charAt(i) > '9')
                return false;
        }
        return true;
    }

    /**
     * True when s is not an element of list (null elements and null s compare equal).
     */
    public static boolean isNotIn(String s, ArrayList list) {
        for (Object o : list) {
            if (s == null ? o == null : s.equals(o))
                return false;
        }
        return true;
    }
}
