package game;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Network interceptor installed on the shared client; passes each request through unchanged.
 */
public final class ClientInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        // The reply is returned as received, with the request not altered.
        return chain.proceed(chain.request());
    }
}
