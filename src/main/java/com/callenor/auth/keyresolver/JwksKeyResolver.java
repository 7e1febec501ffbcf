/*
 * Picks the signing key for a parsed JWS. It looks up the token's iss claim among the allowed
 * issuers and delegates to that issuer's public key resolver, passing the issuer and the kid
 * header. jjwt calls resolveSigningKey during parsing, so a JwtException thrown here or by the
 * delegate propagates out of the parse.
 */
package com.callenor.auth.keyresolver;

import com.callenor.auth.model.IssuerInfo;
import com.callenor.auth.model.IssuerKeyIdPair;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwsHeader;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.SigningKeyResolverAdapter;

import java.security.Key;
import java.util.Collection;
import java.util.List;

import static java.util.Objects.requireNonNull;

/**
 * This key resolver allows forwarding validation process to the public key resolver which can be chosen by issuer
 * (which is also read from the incoming token's "iss" claim)
 * <p>
 * "kid" header is also passed to the public key resolver. It can be used for choosing the proper key if the endpoint publishing
 * the keys contains several keys or serve rotated key set.
 */
public class JwksKeyResolver extends SigningKeyResolverAdapter {

    private final Collection<IssuerInfo> allowedIssuers;

    public JwksKeyResolver(Collection<IssuerInfo> allowedIssuers) {
        requireNonNull(allowedIssuers, "Argument allowedIssuers must not be null");
        this.allowedIssuers = allowedIssuers;
    }

    @Override
    public Key resolveSigningKey(JwsHeader header, Claims claims) {
        String issuerUri = claims.getIssuer();
        String keyId = header.getKeyId();

        // Matching is exact string equality on the URI. With duplicate URIs, the first one in
        // iteration order wins, and a missing iss claim matches nothing.
        IssuerInfo issuerInfo = allowedIssuers.stream()
                .filter(allowedIssuer -> allowedIssuer.getIssuerUri().equals(issuerUri))
                .findFirst()
                .orElseThrow(() -> new JwtException(
                        String.format("Invalid issuer [%s], must be one of %s", issuerUri,
                                      getAllowedIssuersUris(allowedIssuers))));

        // keyId is null when the header has no kid; the delegate decides how to handle that.
        return issuerInfo.getPublicKeyResolver().apply(new IssuerKeyIdPair(issuerUri, keyId));
    }

    private List<String> getAllowedIssuersUris(Collection<IssuerInfo> allowedIssuers) {
        // Used only to list the allowed URIs in the error message.
        return allowedIssuers.stream().map(IssuerInfo::getIssuerUri).toList();
    }

}
