/*
 * Exercises the revocation list that TokenRevocationHttpChecker keeps. A revocation stays unseen
 * until the interval has passed or updateRevocationList is called, and a blank jti, an empty URI
 * and a negative interval are refused.
 */
package com.callenor.auth;

import brave.Tracing;

import com.callenor.auth.stubs.IssuerAndPolicyStandIn;

import okhttp3.ConnectionPool;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TokenRevocationHttpCheckerTest {

    @Test
    void revokedTokenIsSeenOnceTheListIsFetchedAgain() throws Exception {
        try (IssuerAndPolicyStandIn issuer = new IssuerAndPolicyStandIn()) {
            String revocationUri = "http://revocation.test/tokens";
            Tracing tracing = Tracing.newBuilder().build();
            TokenRevocationHttpChecker checker = TokenRevocationHttpCheckerFactory.create(revocationUri, 1000, tracing, new ConnectionPool());

            // The first lookup loads the list. The revocation made right after it stays unseen
            // until 1100 ms have exceeded the 1000 ms interval.
            assertFalse(checker.isTokenRevoked("jti-1", issuer.getIssuerUri()));
            issuer.revoke("jti-1");
            assertFalse(checker.isTokenRevoked("jti-1", issuer.getIssuerUri()));
            Thread.sleep(1100);
            assertTrue(checker.isTokenRevoked("jti-1", issuer.getIssuerUri()));

            issuer.revoke("jti-2");
            // Forces a reload at once, without waiting for the interval.
            checker.updateRevocationList(issuer.getIssuerUri());
            assertTrue(checker.isTokenRevoked("jti-2", issuer.getIssuerUri()));

            assertThrows(IllegalArgumentException.class, () -> checker.isTokenRevoked(" ", issuer.getIssuerUri()));
            assertThrows(IllegalArgumentException.class, () -> TokenRevocationHttpCheckerFactory.create("", 300, tracing, new ConnectionPool()));
            // A negative value is refused, while 0 is accepted in the other tests.
            assertThrows(IllegalArgumentException.class, () -> TokenRevocationHttpCheckerFactory.create(revocationUri, -1, tracing, new ConnectionPool()));
        }
    }

}
