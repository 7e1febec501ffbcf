package com.callenor.auth.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * The part of an issuer's OIDC discovery document that is read.
 */
@Data
public class OidcConfiguration {

    @JsonProperty("jwks_uri")
    private String jwksUri;

}
