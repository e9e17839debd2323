// Stands in for the app's REST backend (R.string.api_url): an in-memory HTTP server for local runs and tests.
// Run: java stubs/backend/BackendServer.java 18765    In-process: BackendServer.start(18765), reset(), stop().
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.Period;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {
    static class User {
        int id;
        String email, password, thirdpartyId, secret, displayName, firstname, lastname, location;
        String birthdate = "", sex = "", description = "", deviceType, deviceId, registrationId;
        String metric = "km", distance = "0", minAge = "18", maxAge = "75", gender = "both";
        Double lat, lng;
        boolean hidden;
        List<Integer> photos = new ArrayList<>();
        Set<Integer> favorites = new LinkedHashSet<>(), blocks = new LinkedHashSet<>();
        List<Note> notes = new ArrayList<>();
    }

    static class Note {
        int id, sender;
        boolean seen;
    }

    record Res(int code, String type, byte[] body) {}

    private static final String HELD = "backend.BackendServer.";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static BackendServer instance;

    private final int port;
    private final HttpServer server;
    private final ExecutorService pool;
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<Integer, byte[]> files = new HashMap<>();
    private final Set<String> chats = new LinkedHashSet<>();
    private final List<String> reports = new ArrayList<>();
    /** One id counter for users, photos and notes in the whole JVM, held in the system properties like the
     *  live server, so ids stay unique after a reset or another class loader's copy taking the port over. */
    private static final AtomicInteger IDS =
            (AtomicInteger) System.getProperties().computeIfAbsent(HELD + "ids", k -> new AtomicInteger());

    private BackendServer(int port) throws IOException {
        this.port = port;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-" + port);
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Starts the server on localhost:port, or returns the one this class already runs there. The live
     * HttpServer is noted in the system properties, so a copy of this class in another class loader
     * (another Robolectric sandbox) stops it and takes the port over.
     */
    public static synchronized BackendServer start(int port) throws IOException {
        Properties held = System.getProperties();
        if (instance != null && instance.port == port && held.get(HELD + port) == instance.server) return instance;
        if (instance != null) instance.stop();
        if (held.get(HELD + port) instanceof HttpServer other) other.stop(0);
        for (int tries = 0; ; tries++) {
            try {
                instance = new BackendServer(port);
                break;
            } catch (BindException e) {
                if (tries > 50) throw e;
                try { Thread.sleep(100); } catch (InterruptedException ie) { throw new IOException(ie); }
            }
        }
        held.put(HELD + port, instance.server);
        return instance;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18765;
        start(port);
        System.out.println("Backend stand-in listening on http://localhost:" + port);
        Thread.currentThread().join();
    }

    public synchronized void stop() {
        server.stop(0);
        pool.shutdownNow();
        System.getProperties().remove(HELD + port, server);
        if (instance == this) instance = null;
    }

    /** Forgets every user, token, photo, chat, notification and report; ids keep counting. */
    public synchronized void reset() {
        users.clear();
        tokens.clear();
        files.clear();
        chats.clear();
        reports.clear();
    }

    /** The reports received, e.g. "photo 3 by 1", "profile 2 by 1". */
    public synchronized List<String> reports() {
        return new ArrayList<>(reports);
    }

    // ---- HTTP plumbing

    private void handle(HttpExchange ex) throws IOException {
        Res res;
        try {
            String path = ex.getRequestURI().getPath();
            while (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
            Map<String, List<String>> p = new LinkedHashMap<>();
            Map<String, List<byte[]>> parts = new LinkedHashMap<>();
            form(ex.getRequestURI().getRawQuery(), p);
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
            if (type.startsWith("multipart/") && b.find()) multipart(body, b.group(1), p, parts);
            else form(new String(body, StandardCharsets.UTF_8), p);
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
            synchronized (this) {
                res = route(ex.getRequestMethod(), path, p, parts, token);
            }
        } catch (Exception e) {
            res = error(500, "server", String.valueOf(e));
        }
        ex.getResponseHeaders().set("Content-Type", res.type);
        if (res.body.length == 0) {
            ex.sendResponseHeaders(res.code, -1);
        } else {
            ex.sendResponseHeaders(res.code, res.body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(res.body);
            }
        }
        ex.close();
    }

    private static void form(String s, Map<String, List<String>> p) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            p.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
    }

    private static void multipart(byte[] body, String boundary, Map<String, List<String>> p, Map<String, List<byte[]>> parts) {
        byte[] dash = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] end = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int i = indexOf(body, dash, 0);
        while (i >= 0) {
            int s = i + dash.length;
            if (s + 1 < body.length && body[s] == '-' && body[s + 1] == '-') break;
            int h = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), s);
            int next = h < 0 ? -1 : indexOf(body, end, h + 4);
            if (next < 0) break;
            String head = new String(body, s, h - s, StandardCharsets.UTF_8);
            Matcher n = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(head);
            if (n.find()) {
                byte[] content = Arrays.copyOfRange(body, h + 4, next);
                if (head.contains("filename=")) parts.computeIfAbsent(n.group(1), x -> new ArrayList<>()).add(content);
                else p.computeIfAbsent(n.group(1), x -> new ArrayList<>()).add(new String(content, StandardCharsets.UTF_8));
            }
            i = next + 2;
        }
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static String one(Map<String, List<String>> p, String key) {
        List<String> v = p.get(key);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    /** Matches "METHOD /a/{x}/b" against the request: "*" takes any segment; returns the taken ones. */
    private static String[] at(String method, String path, String pattern) {
        String[] want = pattern.split(" ", 2), w = want[1].split("/"), s = path.split("/");
        if (!want[0].equals(method) || w.length != s.length) return null;
        List<String> got = new ArrayList<>();
        for (int i = 0; i < w.length; i++) {
            if (w[i].equals("*")) got.add(s[i]);
            else if (!w[i].equals(s[i])) return null;
        }
        return got.toArray(new String[0]);
    }

    // ---- answers

    private static Res json(int code, Object o) {
        return new Res(code, "application/json; charset=utf-8", toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    private static Res data(Object o) {
        return json(200, m("data", o));
    }

    private static Res error(int code, String field, String message) {
        return json(code, m("errors", m(field, List.of(message))));
    }

    private static final Res DONE = new Res(204, "text/plain", new byte[0]);

    private static Res html(String s) {
        return new Res(200, "text/html; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) map.put((String) kv[i], kv[i + 1]);
        return map;
    }

    static String toJson(Object o) {
        StringBuilder b = new StringBuilder();
        write(b, o);
        return b.toString();
    }

    private static void write(StringBuilder b, Object o) {
        if (o == null) {
            b.append("null");
        } else if (o instanceof Map<?, ?> map) {
            b.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : map.entrySet()) {
                b.append(sep);
                write(b, String.valueOf(e.getKey()));
                b.append(':');
                write(b, e.getValue());
                sep = ",";
            }
            b.append('}');
        } else if (o instanceof Collection<?> c) {
            b.append('[');
            String sep = "";
            for (Object x : c) {
                b.append(sep);
                write(b, x);
                sep = ",";
            }
            b.append(']');
        } else if (o instanceof Number || o instanceof Boolean) {
            b.append(o);
        } else {
            b.append('"');
            for (char c : o.toString().toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        }
    }

    // ---- the API

    private Res route(String method, String path, Map<String, List<String>> p, Map<String, List<byte[]>> parts, String token) {
        String[] a;
        if (at(method, path, "GET /tos") != null)
            return html("<h2>Terms of service</h2><p>Be kind and honest. Only adults may use the service. "
                    + "Report photos or profiles that break these terms; we may remove them and block their owners.</p>");
        if (at(method, path, "GET /privacy-policy") != null)
            return html("<h2>Privacy policy</h2><p>We keep your account, profile, photos and filters to match you "
                    + "with other users. Hidden profiles are not shown to others. We share nothing with third parties.</p>");
        if ((a = at(method, path, "GET /files/*")) != null) {
            byte[] bytes = files.get(number(a[0].replaceFirst("\\.jpg$", "")));
            return bytes == null ? error(404, "file", "not found") : new Res(200, "image/jpeg", bytes);
        }
        if (at(method, path, "POST /users/register") != null) return register(p);
        if (at(method, path, "POST /users/authenticate") != null) return authenticate(p);

        Integer meId = tokens.get(token);
        if (meId == null) return error(401, "token", "invalid token");
        User me = users.get(meId);

        if (at(method, path, "POST /users/logout") != null) {
            tokens.remove(token);
            return DONE;
        }
        if (at(method, path, "GET /users/profile") != null)
            return data(m("id", me.id, "display_name", me.displayName, "firstname", me.firstname, "lastname", me.lastname,
                    "birthdate", me.birthdate, "sex", me.sex, "description", me.description, "location", me.location,
                    "profile_hidden", me.hidden, "profilePicture", picture(me)));
        if (at(method, path, "PUT /users/filters") != null) {
            me.metric = Objects.requireNonNullElse(one(p, "distance_metric"), me.metric);
            me.distance = Objects.requireNonNullElse(one(p, "distance"), me.distance);
            me.minAge = Objects.requireNonNullElse(one(p, "min_age"), me.minAge);
            me.maxAge = Objects.requireNonNullElse(one(p, "max_age"), me.maxAge);
            me.gender = Objects.requireNonNullElse(one(p, "gender"), me.gender);
            List<Object> out = new ArrayList<>();
            for (User u : users.values()) if (matches(me, u)) out.add(listed(u));
            return data(out);
        }
        if (at(method, path, "GET /users/blocks") != null) {
            List<Object> out = new ArrayList<>();
            for (int id : me.blocks) out.add(m("id", id, "name", users.get(id).displayName, "profilePicture", picture(users.get(id))));
            return data(out);
        }
        if (at(method, path, "POST /photos/reports") != null) {
            reports.add("photo " + one(p, "photo_id") + " by " + me.id);
            return DONE;
        }
        if (at(method, path, "POST /users/reports/profile") != null) {
            reports.add("profile " + one(p, "target_id") + " by " + me.id);
            return DONE;
        }
        if (at(method, path, "GET /chats") != null) return chats(me);
        if (at(method, path, "GET /notifications") != null) {
            boolean mark = "true".equals(one(p, "mark_as_seen"));
            List<Object> out = new ArrayList<>();
            for (int i = me.notes.size() - 1; i >= 0; i--) {
                Note n = me.notes.get(i);
                User s = users.get(n.sender);
                Map<String, Object> sender = m("id", s.id, "name", s.displayName);
                if (!s.photos.isEmpty()) sender.put("profilePicture", picture(s));
                out.add(m("id", n.id, "seen", n.seen, "sender", m("data", sender)));
                if (mark) n.seen = true;
            }
            return data(out);
        }
        if ((a = at(method, path, "GET /users/*")) != null) {
            User u = users.get(number(a[0]));
            return u == null ? error(404, "user", "not found") : profile(me, u);
        }
        if ((a = at(method, path, "PUT /users/*")) != null) {
            if (number(a[0]) != me.id) return error(403, "user", "not allowed");
            return edit(me, p);
        }

        // the calls below act on /users/{me}/...: the path's user must be the token's
        String[] s = path.split("/");
        if (s.length < 4 || !s[1].equals("users")) return error(404, "path", "not found");
        if (number(s[2]) != me.id) return error(403, "user", "not allowed");
        if (at(method, path, "GET /users/*/photos") != null) return photos(me, me.photos);
        if (at(method, path, "POST /users/*/photos") != null) {
            List<byte[]> uploads = parts.getOrDefault("photos[]", List.of());
            if (uploads.isEmpty()) return error(422, "photos", "no photo sent");
            List<Integer> added = new ArrayList<>();
            for (byte[] bytes : uploads) {
                int photo = IDS.incrementAndGet();
                files.put(photo, bytes);
                me.photos.add(photo);
                added.add(photo);
            }
            return photos(me, added);
        }
        if ((a = at(method, path, "DELETE /users/*/photos/*")) != null) {
            Integer pid = number(a[1]);
            if (!me.photos.remove(pid)) return error(404, "photo", "not found");
            files.remove(pid);
            return DONE;
        }
        if (at(method, path, "POST /users/*/photos/ranks") != null) {
            List<Integer> order = new ArrayList<>();
            for (String id : p.getOrDefault("photo_rankings[]", List.of())) {
                Integer pid = number(id);
                if (!me.photos.contains(pid) || order.contains(pid)) return error(422, "photo_rankings", "unknown photo " + id);
                order.add(pid);
            }
            for (Integer pid : me.photos) if (!order.contains(pid)) order.add(pid);
            me.photos = order;
            return photos(me, me.photos);
        }
        if (at(method, path, "GET /users/*/favorites") != null) {
            List<Object> out = new ArrayList<>();
            for (int id : me.favorites) if (!blocked(me, users.get(id))) out.add(listed(users.get(id)));
            return data(out);
        }
        if ((a = at(method, path, "POST /users/*/*/*")) != null) {
            User u = users.get(number(a[2]));
            if (u == null || u == me) return error(404, "user", "not found");
            switch (a[1]) {
                case "favorites":
                    if (me.favorites.add(u.id)) {
                        Note n = new Note();
                        n.id = IDS.incrementAndGet();
                        n.sender = me.id;
                        u.notes.add(n);
                    }
                    chats.add(pair(me, u));
                    return DONE;
                case "unfavorites": me.favorites.remove(u.id); return DONE;
                case "blocks": me.blocks.add(u.id); return DONE;
                case "unblocks": me.blocks.remove(u.id); return DONE;
                default:
            }
        }
        return error(404, "path", "not found");
    }

    private Res register(Map<String, List<String>> p) {
        String third = one(p, "thirdparty_app_id"), email = one(p, "email"), password = one(p, "password");
        boolean byThird = third != null && !third.isEmpty() && !"email".equals(one(p, "sign_up_method"));
        if (byThird) {
            for (User u : users.values())
                if (third.equals(u.thirdpartyId)) return error(422, "thirdparty_app_id", "has already been taken");
        } else {
            if (email == null || email.isEmpty()) return error(422, "email", "can't be blank");
            for (User u : users.values())
                if (email.equalsIgnoreCase(u.email)) return error(422, "email", "has already been taken");
            if (password == null || password.isEmpty()) return error(422, "password", "can't be blank");
            if (!password.equals(one(p, "password_confirmation")))
                return error(422, "password_confirmation", "doesn't match password");
        }
        User u = new User();
        u.id = IDS.incrementAndGet();
        u.email = byThird ? null : email;
        u.password = byThird ? null : password;
        u.thirdpartyId = byThird ? third : null;
        u.secret = randomHex(16);
        users.put(u.id, u);
        return data(m("id", u.id, "email", u.email, "thirdparty_app_id", u.thirdpartyId));
    }

    private Res authenticate(Map<String, List<String>> p) {
        String third = one(p, "thirdparty_app_id"), email = one(p, "email"), password = one(p, "password");
        User found = null;
        for (User u : users.values()) {
            if (third != null && !third.isEmpty() ? third.equals(u.thirdpartyId)
                    : email != null && email.equalsIgnoreCase(u.email) && Objects.equals(password, u.password)) found = u;
        }
        if (found == null) return error(401, "credentials", "invalid email or password");
        found.deviceType = one(p, "device_type");
        found.deviceId = one(p, "device_id");
        found.registrationId = one(p, "registration_id");
        String token = randomHex(20);
        tokens.put(token, found.id);
        return json(200, m("data", user(found), "meta", m("auth-token", token)));
    }

    private Res edit(User me, Map<String, List<String>> p) {
        if (p.containsKey("display_name")) me.displayName = one(p, "display_name");
        if (p.containsKey("hide_profile")) me.hidden = "1".equals(one(p, "hide_profile")) || "true".equals(one(p, "hide_profile"));
        if (p.containsKey("firstname")) me.firstname = one(p, "firstname");
        if (p.containsKey("lastname")) me.lastname = one(p, "lastname");
        if (p.containsKey("birthdate")) me.birthdate = one(p, "birthdate");
        if (p.containsKey("description")) me.description = one(p, "description");
        if (p.containsKey("sex")) me.sex = one(p, "sex");
        if (p.containsKey("location")) me.location = one(p, "location");
        if (p.containsKey("lat")) me.lat = Double.valueOf(one(p, "lat"));
        if (p.containsKey("lng")) me.lng = Double.valueOf(one(p, "lng"));
        return data(user(me));
    }

    private Res profile(User me, User u) {
        Double km = km(me, u);
        String distance = km == null ? "? " + me.metric : Math.round(inMetric(km, me.metric)) + " " + me.metric;
        List<Object> photos = new ArrayList<>();
        for (int pid : u.photos) photos.add(m("id", pid, "url", url(pid)));
        return data(m("id", u.id, "display_name", u.displayName, "age", age(u), "distance", distance, "city", u.location,
                "description", u.description, "quickblox_id", quickbloxId(u), "quickblox_dialog_id", dialogId(me, u),
                "photos", m("data", photos)));
    }

    // a pair has a chat once either of them favourited the other (it stays after an unfavourite)
    private Res chats(User me) {
        List<Object> out = new ArrayList<>();
        List<String> pairs = new ArrayList<>(chats);
        Collections.reverse(pairs);
        for (String pair : pairs) {
            int a = Integer.parseInt(pair.split("-")[0]), b = Integer.parseInt(pair.split("-")[1]);
            User u = users.get(a == me.id ? b : a);
            if (a != me.id && b != me.id || blocked(me, u)) continue;
            out.add(m("contact", m("id", u.id, "name", u.displayName,
                            "profile_thumbnail_url", u.photos.isEmpty() ? "" : url(u.photos.get(0)), "quickblox_user_id", quickbloxId(u)),
                    "quickblox_dialog_id", dialogId(me, u), "last_message", "", "unread_messages_count", 0));
        }
        return data(out);
    }

    private Res photos(User me, List<Integer> which) {
        List<Object> out = new ArrayList<>();
        for (int pid : which) out.add(m("id", pid, "url", url(pid), "thumbnail_url", url(pid), "rank", me.photos.indexOf(pid) + 1));
        return data(out);
    }

    private Map<String, Object> user(User u) {
        return m("id", u.id, "email", u.email, "thirdparty_app_id", u.thirdpartyId, "quickblox_id", quickbloxId(u),
                "quickblox_secret", u.secret, "display_name", u.displayName,
                "user_filter", m("data", m("distance_metric", u.metric, "distance", u.distance, "min_age", u.minAge,
                        "max_age", u.maxAge, "gender", u.gender)),
                "profilePicture", picture(u));
    }

    private Map<String, Object> listed(User u) {
        return m("id", u.id, "display_name", u.displayName, "profilePicture", picture(u));
    }

    private Map<String, Object> picture(User u) {
        return u.photos.isEmpty() ? m() : m("url", url(u.photos.get(0)), "thumbnail_url", url(u.photos.get(0)));
    }

    private String url(int pid) {
        return "http://localhost:" + port + "/files/" + pid + ".jpg";
    }

    private boolean matches(User me, User u) {
        if (u == me || u.hidden || u.displayName == null || blocked(me, u)) return false;
        Integer age = age(u);
        if (age == null || age < Double.parseDouble(me.minAge) || age > Double.parseDouble(me.maxAge)) return false;
        if (!"both".equalsIgnoreCase(me.gender) && !me.gender.equalsIgnoreCase(u.sex)) return false;
        double max = Double.parseDouble(me.distance);
        Double km = km(me, u);
        return max == 0 || km == null || inMetric(km, me.metric) <= max;
    }

    private static boolean blocked(User a, User b) {
        return a.blocks.contains(b.id) || b.blocks.contains(a.id);
    }

    private static Integer age(User u) {
        try {
            return Period.between(LocalDate.parse(u.birthdate), LocalDate.now()).getYears();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Double km(User a, User b) {
        if (a.lat == null || a.lng == null || b.lat == null || b.lng == null) return null;
        double dLat = Math.toRadians(b.lat - a.lat), dLng = Math.toRadians(b.lng - a.lng);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a.lat)) * Math.cos(Math.toRadians(b.lat)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371.0 * Math.asin(Math.sqrt(h));
    }

    private static double inMetric(double km, String metric) {
        return metric.toLowerCase().startsWith("mi") ? km / 1.609344 : km;
    }

    private static String pair(User a, User b) {
        return Math.min(a.id, b.id) + "-" + Math.max(a.id, b.id);
    }

    /** The chat stand-in's login for user n is "user_" + md5(n); its id is that md5's first 7 hex digits. */
    static int quickbloxId(User u) {
        return Integer.parseInt(md5(String.valueOf(u.id)).substring(0, 7), 16);
    }

    /** The pair's chat dialog: 24 hex digits, the same from both sides. */
    static String dialogId(User a, User b) {
        return md5("dialog " + pair(a, b)).substring(0, 24);
    }

    private static Integer number(String s) {
        try {
            return Integer.valueOf(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String md5(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }
}
