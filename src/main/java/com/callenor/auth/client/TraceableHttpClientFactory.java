package com.callenor.auth.client;

import brave.Tracing;
import brave.okhttp3.TracingInterceptor;

import feign.Client;

import java.util.concurrent.ExecutorService;

import okhttp3.ConnectionPool;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TraceableHttpClientFactory {

    private static final Logger log = LoggerFactory.getLogger(TraceableHttpClientFactory.class);

    public static OkHttpClient.Builder getOkHttpClientBuilder(Tracing tracing) {
        ExecutorService executorService = tracing.currentTraceContext()
                .executorService(new Dispatcher().executorService());

        return new OkHttpClient.Builder()
                .dispatcher(executorService != null ?
                        new Dispatcher(executorService)
                        : new Dispatcher())
                .addNetworkInterceptor(TracingInterceptor.create(tracing));
    }

    /**
     * Create a OkHttpClient with context propagation
     *
     * @param tracing the tracer used for context propagation
     * @return a OkHttpClient instance
     * @deprecated Use {@link TraceableHttpClientFactory#buildOkHttpClient(brave.Tracing, okhttp3.ConnectionPool) },
     * which takes an extra ConnectionPool parameter.
     */
    @Deprecated
    public static OkHttpClient buildOkHttpClient(Tracing tracing) {
        return getOkHttpClientBuilder(tracing)
                .addNetworkInterceptor(new HttpLoggingInterceptor(log::info).setLevel(HttpLoggingInterceptor.Level.BASIC))
                .build();
    }

    public static OkHttpClient buildOkHttpClient(Tracing tracing, ConnectionPool pool) {
        return getOkHttpClientBuilder(tracing)
                .connectionPool(pool)
                .addNetworkInterceptor(new HttpLoggingInterceptor(log::info).setLevel(HttpLoggingInterceptor.Level.BASIC))
                .addInterceptor(new RetryOnSocketTimeoutInterceptor())
                .build();
    }

    /**
     * Create a feign client backed by OkHttpClient with context propagation.
     *
     * @param tracing the tracer used for context propagation
     * @deprecated Use {@link TraceableHttpClientFactory#buildFeignClient(brave.Tracing, okhttp3.ConnectionPool) },
     * which takes an extra ConnectionPool parameter.
     * @return a feign client instance
     */
    @Deprecated
    public static Client buildFeignClient(Tracing tracing) {
        return new feign.okhttp.OkHttpClient(buildOkHttpClient(tracing));
    }

    public static Client buildFeignClient(Tracing tracing, ConnectionPool pool) {
        return new feign.okhttp.OkHttpClient(buildOkHttpClient(tracing, pool));
    }

}
