package com.callenor.auth.model;

import java.util.Set;

import lombok.Data;

@Data
public class TokenRevocationList {

    /**
     * jti values of the revoked tokens.
     */
    private Set<String> tokens;

}
