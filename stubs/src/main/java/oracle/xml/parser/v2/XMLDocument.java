/*
 * Stand-in for the XML parser library's DOM document (oracle.xml.parser.v2.XMLDocument), built on Xerces:
 * every element this document creates, parsed or built, is an XMLElement.
 */
package oracle.xml.parser.v2;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLDocument extends DocumentImpl {

    public XMLDocument() {
        super();
    }

    @Override
    public Element createElement(String tagName) throws DOMException {
        return new XMLElement(this, null, tagName);
    }

    @Override
    public Element createElementNS(String namespaceURI, String qualifiedName) throws DOMException {
        return new XMLElement(this, namespaceURI, qualifiedName);
    }

    @Override
    public Element createElementNS(String namespaceURI, String qualifiedName, String localpart) throws DOMException {
        return new XMLElement(this, namespaceURI, qualifiedName, localpart);
    }

    /** Writes the document as XML text. */
    /**
     * A copy of this document that is an XMLDocument too.
     */
    @Override
    public Node cloneNode(boolean deep) {
        XMLDocument copy = new XMLDocument();
        cloneNode(copy, deep);
        return copy;
    }

    public void print(Writer out) throws java.io.IOException {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            t.transform(new DOMSource(this), new StreamResult(out));
            out.flush();
        } catch (javax.xml.transform.TransformerException e) {
            throw new java.io.IOException(e.getMessage(), e);
        }
    }

    public void print(PrintWriter out) throws java.io.IOException {
        print((Writer) out);
    }

    public void print(OutputStream out) throws java.io.IOException {
        print(new OutputStreamWriter(out, StandardCharsets.UTF_8));
    }

    @Override
    public String toString() {
        StringWriter w = new StringWriter();
        try {
            print(w);
        } catch (java.io.IOException e) {
            return super.toString();
        }
        return w.toString();
    }
}
