package com.callenor.auth;

import brave.Tracing;

import java.net.URI;
import java.util.Objects;

import okhttp3.ConnectionPool;

public class TokenRevocationHttpCheckerFactory {

    /**
     * Create TokenRevocationHttpChecker
     * @param tokenRevocationUri complete uri without wildcards in a form https://example.com/../revocation or http://example.com/../revocation
     * @param fetchRevocationListIntervalMs the fetch period of the revocation list
     * @param tracing the opentracer
     * @deprecated Use {@link TokenRevocationHttpCheckerFactory#create(java.lang.String, long, brave.Tracing, okhttp3.ConnectionPool) },
     * which takes an extra ConnectionPool parameter.
     * @return the created checker
     */
    @Deprecated
    public static TokenRevocationHttpChecker create(String tokenRevocationUri, long fetchRevocationListIntervalMs, Tracing tracing) {
        return create(tokenRevocationUri, fetchRevocationListIntervalMs, tracing, new ConnectionPool());
    }

    /**
     * Create TokenRevocationHttpChecker
     * @param tokenRevocationUri complete uri without wildcards in a form https://example.com/../revocation or http://example.com/../revocation
     * @param fetchRevocationListIntervalMs the fetch period of the revocation list
     * @param tracing the opentracer
     * @param connectionPool the okhttp3.ConnectionPool to use
     * @return the created checker
     */
    public static TokenRevocationHttpChecker create(String tokenRevocationUri, long fetchRevocationListIntervalMs, Tracing tracing, ConnectionPool connectionPool) {

        if (Objects.isNull(tokenRevocationUri) || tokenRevocationUri.isEmpty()) {
            throw new IllegalArgumentException("tokenRevocationUri cannot be null or blank");
        }

        if (fetchRevocationListIntervalMs < 0) {
            throw new IllegalArgumentException("fetchRevocationListIntervalMs cannot be less then 0");
        }

        if (Objects.isNull(tracing)) {
            throw new IllegalArgumentException("Tracing could not be null");
        }

        return new TokenRevocationHttpChecker(URI.create(tokenRevocationUri).getPath(), fetchRevocationListIntervalMs, tracing, connectionPool);
    }

}
