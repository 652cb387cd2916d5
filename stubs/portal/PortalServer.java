/*
 * Stand-in for the portal server (https://app-portal.example), which can't be had here. It serves
 * only what the app calls: POST /api/upload/image.php with a multipart/form-data body. The part
 * named "file" is stored under its filename in the given folder and the reply is
 * {"status":1,"name":..,"size":..}; a request without that part, or with an empty one, gets
 * {"status":0}. It listens on 127.0.0.1 on a free port; point JConfig.HOST_SERVER_API at address().
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class PortalServer implements AutoCloseable {

    private final HttpServer server;
    private final Path folder;

    public PortalServer(Path folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/upload/image.php", this::upload);
        server.start();
    }

    /** The base address, as JConfig.HOST_SERVER_API takes it. */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void upload(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int at = type.indexOf("boundary=");
        // ISO-8859-1 maps each byte to one char, so the file bytes survive the string handling.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String reply = "{\"status\":0}";
        if (at >= 0) {
            String delimiter = "--" + type.substring(at + "boundary=".length()).replace("\"", "").trim();
            String[] parts = body.split(java.util.regex.Pattern.quote(delimiter));
            for (String part : parts) {
                int headersEnd = part.indexOf("\r\n\r\n");
                if (headersEnd < 0) {
                    continue;
                }
                String headers = part.substring(0, headersEnd);
                String name = value(headers, "name");
                String fileName = value(headers, "filename");
                if (!"file".equals(name) || fileName == null) {
                    continue;
                }
                // The content ends with the line break that comes before the next delimiter.
                String content = part.substring(headersEnd + 4, Math.max(headersEnd + 4, part.length() - 2));
                if (!content.isEmpty()) {
                    Path stored = folder.resolve(Paths.get(fileName).getFileName());
                    Files.write(stored, content.getBytes(StandardCharsets.ISO_8859_1));
                    reply = "{\"status\":1,\"name\":\"" + stored.getFileName() + "\",\"size\":" + content.length() + "}";
                }
                break;
            }
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The value of a Content-Disposition field such as name="file", or null. */
    private static String value(String headers, String field) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + field + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
