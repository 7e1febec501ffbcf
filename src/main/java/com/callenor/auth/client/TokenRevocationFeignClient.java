/*
 * Fetches a TokenRevocationList by GET from the URI argument, which Feign uses in place of the
 * target URL.
 */
package com.callenor.auth.client;

import com.callenor.auth.model.TokenRevocationList;

import feign.RequestLine;

import java.net.URI;

public interface TokenRevocationFeignClient {

    @RequestLine("GET")
    TokenRevocationList getRevocationList(URI uri);

}
