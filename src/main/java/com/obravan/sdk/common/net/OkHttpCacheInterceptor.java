/*
 * Lets successful responses be cached for a fixed number of seconds. It rewrites the caching
 * headers of every 2xx response after the call has run and passes any other response on unchanged.
 */
package com.obravan.sdk.common.net;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Network interceptor that makes successful responses cacheable for maxAge seconds, whatever
 * Cache-Control the server sent.
 */
public class OkHttpCacheInterceptor implements Interceptor {
    private final int maxAge;

    public OkHttpCacheInterceptor(int maxAgeSeconds) {
        this.maxAge = maxAgeSeconds;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        // isSuccessful covers status codes 200 to 299, so error pages and redirects keep their own
        // headers and are never marked cacheable here.
        if (!response.isSuccessful()) {
            return response;
        }
        return response.newBuilder()
                .removeHeader("Pragma")
                .header("Cache-Control", "public, max-age=" + maxAge)
                .build();
    }
}
