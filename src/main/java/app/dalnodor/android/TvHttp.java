/*
 * Sends HTTP requests to the FRAME origin on a four-thread pool and reports each outcome on the
 * Android main thread. The verb and stream helpers encode a JSON body and ticket builds a
 * multipart body. All of them funnel into perform, which checks the path, adds headers and WebView
 * cookies, arms a hard deadline and parses the reply. Cookies set by responses are written back to
 * the same store. After close, new requests are dropped, open connections are disconnected and no
 * further callbacks are delivered.
 */
package app.dalnodor.android;

import static java.nio.charset.StandardCharsets.UTF_8;

import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import androidx.annotation.Nullable;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

class TvHttp {
    static final String ORIGIN = FrameLinks.ORIGIN;
    /**
     * Upper bound on a buffered JSON body: 12 << 20 is 12,582,912 bytes (12 MiB).
     */
    private static final long JSON_BODY_LIMIT = 12L << 20;
    /**
     * One thread shared by all instances runs the per-request deadline disconnects and the
     * disconnects issued by close.
     */
    private static final ScheduledThreadPoolExecutor deadlines =
        new ScheduledThreadPoolExecutor(1);
    private final ExecutorService workers = Executors.newFixedThreadPool(4);
    private final Handler main = new Handler(Looper.getMainLooper());
    private final String userAgent;
    /**
     * Connections currently open, so close can reach them; perform adds each one before arming its
     * deadline and removes it in finally.
     */
    private final Set<HttpURLConnection> active = ConcurrentHashMap.newKeySet();

    /**
     * Called on the main thread with a parsed object and a null error on success, or with an error
     * message; on a failure json may still carry the server's error body or a typed offline error.
     */
    interface Result {
        void complete(JSONObject json, String error);
    }
    /**
     * read runs on a worker thread with the raw success body; done is called afterwards on the
     * main thread with null on success or with a message.
     */
    interface Stream {
        void read(InputStream body) throws Exception;
        void done(String error);
    }

    static {
        // Cancelled deadlines leave the queue at once instead of waiting out their 65 or 165
        // seconds.
        deadlines.setRemoveOnCancelPolicy(true);
    }

    /**
     * Returns the WebView cookies only for URLs that FrameLinks accepts as frame URLs, and an
     * empty string otherwise or when the store holds none.
     */
    static String cookie(String url) {
        if (!FrameLinks.isFrame(url)) return "";
        String cookies = CookieManager.getInstance().getCookie(url);
        return cookies == null ? "" : cookies;
    }
    /**
     * Volatile because close sets it on one thread while workers and main-thread callbacks read
     * it.
     */
    private volatile boolean closed;

    TvHttp(boolean tv) {
        userAgent = (tv ? "FRAMEAndroidTV/" : "FRAMEAndroid/") + "0.5.6";
    }

    TvHttp() {
        this(false);
    }

    void get(String path, Result result) {
        request("GET", path, null, null, result);
    }

    void exchangeEmailCode(String code, Result result) {
        // Rejects the code before any URL is built, so only 16 to 256 URL-safe characters reach
        // the query; perform matches the same pattern again to recognise the callback.
        if (code == null || !code.matches("[A-Za-z0-9_-]{16,256}")) {
            result.complete(null, "This email link is invalid.");
            return;
        }
        request("GET", "/auth/callback?code=" + code, null, null, result);
    }

    void post(String path, JSONObject body, Result result) {
        request("POST", path, body, null, result);
    }

    void patch(String path, JSONObject body, Result result) {
        request("PATCH", path, body, null, result);
    }

    void delete(String path, JSONObject body, Result result) {
        request("DELETE", path, body, null, result);
    }

    void put(String path, JSONObject body, Result result) {
        request("PUT", path, body, null, result);
    }

    void stream(String path, JSONObject body, Stream stream) {
        // The Result adapter turns completion into stream.done, while the success body itself goes
        // to stream.read.
        request("POST", path, body, stream, (json, error) -> stream.done(error));
    }

    void events(String path, Stream stream) {
        request("GET", path, null, stream, (json, error) -> stream.done(error));
    }

    void ticket(JSONObject fields, byte[] screenshot, Result result) {
        // A random boundary keeps the delimiter from colliding with field text or image bytes.
        String boundary = "FRAME-" + UUID.randomUUID();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // All four fields must be present; getString throws for a missing one, which lands in
            // the catch below and reports a preparation error without sending anything.
            for (String name : new String[] {
                "category", "subject", "body", "page"
            }) out.write((
                "--" + boundary + "\r\nContent-Disposition: form-data; name=\""
                    + name + "\"\r\n\r\n" + fields.getString(name) + "\r\n"
            ).getBytes(UTF_8));
            if (screenshot != null) {
                out.write((
                    "--" + boundary + "\r\nContent-Disposition: form-data; "
                        + "name=\"screenshot\"; filename=\"frame.jpg\"\r\n"
                        + "Content-Type: image/jpeg\r\n\r\n"
                ).getBytes(UTF_8));
                out.write(screenshot);
                out.write("\r\n".getBytes(UTF_8));
            }
            // The closing delimiter carries two trailing dashes and ends the multipart body.
            out.write(("--" + boundary + "--\r\n").getBytes(UTF_8));
        } catch (Exception e) {
            result.complete(null, "The ticket could not be prepared.");
            return;
        }
        // Calls perform directly because the body is already bytes with its own content type.
        perform(
            "POST", "/api/help", out.toByteArray(),
            "multipart/form-data; boundary=" + boundary, null, result
        );
    }

    private void request(
        String method, String path, @Nullable JSONObject body,
        @Nullable Stream stream, Result result
    ) {
        // A null body means no payload, so perform then sends no Content-Type or Origin header.
        byte[] payload = body == null
            ? null : body.toString().getBytes(UTF_8);
        perform(
            method, path, payload, "application/json", stream, result
        );
    }

    private void perform(
        String method, String path, @Nullable byte[] payload,
        String contentType, @Nullable Stream stream, Result result
    ) {
        // After close the request is dropped without any callback.
        if (closed) return;
        workers.execute(() -> {
            // Starts as the generic failure; only the success branch and a recognised callback
            // redirect clear it.
            String error = FrameLocale.text(
                "Couldn’t load this from FRAME. Check your connection and try again."
            );
            JSONObject response = null;
            HttpURLConnection connection = null;
            ScheduledFuture<?> abort = null;
            // Set once a status code has arrived, so the catch can tell a network failure from a
            // later parse or stream failure.
            boolean connected = false;
            try {
                boolean authCallback = "GET".equals(method)
                    && path.matches("/auth/callback\\?code=[A-Za-z0-9_-]{16,256}");
                // Only /api/ paths or the exact email-callback GET are allowed, and the joined URL
                // must still pass FrameLinks; anything else ends as the generic network error.
                if (!path.startsWith("/api/") && !authCallback
                    || !FrameLinks.isFrame(ORIGIN + path)) {
                    throw new IOException("Invalid API path");
                }
                String url = ORIGIN + path;
                connection = (HttpURLConnection) new URL(url).openConnection();
                active.add(connection);
                // If close ran meanwhile, returning skips the callback while finally still removes
                // and disconnects the connection.
                if (closed) return;
                HttpURLConnection current = connection;
                // The hard deadline sits ten seconds past the read timeout (65 s against 55 s, or
                // 165 s against 155 s for streams), cutting off a response that keeps trickling
                // bytes and so never trips the read timeout.
                abort = deadlines.schedule(() -> current.disconnect(), stream == null
                    ? 65L
                    : 165L, TimeUnit.SECONDS);
                // Redirects are not followed, so the callback's Location header can be inspected
                // and no request leaves the origin.
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                connection.setConnectTimeout(8_500);
                connection.setReadTimeout(stream == null ? 55_000 : 155_000);
                connection.setRequestProperty("Accept", stream == null
                    ? "application/json"
                    : method.equals("GET") ? "*/*" : "application/x-ndjson");
                connection.setRequestProperty("User-Agent", userAgent);
                connection.setRequestMethod(method);
                connection.setRequestProperty("x-frame-support-target", "self");
                String cookies = cookie(url);
                if (!cookies.isEmpty()) {
                    connection.setRequestProperty("Cookie", cookies);
                }
                if (payload != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Origin", ORIGIN);
                    connection.setRequestProperty("Content-Type", contentType);
                    // Fixed-length mode sends the exact byte count instead of buffering or
                    // chunking the body.
                    connection.setFixedLengthStreamingMode(payload.length);
                    try (OutputStream output = connection.getOutputStream()) {
                        output.write(payload);
                    }
                }
                int status = connection.getResponseCode();
                connected = true;
                if (closed) return;
                // Cookies are stored for every status, including the callback redirect that signs
                // the user in.
                storeResponseCookies(url, connection.getHeaderFields());
                // The callback outcome comes from the redirect target: the reset-password page
                // gives action reset, the home link gives signed_in, and any other or missing
                // Location gives the expired-link message.
                if (authCallback && status >= 300 && status < 400) {
                    String destination = connection.getHeaderField("Location");
                    if ((ORIGIN + "/auth/reset-password").equals(destination)) {
                        response = new JSONObject().put("action", "reset");
                        error = null;
                    } else if (FrameLinks.HOME.equals(destination)) {
                        response = new JSONObject().put("action", "signed_in");
                        error = null;
                    } else error = FrameLocale.text(
                        "This email link has expired or was opened on a different device."
                    );
                } else if (status >= 200 && status < 300) {
                    try (InputStream input = new BufferedInputStream(
                        connection.getInputStream(), 32 * 1024
                    )) {
                        // For streams the body is consumed inside this try, so the connection
                        // stays open until stream.read returns.
                        if (stream == null) response = readJson(input);
                        else stream.read(input);
                    }
                    error = null;
                } else {
                    // The error body is passed on together with its message.
                    try (InputStream input = connection.getErrorStream()) {
                        // A failure while reading the error body is ignored and leaves response
                        // null.
                        if (input != null) response = readJson(input);
                    } catch (Exception ignored) {}
                    JSONObject payloadError = response == null
                        ? null : response.optJSONObject("error");
                    // Uses error.message from the body when it holds an error object, and falls
                    // back to localized generic text otherwise.
                    error = payloadError == null
                        ? FrameLocale.text(
                            "FRAME could not complete this request. Please try again."
                        )
                        : payloadError.optString(
                            "message", FrameLocale.text("Please try again.")
                        );
                }
            } catch (Exception ignored) {
                // Without any server response the household view gets a typed offline error.
                if (!connected && path.startsWith("/api/household?view=")) {
                    // The connected check keeps a server reply that failed to parse from being
                    // labelled offline; every other exception keeps the generic error with a null
                    // response.
                    response = MobilePanel.json(
                        "error", MobilePanel.json(
                            "code", "NETWORK_UNAVAILABLE"
                        )
                    );
                }
            } finally {
                // cancel(false) leaves a disconnect that is already running alone; the connection
                // is disconnected below either way.
                if (abort != null) abort.cancel(false);
                if (connection != null) {
                    active.remove(connection);
                    connection.disconnect();
                }
            }
            JSONObject responseResult = response;
            String failure = error;
            main.post(() -> {
                // Checked again on the main thread, so nothing is delivered after close even if
                // the worker finished first.
                if (!closed) result.complete(responseResult, failure);
            });
        });
    }

    private static void storeResponseCookies(
        String url, Map<String, List<String>> headers
    ) {
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            // Header names are compared ignoring case; the null key of the status line never
            // matches.
            if (!"Set-Cookie".equalsIgnoreCase(entry.getKey())) continue;
            CookieManager manager = CookieManager.getInstance();
            for (String cookie : entry.getValue()) {
                manager.setCookie(url, cookie);
            }
            manager.flush();
        }
    }

    @Nullable
    private static JSONObject readJson(InputStream source) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        for (int read; (read = source.read(buffer)) != -1; ) {
            // The size is checked before writing, so at most JSON_BODY_LIMIT bytes are buffered.
            if (bytes.size() + read > JSON_BODY_LIMIT) {
                throw new IOException("Response too large");
            }
            bytes.write(buffer, 0, read);
        }
        // Decodes the buffered bytes as UTF-8 and reads only the first JSON value.
        Object value = new JSONTokener(bytes.toString("UTF-8")).nextValue();
        // A top-level null gives null and an array is wrapped as {"items": [...]}, so callers get
        // an object or nothing; a bare string or number throws.
        if (value == JSONObject.NULL) return null;
        if (value instanceof JSONArray) {
            return new JSONObject().put("items", value);
        }
        if (value instanceof JSONObject) return (JSONObject) value;
        throw new IOException("Expected JSON response");
    }

    void close() {
        closed = true;
        // shutdownNow interrupts running workers and drops queued requests, which then get no
        // callback.
        workers.shutdownNow();
        for (HttpURLConnection connection : active) {
            // Disconnects run on the deadline thread rather than on the caller's thread.
            deadlines.execute(() -> connection.disconnect());
        }
    }
}
