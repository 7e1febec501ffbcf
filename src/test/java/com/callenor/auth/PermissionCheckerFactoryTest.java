/*
 * Builds a checker through seven factory overloads against one IssuerAndPolicyStandIn. Each
 * checker must accept a valid token, refuse a revoked one with the exact message, and allow an
 * anonymous read under the granted /public/. The four-argument overload is then fed incomplete
 * configuration and must throw IllegalArgumentException at creation. The revoked jti, the grant
 * and the published actions are set before any checker exists, and the tokens carry their actions
 * as a URL.
 */
package com.callenor.auth;

import brave.Tracing;

import com.callenor.auth.client.PolicyEvaluationHttpClientFactory;
import com.callenor.auth.client.TokenActionsHttpClientFactory;
import com.callenor.auth.keyresolver.IssuerPubKeyStaticResolver;
import com.callenor.auth.model.IssuerInfo;
import com.callenor.auth.stubs.IssuerAndPolicyStandIn;

import io.jsonwebtoken.JwtException;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.ConnectionPool;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PermissionCheckerFactoryTest {

    private static final String SERVICE = "orders-service";

    @Test
    void everyOverloadBuildsAWorkingCheckerAndMissingConfigurationIsRefused() throws Exception {
        try (IssuerAndPolicyStandIn standIn = new IssuerAndPolicyStandIn()) {
            String issuerUri = standIn.getIssuerUri();
            String policyUri = standIn.getPolicyEvaluationUri();
            String revocationUri = issuerUri + "/tokens";
            Tracing tracing = Tracing.newBuilder().build();
            // Keys come from a static resolver given the standIn's public key, not from a JWKS
            // resolver.
            List<IssuerInfo> issuers = List.of(new IssuerInfo(issuerUri, List.of(SERVICE), new IssuerPubKeyStaticResolver(issuerUri, standIn.getPublicKey())));
            // 0 is accepted as the numeric argument here, while TokenRevocationHttpCheckerTest
            // shows -1 refused.
            TokenRevocationChecker revocationChecker = TokenRevocationHttpCheckerFactory.create(revocationUri, 0, tracing, new ConnectionPool());
            standIn.revoke("revoked-jti");
            standIn.grant("/public/", Set.of("read"));
            // publishActions returns a URL, which the tokens below put in their actions claim in
            // place of an inline map.
            String actionsUrl = standIn.publishActions(Map.of("/orders/1", Set.of("read")));

            // The loop below requires even the overloads given no revocation URI or checker to
            // refuse the revoked jti.
            List<PermissionChecker> checkers = List.of(
                    PermissionCheckerFactory.create(issuers, SERVICE, policyUri, tracing),
                    PermissionCheckerFactory.create(issuers, SERVICE, policyUri, tracing, new ConnectionPool()),
                    PermissionCheckerFactory.create(issuers, SERVICE, policyUri, revocationUri, tracing),
                    PermissionCheckerFactory.create(issuers, SERVICE, policyUri, revocationUri, 0, 60_000, 0, tracing),
                    PermissionCheckerFactory.create(issuers, SERVICE, policyUri, revocationUri, 0, 60_000, 0, tracing, new ConnectionPool()),
                    PermissionCheckerFactory.create(issuers, SERVICE, policyUri, revocationChecker, 60_000, 0, tracing),
                    PermissionCheckerFactory.create(issuers, SERVICE, revocationChecker, TokenActionsHttpClientFactory.create(tracing),
                            PolicyEvaluationHttpClientFactory.create(policyUri, tracing), tracing));
            long expiresAt = Instant.now().plusSeconds(60).getEpochSecond();
            // The two tokens differ only in jti; exp is in epoch seconds, 60 seconds ahead.
            String token = standIn.sign(Map.of("aud", SERVICE, "jti", "valid-jti", "actions", actionsUrl, "exp", expiresAt));
            String revokedToken = standIn.sign(Map.of("aud", SERVICE, "jti", "revoked-jti", "actions", actionsUrl, "exp", expiresAt));
            for (PermissionChecker checker : checkers) {
                assertTrue(checker.hasPermissions(token, "/orders/1", Set.of("read")));
                // checkPermissions with only a token still refuses a revoked jti; the message is
                // compared verbatim.
                JwtException refusal = assertThrows(JwtException.class, () -> checker.checkPermissions(revokedToken));
                assertEquals("Token has been revoked", refusal.getMessage());
                assertTrue(checker.hasAnonymousPrincipalPermissions("/public/index", Set.of("read")));
            }

            IssuerPubKeyStaticResolver resolver = new IssuerPubKeyStaticResolver(issuerUri, standIn.getPublicKey());
            // Three refused shapes: no issuers, an issuer with an empty audience list, and an
            // issuer without a key resolver.
            for (List<IssuerInfo> invalidIssuers : List.of(List.<IssuerInfo>of(), List.of(new IssuerInfo(issuerUri, List.of(), resolver)),
                    List.of(new IssuerInfo(issuerUri, List.of(SERVICE), null)))) {
                assertThrows(IllegalArgumentException.class, () -> PermissionCheckerFactory.create(invalidIssuers, SERVICE, policyUri, tracing));
            }
            assertThrows(IllegalArgumentException.class, () -> PermissionCheckerFactory.create(null, SERVICE, policyUri, tracing));
            // A whitespace-only audience counts as missing.
            assertThrows(IllegalArgumentException.class, () -> PermissionCheckerFactory.create(issuers, " ", policyUri, tracing));
            // The cast binds null to the overload whose third parameter is the policy URI String.
            assertThrows(IllegalArgumentException.class, () -> PermissionCheckerFactory.create(issuers, SERVICE, (String) null, tracing));
            assertThrows(IllegalArgumentException.class, () -> PermissionCheckerFactory.create(issuers, SERVICE, policyUri, null));
        }
    }

}
