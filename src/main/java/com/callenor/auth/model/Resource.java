/*
 * Builder-made Lombok value carrying one URI for an evaluation request.
 */
package com.callenor.auth.model;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class Resource {

    String uri;

}
