/*
 * Stand-in for the SDK's back end, which can't be had here: a small HTTP server on 127.0.0.1 that
 * serves the four endpoints of common/UrlConstants (cloud config, conversion, pixel, log upload).
 * It decodes what the SDK sends ("e" is the request's JSON or query, XOR-ed with the last 20
 * characters of sid for the control request or of rid for an event, then Base64, then URL
 * encoded), answers the cloud config set for an app id, and records every decoded request for
 * the tests and the example to read.
 */
package com.iqiyi.qilin.trans.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class BackEndStandIn {

    /** One request as the stand-in decoded it. */
    public static class Received {
        public final String endpoint;
        public final JSONObject data;
        public final String fileName;
        public final byte[] bytes;

        Received(String endpoint, JSONObject data, String fileName, byte[] bytes) {
            this.endpoint = endpoint;
            this.data = data;
            this.fileName = fileName;
            this.bytes = bytes;
        }

        @Override
        public String toString() {
            return endpoint + " " + (data != null ? data.toString() : fileName + " (" + bytes.length + " bytes)");
        }
    }

    public static final String CONTROL = "control";
    public static final String CONVERSION = "conversion";
    public static final String PIXEL = "pixel";
    public static final String LOG = "log";

    private final HttpServer server;
    private final Map<String, JSONObject> configs = new ConcurrentHashMap<>();
    private final List<Received> received = new CopyOnWriteArrayList<>();

    public BackEndStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/qilin_control", exchange -> control(exchange));
        server.createContext("/conversion", exchange -> conversion(exchange));
        server.createContext("/pixel", exchange -> pixel(exchange));
        server.createContext("/log", exchange -> log(exchange));
        server.start();
    }

    public String url(String endpoint) {
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        return CONTROL.equals(endpoint) ? base + "/qilin_control?" : base + "/" + endpoint;
    }

    /** The cloud config answered to this app id; "c" 0 and "m" are added. */
    public void setConfig(String appId, JSONObject config) {
        configs.put(appId, config);
    }

    public List<Received> received() {
        return new ArrayList<>(received);
    }

    public void stop() {
        server.stop(0);
    }

    private void control(HttpExchange exchange) throws IOException {
        JSONObject answer;
        try {
            Map<String, String> query = parsePairs(exchange.getRequestURI().getRawQuery());
            JSONObject request = new JSONObject(parsePairs(unXor(query.get("e"), query.get("sid"))));
            received.add(new Received(CONTROL, request, null, null));
            JSONObject config = configs.get(request.optString("a"));
            if (config == null) {
                answer = new JSONObject().put("c", 1).put("m", "unknown app");
            } else {
                answer = new JSONObject(config.toString()).put("c", 0).put("m", "ok");
            }
        } catch (Exception e) {
            answer = new JSONObject();
            try {
                answer.put("c", 2).put("m", "bad request");
            } catch (Exception ignored) {
            }
        }
        reply(exchange, 200, answer.toString());
    }

    private void conversion(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> form = parsePairs(new String(readBody(exchange), StandardCharsets.UTF_8));
            JSONObject event = new JSONObject(unXor(form.get("e"), form.get("rid")));
            received.add(new Received(CONVERSION, event, null, null));
            reply(exchange, 200, new JSONObject().put("status", "200").put("message", "success").toString());
        } catch (Exception e) {
            reply(exchange, 400, "bad request");
        }
    }

    private void pixel(HttpExchange exchange) throws IOException {
        try {
            String body = URLDecoder.decode(new String(readBody(exchange), StandardCharsets.UTF_8), "UTF-8");
            received.add(new Received(PIXEL, new JSONObject(body), null, null));
            reply(exchange, 200, "");
        } catch (Exception e) {
            reply(exchange, 400, "bad request");
        }
    }

    /** A multipart/form-data body with one file part. */
    private void log(HttpExchange exchange) throws IOException {
        byte[] body = readBody(exchange);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int nameAt = text.indexOf("filename=\"");
        int dataAt = text.indexOf("\r\n\r\n");
        int endAt = text.lastIndexOf("\r\n--");
        if (nameAt < 0 || dataAt < 0 || endAt < dataAt) {
            reply(exchange, 400, "bad request");
            return;
        }
        nameAt += "filename=\"".length();
        String fileName = text.substring(nameAt, text.indexOf('"', nameAt));
        received.add(new Received(LOG, null, fileName, Arrays.copyOfRange(body, dataAt + 4, endAt)));
        reply(exchange, 200, "");
    }

    /** Undoes the SDK's encoding of "e": URL decoding, Base64, then XOR with the key's last 20 chars. */
    private static String unXor(String encoded, String keySource) throws Exception {
        String key = keySource.substring(keySource.length() - 20);
        String xored = new String(Base64.getDecoder().decode(URLDecoder.decode(encoded, "UTF-8")), StandardCharsets.UTF_8);
        StringBuilder plain = new StringBuilder();
        for (int i = 0; i < xored.length(); i++) {
            plain.append((char) (xored.charAt(i) ^ key.charAt(i % key.length())));
        }
        return plain.toString();
    }

    private static Map<String, String> parsePairs(String text) {
        Map<String, String> pairs = new LinkedHashMap<>();
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                pairs.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return pairs;
    }

    private static byte[] readBody(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
