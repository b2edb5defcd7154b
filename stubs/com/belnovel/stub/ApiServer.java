// Stand-in for the Belnovel API (records, images, licences) on localhost; not the real service.
package com.belnovel.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Serves /v1/records (a JSON SingleRecordRequest), /v1/images (multipart: authentication_token,
 * record_type, image) and /v1/licenses/... (always 403) on 127.0.0.1 at an ephemeral port.
 * Only the tokens it was given are accepted; what it accepts is kept for the caller to read.
 */
public final class ApiServer {
    private final List<String> validTokens;
    private final List<JsonObject> records = new CopyOnWriteArrayList<>();
    private final List<byte[]> images = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public ApiServer(String... tokens) throws IOException {
        validTokens = Arrays.asList(tokens);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v1/records", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                JsonObject body;
                try {
                    body = new JsonParser().parse(new String(read(exchange), StandardCharsets.UTF_8)).getAsJsonObject();
                } catch (RuntimeException e) {
                    answer(exchange, 400);
                    return;
                }
                JsonElement token = body.remove("authentication_token");
                if (token == null || !token.isJsonPrimitive() || !validTokens.contains(token.getAsString())) {
                    answer(exchange, 401);
                } else if (body.size() != 1 || !body.entrySet().iterator().next().getValue().isJsonObject()) {
                    answer(exchange, 400);
                } else {
                    records.add(body);
                    answer(exchange, 201);
                }
            }
        });
        server.createContext("/v1/images", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, byte[]> parts = parseMultipart(exchange);
                byte[] token = parts.get("authentication_token");
                if (token == null || !validTokens.contains(new String(token, StandardCharsets.UTF_8))) {
                    answer(exchange, 401);
                } else if (parts.get("image") == null || parts.get("image").length == 0) {
                    answer(exchange, 400);
                } else {
                    images.add(parts.get("image"));
                    answer(exchange, 201);
                }
            }
        });
        server.createContext("/v1/licenses", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange, 403);
            }
        });
    }

    /** Starts serving; returns the base URL to give the SDK (its belnovel.api.url). */
    public String start() {
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The accepted submissions, token removed: each holds one member, the record by its type. */
    public List<JsonObject> records() {
        return new ArrayList<>(records);
    }

    /** The bytes of each accepted image. */
    public List<byte[]> images() {
        return new ArrayList<>(images);
    }

    private static byte[] read(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    private static void answer(HttpExchange exchange, int status) throws IOException {
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    /** The form-data parts by name; empty when the body is not multipart. */
    private static Map<String, byte[]> parseMultipart(HttpExchange exchange) throws IOException {
        Map<String, byte[]> parts = new HashMap<>();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int at = type.indexOf("boundary=");
        byte[] body = read(exchange);
        if (!type.startsWith("multipart/") || at < 0) {
            return parts;
        }
        byte[] delimiter = ("\r\n--" + type.substring(at + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        // Each part runs from after a delimiter line to the next delimiter; the body starts with
        // "--boundary", so a CRLF is put in front to find the first one the same way.
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        int start = indexOf(data, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int next = indexOf(data, delimiter, headersStart);
            int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                break;
            }
            String headers = new String(data, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
            int nameAt = headers.indexOf("name=\"");
            if (nameAt >= 0) {
                parts.put(headers.substring(nameAt + 6, headers.indexOf('"', nameAt + 6)),
                        Arrays.copyOfRange(data, headersEnd + 4, next));
            }
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
