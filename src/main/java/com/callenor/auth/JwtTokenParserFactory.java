/*
 * Builds a JwtTokenParser whose jjwt parser gets signing keys from a JwksKeyResolver over the
 * given issuers and allows PermissionChecker.CLOCK_SKEW, in seconds, of clock skew.
 */
package com.callenor.auth;

import com.callenor.auth.client.TokenActionsClient;
import com.callenor.auth.keyresolver.JwksKeyResolver;
import com.callenor.auth.model.IssuerInfo;

import io.jsonwebtoken.Jwts;

import java.util.Collection;

public final class JwtTokenParserFactory {

    private JwtTokenParserFactory() {

    }

    public static JwtTokenParser create(Collection<IssuerInfo> allowedIssuers, TokenActionsClient tokenActionsClient) {
        // The same issuer collection goes to the key resolver and to the parser, so
        // getAllowedIssuers reports exactly the issuers keys come from.
        return new JwtTokenParser(Jwts.parser()
                                      .setSigningKeyResolver(new JwksKeyResolver(allowedIssuers))
                                      .clockSkewSeconds(PermissionChecker.CLOCK_SKEW.toSeconds())
                                      .build(),
                                  allowedIssuers, tokenActionsClient);
    }

}
