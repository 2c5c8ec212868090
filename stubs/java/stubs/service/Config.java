/*
 * Stand-in for FRAME's web service, configuration area (server-api.md §14): the mobile config
 * and the catalog themes from stubs/data, with the seasons dated from today, and the published
 * site text. Reading them needs no session; admins publish the site text.
 */
package stubs.service;

import static stubs.service.FrameService.fail;
import static stubs.service.FrameService.json;

import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.service.FrameService.Call;

final class Config {
    /** Published site text by copy key: {key, body, style, revision}. */
    static final Map<String, JSONObject> siteText = new LinkedHashMap<>();
    /** Occurrences the operator scheduled besides the seasons' dates (FrameService.season). */
    static final List<JSONObject> scheduled = new ArrayList<>();

    static void register() {
        FrameService.route("GET", "/api/mobile/config", call -> data("mobile-config.json"));
        FrameService.route("GET", "/api/themes", Config::themes);
        FrameService.route("GET", "/api/site-text", call -> new JSONObject(siteText));
        FrameService.route("PUT", "/api/site-text", Config::publish);
    }

    /**
     * An admin publishes one key's text (a null body restores the default); the revision sent must
     * be the one published now (0 for none), or TEXT_CONFLICT.
     */
    private static Object publish(Call call) throws Exception {
        if (!call.account().admin) throw fail(403, "NOT_ALLOWED", "Only FRAME admins can edit interface text.");
        JSONObject body = call.body();
        String key = body.optString("key");
        String text = body.isNull("body") ? null : body.optString("body").trim();
        if (key.isEmpty() || "".equals(text)) throw fail(400, "TEXT_REQUIRED", "Enter text to publish.");
        JSONObject current = siteText.get(key);
        long revision = current == null ? 0 : current.getLong("revision");
        if (body.optLong("revision", -1) != revision) {
            throw fail(409, "TEXT_CONFLICT", "Someone else changed this text. The newest version is loaded.");
        }
        JSONObject entry = json("key", key, "body", text,
            "style", text == null ? "default" : body.optString("style", "default"), "revision", revision + 1);
        siteText.put(key, entry);
        return entry;
    }

    /** A file of stubs/data without its "about" note. */
    private static JSONObject data(String name) throws Exception {
        JSONObject data = new JSONObject(Files.readString(FrameService.data(name)));
        data.remove("about");
        return data;
    }

    /** The themes, and the seasons that haven't ended, from last year's to next year's dates. */
    private static Object themes(Call call) throws Exception {
        JSONObject data = data("themes.json");
        long now = System.currentTimeMillis();
        int year = LocalDate.now(ZoneOffset.UTC).getYear();
        List<JSONObject> occurrences = new ArrayList<>();
        JSONArray seasons = data.getJSONArray("seasons");
        for (int i = 0; i < seasons.length(); i++) {
            JSONObject season = seasons.getJSONObject(i);
            String from = season.getString("from"), until = season.getString("until");
            boolean yearly = from.length() == 5;
            for (int each = year - 1; each <= (yearly ? year + 1 : year - 1); each++) {
                LocalDate start = LocalDate.parse(yearly ? each + "-" + from : from);
                LocalDate end = LocalDate.parse(yearly ? each + "-" + until : until);
                if (end.isBefore(start)) end = end.plusYears(1);
                if (millis(end) > now) occurrences.add(json("id", season.getString("id"),
                    "startsAt", FrameService.iso(millis(start)), "endsAt", FrameService.iso(millis(end))));
            }
        }
        for (JSONObject occurrence : scheduled) {
            if (occurrence.optString("endsAt").compareTo(FrameService.iso(now)) > 0) occurrences.add(occurrence);
        }
        occurrences.sort((a, b) -> a.optString("startsAt").compareTo(b.optString("startsAt")));
        return json("themes", data.getJSONArray("themes"), "seasonal", json("serverTime", FrameService.iso(now),
            "occurrences", new JSONArray(occurrences.subList(0, Math.min(80, occurrences.size())))));
    }

    private static long millis(LocalDate day) {
        return day.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
    }

    private Config() {}
}
