// Stand-in for the database's XQuery over XMLTYPE columns (XMLQUERY, XMLEXISTS with PASSING binds,
// XQuery Full Text "contains text") as Java functions of the stand-in database, on Saxon-HE.
// The (#ora:...#) pragmas leave their expression as it is; "contains text {$a} ftand {$b}" is a
// word match: every word of every term is a word of the searched text (case ignored).
package standin.db.csw;

import java.io.StringReader;
import java.io.StringWriter;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.s9api.DocumentBuilder;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.Serializer;
import net.sf.saxon.s9api.XQueryCompiler;
import net.sf.saxon.s9api.XQueryEvaluator;
import net.sf.saxon.s9api.XQueryExecutable;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;

public final class XQueryFunctions {

  private static final Processor PROCESSOR = new Processor(false);
  private static final Map<String, XQueryExecutable> COMPILED = new ConcurrentHashMap<>();

  private static final XQueryExecutable STRIP;

  static {
    try {
      STRIP = PROCESSOR.newXQueryCompiler().compile("declare copy-namespaces no-preserve, inherit; "
          + "declare variable $s external; for $n in $s return if ($n instance of element()) "
          + "then element {node-name($n)} {$n/@*, $n/node()} else $n");
    } catch (SaxonApiException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  private static final Pattern CONTAINS_TEXT = Pattern.compile(
      "([^\\s\\[(]+)\\s+contains\\s+text\\s+(\\{\\s*\\$\\w+\\s*\\}(?:\\s*ftand\\s*\\{\\s*\\$\\w+\\s*\\})*)");
  private static final Pattern NAMESPACE_DECLS = Pattern.compile(
      "^\\s*(declare\\s+namespace\\s+[\\w.-]+\\s*=\\s*\"[^\"]*\"\\s*;\\s*)*");

  private XQueryFunctions() {
  }

  /** XMLQUERY(query PASSING doc RETURNING CONTENT): the result sequence, serialized. */
  public static String xmlQuery(String query, String doc) throws SQLException {
    if (doc == null) return null;
    XdmValue result = evaluate(query, doc, new String[0]);
    try {
      // the elements keep only the namespaces they use, not all those in scope in the record
      XQueryEvaluator strip = STRIP.load();
      strip.setExternalVariable(new QName("s"), result);
      result = strip.evaluate();
    } catch (SaxonApiException e) {
      throw new SQLException("XMLQUERY: " + e.getMessage(), e);
    }
    StringWriter out = new StringWriter();
    Serializer serializer = PROCESSOR.newSerializer(out);
    serializer.setOutputProperty(Serializer.Property.OMIT_XML_DECLARATION, "yes");
    try {
      serializer.serializeXdmValue(result);
    } catch (SaxonApiException e) {
      throw new SQLException("XMLQUERY: " + e.getMessage(), e);
    }
    return out.toString();
  }

  /**
   * XMLEXISTS(query PASSING doc, v1 AS "n1", ...): true when the query gives a non-empty sequence.
   * namesAndValues alternates a variable name and its value.
   */
  public static Boolean xmlExists(String query, String doc, String... namesAndValues) throws SQLException {
    if (doc == null) return Boolean.FALSE;
    return evaluate(query, doc, namesAndValues).size() > 0;
  }

  private static XdmValue evaluate(String query, String doc, String[] namesAndValues) throws SQLException {
    try {
      StringBuilder names = new StringBuilder();
      for (int i = 0; i < namesAndValues.length; i += 2) names.append(namesAndValues[i]).append(',');
      String key = names + "|" + query;
      XQueryExecutable exec = COMPILED.get(key);
      if (exec == null) {
        exec = compile(query, namesAndValues);
        COMPILED.put(key, exec);
      }
      XQueryEvaluator eval = exec.load();
      DocumentBuilder builder = PROCESSOR.newDocumentBuilder();
      XdmNode context = builder.build(new StreamSource(new StringReader(doc)));
      eval.setContextItem(context);
      for (int i = 0; i + 1 < namesAndValues.length; i += 2)
        eval.setExternalVariable(new QName(namesAndValues[i]),
            namesAndValues[i + 1] == null ? XdmValue.makeSequence(java.util.List.of()) : new XdmAtomicValue(namesAndValues[i + 1]));
      return eval.evaluate();
    } catch (SaxonApiException e) {
      throw new SQLException("XQuery: " + e.getMessage() + " in " + query, e);
    }
  }

  private static XQueryExecutable compile(String query, String[] namesAndValues) throws SaxonApiException {
    String q = rewriteContainsText(query);
    Matcher prolog = NAMESPACE_DECLS.matcher(q);
    int end = prolog.find() ? prolog.end() : 0;
    StringBuilder vars = new StringBuilder();
    for (int i = 0; i < namesAndValues.length; i += 2)
      vars.append("declare variable $").append(namesAndValues[i]).append(" external; ");
    q = q.substring(0, end) + vars + q.substring(end);
    XQueryCompiler compiler = PROCESSOR.newXQueryCompiler();
    compiler.declareNamespace("ora", "urn:standin:pragma");
    return compiler.compile(q);
  }

  /** expr contains text {$a} ftand {$b}  ->  a word match of every term in the words of expr. */
  static String rewriteContainsText(String query) {
    Matcher m = CONTAINS_TEXT.matcher(query);
    StringBuilder sb = new StringBuilder();
    while (m.find()) {
      String terms = m.group(2).replaceAll("\\s*ftand\\s*", ",").replaceAll("[{}\\s]", "");
      String match = "(let $standin_words := tokenize(lower-case(string-join((" + m.group(1)
          + ") ! string(.), ' ')), '\\W+') return every $standin_term in (" + terms
          + ") satisfies (every $standin_word in tokenize(lower-case(string($standin_term)), '\\W+')[. ne ''] "
          + "satisfies $standin_word = $standin_words))";
      m.appendReplacement(sb, Matcher.quoteReplacement(match));
    }
    m.appendTail(sb);
    return sb.toString();
  }
}
