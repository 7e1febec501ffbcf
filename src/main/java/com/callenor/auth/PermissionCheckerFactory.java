package com.callenor.auth;

import brave.Tracing;

import com.callenor.auth.client.PolicyEvaluationClient;
import com.callenor.auth.client.PolicyEvaluationHttpClientFactory;
import com.callenor.auth.client.TokenActionsClient;
import com.callenor.auth.client.TokenActionsHttpClientFactory;
import com.callenor.auth.model.IssuerInfo;

import java.net.URI;
import java.util.Collection;
import java.util.Objects;

import okhttp3.ConnectionPool;

public final class PermissionCheckerFactory {
    private static final long DEFAULT_EXPIRE_CACHE_AFTER = 12 * 60 * 60 * 1000; //12h in ms
    private static final long DEFAULT_FETCH_REVOCATION_LIST = 30 * 1000; //30s in ms
    private static final long DEFAULT_FETCH_REVOKED_EVALUATIONS = 30 * 1000; //30s in ms

    private PermissionCheckerFactory() {
    }

    /**
     * Base factory to create proper PermissionChecker by providing simplified configuration.
     *
     * For further reference see {@link #create(Collection, String, TokenRevocationChecker, TokenActionsClient, PolicyEvaluationClient, long, long, Tracing)}
     *
     * @param allowedIssuers a collection of allowed token issuers
     * @param policyEvaluationRequester value required to be sent with policy evaluation requests
     * @param policyEvaluationUri base URI for policy evaluation client
     * @param tracing instance of Tracing object to be passed to internal clients
     * @return a properly configured {@link PermissionChecker} instance
     */
    public static PermissionChecker create(Collection<IssuerInfo> allowedIssuers,
                                           String policyEvaluationRequester,
                                           String policyEvaluationUri,
                                           Tracing tracing) {
        return create(allowedIssuers, policyEvaluationRequester, policyEvaluationUri, tracing, new ConnectionPool());
    }

    /**
     * Base factory to create proper PermissionChecker by providing simplified configuration.
     *
     * For further reference see {@link #create(Collection, String, TokenRevocationChecker, TokenActionsClient, PolicyEvaluationClient, long, long, Tracing)}
     *
     * @param allowedIssuers a collection of allowed token issuers
     * @param policyEvaluationRequester value required to be sent with policy evaluation requests
     * @param policyEvaluationUri base URI for policy evaluation client
     * @param tracing instance of Tracing object to be passed to internal clients
     * @param connectionPool instance of http ConnectionPool to be reused by all okhttp clients, in order to share same pool of connections.
     * @return a properly configured {@link PermissionChecker} instance
     */
    public static PermissionChecker create(Collection<IssuerInfo> allowedIssuers,
                                           String policyEvaluationRequester,
                                           String policyEvaluationUri,
                                           Tracing tracing,
                                           ConnectionPool connectionPool) {
        if (Objects.isNull(policyEvaluationUri) || policyEvaluationUri.isBlank()) {
            throw new IllegalArgumentException("PolicyEvaluationUri could not be null or blank");
        }

        String tokenRevocationUri = URI.create(policyEvaluationUri).resolve("/tokens").toString();

        return create(allowedIssuers, policyEvaluationRequester, policyEvaluationUri, tokenRevocationUri,
                DEFAULT_FETCH_REVOCATION_LIST, DEFAULT_EXPIRE_CACHE_AFTER, DEFAULT_FETCH_REVOKED_EVALUATIONS, tracing, connectionPool);
    }

    /**
     * Base factory to create proper PermissionChecker by providing simplified configuration.
     *
     * For further reference see {@link #create(Collection, String, String, String, long, long, long, Tracing)}
     *
     * @param allowedIssuers a collection of allowed token issuers
     * @param policyEvaluationRequester value required to be sent with policy evaluation requests
     * @param tokenRevocationChecker instance of TokenRevocationChecker to check if token has not been revoked
     * @param tokenActionsClient instance of TokenActionsClient used to fetch token actions
     * @param policyEvaluationClient instance of PolicyEvaluationClient that is used for uncached requests to Policy Evaluation BE
     * @param tracing instance of Tracing object to be passed to internal clients
     * @return a properly configured {@link PermissionChecker} instance
     */
    public static PermissionChecker create(Collection<IssuerInfo> allowedIssuers,
                                           String policyEvaluationRequester,
                                           TokenRevocationChecker tokenRevocationChecker,
                                           TokenActionsClient tokenActionsClient,
                                           PolicyEvaluationClient policyEvaluationClient,
                                           Tracing tracing) {

        return create(
                allowedIssuers,
                policyEvaluationRequester,
                tokenRevocationChecker,
                tokenActionsClient,
                policyEvaluationClient,
                DEFAULT_EXPIRE_CACHE_AFTER,
                DEFAULT_FETCH_REVOKED_EVALUATIONS,
                tracing);
    }

    /**
     * Base factory to create proper PermissionChecker by providing simplified configuration.
     *
     * For further reference see {@link #create(Collection, String, TokenRevocationChecker,TokenActionsClient, PolicyEvaluationClient, long, long, Tracing)}
     *
     * @param allowedIssuers a collection of allowed token issuers
     * @param policyEvaluationRequester value required to be sent with policy evaluation requests
     * @param policyEvaluationUri base URI for policy evaluation client
     * @param tokenRevocationUri base URI for token revocation check client
     * @param tracing instance of Tracing object to be passed to internal clients
     * @return a properly configured {@link PermissionChecker} instance
     */
    public static PermissionChecker create(Collection<IssuerInfo> allowedIssuers,
                                           String policyEvaluationRequester,
                                           String policyEvaluationUri,
                                           String tokenRevocationUri,
                                           Tracing tracing) {
        return create(
                allowedIssuers,
                policyEvaluationRequester,
                policyEvaluationUri,
                tokenRevocationUri,
                DEFAULT_FETCH_REVOCATION_LIST,
                DEFAULT_EXPIRE_CACHE_AFTER,
                DEFAULT_FETCH_REVOKED_EVALUATIONS,
                tracing);
    }

    /**
     * Base factory to create proper PermissionChecker by providing simplified configuration.
     *
     * For further reference see {@link #create(Collection, String, TokenRevocationChecker, TokenActionsClient, PolicyEvaluationClient, long, long, Tracing)}
     *
     * @param allowedIssuers a collection of allowed token issuers
     * @param policyEvaluationRequester value required to be sent with policy evaluation requests
     * @param policyEvaluationUri base URI for policy evaluation client
     * @param tokenRevocationUri base URI for token revocation check client
     * @param fetchRevocationListIntervalMs amount of time (in milliseconds) between fetches of new revocation list
     * @param expireCacheAfter amount of time (in milliseconds) after which cached policy evaluations expire
     * @param fetchRevokedEvaluationsIntervalMs amount of time (in milliseconds) between fetches of revoked evaluations
     * @param tracing instance of Tracing object to be passed to internal clients
     * @return a properly configured {@link PermissionChecker} instance
     */
    public static PermissionChecker create(Collection<IssuerInfo> allowedIssuers,
                                           String policyEvaluationRequester,
                                           String policyEvaluationUri,
                                           String tokenRevocationUri,
                                           long fetchRevocationListIntervalMs,
                                           long expireCacheAfter,
                                           long fetchRevokedEvaluationsIntervalMs,
                                           Tracing tracing) {
        return create(
                allowedIssuers,
                policyEvaluationRequester,
                policyEvaluationUri,
                tokenRevocationUri,
                fetchRevocationListIntervalMs,
                expireCacheAfter,
                fetchRevokedEvaluationsIntervalMs,
                tracing,
                new ConnectionPool());
    }

    /**
     * Base factory to create proper PermissionChecker by providing simplified configuration.
     *
     * For further reference see {@link #create(Collection, String, TokenRevocationChecker, TokenActionsClient, PolicyEvaluationClient, long, long, Tracing)}
     *
     * @param allowedIssuers a collection of allowed token issuers
     * @param policyEvaluationRequester value required to be sent with policy evaluation requests
     * @param policyEvaluationUri base URI for policy evaluation client
     * @param tokenRevocationUri base URI for token revocation check client
     * @param fetchRevocationListIntervalMs amount of time (in milliseconds) between fetches of new revocation list
     * @param expireCacheAfter amount of time (in milliseconds) after which cached policy evaluations expire
     * @param fetchRevokedEvaluationsIntervalMs amount of time (in milliseconds) between fetches of revoked evaluations
     * @param tracing instance of Tracing object to be passed to internal clients
     * @param connectionPool instance of http ConnectionPool to be reused by all okhttp clients, in order to share same pool of connections.
     * @return a properly configured {@link PermissionChecker} instance
     */
    public static PermissionChecker create(Collection<IssuerInfo> allowedIssuers,
                                           String policyEvaluationRequester,
                                           String policyEvaluationUri,
                                           String tokenRevocationUri,
                                           long fetchRevocationListIntervalMs,
                                           long expireCacheAfter,
                                           long fetchRevokedEvaluationsIntervalMs,
                                           Tracing tracing,
                                           ConnectionPool connectionPool) {
        return create(
                allowedIssuers,
                policyEvaluationRequester,
                TokenRevocationHttpCheckerFactory.create(tokenRevocationUri, fetchRevocationListIntervalMs, tracing, connectionPool),
                TokenActionsHttpClientFactory.create(tracing, connectionPool),
                PolicyEvaluationHttpClientFactory.create(policyEvaluationUri, tracing, connectionPool),
                expireCacheAfter,
                fetchRevokedEvaluationsIntervalMs,
                tracing);
    }

    /**
     * Base factory to create proper PermissionChecker by providing simplified configuration.
     *
     * For further reference see {@link #create(Collection, String, TokenRevocationChecker, TokenActionsClient, PolicyEvaluationClient, long, long, Tracing)}
     *
     * @param allowedIssuers a collection of allowed token issuers
     * @param policyEvaluationRequester value required to be sent with policy evaluation requests
     * @param policyEvaluationUri base URI for policy evaluation client
     * @param tokenRevocationChecker custom token revocation checker
     * @param expireCacheAfter amount of time (in milliseconds) after which cached policy evaluations expire
     * @param fetchRevokedEvaluationsIntervalMs amount of time (in milliseconds) between fetches of revoked evaluations
     * @param tracing instance of Tracing object to be passed to internal clients
     * @return a properly configured {@link PermissionChecker} instance
     */
    public static PermissionChecker create(Collection<IssuerInfo> allowedIssuers,
                                           String policyEvaluationRequester,
                                           String policyEvaluationUri,
                                           TokenRevocationChecker tokenRevocationChecker,
                                           long expireCacheAfter,
                                           long fetchRevokedEvaluationsIntervalMs,
                                           Tracing tracing) {
        ConnectionPool connectionPool = new ConnectionPool();
        return create(
                allowedIssuers,
                policyEvaluationRequester,
                tokenRevocationChecker,
                TokenActionsHttpClientFactory.create(tracing, connectionPool),
                PolicyEvaluationHttpClientFactory.create(policyEvaluationUri, tracing, connectionPool),
                expireCacheAfter,
                fetchRevokedEvaluationsIntervalMs,
                tracing);
    }

    /**  Base factory to create proper PermissionChecker.
     *
     * @param allowedIssuers a collection of allowed token issuers
     * @param policyEvaluationRequester value required to be sent with policy evaluation requests
     * @param tokenRevocationChecker instance of TokenRevocationChecker to check if token has not been revoked
     * @param tokenActionsClient instance of TokenActionsClient used to fetch token actions
     * @param policyEvaluationClient instance of PolicyEvaluationClient that is used for uncached requests to Policy Evaluation BE
     * @param expireCacheAfter amount of time (in milliseconds) after which cached policy evaluations expire
     * @param fetchRevokedEvaluationsIntervalMs amount of time (in milliseconds) between fetches of revoked evaluations
     * @param tracing instance of Tracing object to be passed to internal clients
     * @return a properly configured {@link PermissionChecker} instance
     */
    public static PermissionChecker create(Collection<IssuerInfo> allowedIssuers,
                                           String policyEvaluationRequester,
                                           TokenRevocationChecker tokenRevocationChecker,
                                           TokenActionsClient tokenActionsClient,
                                           PolicyEvaluationClient policyEvaluationClient,
                                           long expireCacheAfter,
                                           long fetchRevokedEvaluationsIntervalMs,
                                           Tracing tracing) {
        checkIssuers(allowedIssuers);

        if (Objects.isNull(policyEvaluationRequester) || policyEvaluationRequester.isBlank()) {
            throw new IllegalArgumentException("policyEvaluationRequester could not be null or blank");
        }

        if (Objects.isNull(tokenRevocationChecker)) {
            throw new IllegalArgumentException("TokenRevocationChecker could not be null");
        }

        if (Objects.isNull(tokenActionsClient)) {
            throw new IllegalArgumentException("TokenActionsClient could not be null");
        }

        if (Objects.isNull(policyEvaluationClient)) {
            throw new IllegalArgumentException("PolicyEvaluationClient could not be null");
        }

        if (Objects.isNull(tracing)) {
            throw new IllegalArgumentException("Tracing could not be null");
        }

        return new PermissionChecker(JwtTokenParsersFactory.create(allowedIssuers, tokenActionsClient),
                tokenRevocationChecker,
                policyEvaluationRequester,
                policyEvaluationClient,
                expireCacheAfter,
                fetchRevokedEvaluationsIntervalMs);
    }

    private static void checkIssuers(Collection<IssuerInfo> allowedIssuers) {
        if (Objects.isNull(allowedIssuers) || allowedIssuers.isEmpty()) {
            throw new IllegalArgumentException("Argument allowedIssuers is required and cannot be null");
        }

        allowedIssuers.forEach(issuer -> {
            if (issuer.getAllowedAudiences() == null || issuer.getAllowedAudiences().isEmpty()) {
                throw new IllegalArgumentException(String.format("Allowed audiences for issuer [%s] is required and cannot be null or empty", issuer.getIssuerUri()));
            }
            if (issuer.getPublicKeyResolver() == null) {
                throw new IllegalArgumentException(String.format("Key supplier for issuer [%s] is required and cannot be null", issuer.getIssuerUri()));
            }
        });
    }
}
