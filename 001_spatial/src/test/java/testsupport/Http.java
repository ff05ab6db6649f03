/*
 * Builds servlet requests, responses and configs as java.lang.reflect.Proxy instances, so servlets
 * run in tests without a container. Each proxy answers a fixed set of method names in a switch and
 * returns null for any other method. For an unlisted method with a primitive return type, that
 * null makes the proxy call throw. Response records status, headers and body in public fields. The
 * config's context resolves getRealPath under a given folder and keeps its attributes in a map.
 */
package testsupport;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Fake servlet requests, responses and configs for tests (only what the servlets call). */
public final class Http {

    private Http() {
    }

    /** A request: method GET or POST, servletPath e.g. "/wfs", query parameters, optional body. */
    public static HttpServletRequest request(String method, String servletPath, Map<String, String> params, String body,
            String contentType) {
        // Each parameter becomes a one-element array, the form getParameterValues and
        // getParameterMap return; a null params map gives a request with no parameters.
        Map<String, String[]> map = new LinkedHashMap<>();
        if (params != null)
            params.forEach((k, v) -> map.put(k, new String[] {v}));
        // The body is encoded once as UTF-8, and getReader, getInputStream and getContentLength
        // all start from these bytes, so "é" counts as 2.
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        Map<String, Object> attributes = new HashMap<>();
        return (HttpServletRequest) Proxy.newProxyInstance(Http.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (p, m, a) -> {
                    switch (m.getName()) {
                        case "getMethod": return method;
                        // Returns the single value, or null for an absent name.
                        case "getParameter": return map.containsKey(a[0]) ? map.get(a[0])[0] : null;
                        case "getParameterMap": return map;
                        case "getParameterNames": return Collections.enumeration(map.keySet());
                        case "getParameterValues": return map.get(a[0]);
                        case "getContextPath": return "/spatial";
                        case "getServletPath": return servletPath;
                        // The URI is the fixed context path /spatial followed by servletPath, and
                        // the URL puts the scheme, localhost and port 8080 in front.
                        case "getRequestURI": return "/spatial" + servletPath;
                        case "getRequestURL": return new StringBuffer("http://localhost:8080/spatial" + servletPath);
                        case "getScheme": return "http";
                        case "getProtocol": return "HTTP/1.1";
                        case "getServerName": case "getLocalName": case "getRemoteHost": return "localhost";
                        case "getServerPort": case "getLocalPort": return 8080;
                        case "isSecure": return false;
                        case "getContentType": case "getHeader":
                            // getHeader answers only Content-Type, in any letter case, and gives
                            // null for other names; getContentType always gives contentType.
                            return "getHeader".equals(m.getName()) && !"Content-Type".equalsIgnoreCase((String) a[0]) ? null : contentType;
                        case "getHeaderNames": return Collections.emptyEnumeration();
                        case "getCharacterEncoding": return "UTF-8";
                        case "getContentLength": return bytes.length;
                        case "getQueryString": return null;
                        case "getAttribute": return attributes.get(a[0]);
                        case "setAttribute": attributes.put((String) a[0], a[1]); return null;
                        case "getReader":
                            // Each call makes a new reader from the start of the body.
                            return new BufferedReader(new StringReader(new String(bytes, StandardCharsets.UTF_8)));
                        case "getInputStream": return inputStream(bytes);
                        case "getLocale": return java.util.Locale.ENGLISH;
                        default: return null;
                    }
                });
    }

    /** A response capturing status, headers and the body. */
    public static final class Response {
        /**
         * Starts at 200, so a servlet that never sets a status reads as success.
         */
        public int status = 200;
        public String contentType;
        /**
         * Header names are keys, so setHeader and addHeader both overwrite and only the last value
         * per name remains.
         */
        public final Map<String, String> headers = new LinkedHashMap<>();
        public final ByteArrayOutputStream body = new ByteArrayOutputStream();
        private PrintWriter writer;
        public final HttpServletResponse servletResponse;

        public Response() {
            servletResponse = (HttpServletResponse) Proxy.newProxyInstance(Http.class.getClassLoader(),
                    new Class<?>[] {HttpServletResponse.class}, (p, m, a) -> {
                        switch (m.getName()) {
                            // sendError records its code as the status; any message argument is
                            // dropped.
                            case "setStatus": case "sendError": status = (Integer) a[0]; return null;
                            case "getStatus": return status;
                            case "sendRedirect": status = 302; headers.put("Location", (String) a[0]); return null;
                            case "setContentType": contentType = (String) a[0]; return null;
                            case "getContentType": return contentType;
                            case "setHeader": case "addHeader": headers.put((String) a[0], (String) a[1]); return null;
                            // Integer headers are stored as decimal text.
                            case "setIntHeader": headers.put((String) a[0], String.valueOf(a[1])); return null;
                            case "getHeader": return headers.get(a[0]);
                            case "containsHeader": return headers.containsKey(a[0]);
                            case "getCharacterEncoding": return "UTF-8";
                            case "encodeRedirectURL": case "encodeURL": return a[0];
                            // Never committed, so a servlet may always redirect or set headers.
                            case "isCommitted": return false;
                            case "getWriter":
                                // Created once on first use, with autoflush on for println, and it
                                // encodes UTF-8 into the same body that the output stream writes
                                // to.
                                if (writer == null)
                                    writer = new PrintWriter(new java.io.OutputStreamWriter(body, StandardCharsets.UTF_8), true);
                                return writer;
                            case "getOutputStream": return outputStream(body);
                            default: return null;
                        }
                    });
        }

        public String text() {
            // Text printed without a line end stays buffered until flushed, so text would miss it
            // without this.
            if (writer != null)
                writer.flush();
            return new String(body.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** A servlet config whose context maps getRealPath onto a folder (e.g. a copy of src/main/webapp). */
    public static ServletConfig config(String realRoot) {
        Map<String, Object> attributes = new HashMap<>();
        ServletContext ctx = (ServletContext) Proxy.newProxyInstance(Http.class.getClassLoader(),
                new Class<?>[] {ServletContext.class}, (p, m, a) -> {
                    switch (m.getName()) {
                        // Joins the argument to realRoot with java.io.File, so "/WEB-INF/conf"
                        // resolves to that folder under the copy.
                        case "getRealPath": return new java.io.File(realRoot, (String) a[0]).getPath();
                        case "getContextPath": return "/spatial";
                        case "getServerInfo": return "Apache Tomcat/9.0.98";
                        case "getAttribute": return attributes.get(a[0]);
                        case "setAttribute": attributes.put((String) a[0], a[1]); return null;
                        case "getInitParameterNames": return Collections.emptyEnumeration();
                        case "log": return null;
                        default: return null;
                    }
                });
        // The config returns the same context on every call, so attributes set through it persist.
        return (ServletConfig) Proxy.newProxyInstance(Http.class.getClassLoader(), new Class<?>[] {ServletConfig.class},
                (p, m, a) -> {
                    switch (m.getName()) {
                        case "getServletContext": return ctx;
                        case "getServletName": return "test";
                        case "getInitParameterNames": return Collections.emptyEnumeration();
                        default: return null;
                    }
                });
    }

    private static ServletInputStream inputStream(byte[] bytes) {
        ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        return new ServletInputStream() {
            public int read() { return in.read(); }
            // Finished once every byte has been read; it never blocks, so isReady is always true
            // and read listeners are ignored.
            public boolean isFinished() { return in.available() == 0; }
            public boolean isReady() { return true; }
            public void setReadListener(ReadListener l) { }
        };
    }

    private static ServletOutputStream outputStream(ByteArrayOutputStream out) {
        return new ServletOutputStream() {
            // Bytes go straight into the shared body that Response.text reads.
            public void write(int b) { out.write(b); }
            public boolean isReady() { return true; }
            public void setWriteListener(WriteListener l) { }
        };
    }
}
