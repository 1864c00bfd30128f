// Stand-in for Dropbox's API v2 servers, which can't be reached here: a JDK HttpServer on 127.0.0.1
// that serves one local folder through list_folder, list_folder/continue, download and
// get_thumbnail, and a https URL handler that sends the Dropbox SDK's two API hosts to it.
package standin;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class DropboxServer implements Closeable {
    /** Where the routed hosts go: the port of the server started last. */
    private static final String PORT_PROPERTY = "dropbox.standin.port";
    /** Set once the https handler is installed; shared by every class loader of the JVM. */
    private static final String ROUTED_PROPERTY = "dropbox.standin.routed";
    private static final List<String> API_HOSTS = Arrays.asList("api.dropboxapi.com", "content.dropboxapi.com");
    private static final JsonFactory JSON = new JsonFactory();

    private final HttpServer server;
    private final File root;
    /** Entries a listing page holds; small by default, so that clients follow the cursor. */
    private final int pageSize = Integer.getInteger("dropbox.standin.pageSize", 2);

    private DropboxServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/2/files/", this::handle);
        server.start();
    }

    /** Serves root until closed, and routes the Dropbox API hosts of this JVM to it. */
    public static DropboxServer start(File root) throws IOException {
        DropboxServer dropbox = new DropboxServer(root);
        System.setProperty(PORT_PROPERTY, String.valueOf(dropbox.server.getAddress().getPort()));
        routeApiHosts();
        return dropbox;
    }

    @Override
    public void close() {
        System.clearProperty(PORT_PROPERTY);
        server.stop(0);
    }

    private static synchronized void routeApiHosts() throws IOException {
        if (System.getProperty(ROUTED_PROPERTY) != null) {
            return;
        }
        // Made before the factory is set, this URL keeps the JDK's own https handler for the rest.
        final URL plainHttps = new URL("https://localhost/");
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                return openConnection(url, Proxy.NO_PROXY);
            }

            @Override
            protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
                if (!API_HOSTS.contains(url.getHost())) {
                    return new URL(plainHttps, url.toExternalForm()).openConnection(proxy);
                }
                String port = System.getProperty(PORT_PROPERTY);
                if (port == null) {
                    throw new IOException("no Dropbox stand-in is running");
                }
                return new URL("http", "127.0.0.1", Integer.parseInt(port), url.getFile())
                        .openConnection(Proxy.NO_PROXY);
            }
        });
        System.setProperty(ROUTED_PROPERTY, "true");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            // Any bearer token is accepted here; Dropbox's servers check the token and answer 401
            // with invalid_access_token when it is not valid.
            if (auth == null || !auth.startsWith("Bearer ")) {
                sendError(exchange, 401, "invalid_access_token", null);
                return;
            }
            String route = exchange.getRequestURI().getPath().substring("/2/files/".length());
            switch (route) {
                case "list_folder":
                    listFolder(exchange, readArgs(exchange.getRequestBody()).get("path"), 0);
                    break;
                case "list_folder/continue":
                    String[] cursor = new String(Base64.getUrlDecoder().decode(
                            readArgs(exchange.getRequestBody()).get("cursor")), StandardCharsets.UTF_8).split("\n");
                    listFolder(exchange, cursor[0], Integer.parseInt(cursor[1]));
                    break;
                case "download":
                case "get_thumbnail":
                    sendFile(exchange, route, readArgs(new ByteArrayInputStream(exchange
                            .getRequestHeaders().getFirst("Dropbox-API-Arg").getBytes(StandardCharsets.UTF_8))));
                    break;
                default:
                    send(exchange, 404, "text/plain", ("no route " + route).getBytes(StandardCharsets.UTF_8), null);
            }
        } finally {
            exchange.close();
        }
    }

    private void listFolder(HttpExchange exchange, String path, int offset) throws IOException {
        File folder = resolve(path);
        if (folder == null || !folder.isDirectory()) {
            sendError(exchange, 409, "path", "not_found");
            return;
        }
        // Git keeps an empty folder through a dot file, so dot files are not listed. Oldest first.
        File[] files = folder.listFiles(file -> file.isFile() && !file.getName().startsWith("."));
        Arrays.sort(files, Comparator.comparingLong(File::lastModified).thenComparing(File::getName));
        int end = Math.min(files.length, offset + pageSize);
        StringWriter json = new StringWriter();
        try (JsonGenerator g = JSON.createGenerator(json)) {
            g.writeStartObject();
            g.writeArrayFieldStart("entries");
            for (int i = offset; i < end; i++) {
                writeMetadata(g, files[i]);
            }
            g.writeEndArray();
            // This cursor is only the folder's display path and the next offset, Base64 encoded;
            // for example, folder /a after its first two entries gives "/a\n2". Dropbox's cursors
            // are opaque to clients.
            String cursor = displayPath(folder) + "\n" + end;
            g.writeStringField("cursor", Base64.getUrlEncoder().encodeToString(cursor.getBytes(StandardCharsets.UTF_8)));
            g.writeBooleanField("has_more", end < files.length);
            g.writeEndObject();
        }
        send(exchange, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8), null);
    }

    private void sendFile(HttpExchange exchange, String route, Map<String, String> args) throws IOException {
        File file = resolve(args.get("path"));
        if (file == null || !file.isFile()) {
            sendError(exchange, 409, "path", "not_found");
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        if (route.equals("get_thumbnail")) {
            BufferedImage picture = ImageIO.read(file);
            if (picture == null) {
                sendError(exchange, 409, "unsupported_image", null);
                return;
            }
            Matcher size = Pattern.compile("w(\\d+)h(\\d+)").matcher(String.valueOf(args.get("size")));
            // A missing or unmatched size falls back to a 64 by 64 box, like Dropbox's default of
            // w64h64. For example, w128h128 on a 640 by 480 picture gives a scale of min(0.2,
            // 0.267) = 0.2 and a 128 by 96 thumbnail.
            int boxWidth = size.matches() ? Integer.parseInt(size.group(1)) : 64;
            int boxHeight = size.matches() ? Integer.parseInt(size.group(2)) : 64;
            double scale = Math.min(1.0, Math.min((double) boxWidth / picture.getWidth(),
                    (double) boxHeight / picture.getHeight()));
            int width = Math.max(1, (int) Math.round(picture.getWidth() * scale));
            int height = Math.max(1, (int) Math.round(picture.getHeight() * scale));
            BufferedImage thumbnail = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            thumbnail.createGraphics().drawImage(picture, 0, 0, width, height, null);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            ImageIO.write(thumbnail, "jpeg", jpeg);
            body = jpeg.toByteArray();
        }
        StringWriter json = new StringWriter();
        try (JsonGenerator g = JSON.createGenerator(json)) {
            g.enable(JsonGenerator.Feature.ESCAPE_NON_ASCII);
            writeMetadata(g, file);
        }
        send(exchange, 200, "application/octet-stream", body, json.toString());
    }

    /** Finds the file of a Dropbox path under root, each name matched without regard to case. */
    private File resolve(String path) {
        File current = root;
        for (String name : String.valueOf(path).split("/")) {
            if (name.isEmpty()) {
                continue;
            }
            // Only listed children match, so "." and ".." never leave root.
            File found = null;
            File[] children = current.listFiles();
            for (File child : children == null ? new File[0] : children) {
                if (child.getName().equals(name) || found == null && child.getName().equalsIgnoreCase(name)) {
                    found = child;
                }
            }
            if (found == null) {
                return null;
            }
            current = found;
        }
        return current;
    }

    private String displayPath(File file) {
        return "/" + root.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
    }

    private void writeMetadata(JsonGenerator g, File file) throws IOException {
        String display = displayPath(file);
        String lower = display.toLowerCase(Locale.ROOT);
        // Both client_modified and server_modified are the file's modification time cut to whole
        // seconds, while Dropbox sets server_modified to when the file reached its servers.
        String modified = Instant.ofEpochSecond(file.lastModified() / 1000).toString();
        g.writeStartObject();
        g.writeStringField(".tag", "file");
        g.writeStringField("name", file.getName());
        // The id comes from the lowercased path, so a renamed or moved file gets a new id; Dropbox
        // keeps a file's id across renames and moves.
        g.writeStringField("id", "id:" + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(lower.getBytes(StandardCharsets.UTF_8)));
        g.writeStringField("client_modified", modified);
        g.writeStringField("server_modified", modified);
        g.writeStringField("rev", String.format("%012x", file.lastModified()));
        g.writeNumberField("size", file.length());
        g.writeStringField("path_lower", lower);
        g.writeStringField("path_display", display);
        g.writeEndObject();
    }

    /** The string fields at the top of a JSON object; values of other kinds are skipped. */
    private static Map<String, String> readArgs(InputStream in) throws IOException {
        Map<String, String> args = new HashMap<>();
        try (JsonParser p = JSON.createParser(in)) {
            p.nextToken();
            while (p.nextToken() == JsonToken.FIELD_NAME) {
                String field = p.getCurrentName();
                if (p.nextToken() == JsonToken.VALUE_STRING) {
                    args.put(field, p.getText());
                } else {
                    p.skipChildren();
                }
            }
        }
        return args;
    }

    /** An API error: {"error": {".tag": tag, tag: {".tag": detail}}}, or no detail. */
    private static void sendError(HttpExchange exchange, int status, String tag, String detail) throws IOException {
        StringWriter json = new StringWriter();
        try (JsonGenerator g = JSON.createGenerator(json)) {
            g.writeStartObject();
            g.writeStringField("error_summary", tag + "/" + (detail == null ? "" : detail + "/"));
            g.writeObjectFieldStart("error");
            g.writeStringField(".tag", tag);
            if (detail != null) {
                g.writeObjectFieldStart(tag);
                g.writeStringField(".tag", detail);
                g.writeEndObject();
            }
            g.writeEndObject();
            g.writeEndObject();
        }
        send(exchange, status, "application/json", json.toString().getBytes(StandardCharsets.UTF_8), null);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body, String result)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if (result != null) {
            exchange.getResponseHeaders().set("Dropbox-API-Result", result);
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
