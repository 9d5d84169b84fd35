package com.belvadex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 替身服务器：代替本机无法访问的 newsportal.example、newsfeed.example（站点 API）、
 * translate.googleapis.com（谷歌翻译）与 tmt.tencentcloudapi.com（腾讯翻译 TMT）。
 * 监听 127.0.0.1 的空闲端口，数据取自 dataDir 下的 version.json、timeline.json、tmt-keys.json，每次请求重新读取。
 * 这里没有真正的翻译服务，译文为在原文前标注目标语言，例如 "[en] 原文"。
 */
public class StubServer {
    private final File dataDir;
    private HttpServer server;
    private final Map<String, List<JSONObject>> historyByToken = new HashMap<>();
    private final Map<String, Set<Long>> favoritesByToken = new HashMap<>();

    public StubServer(File dataDir) {
        this.dataDir = dataDir;
    }

    /** 启动并把应用的 https 请求转到本服务器，返回端口 */
    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        StubRouting.routeTo(server.getAddress().getPort());
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    /** 该 token 的浏览历史（POST /api/history/add 收到的请求体） */
    public synchronized List<JSONObject> history(String token) {
        List<JSONObject> list = historyByToken.get(token);
        return list == null ? Collections.emptyList() : new ArrayList<>(list);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String host = ex.getRequestHeaders().getFirst("X-Forwarded-Host");
        try {
            if (path.equals("/api/app/version")) {
                reply(ex, 200, new JSONObject().put("code", 200).put("data", readJson("version.json")).toString());
            } else if (path.equals("/api/timeline")) {
                reply(ex, 200, timeline(query(ex).get("page_size")));
            } else if (path.equals("/api/history/add")) {
                JSONObject item = new JSONObject(body);
                synchronized (this) {
                    historyByToken.computeIfAbsent(token(ex), k -> new ArrayList<>()).add(item);
                }
                System.out.println("[stub] 浏览历史 (token=" + token(ex) + "): " + item);
                reply(ex, 200, "{\"code\":200}");
            } else if (path.equals("/api/history/toggle-favorite")) {
                long itemId = new JSONObject(body).getLong("item_id");
                boolean favorited;
                synchronized (this) {
                    Set<Long> favorites = favoritesByToken.computeIfAbsent(token(ex), k -> new HashSet<>());
                    favorited = !favorites.remove(itemId);
                    if (favorited) favorites.add(itemId);
                }
                reply(ex, 200, new JSONObject().put("code", 200).put("data", new JSONObject().put("is_favorited", favorited)).toString());
            } else if (path.equals("/translate_a/single")) {
                Map<String, String> q = query(ex);
                String text = q.getOrDefault("q", "");
                // The real service can split longer text into several segments and reports the
                // detected source language. This stub always sends one segment and answers "auto".
                JSONArray segment = new JSONArray().put(mark(q.get("tl"), text)).put(text).put(JSONObject.NULL).put(JSONObject.NULL).put(1);
                reply(ex, 200, new JSONArray().put(new JSONArray().put(segment)).put(JSONObject.NULL).put("auto").toString());
            } else if (path.equals("/") && "TextTranslate".equals(ex.getRequestHeaders().getFirst("X-TC-Action"))) {
                reply(ex, 200, tencentTranslate(ex, body, host));
            } else {
                reply(ex, 404, "{\"code\":404}");
            }
        } catch (Exception e) {
            reply(ex, 500, "{\"code\":500,\"message\":" + JSONObject.quote(String.valueOf(e)) + "}");
        }
    }

    private String timeline(String pageSize) throws Exception {
        JSONArray all = new JSONArray(new String(Files.readAllBytes(new File(dataDir, "timeline.json").toPath()), StandardCharsets.UTF_8));
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) items.add(all.getJSONObject(i));
        items.sort((a, b) -> Long.compare(b.optLong("id"), a.optLong("id")));
        int limit = pageSize != null ? Integer.parseInt(pageSize) : 20;
        JSONArray page = new JSONArray();
        for (int i = 0; i < Math.min(limit, items.size()); i++) page.put(items.get(i));
        return new JSONObject().put("code", 200).put("data", new JSONObject().put("items", page)).toString();
    }

    /** 按 TMT 的 TC3-HMAC-SHA256 规则校验签名，通过则返回标注后的译文 */
    private String tencentTranslate(HttpExchange ex, String body, String host) throws Exception {
        String requestId = UUID.randomUUID().toString();
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String timestamp = ex.getRequestHeaders().getFirst("X-TC-Timestamp");
        String expected = null;
        if (auth != null && auth.startsWith("TC3-HMAC-SHA256 ") && timestamp != null) {
            Map<String, String> parts = new HashMap<>();
            for (String part : auth.substring(16).split(",\\s*")) {
                int eq = part.indexOf('=');
                if (eq > 0) parts.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
            }
            String[] credential = parts.getOrDefault("Credential", "").split("/");
            String secretKey = credential.length == 4 ? readJson("tmt-keys.json").optString(credential[0], null) : null;
            SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
            day.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Only the UTC day of X-TC-Timestamp is matched against the credential date. The real
            // service also rejects a timestamp too far from its own clock, which this stub never
            // does.
            String date = day.format(new Date(Long.parseLong(timestamp) * 1000L));
            if (secretKey != null && credential[1].equals(date) && "tmt".equals(credential[2]) && "tc3_request".equals(credential[3])) {
                StringBuilder canonicalHeaders = new StringBuilder();
                String signedHeaders = parts.getOrDefault("SignedHeaders", "");
                for (String name : signedHeaders.split(";")) {
                    String value = name.equals("host") && host != null ? host : ex.getRequestHeaders().getFirst(name);
                    canonicalHeaders.append(name).append(':').append(value == null ? "" : value.trim().toLowerCase()).append('\n');
                }
                String canonicalRequest = ex.getRequestMethod() + "\n" + ex.getRequestURI().getPath() + "\n"
                        + (ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery()) + "\n"
                        + canonicalHeaders + "\n" + signedHeaders + "\n" + sha256Hex(body);
                String scope = date + "/tmt/tc3_request";
                String stringToSign = "TC3-HMAC-SHA256\n" + timestamp + "\n" + scope + "\n" + sha256Hex(canonicalRequest);
                byte[] key = hmac(("TC3" + secretKey).getBytes(StandardCharsets.UTF_8), date);
                key = hmac(hmac(key, "tmt"), "tc3_request");
                expected = hex(hmac(key, stringToSign));
            }
            if (expected != null && expected.equals(parts.get("Signature"))) {
                JSONObject req = new JSONObject(body);
                String target = req.getString("Target");
                // Source is always "auto" here, whereas the real service reports the source
                // language it detected.
                return new JSONObject().put("Response", new JSONObject().put("TargetText", mark(target, req.getString("SourceText")))
                        .put("Source", "auto").put("Target", target).put("RequestId", requestId)).toString();
            }
        }
        JSONObject error = new JSONObject().put("Code", "AuthFailure.SignatureFailure")
                .put("Message", "The provided credentials could not be validated. Please check your signature is correct.");
        return new JSONObject().put("Response", new JSONObject().put("Error", error).put("RequestId", requestId)).toString();
    }

    private static String sha256Hex(String s) throws Exception {
        return hex(java.security.MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
    }

    private static byte[] hmac(byte[] key, String msg) throws Exception {
        javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
        mac.init(new javax.crypto.spec.SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(msg.getBytes(StandardCharsets.UTF_8));
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private static String mark(String lang, String text) {
        return "[" + lang + "] " + text;
    }

    private JSONObject readJson(String name) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8));
    }

    private static String token(HttpExchange ex) {
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        if (cookie != null) {
            for (String c : cookie.split(";\\s*")) {
                if (c.startsWith("token=")) return c.substring(6);
            }
        }
        return "";
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> map = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static void reply(HttpExchange ex, int status, String json) throws IOException {
        System.out.println("[stub] " + ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("X-Forwarded-Host")
                + ex.getRequestURI() + " -> " + status);
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
