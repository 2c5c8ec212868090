/*
 * Keeps an ordered, de-duplicated list of live channels for stepping to the previous or next
 * channel, and loads further library pages on demand. restore() rebuilds a lineup from the
 * household and hidden-category endpoints. It wraps the profile's sources, hidden set and device
 * or cloud catalog in a Library and hands the lineup to a callback. Each constructor call records
 * itself as the latest lineup, which find() returns only for a matching token and profile.
 * resolve() pages through the Library until the requested index exists, then pins that channel.
 */
package app.dalnodor.android;

import android.net.Uri;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class LiveChannelLineup {
    interface Library {
        boolean available();
        boolean visible(JSONObject channel);
        void page(String cursor, TvCatalog.Result result);
        void pin(JSONObject channel, TvCatalog.Result result);
    }

    /**
     * The reference is weak, so holding it here does not keep a lineup alive. Each constructor
     * call replaces it, so only the most recent lineup can be found.
     */
    private static WeakReference<LiveChannelLineup> latest =
            new WeakReference<>(null);

    /**
     * A random value per instance; find() compares it, so a token from an earlier lineup yields
     * null.
     */
    final String token = UUID.randomUUID().toString();
    final String profile;
    private final Library library;
    private final ArrayList<JSONObject> channels = new ArrayList<>();
    /**
     * Holds the keys from key() that are already in the list; append() drops any channel whose key
     * is already present.
     */
    private final HashSet<String> seen = new HashSet<>();
    /**
     * Holds the cursors already requested; if a page returns one of them as its next cursor,
     * paging ends instead of looping.
     */
    private final HashSet<String> cursors = new HashSet<>();
    /**
     * The next page to request. Empty means there are no more pages; "first" means the first page
     * is still unloaded.
     */
    private String cursor;

    LiveChannelLineup(String profile, java.util.List<JSONObject> first,
                      String cursor, Library library) {
        this.profile = profile;
        this.library = library;
        this.cursor = cursor;
        append(first);
        latest = new WeakReference<>(this);
    }

    /**
     * Returns the latest lineup only when both token and profile match and its library is still
     * available; otherwise returns null.
     */
    static LiveChannelLineup find(String token, String profile) {
        LiveChannelLineup current = latest.get();
        return current != null && current.token.equals(token)
                && current.profile.equals(profile) && current.library.available()
                ? current : null;
    }

    static void restore(TvPlayerActivity activity, JSONObject current,
                        Consumer<LiveChannelLineup> done) {
        TvHttp api = activity.api;
        String profile = activity.profileId;
        String libraryBase = "/api/library?profile=" + Uri.encode(profile);
        // Each step below returns silently on an error, missing data or a finishing activity, so
        // done is called only when a lineup is built.
        api.get("/api/household?view=tv", (response, error) -> {
            if (response == null || error != null || activity.isDestroyed()
                    || activity.isFinishing()) {
                return;
            }
            JSONObject household = response.optJSONObject("household");
            JSONObject restrictions = null;
            // If several entries match the profile and are not plan_locked, the last one in the
            // array wins. A plan_locked match is ignored.
            for (JSONObject item : TvCatalog.objects(response.optJSONArray("profiles"))) {
                if (profile.equals(TvCatalog.value(item, "id"))
                        && !item.optBoolean("plan_locked")) {
                    restrictions = item;
                }
            }
            // Also stops for a PIN-protected profile that is not unlocked.
            if (household == null || restrictions == null
                    || (restrictions.optBoolean("pin_enabled")
                    && !restrictions.optBoolean("unlocked"))) return;
            List<JSONObject> profileSources =
                    TvCatalog.profileSources(restrictions,
                            response.optJSONArray("sources"));
            HashSet<String> sources = new HashSet<>();
            for (JSONObject source : profileSources) sources.add(TvCatalog.value(source, "id"));
            // The playing channel must come from one of the profile's sources; otherwise no lineup
            // is built.
            if (!sources.contains(TvCatalog.value(current, "source_id"))) return;
            api.get(libraryBase + "&section=hidden", (profileSafety, safetyError) -> {
                if (profileSafety == null || safetyError != null || activity.isDestroyed()
                        || activity.isFinishing()) return;
                JSONArray hiddenValues = profileSafety.optJSONArray("categoryIds");
                // A response without categoryIds aborts the restore rather than being treated as
                // an empty hidden list.
                if (hiddenValues == null) return;
                HashSet<String> hidden = new HashSet<>();
                for (int i = 0; i < hiddenValues.length(); i++) hidden.add(hiddenValues.optString(i));
                String category = TvCatalog.value(current, "category_id");
                if (hidden.contains(category)) return;
                String mode = TvCatalog.value(household, "catalog_mode");
                if (!mode.equals("device") && !mode.equals("cloud")) return;
                // Device mode reads pages from a local TvCatalogStore using numeric offsets. Cloud
                // mode leaves store null, and the Library calls the library endpoint with cursors
                // instead.
                TvCatalogStore store = mode.equals("device") ? new TvCatalogStore(activity,
                        TvCatalog.value(response, "account_id"),
                        TvCatalog.value(household, "id"), profile, profileSources, hidden,
                        null, null) : null;
                LiveChannelLineup.Library source = new LiveChannelLineup.Library() {
                    @Override
                    public boolean available() { return !activity.isDestroyed() && !activity.isFinishing(); }
                    @Override
                    public boolean visible(JSONObject item) {
                        return sources.contains(TvCatalog.value(item, "source_id"))
                                && !hidden.contains(TvCatalog.value(item, "category_id"));
                    }
                    @Override
                    public void page(String next, TvCatalog.Result result) {
                        if (store != null) {
                            // The cursor is parsed as an integer offset, and an empty cursor means
                            // offset 0.
                            store.page("live", category, "", next.isEmpty() ? 0 : Integer.parseInt(next), result);
                            return;
                        }
                        // Limits results to live items in the playing channel's category, or to
                        // all categories when that category is empty, so the lineup steps only
                        // within it.
                        String suffix = "&kind=live"
                                + (category.isEmpty() ? "" : "&category=" + Uri.encode(category))
                                + (next.isEmpty() ? "" : "&cursor=" + Uri.encode(next));
                        api.get(libraryBase + suffix, result::complete);
                    }
                    @Override
                    public void pin(JSONObject item, TvCatalog.Result result) {
                        TvCatalog.pinRecord(profile, item,
                                (path, body, posted) -> api.post(path, body, posted::complete), result);
                    }
                };
                source.page("", (page, libraryError) -> {
                    if (page == null || libraryError != null || !source.available()) return;
                    LiveChannelLineup lineup = new LiveChannelLineup(profile,
                            TvCatalog.objects(page.optJSONArray("items")),
                            TvCatalog.value(page, "next"), source);
                    // If the playing channel is not on the first page, the list restarts from that
                    // channel alone, and the first page is requested again on demand.
                    if (lineup.indexOf(current) < 0) lineup.startAt(current);
                    done.accept(lineup);
                });
            });
        });
    }

    /**
     * Channels that share a stack_key count as one; a channel without a stack_key uses its id as
     * the key.
     */
    private static String key(JSONObject channel) {
        String stack = TvCatalog.value(channel, "stack_key");
        return stack.isEmpty() ? TvCatalog.value(channel, "id") : stack;
    }

    /**
     * Keeps only items of kind live that the library shows, that have an id and whose key is new.
     * Items keep their order of arrival.
     */
    private void append(java.util.List<JSONObject> values) {
        for (JSONObject channel : values) {
            if ("live".equals(TvCatalog.value(channel, "kind"))
                    && library.visible(channel)
                    && !TvCatalog.value(channel, "id").isEmpty()
                    && seen.add(key(channel))) channels.add(channel);
        }
    }

    /**
     * Matches by key or by id, so a stacked variant of the playing channel finds its stack's
     * position.
     */
    int indexOf(JSONObject current) {
        for (int i = 0; i < channels.size(); i++) {
            JSONObject candidate = channels.get(i);
            if (key(candidate).equals(key(current))
                    || TvCatalog.value(candidate, "id").equals(TvCatalog.value(current, "id")))
                return i;
        }
        return -1;
    }

    // "first" marks that the library's first page still has to be loaded.
    void startAt(JSONObject current) {
        // Clearing seen lets later pages add channels again. Current's own key stays in seen, so
        // current is not added a second time.
        channels.clear();
        seen.clear();
        append(Collections.singletonList(current));
        cursor = "first";
    }

    /**
     * Moving back needs an index above 0. Moving forward needs a loaded next channel or a
     * non-empty cursor, since resolve() can still fetch more. Any other direction returns false.
     */
    boolean canMove(int index, int direction) {
        return library.available() && index >= 0 && index < channels.size()
                && (direction == -1 ? index > 0
                : direction == 1 && (index + 1 < channels.size() || !cursor.isEmpty()));
    }

    /**
     * Completes with (null, null) when the library is unavailable, the index is negative, the
     * channel is no longer visible or paging has ended. Completes with (null, error) when a page
     * fails. Otherwise pin() supplies the result.
     */
    void resolve(int index, TvCatalog.Result result) {
        if (!library.available() || index < 0) {
            result.complete(null, null);
            return;
        }
        if (index < channels.size()) {
            JSONObject selected = channels.get(index);
            if (library.visible(selected)) library.pin(selected, result);
            else result.complete(null, null);
            return;
        }
        if (cursor.isEmpty()) {
            result.complete(null, null);
            return;
        }
        String requested = cursor;
        // The "first" marker is sent as an empty cursor, which the Library treats as the start of
        // the list.
        library.page("first".equals(requested) ? "" : requested, (response, error) -> {
            if (error != null || response == null || !library.available()) {
                result.complete(null, error);
                return;
            }
            append(TvCatalog.objects(response.optJSONArray("items")));
            cursors.add(requested);
            cursor = TvCatalog.value(response, "next");
            // For example, if requesting "a" returns "a" as the next cursor, "a" is recorded first
            // and then cursor becomes empty, which ends paging.
            if (cursors.contains(cursor)) cursor = "";
            // Retries with more items loaded. With 10 channels, index 12 and a page of 5 new ones,
            // the second call finds index 12; with fewer new items, it fetches again until the
            // cursor runs out.
            resolve(index, result);
        });
    }
}
