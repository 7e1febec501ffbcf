/*
 * Unchecked exception that carries only a message, for unmet policy requirements.
 */
package com.callenor.auth.exception;

public class UnmetPolicyRequirementsException extends RuntimeException {

    public UnmetPolicyRequirementsException(String message) {
        super(message);
    }

}
