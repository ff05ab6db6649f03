/*
 * Stand-in for the security library's input/output validator (oracle.spatial.esapi.DataValidator).
 */
package oracle.spatial.esapi;

public class DataValidator {

    /**
     * Drops control characters (other than tab and line breaks); with escapeMarkup also replaces the
     * characters that have a meaning in HTML/XML by their entities. null stays null.
     */
    public static String sanitize(String value, boolean escapeMarkup) {
        if (value == null)
            return null;
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            if (c < 0x20 && c != '\t' && c != '\n' && c != '\r')
                continue;
            if (escapeMarkup) {
                switch (c) {
                    case '&': sb.append("&amp;"); continue;
                    case '<': sb.append("&lt;"); continue;
                    case '>': sb.append("&gt;"); continue;
                    case '"': sb.append("&quot;"); continue;
                    case '\'': sb.append("&#39;"); continue;
                    default:
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
