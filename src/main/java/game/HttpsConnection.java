package game;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * HttpURLConnection facade that buffers the request body in memory and sends it as one call when
 * connect() first runs.
 */
public final class HttpsConnection extends HttpURLConnection {
    public static final u.r_2 client;
    public final ByteArrayOutputStream requestBody;
    public u.v_2 response = null;
    public y.h call = null;
    public IOException failure = null;

    public HttpsConnection(URL url) {
        super(url);
        this.requestBody = new ByteArrayOutputStream();
    }

    /**
     * Only https URLs get through here; the public constructor performs no such check.
     */
    public static HttpsConnection open(URL url) throws IOException {
        if (!"https".equalsIgnoreCase(url.getProtocol())) {
            throw new IOException("Only HTTPS connections are allowed");
        }
        return new HttpsConnection(url);
    }

    @Override
    public final void connect() throws IOException {
        // A failed attempt is remembered, so every later call rethrows the same exception instead
        // of retrying.
        IOException iOException = this.failure;
        if (iOException != null) {
            throw iOException;
        }
        if (this.response != null) {
            return;
        }
        // Reached when a call was started but produced neither a response nor a recorded failure;
        // the connection is not reused.
        if (this.connected) {
            throw new IOException("Connection is closed");
        }
        MailboxClient mailbox = new MailboxClient();
        URL url = this.url;
        q.b_2.e(url, "url");
        String urlString = url.toString();
        q.b_2.d(urlString, "url.toString()");
        u.m_2 urlBuilder = new u.m_2();
        urlBuilder.c(null, urlString);
        mailbox.url = urlBuilder.a();
        for (Map.Entry<String, List<String>> entry : getRequestProperties().entrySet()) {
            for (String str : entry.getValue()) {
                String key = entry.getKey();
                q.b_2.e(key, "name");
                q.b_2.e(str, "value");
                f.f_2 headers = (f.f_2) mailbox.headers;
                C.d_2.c(key);
                C.d_2.e(str, key);
                headers.c(key, str);
            }
        }
        // Matches HttpURLConnection, where enabling output on a GET turns it into a POST.
        String method = doOutput && "GET".equals(this.method) ? "POST" : this.method;
        // When output is enabled, the buffer is sent even if empty, e.g. zero bytes for a DELETE.
        boolean permitsRequestBody = doOutput || "POST".equals(method) || "PUT".equals(method) || "PATCH".equals(method);
        String contentType = getRequestProperty("Content-Type");
        u.t_2 body = null;
        if (permitsRequestBody) {
            byte[] bytes = this.requestBody.toByteArray();
            u.p_2 mediaType = null;
            if (contentType != null) {
                try {
                    mediaType = C.m_2.l(contentType);
                } catch (IllegalArgumentException e) {
                    // unparsable content type: the body is sent without a media type
                }
            }
            q.b_2.e(bytes, "<this>");
            body = u.b_2.c(bytes, mediaType, 6);
        }
        mailbox.setMethod(method, body);
        // per-connection client that copies the shared client's settings
        u.r_2 base = client;
        u.q_2 newBuilder = new u.q_2();
        newBuilder.a = base.a;
        newBuilder.b = base.b;
        l.i_2.x(newBuilder.c, base.c);
        l.i_2.x(newBuilder.d, base.d);
        newBuilder.e = base.e;
        newBuilder.f = base.f;
        newBuilder.g = base.g;
        newBuilder.h = base.h_2;
        newBuilder.i = base.i;
        newBuilder.j = base.j;
        newBuilder.k = base.k;
        newBuilder.l = base.l;
        newBuilder.m = base.m;
        newBuilder.n = base.n;
        newBuilder.o = base.o;
        newBuilder.p = base.p;
        newBuilder.q_3 = base.q_3;
        newBuilder.r = base.r;
        newBuilder.s = base.s;
        newBuilder.t = base.t;
        newBuilder.u_3 = base.u_3;
        newBuilder.v = base.v_3;
        newBuilder.w = base.w;
        newBuilder.x = base.x;
        newBuilder.y = base.y;
        newBuilder.z = base.z;
        TimeUnit unit = TimeUnit.MILLISECONDS;
        q.b_2.e(unit, "unit");
        // Timeouts come from this connection in milliseconds; the read timeout is applied to two
        // settings.
        newBuilder.v = v.b_2.b(getConnectTimeout(), unit);
        newBuilder.w = v.b_2.b(getReadTimeout(), unit);
        newBuilder.x = v.b_2.b(getReadTimeout(), unit);
        // Overrides the redirect flag copied from the shared client.
        newBuilder.h = getInstanceFollowRedirects();
        u.r_2 a2 = new u.r_2(newBuilder);
        B.h request = mailbox.build();
        y.h newCall = new y.h(a2, request);
        // The call and the connected flag are stored before executing, so disconnect() can cancel
        // a call still in flight.
        this.call = newCall;
        this.connected = true;
        try {
            u.v_2 execute = newCall.d();
            this.response = execute;
            this.responseCode = execute.d;
            this.responseMessage = execute.c;
            u.n_2 finalUrl = (u.n_2) execute.a.c;
            URL redirected;
            try {
                // After redirects, getURL() reports the final address rather than the one
                // requested.
                redirected = new URL(finalUrl.h);
            } catch (MalformedURLException e1) {
                throw new RuntimeException(e1);
            }
            this.url = redirected;
        } catch (IOException e2) {
            // Cached so later accessors fail the same way without sending again.
            this.failure = e2;
            throw e2;
        }
    }

    @Override
    public final void disconnect() {
        u.v_2 resp = this.response;
        if (resp != null) {
            resp.close();
        }
        y.h call = this.call;
        if (call != null) {
            call.c();
        }
    }

    @Override
    public final InputStream getErrorStream() {
        u.v_2 resp = this.response;
        // A stream is returned only for error codes of 400 and above that carry a body; otherwise
        // null, as in HttpURLConnection.
        if (resp == null || this.responseCode < 400 || resp.g == null) {
            return null;
        }
        return resp.g.g().e();
    }

    @Override
    public final String getHeaderField(String name) {
        try {
            connect();
            u.v_2 resp = this.response;
            q.b_2.e(name, "name");
            return u.v_2.f(name, resp);
        } catch (IOException e2) {
            return null;
        }
    }

    @Override
    public final long getContentLengthLong() {
        try {
            connect();
            u.w_2 body = this.response.g;
            if (body != null) {
                return body.f();
            }
            return -1L;
        } catch (IOException e2) {
            return -1L;
        }
    }

    @Override
    public final Map<String, List<String>> getHeaderFields() {
        try {
            connect();
            return this.response.f.d();
        } catch (IOException e2) {
            return Collections.emptyMap();
        }
    }

    @Override
    public final InputStream getInputStream() throws IOException {
        connect();
        // Error statuses surface as FileNotFoundException, following the HttpURLConnection
        // convention; read the body through getErrorStream().
        if (this.responseCode >= 400) {
            throw new FileNotFoundException("HTTP " + this.responseCode);
        }
        u.w_2 body = this.response.g;
        if (body == null) {
            throw new IOException("Empty response body");
        }
        return body.g().e();
    }

    @Override
    public final OutputStream getOutputStream() throws IOException {
        if (this.connected) {
            throw new IOException("Request already sent");
        }
        if (!this.doOutput) {
            throw new IOException("Output is disabled");
        }
        return this.requestBody;
    }

    @Override
    public final int getResponseCode() throws IOException {
        connect();
        return this.responseCode;
    }

    @Override
    public final String getResponseMessage() throws IOException {
        connect();
        return this.responseMessage;
    }

    @Override
    public final boolean usingProxy() {
        return false;
    }

    static {
        u.q_2 builder = new u.q_2();
        // Both flags are cleared on the shared client; each per-connection client inherits them
        // unless overridden above.
        builder.f = false;
        builder.i = false;
        ClientInterceptor interceptor = new ClientInterceptor();
        builder.d.add(interceptor);
        client = new u.r_2(builder);
    }
}
