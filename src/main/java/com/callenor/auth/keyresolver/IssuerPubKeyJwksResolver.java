/*
 * Resolves the RSA public key for one configured issuer without any caching. Every apply call
 * fetches the issuer's discovery document and then its JWK set through OidcHttpClient, so each
 * token costs two HTTP requests, and a failure in either propagates to the caller. The key is
 * chosen by kid, or taken as the only published key, and then rebuilt from its modulus and
 * exponent via RsaKeyHelper.
 */
package com.callenor.auth.keyresolver;

import com.callenor.auth.client.OidcHttpClient;
import com.callenor.auth.model.IssuerKeyIdPair;
import com.callenor.auth.model.Jwks;
import com.callenor.auth.model.OidcConfiguration;

import io.jsonwebtoken.JwtException;

import java.math.BigInteger;
import java.security.Key;
import java.util.Base64;
import java.util.Objects;

import static java.util.Objects.isNull;
import static java.util.Objects.requireNonNull;

public class IssuerPubKeyJwksResolver implements IssuerPubKeyResolver {

    private final OidcHttpClient oidcHttpClient;

    private final String issuerUri;

    /**
     * Fetching of the JWK set is deferred until the first token from the corresponding issuer appears.
     *
     * @param issuerUri Issuer's URI
     * @return a resolver instance
     */
    public static IssuerPubKeyJwksResolver create(String issuerUri, OidcHttpClient oidcHttpClient) {
        // The factory rejects a null client; only the deprecated constructors substitute a
        // default.
        requireNonNull(oidcHttpClient, "OidcHttpClient must not be null");
        return new IssuerPubKeyJwksResolver(issuerUri, oidcHttpClient);
    }

    @Deprecated
    public IssuerPubKeyJwksResolver(String issuerUri){
        // A null client is replaced by a new default OidcHttpClient in the two-argument
        // constructor.
        this(issuerUri, null);
    }

    /**
     * @deprecated Use {@link CachingIssuerPubKeyJwksResolver#create} instead
     */
    @Deprecated
    public IssuerPubKeyJwksResolver(String issuerUri, OidcHttpClient oidcHttpClient) {
        requireNonNull(issuerUri, "Argument issuerUri must not be null");

        this.issuerUri = issuerUri;

        this.oidcHttpClient = isNull(oidcHttpClient) ? new OidcHttpClient() : oidcHttpClient;
    }

    @Override
    public Key apply(IssuerKeyIdPair issuerKeyIdPair) {
        String tokenIssuerUri = issuerKeyIdPair.getKey();
        String tokenKeyId = issuerKeyIdPair.getValue();

        // issuerUri is never null, so a token without an issuer is rejected here before any
        // request.
        if (!Objects.equals(tokenIssuerUri, issuerUri)) {
            throw new JwtException(String.format("Token from issuer [%s] does not match with the configured issuer [%s]", tokenIssuerUri, issuerUri));
        }

        // Both requests run on every call; exceptions from them are not caught here.
        OidcConfiguration oidcConfiguration = this.oidcHttpClient.getConfiguration(issuerUri);
        Jwks jwks = this.oidcHttpClient.getKeys(oidcConfiguration.getJwksUri());

        Base64.Decoder decoder = Base64.getUrlDecoder();

        Jwks.RsaJwk foundJwk;

        // With a kid, the first published key whose ID equals it is used; no match throws
        // JwtException.
        if (tokenKeyId != null) {
            foundJwk = jwks.getKeys()
                    .stream()
                    .filter(jwk -> Objects.equals(tokenKeyId, jwk.getKeyId()))
                    .findFirst()
                    .orElseThrow(() -> new JwtException(String.format("No key from issuer [%s] found for key ID [%s]", issuerUri, tokenKeyId)));
        } else {
            //Token without "kid" -> using the only key coming from this issuer
            if (jwks.getKeys().size() != 1) {
                // Without a kid, exactly one published key is required; an empty set also throws.
                throw new JwtException(String.format("Ambiguous key: token from issuer [%s] has no kid and JWKS endpoint contains multiple keys", issuerUri));
            }

            foundJwk = jwks.getKeys().get(0);
        }

        // Modulus and exponent are base64url-encoded; signum 1 reads the bytes as an unsigned
        // magnitude.
        BigInteger modulus = new BigInteger(1, decoder.decode(foundJwk.getModulus()));
        BigInteger publicExponent = new BigInteger(1, decoder.decode(foundJwk.getExponent()));

        return RsaKeyHelper.createPublicKey(modulus, publicExponent);
    }
}
