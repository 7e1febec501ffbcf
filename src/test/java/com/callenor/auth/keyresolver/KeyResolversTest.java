package com.callenor.auth.keyresolver;

import brave.Tracing;

import com.callenor.auth.JwtTokenParser;
import com.callenor.auth.JwtTokenParserFactory;
import com.callenor.auth.PermissionCheckerFactory;
import com.callenor.auth.client.OidcHttpClient;
import com.callenor.auth.exception.HttpRequestFailedException;
import com.callenor.auth.model.IssuerInfo;
import com.callenor.auth.model.IssuerKeyIdPair;
import com.callenor.auth.stubs.IssuerAndPolicyStandIn;

import io.jsonwebtoken.JwtException;

import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class KeyResolversTest {

    /**
     * exp is fixed when the class loads, five minutes ahead, so every token signed here stays
     * unexpired as long as the run is shorter than that.
     */
    private static final Map<String, Object> CLAIMS = Map.of("aud", "svc", "jti", "jti-1", "exp", Instant.now().plusSeconds(300).getEpochSecond());

    private static JwtTokenParser parser(IssuerAndPolicyStandIn issuer, IssuerPubKeyResolver resolver) {
        return JwtTokenParserFactory.create(List.of(new IssuerInfo(issuer.getIssuerUri(), List.of("svc"), resolver)), null);
    }

    @Test
    void issuerKeysAreResolvedFromAStringOrTheJwkSet() throws Exception {
        try (IssuerAndPolicyStandIn issuer = new IssuerAndPolicyStandIn()) {
            String uri = issuer.getIssuerUri();
            String pem = "-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder().encodeToString(issuer.getPublicKey().getEncoded())
                    + "\n-----END PUBLIC KEY-----";
            List<IssuerPubKeyResolver> resolvers = List.of(new IssuerPubKeyStaticResolver(uri, pem),
                    new IssuerPubKeyStaticResolver(uri, Base64.getEncoder().encodeToString(issuer.getPublicKey().getEncoded())),
                    IssuerPubKeyJwksResolver.create(uri, new OidcHttpClient()),
                    CachingIssuerPubKeyJwksResolver.create(uri, new OidcHttpClient()));
            for (IssuerPubKeyResolver resolver : resolvers) {
                PermissionCheckerFactory.create(List.of(new IssuerInfo(uri, List.of("svc"), resolver)), "svc",
                        issuer.getPolicyEvaluationUri(), Tracing.newBuilder().build()).checkPermissions(issuer.sign(CLAIMS));
                // A key lookup for an issuer other than the one the resolver was built for is
                // expected to fail with JwtException.
                assertThrows(JwtException.class, () -> resolver.apply(new IssuerKeyIdPair("https://other-issuer.test", "key-0")));
            }

            // subList(2, 4) takes the elements at indices 2 and 3, the plain and the caching
            // JWK-set resolvers.
            for (IssuerPubKeyResolver resolver : resolvers.subList(2, 4)) {
                JwtTokenParser parser = parser(issuer, resolver);
                // While only key-0 is published, a token with no kid is accepted, but one naming
                // an unknown kid is expected to be rejected.
                parser.parseTokenClaims(issuer.sign(CLAIMS, null));
                assertThrows(JwtException.class, () -> parser.parseTokenClaims(issuer.sign(CLAIMS, "unknown-kid")));
            }

            // From here on, tokens are signed with the new key-1. A kid-less token is now expected
            // to be rejected, because two keys are published.
            issuer.addKey();
            for (IssuerPubKeyResolver resolver : resolvers.subList(2, 4)) {
                JwtTokenParser parser = parser(issuer, resolver);
                parser.parseTokenClaims(issuer.sign(CLAIMS));
                assertThrows(JwtException.class, () -> parser.parseTokenClaims(issuer.sign(CLAIMS, null)));
            }
            assertThrows(HttpRequestFailedException.class, () -> new OidcHttpClient().getKeys(uri + "/no-such-document"));
        }

        try (IssuerAndPolicyStandIn issuerWithoutKeyIds = new IssuerAndPolicyStandIn()) {
            // With key IDs withheld, neither the JWK set nor the token carries a kid, and the
            // caching resolver is still expected to verify the token.
            issuerWithoutKeyIds.withholdKeyIds();
            parser(issuerWithoutKeyIds, CachingIssuerPubKeyJwksResolver.create(issuerWithoutKeyIds.getIssuerUri(), new OidcHttpClient()))
                    .parseTokenClaims(issuerWithoutKeyIds.sign(CLAIMS));
        }
    }

    @Test
    void cachingResolverReusesKeysWithinTheIntervalAndKeepsThemWhenTheIssuerIsGone() throws Exception {
        IssuerAndPolicyStandIn issuer = new IssuerAndPolicyStandIn();
        // The final 1000 is the interval under test, and the 1100 ms sleep below is chosen to
        // outlast it.
        JwtTokenParser parser = parser(issuer, CachingIssuerPubKeyJwksResolver.create(issuer.getIssuerUri(), new OidcHttpClient(), 1000));
        String token = issuer.sign(CLAIMS);

        parser.parseTokenClaims(token);
        parser.parseTokenClaims(token);
        // Two parses of the same key-0 token cause a single /jwks request, so the second parse is
        // served from the cached keys.
        assertEquals(1, issuer.getRequestCount("/jwks"));

        issuer.addKey();
        parser.parseTokenClaims(issuer.sign(CLAIMS));
        // A token with kid key-1, which the cache does not yet hold, is expected to cause exactly
        // one more /jwks fetch.
        assertEquals(2, issuer.getRequestCount("/jwks"));

        issuer.close();
        Thread.sleep(1100);
        // With the server stopped and the interval past, the cached key-0 is still expected to
        // verify the token instead of the parse failing.
        parser.parseTokenClaims(token);
    }

}
