/*
 * Lombok value naming one resource URI with the scopes and actions a check requires.
 */
package com.callenor.auth.model;

import java.util.Collection;
import java.util.Set;

import lombok.Value;

@Value
public class AccessCheck {

    String resourceUri;
    Collection<String> requiredScopes;
    Set<String> requiredActions;

}
