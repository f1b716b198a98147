/*
 * Stand-in for the app's backend at GSign.API, which cannot be reached here: a small HTTP server
 * on 127.0.0.1, state in memory. It reads the account from the sign-in stand-in's ID token
 * (base64url JSON with "email") and answers 401 to a token it cannot read.
 */
package com.jalveno.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class Backend {
    final HttpServer server;
    /** pt → account. */
    final Map<String, String> pts = new ConcurrentHashMap<>();
    final Set<String> accounts = ConcurrentHashMap.newKeySet();

    /** Listens on the port of the "jz.api" setting, the address GSign.API points at. */
    public static Backend start() throws IOException {
        return new Backend(URI.create(System.getProperty("jz.api")).getPort());
    }

    Backend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/ping", handler((body) -> {
            String account = account(body.optString("id_token"));
            if (account == null) return null;
            accounts.add(account);
            String pt = UUID.randomUUID().toString();
            pts.put(pt, account);
            return new JSONObject().put("pt", pt);
        }));
        server.createContext("/api/beat", handler((body) -> pts.containsKey(body.optString("pt")) ? new JSONObject() : null));
        server.createContext("/api/delete-me", handler((body) -> {
            String account = account(body.optString("id_token"));
            if (account == null) return null;
            accounts.remove(account);
            pts.values().removeIf(account::equals);
            return new JSONObject();
        }));
        server.start();
    }

    public boolean knows(String account) { return accounts.contains(account); }

    public void stop() { server.stop(0); }

    static String account(String token) {
        try {
            String email = new JSONObject(new String(Base64.getUrlDecoder().decode(token), "UTF-8")).optString("email");
            return email.isEmpty() ? null : email;
        } catch (Exception e) {
            return null;
        }
    }

    interface Api {
        /** The answer for a 200, or null for a 401. */
        JSONObject answer(JSONObject body) throws Exception;
    }

    static HttpHandler handler(Api api) {
        return (HttpExchange ex) -> {
            JSONObject out;
            try {
                out = api.answer(new JSONObject(new String(ex.getRequestBody().readAllBytes(), "UTF-8")));
            } catch (Exception e) {
                out = null;
            }
            byte[] b = (out == null ? "{}" : out.toString()).getBytes("UTF-8");
            ex.sendResponseHeaders(out == null ? 401 : 200, b.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(b);
            }
        };
    }
}
