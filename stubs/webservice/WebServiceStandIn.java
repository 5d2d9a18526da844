/*
 * Stand-in for the app's web service, in memory, for runs and tests on this machine.
 *
 * It answers the actions the app sends to <server>/api/v3/<action> (see WebServiceController.kt and
 * its callers), keeping users, sessions, photos, acceptances, matches, meeting tokens and
 * notification counts in memory only. Every answer is computed from the request and that state.
 * Uploaded photos are served back at /<photo path> (also reached as //<photo path>).
 *
 * Run: java -cp nanohttpd-2.3.1.jar:gson.jar:. webservice.WebServiceStandIn [port]   (default 8080)
 */
package webservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class WebServiceStandIn extends NanoHTTPD {

    private static final String API = "/api/v3/";
    /** Actions that need no session (users/edit with "registration" is checked apart). */
    private static final Set<String> OPEN = Set.of("users/register", "users/create_session",
            "users/create_session_from_facebook", "users/exists_facebook_user", "users/restore_password");
    /** Keys of a user's JSON, in the order they are answered. */
    private static final String[] USER_KEYS = {"type", "photo", "gender", "email", "name", "surname",
            "mother_tongue", "postal_code", "phone", "birthday", "preferred_gender", "observations",
            "n_availability", "fbid", "communications", "current_city", "meeting_city", "alternative_meeting_city"};
    private static final String[] INT_FIELDS = {"type", "gender", "preferred_gender", "communications"};
    private static final String[] TEXT_FIELDS = {"name", "surname", "postal_code", "n_availability",
            "observations", "phone", "mother_tongue"};
    private static final String[] CITY_FIELDS = {"current_city", "meeting_city", "alternative_meeting_city"};
    private static final double EARTH_RADIUS_KM = 6371.0;

    private static final class User {
        final int id;
        String email, password, fbid, photo;
        boolean edited;
        /** Profile fields as answered: type, gender, name, ..., birthday, the three cities. */
        final Map<String, JsonElement> fields = new HashMap<>();
        final Set<String> pushTokens = new HashSet<>();
        int chats, matches;

        User(int id) { this.id = id; }

        Integer type() {
            JsonElement t = fields.get("type");
            return t == null || t.isJsonNull() ? null : t.getAsInt();
        }
    }

    private static final class Match {
        final int id, a, b;
        int meetings;

        Match(int id, int a, int b) { this.id = id; this.a = a; this.b = b; }

        boolean has(int user) { return a == user || b == user; }

        int other(int user) { return a == user ? b : a; }
    }

    private static final class MeetingToken {
        final int matchId, userId;

        MeetingToken(int matchId, int userId) { this.matchId = matchId; this.userId = userId; }
    }

    /** An error answer: {"error": message} with the given status. */
    private static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        Fail(int status, String message) { super(message); this.status = status; }
    }

    private static final class Code implements Response.IStatus {
        private final int code;

        Code(int code) { this.code = code; }

        @Override public String getDescription() {
            switch (code) {
                case 200: return "200 OK";
                case 401: return "401 Unauthorized";
                case 404: return "404 Not Found";
                case 422: return "422 Unprocessable Entity";
                case 500: return "500 Internal Server Error";
                default: return code + " Bad Request";
            }
        }

        @Override public int getRequestStatus() { return code; }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, User> users = new TreeMap<>();
    private final Map<String, Integer> sessions = new HashMap<>();
    private final Map<String, byte[]> photos = new HashMap<>();
    private final Map<String, Integer> cityIds = new HashMap<>();
    /** (from, to) -> acceptance number; a pending entry's id is minus that number. */
    private final Map<Long, Integer> acceptances = new LinkedHashMap<>();
    private final Set<Long> rejections = new HashSet<>();
    private final Map<Integer, Match> matches = new LinkedHashMap<>();
    private final Map<String, MeetingToken> meetingTokens = new HashMap<>();
    private int lastUserId, lastAcceptance, lastMatchId, lastPhoto;

    /** Listens on 127.0.0.1 only; port 0 takes any free port (see getListeningPort()). */
    public WebServiceStandIn(int port) {
        super("127.0.0.1", port);
    }

    public static void main(String[] args) throws IOException {
        WebServiceStandIn server = new WebServiceStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        // A non-daemon listener thread keeps the JVM running until the process is stopped.
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
        System.out.println("Web service stand-in at http://127.0.0.1:" + server.getListeningPort() + API);
    }

    // ---- HTTP plumbing ----

    @Override
    public Response serve(IHTTPSession session) {
        Map<String, String> files = new HashMap<>();
        Map<String, String> params = new HashMap<>();
        byte[] photo = null;
        try {
            if (session.getMethod() == Method.POST || session.getMethod() == Method.PUT) session.parseBody(files);
            session.getParameters().forEach((k, v) -> {
                if (!v.isEmpty() && v.get(0) != null) params.put(k, v.get(0));
            });
            // Multipart parts that carry a Content-Type (android-async-http gives text parts
            // "text/plain; charset=UTF-8") land in temp files, which are gone after the answer.
            for (Map.Entry<String, String> f : files.entrySet()) {
                if (f.getKey().equals("photo")) photo = Files.readAllBytes(Path.of(f.getValue()));
                else if (!f.getKey().equals("content") && !f.getKey().equals("postData"))
                    // An empty part is saved to no file: its path comes as "".
                    params.put(f.getKey(), f.getValue().isEmpty() ? "" : Files.readString(Path.of(f.getValue())));
            }
        } catch (IOException | ResponseException e) {
            return json(400, error("unreadable request: " + e.getMessage()));
        }
        String path = ("/" + session.getUri()).replaceAll("/{2,}", "/");
        synchronized (this) {
            try {
                return handle(session.getMethod(), path, session.getHeaders().get("authorization"), params, photo);
            } catch (Fail f) {
                return json(f.status, error(f.getMessage()));
            } catch (RuntimeException e) {
                return json(500, error("internal error: " + e));
            }
        }
    }

    private Response handle(Method method, String path, String authorization, Map<String, String> p, byte[] photo) {
        if (method == Method.GET && photos.containsKey(path.substring(1))) {
            byte[] bytes = photos.get(path.substring(1));
            return newFixedLengthResponse(Response.Status.OK, "image/jpeg", new ByteArrayInputStream(bytes), bytes.length);
        }
        if (!path.startsWith(API)) throw new Fail(404, "not found: " + path);
        String action = path.substring(API.length()).replaceAll("/$", "");
        boolean open = OPEN.contains(action) || (action.equals("users/edit") && p.containsKey("registration"));
        User me = open ? null : sessionUser(authorization);
        return json(200, route(method.name(), action, me, p, photo));
    }

    private JsonElement route(String method, String action, User me, Map<String, String> p, byte[] photo) {
        switch (method + " " + action) {
            case "POST users/register": return register(p);
            case "POST users/edit": return edit(me, p, photo);
            case "POST users/create_session": return createSession(p);
            case "POST users/create_session_from_facebook": return createFacebookSession(p);
            case "GET users/exists_facebook_user": return existsFacebookUser(p);
            case "POST users/restore_password": return restorePassword(p);
            case "GET users/me": return userJson(me);
            case "GET users": return nearbyUsers(me, p);
            case "POST users/token": me.pushTokens.add(required(p, "token")); return new JsonObject();
            case "GET matches": return matchesOf(me);
            case "POST matches/confirm_meeting": return confirmMeeting(me, p);
            case "POST notifications/new_message": return newMessage(p);
            case "GET notifications/quantity": return quantity(me);
            default: break;
        }
        String[] seg = action.split("/", 3);
        if (seg.length == 2 && method.equals("GET") && seg[0].equals("users") && seg[1].matches("-?\\d+"))
            return userJson(user(seg[1]));
        if (seg.length == 3) {
            switch (method + " " + seg[0] + "/" + seg[1]) {
                case "DELETE users/token": me.pushTokens.remove(seg[2]); return new JsonObject();
                case "POST matches/accept": return accept(me, user(seg[2]));
                case "POST matches/reject": return reject(me, user(seg[2]));
                case "GET matches/obtain_meeting_token": return obtainMeetingToken(me, seg[2]);
                case "PUT notifications/all_read": return allRead(me, seg[2]);
                default: break;
            }
        }
        throw new Fail(404, "unknown action: " + method + " " + action);
    }

    private static Response json(int status, JsonElement body) {
        return newFixedLengthResponse(new Code(status), "application/json; charset=utf-8", body.toString());
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o;
    }

    private static JsonObject single(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    // ---- parameters and lookups ----

    private static String required(Map<String, String> p, String key) {
        String v = p.get(key);
        if (v == null || v.isBlank()) throw new Fail(422, "missing " + key);
        return v;
    }

    private static int integer(String key, String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new Fail(422, key + " is not an integer: " + value);
        }
    }

    private static double number(String key, String value) {
        try {
            double d = Double.parseDouble(value.trim());
            if (Double.isFinite(d)) return d;
        } catch (NumberFormatException ignored) {
            // answered below
        }
        throw new Fail(422, key + " is not a number: " + value);
    }

    private String token() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private User sessionUser(String authorization) {
        if (authorization != null && authorization.regionMatches(true, 0, "bearer ", 0, 7)) {
            Integer id = sessions.get(authorization.substring(7).trim());
            if (id != null) return users.get(id);
        }
        throw new Fail(401, "not authorized: a valid session is needed");
    }

    private User user(String id) {
        User u = null;
        try {
            u = users.get(Integer.parseInt(id));
        } catch (NumberFormatException ignored) {
            // answered below
        }
        if (u == null) throw new Fail(404, "no user " + id);
        return u;
    }

    private User byEmail(String email) {
        for (User u : users.values()) if (u.email != null && u.email.equalsIgnoreCase(email)) return u;
        return null;
    }

    private User byFbid(String fbid) {
        for (User u : users.values()) if (fbid.equals(u.fbid)) return u;
        return null;
    }

    private static long pair(int from, int to) {
        return ((long) from << 32) | (to & 0xffffffffL);
    }

    private Match matchBetween(int a, int b) {
        for (Match m : matches.values()) if (m.has(a) && m.has(b)) return m;
        return null;
    }

    // ---- JSON of users and matches ----

    private JsonObject userJson(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        for (String key : USER_KEYS) {
            switch (key) {
                case "photo": o.addProperty(key, u.photo); break;
                case "email": o.addProperty(key, u.email); break;
                case "fbid": o.addProperty(key, u.fbid); break;
                default: o.add(key, u.fields.getOrDefault(key, JsonNull.INSTANCE).deepCopy());
            }
        }
        return o;
    }

    private JsonObject matchJson(int id, User other, int status, int meetings) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.add("user", userJson(other));
        o.addProperty("status", status);
        o.addProperty("meetings", meetings);
        return o;
    }

    private JsonObject matchJson(Match m, User viewer) {
        return matchJson(m.id, users.get(m.other(viewer.id)), 1, m.meetings);
    }

    // ---- users ----

    private JsonObject register(Map<String, String> p) {
        String email = required(p, "email").trim();
        String password = p.get("password"), fbid = p.get("fbid");
        if ((password == null || password.isEmpty()) && (fbid == null || fbid.isBlank()))
            throw new Fail(422, "a password or a Facebook id is needed");
        if (byEmail(email) != null) throw new Fail(422, "the email " + email + " is already registered");
        if (fbid != null && !fbid.isBlank() && byFbid(fbid) != null)
            throw new Fail(422, "that Facebook account is already registered");
        User u = new User(++lastUserId);
        u.email = email;
        u.password = password == null || password.isEmpty() ? null : password;
        u.fbid = fbid == null || fbid.isBlank() ? null : fbid;
        users.put(u.id, u);
        return single("id", new JsonPrimitive(u.id));
    }

    private JsonObject edit(User me, Map<String, String> p, byte[] photo) {
        User u = me;
        if (p.containsKey("registration")) {
            String id = p.get("registration").trim();
            u = id.matches("\\d{1,9}") ? users.get(Integer.parseInt(id)) : null;
            if (u == null || u.edited) throw new Fail(401, "not authorized: registration is over or unknown");
        }
        // Check everything first, so a refused edit changes nothing.
        if (p.containsKey("password")) {
            String current = p.get("current_password");
            if (u.password == null || !u.password.equals(current)) throw new Fail(422, "the current password is wrong");
            if (p.get("password").isEmpty()) throw new Fail(422, "the new password is empty");
        }
        String email = p.containsKey("email") ? required(p, "email").trim() : null;
        if (email != null && byEmail(email) != null && byEmail(email) != u)
            throw new Fail(422, "the email " + email + " belongs to another user");
        Map<String, JsonElement> changes = new HashMap<>();
        for (String key : INT_FIELDS) {
            if (p.containsKey(key)) changes.put(key, new JsonPrimitive(integer(key, p.get(key))));
        }
        if (changes.containsKey("type") && changes.get("type").getAsInt() != 0 && changes.get("type").getAsInt() != 1)
            throw new Fail(422, "type must be 0 (teacher) or 1 (learner)");
        for (String key : TEXT_FIELDS) {
            if (p.containsKey(key)) changes.put(key, new JsonPrimitive(p.get(key)));
        }
        if (p.containsKey("birthday")) changes.put("birthday", new JsonPrimitive(day(p.get("birthday"))));
        for (String key : CITY_FIELDS) {
            JsonElement city = city(p, key);
            if (city != null) changes.put(key, city);
        }
        // Apply.
        if (p.containsKey("password")) u.password = p.get("password");
        if (email != null) u.email = email;
        u.fields.putAll(changes);
        if (photo != null) {
            if (u.photo != null) photos.remove(u.photo);
            u.photo = "photos/" + u.id + "-" + (++lastPhoto) + ".jpg";
            photos.put(u.photo, photo);
        }
        u.edited = true;
        return new JsonObject();
    }

    /** "yyyy-MM-dd HH:mm:ss" (as the app sends it) or "yyyy-MM-dd", answered as "yyyy-MM-dd". */
    private static String day(String value) {
        String v = value.trim();
        try {
            if (v.length() == 10 || (v.length() > 10 && v.charAt(10) == ' '))
                return LocalDate.parse(v.substring(0, 10)).toString();
        } catch (DateTimeParseException ignored) {
            // answered below
        }
        throw new Fail(422, "birthday is not a date: " + value);
    }

    /** null: not sent (unchanged); JSON null: sent as false; else {id, name, place_id, latitude, longitude}. */
    private JsonElement city(Map<String, String> p, String key) {
        if ("false".equals(p.get(key))) return JsonNull.INSTANCE;
        String name = p.get(key + "[name]"), placeId = p.get(key + "[place_id]");
        String latitude = p.get(key + "[latitude]"), longitude = p.get(key + "[longitude]");
        if (name == null && placeId == null && latitude == null && longitude == null) return null;
        if (name == null || placeId == null || latitude == null || longitude == null)
            throw new Fail(422, key + " needs name, place_id, latitude and longitude");
        double lat = number(key + "[latitude]", latitude), lng = number(key + "[longitude]", longitude);
        JsonObject c = new JsonObject();
        c.addProperty("id", cityIds.computeIfAbsent(placeId, k -> cityIds.size() + 1));
        c.addProperty("name", name);
        c.addProperty("place_id", placeId);
        c.addProperty("latitude", lat);
        c.addProperty("longitude", lng);
        return c;
    }

    private JsonObject newSession(User u) {
        String session = token();
        sessions.put(session, u.id);
        return single("session", new JsonPrimitive(session));
    }

    private JsonObject createSession(Map<String, String> p) {
        User u = byEmail(p.getOrDefault("email", "").trim());
        if (u == null || u.password == null || !u.password.equals(p.get("password")))
            throw new Fail(401, "wrong email or password");
        return newSession(u);
    }

    private JsonObject createFacebookSession(Map<String, String> p) {
        User u = byFbid(p.getOrDefault("fbid", ""));
        if (u == null || p.getOrDefault("fbid", "").isBlank()) throw new Fail(401, "no user with that Facebook id");
        return newSession(u);
    }

    private JsonObject existsFacebookUser(Map<String, String> p) {
        String fbid = required(p, "fbid");
        boolean exists = byFbid(fbid) != null, added = false;
        if (!exists && p.get("email") != null) {
            User u = byEmail(p.get("email").trim());
            if (u != null) {
                exists = true;
                if (u.fbid == null) {
                    u.fbid = fbid;
                    added = true;
                }
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("exists", exists);
        o.addProperty("added", added);
        return o;
    }

    private JsonObject restorePassword(Map<String, String> p) {
        if (byEmail(p.getOrDefault("email", "").trim()) == null) throw new Fail(404, "no user with that email");
        return new JsonObject();
    }

    /** Users of the other type meeting within distance km of (latitude, longitude) or (latitude2, longitude2). */
    private JsonArray nearbyUsers(User me, Map<String, String> p) {
        double distance = number("distance", required(p, "distance"));
        double[][] points = {{number("latitude", required(p, "latitude")), number("longitude", required(p, "longitude"))}, null};
        if (p.get("latitude2") != null && p.get("longitude2") != null)
            points[1] = new double[]{number("latitude2", p.get("latitude2")), number("longitude2", p.get("longitude2"))};
        JsonArray out = new JsonArray();
        if (me.type() == null) return out;
        for (User u : users.values()) {
            long mine = pair(me.id, u.id);
            if (u == me || u.type() == null || u.type().equals(me.type()) || acceptances.containsKey(mine)
                    || rejections.contains(mine) || matchBetween(me.id, u.id) != null) continue;
            if (!meetsNear(u, distance, points)) continue;
            JsonObject o = userJson(u);
            o.addProperty("pending_match", acceptances.containsKey(pair(u.id, me.id)));
            out.add(o);
        }
        return out;
    }

    private static boolean meetsNear(User u, double distance, double[][] points) {
        for (String key : new String[]{"meeting_city", "alternative_meeting_city"}) {
            JsonElement c = u.fields.get(key);
            if (c == null || !c.isJsonObject()) continue;
            double lat = c.getAsJsonObject().get("latitude").getAsDouble();
            double lng = c.getAsJsonObject().get("longitude").getAsDouble();
            for (double[] point : points) {
                if (point != null && haversineKm(lat, lng, point[0], point[1]) <= distance) return true;
            }
        }
        return false;
    }

    private static double haversineKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    // ---- matches ----

    private JsonObject accept(User me, User other) {
        if (other == me) throw new Fail(422, "a user cannot accept itself");
        long mine = pair(me.id, other.id);
        rejections.remove(mine);
        if (!acceptances.containsKey(mine)) {
            acceptances.put(mine, ++lastAcceptance);
            other.matches++;
        }
        if (!acceptances.containsKey(pair(other.id, me.id))) return new JsonObject();
        Match m = matchBetween(me.id, other.id);
        if (m == null) {
            m = new Match(++lastMatchId, other.id, me.id);
            matches.put(m.id, m);
        }
        return single("match", matchJson(m, me));
    }

    private JsonObject reject(User me, User other) {
        long mine = pair(me.id, other.id);
        rejections.add(mine);
        acceptances.remove(mine);
        matches.values().removeIf(m -> m.has(me.id) && m.has(other.id));
        return new JsonObject();
    }

    private JsonObject matchesOf(User me) {
        JsonArray pending = new JsonArray(), accepted = new JsonArray();
        for (Map.Entry<Long, Integer> a : acceptances.entrySet()) {
            int from = (int) (a.getKey() >> 32), to = (int) (long) a.getKey();
            long answer = pair(me.id, from);
            if (to == me.id && !acceptances.containsKey(answer) && !rejections.contains(answer))
                pending.add(matchJson(-a.getValue(), users.get(from), 0, 0));
        }
        for (Match m : matches.values()) if (m.has(me.id)) accepted.add(matchJson(m, me));
        JsonObject o = new JsonObject();
        o.add("pending", pending);
        o.add("accepted", accepted);
        return o;
    }

    /** Errors here are answered with status 200, as the app reads "error" out of a successful answer. */
    private JsonObject obtainMeetingToken(User me, String matchId) {
        Match m = matchId.matches("\\d{1,9}") ? matches.get(Integer.parseInt(matchId)) : null;
        if (m == null || !m.has(me.id)) return error("no match " + matchId + " of yours");
        String t = token();
        meetingTokens.put(t, new MeetingToken(m.id, me.id));
        return single("token", new JsonPrimitive(t));
    }

    private JsonObject confirmMeeting(User me, Map<String, String> p) {
        MeetingToken t = meetingTokens.get(p.getOrDefault("token", ""));
        Match m = t == null ? null : matches.get(t.matchId);
        if (m == null) return error("unknown or used meeting code");
        if (t.userId == me.id || !m.has(me.id)) return error("this meeting code is for the other user of the match");
        meetingTokens.remove(p.get("token"));
        m.meetings++;
        return single("match", matchJson(m, me));
    }

    // ---- notifications ----

    private JsonObject newMessage(Map<String, String> p) {
        user(required(p, "user_id").trim()).chats++;
        return new JsonObject();
    }

    private JsonObject allRead(User me, String type) {
        if (type.equals("0")) me.matches = 0;
        else if (type.equals("1")) me.chats = 0;
        else throw new Fail(422, "notification type must be 0 (matches) or 1 (chats)");
        return new JsonObject();
    }

    private JsonObject quantity(User me) {
        JsonObject o = new JsonObject();
        o.addProperty("chats", me.chats);
        o.addProperty("matches", me.matches);
        return o;
    }
}
