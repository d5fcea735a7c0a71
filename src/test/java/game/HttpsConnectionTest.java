/*
 * Runs an in-process HttpServer on a random loopback port with three contexts: /echo returns the
 * method and body, /move redirects to /echo, and /missing answers 404. Through HttpsConnection's
 * public constructor, the tests send a POST with headers and a body, follow a redirect, and read
 * an error status with its body.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Plain JVM on loopback http through the public constructor; open() itself only takes https.
public class HttpsConnectionTest {
    private HttpServer server;
    private String base;

    @Before
    public void start() throws IOException {
        // Port 0 lets the system pick a free port, which is read back into base once the server
        // has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", ex -> reply(ex, 200, ex.getRequestMethod() + " "
                + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        server.createContext("/move", ex -> {
            ex.getResponseHeaders().add("Location", "/echo");
            reply(ex, 302, "");
        });
        server.createContext("/missing", ex -> reply(ex, 404, "no such room"));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        // Echoes the request's X-Test header as X-Seen, or the text "null" when it is absent, so
        // the client can confirm that its request header was sent.
        ex.getResponseHeaders().add("X-Seen", String.valueOf(ex.getRequestHeaders().getFirst("X-Test")));
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // For HttpServer, length -1 means no body, while 0 would mean a chunked body of unknown
        // length.
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void postsBodyAndHeadersAndFollowsRedirect() throws IOException {
        HttpsConnection post = new HttpsConnection(new URL(base + "/echo"));
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/json");
        post.setRequestProperty("X-Test", "t1");
        post.getOutputStream().write("{\"a\":1}".getBytes(StandardCharsets.UTF_8));
        assertEquals(200, post.getResponseCode());
        assertEquals("t1", post.getHeaderField("X-Seen"));
        // 12 is the byte length of the echoed text: five for "POST " plus seven for {"a":1}.
        assertEquals(12, post.getContentLengthLong());
        assertEquals("POST {\"a\":1}", read(post.getInputStream()));

        HttpsConnection moved = new HttpsConnection(new URL(base + "/move"));
        assertEquals("GET ", read(moved.getInputStream()));
        // After the redirect, getURL reports the final /echo address, and the follow-up request is
        // a GET with an empty body.
        assertEquals(base + "/echo", moved.getURL().toString());
    }

    @Test
    public void errorStatusAndPlainHttpAreRefused() throws IOException {
        HttpsConnection missing = new HttpsConnection(new URL(base + "/missing"));
        assertEquals(404, missing.getResponseCode());
        // As with HttpURLConnection, a 404 makes getInputStream throw FileNotFoundException while
        // getErrorStream still yields the body.
        assertThrows(FileNotFoundException.class, missing::getInputStream);
        assertEquals("no such room", read(missing.getErrorStream()));
        assertThrows(IOException.class, () -> HttpsConnection.open(new URL(base + "/echo")));
    }
}
