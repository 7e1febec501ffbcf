/*
 * Jackson binds the keys array to RsaJwk entries, reading the JWK members kid, n and e into fields
 * with longer names; n and e stay encoded strings.
 */
package com.callenor.auth.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A JWK set document with its RSA keys.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Jwks {

    private List<RsaJwk> keys;

    @Data
    public static class RsaJwk {

        @JsonProperty("kid")
        private String keyId;
        @JsonProperty("n")
        private String modulus;
        @JsonProperty("e")
        private String exponent;

    }

}
