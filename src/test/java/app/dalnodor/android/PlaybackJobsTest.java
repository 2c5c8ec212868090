/*
 * Tests the phone's playback from the app's start through MobilePlayerActivity. account creates
 * the test's household, adds the source and sets Ann's preferences, and keeps the client and
 * profile id for the id lookup and the checks on the service. Every test calls it first. openTitle
 * follows the catalog path to a title's page. player and playing inspect the player activity on
 * top. FrameRun.play waits while playback moves until a condition holds. views, texts and tap walk
 * the view tree to reach views with no unique text, such as the mini player's buttons and the
 * card's effects.
 */
package app.dalnodor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.Tracks;
import androidx.media3.session.MediaController;
import androidx.media3.session.MediaSession;

import com.google.common.util.concurrent.ListenableFuture;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The phone's playback jobs from the app's start, a title picked in the catalog, in MobilePlayerActivity. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackJobsTest {
    private static final String PASSWORD = "long enough password";
    /** The test's account, whose source is the provider's playback.m3u. */
    private FrameRun.Client home;
    /**
     * Set by account together with home.
     */
    private String profile;

    /** A new account with a source and its profile Ann with these preferences. */
    private void account(String email, Object... preferences) throws Exception {
        home = FrameRun.account(email, PASSWORD, "Ann");
        home.source("playback.m3u");
        // The new account's only profile, Ann.
        profile = home.get("/api/household?view=mobile").getJSONArray("profiles").getJSONObject(0).getString("id");
        // preferences is a flat list of key and value pairs. For example, ("popcornEffects", true)
        // becomes {"popcornEffects": true} inside the profile's preferences.
        home.call("PATCH", "/api/profiles", MobilePanel.json("profileId", profile,
            "preferences", MobilePanel.json(preferences)));
    }

    /** Signed in from the app's start, the profile Ann open on a title's page. */
    private static void openTitle(String email, String title) {
        FrameRun.start();
        FrameRun.signIn(email, PASSWORD);
        FrameRun.click("Ann");
        FrameRun.click("Movies");
        FrameRun.click("Films");
        FrameRun.click(title);
    }

    /** The service's id of the first title of this kind so named. */
    private String id(String kind, String title) throws Exception {
        // Goes through the library items for this profile and kind. The first item whose title
        // matches exactly wins, and if none matches the test fails with the kind and title.
        for (JSONObject item : TvCatalog.objects(home.get("/api/library?profile=" + profile + "&kind=" + kind)
            .optJSONArray("items"))) {
            if (item.getString("title").equals(title)) return item.getString("id");
        }
        throw new AssertionError("No " + kind + " " + title);
    }

    private static MobilePlayerActivity player() {
        return (MobilePlayerActivity) FrameRun.activity();
    }

    private static boolean playing() {
        // The activity's type is checked first, so the cast in player() can't fail while another
        // screen is on top. A player that doesn't exist yet counts as not playing.
        return FrameRun.activity() instanceof MobilePlayerActivity && player().player != null
            && player().player.isPlaying();
    }

    /**
     * J21 on a phone: a movie the catalog knows was watched to 1 s resumes there, as HLS through
     * the relay; closing the player saves how far it got.
     */
    @Test
    public void resumesHlsThroughTheRelayAndSavesProgressOnClose() throws Exception {
        account("j21@home.example");
        String movie = id("movie", "Two Voices");
        // Progress is stored as position 1 and duration 3, and the player is expected at 1_000 ms
        // or later, so the service's numbers are read as seconds.
        home.post("/api/personal", "action", "progress", "profileId", profile, "contentId", movie,
            "position", 1, "duration", 3);
        openTitle("j21@home.example", "Two Voices");
        FrameRun.click("Resume");
        FrameRun.play(PlaybackJobsTest::playing);
        // Played as HLS and not directly, which is the relay path the test name describes.
        assertTrue(player().hls);
        assertFalse(player().direct);
        assertTrue(player().player.getCurrentPosition() >= 1_000);
        // Playing on past 1.5 s gives the save on close something beyond the resumed point.
        FrameRun.play(() -> player().player.getCurrentPosition() >= 1_500);
        FrameRun.click("Close");
        JSONObject row = home.get("/api/library?profile=" + profile + "&section=personal")
            .getJSONArray("progress").getJSONObject(0);
        assertEquals(movie, row.getString("content_id"));
        // 1.5 of 3 seconds is saved as progress, not marked watched.
        assertTrue(row.toString(), row.getDouble("position") >= 1.5 && !row.getBoolean("watched"));
    }

    /** The language of the selected track of this type, or null for none. */
    private static String selected(int type) {
        // Only groups of the requested type are checked. The language of the first selected track
        // is returned, and null when no track of that type is selected, as happens once subtitles
        // are off.
        for (Tracks.Group group : player().player.getCurrentTracks().getGroups()) {
            for (int i = 0; group.getType() == type && i < group.length; i++) {
                if (group.isTrackSelected(i)) return group.getTrackFormat(i).language;
            }
        }
        return null;
    }

    /**
     * J23: a movie's German audio and its subtitles off are chosen from the player's buttons;
     * More's volume mutes it, and its subtitle size is kept in the profile.
     */
    @Test
    public void choosesTracksVolumeAndSubtitleSize() throws Exception {
        account("j23@home.example");
        openTitle("j23@home.example", "Two Voices");
        FrameRun.click("Play");
        FrameRun.play(PlaybackJobsTest::playing);
        // English subtitles are selected before anything is changed.
        assertEquals("en", selected(C.TRACK_TYPE_TEXT));
        // The button's label includes the current language in capitals, so it changes to DE once
        // German is chosen.
        FrameRun.click("Audio tracks · EN");
        FrameRun.click("German");
        FrameRun.play(() -> "de".equals(selected(C.TRACK_TYPE_AUDIO)));
        FrameRun.await("Audio tracks · DE");
        FrameRun.click("Subtitles · EN");
        FrameRun.click("Off");
        FrameRun.play(() -> selected(C.TRACK_TYPE_TEXT) == null);
        FrameRun.await("Subtitles · Off");
        FrameRun.click("More");
        FrameRun.click("Player volume");
        FrameRun.click("Mute");
        assertEquals(0f, player().player.getVolume(), 0f);
        FrameRun.click("More");
        FrameRun.click("Subtitle size");
        FrameRun.click("Large");
        // The size is read back from the profile's preferences on the service, not from the
        // player.
        assertEquals("large", home.get("/api/household?view=mobile").getJSONArray("profiles").getJSONObject(0)
            .getJSONObject("preferences").getString("subtitleSize"));
    }

    /**
     * J26: the best version of a movie plays, and More's "Switch variant" goes back to the
     * catalog's chooser, where the other version plays instead.
     */
    @Test
    public void switchesToAnotherVersion() throws Exception {
        account("j26@home.example");
        openTitle("j26@home.example", "Night Train");
        FrameRun.click("Play");
        FrameRun.play(PlaybackJobsTest::playing);
        // The version played first isn't HLS, while the HD Home IPTV version chosen next is.
        assertFalse(player().hls);
        FrameRun.click("More");
        FrameRun.click("Switch variant");
        FrameRun.click("Night Train · HD · Home IPTV");
        FrameRun.play(PlaybackJobsTest::playing);
        assertTrue(player().hls);
    }

    /**
     * J27: the player's media session takes a controller's pause and play; More's picture in
     * picture leaves only the picture; Minimize keeps it playing in the catalog's mini player,
     * which pauses it and expands it again.
     */
    @Test
    public void mediaSessionPictureInPictureAndMiniPlayer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The host's part: this device has picture in picture.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        account("j27@home.example");
        openTitle("j27@home.example", "Harbour Lights");
        FrameRun.click("Play");
        FrameRun.play(PlaybackJobsTest::playing);
        MobilePlayerActivity player = player();

        // A controller of the player's session, as Android's media controls are.
        Field field = TvPlayerActivity.class.getDeclaredField("mediaSession");
        field.setAccessible(true);
        ListenableFuture<MediaController> connecting = new MediaController.Builder(app,
            ((MediaSession) field.get(player)).getToken()).buildAsync();
        // buildAsync returns a future. Waiting until it is done means get() returns straight away.
        FrameRun.settle(connecting::isDone, 10_000);
        MediaController controller = connecting.get();
        assertEquals("Harbour Lights", String.valueOf(controller.getMediaMetadata().title));
        controller.pause();
        // The controller's pause must clear playWhenReady on the app's own player.
        FrameRun.settle(() -> !player.player.getPlayWhenReady(), 10_000);
        controller.play();
        FrameRun.play(PlaybackJobsTest::playing);
        controller.release();

        FrameRun.click("More");
        FrameRun.click("Picture in picture");
        assertTrue(player.isInPictureInPictureMode());
        // Android tells the player once its window is the picture.
        player.onPictureInPictureModeChanged(true, player.getResources().getConfiguration());
        // While the window is only the picture, Minimize isn't shown; the next call restores the
        // full screen.
        assertFalse(FrameRun.shows("Minimize"));
        player.onPictureInPictureModeChanged(false, player.getResources().getConfiguration());

        FrameRun.click("Minimize");
        // The first MobileCastBar under the current activity's window, which is the catalog's mini
        // player.
        MobileCastBar mini = views(FrameRun.activity().getWindow().getDecorView(), MobileCastBar.class).get(0);
        assertTrue(mini.isShown());
        // The shown, non-empty texts, in the order they appear in the tree.
        assertEquals(List.of("NOW PLAYING", "Harbour Lights"), texts(mini));
        // Playback still advances after minimizing.
        FrameRun.play(() -> player.player.getCurrentPosition() > 1_000);
        tap(mini, "Pause");
        assertFalse(player.player.getPlayWhenReady());
        tap(mini, "Expand player");
        // Expanding brings back the same player activity instance, not a new one.
        assertEquals(player, FrameRun.activity());
    }

    /** The texts shown under a view. */
    static List<String> texts(View view) {
        // Hidden views and empty texts are skipped, and the order is depth first.
        List<String> texts = new ArrayList<>();
        for (TextView text : views(view, TextView.class)) {
            if (text.isShown() && text.getText().length() > 0) texts.add(text.getText().toString());
        }
        return texts;
    }

    /** Clicks the view so described under a view, then settles. */
    static void tap(View view, String description) {
        for (View found : views(view, View.class)) {
            // A view with no description gives "null" through String.valueOf, so it matches only
            // that exact text. The first shown match is clicked.
            if (found.isShown() && description.contentEquals(String.valueOf(found.getContentDescription()))) {
                found.performClick();
                FrameRun.settle();
                return;
            }
        }
        // On failure, the message lists the texts shown under the view.
        throw new AssertionError("No " + description + " in " + texts(view));
    }

    /** The views of this type under a view. */
    static <T extends View> List<T> views(View view, Class<T> type) {
        // The view itself is included, before its children, in depth-first order.
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) found.add(type.cast(view));
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(views(((ViewGroup) view).getChildAt(i), type));
        }
        return found;
    }

    private static boolean shown(Class<? extends View> type) {
        // True if any view of the type under the current window is shown.
        return views(FrameRun.activity().getWindow().getDecorView(), type).stream().anyMatch(View::isShown);
    }

    /**
     * J28: a hovered card glows under a spinning disc; with the popcorn effect on, Play bursts
     * into popcorn with its crunch, and the player opens after it.
     */
    @Test
    public void cardsGlowAndPlayBurstsIntoPopcorn() throws Exception {
        account("j28@home.example", "popcornEffects", true);
        // The host's part: Android plays the app's crunch sound.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://app.dalnodor.android/"
            + R.raw.popcorn_crunch), new ShadowMediaPlayer.MediaInfo(600, 0));
        List<ShadowMediaPlayer> sounds = new ArrayList<>();
        // Every MediaPlayer created from here on is recorded, so the test can check whether one
        // started.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
        FrameRun.start();
        FrameRun.signIn("j28@home.example", PASSWORD);
        FrameRun.click("Ann");
        FrameRun.click("Movies");
        FrameRun.click("Films");
        View card = FrameRun.find("Harbour Lights");
        // A hover enter at (10, 10) on the card, with down time and event time of 0.
        card.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_ENTER, 10, 10, 0));
        // Time moves 200 ms on before the glow is checked.
        FrameRun.advance(200);
        assertTrue(views(card, CatalogGlowImage.class).get(0).showing());
        // The glow reaches past the card, so nothing between it and the page clips it.
        for (ViewGroup parent = (ViewGroup) card.getParent(); !(parent instanceof ScrollView);
                parent = (ViewGroup) parent.getParent()) {
            assertFalse(parent.getClipChildren() || parent.getClipToPadding());
        }
        assertTrue(views(card, MobileCinema.class).get(0).isShown());
        FrameRun.click("Harbour Lights");
        // The title page shows no disc until Play is pressed.
        assertFalse(shown(MobileCinema.class));
        FrameRun.click("Play");
        // Right after Play, the app stays in FrameActivity, showing the burst, with the crunch
        // started.
        assertTrue(FrameRun.activity() instanceof FrameActivity);
        assertTrue(shown(MobileCinema.class));
        assertTrue(sounds.stream().anyMatch(sound -> sound.getState() == ShadowMediaPlayer.State.STARTED));
        // 900 ms later, the player has opened.
        FrameRun.advance(900);
        assertTrue(FrameRun.activity() instanceof MobilePlayerActivity);
        // Back on the title, Play bursts into popcorn again, in full view.
        FrameRun.pressBack();
        FrameRun.click("Play");
        View decor = FrameRun.activity().getWindow().getDecorView();
        // The first shown MobileCinema must be fully opaque, alpha 1.
        assertEquals(1f, views(decor, MobileCinema.class).stream().filter(View::isShown).findFirst().get().getAlpha(), 0f);
    }
}
