package com.callenor.auth.client;

import brave.Tracing;

import java.util.Objects;

import okhttp3.ConnectionPool;

public class TokenActionsHttpClientFactory {

    /**
     * @param tracing the opentracer
     * @deprecated Use {@link TokenActionsHttpClientFactory#create(brave.Tracing, okhttp3.ConnectionPool) },
     * which takes an extra ConnectionPool parameter.
     * @return the created client
     */
    @Deprecated
    public static TokenActionsHttpClient create(Tracing tracing) {
        return create(tracing, new ConnectionPool());
    }

    public static TokenActionsHttpClient create(Tracing tracing, ConnectionPool pool) {
        if (Objects.isNull(tracing)) {
            throw new IllegalArgumentException("Tracing could not be null");
        }

        return new TokenActionsHttpClient(tracing, pool);
    }

}
