/*
 * STAND-IN, NOT THE REAL SERVER: a small replacement for the shop's app server (which can't be
 * had here), so that the app and its tests have something to talk to. It answers the /API6.0/
 * endpoints the app posts to from the shop data file (stubs/shop.json) and from what the app has
 * sent, on 127.0.0.1 with a free port.
 */
package cc.shoplink.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The shop's app server, stubbed. Start it, point AppConfig.apiHost at {@link #baseUrl()}, and
 * read back what the app sent with {@link #calls(String)}, {@link #records(String)} and the
 * state getters.
 */
public class StubServer {

    /** One request as the server received it: the query and form fields merged. */
    public static final class Call {
        public final String method;
        public final String path;
        public final Map<String, String> form;
        /** The request's Cookie header, "" when none. */
        public final String cookie;

        Call(String method, String path, Map<String, String> form, String cookie) {
            this.method = method;
            this.path = path;
            this.form = Collections.unmodifiableMap(form);
            this.cookie = cookie == null ? "" : cookie;
        }

        /** The field's value, "" when absent. */
        public String get(String name) {
            String value = form.get(name);
            return value == null ? "" : value;
        }

        @Override
        public String toString() {
            return method + " " + path + " " + form;
        }
    }

    private final HttpServer server;
    private final String baseUrl;
    private JSONObject shop;

    // what the app has sent
    private final List<Call> calls = new ArrayList<>();
    private final Map<String, List<Map<String, String>>> records = new HashMap<>();
    private final List<String> sessions = new ArrayList<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, String> agreements = new HashMap<>();
    private final Set<String> members = new HashSet<>();
    private final Map<String, Integer> points = new HashMap<>();
    private final Map<String, List<String>> pointHistory = new HashMap<>();
    private final Set<String> opened = new HashSet<>();
    private final Set<String> attended = new HashSet<>();
    private final Set<String> customPoints = new HashSet<>();
    private final Set<String> bannerPoints = new HashSet<>();
    private final Set<String> orderIds = new HashSet<>();
    private final Map<String, Set<String>> ordered = new HashMap<>();

    private StubServer(File shopJson) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        String text = new String(Files.readAllBytes(shopJson.toPath()), StandardCharsets.UTF_8);
        try {
            shop = new JSONObject(text.replace("{base}", baseUrl));
            JSONArray memberList = shop.getJSONArray("members");
            for (int i = 0; i < memberList.length(); i++) {
                JSONObject member = memberList.getJSONObject(i);
                members.add(member.getString("mem_id"));
                addPoints(member.getString("mem_id"), member.optInt("point", 0), "Shop points");
                Set<String> codes = new HashSet<>();
                JSONArray orders = member.optJSONArray("orders");
                for (int j = 0; orders != null && j < orders.length(); j++) {
                    codes.add(orders.getString(j));
                }
                ordered.put(member.getString("mem_id"), codes);
            }
        } catch (JSONException e) {
            throw new IOException("bad shop data " + shopJson + ": " + e.getMessage(), e);
        }
        server.createContext("/", this::handle);
    }

    /** Starts the server on 127.0.0.1 with a free port, answering from the given shop data. */
    public static StubServer start(File shopJson) throws IOException {
        StubServer stub = new StubServer(shopJson);
        stub.server.start();
        return stub;
    }

    /** Starts with the system property "shop.json", else stubs/shop.json of the working directory. */
    public static StubServer start() throws IOException {
        return start(new File(System.getProperty("shop.json", "stubs/shop.json")));
    }

    /** "http://127.0.0.1:PORT"; the app appends "/API6.0/...". */
    public String baseUrl() {
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
    }

    // ---- read access for tests ----

    /** Every request so far, oldest first. */
    public synchronized List<Call> calls() {
        return new ArrayList<>(calls);
    }

    /** The requests whose path ends with the given text, e.g. "push_token.php". */
    public synchronized List<Call> calls(String pathEnd) {
        List<Call> list = new ArrayList<>();
        for (Call call : calls) {
            if (call.path.endsWith(pathEnd)) list.add(call);
        }
        return list;
    }

    /**
     * Recorded events, each the form that caused it: "receipt" (push_checker rvc),
     * "retarget_log" (retarget_push), "open" (a message opened), "retarget_open" (retarget_click,
     * mai_click), "click" (click_pop), "stat" (app_common_stat), "order" (an order counted),
     * "feedback" (a push's feedback form sent).
     */
    public synchronized List<Map<String, String>> records(String kind) {
        List<Map<String, String>> list = records.get(kind);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    /** The session cookies ("PHPSESSID=...") the server has issued, oldest first. */
    public synchronized List<String> sessions() {
        return new ArrayList<>(sessions);
    }

    /** The push token stored for the device (push_token.php), null if none. */
    public synchronized String token(String appUid) {
        return tokens.get(appUid);
    }

    /** The device's agreement for op ("" or "push", "retarget", ...): "1", "0" or null. */
    public synchronized String agreement(String appUid, String op) {
        return agreements.get(appUid + "/" + (op.equals("") ? "push" : op));
    }

    /** Points of a member (mem_id), or of a device without member as "uid:" + app_uid. */
    public synchronized int points(String who) {
        Integer point = points.get(who);
        return point == null ? 0 : point;
    }

    // ---- HTTP ----

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> form = new LinkedHashMap<>();
            parseForm(exchange.getRequestURI().getRawQuery(), form);
            parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), form);
            Call call = new Call(exchange.getRequestMethod(), path, form, exchange.getRequestHeaders().getFirst("Cookie"));
            calls.add(call);
            // as PHP does: a request to the API without a session cookie starts a session
            if (path.startsWith("/API6.0/") && !call.cookie.contains("PHPSESSID=")) {
                // Session ids here are counted in order (PHPSESSID=s1, s2, and so on), whereas PHP
                // issues random ids.
                sessions.add("PHPSESSID=s" + (sessions.size() + 1));
                exchange.getResponseHeaders().add("Set-Cookie", sessions.get(sessions.size() - 1) + "; path=/");
            }

            if (path.startsWith("/img/") && path.endsWith(".png")) {
                send(exchange, 200, "image/png", StubPages.png(path));
            } else if (path.equals("/shop") || path.startsWith("/shop/")) {
                send(exchange, 200, "text/html; charset=utf-8", StubPages.shopPage(shop, path).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/member/login.html")) {
                send(exchange, 200, "text/html; charset=utf-8", StubPages.loginPage(shop.getJSONObject("login")).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/API6.0/") && path.endsWith(".js")) {
                send(exchange, 200, "application/javascript; charset=utf-8", shop.getString("inject_script").getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/API6.0/")) {
                String answer = answer(path.substring("/API6.0/".length()), call);
                if (answer == null) {
                    send(exchange, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    String type = answer.startsWith("<") ? "text/html" : answer.startsWith("{") ? "application/json" : "text/plain";
                    send(exchange, 200, type + "; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
                }
            } else {
                send(exchange, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void parseForm(String text, Map<String, String> form) throws IOException {
        if (text == null || text.equals("")) return;
        for (String pair : text.split("&")) {
            if (pair.equals("")) continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    // ---- endpoints ----

    private String answer(String name, Call call) throws Exception {
        switch (name) {
            case "app_log.php":
                return appLog(call);
            case "push_token.php":
                tokens.put(call.get("app_uid"), call.get("device_id"));
                return "ok";
            case "push_state.php":
                return pushState(call);
            case "push_checker.php":
                return pushChecker(call);
            case "app_retarget_check_new.php":
                return retargetCheck(call);
            case "app_landing.php":
                return landing(call);
            case "check_app_point.php":
                return appPoint(call);
            case "login_cert_self.php":
                return loginCert(call);
            case "app_common_stat.php":
                return commonStat(call);
            case "app_popup.php":
            case "app_finish_popup.php":
                if (call.get("op").equals("click_pop")) {
                    record("click", call);
                    return "ok";
                }
                return StubPages.popupPage(popups(name.equals("app_popup.php") ? "start" : "finish"));
            case "news_feed.php":
                return StubPages.listPage("News", items(shop.getJSONArray("news")));
            case "app_coupon.php":
                return StubPages.listPage("Coupons", items(shop.getJSONArray("coupons")));
            case "push_feed.php":
                return pushFeed(call);
            case "reward_list.php":
                return rewardList(call);
            case "viewed_items.php":
            case "app_retarget_cart.php":
                return productPage(name.equals("viewed_items.php") ? "Viewed items" : "Cart", call);
            case "app_feedback.php":
                return feedback(call);
            case "check_banner_point.php":
                return bannerPoint(call);
            default:
                return null;
        }
    }

    private void record(String kind, Call call) {
        List<Map<String, String>> list = records.get(kind);
        if (list == null) {
            list = new ArrayList<>();
            records.put(kind, list);
        }
        list.add(call.form);
    }

    /** Points are kept per member, or per device when no member is logged in. */
    private static String who(Call call) {
        return call.get("mem_id").equals("") ? "uid:" + call.get("app_uid") : call.get("mem_id");
    }

    /** The device of a request: its app_uid, else the bars_uuid cookie the app sets for its web views. */
    private static String uid(Call call) {
        if (!call.get("app_uid").equals("")) return call.get("app_uid");
        for (String pair : call.cookie.split(";\\s*")) {
            if (pair.startsWith("bars_uuid=")) return pair.substring("bars_uuid=".length());
        }
        return "";
    }

    /** who() of a page the web view opens: the member the device last sent (mem_id), else the device. */
    private String pageWho(Call call) {
        String uid = uid(call);
        String memId = "";
        for (Call sent : calls) {
            if (sent.get("app_uid").equals(uid) && sent.form.containsKey("mem_id")) memId = sent.get("mem_id");
        }
        return memId.equals("") ? "uid:" + uid : memId;
    }

    /** Adds points, kept with what they were for (reward_list.php lists them). */
    private void addPoints(String who, int point, String what) {
        points.put(who, points(who) + point);
        List<String> history = pointHistory.get(who);
        if (history == null) {
            history = new ArrayList<>();
            pointHistory.put(who, history);
        }
        history.add(what + ": " + point + " points");
    }

    private static String today() {
        return new SimpleDateFormat("yyyyMMdd").format(new Date());
    }

    private static String result(JSONObject item) throws JSONException {
        return new JSONObject().put("result", new JSONArray().put(item)).toString();
    }

    private List<JSONObject> popups(String kind) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        JSONArray popups = shop.getJSONArray("popups");
        for (int i = 0; i < popups.length(); i++) {
            if (popups.getJSONObject(i).getString("kind").equals(kind)) list.add(popups.getJSONObject(i));
        }
        return list;
    }

    private static JSONObject bannerPopup(List<JSONObject> popups) {
        for (JSONObject popup : popups) {
            if (popup.optString("banner").equals("Y")) return popup;
        }
        return null;
    }

    private String appLog(Call call) throws JSONException {
        if (!call.get("app_id").equals(shop.getString("app_id"))) {
            return result(new JSONObject().put("code", "0").put("msg", "Unknown app_id " + call.get("app_id")));
        }

        JSONObject versions = shop.getJSONObject("versions");
        JSONObject res = new JSONObject().put("code", "1");
        JSONObject app = shop.getJSONObject("app");
        for (String key : keys(app)) res.put(key, app.getString(key));
        res.put("updatever", versions.getString("updatever"));
        res.put("forceupdate", versions.getString("forceupdate"));
        res.put("newnews", versions.getString("newnews"));
        res.put("newcoupon", versions.getString("newcoupon"));
        res.put("newpush", versions.getString("newpush"));
        res.put("point", "" + points(who(call)));

        List<JSONObject> start = popups("start");
        List<JSONObject> finish = popups("finish");
        JSONObject spop = bannerPopup(start);
        JSONObject epop = bannerPopup(finish);
        res.put("spop_idx", spop == null ? "" : spop.getString("idx"));
        res.put("spop_img", spop == null ? "" : spop.getString("img"));
        res.put("spop_url", spop == null ? "" : spop.getString("url"));
        res.put("appopup", start.isEmpty() ? "N" : "Y");
        res.put("epop_idx", epop == null ? "" : epop.getString("idx"));
        res.put("epop_img", epop == null ? "" : epop.getString("img"));
        res.put("epop_url", epop == null ? "" : epop.getString("url"));
        res.put("epop_title", epop == null ? "" : epop.optString("title"));
        res.put("epop_reminder", epop == null ? "" : epop.optString("reminder"));

        // the design settings only when the device's copy is older than the shop's
        if (call.get("update").equals(versions.getString("update"))) {
            res.put("update", "");
        } else {
            JSONObject settings = shop.getJSONObject("settings");
            for (String key : keys(settings)) res.put(key, settings.getString(key));
            StringBuilder tabs = new StringBuilder();
            JSONArray menu = shop.getJSONArray("tab_menu");
            for (int i = 0; i < menu.length(); i++) {
                JSONObject tab = menu.getJSONObject(i);
                if (i > 0) tabs.append("{|}");
                tabs.append(tab.getString("name")).append("{}").append(tab.getString("url")).append("{}").append(tab.getString("img"));
            }
            res.put("tab_menu_set", tabs.toString());
            res.put("finish_app_popup", finish.isEmpty() ? "N" : "Y");
            res.put("update", versions.getString("update"));
        }
        return result(res);
    }

    private static List<String> keys(JSONObject object) {
        List<String> list = new ArrayList<>();
        java.util.Iterator<String> it = object.keys();
        while (it.hasNext()) list.add(it.next());
        return list;
    }

    private String pushState(Call call) throws IOException {
        String op = call.get("op").equals("") ? "push" : call.get("op");
        boolean agree = call.get("push_agree").equals("1");
        agreements.put(call.get("app_uid") + "/" + op, agree ? "1" : "0");
        String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        String msg = op + " notifications " + (agree ? "agreed" : "declined") + " on " + date;
        return URLEncoder.encode(msg, "UTF-8");
    }

    private String pushChecker(Call call) throws JSONException {
        String op = call.get("app_op");
        if (op.equals("rvc")) {
            record("receipt", call);
            return "ok";
        } else if (op.equals("retarget_push")) {
            record("retarget_log", call);
            return "ok";
        } else if (op.equals("retarget_click")) {
            record("retarget_open", call);
            return "ok";
        }
        record("open", call);
        JSONObject message = null;
        JSONArray messages = shop.getJSONArray("messages");
        for (int i = 0; i < messages.length(); i++) {
            if (messages.getJSONObject(i).getString("idx").equals(call.get("msg_idx"))) message = messages.getJSONObject(i);
        }
        if (message == null) {
            return result(new JSONObject().put("code", "0").put("msg", "Unknown message " + call.get("msg_idx")));
        }
        if (!opened.add(call.get("app_uid") + "/" + call.get("msg_idx"))) {
            return result(new JSONObject().put("code", "0").put("msg", "Message " + call.get("msg_idx") + " already opened"));
        }
        addPoints(who(call), message.optInt("point", 0), "Message " + call.get("msg_idx"));
        return result(new JSONObject().put("code", "1").put("point", "" + points(who(call))).put("msg", message.getString("msg")));
    }

    private String retargetCheck(Call call) throws JSONException {
        if (!call.get("op").equals("fetch")) {
            record("retarget_open", call);
            return "ok";
        }
        int rounds = shop.getInt("retarget_rounds");
        int sendNo = Integer.parseInt("0" + call.get("send_no").replaceAll("[^0-9]", ""));
        String code = call.get("send_code");
        // rounds are counted from 1, as the app counts them (0 is "no round")
        int nextTime = sendNo < rounds ? shop.getInt("next_retarget_time") : 0;
        if (sendNo < 1 || sendNo > rounds) {
            return new JSONObject().put("result", 0).put("message", "Round " + sendNo + " is past the shop's " + rounds + " rounds").toString();
        }
        if (StubPages.product(shop, code) == null) {
            return new JSONObject().put("result", 0).put("message", "Unknown product code " + code).toString();
        }
        Set<String> codes = ordered.get(who(call));
        if (codes != null && codes.contains(code)) {
            return new JSONObject().put("result", 2).put("next_retarget_time", nextTime).toString();
        }
        return new JSONObject().put("result", 1).put("retarget_msg", shop.getString("retarget_msg")).put("next_retarget_time", nextTime).toString();
    }

    private String landing(Call call) throws JSONException {
        JSONObject landing = shop.getJSONObject("landing");
        JSONArray products = shop.getJSONArray("products");
        int size = landing.getInt("page_size");
        int page = Math.max(1, Integer.parseInt("0" + call.get("next").replaceAll("[^0-9]", "")));
        JSONArray items = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(page * size, products.length()); i++) {
            JSONObject product = products.getJSONObject(i);
            // the fields as the shop's data holds them (a product without a price is sent without one)
            JSONObject item = new JSONObject();
            for (String key : new String[] {"title", "price", "link", "img"}) {
                if (product.has(key)) item.put(key, product.get(key));
            }
            items.put(item);
        }
        JSONObject res = new JSONObject();
        res.put("products", items);
        res.put("products_group_use", landing.getString("products_group_use"));
        if (page == 1) {
            res.put("align_title", landing.getString("align_title"));
            res.put("align_title_use", landing.getString("align_title_use"));
            res.put("banner_use", landing.getString("banner_use"));
            res.put("banner_size", landing.getString("banner_size"));
            res.put("banner", landing.getJSONArray("banner"));
        }
        // the app reads the navi settings on every page
        res.put("navi_set", landing.getString("navi_set"));
        res.put("navi_left", landing.getString("navi_left"));
        res.put("navi_right", landing.getString("navi_right"));
        res.put("logo", landing.getString("logo"));
        res.put("next", page * size < products.length() ? "" + (page + 1) : "0");
        return res.toString();
    }

    private String appPoint(Call call) throws JSONException {
        String who = who(call);
        JSONObject shopPoints = shop.getJSONObject("points");
        if (call.get("op").equals("attend")) {
            if (!attended.add(who + "/" + today())) {
                return new JSONObject().put("msg", "Already checked in today").toString();
            }
            int point = shopPoints.getInt("attend");
            addPoints(who, point, "Attendance " + today());
            return new JSONObject().put("point", "" + points(who)).put("msg", "Attendance: " + point + " points").toString();
        } else if (call.get("op").equals("custom")) {
            String ridx = call.get("ridx");
            JSONObject custom = shopPoints.getJSONObject("custom");
            if (!custom.has(ridx)) {
                return new JSONObject().put("msg", "Unknown reward " + ridx).toString();
            }
            if (!customPoints.add(who + "/" + ridx)) {
                return new JSONObject().put("msg", "Reward " + ridx + " already received").toString();
            }
            int point = custom.getInt(ridx);
            addPoints(who, point, "Reward " + ridx);
            return new JSONObject().put("point", "" + points(who)).put("msg", "Reward " + ridx + ": " + point + " points").toString();
        }
        return new JSONObject().put("msg", "Unknown point op " + call.get("op")).toString();
    }

    private String loginCert(Call call) throws JSONException {
        String memId = call.get("mem_id");
        if (!members.contains(memId)) {
            return result(new JSONObject().put("code", "0").put("msg", "Unknown member " + memId));
        }
        JSONObject res = new JSONObject().put("code", "1").put("app_point", "" + points(memId)).put("msg", "");
        JSONObject login = shop.getJSONObject("login");
        if (call.get("app_op").equals("auto_cert")) {
            for (String key : new String[] {"shop_login_key", "login_host", "client_id", "login_exe", "logout_url", "login_param", "login_cookie"}) {
                res.put(key, login.getString(key));
            }
        } else if (!login.optString("sns_login_url").equals("")) {
            res.put("sns_login_url", login.getString("sns_login_url"));
        }
        return result(res);
    }

    private String commonStat(Call call) throws JSONException {
        record("stat", call);
        JSONObject stat = new JSONObject(call.get("stat_data"));
        String op = stat.optString("op");
        String orderId = stat.optString("order_id");
        String msg = "";
        if ((op.equals("order") || op.equals("order_loss")) && !orderId.equals("") && orderIds.add(orderId)) {
            record("order", call);
            msg = "Order " + orderId + " counted";
        }
        if (op.equals("order")) {
            Set<String> codes = ordered.get(who(call));
            if (codes == null) {
                codes = new HashSet<>();
                ordered.put(who(call), codes);
            }
            for (String item : stat.optString("prdno").split("\\|")) {
                String code = item.split(":")[0];
                if (!code.equals("")) codes.add(code);
            }
        }
        return result(new JSONObject().put("code", "1").put("msg", msg));
    }

    // ---- pages the app opens in its web views ----

    /** Each item of the shop data's list as its title and text. */
    private static List<String[]> items(JSONArray list) throws JSONException {
        List<String[]> items = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            items.add(new String[] {list.getJSONObject(i).getString("title") + ": " + list.getJSONObject(i).getString("text")});
        }
        return items;
    }

    /** The shop's messages the device reported as received (push_checker rvc) or opened. */
    private String pushFeed(Call call) throws JSONException {
        String uid = uid(call);
        Set<String> received = new HashSet<>();
        for (Map<String, String> receipt : records("receipt")) {
            if (uid.equals(receipt.get("app_uid"))) received.add(receipt.get("msg_idx"));
        }
        List<String[]> items = new ArrayList<>();
        JSONArray messages = shop.getJSONArray("messages");
        for (int i = 0; i < messages.length(); i++) {
            String idx = messages.getJSONObject(i).getString("idx");
            String state = opened.contains(uid + "/" + idx) ? "opened" : received.contains(idx) ? "received" : null;
            if (state != null) items.add(new String[] {messages.getJSONObject(i).getString("msg") + " (" + state + ")"});
        }
        return StubPages.listPage("Push messages", items);
    }

    private String rewardList(Call call) {
        String who = pageWho(call);
        List<String[]> items = new ArrayList<>();
        List<String> history = pointHistory.get(who);
        for (int i = 0; history != null && i < history.size(); i++) items.add(new String[] {history.get(i)});
        return StubPages.listPage("Points: " + points(who), items);
    }

    /**
     * The products the app reported for the device (the codes of its retarget fetches and of its
     * stats' prdno), the latest first; the cart leaves out those ordered.
     */
    private String productPage(String title, Call call) throws JSONException {
        String uid = uid(call);
        List<String> codes = new ArrayList<>();
        for (Call sent : calls) {
            if (!sent.get("app_uid").equals(uid)) continue;
            String reported = "";
            if (sent.path.endsWith("app_retarget_check_new.php") && sent.get("op").equals("fetch")) {
                reported = sent.get("send_code");
            } else if (sent.path.endsWith("app_common_stat.php") && sent.get("stat_data").startsWith("{")) {
                reported = new JSONObject(sent.get("stat_data")).optString("prdno");
            }
            for (String item : reported.split("\\|")) {
                String code = item.split(":")[0];
                codes.remove(code);
                codes.add(0, code);
            }
        }
        Set<String> ordered = this.ordered.get(pageWho(call));
        List<String[]> items = new ArrayList<>();
        for (String code : codes) {
            JSONObject product = StubPages.product(shop, code);
            if (product == null || title.equals("Cart") && ordered != null && ordered.contains(code)) continue;
            items.add(new String[] {product.getString("title") + " " + product.getString("price"), product.getString("link")});
        }
        return StubPages.listPage(title, items);
    }

    /** The feedback form for a push (pidx); the form sent back is recorded. */
    private String feedback(Call call) throws JSONException {
        JSONArray messages = shop.getJSONArray("messages");
        for (int i = 0; i < messages.length(); i++) {
            if (!messages.getJSONObject(i).getString("idx").equals(call.get("pidx"))) continue;
            if (call.form.containsKey("feedback")) {
                record("feedback", call);
                return StubPages.listPage("Thanks for your feedback", Collections.singletonList(new String[] {call.get("feedback")}));
            }
            return StubPages.feedbackPage(call.get("pidx"), messages.getJSONObject(i).getString("msg"));
        }
        return StubPages.listPage("Feedback", Collections.singletonList(new String[] {"Unknown message " + call.get("pidx")}));
    }

    /** A landing banner's points (shop points.banner), once per member and banner. */
    private String bannerPoint(Call call) throws JSONException {
        String memId = call.get("mem_id");
        String rid = call.get("rid");
        JSONObject banners = shop.getJSONObject("points").getJSONObject("banner");
        String msg;
        if (memId.equals("")) {
            msg = "Log in to receive banner points";
        } else if (!banners.has(rid)) {
            msg = "Unknown banner " + rid;
        } else if (!bannerPoints.add(memId + "/" + rid)) {
            msg = "Banner " + rid + " points already received";
        } else {
            addPoints(memId, banners.getInt(rid), "Banner " + rid);
            msg = "Banner " + rid + ": " + banners.getInt(rid) + " points";
        }
        String total = memId.equals("") ? "" : " (" + memId + ": " + points(memId) + " points)";
        return StubPages.listPage("Banner points", Collections.singletonList(new String[] {msg + total}));
    }
}
