package com.callenor.auth.model;

import java.util.AbstractMap;

/**
 * A token's issuer (key) and the ID of the key that signed it (value, null when the token has no kid).
 */
public class IssuerKeyIdPair extends AbstractMap.SimpleImmutableEntry<String, String> {

    public IssuerKeyIdPair(String issuerUri, String keyId) {
        super(issuerUri, keyId);
    }

}
