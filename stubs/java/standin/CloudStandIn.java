/*
 * Stand-in for the app's cloud REST server, which can't be had here. It answers the paths the SDK
 * calls (iot_lib/api/REST_API.java) from users, tokens, homes, rooms, devices, zones and shares it
 * keeps in memory, plus two device-side paths a device stand-in calls when a device is bound.
 *
 * Settings (Java system property, else environment variable, else default):
 *   cviot.app_host    / CVIOT_APP_HOST     main() listens on this URL's port (http://127.0.0.1:8480)
 *   cviot.app_token   / CVIOT_APP_TOKEN    token the Basic-auth paths accept (local-app-token)
 *   cviot.models_file / CVIOT_MODELS_FILE  product-model configs served by /config/models/
 *                                          (stubs/data/models.json, relative to the working directory)
 *
 * Replies are JSON, never empty. An error is {"error": text}: 400 for a refused request (the SDK
 * reads a 400 body as a normal reply), 401 for a wrong app token or an unknown or retired access
 * token (the SDK then refreshes once and retries), 403 when a sharer tries to change the owner's
 * home, 404 for an unknown path, 405 for a wrong method, 500 for a request failNext was told of.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class CloudStandIn {
    /** Paths that carry "Authorization: Basic <app token>". */
    private static final Set<String> APP_TOKEN_PATHS = Set.of(
            "/app/token/", "/app/user/register/", "/app/user/forget_password/");

    /** Paths that carry "Authorization: Bearer <access token>". */
    private static final Set<String> USER_PATHS = Set.of(
            "/app/user/", "/app/user/change_password/", "/app/token/broker/", "/config/all/",
            "/app/user/home/", "/app/user/home/create/",
            "/app/user/room/", "/app/user/room/create/",
            "/app/user/device/", "/app/user/device/detail/", "/app/user/device/unbinding/",
            "/app/user/zone/", "/app/user/zone/create/", "/app/user/zone/room/",
            "/app/user/cvigroup/owner/", "/app/user/cvigroup/sharer/");

    /** A request the stand-in turns down; answered with this status and {"error": message}. */
    static final class Refused extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        Refused(String message) {
            this(400, message);
        }

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final HttpServer server;
    private final String appToken;
    private final String models;
    private final String modelsHash;
    private final Accounts accounts = new Accounts();
    private final Homes homes = new Homes(accounts);
    private volatile boolean logRequests;
    /** Faults still to answer: "METHOD path" and a text the request body holds. */
    private final List<String[]> faults = new ArrayList<>();

    private CloudStandIn(HttpServer server, String appToken, byte[] models) {
        this.server = server;
        this.appToken = appToken;
        this.models = new String(models, StandardCharsets.UTF_8);
        this.modelsHash = sha256(models);
    }

    /** Starts the stand-in on 127.0.0.1:port; port 0 picks a free port. */
    public static CloudStandIn start(int port) throws IOException {
        Path modelsFile = Paths.get(
                setting("cviot.models_file", "CVIOT_MODELS_FILE", "stubs/data/models.json"));
        byte[] models = Files.readAllBytes(modelsFile);
        try {
            if (!JsonParser.parseString(new String(models, StandardCharsets.UTF_8)).isJsonArray()) {
                throw new IOException(modelsFile + " does not hold a JSON array");
            }
        } catch (JsonParseException e) {
            throw new IOException(modelsFile + " is not valid JSON", e);
        }

        InetSocketAddress address = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port);
        HttpServer server = HttpServer.create(address, 0);
        ExecutorService workers = Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "cloud-stand-in");
            thread.setDaemon(true);
            return thread;
        });
        String appToken = setting("cviot.app_token", "CVIOT_APP_TOKEN", "local-app-token");
        CloudStandIn standIn = new CloudStandIn(server, appToken, models);
        server.createContext("/", standIn::handle);
        server.setExecutor(workers);
        server.start();
        return standIn;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** Access tokens older than this are retired (default one hour); their refresh tokens stay valid. */
    public synchronized void setAccessTokenLifetimeMillis(long millis) {
        accounts.setAccessTokenLifetimeMillis(millis);
    }

    /** The next request "METHOD path" whose body holds the text is answered 500, as a server fault. */
    public synchronized void failNext(String request, String bodyHolds) {
        faults.add(new String[] {request, bodyHolds});
    }

    /** Runs the stand-in on the port of cviot.app_host / CVIOT_APP_HOST until the process is stopped. */
    public static void main(String[] args) throws IOException {
        URI host = URI.create(setting("cviot.app_host", "CVIOT_APP_HOST", "http://127.0.0.1:8480"));
        CloudStandIn standIn = start(host.getPort() == -1 ? 80 : host.getPort());
        standIn.logRequests = true;
        System.out.println("Cloud stand-in listening on " + standIn.baseUrl());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        if (!path.endsWith("/")) {
            path = path + "/";
        }
        int status = 200;
        String reply;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                reply = answer(method, path, exchange.getRequestHeaders().getFirst("Authorization"), body);
            }
        } catch (Refused e) {
            status = e.status;
            reply = error(e.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            reply = error("internal error: " + e);
        }
        if (logRequests) {
            System.out.println(method + " " + path + " -> " + status);
        }

        // Non-ASCII characters go out as JSON unicode escapes, so the reply reads the same whatever
        // charset the client decodes it with (REST_API reads with the platform default).
        byte[] bytes = asciiOnly(reply).getBytes(StandardCharsets.US_ASCII);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        if (status == 401) {
            exchange.getResponseHeaders().set("WWW-Authenticate",
                    APP_TOKEN_PATHS.contains(path) ? "Basic realm=\"app\"" : "Bearer");
        }
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(String method, String path, String authorization, String body) {
        synchronized (this) {
            for (String[] fault : faults) {
                if (fault[0].equals(method + " " + path) && body.contains(fault[1])) {
                    faults.remove(fault);
                    throw new Refused(500, "server fault");
                }
            }
        }
        if (APP_TOKEN_PATHS.contains(path)) {
            requireMethod("POST", method);
            if (!("Basic " + appToken).equals(authorization)) {
                throw new Refused(401, "wrong app token");
            }
            return appCall(path, parseBody(body)).toString();
        }
        if (path.equals("/device/register/") || path.equals("/device/firmware/")) {
            requireMethod("POST", method);
            return deviceCall(path, parseBody(body)).toString();
        }
        if (path.equals("/config/models/")) {
            requireMethod("GET", method);
            return models;
        }
        if (!USER_PATHS.contains(path)) {
            throw new Refused(404, "not found");
        }
        String token = authorization != null && authorization.startsWith("Bearer ")
                ? authorization.substring("Bearer ".length()).trim() : "";
        String userId = accounts.userOf(token);
        if (userId == null) {
            throw new Refused(401, "token expired");
        }
        return userCall(method + " " + path, userId, parseBody(body)).toString();
    }

    /** The Basic-auth paths: tokens, registration and the forgotten-password mail. */
    private JsonElement appCall(String path, JsonObject body) {
        if (path.equals("/app/token/")) {
            String grantType = text(body, "grant_type");
            if (grantType.equals("password")) {
                return accounts.login(text(body, "email"), text(body, "password"));
            } else if (grantType.equals("refresh_token")) {
                return accounts.refresh(text(body, "refresh_token"));
            }
            throw new Refused("unsupported grant_type \"" + grantType + "\"");
        } else if (path.equals("/app/user/register/")) {
            String userId = accounts.register(text(body, "email"), text(body, "display_name"),
                    text(body, "password"));
            homes.createDefaultHome(userId);
            return accounts.userJson(userId);
        } else {
            accounts.checkEmailKnown(text(body, "email"));
            return success();
        }
    }

    /** The paths a device stand-in calls, without auth. */
    private JsonElement deviceCall(String path, JsonObject body) {
        if (path.equals("/device/register/")) {
            String deviceId = homes.registerDevice(text(body, "registered_by"), text(body, "mac"),
                    text(body, "display_name"), text(body, "product_model_id"), text(body, "serial"),
                    text(body, "firmware_version"));
            JsonObject reply = new JsonObject();
            reply.addProperty("device_id", deviceId);
            return reply;
        }
        homes.setFirmware(text(body, "device_id"), text(body, "firmware_version"));
        return success();
    }

    /** The Bearer-auth paths, keyed by "METHOD path". */
    private JsonElement userCall(String request, String userId, JsonObject body) {
        switch (request) {
            case "POST /app/user/":
                return accounts.userJson(userId);
            case "PUT /app/user/":
                return accounts.rename(userId, text(body, "display_name"));
            case "POST /app/user/change_password/":
                accounts.changePassword(userId, text(body, "old_password"), text(body, "new_password"));
                return new JsonObject();
            case "POST /app/token/broker/":
                return accounts.brokerToken(userId);
            case "POST /config/all/":
                return configList();

            case "POST /app/user/home/":
                return homes.listHomes(userId, text(body, "home_id"));
            case "POST /app/user/home/create/":
                return homes.createHome(userId, text(body, "display_name"));
            case "PUT /app/user/home/":
                return homes.editHome(userId, text(body, "home_id"), text(body, "display_name"),
                        number(body, "home_type", -1));
            case "DELETE /app/user/home/":
                return homes.deleteHome(userId, text(body, "home_id"));

            case "POST /app/user/room/":
                return homes.room(userId, text(body, "room_id"));
            case "POST /app/user/room/create/":
                return homes.createRoom(userId, text(body, "home_id"), text(body, "display_name"));
            case "PUT /app/user/room/":
                return homes.editRoom(userId, text(body, "home_id"), text(body, "room_id"),
                        text(body, "display_name"), number(body, "room_type", -1));
            case "DELETE /app/user/room/":
                return homes.deleteRoom(userId, text(body, "room_id"));

            case "POST /app/user/device/":
                return homes.listDevices(userId, text(body, "home_id"), text(body, "room_id"));
            case "POST /app/user/device/detail/":
                return homes.device(userId, text(body, "device_id"));
            case "PUT /app/user/device/detail/":
                return homes.editDevice(userId, text(body, "device_id"),
                        body.has("display_name") ? text(body, "display_name") : null,
                        body.has("room_id") ? text(body, "room_id") : null);
            case "DELETE /app/user/device/unbinding/":
                return homes.unbindDevice(userId, text(body, "device_id"));

            case "POST /app/user/zone/":
                return homes.listZones(userId, text(body, "home_id"));
            case "POST /app/user/zone/create/":
                return homes.createZone(userId, text(body, "home_id"), text(body, "display_name"));
            case "PUT /app/user/zone/":
                return homes.renameZone(userId, text(body, "zone_id"), text(body, "display_name"));
            case "DELETE /app/user/zone/":
                return homes.deleteZone(userId, text(body, "home_id"), text(body, "zone_id"));
            case "POST /app/user/zone/room/":
                return homes.addZoneRoom(userId, text(body, "zone_id"), text(body, "room_id"));
            case "DELETE /app/user/zone/room/":
                return homes.removeZoneRoom(userId, text(body, "zone_id"), text(body, "room_id"));

            case "POST /app/user/cvigroup/owner/":
                if (body.has("email")) {
                    return homes.invite(userId, text(body, "home_id"), text(body, "email"),
                            number(body, "permission", 0));
                }
                return homes.ownerShares(userId, text(body, "home_id"));
            case "PUT /app/user/cvigroup/owner/":
                return homes.editShare(userId, text(body, "home_id"), text(body, "email"),
                        number(body, "permission", 0));
            case "DELETE /app/user/cvigroup/owner/":
                return homes.cancelShares(userId, text(body, "home_id"),
                        body.has("email") ? text(body, "email") : null);

            case "POST /app/user/cvigroup/sharer/":
                if (body.has("group_id")) {
                    return homes.acceptShare(userId, text(body, "group_id"));
                }
                return homes.offeredShares(userId);
            case "PUT /app/user/cvigroup/sharer/":
                return homes.rejectShare(userId, text(body, "group_id"));
            case "DELETE /app/user/cvigroup/sharer/":
                return homes.leaveShare(userId, text(body, "group_id"));

            default:
                throw new Refused(405, "method not allowed");
        }
    }

    /** One entry: the model configs, with the hash the SDK compares to decide on a download. */
    private JsonArray configList() {
        JsonObject config = new JsonObject();
        config.addProperty("config_code", "model_config");
        config.addProperty("config_hash", modelsHash);
        config.addProperty("download_url", baseUrl() + "/config/models/");
        JsonArray list = new JsonArray();
        list.add(config);
        return list;
    }

    private static void requireMethod(String expected, String method) {
        if (!expected.equals(method)) {
            throw new Refused(405, "method not allowed");
        }
    }

    /** An empty body counts as {}. */
    private static JsonObject parseBody(String body) {
        if (body.isBlank()) {
            return new JsonObject();
        }
        try {
            JsonElement json = JsonParser.parseString(body);
            if (json.isJsonObject()) {
                return json.getAsJsonObject();
            }
        } catch (JsonParseException e) {
            // refused below
        }
        throw new Refused("the body is not a JSON object");
    }

    /** The string value of key, or "" when it is missing, null or not a plain value. */
    static String text(JsonObject body, String key) {
        JsonElement value = body.get(key);
        return value == null || !value.isJsonPrimitive() ? "" : value.getAsString();
    }

    static int number(JsonObject body, String key, int fallback) {
        JsonElement value = body.get(key);
        if (value == null || !value.isJsonPrimitive()) {
            return fallback;
        }
        try {
            return value.getAsInt();
        } catch (NumberFormatException e) {
            throw new Refused(key + " must be a whole number");
        }
    }

    static JsonObject success() {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", 0);
        reply.addProperty("message", "success");
        return reply;
    }

    private static String error(String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("error", message);
        return reply.toString();
    }

    private static String asciiOnly(String json) {
        StringBuilder out = new StringBuilder(json.length());
        for (char c : json.toCharArray()) {
            if (c < 0x80) {
                out.append(c);
            } else {
                out.append(String.format("\\u%04x", (int) c));
            }
        }
        return out.toString();
    }

    private static String sha256(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The Java system property, else the environment variable, else the fallback. */
    static String setting(String property, String variable, String fallback) {
        String value = System.getProperty(property);
        if (value != null && !value.isEmpty()) {
            return value;
        }
        value = System.getenv(variable);
        return value != null && !value.isEmpty() ? value : fallback;
    }
}
