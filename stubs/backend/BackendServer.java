// Stand-in for the app's backend server (backend.example/radio/) and its station-tree host
// (api.station.example/radiodev/), written from the client's requests and parsers in
// fm.yun.radio.common.nettask. Plain JDK HTTP server on loopback; state is kept in memory and every
// reply is computed from it. It also serves the placeholder media its replies name (/files/...).
// The app is pointed at it with the system property yunfm.server=http://127.0.0.1:<port>.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Routes every HTTP request through handle, which passes /files/ paths to file, answers 404 for
 * paths other than /radio/ and /radiodev/, and reads query parameters before body ones, so a query
 * value beats a body value of the same name. While holding a lock on the instance, playlog parses
 * posted XML and reply switches on the action parameter. Each returns an XML fragment that handle
 * wraps in a yunfm element, and a null reply becomes a 400. The caller is the account bound to the
 * deviceid session, or else an anonymous account made for each new hwid.
 */
public class BackendServer implements HttpHandler {
    static final String UTF8 = "UTF-8";
    static final int MAX_STATIONS = 20, MAX_SEEDS = 5, SONG_SECONDS = 10;

    static class Song {
        String id, title, artist, album, artistId;
        List<String> tags;
    }

    static class Station {
        String id, name, msg = "", type = "", category = "", tag;
        Account owner; // null for a public station
        List<String> seeds = new ArrayList<>(); // "type\tid\tname"
    }

    static class Account {
        String email, password = "", md5, sns = "", nickname = "", gender = "", birthday = "0000-00-00",
                astro = "", blood = "", signature = "", country = "", province = "", city = "", usrphoto, bkgphoto;
        int allowFollow = 1, allowSearch = 1, plays;
        boolean anon;
        Double x, y;
        Map<String, Long> stations = new LinkedHashMap<>(); // station id -> time added (ms)
        Set<Account> follows = new LinkedHashSet<>();
        Set<String> likes = new LinkedHashSet<>(), dislikes = new LinkedHashSet<>(); // "staid\tsid"
    }

    final Map<String, Song> songs = new LinkedHashMap<>();
    final Map<String, String> artists = new LinkedHashMap<>(); // artist id -> name
    final Map<String, Station> stations = new LinkedHashMap<>();
    final Map<String, Account> accounts = new LinkedHashMap<>(); // by e-mail (or sns key)
    final Map<String, Account> sessions = new HashMap<>(), devices = new HashMap<>();
    public final List<String[]> pushes = new ArrayList<>(); // {push_id, push_type, msg}
    final Map<String, Integer> pushSeen = new HashMap<>(); // token -> pushes delivered
    final Map<String, byte[]> uploads = new HashMap<>();
    public final List<String> outbox = new ArrayList<>(); // mails the server would send, and feedback
    final Random random = new Random();
    public String appVersion = "1.0";
    public boolean allowUse = true; // checkver: whether this client may use the service
    int nextStation = 1100, nextPhoto = 1;
    HttpServer server;
    ExecutorService executor;

    public static BackendServer start(int port) throws IOException {
        BackendServer b = new BackendServer();
        b.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        b.server.createContext("/", b);
        b.executor = Executors.newCachedThreadPool();
        b.server.setExecutor(b.executor);
        b.server.start();
        return b;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        BackendServer b = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("backend listening; run the app with -Dyunfm.server=http://127.0.0.1:" + b.getPort());
    }

    BackendServer() throws IOException {
        BufferedReader r = new BufferedReader(new InputStreamReader(BackendServer.class.getResourceAsStream("songs.txt"), UTF8));
        for (String line; (line = r.readLine()) != null;) {
            String[] f = line.split("\t");
            if (f.length < 4) continue;
            Song s = new Song();
            s.id = f[0]; s.title = f[1]; s.artist = f[2]; s.album = f[3];
            s.tags = Arrays.asList(f.length > 4 ? f[4].split(",") : new String[0]);
            if (!artists.containsValue(s.artist)) artists.put(String.valueOf(7001 + artists.size()), s.artist);
            for (Map.Entry<String, String> e : artists.entrySet()) if (e.getValue().equals(s.artist)) s.artistId = e.getKey();
            songs.put(s.id, s);
        }
        r.close();
        pub("101", "热歌榜", "排行榜", "排行榜", "热门", "最近大家都在听的歌");
        pub("102", "新歌榜", "排行榜", "排行榜", "新歌", "刚上架的新歌");
        pub("201", "轻松时刻", "心情", "心情", "放松", "慢下来，听点安静的");
        pub("202", "开心一下", "心情", "心情", "快乐", "让心情亮起来");
        pub("301", "爵士", "风格", "西洋", "爵士", "夜晚的爵士乐");
        pub("302", "摇滚", "风格", "西洋", "摇滚", "大声一点");
        pub("303", "民谣", "风格", "华语", "民谣", "一把吉他一个故事");
        pub("304", "流行", "风格", "华语", "流行", "大家都会唱的歌");
        long now = System.currentTimeMillis(), hour = 3600000L;
        Account a = account("test1@example.com", "123456", "小一");
        Account b = account("test2@example.com", "123456", "小二");
        Account c = account("test3@example.com", "123456", "小三");
        c.allowFollow = 0;
        b.x = 116.397; b.y = 39.909;
        c.x = 116.41; c.y = 39.92;
        a.stations.put("101", now - 48 * hour);
        own(a, "1001", "我的爵士", "artist\t" + song("5001").artistId + "\t蓝调乐队", now - 24 * hour);
        b.stations.put("201", now - 30 * hour);
        own(b, "1002", "民谣时光", "artist\t" + song("5007").artistId + "\t林木", now - 3 * hour);
        own(c, "1003", "摇滚现场", "artist\t" + song("5004").artistId + "\t铁轨乐团", now - 5 * hour);
        a.follows.add(b);
        b.follows.add(a);
        a.likes.add("1001\t5001");
        pushes.add(new String[] {"101", "-1", "热歌榜更新了，快来听听"});
        pushes.add(new String[] {"7", "2", "新的公共电台上线了"});
    }

    void pub(String id, String name, String type, String category, String tag, String msg) {
        Station s = new Station();
        s.id = id; s.name = name; s.type = type; s.category = category; s.tag = tag; s.msg = msg;
        stations.put(id, s);
    }

    Account account(String email, String password, String nickname) {
        Account a = new Account();
        a.email = email; a.password = password; a.nickname = nickname; a.md5 = md5(email);
        a.usrphoto = "u" + a.md5.substring(0, 8) + "_0.png";
        a.bkgphoto = "b" + a.md5.substring(0, 8) + "_0.png";
        accounts.put(email, a);
        return a;
    }

    Station own(Account a, String id, String name, String seed, long time) {
        Station s = new Station();
        s.id = id; s.name = name; s.owner = a;
        if (seed != null) s.seeds.add(seed);
        stations.put(id, s);
        a.stations.put(id, time);
        return s;
    }

    Song song(String id) {
        return songs.get(id);
    }

    // ---------------------------------------------------------------- HTTP

    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                file(ex, path.substring(7));
                return;
            }
            if (!path.equals("/radio/") && !path.equals("/radiodev/")) {
                send(ex, 404, "text/plain", new byte[0]);
                return;
            }
            Map<String, String> p = new HashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            decode(ex.getRequestURI().getRawQuery(), p);
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            String action = p.get("action");
            String xml = null;
            synchronized (this) {
                if ("playlog".equals(action)) {
                    xml = playlog(caller(p), new String(body, "ISO-8859-1"));
                } else {
                    if (type != null && type.startsWith("multipart/")) multipart(body, type, p, files);
                    else decode(new String(body, UTF8), p);
                    String host = ex.getRequestHeaders().getFirst("Host");
                    xml = reply(action == null ? "" : action, p, files,
                            "http://" + (host != null ? host : "127.0.0.1:" + getPort()) + "/files/");
                }
            }
            if (xml == null) send(ex, 400, "text/plain", "unknown action".getBytes(UTF8));
            else send(ex, 200, "text/xml; charset=utf-8", ("<yunfm>" + xml + "</yunfm>").getBytes(UTF8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF8));
        }
    }

    static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** Form or query decoding; the first value of a repeated name wins (share sends hwid twice). */
    static void decode(String s, Map<String, String> p) throws IOException {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), UTF8);
            if (!p.containsKey(k)) p.put(k, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), UTF8));
        }
    }

    /** Multipart body: the client URL-encodes every text part; file parts are kept as bytes. */
    static void multipart(byte[] body, String type, Map<String, String> p, Map<String, byte[]> files) throws IOException {
        String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
        byte[] delim = ("\r\n--" + boundary).getBytes(UTF8);
        Pattern name = Pattern.compile("[; ]name=\"([^\"]*)\"");
        int pos = indexOf(body, Arrays.copyOfRange(delim, 2, delim.length), 0); // at "--boundary"
        while (pos >= 0 && pos + delim.length + 2 <= body.length && body[pos + delim.length - 2] != '-') {
            int start = pos + delim.length; // past "--boundary\r\n"
            int next = indexOf(body, delim, start);
            int head = indexOf(body, "\r\n\r\n".getBytes(UTF8), start);
            if (next < 0 || head < 0 || head > next) break;
            String headers = new String(body, start, head - start, UTF8);
            byte[] data = Arrays.copyOfRange(body, head + 4, next);
            Matcher m = name.matcher(headers);
            String key = m.find() ? m.group(1) : "";
            if (headers.contains("filename=")) files.put(key, data);
            else if (!p.containsKey(key)) p.put(key, URLDecoder.decode(new String(data, UTF8), UTF8));
            pos = next + 2;
        }
    }

    static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- actions

    Account caller(Map<String, String> p) {
        Account a = sessions.get(p.get("deviceid"));
        if (a != null) return a;
        String hwid = v(p, "hwid");
        a = devices.get(hwid);
        if (a == null) {
            a = new Account();
            a.anon = true;
            a.email = "";
            a.md5 = md5("device:" + hwid);
            devices.put(hwid, a);
        }
        return a;
    }

    static String v(Map<String, String> p, String k) {
        String s = p.get(k);
        return s == null ? "" : s;
    }

    /** A value the client URL-encodes before the form encodes it again. */
    static String vv(Map<String, String> p, String k) throws IOException {
        return URLDecoder.decode(v(p, k), UTF8);
    }

    String reply(String action, Map<String, String> p, Map<String, byte[]> files, String base) throws IOException {
        Account me = caller(p);
        long now = System.currentTimeMillis();
        StringBuilder x = new StringBuilder();
        switch (action) {
        case "signup": {
            String id = v(p, "userid");
            if (accounts.containsKey(id)) return "<signup>" + t("status", 10) + "</signup>";
            Account a = account(id, v(p, "password"), id.split("@")[0]);
            if (!v(p, "sns_type").isEmpty()) a.sns = v(p, "sns_type") + ":" + v(p, "sns_uid");
            return "<signup>" + t("status", 0) + "</signup>";
        }
        case "login": {
            Account a = accounts.get(v(p, "userid"));
            int status = 0;
            if (!v(p, "sns_type").isEmpty()) {
                String key = v(p, "sns_type") + ":" + v(p, "sns_uid");
                a = null;
                for (Account o : accounts.values()) if (o.sns.equals(key)) a = o;
                if (a == null) {
                    a = account(v(p, "sns_type") + "_" + v(p, "sns_uid"), "", "");
                    a.sns = key;
                    status = 12; // first login of this SNS account
                }
            } else if (a == null || !a.password.equals(v(p, "password")) || a.password.isEmpty()) {
                return "<login>" + t("status", 10) + "</login>";
            }
            String session = Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Integer.toHexString(sessions.size());
            sessions.put(session, a);
            return "<login>" + t("status", status) + t("sessionid", session) + t("userid", a.email)
                    + t("validuntil", now / 1000 + 30 * 86400) + t("max_radio_num", MAX_STATIONS)
                    + t("server_radio_num", a.stations.size()) + t("local_radio_num", caller(hwidOnly(p)).stations.size())
                    + "</login>";
        }
        case "resetpass": {
            Account a = accounts.get(vv(p, "email"));
            if (a != null) outbox.add("resetpass\t" + a.email);
            return "<existuser>" + t("status", a != null ? 0 : 20) + "</existuser>";
        }
        case "updatetoken": {
            if ("0".equals(p.get("status"))) {
                sessions.remove(v(p, "deviceid"));
            }
            return "<updatetoken>" + t("status", 0) + "</updatetoken>";
        }
        case "getuserinfo": {
            Account a = accounts.get(vv(p, "userid"));
            if (a == null) return "<userinfo>" + t("status", 20) + "</userinfo>";
            return "<userinfo>" + t("status", 0) + t("nickname", a.nickname) + t("email", a.email)
                    + t("usrphoto", base + a.usrphoto) + t("bkgphoto", base + a.bkgphoto) + t("gender", a.gender)
                    + t("birthday", a.birthday) + t("astro", a.astro) + t("blood", a.blood) + t("signature", a.signature)
                    + t("level", 1 + a.plays / 50) + t("country", a.country) + t("province", a.province) + t("city", a.city)
                    + t("allow_follow", a.allowFollow) + t("allow_search", a.allowSearch) + "</userinfo>";
        }
        case "updateuser": {
            if (me.anon || !me.email.equals(vv(p, "userid"))) return "<updateuser>" + t("status", 10) + "</updateuser>";
            me.nickname = vv(p, "nickname");
            me.gender = v(p, "gender");
            me.birthday = v(p, "birthday").isEmpty() ? "0000-00-00" : v(p, "birthday");
            me.astro = v(p, "astro");
            me.blood = v(p, "blood");
            me.signature = v(p, "signature");
            me.country = v(p, "country");
            me.province = v(p, "province");
            me.city = v(p, "city");
            // an imported avatar: the server keeps its own copy under a new name
            if (!v(p, "imgurl").isEmpty()) me.usrphoto = "u" + me.md5.substring(0, 8) + "_" + nextPhoto++ + ".png";
            return "<updateuser>" + t("status", 0) + "</updateuser>";
        }
        case "updatephoto": {
            byte[] photo = files.get("photo");
            if (me.anon || !me.email.equals(v(p, "userid")) || photo == null || photo.length == 0)
                return "<updatephoto>" + t("status", 10) + "</updatephoto>";
            boolean bkg = "bkgphoto".equals(p.get("phototype"));
            String name = (bkg ? "b" : "u") + me.md5.substring(0, 8) + "_" + nextPhoto++ + ".jpg";
            uploads.put(name, photo);
            if (bkg) me.bkgphoto = name;
            else me.usrphoto = name;
            return "<updatephoto>" + t("status", 0) + t("usrphoto", base + me.usrphoto) + t("thumbnail", base + me.usrphoto)
                    + t("bkgphoto", base + me.bkgphoto) + "</updatephoto>";
        }
        case "updateprivacy": {
            if (me.anon) return "<updateprivacy>" + t("status", 10) + "</updateprivacy>";
            me.allowSearch = "1".equals(p.get("as")) ? 1 : 0;
            me.allowFollow = "1".equals(p.get("af")) ? 1 : 0;
            return "<updateprivacy>" + t("status", 0) + "</updateprivacy>";
        }
        case "radiolist": {
            String type = v(p, "radiotype");
            x.append("<radiolist>");
            if (!type.equals("myradio")) {
                x.append("<publicstations>");
                for (Station s : stations.values()) {
                    if (s.owner != null) continue;
                    x.append("<station>").append(t("staid", s.id)).append(t("staname", s.name)).append(t("category", s.category))
                            .append(t("type", s.type)).append(t("icon", icon(base, s))).append(t("msg", s.msg)).append("</station>");
                }
                x.append("</publicstations>");
            }
            if (!type.equals("public")) {
                x.append("<mystations>");
                for (String id : me.stations.keySet()) {
                    Station s = stations.get(id);
                    x.append("<station>").append(t("staid", s.id)).append(t("staname", s.name)).append(t("icon", icon(base, s)))
                            .append(t("msg", s.msg)).append(t("ispub", s.owner == null ? 1 : 0)).append("</station>");
                }
                x.append("</mystations>");
            }
            return x.append("</radiolist>").toString();
        }
        case "addstation": { // copy the stations of this device's anonymous account into the signed-in one
            if (me.anon) return t("status", 10);
            Account local = caller(hwidOnly(p));
            for (String id : v(p, "stationid").split(",")) {
                Station s = stations.get(id);
                if (!local.stations.containsKey(id) || me.stations.size() >= MAX_STATIONS) continue;
                if (s.owner == local) s.owner = me;
                if (!me.stations.containsKey(id)) me.stations.put(id, now);
            }
            return t("status", 0);
        }
        case "delstation": {
            if (p.get("stationid") == null) return t("status", 10);
            if (v(p, "stationid").equals("all")) me.stations.clear();
            for (String id : v(p, "stationid").split(",")) me.stations.remove(id);
            return t("status", 0);
        }
        case "tracklist": {
            position(me, p.get("gps_x"), p.get("gps_y"));
            String staid = v(p, "stationid");
            Station s = stations.get(staid);
            Set<Song> list = new LinkedHashSet<>();
            if (staid.equals("-1")) {
                for (String l : me.likes) list.add(song(l.split("\t")[1]));
            } else if (s != null) {
                list = tracks(s, !"1".equals(p.get("norecommend")), 0);
            }
            boolean seeded = false;
            if (s != null) for (String seed : s.seeds) seeded |= !seed.startsWith("station");
            x.append("<tracklist>").append(t("recommend_option", seeded ? 1 : 0));
            int n = 0;
            for (Song g : list) {
                if (g == null || me.dislikes.contains(staid + "\t" + g.id) || n++ >= 20) continue;
                boolean liked = false;
                for (String l : me.likes) liked |= l.endsWith("\t" + g.id);
                x.append("<track>").append(t("id", g.id)).append(t("title", g.title)).append(t("artist", g.artist))
                        .append(t("album", g.album)).append(t("mp3url", base + "a" + g.id + ".wav"))
                        .append(t("aacurl", base + "a" + g.id + ".wav")).append(t("oggurl", "")).append(t("img", base + "t" + g.id + ".png"))
                        .append(t("like", liked ? 1 : 0)).append(t("desc", "专辑：" + g.album + "\n风格：" + String.join("，", g.tags)))
                        .append(t("lrctxt", g.title + "\n" + g.artist)).append(t("visbin", base + "v" + g.id + ".vis")).append("</track>");
            }
            return x.append("</tracklist>").toString();
        }
        case "recommend": {
            x.append("<recommend>");
            int n = 0;
            for (Station s : stations.values()) {
                if (s.owner != null || me.stations.containsKey(s.id) || n >= 3) continue;
                x.append("<item>").append(t("id", s.id)).append(t("title", s.name)).append(t("sub_title", s.type))
                        .append(t("msg", s.msg)).append(t("img", base + "r" + s.id + ".png")).append(t("img_small", icon(base, s)))
                        .append(t("staid", s.id)).append(t("url", "")).append(t("top_recommend", n++ == 0 ? 1 : 0)).append("</item>");
            }
            return x.append("</recommend>").toString();
        }
        case "create": {
            String source = v(p, "source"), id = v(p, "sourceid");
            Station from = stations.get(id), made = null;
            Song g = song(id);
            List<String> seeds = new ArrayList<>();
            if (source.equals("station") && from != null) {
                if (from.owner == null) made = from; // a public station is added as it is
                else seeds.addAll(from.seeds.isEmpty() ? Arrays.asList("station\t" + id + "\t" + from.name) : from.seeds);
            } else if ((source.equals("title_sid") || source.equals("song") || source.equals("title")) && g != null) {
                seeds.add("title\t" + g.id + "\t" + g.title);
            } else if (source.equals("artist_sid") && g != null) {
                seeds.add("artist\t" + g.artistId + "\t" + g.artist);
            } else if (source.equals("artist") && artists.containsKey(id)) {
                seeds.add("artist\t" + id + "\t" + artists.get(id));
            }
            if (made == null && seeds.isEmpty()) return t("status", 10);
            for (String sid : me.stations.keySet()) {
                Station s = stations.get(sid);
                if (made == null && s.owner == me && s.seeds.equals(seeds)) made = s;
            }
            if ((made == null || !me.stations.containsKey(made.id)) && me.stations.size() >= MAX_STATIONS) return t("status", 12);
            if (made == null) {
                made = own(me, String.valueOf(nextStation++), seeds.get(0).split("\t")[2], null, now);
                made.seeds.addAll(seeds);
                if (from != null && source.equals("station")) made.msg = from.msg;
            }
            if (made.owner == me && !v(p, "alias").isEmpty()) made.name = v(p, "alias");
            if (made.owner == me && !v(p, "msg").isEmpty()) made.msg = v(p, "msg");
            if (!me.stations.containsKey(made.id)) me.stations.put(made.id, now);
            return t("status", 0) + t("stationid", made.id) + t("stationname", made.name) + t("icon", icon(base, made))
                    + t("alias", made.name) + t("msg", made.msg) + t("ispub", made.owner == null ? 1 : 0);
        }
        case "updatestation": {
            Station s = stations.get(v(p, "staid"));
            if (s == null || s.owner != me) return "<updatestation>" + t("status", 10) + "</updatestation>";
            s.name = v(p, "alias");
            s.msg = v(p, "msg");
            return "<updatestation>" + t("status", 0) + t("stationid", s.id) + t("stationname", s.name) + t("alias", s.name)
                    + t("msg", s.msg) + t("icon", icon(base, s)) + "</updatestation>";
        }
        case "search": {
            String q = v(p, "q").toLowerCase();
            if (q.isEmpty()) return "";
            x.append("<title>");
            for (Song g : songs.values()) {
                if (!(g.title + "\n" + g.album).toLowerCase().contains(q)) continue;
                x.append("<item>").append(t("id", g.id)).append(t("name", g.title)).append(t("alias", g.title))
                        .append(t("icon", base + "t" + g.id + ".png")).append(t("title", g.title)).append(t("artist", g.artist)).append("</item>");
            }
            x.append("</title><artist>");
            for (Map.Entry<String, String> e : artists.entrySet()) {
                if (!e.getValue().toLowerCase().contains(q)) continue;
                x.append("<item>").append(t("id", e.getKey())).append(t("name", e.getValue())).append(t("alias", e.getValue()))
                        .append(t("icon", base + "p" + e.getKey() + ".png")).append("</item>");
            }
            x.append("</artist>");
            String[][] groups = {{"genre", "风格"}, {"mood", "心情"}, {"rank", "排行榜"}};
            for (String[] grp : groups) {
                if (!grp[0].equals("genre") && !"1".equals(p.get("ispub"))) continue;
                x.append("<").append(grp[0]).append(">");
                for (Station s : stations.values()) {
                    if (s.owner != null || !s.type.equals(grp[1]) || !(s.name + "\n" + s.category).toLowerCase().contains(q)) continue;
                    x.append("<item>").append(t("id", s.id)).append(t("name", s.name)).append(t("alias", s.name))
                            .append(t("icon", icon(base, s))).append("</item>");
                }
                x.append("</").append(grp[0]).append(">");
            }
            return x.toString();
        }
        case "getseeds":
        case "addseed":
        case "delseed": {
            Station s = stations.get(v(p, "stationid"));
            int status = s == null ? 10 : 0;
            String seed = null;
            if (!action.equals("getseeds")) {
                String type = v(p, "seedtype"), id = v(p, "seedid"), name = null;
                if (type.equals("title") && song(id) != null) name = song(id).title;
                if (type.equals("artist")) name = artists.get(id);
                if (type.equals("station") && stations.get(id) != null) name = stations.get(id).name;
                if (s == null || s.owner != me || name == null) status = 10;
                else seed = type + "\t" + id + "\t" + name;
            }
            if (seed != null && action.equals("addseed")) {
                status = s.seeds.contains(seed) ? 11 : s.seeds.size() >= MAX_SEEDS ? 12 : 0;
                if (status == 0) s.seeds.add(seed);
            } else if (seed != null) {
                status = !s.seeds.contains(seed) ? 10 : s.seeds.size() == 1 ? 11 : 0;
                if (status == 0) s.seeds.remove(seed);
            }
            x.append(t("status", status)).append("<seeds>");
            x.append(t("isfull", s == null || s.owner == null || s.seeds.size() >= MAX_SEEDS ? 1 : 0));
            if (s != null) {
                for (String sd : s.seeds) {
                    String[] f = sd.split("\t");
                    x.append("<seed>").append(t("seedtype", f[0])).append(t("seedid", f[1])).append(t("seedname", f[2])).append("</seed>");
                }
            }
            return x.append("</seeds>").toString();
        }
        case "get_playlog": {
            String staid = v(p, "staid");
            x.append("<get_playlog>").append(t("status", 0));
            for (String kind : new String[] {"like", "dislike"}) {
                x.append("<").append(kind).append(">");
                for (String l : kind.equals("like") ? me.likes : me.dislikes) {
                    String[] f = l.split("\t");
                    Song g = song(f[1]);
                    if (g == null || !(staid.equals("-1") || f[0].equals(staid))) continue;
                    x.append("<item>").append(t("sid", g.id)).append(t("title", g.title)).append(t("artist", g.artist)).append("</item>");
                }
                x.append("</").append(kind).append(">");
            }
            return x.append("</get_playlog>").toString();
        }
        case "del_playlog": {
            Set<String> set = v(p, "type").equals("dislike") ? me.dislikes : me.likes;
            boolean removed = false;
            for (String l : new ArrayList<>(set)) {
                String[] f = l.split("\t");
                if (f[1].equals(v(p, "sid")) && (f[0].equals(v(p, "staid")) || v(p, "staid").equals("-1"))) removed |= set.remove(l);
            }
            return "<del_playlog>" + t("status", removed ? 0 : 20) + "</del_playlog>";
        }
        case "getrecent": {
            if (me.anon) return "<getrecent>" + t("status", 10) + "</getrecent>";
            long since = Long.parseLong(v(p, "curtime").isEmpty() ? "0" : v(p, "curtime")) * 1000;
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            int found = 0;
            for (Account f : me.follows) {
                StringBuilder items = new StringBuilder();
                for (Map.Entry<String, Long> e : f.stations.entrySet()) {
                    if (e.getValue() <= since) continue;
                    Station s = stations.get(e.getKey());
                    items.append("<stationitem>").append(t("id", s.id)).append(t("alias", s.name)).append(t("msg", s.msg))
                            .append(t("stationphoto", icon(base, s))).append(t("createtime", fmt.format(new Date(e.getValue()))))
                            .append("</stationitem>");
                    found++;
                }
                if (items.length() > 0) {
                    x.append("<useritem>").append(t("nickname", f.nickname)).append(t("userid_md5", f.md5))
                            .append(t("usrphoto", base + f.usrphoto)).append(items).append("</useritem>");
                }
            }
            int status = found == 0 ? 1 : 0; // nothing new: the client keeps the list it has
            return "<getrecent>" + t("status", status) + t("time", now / 1000) + x + "</getrecent>";
        }
        case "getfriendlist": {
            for (String kind : new String[] {"following", "followby"}) {
                x.append("<").append(kind).append(">").append(t("status", me.anon ? 10 : 0));
                for (Account a : accounts.values()) {
                    if (kind.equals("following") ? !me.follows.contains(a) : !a.follows.contains(me)) continue;
                    x.append("<item>").append(t("nickname", a.nickname)).append(t("userid_md5", a.md5)).append(t("userid", a.email))
                            .append(t("icon", base + a.usrphoto)).append("</item>");
                }
                x.append("</").append(kind).append(">");
            }
            return x.toString();
        }
        case "finduser": {
            String q = v(p, "q").toLowerCase();
            x.append("<finduser>").append(t("status", 0));
            for (Account a : accounts.values()) {
                if (q.isEmpty() || a == me || a.allowSearch == 0 || !(a.email + "\n" + a.nickname).toLowerCase().contains(q)) continue;
                x.append("<item>").append(t("nickname", a.nickname)).append(t("userid_md5", a.md5))
                        .append(t("isfriend", me.follows.contains(a) ? 1 : 0)).append(t("userid", a.email))
                        .append(t("icon", base + a.usrphoto)).append("</item>");
            }
            return x.append("</finduser>").toString();
        }
        case "followuser":
        case "cancelfollow": {
            String id = v(p, "userid_friend");
            Account a = accounts.get(id);
            for (Account o : accounts.values()) if (o.md5.equals(id)) a = o; // AroundFragment sends the md5 id
            String tag = action.equals("followuser") ? "followuser" : "cancel_follow";
            int status = me.anon ? 10 : a == null || a == me ? 20 : 0;
            if (status == 0 && action.equals("followuser")) {
                if (a.allowFollow == 0) status = 13;
                else me.follows.add(a);
            } else if (status == 0 && !me.follows.remove(a)) {
                status = 20;
            }
            return "<" + tag + ">" + t("status", status) + "</" + tag + ">";
        }
        case "other_radiolist": {
            Account a = null;
            for (Account o : accounts.values()) if (o.md5.equals(v(p, "userid_md5"))) a = o;
            if (a == null) return "<other_radiolist>" + t("status", 20) + "</other_radiolist>";
            x.append("<other_radiolist>").append(t("status", 0)).append(t("nickname", a.nickname))
                    .append(t("radio_num", a.stations.size())).append("<mystations>");
            for (String id : a.stations.keySet()) {
                Station s = stations.get(id);
                int likes = 0;
                for (Account o : accounts.values()) for (String l : o.likes) if (l.startsWith(id + "\t")) likes++;
                x.append("<station>").append(t("staid", s.id)).append(t("staname", s.name)).append(t("msg", s.msg))
                        .append(t("icon", icon(base, s))).append(t("like_num", likes)).append("</station>");
            }
            return x.append("</mystations></other_radiolist>").toString();
        }
        case "stataround": {
            position(me, p.get("x"), p.get("y"));
            if (me.anon || me.x == null) return "<stataround>" + t("status", me.anon ? 10 : 1) + "</stataround>";
            String[] names = {"500米以内", "1公里以内", "5公里以内", "5公里以外"};
            double[] limits = {500, 1000, 5000, Double.MAX_VALUE};
            List<StringBuilder> groups = new ArrayList<>();
            for (int i = 0; i < names.length; i++) groups.add(new StringBuilder());
            for (Account a : accounts.values()) {
                if (a == me || a.x == null || a.allowSearch == 0) continue;
                double d = distance(me.x, me.y, a.x, a.y);
                int i = 0;
                while (d > limits[i]) i++;
                groups.get(i).append("<useritem>").append(t("nickname", a.nickname)).append(t("userid_md5", a.md5))
                        .append(t("isfriend", me.follows.contains(a) ? 1 : 0)).append(t("usrphoto", base + a.usrphoto)).append("</useritem>");
            }
            x.append("<stataround>").append(t("status", 0));
            for (int i = 0; i < names.length; i++) {
                if (groups.get(i).length() > 0) x.append("<distance>").append(t("name", names[i])).append(groups.get(i)).append("</distance>");
            }
            return x.append("</stataround>").toString();
        }
        case "getpush": {
            String token = v(p, "token");
            Integer seen = pushSeen.get(token);
            for (int i = seen == null ? 0 : seen; i < pushes.size(); i++) {
                String[] m = pushes.get(i);
                x.append("<pushitem>").append(t("msg", m[2])).append(t("push_id", m[0])).append(t("push_type", m[1])).append("</pushitem>");
            }
            pushSeen.put(token, pushes.size());
            return x.toString();
        }
        case "checkver": {
            boolean old = compareVersions(v(p, "appver"), appVersion) < 0;
            return "<checkver>" + t("status", old ? 1 : 0) + t("title", old ? "发现新版本 " + appVersion : "")
                    + t("msg", old ? "新版本 " + appVersion + " 已经可以下载" : "") + t("url", old ? base + "update-" + appVersion + ".html" : "")
                    + t("allowuse", allowUse ? 1 : 0) + "</checkver>";
        }
        case "feedback": {
            String comment = vv(p, "comment");
            if (!comment.isEmpty()) outbox.add("feedback\t" + v(p, "userid") + "\t" + comment);
            return t("status", comment.isEmpty() ? 0 : 1);
        }
        case "share": {
            boolean ok = v(p, "emailto").contains("@");
            if (ok) outbox.add("share\t" + v(p, "emailto") + "\t" + vv(p, "sender") + "\t" + vv(p, "recv_name") + "\t" + vv(p, "msg"));
            return t("status", ok ? 1 : 0);
        }
        case "tree": {
            x.append(t("status", 0)).append("<catalog>");
            String[] types = {"排行榜", "心情", "风格"};
            for (int i = 0; i < types.length; i++) {
                x.append("<item name=\"").append(types[i]).append("\" value=\"0\" icon=\"").append(base).append("c").append(i + 1).append(".png\">");
                Map<String, StringBuilder> sub = new LinkedHashMap<>();
                for (Station s : stations.values()) {
                    if (s.owner != null || !s.type.equals(types[i])) continue;
                    if (s.category.equals(s.type)) {
                        x.append(item(s.name, s.id, icon(base, s), true));
                    } else {
                        if (!sub.containsKey(s.category)) sub.put(s.category, new StringBuilder());
                        sub.get(s.category).append(item(s.name + "|" + s.msg, s.id, icon(base, s), true));
                    }
                }
                for (Map.Entry<String, StringBuilder> e : sub.entrySet()) {
                    x.append(item(e.getKey(), "0", base + "c" + md5(e.getKey()).substring(0, 8) + ".png", false))
                            .append(e.getValue()).append("</item>");
                }
                x.append("</item>");
            }
            return x.append("</catalog>").toString();
        }
        default:
            return null;
        }
    }

    /** The parameters of this device's anonymous account (deviceid dropped). */
    static Map<String, String> hwidOnly(Map<String, String> p) {
        Map<String, String> m = new HashMap<>();
        m.put("hwid", v(p, "hwid"));
        return m;
    }

    /** The songs a station plays: its tag (public), or its seeds, plus songs sharing a tag with them. */
    Set<Song> tracks(Station s, boolean more, int depth) {
        Set<Song> list = new LinkedHashSet<>();
        for (Song g : songs.values()) if (s.tag != null && g.tags.contains(s.tag)) list.add(g);
        for (String seed : s.seeds) {
            String[] f = seed.split("\t");
            for (Song g : songs.values()) {
                if (f[0].equals("title") && g.id.equals(f[1]) || f[0].equals("artist") && g.artistId.equals(f[1])) list.add(g);
            }
            if (f[0].equals("station") && stations.get(f[1]) != null && depth < 3) list.addAll(tracks(stations.get(f[1]), false, depth + 1));
        }
        if (more && s.tag == null) {
            Set<String> tags = new LinkedHashSet<>();
            for (Song g : list) tags.addAll(g.tags);
            for (Song g : songs.values()) for (String tg : g.tags) if (tags.contains(tg)) list.add(g);
        }
        return list;
    }

    String playlog(Account me, String body) {
        try {
            String xml = body.startsWith("playlog=") ? body.substring(8) : body;
            Element log = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes("ISO-8859-1"))).getDocumentElement().getElementsByTagName("playlog").item(0);
            for (Node group = log.getFirstChild(); group != null; group = group.getNextSibling()) {
                if (!(group instanceof Element)) continue;
                String kind = group.getNodeName();
                for (Node n = group.getFirstChild(); n != null; n = n.getNextSibling()) {
                    String sid = n.getTextContent().trim();
                    int dash = sid.indexOf('-'); // stored as "<trackId>-<stationId>"
                    String key = (dash < 0 ? "" : sid.substring(dash + 1)) + "\t" + (dash < 0 ? sid : sid.substring(0, dash));
                    if (!(n instanceof Element) || song(key.split("\t")[1]) == null) continue;
                    if (kind.equals("like")) { me.likes.add(key); me.dislikes.remove(key); }
                    if (kind.equals("dislike")) { me.dislikes.add(key); me.likes.remove(key); }
                    if (kind.equals("play")) me.plays++;
                }
            }
            return "<playlog>" + t("status", 0) + "</playlog>";
        } catch (Exception e) {
            return "<playlog>" + t("status", 10) + "</playlog>";
        }
    }

    static void position(Account me, String x, String y) {
        try {
            if (x != null && !x.isEmpty()) { me.x = Double.valueOf(x); me.y = Double.valueOf(y); }
        } catch (NumberFormatException e) {
            // keeps the last known position
        }
    }

    /** Metres between two points given as longitude x, latitude y. */
    static double distance(double x1, double y1, double x2, double y2) {
        double la1 = Math.toRadians(y1), la2 = Math.toRadians(y2);
        double h = Math.pow(Math.sin((la2 - la1) / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(Math.toRadians(x2 - x1) / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length && x[i].matches("\\d+") ? Integer.parseInt(x[i]) : 0;
            int q = i < y.length && y[i].matches("\\d+") ? Integer.parseInt(y[i]) : 0;
            if (p != q) return p < q ? -1 : 1;
        }
        return 0;
    }

    static String icon(String base, Station s) {
        return base + "s" + s.id + ".png";
    }

    static String item(String name, String value, String icon, boolean close) {
        return "<item name=\"" + esc(name) + "\" value=\"" + esc(value) + "\" icon=\"" + esc(icon) + (close ? "\"/>" : "\">");
    }

    static String t(String name, Object value) {
        return "<" + name + ">" + esc(String.valueOf(value)) + "</" + name + ">";
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(UTF8))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- media

    /** Serves /files/NAME: uploaded photos, generated placeholder images, audio and spectra. */
    void file(HttpExchange ex, String name) throws IOException {
        byte[] data;
        String type;
        synchronized (this) {
            data = uploads.get(name);
        }
        String stem = name.contains(".") ? name.substring(1, name.lastIndexOf('.')) : "";
        if (data != null) {
            type = "image/jpeg";
        } else if (name.endsWith(".png")) {
            data = png(name);
            type = "image/png";
        } else if (name.endsWith(".wav") && songs.containsKey(stem)) {
            data = wav();
            type = "audio/x-wav";
        } else if (name.endsWith(".vis") && songs.containsKey(stem)) {
            data = visbin(stem);
            type = "application/octet-stream";
        } else if (name.matches("update-[0-9.]+\\.html")) {
            data = ("<html><body><p>版本 " + esc(appVersion) + "</p></body></html>").getBytes(UTF8);
            type = "text/html; charset=utf-8";
        } else {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        send(ex, 200, type, data);
    }

    /** A solid square; the first letter (kind) picks the hue range, the name shifts it. */
    static byte[] png(String name) throws IOException {
        String kinds = "stubcrp"; // station, track, user, background, category, recommend, performer
        int kind = Math.max(kinds.indexOf(name.charAt(0)), 0);
        float hue = kind / 7f + (Math.abs(name.hashCode()) % 100) / 1000f;
        int size = "tbr".indexOf(name.charAt(0)) >= 0 ? 320 : 96;
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB(hue, 0.55f, 0.85f);
        for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** SONG_SECONDS of silence: PCM WAV, 8 kHz, 8 bit, mono. */
    static byte[] wav() {
        int n = 8000 * SONG_SECONDS;
        byte[] b = new byte[44 + n];
        Arrays.fill(b, 44, b.length, (byte) 0x80);
        int[][] fields = {{4, 36 + n, 4}, {16, 16, 4}, {20, 1, 2}, {22, 1, 2}, {24, 8000, 4}, {28, 8000, 4}, {32, 1, 2}, {34, 8, 2}, {40, n, 4}};
        byte[] tags = "RIFF....WAVEfmt ".getBytes();
        System.arraycopy(tags, 0, b, 0, 16);
        System.arraycopy("data".getBytes(), 0, b, 36, 4);
        for (int[] f : fields) for (int i = 0; i < f[2]; i++) b[f[0] + i] = (byte) (f[1] >> (8 * i));
        return b;
    }

    /** Spectrum frames for the song: 32-byte header, 20 bars (each a byte, 0-255) per 50 ms. */
    static byte[] visbin(String id) {
        int frames = SONG_SECONDS * 20;
        byte[] b = new byte[32 + 20 * frames + 1];
        Random r = new Random(id.hashCode());
        for (int i = 32; i < b.length; i++) b[i] = (byte) r.nextInt(256);
        return b;
    }
}
