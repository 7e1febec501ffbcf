/*
 * Issues plain HTTP GETs with one OkHttp client and maps each JSON body onto the requested type
 * with a shared Jackson mapper. getKeys takes whatever JWKS URI the caller passes, such as a
 * fetched configuration's jwks_uri. Bad statuses, I/O errors and unreadable JSON all surface as
 * HttpRequestFailedException naming the URI.
 */
package com.callenor.auth.client;

import com.callenor.auth.exception.HttpRequestFailedException;
import com.callenor.auth.model.Jwks;
import com.callenor.auth.model.OidcConfiguration;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Fetches an issuer's OIDC discovery document and the JWK set that it names.
 */
public class OidcHttpClient {

    private static final ObjectMapper DEFAULT_MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private final OkHttpClient httpClient = new OkHttpClient();

    public OidcConfiguration getConfiguration(String issuerUri) {
        return get(issuerUri + "/.well-known/openid-configuration", OidcConfiguration.class);
    }

    public Jwks getKeys(String jwksUri) {
        return get(jwksUri, Jwks.class);
    }

    private <T> T get(String uri, Class<T> type) {
        try (Response response = httpClient.newCall(new Request.Builder().url(uri).build()).execute()) {
            if (!response.isSuccessful()) {
                // isSuccessful means a 2xx status; since get declares no checked exception, this
                // exception is unchecked and leaves the IOException catch below unwrapped.
                throw new HttpRequestFailedException(String.format("Request [GET %s] failed with status %d", uri, response.code()), null);
            }
            // Jackson's parse errors are IOExceptions, so malformed JSON is wrapped by the catch
            // below.
            return DEFAULT_MAPPER.readValue(response.body().byteStream(), type);
        } catch (IOException e) {
            throw new HttpRequestFailedException(String.format("Request [GET %s] failed", uri), e);
        }
    }

}
