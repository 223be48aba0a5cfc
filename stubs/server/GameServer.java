// Stand-in for the game's own server (not part of this SDK and not reachable here). It answers each
// path the SDK calls on 127.0.0.1, from what the request carries: guest, email and sign-in accounts,
// codes, binds and orders are kept in memory. Field and path names come from the SDK's key table
// (src/main/assets/keynames.json). Settings (system properties): server.updateLink (a download link
// in the update check), server.popup (1 = ask for the post-login popup), server.refuse (a path
// entry number whose requests are refused).
package server;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class GameServer {
    private static HttpServer server;
    private static String[] k;
    private static final Gson gson = new Gson();
    /** account -> password, for guests and email accounts alike. */
    static final Map<String, String> passwords = new ConcurrentHashMap<>();
    /** account -> openid; a sign-in account is "type:id". */
    static final Map<String, String> openids = new ConcurrentHashMap<>();
    /** email -> the code last mailed to it (the mail itself is printed). */
    public static final Map<String, String> codes = new ConcurrentHashMap<>();
    /** openid -> bound sign-in account. */
    static final Map<String, String> binds = new ConcurrentHashMap<>();
    /** order number -> order fields; status 2 once the purchase is checked. */
    static final Map<String, Map<String, Object>> orders = new ConcurrentHashMap<>();
    /** Every request, path and fields, for runs and tests to read. */
    public static final List<String> requests = new ArrayList<>();
    /** Tokens given at login; serial -> time of its last token event. */
    static final Set<String> tokens = ConcurrentHashMap.newKeySet();
    static final Map<String, Long> tokenEvents = new ConcurrentHashMap<>();
    private static final AtomicInteger counter = new AtomicInteger(1000);

    /** Starts on a free port of 127.0.0.1 and returns the port. */
    public static synchronized int start() {
        try {
            return listen();
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    private static int listen() throws IOException {
        stop();
        String table = new String(Files.readAllBytes(Paths.get(System.getProperty("keys.file", "src/main/assets/keynames.json"))), StandardCharsets.UTF_8);
        k = gson.fromJson(table, String[].class);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", GameServer::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> req = body.isEmpty() ? new HashMap<>() : gson.fromJson(body, new TypeToken<HashMap<String, String>>() {}.getType());
        synchronized (requests) { requests.add(path + " " + body); }
        Object reply;
        try {
            int n = Arrays.asList(k).indexOf(path);
            reply = String.valueOf(n).equals(System.getProperty("server.refuse")) ? fail("refused") : answer(n, req);
        } catch (RuntimeException e) {
            reply = fail(String.valueOf(e.getMessage()));
        }
        byte[] out = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    private static Map<String, Object> ok(Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put(k[84], 0);
        m.put(k[87], "success");
        m.put(k[86], data == null ? new HashMap<>() : data);
        return m;
    }

    private static Map<String, Object> fail(String msg) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put(k[84], 1);
        m.put(k[87], msg);
        return m;
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static String need(Map<String, String> req, int n) {
        return need(req, k[n]);
    }

    private static String need(Map<String, String> req, String field) {
        String v = req.get(field);
        if (v == null || v.isEmpty()) throw new IllegalArgumentException("missing " + field);
        return v;
    }

    private static Object answer(int n, Map<String, String> req) {
        String self = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
        switch (n) {
            case 230: return ok(map(k[130], "Update", k[131], "A new version is out", k[132], System.getProperty("server.updateLink", "")));
            case 231: return ok(map(
                    k[166], map(k[204], Arrays.asList("facebook", "google", "email", "guest", "line"),
                            k[167], map(k[168], 1), k[169], map(k[170], self + "web/service")),
                    k[98], self + "web/store", k[99], self + "web/store-page", k[100], self + "web/redirect",
                    k[210], "support@example.test", k[217], self + "web/vip", k[218], 1));
            case 232: return ok(map(k[190], Integer.getInteger("server.popup", 0), k[191], self + "web/popup"));
            case 233: {
                String account = "g" + counter.incrementAndGet();
                String password = Integer.toHexString(account.hashCode() * 31 + counter.get());
                passwords.put(account, password);
                openids.put(account, digest("guest:" + account));
                return ok(map(k[133], account, k[89], password));
            }
            case 41: return login(need(req, 133), need(req, 89), "guest");
            case 235: return login(need(req, 63), need(req, 89), "email");
            case 234: {
                String account = need(req, 67) + ":" + need(req, 66);
                for (Map.Entry<String, String> b : binds.entrySet()) {
                    if (b.getValue().equals(account)) return ok(map(k[79], user(b.getKey(), "bound")));
                }
                openids.putIfAbsent(account, digest(account));
                return ok(map(k[79], user(openids.get(account), account)));
            }
            case 236: {
                String openid = need(req, 138);
                String account = need(req, 67) + ":" + need(req, 66);
                if (binds.containsValue(account) || openids.containsKey(account)) return fail("this account is already in use");
                if (binds.containsKey(openid)) return fail("this account is already bound");
                binds.put(openid, account);
                return ok(map(k[138], openid));
            }
            case 248: {
                String email = need(req, 63);
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return fail("invalid email");
                String code = String.valueOf(100000 + Math.abs(digest(email + counter.incrementAndGet()).hashCode()) % 900000);
                codes.put(email, code);
                System.out.println("mail to " + email + ": code " + code);
                return ok(null);
            }
            case 247: {
                String email = need(req, 63);
                checkCode(email, need(req, 257));
                if (passwords.containsKey(email)) return fail("email already registered");
                passwords.put(email, need(req, 89));
                openids.put(email, digest("email:" + email));
                return ok(map(k[63], email));
            }
            case 249: {
                String email = need(req, 63);
                checkCode(email, need(req, 257));
                if (!passwords.containsKey(email)) return fail("email not registered");
                passwords.put(email, need(req, 85));
                return ok(map(k[63], email));
            }
            case 45: {
                String account = accountOf(need(req, 138));
                if (account == null || !passwords.get(account).equals(need(req, 92))) return fail("wrong password");
                passwords.put(account, need(req, 85));
                return ok(null);
            }
            case 240: {
                String orderNo = "o" + counter.incrementAndGet();
                orders.put(orderNo, new HashMap<>(map("product", need(req, 146), "openid", need(req, 138), "status", 0)));
                System.out.println("order " + orderNo + ": " + req.get(k[146]) + " for " + req.get(k[138]));
                return ok(map(k[144], orderNo));
            }
            case 238: {
                String orderNo = need(req, 144);
                Map<String, Object> order = orders.get(orderNo);
                if (order == null) return fail("unknown order");
                // The purchase must be this order's: its product, the player's openid and the order number.
                Map<?, ?> purchase = gson.fromJson(need(req, 163), Map.class);
                if (!order.get("product").equals(purchase.get("productId")) || !order.get("openid").equals(purchase.get("obfuscatedAccountId"))
                        || !orderNo.equals(purchase.get("obfuscatedProfileId"))) return fail("the purchase is not this order's");
                order.put("status", 2);
                return ok(null);
            }
            case 239: {
                Map<String, Object> order = orders.get(need(req, 144));
                if (order == null) return fail("unknown order");
                if (order.get("price") == null) return fail("no price reported for this order");
                return ok(map(k[145], order.get("status"), k[146], order.get("product"), k[147], order.get("price"), k[207], order.get("price"), k[205], 1, k[206], 1));
            }
            case 245: {
                // A subscription bought: "0" its product, "1" its months, "2" the order number.
                Map<String, Object> order = orders.get(need(req, "2"));
                if (order == null) return fail("unknown order");
                order.put("subscription", need(req, "0"));
                return ok(null);
            }
            case 246: {
                // The price before the billing flow: "0" micros, "1" currency, "2" the order number; kept in hundredths.
                Map<String, Object> order = orders.get(need(req, "2"));
                if (order == null) return fail("unknown order");
                order.put("price", String.valueOf(Long.parseLong(need(req, "0")) / 10000));
                System.out.println("order " + req.get("2") + ": price " + order.get("price") + " hundredths of " + need(req, "1"));
                return ok(null);
            }
            case 237: return ok(map(k[124], "organic", k[90], digest(need(req, 252))));
            case 12: System.out.println("push token " + need(req, 101)); return ok(null);
            case 179: need(req, 181); return ok(null);
            case 241: case 242: case 243: need(req, "server_id"); need(req, "role_id"); need(req, "role_level"); return ok(null);
            case 244: need(req, 261); need(req, 262); return ok(null);
            case 250: need(req, 388); return ok(null);
            case 502: {
                if (!tokens.contains(req.get(k[81]))) return map("error", 401);
                Long last = tokenEvents.put(String.valueOf(req.get(k[253])), System.currentTimeMillis());
                return last != null && System.currentTimeMillis() - last < 1000 ? map("error", 429) : ok(null);
            }
            default: return fail("unknown path");
        }
    }

    private static void checkCode(String email, String code) {
        if (!code.equals(codes.get(email))) throw new IllegalArgumentException("wrong code");
        codes.remove(email);
    }

    private static Object login(String account, String password, String type) {
        if (!password.equals(passwords.get(account))) return fail("wrong account or password");
        return ok(map(k[79], user(openids.get(account), type)));
    }

    private static String accountOf(String openid) {
        for (Map.Entry<String, String> e : openids.entrySet()) if (e.getValue().equals(openid)) return e.getKey();
        return null;
    }

    /** The user entity of a login: openid, token, sign and timestamp computed from the account. */
    private static Map<String, Object> user(String openid, String type) {
        String ts = String.valueOf(System.currentTimeMillis() / 1000);
        int bound = binds.containsKey(openid) ? 1 : 0;
        String token = digest(openid + ts);
        tokens.add(token);
        return map(k[138], openid, k[81], token, "sign", digest(openid + ":" + ts), "timestamp", ts,
                k[258], 0, k[93], map(k[94], bound), k[95], map(k[96], bound), "type", type);
    }

    static String digest(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
