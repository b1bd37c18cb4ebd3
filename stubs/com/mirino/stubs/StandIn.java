package com.mirino.stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Stand-in base (not the real servers): a JDK HTTP server on loopback that keeps every request it
 * was sent, with its form, query or multipart fields, and answers through answer().
 */
public abstract class StandIn implements HttpHandler {

    /** One request as it arrived. */
    public static class Request {
        public String method;
        public String path;
        public Headers headers;
        public Map<String, String> params = new HashMap<String, String>();
        public Map<String, byte[]> files = new HashMap<String, byte[]>();

        @Override
        public String toString() {
            return method + " " + path + " " + String.valueOf(params).replace("\n", "\\n")
                    + (files.isEmpty() ? "" : " files " + files.keySet());
        }
    }

    public final List<Request> received = Collections.synchronizedList(new ArrayList<Request>());
    private final HttpServer server;

    protected StandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The reply body, or null for 404. */
    protected abstract String answer(Request request) throws Exception;

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Request request = new Request();
        request.method = exchange.getRequestMethod();
        request.path = exchange.getRequestURI().getRawPath();
        request.headers = exchange.getRequestHeaders();
        byte[] body = exchange.getRequestBody().readAllBytes();
        parseForm(exchange.getRequestURI().getRawQuery(), request.params);
        String type = String.valueOf(request.headers.getFirst("Content-Type"));
        if (type.startsWith("multipart/form-data")) {
            parseMultipart(body, type.replaceAll(".*boundary=([^;]*).*", "$1"), request);
        } else if (type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.UTF_8), request.params);
        }
        received.add(request);
        String reply;
        int status = 200;
        try {
            reply = answer(request);
        } catch (Exception e) {
            reply = e.toString();
            status = 500;
        }
        if (reply == null) {
            reply = "not found";
            status = 404;
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** Parts split on the boundary; bytes kept one to one through ISO-8859-1. */
    private static void parseMultipart(byte[] body, String boundary, Request into) {
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split(Pattern.quote("--" + boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String head = part.substring(0, split);
            String data = part.substring(split + 4, part.length() - 2);
            String name = head.replaceAll("(?s).*[; ]name=\"([^\"]*)\".*", "$1");
            if (head.contains("filename=")) {
                into.files.put(name, data.getBytes(StandardCharsets.ISO_8859_1));
            } else {
                into.params.put(name, new String(data.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }
}
