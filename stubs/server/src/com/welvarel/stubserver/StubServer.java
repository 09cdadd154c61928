package com.welvarel.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's backend (the host NetworkCommon.mergeUrl points at), written from the
 * app's callers. Every reply is HTTP 200 JSON {"code","msg","data"}: the KQL query endpoint
 * (/kql?q=...) and the REST paths for focus groups, users, settings and Q&A keywords, with users,
 * SMS codes, tokens, groups, keywords and settings in memory; market data and feeds come from
 * {@link MarketData} and {@link Feeds}. Start with {@link #start(int)} or {@link #main(String[])}.
 */
public final class StubServer {

    /** Paths answered with code -11 when the uid/ukey cookie does not name a session. */
    private static final List<String> LOGIN_ONLY = Arrays.asList("user/mobile/bind", "user/profile",
        "user/passwd/pre", "user/passwd/needold", "user/passwd/change", "user/setting/update",
        "irm/kw/add", "irm/kw/rm", "irm.my", "user.settings");
    private static final List<String> DEFAULT_GROUP = Arrays.asList("sh000001", "sz399001", "sz399006");
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    private static final SecureRandom RANDOM = new SecureRandom();

    static final class User {
        String id, mobile = "", passwd = "", name = "";
        long irmSeen;
        final Map<String, String> openid = new HashMap<>(), nick = new HashMap<>();
        final LinkedHashMap<String, List<String>> groups = new LinkedHashMap<>();
        final List<String> keywords = new ArrayList<>();
        final JsonObject settings = JsonParser.parseString(
            "{\"reflush\":1,\"color\":0,\"notify\":1,\"newsnotify\":1,\"recommendnotify\":1}").getAsJsonObject();
    }

    private final List<User> users = new ArrayList<>();
    private final Map<String, User> sessions = new HashMap<>();
    private final Map<String, String[]> sms = new HashMap<>();     // mobile -> {code, millis}
    private final MarketData market;
    private final Feeds feeds;
    private final HttpServer http;
    private final ServerSocket front;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stubserver");
        t.setDaemon(true);
        return t;
    });

    private StubServer(int port, Path data) throws IOException {
        market = new MarketData(data);
        feeds = new Feeds(data, market);
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        front = new ServerSocket(port, 50, lo);
        http = HttpServer.create(new InetSocketAddress(lo, 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
        feeds.base = getBaseUrl();
        pool.execute(() -> {
            while (!front.isClosed()) {
                try {
                    Socket c = front.accept();
                    pool.execute(() -> relay(c));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
    }

    /** Starts on 127.0.0.1:port (0 = any free port) with data from -Dstubserver.data or stubs/server/data. */
    public static StubServer start(int port) throws IOException {
        return new StubServer(port, Paths.get(System.getProperty("stubserver.data", "stubs/server/data")));
    }

    public int getPort() {
        return front.getLocalPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    /** The last SMS code sent to mobile, or null. */
    public synchronized String getLastSmsCode(String mobile) {
        String[] c = sms.get(mobile);
        return c == null ? null : c[0];
    }

    public void stop() {
        try {
            front.close();
        } catch (IOException e) {
            // already closed
        }
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(s.getBaseUrl());
        Thread.currentThread().join();
    }

    /**
     * The app puts its KQL JSON into the URL unencoded (spaces, quotes, braces, UTF-8 bytes), which
     * the JDK server refuses with 400; so each connection's request line is percent-encoded here,
     * then relayed to the JDK server with "Connection: close".
     */
    private void relay(Socket c) {
        try (Socket client = c; Socket s = new Socket(InetAddress.getByName("127.0.0.1"), http.getAddress().getPort())) {
            InputStream in = client.getInputStream();
            String h = head(in);
            int eol = h.indexOf("\r\n"), a = h.indexOf(' '), z = h.lastIndexOf(' ', eol);
            if (eol < 0 || a < 0 || z <= a) {
                return;
            }
            StringBuilder t = new StringBuilder();
            for (int i = a + 1; i < z; i++) {
                char ch = h.charAt(i);
                boolean escape = ch == '%' && i + 2 < z && isHex(h.charAt(i + 1)) && isHex(h.charAt(i + 2));
                t.append(escape || ch > ' ' && ch < 127 && "\"%<>\\^`{|}[]#".indexOf(ch) < 0
                    ? String.valueOf(ch) : String.format("%%%02X", (int) ch));
            }
            int qm = t.indexOf("?") < 0 ? t.length() : t.indexOf("?");
            t.replace(0, qm, t.substring(0, qm).replaceAll("/{2,}", "/"));      // "//kql" would read as a host
            String rest = h.substring(eol + 2).replaceAll("(?im)^connection:.*\r\n", "");
            OutputStream out = s.getOutputStream();
            out.write((h.substring(0, a + 1) + t + h.substring(z, eol) + "\r\nConnection: close\r\n" + rest)
                .getBytes(StandardCharsets.ISO_8859_1));
            Matcher m = Pattern.compile("(?im)^content-length:\\s*(\\d+)").matcher(rest);
            if (m.find()) {
                out.write(in.readNBytes(Integer.parseInt(m.group(1))));
            }
            out.flush();
            String r = head(s.getInputStream());         // the JDK spells these "Content-type" etc.
            for (String name : new String[] {"Content-Type", "Content-Length", "Cache-Control"}) {
                r = r.replaceFirst("(?im)^" + name + ":", name + ":");
            }
            client.getOutputStream().write(r.getBytes(StandardCharsets.ISO_8859_1));
            s.getInputStream().transferTo(client.getOutputStream());
        } catch (IOException e) {
            // client or server went away
        }
    }

    /** The bytes up to and including the blank line, one char a byte; "" at end of stream. */
    private static String head(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        while (head.length() < 4 || !head.substring(head.length() - 4).equals("\r\n\r\n")) {
            int b = in.read();
            if (b < 0) {
                return "";
            }
            head.append((char) b);
        }
        return head.toString();
    }

    private static boolean isHex(char c) {
        return Character.digit(c, 16) >= 0;
    }

    /** Percent-decoding that keeps '+' and stray '%', then UTF-8. */
    static String decode(String s) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2))) {
                b.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                b.write(c);
            }
        }
        return new String(b.toByteArray(), StandardCharsets.UTF_8);
    }

    static String str(JsonObject p, String k, String def) {
        JsonElement e = p == null ? null : p.get(k);
        return e == null || e.isJsonNull() ? def : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static int num(JsonObject p, String k, int def) {
        try {
            return (int) Double.parseDouble(str(p, k, String.valueOf(def)).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static JsonObject reply(int code, String msg, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        if (data != null) {
            o.add("data", data);
        }
        return o;
    }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    private void handle(HttpExchange ex) throws IOException {
        byte[] body;
        String type = "application/json; charset=utf-8";
        int status = 200;
        String path = decode(ex.getRequestURI().getRawPath()).replaceAll("/+", "/").replaceAll("^/|/$", "");
        try {
            if (path.startsWith("pdf/") || path.startsWith("news/")) {
                String id = path.substring(path.indexOf('/') + 1).replaceAll("\\.\\w+$", "");
                body = path.startsWith("pdf/") ? feeds.pdf(id) : feeds.html(id);
                type = path.startsWith("pdf/") ? "application/pdf" : "text/html; charset=utf-8";
                if (body == null) {
                    status = 404;
                    body = "not found".getBytes(StandardCharsets.UTF_8);
                    type = "text/plain; charset=utf-8";
                }
            } else {
                body = GSON.toJson(answer(ex, path)).getBytes(StandardCharsets.UTF_8);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            body = GSON.toJson(reply(-1, "服务器错误：" + e, null)).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-cache, no-store");
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    /** The session token (ukey) of the uid/ukey cookie when it names a session, else "". */
    private String token(HttpExchange ex) {
        Map<String, String> c = new HashMap<>();
        for (String line : ex.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>())) {
            for (String kv : line.split(";")) {
                int i = kv.indexOf('=');
                if (i > 0) {
                    c.put(kv.substring(0, i).trim(), URLDecoder.decode(kv.substring(i + 1).trim(), StandardCharsets.UTF_8));
                }
            }
        }
        User u = sessions.get(c.getOrDefault("ukey", ""));
        return u != null && u.id.equals(c.get("uid")) ? c.get("ukey") : "";
    }

    private synchronized JsonObject answer(HttpExchange ex, String path) throws IOException {
        String token = token(ex);
        User u = sessions.get(token);
        Map<String, String> form = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
        if (path.equals("kql")) {
            int i = raw.startsWith("q=") ? 2 : raw.indexOf("&q=") + 3;
            return kql(i < 3 && !raw.startsWith("q=") ? "" : decode(raw.substring(i)), u);
        }
        String posted = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String kv : (raw + "&" + posted).split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) {
                form.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(i + 1).replaceAll("%(?![0-9a-fA-F]{2})", "%25"), StandardCharsets.UTF_8));
            }
        }
        if (u == null && (LOGIN_ONLY.contains(path) || path.startsWith("mylist/"))) {
            return reply(-11, "登录已失效，请重新登录", null);
        }
        return rest(path, form, u, token);
    }

    /** GET /kql?q={"key":["path",{params}],...}: one result per key, in the query's key order. */
    private JsonObject kql(String q, User u) {
        JsonElement query;
        try {
            JsonReader r = new JsonReader(new StringReader(q));
            r.setLenient(true);
            query = JsonParser.parseReader(r);
        } catch (RuntimeException e) {
            return reply(-1, "查询格式错误", null);
        }
        if (!query.isJsonObject()) {
            return reply(-1, "查询格式错误", null);
        }
        JsonObject data = new JsonObject();
        for (Map.Entry<String, JsonElement> e : query.getAsJsonObject().entrySet()) {
            JsonElement v = e.getValue();
            if (v.isJsonPrimitive()) {
                v = JsonParser.parseString(v.getAsString());
            }
            JsonArray a = v.isJsonArray() ? v.getAsJsonArray() : new JsonArray();
            String path = a.size() > 0 ? a.get(0).getAsString() : "";
            JsonObject p = a.size() > 1 && a.get(1).isJsonObject() ? a.get(1).getAsJsonObject() : new JsonObject();
            if (u == null && LOGIN_ONLY.contains(path)) {
                return reply(-11, "登录已失效，请重新登录", null);
            }
            data.add(e.getKey(), kqlPath(path, p, u));
        }
        data.addProperty("mtime", System.currentTimeMillis());
        JsonObject o = reply(0, "", data);
        o.addProperty("mtime", System.currentTimeMillis());
        return o;
    }

    private JsonElement kqlPath(String path, JsonObject p, User u) {
        int offset = num(p, "offset", 0), limit = num(p, "limit", 20);
        switch (path) {
            case "quote": return market.quote(p);
            case "mline.d1": return market.mline(p, false);
            case "mline.d4": return market.mline(p, true);
            case "kline.day": case "kline.week": case "kline.month": return market.kline(path.substring(6), p);
            case "market.status": return market.status();
            case "mylist": return mylist(u);
            case "symbol.s": return market.search(str(p, "q", ""));
            case "rank": return market.rank(p);
            case "news.symbols": {
                List<String> symbols = p.has("symbols") ? strings(p.get("symbols").toString(), null) : null;
                return feeds.news(symbols, str(p, "type", ""), offset, limit);
            }
            case "news.mylist": {
                LinkedHashSet<String> symbols = new LinkedHashSet<>(DEFAULT_GROUP);
                if (u != null) {
                    symbols.clear();
                    u.groups.values().forEach(symbols::addAll);
                }
                return feeds.news(symbols, "", offset, limit);
            }
            case "news.reports": return feeds.news(null, "RPT", offset, limit);
            case "news.cnidx": return feeds.indexNews(offset, limit);
            case "mc": return feeds.messages(str(p, "pub", ""), str(p, "last", ""));
            case "irm.s": {
                String q = str(p, "q", "").trim();
                JsonObject o = feeds.irm(q.isEmpty() ? null : Arrays.asList(q), str(p, "last", ""));
                int unread = u == null ? 0 : feeds.irmCount(u.keywords, u.irmSeen);
                o.addProperty("unread", unread > 0 ? String.valueOf(unread) : "");
                o.addProperty("addkw", u != null && !q.isEmpty() && !u.keywords.contains(q));
                return o;
            }
            case "irm.my": {
                if (str(p, "last", "").isEmpty()) {
                    u.irmSeen = feeds.irmNewest();
                }
                JsonObject o = feeds.irm(u.keywords, str(p, "last", ""));
                o.addProperty("unread", "");
                o.addProperty("addkw", false);
                return o;
            }
            case "irmkws.hot": return keywords(feeds.hotKeywords());
            case "irmkws.my": return keywords(u == null ? new JsonArray() : GSON.toJsonTree(u.keywords).getAsJsonArray());
            case "flash.list": return feeds.blocks(offset, limit);
            case "cailianshe.telegraph": return feeds.telegraph(offset, limit);
            case "user.settings": return u.settings.deepCopy();
            default: return new JsonObject();
        }
    }

    private static JsonObject keywords(JsonArray a) {
        JsonObject o = new JsonObject();
        o.add("keywords", a);
        return o;
    }

    /** mylist: the user's groups (anonymous: one default group) and a 9-slot quote per symbol. */
    private JsonObject mylist(User u) {
        Map<String, List<String>> groups = new LinkedHashMap<>();
        if (u == null) {
            groups.put("自选股", DEFAULT_GROUP);
        } else {
            groups = u.groups;
        }
        JsonArray list = new JsonArray();
        JsonObject quotes = new JsonObject();
        for (Map.Entry<String, List<String>> g : groups.entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("name", g.getKey());
            o.add("list", GSON.toJsonTree(g.getValue()));
            list.add(o);
            for (String symbol : g.getValue()) {
                MarketData.Sym s = market.syms.get(symbol);
                if (s != null) {
                    quotes.add(symbol, market.quoteArray(s, s.bars.size() - 1, "nmtpctlacgdfpcpmst"));
                }
            }
        }
        JsonObject o = new JsonObject();
        o.add("mylist", list);
        o.add("quotes", quotes);
        return o;
    }

    private static List<String> strings(String json, String key) {
        List<String> l = new ArrayList<>();
        JsonElement e = JsonParser.parseString(json);
        e = key == null ? e : e.getAsJsonObject().get(key);
        if (e != null && e.isJsonArray()) {
            e.getAsJsonArray().forEach(x -> l.add(x.getAsString()));
        }
        return l;
    }

    private User byMobile(String mobile) {
        for (User u : users) {
            if (!mobile.isEmpty() && mobile.equals(u.mobile)) {
                return u;
            }
        }
        return null;
    }

    private User newUser(String name) {
        User u = new User();
        u.id = Integer.toHexString(0x10000 + users.size() * 7 + RANDOM.nextInt(7));
        u.name = name;
        u.groups.put("自选股", new ArrayList<>(DEFAULT_GROUP));
        users.add(u);
        return u;
    }

    private boolean codeOk(String mobile, String code) {
        String[] c = sms.get(mobile);
        return c != null && c[0].equals(code) && System.currentTimeMillis() - Long.parseLong(c[1]) < 10 * 60 * 1000;
    }

    /** A new session for u: {"uid","ukey"}. */
    private JsonObject login(User u) {
        String token = hex(16);
        sessions.put(token, u);
        JsonObject d = new JsonObject();
        d.addProperty("uid", u.id);
        d.addProperty("ukey", token);
        return reply(0, "", d);
    }

    private void logoutAll(User u) {
        sessions.values().removeIf(x -> x == u);
    }

    private JsonObject rest(String path, Map<String, String> f, User u, String token) {
        String mobile = f.getOrDefault("mobile", "").trim();
        switch (path) {
            case "mylist/add": case "mylist/rm": case "mylist/move": case "mylist/arng": {
                JsonObject req = JsonParser.parseString(f.getOrDefault("req", "{}")).getAsJsonObject();
                List<String> symbols = new ArrayList<>(new LinkedHashSet<>(strings(req.toString(), "symbols")));
                List<String> cats = path.equals("mylist/move") ? Arrays.asList(str(req, "from", ""), str(req, "to", ""))
                    : path.equals("mylist/arng") ? Arrays.asList(str(req, "cat", "")) : strings(req.toString(), "cats");
                for (int k = 0; k < cats.size(); k++) {
                    List<String> g = u.groups.get(cats.get(k));
                    if (g == null && (path.equals("mylist/add") || path.equals("mylist/move") && k == 1) && !cats.get(k).isEmpty()) {
                        u.groups.put(cats.get(k), g = new ArrayList<>());
                    }
                    if (g == null) {
                        continue;
                    }
                    g.removeAll(symbols);
                    if (path.equals("mylist/add") || path.equals("mylist/move") && k == 1) {
                        g.addAll(0, symbols);
                    } else if (path.equals("mylist/arng")) {
                        g.addAll(0, symbols);
                    }
                }
                return reply(0, "", null);
            }
            case "mylist/cat/add": {
                String name = f.getOrDefault("name", "").trim();
                if (name.isEmpty() || u.groups.containsKey(name)) {
                    return reply(-1, name.isEmpty() ? "分组名不能为空" : "分组已存在", null);
                }
                u.groups.put(name, new ArrayList<>());
                return reply(0, "", null);
            }
            case "mylist/cat/rm":
                u.groups.remove(f.getOrDefault("name", ""));
                return reply(0, "", null);
            case "mylist/cat/rename": {
                String from = f.getOrDefault("from", ""), to = f.getOrDefault("to", "").trim();
                if (!u.groups.containsKey(from) || to.isEmpty() || !from.equals(to) && u.groups.containsKey(to)) {
                    return reply(-1, to.isEmpty() ? "分组名不能为空" : u.groups.containsKey(from) ? "分组已存在" : "分组不存在", null);
                }
                LinkedHashMap<String, List<String>> g = new LinkedHashMap<>();
                u.groups.forEach((k, v) -> g.put(k.equals(from) ? to : k, v));
                u.groups.clear();
                u.groups.putAll(g);
                return reply(0, "", null);
            }
            case "mylist/cat/arng": {
                LinkedHashMap<String, List<String>> g = new LinkedHashMap<>();
                for (String c : strings(f.getOrDefault("cats", "[]"), null)) {
                    if (u.groups.containsKey(c)) {
                        g.put(c, u.groups.get(c));
                    }
                }
                g.putAll(u.groups);
                u.groups.clear();
                u.groups.putAll(g);
                return reply(0, "", null);
            }
            case "user/code/sms": {
                String reg = f.getOrDefault("reg", "");
                if (!mobile.matches("\\d{5,15}")) {
                    return reply(-1, "请输入正确的手机号", null);
                }
                if (reg.equals("-1") && byMobile(mobile) != null) {
                    return reply(-1, "该手机号已注册", null);
                }
                if ((reg.equals("0") || reg.equals("1")) && byMobile(mobile) == null) {
                    return reply(-1, "该手机号未注册", null);
                }
                String code = String.format("%06d", RANDOM.nextInt(1000000));
                sms.put(mobile, new String[] {code, String.valueOf(System.currentTimeMillis())});
                System.out.println("[stubserver] SMS to " + mobile + ": " + code);
                return reply(0, "", null);
            }
            case "user/login/check": {
                String uk = f.getOrDefault("uk", "").trim(), pw = f.getOrDefault("passwd", "");
                User x = byMobile(uk);
                for (User y : users) {
                    x = x == null && !uk.isEmpty() && uk.equals(y.name) ? y : x;
                }
                if (x == null || !(!x.passwd.isEmpty() && x.passwd.equals(pw) || codeOk(x.mobile, pw))) {
                    return reply(-1, "用户名或密码错误", null);
                }
                return login(x);
            }
            case "user/reg/create": {
                String pw = f.getOrDefault("passwd", "");
                if (!codeOk(mobile, f.getOrDefault("code", ""))) {
                    return reply(-1, "验证码错误或已过期", null);
                }
                if (byMobile(mobile) != null) {
                    return reply(-1, "该手机号已注册", null);
                }
                if (pw.length() < 6) {
                    return reply(-1, "密码至少6位", null);
                }
                String name = f.getOrDefault("name", "");
                User x = newUser(name.isEmpty() ? "用户" + mobile.substring(Math.max(0, mobile.length() - 4)) : name);
                x.mobile = mobile;
                x.passwd = pw;
                return login(x);
            }
            case "user/mobile/bind": {
                User other = byMobile(mobile);
                if (!codeOk(mobile, f.getOrDefault("code", ""))) {
                    return reply(-1, "验证码错误或已过期", null);
                }
                if (other != null && other != u) {
                    return reply(-1, "该手机号已绑定其他账号", null);
                }
                u.mobile = mobile;
                if (f.getOrDefault("passwd", "").length() >= 6) {
                    u.passwd = f.get("passwd");
                }
                return reply(0, "", null);
            }
            case "user/profile": {
                JsonObject d = new JsonObject();
                d.addProperty("id", u.id);
                d.addProperty("name", u.name);
                d.addProperty("mobile", u.mobile);
                d.addProperty("cc", "+86");
                d.addProperty("email", "");
                for (String k : new String[] {"qq", "wx", "wb"}) {
                    d.addProperty(k + "_name", u.nick.getOrDefault(k, ""));
                    d.addProperty("openid_" + k, u.openid.getOrDefault(k, ""));
                }
                return reply(0, "", d);
            }
            case "user/logout":
                sessions.remove(token);
                return reply(0, "", null);
            case "user/passwd/pre": case "user/passwd/needold":
                return u.mobile.isEmpty() ? reply(-14, "请先绑定手机号", null)
                    : u.passwd.isEmpty() ? reply(-15, "尚未设置密码", null) : reply(0, "", null);
            case "user/passwd/change": {
                String pw = f.getOrDefault("new_passwd", "");
                if (!u.passwd.isEmpty() && !u.passwd.equals(f.getOrDefault("old_passwd", ""))) {
                    return reply(-1, "原密码错误", null);
                }
                if (pw.length() < 6) {
                    return reply(-1, "新密码至少6位", null);
                }
                u.passwd = pw;
                logoutAll(u);
                return login(u);
            }
            case "user/passwd/reset": {
                User x = byMobile(mobile);
                String pw = f.getOrDefault("new_passwd", "");
                if (x == null || !codeOk(mobile, f.getOrDefault("code", ""))) {
                    return reply(-1, x == null ? "该手机号未注册" : "验证码错误或已过期", null);
                }
                if (pw.length() < 6) {
                    return reply(-1, "新密码至少6位", null);
                }
                x.passwd = pw;
                logoutAll(x);
                return login(x);
            }
            case "user/setting/update": {
                JsonObject meta = JsonParser.parseString(f.getOrDefault("meta", "{}")).getAsJsonObject();
                for (String k : u.settings.keySet()) {
                    if (meta.has(k)) {
                        u.settings.addProperty(k, num(meta, k, 0));
                    }
                }
                return reply(0, "", null);
            }
            case "user/qq/app": case "user/weibo/app": case "user/weixin/app": {
                String k = path.contains("qq") ? "qq" : path.contains("weibo") ? "wb" : "wx";
                String id = f.getOrDefault(k.equals("qq") ? "openid" : k.equals("wb") ? "uid" : "code", "");
                if (id.isEmpty()) {
                    return reply(-1, "授权失败，请重试", null);
                }
                User x = null;
                for (User y : users) {
                    x = id.equals(y.openid.get(k)) ? y : x;
                }
                if (x != null && u != null && x != u) {
                    return reply(-1, "该账号已绑定其他用户", null);
                }
                String nick = (k.equals("qq") ? "QQ用户" : k.equals("wb") ? "微博用户" : "微信用户") + id.substring(Math.max(0, id.length() - 4));
                x = x != null ? x : u != null ? u : newUser(nick);
                x.openid.put(k, id);
                x.nick.put(k, nick);
                return login(x);
            }
            case "irm/kw/add": case "irm/kw/rm": {
                String w = f.getOrDefault("word", "").trim();
                if (w.isEmpty()) {
                    return reply(-1, "关键词不能为空", null);
                }
                u.keywords.remove(w);
                if (path.endsWith("add")) {
                    u.keywords.add(0, w);
                }
                return reply(0, "", null);
            }
            default:
                return reply(-1, "未知接口：" + path, null);
        }
    }
}
