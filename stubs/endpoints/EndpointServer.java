/*
 * Stand-in for the app maker's web endpoints, which can't be had (plain JDK, one file; run it with
 * `java stubs/endpoints/EndpointServer.java <dataDir>`, or through start.sh / stop.sh beside it).
 * Listens on 127.0.0.1 port 80 (http) and, when javax.net.ssl.keyStore is set, port 443 (https);
 * the run's hosts file maps the code's host names to 127.0.0.1. It does what the app sends it for:
 *   POST /upload/avaterUploadz.php    multipart part "file": stores it as upload/avater/<its filename>
 *   POST /upload/dilet.php            multipart part "file": deletes upload/avater/<its filename>
 *   POST /upload/avaterUploadRoom.php multipart part "file": stores it as upload/avaterRoom/<its filename>
 *   GET  /upload/...                  serves what is stored there (the rooms read upload/avaterRoom/<name>.jpg)
 *   POST /rest.php                    form field "email": records the reset request and names the address
 * Replies are plain UTF-8 text; a failed request gets a text starting with "error".
 */
package endpoints;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

public class EndpointServer implements HttpHandler {

    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    private final Path upload;
    private final Path resets;

    EndpointServer(Path dataDir) {
        upload = dataDir.resolve("upload");
        resets = dataDir.resolve("reset-requests.txt");
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: java stubs/endpoints/EndpointServer.java <dataDir>");
            System.exit(2);
        }
        Path dataDir = Paths.get(args[0]).toAbsolutePath();
        Files.createDirectories(dataDir.resolve("upload/avater"));
        Files.createDirectories(dataDir.resolve("upload/avaterRoom"));
        EndpointServer handler = new EndpointServer(dataDir);

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        http.createContext("/", handler);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.start();
        System.out.println("http on 127.0.0.1:80, data in " + dataDir);
        if (System.getProperty("javax.net.ssl.keyStore") != null) {
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
            https.createContext("/", handler);
            https.setExecutor(Executors.newFixedThreadPool(4));
            https.start();
            System.out.println("https on 127.0.0.1:443");
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if ("POST".equals(method) && path.equals("/upload/avaterUploadz.php")) {
                store(exchange, upload.resolve("avater"));
            } else if ("POST".equals(method) && path.equals("/upload/avaterUploadRoom.php")) {
                store(exchange, upload.resolve("avaterRoom"));
            } else if ("POST".equals(method) && path.equals("/upload/dilet.php")) {
                delete(exchange, upload.resolve("avater"));
            } else if ("POST".equals(method) && path.equals("/rest.php")) {
                reset(exchange);
            } else if ("GET".equals(method) && path.startsWith("/upload/")) {
                serve(exchange, path.substring("/upload/".length()));
            } else {
                reply(exchange, 404, "error: nothing at " + method + " " + path);
            }
        } finally {
            exchange.close();
        }
    }

    /** Stores the posted file under the name its part gives. */
    private void store(HttpExchange exchange, Path folder) throws IOException {
        FilePart part = filePart(exchange);
        if (part == null) {
            reply(exchange, 400, "error: no file part with a file name");
            return;
        }
        Files.write(folder.resolve(part.name), part.content);
        reply(exchange, 200, "stored " + part.name + " (" + part.content.length + " bytes)");
    }

    /** Deletes the file that the posted part names. */
    private void delete(HttpExchange exchange, Path folder) throws IOException {
        FilePart part = filePart(exchange);
        if (part == null) {
            reply(exchange, 400, "error: no file part with a file name");
        } else if (Files.deleteIfExists(folder.resolve(part.name))) {
            reply(exchange, 200, "deleted " + part.name);
        } else {
            reply(exchange, 404, "error: no file " + part.name);
        }
    }

    /** Serves a stored file. */
    private void serve(HttpExchange exchange, String relative) throws IOException {
        Path file = upload.resolve(relative).normalize();
        if (!file.startsWith(upload) || !Files.isRegularFile(file)) {
            reply(exchange, 404, "error: no file " + relative);
            return;
        }
        byte[] bytes = Files.readAllBytes(file);
        exchange.getResponseHeaders().set("Content-Type",
                relative.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Records a password reset request for the posted e-mail and says where the reset goes. */
    private void reset(HttpExchange exchange) throws IOException {
        String email = null;
        for (String pair : new String(readBody(exchange), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), "UTF-8").equals("email")) {
                email = URLDecoder.decode(pair.substring(eq + 1), "UTF-8").trim();
            }
        }
        if (email == null || email.isEmpty()) {
            reply(exchange, 400, "error: no e-mail address given");
        } else if (email.indexOf('@') < 1 || email.indexOf('@') == email.length() - 1) {
            reply(exchange, 400, "error: " + email + " is not an e-mail address");
        } else {
            Files.write(resets, (email + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            reply(exchange, 200, "A password reset link will be sent to " + email);
        }
    }

    private static final class FilePart {
        final String name;
        final byte[] content;

        FilePart(String name, byte[] content) {
            this.name = name;
            this.content = content;
        }
    }

    /** The multipart part named "file" that carries a usable file name, or null. */
    private static FilePart filePart(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = type == null ? null : BOUNDARY.matcher(type);
        if (boundary == null || !type.startsWith("multipart/form-data") || !boundary.find()) {
            return null;
        }
        byte[] body = readBody(exchange);
        byte[] delimiter = ("--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersFrom = start + delimiter.length;
            if (body.length >= headersFrom + 2 && body[headersFrom] == '-' && body[headersFrom + 1] == '-') {
                return null;
            }
            int contentFrom = indexOf(body, headerEnd, headersFrom);
            if (contentFrom < 0) {
                return null;
            }
            String headers = new String(body, headersFrom, contentFrom - headersFrom, StandardCharsets.UTF_8);
            contentFrom += headerEnd.length;
            int next = indexOf(body, delimiter, contentFrom);
            if (next < 0) {
                return null;
            }
            int contentTo = next >= 2 && body[next - 2] == '\r' && body[next - 1] == '\n' ? next - 2 : next;
            Matcher filename = FILENAME.matcher(headers);
            if (headers.contains("name=\"file\"") && filename.find()) {
                Path name = Paths.get(filename.group(1)).getFileName();
                String safe = name == null ? "" : name.toString();
                if (safe.isEmpty() || safe.equals(".") || safe.equals("..")) {
                    return null;
                }
                byte[] content = new byte[Math.max(0, contentTo - contentFrom)];
                System.arraycopy(body, contentFrom, content, 0, content.length);
                return new FilePart(safe, content);
            }
            start = next;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readBody(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
