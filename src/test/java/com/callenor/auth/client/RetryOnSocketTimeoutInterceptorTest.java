/*
 * Drives the library's traced OkHttp client against raw loopback sockets. A server that never
 * answers exhausts the retries, and the IOException names the limit of 3. A server that leaves
 * only the first connection silent lets a retry succeed, and its request shows the trace header.
 */
package com.callenor.auth.client;

import brave.Tracing;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RetryOnSocketTimeoutInterceptorTest {

    private static OkHttpClient client() {
        // newBuilder keeps the built client's interceptors and only lowers the read timeout to 200
        // ms, so a silent server times out fast.
        return TraceableHttpClientFactory.buildOkHttpClient(Tracing.newBuilder().build(), new ConnectionPool()).newBuilder()
                .readTimeout(Duration.ofMillis(200))
                .build();
    }

    private static Request request(ServerSocket server) {
        return new Request.Builder().url("http://127.0.0.1:" + server.getLocalPort() + "/resource").build();
    }

    @Test
    void givesUpWithIOExceptionAfterTheRetries() throws Exception {
        // This server never calls accept, but the listen backlog of 50 still completes TCP
        // connections, so each try connects and then times out reading.
        try (ServerSocket silentServer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            IOException failure = assertThrows(IOException.class, () -> client().newCall(request(silentServer)).execute());
            assertTrue(failure.getMessage().startsWith("Maximum number of retries (3)"), failure.getMessage());
        }
    }

    @Test
    void succeedsWhenALaterTryIsAnsweredAndSendsTheTraceHeaders() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            List<String> answeredRequest = new ArrayList<>();
            Thread serverThread = new Thread(() -> {
                // The first connection is held open without a reply, which forces a timeout; the
                // second gets the answer. Both close when the try block ends.
                try (Socket silent = server.accept(); Socket answered = server.accept()) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(answered.getInputStream(), StandardCharsets.UTF_8));
                    // Reads header lines up to the blank line that ends them.
                    for (String line = reader.readLine(); line != null && !line.isEmpty(); line = reader.readLine()) {
                        answeredRequest.add(line);
                    }
                    answered.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\nok".getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            });
            serverThread.start();

            try (Response response = client().newCall(request(server)).execute()) {
                assertEquals("ok", response.body().string());
            }
            // join makes the thread's writes to the ArrayList visible before the list is read
            // here.
            serverThread.join();
            // Compared in lower case because the casing of header names is not fixed.
            assertTrue(answeredRequest.stream().anyMatch(header -> header.toLowerCase().startsWith("x-b3-traceid:")), answeredRequest.toString());
        }
    }

}
