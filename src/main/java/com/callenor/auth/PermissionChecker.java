package com.callenor.auth;

import com.callenor.auth.cache.CachingConcurrentHashMap;
import com.callenor.auth.client.PolicyEvaluationClient;
import com.callenor.auth.exception.UnmetPolicyRequirementsException;
import com.callenor.auth.model.AccessCheck;
import com.callenor.auth.model.AccessDecision;
import com.callenor.auth.model.AnonymousPrincipal;
import com.callenor.auth.model.Evaluation;
import com.callenor.auth.model.EvaluationRequest;
import com.callenor.auth.model.IssuerInfo;
import com.callenor.auth.model.JwtTokenParsers;
import com.callenor.auth.model.Resource;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.JwtException;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * {@code PermissionChecker} is responsible for following access control checks (among others):
 * <ul>
 * <li>validation of token expiration,</li>
 * <li>validation of token issuer,</li>
 * <li>validation of token audiences,</li>
 * <li>validation of token scopes,</li>
 * <li>validation of token actions.</li>
 * </ul>
 */
public class PermissionChecker {

    static final Duration CLOCK_SKEW = Duration.of(15, ChronoUnit.SECONDS);

    private final Clock clock = Clock.systemUTC();
    private final JwtTokenParsers jwtTokenParsers;
    private final TokenRevocationChecker tokenRevocationChecker;
    private final String policyEvaluationRequester;
    private final PolicyEvaluationClient policyEvaluationClient;
    private final long fetchRevokedEvaluationsIntervalMs;
    private long lastEvaluationRevocationCheck;
    private final long expirePolicyCacheAfter;
    private final Map<List<Resource>, Evaluation> evaluationCache;

    public PermissionChecker(JwtTokenParsers jwtTokenParsers,
                             TokenRevocationChecker tokenRevocationChecker,
                             String policyEvaluationRequester,
                             PolicyEvaluationClient policyEvaluationClient,
                             long expirePolicyCacheAfter,
                             long fetchRevokedEvaluationsIntervalMs) {

        this.jwtTokenParsers = jwtTokenParsers;
        this.tokenRevocationChecker = tokenRevocationChecker;
        this.policyEvaluationRequester = policyEvaluationRequester;
        this.policyEvaluationClient = policyEvaluationClient;
        this.fetchRevokedEvaluationsIntervalMs = fetchRevokedEvaluationsIntervalMs;
        this.expirePolicyCacheAfter = expirePolicyCacheAfter;
        this.evaluationCache = new CachingConcurrentHashMap<>(expirePolicyCacheAfter, CachingConcurrentHashMap.DEFAULT_MAX_SIZE,
                val -> val != null && val.getExp() != null && val.getExp().isAfter(Instant.now()));
    }

    public void checkPermissions(String jwtToken) {
        JwtTokenParser jwtTokenParser = jwtTokenParsers.getParser();
        checkPermissions(jwtToken, jwtTokenParser);
    }

    private void checkPermissions(String jwtToken, JwtTokenParser jwtTokenParser) {
        if (Objects.isNull(jwtToken) || jwtToken.isBlank()) {
            throw new IllegalArgumentException("Argument jwtToken is required and cannot be null.");
        }

        Jws<Claims> jwsClaims = jwtTokenParser.parseTokenClaims(jwtToken);

        validateExpiry(jwtTokenParser.parseTokenExpiration(jwsClaims));
        validateIssuers(jwtTokenParser.getAllowedIssuers(), jwtTokenParser.parseTokenIssuer(jwsClaims));
        validateAudiences(jwtTokenParser.parseTokenIssuer(jwsClaims), jwtTokenParser.parseTokenAudiences(jwsClaims), jwtTokenParser.getAllowedIssuers());
        validateRevocation(jwtTokenParser.parseTokenJti(jwsClaims), jwtTokenParser.parseTokenIssuer(jwsClaims));
    }

    /**
     * Checks if JWT claims scope and actions match given {@code requiredScopes} and {@code requiredActionsForResources}.
     * If {@code jwtToken} is null, the required actions are evaluated for the anonymous principal.
     *
     * @param jwtToken                  - raw JWT for which claims will be validated against {@code requiredScopes} and {@code requiredActionsForResources}
     * @param requiredScopes            - collection of scopes required to be present in the token
     * @param requiredActionsForResources - map of resource id as a key and a collection of actions associated with given resource as a value
     */
    public void checkPermissions(String jwtToken, Collection<String> requiredScopes, Map<String, Set<String>> requiredActionsForResources) {
        if (Objects.isNull(jwtToken)) {
            evaluateAnonymousPrincipal(requiredActionsForResources);
            return;
        }

        if (jwtToken.isBlank()) {
            throw new IllegalArgumentException("Argument jwtToken cannot be blank.");
        }

        if (Objects.isNull(requiredScopes) || requiredScopes.isEmpty()) {
            throw new IllegalArgumentException("Argument requiredScopes is required and cannot be null.");
        }

        if (Objects.isNull(requiredActionsForResources) || requiredActionsForResources.isEmpty()) {
            throw new IllegalArgumentException("Argument requiredActionsForResources is required and cannot be null.");
        }

        // Iterate over all provided resources and perform checks for each one of them
        requiredActionsForResources.forEach((resource, requiredActionsForResource) -> {
            JwtTokenParser jwtTokenParser = jwtTokenParsers.getParserForResource(resource);
            checkPermissions(jwtToken, jwtTokenParser);

            Jws<Claims> jwsClaims = jwtTokenParser.parseTokenClaims(jwtToken);

            validateScopes(requiredScopes, jwtTokenParser.parseTokenScopes(jwsClaims));
            validateActions(Map.of(resource, requiredActionsForResource), jwtTokenParser.parseTokenActions(jwsClaims));
        });
    }

    /**
     * Checks if JWT actions match given {@code requiredActionsForResources}.
     * If {@code jwtToken} is null, the required actions are evaluated for the anonymous principal.
     *
     * @param jwtToken                    - raw JWT for which claims will be validated against {@code requiredActionsForResources}
     * @param requiredActionsForResources - map of resource id as a key and a set of actions associated with a given resource as a value
     */
    public void checkPermissions(String jwtToken, Map<String, Set<String>> requiredActionsForResources) {
        if (Objects.isNull(jwtToken)) {
            evaluateAnonymousPrincipal(requiredActionsForResources);
            return;
        }

        if (jwtToken.isBlank()) {
            throw new IllegalArgumentException("Argument jwtToken cannot be blank.");
        }

        if (Objects.isNull(requiredActionsForResources) || requiredActionsForResources.isEmpty()) {
            throw new IllegalArgumentException("Argument requiredActionsForResources is required and cannot be null.");
        }

        // Iterate over all provided resources and perform checks for each one of them
        requiredActionsForResources.forEach((resource, requiredActionsForResource) -> {
            JwtTokenParser jwtTokenParser = jwtTokenParsers.getParserForResource(resource);
            checkPermissions(jwtToken, jwtTokenParser);

            Jws<Claims> jwsClaims = jwtTokenParser.parseTokenClaims(jwtToken);

            validateActions(Map.of(resource, requiredActionsForResource), jwtTokenParser.parseTokenActions(jwsClaims));
        });
    }

    /**
     * Checks if requested resource actions are available for anonymous principal.
     *
     * @param requiredActionsForResources - map of resource id as a key and a set of actions associated with a given resource as a value
     */
    public void evaluateAnonymousPrincipal(Map<String, Set<String>> requiredActionsForResources) {
        if (Objects.isNull(requiredActionsForResources) || requiredActionsForResources.isEmpty()) {
            throw new IllegalArgumentException("Argument requiredActionsForResources is required and cannot be null.");
        }

        List<Resource> resources = requiredActionsForResources.keySet().stream()
            .map(resource -> Resource.builder().uri(resource).build())
            .collect(Collectors.toList());

        Evaluation evaluation = getEvaluationForAnonymousPrincipal(resources);
        validateActions(requiredActionsForResources, evaluation.getActions());
    }

    private Evaluation getEvaluationForAnonymousPrincipal(List<Resource> resources) {
        EvaluationRequest evaluationRequest = EvaluationRequest.builder()
            .requester(policyEvaluationRequester)
            .resources(resources)
            .subject(new AnonymousPrincipal())
            .build();

        synchronized (this) {
            long now = System.currentTimeMillis();
            if (lastEvaluationRevocationCheck + fetchRevokedEvaluationsIntervalMs < now) {
                removeRevokedCacheEntries();
            }
        }

        return evaluationCache.computeIfAbsent(resources, key -> policyEvaluationClient.getEvaluation(evaluationRequest));
    }

    /**
     * Removes revoked entries from internal cache.
     * Revoked evaluations are fetched from the time of the last successful check; on the first check the window
     * reaches back by the cache expiration time.
     */
    private void removeRevokedCacheEntries() {
        long lastChecked = lastEvaluationRevocationCheck != 0? lastEvaluationRevocationCheck : System.currentTimeMillis() - expirePolicyCacheAfter;
        long checkTime = System.currentTimeMillis();

        Set<List<Resource>> revokedResources = getRevokedEvaluations(lastChecked);
        lastEvaluationRevocationCheck = checkTime;
        for (List<Resource> resources: revokedResources) {
            evaluationCache.remove(resources);
        }
    }

    /**
     * Fetches revoked resources, and returns set of matching cacheKeys, stored in cache
     *
     * @param after - UTC timestamp in ms since 1970, which will be used to fetch revoked evaluations.
     *
     * @return Set of keys, matching revoked resources, stored in cache
     */
    private Set<List<Resource>> getRevokedEvaluations(long after) {
        List<String> audiences = policyEvaluationClient.getRevokedEvaluationsAfter(after);

        Set<List<Resource>> revokedResources = new HashSet<>();
        final Set<List<Resource>> evaluationCacheKeys = evaluationCache.keySet();
        audiences.forEach(audience -> {
            evaluationCacheKeys.forEach(resources -> {
                boolean revoked = resources.stream()
                    .map(Resource::getUri)
                    .anyMatch(uri -> uri.startsWith(audience));

                if (revoked) {
                    revokedResources.add(resources);
                }
            });
        });

        return revokedResources;
    }

    private void validateRevocation(final String jti, final String issuerUri) {
        if (tokenRevocationChecker.isTokenRevoked(jti, issuerUri)) {
            throw new JwtException("Token has been revoked");
        }
    }

    private void validateExpiry(Date tokenExpiresAt) {
        if (tokenExpiresAt != null) {
            Instant expiresAt = tokenExpiresAt.toInstant();

            if (expiresAt.isBefore(Instant.now(clock).minus(CLOCK_SKEW))) {
                throw new JwtException(String.format("Token is expired. Expired at %s.", expiresAt));
            }
        }
    }

    private void validateIssuers(Collection<IssuerInfo> allowedIssuers, String tokenIssuer) {
        List<String> allowedIssuersUris = allowedIssuers.stream().map(IssuerInfo::getIssuerUri).collect(Collectors.toUnmodifiableList());
        if (!allowedIssuersUris.stream().anyMatch(allowedIssuer -> allowedIssuer.equals(tokenIssuer))) {
            throw new JwtException(String.format("Expected following issuers %s to be present in given token. Instead found %s.", allowedIssuersUris, tokenIssuer));
        }
    }

    private void validateAudiences(String tokenIssuer, Collection<String> tokenAudiences, Collection<IssuerInfo> allowedIssuers) {
        final Collection<String> allowedAudiences = getAllowedAudiencesForIssuer(tokenIssuer, allowedIssuers);
        if (!allowedAudiences.stream().anyMatch(tokenAudiences::contains)) {
            throw new JwtException(String.format("Expected following audiences %s to be present in given token. Instead found %s.", allowedAudiences, tokenAudiences));
        }
    }

    private Collection<String> getAllowedAudiencesForIssuer(String tokenIssuer, Collection<IssuerInfo> allowedIssuers) {
        return allowedIssuers.stream().filter(issuer -> issuer.getIssuerUri().equals(tokenIssuer)).findFirst().orElseThrow().getAllowedAudiences();
    }

    private void validateScopes(Collection<String> requiredScopes, Collection<String> tokenScopes) {
        if (!tokenScopes.containsAll(requiredScopes)) {
            throw new UnmetPolicyRequirementsException(String.format("Expected following scopes %s to be present in given token. Instead found %s.", requiredScopes, tokenScopes));
        }
    }

    private void validateActions(Map<String, Set<String>> requiredActions, Map<String, Set<String>> providedActions) {
        requiredActions.forEach((resource, requiredActionsForResource) -> {
            Set<String> grantedActions = getGrantedActions(providedActions, resource);
            if (!grantedActions.containsAll(requiredActionsForResource)) {
                throw new UnmetPolicyRequirementsException(String.format("Expected following actions %s to be present on resource [%s] in given token. Instead found %s.", requiredActionsForResource, resource, grantedActions));
            }
        });
    }

    private Set<String> getGrantedActions(Map<String, Set<String>> providedActionsForResources, final String resource) {
        return providedActionsForResources.entrySet().stream()
                .filter(entry -> {
                    String tokenResource = entry.getKey();
                    return
                            resource.equals(tokenResource) ||
                                    ((tokenResource.endsWith("/")) && resource.startsWith(tokenResource)) ||
                                    ((resource.endsWith("/")) && tokenResource.startsWith(resource));
                })
                .map(Map.Entry::getValue)
                .flatMap(Collection::stream)
                .collect(Collectors.toUnmodifiableSet());
    }

    /**
     * This is a convenience method over {@linkplain #checkPermissions(String, Collection, Map) main access checking method}.
     *
     * @param jwtToken                  - raw JWT for which claims will be validated against {@code requiredScopes} and {@code requiredResource}
     * @param requiredScopes            - collection of scopes required to be present in the token
     * @param requiredResource          - resource id
     * @param requiredActions           - a collection of actions required to be associated with resource
     * @return {@code true} if token contains all required properties and meets all requirements, {@code false} otherwise
     */
    public boolean hasPermissions(String jwtToken, Collection<String> requiredScopes, String requiredResource, Set<String> requiredActions) {
        try {
            checkPermissions(jwtToken, requiredScopes, Map.of(requiredResource, requiredActions));
            return true;
        } catch (JwtException | UnmetPolicyRequirementsException e) {
            return false;
        }
    }

    /**
     * This is a convenience method over {@linkplain #checkPermissions(String, Collection, Map) main access checking method}.
     *
     * @param jwtToken    - raw JWT for which claims will be validated using provided access check
     * @param accessCheck - values to be validated against provided raw JWT
     * @return {@link AccessDecision} instance containing the decision and resource for which access check has been made
     */
    public AccessDecision hasPermissions(String jwtToken, AccessCheck accessCheck) {
        if (Objects.isNull(accessCheck)) {
            throw new IllegalArgumentException("Argument accessCheck cannot be null.");
        }

        try {
            checkPermissions(jwtToken, accessCheck.getRequiredScopes(), Map.of(accessCheck.getResourceUri(), accessCheck.getRequiredActions()));
            return new AccessDecision(accessCheck.getResourceUri(), true);
        } catch (JwtException | UnmetPolicyRequirementsException e) {
            return new AccessDecision(accessCheck.getResourceUri(), false);
        }
    }

    /**
     * This is a convenience method over {@linkplain #checkPermissions(String, Collection, Map) main access checking method}.
     *
     * @param jwtToken     - raw JWT for which claims will be validated using provided access checks
     * @param accessChecks - collection of values to be validated against provided raw JWT
     * @return a {@link List} of {@link AccessDecision} instances containing decisions and resources for which access checks has been made
     */
    public List<AccessDecision> hasPermissions(String jwtToken, Collection<AccessCheck> accessChecks) {
        if (Objects.isNull(accessChecks)) {
            throw new IllegalArgumentException("Argument accessChecks cannot be null.");
        }

        if (Objects.isNull(jwtToken)) {
            return hasAnonymousPrincipalPermissions(accessChecks);
        }

        return accessChecks.stream()
            .map(accessCheck -> hasPermissions(jwtToken, accessCheck))
            .collect(Collectors.toList());
    }

    /**
     * This is a convenience method over {@linkplain #evaluateAnonymousPrincipal(Map) anonymous principal checking method}.
     *
     * @param requiredResource  - resource id
     * @param requiredActions   - a collection of actions required to be associated with resource
     * @return {@code true} if all required actions are granted to the anonymous principal, {@code false} otherwise
     */
    public boolean hasAnonymousPrincipalPermissions(String requiredResource, Set<String> requiredActions) {
        try {
            evaluateAnonymousPrincipal(Map.of(requiredResource, requiredActions));
            return true;
        } catch (UnmetPolicyRequirementsException ex) {
            return false;
        }
    }

    /**
     * Checks if the actions of given access check are granted to the anonymous principal.
     *
     * @param accessCheck - values to be validated for anonymous principal
     * @return {@link AccessDecision} instance containing the decision and resource URI for which access check has been made
     */
    public AccessDecision hasAnonymousPrincipalPermissions(AccessCheck accessCheck) {
        if (Objects.isNull(accessCheck)) {
            throw new IllegalArgumentException("Argument accessCheck cannot be null.");
        }

        Resource resource = Resource.builder().uri(accessCheck.getResourceUri()).build();

        Evaluation evaluation = getEvaluationForAnonymousPrincipal(List.of(resource));

        return getAccessDecision(accessCheck, evaluation);
    }

    /**
     * Checks if the actions of given access checks are granted to the anonymous principal.
     *
     * @param accessChecks - collection of values to be validated for anonymous principal
     * @return a {@link List} of {@link AccessDecision} instances containing decisions and resources for which access checks has been made
     */
    public List<AccessDecision> hasAnonymousPrincipalPermissions(Collection<AccessCheck> accessChecks) {
        if (Objects.isNull(accessChecks)) {
            throw new IllegalArgumentException("Argument accessChecks cannot be null.");
        }

        List<Resource> resources = accessChecks.stream()
            .map(accessCheck -> Resource.builder().uri(accessCheck.getResourceUri()).build())
            .collect(Collectors.toList());

        Evaluation evaluation = getEvaluationForAnonymousPrincipal(resources);

        return getAccessDecisions(accessChecks, evaluation);
    }

    private List<AccessDecision> getAccessDecisions(Collection<AccessCheck> accessChecks, Evaluation evaluation) {
        return accessChecks.stream()
            .map(accessCheck -> getAccessDecision(accessCheck, evaluation))
            .collect(Collectors.toList());
    }

    private AccessDecision getAccessDecision(AccessCheck accessCheck, Evaluation evaluation) {
        Set<String> grantedActions = getGrantedActions(evaluation.getActions(), accessCheck.getResourceUri());

        boolean hasAccess = grantedActions.containsAll(accessCheck.getRequiredActions());

        return new AccessDecision(accessCheck.getResourceUri(), hasAccess);
    }

    /**
     * This is a convenience method over {@linkplain #checkPermissions(String, Map) main access checking method}.
     *
     * @param jwtToken          - raw JWT for which claims will be validated against {@code requiredResource}
     * @param requiredResource  - resource id
     * @param requiredActions   - a collection of actions required to be associated with resource
     * @return {@code true} if token contains all required properties and meets all requirements, {@code false} otherwise
     */
    public boolean hasPermissions(String jwtToken, String requiredResource, Set<String> requiredActions) {
        try {
            checkPermissions(jwtToken, Map.of(requiredResource, requiredActions));
            return true;
        } catch (JwtException | UnmetPolicyRequirementsException e) {
            return false;
        }
    }
}
