// Stand-in for the app's server (not the real one): the REST API on api.example, written to
// shared/SERVER-API.md. All state is in memory; every reply is computed from earlier requests.
package stubserver;

import stubserver.Http.Req;
import stubserver.Http.Upload;
import stubserver.Model.*;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.function.Function;

final class Api {
    /** search_distance (km) of a new account. */
    static final int DEFAULT_SEARCH_DISTANCE = 100;
    static final String[] NOTIFICATION_SETTINGS =
            {"notifications_new_match", "notifications_new_message", "notifications_new_visit", "notifications_new_request"};
    /** Server zone: env STUB_TIME_ZONE, default UTC. Dates are "yyyy-MM-dd HH:mm:ss" in it; its id is system_time_zone. */
    static final String TZ = TimeZone.getTimeZone(Optional.ofNullable(System.getenv("STUB_TIME_ZONE")).orElse("UTC")).getID();
    static final ZoneId ZONE = ZoneId.of(TZ);
    static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZONE);
    private static final Set<String> OPEN = Set.of("user/signup", "user/activateuser", "user/login", "user/loginwithfacebook",
            "user/loginwithgoogle", "account/sendpasswordtoemail", "user/sendactivationmail", "notification/sendnotification");

    final Media media;
    final Path outbox, pushes, reportsFile;
    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<String, Integer> sessions = new HashMap<>();          // token -> user id
    final Map<Long, Integer> likes = new HashMap<>();               // (from,to) -> like_type
    final Set<Long> dislikes = new HashSet<>(), blocks = new HashSet<>(); // (from,to)
    final Map<Long, Match> matches = new HashMap<>();               // (min,max)
    final Map<Long, Visit> visits = new HashMap<>();                // (visitor,visited)
    final List<ConvRequest> requests = new ArrayList<>();           // pending only
    final Map<Integer, Conversation> convs = new LinkedHashMap<>();
    final List<LiveMsg> live = new ArrayList<>();
    final Map<Integer, Event> events = new LinkedHashMap<>();
    int nextUser = 1, nextConv = 1, nextMsg = 1, nextReq = 1, nextLive = 1, nextReport = 1;
    long seq = 1;
    private final Random rnd = new Random();

    Api(Media media, Path workDir) {
        this.media = media;
        outbox = workDir.resolve("outbox.txt");
        pushes = workDir.resolve("pushes.txt");
        reportsFile = workDir.resolve("reports.txt");
        for (Path p : List.of(outbox, pushes, reportsFile)) {
            try { Files.write(p, new byte[0]); } catch (IOException e) { throw new RuntimeException(e); }
        }
        seedEvents();
    }

    // ------------------------------------------------------------------ helpers

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, Object> ok(String message) {
        return obj("status", true, "status_code", 200, "message", message, "system_time_zone", TZ);
    }

    static Map<String, Object> fail(int code, String message) {
        return obj("status", false, "status_code", code, "message", message, "system_time_zone", TZ);
    }

    static long key(int a, int b) { return ((long) a << 32) | (b & 0xffffffffL); }
    static long pair(int a, int b) { return a < b ? key(a, b) : key(b, a); }
    static String fmt(long ms) { return FMT.format(Instant.ofEpochMilli(ms)); }
    static String blankToNull(String s) { return s == null || s.isBlank() || s.equals("null") ? null : s; }
    static String photo(User u) { String p = u.profilePhoto(); return p == null ? "" : p; }
    long now() { return System.currentTimeMillis(); }

    boolean blockedEither(int a, int b) { return blocks.contains(key(a, b)) || blocks.contains(key(b, a)); }
    boolean matched(int a, int b) { return matches.containsKey(pair(a, b)); }
    boolean visible(User u) { return u != null && u.userStatus == 1 && !u.disabled; }
    boolean hasSession(User u) { return sessions.containsValue(u.id); }

    User byLogin(String s) {
        if (s == null || s.isBlank()) return null;
        String t = s.trim();
        for (User u : users.values())
            if (t.equalsIgnoreCase(u.username) || t.equalsIgnoreCase(u.email)) return u;
        return null;
    }

    User byUsername(String s) {
        for (User u : users.values()) if (s.equalsIgnoreCase(u.username)) return u;
        return null;
    }

    User byEmail(String s) {
        if (s == null || s.isBlank()) return null;
        for (User u : users.values()) if (s.trim().equalsIgnoreCase(u.email)) return u;
        return null;
    }

    Conversation conv(int a, int b) {
        for (Conversation c : convs.values()) if (pair(c.a, c.b) == pair(a, b)) return c;
        return null;
    }

    /** The pair's conversation: by conversation_id when given and it belongs to the pair, else by the pair. */
    Conversation conv(Req r, int me, int other) {
        Integer id = r.intOrNull("conversation_id");
        Conversation c = id == null ? null : convs.get(id);
        if (c != null && pair(c.a, c.b) == pair(me, other)) return c;
        return conv(me, other);
    }

    ConvRequest pendingRequest(int from, int to) {
        for (ConvRequest q : requests) if (q.from == from && q.to == to) return q;
        return null;
    }

    static double haversine(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Distance in km (2 decimals) from (lat,lon) to where u last was; -1 when either position is unknown. */
    static double distance(Double lat, Double lon, User u) {
        if (lat == null || lon == null || u.lat == null || u.lon == null) return -1;
        return Math.round(haversine(lat, lon, u.lat, u.lon) * 100) / 100.0;
    }

    /** The viewer's position: request coordinates when both are valid, else the stored location. */
    static double[] viewerPos(Req r, User me) {
        Double lat = r.d("coordinates_latitude"), lon = r.d("coordinates_longitude");
        if (lat != null && lon != null && Math.abs(lat) <= 90 && Math.abs(lon) <= 180) return new double[]{lat, lon};
        if (me.lat != null && me.lon != null) return new double[]{me.lat, me.lon};
        return null;
    }

    static double distance(double[] pos, User u) {
        return pos == null ? -1 : distance(pos[0], pos[1], u);
    }

    int minutesAgo(User u) { return u.lastActivity == 0 ? -1 : (int) ((now() - u.lastActivity) / 60000); }

    static int age(String birthDate) {
        if (birthDate == null || birthDate.length() < 10) return 0;
        try {
            return Math.max(0, Period.between(LocalDate.parse(birthDate.substring(0, 10)), LocalDate.now(ZONE)).getYears());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** relation: 1 = I liked the user, 2 = I disliked the user, 0 = neither. */
    int relation(int me, int other) {
        return likes.containsKey(key(me, other)) ? 1 : dislikes.contains(key(me, other)) ? 2 : 0;
    }

    Map<String, Object> userJson(User u, User viewer, double[] pos) {
        List<Object> photos = new ArrayList<>();
        u.photos.forEach((order, file) -> photos.add(obj("photo_url", file, "photo_order", order)));
        return obj("user_id", u.id, "username", u.username, "gender", u.gender, "sexual_preference", u.sexualPreference,
                "looking_for", 0, "profile_photo_url", photo(u), "age", age(u.birthDate), "talkative", u.talkative,
                "relation", relation(viewer.id, u.id), "is_blocked_by_me", blocks.contains(key(viewer.id, u.id)) ? 1 : 0,
                "is_match", matched(viewer.id, u.id) ? 1 : 0, "last_activity_minutes_ago", minutesAgo(u),
                "distance", u == viewer && pos == null ? 0 : distance(pos, u), "firebase_token", u.firebaseToken,
                "has_token", hasSession(u) ? 1 : 0, "photos", photos);
    }

    Map<String, Object> detailsJson(User u, User viewer, double[] pos) {
        Map<String, Object> m = userJson(u, viewer, pos);
        m.put("about", ""); // no app path sets about or height
        m.put("birth_date", u.birthDate);
        m.put("height", 0);
        for (String f : Model.LOOKUPS.keySet()) {
            m.put(f, Model.code(u, f));
            m.put(f + "_description", Model.describe(f, Model.code(u, f)));
        }
        m.put("user_visit_count", u == viewer ? newVisits(u) : 0);
        return m;
    }

    /** One page: page is 1-based (<= 1 means the first), per_page falls back to def when <= 0. */
    static <T> List<T> page(List<T> all, Req r, int def) {
        int page = Math.max(1, r.i("page", 1)), per = r.i("per_page", def);
        if (per <= 0) per = def;
        long from = (long) (page - 1) * per;
        if (from >= all.size()) return new ArrayList<>();
        return new ArrayList<>(all.subList((int) from, (int) Math.min(all.size(), from + per)));
    }

    void appendLine(Path file, Object json) {
        try {
            Files.write(file, (Http.JSON.writeValueAsString(json) + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    String code() { return String.format("%06d", rnd.nextInt(1_000_000)); }

    String newSession(User u) {
        String t = Media.hex(16);
        sessions.put(t, u.id);
        return t;
    }

    void storeDevice(User u, Req r) {
        String ft = blankToNull(r.s("firebase_token"));
        if (ft != null) u.firebaseToken = ft;
        if (r.s("device_id") != null) u.deviceId = r.s("device_id");
        if (r.s("os_type") != null) u.osType = r.s("os_type");
        if (r.s("version") != null) u.version = r.s("version");
    }

    Map<String, Object> loginReply(User u, String token) {
        Map<String, Object> m = ok(u.userStatus == 1 ? "logged in" : "account not activated");
        m.put("token", token);
        m.put("user_id", u.id);
        m.put("username", u.username);
        m.put("user_status", u.userStatus);
        m.put("firebase_token", u.firebaseToken);
        m.put("talkative", u.talkative);
        m.put("user_settings", new LinkedHashMap<>(u.settings));
        m.put("user_data", List.of(userJson(u, u, null)));
        return m;
    }

    // ------------------------------------------------------------------ dispatch

    synchronized Map<String, Object> handle(Req r) {
        String path = r.path.replaceAll("^/+|/+$", "").toLowerCase(Locale.ROOT);
        User me = null;
        if (!OPEN.contains(path)) {
            String token = r.s("token");
            Integer owner = token == null ? null : sessions.get(token);
            Integer uid = r.intOrNull("user_id");
            if (owner == null || (uid != null && !uid.equals(owner)) || !users.containsKey(owner))
                return fail(500, "token invalid");
            me = users.get(owner);
            me.lastActivity = now();
        }
        try {
            return route(path, r, me);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return fail(400, "bad request: " + e);
        }
    }

    private Map<String, Object> route(String path, Req r, User me) {
        switch (path) {
            // ---- account / auth
            case "user/signup": return signup(r);
            case "user/activateuser": return activate(r);
            case "user/login": return login(r);
            case "user/loginwithfacebook": return social(r, "facebook_id", u -> u.facebookId, (u, id) -> u.facebookId = id);
            case "user/loginwithgoogle": return social(r, "google_id", u -> u.googleId, (u, id) -> u.googleId = id);
            case "user/validatetoken": return loginReply(me, r.s("token"));
            case "account/sendpasswordtoemail": return sendPassword(r);
            case "user/sendactivationmail": return sendActivation(r);
            case "user/updatefirebasetoken": me.firebaseToken = blankToNull(r.s("firebase_token")); return ok("firebase token updated");
            case "user/disableuseraccount":
                me.disabled = true;
                me.disableReason = r.s("user_disable_reason");
                sessions.values().removeIf(v -> v == me.id);
                return ok("account disabled");
            case "user/logout": sessions.remove(r.s("token")); return ok("logged out");
            case "user/reportuser": return report(r, me);
            // ---- own profile / settings
            case "user/updateusername": return updateUsername(r, me);
            case "user/updategender": return updateCode(r, me, "gender");
            case "user/updatesexualpreference": return updateCode(r, me, "sexual_preference");
            case "user/updateuserlocation": {
                Double lat = r.d("coordinates_latitude"), lon = r.d("coordinates_longitude");
                if (lat == null || lon == null || Math.abs(lat) > 90 || Math.abs(lon) > 180) return fail(400, "invalid coordinates");
                me.lat = lat;
                me.lon = lon;
                return ok("location updated");
            }
            case "user/getusersearchsettings": {
                Map<String, Object> m = ok("ok");
                m.put("result", obj("search_distance", me.searchDistance, "blocked_users_count", blockedBy(me).size(),
                        "talkative", me.talkative, "filter_male", me.filterMale, "filter_female", me.filterFemale,
                        "filter_transgender", me.filterTransgender));
                return m;
            }
            case "user/updateusersearchsettings": {
                Integer d = r.intOrNull("search_distance");
                if (d == null || d < 0) return fail(400, "invalid search_distance");
                me.searchDistance = d;
                return ok("search distance updated");
            }
            case "user/updateuserfiltersettings": {
                Integer m = r.intOrNull("filter_male"), f = r.intOrNull("filter_female"), t = r.intOrNull("filter_transgender");
                if (m != null) me.filterMale = m != 0 ? 1 : 0;
                if (f != null) me.filterFemale = f != 0 ? 1 : 0;
                if (t != null) me.filterTransgender = t != 0 ? 1 : 0;
                return ok("filters updated");
            }
            case "user/settalkativemode": {
                Integer t = r.intOrNull("talkative");
                if (t == null) return fail(400, "talkative missing");
                me.talkative = t != 0 ? 1 : 0;
                return ok("talkative mode updated");
            }
            case "user/gettalkativemode": { Map<String, Object> m = ok("ok"); m.put("talkative", me.talkative); return m; }
            case "user/updateusersettings": return updateSetting(r, me);
            case "user/getdetaildescriptions": {
                String t = Objects.toString(r.s("table_name"), "").toLowerCase(Locale.ROOT).replaceAll("_descriptions?$", "");
                Map<Integer, String> table = Model.LOOKUPS.get(t);
                if (table == null) return fail(404, "unknown table_name");
                List<Object> list = new ArrayList<>();
                table.forEach((id, d) -> list.add(obj(t + "_id", id, t + "_description", d)));
                Map<String, Object> m = ok("ok");
                m.put("result", list);
                return m;
            }
            case "user/userdetails": return userDetails(r, me);
            // ---- discovery
            case "user/getusersnearby": return nearby(r, me, false);
            case "user/gettalkativeusers": return nearby(r, me, true);
            // ---- likes / matches
            case "user/likeuser": return like(r, me);
            case "user/dislikeuser": {
                User t = users.get(r.i("dislike_user_id", 0));
                if (t == null || t == me) return fail(404, "user not found");
                dislikes.add(key(me.id, t.id));
                likes.remove(key(me.id, t.id));
                return ok("user disliked");
            }
            case "user/getusermatches": {
                Map<String, Object> m = ok("ok");
                List<Object> list = matchList(me, viewerPos(r, me));
                m.put("result", list);
                m.put("matches_data", list);
                return m;
            }
            case "user/deletematch": {
                int other = r.i("match_user_id", 0);
                if (matches.remove(pair(me.id, other)) == null) return fail(404, "no match with this user");
                likes.remove(key(me.id, other));
                return ok("match deleted");
            }
            // ---- visits
            case "user/getuservisits": return userVisits(me);
            case "user/getusernewvisitscount": { Map<String, Object> m = ok("ok"); m.put("result", newVisits(me)); return m; }
            // ---- conversation requests
            case "conversation/createrequest": return createRequest(r, me);
            case "conversation/getrequests": {
                List<ConvRequest> mine = requestsTo(me);
                List<Object> list = new ArrayList<>();
                for (ConvRequest q : mine) {
                    User u = users.get(q.from);
                    list.add(obj("conversation_request_id", q.id, "user_id", q.from, "username", u.username, "gender", u.gender,
                            "sexual_preference", u.sexualPreference, "profile_photo_url", photo(u), "request_user_id", q.to,
                            "message", q.message, "is_new", q.isNew ? 1 : 0, "request_date", fmt(q.date)));
                    q.isNew = false;
                }
                Map<String, Object> m = ok("ok");
                m.put("requests", list);
                return m;
            }
            case "conversation/getrequestscount": {
                Map<String, Object> m = ok("ok");
                m.put("requests_count", requestsTo(me).size());
                return m;
            }
            case "conversation/approverequest": return approveRequest(r, me);
            case "conversation/deleterequest": {
                int other = r.i("requester_user_id", 0);
                ConvRequest q = pendingRequest(other, me.id);
                if (q == null) q = pendingRequest(me.id, other); // also lets a requester withdraw
                if (q == null) return fail(404, "no pending request");
                requests.remove(q);
                return ok("request deleted");
            }
            // ---- conversations & messages
            case "conversation/getconversations": return conversations(r, me);
            case "conversation/getmessages": return messages(r, me);
            case "conversation/sendmessage": return sendMessage(r, me);
            case "user/updateconversationreaddate": {
                Conversation c = conv(r, me.id, r.i("receiver_user_id", 0));
                if (c == null) return ok("no conversation to mark");
                c.readAt.put(me.id, (long) nextMsg - 1);
                return ok("read date updated");
            }
            case "conversation/deleteconversation": {
                Conversation c = conv(r, me.id, r.i("receiver_user_id", 0));
                if (c == null) return fail(404, "conversation not found");
                convs.remove(c.id);
                matches.remove(pair(c.a, c.b));
                return ok("conversation deleted");
            }
            // ---- blocking
            case "user/blockuser": {
                User t = users.get(r.i("blocked_user_id", 0));
                if (t == null || t == me) return fail(404, "user not found");
                blocks.add(key(me.id, t.id));
                return ok("user blocked");
            }
            case "user/unblockuser": {
                boolean was = blocks.remove(key(me.id, r.i("blocked_user_id", 0)));
                return ok(was ? "user unblocked" : "user was not blocked");
            }
            case "user/getblockeduserslist": {
                List<Object> list = new ArrayList<>();
                for (User u : blockedBy(me)) list.add(userJson(u, me, viewerPos(r, me)));
                Map<String, Object> m = ok("ok");
                m.put("result", list);
                return m;
            }
            // ---- photos
            case "user/uploadphoto": return uploadPhoto(r, me);
            case "user/changeprofilephoto": {
                int order = r.i("photo_order", 0);
                if (!me.photos.containsKey(order)) return fail(404, "no photo with this photo_order");
                me.profileOrder = order;
                return photoReply(me, "profile photo changed");
            }
            case "user/deletephoto": {
                int order = r.i("photo_order", 0);
                String file = me.photos.remove(order);
                if (file == null) return fail(404, "no photo with this photo_order");
                media.delete(file);
                if (Objects.equals(me.profileOrder, order)) me.profileOrder = me.photos.isEmpty() ? null : me.photos.firstKey();
                return photoReply(me, "photo deleted");
            }
            // ---- live chat
            case "livechat/getlivechatmessages": return liveMessages(me);
            case "livechat/sendlivechatmessage": {
                String text = r.s("message");
                if (text == null || text.isBlank()) return fail(400, "empty message");
                LiveMsg l = new LiveMsg();
                l.id = nextLive++;
                l.userId = me.id;
                l.message = text;
                l.type = r.i("message_type", 1);
                l.locale = Objects.toString(r.s("locale"), "");
                l.lat = r.d("coordinates_latitude");
                l.lon = r.d("coordinates_longitude");
                l.date = now();
                live.add(l);
                return ok("message sent");
            }
            // ---- pushes
            case "notification/sendnotification":
                appendLine(pushes, new LinkedHashMap<>(r.p));
                return ok("notification sent");
            // ---- legacy events
            case "events/geteventsnearby": return eventsNearby(r, me);
            case "events/geteventdetails": {
                Event e = events.get(r.i("event_id", 0));
                if (e == null) return fail(404, "event not found");
                Map<String, Object> m = ok("ok");
                m.put("result", eventJson(e));
                return m;
            }
            default: return fail(404, "unknown path: " + path);
        }
    }

    // ------------------------------------------------------------------ account

    private Map<String, Object> signup(Req r) {
        String username = Objects.toString(r.s("username"), "").trim(), email = Objects.toString(r.s("email"), "").trim();
        String password = r.s("password");
        if (username.length() < 5 || username.equalsIgnoreCase("null")) return fail(400, "username must have at least 5 characters");
        if (!email.matches("[^@\\s]+@[^@\\s]+")) return fail(400, "invalid e-mail address");
        if (password == null || password.isEmpty()) return fail(400, "password missing");
        boolean nameTaken = byUsername(username) != null, mailTaken = byEmail(email) != null;
        if (nameTaken || mailTaken)
            return fail(409, nameTaken && mailTaken ? "username and e-mail are already taken"
                    : nameTaken ? "username is already taken" : "e-mail is already taken");
        User u = newUser();
        u.username = username;
        u.email = email;
        u.password = password;
        u.deviceId = r.s("device_id");
        u.userStatus = 0;
        u.activationCode = code();
        appendLine(outbox, obj("to", u.email, "username", u.username, "kind", "signup", "code", u.activationCode));
        return ok("account created, activation code sent");
    }

    private User newUser() {
        User u = new User();
        u.id = nextUser++;
        u.created = now();
        users.put(u.id, u);
        return u;
    }

    private Map<String, Object> activate(Req r) {
        User u = byLogin(r.s("username_or_email"));
        String c = r.s("activation_code");
        if (u == null || u.activationCode == null || c == null || !u.activationCode.equals(c.trim()))
            return fail(401, "activation code invalid");
        return activeLogin(u, r);
    }

    private Map<String, Object> login(Req r) {
        User u = byLogin(r.s("username_or_email"));
        if (u == null || u.password == null || !u.password.equals(r.s("password")))
            return fail(401, "wrong username/e-mail or password");
        storeDevice(u, r);
        if (u.userStatus == 0) return loginReply(u, null); // the app shows the activation dialog
        u.disabled = false; // logging in again re-enables a disabled account
        u.lastActivity = now();
        return loginReply(u, newSession(u));
    }

    private Map<String, Object> social(Req r, String idField, Function<User, String> getId, java.util.function.BiConsumer<User, String> setId) {
        String id = blankToNull(r.s(idField));
        if (id == null) return fail(400, idField + " missing");
        User u = null;
        for (User x : users.values()) if (id.equals(getId.apply(x))) u = x;
        if (u == null) u = byEmail(r.s("email"));
        if (u == null) {
            u = newUser();
            u.email = blankToNull(r.s("email"));
        }
        setId.accept(u, id);
        if (u.birthDate == null) u.birthDate = blankToNull(r.s("birth_date"));
        Integer g = r.intOrNull("gender");
        if (u.gender == 0 && g != null && Model.describe("gender", g) != null) u.gender = g;
        return activeLogin(u, r);
    }

    /** Activation and social login: marks the account active, stores the device and opens a session. */
    private Map<String, Object> activeLogin(User u, Req r) {
        u.userStatus = 1;
        u.disabled = false;
        u.activationCode = null;
        u.lastActivity = now();
        storeDevice(u, r);
        return loginReply(u, newSession(u));
    }

    private Map<String, Object> sendPassword(Req r) {
        User u = byEmail(r.s("email"));
        if (u == null) return fail(404, "no account with this e-mail address");
        u.password = Media.hex(5);
        appendLine(outbox, obj("to", u.email, "username", u.username, "kind", "password_reset", "password", u.password));
        return ok("a new password was sent to your e-mail address");
    }

    private Map<String, Object> sendActivation(Req r) {
        User u = byLogin(r.s("username_or_email"));
        if (u == null) return fail(404, "no such user");
        if (u.userStatus == 1) return fail(409, "account is already active");
        u.activationCode = code();
        appendLine(outbox, obj("to", u.email, "username", u.username, "kind", "activation", "code", u.activationCode));
        return ok("activation code sent");
    }

    private Map<String, Object> report(Req r, User me) {
        User t = users.get(r.i("reported_user_id", 0));
        if (t == null || t == me) return fail(404, "user not found");
        int type = r.i("report_type", 0);
        if (type < 1 || type > 3) return fail(400, "report_type must be 1, 2 or 3");
        appendLine(reportsFile, obj("report_id", nextReport++, "user_id", me.id, "reported_user_id", t.id, "report_type", type,
                "create_date", fmt(now())));
        return ok("user reported");
    }

    // ------------------------------------------------------------------ profile

    private Map<String, Object> updateUsername(Req r, User me) {
        String n = Objects.toString(r.s("username"), "").trim();
        if (n.length() < 5 || n.equalsIgnoreCase("null")) return fail(400, "username must have at least 5 characters");
        User other = byUsername(n);
        if (other != null && other != me) return fail(409, "username is already taken");
        me.username = n;
        return ok("username updated");
    }

    private Map<String, Object> updateCode(Req r, User me, String field) {
        Integer v = r.intOrNull(field);
        if (v == null || Model.describe(field, v) == null) return fail(400, "invalid " + field);
        Model.setCode(me, field, v);
        return ok(field + " updated");
    }

    /** Generic setter, used by the app for the notification switches (0/1) only. */
    private Map<String, Object> updateSetting(Req r, User me) {
        String name = Objects.toString(r.s("name"), "");
        if (!Arrays.asList(NOTIFICATION_SETTINGS).contains(name)) return fail(400, "unknown setting: " + name);
        Integer v = r.intOrNull("value");
        if (v == null) return fail(400, "invalid value");
        me.settings.put(name, v != 0 ? 1 : 0);
        return ok(name + " updated");
    }

    private Map<String, Object> userDetails(Req r, User me) {
        int id = r.i("detail_user_id", me.id);
        User u = users.get(id);
        if (u == null || (u != me && !visible(u))) return fail(404, "user not found");
        double[] pos = viewerPos(r, me);
        boolean willNotify = false;
        if (u != me && !blockedEither(me.id, u.id)) {
            Visit v = visits.computeIfAbsent(key(me.id, u.id), k -> new Visit(me.id, u.id));
            willNotify = !v.isNew && u.settings.getOrDefault("notifications_new_visit", 1) == 1;
            v.isNew = true;
            v.date = now();
            v.seq = seq++;
        }
        ConvRequest fromUser = pendingRequest(u.id, me.id);
        Map<String, Object> m = ok("ok");
        m.put("user_data", List.of(detailsJson(u, me, u == me ? null : pos)));
        m.put("will_notify", willNotify);
        m.put("has_blocked_me", blocks.contains(key(u.id, me.id)));
        m.put("pending_request", pendingRequest(me.id, u.id) != null);
        m.put("pending_request_from_user", fromUser != null);
        m.put("has_approved_conversation", u != me && (conv(me.id, u.id) != null || matched(me.id, u.id)));
        m.put("request_data_from_user", fromUser == null ? null : obj("conversation_request_id", fromUser.id,
                "user_id", fromUser.from, "username", u.username, "gender", u.gender, "sexual_preference", u.sexualPreference,
                "profile_photo_url", photo(u), "request_user_id", me.id, "message", fromUser.message,
                "is_new", fromUser.isNew ? 1 : 0, "request_date", fmt(fromUser.date)));
        return m;
    }

    // ------------------------------------------------------------------ discovery

    /**
     * getusersnearby / gettalkativeusers. Candidates: other users, active (user_status 1, not disabled),
     * not blocked either way, whose gender passes the viewer's filters (filter_male/female/transgender
     * for gender 1/2/3; a user with gender 0 shows only while all three filters are on).
     * Distance: measured from the request coordinates, else the viewer's stored location. With
     * global_cards=1 (what the app always sends) there is no distance limit; with global_cards=0 or
     * absent only users with a known location within the viewer's search_distance km are kept.
     * last_activity_min_limit=N keeps users active within the last N minutes. ignore_relation=0 drops
     * users the viewer already liked or disliked, or matched. Order: order_by_register_date=1 = newest
     * accounts first, else nearest first (unknown distance last). Paging: page (1-based), per_page.
     * Talkative: only users with talkative=1, same rules, no paging by default (per_page 100).
     */
    private Map<String, Object> nearby(Req r, User me, boolean talkativeOnly) {
        double[] pos = viewerPos(r, me);
        boolean global = r.i("global_cards", 0) == 1;
        if (!global && pos == null) return fail(401, "location cannot be found");
        boolean ignoreRelation = talkativeOnly || r.i("ignore_relation", 1) == 1;
        Integer activeWithin = r.intOrNull("last_activity_min_limit");
        boolean allGenders = me.filterMale == 1 && me.filterFemale == 1 && me.filterTransgender == 1;
        List<User> hits = new ArrayList<>();
        Map<Integer, Double> dist = new HashMap<>();
        for (User u : users.values()) {
            if (u == me || !visible(u) || blockedEither(me.id, u.id)) continue;
            if (talkativeOnly && u.talkative != 1) continue;
            boolean genderOk = switch (u.gender) {
                case 1 -> me.filterMale == 1;
                case 2 -> me.filterFemale == 1;
                case 3 -> me.filterTransgender == 1;
                default -> allGenders;
            };
            if (!genderOk) continue;
            if (activeWithin != null && activeWithin > 0 && (u.lastActivity == 0 || minutesAgo(u) > activeWithin)) continue;
            if (!ignoreRelation && (relation(me.id, u.id) != 0 || matched(me.id, u.id))) continue;
            double d = distance(pos, u);
            if (!global && (d < 0 || d > me.searchDistance)) continue;
            dist.put(u.id, d);
            hits.add(u);
        }
        if (r.i("order_by_register_date", 0) == 1)
            hits.sort(Comparator.comparingLong((User u) -> -u.created).thenComparingInt(u -> -u.id));
        else
            hits.sort(Comparator.comparingDouble((User u) -> dist.get(u.id) < 0 ? Double.MAX_VALUE : dist.get(u.id)).thenComparingInt(u -> u.id));
        List<Object> list = new ArrayList<>();
        for (User u : page(hits, r, talkativeOnly ? 100 : 33)) list.add(userJson(u, me, pos));
        Map<String, Object> m = ok("ok");
        m.put("result", list);
        return m;
    }

    // ------------------------------------------------------------------ likes / matches / visits

    private Map<String, Object> like(Req r, User me) {
        User t = users.get(r.i("like_user_id", 0));
        if (t == null || t == me || !visible(t)) return fail(404, "user not found");
        if (blockedEither(me.id, t.id)) return fail(409, "no connection with this user");
        likes.put(key(me.id, t.id), r.i("like_type", 1));
        dislikes.remove(key(me.id, t.id));
        boolean newMatch = false;
        if (likes.containsKey(key(t.id, me.id)) && !matched(me.id, t.id)) {
            matches.put(pair(me.id, t.id), new Match(Math.min(me.id, t.id), Math.max(me.id, t.id), now(), seq++));
            newMatch = true;
        }
        Map<String, Object> m = ok(newMatch ? "it's a match" : "user liked");
        m.put("match", newMatch);
        m.put("result", newMatch ? obj("user_id", t.id, "username", t.username, "user_1_profile_photo_url", photo(me),
                "user_2_profile_photo_url", photo(t), "firebase_token", t.firebaseToken) : null);
        return m;
    }

    /** The viewer's matches, newest first; is_new is reported and then cleared. distance is a string. */
    private List<Object> matchList(User me, double[] pos) {
        List<Match> mine = new ArrayList<>();
        for (Match x : matches.values()) {
            if (x.a != me.id && x.b != me.id) continue;
            User o = users.get(x.a == me.id ? x.b : x.a);
            if (visible(o) && !blockedEither(me.id, o.id)) mine.add(x);
        }
        mine.sort(Comparator.comparingLong((Match x) -> -x.seq));
        List<Object> list = new ArrayList<>();
        for (Match x : mine) {
            User o = users.get(x.a == me.id ? x.b : x.a);
            double d = distance(pos, o);
            list.add(obj("match_user_id", o.id, "username", o.username, "profile_photo_url", photo(o),
                    "distance", d < 0 ? "-1" : String.valueOf(d), "create_date", fmt(x.created), "is_new", x.isNewFor(me.id) ? 1 : 0));
            x.seenBy(me.id);
        }
        return list;
    }

    private List<Visit> visitsTo(User me) {
        List<Visit> list = new ArrayList<>();
        for (Visit v : visits.values())
            if (v.visited == me.id && visible(users.get(v.visitor)) && !blockedEither(me.id, v.visitor)) list.add(v);
        list.sort(Comparator.comparingLong((Visit v) -> -v.seq));
        return list;
    }

    private int newVisits(User me) { return (int) visitsTo(me).stream().filter(v -> v.isNew).count(); }

    /** Visitors of the viewer (one row per visitor, latest visit), newest first; then all are marked seen. */
    private Map<String, Object> userVisits(User me) {
        List<Object> list = new ArrayList<>();
        for (Visit v : visitsTo(me)) {
            User u = users.get(v.visitor);
            list.add(obj("user_id", u.id, "username", u.username, "profile_photo_url", photo(u), "create_date", fmt(v.date),
                    "is_new_visitor", v.isNew ? 1 : 0));
            v.isNew = false;
        }
        Map<String, Object> m = ok("ok");
        m.put("result", list);
        return m;
    }

    private List<User> blockedBy(User me) {
        List<User> list = new ArrayList<>();
        for (User u : users.values()) if (blocks.contains(key(me.id, u.id))) list.add(u);
        return list;
    }

    // ------------------------------------------------------------------ requests

    private List<ConvRequest> requestsTo(User me) {
        List<ConvRequest> list = new ArrayList<>();
        for (ConvRequest q : requests)
            if (q.to == me.id && visible(users.get(q.from)) && !blockedEither(me.id, q.from)) list.add(q);
        list.sort(Comparator.comparingInt((ConvRequest q) -> -q.id));
        return list;
    }

    private Map<String, Object> createRequest(Req r, User me) {
        User t = users.get(r.i("request_user_id", 0));
        if (t == null || t == me || !visible(t)) return fail(404, "user not found");
        if (blockedEither(me.id, t.id)) return fail(409, "no connection with this user");
        if (pendingRequest(me.id, t.id) != null || pendingRequest(t.id, me.id) != null)
            return fail(801, "a request between you already exists");
        if (conv(me.id, t.id) != null || matched(me.id, t.id)) return fail(801, "you are already connected");
        ConvRequest q = new ConvRequest();
        q.id = nextReq++;
        q.from = me.id;
        q.to = t.id;
        q.message = Objects.toString(r.s("message"), "");
        q.date = now();
        requests.add(q);
        Map<String, Object> m = ok("request sent");
        m.put("request_user_id", t.id);
        m.put("request_user_firebase_token", t.firebaseToken);
        return m;
    }

    private Conversation newConversation(int a, int b) {
        Conversation c = new Conversation();
        c.id = nextConv++;
        c.a = Math.min(a, b);
        c.b = Math.max(a, b);
        c.created = now();
        c.touched = seq++;
        convs.put(c.id, c);
        return c;
    }

    private Map<String, Object> approveRequest(Req r, User me) {
        int from = r.i("requester_user_id", 0);
        ConvRequest q = pendingRequest(from, me.id);
        if (q == null) return fail(404, "no pending request from this user");
        User u = users.get(from);
        if (blockedEither(me.id, from)) return fail(409, "no connection with this user");
        requests.remove(q);
        Conversation c = conv(me.id, from);
        if (c == null) c = newConversation(me.id, from);
        if (!q.message.isBlank()) {
            Msg msg = new Msg();
            msg.id = nextMsg++;
            msg.sender = from;
            msg.type = 1;
            msg.message = q.message;
            msg.date = now();
            c.msgs.add(msg);
            c.touched = seq++;
        }
        Map<String, Object> m = ok("request approved");
        m.put("requester_user_id", u.id);
        m.put("requester_username", u.username);
        m.put("requester_profile_photo_url", photo(u));
        m.put("requester_firebase_token", u.firebaseToken);
        m.put("conversation_id", c.id);
        m.put("request_message", q.message);
        return m;
    }

    // ------------------------------------------------------------------ conversations

    Map<String, Object> msgJson(Msg x) {
        User s = users.get(x.sender);
        return obj("user_id", x.sender, "username", s == null ? null : s.username, "message", x.message,
                "message_media_url", x.mediaUrl, "message_media_lifetime", x.mediaLifetime, "latitude", x.lat, "longitude", x.lon,
                "gif_url", x.gifUrl, "gif_original_url", x.gifOriginalUrl, "gif_original_mp4_url", x.gifOriginalMp4Url,
                "message_type", x.type, "create_date", fmt(x.date));
    }

    /** Approved conversations of the viewer with users still visible and not blocked, latest activity first. */
    private Map<String, Object> conversations(Req r, User me) {
        String kw = blankToNull(r.s("keyword"));
        List<Conversation> mine = new ArrayList<>();
        for (Conversation c : convs.values()) {
            if (c.a != me.id && c.b != me.id || !c.approved) continue;
            User o = users.get(c.other(me.id));
            if (!visible(o) || blockedEither(me.id, o.id)) continue;
            if (kw != null && (o.username == null || !o.username.toLowerCase(Locale.ROOT).contains(kw.toLowerCase(Locale.ROOT)))) continue;
            mine.add(c);
        }
        mine.sort(Comparator.comparingLong((Conversation c) -> -c.touched));
        List<Object> list = new ArrayList<>();
        for (Conversation c : page(mine, r, 30)) {
            User o = users.get(c.other(me.id));
            Msg last = c.msgs.isEmpty() ? null : c.msgs.get(c.msgs.size() - 1);
            Long read = c.readAt.get(me.id);
            boolean isNew = last != null && last.sender != me.id && (read == null || last.id > read);
            list.add(obj("conversation_id", c.id, "conversation_user_id", o.id, "conversation_username", o.username,
                    "conversation_profile_photo_url", photo(o), "last_message", last == null ? "" : last.message,
                    "last_message_media_url", last == null ? null : last.mediaUrl, "last_message_type", last == null ? 0 : last.type,
                    "sender_user_id", last == null ? null : last.sender, "last_message_date", fmt(c.lastDate()),
                    "has_new_messages", isNew ? 1 : 0, "distance", distance(me.lat, me.lon, o)));
        }
        Map<String, Object> m = ok("ok");
        m.put("conversations_data", list);
        m.put("matches_data", "1".equals(r.s("matches")) ? matchList(me, viewerPos(r, me)) : new ArrayList<>());
        m.put("requests_count", requestsTo(me).size());
        return m;
    }

    private Map<String, Object> messages(Req r, User me) {
        Integer rid = r.intOrNull("receiver_user_id");
        if (rid == null) { // fall back to the other member of the given conversation
            Conversation c = convs.get(r.i("conversation_id", 0));
            if (c != null && (c.a == me.id || c.b == me.id)) rid = c.other(me.id);
        }
        User o = rid == null ? null : users.get(rid);
        if (o == null || o == me) return fail(404, "user not found");
        Conversation c = conv(r, me.id, o.id);
        List<Object> list = new ArrayList<>();
        if (c != null) for (Msg x : c.msgs) list.add(msgJson(x));
        Match mt = matches.get(pair(me.id, o.id));
        Map<String, Object> m = ok("ok");
        m.put("result", list);
        m.put("conversation_id", c == null ? null : c.id);
        m.put("approved", (c != null && c.approved) || mt != null ? 1 : 0);
        m.put("receiver_user", userJson(o, me, viewerPos(r, me)));
        m.put("is_match", mt != null);
        m.put("match_result", mt == null ? null : obj("create_date", fmt(mt.created)));
        m.put("is_blocked_by_me", blocks.contains(key(me.id, o.id)));
        m.put("has_blocked_me", blocks.contains(key(o.id, me.id)));
        return m;
    }

    private Map<String, Object> sendMessage(Req r, User me) {
        User o = users.get(r.i("receiver_user_id", 0));
        if (o == null || o == me || !visible(o)) return fail(404, "user not found");
        if (blockedEither(me.id, o.id)) return fail(409, "no connection with this user anymore");
        Conversation c = conv(r, me.id, o.id);
        if (c == null && !matched(me.id, o.id)) return fail(401, "not matched with this user");
        int type = r.i("message_type", 1);
        Msg x = new Msg();
        x.type = type;
        x.sender = me.id;
        x.message = Objects.toString(r.s("message"), "");
        x.lat = r.d("latitude");
        x.lon = r.d("longitude");
        x.gifUrl = blankToNull(r.s("gif_url"));
        x.gifOriginalUrl = blankToNull(r.s("gif_original_url"));
        x.gifOriginalMp4Url = blankToNull(r.s("gif_original_mp4_url"));
        x.mediaLifetime = r.i("message_media_lifetime", 0);
        Upload img = r.files.get("media_image");
        switch (type) {
            case 1 -> { if (x.message.isBlank()) return fail(400, "empty message"); }
            case 2 -> { if (img == null || img.data().length == 0) return fail(400, "media_image missing"); }
            case 3 -> { if (x.lat == null || x.lon == null) return fail(400, "latitude and longitude required"); }
            case 4 -> { if (x.gifUrl == null) return fail(400, "gif_url missing"); }
            default -> { return fail(400, "unknown message_type"); }
        }
        if (c == null) c = newConversation(me.id, o.id);
        if (type == 2) x.mediaUrl = media.store("c" + c.id, img.data(), img.filename());
        x.id = nextMsg++;
        x.date = now();
        c.msgs.add(x);
        c.touched = seq++;
        Map<String, Object> m = ok("message sent");
        m.put("result", msgJson(x));
        return m;
    }

    // ------------------------------------------------------------------ photos

    private Map<String, Object> uploadPhoto(Req r, User me) {
        Upload f = r.files.get("userfile");
        if (f == null || f.data().length == 0) return fail(400, "userfile missing");
        int order = r.i("photo_order", 1);
        if (order < 1) return fail(400, "invalid photo_order");
        String name = media.store("u" + me.id, f.data(), f.filename());
        String old = me.photos.put(order, name);
        if (old != null) media.delete(old);
        if (me.profileOrder == null || me.profileOrder == order) me.profileOrder = order;
        return photoReply(me, "photo uploaded");
    }

    private Map<String, Object> photoReply(User me, String message) {
        Map<String, Object> m = ok(message);
        m.put("profile_photo_url", photo(me));
        return m;
    }

    // ------------------------------------------------------------------ live chat

    /** Live chat is one global room: the newest 100 messages, newest first, without users blocked either way. */
    private Map<String, Object> liveMessages(User me) {
        List<Object> list = new ArrayList<>();
        for (int i = live.size() - 1; i >= 0 && list.size() < 100; i--) {
            LiveMsg l = live.get(i);
            User u = users.get(l.userId);
            if (u == null || blockedEither(me.id, u.id)) continue;
            list.add(obj("live_chat_message_id", l.id, "message", l.message, "message_type", l.type, "user_id", u.id,
                    "username", u.username, "profile_photo_url", photo(u), "locale", l.locale, "create_date", fmt(l.date)));
        }
        List<Object> blocked = new ArrayList<>();
        for (User u : blockedBy(me)) blocked.add(obj("blocked_user_id", u.id));
        Map<String, Object> m = ok("ok");
        m.put("blocked_users_list", blocked);
        m.put("live_chat_messages", list);
        return m;
    }

    // ------------------------------------------------------------------ legacy events

    private void seedEvents() {
        long day = 86_400_000L, t0 = now();
        Object[][] seed = {
                {"Board game night", 41.0370, 28.9850, "Cafe Kare", "Istiklal Cd. 10, Istanbul", "TR", 1, 1},
                {"Sunday picnic", 40.7812, -73.9665, "Great Lawn", "Central Park, New York", "US", 2, 2},
                {"Speed dating", 51.5072, -0.1276, "The Lounge", "Strand 1, London", "GB", 3, 3},
                {"Last week's quiz", 48.8566, 2.3522, "Le Bar", "Rue de Rivoli 5, Paris", "FR", -8, 1},
        };
        for (int i = 0; i < seed.length; i++) {
            Object[] s = seed[i];
            Event e = new Event();
            e.id = i + 1;
            e.name = (String) s[0];
            e.shortDescription = e.name + " (short)";
            e.description = e.name + ": come and meet people nearby.";
            e.lat = (double) s[1];
            e.lon = (double) s[2];
            e.placeName = (String) s[3];
            e.placeAddress = (String) s[4];
            e.placeCountry = (String) s[5];
            e.placeId = "place-" + e.id;
            e.categoryId = (int) s[7];
            e.start = t0 + (int) s[6] * day;
            e.finish = e.start + 4 * 3_600_000L;
            e.created = t0;
            if (!media.gifs.isEmpty()) {
                List<String> names = new ArrayList<>(media.gifs.keySet());
                e.cover = media.store("event" + e.id, media.gifs.get(names.get(i % names.size())), null);
            }
            events.put(e.id, e);
        }
    }

    /** Events have no owner, subscribers or comments: user_id and both counts are 0. */
    private Map<String, Object> eventJson(Event e) {
        return obj("event_id", e.id, "event_name", e.name, "event_short_description", e.shortDescription,
                "event_description", e.description, "event_category_id", e.categoryId, "user_id", 0,
                "place_id", e.placeId, "place_name", e.placeName, "place_address", e.placeAddress, "place_country", e.placeCountry,
                "start_date", fmt(e.start), "finish_date", fmt(e.finish), "place_latitude", e.lat, "place_longitude", e.lon,
                "event_subscriptions_count", 0, "event_comments_count", 0,
                "event_cover_photo_url", e.cover == null ? "" : e.cover, "create_date", fmt(e.created), "update_date", fmt(e.created),
                "is_published", 1, "is_deleted", 0);
    }

    /** Events not finished yet, nearest first (by start date when the viewer's position is unknown). */
    private Map<String, Object> eventsNearby(Req r, User me) {
        double[] pos = viewerPos(r, me);
        List<Event> list = new ArrayList<>();
        for (Event e : events.values()) if (e.finish > now()) list.add(e);
        list.sort(pos == null ? Comparator.comparingLong((Event e) -> e.start)
                : Comparator.comparingDouble((Event e) -> haversine(pos[0], pos[1], e.lat, e.lon)));
        List<Object> out = new ArrayList<>();
        for (Event e : list) out.add(eventJson(e));
        Map<String, Object> m = ok("ok");
        m.put("events_data", out);
        return m;
    }
}
