/*
 * Sends policy evaluation requests and fetches revoked evaluations over HTTP by handing each call
 * to a Feign proxy built once in the constructor. The proxy serializes with a shared Jackson
 * mapper and sends through the OkHttp client from TraceableHttpClientFactory, which adds tracing,
 * request logging and retries on socket timeouts.
 */
package com.callenor.auth.client;

import brave.Tracing;

import com.callenor.auth.model.Evaluation;
import com.callenor.auth.model.EvaluationRequest;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import feign.Feign;
import feign.Logger;
import feign.jackson.JacksonDecoder;
import feign.jackson.JacksonEncoder;
import feign.slf4j.Slf4jLogger;

import java.util.List;

import okhttp3.ConnectionPool;

public class PolicyEvaluationHttpClient implements PolicyEvaluationClient {

    /**
     * Ignores JSON fields the model classes lack and reads java.time values.
     */
    private static final ObjectMapper DEFAULT_MAPPER = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private final PolicyEvaluationFeignClient policyEvaluationFeignClient;

    /**
     * @param policyEvaluationUri complete uri in a form https://example.com/../policy/evaluate or http://example.com/../policy/evaluate
     * @param tracing the opentracer
     * @deprecated Use {@link PolicyEvaluationHttpClient#PolicyEvaluationHttpClient(java.lang.String, brave.Tracing, okhttp3.ConnectionPool) },
     * which takes an extra ConnectionPool parameter.
     */
    @Deprecated
    public PolicyEvaluationHttpClient(String policyEvaluationUri, Tracing tracing) {
        // Gives each instance its own new ConnectionPool.
        this(policyEvaluationUri, tracing, new ConnectionPool());
    }

    public PolicyEvaluationHttpClient(String policyEvaluationUri, Tracing tracing, ConnectionPool pool) {
        // The URI becomes the base URL: evaluations are posted to it unchanged, and revoked
        // evaluations are read from it with /revoked?after= appended.
        this.policyEvaluationFeignClient = Feign.builder()
                .client(TraceableHttpClientFactory.buildFeignClient(tracing, pool))
                .logger(new Slf4jLogger())
                .logLevel(Logger.Level.BASIC)
                .encoder(new JacksonEncoder(DEFAULT_MAPPER))
                .decoder(new JacksonDecoder(DEFAULT_MAPPER))
                .target(PolicyEvaluationFeignClient.class,
                        policyEvaluationUri);
    }

    @Override
    public Evaluation getEvaluation(EvaluationRequest evaluationRequest) {
        return policyEvaluationFeignClient.sendEvaluationRequest(evaluationRequest);
    }

    @Override
    public List<String> getRevokedEvaluationsAfter(Long after) {
        return policyEvaluationFeignClient.getRevokedEvaluationsAfter(after);
    }


}
