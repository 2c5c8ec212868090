/*
 * Stand-in for FRAME's web service, personal data (server-api.md §6): each profile's favourites,
 * lists, watch progress and history, category overlays (hidden, renamed, ordered, grouped) and
 * the recommendations it received, changed through POST /api/personal and read back through the
 * library's personal snapshot. Other areas read and add through of().
 */
package stubs.service;

import static stubs.service.FrameService.fail;
import static stubs.service.FrameService.json;
import static stubs.service.FrameService.put;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.service.FrameService.Call;

final class Personal {
    /** As the app reads a provider's tag off a category name (CategoryGroups): "UK | Sports" gives UK. */
    private static final Pattern TAG = Pattern.compile("^\\s*[\\[({|\u2503\u2502]?\\s*([A-Za-z]{2,12})(?=$|[\\s\\])}|\u2503\u2502:_./-])");
    private static final String TAGS = "ALL NL EN DE BE FR ES PT IT UK US CA AU IE AT CH LU DK NO SE FI PL CZ SK HU RO BG GR TR IN PK BD CN JP KR TH VN ID PH BR AR MX RU UA";
    private static final Map<String, String> ALIASES = new HashMap<>();
    private static final Map<String, Data> data = new HashMap<>();

    static {
        for (String pair : "NLD:NL DUT:NL ENG:EN DEU:DE GER:DE BEL:BE FRA:FR FRE:FR SPA:ES POR:PT ITA:IT GBR:UK USA:US CAN:CA AUS:AU".split(" ")) {
            ALIASES.put(pair.substring(0, 3), pair.substring(4));
        }
    }

    static final class Data {
        /** Content ids, newest first. */
        final List<String> favorites = new ArrayList<>();
        /** {id, name, plan_locked, content_ids} */
        final List<JSONObject> lists = new ArrayList<>();
        /** {content_id, position, duration, watched, in_history, updated_at, content}, newest first. */
        final List<JSONObject> progress = new ArrayList<>();
        /** {category_id, hidden, position, display_name, group_id} by category id. */
        final Map<String, JSONObject> overlays = new LinkedHashMap<>();
        /** {content_id, sender_name, stack_key, source_id} */
        final List<JSONObject> recommendations = new ArrayList<>();
        /** When the new-episodes shelf was last dismissed. */
        long updatesSeen;
    }

    static void register() {
        FrameService.route("POST", "/api/personal", Personal::change);
    }

    static Data of(String profileId) {
        return data.computeIfAbsent(profileId, id -> new Data());
    }

    /** The library's section=personal. sourceScope null lets favourites match by stack key alone. */
    static JSONObject snapshot(Store.Profile profile) {
        Data mine = of(profile.id);
        JSONArray lists = new JSONArray();
        for (JSONObject list : mine.lists) lists.put(FrameService.copy(list));
        return json("favorites", new JSONArray(mine.favorites), "progress", new JSONArray(mine.progress),
            "recommendations", new JSONArray(mine.recommendations), "lists", lists,
            "overlays", new JSONArray(mine.overlays.values()), "sourceScope", profile.sourceId);
    }

    /** The categories this profile has hidden. */
    static Set<String> hidden(String profileId) {
        Set<String> hidden = new HashSet<>();
        for (JSONObject overlay : of(profileId).overlays.values()) {
            if (overlay.optBoolean("hidden")) hidden.add(overlay.optString("category_id"));
        }
        return hidden;
    }

    /** A title's progress row, or null. */
    static JSONObject progress(String profileId, String contentId) {
        for (JSONObject row : of(profileId).progress) if (row.optString("content_id").equals(contentId)) return row;
        return null;
    }

    private static Object change(Call call) throws Exception {
        JSONObject body = call.body();
        Store.Profile profile = call.profile(body.optString("profileId"));
        Data mine = of(profile.id);
        String contentId = body.optString("contentId");
        switch (body.optString("action")) {
            case "favorite":
                mine.favorites.remove(contentId);
                if (body.optBoolean("enabled")) mine.favorites.add(0, known(profile, contentId).optString("id"));
                return null;
            case "list-create": {
                String name = body.optString("name").trim();
                if (name.isEmpty() || name.length() > 80) throw fail(400, "NAME_REQUIRED", "Enter a name for this list.");
                Store.Household home = Store.households.get(profile.householdId);
                int count = 0;
                for (Store.Profile member : Store.profilesOf(home)) count += of(member.id).lists.size();
                if (!home.allows("lists", count + 1)) {
                    throw fail(403, "LIST_LIMIT", "Your plan has no room for another list.");
                }
                JSONObject list = json("id", Store.id("list"), "name", name, "plan_locked", false, "content_ids", new JSONArray());
                mine.lists.add(list);
                return FrameService.copy(list);
            }
            case "list-item": {
                JSONObject list = list(mine, body.optString("listId"));
                if (list.optBoolean("plan_locked")) throw fail(403, "LIST_LOCKED", "This list is locked by your plan.");
                JSONArray ids = list.getJSONArray("content_ids");
                JSONArray kept = new JSONArray();
                if (body.optBoolean("enabled")) kept.put(known(profile, contentId).optString("id"));
                for (int i = 0; i < ids.length(); i++) if (!ids.getString(i).equals(contentId)) kept.put(ids.getString(i));
                put(list, "content_ids", kept);
                return null;
            }
            case "list-delete":
                mine.lists.remove(list(mine, body.optString("listId")));
                return null;
            case "history":
                // One title leaves the history, or without one, every title does.
                for (JSONObject row : mine.progress) {
                    if (contentId.isEmpty() || row.optString("content_id").equals(contentId)) put(row, "in_history", false);
                }
                return null;
            case "progress":
                progress(profile, known(profile, contentId), body);
                return null;
            case "category":
                category(profile, body);
                return null;
            case "category-move":
                move(profile, body);
                return null;
            case "category-group-move":
                moveGroup(profile, body);
                return null;
            case "category-group-assign": {
                JSONArray ids = body.getJSONArray("categoryIds");
                for (int i = 0; i < ids.length(); i++) {
                    put(overlay(profile, ids.getString(i)), "group_id", body.isNull("groupId") ? null : body.getString("groupId"));
                }
                return null;
            }
            case "updates-seen":
                mine.updatesSeen = System.currentTimeMillis();
                return null;
            default:
                throw fail(400, "UNKNOWN_ACTION", "This action isn't known.");
        }
    }

    /** A title this profile may browse, or 404. */
    static JSONObject known(Store.Profile profile, String contentId) {
        JSONObject item = Sources.item(profile, contentId);
        if (item == null) throw fail(404, "CONTENT_NOT_FOUND", "This title isn't in your library.");
        return item;
    }

    private static JSONObject list(Data mine, String id) {
        for (JSONObject list : mine.lists) if (list.optString("id").equals(id)) return list;
        throw fail(404, "LIST_NOT_FOUND", "This list doesn't exist.");
    }

    /**
     * Seconds watched, from the player (every 15 s, and at the end with watched) or from "Mark
     * watched". Without an explicit watched, 93% of the duration marks the title watched.
     */
    static void progress(Store.Profile profile, JSONObject item, JSONObject body) {
        double duration = Math.min(604799, Math.max(0, body.optDouble("duration", 0)));
        double position = Math.min(604799, Math.max(0, body.optDouble("position", 0)));
        boolean watched = body.has("watched") ? body.optBoolean("watched") : duration > 0 && position >= duration * 0.93;
        List<JSONObject> rows = of(profile.id).progress;
        rows.removeIf(row -> row.optString("content_id").equals(item.optString("id")));
        rows.add(0, json("content_id", item.optString("id"), "position", position, "duration", duration,
            "watched", watched, "in_history", true, "updated_at", FrameService.iso(System.currentTimeMillis()),
            "content", json("series_id", item.optString("series_id", null), "stack_key", item.optString("stack_key", null),
                "source_id", item.optString("source_id"), "kind", item.optString("kind"))));
    }

    /** A category of this profile's sources, hidden ones too, or 404. */
    private static JSONObject category(Store.Profile profile, String id, String kind) {
        for (JSONObject category : Library.categories(profile, kind)) if (category.optString("id").equals(id)) return category;
        throw fail(404, "CATEGORY_NOT_FOUND", "This category doesn't exist.");
    }

    private static JSONObject overlay(Store.Profile profile, String categoryId) {
        category(profile, categoryId, "");
        return of(profile.id).overlays.computeIfAbsent(categoryId, id -> json("category_id", id, "hidden", false,
            "position", 0, "display_name", null, "group_id", null));
    }

    /** Replaces a category's overlay: hidden, position and name; its group stays. */
    private static void category(Store.Profile profile, JSONObject body) {
        JSONObject overlay = overlay(profile, body.optString("categoryId"));
        String name = body.isNull("displayName") ? "" : body.optString("displayName").trim();
        if (name.length() > 100) throw fail(400, "NAME_TOO_LONG", "Use at most 100 characters.");
        put(overlay, "hidden", body.optBoolean("hidden"));
        put(overlay, "position", body.optInt("position"));
        put(overlay, "display_name", name.isEmpty() ? null : name);
    }

    /** A kind's categories in the custom order the app shows: position, then name. */
    private static List<JSONObject> ordered(Store.Profile profile, String kind) {
        Map<String, JSONObject> overlays = of(profile.id).overlays;
        List<JSONObject> categories = new ArrayList<>(Library.categories(profile, kind));
        categories.sort((a, b) -> {
            int position = Integer.compare(position(overlays.get(a.optString("id"))), position(overlays.get(b.optString("id"))));
            return position != 0 ? position : name(a, overlays).compareToIgnoreCase(name(b, overlays));
        });
        return categories;
    }

    private static int position(JSONObject overlay) {
        return overlay == null ? 0 : overlay.optInt("position");
    }

    private static String name(JSONObject category, Map<String, JSONObject> overlays) {
        JSONObject overlay = overlays.get(category.optString("id"));
        String custom = overlay == null || overlay.isNull("display_name") ? "" : overlay.optString("display_name");
        return custom.isEmpty() ? category.optString("name") : custom;
    }

    /** Writes positions 0, 1, 2... in this order. */
    private static void renumber(Store.Profile profile, List<JSONObject> categories) {
        for (int i = 0; i < categories.size(); i++) put(overlay(profile, categories.get(i).optString("id")), "position", i);
    }

    /** Swaps a category with another of its kind. */
    private static void move(Store.Profile profile, JSONObject body) {
        JSONObject category = category(profile, body.optString("categoryId"), "");
        List<JSONObject> categories = ordered(profile, category.optString("kind"));
        int from = index(categories, category.optString("id")), to = index(categories, body.optString("targetId"));
        if (from < 0 || to < 0) throw fail(404, "CATEGORY_NOT_FOUND", "This category doesn't exist.");
        categories.set(from, categories.set(to, categories.get(from)));
        renumber(profile, categories);
    }

    private static int index(List<JSONObject> categories, String id) {
        for (int i = 0; i < categories.size(); i++) if (categories.get(i).optString("id").equals(id)) return i;
        return -1;
    }

    /**
     * Swaps two groups of a kind. Groups come in the order their first category appears, so the
     * categories are renumbered group by group in the new order.
     */
    private static void moveGroup(Store.Profile profile, JSONObject body) {
        String kind = body.optString("kind");
        JSONObject configuration = groups(profile);
        Map<String, List<JSONObject>> buckets = new LinkedHashMap<>();
        for (JSONObject category : ordered(profile, kind)) {
            String group = group(category, of(profile.id).overlays.get(category.optString("id")), configuration);
            buckets.computeIfAbsent(group, key -> new ArrayList<>()).add(category);
        }
        List<String> order = new ArrayList<>(buckets.keySet());
        int from = order.indexOf(body.optString("tag")), to = order.indexOf(body.optString("targetTag"));
        if (from < 0 || to < 0) throw fail(404, "GROUP_NOT_FOUND", "This group doesn't exist.");
        order.set(from, order.set(to, order.get(from)));
        List<JSONObject> categories = new ArrayList<>();
        for (String group : order) categories.addAll(buckets.get(group));
        renumber(profile, categories);
    }

    /** The profile's categoryGroups preference, or the app's default: a group per known tag. */
    private static JSONObject groups(Store.Profile profile) {
        JSONObject configured = profile.preferences.optJSONObject("categoryGroups");
        if (configured != null && configured.optJSONArray("groups") != null) return configured;
        JSONArray groups = new JSONArray();
        for (String tag : TAGS.split(" ")) groups.put(json("id", tag, "name", tag, "tag", tag, "enabled", true));
        return json("enabled", true, "groups", groups);
    }

    /** A category's group as the app resolves it: its own enabled group, else its provider tag's, else OTHER. */
    private static String group(JSONObject category, JSONObject overlay, JSONObject configuration) {
        if (!configuration.optBoolean("enabled", true)) return "OTHER";
        List<JSONObject> groups = new ArrayList<>();
        JSONArray defined = configuration.optJSONArray("groups");
        for (int i = 0; i < defined.length(); i++) if (defined.optJSONObject(i) != null) groups.add(defined.optJSONObject(i));
        String explicit = overlay == null || overlay.isNull("group_id") ? "" : overlay.optString("group_id");
        if (!explicit.isEmpty()) {
            for (JSONObject group : groups) if (explicit.equals(group.optString("id")) && group.optBoolean("enabled")) return explicit;
            return "OTHER";
        }
        Matcher matcher = TAG.matcher(category.optString("name"));
        if (!matcher.find()) return "OTHER";
        String tag = matcher.group(1).toUpperCase(Locale.ROOT);
        String known = ALIASES.getOrDefault(tag, tag);
        for (JSONObject group : groups) {
            if (known.equals(group.optString("tag", "")) && group.optBoolean("enabled")) return group.optString("id");
        }
        return "OTHER";
    }

    private Personal() {}
}
