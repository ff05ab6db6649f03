/*
 * Stand-in for the XML parser library's DOM parser (oracle.xml.parser.v2.DOMParser), on Xerces.
 * Namespace-aware; the document it builds is an XMLDocument whose elements are XMLElements.
 */
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.net.URL;

import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class DOMParser {

    public static final int NONVALIDATING = 0;

    private PrintStream errorStream;
    private boolean preserveWhitespace = true;
    private boolean showWarnings;
    private XMLDocument document;

    public void setErrorStream(OutputStream out) {
        errorStream = out instanceof PrintStream ? (PrintStream) out : new PrintStream(out, true);
    }

    /** Only the non-validating mode is offered. */
    public void setValidationMode(int mode) {
    }

    public void setPreserveWhitespace(boolean preserve) {
        preserveWhitespace = preserve;
    }

    public void showWarnings(boolean show) {
        showWarnings = show;
    }

    public void parse(Reader reader) throws SAXException, IOException {
        parse(new InputSource(reader));
    }

    public void parse(InputStream in) throws SAXException, IOException {
        parse(new InputSource(in));
    }

    public void parse(URL url) throws SAXException, IOException {
        parse(new InputSource(url.toString()));
    }

    public void parse(InputSource source) throws SAXException, IOException {
        org.apache.xerces.parsers.DOMParser p = new org.apache.xerces.parsers.DOMParser();
        p.setFeature("http://xml.org/sax/features/namespaces", true);
        p.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
        p.setProperty("http://apache.org/xml/properties/dom/document-class-name", XMLDocument.class.getName());
        p.setErrorHandler(new ErrorHandler() {
            public void warning(SAXParseException e) {
                if (showWarnings && errorStream != null)
                    errorStream.println("Warning: " + e.getMessage());
            }

            public void error(SAXParseException e) {
                if (errorStream != null)
                    errorStream.println("Error: " + e.getMessage());
            }

            public void fatalError(SAXParseException e) throws SAXException {
                throw e;
            }
        });
        p.parse(source);
        document = (XMLDocument) p.getDocument();
        if (!preserveWhitespace)
            dropWhitespace(document);
    }

    public XMLDocument getDocument() {
        return document;
    }

    private static void dropWhitespace(Node node) {
        Node c = node.getFirstChild();
        while (c != null) {
            Node next = c.getNextSibling();
            if (c.getNodeType() == Node.TEXT_NODE && c.getNodeValue().trim().isEmpty())
                node.removeChild(c);
            else
                dropWhitespace(c);
            c = next;
        }
    }
}
