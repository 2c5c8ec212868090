/*
 * Drives one casting session end to end through the app's screens and reads what the TV receiver
 * reports as JSON after each step. Control passes from the movie's player to the catalog activity,
 * whose mini cast bar pauses and resumes the TV. Control then goes back to the same player, whose
 * "Watch here" ends the session and takes playback back to the phone. The Cast host's session
 * outlives a single test, so the after-hook always returns playback to the phone, even when an
 * assertion fails partway.
 */
package app.dalnodor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.android.gms.cast.CastReceiver;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.service.FrameService;

/**
 * Casting from the phone, from the app's start, to the TV behind the Cast stand-in's one route
 * (stubs/java/com/google/android/gms/cast).
 */
@RunWith(RobolectricTestRunner.class)
public class CastJobsTest {
    private static final String PASSWORD = "twelve chars or more";

    /** The Cast host keeps its session from test to test, as a phone would: none is left running. */
    @After public void watchHere() {
        // Running after every test, pass or fail, keeps a session left on the TV from carrying
        // into the next test's route choice.
        MobileCast.watchHere();
    }

    /** What the TV shows. */
    private static JSONObject tv() {
        // Called afresh inside each settle condition, so every poll sees the receiver's current
        // state rather than a value read earlier.
        return CastReceiver.TV.showing();
    }

    /**
     * J29: a movie playing on the phone goes to the TV picked with the player's Cast button; the
     * TV reads its stream (the Matroska copy, through the app's own receiver protocol) and plays
     * it; the phone returns to the catalog, whose mini player shows the TV's state and pauses
     * it; "Watch here" ends the session, revoking the stream, and the phone plays it again.
     */
    @Test
    public void castAPlayingMovieThenWatchHere() throws Exception {
        FrameRun.account("cast@home.example", PASSWORD, "Ann").source("home.m3u");
        FrameRun.start();
        FrameRun.signIn("cast@home.example", PASSWORD);
        FrameRun.click("Ann");
        FrameRun.click("Movies");
        FrameRun.click("Shorts");
        FrameRun.click("Short Film No. 50");
        FrameRun.click("Play");
        MobilePlayerActivity player = (MobilePlayerActivity) FrameRun.activity();
        // The null check covers the moment before the activity has created its player; the wait
        // ends only once it both exists and reports playing.
        FrameRun.play(() -> player.player != null && player.player.isPlaying());

        // The route chooser skips its first route update at the clock's start.
        FrameRun.advance(300);
        FrameRun.click("Cast to a TV");
        FrameRun.click("Living room TV");
        FrameRun.settle(() -> tv().optString("status").equals("playing"), 10_000);
        assertEquals("Short Film No. 50", tv().getString("title"));
        // The duration comes from the stream's Matroska header.
        assertEquals(3.06, tv().getDouble("duration"), 0.01);
        // Kept for the end of the test, where the same URL is fetched again to prove that ending
        // the session revoked it.
        String stream = tv().getString("url");

        // Once casting starts, the phone leaves the player for the catalog activity, and the mini
        // bar is looked up only after that switch.
        FrameRun.settle(() -> FrameRun.activity() instanceof FrameActivity, 10_000);
        MobileCastBar mini = PlaybackJobsTest.views(FrameRun.activity().getWindow().getDecorView(),
            MobileCastBar.class).get(0);
        assertEquals(List.of("NOW PLAYING · Living room TV", "Short Film No. 50"), PlaybackJobsTest.texts(mini));
        PlaybackJobsTest.tap(mini, "Pause");
        FrameRun.settle(() -> tv().optString("status").equals("paused"), 10_000);
        PlaybackJobsTest.tap(mini, "Play");
        FrameRun.settle(() -> tv().optString("status").equals("playing"), 10_000);

        PlaybackJobsTest.tap(mini, "Expand player");
        // Expanding brings back the very activity instance that started casting, not a new player.
        assertEquals(player, FrameRun.activity());
        FrameRun.click("More");
        FrameRun.click("Watch here");
        // Checked without settling, so "Watch here" must reach the receiver before the click
        // returns.
        assertEquals("idle", tv().getString("status"));
        FrameRun.Client receiver = new FrameRun.Client();
        // Stripping the service origin leaves the path that the client requests; a 403 shows the
        // stream no longer answers.
        receiver.get(stream.substring(FrameService.ORIGIN.length()));
        assertEquals(403, receiver.status);
        assertFalse(player.onTv());
        FrameRun.play(() -> player.player != null && player.player.isPlaying());
        assertEquals(player, FrameRun.activity());
    }
}
