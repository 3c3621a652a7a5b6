/*
 * Stand-in for the platform's servers (init config, test-channel sign-in, OAuth token, real name,
 * billing, account hub, reports, heartbeat, update download), run inside the test JVM; not the
 * real service.
 */
package platformstub;

import com.google.protobuf.MessageLite;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

import prj.iyinghun.platform.sdk.statistics.FxReportData;

/**
 * One HTTPS server on 127.0.0.1:443 for every host the SDK names (the hosts file points them all
 * here), routed by path alone. Replies are computed from the request and the server's own state
 * (games from games.json, accounts, orders, binds); everything received is kept for the tests.
 * The key comes from the PKCS12 file named by javax.net.ssl.trustStore.
 */
public class PlatformServer {

    /** One request as received, with the reply it got. */
    public static final class Request {
        public final String method;
        public final String path;
        /** Raw query string ("" when none). */
        public final String query;
        /** Query and form parameters, decoded (form wins on a clash). */
        public final Map<String, String> params;
        /** Header names in lower case, first value. */
        public final Map<String, String> headers;
        public final int status;
        /** Reply body as text ("" for downloads). */
        public final String reply;

        Request(String method, String path, String query, Map<String, String> params,
                Map<String, String> headers, int status, String reply) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.params = params;
            this.headers = headers;
            this.status = status;
            this.reply = reply;
        }

        @Override
        public String toString() {
            return method + " " + path + " " + params + " -> " + status + " " + reply;
        }
    }

    /** Config keys the init reply (/app/init/v2) carries, as YHSDK reads them. */
    private static final String[] INIT_KEYS = {"boardMsg", "forceMsg", "updateUrl", "updateMsg",
            "isForce", "h5Url", "gameSpiritUrl", "tobnapp", "isChecking", "orientation", "isSwBn",
            "replace_lp"};

    private static final int ORDER_UNPAID = 1;
    private static final int ORDER_PAID = 2;

    private static PlatformServer instance;

    private HttpsServer server;
    private ExecutorService executor;
    private final Random random = new SecureRandom();

    // State
    private JSONObject games;
    private final List<Request> received = new ArrayList<>();
    private final Map<String, List<MessageLite>> reports = new HashMap<>();
    /** Test-channel accounts by user name: {password, userId, channelUid}. */
    private final Map<String, String[]> accounts = new HashMap<>();
    /** Test-channel sessions: sid to user name. */
    private final Map<String, String> sessions = new HashMap<>();
    /** Real names by userId: {name, idCard}. */
    private final Map<String, String[]> realNames = new HashMap<>();
    /** Account-hub names handed out by quickRegV3, with their plain password. */
    private final Map<String, String> hubIssued = new HashMap<>();
    /** Account-hub users by user_id: {name, password}. */
    private final Map<String, String[]> hubUsers = new HashMap<>();
    /** Platform userId to account-hub user_id. */
    private final Map<String, String> hubBinds = new HashMap<>();
    /** Orders by id: gameId, userId, amount, payType, cpOrderId, status. */
    private final Map<String, Map<String, String>> orders = new LinkedHashMap<>();
    private final Set<String> kicked = new HashSet<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private int nextAccount = 1;
    private int nextHubUser = 1;
    private int nextOrder = 1;

    private PlatformServer() {
        games = loadGames();
    }

    /** Starts the server once per JVM (again after stop()); returns the one instance. */
    public static synchronized PlatformServer start() {
        if (instance == null) {
            instance = new PlatformServer();
        }
        instance.listen();
        return instance;
    }

    /** Closes the port, so calls fail as if the servers were unreachable; state is kept. */
    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public synchronized boolean isRunning() {
        return server != null;
    }

    private synchronized void listen() {
        if (server != null) {
            return;
        }
        try {
            String store = System.getProperty("javax.net.ssl.trustStore");
            char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keyStore.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);

            HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(context));
            s.createContext("/", this::handle);
            executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "platformstub");
                t.setDaemon(true);
                return t;
            });
            s.setExecutor(executor);
            s.start();
            server = s;
        } catch (Exception e) {
            throw new IllegalStateException("platformstub: cannot listen on 127.0.0.1:443", e);
        }
    }

    // ---------------------------------------------------------------- API for tests

    /** Requests whose path starts with pathPrefix, oldest first. */
    public synchronized List<Request> received(String pathPrefix) {
        List<Request> list = new ArrayList<>();
        for (Request r : received) {
            if (r.path.startsWith(pathPrefix)) {
                list.add(r);
            }
        }
        return list;
    }

    /** Parsed /fxa1/&lt;type&gt; reports (start, enter, role, game, roleup, gold, task, dur). */
    public synchronized List<MessageLite> reports(String type) {
        List<MessageLite> list = reports.get(type);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    /** The live config of a game (changes apply to later replies), or null. */
    public synchronized JSONObject game(String gameId) {
        return games.optJSONObject(gameId);
    }

    /** Reloads games.json, dropping changes made through game(). */
    public synchronized void resetGames() {
        games = loadGames();
    }

    /** Forgets everything: games reloaded, accounts, orders, binds, kicks and records cleared. */
    public synchronized void reset() {
        games = loadGames();
        received.clear();
        reports.clear();
        accounts.clear();
        sessions.clear();
        realNames.clear();
        hubIssued.clear();
        hubUsers.clear();
        hubBinds.clear();
        orders.clear();
        kicked.clear();
    }

    /** Marks an order paid, as the payment provider's callback would. */
    public synchronized void markPaid(String orderId) {
        Map<String, String> order = orders.get(orderId);
        if (order == null) {
            throw new IllegalArgumentException("no such order: " + orderId);
        }
        order.put("status", String.valueOf(ORDER_PAID));
    }

    /** From now on the heartbeat of this uid gets 403. */
    public synchronized void kick(String uid) {
        kicked.add(uid);
    }

    /** The bytes served for a download path such as "/download/game.apk". */
    public synchronized byte[] file(String path) {
        byte[] bytes = files.get(path);
        if (bytes == null) {
            // 200 KiB and a bit, the same for the same path
            bytes = new byte[200 * 1024 + (path.hashCode() & 0x3ff)];
            new Random(path.hashCode()).nextBytes(bytes);
            files.put(path, bytes);
        }
        return bytes;
    }

    // ---------------------------------------------------------------- HTTP

    private static final class Reply {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body = new byte[0];
        Map<String, String> headers = new HashMap<>();
    }

    private void handle(HttpExchange exchange) {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            if (query == null) {
                query = "";
            }
            Map<String, String> headers = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> e : exchange.getRequestHeaders().entrySet()) {
                if (!e.getValue().isEmpty()) {
                    headers.put(e.getKey().toLowerCase(Locale.ROOT), e.getValue().get(0));
                }
            }
            byte[] body;
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
            Map<String, String> params = new LinkedHashMap<>();
            if (!path.startsWith("/fxa1/")) {
                parseForm(query, params);
                String contentType = headers.getOrDefault("content-type", "");
                if (contentType.startsWith("application/x-www-form-urlencoded")) {
                    parseForm(new String(body, StandardCharsets.UTF_8), params);
                }
            }

            Reply reply;
            synchronized (this) {
                try {
                    reply = route(path, query, params, headers);
                } catch (Exception e) {
                    reply = text(500, String.valueOf(e));
                }
                String text = path.startsWith("/download/") ? "" : new String(reply.body, StandardCharsets.UTF_8);
                received.add(new Request(method, path, query, params, headers, reply.status, text));
            }

            exchange.getResponseHeaders().set("Content-Type", reply.type);
            for (Map.Entry<String, String> h : reply.headers.entrySet()) {
                exchange.getResponseHeaders().set(h.getKey(), h.getValue());
            }
            exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            exchange.close();
        }
    }

    private Reply route(String path, String query, Map<String, String> p, Map<String, String> headers) throws Exception {
        switch (path) {
            case "/app/init/v2":
                return initConfig(p);
            case "/account/register":
                return accountRegister(p);
            case "/account/login":
                return accountLogin(p);
            case "/oauth/token":
                return oauthToken(p);
            case "/user/info/v2":
                return userInfo(p);
            case "/user/bind":
                return userBind(p);
            case "/api/init":
                return payInit(p);
            case "/api/request":
                return apiRequest(p);
            case "/pay/request":
                return payRequest(p);
            case "/api/getOrderInfo":
                return orderInfo(p);
            case "/user/quickRegV3":
                return hubQuickReg(p);
            case "/user/userRegV3":
                return hubUserReg(p);
            case "/bnuser/bind":
                return hubBind(p);
            case "/fxapp":
                return fxapp(p);
            case "/kick":
                return heartbeat(p);
            case "/index.html":
                return html("Demo game", "<h1>Demo game</h1><p id=\"state\">loading</p>"
                        + "<script>function onSdk(type, data) { document.getElementById('state').textContent = type + ' ' + data; }"
                        + " if (window.android) { android.onInit(0, 'onSdk'); }</script>");
            case "/spirit.html":
                return html("Game spirit", "<h1>Game spirit</h1><p>Service and notices of the demo game.</p>");
            case "/pay/center":
                return html("Pay centre", "<h1>Pay centre</h1><p>" + esc(p.get("product")) + ": " + esc(p.get("total_fee")) + "</p>"
                        + "<button onclick=\"android.invokePay(1000, android.getPayParams())\">Alipay</button>"
                        + "<button onclick=\"android.invokePay(2000, android.getPayParams())\">WeChat</button>");
            case "/pay/h5":
                return payPage(p);
            default:
                if (path.startsWith("/fxa1/")) {
                    return report(path.substring("/fxa1/".length()), query);
                }
                if (path.startsWith("/download/")) {
                    return download(path, headers.get("range"));
                }
                return text(404, "not found");
        }
    }

    // ---------------------------------------------------------------- init and sign-in

    private Reply initConfig(Map<String, String> p) throws Exception {
        JSONObject game = games.optJSONObject(str(p.get("gameId")));
        if (game == null) {
            return fail("unknown game: " + p.get("gameId"));
        }
        JSONObject content = new JSONObject();
        for (String key : INIT_KEYS) {
            if (game.has(key)) {
                content.put(key, game.get(key));
            }
        }
        return ok(content);
    }

    private Reply accountRegister(Map<String, String> p) throws Exception {
        String username = str(p.get("username"));
        String password = str(p.get("password"));
        if (username.isEmpty() || password.isEmpty()) {
            return fail("username and password are required");
        }
        if (accounts.containsKey(username)) {
            return fail("username already taken");
        }
        int n = nextAccount++;
        accounts.put(username, new String[]{password, String.valueOf(100000 + n), "c" + n});
        return ok(new JSONObject().put("username", username));
    }

    private Reply accountLogin(Map<String, String> p) throws Exception {
        String[] account = accounts.get(str(p.get("username")));
        if (account == null || !account[0].equals(p.get("password"))) {
            return fail("wrong username or password");
        }
        String sid = hex(16);
        sessions.put(sid, str(p.get("username")));
        return ok(new JSONObject().put("sid", sid));
    }

    /** What a game server gets for a sid; the reply itself is the login response YH_Common accepts. */
    private Reply oauthToken(Map<String, String> p) throws Exception {
        String username = sessions.get(str(p.get("sid")));
        if (username == null) {
            return fail("invalid sid");
        }
        String[] account = accounts.get(username);
        JSONObject data = new JSONObject()
                .put("userId", account[1])
                .put("accessToken", hex(16))
                .put("sdkData", new JSONObject().put("channelUid", account[2]));
        return ok(new JSONObject().put("data", data));
    }

    // ---------------------------------------------------------------- real name

    private Reply userInfo(Map<String, String> p) throws Exception {
        JSONObject game = games.optJSONObject(str(p.get("gameId")));
        String error = checkSign(game, p);
        if (error != null) {
            return fail(error);
        }
        String userId = str(p.get("userId"));
        String[] realName = realNames.get(userId);
        JSONObject content = new JSONObject()
                .put("userId", userId)
                .put("isNeedReal", game.optInt("isNeedReal", 0))
                .put("name", realName == null ? "" : realName[0])
                .put("idCard", realName == null ? "" : realName[1]);
        String hubId = hubBinds.get(userId);
        if (hubId != null) {
            String[] hubUser = hubUsers.get(hubId);
            byte[] secret = rc4(hubUser[1].getBytes(StandardCharsets.UTF_8),
                    game.optString("paySign").getBytes(StandardCharsets.UTF_8));
            content.put("bnuser", hubId + "," + hubUser[0] + "," + Base64.getEncoder().encodeToString(secret));
        }
        return ok(content);
    }

    private Reply userBind(Map<String, String> p) throws Exception {
        JSONObject game = games.optJSONObject(str(p.get("gameId")));
        // YHSDK adds channel after signing
        String error = checkSign(game, p, "channel");
        if (error != null) {
            return fail(error);
        }
        String name = str(p.get("name"));
        String idCard = str(p.get("idCard"));
        if (name.isEmpty() || idCard.isEmpty()) {
            return fail("name and idCard are required");
        }
        realNames.put(str(p.get("userId")), new String[]{name, idCard});
        return ok(null);
    }

    // ---------------------------------------------------------------- billing

    private Reply payInit(Map<String, String> p) throws Exception {
        JSONObject game = games.optJSONObject(str(p.get("gameId")));
        if (game == null) {
            return fail("unknown game: " + p.get("gameId"));
        }
        return ok(new JSONObject().put("switch", game.optInt("switch", 0)));
    }

    private Reply apiRequest(Map<String, String> p) throws Exception {
        JSONObject game = games.optJSONObject(str(p.get("gameId")));
        // YHSDK adds sandbox after signing
        String error = checkSign(game, p, "sandbox");
        if (error != null) {
            return fail(error);
        }
        String orderId = newOrder(p);
        Map<String, String> signed = new TreeMap<>();
        signed.put("amount", str(p.get("amount")));
        signed.put("cpOrderId", str(p.get("cpOrderId")));
        signed.put("orderId", orderId);
        JSONObject content = new JSONObject()
                .put("orderId", orderId)
                .put("sign", sign(signed, game.optString("paySign")))
                .put("notifyUrl", "https://pay.gamesdk.example/api/notify")
                .put("exchangeRate", game.optString("exchangeRate", ""));
        return ok(content);
    }

    private Reply payRequest(Map<String, String> p) throws Exception {
        JSONObject game = games.optJSONObject(str(p.get("gameId")));
        // IPay, too, adds sandbox after signing
        String error = checkSign(game, p, "sandbox");
        if (error != null) {
            return fail(error);
        }
        String orderId = newOrder(p);
        String url = "2000".equals(p.get("payType"))
                ? "weixin://wap/pay?prepayid=" + orderId + "&noncestr=" + hex(8)
                : "https://pay.gamesdk.example/pay/h5?orderId=" + orderId;
        JSONObject content = new JSONObject()
                .put("url", url)
                .put("bnOrderId", orderId)
                .put("payType", str(p.get("payType")));
        return ok(content);
    }

    private Reply orderInfo(Map<String, String> p) throws Exception {
        JSONObject game = games.optJSONObject(str(p.get("gameId")));
        String error = checkSign(game, p);
        if (error != null) {
            return fail(error);
        }
        Map<String, String> order = orders.get(str(p.get("orderId")));
        if (order == null) {
            return fail("no such order");
        }
        JSONObject content = new JSONObject()
                .put("orderId", p.get("orderId"))
                .put("status", Integer.parseInt(order.get("status")))
                .put("amount", order.get("amount"));
        return ok(content);
    }

    private String newOrder(Map<String, String> p) {
        String orderId = String.format(Locale.ROOT, "YH%08d", nextOrder++);
        Map<String, String> order = new LinkedHashMap<>();
        order.put("gameId", str(p.get("gameId")));
        order.put("userId", str(p.get("userId")));
        order.put("amount", str(p.get("amount")));
        order.put("payType", str(p.get("payType")));
        order.put("cpOrderId", str(p.get("cpOrderId")));
        order.put("status", String.valueOf(ORDER_UNPAID));
        orders.put(orderId, order);
        return orderId;
    }

    private Reply payPage(Map<String, String> p) {
        Map<String, String> order = orders.get(str(p.get("orderId")));
        if (order == null) {
            return html("Pay", "<p>No such order.</p>");
        }
        boolean paid = String.valueOf(ORDER_PAID).equals(order.get("status"));
        return html("Pay", "<h1>Order " + esc(p.get("orderId")) + "</h1><p>Amount " + esc(order.get("amount"))
                + "</p><p>" + (paid ? "Paid" : "Waiting for payment") + "</p>");
    }

    // ---------------------------------------------------------------- account hub (ret 1 = success)

    private Reply hubQuickReg(Map<String, String> p) throws Exception {
        String name;
        do {
            name = "bn" + (10000000 + random.nextInt(90000000));
        } while (hubIssued.containsKey(name));
        String password = hex(4);
        hubIssued.put(name, password);
        return json(new JSONObject().put("ret", 1).put("msg", "success").put("content", name + "|" + password));
    }

    private Reply hubUserReg(Map<String, String> p) throws Exception {
        String name = str(p.get("user_name"));
        String issued = hubIssued.get(name);
        if (issued == null) {
            return json(new JSONObject().put("ret", 0).put("msg", "unknown user name"));
        }
        for (String[] user : hubUsers.values()) {
            if (user[0].equals(name)) {
                return json(new JSONObject().put("ret", 0).put("msg", "user name already registered"));
            }
        }
        // BnBindInfo sends md5(password + md5(password))
        if (!md5(issued + md5(issued)).equals(p.get("password"))) {
            return json(new JSONObject().put("ret", 0).put("msg", "wrong password"));
        }
        String userId = String.valueOf(500000 + nextHubUser++);
        hubUsers.put(userId, new String[]{name, issued});
        JSONObject content = new JSONObject();
        if ("1".equals(p.get("need_uid"))) {
            content.put("user_id", userId);
        }
        return json(new JSONObject().put("ret", 1).put("msg", "success").put("content", content));
    }

    private Reply hubBind(Map<String, String> p) throws Exception {
        JSONObject game = games.optJSONObject(str(p.get("gameId")));
        String error = checkSign(game, p);
        if (error != null) {
            return fail(error);
        }
        String bnUid = str(p.get("bnUid"));
        if (!hubUsers.containsKey(bnUid)) {
            return fail("unknown bnUid");
        }
        hubBinds.put(str(p.get("userId")), bnUid);
        return ok(null);
    }

    // ---------------------------------------------------------------- reports and heartbeat

    private Reply fxapp(Map<String, String> p) throws Exception {
        // DUR reports carry no sign; the others sign md5(time + aid + cid + gid + paySign)
        if (p.containsKey("sign")) {
            JSONObject game = games.optJSONObject(str(p.get("gid")));
            if (game == null) {
                return fail("unknown game: " + p.get("gid"));
            }
            String expected = md5(str(p.get("time")) + str(p.get("aid")) + str(p.get("cid"))
                    + str(p.get("gid")) + game.optString("paySign"));
            if (!expected.equals(p.get("sign"))) {
                return fail("bad sign");
            }
        }
        return ok(null);
    }

    /** The query is the Base64 text of one FxReportData message (Android's Base64.DEFAULT). */
    private Reply report(String type, String query) {
        MessageLite message;
        try {
            String text = URLDecoder.decode(query.replace("+", "%2B"), "UTF-8");
            byte[] bytes = Base64.getMimeDecoder().decode(text);
            switch (type) {
                case "start":
                    message = FxReportData.FxSDKPushLogStart.parseFrom(bytes);
                    break;
                case "enter":
                    message = FxReportData.FxSDKPushLogEnter.parseFrom(bytes);
                    break;
                case "role":
                    message = FxReportData.FxSDKPushLogRole.parseFrom(bytes);
                    break;
                case "game":
                    message = FxReportData.FxSDKPushLogGame.parseFrom(bytes);
                    break;
                case "roleup":
                    message = FxReportData.FxSDKPushLogRoleUpdate.parseFrom(bytes);
                    break;
                case "gold":
                    message = FxReportData.FxSDKPushLogGold.parseFrom(bytes);
                    break;
                case "task":
                    message = FxReportData.FxSDKPushLogTask.parseFrom(bytes);
                    break;
                case "dur":
                    message = FxReportData.FxSDKPushLogDur.parseFrom(bytes);
                    break;
                default:
                    return text(404, "unknown report type");
            }
        } catch (Exception e) {
            return text(400, "bad report: " + e.getMessage());
        }
        reports.computeIfAbsent(type, k -> new ArrayList<>()).add(message);
        return text(200, "ok");
    }

    private Reply heartbeat(Map<String, String> p) throws Exception {
        if (kicked.contains(str(p.get("uid")))) {
            Reply r = json(new JSONObject().put("ret", 1).put("msg", "kicked"));
            r.status = 403;
            return r;
        }
        return ok(null);
    }

    // ---------------------------------------------------------------- update download

    private Reply download(String path, String range) {
        byte[] bytes = file(path);
        Reply r = new Reply();
        r.type = "application/vnd.android.package-archive";
        r.headers.put("Accept-Ranges", "bytes");
        if (range == null || !range.startsWith("bytes=")) {
            r.body = bytes;
            return r;
        }
        // Only a single range is read here: "bytes=first-last" or "bytes=first-", with last
        // clamped to the end. A suffix range such as "bytes=-500" leaves the first bound empty, so
        // parseLong throws and route's catch answers 500. RFC 7233 would send the last 500 bytes
        // instead. A list such as "bytes=0-1,5-9" also fails to parse and gets 500. For example,
        // "bytes=100-" on a 204800-byte file gives 206 with "bytes 100-204799/204800".
        String[] bounds = range.substring("bytes=".length()).split("-", 2);
        long from = Long.parseLong(bounds[0].trim());
        long to = bounds.length > 1 && !bounds[1].trim().isEmpty()
                ? Math.min(Long.parseLong(bounds[1].trim()), bytes.length - 1) : bytes.length - 1;
        if (from >= bytes.length || from > to) {
            r.status = 416;
            r.headers.put("Content-Range", "bytes */" + bytes.length);
            return r;
        }
        r.status = 206;
        r.headers.put("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length);
        r.body = java.util.Arrays.copyOfRange(bytes, (int) from, (int) to + 1);
        return r;
    }

    // ---------------------------------------------------------------- helpers

    /**
     * Checks a request signed the way MyCommon.getSign signs: md5 of the params except sign (and
     * the given ones added after signing), sorted by key as k=v&amp;k=v, followed by the pay sign.
     * Returns null when good, else the error message.
     */
    private String checkSign(JSONObject game, Map<String, String> p, String... unsigned) {
        if (game == null) {
            return "unknown game: " + p.get("gameId");
        }
        Map<String, String> signed = new TreeMap<>(p);
        signed.remove("sign");
        for (String key : unsigned) {
            signed.remove(key);
        }
        if (!sign(signed, game.optString("paySign")).equals(p.get("sign"))) {
            return "bad sign";
        }
        return null;
    }

    private static String sign(Map<String, String> sorted, String paySign) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : sorted.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return md5(sb.append(paySign).toString());
    }

    private JSONObject loadGames() {
        try {
            byte[] bytes;
            try (InputStream in = PlatformServer.class.getResourceAsStream("games.json")) {
                bytes = in != null ? in.readAllBytes()
                        : Files.readAllBytes(new File("stubs/platformstub/games.json").toPath());
            }
            return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("platformstub: cannot read games.json", e);
        }
    }

    private static void parseForm(String text, Map<String, String> into) {
        if (text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode(key), decode(value));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static Reply ok(JSONObject content) throws Exception {
        JSONObject body = new JSONObject().put("ret", 0).put("msg", "success");
        if (content != null) {
            body.put("content", content);
        }
        return json(body);
    }

    private static Reply fail(String msg) throws Exception {
        return json(new JSONObject().put("ret", 1).put("msg", msg));
    }

    private static Reply json(JSONObject body) {
        Reply r = new Reply();
        r.body = body.toString().getBytes(StandardCharsets.UTF_8);
        return r;
    }

    private static Reply text(int status, String text) {
        Reply r = new Reply();
        r.status = status;
        r.type = "text/plain; charset=utf-8";
        r.body = text.getBytes(StandardCharsets.UTF_8);
        return r;
    }

    private static Reply html(String title, String body) {
        Reply r = new Reply();
        r.type = "text/html; charset=utf-8";
        r.body = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>"
                + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
        return r;
    }

    private static String esc(String s) {
        return str(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String str(String s) {
        return s == null ? "" : s;
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** RC4, the account bind protocol's cipher (the same call encrypts and decrypts). */
    private static byte[] rc4(byte[] data, byte[] key) {
        int[] s = new int[256];
        for (int i = 0; i < 256; i++) {
            s[i] = i;
        }
        for (int i = 0, j = 0; i < 256; i++) {
            j = (j + s[i] + (key[i % key.length] & 0xff)) & 0xff;
            int t = s[i];
            s[i] = s[j];
            s[j] = t;
        }
        byte[] out = new byte[data.length];
        for (int k = 0, i = 0, j = 0; k < data.length; k++) {
            i = (i + 1) & 0xff;
            j = (j + s[i]) & 0xff;
            int t = s[i];
            s[i] = s[j];
            s[j] = t;
            out[k] = (byte) (data[k] ^ s[(s[i] + s[j]) & 0xff]);
        }
        return out;
    }
}
