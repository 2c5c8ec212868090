/*
 * Tests TvCatalog against an in-memory Host in place of the service. Library answers get, post and
 * patch in the service's shapes from six titles and one series, and its stream writes each import
 * stage as NDJSON lines for the store to read. played and posts record what the catalog handed the
 * player and what it pinned, which is what the tests assert on. find and click walk the live view
 * tree, and settle runs the main looper long enough for the store's own thread to answer.
 */
package app.dalnodor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * TvCatalog's own rules on a phone and a TV: what it hands the player, which routes it opens,
 * and the view it keeps across a rebuild. The host answers in the service's shapes from a small
 * library, and imports it to the device in the store's NDJSON stages.
 */
@RunWith(RobolectricTestRunner.class)
public class TvCatalogTest {
    /**
     * Set as share_key on the first movie, so the shared route in the routes test opens that
     * title.
     */
    private static final String SHARE = "0123456789abcdef0123456789abcdef";
    private Activity activity;
    private Library host;

    @Before public void start() {
        // A plain Activity hosts the catalog, so only TvCatalog's own behaviour is under test.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        host = new Library();
        // The store's database outlives a test; each one starts with an empty device copy.
        TvCatalog.clearDeviceCache(activity);
        settle();
    }

    @Test public void playerGetsResumeLineupNextEpisodeAndVariantCount() throws Exception {
        TvCatalog catalog = open(false);
        View root = catalog.view();
        click(root, "Movies");
        click(root, "UK | Films");
        click(root, "Old Movie 1985");
        click(root, "Resume");
        // Resume played the first movie; the position comes from the progress entry in the
        // personal section, which holds 120.
        JSONObject movie = host.played.remove(0);
        // The device title was pinned with its receipt before it was played.
        assertTrue(host.posts.contains("pin r-m1"));
        assertEquals(120, movie.getJSONObject("resume").getInt("position"));
        // The store counts two versions as _variantCount; the player reads variant_count.
        assertEquals(2, movie.getInt("variant_count"));
        // playingVariantsKey gives the stack_key "k1" for an online movie and an empty string once
        // the item is marked _offline.
        assertEquals("k1", catalog.playingVariantsKey(movie));
        movie.put("_offline", true);
        assertEquals("", catalog.playingVariantsKey(movie));

        click(root, "Live TV");
        click(root, "UK | News");
        click(root, "Two");
        click(root, "Watch live");
        JSONObject channel = host.played.remove(0);
        // Two sits second in its category's lineup, so its index is 1, and that lineup can be
        // found again for profile p1.
        assertEquals(1, channel.getInt("_lineupIndex"));
        assertNotNull(LiveChannelLineup.find(channel.getString("_lineup"), "p1"));

        click(root, "Series");
        click(root, "Drama");
        click(root, "Show");
        click(root, "1 · Pilot");
        click(root, "Play");
        JSONObject episode = host.played.remove(0);
        // The episode carries its series id and title, and _next points at e2, the episode after
        // e1.
        assertEquals("sr1", episode.getString("_seriesId"));
        assertEquals("Show", episode.getString("_seriesTitle"));
        assertEquals("e2", episode.getJSONObject("_next").getString("id"));

        // With popcorn, the player waits for the burst; leaving the screen cancels it.
        host.profile.getJSONObject("preferences").put("popcornEffects", true);
        click(root, "Play");
        assertTrue(host.played.isEmpty());
        // Cancelling before the wait ends means nothing is played, even after two seconds pass.
        catalog.cancelPlaybackTransition();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(host.played.isEmpty());
        click(root, "Play");
        // Without a cancel, Play reaches the player once the two seconds have passed, with the
        // first episode.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("e1", host.played.get(0).getString("id"));
        catalog.close();
    }

    @Test public void routesWaitForTheLibraryAndOpenTheirPage() {
        TvCatalog catalog = new TvCatalog(activity, host.profile, host, true);
        activity.setContentView(catalog.view());
        // Straight after construction, as the activity opens a shared link.
        assertTrue(catalog.openPage("/app/shared/" + SHARE));
        assertFalse(catalog.openPage("/app/live"));
        settle();
        View root = catalog.view();
        // The shared link resolved to the first movie's page, which offers Resume.
        assertNotNull(find(root, "Resume"));
        // A content route with a query string still opens the series page with its episodes.
        assertTrue(catalog.openPage("/app/content/sr1?from=notification"));
        settle();
        assertNotNull(find(root, "1 · Pilot"));
        assertTrue(catalog.openPage("/app/movies"));
        settle();
        assertNotNull(find(root, "All Movies"));
        // Only one back step is left after these routes, so the second back reports false.
        assertTrue(catalog.back());
        assertFalse(catalog.back());
        catalog.close();
    }

    @Config(qualifiers = "television")
    @Test public void televisionKeepsFocusAndViewAcrossARebuild() throws Exception {
        // Out of touch mode, views take focus as they would under a remote.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        TvCatalog catalog = open(true);
        View root = catalog.view();
        click(root, "Movies");
        click(root, "All Movies");
        View card = find(root, "Old Movie 1985");
        // Opening All Movies puts focus on the first card, opening it moves focus to Resume, and
        // back returns it to the same card.
        assertTrue(card.hasFocus());
        click(root, "Old Movie 1985");
        assertTrue(find(root, "Resume").hasFocus());
        catalog.back();
        assertTrue(card.hasFocus());

        catalog.searchTitle("old");
        settle();
        // saveTvView captures the search text and the page; a new TvCatalog on the same activity
        // restores them from that state.
        JSONObject state = catalog.saveTvView();
        catalog.close();
        TvCatalog rebuilt = new TvCatalog(activity, host.profile, host);
        activity.setContentView(rebuilt.view());
        rebuilt.restoreTvView(state);
        settle();
        assertNotNull(find(rebuilt.view(), "Old Movie 1985"));
        // The search field found by its text must hold exactly "old".
        assertEquals("old", ((TextView) find(rebuilt.view(), "old")).getText().toString());

        rebuilt.back();
        settle();
        // The home heading sits three parents below its ScrollView, so this depends on that
        // layout.
        ScrollView home = (ScrollView) find(rebuilt.view(), "Ann’s home").getParent().getParent()
                .getParent();
        home.scrollTo(0, 150);
        state = rebuilt.saveTvView();
        rebuilt.close();
        TvCatalog again = new TvCatalog(activity, host.profile, host);
        activity.setContentView(again.view());
        // A null state is accepted and does not stop the real state restored after it.
        again.restoreTvView(null);
        again.restoreTvView(state);
        settle();
        home = (ScrollView) find(again.view(), "Ann’s home").getParent().getParent().getParent();
        // The home scroll position of 150 saved before the rebuild is restored.
        assertEquals(150, home.getScrollY());
        again.close();
    }

    private TvCatalog open(boolean tv) {
        // The three-argument constructor is used for the TV case and the four-argument one, with
        // true, for the other.
        TvCatalog catalog = tv ? new TvCatalog(activity, host.profile, host)
                : new TvCatalog(activity, host.profile, host, true);
        activity.setContentView(catalog.view());
        settle();
        return catalog;
    }

    /** The store works on its own thread, so the main looper is run until it has answered. */
    private static void settle() {
        // Forty rounds of idling and 10 ms sleeps give the store's thread about 400 ms to post,
        // and a last idle runs whatever it posted.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException error) {
                throw new AssertionError(error);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, String text) {
        // Hidden views and their children are skipped. A TextView matches on a prefix, so "Old
        // Movie 1985" also matches "Old Movie 1985 HD" and the first in tree order wins; a content
        // description must match exactly.
        if (!view.isShown()) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) {
            return view;
        }
        if (text.equals(String.valueOf(view.getContentDescription()))) return view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static void click(View root, String text) {
        View view = find(root, text);
        // Fails naming the missing text instead of throwing a NullPointerException on the click.
        assertNotNull(text, view);
        view.performClick();
        settle();
    }

    private static void put(JSONObject object, String key, Object value) {
        FrameActivity.put(object, key, value);
    }

    private static JSONObject json(Object... keysAndValues) {
        return TvCatalog.object(keysAndValues);
    }

    /** The service's answers for one profile with one device-mode source. */
    private static final class Library implements TvCatalog.Host {
        /**
         * One profile in device catalog mode with a single source s1, which every title and
         * category below refers to.
         */
        final JSONObject profile = json("id", "p1", "name", "Ann", "account_id", "a1",
                "catalog_mode", "device", "household", json("id", "h1"), "preferences", json(),
                "sources", new JSONArray().put(json("id", "s1", "name", "Home")));
        final List<JSONObject> played = new ArrayList<>();
        final List<String> posts = new ArrayList<>();
        /**
         * The two movies share stack k1, so the store counts two variants; the three channels
         * share category l1, and added_at orders them.
         */
        final JSONArray titles = new JSONArray()
                .put(title("m1", "movie", "Old Movie 1985", "c1", "k1", "2024-01-02"))
                .put(title("m2", "movie", "Old Movie 1985 HD", "c1", "k1", "2024-01-01"))
                .put(title("ch1", "live", "One", "l1", "ch1", "2024-01-03"))
                .put(title("ch2", "live", "Two", "l1", "ch2", "2024-01-02"))
                .put(title("ch3", "live", "Three", "l1", "ch3", "2024-01-01"))
                .put(title("sr1", "series", "Show", "d1", "sr1", "2024-01-01"));
        {
            // Runs at construction; the first movie gets the share key and the second a
            // variant_rank of 3.
            TvCatalogTest.put(titles.optJSONObject(0), "share_key", SHARE);
            TvCatalogTest.put(titles.optJSONObject(1), "variant_rank", 3);
        }
        final JSONObject show = json("id", "sr1", "kind", "series", "title", "Show", "episodes",
                new JSONArray().put(episode("e1", 1, "Pilot")).put(episode("e2", 2, "Second")));

        private static JSONObject title(String id, String kind, String name, String category,
                String stack, String added) {
            return json("id", id, "kind", kind, "title", name, "source_id", "s1", "category_id",
                    category, "stack_key", stack, "provider_id", "p-" + id, "added_at", added);
        }

        private static JSONObject episode(String id, int number, String name) {
            return json("id", id, "kind", "episode", "title", name, "season", 1, "episode", number,
                    "series_id", "sr1");
        }

        @Override public void get(String path, TvCatalog.Result result) {
            // Requests are told apart by their query ending. Nothing is hidden, and the personal
            // section's progress for the first movie, at 120 of 5400 and in history, is what
            // offers Resume.
            if (path.endsWith("&section=hidden")) {
                result.complete(json("categoryIds", new JSONArray()), null);
            } else if (path.endsWith("&section=personal")) {
                result.complete(json("favorites", new JSONArray(), "lists", new JSONArray(),
                        "overlays", new JSONArray(), "recommendations", new JSONArray(),
                        "progress", new JSONArray().put(json("content_id", "m1", "position", 120,
                                "duration", 5400, "watched", false, "in_history", true))), null);
            } else if (path.contains("&section=items&ids=")) {
                // Ids follow "&ids=" as a comma list, so "&ids=m1,m2" returns both movies; ids not
                // in titles are left out.
                List<String> ids = List.of(path.substring(path.indexOf("&ids=") + 5).split(","));
                JSONArray items = new JSONArray();
                for (int i = 0; i < titles.length(); i++) {
                    JSONObject title = titles.optJSONObject(i);
                    if (ids.contains(title.optString("id"))) items.put(title);
                }
                result.complete(json("items", items), null);
            } else {
                result.complete(json("items", new JSONArray()), null);
            }
        }

        @Override public void post(String path, JSONObject body, TvCatalog.Result result) {
            // A pin records its receipt in posts and answers with the item it was sent.
            if ("pin".equals(body.optString("action"))) {
                posts.add("pin " + body.optString("receipt"));
                result.complete(body.optJSONObject("item"), null);
            } else if (path.equals("/api/details")) {
                // Details exist only for sr1; any other id completes with no object and the error
                // "Not found".
                result.complete(body.optString("contentId").equals("sr1") ? show : null,
                        body.optString("contentId").equals("sr1") ? null : "Not found");
            } else {
                result.complete(json(), null);
            }
        }

        @Override public void patch(String path, JSONObject body, TvCatalog.Result result) {
            result.complete(json("preferences", json()), null);
        }

        /** One import stage: start, its categories or titles, complete with their count. */
        @Override public void stream(String path, JSONObject body, TvCatalog.Stream stream) {
            String stage = body.optString("stage");
            // A stage such as "movie-categories" yields kind "movie" and a category line; a bare
            // "movie" stage equals its kind and yields that kind's titles, each with receipt "r-"
            // plus its id.
            String kind = stage.replace("-categories", "");
            List<JSONObject> lines = new ArrayList<>();
            if (!stage.equals(kind)) {
                String name = kind.equals("movie") ? "UK | Films"
                        : kind.equals("live") ? "UK | News" : "Drama";
                String id = kind.equals("movie") ? "c1" : kind.equals("live") ? "l1" : "d1";
                lines.add(json("type", "category", "revision", 1, "category",
                        json("id", id, "name", name, "source_id", "s1", "kind", kind)));
            } else {
                for (int i = 0; i < titles.length(); i++) {
                    JSONObject title = titles.optJSONObject(i);
                    if (title.optString("kind").equals(kind)) {
                        lines.add(json("type", "item", "revision", 1, "receipt",
                                "r-" + title.optString("id"), "item", title));
                    }
                }
            }
            StringBuilder text = new StringBuilder();
            // Each stage is a start line, its lines, then a complete line whose count is the
            // number of lines and whose receipt is "done-" plus the stage; the last line has no
            // trailing newline.
            text.append(json("type", "start", "revision", 1, "sourceId", "s1", "stage", stage,
                    "generation", "g1")).append('\n');
            for (JSONObject line : lines) text.append(line).append('\n');
            text.append(json("type", "complete", "revision", 1, "sourceId", "s1", "stage", stage,
                    "generation", "g1", "count", lines.size(), "receipt", "done-" + stage));
            try {
                byte[] bytes = text.toString().getBytes(StandardCharsets.UTF_8);
                stream.read(new ByteArrayInputStream(bytes));
                // done(null) reports success; any exception from reading is reported as its text
                // instead.
                stream.done(null);
            } catch (Exception error) {
                stream.done(error.toString());
            }
        }

        @Override public void play(JSONObject item) { played.add(item); }
        /**
         * Refusing every route makes the catalog open its routes itself.
         */
        @Override public boolean openRoute(String route) { return false; }
        @Override public void openSettings() {}
        @Override public void switchProfile() {}
    }
}
