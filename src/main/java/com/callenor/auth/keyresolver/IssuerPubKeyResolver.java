/*
 * Function from an issuer and an optional key ID to the key that verifies that issuer's tokens.
 */
package com.callenor.auth.keyresolver;

import com.callenor.auth.model.IssuerKeyIdPair;

import java.security.Key;
import java.util.function.Function;

@FunctionalInterface
public interface IssuerPubKeyResolver extends Function<IssuerKeyIdPair, Key> {

    @Override
    Key apply(IssuerKeyIdPair issuerKeyIdPair);

}
