/*
 * Builds Media3 data sources for playback over OkHttp, choosing between a direct client for
 * external HTTPS media and a relay client for the FRAME stream endpoint. The relay client sends
 * only the frame-playback cookie taken from the WebView store and follows no redirects. Relay
 * playback outside casting is wrapped in Windows, which stitches one resource together from a run
 * of ranged responses and rejects any range that does not continue exactly where the last one
 * ended.
 */
package app.dalnodor.android;

import android.net.Uri;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;
import androidx.media3.datasource.okhttp.OkHttpDataSource;

import java.io.EOFException;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.ConnectionSpec;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

final class TvPlayerSource {
    /**
     * Negotiates only modern TLS settings and does not follow redirects that switch between HTTPS
     * and HTTP.
     */
    private static final OkHttpClient DIRECT = new OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .connectionSpecs(Collections.singletonList(ConnectionSpec.MODERN_TLS))
        .followSslRedirects(false)
        .build();
    /**
     * Shares the direct client's pool and timeouts but follows no redirects at all.
     */
    private static final OkHttpClient RELAY = DIRECT.newBuilder()
        .followRedirects(false)
        .cookieJar(new CookieJar() {
            public List<Cookie> loadForRequest(HttpUrl url) {
                if (!isRelay(url.toString())) {
                    return Collections.emptyList();
                }
                for (String pair : TvHttp.cookie(url.toString()).split(";")) {
                    String trimmed = pair.trim();
                    // Only the frame-playback pair is forwarded, re-parsed with Path=/api/stream,
                    // Secure and HttpOnly; every other cookie is left out.
                    if (trimmed.startsWith("frame-playback=")) {
                        Cookie cookie = Cookie.parse(
                            url, trimmed
                                + "; Path=/api/stream; Secure; HttpOnly"
                        );
                        if (cookie != null) {
                            return Collections.singletonList(cookie);
                        }
                    }
                }
                return Collections.emptyList();
            }

            // Response cookies are discarded, so the WebView store stays the only cookie source.
            public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
            }
        })
        .build();

    static boolean isRelay(@Nullable String url) {
        // Only URLs on the FRAME origin that start with /api/stream?t= count as relay URLs.
        return url != null && url.startsWith(TvHttp.ORIGIN + "/api/stream?t=");
    }

    static boolean isSecureDirect(String value) {
        HttpUrl url = HttpUrl.parse(value);
        // Accepts only HTTPS URLs with no user name, password or fragment; a value that fails to
        // parse gives false.
        return url != null && url.isHttps()
            && url.username().isEmpty() && url.password().isEmpty()
            && url.fragment() == null;
    }

    static DataSource.Factory factory(
        boolean direct, boolean cast, boolean tv
    ) {
        OkHttpDataSource.Factory http = new OkHttpDataSource.Factory(
            direct ? DIRECT : RELAY
        ).setUserAgent((tv ? "FRAMEAndroidTV/" : "FRAMEAndroid/")
            + "0.5.6");
        // Direct and cast sources read the plain HTTP source; any other relay source is read
        // window by window.
        return direct || cast ? http : () -> new Windows(http.createDataSource());
    }

    private TvPlayerSource() {}

    // Reads one resource as a sequence of ranged responses checked against Content-Range.
    static final class Windows implements DataSource {
        private static final Pattern RANGE = Pattern.compile(
            "bytes (\\d+)-(\\d+)/(\\d+)"
        );
        private final DataSource http;
        private DataSpec spec;
        /**
         * total is the full size from Content-Range (-1 until the first window), position the next
         * byte, windowEnd one past the current response's last byte, and end one past the last
         * byte this open may return.
         */
        private long total, position, windowEnd, end;

        Windows(DataSource http) { this.http = http; }

        public long open(DataSpec dataSpec) throws IOException {
            spec = dataSpec;
            position = dataSpec.position;
            // Reset so that the first window sets total and every later window must agree with it.
            total = -1;
            openWindow();
            // Example: opening at 1,000 on a 5,000-byte resource with length 1,500 gives 4,000,
            // capped to 1,500, so end is 2,500.
            long selected = total - position;
            if (dataSpec.length != C.LENGTH_UNSET) {
                selected = Math.min(selected, dataSpec.length);
            }
            end = position + selected;
            return end - this.position;
        }

        private void openWindow() throws IOException {
            // Each window asks from the current position to an open end and lets the server decide
            // how much it returns.
            DataSpec request = spec.buildUpon().setPosition(position)
                .setLength(C.LENGTH_UNSET).build();
            long length = http.open(request);
            String range = null;
            // If several Content-Range entries match, the last one wins.
            for (Map.Entry<String, List<String>> entry
                : http.getResponseHeaders().entrySet()) {
                if ("Content-Range".equalsIgnoreCase(entry.getKey())
                    && !entry.getValue().isEmpty()) {
                    range = entry.getValue().get(0);
                }
            }
            // A plain full response is accepted only at offset 0 with a known length, and then
            // both window and total are that length.
            if (range == null && position == 0 && length > 0) {
                windowEnd = length;
                total = length;
                return;
            }
            Matcher match = RANGE.matcher(range == null ? "" : range);
            if (!match.matches()) throw new IOException("Missing playback range");
            try {
                long start = Long.parseLong(match.group(1));
                long last = Long.parseLong(match.group(2));
                long full = Long.parseLong(match.group(3));
                // Example: at position 0, bytes 0-1048575/5000000 sets windowEnd to 1,048,576 and
                // total to 5,000,000; a start other than position, a last byte at or past the full
                // size, or a full size that differs from earlier windows is rejected.
                if (start != position || last < start || last >= full
                    || total != -1 && total != full) {
                    throw new IOException("Invalid playback range");
                }
                windowEnd = last + 1;
                total = full;
            } catch (NumberFormatException e) {
                throw new IOException("Invalid playback length", e);
            }
        }

        public int read(byte[] buffer, int offset, int requested) throws IOException {
            if (requested == 0) return 0;
            // end can come before windowEnd when dataSpec.length limited the read.
            if (position == end) return C.RESULT_END_OF_INPUT;
            // Once the current response is exhausted, the next window is requested from the
            // current position.
            if (position == windowEnd) {
                http.close();
                openWindow();
            }
            // Never reads past end or the current window; the result fits in an int because it
            // never exceeds requested.
            int allowed = (int) Math.min(
                requested, Math.min(end, windowEnd) - position
            );
            int read = http.read(buffer, offset, allowed);
            // Upstream ending before windowEnd means the ranged response was cut short.
            if (read < 0) throw new EOFException("Interrupted playback range");
            position += read;
            return read;
        }

        public void addTransferListener(TransferListener listener) {
            http.addTransferListener(listener);
        }

        public Map<String, List<String>> getResponseHeaders() {
            return http.getResponseHeaders();
        }

        @Nullable public Uri getUri() { return http.getUri(); }
        public void close() throws IOException { spec = null; http.close(); }
    }
}
