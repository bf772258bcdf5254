package com.calnelor.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

/**
 * Stand-in for the platform's server (a game server, not rebuilt), on 127.0.0.1: it verifies a
 * channel session id (answering a uid derived from it) and creates orders (answering trade_code and
 * an MD5 sign of the order's fields); /collect is the analytics collection server, which keeps
 * the packs it is sent. Tests and the start run it in-process.
 */
public class PlatformServer {
    private static HttpServer sServer;
    private static final AtomicLong sOrders = new AtomicLong();
    private static final List<byte[]> sPacks = new CopyOnWriteArrayList<>();

    /** The analytics packs received so far. */
    public static List<byte[]> packs() {
        return sPacks;
    }

    public static synchronized void start(int port) throws IOException {
        if (sServer != null) {
            return;
        }
        sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        sServer.createContext("/user/verify", exchange -> {
            JSONObject body = body(exchange);
            String sid = body.optString("sid");
            if (sid.isEmpty()) {
                answer(exchange, 400, "{\"code\":1,\"msg\":\"invalid sid\"}");
                return;
            }
            answer(exchange, 200, json("code", 0, "uid", md5(sid).substring(0, 16), "sid", sid));
        });
        sServer.createContext("/order/create", exchange -> {
            JSONObject body = body(exchange);
            TreeMap<String, String> fields = new TreeMap<>();
            for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
                String key = keys.next();
                fields.put(key, body.optString(key));
            }
            String tradeCode = "T" + System.currentTimeMillis() + sOrders.incrementAndGet();
            fields.put("trade_code", tradeCode);
            StringBuilder signed = new StringBuilder();
            fields.forEach((k, v) -> signed.append(signed.length() == 0 ? "" : "&").append(k).append('=').append(v));
            answer(exchange, 200, json("code", 0, "trade_code", tradeCode, "sign", md5(signed.toString())));
        });
        sServer.createContext("/collect", exchange -> {
            byte[] pack = bytes(exchange);
            if (pack.length == 0) {
                answer(exchange, 400, "{\"code\":1,\"msg\":\"empty pack\"}");
                return;
            }
            sPacks.add(pack);
            answer(exchange, 200, json("code", 0, "received", pack.length));
        });
        sServer.start();
    }

    private static String json(Object... pairs) {
        try {
            JSONObject o = new JSONObject();
            for (int i = 0; i < pairs.length; i += 2) o.put((String) pairs[i], pairs[i + 1]);
            return o.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static JSONObject body(HttpExchange exchange) throws IOException {
        try {
            String text = new String(bytes(exchange), StandardCharsets.UTF_8);
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        } catch (org.json.JSONException e) {
            return new JSONObject();
        }
    }

    static byte[] bytes(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            for (int n; (n = in.read(chunk)) > 0; ) out.write(chunk, 0, n);
            return out.toByteArray();
        }
    }

    static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] out = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    static String md5(String text) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
