/*
 * Answers whether a token id (jti) has been revoked by an issuer, keeping one cached revocation
 * list per issuer and refetching it over HTTP once it is older than the configured interval.
 * isTokenRevoked checks its arguments, then maybeFetchOrUpdateRevocationList reads the two
 * per-issuer maps to decide whether updateRevocationList must run, and finally the jti is looked
 * up in the cached list. Both maps are keyed by the exact issuerUri string, so two issuer strings
 * that differ in any way are cached separately.
 */
package com.callenor.auth;

import brave.Tracing;

import com.callenor.auth.client.TokenRevocationFeignClient;
import com.callenor.auth.client.TraceableHttpClientFactory;
import com.callenor.auth.model.TokenRevocationList;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import feign.Feign;
import feign.Logger;
import feign.jackson.JacksonDecoder;
import feign.jackson.JacksonEncoder;
import feign.slf4j.Slf4jLogger;

import java.net.URI;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.ConnectionPool;

public class TokenRevocationHttpChecker implements TokenRevocationChecker {

    /**
     * Shared by every instance; it ignores JSON fields the model lacks and reads java.time values.
     */
    private static final ObjectMapper DEFAULT_MAPPER = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private final long fetchRevocationListIntervalMs;
    private final TokenRevocationFeignClient tokenRevocationFeignClient;

    /**
     * issuer -> System.currentTimeMillis()
     */
    private final Map<String, Long> lastRevocationListUpdateForIssuer = new ConcurrentHashMap<>();
    /**
     * issuer -> {@link TokenRevocationList}
     */
    private final Map<String, TokenRevocationList> revocationListForIssuer = new ConcurrentHashMap<>();

    private final String revocationUriPath;

    /**
     *
     * @param revocationUriPath uri path component of the target .../revocation endpoint
     * @param fetchRevocationListIntervalMs the fetch period of the revocation list
     * @param tracing the opentracer
     */
    public TokenRevocationHttpChecker(String revocationUriPath, long fetchRevocationListIntervalMs, Tracing tracing) {
        this(revocationUriPath, fetchRevocationListIntervalMs, tracing, new ConnectionPool());
    }

    public TokenRevocationHttpChecker(String revocationUriPath, long fetchRevocationListIntervalMs, Tracing tracing, ConnectionPool pool) {
        // Requests go through the traced OkHttp client from TraceableHttpClientFactory, which also
        // retries on socket timeouts; the URL given to target is never requested, because
        // getRevocationList takes a URI argument that Feign uses instead.
        tokenRevocationFeignClient = Feign.builder()
                .client(TraceableHttpClientFactory.buildFeignClient(tracing, pool))
                .logger(new Slf4jLogger())
                .logLevel(Logger.Level.BASIC)
                .encoder(new JacksonEncoder(DEFAULT_MAPPER))
                .decoder(new JacksonDecoder(DEFAULT_MAPPER))
                .target(TokenRevocationFeignClient.class, "https://place-holder-uri.example.com/should/be/substitued/by/issuer/revocation/uri");

        this.fetchRevocationListIntervalMs = fetchRevocationListIntervalMs;
        this.revocationUriPath = revocationUriPath;
    }

    @Override
    public boolean isTokenRevoked(String jti, String issuerUri) {
        if (Objects.isNull(jti) || jti.isBlank()) {
            throw new IllegalArgumentException("Argument jti is required and cannot be null");
        }

        if (Objects.isNull(issuerUri) || issuerUri.isBlank()) {
            throw new IllegalArgumentException("Argument issuerUri is required and cannot be null");
        }

        // Runs before the lookup so that a missing or stale list is fetched first; if the fetch
        // throws, the exception reaches the caller of isTokenRevoked.
        maybeFetchOrUpdateRevocationList(issuerUri);
        var revocationList = revocationListForIssuer.get(issuerUri);

        // A response without a tokens collection makes every jti count as not revoked.
        if (revocationList != null && revocationList.getTokens() != null) {
            return revocationList.getTokens().contains(jti);
        }

        return false;
    }

    /**
     * The time is recorded before the request, so if the fetch throws, an issuer that already had
     * a list keeps it until the interval passes again, while an issuer with no list is fetched
     * again on its next check. resolve with an absolute path such as /auth/revocation replaces the
     * issuer's whole path, while a relative path such as revocation replaces only its last
     * segment, so an issuer path /realms/x gives /realms/revocation.
     */
    public void updateRevocationList(String issuerUri) {
        lastRevocationListUpdateForIssuer.put(issuerUri, System.currentTimeMillis());
        revocationListForIssuer.put(issuerUri,
                tokenRevocationFeignClient.getRevocationList(URI.create(issuerUri).resolve(revocationUriPath)));
    }

    private void maybeFetchOrUpdateRevocationList(String issuerUri) {
        long now = System.currentTimeMillis();

        var revocationList = revocationListForIssuer.get(issuerUri);
        var lastRevocationListUpdate = lastRevocationListUpdateForIssuer.get(issuerUri);

        // Refresh happens strictly after the interval: with 60000 ms and a last update at 1000, a
        // check at 61000 reuses the list and one at 61001 refetches; with 0, any later millisecond
        // refetches.
        if (revocationList == null
                || lastRevocationListUpdate == null
                || lastRevocationListUpdate + fetchRevocationListIntervalMs < now) {
            updateRevocationList(issuerUri);
        }
    }

}
