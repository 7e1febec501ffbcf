/*
 * Unchecked exception for a failed HTTP request, keeping the underlying cause.
 */
package com.callenor.auth.exception;

public class HttpRequestFailedException extends RuntimeException {

    public HttpRequestFailedException(String message, Throwable throwable) {
        super(message, throwable);
    }

}
