/*
 * Stand-in for the app's own server, which can't be had here: a small working replacement that
 * keeps everything in memory. HTTP (com.sun.net.httpserver) serves the new API (the ApiMgr calls,
 * under /api/v1/, a "//" counts as "/"), the legacy places API (/api/v1/places, /api/v1/near), the
 * directions call, and /stub/... control calls for tests; Java-WebSocket serves the tracking
 * channels (/channel/<md5 of the user id>). Both listen on 127.0.0.1 only.
 * Ports: system properties priveza.stub.port and priveza.stub.wsport, or main's two arguments.
 * Near places come from stubs/stubserver/places.csv. SMS and push delivery are a device's and
 * GCM's jobs: the server keeps the last code per number and the push payloads per user.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class StubServer {

    /** The channel salt the client's tracking.WebSocket uses. */
    static final String SALT = "CHANNEL_SALT_PLACEHOLDER";
    /** A new code for the same number is refused (1701) this long after the last one. */
    static final long CODE_RESEND_MS = 60 * 1000L;
    /** A code expires (1702) after this long. */
    static final long CODE_LIVE_MS = 5 * 60 * 1000L;
    static final int CODE_ATTEMPTS = 3;
    static final int NEAR_RADIUS = 5000;
    /** The robot user (R.integer.robot_id, R.string.call_number): answers requests, places call-notify calls. */
    static final int ROBOT_ID = 1000;
    static final String ROBOT_MSISDN = "74950000000";
    static final int NEAR_MORE_RADIUS = 30000;

    static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private static StubServer running;

    private HttpServer http;
    private Channels channels;
    private final Random random = new Random();
    private final List<Place> known = new ArrayList<Place>();

    // state, cleared by reset()
    private long clockOffset;
    private int nextId;
    private final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
    private final Map<String, Code> codes = new HashMap<String, Code>();
    private final Map<Integer, Map<Integer, Contact>> contacts = new HashMap<Integer, Map<Integer, Contact>>();
    private final Map<String, List<Item>> history = new HashMap<String, List<Item>>();
    private final Map<Integer, List<Map<String, String>>> pushes = new HashMap<Integer, List<Map<String, String>>>();
    private final Map<Integer, List<Place>> places = new HashMap<Integer, List<Place>>();
    private final List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
    /** Users whose subscription has lapsed (set by /stub/lock): their requests and check-ins get 1310. */
    private final java.util.Set<Integer> locked = new java.util.HashSet<Integer>();
    private final List<String> frames = new ArrayList<String>();
    /** Paid periods per user: feature of the SKU (callnotify, autoreply, kid, app.X) to end time; only /stub/purchase sets them. */
    private final Map<Integer, Map<String, Long>> subscriptions = new HashMap<Integer, Map<String, Long>>();
    /** The calls the robot placed per user (call notify, test call): times. Dialing is the phone network's job. */
    private final Map<Integer, List<Long>> calls = new HashMap<Integer, List<Long>>();
    private final Map<Integer, byte[]> photos = new HashMap<Integer, byte[]>();
    private String base = "http://127.0.0.1";
    private int versionCode;
    private String apkLink;

    static class User {
        int id;
        String msisdn, name, picture, token, deviceType;
        byte[] pictureData;
        boolean verified, callNotify;
    }

    static class Code {
        String code;
        long issued;
        int attempts;
    }

    /** A contact as its owner sees it. */
    static class Contact {
        int id;
        String name;
        boolean viewed = true, request, hidden;
        long requestTime, requestedTime, time, touched, liveTo;
        Pos position;
    }

    static class Pos {
        double latitude, longitude;
        int radius;
        long time, liveTo;
        String address, name, photo, comment;
    }

    static class Item {
        long id, time;
        boolean incoming;
        Pos position;
        String message;
    }

    static class Place {
        int id, radius;
        double latitude, longitude;
        String name, address, type;
        long time;
    }

    static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** Starts the server once per JVM (later calls return the running one). */
    public static synchronized StubServer start(int httpPort, int wsPort) throws Exception {
        if (running == null) {
            StubServer server = new StubServer();
            server.loadPlaces();
            server.reset();
            server.listen(httpPort, wsPort);
            running = server;
        }
        return running;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("priveza.stub.port", 18089);
        int wsPort = args.length > 1 ? Integer.parseInt(args[1]) : Integer.getInteger("priveza.stub.wsport", 18090);
        start(port, wsPort);
        System.out.println("PriveZa stub server: http://127.0.0.1:" + port + "/api/v1/  ws://127.0.0.1:" + wsPort + "/channel/");
        new CountDownLatch(1).await();
    }

    private void listen(int httpPort, int wsPort) throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-http");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        channels = new Channels(wsPort);
        channels.start();
        if (!channels.started.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("WebSocket port " + wsPort + " did not open");
        }
    }

    synchronized void reset() {
        clockOffset = 0;
        nextId = 1;
        users.clear();
        codes.clear();
        contacts.clear();
        history.clear();
        pushes.clear();
        places.clear();
        results.clear();
        frames.clear();
        locked.clear();
        subscriptions.clear();
        calls.clear();
        photos.clear();
        versionCode = 1;
        apkLink = null;
        User robot = new User();
        robot.id = ROBOT_ID;
        robot.msisdn = ROBOT_MSISDN;
        robot.name = "Робот";
        robot.deviceType = "robot";
        users.put(ROBOT_ID, robot);
    }

    private int nextId() {
        if (nextId == ROBOT_ID) {
            nextId++;
        }
        return nextId++;
    }

    /** Real time, moved on by /stub/clock (e.g. to let a code expire). */
    long now() {
        return Instant.now().toEpochMilli() + clockOffset;
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getRawPath().replaceAll("/{2,}", "/");
            if (path.length() > 1 && path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            Map<String, String> p = parseForm(ex.getRequestURI().getRawQuery());
            byte[] body = readAll(ex.getRequestBody());
            if (body.length > 0) {
                p.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
            }
            String host = ex.getRequestHeaders().getFirst("Host");
            p.put(" base", "http://" + (host != null ? host : "127.0.0.1:" + http.getAddress().getPort()));
            p.put(" deviceType", deviceType(ex.getRequestHeaders().getFirst("User-Agent")));
            Object result;
            int status = 200;
            try {
                synchronized (this) {
                    result = route(method, path, p);
                }
            } catch (Fail f) {
                result = error(f.code, f.getMessage());
                if (f.code == 404 && f.getMessage().startsWith("No such call")) {
                    status = 404;
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                result = error(500, "Internal error: " + e);
            }
            byte[] out;
            String type = "application/json; charset=utf-8";
            if (result instanceof byte[]) {
                out = (byte[]) result;
                type = "image/jpeg";
            } else {
                out = gson.toJson(result).getBytes(StandardCharsets.UTF_8);
            }
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    private Object route(String method, String path, Map<String, String> p) {
        if (path.startsWith("/api/v1/") || path.equals("/api/v1")) {
            path = path.substring("/api/v1".length());
        }
        String[] s = path.split("/");
        int n = s.length;
        if (n < 2) {
            throw new Fail(404, "No such call: " + method + " " + path);
        }
        boolean get = "GET".equals(method), post = "POST".equals(method), delete = "DELETE".equals(method);
        base = p.get(" base");

        if (path.startsWith("/stub/")) {
            return control(method, s[2], p);
        }
        if (path.startsWith("/maps/api/directions")) {
            return directions(p);
        }
        if (n == 3 && s[1].equals("pictures") && get) {
            User u = users.get(toInt(s[2]));
            if (u == null || u.pictureData == null) {
                throw new Fail(1404, "No picture");
            }
            return u.pictureData;
        }
        if (n == 3 && s[1].equals("photos") && get && photos.containsKey(toInt(s[2]))) {
            return photos.get(toInt(s[2]));
        }
        if (n == 3 && s[1].equals("auth") && post) {
            return auth(s[2], p);
        }
        if (path.equals("/app/android") && get) {
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            m.put("versionCode", versionCode);
            m.put("apkLink", apkLink != null ? apkLink : p.get(" base") + "/apk/PriveZa.apk");
            m.put("time", now());
            return data(m);
        }
        if (path.equals("/app/result") && get) {
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            m.put("action", p.get("action"));
            m.put("time", now());
            User u = byToken(p.get("accessToken"));
            if (u != null) {
                m.put("userId", u.id);
            }
            results.add(m);
            return data(m);
        }

        User me = me(p);
        if (path.equals("/users/me")) {
            if (post) {
                if (p.containsKey("name")) {
                    me.name = empty(p.get("name")) ? null : p.get("name").trim();
                }
                if (!empty(p.get("picture"))) {
                    try {
                        me.pictureData = Base64.getMimeDecoder().decode(p.get("picture"));
                    } catch (IllegalArgumentException e) {
                        throw new Fail(400, "Bad picture");
                    }
                    me.picture = p.get(" base") + "/pictures/" + me.id + "?v=" + now();
                }
            }
            return data(userJson(me));
        }
        if (n == 4 && s[1].equals("users") && s[2].equals("me") && post) {
            switch (s[3]) {
                case "reset":
                    resetUser(me, p.get("data"));
                    return data(new ArrayList<Object>());
                case "callnotify":
                    me.callNotify = "true".equals(p.get("enabled")); // unpaid: on, and locked
                    return data(userJson(me));
                case "testcall":
                    robotCall(me.id);
                    return data(new ArrayList<Object>());
            }
        }
        if (s[1].equals("purchases") && post) {
            if (empty(p.get("sku"))) {
                throw new Fail(400, "sku is required");
            }
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            if (n == 2) {
                m.put("payload", UUID.randomUUID().toString());
                return data(m);
            }
            if (n == 3 && s[2].equals("confirm")) {
                // unpaid unless a test set the purchase (/stub/purchase)
                m.put("confirmed", activeTo(me.id, feature(p.get("sku"))) > now());
                return data(m);
            }
        }
        if (s[1].equals("contacts")) {
            if (n == 2 && get) {
                boolean unviewed = "false".equals(p.get("viewed"));
                List<Object> list = new ArrayList<Object>();
                for (Contact c : sorted(me.id)) {
                    if (!unviewed || !c.viewed) {
                        list.add(contactJson(c));
                    }
                }
                return data(list);
            }
            if (n == 2 && post) {
                if (p.containsKey("phoneContacts")) {
                    for (String line : p.get("phoneContacts").split("\n")) {
                        int i = line.indexOf(';');
                        if (i > 0 && !empty(normalize(line.substring(0, i)))) {
                            addContact(me, line.substring(0, i), line.substring(i + 1), false);
                        }
                    }
                    List<Object> list = new ArrayList<Object>();
                    for (Contact c : sorted(me.id)) {
                        list.add(contactJson(c));
                    }
                    return data(list);
                }
                return data(Collections.singletonList(contactJson(addContact(me, p.get("msisdn"), p.get("name"), true))));
            }
            Contact c = n > 2 ? contactsOf(me.id).get(toInt(s[2])) : null;
            if (c == null && n > 2 && toInt(s[2]) == ROBOT_ID) {
                // the robot answers any user without being in the list
                c = new Contact();
                c.id = ROBOT_ID;
                c.hidden = true;
                contactsOf(me.id).put(ROBOT_ID, c);
            }
            if (c == null) {
                throw new Fail(1404, "Contact not found");
            }
            if (n == 3 && get) {
                if ("true".equals(p.get("setViewed"))) {
                    c.viewed = true;
                }
                if ("activity".equals(p.get("extended"))) {
                    Map<String, Object> m = new LinkedHashMap<String, Object>();
                    m.put("contact", contactJson(c));
                    // the first page of 15, as the client pages on (GET .../activity?limit=15&offset=)
                    m.put("activity", historyJson(me.id, c.id, 15, 0));
                    return data(Collections.singletonList(m));
                }
                return data(Collections.singletonList(contactJson(c)));
            }
            if (n == 3 && post) {
                if (empty(p.get("name"))) {
                    throw new Fail(400, "Empty name");
                }
                c.name = p.get("name").trim();
                return data(Collections.singletonList(contactJson(c)));
            }
            if (n == 3 && delete) {
                if (sorted(me.id).size() <= 1) {
                    throw new Fail(1405, "Cannot delete the last contact");
                }
                contactsOf(me.id).remove(c.id);
                history.remove(me.id + ":" + c.id);
                return data(Collections.singletonList(contactJson(c)));
            }
            if (n == 4 && s[3].equals("activity") && get) {
                return data(historyJson(me.id, c.id, toInt(p.get("limit")), toInt(p.get("offset"))));
            }
            if (n == 4 && s[3].equals("activity") && post) {
                if (locked.contains(me.id)) {
                    throw new Fail(1310, "Subscription expired");
                }
                activity(me, c.id, p);
                return data(historyJson(me.id, c.id, 0, 0));
            }
            if (n == 5 && s[3].equals("activity") && delete) {
                for (Item it : historyOf(me.id, c.id)) {
                    if (it.id == toLong(s[4])) {
                        historyOf(me.id, c.id).remove(it);
                        return data(new ArrayList<Object>());
                    }
                }
                throw new Fail(1404, "Message not found");
            }
            if (n == 4 && s[3].equals("live") && delete) {
                Contact theirs = contactsOf(c.id).get(me.id);
                if (theirs != null && theirs.liveTo > now()) {
                    theirs.liveTo = now();
                }
                return data(new ArrayList<Object>());
            }
        }
        if (s[1].equals("places")) {
            List<Place> mine = placesOf(me.id);
            if (n == 2 && get) {
                List<Object> list = new ArrayList<Object>();
                for (Place pl : mine) {
                    list.add(placeJson(pl, null));
                }
                return data(list);
            }
            if (n == 2 && post) {
                if (empty(p.get("name")) || !p.containsKey("latitude") || !p.containsKey("longitude")) {
                    throw new Fail(400, "name, latitude and longitude are required");
                }
                Place pl = new Place();
                pl.id = nextId();
                pl.name = p.get("name").trim();
                pl.latitude = toDouble(p.get("latitude"));
                pl.longitude = toDouble(p.get("longitude"));
                pl.radius = p.containsKey("radius") ? toInt(p.get("radius")) : 80;
                pl.address = empty(p.get("address")) ? addressAt(pl.latitude, pl.longitude) : p.get("address");
                pl.time = now();
                mine.add(pl);
                return data(Collections.singletonList(placeJson(pl, null)));
            }
            if (n == 3 && s[2].equals("near") && get) {
                return data(near(p));
            }
            if (n == 3 && delete) {
                for (Place pl : mine) {
                    if (pl.id == toInt(s[2])) {
                        mine.remove(pl);
                        return data(Collections.singletonList(placeJson(pl, null)));
                    }
                }
                throw new Fail(1404, "Place not found");
            }
        }
        if (path.equals("/near") && get) {
            return data(near(p));
        }
        throw new Fail(404, "No such call: " + method + " " + path);
    }

    // ------------------------------------------------------------------ auth

    private Object auth(String rawMsisdn, Map<String, String> p) {
        String msisdn = normalize(rawMsisdn);
        if (empty(msisdn) || msisdn.length() < 10) {
            throw new Fail(400, "Invalid msisdn");
        }
        Code code = codes.get(msisdn);
        long now = now();
        Map<String, Object> d = new LinkedHashMap<String, Object>();
        if (!p.containsKey("code")) {
            if (code != null && now - code.issued < CODE_RESEND_MS) {
                throw new Fail(1701, "Code already sent");
            }
            code = new Code();
            // 3 digits: both code screens send the code as soon as 3 digits are typed
            code.code = String.format(Locale.US, "%03d", random.nextInt(1000));
            code.issued = now;
            code.attempts = CODE_ATTEMPTS;
            codes.put(msisdn, code);
            d.put("codePosted", true);
            d.put("liveSeconds", CODE_LIVE_MS / 1000);
            d.put("attempts", code.attempts);
            d.put("auth", false);
            return data(d);
        }
        if (code == null || now - code.issued > CODE_LIVE_MS || code.attempts <= 0) {
            throw new Fail(1702, "Code expired");
        }
        d.put("codePosted", true);
        d.put("liveSeconds", Math.max(0, (code.issued + CODE_LIVE_MS - now) / 1000));
        if (!code.code.equals(p.get("code").trim())) {
            code.attempts--;
            d.put("attempts", code.attempts);
            d.put("auth", false);
            return data(d);
        }
        codes.remove(msisdn);
        User u = register(msisdn, null, p.get(" deviceType"));
        d.put("attempts", code.attempts);
        d.put("auth", true);
        d.put("accessToken", u.token);
        d.put("user", userJson(u));
        return data(d);
    }

    /** Finds or creates the user of a number and gives it a new token; an invited one is told to its inviters. */
    private User register(String msisdn, String name, String deviceType) {
        User u = userByMsisdn(msisdn);
        boolean invited = u != null && u.token == null;
        if (u == null) {
            u = newUser(msisdn, name);
        } else if (name != null) {
            u.name = name;
        }
        u.token = UUID.randomUUID().toString().replace("-", "");
        u.deviceType = deviceType;
        u.verified = true;
        if (invited) {
            for (Map.Entry<Integer, Map<Integer, Contact>> e : contacts.entrySet()) {
                if (e.getValue().containsKey(u.id)) {
                    notify(users.get(e.getKey()), u, "installation", null, null);
                }
            }
        }
        return u;
    }

    private User newUser(String msisdn, String name) {
        User u = new User();
        u.id = nextId();
        u.msisdn = msisdn;
        u.name = name;
        users.put(u.id, u);
        return u;
    }

    private User me(Map<String, String> p) {
        User u = byToken(p.get("accessToken"));
        if (u == null) {
            throw new Fail(401, "Unauthorized");
        }
        return u;
    }

    private User byToken(String token) {
        if (!empty(token)) {
            for (User u : users.values()) {
                if (token.equals(u.token)) {
                    return u;
                }
            }
        }
        return null;
    }

    private User userByMsisdn(String msisdn) {
        for (User u : users.values()) {
            if (u.msisdn.equals(msisdn)) {
                return u;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ contacts and activity

    private Map<Integer, Contact> contactsOf(int owner) {
        Map<Integer, Contact> m = contacts.get(owner);
        if (m == null) {
            contacts.put(owner, m = new LinkedHashMap<Integer, Contact>());
        }
        return m;
    }

    /** Most recent activity first. */
    private List<Contact> sorted(int owner) {
        List<Contact> list = new ArrayList<Contact>(contactsOf(owner).values());
        list.removeIf(c -> c.hidden);
        list.sort((a, b) -> a.touched != b.touched ? Long.compare(b.touched, a.touched) : a.id - b.id);
        return list;
    }

    /** A contact is the server's user of that number, else a new (invited) one. */
    private Contact addContact(User me, String rawMsisdn, String name, boolean rename) {
        String msisdn = normalize(rawMsisdn);
        if (empty(msisdn) || msisdn.length() < 10 || msisdn.equals(me.msisdn)) {
            throw new Fail(400, "Invalid msisdn");
        }
        User u = userByMsisdn(msisdn);
        if (u == null) {
            u = newUser(msisdn, null);
        }
        Contact c = contactsOf(me.id).get(u.id);
        if (c == null || c.hidden) {
            c = c != null ? c : new Contact();
            c.id = u.id;
            c.hidden = false;
            c.time = c.touched = now();
            contactsOf(me.id).put(u.id, c);
        } else if (!rename) {
            return c;
        }
        if (!empty(name)) {
            c.name = name.trim();
        }
        return c;
    }

    /** A request when no position is given, a check-in otherwise (type default, noalert or nohistory). */
    void activity(User from, int toId, Map<String, String> p) {
        User to = users.get(toId);
        if (to == null || toId == from.id) {
            throw new Fail(400, "Invalid contact");
        }
        Contact mine = contactsOf(from.id).get(toId);
        if (mine == null) {
            throw new Fail(1404, "Contact not found");
        }
        long now = now();
        Pos pos = null;
        if (p.containsKey("latitude") && p.containsKey("longitude")) {
            pos = new Pos();
            pos.latitude = toDouble(p.get("latitude"));
            pos.longitude = toDouble(p.get("longitude"));
            pos.radius = toInt(p.get("radius"));
            pos.time = now;
            pos.name = empty(p.get("name")) ? null : p.get("name");
            pos.comment = empty(p.get("comment")) ? null : p.get("comment");
            pos.photo = photo(p.get("photo"));
            pos.liveTo = toLong(p.get("liveTo"));
            Place own = null;
            for (Place pl : placesOf(from.id)) {
                if (pl.id == toInt(p.get("placeId"))) {
                    own = pl;
                }
            }
            if (own != null) {
                pos.name = pos.name != null ? pos.name : own.name;
                pos.address = own.address;
            } else {
                pos.address = addressAt(pos.latitude, pos.longitude);
            }
        }
        String type = p.containsKey("type") ? p.get("type") : "default";
        String message = empty(p.get("message")) ? null : p.get("message");
        Contact theirs = contactsOf(toId).get(from.id);
        if (theirs == null) {
            theirs = new Contact();
            theirs.id = from.id;
            theirs.hidden = from.id == ROBOT_ID;
            contactsOf(toId).put(from.id, theirs);
        }
        if (!"nohistory".equals(type)) {
            Item out = new Item(), in = new Item();
            out.id = in.id = nextId();
            out.time = in.time = now;
            out.position = in.position = pos;
            out.message = in.message = message;
            in.incoming = true;
            historyOf(from.id, toId).add(0, out);
            historyOf(toId, from.id).add(0, in);
        }
        boolean request = pos == null && message == null;
        if (request) {
            theirs.request = true;
            theirs.requestTime = now;
            mine.requestedTime = now;
        } else {
            mine.request = false;
        }
        if (pos != null) {
            theirs.position = pos;
            theirs.liveTo = pos.liveTo;
        }
        theirs.time = theirs.touched = mine.touched = now;
        if ("default".equals(type)) {
            theirs.viewed = false;
            notify(to, from, pos != null ? "checkin" : request ? "request" : "ok".equalsIgnoreCase(message) ? "ok" : "message", pos, message);
        }
        if (request && to.callNotify && activeTo(toId, "callnotify") > now) {
            robotCall(toId);
        }
        if (request && toId == ROBOT_ID) {
            // the robot answers a request with a check-in from where it stands (the first known place)
            Map<String, String> at = new HashMap<String, String>();
            at.put("latitude", "" + (known.isEmpty() ? 55.7539 : known.get(0).latitude));
            at.put("longitude", "" + (known.isEmpty() ? 37.6208 : known.get(0).longitude));
            at.put("radius", "20");
            activity(to, from.id, at);
        }
    }

    private void robotCall(int userId) {
        List<Long> list = calls.get(userId);
        if (list == null) {
            calls.put(userId, list = new ArrayList<Long>());
        }
        list.add(now());
    }

    /** A photo sent as base64 is kept and given a URL; anything else (a URL) is kept as it is. */
    private String photo(String value) {
        if (empty(value) || value.startsWith("http")) {
            return empty(value) ? null : value;
        }
        try {
            int id = nextId();
            photos.put(id, Base64.getMimeDecoder().decode(value));
            return base + "/photos/" + id;
        } catch (IllegalArgumentException e) {
            throw new Fail(400, "Bad photo");
        }
    }

    /** POST /users/me/reset: data = comma list of outcoming, incoming, contacts, places, profile. */
    private void resetUser(User me, String what) {
        for (String part : (what == null ? "" : what).split(",")) {
            part = part.trim();
            if (part.equals("outcoming") || part.equals("incoming")) {
                boolean incoming = part.equals("incoming");
                for (Map.Entry<String, List<Item>> e : history.entrySet()) {
                    if (e.getKey().startsWith(me.id + ":")) {
                        e.getValue().removeIf(it -> it.incoming == incoming);
                    }
                }
            } else if (part.equals("contacts")) {
                contactsOf(me.id).clear();
                history.keySet().removeIf(k -> k.startsWith(me.id + ":"));
            } else if (part.equals("places")) {
                placesOf(me.id).clear();
            } else if (part.equals("profile")) {
                me.name = null;
                me.picture = null;
                me.pictureData = null;
            } else if (!part.isEmpty()) {
                throw new Fail(400, "Unknown reset part: " + part);
            }
        }
    }

    private long activeTo(int userId, String feature) {
        Map<String, Long> m = subscriptions.get(userId);
        Long to = m != null ? m.get(feature) : null;
        return to != null ? to : 0;
    }

    /** ru.priveza.callnotify.subs.month.3 gives callnotify; ru.priveza.app.X.subs.month.1 gives app.X. */
    static String feature(String sku) {
        String s = sku == null ? "" : sku;
        int i = s.indexOf(".subs.");
        s = i >= 0 ? s.substring(0, i) : s;
        String[] f = s.split("\\.", 3);
        return f.length == 3 ? f[2] : s;
    }

    /** Keeps the push payload for the receiver and sends it as an event frame on its channel. */
    private void notify(User to, User from, String event, Pos pos, String message) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        Contact c = contactsOf(to.id).get(from.id);
        String name = c != null && c.name != null ? c.name : displayName(from);
        m.put("userId", "" + from.id);
        m.put("name", name);
        m.put("time", "" + now());
        m.put("event", event);
        String text;
        if (pos != null) {
            String label = pos.name != null ? pos.name : pos.address;
            if (label != null) {
                m.put("address", label);
            }
            if (pos.comment != null) {
                m.put("comment", pos.comment);
            }
            if (pos.photo != null) {
                m.put("photo", pos.photo);
            }
            if (pos.liveTo > 0) {
                m.put("liveTo", "" + pos.liveTo);
            }
            text = name + ": " + (pos.comment != null ? pos.comment : label);
        } else if (message != null) {
            if (!"ok".equalsIgnoreCase(message)) {
                m.put("comment", message);
            }
            text = name + ": " + message;
        } else if ("installation".equals(event)) {
            text = name + " установил приложение";
        } else {
            text = name + " спрашивает, где вы";
        }
        m.put("message", text);
        List<Map<String, String>> list = pushes.get(to.id);
        if (list == null) {
            pushes.put(to.id, list = new ArrayList<Map<String, String>>());
        }
        list.add(m);
        channels.send(to.id, gson.toJson(m));
    }

    private List<Item> historyOf(int owner, int other) {
        List<Item> list = history.get(owner + ":" + other);
        if (list == null) {
            history.put(owner + ":" + other, list = new ArrayList<Item>());
        }
        return list;
    }

    /** Newest first; limit 0 means all. */
    private List<Object> historyJson(int owner, int other, int limit, int offset) {
        List<Item> all = historyOf(owner, other);
        List<Object> list = new ArrayList<Object>();
        for (int i = Math.max(0, offset); i < all.size() && (limit <= 0 || list.size() < limit); i++) {
            Item it = all.get(i);
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            m.put("id", it.id);
            m.put("time", iso(it.time));
            m.put("incoming", it.incoming);
            if (it.message != null) {
                m.put("message", it.message);
            }
            if (it.position != null) {
                m.put("position", posJson(it.position));
            }
            list.add(m);
        }
        return list;
    }

    // ------------------------------------------------------------------ places

    private List<Place> placesOf(int owner) {
        List<Place> list = places.get(owner);
        if (list == null) {
            places.put(owner, list = new ArrayList<Place>());
        }
        return list;
    }

    private List<Object> near(Map<String, String> p) {
        if (!p.containsKey("latitude") || !p.containsKey("longitude")) {
            throw new Fail(400, "latitude and longitude are required");
        }
        double lat = toDouble(p.get("latitude")), lng = toDouble(p.get("longitude"));
        String query = empty(p.get("query")) ? null : p.get("query").toLowerCase(Locale.ROOT);
        // more=true: the next, farther batch (between NEAR_RADIUS and NEAR_MORE_RADIUS)
        boolean more = "true".equals(p.get("more"));
        List<Place> found = new ArrayList<Place>();
        for (Place pl : known) {
            double d = distance(lat, lng, pl.latitude, pl.longitude);
            if ((more ? d > NEAR_RADIUS && d <= NEAR_MORE_RADIUS : d <= NEAR_RADIUS) && (query == null
                    || (pl.name + " " + pl.address + " " + pl.type).toLowerCase(Locale.ROOT).contains(query))) {
                found.add(pl);
            }
        }
        found.sort((a, b) -> Double.compare(distance(lat, lng, a.latitude, a.longitude), distance(lat, lng, b.latitude, b.longitude)));
        List<Object> list = new ArrayList<Object>();
        for (Place pl : found) {
            list.add(placeJson(pl, (int) Math.round(distance(lat, lng, pl.latitude, pl.longitude))));
        }
        return list;
    }

    /** The address of the nearest known place within 300 m, else the coordinates. */
    private String addressAt(double lat, double lng) {
        Place best = null;
        for (Place pl : known) {
            if (distance(lat, lng, pl.latitude, pl.longitude) <= 300 && (best == null
                    || distance(lat, lng, pl.latitude, pl.longitude) < distance(lat, lng, best.latitude, best.longitude))) {
                best = pl;
            }
        }
        return best != null ? best.address : String.format(Locale.US, "%.5f, %.5f", lat, lng);
    }

    private void loadPlaces() throws Exception {
        String file = System.getProperty("priveza.stub.places", "stubs/stubserver/places.csv");
        List<String> lines;
        if (Files.exists(Paths.get(file))) {
            lines = Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8);
        } else {
            InputStream in = StubServer.class.getResourceAsStream("places.csv");
            lines = in == null ? new ArrayList<String>() : new ArrayList<String>(List.of(new String(readAll(in), StandardCharsets.UTF_8).split("\n")));
        }
        for (String line : lines) {
            String[] f = line.trim().split(";");
            if (f.length == 6 && !f[0].equals("id")) {
                Place pl = new Place();
                pl.id = toInt(f[0]);
                pl.name = f[1];
                pl.address = f[2];
                pl.type = f[3];
                pl.latitude = toDouble(f[4]);
                pl.longitude = toDouble(f[5]);
                pl.radius = 80;
                known.add(pl);
            }
        }
    }

    // ------------------------------------------------------------------ directions

    /** Google Directions' JSON shape for the straight segment between origin and destination. */
    private Object directions(Map<String, String> p) {
        Map<String, Object> r = new LinkedHashMap<String, Object>();
        double[] from = latLng(p.get("origin")), to = latLng(p.get("destination"));
        if (from == null || to == null) {
            r.put("status", "INVALID_REQUEST");
            r.put("routes", new ArrayList<Object>());
            return r;
        }
        // Google Directions follows roads and reports steps, bounds and a summary; this stub gives
        // one leg along a single straight segment with the haversine distance, no steps, and a
        // time at a fixed speed per mode (5, 15, else 30 km/h), so 1000 m walking gives 720 s,
        // shown as 12 мин.
        int meters = (int) Math.round(distance(from[0], from[1], to[0], to[1]));
        double speed = "walking".equals(p.get("mode")) ? 5 : "bicycling".equals(p.get("mode")) ? 15 : 30; // km/h
        long seconds = Math.round(meters / (speed / 3.6));
        Map<String, Object> leg = new LinkedHashMap<String, Object>();
        leg.put("distance", valueText(meters, meters < 1000 ? meters + " м" : String.format(Locale.US, "%.1f км", meters / 1000.0)));
        leg.put("duration", valueText(seconds, Math.max(1, seconds / 60) + " мин."));
        leg.put("start_location", point(from));
        leg.put("end_location", point(to));
        Map<String, Object> route = new LinkedHashMap<String, Object>();
        route.put("legs", Collections.singletonList(leg));
        route.put("overview_polyline", Collections.singletonMap("points", encodePolyline(from, to)));
        r.put("status", "OK");
        r.put("routes", Collections.singletonList(route));
        return r;
    }

    private static Map<String, Object> valueText(long value, String text) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("value", value);
        m.put("text", text);
        return m;
    }

    private static Map<String, Object> point(double[] ll) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("lat", ll[0]);
        m.put("lng", ll[1]);
        return m;
    }

    private static double[] latLng(String s) {
        try {
            String[] f = s.split(",");
            return new double[] {Double.parseDouble(f[0].trim()), Double.parseDouble(f[1].trim())};
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The encoded polyline algorithm: deltas of 1e-5 degrees, zigzag, 5-bit groups + 63. */
    static String encodePolyline(double[]... points) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] pt : points) {
            long lat = Math.round(pt[0] * 1e5), lng = Math.round(pt[1] * 1e5);
            encodeValue(lat - lastLat, sb);
            encodeValue(lng - lastLng, sb);
            lastLat = lat;
            lastLng = lng;
        }
        return sb.toString();
    }

    private static void encodeValue(long v, StringBuilder sb) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }

    // ------------------------------------------------------------------ test control (/stub/...)

    private Object control(String method, String what, Map<String, String> p) {
        switch (what) {
            case "reset": {
                // keepSince: /app/result actions from then on stay (the app's start may come before a test's reset)
                List<Map<String, Object>> kept = new ArrayList<Map<String, Object>>();
                for (Map<String, Object> m : results) {
                    if (p.containsKey("keepSince") && (Long) m.get("time") >= toLong(p.get("keepSince"))) {
                        kept.add(m);
                    }
                }
                reset();
                results.addAll(kept);
                return data(true);
            }
            case "clock":
                clockOffset += toLong(p.get("shift"));
                return data(now());
            case "sms": {
                Code c = codes.get(normalize(p.get("msisdn")));
                if (c == null) {
                    throw new Fail(1404, "No code for " + p.get("msisdn"));
                }
                Map<String, Object> m = new LinkedHashMap<String, Object>();
                m.put("code", c.code);
                m.put("time", c.issued);
                m.put("attempts", c.attempts);
                return data(m);
            }
            case "users": {
                String msisdn = normalize(p.get("msisdn"));
                if (empty(msisdn)) {
                    throw new Fail(400, "msisdn is required");
                }
                User u = register(msisdn, empty(p.get("name")) ? null : p.get("name"), empty(p.get("deviceType")) ? "android" : p.get("deviceType"));
                Map<String, Object> m = userJson(u);
                m.put("accessToken", u.token);
                return data(m);
            }
            case "contacts": {
                User owner = users.get(toInt(p.get("userId")));
                if (owner == null) {
                    throw new Fail(1404, "No user " + p.get("userId"));
                }
                if ("POST".equals(method)) {
                    User other = users.get(toInt(p.get("contactId")));
                    addContact(owner, other != null ? other.msisdn : p.get("msisdn"), p.get("name"), true);
                }
                List<Object> list = new ArrayList<Object>();
                for (Contact c : sorted(owner.id)) {
                    list.add(contactJson(c));
                }
                return data(list);
            }
            case "activity": {
                User from = users.get(toInt(p.get("from")));
                if (from == null) {
                    throw new Fail(1404, "No user " + p.get("from"));
                }
                int to = toInt(p.get("to"));
                if (!contactsOf(from.id).containsKey(to) && users.containsKey(to)) {
                    addContact(from, users.get(to).msisdn, null, false);
                }
                activity(from, to, p);
                return data(historyJson(from.id, to, 0, 0));
            }
            case "history":
                return data(historyJson(toInt(p.get("userId")), toInt(p.get("contactId")), 0, 0));
            case "pushes": {
                List<Map<String, String>> list = pushes.get(toInt(p.get("userId")));
                return data(list != null ? list : new ArrayList<Object>());
            }
            case "results":
                return data(results);
            case "purchase": {
                // a paid period for the SKU's feature: N months from now (or from the current end)
                User u = users.get(toInt(p.get("userId")));
                String sku = p.get("sku");
                if (u == null || empty(sku)) {
                    throw new Fail(400, "userId and sku are required");
                }
                java.util.regex.Matcher mm = java.util.regex.Pattern.compile("\\.month\\.(\\d+)$").matcher(sku);
                long months = mm.find() ? Long.parseLong(mm.group(1)) : 1;
                Map<String, Long> subs = subscriptions.get(u.id);
                if (subs == null) {
                    subscriptions.put(u.id, subs = new HashMap<String, Long>());
                }
                subs.put(feature(sku), Math.max(now(), activeTo(u.id, feature(sku))) + months * 30 * 24 * 3600 * 1000L);
                return data(userJson(u));
            }
            case "calls": {
                List<Long> list = calls.get(toInt(p.get("userId")));
                return data(list != null ? list : new ArrayList<Object>());
            }
            case "lock":
                locked.add(toInt(p.get("userId")));
                return data(true);
            case "app":
                if (p.containsKey("versionCode")) {
                    versionCode = toInt(p.get("versionCode"));
                }
                if (p.containsKey("apkLink")) {
                    apkLink = p.get("apkLink");
                }
                return data(true);
            case "frames":
                return data(frames);
            case "frame":
                channels.send(toInt(p.get("to")), p.get("text"));
                return data(true);
            default:
                throw new Fail(404, "No such call: " + method + " /stub/" + what);
        }
    }

    // ------------------------------------------------------------------ WebSocket channels

    /** Routes tracking frames ["type",sender,receiver,...] to the receiver's channel; "ping" keeps a channel open. */
    class Channels extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);

        Channels(int port) {
            super(new InetSocketAddress("127.0.0.1", port));
            setReuseAddr(true);
            setDaemon(true);
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            String path = handshake.getResourceDescriptor();
            int q = path.indexOf('?');
            path = q >= 0 ? path.substring(0, q) : path;
            conn.setAttachment(path.substring(path.lastIndexOf('/') + 1));
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            String text = message.trim();
            if (text.equals("ping")) {
                return;
            }
            try {
                List<?> a = gson.fromJson(text, List.class);
                int receiver = (int) Double.parseDouble(a.get(2).toString());
                synchronized (StubServer.this) {
                    frames.add(text);
                }
                send(receiver, text);
            } catch (RuntimeException e) {
                // not a tracking frame: dropped
            }
        }

        /** Frames are URL-encoded: the client URL-decodes every frame it gets. */
        void send(int userId, String text) {
            String hash = channelHash(userId);
            String encoded = URLEncoder.encode(text, StandardCharsets.UTF_8);
            for (WebSocket c : getConnections()) {
                if (hash.equals(c.getAttachment()) && c.isOpen()) {
                    c.send(encoded);
                }
            }
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        }

        @Override
        public void onError(WebSocket conn, Exception e) {
            if (conn == null) {
                e.printStackTrace();
            }
        }

        @Override
        public void onStart() {
            started.countDown();
        }
    }

    static String channelHash(int userId) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(("user:" + userId + ":" + SALT).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------ JSON shapes

    private static Map<String, Object> data(Object d) {
        return Collections.singletonMap("data", d);
    }

    private static Map<String, Object> error(int code, String message) {
        Map<String, Object> e = new LinkedHashMap<String, Object>();
        e.put("code", code);
        e.put("message", message);
        return Collections.singletonMap("error", e);
    }

    private Map<String, Object> userJson(User u) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("id", u.id);
        m.put("msisdn", u.msisdn);
        m.put("name", u.name);
        m.put("picture", u.picture);
        m.put("msisdnVerified", u.verified);
        m.put("callNotify", u.callNotify);
        if (activeTo(u.id, "callnotify") > 0) {
            m.put("callNotifyActiveTo", iso(activeTo(u.id, "callnotify")));
        }
        if (activeTo(u.id, "autoreply") > 0) {
            m.put("autoreplyActiveTo", iso(activeTo(u.id, "autoreply")));
        }
        return m;
    }

    private Map<String, Object> contactJson(Contact c) {
        User u = users.get(c.id);
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("id", c.id);
        m.put("name", c.name != null ? c.name : u.name);
        m.put("picture", u.picture);
        m.put("msisdn", u.msisdn);
        m.put("request", c.request);
        m.put("viewed", c.viewed);
        if (c.requestTime > 0) {
            m.put("requestTime", iso(c.requestTime));
        }
        if (c.time > 0) {
            m.put("time", iso(c.time));
        }
        if (c.requestedTime > 0) {
            m.put("requestedTime", iso(c.requestedTime));
        }
        m.put("deviceType", u.deviceType);
        m.put("msisdnVerified", u.verified);
        // the contact can get call notify: it has it on and paid
        m.put("callNotify", u.callNotify && activeTo(u.id, "callnotify") > now());
        if (activeTo(u.id, "callnotify") > 0) {
            m.put("callNotifyActiveTo", iso(activeTo(u.id, "callnotify")));
        }
        m.put("settingsPage", base + "/billing?contactId=" + c.id);
        if (c.liveTo > 0) {
            m.put("liveTo", iso(c.liveTo));
        }
        if (c.position != null) {
            m.put("position", posJson(c.position));
        }
        return m;
    }

    private static Map<String, Object> posJson(Pos pos) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("latitude", pos.latitude);
        m.put("longitude", pos.longitude);
        m.put("radius", pos.radius);
        m.put("time", iso(pos.time));
        m.put("address", pos.address);
        m.put("name", pos.name);
        m.put("photo", pos.photo);
        m.put("comment", pos.comment);
        return m;
    }

    private static Map<String, Object> placeJson(Place pl, Integer distance) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("id", distance == null ? pl.id : 0); // a near place is nobody's own place
        m.put("latitude", pl.latitude);
        m.put("longitude", pl.longitude);
        m.put("radius", pl.radius);
        m.put("address", pl.address != null ? pl.address : "");
        m.put("name", pl.name);
        if (distance != null) {
            m.put("distance", distance);
            m.put("type", pl.type);
        }
        return m;
    }

    /** ISO-8601 with the Moscow offset, e.g. 2014-05-01T12:00:00+04:00. */
    static String iso(long time) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("Europe/Moscow"));
        return f.format(new Date(time));
    }

    // ------------------------------------------------------------------ small helpers

    private static String displayName(User u) {
        return u.name != null ? u.name : "+" + u.msisdn;
    }

    private static String deviceType(String userAgent) {
        return userAgent != null && userAgent.contains("Android") ? "android" : null;
    }

    /** Digits only; a Russian 8XXXXXXXXXX becomes 7XXXXXXXXXX. */
    static String normalize(String msisdn) {
        if (msisdn == null) {
            return null;
        }
        String d = msisdn.replaceAll("\\D", "");
        return d.length() == 11 && d.startsWith("8") ? "7" + d.substring(1) : d;
    }

    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static Map<String, String> parseForm(String s) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        if (s != null) {
            for (String pair : s.split("&")) {
                if (!pair.isEmpty()) {
                    int i = pair.indexOf('=');
                    String k = i >= 0 ? pair.substring(0, i) : pair, v = i >= 0 ? pair.substring(i + 1) : "";
                    m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
                }
            }
        }
        return m;
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int r; (r = in.read(buf)) > 0; ) {
            out.write(buf, 0, r);
        }
        return out.toByteArray();
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static int toInt(String s) {
        try {
            return (int) Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static long toLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static double toDouble(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            throw new Fail(400, "Not a number: " + s);
        }
    }
}
