package com.callenor.auth.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.time.Instant;
import java.util.Map;
import java.util.Set;

import lombok.Data;

@Data
public class TokenActions {

    private Map<String, Set<String>> actions;

    /**
     * Set from the token's expiry when the actions are fetched; not part of the document.
     */
    @JsonIgnore
    private Instant expiresAt;

}
