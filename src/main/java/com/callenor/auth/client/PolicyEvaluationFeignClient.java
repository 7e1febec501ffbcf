/*
 * Feign bindings whose paths are relative to the URL passed to target.
 */
package com.callenor.auth.client;

import com.callenor.auth.model.Evaluation;
import com.callenor.auth.model.EvaluationRequest;

import feign.Headers;
import feign.Param;
import feign.RequestLine;

import java.util.List;

public interface PolicyEvaluationFeignClient {

    /**
     * The request line has no path, so the JSON body is posted to the target URL itself.
     */
    @RequestLine("POST")
    @Headers("Content-Type: application/json")
    Evaluation sendEvaluationRequest(EvaluationRequest evaluationRequest);

    @RequestLine("GET /revoked?after={after}")
    @Headers("Content-Type: application/json")
    List<String> getRevokedEvaluationsAfter(@Param("after") Long after);
}
