/*
 * Stand-in for FRAME's web service, the cloud library (server-api.md §6, tvcatalog.md §9): one
 * profile's view of its sources' catalogues through GET /api/library?profile=P, selected by
 * section. Without a section it pages titles, 48 at a time and newest first, one per stack (the
 * best-ranked version, with the stack's variant_count), leaving out hidden categories and
 * sources the profile can't use; kind, category and q (every word in the title or original
 * title) narrow the page, and cursor is the offset the last page gave as next.
 */
package stubs.service;

import static stubs.service.FrameService.fail;
import static stubs.service.FrameService.json;
import static stubs.service.FrameService.put;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.service.FrameService.Call;

final class Library {
    static final int PAGE = 48;

    static void register() {
        FrameService.route("GET", "/api/library", Library::read);
        FrameService.route("POST", "/api/details", Library::details);
    }

    private static Object read(Call call) {
        Store.Profile profile = call.profile(call.query("profile"));
        String section = call.query("section");
        if (section == null) return titles(profile, call);
        switch (section) {
            case "personal":
                return Personal.snapshot(profile);
            case "hidden":
                return json("categoryIds", new JSONArray(Personal.hidden(profile.id)));
            case "items": {
                // Titles by id, episodes too; unknown or hidden ones are left out.
                Set<String> hidden = Personal.hidden(profile.id);
                JSONArray items = new JSONArray();
                for (String id : new HashSet<>(Arrays.asList(query(call, "ids").split(",")))) {
                    JSONObject item = Sources.item(profile, id);
                    if (item != null && !hidden.contains(item.optString("category_id"))) items.put(counted(profile, item));
                }
                return json("items", items);
            }
            case "categories": {
                JSONArray items = new JSONArray();
                String kind = call.query("kind");
                for (JSONObject category : categories(profile, kind == null ? "" : kind)) items.put(category);
                return json("items", items);
            }
            case "variants":
                return json("items", new JSONArray(versions(profile, "stack_key", query(call, "stack"))));
            case "shared":
                return json("items", new JSONArray(versions(profile, "share_key", query(call, "key"))));
            case "updates":
                return page(updates(profile), call.query("cursor"));
            default:
                throw fail(400, "UNKNOWN_SECTION", "This part of the library isn't known.");
        }
    }

    private static String query(Call call, String name) {
        String value = call.query(name);
        if (value == null || value.isEmpty()) throw fail(400, "BAD_REQUEST", "This request is missing something. Please try again.");
        return value;
    }

    /** The categories of a kind ("" for every kind) in this profile's sources, hidden ones too. */
    static List<JSONObject> categories(Store.Profile profile, String kind) {
        List<JSONObject> categories = new ArrayList<>();
        for (Sources.Catalog catalog : Sources.catalogs(profile)) {
            for (JSONObject category : catalog.categories) {
                if (kind.isEmpty() || kind.equals(category.optString("kind"))) categories.add(category);
            }
        }
        return categories;
    }

    /** Movies, series and channels the profile may browse: usable sources, no hidden category. */
    private static List<JSONObject> browsable(Store.Profile profile) {
        Set<String> hidden = Personal.hidden(profile.id);
        List<JSONObject> titles = new ArrayList<>();
        for (Sources.Catalog catalog : Sources.catalogs(profile)) {
            for (JSONObject title : catalog.titles) {
                if (!hidden.contains(title.optString("category_id"))) titles.add(title);
            }
        }
        return titles;
    }

    private static Object titles(Store.Profile profile, Call call) {
        String kind = call.query("kind"), category = call.query("category"), q = call.query("q");
        List<String> words = new ArrayList<>();
        if (q != null) for (String word : Sources.fold(q).trim().split("\\s+")) if (!word.isEmpty()) words.add(word);
        // The best version of each stack: the lowest variant_rank, then id, as the device copy ranks.
        Map<String, JSONObject> stacks = new LinkedHashMap<>();
        Map<String, Integer> versions = new LinkedHashMap<>();
        for (JSONObject title : browsable(profile)) {
            if (kind != null && !kind.equals(title.optString("kind"))) continue;
            if (category != null && !category.equals(title.optString("category_id"))) continue;
            String text = Sources.fold(title.optString("title") + " " + title.optString("original_title"));
            if (!words.stream().allMatch(text::contains)) continue;
            String stack = title.optString("stack_key", title.optString("id"));
            versions.merge(stack, 1, Integer::sum);
            JSONObject best = stacks.get(stack);
            if (best == null || rank(title).compareTo(rank(best)) < 0) stacks.put(stack, title);
        }
        List<JSONObject> items = new ArrayList<>();
        for (Map.Entry<String, JSONObject> stack : stacks.entrySet()) {
            JSONObject item = FrameService.copy(stack.getValue());
            put(item, "variant_count", versions.get(stack.getKey()));
            items.add(item);
        }
        return page(items, call.query("cursor"));
    }

    /** A copy of a title with the number of versions its stack has for this profile. */
    static JSONObject counted(Store.Profile profile, JSONObject title) {
        JSONObject item = FrameService.copy(title);
        if (title.has("stack_key")) put(item, "variant_count", versions(profile, "stack_key", title.optString("stack_key")).size());
        return item;
    }

    private static String rank(JSONObject title) {
        return title.optInt("variant_rank", 2) + title.optString("id");
    }

    /** Newest first (added_at, then id); next is the following offset, or null at the end. */
    private static JSONObject page(List<JSONObject> items, String cursor) {
        items.sort((a, b) -> {
            int added = b.optString("added_at").compareTo(a.optString("added_at"));
            return added != 0 ? added : b.optString("id").compareTo(a.optString("id"));
        });
        int start;
        try {
            start = cursor == null || cursor.isEmpty() ? 0 : Integer.parseInt(cursor);
        } catch (NumberFormatException e) {
            throw fail(400, "BAD_CURSOR", "This page can't be found. Please try again.");
        }
        int end = Math.min(items.size(), Math.max(0, start) + PAGE);
        return json("items", new JSONArray(items.subList(Math.min(Math.max(0, start), end), end)),
            "next", end < items.size() ? String.valueOf(end) : null);
    }

    /** The versions of a stack, or the titles of a share key, in rank order. */
    private static List<JSONObject> versions(Store.Profile profile, String field, String value) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject title : browsable(profile)) if (value.equals(title.optString(field))) found.add(title);
        found.sort((a, b) -> rank(a).compareTo(rank(b)));
        for (int i = 0; i < found.size(); i++) {
            found.set(i, FrameService.copy(found.get(i)));
            put(found.get(i), "variant_count", found.size());
        }
        return found;
    }

    /**
     * Series in this profile's history with an episode added after it last watched the series and
     * after it last dismissed the shelf.
     */
    private static List<JSONObject> updates(Store.Profile profile) {
        Map<String, String> watched = new LinkedHashMap<>();
        for (JSONObject row : Personal.of(profile.id).progress) {
            String series = row.optJSONObject("content").optString("series_id");
            if (!series.isEmpty()) watched.merge(series, row.optString("updated_at"), (a, b) -> a.compareTo(b) > 0 ? a : b);
        }
        String dismissed = FrameService.iso(Personal.of(profile.id).updatesSeen);
        List<JSONObject> updated = new ArrayList<>();
        for (JSONObject title : browsable(profile)) {
            String since = watched.get(title.optString("id"));
            if (since == null) continue;
            String after = since.compareTo(dismissed) > 0 ? since : dismissed;
            if (title.optString("added_at").compareTo(after) > 0) updated.add(title);
        }
        return updated;
    }

    /** A title with its progress as resume, and a series with its episodes in order. */
    private static Object details(Call call) throws Exception {
        JSONObject body = call.body();
        Store.Profile profile = call.profile(body.optString("profileId"));
        JSONObject found = Personal.known(profile, body.optString("contentId"));
        String seriesId = found.optString("series_id", found.optString("id"));
        if (Personal.hidden(profile.id).contains(found.optString("category_id"))) {
            throw fail(404, "CONTENT_NOT_FOUND", "This title isn't in your library.");
        }
        JSONObject item = counted(profile, found);
        JSONObject resume = Personal.progress(profile.id, item.optString("id"));
        if (resume != null) put(item, "resume", resume);
        if (item.optString("kind").equals("series")) {
            JSONArray episodes = new JSONArray();
            for (Sources.Catalog catalog : Sources.catalogs(profile)) {
                List<JSONObject> own = catalog.episodes.get(seriesId);
                if (own != null) own.forEach(episodes::put);
            }
            put(item, "episodes", episodes);
        }
        return item;
    }

    private Library() {}
}
