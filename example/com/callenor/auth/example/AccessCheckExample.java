/*
 * Example: a service checking access with the library, against the stand-in of stubs/ for the token issuer and
 * the policy evaluation service.
 */
package com.callenor.auth.example;

import brave.Tracing;

import com.callenor.auth.PermissionChecker;
import com.callenor.auth.PermissionCheckerFactory;
import com.callenor.auth.client.OidcHttpClient;
import com.callenor.auth.keyresolver.CachingIssuerPubKeyJwksResolver;
import com.callenor.auth.model.AccessCheck;
import com.callenor.auth.model.IssuerInfo;
import com.callenor.auth.stubs.IssuerAndPolicyStandIn;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AccessCheckExample {

    /**
     * Runs four checks against one checker in sequence, so each later result also reflects the
     * revocation and the grant made before it.
     */
    public static void main(String[] args) throws Exception {
        // Try-with-resources closes standIn when main ends, also when a check throws.
        try (IssuerAndPolicyStandIn standIn = new IssuerAndPolicyStandIn()) {
            String issuerUri = standIn.getIssuerUri();
            // The issuer allows the single audience orders-service, and its keys come from a
            // CachingIssuerPubKeyJwksResolver built on OidcHttpClient.
            IssuerInfo issuer = new IssuerInfo(issuerUri, List.of("orders-service"),
                    CachingIssuerPubKeyJwksResolver.create(issuerUri, new OidcHttpClient()));
            // The revocation URI is the issuer URI with /tokens appended, and the audience passed
            // matches the one the issuer allows.
            PermissionChecker checker = PermissionCheckerFactory.create(List.of(issuer), "orders-service",
                    standIn.getPolicyEvaluationUri(), issuerUri + "/tokens", 0, 60_000, 0, Tracing.newBuilder().build());

            // The jti token-1 is the one revoked further down; the inline actions grant read on
            // /orders/42, and the token expires 300 seconds ahead.
            String token = standIn.sign(Map.of("aud", "orders-service", "scope", "orders", "jti", "token-1",
                    "actions", Map.of("/orders/42", List.of("read")), "exp", Instant.now().plusSeconds(300).getEpochSecond()));
            // Same resource twice: read appears in the token's actions, delete does not.
            List<AccessCheck> accessChecks = List.of(new AccessCheck("/orders/42", List.of("orders"), Set.of("read")),
                    new AccessCheck("/orders/42", List.of("orders"), Set.of("delete")));
            System.out.println("read, delete:          " + checker.hasPermissions(token, accessChecks));

            // The same token and checks are repeated once its jti is revoked.
            standIn.revoke("token-1");
            System.out.println("after revocation:      " + checker.hasPermissions(token, accessChecks));

            standIn.grant("/public/", Set.of("read"));
            // /public/faq lies under the granted /public/, while /orders/42 below has no anonymous
            // grant.
            System.out.println("anonymous /public/faq: " + checker.hasAnonymousPrincipalPermissions("/public/faq", Set.of("read")));
            System.out.println("anonymous /orders/42:  " + checker.hasAnonymousPrincipalPermissions("/orders/42", Set.of("read")));
        }
    }

}
