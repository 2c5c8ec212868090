/*
 * Robolectric tests of TV playback that drive the app by its visible labels, from sign-in to
 * TvPlayerActivity, and then check the activity's public fields and what the service saved. Every
 * test calls account() first: it creates the account with the playback.m3u source and fills home
 * and profile, which id() and progress() then use in their library queries. openProfile() signs in
 * with the same PASSWORD and opens Ann, the name account() gave the profile. Each test uses its
 * own email, and so its own account.
 */
package app.dalnodor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.service.Playback;

/**
 * The television's playback jobs from the app's start, a title picked in the catalog, played in
 * TvPlayerActivity with TvPlayerControls, the D-pad and the remote's media keys.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = FrameRun.TV)
public class TvPlaybackJobsTest {
    /**
     * account() creates the account with this password and openProfile() signs in with it, so the
     * two must match.
     */
    private static final String PASSWORD = "long enough password";
    /** The test's account, whose source is the provider's playback.m3u. */
    private FrameRun.Client home;
    /**
     * The profile's service id, set by account() and put into every library and progress query; it
     * stays null until account() runs.
     */
    private String profile;

    /** A new account with a source and its profile Ann with these preferences. */
    private void account(String email, Object... preferences) throws Exception {
        // "Ann" here must match the label that openProfile() clicks.
        home = FrameRun.account(email, PASSWORD, "Ann");
        home.source("playback.m3u");
        // The first profile of the household is taken as Ann's.
        profile = home.get("/api/household?view=tv").getJSONArray("profiles").getJSONObject(0).getString("id");
        // preferences are alternating keys and values, such as "autoplay", true in the autoplay
        // test, passed through MobilePanel.json to the profile's preferences.
        home.call("PATCH", "/api/profiles", MobilePanel.json("profileId", profile,
            "preferences", MobilePanel.json(preferences)));
    }

    /** Signed in from the app's start on the TV, the profile Ann open. */
    private static void openProfile(String email) {
        FrameRun.start();
        FrameRun.signIn(email, PASSWORD);
        FrameRun.click("Ann");
    }

    /** The service's id of the first title of this kind so named. */
    private String id(String kind, String title) throws Exception {
        // Lists the whole kind from the library and compares titles exactly, so the first item
        // with that title wins.
        for (JSONObject item : TvCatalog.objects(home.get("/api/library?profile=" + profile + "&kind=" + kind)
            .getJSONArray("items"))) {
            if (item.getString("title").equals(title)) return item.getString("id");
        }
        // A missing title fails the test here with its kind and name, rather than later through a
        // null id.
        throw new AssertionError("No " + kind + " " + title);
    }

    /** The profile's progress row for a title, as the service keeps it ({} for none). */
    private JSONObject progress(String contentId) {
        // The IOException is rethrown unchecked so that progress() declares no checked exception
        // and can be called inside the condition lambdas of the tests.
        try {
            for (JSONObject row : TvCatalog.objects(home.get("/api/library?profile=" + profile
                + "&section=personal").optJSONArray("progress"))) {
                // optString gives "" for a row without content_id, so such a row never matches a
                // real id.
                if (row.optString("content_id").equals(contentId)) return row;
            }
            // With no row, optDouble("position") gives NaN and optBoolean("watched") gives false,
            // so a condition such as position >= 1.5 stays false until the service has a row.
            return new JSONObject();
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    private static TvPlayerActivity player() {
        // Throws ClassCastException when another activity is in front, so callers use it only once
        // the player is expected.
        return (TvPlayerActivity) FrameRun.activity();
    }

    private static boolean playing() {
        // The instanceof test comes first, so the condition is just false, not an exception, while
        // the catalog is still in front; player stays null until the activity has created it.
        return FrameRun.activity() instanceof TvPlayerActivity && player().player != null && player().player.isPlaying();
    }

    /**
     * J21 on a TV: a movie watched to 1 s on another device since the catalog opened resumes
     * there, as its ticket says, its plain file direct from the provider; the remote's pause
     * saves the position, and the end saves it watched.
     */
    @Test
    public void resumesAFileDirectAndReportsProgress() throws Exception {
        account("tv-j21@home.example");
        openProfile("tv-j21@home.example");
        String movie = id("movie", "Harbour Lights");
        // Seeds 1 s of a 3 s movie after the catalog has opened; the player must then start at
        // 1,000 ms or later, which is checked below.
        home.post("/api/personal", "action", "progress", "profileId", profile, "contentId", movie,
            "position", 1, "duration", 3);
        FrameRun.click("Movies");
        FrameRun.click("Films");
        FrameRun.click("Harbour Lights");
        FrameRun.click("Play");
        FrameRun.play(TvPlaybackJobsTest::playing);
        // direct true with hls false: the plain file is read straight from the provider, neither
        // through the relay nor as HLS.
        assertTrue(player().direct);
        assertFalse(player().hls);
        assertTrue(player().player.getCurrentPosition() >= 1_000);
        // Playback runs to 1,500 ms so that the position saved by the pause is past the seeded 1 s
        // and can only have come from this player.
        FrameRun.play(() -> player().player.getCurrentPosition() >= 1_500);
        FrameRun.press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        // The saved position has to reach 1.5 s, beyond the seeded 1, before the test goes on.
        FrameRun.settle(() -> progress(movie).optDouble("position") >= 1.5, 10_000);
        // Paused at about 1.5 of 3 seconds, the movie is not yet marked watched.
        assertFalse(progress(movie).optBoolean("watched"));
        // The second press resumes playback; the condition then holds only once the end has been
        // reported as watched.
        FrameRun.press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        FrameRun.play(() -> progress(movie).optBoolean("watched"));
    }

    /**
     * J22: a live channel plays its live broadcast; the remote's channel-up key tunes the next
     * channel of its list. Ann, locked meanwhile from another device, plays again once unlocked.
     */
    @Test
    public void liveChannelPlaysAndChangesWithTheRemote() throws Exception {
        account("tv-j22@home.example");
        openProfile("tv-j22@home.example");
        FrameRun.click("Live TV");
        FrameRun.click("News");
        FrameRun.click("World Report");
        TvActivity tv = (TvActivity) FrameRun.activity();
        FrameRun.click("Watch live");
        FrameRun.play(TvPlaybackJobsTest::playing);
        assertTrue(player().live);
        // The channel's id before the key, so the condition below can tell that another channel
        // was tuned.
        String first = player().contentId;
        FrameRun.press(KeyEvent.KEYCODE_CHANNEL_UP);
        FrameRun.play(() -> !player().contentId.equals(first) && playing());
        // The next channel in the list must be "FRAME News" in particular, not merely some other
        // channel.
        assertEquals(id("live", "FRAME News"), player().contentId);

        // A PIN set on another device meanwhile locks Ann at the catalog's next reply; once she is
        // unlocked again, a channel plays.
        home.post("/api/profile-pin", "action", "set", "profileId", profile, "newPin", "2468");
        // The reply's callback does nothing; the request only makes the catalog receive a reply
        // while the new PIN is in force.
        tv.get("/api/library?profile=" + profile + "&section=personal", (data, error) -> {});
        FrameRun.settle();
        // Close, then Ann and her new PIN, reopen the profile before playback is tried again.
        FrameRun.click("Close");
        FrameRun.click("Ann");
        FrameRun.type("Profile PIN", "2468");
        FrameRun.click("Open profile");
        FrameRun.click("Live TV");
        FrameRun.click("News");
        FrameRun.click("World Report");
        FrameRun.click("Watch live");
        FrameRun.play(TvPlaybackJobsTest::playing);
    }

    /**
     * J24: a stream the provider fails fails direct, then once more through the relay; the error
     * screen shows, the report reaches the service, and once the stream is back, the D-pad's
     * "Try again" plays it.
     */
    @Test
    public void brokenStreamRetriesThroughTheRelayThenShowsTheError() throws Exception {
        account("tv-j24@home.example");
        openProfile("tv-j24@home.example");
        String movie = id("movie", "Harbour Lights");
        // The stream is marked broken before playback starts, and the finally clears it even if an
        // assertion fails, so the stream is back before the retry at the end.
        Playback.broken(movie, true);
        try {
            FrameRun.click("Movies");
            FrameRun.click("Films");
            FrameRun.click("Harbour Lights");
            FrameRun.click("Play");
            FrameRun.play(() -> FrameRun.shows("We couldn’t play this stream."));
            // automaticRetry true with direct false: the last attempt went through the relay after
            // the direct one failed.
            assertTrue(player().automaticRetry);
            assertFalse(player().direct);
            // The newest error report; its four fields are joined into one string so that a single
            // assertion checks them all.
            JSONObject report = Playback.errors().get(Playback.errors().size() - 1);
            assertEquals(movie + " MEDIA_NETWORK_ERROR playback native", report.getString("contentId") + " "
                + report.getString("code") + " " + report.getString("stage") + " " + report.getString("engine"));
        } finally {
            Playback.broken(movie, false);
        }
        // The D-pad's centre key activates "Try again", which holds the focus on the error screen.
        FrameRun.press(KeyEvent.KEYCODE_DPAD_CENTER);
        FrameRun.play(TvPlaybackJobsTest::playing);
        // The retry starts over direct from the provider, not through the relay.
        assertTrue(player().direct);
    }

    /**
     * J25: with autoplay on, an episode played from the series' page goes on, at its end, to
     * the next episode of the series' details.
     */
    @Test
    public void episodeEndsIntoTheNextWithAutoplay() throws Exception {
        // autoplay must be on for the episode to go on by itself.
        account("tv-j25@home.example", "autoplay", true);
        openProfile("tv-j25@home.example");
        FrameRun.click("Series");
        FrameRun.click("Drama");
        FrameRun.click("Harbour");
        FrameRun.click("1 · Pilot");
        FrameRun.click("Play");
        FrameRun.play(TvPlaybackJobsTest::playing);
        // The next episode opens in a new TvPlayerActivity, so comparing instances tells it apart
        // from the first.
        TvPlayerActivity first = player();
        FrameRun.play(() -> player() != first && playing());
        // "Storm" is the episode after "1 · Pilot" in Harbour's details.
        assertEquals("Storm", player().getIntent().getStringExtra("title"));
    }
}
