// Stand-in for Facebook's profile pages, for the tests and the start only (not the app): a small
// HTTP server on loopback that answers GET /<name> with profiles/<name>.html beside it, or a 404
// page without entity_id. The app reaches it through Ion's proxy setting, as if it were
// www.facebook.com.
package profilepages;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class ProfilePages {
    private static final File PAGES = new File("stubs/pages/profiles");
    private static final String NOT_FOUND =
            "<html><body><h1>This content isn't available right now</h1></body></html>";

    private ProfilePages() {
    }

    /** Starts serving on the given port, or on a free one for 0; the caller stops it. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring(1);
            File page = new File(PAGES, name + ".html");
            boolean found = !name.isEmpty() && !name.contains("/") && page.isFile();
            byte[] body = found ? Files.readAllBytes(page.toPath())
                    : NOT_FOUND.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }
}
