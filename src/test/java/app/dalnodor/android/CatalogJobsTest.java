/*
 * Exercises the catalog's browsing, search, title pages, personal lists, device library sync, Home
 * rows and shared links on a phone. Each test first arranges the service's state through a
 * FrameRun.Client: the account, its source, ids, watch progress and favourites. It then starts the
 * app, so the first load already holds what was seeded. The static helpers are the shared path:
 * enter and open reach Home, profile and title look up ids through the API, watch posts progress,
 * and play captures the intent the catalog hands the player. The before-hook wipes the device copy
 * so no test reads another's library.
 */
package app.dalnodor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import java.io.IOException;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.service.FrameService;

/**
 * The catalog's jobs on a phone, from the app's start: a new user whose household has a source
 * (the provider's playlist stubs/data/provider/home.m3u) signs in and picks a profile, and the
 * library comes to the device through the service's staged import.
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogJobsTest {
    static final String PASSWORD = "twelve chars or more";

    @Before public void emptyDevice() {
        // The device copy's database outlives a test.
        TvCatalog.clearDeviceCache(RuntimeEnvironment.getApplication());
    }

    /**
     * A confirmed account whose household has the stand-in provider's source, signed in on this
     * device with its first profile's Home open.
     */
    static FrameRun.Client enter(String email, String... profiles) throws IOException {
        // Requires at least one profile name: profiles[0] throws ArrayIndexOutOfBoundsException
        // when none are given, and only the first profile is opened.
        FrameRun.Client home = FrameRun.account(email, PASSWORD, profiles);
        // The source is added before the app starts, so signing in finds a household with a
        // library to import.
        home.source("home.m3u");
        open(email, profiles[0]);
        return home;
    }

    static void open(String email, String profile) {
        FrameRun.start();
        FrameRun.signIn(email, PASSWORD);
        FrameRun.click(profile);
        // "Edit Home" is used as the sign that Home has rendered for the chosen profile.
        FrameRun.await("Edit Home");
    }

    /** A profile's id, by name. */
    static String profile(FrameRun.Client home, String name) throws Exception {
        // Scans the household's profiles in order and returns the first whose name matches
        // exactly; a missing name fails the test with an AssertionError naming it.
        for (JSONObject profile : TvCatalog.objects(home.get("/api/household?view=mobile").getJSONArray("profiles"))) {
            if (profile.getString("name").equals(name)) return profile.getString("id");
        }
        throw new AssertionError("No profile " + name);
    }

    /** The service's record of a title the profile finds by these words. */
    static JSONObject title(FrameRun.Client home, String profile, String words) throws Exception {
        // Only the first search hit is returned, so the words must be specific enough to put the
        // wanted title first; Uri.encode turns "world report" into "world%20report".
        return home.get("/api/library?profile=" + profile + "&q=" + Uri.encode(words)).getJSONArray("items").getJSONObject(0);
    }

    /** Watch progress, as the player reports it. */
    static void watch(FrameRun.Client home, String profile, JSONObject title, int seconds, boolean watched) throws Exception {
        // When the title's record has no duration, 3600 seconds is sent, so watch(home, p, t, 600,
        // false) reports 600 of 3600 seconds as unfinished.
        home.post("/api/personal", "action", "progress", "profileId", profile, "contentId", title.getString("id"),
            "position", seconds, "duration", title.optInt("duration", 3600), "watched", watched);
    }

    /** Clicks this button and returns what the catalog handed the player, closing the player. */
    static Intent play(String button) {
        // A snapshot of the last launched intent; the wait below compares references, so it ends
        // only when a new launch replaces this one.
        Intent before = FrameRun.launched(MobilePlayerActivity.class);
        FrameRun.click(button);
        FrameRun.settle(() -> FrameRun.launched(MobilePlayerActivity.class) != before, 10_000);
        // Finishes the player only if it actually came to the front, then settles so the catalog
        // is back in front before the next click.
        if (FrameRun.activity() instanceof MobilePlayerActivity) FrameRun.activity().finish();
        FrameRun.settle();
        return FrameRun.launched(MobilePlayerActivity.class);
    }

    /** J12: Home's shelves and "View all", the Live, Movies and Series tabs, a category's grid paged by 48. */
    @Test public void browse() throws Exception {
        // Home's shelves must show a movie before "View all" is tried.
        enter("browse@home.example", "Ann");
        FrameRun.await("Night Train");
        // The label must match exactly, including the two spaces and the arrow.
        FrameRun.click("View all  ↗");
        FrameRun.await("Short Film No. 50");
        assertTrue(FrameRun.shows("Show more"));
        FrameRun.click("Movies");
        FrameRun.click("Shorts");
        FrameRun.await("Short Film No. 50");
        // With pages of 48, the assertions need No. 50 on the first page and No. 2 beyond it,
        // until "Show more" brings in the next page with No. 1.
        assertFalse(FrameRun.shows("Short Film No. 2"));
        FrameRun.click("Show more");
        assertTrue(FrameRun.shows("Short Film No. 1"));
        FrameRun.click("Series");
        FrameRun.click("UK | Drama");
        FrameRun.await("The Long Road");
        FrameRun.click("Live TV");
        FrameRun.click("UK | News");
        FrameRun.await("FRAME News");
        assertTrue(FrameRun.shows("World Report"));
        // Only the chosen live category's channels are shown, so a channel outside it must be
        // absent.
        assertFalse(FrameRun.shows("Match Day"));
    }

    /** J13: Search finds a title by every word typed, one card per title; a party's "Find this title" searches for it. */
    @Test public void search() throws Exception {
        enter("search@home.example", "Ann");
        FrameRun.click("Search");
        FrameRun.type("Find movies, series and channels", "arriv");
        // The clock moves on before results are awaited, so a search held back until typing pauses
        // can run.
        FrameRun.advance(300);
        FrameRun.await("Arrival");
        // Counts exact matches among all visible texts, so a second card for the same title (it
        // has more than one version) would fail this.
        assertEquals(1, FrameRun.texts().stream().filter("Arrival"::equals).count());
        assertFalse(FrameRun.shows("Night Train"));
        ((FrameActivity) FrameRun.activity()).findPartyTitle("long road");
        FrameRun.await("The Long Road");
        assertFalse(FrameRun.shows("Arrival"));
    }

    /**
     * J14: a title's page favourites, shares its link and recommends it to another profile, marks
     * it watched and unwatched, resumes it in the player, leaves history, switches version; a
     * series plays its first episode with the next one queued.
     */
    @Test public void titleDetail() throws Exception {
        FrameRun.Client home = FrameRun.account("detail@home.example", PASSWORD, "Ann", "Bo");
        home.source("home.m3u");
        String ann = profile(home, "Ann"), bo = profile(home, "Bo");
        JSONObject arrival = title(home, ann, "arrival");
        // Ten minutes of unfinished progress is seeded before the app opens, so the title page
        // offers Resume from that point.
        watch(home, ann, arrival, 600, false);
        open("detail@home.example", "Ann");
        FrameRun.click("Explore this title");
        FrameRun.click("Favorite");
        FrameRun.await("Favorited");
        FrameRun.click("Share");
        // The shared link is built from the service's share key, so the page must show exactly the
        // service's record.
        assertTrue(FrameRun.shows(FrameLinks.ORIGIN + "/app/shared/" + arrival.getString("share_key")));
        FrameRun.click("Recommend to household");
        FrameRun.click("Bo");
        FrameRun.click("Recommend");
        assertEquals("Recommendation sent.", ShadowToast.getTextOfLatestToast());
        // Read back from the service under the second profile, proving the recommendation was
        // stored with its sender and title.
        JSONObject sent = home.get("/api/library?profile=" + bo + "&section=personal").getJSONArray("recommendations").getJSONObject(0);
        assertEquals("Ann", sent.getString("sender_name"));
        assertEquals(arrival.getString("id"), sent.getString("content_id"));

        FrameRun.click("Mark watched");
        FrameRun.click("Mark unwatched");
        Intent player = play("Resume");
        assertEquals(arrival.getString("id"), player.getStringExtra("content"));
        // The 600 seconds seeded above reach the player as milliseconds: 600 × 1000 = 600_000.
        assertEquals(600_000, player.getLongExtra("resumeMs", 0));
        FrameRun.click("Remove from history");
        FrameRun.click("Remove");
        // Once the history entry is removed and confirmed, the page no longer offers to remove it.
        assertFalse(FrameRun.shows("Remove from history"));
        FrameRun.click("Versions");
        FrameRun.click("Arrival · HD · Home IPTV");
        // Picking a version reloads the page with that version's year, quality and running time.
        FrameRun.await("2016 · HD · 116 min");

        FrameRun.click("Series");
        FrameRun.click("UK | Drama");
        FrameRun.click("The Long Road");
        FrameRun.await("2 · Crossing");
        assertTrue(FrameRun.shows("Season 2"));
        // Playing a series starts its first episode.
        player = play("Play");
        assertEquals("Departure", player.getStringExtra("title"));
        // The queued next episode travels as a JSON string in the "next" extra, so it is parsed
        // before its title is read.
        assertEquals("Crossing", new JSONObject(player.getStringExtra("next")).getString("title"));
    }

    /** J15: My stuff pages favourites, favourite channels, history and watched titles, and lists made from a title's Save. */
    @Test public void myStuff() throws Exception {
        FrameRun.Client home = FrameRun.account("stuff@home.example", PASSWORD, "Ann");
        home.source("home.m3u");
        String ann = profile(home, "Ann");
        // One minute of unfinished progress puts this title in History.
        watch(home, ann, title(home, ann, "casablanca"), 60, false);
        // Progress marked watched puts this title in the Watched section.
        watch(home, ann, title(home, ann, "metropolis"), 9180, true);
        // A favourited channel, seeded through the service, must appear under "Favorite channels"
        // rather than under the favourited movies.
        home.post("/api/personal", "action", "favorite", "profileId", ann,
            "contentId", title(home, ann, "world report").getString("id"), "enabled", true);
        open("stuff@home.example", "Ann");
        FrameRun.click("Movies");
        FrameRun.click("UK | Films");
        FrameRun.click("Night Train");
        FrameRun.click("Save");
        FrameRun.click("Create a list…");
        FrameRun.type("List name", "Weekend");
        FrameRun.click("Create");
        // Favourited from its page, this movie is what the Favorites section must list.
        FrameRun.click("Favorite");

        FrameRun.click("My stuff");
        FrameRun.click("Favorites");
        FrameRun.await("Night Train");
        // Each section is opened from My stuff, and going back returns there for the next one.
        FrameRun.pressBack();
        FrameRun.click("Favorite channels");
        FrameRun.await("World Report");
        FrameRun.pressBack();
        FrameRun.click("Watched");
        FrameRun.await("Metropolis");
        FrameRun.pressBack();
        FrameRun.click("History");
        FrameRun.await("Casablanca");
        FrameRun.click("Clear history");
        FrameRun.click("Remove");
        // Clearing history leaves the section's empty state.
        FrameRun.await("Nothing here yet.");
        FrameRun.pressBack();
        FrameRun.click("My lists");
        FrameRun.click("Weekend");
        FrameRun.await("Night Train");
        FrameRun.click("Delete list");
        FrameRun.click("Delete");
        // Deleting the only list is checked on the service, where the profile must have no lists
        // left.
        assertEquals(0, home.get("/api/library?profile=" + ann + "&section=personal").getJSONArray("lists").length());
    }

    /**
     * J16: the library comes to the device stage by stage; with the provider out of reach the
     * sync line offers Retry, which finishes the copy once it answers, and settings count the
     * copy. In cloud mode the source shows the service's counts and refresh, and pages come from
     * the service.
     */
    @Test public void deviceLibrary() throws Exception {
        String email = "device@home.example";
        FrameRun.Client home = FrameRun.account(email, PASSWORD, "Ann");
        // The first source points at moved.m3u, which the sync cannot finish, so the sync line
        // must stop and offer Retry.
        String source = home.source("moved.m3u");
        open(email, "Ann");
        FrameRun.await("Library refresh interrupted. Retry to finish.");
        // Repoints the source at the service's home.m3u while the app waits on its failed sync, so
        // the next Retry is what finishes the copy.
        home.call("PATCH", "/api/sources", new JSONObject().put("action", "edit").put("sourceId", source)
            .put("revision", 1).put("name", "Home IPTV").put("url", FrameService.ORIGIN + "/provider/home.m3u")
            .put("username", "home").put("password", "").put("allowHttp", false).put("relayEnabled", true));
        FrameRun.click("Retry");
        FrameRun.await("Night Train");
        assertFalse(FrameRun.shows("Retry"));
        JSONObject household = home.get("/api/household?view=mobile");
        // All six stages on the device were acknowledged.
        assertFalse(household.getJSONArray("sources").getJSONObject(0).optString("last_synced_at").isEmpty());
        FrameRun.click("Settings");
        FrameRun.click("Home IPTV");
        // The counts line separates its parts with three spaces on each side of the dot, and must
        // match exactly.
        FrameRun.await("4 Live channels   ·   56 Movies   ·   2 Series");

        FrameService.cloudDatabase(email);
        home.call("PATCH", "/api/sources", new JSONObject().put("action", "catalog-mode")
            .put("householdId", household.getJSONObject("household").getString("id")).put("mode", "cloud"));
        // With the device copy gone, the pages browsed below can only come from the service.
        TvCatalog.clearDeviceCache(RuntimeEnvironment.getApplication());
        // Settings reload the household after a refresh request, and find it in cloud mode.
        FrameRun.click("Refresh library");
        FrameRun.await("Cloud Database · Content is loaded and refreshed in the cloud.");
        FrameRun.click("Home IPTV");
        FrameRun.await("No active refresh");
        // Cloud mode shows the same counts, now taken from the service.
        assertTrue(FrameRun.shows("4 Live channels   ·   56 Movies   ·   2 Series"));
        FrameRun.click("Movies");
        FrameRun.click("UK | Films");
        FrameRun.await("Night Train");
    }

    /** J17: Edit Home drops, adds and moves rows; Home shows the saved rows and the profile keeps them. */
    @Test public void editHome() throws Exception {
        FrameRun.Client home = enter("rows@home.example", "Ann");
        FrameRun.await("Night Train");
        FrameRun.click("Edit Home");
        // The row removed here is the one that showed "Night Train", which is why that title must
        // be gone from Home afterwards.
        FrameRun.click("Remove Recently added movies");
        FrameRun.click("Add a row");
        FrameRun.click("UK | News");
        FrameRun.click("Move UK | News up");
        FrameRun.click("Save home");
        FrameRun.await("FRAME News");
        assertFalse(FrameRun.shows("Night Train"));
        // The added row is saved by its category id, so that id is looked up among the live
        // categories to build the expected value.
        String news = null;
        for (JSONObject category : TvCatalog.objects(home.get("/api/library?profile=" + profile(home, "Ann")
            + "&section=categories&kind=live").getJSONArray("items"))) {
            if (category.getString("name").equals("UK | News")) news = category.getString("id");
        }
        JSONObject ann = home.get("/api/household?view=mobile").getJSONArray("profiles").getJSONObject(0);
        // Compares the array's exact JSON text, so both the order of the rows and how they are
        // written must match: continue, favorites, the added category, then series.
        assertEquals("[\"continue\",\"favorites\",\"category:" + news + "\",\"series\"]",
            ann.getJSONObject("preferences").getJSONArray("homeRows").toString());
    }

    /** J20: a shared title's link, opened before signing in, opens the title once a profile is chosen; versions ask which. */
    @Test public void sharedLink() throws Exception {
        FrameRun.Client home = FrameRun.account("shared@home.example", PASSWORD, "Ann");
        home.source("home.m3u");
        String key = title(home, profile(home, "Ann"), "arrival").getString("share_key");
        // Opening the link before signing in: the app keeps it through sign-in and the profile
        // choice, then opens the title.
        FrameRun.open(FrameLinks.ORIGIN + "/app/shared/" + key);
        FrameRun.signIn("shared@home.example", PASSWORD);
        FrameRun.click("Ann");
        // The title has versions, so the app asks which one before opening its page.
        FrameRun.click("Arrival · HD · Home IPTV");
        FrameRun.await("2016 · HD · 116 min");
        assertTrue(FrameRun.shows("Play"));
    }
}
