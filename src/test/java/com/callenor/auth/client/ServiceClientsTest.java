package com.callenor.auth.client;

import brave.Tracing;

import com.callenor.auth.model.AnonymousPrincipal;
import com.callenor.auth.model.Evaluation;
import com.callenor.auth.model.EvaluationRequest;
import com.callenor.auth.model.Resource;
import com.callenor.auth.stubs.IssuerAndPolicyStandIn;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.ConnectionPool;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ServiceClientsTest {

    @Test
    void policyEvaluationAndTokenActionsClientsExchangeJson() throws Exception {
        try (IssuerAndPolicyStandIn standIn = new IssuerAndPolicyStandIn()) {
            Tracing tracing = Tracing.newBuilder().build();
            PolicyEvaluationHttpClient policyClient = PolicyEvaluationHttpClientFactory.create(standIn.getPolicyEvaluationUri(), tracing, new ConnectionPool());
            standIn.grant("/docs/", Set.of("read"));
            long before = System.currentTimeMillis();

            Evaluation evaluation = policyClient.getEvaluation(EvaluationRequest.builder().requester("svc")
                    .resources(List.of(Resource.builder().uri("/docs/1").build(), Resource.builder().uri("/admin").build()))
                    .subject(new AnonymousPrincipal()).build());
            // '/docs/1' starts with the granted prefix '/docs/', so it gets {read}. '/admin'
            // matches no prefix, so it is expected as a key with an empty set, not left out.
            assertEquals(Map.of("/docs/1", Set.of("read"), "/admin", Set.of()), evaluation.getActions());
            assertTrue(evaluation.getExp().isAfter(Instant.now()));
            standIn.withdraw("/docs/");
            assertEquals(List.of("/docs/"), policyClient.getRevokedEvaluationsAfter(before));

            TokenActionsHttpClient actionsClient = TokenActionsHttpClientFactory.create(tracing, new ConnectionPool());
            String actionsUrl = standIn.publishActions(Map.of("/docs/2", Set.of("read", "edit")));
            assertEquals(Map.of("/docs/2", Set.of("read", "edit")), actionsClient.getTokenActions(actionsUrl).getActions());

            // An empty URI and a null Tracing are each expected to be refused while the client is
            // being built, before any request is sent.
            assertThrows(IllegalArgumentException.class, () -> PolicyEvaluationHttpClientFactory.create("", tracing, new ConnectionPool()));
            assertThrows(IllegalArgumentException.class, () -> TokenActionsHttpClientFactory.create(null, new ConnectionPool()));
        }
    }

}
