/*
 * Stand-in for the MC server (McNetController.HOST_ADDRESS), which can't be had here.
 * Own code written from McNetController's calls: it answers every path the app posts to from its
 * own in-memory state, seeded from stubs/mc-seed.json, as {"status":1 or 0,"message":..,"data":..}
 * (Response4Java's shape; 0 is a refusal). The app reaches it as its HTTPS proxy (https.proxyHost /
 * https.proxyPort): each CONNECT is tunnelled to its own TLS server, whose self-signed certificate
 * for the app's host keytool makes once in target/mc-stand-in.p12, the app's trust store in tests.
 * It does not hold the server's RSA private key, so it can't read savePayPassword and
 * payOfflineConsumeOrder: it checks that their bodies are whole 128-byte blocks of the 1024-bit
 * key and says it received them; it pays nothing and stores nothing. The Alipay page (billing)
 * is not rebuilt.
 * Run on its own: java -cp target/test-classes:<gson jar> mcserver.McServer [port]
 */
package mcserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class McServer {

    private static final int RSA_BLOCK = 128;
    public static final String KEY_STORE = "target/mc-stand-in.p12";
    public static final String KEY_STORE_PASSWORD = "stand-in";

    /** Captcha codes issued, by phone + "#" + operType: what the SMS would have carried. */
    public final Map<String, String> captchas = new ConcurrentHashMap<>();

    private final JsonObject state;
    private final JsonArray members;
    private final JsonArray orders = new JsonArray();
    private final SecureRandom random = new SecureRandom();
    private final HttpsServer server;
    private final ServerSocket proxy;

    public McServer(int port) throws IOException {
        state = JsonParser.parseString(Files.readString(Path.of("stubs", "mc-seed.json"))).getAsJsonObject();
        members = state.getAsJsonArray("members");
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        server.createContext("/", this::handle);
        server.start();
        proxy = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(this::acceptTunnels);
        accept.setDaemon(true);
        accept.start();
    }

    private static SSLContext tls() throws IOException {
        try {
            if (!Files.exists(Path.of(KEY_STORE))) {
                Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                        "-genkeypair", "-keystore", KEY_STORE, "-storetype", "PKCS12", "-storepass", KEY_STORE_PASSWORD,
                        "-alias", "mc", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                        "-dname", "CN=api.mcservice.example", "-ext", "SAN=dns:api.mcservice.example")
                        .inheritIO().start();
                if (keytool.waitFor() != 0) {
                    throw new IOException("keytool failed");
                }
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(KEY_STORE)) {
                keys.load(in, KEY_STORE_PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, KEY_STORE_PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IOException(e);
        }
    }

    private void acceptTunnels() {
        while (!proxy.isClosed()) {
            try {
                Socket client = proxy.accept();
                Thread tunnel = new Thread(() -> tunnel(client));
                tunnel.setDaemon(true);
                tunnel.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Answers one CONNECT and then copies bytes both ways between the app and the TLS server. */
    private void tunnel(Socket client) {
        try (client; Socket target = new Socket("127.0.0.1", server.getAddress().getPort())) {
            InputStream in = client.getInputStream();
            StringBuilder head = new StringBuilder();
            while (!head.toString().endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                head.append((char) b);
            }
            if (!head.toString().startsWith("CONNECT ")) {
                client.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            Thread up = new Thread(() -> {
                try {
                    in.transferTo(target.getOutputStream());
                } catch (IOException ignored) {
                    // the other direction closes both sockets
                }
            });
            up.setDaemon(true);
            up.start();
            target.getInputStream().transferTo(client.getOutputStream());
        } catch (IOException ignored) {
            // the app or the server closed the connection
        }
    }

    public static void main(String[] args) throws IOException {
        McServer server = new McServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("MC stand-in server on 127.0.0.1:" + server.getPort());
    }

    public int getPort() {
        return proxy.getLocalPort();
    }

    public void stop() {
        server.stop(0);
        try {
            proxy.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getPath();
        JsonObject reply = null;
        if (path.startsWith("/app/")) {
            try {
                reply = answer(path.substring(5), body);
            } catch (Exception e) {
                reply = fail("请求参数错误: " + e.getMessage());
            }
        }
        byte[] out = reply == null ? new byte[0] : reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply == null ? 404 : 200, out.length == 0 ? -1 : out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private synchronized JsonObject answer(String action, byte[] body) throws Exception {
        if (action.equals("mc_member!savePayPassword") || action.equals("mc_recharge!payOfflineConsumeOrder")) {
            if (body.length == 0 || body.length % RSA_BLOCK != 0) {
                return fail("加密数据不完整");
            }
            return ok("已收到加密数据", new JsonPrimitive(body.length / RSA_BLOCK));
        }
        JsonObject p = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject member = member(p);
        switch (action) {
            case "mc_card_set!getExplain.action": {
                JsonObject cardSet = cardSet(s(p, "cardSetId"));
                return cardSet == null ? fail("会员卡不存在") : ok("获取成功", cardSet.get("explain"));
            }
            case "mc_store!page.action":
                return ok("获取成功", page(where(state.getAsJsonArray("stores"), "cardSetId", s(p, "cardSetId")), p));
            case "mc_card_set!initCardSet.action": {
                JsonObject data = new JsonObject();
                data.add("cardSet", member == null ? state.getAsJsonArray("cardSets").get(0) : cardSet(s(member, "cardSetId")));
                data.add("member", member);
                return ok("获取成功", data);
            }
            case "captcha!getCaptcha.action": {
                String code = String.format("%06d", random.nextInt(1000000));
                captchas.put(s(p, "phone") + "#" + s(p, "operType"), code);
                System.out.println("SMS to " + s(p, "phone") + ": 验证码 " + code);
                return ok("验证码已发送", null);
            }
            case "mc_experience_level!page.action": {
                JsonObject cardSet = cardSet(s(p, "cardSetId"));
                return cardSet == null ? fail("会员卡不存在") : ok("获取成功", cardSet.get("levels"));
            }
            case "mc_module_rights!getGradeRights":
                return ok("获取成功", state.get("gradeRights"));
            case "mc_recharge!getInitRechargeInfo":
                return ok("获取成功", state.get("rechargeOptions"));
            case "mc_member!getCard.action":
                return getCard(p);
        }
        if (member == null) {
            return fail("会员不存在");
        }
        String memberId = s(member, "memberId");
        switch (action) {
            case "mc_member!getProfile":
                return ok("获取成功", member);
            case "mc_member!saveProfile": {
                String mobile = s(p, "memberMobile");
                if (!captchas.entrySet().removeIf(e -> e.getKey().startsWith(mobile + "#")
                        && e.getValue().equals(s(p, "captchaCode")))) {
                    return fail("验证码错误");
                }
                member.addProperty("memberRemark", s(p, "memberRemark"));
                member.addProperty("memberMobile", mobile);
            }
            // fall through: saveProfile saves the name too
            case "mc_member!saveMemberName":
                member.addProperty("memberName", s(p, "memberName"));
                return ok("保存成功", member);
            case "mc_member!getAccountBalance":
            case "mc_purchase_use!init.action": {
                JsonObject data = new JsonObject();
                data.add("balance", member.get("balance"));
                data.addProperty("orderType", s(p, "orderType"));
                return ok("获取成功", data);
            }
            case "mc_recharge!listRechargeRecord": {
                JsonArray records = where(state.getAsJsonArray("rechargeRecords"), "memberId", memberId);
                return ok("获取成功", page(s(p, "type").isEmpty() ? records : where(records, "type", s(p, "type")), p));
            }
            case "mc_point_log!listPointLog":
                return ok("获取成功", page(where(state.getAsJsonArray("pointLogs"), "memberId", memberId), p));
            case "mc_experience_level!listExperience":
                return ok("获取成功", page(where(state.getAsJsonArray("experienceLogs"), "memberId", memberId), p));
            case "mc_recharge!submitRechargeOrder": {
                JsonArray options = where(state.getAsJsonArray("rechargeOptions"), "rechargePointSetId", s(p, "rechargePointSetId"));
                if (options.isEmpty()) {
                    return fail("充值项不存在");
                }
                JsonObject order = options.get(0).getAsJsonObject().deepCopy();
                order.addProperty("id", "o" + (orders.size() + 1));
                order.addProperty("memberId", memberId);
                order.addProperty("payMethod", s(p, "payMethod"));
                order.addProperty("consumed", false);
                orders.add(order);
                return ok("下单成功", order);
            }
            case "mc_recharge!getWaitForConsumeOrder":
                return ok("获取成功", where(where(orders, "memberId", memberId), "consumed", "false"));
            case "mc_recharge!getRechargeDetail": {
                JsonArray order = where(where(orders, "id", s(p, "id")), "memberId", memberId);
                return order.isEmpty() ? fail("订单不存在") : ok("获取成功", order.get(0));
            }
            case "mc_module_rights!getLevelRightsByMember.action": {
                JsonObject data = new JsonObject();
                String grade = grade(member);
                data.addProperty("grade", grade);
                data.add("rights", state.getAsJsonObject("gradeRights").get(grade));
                return ok("获取成功", data);
            }
            case "mc_purchase_use!getPayConfig": {
                TreeMap<String, String> signed = new TreeMap<>();
                p.keySet().stream().filter(k -> !k.equals("signature")).forEach(k -> signed.put(k, s(p, k)));
                StringBuilder text = new StringBuilder();
                signed.forEach((k, v) -> text.append(text.length() == 0 ? "" : "&").append(k).append('=').append(v));
                byte[] md5 = MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8));
                if (!String.format("%032x", new BigInteger(1, md5)).equals(s(p, "signature"))) {
                    return fail("签名错误");
                }
                BigDecimal balance = member.get("balance").getAsBigDecimal();
                JsonObject data = new JsonObject();
                data.addProperty("balance", balance);
                data.addProperty("shouldPayMoney", s(p, "shouldPayMoney"));
                data.addProperty("enough", balance.compareTo(new BigDecimal(s(p, "shouldPayMoney"))) >= 0);
                return ok("获取成功", data);
            }
        }
        return null;
    }

    private JsonObject getCard(JsonObject p) {
        if (!captchas.remove(s(p, "phone") + "#" + s(p, "operType"), s(p, "captchaCode"))) {
            return fail("验证码错误");
        }
        if (cardSet(s(p, "cardSetId")) == null || s(p, "memberId").isEmpty()) {
            return fail("会员卡不存在");
        }
        if (member(p) != null) {
            return fail("已领取过会员卡");
        }
        JsonObject member = new JsonObject();
        member.addProperty("memberId", s(p, "memberId"));
        member.addProperty("cardSetId", s(p, "cardSetId"));
        member.addProperty("phone", s(p, "phone"));
        member.addProperty("memberName", s(p, "membername"));
        member.addProperty("memberRemark", "");
        member.addProperty("memberMobile", s(p, "phone"));
        member.addProperty("balance", 0);
        member.addProperty("points", 0);
        member.addProperty("experience", 0);
        members.add(member);
        return ok("领取成功", member);
    }

    /** The member named by memberId, userId or termuserId: the app sends one id under these names. */
    private JsonObject member(JsonObject p) {
        for (String key : new String[]{"memberId", "userId", "termuserId"}) {
            if (!s(p, key).isEmpty()) {
                JsonArray found = where(members, "memberId", s(p, key));
                return found.isEmpty() ? null : found.get(0).getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject cardSet(String cardSetId) {
        JsonArray found = where(state.getAsJsonArray("cardSets"), "cardSetId", cardSetId);
        return found.isEmpty() ? null : found.get(0).getAsJsonObject();
    }

    /** The highest grade of the member's card set whose minExperience the member has reached. */
    private String grade(JsonObject member) {
        String grade = "";
        for (JsonElement level : cardSet(s(member, "cardSetId")).getAsJsonArray("levels")) {
            if (level.getAsJsonObject().get("minExperience").getAsInt() <= member.get("experience").getAsInt()) {
                grade = s(level.getAsJsonObject(), "grade");
            }
        }
        return grade;
    }

    private static JsonArray where(JsonArray all, String key, String value) {
        JsonArray found = new JsonArray();
        for (JsonElement e : all) {
            if (value.equals(s(e.getAsJsonObject(), key))) {
                found.add(e);
            }
        }
        return found;
    }

    private static JsonObject page(JsonArray all, JsonObject p) {
        int curPage = Integer.parseInt(s(p, "curPage"));
        int pageSize = Integer.parseInt(s(p, "pageSize"));
        JsonArray list = new JsonArray();
        for (int i = Math.max(0, (curPage - 1) * pageSize); i < Math.min(all.size(), curPage * pageSize); i++) {
            list.add(all.get(i));
        }
        JsonObject page = new JsonObject();
        page.addProperty("totalCount", all.size());
        page.addProperty("curPage", curPage);
        page.addProperty("pageSize", pageSize);
        page.add("list", list);
        return page;
    }

    private static String s(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static JsonObject ok(String message, JsonElement data) {
        JsonObject reply = fail(message);
        reply.addProperty("status", 1);
        reply.add("data", data == null ? JsonNull.INSTANCE : data);
        return reply;
    }

    private static JsonObject fail(String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", 0);
        reply.addProperty("message", message);
        return reply;
    }
}
