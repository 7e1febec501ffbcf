/*
 * STAND-IN, not part of the library: a small local replacement for two servers that can't be had here,
 * the token issuer (OIDC discovery document, JWK set, the tokens it signs, its revocation list at /tokens and
 * the token-actions documents that tokens point to) and the policy evaluation service (POST of an evaluation
 * request, GET .../revoked?after=ms). It serves on 127.0.0.1 at a free port and computes every answer from
 * what its caller has set up. Used by the tests and the example only.
 */
package com.callenor.auth.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.jsonwebtoken.Jwts;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

public class IssuerAndPolicyStandIn implements AutoCloseable {

    private static final long EVALUATION_LIFETIME_SECONDS = 300;
    private static final String POLICY_EVALUATION_PATH = "/policy/evaluate";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final HttpServer server;
    private final List<KeyPair> keyPairs = new CopyOnWriteArrayList<>();
    private final Set<String> revokedTokens = ConcurrentHashMap.newKeySet();
    private final List<Map<String, Set<String>>> actionsDocuments = new CopyOnWriteArrayList<>();
    private final Map<String, Set<String>> grantsByPrefix = new ConcurrentHashMap<>();
    private final Map<String, Long> withdrawalTimeByPrefix = new ConcurrentHashMap<>();
    private final Map<String, Integer> requestCountByPath = new ConcurrentHashMap<>();
    private final Set<String> failingPaths = ConcurrentHashMap.newKeySet();
    private volatile boolean keyIdsPublished = true;

    public IssuerAndPolicyStandIn() throws IOException {
        addKey();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getIssuerUri() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String getPolicyEvaluationUri() {
        return getIssuerUri() + POLICY_EVALUATION_PATH;
    }

    /**
     * Publishes one more signing key beside the others; tokens are signed with the newest.
     */
    public void addKey() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keyPairs.add(generator.generateKeyPair());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public PublicKey getPublicKey() {
        return keyPairs.get(keyPairs.size() - 1).getPublic();
    }

    public String sign(Map<String, Object> claims) {
        return sign(claims, keyId(keyPairs.size() - 1));
    }

    /**
     * @param keyId the kid put in the header, null for none
     */
    public String sign(Map<String, Object> claims, String keyId) {
        return Jwts.builder()
                .header().keyId(keyId).and()
                .claims(claims)
                .issuer(getIssuerUri())
                .signWith(keyPairs.get(keyPairs.size() - 1).getPrivate(), Jwts.SIG.RS256)
                .compact();
    }

    public void revoke(String jti) {
        revokedTokens.add(jti);
    }

    /**
     * @return the URL at which {"actions": actions} is served, for a token's actions claim
     */
    public String publishActions(Map<String, Set<String>> actions) {
        actionsDocuments.add(actions);
        return getIssuerUri() + "/actions/" + (actionsDocuments.size() - 1);
    }

    public void grant(String resourcePrefix, Set<String> actions) {
        grantsByPrefix.put(resourcePrefix, actions);
    }

    public void withdraw(String resourcePrefix) {
        grantsByPrefix.remove(resourcePrefix);
        withdrawalTimeByPrefix.put(resourcePrefix, System.currentTimeMillis());
    }

    /**
     * The next request on this path is answered 503, as by a server that is down.
     */
    public void failNextRequest(String path) {
        failingPaths.add(path);
    }

    /**
     * From now on the keys are published, and tokens signed, without key IDs.
     */
    public void withholdKeyIds() {
        keyIdsPublished = false;
    }

    public int getRequestCount(String path) {
        return requestCountByPath.getOrDefault(path, 0);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requestCountByPath.merge(path, 1, Integer::sum);
        Object answer = null;
        if (path.equals("/.well-known/openid-configuration")) {
            // The discovery document carries only issuer and jwks_uri. OpenID Connect Discovery
            // also requires authorization_endpoint, response_types_supported,
            // subject_types_supported and id_token_signing_alg_values_supported, so a client that
            // checks for those would reject this document.
            answer = Map.of("issuer", getIssuerUri(), "jwks_uri", getIssuerUri() + "/jwks");
        } else if (path.equals("/jwks")) {
            answer = Map.of("keys", jwks());
        } else if (path.equals("/tokens")) {
            answer = Map.of("tokens", revokedTokens);
        } else if (path.startsWith("/actions/")) {
            int index = Integer.parseInt(path.substring("/actions/".length()));
            answer = index < actionsDocuments.size() ? Map.of("actions", actionsDocuments.get(index)) : null;
        } else if (path.equals(POLICY_EVALUATION_PATH) && exchange.getRequestMethod().equals("POST")) {
            answer = evaluate(MAPPER.readTree(exchange.getRequestBody()));
        } else if (path.equals(POLICY_EVALUATION_PATH + "/revoked")) {
            long after = Long.parseLong(exchange.getRequestURI().getQuery().replace("after=", ""));
            answer = withdrawalTimeByPrefix.entrySet().stream()
                    .filter(entry -> entry.getValue() >= after)
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toList());
        }
        int status = failingPaths.remove(path) ? 503 : answer == null ? 404 : 200;
        byte[] body = status != 200 ? new byte[0] : MAPPER.writeValueAsBytes(answer);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, status != 200 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private String keyId(int keyIndex) {
        return keyIdsPublished ? "key-" + keyIndex : null;
    }

    private List<Map<String, String>> jwks() {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        return keyPairs.stream().map(keyPair -> {
            RSAPublicKey key = (RSAPublicKey) keyPair.getPublic();
            Map<String, String> jwk = new HashMap<>(Map.of("kty", "RSA",
                    "n", encoder.encodeToString(key.getModulus().toByteArray()),
                    "e", encoder.encodeToString(key.getPublicExponent().toByteArray())));
            String keyId = keyId(keyPairs.indexOf(keyPair));
            if (keyId != null) {
                jwk.put("kid", keyId);
            }
            return jwk;
        }).collect(Collectors.toList());
    }

    private Map<String, Object> evaluate(JsonNode evaluationRequest) {
        Map<String, Set<String>> actionsByUri = new HashMap<>();
        evaluationRequest.path("resources").forEach(resource -> {
            String uri = resource.path("uri").asText();
            Set<String> actions = new HashSet<>();
            grantsByPrefix.forEach((prefix, granted) -> {
                if (uri.startsWith(prefix)) {
                    actions.addAll(granted);
                }
            });
            actionsByUri.put(uri, actions);
        });
        return Map.of("actions", actionsByUri, "exp", System.currentTimeMillis() / 1000 + EVALUATION_LIFETIME_SECONDS);
    }

}
