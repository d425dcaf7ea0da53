/*
 * Stand-in for the game's own back-end servers (account validation, ex-config, avatar upload,
 * deregistration, user bind, event report, order query, push token, real-name check, app update,
 * IP lookup, payment config): not the real servers. A plain local HTTP server on 127.0.0.1:18080
 * serving every Hosts URL plus UPDATE_URL, IP_QUERY_URL and PAYMENT.URL of assets/obravan.json with
 * replies built from the request in the shapes the app parses, files for downloads under /files/,
 * and a UDP socket on 127.0.0.1:5055 answering "ping" with "pong". Started by tests and by the
 * README's start command (main); never a remote host. Every request is logged and recorded.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameServer {

    public static final String HOST = "127.0.0.1";
    public static final int HTTP_PORT = 18080;
    public static final int UDP_PORT = 5055;
    public static final String BASE_URL = "http://" + HOST + ":" + HTTP_PORT;

    /** The salt BaseGame.uploadImage signs avatar uploads with. */
    private static final String AVATAR_SIGN_SALT = "YOUR_AVATAR_SIGN_SALT";
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

    private static HttpServer httpServer;
    private static final List<Request> REQUESTS = new ArrayList<>();
    private static final Map<String, Deque<String>> NEXT_ANSWERS = new ConcurrentHashMap<>();
    private static final Map<String, Integer> REAL_NAME_STATUS = new ConcurrentHashMap<>();
    private static final Map<String, String> UIDS = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_UID = new AtomicInteger(10001);
    private static volatile File filesDir;

    /** One request as received. */
    public static final class Request {
        public final String method;
        public final String path;
        public final String query;
        public final String contentType;
        public final String body;
        private final byte[] raw;

        Request(String method, String path, String query, String contentType, byte[] raw) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.contentType = contentType == null ? "" : contentType;
            this.raw = raw;
            this.body = new String(raw, StandardCharsets.UTF_8);
        }

        /** Query, JSON, form or multipart fields as text (file parts left out). */
        public Map<String, String> params() {
            Map<String, String> params = new LinkedHashMap<>();
            parseForm(query, params);
            String type = contentType.toLowerCase(Locale.ROOT);
            try {
                if (type.contains("json")) {
                    JSONObject json = new JSONObject(body);
                    for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                        String key = it.next();
                        params.put(key, json.optString(key));
                    }
                } else if (type.contains("multipart/form-data")) {
                    parseMultipart(params);
                } else {
                    parseForm(body, params);
                }
            } catch (Exception e) {
                log("bad request body " + path + " : " + e);
            }
            return params;
        }

        private void parseMultipart(Map<String, String> params) {
            String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
            String text = new String(raw, StandardCharsets.ISO_8859_1);
            for (String part : text.split(Pattern.quote(boundary))) {
                int sep = part.indexOf("\r\n\r\n");
                if (sep < 0) {
                    continue;
                }
                String head = part.substring(0, sep);
                Matcher m = PART_NAME.matcher(head);
                if (!m.find() || head.contains("filename=")) {
                    continue;
                }
                String value = part.substring(sep + 4);
                if (value.endsWith("\r\n")) {
                    value = value.substring(0, value.length() - 2);
                }
                params.put(m.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }

        @Override
        public String toString() {
            return method + " " + path + (query == null ? "" : "?" + query) + " " + body;
        }
    }

    /** Starts both servers once; later calls do nothing. */
    public static synchronized void start() {
        if (httpServer != null) {
            return;
        }
        try {
            DatagramSocket udp = new DatagramSocket(UDP_PORT, InetAddress.getByName(HOST));
            HttpServer server = HttpServer.create(new InetSocketAddress(HOST, HTTP_PORT), 0);
            server.createContext("/", GameServer::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            Thread pong = new Thread(() -> answerPings(udp), "GameServer-UDP");
            pong.setDaemon(true);
            pong.start();
            httpServer = server;
            log("listening on " + BASE_URL + " and udp " + HOST + ":" + UDP_PORT);
        } catch (IOException e) {
            throw new IllegalStateException("GameServer start failed: " + e, e);
        }
    }

    public static void main(String[] args) {
        start();
    }

    /** Copy of the requests received so far, oldest first. */
    public static List<Request> requests() {
        synchronized (REQUESTS) {
            return new ArrayList<>(REQUESTS);
        }
    }

    public static void clearRequests() {
        synchronized (REQUESTS) {
            REQUESTS.clear();
        }
    }

    /** Waits up to timeoutMs for a request to path; null when none came. */
    public static Request awaitRequest(String path, long timeoutMs) throws InterruptedException {
        synchronized (REQUESTS) {
            for (long waited = 0; ; waited += 20) {
                for (Request r : REQUESTS) {
                    if (r.path.equals(path)) {
                        return r;
                    }
                }
                if (waited >= timeoutMs) {
                    return null;
                }
                REQUESTS.wait(20);
            }
        }
    }

    /** The next request to path gets this body (200) instead of the computed one; calls queue up. */
    public static void answerNext(String path, String body) {
        synchronized (NEXT_ANSWERS) {
            NEXT_ANSWERS.computeIfAbsent(path, k -> new ArrayDeque<>()).add(body);
        }
    }

    /** Real-name status the server keeps for mid (0 = verified or not required). */
    public static void setRealNameStatus(int mid, int status) {
        REAL_NAME_STATUS.put(String.valueOf(mid), status);
    }

    /** Folder served as GET /files/&lt;name&gt; (null = none). */
    public static void setFilesDir(File dir) {
        filesDir = dir;
    }

    /** Forgets requests, queued answers, real-name statuses and the files folder. */
    public static void reset() {
        clearRequests();
        NEXT_ANSWERS.clear();
        REAL_NAME_STATUS.clear();
        filesDir = null;
    }

    private static void handle(HttpExchange ex) throws IOException {
        byte[] raw;
        try (InputStream in = ex.getRequestBody()) {
            raw = in.readAllBytes();
        }
        Request req = new Request(ex.getRequestMethod(), ex.getRequestURI().getPath(),
                ex.getRequestURI().getRawQuery(), ex.getRequestHeaders().getFirst("Content-Type"), raw);
        synchronized (REQUESTS) {
            REQUESTS.add(req);
            REQUESTS.notifyAll();
        }
        String answer = null;
        try {
            if (req.path.startsWith("/files/")) {
                answer = "file";
                sendFile(ex, req);
                return;
            }
            synchronized (NEXT_ANSWERS) {
                Deque<String> queued = NEXT_ANSWERS.get(req.path);
                answer = queued == null ? null : queued.poll();
            }
            if (answer == null) {
                answer = answer(req);
            }
            if (answer == null) {
                send(ex, 404, "text/plain", "not found");
            } else {
                send(ex, 200, answer.startsWith("<") ? "text/html" : "application/json", answer);
            }
        } catch (Exception e) {
            log("error " + req.path + " : " + e);
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            log(abbreviate(req.toString()) + " => " + abbreviate(String.valueOf(answer)));
        }
    }

    private static String answer(Request req) throws Exception {
        Map<String, String> p = req.params();
        switch (req.path) {
            case "/api/0":
                return validate(p);
            case "/config/ex":
                return new JSONObject().put("pl", 1).put("LUI", 7)
                        .put("report", new JSONObject().put("enabled", 1).put("de", new JSONArray())).toString();
            case "/user/avatar":
                return uploadAvatar(p);
            case "/user/deregister":
                return new JSONObject().put("code", 1).put("mid", p.get("mid")).toString();
            case "/user/bind":
                return new JSONObject().put("code", 1).put("mid", p.get("mid")).toString();
            case "/report/event":
            case "/push/token":
                return "{\"code\":0}";
            case "/order/query":
                return new JSONObject().put("gameorderid", p.get("gameorderid")).put("status", 0).toString();
            case "/update/check":
                return "{\"ret\":404}";
            case "/geo/ip":
                JSONObject detail = new JSONObject().put("city_code", 131).put("city", "北京市")
                        .put("province", "北京市").put("district", "").put("street", "").put("street_number", "");
                JSONObject content = new JSONObject().put("address_detail", detail)
                        .put("point", new JSONObject().put("x", "116.40").put("y", "39.91"));
                return new JSONObject().put("status", 0).put("address", "CN|北京|北京").put("content", content).toString();
            case "/payment/config":
                String gws = p.getOrDefault("gws", "");
                String ids = gws.isEmpty() ? "1" : gws;
                return new JSONObject().put("default", ids).put("ENABLED", ids).toString();
            case "/realname/status":
                return new JSONObject().put("status", REAL_NAME_STATUS.getOrDefault(p.get("mid"), 1))
                        .put("loginName", "").put("loginId", "").toString();
            case "/realname/auth":
                return realNameAuth(req.method, p);
            default:
                // Order actions of the API: accepted, nothing more is known of them here.
                return req.path.startsWith("/api/") ? "{\"rc\":100}" : null;
        }
    }

    /** Known member id kept, else one id per user name (new ones flagged isreg). */
    private static String validate(Map<String, String> p) throws Exception {
        String uname = p.getOrDefault("t_u", "");
        String uid = p.getOrDefault("t_uid", "");
        boolean isNew = false;
        if (!uid.matches("\\d+") || Long.parseLong(uid) <= 10000) {
            uid = UIDS.get(uname);
            if (uid == null) {
                uid = String.valueOf(NEXT_UID.getAndIncrement());
                UIDS.put(uname, uid);
                isNew = true;
            }
        }
        return new JSONObject().put("rc", 100).put("uid", uid)
                .put("access_token", "at" + UUID.randomUUID().toString().replace("-", ""))
                .put("refresh_token", "rt" + UUID.randomUUID().toString().replace("-", ""))
                .put("u", uname.isEmpty() ? "u" + uid : uname)
                .put("isreg", isNew ? "1" : "0").toString();
    }

    /** sign = md5(memberid + username + token + salt), as BaseGame computes it. */
    private static String uploadAvatar(Map<String, String> p) throws Exception {
        String mid = p.getOrDefault("memberid", "");
        String base = mid + p.getOrDefault("username", "") + p.getOrDefault("token", "") + AVATAR_SIGN_SALT;
        StringBuilder sign = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(base.getBytes(StandardCharsets.UTF_8))) {
            sign.append(String.format("%02x", b));
        }
        if (!sign.toString().equals(p.get("sign"))) {
            return "{\"ret\":1,\"msg\":\"bad sign\"}";
        }
        return new JSONObject().put("ret", 0).put("url", BASE_URL + "/avatar/" + mid + ".jpg").toString();
    }

    /** GET: the verification page for mid; POST with name and id number: mid verified (0). */
    private static String realNameAuth(String method, Map<String, String> p) {
        String mid = p.getOrDefault("mid", "");
        if ("POST".equals(method) && !p.getOrDefault("name", "").isEmpty() && !p.getOrDefault("idno", "").isEmpty()) {
            REAL_NAME_STATUS.put(mid, 0);
            return "<html><body>verified " + mid + "</body></html>";
        }
        return "<html><body><form method=\"post\" action=\"/realname/auth\">"
                + "<input type=\"hidden\" name=\"mid\" value=\"" + mid.replaceAll("[^0-9]", "") + "\">"
                + "<input name=\"name\"><input name=\"idno\"><button type=\"submit\">OK</button>"
                + "</form></body></html>";
    }

    /** File of the files folder with Content-Length; "Range: bytes=N-" resumes (206). */
    private static void sendFile(HttpExchange ex, Request req) throws IOException {
        String name = req.path.substring("/files/".length());
        File dir = filesDir;
        File file = dir == null || name.isEmpty() || name.contains("/") || name.contains("..") ? null : new File(dir, name);
        if (file == null || !file.isFile()) {
            send(ex, 404, "text/plain", "not found");
            return;
        }
        long length = file.length();
        long start = 0;
        int status = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d+-")) {
            start = Long.parseLong(range.substring(6, range.length() - 1));
            if (start > 0 && start < length) {
                status = 206;
                ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (length - 1) + "/" + length);
            } else {
                start = 0;
            }
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        boolean head = "HEAD".equals(req.method);
        ex.sendResponseHeaders(status, head || length == start ? -1 : length - start);
        try (FileInputStream in = new FileInputStream(file); OutputStream out = ex.getResponseBody()) {
            if (!head) {
                in.getChannel().position(start);
                in.transferTo(out);
            }
        }
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + ";charset=utf-8");
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    private static void answerPings(DatagramSocket udp) {
        byte[] buf = new byte[256];
        while (!udp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                udp.receive(packet);
                String msg = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                log("udp " + packet.getSocketAddress() + " " + msg);
                if ("ping".equals(msg)) {
                    byte[] pong = "pong".getBytes(StandardCharsets.UTF_8);
                    udp.send(new DatagramPacket(pong, pong.length, packet.getSocketAddress()));
                }
            } catch (IOException e) {
                log("udp error : " + e);
            }
        }
    }

    private static void parseForm(String text, Map<String, String> params) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static String abbreviate(String text) {
        text = text.replace('\r', ' ').replace('\n', ' ');
        return text.length() > 400 ? text.substring(0, 400) + "..." : text;
    }

    private static void log(String msg) {
        System.out.println("GameServer " + msg);
    }
}
