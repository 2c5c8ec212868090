/*
 * Stand-in for FRAME's web service, playback area (server-api.md §7): the ticket a player or a
 * download asks for, the relay that streams a title's media by the ticket's token, and the
 * players' error reports. A title's stream is the one its source's provider lists for it
 * (Sources). An https stream, which the app can open itself, is also offered direct: its
 * provider's own address, which this stand-in serves as that provider would; the relay carries
 * any other stream, and every stream when the app asks for it. The provider can't be had here,
 * so its streams are the real files under stubs/data/media (its README): a live channel's HLS stream
 * is a live broadcast made on the clock of the HLS clip's segments; an HLS stream (.m3u8) whose file
 * name names a folder there is that folder's index.m3u8, any other HLS stream the HLS clip; and
 * any other stream the plain file. Playlists come with every entry pointing back through the
 * relay (or the provider) with its own address. A test's broken() makes the provider fail a
 * title's stream, through the relay too.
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.ToLongFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import stubs.service.FrameService.Call;

public final class Playback {
    /** How long a stream token lasts, the relay's and the Cast receiver's. */
    static final long LIFETIME = 6L * 60 * 60 * 1000;
    private static final Pattern URI_ATTRIBUTE = Pattern.compile("URI=\"([^\"]*)\"");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    /** A live channel's broadcast: made on request from the HLS clip's segments beside it. */
    private static final String LIVE = "clip/live.m3u8";
    /** What each relay token opens: a path under stubs/data/media, until it expires. */
    private static final Map<String, Grant> grants = new HashMap<>();
    /** The players' error reports, oldest first. */
    private static final List<JSONObject> errors = new ArrayList<>();
    /** The provider's streams that fail, by address. */
    private static final Set<String> broken = new HashSet<>();

    /**
     * A title's plain file comes in windows of at most this many bytes, as through the relay
     * (server-api.md §7); small, so the small files here come in more than one. HLS entries come
     * whole, or as the Range asks.
     */
    private static final int WINDOW = 8 * 1024;

    /** A token's media, with the provider's stream it comes from. */
    private record Grant(String path, boolean windows, long expires, String stream) {}

    static void register() {
        FrameService.route("POST", "/api/playback", Playback::ticket);
        FrameService.stream("GET", "/api/stream", Playback::relay);
        FrameService.route("POST", "/api/playback/errors", Playback::report);
        // The provider's streams (Sources serves its playlists, under /provider/ too).
        for (String kind : new String[] {"movie", "series", "live"}) {
            FrameService.stream("GET", "/provider/" + kind + "/", Playback::provider);
        }
    }

    /** The players' error reports so far, oldest first, for inspection. */
    public static List<JSONObject> errors() {
        synchronized (FrameService.LOCK) {
            return new ArrayList<>(errors);
        }
    }

    /** A test's call: the provider fails this title's stream (or plays it again), direct or relayed. */
    public static void broken(String contentId, boolean fails) {
        synchronized (FrameService.LOCK) {
            for (Sources.Source source : Sources.sources.values()) {
                String stream = source.catalog == null ? null : source.catalog.streams.get(contentId);
                if (stream != null && fails) broken.add(stream);
                else if (stream != null) broken.remove(stream);
            }
        }
    }

    /**
     * The ticket for a title of a source the profile may browse, for a profile this session may
     * act as: a file or HLS by the provider's stream, relayed or direct, with where the profile
     * stopped watching when asked.
     */
    private static Object ticket(Call call) throws Exception {
        JSONObject body = call.body();
        Store.Profile profile = call.profile(body.optString("profileId", null));
        String stream = stream(profile, body.optString("contentId"));
        String media = media(stream);
        boolean hls = media.endsWith(".m3u8");
        JSONObject ticket = json("format", hls ? "hls" : "file", "delivery", "relay",
            "url", "/api/stream?t=" + grant(media, !hls, stream));
        URI address = URI.create(stream);
        if (!body.optString("delivery").equals("relay") && "https".equals(address.getScheme())
            && address.getUserInfo() == null && address.getFragment() == null) {
            FrameService.put(ticket, "delivery", "direct");
            FrameService.put(ticket, "directUrl", stream);
        }
        resume(ticket, body, profile);
        return ticket;
    }

    /** A title's stream, from the first source the profile may browse that lists it. */
    static String stream(Store.Profile profile, String contentId) {
        for (Sources.Catalog catalog : Sources.catalogs(profile)) {
            String stream = catalog.streams.get(contentId);
            if (stream != null) return stream;
        }
        throw fail(404, "CONTENT_NOT_FOUND", "This title isn't available.");
    }

    /** Where the profile stopped watching the title, when the ticket's call asks for it. */
    static void resume(JSONObject ticket, JSONObject body, Store.Profile profile) {
        JSONObject row = body.optBoolean("includeResume") ? Personal.progress(profile.id, body.optString("contentId")) : null;
        if (row != null && row.optBoolean("in_history") && !row.optBoolean("watched") && row.optDouble("position") > 0) {
            FrameService.put(ticket, "resumeSeconds", row.optDouble("position"));
        }
    }

    /** The media of a provider's stream, as a path under stubs/data/media (see the top). */
    static String media(String stream) {
        String path = URI.create(stream).getPath();
        if (!path.endsWith(".m3u8")) return "clip.mp4";
        // As Sources reads the kind: neither a movie's nor a series' stream is a live channel's.
        if (!path.contains("/movie/") && !path.contains("/series/")) return LIVE;
        String name = path.substring(path.lastIndexOf('/') + 1).replaceFirst("\\.m3u8$", "");
        boolean own = name.matches("[a-z0-9-]+") && Files.isRegularFile(root().resolve(name).resolve("index.m3u8"));
        return own ? name + "/index.m3u8" : "clip/index.m3u8";
    }

    private static String grant(String path, boolean windows, String stream) {
        String token = Store.token();
        grants.put(token, new Grant(path, windows, System.currentTimeMillis() + LIFETIME, stream));
        return token;
    }

    private static Path root() {
        return FrameService.data("media").toAbsolutePath().normalize();
    }

    /** What a stream token (?t=) opens, the relay's or the Cast receiver's, until it expires. */
    static <T> T granted(Call call, Map<String, T> tokens, ToLongFunction<T> expires) {
        T grant = tokens.get(String.valueOf(call.query("t")));
        if (grant == null || expires.applyAsLong(grant) < System.currentTimeMillis()) {
            throw fail(403, "STREAM_EXPIRED", "This stream has expired. Start it again.");
        }
        return grant;
    }

    /** The token's media; a stream the provider fails fails here too. */
    private static Object relay(Call call) throws Exception {
        Grant grant;
        synchronized (FrameService.LOCK) {
            grant = granted(call, grants, Grant::expires);
            if (broken.contains(grant.stream)) {
                throw fail(502, "PROVIDER_FAILED", "Your provider couldn't play this stream.");
            }
        }
        return serve(call, grant.path, grant.windows,
            entry -> "/api/stream?t=" + grant(entry, false, grant.stream));
    }

    /**
     * The provider's own address for a stream (direct delivery): its media whole or by Range, a
     * playlist's entries as the same address with the part they name.
     */
    private static Object provider(Call call) throws Exception {
        String stream = FrameService.ORIGIN + call.path;
        synchronized (FrameService.LOCK) {
            if (broken.contains(stream)) throw fail(503, "STREAM_UNAVAILABLE", "This stream is unavailable.");
        }
        String media = media(stream), part = call.query("part");
        Path file = root().resolve(part == null ? media : part).normalize();
        if (part != null && (!media.endsWith(".m3u8") || !Files.isRegularFile(file)
            || !file.startsWith(root().resolve(folder(media))))) {
            throw fail(404, "NOT_FOUND", "This stream doesn't exist.");
        }
        String path = part == null ? media : root().relativize(file).toString().replace('\\', '/');
        return serve(call, path, false, entry -> call.path + "?part=" + entry);
    }

    /**
     * Media under stubs/data/media: a playlist whole, each entry rewritten by link; any other file
     * whole (200), or from a Range's first byte to its last, the end or, in windows, the window's
     * end (206, Content-Range).
     */
    static Object serve(Call call, String path, boolean windows, Function<String, String> link)
        throws Exception {
        if (path.endsWith(".m3u8")) {
            String text = path.equals(LIVE) ? live() : Files.readString(root().resolve(path).normalize());
            return call.bytes(200, "application/vnd.apple.mpegurl", playlist(path, text, link).getBytes(UTF_8));
        }
        byte[] bytes = Files.readAllBytes(root().resolve(path).normalize());
        String type = path.endsWith(".mp4") ? "video/mp4" : path.endsWith(".mkv") ? "video/x-matroska"
            : path.endsWith(".vtt") ? "text/vtt" : "video/mp2t";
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
        if (windows) last = Math.min(last, first + WINDOW - 1);
        if (range == null && last == bytes.length - 1) return call.bytes(200, type, bytes);
        call.header("Content-Range", "bytes " + first + "-" + last + "/" + bytes.length);
        byte[] part = new byte[(int) (last - first + 1)];
        System.arraycopy(bytes, (int) first, part, 0, part.length);
        return call.bytes(206, type, part);
    }

    /**
     * A live broadcast of the clip's one-second segments over and over, three at a time, moving
     * on with the clock; each return to the first segment is a discontinuity.
     */
    private static String live() throws Exception {
        List<String> segments = new ArrayList<>();
        for (String line : Files.readAllLines(root().resolve("clip/index.m3u8"))) {
            if (!line.isBlank() && !line.startsWith("#")) segments.add(line.trim());
        }
        long first = System.currentTimeMillis() / 1000 - 3;
        StringBuilder out = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:1\n")
            .append("#EXT-X-MEDIA-SEQUENCE:").append(first).append('\n')
            .append("#EXT-X-DISCONTINUITY-SEQUENCE:").append(first / segments.size()).append('\n');
        for (long sequence = first; sequence < first + 3; sequence++) {
            if (sequence > first && sequence % segments.size() == 0) out.append("#EXT-X-DISCONTINUITY\n");
            out.append("#EXTINF:1.000000,\n").append(segments.get((int) (sequence % segments.size()))).append('\n');
        }
        return out.toString();
    }

    /** Each entry line and URI="..." attribute, relative to the playlist, becomes a link of its own. */
    private static String playlist(String path, String text, Function<String, String> link) {
        String folder = folder(path);
        StringBuilder out = new StringBuilder();
        synchronized (FrameService.LOCK) {
            for (String line : text.split("\r?\n")) {
                if (line.isBlank()) continue;
                if (!line.startsWith("#")) {
                    line = link.apply(entry(folder, line.trim()));
                } else {
                    Matcher uri = URI_ATTRIBUTE.matcher(line);
                    if (uri.find()) {
                        line = line.substring(0, uri.start(1)) + link.apply(entry(folder, uri.group(1)))
                            + line.substring(uri.end(1));
                    }
                }
                out.append(line).append('\n');
            }
        }
        return out.toString();
    }

    private static String folder(String path) {
        return path.contains("/") ? path.substring(0, path.lastIndexOf('/') + 1) : "";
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
