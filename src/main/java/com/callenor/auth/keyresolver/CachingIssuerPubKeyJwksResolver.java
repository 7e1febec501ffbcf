/*
 * Resolves the RSA public key for tokens from one configured issuer, using a JWK set that
 * OidcHttpClient fetches and that is held in a map keyed by key ID. Each apply call first rejects
 * tokens from other issuers. Under the instance lock it then decides whether to refetch the
 * discovery document and the JWK set, and takes a snapshot of the cache. It then picks a key from
 * that snapshot and rebuilds it through RsaKeyHelper. The lock and lastJwksFetchTime are shared
 * by all callers, so only one refresh runs at a time.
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
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static java.util.Objects.isNull;
import static java.util.Objects.requireNonNull;

/**
 * Public key resolver using a JWK set published by the issuer.
 *
 * JWK set is fetched on first token processing request and cached until a certain amount of time passes (specified by "fetchJwksInterval" parameter)
 * Also, if cache is empty or the incoming token references missing public key (by it's id), then the public key cache is updated unconditionally.
 *
 * Public key is constructed using the data from JWK set published by the issuer.
 * In case if tokens coming from this issuer contain "kid" header, then JWK set must contain a key with this ID.
 * Otherwise, JWK set must contain only one key.
 */
public class CachingIssuerPubKeyJwksResolver implements IssuerPubKeyResolver {

    private static final Logger log = LoggerFactory.getLogger(CachingIssuerPubKeyJwksResolver.class);

    /**
     * Default refresh interval in milliseconds, used by the two-argument constructor and so also
     * by the two-argument create.
     */
    private static final long DEFAULT_FETCH_JWKS_INTERVAL = 30 * 1_000L; //30 seconds

    private final OidcHttpClient oidcHttpClient;

    private final String issuerUri;
    /**
     * Filled only by updateJwksCache, and read by apply inside the synchronized block when it
     * takes its snapshot.
     */
    private final Map<String, Jwks.RsaJwk> keysByKidCache; // {kid, or "" for a key without one : RSA public key}
    private final long fetchJwksInterval;

    /**
     * Fetching of the JWK set is deferred until the first token from the corresponding issuer appears.
     *
     * @param issuerUri Issuer's URI
     * @return a resolver instance
     */
    public static CachingIssuerPubKeyJwksResolver create(String issuerUri, OidcHttpClient oidcHttpClient) {
        // Unlike the deprecated constructors, the factories reject a null client instead of
        // substituting a default one.
        requireNonNull(oidcHttpClient, "OidcHttpClient must not be null");
        return new CachingIssuerPubKeyJwksResolver(issuerUri, oidcHttpClient);
    }

    /**
     * Fetching of the JWK set is deferred until the first token from the corresponding issuer appears.
     *
     * @param issuerUri Issuer's URI
     * @param fetchJwksInterval Time has to pass before the next JWK set update
     * @return a resolver instance
     */
    public static CachingIssuerPubKeyJwksResolver create(String issuerUri, OidcHttpClient oidcHttpClient,
            long fetchJwksInterval) {
        requireNonNull(oidcHttpClient, "OidcHttpClient must not be null");
        return new CachingIssuerPubKeyJwksResolver(issuerUri, oidcHttpClient, fetchJwksInterval);
    }

    /**
     * Zero until the first refresh, so the interval check in apply is true on the first call; read
     * and written only under the instance lock.
     */
    private long lastJwksFetchTime = 0L;

    @Deprecated
    public CachingIssuerPubKeyJwksResolver(String issuerUri){
        // A null client is replaced by a new default OidcHttpClient in the three-argument
        // constructor.
        this(issuerUri, null);
    }

    /**
     * @deprecated Use {@link CachingIssuerPubKeyJwksResolver#create} instead
     */
    @Deprecated
    public CachingIssuerPubKeyJwksResolver(String issuerUri, OidcHttpClient oidcHttpClient){
        this(issuerUri, oidcHttpClient, DEFAULT_FETCH_JWKS_INTERVAL);
    }

    /**
     * @deprecated Use {@link CachingIssuerPubKeyJwksResolver#create} instead
     */
    @Deprecated
    public CachingIssuerPubKeyJwksResolver(String issuerUri, OidcHttpClient oidcHttpClient, long fetchJwksInterval) {
        requireNonNull(issuerUri, "Argument issuerUri must not be null");

        this.issuerUri = issuerUri;

        this.oidcHttpClient = isNull(oidcHttpClient) ? new OidcHttpClient() : oidcHttpClient;

        this.fetchJwksInterval = fetchJwksInterval;
        keysByKidCache = new ConcurrentHashMap<>();
    }

    @Override
    public Key apply(IssuerKeyIdPair issuerKeyIdPair) {
        String tokenIssuerUri = issuerKeyIdPair.getKey();
        String tokenKeyId = issuerKeyIdPair.getValue();

        // issuerUri is never null, so a token with no issuer also fails here, before any fetch.
        if (!Objects.equals(tokenIssuerUri, issuerUri)) {
            throw new JwtException(String.format("Token from issuer [%s] does not match with the configured issuer [%s]",
                                                 tokenIssuerUri, issuerUri));
        }

        Jwks jwks;
        synchronized (this) {
            long now = System.currentTimeMillis();

            // Refreshes when the interval has passed, when the cache is empty, or when the token
            // names a kid that is not cached. Example with the default 30000: last fetch at 100000
            // and now 120000 gives 130000 < 120000, false, so no refresh; at 131000 it refreshes.
            if ((lastJwksFetchTime + fetchJwksInterval < now) || keysByKidCache.isEmpty()
                    || (tokenKeyId != null && !keysByKidCache.containsKey(tokenKeyId))) {
                updateJwksCache();
                // Set even when updateJwksCache swallowed a failure, so the next timed retry waits
                // a full interval; an empty cache or an unknown kid still triggers a fetch on
                // every call.
                lastJwksFetchTime = now;
            }

            // Immutable copy of the current values, so the lookup below sees a fixed set of keys.
            jwks = new Jwks(keysByKidCache.values().stream().collect(Collectors.toUnmodifiableList()));
        }

        Jwks.RsaJwk foundJwk;

        // A kid must match a key in the snapshot; otherwise JwtException, which also covers a
        // refresh that failed.
        if (tokenKeyId != null) {
            foundJwk = jwks.getKeys()
                    .stream()
                    .filter(jwk -> Objects.equals(tokenKeyId, jwk.getKeyId()))
                    .findFirst()
                    .orElseThrow(() -> new JwtException(
                            String.format("No key from issuer [%s] found for key ID [%s]", issuerUri, tokenKeyId)));
        } else {
            //Token without "kid" -> using the only key coming from this issuer
            if (jwks.getKeys().size() != 1) {
                // Without a kid, exactly one cached key is required; zero keys also end here.
                throw new JwtException(String.format(
                        "Ambiguous key: token from issuer [%s] has no kid and JWKS endpoint contains multiple keys",
                        issuerUri));
            }

            foundJwk = jwks.getKeys().get(0);
        }

        Base64.Decoder decoder = Base64.getUrlDecoder();

        // signum 1 reads the decoded base64url bytes as an unsigned big-endian value, so a top bit
        // set in the first byte does not make the number negative.
        BigInteger modulus = new BigInteger(1, decoder.decode(foundJwk.getModulus()));
        BigInteger publicExponent = new BigInteger(1, decoder.decode(foundJwk.getExponent()));

        return RsaKeyHelper.createPublicKey(modulus, publicExponent);
    }

    /**
     * Looks up the JWKS URI from the discovery document, then fetches the key set; a
     * RuntimeException from either step is logged and swallowed.
     */
    private void updateJwksCache() {
        try {
            log.debug("Updating Jwks cache");
            OidcConfiguration oidcConfiguration = this.oidcHttpClient.getConfiguration(issuerUri);
            Jwks jwks = this.oidcHttpClient.getKeys(oidcConfiguration.getJwksUri());

            // Clearing runs only after both fetches succeeded, and it drops keys that the issuer
            // no longer publishes; keys sharing a kid overwrite each other, and the last one wins.
            keysByKidCache.clear();
            jwks.getKeys().forEach(rsaJwk -> {
                keysByKidCache.put(Objects.requireNonNullElse(rsaJwk.getKeyId(), ""), rsaJwk);
            });
        } catch (RuntimeException e){
            // on failure the previously cached keys are kept
            log.warn("Jwks cache update failed", e);
        }
    }

}
