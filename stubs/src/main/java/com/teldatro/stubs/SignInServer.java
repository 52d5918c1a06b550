package com.teldatro.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.teldatro.kernel.shared.JSONAccessor;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the sign-in and privilege services: a plain HTTP server on this machine that
 * answers the routes of the stand-in Feign clients {@code TokenApi} and {@code UserApi} from a
 * JSON data file that the person running it writes (read anew on every request):
 * <pre>
 * {"tokens":    {"&lt;token&gt;": {"userId": 1, "userName": "alice", ...} or {"code": "9990002"}},
 *  "mcpTokens": {"&lt;token&gt;": {...}},
 *  "users":     {"&lt;id&gt;": {"id": 1, "userName": "alice", "isFrozen": 0, ...}}}
 * </pre>
 * An unknown token answers code 9990001 ("token does not exist"); an entry with a {@code code}
 * answers that error code. Start: {@code SignInServer <port> <data file>}.
 */
public class SignInServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("sign-in stand-in listening on " + server.getAddress().getPort());
    }

    public static HttpServer start(int port, File data) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/sso/token/parse", exchange -> answer(exchange, data, "tokens", "token"));
        server.createContext("/sso/token/parseMcp", exchange -> answer(exchange, data, "mcpTokens", "token"));
        server.createContext("/privilege/users/getById", exchange -> answer(exchange, data, "users", "userId"));
        server.start();
        return server;
    }

    @SuppressWarnings("unchecked")
    private static void answer(HttpExchange exchange, File data, String section, String param) throws IOException {
        Map<String, Object> result = new LinkedHashMap<>();
        try {
            Map<String, Object> all = JSONAccessor.impl().read(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
            Map<String, Object> entries = (Map<String, Object>) all.getOrDefault(section, new HashMap<>());
            Map<String, Object> entry = (Map<String, Object>) entries.get(query(exchange).get(param));
            if (entry == null) {
                result.put("isError", true);
                result.put("code", "tokens".equals(section) || "mcpTokens".equals(section) ? "9990001" : "404");
                result.put("message", "does not exist");
            } else if (entry.containsKey("code")) {
                result.put("isError", true);
                result.put("code", String.valueOf(entry.get("code")));
            } else {
                result.put("isError", false);
                result.put("code", "0");
                result.put("data", entry);
            }
        } catch (RuntimeException e) {
            result.put("isError", true);
            result.put("code", "500");
            result.put("message", e.toString());
        }
        byte[] body = JSONAccessor.impl().format(result).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> map = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return map;
    }
}
