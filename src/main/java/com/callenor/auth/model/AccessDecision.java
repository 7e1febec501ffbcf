/*
 * Lombok value: one resource's allow or refuse outcome, compared by equals in the tests.
 */
package com.callenor.auth.model;

import lombok.Value;

@Value
public class AccessDecision {

    String resourceUri;
    boolean allowed;

}
