package game;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Collects the parts of one request (url, headers, method, body) and builds it.
 */
public final class MailboxClient {
    public HttpUrl url;
    public final Headers.Builder headers = new Headers.Builder();
    public String method = "GET";
    public RequestBody body;

    public final void setMethod(String method, RequestBody body) {
        this.method = method;
        this.body = body;
    }

    public final Request build() {
        return new Request.Builder().url(this.url).headers(this.headers.build()).method(this.method, this.body).build();
    }
}
