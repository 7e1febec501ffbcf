package com.callenor.auth;

import com.callenor.auth.cache.CachingConcurrentHashMap;
import com.callenor.auth.client.TokenActionsClient;
import com.callenor.auth.model.IssuerInfo;
import com.callenor.auth.model.TokenActions;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.JwtParser;

import java.time.Instant;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * API for parsing common JWT token fields in a secure way.
 */
public class JwtTokenParser {

    private static final long EXPIRE_CACHE_AFTER = 1000 * 60 * 60 * 12;

    private final JwtParser jwtParser;
    private final Collection<IssuerInfo> allowedIssuers;
    private final TokenActionsClient tokenActionsClient;
    private final Map<String, TokenActions> tokenActionsCache;

    public JwtTokenParser(JwtParser jwtParser, Collection<IssuerInfo> allowedIssuers, TokenActionsClient tokenActionsClient) {
        this.jwtParser = jwtParser;
        this.allowedIssuers = allowedIssuers;
        this.tokenActionsClient = tokenActionsClient;
        tokenActionsCache = new CachingConcurrentHashMap<>(EXPIRE_CACHE_AFTER, CachingConcurrentHashMap.DEFAULT_MAX_SIZE, value -> value.getExpiresAt() != null && Instant.now().isBefore(value.getExpiresAt()));
    }

    /**
     * {@link IssuerInfo} objects representing all the allowed issuers that this parser uses to verify the signature
     * of JWT tokens this instance is able to parse.
     *
     * @return Collection of allowed issuers.
     */
    public Collection<IssuerInfo> getAllowedIssuers() {
        return allowedIssuers;
    }

    /**
     * Parses raw JWT token string and returns {@link io.jsonwebtoken.Claims} of the parsed token.
     * Calling this method will cause cryptographic verification of the signature of that JWT, so if signature
     * is invalid, it would throw {@link JwtException}.
     *
     * @param jwtToken Raw JWT token.
     * @return {@link Jws} wrapping {@link Claims} of parsed JWT token.
     * @throws JwtException In case JWT signature is invalid or no claims found in the specified token.
     */
    public Jws<Claims> parseTokenClaims(String jwtToken) {
        return Optional.ofNullable(jwtParser.parseSignedClaims(jwtToken))
                       .orElseThrow(() -> new JwtException("No claims specified in token."));
    }

    /**
     * Parses "jti" (JWT ID) claim from the specified JWT token claims and returns it as a {@link String}.
     *
     * @param jwsClaims {@link Jws} containing parsed JWT claims, so that we can parse any claim in that token.
     * @return {@link String} value of "jti" claim.
     * @throws JwtException In case "jti" claim was not found in the specified token claims.
     */
    public String parseTokenJti(Jws<Claims> jwsClaims) {
        return Optional.ofNullable(jwsClaims)
                       .map(Jws::getPayload)
                       .map(Claims::getId)
                       .orElseThrow(() -> new JwtException("No jti specieid in token."));
    }

    /**
     * Parses "exp" (JWT expiration time) claim from the specified JWT token claims.
     *
     * @param jwsClaims {@link Jws} containing parsed JWT claims, so that we can parse any claim in that token.
     * @return {@link Date} representing expiration time of the specified token.
     * @throws JwtException In case "exp" claim was not found in the specified token claims.
     */
    public Date parseTokenExpiration(Jws<Claims> jwsClaims) {
        return Optional.ofNullable(jwsClaims)
                       .map(Jws::getPayload)
                       .map(Claims::getExpiration)
                       .orElseThrow(() -> new JwtException("No exp claim specified in token."));
    }

    /**
     * Parses {@link java.util.Collection} of audience values from the "aud" (JWT audience) claim. This value
     * can either be a single {@link String} in case of a single audience or {@link java.util.Collection} of {@link String}
     * values in case of multiple audiences.
     *
     * @param jwsClaims {@link Jws} containing parsed JWT claims, so that we can parse any claim in that token.
     * @return {@link Collection} of {@link String} values representing all the audiences found in a JWT token.
     * @throws JwtException In case "aud" claim was not found in the specified token claims.
     */
    public Collection<String> parseTokenAudiences(Jws<Claims> jwsClaims) {
        return Optional.ofNullable(jwsClaims)
                       .map(Jws::getPayload)
                       .map(claims -> claims.get(Claims.AUDIENCE, Object.class))
                       .map(audienceClaim -> audienceClaim instanceof String
                               ? Set.of((String) audienceClaim)
                               : ((Collection<?>) audienceClaim).stream()
                                                                .filter(String.class::isInstance)
                                                                .map(String.class::cast)
                                                                .collect(Collectors.toSet()))
                       .orElseThrow(() -> new JwtException("No aud claim specified in token."));
    }

    /**
     * Parses "iss" (JWT issuer) claim from the specified JWT token claims. Parsed value is represented as a
     * {@link String} URL of the token issuer.
     * <p>
     * Note that it is generally not recommended to trust any information left in the token without cryptographically
     * verifying signature of the whole token first. Which is exactly the reason why
     * {@link #parseTokenClaims(String)} and {@link #parseTokenIssuer(Jws)} reside in the same class and are designed to
     * be called together.Such design ensures that any information parsed from the tokens produced by this class is
     * obtained after the signature of the entire token was successfully verified.
     * <p>
     * Check that is being performed automatically during the {@link Jws} instance construction in {@link #parseTokenClaims(String)}
     * method.
     *
     * @param jwsClaims {@link Jws} containing parsed JWT claims, so that we can parse any claim in that token.
     * @return {@link String} representing the JWT token issuer.
     * @throws JwtException In case "iss" claim was not found in the specified token claims.
     */
    public String parseTokenIssuer(Jws<Claims> jwsClaims) {
        return Optional.ofNullable(jwsClaims)
                       .map(Jws::getPayload)
                       .map(Claims::getIssuer)
                       .orElseThrow(() -> new JwtException("No iss claim specified in token."));
    }

    /**
     * Parses "scope" claim of the TES token.
     *
     * @param jwsClaims {@link Jws} containing parsed JWT claims, so that we can parse any claim in that token.
     * @return {@link List} of scopes parsed from the TES token.
     * @throws JwtException In case "scope" claim was not found in the specified token claims.
     */
    public List<String> parseTokenScopes(Jws<Claims> jwsClaims) {
        return Optional.ofNullable(jwsClaims)
                       .map(Jws::getPayload)
                       .map(claims -> claims.get("scope", String.class))
                       .map(scopeClaim -> List.of(scopeClaim.split(" ")))
                       .orElseThrow(() -> new JwtException("No scope claim specified in token."));
    }

    /**
     * Parses "actions" claim of the TES token. If the claim is not a map of actions, its value is used as a key
     * to retrieve the actions via {@link TokenActionsClient}; retrieved actions are cached until the token expires.
     *
     * @param jwsClaims {@link Jws} containing parsed JWT claims, so that we can parse any claim in that token.
     * @return {@link Map} of actions parsed from the TES token.
     * @throws JwtException In case "actions" claim was not found in the specified token claims.
     */
    public Map<String, Set<String>> parseTokenActions(Jws<Claims> jwsClaims) {
        return Optional.ofNullable(jwsClaims)
                       .map(Jws::getPayload)
                       .map(claims -> {
                           Object actionsClaim = claims.get("actions", Object.class);
                           if (actionsClaim == null) {
                               return null;
                           }
                           if (actionsClaim instanceof Map<?, ?>) {
                               @SuppressWarnings("unchecked") Map<String, List<String>> parsedActions = (Map<String, List<String>>) actionsClaim;
                               Map<String, Set<String>> result = parsedActions.entrySet().stream()
                                                                              .collect(Collectors.toUnmodifiableMap(Map.Entry::getKey, entry -> new HashSet<>(entry.getValue())));
                               return result;
                           }
                           return tokenActionsCache.computeIfAbsent(actionsClaim.toString(), key -> {
                               TokenActions tokenActions = tokenActionsClient.getTokenActions(key);
                               tokenActions.setExpiresAt(Instant.ofEpochSecond(claims.get("exp", Long.class)));
                               return tokenActions;
                           }).getActions();
                       })
                       .orElseThrow(() -> new JwtException("No actions claim specified in token."));
    }

}
