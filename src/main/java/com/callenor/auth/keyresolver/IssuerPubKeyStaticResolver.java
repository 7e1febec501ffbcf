/*
 * Returns one fixed key for tokens from a single configured issuer and ignores the key ID. The key
 * is either supplied directly or parsed once from a string by RsaKeyHelper when the object is
 * constructed.
 */
package com.callenor.auth.keyresolver;

import com.callenor.auth.model.IssuerKeyIdPair;

import io.jsonwebtoken.JwtException;

import java.security.Key;
import java.util.Objects;

import static java.util.Objects.requireNonNull;

public class IssuerPubKeyStaticResolver implements IssuerPubKeyResolver {

    private final String issuerUri;
    private final Key key;

    public IssuerPubKeyStaticResolver(String issuerUri, Key key) {
        requireNonNull(issuerUri, "Argument issuerUri must not be null");
        requireNonNull(key, "Argument key must not be null");
        this.issuerUri = issuerUri;
        this.key = key;
    }

    public IssuerPubKeyStaticResolver(String issuerUri, String key) {
        requireNonNull(issuerUri, "Argument issuerUri must not be null");
        requireNonNull(key, "Argument key must not be null");
        this.issuerUri = issuerUri;
        this.key = RsaKeyHelper.parsePublicKey(key);
    }

    @Override
    public Key apply(IssuerKeyIdPair issuerKeyIdPair) {
        String tokenIssuerUri = issuerKeyIdPair.getKey();

        // Every token from the configured issuer gets the same key whatever its kid; a different
        // or missing issuer throws JwtException.
        if (!Objects.equals(tokenIssuerUri, issuerUri)) {
            throw new JwtException(String.format("Token from issuer [%s] does not match with the configured issuer [%s]",
                                                 tokenIssuerUri, issuerUri));
        }

        return key;
    }

}
