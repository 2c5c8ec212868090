/*
 * Stand-in for FRAME's web service, playback area (server-api.md §7): the ticket a player or a
 * download asks for, the relay that streams a title's media by the ticket's token, and the
 * players' error reports. A title's stream is the one its source's provider lists for it
 * (Sources); the provider can't be had here, so its streams are the real files under
 * stubs/data/media (its README): an HLS stream (.m3u8) is the HLS clip, whose every entry the
 * relay rewrites to point back through itself with a token of its own, any other the plain file.
 */
package stubs.service;

import static java.nio.charset.StandardCharsets.UTF_8;
import static stubs.service.FrameService.fail;
import static stubs.service.FrameService.json;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import stubs.service.FrameService.Call;

public final class Playback {
    private static final long LIFETIME = 6L * 60 * 60 * 1000;
    private static final Pattern URI_ATTRIBUTE = Pattern.compile("URI=\"([^\"]*)\"");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    /** What each relay token opens: a path under stubs/data/media, until it expires. */
    private static final Map<String, Grant> grants = new HashMap<>();
    /** The players' error reports, oldest first. */
    private static final List<JSONObject> errors = new ArrayList<>();

    /**
     * A title's plain file comes in windows of at most this many bytes, as through the relay
     * (server-api.md §7); small, so the small files here come in more than one. HLS entries come
     * whole, or as the Range asks.
     */
    private static final int WINDOW = 8 * 1024;

    private record Grant(String path, boolean windows, long expires) {}

    static void register() {
        FrameService.route("POST", "/api/playback", Playback::ticket);
        FrameService.stream("GET", "/api/stream", Playback::relay);
        FrameService.route("POST", "/api/playback/errors", Playback::report);
    }

    /** The players' error reports so far, oldest first, for inspection. */
    public static List<JSONObject> errors() {
        synchronized (FrameService.LOCK) {
            return new ArrayList<>(errors);
        }
    }

    /**
     * The ticket for a title of a source the profile may browse, for a profile this session may
     * act as: relayed, a file or HLS by the provider's stream.
     */
    private static Object ticket(Call call) throws Exception {
        JSONObject body = call.body();
        Store.Profile profile = call.profile(body.optString("profileId", null));
        String stream = null;
        for (Sources.Source source : Sources.usable(profile)) {
            if (stream == null && source.catalog != null) {
                stream = source.catalog.streams.get(body.optString("contentId"));
            }
        }
        if (stream == null) throw fail(404, "CONTENT_NOT_FOUND", "This title isn't available.");
        boolean hls = URI.create(stream).getPath().endsWith(".m3u8");
        return json("format", hls ? "hls" : "file", "delivery", "relay",
            "url", "/api/stream?t=" + grant(hls ? "clip/index.m3u8" : "clip.mp4", !hls));
    }

    private static String grant(String path, boolean windows) {
        String token = Store.token();
        grants.put(token, new Grant(path, windows, System.currentTimeMillis() + LIFETIME));
        return token;
    }

    private static Path root() {
        return Path.of(System.getProperty("frame.stubs", "stubs"), "data", "media")
            .toAbsolutePath().normalize();
    }

    /**
     * The token's media: a playlist whole, its entries rewritten to relay tokens; any other file
     * whole (200), or from a Range's first byte to its last, the end or the window's end (206,
     * Content-Range).
     */
    private static Object relay(Call call) throws Exception {
        Grant grant;
        synchronized (FrameService.LOCK) {
            grant = grants.get(String.valueOf(call.query("t")));
            if (grant == null || grant.expires < System.currentTimeMillis()) {
                throw fail(403, "STREAM_EXPIRED", "This stream has expired. Start it again.");
            }
        }
        String path = grant.path;
        Path file = root().resolve(path).normalize();
        if (path.endsWith(".m3u8")) {
            return call.bytes(200, "application/vnd.apple.mpegurl",
                playlist(path, Files.readString(file)).getBytes(UTF_8));
        }
        byte[] bytes = Files.readAllBytes(file);
        String type = path.endsWith(".mp4") ? "video/mp4" : "video/mp2t";
        call.header("Accept-Ranges", "bytes");
        String range = call.exchange.getRequestHeaders().getFirst("Range");
        long first = 0, last = bytes.length - 1;
        if (range != null) {
            Matcher match = RANGE.matcher(range.trim());
            first = match.matches() ? Long.parseLong(match.group(1)) : bytes.length;
            if (match.matches() && !match.group(2).isEmpty()) {
                last = Math.min(Long.parseLong(match.group(2)), last);
            }
            if (first >= bytes.length || last < first) {
                call.header("Content-Range", "bytes */" + bytes.length);
                throw fail(416, "RANGE_NOT_SATISFIABLE", "This part of the stream doesn't exist.");
            }
        }
        if (grant.windows) last = Math.min(last, first + WINDOW - 1);
        if (range == null && last == bytes.length - 1) return call.bytes(200, type, bytes);
        call.header("Content-Range", "bytes " + first + "-" + last + "/" + bytes.length);
        byte[] part = new byte[(int) (last - first + 1)];
        System.arraycopy(bytes, (int) first, part, 0, part.length);
        return call.bytes(206, type, part);
    }

    /** Each entry line and URI="..." attribute, relative to the playlist, becomes a relay token. */
    private static String playlist(String path, String text) {
        String folder = path.contains("/") ? path.substring(0, path.lastIndexOf('/') + 1) : "";
        StringBuilder out = new StringBuilder();
        synchronized (FrameService.LOCK) {
            for (String line : text.split("\r?\n")) {
                if (line.isBlank()) continue;
                if (!line.startsWith("#")) {
                    line = "/api/stream?t=" + grant(entry(folder, line.trim()), false);
                } else {
                    Matcher uri = URI_ATTRIBUTE.matcher(line);
                    if (uri.find()) {
                        line = line.substring(0, uri.start(1)) + "/api/stream?t="
                            + grant(entry(folder, uri.group(1)), false) + line.substring(uri.end(1));
                    }
                }
                out.append(line).append('\n');
            }
        }
        return out.toString();
    }

    /** A playlist's entry as a path under stubs/data/media; it must stay there. */
    private static String entry(String folder, String name) {
        Path resolved = root().resolve(folder + name).normalize();
        if (!resolved.startsWith(root()) || !Files.isRegularFile(resolved)) {
            throw new IllegalStateException("The playlist names a file the media folder lacks: " + name);
        }
        return root().relativize(resolved).toString().replace('\\', '/');
    }

    /** A player's report, kept for inspection; the reply is ignored. */
    private static Object report(Call call) throws Exception {
        JSONObject body = call.body();
        call.member(body.optString("profileId", null));
        errors.add(json("profileId", body.optString("profileId"), "contentId", body.optString("contentId"),
            "code", body.optString("code"), "engine", body.optString("engine"), "stage", body.optString("stage"),
            "at", FrameService.iso(System.currentTimeMillis())));
        return new JSONObject();
    }

    private Playback() {}
}
