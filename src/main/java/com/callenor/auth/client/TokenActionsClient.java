/*
 * Fetches the TokenActions document at a URI given as a string.
 */
package com.callenor.auth.client;

import com.callenor.auth.model.TokenActions;

public interface TokenActionsClient {

    TokenActions getTokenActions(String uri);

}
