/*
 * Adapts the HttpURLConnection API to OkHttp, so code that expects a URLConnection sends its
 * request through a shared OkHttp client. open rejects any URL whose scheme is not https. The
 * caller sets properties and writes any body into the buffered requestBody before the first call
 * that needs a response. connect builds one request from those properties and bytes, runs it
 * synchronously on a per-connection copy of the shared client, and caches either the Response or
 * the IOException. Each getter that needs response data calls connect first, so the request runs
 * at most once and later calls reuse the cached result or error.
 */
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

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class HttpsConnection extends HttpURLConnection {
    /**
     * Configured in the static block; each connect derives its own client from this one, so these
     * settings reach every request.
     */
    public static final OkHttpClient client;
    /**
     * Collects everything written through getOutputStream; its bytes are read once, when connect
     * builds the request.
     */
    public final ByteArrayOutputStream requestBody;
    public Response response = null;
    public Call call = null;
    /**
     * Once set, connect rethrows this same exception instead of sending the request again.
     */
    public IOException failure = null;

    public HttpsConnection(URL url) {
        super(url);
        this.requestBody = new ByteArrayOutputStream();
    }

    public static HttpsConnection open(URL url) throws IOException {
        // The comparison ignores case, so "HTTPS" passes while "http" is rejected.
        if (!"https".equalsIgnoreCase(url.getProtocol())) {
            throw new IOException("Only HTTPS connections are allowed");
        }
        return new HttpsConnection(url);
    }

    @Override
    public final void connect() throws IOException {
        if (this.failure != null) {
            throw this.failure;
        }
        if (this.response != null) {
            return;
        }
        // Reached when an earlier attempt set connected but stored neither a response nor a
        // failure, for example when execute threw an unchecked exception.
        if (this.connected) {
            throw new IOException("Connection is closed");
        }
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(HttpUrl.get(this.url.toString()));
        // Each value of a multi-valued property becomes its own header line.
        for (Map.Entry<String, List<String>> entry : getRequestProperties().entrySet()) {
            for (String value : entry.getValue()) {
                requestBuilder.addHeader(entry.getKey(), value);
            }
        }
        // With doOutput set, a GET becomes a POST, so the buffered bytes are sent as its body.
        String method = doOutput && "GET".equals(this.method) ? "POST" : this.method;
        // POST, PUT and PATCH get a body even without doOutput, because OkHttp rejects these
        // methods without one; the buffer is then empty, since getOutputStream refuses writes
        // unless doOutput is set.
        boolean permitsRequestBody = doOutput || "POST".equals(method) || "PUT".equals(method) || "PATCH".equals(method);
        String contentType = getRequestProperty("Content-Type");
        RequestBody body = null;
        if (permitsRequestBody) {
            byte[] bytes = this.requestBody.toByteArray();
            MediaType mediaType = null;
            if (contentType != null) {
                try {
                    mediaType = MediaType.get(contentType);
                } catch (IllegalArgumentException e) {
                    // unparsable content type: the body is sent without a media type
                }
            }
            // A null media type still sends the bytes; the Content-Type header copied above keeps
            // its raw value.
            body = RequestBody.create(bytes, mediaType);
        }
        requestBuilder.method(method, body);
        // per-connection client that copies the shared client's settings
        OkHttpClient.Builder newBuilder = client.newBuilder();
        TimeUnit unit = TimeUnit.MILLISECONDS;
        // Both APIs use 0 to mean no timeout, so an unset value carries over unchanged.
        newBuilder.connectTimeout(getConnectTimeout(), unit);
        newBuilder.readTimeout(getReadTimeout(), unit);
        newBuilder.writeTimeout(getReadTimeout(), unit);
        // Only this instance flag is copied; the shared client still never follows redirects
        // between HTTPS and HTTP.
        newBuilder.followRedirects(getInstanceFollowRedirects());
        OkHttpClient connectionClient = newBuilder.build();
        Request request = requestBuilder.build();
        Call newCall = connectionClient.newCall(request);
        // Stored before execute blocks, so disconnect on another thread can cancel the call in
        // flight.
        this.call = newCall;
        // Set before sending, so getOutputStream refuses further writes and a repeated connect
        // never resends.
        this.connected = true;
        try {
            Response resp = newCall.execute();
            this.response = resp;
            this.responseCode = resp.code();
            this.responseMessage = resp.message();
            // After redirects, url is replaced by the URL of the final request, so getURL reports
            // where the response came from.
            HttpUrl finalUrl = resp.request().url();
            URL redirected;
            try {
                redirected = new URL(finalUrl.toString());
            } catch (MalformedURLException e) {
                throw new RuntimeException(e);
            }
            this.url = redirected;
        } catch (IOException e) {
            this.failure = e;
            throw e;
        }
    }

    @Override
    public final void disconnect() {
        // Either field may still be null, depending on how far connect got.
        Response resp = this.response;
        if (resp != null) {
            resp.close();
        }
        Call call = this.call;
        if (call != null) {
            call.cancel();
        }
    }

    @Override
    public final InputStream getErrorStream() {
        Response resp = this.response;
        // Does not trigger connect; it returns null before a response exists, for codes below 400,
        // and when there is no body.
        if (resp == null || this.responseCode < 400 || resp.body() == null) {
            return null;
        }
        return resp.body().byteStream();
    }

    @Override
    public final String getHeaderField(String name) {
        // Any IOException becomes null, so a failed request and a missing header look the same to
        // the caller.
        try {
            connect();
            Response resp = this.response;
            return resp.header(name);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public final long getContentLengthLong() {
        try {
            connect();
            ResponseBody body = this.response.body();
            if (body != null) {
                // OkHttp reports -1 when the length is unknown, the same value returned on
                // failure.
                return body.contentLength();
            }
            return -1L;
        } catch (IOException e) {
            return -1L;
        }
    }

    @Override
    public final Map<String, List<String>> getHeaderFields() {
        try {
            connect();
            return this.response.headers().toMultimap();
        } catch (IOException e) {
            return Collections.emptyMap();
        }
    }

    @Override
    public final InputStream getInputStream() throws IOException {
        connect();
        // Codes of 400 and above raise FileNotFoundException, e.g. "HTTP 404"; that body is read
        // through getErrorStream instead.
        if (this.responseCode >= 400) {
            throw new FileNotFoundException("HTTP " + this.responseCode);
        }
        ResponseBody body = this.response.body();
        if (body == null) {
            throw new IOException("Empty response body");
        }
        return body.byteStream();
    }

    @Override
    public final OutputStream getOutputStream() throws IOException {
        // The same buffer is returned on each call, so repeated writes append to one body.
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
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Connection failures are not retried, and redirects between HTTPS and HTTP are not
        // followed.
        builder.retryOnConnectionFailure(false);
        builder.followSslRedirects(false);
        ClientInterceptor interceptor = new ClientInterceptor();
        builder.addNetworkInterceptor(interceptor);
        client = builder.build();
    }
}
