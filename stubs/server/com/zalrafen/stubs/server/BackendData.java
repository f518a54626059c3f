/*
 * State and rules of the backend stand-in (see BackendServer): accounts, bearer tokens, profiles,
 * ride screens, rides, routes, workouts, friends' locations, uploads and firmware builds, all kept
 * in memory and answered from what clients sent. The shapes follow what the app parses.
 */
package com.zalrafen.stubs.server;

import com.zalrafen.stubs.server.BackendServer.ApiError;
import com.zalrafen.stubs.server.BackendServer.Part;
import com.zalrafen.stubs.server.BackendServer.Raw;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class BackendData {

    public static final long ACCESS_TOKEN_LIFETIME_MS = 60 * 60 * 1000L;
    public static final long REFRESH_TOKEN_LIFETIME_MS = 30 * 24 * 60 * 60 * 1000L;
    // Limits of the live friends service, handed to the app by the configuration and enforced here.
    static final int MAX_QUERY_USERS = 100;
    static final int MAX_QUERY_DISTANCE_METER = 50000;
    static final int MAX_QUERY_LAST_SEEN_MINUTES = 60;
    static final int MAX_QUERY_INTERVAL_SEC = 60;
    static final int MAX_REPORT_INTERVAL_SEC = 30;
    static final int DEFAULT_QUERY_INTERVAL_SEC = 15;

    static class User {
        final String id;
        String email;
        String salt;
        String passwordHash;
        final JSONObject profile = new JSONObject();
        long screensUpdateTime;
        long transactionId;
        final Map<String, Item> activities = new LinkedHashMap<>();
        final Map<String, Item> routes = new LinkedHashMap<>();
        final List<JSONObject> workouts = new ArrayList<>();
        final List<JSONObject> uploads = new ArrayList<>();
        JSONObject location;
        long locationTime;

        User(String id) {
            this.id = id;
        }
    }

    /** A ride or route with the transaction id of its last change. */
    static class Item {
        final JSONObject json;
        long transactionId;
        String fileId;
        /** A ride's track from its file: [lat, lon] points. */
        JSONArray track;

        Item(JSONObject json) {
            this.json = json;
        }
    }

    private static class Token {
        final User user;
        long expires;

        Token(User user, long expires) {
            this.user = user;
            this.expires = expires;
        }
    }

    private static class Firmware {
        String model;
        String version;
        String description;
        String fileId;
        String created;
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, User> byEmail = new HashMap<>();
    private final Map<String, User> bySocialId = new HashMap<>();
    private final Map<String, Token> accessTokens = new HashMap<>();
    private final Map<String, Token> refreshTokens = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final List<Firmware> firmware = new ArrayList<>();

    // ---------------------------------------------------------------- accounts and tokens

    synchronized JSONObject register(JSONObject body) throws Exception {
        String email = body.optString("email").trim().toLowerCase(Locale.ROOT);
        String password = body.optString("password");
        if (email.isEmpty() || password.isEmpty()) throw new ApiError(400, "Email and password are required");
        if (byEmail.containsKey(email)) throw new ApiError(409, "User already exists in the server.");
        User user = newUser(email, body.optString("firstName"), body.optString("lastName"));
        user.salt = newId();
        user.passwordHash = hash(password, user.salt);
        return issueTokens(user);
    }

    synchronized JSONObject login(JSONObject body) throws Exception {
        User user = byEmail.get(body.optString("email").trim().toLowerCase(Locale.ROOT));
        if (user == null || user.passwordHash == null
                || !MessageDigest.isEqual(user.passwordHash.getBytes(), hash(body.optString("password"), user.salt).getBytes())) {
            throw new ApiError(403, "Wrong email or password");
        }
        return issueTokens(user);
    }

    /**
     * Facebook or Google sign-in. Their services are not reachable from here, so the token is not
     * checked with them: a Google ID token's payload gives the account id, email and names; any
     * other token stands for the account itself. The account is found or created.
     */
    synchronized JSONObject socialLogin(String provider, JSONObject body) throws Exception {
        String token = body.optString("token");
        if (token.isEmpty()) throw new ApiError(400, "A sign-in token is required");
        JSONObject claims = new JSONObject();
        String[] jwt = token.split("\\.");
        if (jwt.length == 3) {
            try {
                claims = new JSONObject(new String(Base64.getUrlDecoder().decode(jwt[1]), StandardCharsets.UTF_8));
            } catch (Exception ignored) {
            }
        }
        String key = provider + ":" + claims.optString("sub", token);
        User user = bySocialId.get(key);
        if (user == null) {
            String email = claims.optString("email").toLowerCase(Locale.ROOT);
            user = email.isEmpty() ? null : byEmail.get(email);
            if (user == null) {
                user = newUser(email.isEmpty() ? null : email, claims.optString("given_name"), claims.optString("family_name"));
            }
            bySocialId.put(key, user);
        }
        return issueTokens(user);
    }

    /** New token pair for a valid refresh token, which is used up; 401 when unknown, 429 when expired. */
    synchronized JSONObject refresh(String refreshToken) throws Exception {
        Token token = refreshToken == null ? null : refreshTokens.remove(refreshToken);
        if (token == null) throw new ApiError(401, "Refresh token revoked");
        if (token.expires < System.currentTimeMillis()) throw new ApiError(429, "Refresh token expired");
        return issueTokens(token.user);
    }

    synchronized User user(String email) {
        return byEmail.get(email);
    }

    synchronized User userForAccessToken(String accessToken) throws ApiError {
        Token token = accessToken == null ? null : accessTokens.get(accessToken);
        if (token == null) throw new ApiError(401, "Unauthorized");
        if (token.expires < System.currentTimeMillis()) throw new ApiError(429, "Access token expired");
        return token.user;
    }

    /** Ends the lifetime of every access token given so far, as if it had run out. */
    public synchronized void expireAccessTokens() {
        for (Token token : accessTokens.values()) token.expires = 0;
    }

    private JSONObject issueTokens(User user) throws JSONException {
        long now = System.currentTimeMillis();
        String access = newId() + newId();
        String refresh = newId() + newId();
        accessTokens.put(access, new Token(user, now + ACCESS_TOKEN_LIFETIME_MS));
        refreshTokens.put(refresh, new Token(user, now + REFRESH_TOKEN_LIFETIME_MS));
        return new JSONObject().put("accessToken", access).put("refreshToken", refresh);
    }

    private User newUser(String email, String firstName, String lastName) throws JSONException {
        User user = new User(newId());
        user.email = email;
        user.profile.put("_id", user.id)
                .put("email", email == null ? "" : email)
                .put("firstName", firstName)
                .put("lastName", lastName)
                .put("creationTime", isoTime(System.currentTimeMillis()))
                .put("imageUrl", "")
                .put("bikeDetails", new JSONObject())
                .put("appDetails", new JSONArray())
                .put("performance", new JSONObject())
                .put("preferences", new JSONObject()
                        .put("dateFormat", "DD/MM/YYYY").put("temperatureUnits", "C").put("timeFormat", "24")
                        .put("units", "metric").put("hrFormat", "Bpm").put("powerFormat", "Watts")
                        .put("defaultActivityPrivacyLevel", "private").put("liveDataPermissions", ""))
                .put("screensInfo", new JSONObject().put("screens", new JSONArray().put(new JSONObject()
                        .put("name", "Default").put("arc", "true").put("layoutsConfigId", "up")
                        .put("center", "speed").put("left_up", "time").put("left_down", "distance")
                        .put("right_up", "heartrate").put("right_down", "elevation"))));
        users.put(user.id, user);
        if (email != null) byEmail.put(email, user);
        return user;
    }

    private static String hash(String password, String salt) throws Exception {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), 10000, 256);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        return Base64.getEncoder().encodeToString(key);
    }

    // ---------------------------------------------------------------- profile and settings

    synchronized JSONObject profile(User user) throws JSONException {
        return new JSONObject(user.profile.toString());
    }

    /** Name, units and other preferences, bike details; bike values are kept as text. */
    synchronized Object updateDetails(User user, JSONObject body) throws JSONException {
        if (body.has("firstName")) user.profile.put("firstName", body.optString("firstName"));
        if (body.has("lastName")) user.profile.put("lastName", body.optString("lastName"));
        merge(body.optJSONObject("preferences"), user.profile.getJSONObject("preferences"));
        merge(body.optJSONObject("bikeDetails"), user.profile.getJSONObject("bikeDetails"));
        return null;
    }

    private static void merge(JSONObject from, JSONObject into) throws JSONException {
        if (from == null) return;
        for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
            String key = keys.next();
            into.put(key, from.get(key).toString());
        }
    }

    /** Phone and glasses details, one entry per device id. */
    synchronized Object appDetails(User user, String deviceId, JSONObject body) throws JSONException {
        JSONArray old = user.profile.getJSONArray("appDetails");
        JSONArray details = new JSONArray();
        for (int i = 0; i < old.length(); i++) {
            if (!deviceId.equals(old.getJSONObject(i).optString("deviceId"))) details.put(old.get(i));
        }
        details.put(body.put("deviceId", deviceId));
        user.profile.put("appDetails", details);
        return null;
    }

    synchronized JSONObject screens(User user) throws JSONException {
        return new JSONObject().put("screensInfo", user.profile.getJSONObject("screensInfo"))
                .put("updateTime", user.screensUpdateTime);
    }

    /** Keeps the screens unless the server holds a newer version than the client's (409). */
    synchronized Object updateScreens(User user, String ut, JSONObject body) throws Exception {
        JSONObject screensInfo = body.optJSONObject("screensInfo");
        if (screensInfo == null || screensInfo.optJSONArray("screens") == null) {
            throw new ApiError(400, "screensInfo with screens is required");
        }
        long updateTime = body.optLong("updateTime", ut == null ? System.currentTimeMillis() : parseLong(ut));
        if (updateTime < user.screensUpdateTime) throw new ApiError(409, "Screens were changed since");
        user.profile.put("screensInfo", screensInfo);
        user.screensUpdateTime = updateTime;
        return null;
    }

    synchronized JSONObject legal(String baseUrl) throws JSONException {
        JSONArray items = new JSONArray();
        for (String type : new String[]{"terms", "privacy", "license"}) {
            items.put(new JSONObject().put("type", type).put("url", baseUrl + "/pub/legal/" + type)
                    .put("requiresApproveFrom", 1).put("version", 1));
        }
        return new JSONObject().put("legal", items);
    }

    Raw legalPage(String type) {
        String html = "<html><body><h1>" + type + "</h1><p>Development server: no " + type
                + " document is kept here.</p></body></html>";
        return new Raw(html.getBytes(StandardCharsets.UTF_8), "text/html; charset=UTF-8");
    }

    JSONObject friendsConfiguration(String baseUrl) throws JSONException {
        return new JSONObject().put("liveDataServerEndpoint", baseUrl)
                .put("maxQueryLastSeenMinutes", "" + MAX_QUERY_LAST_SEEN_MINUTES)
                .put("maxQueryUsers", "" + MAX_QUERY_USERS)
                .put("maxQueryDistanceMeter", "" + MAX_QUERY_DISTANCE_METER)
                .put("maxQueryIntervalSec", "" + MAX_QUERY_INTERVAL_SEC)
                .put("maxReportIntervalSec", "" + MAX_REPORT_INTERVAL_SEC)
                .put("defaultQueryIntervalSec", DEFAULT_QUERY_INTERVAL_SEC);
    }

    JSONObject screenViewsUrl(String baseUrl) throws JSONException {
        return new JSONObject().put("url", baseUrl + "/pub/ride/screenConfig/views.json");
    }

    /** The catalogue of fields a ride screen can show, by category; tags are those of the screens. */
    Raw screenViews() throws JSONException {
        String[][] fields = {
                {"speed", "Speed", "Speed", "km/h", "rse_speed"},
                {"distance", "Distance", "Distance", "km", "rse_distance"},
                {"time", "Ride time", "Time", "00:00", "rse_time"},
                {"heartrate", "Heart rate", "HR", "bpm", "rse_heartrate"},
                {"power", "Power", "Power", "W", "rse_power"},
                {"cadence", "Cadence", "Cadence", "rpm", "rse_cadence"},
                {"elevation", "Elevation", "Elev.", "m", "rse_elevation"}};
        JSONArray categories = new JSONArray();
        for (String[] f : fields) {
            JSONObject field = new JSONObject().put("tag", f[0]).put("fullName", f[1]).put("shortName", f[2])
                    .put("dummyText", f[3]).put("icon", "@" + f[4]);
            categories.put(new JSONObject().put("name", f[1]).put("icon", "@" + f[4]).put("tag", f[0])
                    .put("fields", new JSONObject().put(f[0], field)));
        }
        byte[] bytes = new JSONObject().put("categories", categories).toString().getBytes(StandardCharsets.UTF_8);
        return new Raw(bytes, "application/json; charset=UTF-8");
    }

    // ---------------------------------------------------------------- workouts

    synchronized JSONObject workouts(User user) throws JSONException {
        return new JSONObject().put("workouts", new JSONArray(user.workouts));
    }

    /** A workout as the web planner sends it; the server adds ids, owner and times. */
    synchronized JSONObject addWorkout(User user, JSONObject body) throws Exception {
        for (String key : new String[]{"name", "description", "privacy", "difficulty", "intensityType",
                "intensityType2", "durationType", "steps"}) {
            if (!body.has(key)) throw new ApiError(400, "Workout needs " + key);
        }
        String now = isoTime(System.currentTimeMillis());
        body.put("_id", newId()).put("userId", user.id).put("creationTime", now).put("updateTime", now)
                .put("userName", user.profile.optString("firstName") + " " + user.profile.optString("lastName"))
                .put("userImageUrl", user.profile.optString("imageUrl"));
        user.workouts.add(body);
        return new JSONObject().put("id", body.getString("_id"));
    }

    // ---------------------------------------------------------------- rides

    synchronized JSONObject createActivity(User user, JSONObject body) throws Exception {
        String name = body.optString("name").trim();
        if (name.isEmpty()) throw new ApiError(400, "A ride name is required");
        String now = isoTime(System.currentTimeMillis());
        Item item = new Item(new JSONObject().put("_id", newId()).put("name", name).put("status", "new")
                .put("creationTime", now).put("hasLocationData", false)
                .put("privacySettings", new JSONObject().put("level", "private"))
                .put("summary", new JSONObject()));
        user.activities.put(item.json.getString("_id"), item);
        touch(user, item);
        return new JSONObject().put("id", item.json.getString("_id"));
    }

    /**
     * The ride's file from the glasses; the ride is ready once it is in, with the summary and the
     * track (served as the reduced route) that the file holds.
     */
    synchronized Object activityFile(User user, String id, Map<String, Part> parts, String baseUrl) throws Exception {
        Item item = find(user.activities, id, "ride");
        Part file = parts.get("file");
        if (file == null) throw new ApiError(400, "A file part is required");
        item.fileId = store(file.bytes);
        JSONObject summary = rideSummary(file.bytes);
        if (summary != null) {
            applySummary(item, summary);
            item.track = summary.optJSONArray("track");
            item.json.put("hasLocationData", item.track != null && item.track.length() > 0);
            if (item.track != null) {
                item.json.put("reducedRoute", baseUrl + "/files/" + store(geoJson(item.track)) + "/" + id + "_reduced.geojson");
            }
        }
        item.json.put("status", "ready");
        touch(user, item);
        return null;
    }

    /** The summary JSON a ride file (a zip) or a summary file holds; null when there is none. */
    private static JSONObject rideSummary(byte[] bytes) {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (entry.getName().endsWith(".json")) return new JSONObject(new String(zip.readAllBytes(), StandardCharsets.UTF_8));
            }
            return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    private static void applySummary(Item item, JSONObject summary) throws JSONException {
        item.json.put("summary", new JSONObject().put("RideStartTime", summary.optLong("startTime"))
                .put("total_distance_meters", summary.optDouble("distanceMeters", 0))
                .put("moving_time_sec", summary.optInt("movingTimeSec"))
                .put("speed_avg_moving_time_kph", summary.optDouble("avgSpeedKph", 0)));
    }

    /** A track as a one-line GeoJSON LineString ([lon, lat] points), as the app reads reduced routes. */
    private static byte[] geoJson(JSONArray track) throws JSONException {
        JSONArray coordinates = new JSONArray();
        for (int i = 0; i < track.length(); i++) {
            coordinates.put(new JSONArray().put(track.getJSONArray(i).get(1)).put(track.getJSONArray(i).get(0)));
        }
        return new JSONObject().put("type", "LineString").put("coordinates", coordinates).toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Totals over the user's ready rides, in the shape of the app's StatsData. */
    synchronized JSONObject stats(User user) throws JSONException {
        int rides = 0;
        double meters = 0, seconds = 0;
        for (Item item : user.activities.values()) {
            if (!"ready".equals(item.json.optString("status"))) continue;
            rides++;
            meters += item.json.getJSONObject("summary").optDouble("total_distance_meters", 0);
            seconds += item.json.getJSONObject("summary").optDouble("moving_time_sec", 0);
        }
        return new JSONObject().put("rides", rides)
                .put("total_distance_meters", stat(rides, meters)).put("moving_time_sec", stat(rides, seconds))
                .put("speed_avg_moving_time_kph", new JSONObject().put("avg", seconds > 0 ? meters / seconds * 3.6 : 0).put("rides", rides));
    }

    private static JSONObject stat(int rides, double total) throws JSONException {
        return new JSONObject().put("avg", rides > 0 ? total / rides : 0).put("rides", rides).put("total", total);
    }

    synchronized JSONObject activities(User user, JSONObject body) throws JSONException {
        JSONObject filter = body.optJSONObject("filter");
        return list(user, user.activities, "activities", filter == null ? null : filter.opt("status"), body);
    }

    synchronized JSONObject activity(User user, String id) throws Exception {
        return find(user.activities, id, "ride").json;
    }

    synchronized Object removeActivity(User user, String id) throws Exception {
        Item item = find(user.activities, id, "ride");
        item.json.put("status", "deleted");
        touch(user, item);
        return null;
    }

    /** A ride summary file, saved or discarded, kept with the user's uploads. */
    synchronized Object record(User user, String recordType, Map<String, Part> parts) throws Exception {
        if (!"saved".equals(recordType) && !"discarded".equals(recordType)) {
            throw new ApiError(400, "recordType must be saved or discarded");
        }
        // a saved ride's summary fills in the ride that started at the same time
        JSONObject summary = parts.get("file") == null ? null : rideSummary(parts.get("file").bytes);
        long start = summary == null || !"saved".equals(recordType) ? 0 : summary.optLong("startTime");
        for (Item item : user.activities.values()) {
            if (start != 0 && start == item.json.getJSONObject("summary").optLong("RideStartTime")) {
                applySummary(item, summary);
                touch(user, item);
            }
        }
        return upload(user, "record", parts, new JSONObject().put("recordType", recordType));
    }

    // ---------------------------------------------------------------- routes

    synchronized JSONObject routes(User user, JSONObject body) throws JSONException {
        return list(user, user.routes, "routes", body.opt("status"), body);
    }

    synchronized Object routeFromActivity(User user, String rideId, String baseUrl) throws Exception {
        Item ride = find(user.activities, rideId, "ride");
        if ("deleted".equals(ride.json.optString("status"))) throw new ApiError(404, "Ride was removed");
        JSONObject summary = ride.json.getJSONObject("summary");
        String routeId = newId();
        double length = summary.optDouble("total_distance_meters", 0);
        Item route = new Item(new JSONObject().put("_id", routeId).put("name", ride.json.getString("name"))
                .put("time", ride.json.getString("creationTime").substring(0, 19))
                .put("lengthMeters", "" + length)
                .put("elevationGain", "0").put("status", "ready").put("difficulty", "easy")
                .put("favorite", "false").put("privacy", "private").put("glassesOnlyRoute", false));
        if (ride.track != null) {
            // files named as the glasses list routes: Route_<name>_<id>_<length>; the full route as
            // "lat,lon" lines, the reduced one as GeoJSON
            StringBuilder csv = new StringBuilder();
            for (int i = 0; i < ride.track.length(); i++) {
                csv.append(ride.track.getJSONArray(i).get(0)).append(',').append(ride.track.getJSONArray(i).get(1)).append('\n');
            }
            String name = URLEncoder.encode("Route_" + ride.json.getString("name").replace('_', ' ') + "_" + routeId + "_" + (int) length,
                    "UTF-8").replace("+", "%20");
            route.json.put("routeUrl", baseUrl + "/files/" + store(csv.toString().getBytes(StandardCharsets.UTF_8)) + "/" + name + ".CSV")
                    .put("reducedRouteUrl", baseUrl + "/files/" + store(geoJson(ride.track)) + "/" + name + ".geojson");
        }
        user.routes.put(route.json.getString("_id"), route);
        touch(user, route);
        return null;
    }

    synchronized Object deleteRoute(User user, String id) throws Exception {
        Item route = find(user.routes, id, "route");
        route.json.put("status", "deleted");
        touch(user, route);
        return null;
    }

    /** Marks a change: the item gets the user's next transaction id and a new update time. */
    private void touch(User user, Item item) throws JSONException {
        item.transactionId = ++user.transactionId;
        long now = System.currentTimeMillis();
        // rides carry milliseconds and a zone, routes the plain local form the app parses for them
        item.json.put("updateTime", user.routes.containsValue(item) ? isoTime(now).substring(0, 19) : isoTime(now));
    }

    /** Changes after lastTransactionId with a wanted status, oldest change first, one page. */
    private static JSONObject list(User user, Map<String, Item> items, String key, Object status, JSONObject body)
            throws JSONException {
        List<String> statuses = new ArrayList<>();
        if (status instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) status).length(); i++) statuses.add(((JSONArray) status).getString(i));
        } else if (status != null) {
            statuses.add(status.toString());
        }
        long since = body.optLong("lastTransactionId", 0);
        JSONObject pagination = body.optJSONObject("pagination");
        int begin = pagination == null ? 0 : pagination.optInt("begin", 0);
        int limit = pagination == null ? Integer.MAX_VALUE : pagination.optInt("limit", Integer.MAX_VALUE);
        List<Item> matching = new ArrayList<>();
        for (Item item : items.values()) {
            if (item.transactionId > since && (statuses.isEmpty() || statuses.contains(item.json.optString("status")))) {
                matching.add(item);
            }
        }
        matching.sort((a, b) -> Long.compare(a.transactionId, b.transactionId));
        JSONArray page = new JSONArray();
        for (int i = begin; i < matching.size() && page.length() < limit; i++) page.put(matching.get(i).json);
        return new JSONObject().put("transactionId", user.transactionId).put(key, page);
    }

    private static Item find(Map<String, Item> items, String id, String what) throws ApiError {
        Item item = items.get(id);
        if (item == null) throw new ApiError(404, "No such " + what + ": " + id);
        return item;
    }

    // ---------------------------------------------------------------- friends

    /**
     * Keeps the caller's position and answers with the other users seen within the radius and
     * time asked for (capped by the service limits), nearest first. There are no friend lists
     * here, so every other user who shares a position is shown.
     */
    synchronized JSONObject updateLocation(User user, JSONObject body) throws Exception {
        if (!body.has("lat") || !body.has("lon")) throw new ApiError(400, "lat and lon are required");
        long now = System.currentTimeMillis();
        user.location = body;
        user.locationTime = now;
        double radius = Math.min(body.optDouble("maxRadius", MAX_QUERY_DISTANCE_METER), MAX_QUERY_DISTANCE_METER);
        int maxUsers = Math.min(body.optInt("maxUsers", MAX_QUERY_USERS), MAX_QUERY_USERS);
        long maxAge = Math.min(body.optLong("lastSeenBefore", MAX_QUERY_LAST_SEEN_MINUTES), MAX_QUERY_LAST_SEEN_MINUTES) * 60000L;
        List<User> near = new ArrayList<>();
        Map<User, Double> distance = new HashMap<>();
        for (User other : users.values()) {
            if (other == user || other.location == null || now - other.locationTime > maxAge) continue;
            double d = meters(body.getDouble("lat"), body.getDouble("lon"),
                    other.location.getDouble("lat"), other.location.getDouble("lon"));
            if (d <= radius) {
                near.add(other);
                distance.put(other, d);
            }
        }
        near.sort((a, b) -> Double.compare(distance.get(a), distance.get(b)));
        JSONArray friends = new JSONArray();
        for (User other : near.subList(0, Math.min(maxUsers, near.size()))) {
            JSONObject l = other.location;
            friends.put(new JSONObject().put("u", other.id).put("t", other.locationTime)
                    .put("x", l.get("lon").toString()).put("y", l.get("lat").toString())
                    .put("z", l.opt("alt") == null ? "0" : l.get("alt").toString())
                    .put("s", l.optDouble("speed", 0)).put("b", l.optDouble("bearing", 0))
                    .put("d", l.optString("deviceId")));
        }
        return new JSONObject().put("friendsDynamic", friends);
    }

    synchronized JSONObject friendsFullData(List<String> ids) throws JSONException {
        JSONArray friends = new JSONArray();
        if (ids != null) {
            for (String id : ids) {
                User other = users.get(id);
                if (other == null) continue;
                friends.put(new JSONObject().put("u", other.id).put("t", other.locationTime)
                        .put("n", (other.profile.optString("firstName") + " " + other.profile.optString("lastName")).trim())
                        .put("p", "").put("i", other.profile.optString("imageUrl"))
                        .put("d", other.location == null ? "" : other.location.optString("deviceId")));
            }
        }
        return new JSONObject().put("friendsStatic", friends);
    }

    private static double meters(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---------------------------------------------------------------- uploads, firmware, files

    /** Post-ride feedback: the "data" field (JSON) and an optional file. */
    synchronized Object feedback(User user, Map<String, Part> parts) throws Exception {
        Part data = parts.get("data");
        if (data == null) throw new ApiError(400, "A data field is required");
        JSONObject feedback;
        try {
            feedback = new JSONObject(data.text());
        } catch (JSONException e) {
            throw new ApiError(400, "data is not JSON");
        }
        if (!feedback.has("score")) throw new ApiError(400, "A score is required");
        return upload(user, "feedback", parts, new JSONObject().put("data", feedback));
    }

    synchronized Object analytics(User user, Map<String, Part> parts) throws Exception {
        if (parts.get("file") == null) throw new ApiError(400, "A file part is required");
        return upload(user, "analytics", parts, new JSONObject());
    }

    private Object upload(User user, String kind, Map<String, Part> parts, JSONObject entry) throws JSONException {
        Part file = parts.get("file");
        if (file != null) entry.put("fileId", store(file.bytes)).put("fileName", file.fileName);
        user.uploads.add(entry.put("kind", kind).put("time", isoTime(System.currentTimeMillis())));
        return null;
    }

    /** Publishes a glasses firmware build; latestFirmware offers it to glasses of that model. */
    public synchronized void publishFirmware(String model, String version, String description, byte[] file) {
        Firmware build = new Firmware();
        build.model = model;
        build.version = version;
        build.description = description;
        build.fileId = store(file);
        build.created = isoTime(System.currentTimeMillis());
        firmware.add(build);
    }

    /** The newest build for the model that is newer than the version sent; {} when there is none. */
    synchronized JSONObject latestFirmware(JSONObject body, String baseUrl) throws Exception {
        String model = body.optString("model");
        if (model.isEmpty()) throw new ApiError(400, "model is required");
        Firmware best = null;
        for (Firmware build : firmware) {
            if (build.model.equals(model) && compareVersions(build.version, body.optString("version")) > 0
                    && (best == null || compareVersions(build.version, best.version) > 0)) {
                best = build;
            }
        }
        if (best == null) return new JSONObject();
        String[] v = (best.version + ".0.0.0").split("\\D+");
        return new JSONObject().put("_id", best.fileId).put("model", best.model).put("version", best.version)
                .put("description", best.description).put("dataFileUrl", baseUrl + "/files/" + best.fileId)
                .put("creationTime", best.created).put("updateTime", best.created)
                .put("versionCreationTime", best.created).put("versionType", "release")
                .put("major", parseLong(v[0])).put("minor", parseLong(v[1])).put("build", parseLong(v[2]));
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\D+");
        String[] y = b.split("\\D+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Long.compare(i < x.length ? parseLong(x[i]) : 0, i < y.length ? parseLong(y[i]) : 0);
            if (c != 0) return c;
        }
        return 0;
    }

    synchronized Raw file(String id) throws ApiError {
        byte[] bytes = files.get(id);
        if (bytes == null) throw new ApiError(404, "No such file");
        return new Raw(bytes, "application/octet-stream");
    }

    private String store(byte[] bytes) {
        String id = newId();
        files.put(id, bytes);
        return id;
    }

    // ---------------------------------------------------------------- helpers

    private String newId() {
        byte[] bytes = new byte[12];
        random.nextBytes(bytes);
        StringBuilder id = new StringBuilder();
        for (byte b : bytes) id.append(String.format("%02x", b));
        return id.toString();
    }

    private static long parseLong(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String isoTime(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }
}
