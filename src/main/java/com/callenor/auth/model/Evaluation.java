/*
 * Lombok data bean: granted actions keyed by resource, plus an expiry instant.
 */
package com.callenor.auth.model;

import java.time.Instant;
import java.util.Map;
import java.util.Set;

import lombok.Data;

@Data
public class Evaluation {

    private Map<String, Set<String>> actions;
    private Instant exp;

}
