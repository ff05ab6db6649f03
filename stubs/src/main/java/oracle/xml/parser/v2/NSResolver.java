/*
 * Stand-in for the XML parser library's namespace resolver type taken by XMLElement.selectNodes.
 */
package oracle.xml.parser.v2;

public interface NSResolver {
    /** The namespace URI bound to the prefix, or null. */
    String resolveNamespacePrefix(String prefix);
}
