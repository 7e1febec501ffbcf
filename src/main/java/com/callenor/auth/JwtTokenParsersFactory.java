/*
 * Turns one collection of allowed issuers into three kinds of JwtTokenParser and bundles them in a
 * JwtTokenParsers: a global parser that merges each issuer URI with all its audiences, a default
 * parser over issuers with no resource restriction, and one parser per resource that any issuer
 * lists. Every parser is built through JwtTokenParserFactory with the same TokenActionsClient, yet
 * each keeps its own token-actions cache, since JwtTokenParser creates one per instance. The
 * private helpers only filter, group or merge IssuerInfo values and hold no state, so create can
 * be called repeatedly.
 */
package com.callenor.auth;

import com.callenor.auth.client.TokenActionsClient;
import com.callenor.auth.model.IssuerInfo;
import com.callenor.auth.model.JwtTokenParsers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class JwtTokenParsersFactory {

    private JwtTokenParsersFactory() {

    }

    public static JwtTokenParsers create(Collection<IssuerInfo> allowedIssuers, TokenActionsClient tokenActionsClient) {
        // The global parser sees one merged IssuerInfo per issuer URI, so it covers every
        // configured issuer whether or not that issuer is limited to resources.
        JwtTokenParser globalJwtTokenParser = JwtTokenParserFactory.create(createIssuerInfoForAllIssuersAndAudiences(allowedIssuers),
                                                                           tokenActionsClient);
        // If every issuer lists resources, this parser is built over an empty issuer collection.
        JwtTokenParser defaultJwtTokenParser = JwtTokenParserFactory.create(getResourceNonspecificIssuerInfo(allowedIssuers),
                                                                            tokenActionsClient);
        // Keys come from a map, so toMap never meets a duplicate; an issuer listing resources r1
        // and r2 feeds both the r1 and the r2 parser.
        Map<String, JwtTokenParser> jwtTokenParserByResource = getIssuerInfoByResource(allowedIssuers).entrySet()
                                                                                                       .stream()
                                                                                                       .collect(Collectors.toMap(
                                                                                                               Map.Entry::getKey,
                                                                                                               entry -> JwtTokenParserFactory.create(
                                                                                                                       entry.getValue(),
                                                                                                                       tokenActionsClient)));
        return new JwtTokenParsers(globalJwtTokenParser, defaultJwtTokenParser, jwtTokenParserByResource);
    }

    /**
     * For every unique Issuer URI return {@link IssuerInfo} that
     * contains all the allowed audiences for that Issuer URI.
     */
    private static Collection<IssuerInfo> createIssuerInfoForAllIssuersAndAudiences(Collection<IssuerInfo> allowedIssuers) {
        // Issuers sharing a URI, such as two entries with audiences {a} and {b}, collapse into one
        // IssuerInfo with audiences {a, b}.
        return allowedIssuers.stream()
                             .collect(Collectors.groupingBy(IssuerInfo::getIssuerUri))
                             .values()
                             .stream()
                             .map(issuerInfoForIssuerUri -> {
                                 // Each entry's getAllowedAudiences must be non-null, since
                                 // Collection::stream is called on it.
                                 Set<String> allAudiencesForIssuer = issuerInfoForIssuerUri.stream()
                                                                                           .map(IssuerInfo::getAllowedAudiences)
                                                                                           .flatMap(Collection::stream)
                                                                                           .collect(Collectors.toSet());
                                 // groupingBy never yields an empty group, so this cannot throw;
                                 // only the first entry's key resolver is kept and the others'
                                 // resolvers are dropped.
                                 IssuerInfo issuerInfo = issuerInfoForIssuerUri.stream()
                                                                               .findFirst()
                                                                               .orElseThrow(() -> new IllegalStateException(
                                                                                       "IssuerInfo not found."));
                                 // Only URI, merged audiences and resolver are carried over, so
                                 // allowed resources of the grouped entries are not part of the
                                 // result.
                                 return new IssuerInfo(issuerInfo.getIssuerUri(), allAudiencesForIssuer,
                                                       issuerInfo.getPublicKeyResolver());
                             })
                             .collect(Collectors.toList());
    }

    private static Collection<IssuerInfo> getResourceNonspecificIssuerInfo(Collection<IssuerInfo> allowedIssuers) {
        return allowedIssuers.stream()
                             .filter(issuerInfo -> {
                                 Collection<String> allowedResources = issuerInfo.getAllowedResources();
                                 // Null and empty lists both count as unrestricted, the exact
                                 // complement of the filter below, so each issuer falls into
                                 // exactly one of the two groups.
                                 return allowedResources == null || allowedResources.isEmpty();
                             })
                             .collect(Collectors.toList());
    }

    private static Collection<IssuerInfo> getResourceSpecificIssuerInfo(Collection<IssuerInfo> allowedIssuers) {
        return allowedIssuers.stream()
                             .filter(issuerInfo -> {
                                 Collection<String> allowedResources = issuerInfo.getAllowedResources();
                                 return allowedResources != null && !allowedResources.isEmpty();
                             })
                             .collect(Collectors.toList());
    }

    /**
     * Inverts issuer-to-resources into resource-to-issuers, keeping input order within each list.
     */
    private static Map<String, List<IssuerInfo>> getIssuerInfoByResource(Collection<IssuerInfo> allowedIssuers) {
        Map<String, List<IssuerInfo>> issuerInfoByResource = new HashMap<>();
        Collection<IssuerInfo> issuerInfoWithResources = getResourceSpecificIssuerInfo(allowedIssuers);
        // A resource repeated in one issuer's list adds that issuer twice to the same list.
        issuerInfoWithResources.forEach(issuerInfoWithResource -> issuerInfoWithResource.getAllowedResources()
                                                                                        .forEach(resource -> issuerInfoByResource.computeIfAbsent(
                                                                                                resource,
                                                                                                key -> new ArrayList<>()).add(issuerInfoWithResource)));
        return issuerInfoByResource;
    }

}
