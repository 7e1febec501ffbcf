/*
 * Fetches TokenActions from a URI supplied with each call, through a Feign proxy that decodes JSON
 * with a shared Jackson mapper and sends through the traced, retrying OkHttp client from
 * TraceableHttpClientFactory.
 */
package com.callenor.auth.client;

import brave.Tracing;

import com.callenor.auth.model.TokenActions;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import feign.Feign;
import feign.Logger;
import feign.jackson.JacksonDecoder;
import feign.jackson.JacksonEncoder;
import feign.slf4j.Slf4jLogger;

import java.net.URI;

import okhttp3.ConnectionPool;

public class TokenActionsHttpClient implements TokenActionsClient {

    /**
     * Ignores JSON fields that TokenActions lacks and reads java.time values.
     */
    private static final ObjectMapper DEFAULT_MAPPER = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private final TokenActionsFeignClient tokenActionsFeignClient;

    /**
     * @param tracing the opentracer
     * @deprecated Use {@link TokenActionsHttpClient#TokenActionsHttpClient(brave.Tracing, okhttp3.ConnectionPool) },
     * which takes an extra ConnectionPool parameter.
     */
    @Deprecated
    public TokenActionsHttpClient(Tracing tracing) {
        // Each instance gets its own new ConnectionPool.
        this(tracing, new ConnectionPool());
    }

    public TokenActionsHttpClient(Tracing tracing, ConnectionPool pool) {
        // The target URL is never requested, because the method of TokenActionsFeignClient takes a
        // URI argument that Feign uses instead.
        this.tokenActionsFeignClient = Feign.builder()
                .client(TraceableHttpClientFactory.buildFeignClient(tracing, pool))
                .logger(new Slf4jLogger())
                .logLevel(Logger.Level.BASIC)
                .encoder(new JacksonEncoder(DEFAULT_MAPPER))
                .decoder(new JacksonDecoder(DEFAULT_MAPPER))
                .target(TokenActionsFeignClient.class, "https://place-holder-uri.example.com/should/be/substitued/by/uri/from/token");
    }

    @Override
    public TokenActions getTokenActions(String uri) {
        // URI.create throws IllegalArgumentException on a malformed string before any request is
        // made.
        return tokenActionsFeignClient.getTokenActions(URI.create(uri));
    }

}
