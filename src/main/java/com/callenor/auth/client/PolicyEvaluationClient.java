/*
 * Contract for requesting a policy Evaluation and for listing, as strings, the evaluations revoked
 * after a given Long.
 */
package com.callenor.auth.client;

import com.callenor.auth.model.Evaluation;
import com.callenor.auth.model.EvaluationRequest;

import java.util.List;

public interface PolicyEvaluationClient {

    Evaluation getEvaluation(EvaluationRequest evaluationRequest);

    List<String> getRevokedEvaluationsAfter(Long after);
}
