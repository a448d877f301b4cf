// Stand-in for the service's API server: a local HTTP server that keeps accounts, sessions,
// verification codes, the app version and pay orders in memory and answers the app's API paths.
package apistub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

public class ApiServer {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String SESSION_LOST = "会话失效";
    // Mini-program pages that share links and scenes point at.
    private static final String VIDEO_PAGE = "/pages/video/video";
    private static final String QUESTION_PAGE = "/pages/question/question";

    private static ApiServer instance;

    /** One customer account; tests may read and change the fields. */
    public static class Account {
        public String pkid;
        public String phone;
        public String passwordMd5;
        public String openid;
        public String unionid;
        public String nick;
        public int beans;
        public String registrationId;
        public Set<String> purchases = new LinkedHashSet<String>();
    }

    /** A WeChat prepay order; nothing here ever marks one paid. */
    private static class Order {
        String prepayid;
        String pkid;
        String itemId;
        String type;
        String amount;
    }

    /** What goes back to the client. */
    private static class Reply {
        int status;
        String type;
        byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private final String base;
    private final Random random = new Random();
    private int nextPkid = 10001;

    private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    private final Map<String, String> sessions = new HashMap<String, String>();
    private final Map<String, String> pendingCodes = new HashMap<String, String>();
    private final Map<String, String> sentCodes = new HashMap<String, String>();
    private final Map<String, Order> orders = new LinkedHashMap<String, Order>();
    private final Map<String, Map<String, String>> lastParams = new HashMap<String, Map<String, String>>();
    private Map<String, Object> version;

    // The catalogue, indexed by id.
    private int startBeans;
    private JSONObject pay;
    private final Map<String, JSONObject> items = new HashMap<String, JSONObject>();
    private final Map<String, JSONObject> groups = new HashMap<String, JSONObject>();
    private final Map<String, JSONObject> videos = new HashMap<String, JSONObject>();
    private final Map<String, JSONObject> questions = new HashMap<String, JSONObject>();
    private final Map<String, JSONObject> memberships = new HashMap<String, JSONObject>();

    private ApiServer(int port) {
        base = "http://localhost:" + port + "/api/";
        loadCatalogue();
    }

    /**
     * Starts the server on a free local port (once per JVM) and points the system property
     * "api.base" at it.
     */
    public static synchronized ApiServer start() {
        if (instance == null) {
            try {
                final HttpServer http = HttpServer.create(
                        new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
                final ApiServer server = new ApiServer(http.getAddress().getPort());
                http.createContext("/", new HttpHandler() {
                    @Override
                    public void handle(HttpExchange exchange) throws IOException {
                        server.serve(exchange);
                    }
                });
                // Started from a daemon thread so its dispatcher thread is a daemon too and
                // never keeps the JVM alive.
                Thread starter = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        http.start();
                    }
                });
                starter.setDaemon(true);
                starter.start();
                starter.join();
                instance = server;
            } catch (IOException e) {
                throw new IllegalStateException(e);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        System.setProperty("api.base", instance.base);
        return instance;
    }

    /** "http://localhost:<port>/api/" */
    public String base() {
        return base;
    }

    // ---- methods for tests and runs ----

    /** Forgets accounts, sessions, codes, orders, the version and the last params; reloads the catalogue. */
    public synchronized void reset() {
        accounts.clear();
        sessions.clear();
        pendingCodes.clear();
        sentCodes.clear();
        orders.clear();
        lastParams.clear();
        version = null;
        loadCatalogue();
    }

    /** The last code the SMS gateway delivered to the phone, or null. */
    public synchronized String lastCode(String phone) {
        return sentCodes.get(phone);
    }

    /** Creates an account with the plain password (kept as MD5) and returns its pkid. */
    public synchronized String addAccount(String phone, String password) {
        Account account = newAccount();
        account.phone = phone;
        account.passwordMd5 = md5(password);
        return account.pkid;
    }

    /** Opens a new session for the pkid and returns its ckey. */
    public synchronized String openSession(String pkid) {
        return newSession(pkid);
    }

    /** The live account, or null. */
    public synchronized Account account(String pkid) {
        return accounts.get(pkid);
    }

    /** Publishes the newest app version; its update file is served under files/. */
    public synchronized void publishVersion(int number, String content, String updateType) {
        Map<String, Object> v = new LinkedHashMap<String, Object>();
        v.put("type", "1");
        v.put("version", number);
        v.put("update_content", content);
        v.put("update_url", base + "files/" + updateFileName(number));
        v.put("update_type", updateType);
        version = v;
    }

    /** The params (query and form merged) of the last request to the path, e.g. "webs/login31". */
    public synchronized Map<String, String> lastParams(String path) {
        return lastParams.get(path);
    }

    // ---- HTTP ----

    private void serve(HttpExchange exchange) throws IOException {
        try {
            Reply reply;
            try {
                String path = exchange.getRequestURI().getPath();
                Map<String, String> params = readParams(exchange);
                if (path.startsWith("/api/")) {
                    path = path.substring("/api/".length());
                    synchronized (this) {
                        lastParams.put(path, params);
                        reply = answer(path, params);
                    }
                } else {
                    reply = notFound();
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                reply = new Reply(500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(UTF8));
            }
            exchange.getResponseHeaders().set("Content-Type", reply.type);
            exchange.sendResponseHeaders(reply.status, reply.body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(reply.body);
            out.close();
        } finally {
            exchange.close();
        }
    }

    private Reply answer(String path, Map<String, String> p) {
        if (path.equals("webs/sendValidateCode")) {
            return sendCode(param(p, "mobile"), null);
        } else if (path.equals("customer/sendAuthcode")) {
            Account a = sessionAccount(p);
            if (a == null) {
                return fail(SESSION_LOST);
            }
            return sendCode(param(p, "phone"), p.get("ckey"));
        } else if (path.equals("webs/login31")) {
            return loginPassword(p);
        } else if (path.equals("webs/login3")) {
            return loginCode(p);
        } else if (path.equals("webs/registion")) {
            return register(p);
        } else if (path.equals("webs/resetpassword")) {
            return resetPassword(p);
        } else if (path.equals("webs/login2")) {
            return loginWeChat(p);
        } else if (path.equals("customer/bindMobile")) {
            return bindMobile(p);
        } else if (path.equals("webs/login_fast_app")) {
            Account a = accounts.get(param(p, "pkid"));
            if (a == null) {
                return fail("账号不存在");
            }
            return ok("登录成功", a.pkid, newSession(a.pkid));
        } else if (path.equals("webs/queryOpenState")) {
            Account a = sessionAccount(p);
            if (a == null) {
                return fail(SESSION_LOST);
            }
            noteRegistration(a, p);
            return ok("操作成功", null, p.get("ckey"));
        } else if (path.equals("webs/queryAppVersion")) {
            return ok("操作成功", version, null);
        } else if (path.equals("sy/userinfo_detail")) {
            return userInfo(p);
        } else if (path.startsWith("files/")) {
            byte[] file = fileBytes(path.substring("files/".length()));
            return file == null ? notFound() : new Reply(200, "application/octet-stream", file);
        } else if (path.startsWith("images/") && path.length() > "images/".length()) {
            return png(Pictures.qrPng(path.substring("images/".length()), 300, 300));
        } else if (path.equals("wechatPay/getPayParams")) {
            return payParams(p);
        } else if (path.equals("wechatPay/createUnifiedOrderForApp")) {
            return createOrder(p);
        } else if (path.equals("wechatPay/buyMembershipForApp")) {
            Account a = sessionAccount(p);
            if (a == null) {
                return fail(SESSION_LOST);
            }
            JSONObject item = memberships.get(param(p, "vipId"));
            if (item == null) {
                return fail("会员套餐不存在");
            }
            return prepay(a, item, p);
        } else if (path.equals("videoGroup/queryVideoGroupVideo")) {
            return videoGroup(p);
        } else if (path.equals("customer/share_v")) {
            return share(p);
        }
        return notFound();
    }

    // ---- accounts and codes ----

    private Reply sendCode(String phone, String ckey) {
        if (phone == null) {
            return fail("请输入手机号");
        }
        String code = String.format("%04d", random.nextInt(10000));
        pendingCodes.put(phone, code);
        sentCodes.put(phone, code);
        // The code is only printed and kept for lastCode; no SMS leaves this stub, even though the
        // reply says the code was sent.
        System.out.println("SMS to " + phone + ": " + code);
        return ok("验证码已发送", null, ckey);
    }

    /** True when the code is the one pending for the phone; the code is then used up. */
    private boolean useCode(String phone, String code) {
        String pending = pendingCodes.get(phone);
        if (pending == null || !pending.equals(code)) {
            return false;
        }
        pendingCodes.remove(phone);
        return true;
    }

    private Reply loginPassword(Map<String, String> p) {
        Account a = byPhone(param(p, "mobile"));
        if (a == null) {
            return fail("该手机号未注册");
        }
        if (a.passwordMd5 == null || !a.passwordMd5.equals(param(p, "password"))) {
            return fail("密码错误");
        }
        noteRegistration(a, p);
        return ok("登录成功", a.pkid, newSession(a.pkid));
    }

    private Reply loginCode(Map<String, String> p) {
        String phone = param(p, "mobile");
        if (!useCode(phone, param(p, "code"))) {
            return fail("验证码错误");
        }
        Account a = byPhone(phone);
        if (a == null) {
            a = newAccount();
            a.phone = phone;
        }
        noteRegistration(a, p);
        return ok("登录成功", a.pkid, newSession(a.pkid));
    }

    private Reply register(Map<String, String> p) {
        String phone = param(p, "mobile");
        if (byPhone(phone) != null) {
            return fail("该手机号已注册");
        }
        if (!useCode(phone, param(p, "code"))) {
            return fail("验证码错误");
        }
        Account a = newAccount();
        a.phone = phone;
        a.passwordMd5 = param(p, "password");
        noteRegistration(a, p);
        return ok("注册成功", a.pkid, newSession(a.pkid));
    }

    private Reply resetPassword(Map<String, String> p) {
        String phone = param(p, "mobile");
        Account a = byPhone(phone);
        if (a == null) {
            return fail("该手机号未注册");
        }
        if (!useCode(phone, param(p, "code"))) {
            return fail("验证码错误");
        }
        a.passwordMd5 = param(p, "password");
        return ok("密码已重置", null, null);
    }

    private Reply loginWeChat(Map<String, String> p) {
        String openid = param(p, "openid");
        if (openid == null) {
            return fail("微信授权信息缺失");
        }
        Account a = null;
        for (Account each : accounts.values()) {
            if (openid.equals(each.openid)) {
                a = each;
            }
        }
        if (a == null) {
            a = newAccount();
            a.openid = openid;
        }
        if (param(p, "nickName") != null) {
            a.nick = param(p, "nickName");
        }
        if (param(p, "unionid") != null) {
            a.unionid = param(p, "unionid");
        }
        noteRegistration(a, p);
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("pkid", a.pkid);
        // The app reads it as text: "" when no phone is bound.
        data.put("phone_number", a.phone == null ? "" : a.phone);
        return ok("登录成功", data, newSession(a.pkid));
    }

    private Reply bindMobile(Map<String, String> p) {
        Account a = sessionAccount(p);
        if (a == null) {
            return fail(SESSION_LOST);
        }
        String phone = param(p, "phone_number");
        Account owner = byPhone(phone);
        if (owner != null && owner != a) {
            return fail("该手机号已绑定其他账号");
        }
        if (!useCode(phone, param(p, "authcode"))) {
            return fail("验证码错误");
        }
        a.phone = phone;
        a.passwordMd5 = param(p, "customer_password");
        return ok("绑定成功", null, p.get("ckey"));
    }

    private Reply userInfo(Map<String, String> p) {
        Account a = sessionAccount(p);
        if (a == null) {
            return fail(SESSION_LOST);
        }
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("pkid", a.pkid);
        data.put("phone_number", a.phone);
        data.put("nick_name", a.nick);
        data.put("openid", a.openid);
        data.put("unionid", a.unionid);
        data.put("registration_id", a.registrationId);
        return ok("操作成功", data, p.get("ckey"));
    }

    private Account newAccount() {
        Account a = new Account();
        a.pkid = String.valueOf(nextPkid++);
        a.beans = startBeans;
        accounts.put(a.pkid, a);
        return a;
    }

    private String newSession(String pkid) {
        String ckey = UUID.randomUUID().toString().replace("-", "");
        sessions.put(ckey, pkid);
        return ckey;
    }

    /** The account of the request's ckey, or null when there is no such session. */
    private Account sessionAccount(Map<String, String> p) {
        String pkid = sessions.get(param(p, "ckey"));
        return pkid == null ? null : accounts.get(pkid);
    }

    private Account byPhone(String phone) {
        if (phone == null) {
            return null;
        }
        for (Account a : accounts.values()) {
            if (phone.equals(a.phone)) {
                return a;
            }
        }
        return null;
    }

    private static void noteRegistration(Account a, Map<String, String> p) {
        if (param(p, "registration_id") != null) {
            a.registrationId = param(p, "registration_id");
        }
    }

    // ---- pay ----

    /** The catalogue entry named by eovgid, else by qaaId. */
    private JSONObject orderItem(Map<String, String> p) {
        JSONObject item = items.get(param(p, "eovgid"));
        return item != null ? item : items.get(param(p, "qaaId"));
    }

    private Reply payParams(Map<String, String> p) {
        Account a = sessionAccount(p);
        if (a == null) {
            return fail(SESSION_LOST);
        }
        JSONObject item = orderItem(p);
        if (item == null) {
            return fail("商品不存在");
        }
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("orderName", item.getString("name"));
        data.put("amount", price(item));
        data.put("orderType", p.get("type"));
        data.put("myscore", String.valueOf(a.beans));
        data.put("useScore", String.valueOf(item.getIntValue("beans")));
        return ok("操作成功", data, p.get("ckey"));
    }

    private Reply createOrder(Map<String, String> p) {
        Account a = sessionAccount(p);
        if (a == null) {
            return fail(SESSION_LOST);
        }
        JSONObject item = orderItem(p);
        if (item == null) {
            return fail("商品不存在");
        }
        if ("1".equals(param(p, "check"))) {
            // Paid with beans only.
            int cost = item.getIntValue("beans");
            if (cost <= 0 || a.beans < cost) {
                return fail("融豆不足");
            }
            a.beans -= cost;
            a.purchases.add(item.getString("id"));
            return ok("支付成功", null, p.get("ckey"));
        }
        return prepay(a, item, p);
    }

    /** Records a prepay order and answers WeChat's app-pay parameters, signed with the merchant key. */
    private Reply prepay(Account a, JSONObject item, Map<String, String> p) {
        Order order = new Order();
        // The prepay id is made here from a random UUID, and no call goes out to WeChat Pay, where
        // prepay ids are issued by its unified order API.
        order.prepayid = "wx" + UUID.randomUUID().toString().replace("-", "");
        order.pkid = a.pkid;
        order.itemId = item.getString("id");
        order.type = p.get("type");
        order.amount = price(item);
        orders.put(order.prepayid, order);

        String noncestr = UUID.randomUUID().toString().replace("-", "");
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        String appid = pay.getString("appid");
        String partnerid = pay.getString("partnerid");
        String signed = "appid=" + appid
                + "&noncestr=" + noncestr
                + "&package=Sign=WXPay"
                + "&partnerid=" + partnerid
                + "&prepayid=" + order.prepayid
                + "&timestamp=" + timestamp
                + "&key=" + pay.getString("key");

        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("appid", appid);
        data.put("partnerid", partnerid);
        data.put("prepayid", order.prepayid);
        data.put("noncestr", noncestr);
        data.put("timestamp", timestamp);
        data.put("sign", md5(signed).toUpperCase());
        return ok("下单成功", data, p.get("ckey"));
    }

    /** The price as text with two decimals, e.g. "30.00". */
    private static String price(JSONObject item) {
        return item.getBigDecimal("price").setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    // ---- videos, files and pictures ----

    private Reply videoGroup(Map<String, String> p) {
        Account a = sessionAccount(p);
        if (a == null) {
            return fail(SESSION_LOST);
        }
        JSONObject group = groups.get(param(p, "video_group_id"));
        if (group == null) {
            return fail("视频分组不存在");
        }
        boolean bought = a.purchases.contains(group.getString("id"));
        JSONArray list = group.getJSONArray("videos");
        List<Object> elements = new ArrayList<Object>();
        for (int i = 0; i < list.size(); i++) {
            JSONObject v = list.getJSONObject(i);
            String id = v.getString("video_id");
            Map<String, Object> e = new LinkedHashMap<String, Object>();
            e.put("video_id", id);
            e.put("cloud_url", base + "files/" + videoFileName(id));
            e.put("video_cover", base + "images/video-" + id + ".png");
            // Seconds of trial play; 0 (no limit) once the group is bought.
            e.put("play_time", bought ? 0 : v.getIntValue("play_time"));
            elements.add(e);
        }
        Map<String, Object> pageList = new LinkedHashMap<String, Object>();
        pageList.put("elements", elements);

        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("video_group_cover", base + "images/" + group.getString("cover"));
        data.put("video_group_name", group.getString("name"));
        // Where the trial of the first video stops, in seconds; 0 once bought.
        data.put("stop_time", bought || list.isEmpty() ? 0 : list.getJSONObject(0).getIntValue("play_time"));
        data.put("buySign", bought ? "1" : "0");
        data.put("pageList", pageList);
        return ok("操作成功", data, p.get("ckey"));
    }

    /** The published update file or a video file; null for any other name. */
    private byte[] fileBytes(String name) {
        if (version != null && name.equals(updateFileName((Integer) version.get("version")))) {
            return ("update package, version " + version.get("version")).getBytes(UTF8);
        }
        for (String id : videos.keySet()) {
            if (name.equals(videoFileName(id))) {
                return ("video " + id + ": " + videos.get(id).getString("title")).getBytes(UTF8);
            }
        }
        return null;
    }

    private static String updateFileName(int number) {
        return "update-" + number + ".apk";
    }

    private static String videoFileName(String videoId) {
        return "video-" + videoId + ".mp4";
    }

    /**
     * type 1 and 2: a QR picture of the share link of a video or question (1 a poster, 2 a
     * thumb); type 3: the mini-program page and scene for a video.
     */
    private Reply share(Map<String, String> p) {
        Account a = sessionAccount(p);
        if (a == null) {
            return fail(SESSION_LOST);
        }
        String type = param(p, "type");
        String videoId = param(p, "video_id");
        String questionId = param(p, "question_id");
        if ("3".equals(type)) {
            if (!videos.containsKey(videoId)) {
                return fail("视频不存在");
            }
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            data.put("page", VIDEO_PAGE);
            data.put("scene", "v" + videoId + "_u" + a.pkid);
            return ok("操作成功", data, p.get("ckey"));
        }
        if (!"1".equals(type) && !"2".equals(type)) {
            return fail("分享类型错误");
        }
        String link;
        if (videoId != null) {
            if (!videos.containsKey(videoId)) {
                return fail("视频不存在");
            }
            link = VIDEO_PAGE + "?scene=v" + videoId + "_u" + a.pkid;
        } else {
            if (!questions.containsKey(questionId)) {
                return fail("问答不存在");
            }
            link = QUESTION_PAGE + "?scene=q" + questionId + "_u" + a.pkid;
        }
        return "1".equals(type) ? png(Pictures.qrPng(link, 540, 800)) : png(Pictures.qrPng(link, 200, 200));
    }

    // ---- catalogue ----

    private void loadCatalogue() {
        InputStream in = ApiServer.class.getResourceAsStream("catalogue.json");
        if (in == null) {
            throw new IllegalStateException("catalogue.json is not on the class path");
        }
        JSONObject c;
        try {
            c = JSON.parseObject(new String(readAll(in), UTF8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        items.clear();
        groups.clear();
        videos.clear();
        questions.clear();
        memberships.clear();
        startBeans = c.getIntValue("start_beans");
        pay = c.getJSONObject("wechat_pay");
        JSONArray list = c.getJSONArray("video_groups");
        for (int i = 0; i < list.size(); i++) {
            JSONObject group = list.getJSONObject(i);
            items.put(group.getString("id"), group);
            groups.put(group.getString("id"), group);
            JSONArray groupVideos = group.getJSONArray("videos");
            for (int j = 0; j < groupVideos.size(); j++) {
                JSONObject v = groupVideos.getJSONObject(j);
                videos.put(v.getString("video_id"), v);
            }
        }
        index(c.getJSONArray("questions"), questions);
        index(c.getJSONArray("vip_plans"), memberships);
        index(c.getJSONArray("service_packages"), memberships);
    }

    private void index(JSONArray list, Map<String, JSONObject> kind) {
        for (int i = 0; i < list.size(); i++) {
            JSONObject item = list.getJSONObject(i);
            items.put(item.getString("id"), item);
            kind.put(item.getString("id"), item);
        }
    }

    // ---- helpers ----

    /** A param's value, or null when missing, empty or the text "null". */
    private static String param(Map<String, String> p, String name) {
        String value = p.get(name);
        return value == null || value.isEmpty() || value.equals("null") ? null : value;
    }

    private static Reply ok(String msg, Object data, String ckey) {
        return envelope(true, msg, data, ckey);
    }

    private static Reply fail(String msg) {
        return envelope(false, msg, null, null);
    }

    private static Reply notFound() {
        Reply reply = fail("接口不存在");
        reply.status = 404;
        return reply;
    }

    private static Reply envelope(boolean suc, String msg, Object data, String ckey) {
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("suc", suc);
        body.put("msg", msg);
        body.put("data", data);
        body.put("ckey", ckey);
        String json = JSON.toJSONString(body, SerializerFeature.WriteMapNullValue);
        return new Reply(200, "application/json; charset=utf-8", json.getBytes(UTF8));
    }

    private static Reply png(byte[] picture) {
        return new Reply(200, "image/png", picture);
    }

    private static Map<String, String> readParams(HttpExchange exchange) throws IOException {
        Map<String, String> params = new LinkedHashMap<String, String>();
        addForm(params, exchange.getRequestURI().getRawQuery());
        addForm(params, new String(readAll(exchange.getRequestBody()), UTF8));
        return params;
    }

    /** Adds the pairs of a URL-encoded text such as "a=1&b=%E4%B8%AD". */
    private static void addForm(Map<String, String> params, String text) throws UnsupportedEncodingException {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /** Lowercase hex MD5 of the text's UTF-8 bytes. */
    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(UTF8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
