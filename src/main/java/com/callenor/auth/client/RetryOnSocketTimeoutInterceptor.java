/*
 * OkHttp interceptor that repeats a request after a socket timeout, up to a fixed number of
 * attempts, then fails with an IOException that names the request.
 */
package com.callenor.auth.client;

import java.io.IOException;
import java.net.SocketTimeoutException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;

/**
 * Retry request after {@link SocketTimeoutException}
 */
public class RetryOnSocketTimeoutInterceptor implements Interceptor {

    private final int maxRetries;

    public RetryOnSocketTimeoutInterceptor() {
        this(3);
    }

    public RetryOnSocketTimeoutInterceptor(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    @NotNull
    @Override
    public Response intercept(@NotNull Chain chain) throws IOException {
        int retryCount = 0;
        Request request = chain.request();

        // maxRetries counts total attempts, not retries after the first: the default 3 means three
        // calls, and 0 or less means the request is never sent. Any IOException other than a
        // socket timeout ends the call at once.
        while (retryCount < maxRetries) {
            try {
                return chain.proceed(request);
            } catch (SocketTimeoutException exception) {
                // Retry by not doing anything -> loop until max retries reached.
                retryCount++;
            }
        }

        // The trace id is taken from the X-B3-TraceId header and prints as null when the request
        // lacks it.
        throw new IOException(String.format("Maximum number of retries (%d) after java.net.SocketTimeoutException reached. Last request was [%s] [%s] %s",
                maxRetries,
                request.method(),
                request.header("X-B3-TraceId"),
                request.url()));
    }

}
