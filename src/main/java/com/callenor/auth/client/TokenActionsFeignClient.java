/*
 * Feign GET whose URI argument replaces the target URL on every call.
 */
package com.callenor.auth.client;

import com.callenor.auth.model.TokenActions;

import feign.RequestLine;

import java.net.URI;

public interface TokenActionsFeignClient {

    @RequestLine("GET")
    TokenActions getTokenActions(URI uri);
}
