/*
 * Stand-in for the app's backend, which can't be had here: a small HTTP server on
 * com.sun.net.httpserver that answers the paths ZalrafenApi and shared/http call. Replies use the
 * envelope the app parses, {"result":"ok","message":...,"content":"<JSON text>"} (content is sent as
 * a JSON-encoded string); every error reply has a body with a "message". What clients send is kept
 * in memory by BackendData and answered from there. Start it with the command in the README
 * ("Stand-ins in stubs/"), or in-process with BackendServer.start(host, port).
 */
package com.zalrafen.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {

    /** An error reply: HTTP status and the message the app shows or logs. */
    public static class ApiError extends Exception {
        final int status;

        public ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** A reply sent as it is, outside the envelope (files, pages, the screen field catalogue). */
    static class Raw {
        final byte[] bytes;
        final String type;

        Raw(byte[] bytes, String type) {
            this.bytes = bytes;
            this.type = type;
        }
    }

    /** One part of a multipart/form-data body. */
    static class Part {
        final String fileName;
        final byte[] bytes;

        Part(String fileName, byte[] bytes) {
            this.fileName = fileName;
            this.bytes = bytes;
        }

        String text() {
            return new String(bytes, StandardCharsets.ISO_8859_1);
        }
    }

    static class Request {
        Matcher path;
        Map<String, List<String>> query = new HashMap<>();
        byte[] body;
        String contentType;
        String bearer;
        String baseUrl;
        BackendData.User user;

        String query(String name) {
            List<String> values = query.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        JSONObject json() throws ApiError {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (text.isEmpty()) return new JSONObject();
            try {
                return new JSONObject(text);
            } catch (Exception e) {
                throw new ApiError(400, "Body is not a JSON object");
            }
        }

        Map<String, Part> parts() throws ApiError {
            if (contentType == null || !contentType.contains("boundary=")) {
                throw new ApiError(400, "Expected multipart/form-data");
            }
            return parseMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9).trim());
        }
    }

    interface Handler {
        Object handle(Request request) throws Exception;
    }

    private static class Route {
        final String method;
        final Pattern path;
        final boolean auth;
        final Handler handler;

        Route(String method, String path, boolean auth, Handler handler) {
            this.method = method;
            this.path = Pattern.compile(path);
            this.auth = auth;
            this.handler = handler;
        }
    }

    public final BackendData data = new BackendData();
    private final List<Route> routes = new ArrayList<>();
    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private boolean log;

    private BackendServer(String host, int port) throws IOException {
        final BackendData d = data;
        // accounts and tokens
        on("POST", "/auth/v2/mobile/local/register", false, r -> d.register(r.json()));
        on("POST", "/auth/v2/mobile/local/login", false, r -> d.login(r.json()));
        on("POST", "/auth/v2/mobile/(facebook|google)", false, r -> d.socialLogin(r.path.group(1), r.json()));
        on("GET", "/auth/v2/refresh_token", false, r -> d.refresh(r.bearer != null ? r.bearer : r.query("refresh_token")));
        // profile and settings
        on("GET", "/api/v1/mobile/user/extra", true, r -> d.profile(r.user));
        on("POST", "/api/v1/user/update/details", true, r -> d.updateDetails(r.user, r.json()));
        on("POST", "/api/v1/user/update/([^/]+)/appDetails", true, r -> d.appDetails(r.user, r.path.group(1), r.json()));
        on("GET", "/api/pub/legal", false, r -> d.legal(r.baseUrl));
        on("GET", "/pub/legal/(terms|privacy|license)", false, r -> d.legalPage(r.path.group(1)));
        on("GET", "/api/v1/services/configurations/friends", true, r -> d.friendsConfiguration(r.baseUrl));
        on("GET", "/api/v2/user/ride/screenConfig", true, r -> d.screens(r.user));
        on("POST", "/api/v2/user/ride/screenConfig", true, r -> d.updateScreens(r.user, r.query("ut"), r.json()));
        on("GET", "/api/v2/user/ride/screenConfig/views", true, r -> d.screenViewsUrl(r.baseUrl));
        on("GET", "/pub/ride/screenConfig/views.json", false, r -> d.screenViews());
        // workouts, rides and routes
        on("GET", "/api/v1/training/workout", true, r -> d.workouts(r.user));
        on("POST", "/api/v1/training/workout", true, r -> d.addWorkout(r.user, r.json()));
        on("POST", "/api/v1/activity/create", true, r -> d.createActivity(r.user, r.json()));
        on("POST", "/api/v1/activity/record", true, r -> d.record(r.user, r.query("recordType"), r.parts()));
        on("POST", "/api/v1/activity", true, r -> d.activities(r.user, r.json()));
        on("GET", "/api/v1/activity/([^/]+)", true, r -> d.activity(r.user, r.path.group(1)));
        on("POST", "/api/v1/activity/([^/]+)/remove", true, r -> d.removeActivity(r.user, r.path.group(1)));
        on("POST", "/api/v1/activity/([^/]+)/info", true, r -> d.activityFile(r.user, r.path.group(1), r.parts(), r.baseUrl));
        on("GET", "/api/v1/user_stats/getStats", true, r -> d.stats(r.user));
        on("POST", "/api/v1\\.1/route", true, r -> d.routes(r.user, r.json()));
        on("POST", "/api/v1\\.1/route/from_activity/([^/]+)", true, r -> d.routeFromActivity(r.user, r.path.group(1), r.baseUrl));
        on("POST", "/api/v1\\.1/route/([^/]+)/delete", true, r -> d.deleteRoute(r.user, r.path.group(1)));
        // friends, feedback, analytics, firmware, files
        on("POST", "/api/v2/friends/update_location_and_get_friends", true, r -> d.updateLocation(r.user, r.json()));
        on("GET", "/api/v2/friends/fullData", true, r -> d.friendsFullData(r.query.get("user")));
        on("POST", "/api/v1/feedback", true, r -> d.feedback(r.user, r.parts()));
        on("POST", "/api/v1/analytics", true, r -> d.analytics(r.user, r.parts()));
        on("POST", "/api/v1/ota/latest", true, r -> d.latestFirmware(r.json(), r.baseUrl));
        on("GET", "/files/([^/]+)(/[^/]+)?", false, r -> d.file(r.path.group(1)));

        http = HttpServer.create(new InetSocketAddress(host, port), 0);
        http.createContext("/", this::dispatch);
        http.setExecutor(executor);
    }

    /** Starts a server on host and port (0 picks a free port). */
    public static BackendServer start(String host, int port) throws IOException {
        BackendServer server = new BackendServer(host, port);
        server.http.start();
        return server;
    }

    /** http://host:port, the value the app's ZalrafenBaseUrl setting takes. */
    public String getBaseUrl() {
        InetSocketAddress address = http.getAddress();
        return "http://" + address.getHostString() + ":" + address.getPort();
    }

    /** A ride of the user with that email uploaded from elsewhere (another phone): created, then its file. */
    public String addRide(String email, String name, byte[] file) throws Exception {
        BackendData.User user = data.user(email);
        String id = data.createActivity(user, new JSONObject().put("name", name)).getString("id");
        data.activityFile(user, id, Collections.singletonMap("file", new Part("ride.zip", file)), getBaseUrl());
        return id;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** Arguments: host (default 127.0.0.1) and port (default 8080). Runs until the process ends. */
    public static void main(String[] args) throws IOException {
        String host = args.length > 0 ? args[0] : "127.0.0.1";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        BackendServer server = start(host, port);
        server.log = true;
        System.out.println("Backend stand-in listening on " + server.getBaseUrl());
    }

    private void on(String method, String path, boolean auth, Handler handler) {
        routes.add(new Route(method, path, auth, handler));
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] reply;
        String type = "application/json; charset=UTF-8";
        String path = exchange.getRequestURI().getRawPath();
        try {
            Request request = new Request();
            request.body = readAll(exchange.getRequestBody());
            request.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth != null && auth.startsWith("Bearer ")) request.bearer = auth.substring(7).trim();
            String host = exchange.getRequestHeaders().getFirst("Host");
            request.baseUrl = host != null ? "http://" + host : getBaseUrl();
            parseQuery(exchange.getRequestURI().getRawQuery(), request.query);
            if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);

            Route route = null;
            boolean pathKnown = false;
            for (Route candidate : routes) {
                Matcher matcher = candidate.path.matcher(path);
                if (!matcher.matches()) continue;
                pathKnown = true;
                if (candidate.method.equals(exchange.getRequestMethod())) {
                    route = candidate;
                    request.path = matcher;
                    break;
                }
            }
            if (route == null) {
                throw new ApiError(pathKnown ? 405 : 404, pathKnown ? "Method not allowed" : "No such endpoint: " + path);
            }
            if (route.auth) request.user = data.userForAccessToken(request.bearer);

            Object content = route.handler.handle(request);
            if (content instanceof Raw) {
                reply = ((Raw) content).bytes;
                type = ((Raw) content).type;
            } else {
                reply = envelope("ok", "", content == null ? "" : content.toString());
            }
        } catch (ApiError e) {
            status = e.status;
            reply = envelope("error", e.getMessage(), "");
        } catch (Exception e) {
            status = 500;
            reply = envelope("error", "Server error: " + e, "");
        }
        if (log) System.out.println(exchange.getRequestMethod() + " " + path + " -> " + status);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private static byte[] envelope(String result, String message, String content) {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("result", result);
        map.put("message", message);
        map.put("content", content);
        return new JSONObject(map).toString().getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void parseQuery(String raw, Map<String, List<String>> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            into.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
    }

    /** Splits a multipart body on its boundary; each part keyed by its form name. */
    static Map<String, Part> parseMultipart(byte[] body, String boundary) {
        Map<String, Part> parts = new LinkedHashMap<>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headersEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Pattern name = Pattern.compile("name=\"([^\"]*)\"");
        Pattern fileName = Pattern.compile("filename=\"([^\"]*)\"");
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int headerEnd = indexOf(body, headersEnd, start);
            if (headerEnd < 0) break;
            int next = indexOf(body, delimiter, headerEnd + 4);
            if (next < 0) break;
            String headers = new String(body, start, headerEnd - start, StandardCharsets.ISO_8859_1);
            Matcher n = name.matcher(headers);
            Matcher f = fileName.matcher(headers);
            if (n.find()) {
                parts.put(n.group(1), new Part(f.find() ? f.group(1) : null,
                        Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, next - 2))));
            }
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
