/*
 * Copies an HLS playlist and its media into one folder and writes rewritten playlists that name
 * only local files. save() fetches the entry playlist through Resources. A master is reduced by
 * master() to one variant plus the renditions its groups reference, and each kept URL is recorded
 * in numbers; media() then fetches and rewrites every kept list. Segments and init sections are
 * copied only after every list has passed its checks, and the playlists are written last, the
 * master as list-0. numbers is filled by master(), read by save() and never cleared.
 */
package app.dalnodor.android;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;

/**
 * Saves a completed HLS broadcast as flat files in one download folder. The player opens the
 * entry through FileDataSource, which reads only local files, so every URI in every written
 * playlist is a bare file name in the same folder.
 */
final class OfflineHls {
    /**
     * All network access goes through this interface; for a part with no byte range, save() passes
     * position 0 and length -1.
     */
    interface Resources {
        String playlist(String url) throws IOException;
        void copy(String url, File target, long position, long length) throws IOException;
    }

    /**
     * A well-formed playlist using something a local copy cannot keep. The relay would serve the
     * same playlist, so this is never retried; malformed or unreachable input is a plain
     * IOException instead.
     */
    static final class Unsupported extends IOException {}

    /** Quoted values may hold commas, as in NAME="Deutsch, Original" or CODECS="avc1…,mp4a…". */
    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");
    /**
     * Dropped from the copy: interstitials and low-latency parts would point at the network, and a
     * master keeps only the chosen variant and its renditions.
     */
    private static final Set<String> DROPPED = new HashSet<>(Arrays.asList(
            "#EXT-X-DATERANGE", "#EXT-X-PART", "#EXT-X-PART-INF", "#EXT-X-SERVER-CONTROL",
            "#EXT-X-PRELOAD-HINT", "#EXT-X-RENDITION-REPORT", "#EXT-X-I-FRAME-STREAM-INF",
            "#EXT-X-SESSION-DATA", "#EXT-X-CONTENT-STEERING"));
    /** Keys are never saved, and these features cannot be played from flat local files. */
    private static final Set<String> REFUSED = new HashSet<>(Arrays.asList(
            "#EXT-X-SESSION-KEY", "#EXT-X-I-FRAMES-ONLY", "#EXT-X-SKIP", "#EXT-X-GAP",
            "#EXT-X-DEFINE"));

    /**
     * Every file lands directly in this folder: segment-N-K.bin, init-N-K.bin and list-N.m3u8.
     */
    private final File directory;
    private final Resources resources;
    /** Local list numbers by absolute URL in master order, so a repeated URL reuses its list. */
    private final Map<String, Integer> numbers = new LinkedHashMap<>();

    OfflineHls(File directory, Resources resources) {
        this.directory = directory;
        this.resources = resources;
    }

    /** Returns the entry file name, always list-0.m3u8. */
    String save(String url) throws IOException {
        // Any STREAM-INF line makes the body a master; otherwise EXTINF lines make it a media
        // list; a body with neither is an IOException.
        List<String> lines = lines(resources.playlist(url));
        boolean master = false, segments = false;
        for (String line : lines) {
            master |= tag(line).equals("#EXT-X-STREAM-INF");
            segments |= tag(line).equals("#EXTINF");
        }
        if (!master && !segments) throw new IOException();
        List<Media> lists = new ArrayList<>();
        List<String> entry = null;
        if (master) {
            entry = master(url, lines);
            // numbers iterates in insertion order: the variant first as list 1, then the
            // renditions as 2, 3 and on.
            for (Map.Entry<String, Integer> list : numbers.entrySet())
                lists.add(media(list.getKey(), lines(resources.playlist(list.getKey())), list.getValue()));
        } else {
            // A media entry becomes list-0 itself, so no separate master file is written.
            lists.add(media(url, lines, 0));
        }
        // Every playlist was fetched and checked above, so nothing is downloaded for a broadcast
        // that one of its lists makes unsupported.
        for (Media list : lists)
            for (Part part : list.parts)
                resources.copy(part.url, new File(directory, part.name), part.position, part.length);
        // Playlists are written only after every copy succeeds, so a written list never names a
        // part that failed to copy.
        for (Media list : lists) write("list-" + list.number + ".m3u8", list.lines);
        if (entry != null) write("list-0.m3u8", entry);
        return "list-0.m3u8";
    }

    /**
     * Keeps the variant with the highest BANDWIDTH, the first on a tie (the caller gives no
     * quality or device hint), as list-1, and the renditions its groups reference as list-2 and
     * on, so every audio and subtitle language stays available to the player's track choice.
     */
    private List<String> master(String url, List<String> lines) throws IOException {
        int chosen = -1;
        // A strict greater-than keeps the first of equal bandwidths: for 800000, 1200000 and
        // 1200000, the second variant is chosen.
        long best = Long.MIN_VALUE;
        for (int index = 0; index < lines.size(); index++) {
            if (!tag(lines.get(index)).equals("#EXT-X-STREAM-INF")) continue;
            // Every STREAM-INF must be followed by its URI line.
            if (index + 1 == lines.size() || lines.get(index + 1).startsWith("#")) throw new IOException();
            long bandwidth;
            // A missing BANDWIDTH reaches parseLong as null, which throws NumberFormatException,
            // so it also becomes an IOException.
            try { bandwidth = Long.parseLong(attributes(lines.get(index)).get("BANDWIDTH")); }
            catch (NumberFormatException ignored) { throw new IOException(); }
            if (bandwidth > best) { best = bandwidth; chosen = index; }
        }
        Map<String, String> variant = attributes(lines.get(chosen));
        // The variant takes number 1 before any rendition is numbered.
        numbers.put(resolve(url, lines.get(chosen + 1)), 1);
        List<String> output = new ArrayList<>();
        for (int index = 0; index < lines.size(); index++) {
            String line = lines.get(index), tag = tag(line);
            Map<String, String> attributes = attributes(line);
            // The chosen STREAM-INF keeps all its attributes, so its group names still match the
            // renditions kept below; index++ skips its original URI line.
            if (index == chosen) {
                output.add(line);
                output.add("list-1.m3u8");
                index++;
            } else if (tag.equals("#EXT-X-STREAM-INF")) {
                index++; // another variant, with its URI line
            } else if (tag.equals("#EXT-X-MEDIA")) {
                // Raw values are compared, so an unquoted NONE never matches a quoted GROUP-ID.
                String type = attributes.get("TYPE"), group = attributes.get("GROUP-ID");
                // variant.get(type) reads the variant's attribute named by the rendition's TYPE:
                // TYPE=AUDIO with GROUP-ID="aud" is kept only when the variant carries
                // AUDIO="aud".
                if (type == null || group == null || !group.equals(variant.get(type))) continue;
                // A rendition without a URI has no list of its own, so its line is kept unchanged.
                if (!attributes.containsKey("URI")) { output.add(line); continue; }
                if (type.equals("VIDEO")) throw new Unsupported();
                String target = resolve(url, unquote(attributes.get("URI")));
                // With the variant as 1, the first new rendition gets 2; a URL that is already
                // numbered, even the variant's own, reuses its number.
                if (!numbers.containsKey(target)) numbers.put(target, numbers.size() + 1);
                output.add(uri(line, "list-" + numbers.get(target) + ".m3u8"));
            } else if (!line.startsWith("#")) {
                throw new IOException(); // a URI line that no variant names
            } else {
                String kept = keep(line, tag, attributes);
                if (kept != null) output.add(kept);
            }
        }
        return output;
    }

    /** Rewrites one media playlist as list number n, naming its segments and init sections. */
    private Media media(String url, List<String> lines, int number) throws IOException {
        Media list = new Media(number);
        boolean ended = false;
        // range holds the pending BYTERANGE text; previous and end let a following offset-less
        // range continue from the last ranged part.
        String range = null, previous = null;
        long end = 0;
        int segments = 0, maps = 0;
        for (String line : lines) {
            String tag = tag(line);
            Map<String, String> attributes = attributes(line);
            if (tag.equals("#EXT-X-STREAM-INF")) throw new Unsupported(); // a master inside a master
            if (tag.equals("#EXT-X-BYTERANGE")) {
                // Each range becomes its own file, so the tag itself is not copied.
                range = line.substring(tag.length() + 1);
            } else if (tag.equals("#EXT-X-MAP")) {
                if (!attributes.containsKey("URI")) throw new IOException();
                String target = resolve(url, unquote(attributes.get("URI")));
                // Names are built from the list number and a per-list counter, so files from
                // different lists never collide.
                String name = "init-" + number + "-" + maps++ + ".bin";
                // An init section's range without an offset starts at byte 0.
                String span = attributes.containsKey("BYTERANGE") ? unquote(attributes.get("BYTERANGE")) : null;
                // For example, BYTERANGE="720" becomes 720@0.
                if (span != null && !span.contains("@")) span += "@0";
                // The span now always carries an offset, so no previous URL is passed.
                list.parts.add(part(target, name, span, null, 0));
                list.lines.add("#EXT-X-MAP:URI=\"" + name + "\"");
            } else if (!line.startsWith("#")) {
                String target = resolve(url, line);
                String name = "segment-" + number + "-" + segments++ + ".bin";
                Part part = part(target, name, range, previous, end);
                list.parts.add(part);
                list.lines.add(name);
                // A following range without an offset continues where this one ended.
                previous = part.length < 0 ? null : target;
                end = part.position + part.length;
                range = null;
            } else {
                // ENDLIST is recorded here and still kept in the copy through keep().
                ended |= tag.equals("#EXT-X-ENDLIST");
                String kept = keep(line, tag, attributes);
                if (kept != null) list.lines.add(kept);
            }
        }
        // A live list without ENDLIST would keep growing after the copy was made.
        if (!ended || segments == 0) throw new Unsupported();
        return list;
    }

    /**
     * The rules both kinds of playlist share: null drops the line, and a tag that would still
     * point at the network, or at a key, refuses the broadcast.
     */
    private static String keep(String line, String tag, Map<String, String> attributes)
            throws Unsupported {
        // EXTINF is kept as is, duration and title included.
        if (tag.equals("#EXTINF")) return line;
        if (tag.equals("#EXT-X-KEY")) {
            // Only an unquoted METHOD=NONE is dropped; any real encryption method refuses the
            // broadcast.
            if ("NONE".equals(attributes.get("METHOD"))) return null;
            throw new Unsupported();
        }
        // Plain comments are dropped along with the tags a local copy must not keep.
        if (!tag.startsWith("#EXT") || DROPPED.contains(tag)) return null;
        // Any other remaining tag carrying a URI refuses, since its target is never downloaded.
        if (REFUSED.contains(tag) || attributes.containsKey("URI")) throw new Unsupported();
        return line;
    }

    /**
     * A range is "length[@offset]"; without an offset it continues the previous segment of the
     * same URI. No range copies the whole resource.
     */
    private static Part part(String url, String name, String range, String previous, long end)
            throws IOException {
        // With no range, the whole resource is copied, with length -1.
        if (range == null) return new Part(url, name, 0, -1);
        int at = range.indexOf('@');
        long length, position;
        try {
            length = Long.parseLong((at < 0 ? range : range.substring(0, at)).trim());
            if (at >= 0) position = Long.parseLong(range.substring(at + 1).trim());
            else if (url.equals(previous)) position = end;
            else throw new IOException();
        } catch (NumberFormatException ignored) { throw new IOException(); }
        // A zero or negative length, or a negative offset, is malformed input.
        if (length <= 0 || position < 0) throw new IOException();
        return new Part(url, name, position, length);
    }

    /**
     * RFC 3986 resolution against the list's own URL: java.net.URI would turn "?t=X" against
     * ".../api/stream?t=A" into ".../api/?t=X", which is no longer a relay URL. Anything that is
     * not http or https, such as file: or data:, resolves to nothing.
     */
    private static String resolve(String base, String reference) throws IOException {
        HttpUrl parent = HttpUrl.parse(base);
        // A base that HttpUrl cannot parse, or a reference it cannot resolve, ends in an
        // IOException.
        HttpUrl target = parent == null ? null : parent.resolve(reference);
        if (target == null) throw new IOException();
        return target.toString();
    }

    /** Splits on line ends and drops blank lines; a body that is not HLS is an IOException. */
    private static List<String> lines(String text) throws IOException {
        // A leading byte order mark would otherwise make the first line fail the #EXTM3U check.
        if (text.startsWith("\uFEFF")) text = text.substring(1);
        List<String> lines = new ArrayList<>();
        // Lines are kept trimmed, so the tag and URI checks never see stray surrounding
        // whitespace.
        for (String line : text.split("\r?\n")) if (!line.trim().isEmpty()) lines.add(line.trim());
        if (lines.isEmpty() || !lines.get(0).equals("#EXTM3U")) throw new IOException();
        return lines;
    }

    private static String tag(String line) {
        // A URI line has no tag.
        if (!line.startsWith("#")) return "";
        int colon = line.indexOf(':');
        // A tag without a colon, such as #EXT-X-ENDLIST, is the whole line.
        return colon < 0 ? line : line.substring(0, colon);
    }

    /** Raw attribute values by name; quoted values keep their quotes. */
    private static Map<String, String> attributes(String line) {
        Map<String, String> attributes = new HashMap<>();
        int colon = line.indexOf(':');
        // EXTINF carries a duration and title rather than an attribute list, so none are parsed
        // from it.
        if (!line.startsWith("#") || colon < 0 || tag(line).equals("#EXTINF")) return attributes;
        Matcher matcher = ATTRIBUTE.matcher(line.substring(colon + 1));
        while (matcher.find()) attributes.put(matcher.group(1), matcher.group(2));
        return attributes;
    }

    private static String unquote(String value) {
        return value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")
                ? value.substring(1, value.length() - 1)
                : value;
    }

    /** Replaces only the URI value, keeping every other attribute and its order. */
    private static String uri(String line, String name) {
        int colon = line.indexOf(':');
        Matcher matcher = ATTRIBUTE.matcher(line.substring(colon + 1));
        // appendReplacement is used here with a StringBuffer.
        StringBuffer output = new StringBuffer(line.substring(0, colon + 1));
        while (matcher.find())
            if (matcher.group(1).equals("URI"))
                matcher.appendReplacement(output, Matcher.quoteReplacement("URI=\"" + name + "\""));
        matcher.appendTail(output);
        return output.toString();
    }

    private void write(String name, List<String> lines) throws IOException {
        StringBuilder text = new StringBuilder();
        for (String line : lines) text.append(line).append('\n');
        // Overwrites any existing file; every line ends with a newline and the text is UTF-8.
        try (OutputStream output = new FileOutputStream(new File(directory, name))) {
            output.write(text.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * One rewritten media list: its lines to write and the parts to copy for them.
     */
    private static final class Media {
        final int number;
        final List<String> lines = new ArrayList<>();
        final List<Part> parts = new ArrayList<>();

        Media(int number) { this.number = number; }
    }

    /**
     * A byte span of a remote resource saved under a local name; length -1 means the whole
     * resource.
     */
    private static final class Part {
        final String url, name;
        final long position, length;

        Part(String url, String name, long position, long length) {
            this.url = url; this.name = name; this.position = position; this.length = length;
        }
    }
}
