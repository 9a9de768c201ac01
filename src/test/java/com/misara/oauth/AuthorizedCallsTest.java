/*
 * Tests the calls made with the signed-in user's token. signIn authenticates once against the
 * StandIn server before any test runs. The tests then fetch an app's config through ConfigService,
 * post JSON through AuthorizedClient and read claims from the stored JWT, so all three depend on
 * that one stored token.
 */
package com.misara.oauth;

import com.misara.StandIn;
import com.misara.oauth.authz.AuthorizedClient;
import com.misara.oauth.authz.Config;
import com.misara.oauth.authz.services.ConfigService;

import com.sun.net.httpserver.HttpServer;

import io.jsonwebtoken.ExpiredJwtException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javafx.concurrent.Worker;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.misara.fx.login.FxTestSupport.onFx;
import static com.misara.fx.login.FxTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AuthorizedCallsTest {

    @BeforeAll
    static void signIn() throws Exception {
        // Touching StandIn first points auth0.domain and the other host properties at the StandIn
        // server, before the gateway reads them.
        StandIn.server();
        AuthenticationGateway.authenticateAsCurrent(new Credentials("sample.user@example.com", "Sample.Password.1"));
    }

    @Test
    void configServiceFetchesTheAppsConfig() throws Exception {
        ConfigService service = new ConfigService().setAppName("dashboard");
        onFx(() -> {
            service.start();
            return null;
        });
        // The service is started on the FX thread and polled until it succeeds; its value is also
        // read there.
        waitFor(() -> service.getState() == Worker.State.SUCCEEDED);

        Config config = onFx(service::getValue);
        // The global and apps parts come from stubs/config/dashboard.json, while the StandIn
        // server takes the account email from the token.
        assertEquals("ice", config.getGlobal().get("theme"));
        assertTrue(config.getApps().containsKey("dashboard"));
        assertEquals("sample.user@example.com", config.getAccount().getEmail());

        // The server answers 404 for an unknown app, and getConfig is expected to turn that answer
        // into an IOException.
        IOException unknown = assertThrows(IOException.class, () -> ConfigService.getConfig("no-such-app"));
        assertTrue(unknown.getMessage().startsWith("failed to receive config"));
    }

    @Test
    void postSendsTheUsersTokenAndTheJsonBody() throws Exception {
        CompletableFuture<String[]> arrived = new CompletableFuture<>();
        // Records each request's client port; equal ports on both posts show that the connection
        // was reused.
        List<Integer> clientPorts = new CopyOnWriteArrayList<>();
        HttpServer receiver = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        receiver.createContext("/receive", exchange -> {
            clientPorts.add(exchange.getRemoteAddress().getPort());
            arrived.complete(new String[]{exchange.getRequestHeaders().getFirst("Authorization"),
                new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)});
            // Status 204 with length -1 sends no response body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        receiver.start();
        JSONObject json = new JSONObject();
        json.put("app", "dashboard");

        try (CloseableHttpResponse response = AuthorizedClient.post(
                "http://localhost:" + receiver.getAddress().getPort() + "/receive", new ArrayList<>(), json)) {
            assertEquals(204, response.getStatusLine().getStatusCode());
        }
        // another URL on the same host goes through the same client and its pooled connection
        try (CloseableHttpResponse response = AuthorizedClient.post(
                "http://localhost:" + receiver.getAddress().getPort() + "/receive?again", new ArrayList<>(), json)) {
            assertEquals(204, response.getStatusLine().getStatusCode());
            assertEquals(clientPorts.get(0), clientPorts.get(1));
        } finally {
            receiver.stop(0);
        }
        // arrived completes on the first request only, so these checks look at the first post.
        String[] request = arrived.get(30, TimeUnit.SECONDS);
        // The Authorization header must be Bearer plus the raw id token, and the body must be the
        // JSON object as serialised.
        assertEquals("Bearer " + AuthenticationGateway.getAuthUserToken().toJWT().getToken(), request[0]);
        assertEquals("{\"app\":\"dashboard\"}", request[1]);
    }

    @Test
    void tokenFacts() {
        JWT jwt = AuthenticationGateway.getAuthUserToken().toJWT();

        assertEquals("sample.user@example.com", jwt.toUser().getEmail());
        assertEquals("sample user", jwt.toUser().getName());
        assertEquals("sample.user", jwt.toMap().get("nickname"));
        // The StandIn server issues tokens that live 3600 seconds, so both remaining-time checks
        // are positive, and asking for two hours of margin is expected to throw
        // ExpiredJwtException.
        assertTrue(jwt.expiresIn().compareTo(Duration.ZERO) > 0);
        assertTrue(jwt.checkExpiration().compareTo(Duration.ZERO) > 0);
        assertThrows(ExpiredJwtException.class, () -> jwt.checkIfNearExpiration(Duration.ofHours(2)));
    }

}
