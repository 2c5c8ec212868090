/*
 * Stand-in for FRAME's web service, which can't be had here: a small HTTPS server, in memory, on
 * 127.0.0.1:443, answering the app's calls for real (shared/specs/server-api.md). Tests and the
 * start run it in their own JVM; the app reaches it through -Djdk.net.hosts.file (stubs/hosts)
 * and a trust store holding its certificate (build/service-tls.sh), set in pom.xml.
 *
 * This class is the core: the server, routing by method and path, bodies, sessions and the
 * household and profile checks every area makes, the JSON helpers and the error shape. Each area
 * (Accounts, Households, ...) registers its routes in areas(); the state they share is in Store.
 */
package stubs.service;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class FrameService {
    /** Every absolute link the service gives out is on this origin. */
    public static final String ORIGIN = "https://stream.example";
    static final String SESSION = "frame-session";
    /** Ordinary handlers run one at a time under this lock; stream handlers take it themselves. */
    static final Object LOCK = new Object();
    private static final DateTimeFormatter ISO =
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final Map<String, Route> routes = new HashMap<>();
    private static HttpsServer server;
    private static volatile boolean down;

    /**
     * Answers one call with a JSONObject, a JSONArray or JSONObject.NULL (sent as 200 JSON; null
     * is sent as {}), or Call.SENT when it wrote the reply itself. A Failure becomes the error
     * shape.
     */
    interface Handler {
        Object handle(Call call) throws Exception;
    }

    private record Route(Handler handler, boolean stream) {}

    /** The areas, one registration line each. */
    private static void areas() {
        Accounts.register();
        Households.register();
        Pairing.register();
        Config.register();
        Notifications.register();
        Sources.register();
        CatalogImport.register();
        Library.register();
        Personal.register();
        Recommendations.register();
        Updates.register();
        Playback.register();
        Billing.register();
        Support.register();
        Help.register();
        Assets.register();
        GlobalChat.register();
        Party.register();
        Cast.register();
    }

    /** A path ending in "/" takes every path under it that has no route of its own. */
    static void route(String method, String path, Handler handler) {
        routes.put(method + " " + path, new Route(handler, false));
    }

    /** For replies that stay open or send bytes (events, NDJSON, media): run without LOCK. */
    static void stream(String method, String path, Handler handler) {
        routes.put(method + " " + path, new Route(handler, true));
    }

    /** Starts the server once per JVM; later calls return at once. */
    public static synchronized void start() {
        if (server != null) return;
        // Each Robolectric sandbox (one per graphics, looper or SQLite mode) loads its own copy of
        // this class, and only one can hold port 443.
        if (System.getProperties().putIfAbsent("frame.service", "running") != null) {
            throw new IllegalStateException(
                "The service already runs in another Robolectric sandbox of this JVM");
        }
        try {
            char[] password = "frame-stand-in".toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(
                Path.of(System.getProperty("frame.tls", "target/frame-tls"), "service.p12"))) {
                keys.load(in, password);
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, password);
            // The first provider's TLS, as the app's: under Robolectric that is Conscrypt, beside
            // which the JDK's own can't start (it fails on Conscrypt's EC parameters).
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), null, null);
            HttpsServer https = bind();
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            https.setExecutor(Executors.newCachedThreadPool(task -> {
                Thread thread = new Thread(task, "frame-service");
                thread.setDaemon(true);
                return thread;
            }));
            https.createContext("/", FrameService::serve);
            areas();
            // The dispatcher thread inherits the daemon flag of the thread that starts it, so the
            // JVM can end while the server runs.
            Thread starter = new Thread(https::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            server = https;
        } catch (Exception e) {
            throw new IllegalStateException("The service's stand-in could not start", e);
        }
    }

    /**
     * Port 443 takes one server per machine: while another run of the tests or the start holds
     * it, this one waits its turn (up to 20 minutes) instead of failing.
     */
    private static HttpsServer bind() throws Exception {
        for (long giveUp = System.currentTimeMillis() + 20 * 60_000; ; Thread.sleep(2_000)) {
            try {
                return HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 64);
            } catch (BindException busy) {
                if (System.currentTimeMillis() > giveUp) throw busy;
            }
        }
    }

    /**
     * Down, the service drops every call unanswered, keeping its port and state, so the app finds
     * its household unreachable.
     */
    public static void down(boolean down) {
        FrameService.down = down;
    }

    /** The newest unused email link sent to this address, or null: the outbox tests read. */
    public static String link(String email) {
        synchronized (LOCK) {
            for (int i = Store.outbox.size() - 1; i >= 0; i--) {
                Store.Mail mail = Store.outbox.get(i);
                if (mail.to.equalsIgnoreCase(email.trim()) && !mail.used) return mail.link;
            }
            return null;
        }
    }

    /** The operator's part, which has no stand-in: gives this account admin access. */
    public static void admin(String email) {
        synchronized (LOCK) {
            Store.byEmail(email).admin = true;
        }
    }

    /** The operator's part: closes global chat to everyone, or opens it again. */
    public static void globalChat(boolean open) {
        synchronized (LOCK) {
            GlobalChat.open = open;
        }
    }

    /** The operator's part: schedules one more occurrence of a season, between these times. */
    public static void season(String id, long startsAt, long endsAt) {
        synchronized (LOCK) {
            Config.scheduled.add(json("id", id, "startsAt", iso(startsAt), "endsAt", iso(endsAt)));
        }
    }

    /**
     * Billing's stand-in answers unpaid: a test's own call gives this account's household the
     * Cloud Database add-on, which lets its owner store the library in the cloud.
     */
    public static void cloudDatabase(String email) {
        synchronized (LOCK) {
            Store.householdOf(Store.byEmail(email).id).cloudSync = true;
        }
    }

    /** Every mail in the outbox, oldest first, as "to, purpose: link". */
    public static List<String> outbox() {
        synchronized (LOCK) {
            List<String> lines = new ArrayList<>();
            for (Store.Mail mail : Store.outbox) {
                lines.add(mail.to + ", " + mail.purpose + ": " + mail.link);
            }
            return lines;
        }
    }

    /** FRAME support writes to this account in live support, as an admin would from the console. */
    public static void answer(String email, String body) {
        synchronized (LOCK) {
            Support.answer(Store.byEmail(email), body);
        }
    }

    /** Billing's answer once this account's household pays for a plan: its tier (household, founder, ...). */
    public static void plan(String email, String tier) throws JSONException {
        synchronized (LOCK) {
            Store.householdOf(Store.byEmail(email).id).subscription.put("tier", tier);
        }
    }

    /** A file or folder of the service's own data, under stubs/data. */
    static Path data(String path) {
        return Path.of(System.getProperty("frame.stubs", "stubs"), "data", path);
    }

    /** A time as the app reads it: UTC with milliseconds, 24 characters. */
    static String iso(long millis) {
        return ISO.format(Instant.ofEpochMilli(millis));
    }

    static Failure fail(int status, String code, String message) {
        return new Failure(status, code, message);
    }

    /** A JSON object from key, value pairs; a null value is kept as JSON null. */
    static JSONObject json(Object... pairs) {
        JSONObject object = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) put(object, (String) pairs[i], pairs[i + 1]);
        return object;
    }

    /** Sets one key; a null value is kept as JSON null. */
    static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** A deep copy, so a reply can change it while the stored one stays. */
    static JSONObject copy(JSONObject object) {
        try {
            return new JSONObject(object.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The route of this exact path, or of the nearest folder above it. */
    private static Route find(String method, String path) {
        Route route = routes.get(method + " " + path);
        for (int cut = path.lastIndexOf('/'); route == null && cut >= 0; cut = path.lastIndexOf('/', cut - 1)) {
            route = routes.get(method + " " + path.substring(0, cut + 1));
        }
        return route;
    }

    private static void serve(HttpExchange exchange) {
        if (down) {
            exchange.close();
            return;
        }
        Call call = new Call(exchange);
        Route route = find(call.method, call.path);
        try {
            if (route == null) {
                boolean known = false;
                for (String method : new String[] {"GET", "POST", "PUT", "PATCH", "DELETE"}) {
                    known |= find(method, call.path) != null;
                }
                throw known ? fail(405, "METHOD_NOT_ALLOWED", "This method isn't allowed here.")
                    : fail(404, "NOT_FOUND", "This page doesn't exist.");
            }
            Object reply;
            if (route.stream) reply = route.handler.handle(call);
            else synchronized (LOCK) {
                reply = route.handler.handle(call);
            }
            if (reply != Call.SENT) call.send(200, reply);
        } catch (Failure failure) {
            // A 401 to a call with a body comes as 403: the JDK's HttpURLConnection, the app's
            // under Robolectric, drops such a 401 reply unread, code and all.
            int status = failure.status == 401 && !call.method.equals("GET") ? 403 : failure.status;
            call.send(status, json("error",
                json("code", failure.code, "message", failure.getMessage())));
        } catch (JSONException e) {
            call.send(400, json("error", json("code", "BAD_REQUEST",
                "message", "This request is missing something. Please try again.")));
        } catch (Exception e) {
            e.printStackTrace();
            call.send(500, json("error", json("code", "SERVER_ERROR",
                "message", "Something went wrong on FRAME. Please try again.")));
        } finally {
            exchange.close();
        }
    }

    /** An error reply: {"error":{"code","message"}} with this status. */
    static final class Failure extends RuntimeException {
        final int status;
        final String code;

        Failure(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    /** One request: its query, body and session, and the reply's cookies and headers. */
    static final class Call {
        static final Object SENT = new Object();
        final HttpExchange exchange;
        final String method, path;
        private final Map<String, String> query = new HashMap<>();
        private byte[] bytes;
        private JSONObject body;

        Call(HttpExchange exchange) {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getRawPath();
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) for (String pair : raw.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) query.put(decode(pair.substring(0, equals)), decode(pair.substring(equals + 1)));
            }
        }

        private static String decode(String value) {
            return URLDecoder.decode(value, UTF_8);
        }

        String query(String name) {
            return query.get(name);
        }

        byte[] bytes() throws IOException {
            if (bytes == null) bytes = exchange.getRequestBody().readAllBytes();
            return bytes;
        }

        /** The JSON body; {} when there is none. */
        JSONObject body() throws IOException {
            if (body != null) return body;
            String text = new String(bytes(), UTF_8).trim();
            try {
                Object value = text.isEmpty() ? new JSONObject() : new JSONTokener(text).nextValue();
                if (!(value instanceof JSONObject)) throw new JSONException("not an object");
                return body = (JSONObject) value;
            } catch (JSONException e) {
                throw fail(400, "BAD_REQUEST", "This request couldn't be read.");
            }
        }

        String cookie(String name) {
            List<String> headers = exchange.getRequestHeaders().get("Cookie");
            if (headers != null) for (String header : headers) for (String pair : header.split(";")) {
                String trimmed = pair.trim();
                if (trimmed.startsWith(name + "=")) return trimmed.substring(name.length() + 1);
            }
            return null;
        }

        void header(String name, String value) {
            exchange.getResponseHeaders().add(name, value);
        }

        /** Sets a cookie for the whole origin; a null value expires it. */
        void setCookie(String name, String value) {
            header("Set-Cookie", value == null
                ? name + "=; Path=/; Max-Age=0; Expires=Thu, 01 Jan 1970 00:00:00 GMT; Secure; HttpOnly"
                : name + "=" + value + "; Path=/; Secure; HttpOnly; SameSite=Lax");
        }

        /** The session this call's cookie names, full or recovery, or null. */
        Store.Session session() {
            String token = cookie(SESSION);
            return token == null ? null : Store.sessions.get(token);
        }

        /** The full (signed-in) session, or SESSION_EXPIRED. */
        Store.Session signedIn() {
            Store.Session session = session();
            if (session == null || session.recovery) throw expired("Your session expired. Sign in again.");
            return session;
        }

        /** 401 SESSION_EXPIRED, on which the phone signs out and the TV pairs again. */
        Failure expired(String message) {
            return fail(401, "SESSION_EXPIRED", message);
        }

        Store.Account account() {
            return Store.accounts.get(signedIn().accountId);
        }

        /** Starts a session for this account on this client, replacing the one its cookie held. */
        Store.Session begin(Store.Account account, boolean recovery) {
            String old = cookie(SESSION);
            if (old != null) Store.sessions.remove(old);
            Store.Session session = new Store.Session(Store.token(), account.id, recovery);
            Store.sessions.put(session.token, session);
            setCookie(SESSION, session.token);
            return session;
        }

        /** A household of the signed-in account, by id. */
        Store.Household household(String id) {
            Store.Account account = account();
            Store.Household home = Store.households.get(id);
            if (home == null || !home.members.contains(account.id)) {
                throw fail(404, "HOUSEHOLD_NOT_FOUND", "This household doesn't exist.");
            }
            return home;
        }

        /** A household the signed-in account owns, by id. */
        Store.Household managed(String id) {
            Store.Household home = household(id);
            if (!home.ownerId.equals(account().id)) throw fail(403, "NOT_ALLOWED", "Only the household owner can do this.");
            return home;
        }

        /** A profile of the signed-in account's household, without the PIN and plan gates. */
        Store.Profile member(String profileId) {
            Store.Account account = account();
            Store.Profile profile = profileId == null ? null : Store.profiles.get(profileId);
            Store.Household home = profile == null ? null : Store.households.get(profile.householdId);
            if (home == null || !home.members.contains(account.id)) {
                throw fail(404, "PROFILE_NOT_FOUND", "This profile doesn't exist.");
            }
            return profile;
        }

        /**
         * A profile this session may act as: plan-locked profiles are refused, and a PIN profile
         * needs an unlock in this session (PROFILE_LOCKED), not being the active one.
         */
        Store.Profile profile(String profileId) {
            Store.Profile profile = member(profileId);
            if (profile.planLocked) throw fail(403, "PLAN_LOCKED", "This profile is locked by your plan.");
            if (profile.pinHash != null && !signedIn().unlocked.contains(profile.id)) {
                throw fail(403, "PROFILE_LOCKED", "Enter this profile's PIN to continue.");
            }
            return profile;
        }

        /** Answers 302 with this Location and no body. */
        Object redirect(String location) throws IOException {
            header("Location", location);
            exchange.sendResponseHeaders(302, -1);
            return SENT;
        }

        /** Answers with these bytes, of this type; the body is never empty. */
        Object bytes(int status, String type, byte[] body) throws IOException {
            header("Content-Type", type);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
            return SENT;
        }

        void send(int status, Object json) {
            byte[] reply = String.valueOf(json instanceof JSONArray || json instanceof JSONObject
                || json == JSONObject.NULL ? json : new JSONObject()).getBytes(UTF_8);
            header("Content-Type", "application/json; charset=utf-8");
            header("Cache-Control", "no-store");
            try {
                exchange.sendResponseHeaders(status, reply.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(reply);
                }
            } catch (IOException ignored) {
                // The client left; nothing is owed to it.
            }
        }
    }

    private FrameService() {}
}
