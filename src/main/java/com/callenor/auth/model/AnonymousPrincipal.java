package com.callenor.auth.model;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

/**
 * The subject of an evaluation request made for a caller without a token; it is sent as an empty object.
 */
@JsonSerialize
public class AnonymousPrincipal {
}
