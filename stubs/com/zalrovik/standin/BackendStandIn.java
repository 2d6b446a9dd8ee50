// Stand-in for the SDK's backend and CDN (a game's server, not served): a small HTTP server on
// 127.0.0.1 that answers each SDK call from the form fields it was sent. Run alone with
// `BackendStandIn [port [releasedVersion]]`.
package com.zalrovik.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class BackendStandIn {

    /** One call the stand-in got: method, path, decoded form (or query) fields, and its reply. */
    public static final class Received {
        public final String method;
        public final String path;
        public final Map<String, String> form;
        public final String reply;

        Received(String method, String path, Map<String, String> form, String reply) {
            this.method = method;
            this.path = path;
            this.form = Collections.unmodifiableMap(form);
            this.reply = reply;
        }

        @Override
        public String toString() {
            return method + " " + path + " " + form + " -> " + reply;
        }
    }

    private final long releasedVersion;
    private final HttpServer server;
    private final String base;
    private final List<Received> received = new CopyOnWriteArrayList<>();
    private final Map<String, Map<String, String>> orders = new ConcurrentHashMap<>();
    private final Set<String> passports = ConcurrentHashMap.newKeySet();
    private final Set<String> paidPassports = ConcurrentHashMap.newKeySet();
    private final AtomicLong orderCount = new AtomicLong();

    private BackendStandIn(int port, long releasedVersion) throws IOException {
        this.releasedVersion = releasedVersion;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        server.createContext("/", this::handle);
    }

    /** Starts on 127.0.0.1:port (0 picks a free port); init answers check mode for a pckv above releasedVersion. */
    public static BackendStandIn start(int port, long releasedVersion) throws IOException {
        BackendStandIn standIn = new BackendStandIn(port, releasedVersion);
        standIn.server.start();
        System.out.println("BackendStandIn listening on " + standIn.base + ", released version " + releasedVersion);
        return standIn;
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Every call received so far, oldest first. */
    public List<Received> received() {
        return new ArrayList<>(received);
    }

    /** The calls whose path ends with pathEnding, e.g. "role/log.do" or "/callback". */
    public List<Received> received(String pathEnding) {
        List<Received> list = new ArrayList<>();
        for (Received r : received) {
            if (r.path.endsWith(pathEnding)) {
                list.add(r);
            }
        }
        return list;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        String raw = "POST".equals(method)
                ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                : exchange.getRequestURI().getRawQuery();
        Map<String, String> form = parseForm(raw);
        int status = 200;
        String contentType = "application/json; charset=utf-8";
        String reply;
        try {
            if (path.endsWith("/odc/initVersion.do")) {
                reply = init(form);
            } else if (path.endsWith("/login/v3/logininit")) {
                reply = login(form);
            } else if (path.contains("/iapGc/") && (path.endsWith("/init") || path.endsWith("/inapp/init.do"))) {
                reply = createOrder(form);
            } else if (path.contains("/iapGc/") && path.endsWith("/callback")) {
                reply = payCallback(form);
            } else if (path.endsWith("role/log.do")) {
                reply = required(form, "passport", "gameCode", "serverCode", "roleId");
            } else if (path.endsWith("/trace/event.do")) {
                reply = required(form, "gc", "pck", "type", "message");
            } else if (path.endsWith("/trace/attribution.do")) {
                reply = required(form, "gc", "pck");
            } else if (path.endsWith("/login/delUserCache.do")) {
                reply = delUserCache(form);
            } else if (path.endsWith("/pay/payInfo.do")) {
                reply = payInfo(form);
            } else if (path.contains("/gc_file/NewPay2025H5/configs/") && path.endsWith("config.json")) {
                reply = new JSONObject()
                        .put("serverUrl", base + "customer_service/index.html")
                        .put("communityUrl", base + "community/index.html")
                        .put("complaintAndroidUrl", base + "complaint/index.html")
                        .toString();
            } else if (path.endsWith(".html")) {
                contentType = "text/html; charset=utf-8";
                reply = "<html><body>" + path + "</body></html>";
            } else {
                status = 404;
                contentType = "text/plain; charset=utf-8";
                reply = "not found";
            }
        } catch (JSONException e) {
            status = 500;
            contentType = "text/plain; charset=utf-8";
            reply = e.toString();
        }
        received.add(new Received(method, path, form, reply));
        System.out.println("BackendStandIn " + method + " " + path + " " + form + " -> " + reply);
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String init(Map<String, String> form) throws JSONException {
        if (isEmpty(form.get("gc"))) {
            return code("1001", "missing gc");
        }
        long pckv;
        try {
            pckv = Long.parseLong(form.get("pckv"));
        } catch (Exception e) {
            pckv = -1;
        }
        return new JSONObject().put("code", "1000").put("tag", pckv > releasedVersion ? "1" : "0").toString();
    }

    private String login(Map<String, String> form) throws JSONException {
        String onid = form.get("onid");
        if (isEmpty(onid)) {
            return code("1001", "missing onid");
        }
        String passport = "p" + sha256("onid:" + onid).substring(0, 16);
        String time = String.valueOf(System.currentTimeMillis() / 1000);
        passports.add(passport);
        return new JSONObject()
                .put("code", "1000")
                .put("passport", passport)
                .put("siteCode", form.getOrDefault("scd", ""))
                .put("time", time)
                .put("uick", sha256(passport + "|" + time))
                .toString();
    }

    private String createOrder(Map<String, String> form) throws JSONException {
        if (isEmpty(form.get("icd")) || isEmpty(form.get("psd"))) {
            return code("1001", "missing icd or psd");
        }
        String orderId = "GC" + System.currentTimeMillis() + String.format("%04d", orderCount.incrementAndGet());
        orders.put(orderId, form);
        return new JSONObject().put("code", "1000").put("orderId", orderId).toString();
    }

    private String payCallback(Map<String, String> form) throws JSONException {
        String orderId;
        try {
            orderId = new JSONObject(form.get("psdata")).optString("obfuscatedAccountId");
        } catch (Exception e) {
            return code("1001", "psdata is not purchase JSON");
        }
        Map<String, String> order = orders.get(orderId);
        if (order == null) {
            return code("1002", "unknown order " + orderId);
        }
        paidPassports.add(order.get("psd"));
        return new JSONObject().put("code", "1000").put("orderId", orderId).toString();
    }

    private String delUserCache(Map<String, String> form) throws JSONException {
        String passport = form.get("passport");
        if (isEmpty(passport) || !passports.remove(passport)) {
            return code("1002", "unknown passport");
        }
        return code("1000", "deleted");
    }

    private String payInfo(Map<String, String> form) throws JSONException {
        String passport = form.get("passport");
        if (isEmpty(passport)) {
            return code("1001", "missing passport");
        }
        return new JSONObject().put("code", "1000").put("isPay", paidPassports.contains(passport)).toString();
    }

    private String required(Map<String, String> form, String... keys) throws JSONException {
        for (String key : keys) {
            if (isEmpty(form.get(key))) {
                return code("1001", "missing " + key);
            }
        }
        return code("1000", "ok");
    }

    private static String code(String code, String msg) throws JSONException {
        return new JSONObject().put("code", code).put("msg", msg).toString();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> form = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return form;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    private static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18765;
        long releasedVersion = args.length > 1 ? Long.parseLong(args[1]) : 1000;
        start(port, releasedVersion);
    }
}
