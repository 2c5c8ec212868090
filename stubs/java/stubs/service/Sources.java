/*
 * Stand-in for FRAME's web service, sources area (server-api.md §5): a household's IPTV sources
 * and their provider catalogues, the cloud refresh (/api/sync), and the provider itself. A real
 * provider is a server that can't be had here, so the service reads a source's catalogue from the
 * M3U playlist at the source's URL, as it would from any provider: each #EXTINF entry's
 * attributes and name give a title, its group-title the category, and its stream URL the kind
 * (.../movie/... a movie, .../series/... an episode, anything else a live channel). The playlists
 * it serves itself as that provider are in stubs/data/provider.
 */
package stubs.service;

import static java.nio.charset.StandardCharsets.UTF_8;
import static stubs.service.FrameService.fail;
import static stubs.service.FrameService.json;
import static stubs.service.FrameService.put;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.service.FrameService.Call;

final class Sources {
    static final Map<String, Source> sources = new LinkedHashMap<>();
    /** When the service first saw each title, by id: its added_at. */
    private static final Map<String, Long> firstSeen = new HashMap<>();
    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Za-z0-9-]+)=\"([^\"]*)\"");
    private static final Pattern QUALITY = Pattern.compile("(?i)\\s*[\\[(]?\\b(4K|UHD|FHD|HD|SD)\\b[\\])]?\\s*$");
    private static final Pattern YEAR = Pattern.compile("\\s*\\((\\d{4})\\)\\s*$");
    private static final Pattern EPISODE = Pattern.compile(
        "(?i)^(.*?)[\\s._-]+S(\\d{1,2})\\s*E(\\d{1,3})(?:\\s*[-–:]\\s*(.+))?$");
    private static long reads;

    /** One source: its connection, kept by the service, and its entry in household.sources. */
    static final class Source {
        final String id = Store.id("src"), householdId;
        String url, username;
        boolean allowHttp;
        /** The very object household.sources[] holds, so fields others set there stay. */
        final JSONObject view;
        /** The provider's catalogue as last read. */
        Catalog catalog;
        /** The latest cloud refresh, or null when none has run since the source was saved. */
        JSONObject job;

        Source(String householdId, JSONObject view) {
            this.householdId = householdId;
            this.view = view;
        }

        long revision() {
            return view.optLong("catalog_revision", 1);
        }
    }

    /** One reading of a provider's playlist. Items are ITEMs without their stream URLs. */
    static final class Catalog {
        final String generation = "g" + ++reads;
        final List<JSONObject> categories = new ArrayList<>();
        /** Movies, series and channels, in playlist order. */
        final List<JSONObject> titles = new ArrayList<>();
        /** Each series' episodes by season and number. */
        final Map<String, List<JSONObject>> episodes = new LinkedHashMap<>();
        /** Every item, episodes too, by id. */
        final Map<String, JSONObject> byId = new HashMap<>();
        /** The provider's stream URL of each playable item, by id. */
        final Map<String, String> streams = new HashMap<>();
    }

    static void register() {
        FrameService.route("GET", "/api/sources", Sources::read);
        FrameService.route("POST", "/api/sources", Sources::add);
        FrameService.route("PATCH", "/api/sources", Sources::change);
        FrameService.route("DELETE", "/api/sources", Sources::remove);
        FrameService.route("GET", "/api/sync", Sources::progress);
        FrameService.route("POST", "/api/sync", Sources::sync);
        // The provider answers without the service's lock: the service reads it while holding it.
        FrameService.stream("GET", "/provider/", Sources::provider);
    }

    /** The provider's playlists: files of stubs/data/provider. */
    private static Object provider(Call call) throws Exception {
        String name = call.path.substring("/provider/".length());
        Path file = FrameService.data("provider/" + name);
        if (!name.matches("[a-z0-9-]+\\.m3u") || !Files.isRegularFile(file)) {
            throw fail(404, "NOT_FOUND", "This page doesn't exist.");
        }
        return call.bytes(200, "audio/x-mpegurl", Files.readAllBytes(file));
    }

    /** ?sourceId=ID gives the owner its connection (never the password); otherwise every source. */
    private static Object read(Call call) {
        Store.Household home = household(call);
        String id = call.query("sourceId");
        if (id == null) return json("items", new JSONArray(home.sources));
        Source source = owned(call, id);
        return json("source", json("id", source.id, "name", source.view.optString("name"),
                "revision", source.view.optInt("revision"), "relay_enabled", source.view.optBoolean("relay_enabled")),
            "connection", json("url", source.url, "username", source.username, "allowHttp", source.allowHttp));
    }

    private static Object add(Call call) throws Exception {
        JSONObject body = call.body();
        Store.Household home = call.managed(body.optString("householdId"));
        if (!body.optBoolean("relayEnabled")) throw fail(400, "RELAY_REQUIRED", "Allow media relay to connect a source.");
        if (!home.allows("sources", home.sources.size() + 1)) {
            throw fail(403, "SOURCE_LIMIT", "Your plan has no room for another source.");
        }
        Source source = new Source(home.id, json("plan_locked", false, "status", "pending", "catalog_revision", 1,
            "sync_interval_hours", 12, "revision", 1));
        put(source.view, "id", source.id);
        connection(source, body, true);
        sources.put(source.id, source);
        home.sources.add(source.view);
        refresh(source);
        return json("source", source.view);
    }

    /** action edit (with the revision read), catalog-mode, or a new intervalHours. */
    private static Object change(Call call) throws Exception {
        JSONObject body = call.body();
        String action = body.optString("action");
        if (action.equals("catalog-mode")) {
            Store.Household home = call.managed(body.optString("householdId"));
            String mode = body.optString("mode");
            if (!mode.equals("device") && !mode.equals("cloud")) throw fail(400, "MODE_INVALID", "Choose where to store your library.");
            if (!home.cloudSync) throw fail(403, "CLOUD_UNAVAILABLE", "Add the Cloud Database to store your library in the cloud.");
            home.catalogMode = mode;
            return json("catalog_mode", mode);
        }
        Source source = owned(call, body.optString("sourceId"));
        if (action.equals("edit")) {
            if (body.optInt("revision", -1) != source.view.optInt("revision")) {
                throw fail(409, "SOURCE_CHANGED", "This source changed elsewhere. Reload it and try again.");
            }
            connection(source, body, false);
            put(source.view, "relay_enabled", body.optBoolean("relayEnabled"));
            put(source.view, "revision", source.view.optInt("revision") + 1);
            refresh(source);
        } else if (body.has("intervalHours")) {
            int hours = body.getInt("intervalHours");
            int minimum = Store.households.get(source.householdId).subscription.optJSONObject("limits").optInt("min_sync", 6);
            if (hours < minimum || hours > 168) {
                throw fail(400, "INTERVAL_INVALID", "Choose at least " + minimum + " hours between refreshes.");
            }
            put(source.view, "sync_interval_hours", hours);
        } else throw fail(400, "UNKNOWN_ACTION", "This action isn't known.");
        return json("source", source.view);
    }

    private static Object remove(Call call) throws Exception {
        Source source = owned(call, call.body().optString("sourceId"));
        sources.remove(source.id);
        Store.households.get(source.householdId).sources.remove(source.view);
        for (Store.Profile profile : Store.profiles.values()) {
            if (source.id.equals(profile.sourceId)) profile.sourceId = null;
        }
        return null;
    }

    /** The latest cloud refresh of a source, or JSON null when none has run since it was saved. */
    private static Object progress(Call call) {
        household(call);
        Source source = member(call, call.query("source"));
        return source.job == null ? JSONObject.NULL : source.job;
    }

    /** Starts a cloud refresh; one already running is kept unless a finished one is restarted. */
    private static Object sync(Call call) throws Exception {
        JSONObject body = call.body();
        Source source = owned(call, body.optString("sourceId"));
        if (source.job != null && !source.job.optString("status").matches("complete|failed")
            && !body.optBoolean("restart")) {
            return source.job;
        }
        JSONObject job = json("status", "pending", "progress_percent", 0, "phase", "Waiting to start", "processed", 0);
        source.job = job;
        Thread worker = new Thread(() -> run(source, job), "frame-sync");
        worker.setDaemon(true);
        worker.start();
        return job;
    }

    /** Reads the provider's catalogue anew, outside the lock, and keeps it. */
    private static void run(Source source, JSONObject job) {
        String url;
        synchronized (FrameService.LOCK) {
            put(job, "status", "running");
            put(job, "phase", "Reading your provider's catalogue");
            url = source.url;
        }
        try {
            String playlist = fetch(url);
            synchronized (FrameService.LOCK) {
                Catalog catalog = parse(source.id, playlist);
                keep(source, catalog);
                put(job, "processed", catalog.byId.size());
                put(job, "progress_percent", 100);
                put(job, "phase", "Done");
                put(job, "status", "complete");
                synced(source);
            }
        } catch (Exception e) {
            synchronized (FrameService.LOCK) {
                unreachable(source);
                put(job, "phase", "Your provider couldn't be reached");
                put(job, "status", "failed");
            }
        }
    }

    /** Takes the connection fields. */
    private static void connection(Source source, JSONObject body, boolean create) {
        String name = body.optString("name").trim();
        String url = body.optString("url").trim();
        boolean allowHttp = body.optBoolean("allowHttp");
        if (name.isEmpty() || name.length() > 80) throw fail(400, "NAME_REQUIRED", "Enter a source name.");
        URI uri;
        try {
            uri = new URI(url);
        } catch (Exception e) {
            throw fail(400, "URL_INVALID", "Enter the provider's address.");
        }
        if (uri.getHost() == null || !("https".equals(uri.getScheme()) || allowHttp && "http".equals(uri.getScheme()))) {
            throw fail(400, "URL_INVALID", allowHttp ? "Enter the provider's address."
                : "Enter the provider's https address, or allow HTTP for it.");
        }
        put(source.view, "name", name);
        source.url = url;
        source.username = body.optString("username");
        source.allowHttp = allowHttp;
        if (create) put(source.view, "relay_enabled", true);
        source.job = null;
    }

    /** Reads the catalogue now, as saving a source does; a provider out of reach marks the source. */
    private static void refresh(Source source) {
        try {
            keep(source, parse(source.id, fetch(source.url)));
            synced(source);
        } catch (Exception e) {
            unreachable(source);
        }
    }

    /** Keeps a fresh reading and its counts. */
    static void keep(Source source, Catalog catalog) {
        source.catalog = catalog;
        int[] counts = new int[3];
        for (JSONObject title : catalog.titles) {
            String kind = title.optString("kind");
            counts[kind.equals("live") ? 0 : kind.equals("movie") ? 1 : 2]++;
        }
        put(source.view, "live_count", counts[0]);
        put(source.view, "movie_count", counts[1]);
        put(source.view, "series_count", counts[2]);
        put(source.view, "status", "ready");
        source.view.remove("error_code");
    }

    /** Marks the library synced now, next due after the source's interval. */
    static void synced(Source source) {
        long now = System.currentTimeMillis();
        put(source.view, "last_synced_at", FrameService.iso(now));
        put(source.view, "next_sync_at", FrameService.iso(now + source.view.optInt("sync_interval_hours", 12) * 3_600_000L));
    }

    private static void unreachable(Source source) {
        put(source.view, "status", "error");
        put(source.view, "error_code", "PROVIDER_UNREACHABLE");
    }

    /** The playlist at a provider's URL, as text. */
    static String fetch(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(5_000);
        connection.setReadTimeout(20_000);
        connection.setInstanceFollowRedirects(true);
        try (InputStream in = connection.getInputStream()) {
            if (connection.getResponseCode() != 200) throw new java.io.IOException("Provider answered " + connection.getResponseCode());
            return new String(in.readAllBytes(), UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reads an M3U playlist: "#EXTINF:<seconds> key="value"...,<name>" then the stream URL. A
     * movie's name may end in "(2016)" and a quality (4K, UHD, FHD, HD, SD); an episode's reads
     * "<series> S01 E02[ - <episode title>]", and its series is made from its episodes. Lines
     * later in the playlist count as added later. Runs under FrameService.LOCK.
     */
    static Catalog parse(String sourceId, String playlist) {
        if (!playlist.startsWith("#EXTM3U")) throw new IllegalArgumentException("Not an M3U playlist");
        Catalog catalog = new Catalog();
        Map<String, JSONObject> categories = new LinkedHashMap<>();
        Map<String, JSONObject> series = new LinkedHashMap<>();
        long now = System.currentTimeMillis();
        String info = null, group = null;
        int line = 0;
        for (String raw : playlist.split("\r?\n")) {
            String text = raw.trim();
            line++;
            if (text.startsWith("#EXTINF:")) {
                info = text.substring(8);
                group = null;
            } else if (text.startsWith("#EXTGRP:")) {
                group = text.substring(8).trim();
            } else if (!text.isEmpty() && !text.startsWith("#") && info != null) {
                int comma = nameComma(info);
                String head = info.substring(0, comma), name = info.substring(comma + 1).trim();
                Map<String, String> attributes = new HashMap<>();
                for (Matcher m = ATTRIBUTE.matcher(head); m.find(); ) attributes.put(m.group(1).toLowerCase(Locale.ROOT), m.group(2));
                if (name.isEmpty()) name = attributes.getOrDefault("tvg-name", "");
                String path = URI.create(text).getPath();
                String kind = path.contains("/movie/") ? "movie" : path.contains("/series/") ? "episode" : "live";
                String streamId = path.substring(path.lastIndexOf('/') + 1).replaceFirst("\\.[^.]*$", "");
                String grouped = attributes.getOrDefault("group-title", group == null ? "" : group).trim();
                String categoryName = grouped.isEmpty() ? "Uncategorised" : grouped;
                String categoryKind = kind.equals("episode") ? "series" : kind;
                String categoryId = sourceId + "-c" + digest("SHA-1", categoryKind + "|" + categoryName).substring(0, 10);
                categories.computeIfAbsent(categoryId, id -> json("id", id, "name", categoryName(categoryName),
                    "kind", categoryKind, "source_id", sourceId));
                int seconds = (int) Math.max(0, Double.parseDouble(head.trim().split("\\s+")[0]));
                String logo = attributes.getOrDefault("tvg-logo", "");
                String id = sourceId + "-" + kind.charAt(0) + streamId;
                int at = line;
                String added = FrameService.iso(firstSeen.computeIfAbsent(id, key -> now + at));
                JSONObject item = json("id", id, "kind", kind, "source_id", sourceId, "category_id", categoryId,
                    "provider_id", streamId, "added_at", added);
                if (!logo.isEmpty()) put(item, "poster", logo);
                if (seconds > 0) put(item, "duration", seconds);
                Matcher episode = EPISODE.matcher(name);
                if (kind.equals("episode") && episode.matches()) {
                    String[] show = titleYear(episode.group(1));
                    String seriesId = sourceId + "-s" + digest("SHA-1", fold(show[0]) + "|" + show[1]).substring(0, 12);
                    int season = Integer.parseInt(episode.group(2)), number = Integer.parseInt(episode.group(3));
                    put(item, "series_id", seriesId);
                    put(item, "season", season);
                    put(item, "episode", number);
                    put(item, "title", episode.group(4) != null ? episode.group(4).trim() : "Episode " + number);
                    if (!show[1].isEmpty()) put(item, "year", show[1]);
                    JSONObject parent = series.computeIfAbsent(seriesId, key -> json("id", key, "kind", "series",
                        "title", show[0], "source_id", sourceId, "category_id", categoryId,
                        "provider_id", key.substring(sourceId.length() + 2), "episode_count", 0));
                    if (!show[1].isEmpty()) put(parent, "year", show[1]);
                    if (!logo.isEmpty() && !parent.has("poster")) put(parent, "poster", logo);
                    put(parent, "episode_count", parent.optInt("episode_count") + 1);
                    if (added.compareTo(parent.optString("added_at")) > 0) put(parent, "added_at", added);
                    catalog.episodes.computeIfAbsent(seriesId, key -> new ArrayList<>()).add(item);
                } else {
                    if (kind.equals("episode")) continue;
                    String[] title = kind.equals("movie") ? titleYear(name) : new String[] {name, ""};
                    Matcher quality = QUALITY.matcher(title[0]);
                    String grade = quality.find() ? quality.group(1).toUpperCase(Locale.ROOT) : "";
                    String plain = title[0].substring(0, grade.isEmpty() ? title[0].length() : quality.start()).trim();
                    put(item, "title", plain);
                    if (!title[1].isEmpty()) put(item, "year", title[1]);
                    if (!grade.isEmpty()) put(item, "quality", grade);
                    // The best picture ranks first; a title without a quality ranks as FHD.
                    put(item, "variant_rank", grade.matches("UHD|4K") ? 1 : grade.equals("HD") ? 3 : grade.equals("SD") ? 4 : 2);
                    String stack = kind + ":" + fold(plain) + ":" + title[1];
                    put(item, "stack_key", stack);
                    if (kind.equals("movie")) put(item, "share_key", digest("MD5", stack));
                    catalog.titles.add(item);
                }
                catalog.byId.put(id, item);
                catalog.streams.put(id, text);
                info = null;
            }
        }
        for (JSONObject show : series.values()) {
            List<JSONObject> episodes = catalog.episodes.get(show.optString("id"));
            episodes.sort((a, b) -> a.optInt("season") != b.optInt("season")
                ? a.optInt("season") - b.optInt("season") : a.optInt("episode") - b.optInt("episode"));
            String stack = "series:" + fold(show.optString("title")) + ":" + show.optString("year");
            put(show, "stack_key", stack);
            put(show, "share_key", digest("MD5", stack));
            put(show, "variant_rank", 2);
            catalog.titles.add(show);
            catalog.byId.put(show.optString("id"), show);
        }
        catalog.categories.addAll(categories.values());
        return catalog;
    }

    /** The comma that ends the attributes: the first one outside quotes. */
    private static int nameComma(String info) {
        boolean quoted = false;
        for (int i = 0; i < info.length(); i++) {
            char c = info.charAt(i);
            if (c == '"') quoted = !quoted;
            else if (c == ',' && !quoted) return i;
        }
        return info.length();
    }

    /** "Arrival (2016) 4K" gives {"Arrival 4K", "2016"}: the year comes off, the quality stays. */
    private static String[] titleYear(String name) {
        Matcher quality = QUALITY.matcher(name);
        String grade = quality.find() ? name.substring(quality.start()) : "";
        String rest = name.substring(0, name.length() - grade.length());
        Matcher year = YEAR.matcher(rest);
        if (!year.find()) return new String[] {name.trim(), ""};
        return new String[] {(rest.substring(0, year.start()) + grade).trim(), year.group(1)};
    }

    private static String categoryName(String name) {
        return name.length() > 100 ? name.substring(0, 100) : name;
    }

    /** As the app folds titles for search: accents off, lower case ("Élan" gives "elan"). */
    static String fold(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT);
    }

    static String digest(String algorithm, String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(text.getBytes(UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The caller's household, or 404 when it has none. */
    static Store.Household household(Call call) {
        Store.Household home = Store.householdOf(call.account().id);
        if (home == null) throw fail(404, "HOUSEHOLD_NOT_FOUND", "This household doesn't exist.");
        return home;
    }

    /** A source of the caller's household. */
    static Source member(Call call, String id) {
        Source source = id == null ? null : sources.get(id);
        if (source == null || !source.householdId.equals(household(call).id)) {
            throw fail(404, "SOURCE_NOT_FOUND", "This source doesn't exist.");
        }
        return source;
    }

    private static Source owned(Call call, String id) {
        Source source = member(call, id);
        call.managed(source.householdId);
        return source;
    }

    /**
     * The sources a profile may browse: not locked by the plan, and the profile's own source when
     * it has one (no source means all of them).
     */
    static List<Source> usable(Store.Profile profile) {
        List<Source> usable = new ArrayList<>();
        for (JSONObject view : Store.households.get(profile.householdId).sources) {
            Source source = sources.get(view.optString("id"));
            if (source != null && !view.optBoolean("plan_locked")
                && (profile.sourceId == null || profile.sourceId.equals(source.id))) usable.add(source);
        }
        return usable;
    }

    /** The catalogues read so far of the sources this profile may browse. */
    static List<Catalog> catalogs(Store.Profile profile) {
        List<Catalog> catalogs = new ArrayList<>();
        for (Source source : usable(profile)) if (source.catalog != null) catalogs.add(source.catalog);
        return catalogs;
    }

    /** An item of a source this profile may browse, or null. */
    static JSONObject item(Store.Profile profile, String id) {
        for (Catalog catalog : catalogs(profile)) {
            JSONObject item = catalog.byId.get(id);
            if (item != null) return item;
        }
        return null;
    }

    private Sources() {}
}
