/*
 * Signs tokens with a fresh RSA key pair and reads them back through a parser built for one issuer
 * whose static resolver holds the public key. The test checks each claim accessor on a full token,
 * the refusals on a token that lacks claims, and the rejection of a signature from another key.
 */
package com.callenor.auth;

import com.callenor.auth.keyresolver.IssuerPubKeyStaticResolver;
import com.callenor.auth.model.IssuerInfo;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.Instant;
import java.time.temporal.ChronoField;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class JwtTokenParserTest {

    private static final String ISSUER = "https://issuer.test";

    @Test
    void parsesTheClaimsOfATokenSignedByTheIssuersKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        JwtTokenParser parser = JwtTokenParserFactory.create(
                List.of(new IssuerInfo(ISSUER, List.of("svc"), new IssuerPubKeyStaticResolver(ISSUER, keyPair.getPublic()))), null);
        // JWT exp holds whole seconds, so the milliseconds are zeroed for the round-tripped Date
        // to compare equal; 12:00:00.734 would come back as 12:00:00.
        Date expiresAt = Date.from(Instant.now().plusSeconds(60).with(ChronoField.MILLI_OF_SECOND, 0));

        Jws<Claims> claims = parser.parseTokenClaims(Jwts.builder().issuer(ISSUER).id("jti-1").expiration(expiresAt)
                .audience().add("svc").add("other").and()
                .claim("scope", "read write").claim("actions", Map.of("/r/", List.of("get", "put")))
                .signWith(keyPair.getPrivate()).compact());
        assertEquals("jti-1", parser.parseTokenJti(claims));
        assertEquals(expiresAt, parser.parseTokenExpiration(claims));
        // Audiences come back as a set. The token also names other, which is not among the
        // issuer's allowed audiences, and parsing still succeeded.
        assertEquals(Set.of("svc", "other"), parser.parseTokenAudiences(claims));
        assertEquals(ISSUER, parser.parseTokenIssuer(claims));
        // The space-separated scope claim read write splits into an ordered list, while the action
        // lists become sets.
        assertEquals(List.of("read", "write"), parser.parseTokenScopes(claims));
        assertEquals(Map.of("/r/", Set.of("get", "put")), parser.parseTokenActions(claims));

        // Here aud is a single string, and jti, scope, actions and exp are absent. Parsing still
        // succeeds, and the accessors for jti, scopes and actions throw JwtException instead of
        // returning empty values.
        Jws<Claims> bareClaims = parser.parseTokenClaims(Jwts.builder().issuer(ISSUER).claims(Map.of("aud", "svc"))
                .signWith(keyPair.getPrivate()).compact());
        assertEquals(Set.of("svc"), parser.parseTokenAudiences(bareClaims));
        assertThrows(JwtException.class, () -> parser.parseTokenJti(bareClaims));
        assertThrows(JwtException.class, () -> parser.parseTokenScopes(bareClaims));
        assertThrows(JwtException.class, () -> parser.parseTokenActions(bareClaims));

        KeyPair otherKeyPair = generator.generateKeyPair();
        assertThrows(JwtException.class, () -> parser.parseTokenClaims(Jwts.builder().issuer(ISSUER).signWith(otherKeyPair.getPrivate()).compact()));
    }

}
