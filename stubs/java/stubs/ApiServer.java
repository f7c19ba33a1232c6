/*
 * Stand-in for the countdown API (api.php at www.service.example, www.countdown.example and
 * www.countdown-app.example: one API, one store kept in memory) and, under get_openid, for WeChat's
 * exchange of an auth code for the user's openid and profile. It also serves the head image and the
 * update apk. Started with the lunar stand-in by start(); HTTPS on 127.0.0.1:443.
 */
package stubs;

import com.nlf.calendar.Solar;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ApiServer {

    static class Entry {
        String id;
        String title;
        LocalDate date;
    }

    static final String HEAD_IMAGE = "https://www.countdown-app.example/api/head.png";

    /** Entries by openid; the public ones, for one-key add, under "public". */
    static final Map<String, List<Entry>> store = new HashMap<>();
    /** Auth codes that the WeChat stand-in issued and get_openid has not used yet, with their openid. */
    static final Map<String, String> codes = new HashMap<>();
    /** What get_android_version answers, from stubs/version.properties. */
    public static final Properties version = new Properties();
    /** The parameters of the last request of each api.php type (nongli.php's under ""), for tests to read. */
    public static final Map<String, Map<String, String>> lastRequest = new ConcurrentHashMap<>();
    static int nextId = 100;
    static boolean started;

    /** Starts this server and the lunar one, once per process. */
    public static synchronized void start() throws Exception {
        if (started) return;
        try (InputStreamReader in = new InputStreamReader(new FileInputStream("stubs/version.properties"), StandardCharsets.UTF_8)) {
            version.load(in);
        }
        for (String line : Files.readAllLines(Paths.get("stubs/public.txt"))) {
            if (!line.startsWith("#")) add("public", line.split("\\|")[0], LocalDate.parse(line.split("\\|")[1]));
        }
        char[] pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("stubs.keystore"))) {
            keys.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/api/api.php", exchange -> reply(exchange, "application/json", api(query(exchange)).toString().getBytes(StandardCharsets.UTF_8)));
        https.createContext("/api/head.png", exchange -> reply(exchange, "image/png", Files.readAllBytes(Paths.get("stubs/head.png"))));
        https.createContext("/api/countdown.apk", exchange -> reply(exchange, "application/vnd.android.package-archive", Files.readAllBytes(Paths.get("stubs/countdown.apk"))));
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/ajax/nongli.php", exchange -> reply(exchange, "application/json", NongliServer.lookup(query(exchange)).toString().getBytes(StandardCharsets.UTF_8)));
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        started = true;
    }

    /** For the WeChat stand-in: a fresh one-time code that get_openid trades for this openid. */
    public static synchronized String issueCode(String openid) {
        String code = UUID.randomUUID().toString();
        codes.put(code, openid);
        return code;
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        lastRequest.put(params.getOrDefault("type", ""), params);
        return params;
    }

    static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getRequestBody().readAllBytes();
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static synchronized JSONObject api(Map<String, String> p) {
        try {
            String openid = p.getOrDefault("openid", "");
            String type = p.getOrDefault("type", "");
            List<Entry> entries = store.computeIfAbsent(openid, k -> new ArrayList<>());
            Entry entry = find(entries, p.get("id"));
            switch (type) {
                case "get_openid":
                    // A code is dropped from the map only when get_openid uses it, so an unused
                    // code here stays valid for the rest of the process. WeChat's own auth codes
                    // are also single-use, but they expire after about five minutes if not used.
                    String user = codes.remove(p.getOrDefault("code", ""));
                    if (user == null) return fail("40029", "invalid code");
                    return ok("登录成功").put("Openid", user).put("NickName", "微信用户").put("HeadImage", HEAD_IMAGE);
                case "send_countdown":
                case "modify_countdown":
                    LocalDate date = parseDate(p.get("info"));
                    if (openid.isEmpty()) return fail("1", "请先登录");
                    if (p.getOrDefault("title", "").isEmpty()) return fail("2", "标题不能为空");
                    if (date == null) return fail("3", "日期不正确");
                    if (type.equals("send_countdown")) {
                        add(openid, p.get("title"), date);
                    } else if (entry == null) {
                        return fail("4", "没有这个目标日");
                    } else {
                        entry.title = p.get("title");
                        entry.date = date;
                    }
                    return ok("保存成功").put("Info", side(date));
                case "del_countdown":
                    if (entry == null) return fail("4", "没有这个目标日");
                    entries.remove(entry);
                    return ok("已删除");
                case "get_countdown":
                    String which = p.getOrDefault("which", "");
                    JSONArray items = new JSONArray();
                    entries.sort((a, b) -> which.equals("zsr") ? b.date.compareTo(a.date) : a.date.compareTo(b.date));
                    for (Entry e : entries) {
                        if (which.isEmpty() || which.equals(side(e.date))) items.put(item(e, side(e.date)));
                    }
                    return ok("").put("items", items);
                case "update_countdown_from_old":
                    List<Entry> old = store.remove(p.getOrDefault("info", ""));
                    if (old != null) entries.addAll(old);
                    return ok("已转移");
                case "get_android_version":
                    return ok("").put("Version", version.getProperty("Version")).put("Title", version.getProperty("Title"))
                            .put("Url", version.getProperty("Url")).put("Tip", version.getProperty("Tip"));
                default:
                    return fail("9", "unknown type");
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized void add(String openid, String title, LocalDate date) {
        Entry entry = new Entry();
        entry.id = String.valueOf(nextId++);
        entry.title = title;
        entry.date = date;
        store.computeIfAbsent(openid, k -> new ArrayList<>()).add(entry);
    }

    static Entry find(List<Entry> entries, String id) {
        for (Entry e : entries) {
            if (e.id.equals(id)) return e;
        }
        return null;
    }

    static LocalDate parseDate(String info) {
        try {
            return LocalDate.parse(info == null ? "" : info, DateTimeFormatter.ofPattern("u-M-d").withResolverStyle(ResolverStyle.STRICT));
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /** "dsr" for a date today or later, "zsr" for an earlier one. */
    static String side(LocalDate date) {
        return date.isBefore(LocalDate.now()) ? "zsr" : "dsr";
    }

    static JSONObject item(Entry e, String side) throws JSONException {
        Solar solar = Solar.fromYmd(e.date.getYear(), e.date.getMonthValue(), e.date.getDayOfMonth());
        return new JSONObject().put("Id", e.id).put("Title", e.title).put("Info", e.date.toString())
                .put("Day", String.valueOf(Math.abs(ChronoUnit.DAYS.between(LocalDate.now(), e.date))))
                .put("Tip", side.equals("dsr") ? "距离" + e.title + "还有" : e.title + "已经")
                .put("Week", "星期" + solar.getWeekInChinese())
                .put("Nongli", "农历" + solar.getLunar().toString())
                .put("Background", side.equals("dsr") ? "#32B4FA" : "#F5A623");
    }

    static JSONObject ok(String message) throws JSONException {
        return new JSONObject().put("RetCode", "0").put("Message", message);
    }

    static JSONObject fail(String code, String message) throws JSONException {
        return new JSONObject().put("RetCode", code).put("Message", message);
    }
}
