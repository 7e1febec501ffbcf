package com.callenor.auth.client;

import brave.Tracing;

import java.util.Objects;

import okhttp3.ConnectionPool;

public class PolicyEvaluationHttpClientFactory {

    /**
     * @deprecated Use {@link PolicyEvaluationHttpClientFactory#create(java.lang.String, brave.Tracing, okhttp3.ConnectionPool) },
     * which takes an extra ConnectionPool parameter.
     *
     * @param policyEvaluationUri complete uri in a form https://example.com/../policy/evaluate or http://example.com/../policy/evaluate
     * @param tracing the opentracer
     * @return the created client
     */
    @Deprecated
    public static PolicyEvaluationHttpClient create(String policyEvaluationUri, Tracing tracing) {
        return create(policyEvaluationUri, tracing, new ConnectionPool());
    }

    /**
     *
     * @param policyEvaluationUri complete uri in a form https://example.com/../policy/evaluate or http://example.com/../policy/evaluate
     * @param tracing the opentracer
     * @param connectionPool the okhttp3.ConnectionPool to use
     * @return the created client
     */
    public static PolicyEvaluationHttpClient create(String policyEvaluationUri, Tracing tracing, ConnectionPool connectionPool) {
        if (Objects.isNull(policyEvaluationUri) || policyEvaluationUri.isEmpty()) {
            throw new IllegalArgumentException("policyEvaluationUri cannot be null or blank");
        }

        if (Objects.isNull(tracing)) {
            throw new IllegalArgumentException("Tracing could not be null");
        }

        return new PolicyEvaluationHttpClient(policyEvaluationUri, tracing, connectionPool);
    }

}
