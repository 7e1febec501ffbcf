package com.callenor.auth.model;

import com.callenor.auth.keyresolver.IssuerPubKeyResolver;

import java.util.Collection;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A token issuer that is allowed, the audiences accepted from it, the resolver of its signing key and, optionally,
 * the resources its tokens are limited to (null or empty: not limited to resources).
 */
@Getter
@AllArgsConstructor
public class IssuerInfo {

    private final String issuerUri;
    private final Collection<String> allowedAudiences;
    private final IssuerPubKeyResolver publicKeyResolver;
    private final Collection<String> allowedResources;

    public IssuerInfo(String issuerUri, Collection<String> allowedAudiences, IssuerPubKeyResolver publicKeyResolver) {
        this(issuerUri, allowedAudiences, publicKeyResolver, null);
    }

}
