/*
 * Stand-in for the EP backend (the sign-in service of the EP SDK): not the real service. Plain
 * HTTP on 127.0.0.1:1443 (JDK HttpServer) answering the SDK's config, pre-login and ad-action
 * paths; every request is recorded (method, path, body) for tests to read and clear.
 */
package localserver;

import com.b.w.ep.model.proto.Cfg;
import com.b.w.ep.model.proto.Prelogin;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EpServer {
    public static final int PORT = 1443;
    public static final String CFG_PATH = "/v1/app/cfg";
    /** Chosen in app.login.LoginManager. */
    public static final String PRE_LOGIN_PATH = "/v1/user/prelogin";
    /** Chosen in ad.conduct.proxy.ActionStats (form post). */
    public static final String ACTION_PATH = "/v1/ad/action";
    /**
     * The app config. Its keys are hidden strings in the app and decode to "": ResponseParser
     * reads root[""] as an object whose [""] is a list (ConfigParser reads the same shape).
     */
    public static final String CFG = "{\"\":{\"\":[]}}";

    /** Pre-login answer a test may change: attribution (atrb) and the danger switch (pridtsw). */
    public static volatile String attribution = "";
    public static volatile boolean danger = false;
    /** Pre-login answer code a test may change: non-zero refuses the pre-login (no data). */
    public static volatile int preLoginCode = 0;

    public static final class Request {
        public final String method;
        public final String path;
        public final byte[] body;

        Request(String method, String path, byte[] body) {
            this.method = method;
            this.path = path;
            this.body = body;
        }
    }

    private static final List<Request> REQUESTS = new ArrayList<>();
    /** Device id (ldid) -> {sid, atm}. */
    private static final Map<String, long[]> DEVICES = new HashMap<>();
    private static long nextSid = 1001;
    private static HttpServer server;

    public static void main(String[] args) {
        start();
    }

    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", EpServer::handle);
        server.start();
    }

    public static synchronized List<Request> requests() {
        return new ArrayList<>(REQUESTS);
    }

    public static synchronized void clearRequests() {
        REQUESTS.clear();
    }

    private static void handle(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String path = ex.getRequestURI().getPath();
        synchronized (EpServer.class) {
            REQUESTS.add(new Request(ex.getRequestMethod(), path, body));
        }
        int status = 200;
        String type = "application/x-protobuf";
        byte[] reply;
        try {
            if (CFG_PATH.equals(path)) {
                Cfg.CfgParams.parseFrom(body);
                reply = Cfg.CfgResp.newBuilder().setCode(0).setMsg("ok")
                        .setData(Cfg.CfgResp.Data.newBuilder().setCfg(CFG)).build().toByteArray();
            } else if (PRE_LOGIN_PATH.equals(path)) {
                reply = preLogin(Prelogin.UPreLoginReq.parseFrom(body)).toByteArray();
            } else if (ACTION_PATH.equals(path)) {
                type = "application/json";
                reply = "{\"code\":0}".getBytes(StandardCharsets.UTF_8);
            } else {
                status = 404;
                type = "text/plain";
                reply = "not found".getBytes(StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            status = 400;
            type = "text/plain";
            reply = "bad request".getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, reply.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply);
        }
    }

    /** A new sid (and register time) per device, the same one on later pre-logins. */
    private static synchronized Prelogin.UPreLoginResp preLogin(Prelogin.UPreLoginReq req) {
        if (preLoginCode != 0) {
            return Prelogin.UPreLoginResp.newBuilder().setCode(preLoginCode).setMsg("refused").build();
        }
        long[] device = DEVICES.computeIfAbsent(req.getCommon().getLdid(),
                k -> new long[]{nextSid++, System.currentTimeMillis() / 1000});
        return Prelogin.UPreLoginResp.newBuilder().setCode(0).setMsg("ok")
                .setData(Prelogin.UPreLoginResp.Data.newBuilder()
                        .setSid(device[0]).setAtm(device[1]).setAtrb(attribution).setPridtsw(danger))
                .build();
    }
}
