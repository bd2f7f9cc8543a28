/*
 * Stand-in for the OpenStreetMap API 0.6 trace upload (POST /api/0.6/gpx/create), for tests only.
 * An in-process HTTP server on 127.0.0.1 that the JVM's http proxy settings point the app's
 * http://api.openstreetmap.org URL at while it runs. It holds the accounts it was started with.
 */
package stubs.osm;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import stubs.ProxiedServer;

/** The OSM API stand-in: new OsmApi("user", "password", ...) starts it, close() stops it. */
public class OsmApi extends ProxiedServer {

    /** One stored trace, as the form gave it. */
    public static class Trace {
        public long id;
        public String user, fileName, file, description, tags, visibility;
    }

    public final List<Trace> traces = new ArrayList<>();
    private final Map<String, String> accounts = new HashMap<>();

    public OsmApi(String... userPasswordPairs) throws IOException {
        for (int i = 0; i + 1 < userPasswordPairs.length; i += 2)
            accounts.put(userPasswordPairs[i], userPasswordPairs[i + 1]);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            // Every other path or method gets 404, where the real API serves many more calls.
            if (!ex.getRequestURI().getPath().equals("/api/0.6/gpx/create") || !ex.getRequestMethod().equals("POST")) {
                answer(ex, 404, "Not found");
                return;
            }
            String user = authenticatedUser(ex.getRequestHeaders().getFirst("Authorization"));
            if (user == null) {
                ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"Web Password\"");
                answer(ex, 401, "Couldn't authenticate you");
                return;
            }
            Map<String, String[]> form = parseForm(ex.getRequestHeaders().getFirst("Content-Type"), ex.getRequestBody().readAllBytes());
            Trace t = new Trace();
            t.user = user;
            String[] file = form.get("file");
            t.fileName = file != null ? file[0] : null;
            t.file = file != null ? file[1] : null;
            t.description = value(form, "description");
            t.tags = value(form, "tags");
            t.visibility = value(form, "visibility");
            // Only a plain GPX document passes, where the real API also takes compressed and
            // archived GPX files.
            if (t.file == null || t.fileName == null || !isGpx(t.file)) {
                answer(ex, 400, "Must specify a GPX file");
            } else if (t.description == null || t.description.isEmpty()) {
                answer(ex, 400, "Must specify a description");
            } else if (!List.of("private", "public", "trackable", "identifiable").contains(t.visibility)) {
                answer(ex, 400, "Visibility must be private, public, trackable or identifiable");
            } else {
                synchronized (traces) {
                    // Ids count from 1 for each server, unlike the real API's site-wide trace ids,
                    // and traces last only while this object lives.
                    t.id = traces.size() + 1;
                    traces.add(t);
                }
                answer(ex, 200, String.valueOf(t.id));
            }
        } catch (RuntimeException e) {
            answer(ex, 400, "Bad request: " + e.getMessage());
        }
    }

    private String authenticatedUser(String header) {
        if (header == null || !header.startsWith("Basic ")) return null;
        String userPass = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = userPass.indexOf(':');
        if (colon < 0) return null;
        String user = userPass.substring(0, colon);
        return userPass.substring(colon + 1).equals(accounts.get(user)) ? user : null;
    }

    private static String value(Map<String, String[]> form, String name) {
        String[] part = form.get(name);
        return part != null ? part[1] : null;
    }

    /** multipart/form-data: name -> {filename, content}. */
    private static Map<String, String[]> parseForm(String contentType, byte[] body) {
        Map<String, String[]> form = new HashMap<>();
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
        if (contentType == null || !contentType.startsWith("multipart/form-data") || !b.find())
            throw new IllegalArgumentException("not multipart/form-data");
        // ISO-8859-1 keeps one char per byte, so the parts go back to bytes unchanged.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String[] chunks = text.split(Pattern.quote("--" + b.group(1)));
        for (int i = 1; i < chunks.length && !chunks[i].startsWith("--"); i++) {
            String chunk = chunks[i].substring(chunks[i].indexOf("\r\n") + 2);
            int split = chunk.indexOf("\r\n\r\n");
            String headers = chunk.substring(0, split);
            String content = chunk.substring(split + 4, chunk.lastIndexOf("\r\n"));
            Matcher name = Pattern.compile("(?i)content-disposition:[^\r\n]*[; ]name=\"([^\"]*)\"").matcher(headers);
            Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (name.find())
                form.put(name.group(1), new String[] { fileName.find() ? fileName.group(1) : null,
                        new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8) });
        }
        return form;
    }

    private static boolean isGpx(String file) {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            return "gpx".equals(f.newDocumentBuilder().parse(new ByteArrayInputStream(file.getBytes(StandardCharsets.UTF_8)))
                    .getDocumentElement().getLocalName());
        } catch (Exception e) {
            return false;
        }
    }

    private static void answer(HttpExchange ex, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
