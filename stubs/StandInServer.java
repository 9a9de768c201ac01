/*
 Stand-ins for the hosts this project can't reach here, in one small JDK-only program:
 - POST /oauth/token: a plain stand-in for Auth0's sign-in service. It takes the Auth0 SDK's
   username/password login, checks it against stubs/users.properties, and answers with an
   id_token (an HS256 JWT signed with a key picked at start) or Auth0's "invalid_grant" error.
 - POST /addEvents: a small working replacement of Scalyr's log server. It prints each uploaded
   event's attributes on one line and keeps them.
 - GET /api/v1/config/{app}: a small working replacement of Misara's authorization server's config
   endpoint. For a Bearer id_token this stand-in signed, it answers stubs/config/{app}.json's global
   and apps parts with the token's account (name, email); 401 without such a token, 404 for an
   unknown app.
 Start: java stubs/StandInServer.java [port]   (default 8089, the port security.properties names)
*/
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class StandInServer {

    static final Path DATA = Path.of("stubs");
    static final long TOKEN_LIFE_SECONDS = 3600;

    private final HttpServer server;
    private final byte[] key = new byte[32];
    private final Properties users = new Properties();
    /** the attributes of each event received on /addEvents, as JSON objects */
    public final List<String> events = new CopyOnWriteArrayList<>();

    private StandInServer(int port) throws IOException {
        new SecureRandom().nextBytes(key);
        try (Reader in = Files.newBufferedReader(DATA.resolve("users.properties"))) {
            users.load(in);
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/oauth/token", this::token);
        server.createContext("/addEvents", this::addEvents);
        server.createContext("/api/v1/config/", this::config);
        server.start();
    }

    public static StandInServer start(int port) throws IOException {
        return new StandInServer(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void token(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String username = field(body, "username");
        String password = field(body, "password");
        // Only username and password are read; grant type, realm, scope and client credentials are
        // ignored, whereas Auth0 checks the client and applies the realm.
        if (username == null || password == null || !password.equals(users.getProperty(username))) {
            reply(exchange, 403, "{\"error\":\"invalid_grant\",\"error_description\":\"Wrong email or password.\"}");
            return;
        }
        long now = System.currentTimeMillis() / 1000;
        String nickname = username.split("@")[0];
        // This id token has no iss, aud or sub claim, which Auth0's id tokens always carry.
        String idToken = sign(String.format("{\"name\":\"%s\",\"email\":\"%s\",\"nickname\":\"%s\",\"iat\":%d,\"exp\":%d}",
                nickname.replace('.', ' '), username, nickname, now, now + TOKEN_LIFE_SECONDS));
        reply(exchange, 200, String.format("{\"access_token\":\"%s\",\"id_token\":\"%s\",\"token_type\":\"Bearer\",\"expires_in\":%d}",
                UUID.randomUUID(), idToken, TOKEN_LIFE_SECONDS));
    }

    private void addEvents(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        Matcher attrs = Pattern.compile("\"attrs\"\\s*:\\s*(\\{[^{}]*\\})")
                .matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        while (attrs.find()) {
            System.out.println("event " + attrs.group(1));
            events.add(attrs.group(1));
        }
        // Every upload is accepted without checking its API token, unlike Scalyr, which rejects an
        // invalid one.
        reply(exchange, 200, "{\"status\":\"success\"}");
    }

    private void config(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String payload = authorization == null ? null : verified(authorization.replaceFirst("^Bearer ", ""));
        if (payload == null) {
            reply(exchange, 401, "{\"error\":\"unauthorized\"}");
            return;
        }
        String app = exchange.getRequestURI().getPath().substring("/api/v1/config/".length());
        Path file = DATA.resolve("config").resolve(app + ".json");
        if (!app.matches("[\\w-]+") || !Files.exists(file)) {
            reply(exchange, 404, "{\"error\":\"unknown app " + app + "\"}");
            return;
        }
        String parts = Files.readString(file).trim();
        reply(exchange, 200, parts.substring(0, parts.lastIndexOf('}')) + String.format(",\"account\":{\"name\":\"%s\",\"email\":\"%s\"}}",
                field(payload, "name"), field(payload, "email")));
    }

    /** @return the payload of token when this stand-in signed it, else null */
    String verified(String token) {
        int signature = token.lastIndexOf('.');
        if (signature < 0 || !MessageDigest.isEqual(token.substring(signature + 1).getBytes(StandardCharsets.UTF_8),
                Base64.getUrlEncoder().withoutPadding().encode(hmac(token.substring(0, signature))))) {
            return null;
        }
        return new String(Base64.getUrlDecoder().decode(token.substring(token.indexOf('.') + 1, signature)), StandardCharsets.UTF_8);
    }

    /** @return the JSON string value of name in json, or null */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    /** @return a JWT of payload, signed HS256 with this stand-in's key */
    String sign(String payload) {
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        String content = base64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8));
        return content + "." + base64.encodeToString(hmac(content));
    }

    private byte[] hmac(String content) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(content.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }

    static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089).port();
        System.out.println("stand-in for Auth0, Scalyr and the authorization server listening on http://localhost:" + port);
    }

}
