/*
 * Builder-made Lombok value: requester, resources to evaluate and an AnonymousPrincipal subject.
 */
package com.callenor.auth.model;

import java.util.List;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class EvaluationRequest {

    String requester;
    List<Resource> resources;
    AnonymousPrincipal subject;

}
