// Stand-in for the servers the app talks to (they can't be had): the app-store JSON API, the stats
// scripts (*.php), and the hosts of game files and images. One small HTTP/1.1 server on loopback;
// every answer is computed from the catalogue stubs/catalogue.json. Clients reach it as an HTTP
// proxy (http.proxyHost/http.proxyPort), so request lines carry absolute URIs and all host names
// the code uses land here; it routes by path only. Start: mvn -q test-compile exec:java@server
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StoreServer {

    private final ServerSocket socket;
    private final JsonObject cat;
    private final Map<Integer, JsonObject> games = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> gifts = new LinkedHashMap<>();
    private final Map<Integer, Deque<String>> codes = new HashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final List<String> hits = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> feedback = Collections.synchronizedList(new ArrayList<String>());
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final int pageSize;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "StoreServer");
        t.setDaemon(true);
        return t;
    });

    private StoreServer(int port) throws IOException {
        try (InputStreamReader in = new InputStreamReader(new java.io.FileInputStream(catalogue()), StandardCharsets.UTF_8)) {
            cat = new JsonParser().parse(in).getAsJsonObject();
        }
        pageSize = cat.get("page_size").getAsInt();
        String img = cat.get("img").getAsString();
        for (JsonElement e : cat.getAsJsonArray("games")) {
            JsonObject g = e.getAsJsonObject();
            g.add("developer", cat.getAsJsonObject("developers").get(g.get("developer_id").getAsString()));
            g.addProperty("game_icon", img + g.get("game_icon").getAsString());
            JsonArray shots = new JsonArray();
            for (JsonElement s : g.getAsJsonArray("screenshot")) {
                shots.add(img + s.getAsString());
            }
            g.add("screenshot", shots);
            games.put(g.get("id").getAsInt(), g);
        }
        for (JsonElement e : cat.getAsJsonArray("gifts")) {
            JsonObject g = e.getAsJsonObject();
            gifts.put(g.get("id").getAsInt(), g);
            Deque<String> left = new ArrayDeque<>();
            for (JsonElement c : g.getAsJsonArray("codes")) {
                left.add(c.getAsString());
            }
            codes.put(g.get("id").getAsInt(), left);
        }
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        pool.execute(() -> {
            while (!socket.isClosed()) {
                try {
                    final Socket c = socket.accept();
                    pool.execute(() -> serve(c));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
    }

    /** The catalogue: -Dstubserver.catalogue, else stubs/catalogue.json from the working or project directory. */
    private static File catalogue() {
        File f = new File(System.getProperty("stubserver.catalogue", "stubs/catalogue.json"));
        if (!f.exists()) {
            // target/test-classes -> project directory
            f = new File(StoreServer.class.getProtectionDomain().getCodeSource().getLocation().getPath(), "../../stubs/catalogue.json");
        }
        return f;
    }

    public static StoreServer start(int port) throws IOException {
        return new StoreServer(port);
    }

    public int port() {
        return socket.getLocalPort();
    }

    public void stop() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        pool.shutdownNow();
    }

    /** Path and query (URL-decoded; a POST's form body is appended as query) of every request, in order. */
    public List<String> hits() {
        synchronized (hits) {
            return new ArrayList<>(hits);
        }
    }

    public static void main(String[] args) throws Exception {
        StoreServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("StoreServer (stand-in app-store API, stats and file server) on 127.0.0.1:" + s.port()
                + ", catalogue " + catalogue().getPath());
        System.out.println("Point a client at it as an HTTP proxy; every http:// host then reaches it, e.g.");
        System.out.println("  curl -x 127.0.0.1:" + s.port() + " 'http://api.appstore.example/rank?type=1&p=1'");
        System.out.println("  java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + s.port() + " ...   (tests: StandIn.server())");
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- HTTP

    private static class Reply {
        int code;
        String type;
        byte[] body;
        boolean file;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    private void serve(Socket c) {
        try (Socket s = c) {
            s.setSoTimeout(30000);
            InputStream in = s.getInputStream();
            String line = readLine(in);
            if (line == null || line.isEmpty()) {
                return;
            }
            String[] rl = line.split(" ");
            String method = rl[0];
            String target = rl.length > 1 ? rl[1] : "/";
            Map<String, String> headers = new HashMap<>();
            for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
                int i = h.indexOf(':');
                if (i > 0) {
                    headers.put(h.substring(0, i).trim().toLowerCase(), h.substring(i + 1).trim());
                }
            }
            byte[] body = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
            for (int n = 0, r; n < body.length && (r = in.read(body, n, body.length - n)) > 0; n += r) {
            }
            if (target.startsWith("http://") || target.startsWith("https://")) {
                int i = target.indexOf('/', target.indexOf("//") + 2);
                target = i < 0 ? "/" : target.substring(i);
            }
            int qi = target.indexOf('?');
            String path = qi < 0 ? target : target.substring(0, qi);
            String query = qi < 0 ? "" : target.substring(qi + 1);
            if (body.length > 0) {
                query += (query.isEmpty() ? "" : "&") + new String(body, StandardCharsets.UTF_8);
            }
            hits.add(decode(path + (query.isEmpty() ? "" : "?" + query), false));
            if (path.length() > 1 && path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            Reply r;
            try {
                r = route(path, params(query));
            } catch (RuntimeException e) {
                r = text(500, "stand-in error: " + e);
            }
            write(s.getOutputStream(), method, r, headers.get("range"));
        } catch (IOException ignored) {
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int ch;
        while ((ch = in.read()) != -1 && ch != '\n') {
            if (ch != '\r') {
                b.write(ch);
            }
        }
        return ch == -1 && b.size() == 0 ? null : new String(b.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String decode(String s, boolean form) {
        try {
            return URLDecoder.decode(form ? s : s.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static Map<String, String> params(String query) {
        Map<String, String> q = new HashMap<>();
        for (String pair : query.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                q.put(decode(pair.substring(0, i), true), decode(pair.substring(i + 1), true));
            }
        }
        return q;
    }

    /** Files answer byte ranges: "Range: bytes=a-b" or "bytes=a-" gives 206 with exactly those bytes. */
    private static void write(OutputStream out, String method, Reply r, String range) throws IOException {
        int code = r.code;
        int from = 0;
        int to = r.body.length - 1;
        StringBuilder h = new StringBuilder();
        if (r.file) {
            h.append("Accept-Ranges: bytes\r\n");
            if (code == 200 && range != null && range.startsWith("bytes=") && range.indexOf(',') < 0) {
                String[] ab = range.substring(6).trim().split("-", -1);
                if (ab[0].isEmpty()) {
                    from = Math.max(0, r.body.length - Integer.parseInt(ab[1]));
                } else {
                    from = Integer.parseInt(ab[0]);
                    if (!ab[1].isEmpty()) {
                        to = Math.min(to, Integer.parseInt(ab[1]));
                    }
                }
                if (from >= r.body.length || from > to) {
                    code = 416;
                    h.append("Content-Range: bytes */").append(r.body.length).append("\r\n");
                    from = 0;
                    to = -1;
                } else {
                    code = 206;
                    h.append("Content-Range: bytes ").append(from).append('-').append(to).append('/').append(r.body.length).append("\r\n");
                }
            }
        }
        int len = to - from + 1;
        String head = "HTTP/1.1 " + code + " " + reason(code) + "\r\nContent-Type: " + r.type + "\r\nContent-Length: " + len
                + "\r\nConnection: close\r\n" + h + "\r\n";
        out.write(head.getBytes(StandardCharsets.UTF_8));
        if (!"HEAD".equals(method)) {
            out.write(r.body, from, len);
        }
        out.flush();
    }

    private static String reason(int code) {
        switch (code) {
            case 200: return "OK";
            case 206: return "Partial Content";
            case 404: return "Not Found";
            case 416: return "Range Not Satisfiable";
            default: return code >= 500 ? "Internal Server Error" : "Status";
        }
    }

    private Reply json(Object o) {
        return new Reply(200, "application/json; charset=utf-8", gson.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply text(int code, String s) {
        return new Reply(code, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- routes

    private Reply route(String path, Map<String, String> q) {
        int p = Math.max(1, num(q.get("p"), 1));
        int id = num(q.containsKey("id") ? q.get("id") : q.get("apiid"), 0);
        String lower = path.toLowerCase();
        if (lower.endsWith(".php")) {
            return text(200, "ok"); // stats: the hit is recorded, the answer ignored
        }
        if (path.startsWith("/fail/500")) {
            return text(500, "server error");
        }
        if (lower.matches(".*\\.(png|jpe?g|gif|webp)")) {
            Reply r = new Reply(200, "image/png", png(path.hashCode()));
            r.file = true;
            return r;
        }
        if (lower.matches(".*\\.(apk|kpk|zip)")) {
            return file(path);
        }
        switch (path) {
            case "/search/default":
                return json(nameGame(games.get(cat.get("default_search").getAsInt()), false));
            case "/recommend/slider":
                return json(cat.get("slider"));
            case "/recommend/index": {
                JsonObject idx = cat.getAsJsonObject("index");
                JsonObject r = new JsonObject();
                r.add("horizontal", expand(idx.get("horizontal")));
                r.add("floor", expand(page(idx.getAsJsonArray("floor"), p, 3)));
                return json(r);
            }
            case "/recommend/crack": {
                JsonObject r = new JsonObject();
                r.add("floor", expand(page(cat.getAsJsonArray("crack"), p, pageSize)));
                return json(r);
            }
            case "/recommend/subject": {
                JsonArray r = new JsonArray();
                for (JsonElement a : page(cat.getAsJsonArray("albums"), p, pageSize)) {
                    JsonObject o = a.getAsJsonObject().deepCopy();
                    o.remove("game");
                    r.add(o);
                }
                return json(r);
            }
            case "/subject":
                return json(album(id, q.get("order"), p));
            case "/rank": {
                JsonObject rank = cat.getAsJsonObject("ranks").getAsJsonObject(q.getOrDefault("type", ""));
                JsonObject r = new JsonObject();
                r.add("head", rank == null ? new JsonObject() : rank.get("head"));
                r.add("list", rank == null ? new JsonArray() : apps(page(rank.getAsJsonArray("game"), p, pageSize)));
                return json(r);
            }
            case "/category": {
                JsonObject r = new JsonObject();
                r.add("recommend", cat.get("sort_top"));
                r.add("category", cat.get("categories"));
                return json(r);
            }
            case "/category/game": {
                JsonArray r = new JsonArray();
                for (JsonObject g : games.values()) {
                    int c = g.get("cat").getAsInt();
                    if (c == id || c / 10 == id) {
                        r.add(app(g));
                    }
                }
                return json(page(r, p, pageSize));
            }
            case "/search": {
                String kw = q.containsKey("q") ? q.get("q").trim().toLowerCase() : "";
                JsonArray r = new JsonArray();
                for (JsonObject g : games.values()) {
                    // the keyword is looked for in the name, the category and its parent (单机游戏/网络游戏)
                    int c = g.get("cat").getAsInt();
                    String text = g.get("game_name").getAsString() + "\n" + category(c) + "\n" + category(c / 10);
                    if (!kw.isEmpty() && text.toLowerCase().contains(kw)) {
                        r.add(app(g));
                    }
                }
                return json(page(r, p, pageSize));
            }
            case "/search/recommend": {
                JsonArray words = cat.getAsJsonArray("hot_words");
                JsonObject r = new JsonObject();
                r.addProperty("total", String.valueOf((words.size() + 7) / 8));
                JsonArray list = new JsonArray();
                for (JsonElement w : page(words, p, 8)) {
                    list.add(nameGame(games.get(w.getAsInt()), true));
                }
                r.add("list", list);
                return json(r);
            }
            case "/game/info":
                return json(games.containsKey(id) ? app(games.get(id)) : new JsonObject());
            case "/game/extra": {
                JsonArray r = new JsonArray();
                for (JsonObject g : games.values()) {
                    if (g.get("developer_id").getAsInt() == id) {
                        r.add(app(g));
                    }
                }
                return json(r);
            }
            case "/game/gift": {
                JsonArray r = new JsonArray();
                for (JsonObject g : gifts.values()) {
                    if (g.get("game_id").getAsInt() == id) {
                        r.add(gift(g));
                    }
                }
                return json(r);
            }
            case "/game/giftcode":
                return json(claim(id));
            case "/gift/info": {
                JsonObject g = gifts.get(id);
                if (g == null) {
                    return json(new JsonObject());
                }
                JsonObject r = new JsonObject();
                r.add("info", gift(g));
                JsonArray others = new JsonArray();
                for (JsonObject o : gifts.values()) {
                    if (o != g && o.get("game_id").equals(g.get("game_id"))) {
                        others.add(gift(o));
                    }
                }
                r.add("list", others);
                r.add("game_info", app(games.get(g.get("game_id").getAsInt())));
                return json(r);
            }
            case "/gift/list": {
                JsonArray r = new JsonArray();
                for (JsonObject g : gifts.values()) {
                    if (left(g) > 0) {
                        r.add(gift(g));
                    }
                }
                return json(page(r, p, pageSize));
            }
            case "/recommend/gift": {
                List<JsonObject> all = new ArrayList<>(gifts.values());
                all.sort(Comparator.comparingLong((JsonObject g) -> g.get("starttime").getAsLong()).reversed());
                JsonArray r = new JsonArray();
                for (JsonObject g : all) {
                    r.add(gift(g));
                }
                return json(page(r, p, pageSize));
            }
            case "/user/feedback": {
                String content = q.getOrDefault("content", "").trim();
                JsonObject r = new JsonObject();
                if (content.isEmpty()) {
                    r.addProperty("status", "false");
                    r.addProperty("message", "反馈内容不能为空");
                } else {
                    feedback.add(content + " | " + q.getOrDefault("contact", ""));
                    r.addProperty("status", "true");
                    r.addProperty("message", "反馈成功，感谢您的支持！（第" + feedback.size() + "条）");
                }
                return json(r);
            }
            case "/soft/update": {
                JsonObject v = cat.getAsJsonObject("version").deepCopy();
                if (num(q.get("version"), 0) >= v.get("version_code").getAsInt()) {
                    v.addProperty("log", "<p>已是最新版本</p>");
                }
                return json(v);
            }
            case "/advert/splashScreen":
                return json(cat.get("advert"));
            case "/recommend/first": {
                JsonArray r = new JsonArray();
                for (JsonElement e : cat.getAsJsonArray("onekey")) {
                    JsonObject a = app(games.get(e.getAsJsonObject().get("id").getAsInt()));
                    a.add("check", e.getAsJsonObject().get("check"));
                    r.add(a);
                }
                return json(r);
            }
            case "/recommend/destop": {
                JsonArray r = new JsonArray();
                for (JsonElement e : cat.getAsJsonArray("float")) {
                    r.add(nameGame(games.get(e.getAsInt()), true));
                }
                return json(r);
            }
            default:
                return text(404, "not found: " + path);
        }
    }

    private static int num(String s, int dflt) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return dflt;
        }
    }

    private static JsonArray page(JsonArray all, int p, int size) {
        JsonArray r = new JsonArray();
        for (int i = (p - 1) * size; i < all.size() && i < p * size; i++) {
            r.add(all.get(i));
        }
        return r;
    }

    /** A copy where every "game" list of ids is replaced by the games themselves. */
    private JsonElement expand(JsonElement e) {
        if (e.isJsonArray()) {
            JsonArray r = new JsonArray();
            for (JsonElement x : e.getAsJsonArray()) {
                r.add(expand(x));
            }
            return r;
        }
        if (!e.isJsonObject()) {
            return e;
        }
        JsonObject o = e.getAsJsonObject().deepCopy();
        if (o.has("game")) {
            o.add("game", apps(o.getAsJsonArray("game")));
        }
        return o;
    }

    private JsonArray apps(JsonArray ids) {
        JsonArray r = new JsonArray();
        for (JsonElement i : ids) {
            r.add(app(games.get(i.getAsInt())));
        }
        return r;
    }

    /** AppDetailInfo of a catalogue game: its own fields plus the ones computed here. */
    private JsonObject app(JsonObject g) {
        JsonObject a = g.deepCopy();
        int id = g.get("id").getAsInt();
        int c = g.get("cat").getAsInt();
        String ext = g.get("file").getAsString();
        a.remove("cat");
        a.remove("file");
        a.remove("downloads");
        a.addProperty("category", category(c));
        a.addProperty("game_category", category(c));
        a.addProperty("game_type", category(c / 10));
        a.addProperty("game_network", c / 10 == 2 ? "网络" : "单机");
        a.addProperty("language", "中文");
        long n = g.get("downloads").getAsLong();
        a.addProperty("download_num", n >= 10000 ? String.format(java.util.Locale.ROOT, "%.1f万", n / 10000.0) : String.valueOf(n));
        a.addProperty("download_address", cat.get("down").getAsString()
                + ("broken".equals(ext) ? "fail/500/" + id + ".apk" : "game/" + id + "." + ("missing".equals(ext) ? "kpk" : ext)));
        byte[] f = gameFile(id);
        if (f != null) {
            a.addProperty("file_size", f.length);
        }
        a.addProperty("game_intro", "<p>" + g.get("game_short_intro").getAsString() + "</p><p>开发者：" + g.get("developer").getAsString() + "</p>");
        return a;
    }

    private String category(int id) {
        for (JsonElement p : cat.getAsJsonArray("categories")) {
            if (p.getAsJsonObject().get("id").getAsInt() == id) {
                return p.getAsJsonObject().get("parent_name").getAsString();
            }
            for (JsonElement c : p.getAsJsonObject().getAsJsonArray("category")) {
                if (c.getAsJsonObject().get("id").getAsInt() == id) {
                    return c.getAsJsonObject().get("name").getAsString();
                }
            }
        }
        return "";
    }

    private static JsonObject nameGame(JsonObject g, boolean icon) {
        JsonObject n = new JsonObject();
        n.addProperty("id", g.get("id").getAsString());
        n.add("game_name", g.get("game_name"));
        if (icon) {
            n.add("game_icon", g.get("game_icon"));
        }
        return n;
    }

    private JsonObject album(int id, String order, int p) {
        JsonObject r = new JsonObject();
        for (JsonElement e : cat.getAsJsonArray("albums")) {
            JsonObject a = e.getAsJsonObject();
            if (a.get("id").getAsInt() != id) {
                continue;
            }
            List<JsonObject> list = new ArrayList<>();
            for (JsonElement i : a.getAsJsonArray("game")) {
                list.add(games.get(i.getAsInt()));
            }
            if ("1".equals(order)) { // 最新
                list.sort(Comparator.comparingLong((JsonObject g) -> g.get("update_time").getAsLong()).reversed());
            } else if ("2".equals(order)) { // 最热
                list.sort(Comparator.comparingLong((JsonObject g) -> g.get("downloads").getAsLong()).reversed());
            }
            JsonArray all = new JsonArray();
            for (JsonObject g : list) {
                all.add(app(g));
            }
            r.add("name", a.get("name"));
            r.add("intro", a.get("intro"));
            r.add("res_url", a.get("res_url"));
            r.add("game", page(all, p, pageSize));
        }
        return r;
    }

    // ---------------------------------------------------------------- gifts

    private int left(JsonObject g) {
        synchronized (codes) {
            return codes.get(g.get("id").getAsInt()).size();
        }
    }

    private String used(JsonObject g) {
        return String.valueOf(left(g) * 100 / g.get("total").getAsInt());
    }

    private JsonObject gift(JsonObject g) {
        JsonObject r = g.deepCopy();
        r.remove("codes");
        r.remove("total");
        JsonObject game = games.get(g.get("game_id").getAsInt());
        r.add("game_name", game.get("game_name"));
        r.add("game_icon", game.get("game_icon"));
        // a gift without a total keeps no count, and is sent without "used"
        if (g.has("total")) {
            r.addProperty("used", used(g));
        }
        return r;
    }

    /** Hands out the next unused code of the gift; "key" is absent when none is left. */
    private JsonObject claim(int id) {
        JsonObject r = new JsonObject();
        r.addProperty("id", String.valueOf(id));
        JsonObject g = gifts.get(id);
        if (g == null) {
            r.addProperty("used", "0");
            return r;
        }
        synchronized (codes) {
            String key = codes.get(id).poll();
            if (key != null) {
                r.addProperty("key", key);
            }
        }
        r.addProperty("used", used(g));
        return r;
    }

    // ---------------------------------------------------------------- files

    /** /game/{id}.{ext} of a catalogue game, /soft/*.apk and /advert/*.apk; any other file is missing (404). */
    private Reply file(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        byte[] body = null;
        if (path.startsWith("/game/")) {
            int id = num(name.substring(0, name.indexOf('.')), 0);
            JsonObject g = games.get(id);
            if (g != null && name.equals(id + "." + g.get("file").getAsString())) {
                body = gameFile(id);
            }
        } else if (path.startsWith("/soft/") || path.startsWith("/advert/")) {
            body = files.computeIfAbsent(path, k -> apk("com.quatalio.gamebox", 128 * 1024, k.hashCode()));
        }
        if (body == null) {
            return text(404, "not found: " + path);
        }
        Reply r = new Reply(200, name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/zip", body);
        r.file = true;
        return r;
    }

    /** The bytes of a game's file (.apk, or a .kpk/.zip holding {package}.apk); null if it has none. */
    private byte[] gameFile(int id) {
        JsonObject g = games.get(id);
        final String ext = g.get("file").getAsString();
        if (!ext.matches("apk|kpk|zip")) {
            return null;
        }
        return files.computeIfAbsent("game/" + id, k -> {
            String pkg = g.get("package_name").getAsString();
            byte[] apk = apk(pkg, g.get("file_size").getAsInt(), id);
            return "apk".equals(ext) ? apk : zip(pkg + ".apk", apk);
        });
    }

    /** A small deterministic zip shaped like an apk: a manifest note and a data blob of the given size. */
    private static byte[] apk(String pkg, int size, long seed) {
        byte[] data = new byte[size];
        new Random(seed).nextBytes(data);
        return zip("AndroidManifest.xml", ("package=" + pkg + "\n").getBytes(StandardCharsets.UTF_8), "assets/game.dat", data);
    }

    private static byte[] zip(Object... nameAndBytes) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(b)) {
            for (int i = 0; i < nameAndBytes.length; i += 2) {
                byte[] d = (byte[]) nameAndBytes[i + 1];
                ZipEntry e = new ZipEntry((String) nameAndBytes[i]);
                CRC32 crc = new CRC32();
                crc.update(d);
                e.setMethod(ZipEntry.STORED);
                e.setSize(d.length);
                e.setCrc(crc.getValue());
                e.setTime(1704067200000L);
                z.putNextEntry(e);
                z.write(d);
                z.closeEntry();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return b.toByteArray();
    }

    /** A plain 64x64 PNG in one colour picked from the seed. */
    private static byte[] png(int seed) {
        int w = 64;
        byte[] raw = new byte[w * (1 + w * 3)];
        int rgb = 0x404040 | (seed & 0xbfbfbf);
        for (int y = 0, i = 0; y < w; y++) {
            raw[i++] = 0;
            for (int x = 0; x < w; x++) {
                raw[i++] = (byte) (rgb >> 16);
                raw[i++] = (byte) (rgb >> 8);
                raw[i++] = (byte) rgb;
            }
        }
        Deflater def = new Deflater();
        def.setInput(raw);
        def.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!def.finished()) {
            idat.write(buf, 0, def.deflate(buf));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
        chunk(out, "IHDR", new byte[]{0, 0, 0, (byte) w, 0, 0, 0, (byte) w, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        writeInt(out, data.length);
        out.write(t, 0, 4);
        out.write(data, 0, data.length);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        for (int s = 24; s >= 0; s -= 8) {
            out.write(v >> s);
        }
    }
}
