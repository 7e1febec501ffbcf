package com.callenor.auth;

public interface TokenRevocationChecker {
    /**
     * Determines if the provided JTI is for a token that has been revoked.
     * @param jti the JTI of the token to check
     * @param tokenIssuer the token's issuer
     * @return true if the token has been revoked; false otherwise
     */
    boolean isTokenRevoked(String jti, String tokenIssuer);
}
