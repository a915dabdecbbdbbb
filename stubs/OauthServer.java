/*
 * Stand-in for an OAuth 2 authorization server, for this library's tests and example only; it is
 * not part of the library. One client, JDK only, listening on localhost; codes and tokens are
 * random and kept in memory. GET /authorize?client_id=..&redirect_uri=..&username=.. stands in
 * for the user's login page.
 * Run: java stubs/OauthServer.java [PORT [CLIENT_ID [CLIENT_SECRET]]]
 * (defaults: 8090 demo-client demo-secret)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class OauthServer {

    private final String clientId;
    private final String clientSecret;
    // code -> user; access token -> user; refresh token -> {user, access token}
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, String[]> refreshTokens = new ConcurrentHashMap<>();

    private OauthServer(String clientId, String clientSecret) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        HttpServer server = start(port, args.length > 1 ? args[1] : "demo-client", args.length > 2 ? args[2] : "demo-secret");
        System.out.println("OAuth stand-in listening on http://localhost:" + server.getAddress().getPort() + "/");
    }

    public static HttpServer start(int port) throws IOException {
        return start(port, "demo-client", "demo-secret");
    }

    public static HttpServer start(int port, String clientId, String clientSecret) throws IOException {
        OauthServer oauth = new OauthServer(clientId, clientSecret);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                oauth.handle(exchange);
            }
        });
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String bearer = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : params.get("access_token");
        switch (exchange.getRequestURI().getPath()) {
            case "/authorize":
                String user = params.get("username"), redirect = params.get("redirect_uri");
                if (!clientId.equals(params.get("client_id"))) {
                    reply(exchange, 400, json("error", "invalid_client"));
                } else if (user == null || redirect == null) {
                    reply(exchange, 400, json("error", "invalid_request"));
                } else {
                    String code = random();
                    codes.put(code, user);
                    exchange.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code);
                    exchange.sendResponseHeaders(302, -1);
                }
                break;
            case "/token":
                String code = params.get("code");
                if (!"authorization_code".equals(params.get("grant_type")) || code == null) {
                    reply(exchange, 400, json("error", "invalid_request"));
                } else if (!clientId.equals(params.get("client_id")) || !clientSecret.equals(params.get("client_secret"))) {
                    reply(exchange, 400, json("error", "invalid_client"));
                } else {
                    // The code is matched to a user only; redirect_uri is not checked against the
                    // one given at /authorize, unlike a standard OAuth 2 token endpoint.
                    String owner = codes.remove(code);
                    reply(exchange, owner == null ? 400 : 200, owner == null ? json("error", "invalid_grant") : issue(owner));
                }
                break;
            case "/userinfo":
                String name = bearer == null ? null : accessTokens.get(bearer);
                reply(exchange, name == null ? 401 : 200, name == null ? json("error", "invalid_token") : json("username", name, "client_id", clientId));
                break;
            case "/refresh":
                // The refresh token is read as a bearer token at /refresh, unlike the standard
                // refresh request, which posts grant_type=refresh_token and refresh_token to the
                // token endpoint.
                String[] grant = bearer == null ? null : refreshTokens.remove(bearer);
                if (grant != null) {
                    accessTokens.remove(grant[1]);
                }
                reply(exchange, grant == null ? 401 : 200, grant == null ? json("error", "invalid_token") : issue(grant[0]));
                break;
            case "/logout":
                if (bearer != null) {
                    accessTokens.remove(bearer);
                }
                reply(exchange, 200, "{}");
                break;
            default:
                reply(exchange, 404, json("error", "not_found"));
        }
    }

    private String issue(String user) {
        String accessToken = random(), refreshToken = random();
        accessTokens.put(accessToken, user);
        refreshTokens.put(refreshToken, new String[]{user, accessToken});
        // expires_in is always 1800, but no token here ever expires with time, unlike on a real
        // server.
        return "{\"access_token\":\"" + accessToken + "\",\"token_type\":\"bearer\",\"expires_in\":1800,\"refresh_token\":\"" + refreshToken + "\"}";
    }

    private static String random() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static void parse(String text, Map<String, String> params) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
    }

    private static String json(String... keysAndValues) {
        StringBuilder out = new StringBuilder("{");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            out.append(i == 0 ? "" : ",").append('"').append(keysAndValues[i]).append("\":\"")
                    .append(keysAndValues[i + 1].replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
        return out.append('}').toString();
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
