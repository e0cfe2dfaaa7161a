// Replacement for the app's back-end REST server (the one network.GeminiMedicalAppService describes,
// reached through accountmanagement.UserAPI); a small working server on the JDK's HttpServer and Gson,
// run on localhost by tests and by the start command. Not the real server.
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public final class BackendServer {

    /** Keys of a catalogue device that device-list passes on (the JSON names of models.Device). */
    private static final String[] DEVICE_KEYS = {"Batch", "geo_city", "geo_country", "geo_state", "Kit",
            "Product", "SerialNumber", "shipment_date", "UID", "WarrantyLength", "WarrantyStartDate"};

    /** Thrown by a handler to answer with an HTTP error and {"error": message}. */
    private static final class Failure extends Exception {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** One device on an account. */
    private static final class Registration {
        final String account;
        String nickname;
        final String registeredDate;

        Registration(String account, String nickname) {
            this.account = account;
            this.nickname = nickname;
            this.registeredDate = Instant.now().toString();
        }
    }

    private final Gson gson = new Gson();
    private final Map<String, JsonObject> catalog = new LinkedHashMap<>();
    private final String brokerUrl;
    /** Serial number -> its registration; insertion order is the order device-list answers in. */
    private final Map<String, Registration> registrations = new LinkedHashMap<>();
    /** Serial number -> "AppVersion/AppPlatform" of the last provisioning report. */
    private final Map<String, String> provisioned = new HashMap<>();
    private HttpServer http;

    private BackendServer(Path catalogFile, String brokerUrl) throws IOException {
        this.brokerUrl = brokerUrl;
        try (Reader reader = Files.newBufferedReader(catalogFile, StandardCharsets.UTF_8)) {
            JsonArray devices = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("devices");
            for (JsonElement element : devices) {
                JsonObject device = element.getAsJsonObject();
                catalog.put(device.get("SerialNumber").getAsString(), device);
            }
        }
    }

    /** Starts a server on 127.0.0.1 (port 0 picks a free port) with the given catalogue and broker URL. */
    public static BackendServer start(int port, Path catalog, String brokerUrl) throws IOException {
        BackendServer server = new BackendServer(catalog, brokerUrl);
        server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.http.createContext("/", server::handle);
        server.http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** Base URL for the setting gemini.api.url, e.g. http://127.0.0.1:PORT/ */
    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /** Whether the app has reported Wi-Fi provisioning for this serial (not shown by the app). */
    public synchronized boolean wifiProvisioned(String serial) {
        return provisioned.containsKey(serial);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonElement body;
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String account = account(exchange.getRequestHeaders().getFirst("Authorization"));
            body = answer(path.startsWith("/") ? path.substring(1) : path, account, query);
        } catch (Failure failure) {
            status = failure.status;
            JsonObject error = new JsonObject();
            error.addProperty("error", failure.getMessage());
            body = error;
        } catch (RuntimeException e) {
            status = 500;
            JsonObject error = new JsonObject();
            error.addProperty("error", "Server error: " + e);
            body = error;
        }
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized JsonElement answer(String endpoint, String account, Map<String, String> q) throws Failure {
        switch (endpoint) {
            case "device-list": {
                JsonArray devices = new JsonArray();
                for (Map.Entry<String, Registration> entry : registrations.entrySet()) {
                    if (entry.getValue().account.equals(account)) {
                        devices.add(deviceJson(entry.getKey(), entry.getValue()));
                    }
                }
                JsonObject result = new JsonObject();
                result.add("devices", devices);
                return result;
            }
            case "register-device": {
                String serial = param(q, "SerialNumber");
                String nickname = param(q, "Nickname");
                checkUid(serial, param(q, "UID"));
                Registration registration = registrations.get(serial);
                if (registration != null && !registration.account.equals(account)) {
                    throw new Failure(409, "Device " + serial + " is registered to another account");
                }
                if (registration != null) {
                    registration.nickname = nickname;
                    return success("Device " + serial + " renamed to " + nickname);
                }
                registrations.put(serial, new Registration(account, nickname));
                return success("Device " + serial + " registered as " + nickname);
            }
            case "delete-device": {
                String serial = param(q, "SerialNumber");
                checkUid(serial, param(q, "UID"));
                owned(account, serial);
                registrations.remove(serial);
                provisioned.remove(serial);
                return success("Device " + serial + " removed from the account");
            }
            case "statistics": {
                String serial = param(q, "SerialNumber");
                checkUid(serial, param(q, "UID"));
                owned(account, serial);
                JsonObject stats = catalog.get(serial).getAsJsonObject("statistics");
                JsonObject result = stats == null ? new JsonObject() : stats.deepCopy();
                if (!result.has("Modes")) result.add("Modes", new JsonArray());
                if (!result.has("Procedures")) result.add("Procedures", new JsonArray());
                return result;
            }
            case "set-wifi-provisioned-for-device": {
                String serial = param(q, "SerialNumber");
                String version = param(q, "AppVersion");
                String platform = param(q, "AppPlatform");
                if (!catalog.containsKey(serial)) throw new Failure(404, "Unknown device " + serial);
                owned(account, serial);
                provisioned.put(serial, version + "/" + platform);
                System.out.println("Wi-Fi provisioned: " + serial + " (" + account + ", app " + version
                        + ", platform " + platform + ")");
                return success("Wi-Fi provisioning recorded for " + serial);
            }
            case "verify-change": {
                String code = param(q, "ConfirmationCode");
                System.out.println("Email to " + account + ": your confirmation code is " + code);
                return success("Confirmation code sent to " + account);
            }
            case "request-url": {
                param(q, "RequestType");
                owned(account, param(q, "SerialNumber"));
                if (brokerUrl == null || brokerUrl.isEmpty()) throw new Failure(503, "No broker available");
                JsonObject result = new JsonObject();
                result.addProperty("url", brokerUrl);
                return result;
            }
            default:
                throw new Failure(404, "Unknown endpoint: " + endpoint);
        }
    }

    private JsonObject deviceJson(String serial, Registration registration) {
        JsonObject source = catalog.get(serial);
        JsonObject device = new JsonObject();
        for (String key : DEVICE_KEYS) {
            if (source.has(key)) device.add(key, source.get(key).deepCopy());
        }
        device.addProperty("Nickname", registration.nickname);
        device.addProperty("RegisteredDate", registration.registeredDate);
        return device;
    }

    /** Fails unless the serial is in the catalogue with this UID. */
    private void checkUid(String serial, String uid) throws Failure {
        JsonObject device = catalog.get(serial);
        if (device == null) throw new Failure(404, "Unknown device " + serial);
        if (!uid.equals(device.get("UID").getAsString())) {
            throw new Failure(403, "The UID does not match device " + serial);
        }
    }

    private Registration owned(String account, String serial) throws Failure {
        Registration registration = registrations.get(serial);
        if (registration == null || !registration.account.equals(account)) {
            throw new Failure(404, "Device " + serial + " is not registered to this account");
        }
        return registration;
    }

    private static JsonObject success(String message) {
        JsonObject result = new JsonObject();
        result.addProperty("success", true);
        result.addProperty("message", message);
        return result;
    }

    private static String param(Map<String, String> query, String name) throws Failure {
        String value = query.get(name);
        if (value == null || value.trim().isEmpty()) throw new Failure(400, "Missing parameter " + name);
        return value;
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }

    /** The account (email) named by the id token in the Authorization header. */
    private static String account(String header) throws Failure {
        if (header == null || header.trim().isEmpty()) throw new Failure(401, "Missing id token");
        String token = header.trim();
        if (token.regionMatches(true, 0, "Bearer ", 0, 7)) token = token.substring(7).trim();
        String[] parts = token.split("\\.", -1);
        if (parts.length != 3) throw new Failure(401, "Malformed id token");
        JsonObject claims;
        try {
            byte[] payload = Base64.getUrlDecoder().decode(parts[1]);
            claims = JsonParser.parseString(new String(payload, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Failure(401, "Malformed id token");
        }
        JsonElement email = claims.get("email");
        if (email == null || !email.isJsonPrimitive() || email.getAsString().trim().isEmpty()) {
            throw new Failure(401, "The id token names no email");
        }
        JsonElement exp = claims.get("exp");
        if (exp != null && exp.isJsonPrimitive() && exp.getAsJsonPrimitive().isNumber()
                && exp.getAsLong() < Instant.now().getEpochSecond()) {
            throw new Failure(401, "The id token has expired");
        }
        return email.getAsString().trim();
    }

    /**
     * Runs the server on its own: arguments [port [catalog [brokerUrl]]], or the system properties
     * gemini.server.port, gemini.catalog and gemini.broker.url; defaults 0, stubs/sample-catalog.json, none.
     */
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("gemini.server.port", "0"));
        String catalog = args.length > 1 ? args[1] : System.getProperty("gemini.catalog", "stubs/sample-catalog.json");
        String broker = args.length > 2 ? args[2] : System.getProperty("gemini.broker.url");
        BackendServer server = start(port, Paths.get(catalog), broker);
        System.out.println("Back end: " + server.url());
        CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            server.stop();
            stopped.countDown();
        }));
        stopped.await();
    }
}
