/*
 * Helpers for tests that run the web application. copy switches JNDI to StandInJndi and lays the
 * WEB-INF tree under a chosen root. parse and xpath read the XML answers back, and parse's
 * namespace awareness is what lets xpath's prefixes match.
 */
package testsupport;

import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.Map;
import java.util.stream.Stream;

import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/** The web application as the tests run it: a copy of its WEB-INF on the stand-in database, and XML answers. */
public final class Webapp {

    private Webapp() {
    }

    /** Copies src/main/webapp/WEB-INF under root (the web root) and points JNDI at the stand-in database. */
    public static Path copy(Path root) throws IOException {
        StandInJndi.use();
        Path src = Paths.get("src/main/webapp/WEB-INF");
        // Files.walk lists a directory before its contents, so each directory exists before files
        // are copied into it; the first entry is WEB-INF itself, whose relative path is empty.
        try (Stream<Path> files = Files.walk(src)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                // Resolving the relative path as a string rather than as a Path lets root lie on a
                // different file system provider.
                Path t = root.resolve("WEB-INF").resolve(src.relativize(f).toString());
                // Files.copy runs without REPLACE_EXISTING, so copying onto a root that already
                // holds these files throws FileAlreadyExistsException.
                if (Files.isDirectory(f))
                    Files.createDirectories(t);
                else
                    Files.copy(f, t);
            }
        }
        return root;
    }

    public static Document parse(String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    /** The XPath expression's string value, its prefixes bound by ns. */
    public static String xpath(Document doc, String expr, Map<String, String> ns) throws Exception {
        XPath xp = XPathFactory.newInstance().newXPath();
        xp.setNamespaceContext(new NamespaceContext() {
            public String getNamespaceURI(String p) { return ns.getOrDefault(p, ""); }
            public String getPrefix(String uri) { return null; }
            public Iterator<String> getPrefixes(String uri) { return null; }
        });
        // A path that selects nothing gives the empty string, not null.
        return xp.evaluate(expr, doc);
    }
}
