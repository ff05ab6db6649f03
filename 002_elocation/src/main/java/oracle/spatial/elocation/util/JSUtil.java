/*
 * Builds a JavaScript snippet that stores text content in a single-quoted variable and passes it
 * to MVXMLHttpRequest.callBack, and provides number-formatting and quote-escaping helpers.
 * getJSResponse strips the callback id to identifier characters and escapes the content before
 * concatenating them.
 */
package oracle.spatial.elocation.util;

import java.text.DecimalFormat;

public class JSUtil
{
  public static String getJSResponse(String content, String callbackId)
  {
    // Content that already contains "_CBVar" is returned without being wrapped again.
    if ((content != null) && (content.contains("_CBVar"))) {
      return content;
    }
    // A null id stays null and is printed as "null" by the concatenation.
    callbackId = toIdentifierPart(callbackId);
    return "var _CBVar" + callbackId + "='" + escapeQuoteAndReturn(content, '\'') + "';\n" + "MVXMLHttpRequest.callBack('" + callbackId + "',_CBVar" + callbackId + ");\n";
  }

  // Keeps only the characters that may form part of a JavaScript identifier
  private static String toIdentifierPart(String id)
  {
    if (id == null) return id;
    StringBuilder sb = new StringBuilder(id.length());
    for (int i = 0; i < id.length(); i++) {
      char c = id.charAt(i);
      if (Character.isLetterOrDigit(c) || (c == '_') || (c == '$')) {
        sb.append(c);
      }
    }
    return sb.toString();
  }

  public static String formatNumberString(String value, DecimalFormat format)
  {
    double d = -1.0D;
    try
    {
      // A non-numeric or null value makes parsing throw, so the original string is returned.
      d = Double.parseDouble(value);
      return format.format(d);
    }
    catch (Exception e) {
    }
    return value;
  }

  public static String UTF8EncodeQuote(String text)
  {
    if (text == null) return "";
    StringBuffer buffer = new StringBuffer(text.length() * 6);

    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if ((c == '"') || (c == '\\')) {
        // Replace double quotes and backslashes with a four-digit \\u escape
        String hex = Integer.toHexString(c);
        // A double quote is 0x22, giving "22", which is padded to "0022".
        if (hex.length() == 1)
          hex = "000" + hex;
        else if (hex.length() == 2)
          hex = "00" + hex;
        else if (hex.length() == 3) {
          hex = "0" + hex;
        }
        buffer.append("\\u" + hex);
      }
      else {
        buffer.append(c);
      }
    }
    return buffer.toString();
  }
  // Escapes unescaped occurrences of the quote character and turns line breaks into "\n"
  private static String escapeQuoteAndReturn(String text, char quote) {
  if (text == null) return text;
    StringBuffer buffer = new StringBuffer(text.length() * (Character.SIZE / 16) + 5);

    int length = text.length();
    int backslashes = 0;

    for (int i = 0; i < length; i++) {
      char c = text.charAt(i);
      if (c == '\\') {
        backslashes++;
        buffer.append(c);
        continue;
      }
      // A quote counts as already escaped after an odd run of backslashes: in \' nothing is added,
      // but \\' gets another backslash.
      if ((c == quote) && (backslashes % 2 == 0)) {
        buffer.append('\\');
      }
      backslashes = 0;
      if (c == '\r') {
        buffer.append("\\n");
        // A \r\n pair becomes a single "\n".
        if ((i + 1 < length) && (text.charAt(i + 1) == '\n'))
          i++;
      }
      else if (c == '\n') {
        buffer.append("\\n");
      } else {
        buffer.append(text.charAt(i));
      }
    }
    // A trailing odd backslash is paired so that it cannot escape the closing quote.
    if (backslashes % 2 != 0) {
      buffer.append('\\');
    }
    return buffer.toString();
  }
}
