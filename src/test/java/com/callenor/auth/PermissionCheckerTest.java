/*
 * Drives one shared checker through token validation, scope and action checks, boolean and list
 * decisions, and anonymous evaluation. The checker is created once against a single
 * IssuerAndPolicyStandIn, with JWKS key resolution and a revocation URI. Tests sign tokens from a
 * default claim set with one claim overridden. Revocations and grants stay on the shared standIn
 * across tests, so counts of policy requests are taken relative to a baseline read inside a test.
 */
package com.callenor.auth;

import brave.Tracing;

import com.callenor.auth.client.OidcHttpClient;
import com.callenor.auth.exception.UnmetPolicyRequirementsException;
import com.callenor.auth.keyresolver.CachingIssuerPubKeyJwksResolver;
import com.callenor.auth.model.AccessCheck;
import com.callenor.auth.model.AccessDecision;
import com.callenor.auth.model.IssuerInfo;
import com.callenor.auth.stubs.IssuerAndPolicyStandIn;

import feign.FeignException;

import io.jsonwebtoken.JwtException;

import java.io.IOException;
import java.net.URI;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PermissionCheckerTest {

    private static final String AUDIENCE = "orders-service";
    /**
     * Passed as the last numeric factory argument; the anonymous test waits this plus 50 ms before
     * it expects a withdrawn grant to take effect.
     */
    private static final long FETCH_REVOKED_EVALUATIONS_INTERVAL_MS = 300;

    private static IssuerAndPolicyStandIn standIn;
    private static IssuerInfo issuer;
    private static PermissionChecker checker;

    @BeforeAll
    static void startStandIn() throws IOException {
        standIn = new IssuerAndPolicyStandIn();
        issuer = new IssuerInfo(standIn.getIssuerUri(), List.of(AUDIENCE),
                CachingIssuerPubKeyJwksResolver.create(standIn.getIssuerUri(), new OidcHttpClient()));
        checker = PermissionCheckerFactory.create(List.of(issuer), AUDIENCE, standIn.getPolicyEvaluationUri(),
                standIn.getIssuerUri() + "/tokens", 0, 60_000, FETCH_REVOKED_EVALUATIONS_INTERVAL_MS, Tracing.newBuilder().build());
    }

    @AfterAll
    static void stopStandIn() {
        standIn.close();
    }

    /**
     * Returns a mutable copy so sign can overwrite one claim. Each call draws a random jti, so
     * revoking revoked-jti never hits these tokens.
     */
    static Map<String, Object> claims() {
        return new HashMap<>(Map.of("aud", AUDIENCE, "scope", "orders:read", "actions", Map.of("/orders/", List.of("read")),
                "jti", UUID.randomUUID().toString(), "exp", Instant.now().plusSeconds(60).getEpochSecond()));
    }

    static String sign(String claim, Object value) {
        Map<String, Object> claims = claims();
        claims.put(claim, value);
        return standIn.sign(claims);
    }

    @Test
    void validTokenPassesAndExpiredForeignOrRevokedOnesAreRefused() throws Exception {
        checker.checkPermissions(standIn.sign(claims()));
        // A token that expired 5 seconds ago is still accepted, while one that expired 30 seconds
        // ago is refused, so expiry allows a skew between those two values.
        checker.checkPermissions(sign("exp", Instant.now().minusSeconds(5).getEpochSecond()));

        assertThrows(JwtException.class, () -> checker.checkPermissions(sign("exp", Instant.now().minusSeconds(30).getEpochSecond())));
        assertThrows(JwtException.class, () -> checker.checkPermissions(sign("aud", "billing-service")));
        // A blank token is an argument error, not a JwtException.
        assertThrows(IllegalArgumentException.class, () -> checker.checkPermissions(" "));
        try (IssuerAndPolicyStandIn otherIssuer = new IssuerAndPolicyStandIn()) {
            // A token signed by a second, separate instance is refused.
            assertThrows(JwtException.class, () -> checker.checkPermissions(otherIssuer.sign(claims())));
        }

        standIn.revoke("revoked-jti");
        Thread.sleep(5);
        assertThrows(JwtException.class, () -> checker.checkPermissions(sign("jti", "revoked-jti")));
    }

    @Test
    void scopesAndActionsAreCheckedPerResource() {
        String token = standIn.sign(claims());
        // /orders/42 is covered by the token's /orders/ entry; /invoices/1 below is not.
        checker.checkPermissions(token, List.of("orders:read"), Map.of("/orders/42", Set.of("read")));
        checker.checkPermissions(token, Map.of("/orders/", Set.of("read")));

        assertThrows(UnmetPolicyRequirementsException.class,
                () -> checker.checkPermissions(token, List.of("orders:write"), Map.of("/orders/42", Set.of("read"))));
        assertThrows(UnmetPolicyRequirementsException.class, () -> checker.checkPermissions(token, Map.of("/orders/42", Set.of("delete"))));
        assertThrows(UnmetPolicyRequirementsException.class, () -> checker.checkPermissions(token, Map.of("/invoices/1", Set.of("read"))));
        // An empty required-scope list is rejected as an argument error rather than treated as no
        // requirement.
        assertThrows(IllegalArgumentException.class, () -> checker.checkPermissions(token, List.of(), Map.of("/orders/42", Set.of("read"))));

        String actionsUrl = standIn.publishActions(Map.of("/invoices/7", Set.of("read", "pay")));
        String actionsUrlToken = sign("actions", actionsUrl);
        // The actions claim now holds the published URL. Three checks follow, yet the URL is
        // requested once, so fetched actions are kept between calls.
        checker.checkPermissions(actionsUrlToken, Map.of("/invoices/7", Set.of("pay")));
        checker.checkPermissions(actionsUrlToken, List.of("orders:read"), Map.of("/invoices/7", Set.of("read")));
        assertThrows(UnmetPolicyRequirementsException.class, () -> checker.checkPermissions(actionsUrlToken, Map.of("/invoices/7", Set.of("refund"))));
        assertEquals(1, standIn.getRequestCount(URI.create(actionsUrl).getPath()));

        // Limited to /orders/42. A valid token whose /orders/ actions cover /orders/43 is refused
        // there with JwtException, not UnmetPolicyRequirementsException, so the limit rejects the
        // token itself.
        IssuerInfo limitedIssuer = new IssuerInfo(issuer.getIssuerUri(), List.of(AUDIENCE), issuer.getPublicKeyResolver(), List.of("/orders/42"));
        PermissionChecker limitedChecker = PermissionCheckerFactory.create(List.of(limitedIssuer), AUDIENCE,
                standIn.getPolicyEvaluationUri(), Tracing.newBuilder().build());
        limitedChecker.checkPermissions(token, Map.of("/orders/42", Set.of("read")));
        assertThrows(JwtException.class, () -> limitedChecker.checkPermissions(token, Map.of("/orders/43", Set.of("read"))));
    }

    @Test
    void hasPermissionsGivesDecisionsInsteadOfExceptions() {
        String token = standIn.sign(claims());
        AccessCheck allowed = new AccessCheck("/orders/1", List.of("orders:read"), Set.of("read"));
        AccessCheck refused = new AccessCheck("/orders/1", List.of("orders:read"), Set.of("write"));

        // The boolean forms return false where checkPermissions would throw, including for a token
        // with a foreign audience; the list form keeps the order of its checks.
        assertTrue(checker.hasPermissions(token, List.of("orders:read"), "/orders/1", Set.of("read")));
        assertFalse(checker.hasPermissions(token, List.of("orders:write"), "/orders/1", Set.of("read")));
        assertTrue(checker.hasPermissions(token, "/orders/1", Set.of("read")));
        assertFalse(checker.hasPermissions(sign("aud", "billing-service"), "/orders/1", Set.of("read")));
        assertEquals(new AccessDecision("/orders/1", false), checker.hasPermissions(token, refused));
        assertEquals(List.of(new AccessDecision("/orders/1", true), new AccessDecision("/orders/1", false)),
                checker.hasPermissions(token, List.of(allowed, refused)));
    }

    @Test
    void anonymousPrincipalIsEvaluatedByThePolicyServiceAndCached() throws Exception {
        String policyPath = URI.create(standIn.getPolicyEvaluationUri()).getPath();
        standIn.grant("/public/", Set.of("read"));
        // The baseline is needed because earlier tests may already have sent policy requests
        // through the shared standIn.
        int evaluations = standIn.getRequestCount(policyPath);

        assertTrue(checker.hasAnonymousPrincipalPermissions("/public/news", Set.of("read")));
        assertFalse(checker.hasAnonymousPrincipalPermissions("/public/news", Set.of("write")));
        assertEquals(new AccessDecision("/public/news", true),
                checker.hasAnonymousPrincipalPermissions(new AccessCheck("/public/news", List.of(), Set.of("read"))));
        // Three anonymous checks on /public/news cost a single evaluation request: the write
        // refusal and the AccessCheck form are answered from the cached result.
        assertEquals(evaluations + 1, standIn.getRequestCount(policyPath));

        // A null token takes the anonymous path for each check.
        assertEquals(List.of(new AccessDecision("/public/news", true), new AccessDecision("/private/mail", false)),
                checker.hasPermissions(null, List.of(new AccessCheck("/public/news", List.of(), Set.of("read")),
                        new AccessCheck("/private/mail", List.of(), Set.of("read")))));
        assertThrows(UnmetPolicyRequirementsException.class, () -> checker.checkPermissions(null, Map.of("/private/mail", Set.of("read"))));
        // The list call and the refused checkPermissions together add two more evaluation
        // requests.
        assertEquals(evaluations + 3, standIn.getRequestCount(policyPath));

        standIn.withdraw("/public/");
        // After the interval the withdrawal is picked up: the cached grant is dropped and one new
        // evaluation returns the refusal.
        Thread.sleep(FETCH_REVOKED_EVALUATIONS_INTERVAL_MS + 50);
        assertFalse(checker.hasAnonymousPrincipalPermissions("/public/news", Set.of("read")));
        assertEquals(evaluations + 4, standIn.getRequestCount(policyPath));

        standIn.grant("/docs/", Set.of("read"));
        assertTrue(checker.hasAnonymousPrincipalPermissions("/docs/faq", Set.of("read")));
        standIn.withdraw("/docs/");
        // The next fetch of the revoked list at policyPath/revoked fails. That failure surfaces as
        // a FeignException from the check itself, and the following check returns false, having
        // seen the withdrawal.
        standIn.failNextRequest(policyPath + "/revoked");
        Thread.sleep(FETCH_REVOKED_EVALUATIONS_INTERVAL_MS + 50);
        assertThrows(FeignException.class, () -> checker.hasAnonymousPrincipalPermissions("/docs/faq", Set.of("read")));
        assertFalse(checker.hasAnonymousPrincipalPermissions("/docs/faq", Set.of("read")));
    }

}
