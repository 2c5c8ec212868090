/*
 * Tests offline downloads and app updates with one account whose source is downloads.m3u.
 * openProfile creates that account and stores its client and a minimal profile object in fields,
 * and downloadBoth and the checks after it depend on both. The tests compare saved files byte for
 * byte with the media fixtures, list and play copies while the service is down, and follow an
 * update from check to installer. Every change to service state is undone in a finally block, so a
 * failing test leaves later ones a reachable service.
 */
package app.dalnodor.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.Settings;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import androidx.core.content.FileProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubs.service.FrameService;
import stubs.service.Updates;

/** Downloads, the offline library and app updates, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {
    private static final String PASSWORD = "long enough password";
    /**
     * Built from the frame.stubs system property; if it is unset, Path.of gets null and throws,
     * and no test in the class can run.
     */
    private static final Path MEDIA = Path.of(System.getProperty("frame.stubs"), "data", "media");
    /**
     * JUnit builds a new instance for each test, so these fields never carry over between tests.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /** The test's account, whose household's source is the provider's downloads.m3u. */
    private FrameRun.Client home;
    /** Its profile Ann: {account_id, id}. */
    private JSONObject profile;

    /** A new account with a source, signed in from the app's start, its profile Ann open. */
    private void openProfile(String email) throws Exception {
        home = FrameRun.account(email, PASSWORD, "Ann");
        home.source("downloads.m3u");
        JSONObject household = home.get("/api/household?view=mobile");
        // Only the two keys the OfflineDownloads calls here are given: account_id and profile id.
        profile = MobilePanel.json("account_id", household.getString("account_id"),
            "id", household.getJSONArray("profiles").getJSONObject(0).getString("id"));
        FrameRun.start();
        FrameRun.signIn(email, PASSWORD);
        FrameRun.click("Ann");
    }

    /**
     * Downloads the library's movie (a plain file) and its episode (HLS) as a title's page does,
     * with the service's records of them; both end ready.
     */
    private void downloadBoth() throws Exception {
        String library = "/api/library?profile=" + profile.getString("id") + "&kind=";
        // Takes the first movie and the first series the profile's library lists.
        JSONObject film = home.get(library + "movie").getJSONArray("items").getJSONObject(0);
        JSONObject series = home.get(library + "series").getJSONArray("items").getJSONObject(0);
        // The series' details give its episodes, and the first one is downloaded.
        JSONObject episode = home.post("/api/details", "profileId", profile.getString("id"),
            "contentId", series.getString("id")).getJSONArray("episodes").getJSONObject(0);
        episode.put("_seriesTitle", series.getString("title"));
        // One after the other, so the library lists the episode first, as the newer.
        for (JSONObject title : new JSONObject[] {film, episode}) {
            OfflineDownloads.enqueue(FrameRun.activity(), profile, title);
            // Each download must finish before the next is queued, which fixes the order the list
            // shows them in.
            FrameRun.settle(() -> !OfflineDownloads.hasTransfers(), 10_000);
            JSONObject saved = OfflineDownloads.lookup(app, profile, title.getString("id"));
            // The saved record's error text is the assertion's message, so a failed download says
            // why.
            assertEquals(saved.optString("_downloadError"), "ready", saved.optString("_downloadState"));
        }
    }

    /** FileProvider keeps the folders it first read for the process; each test's app has its own. */
    private static void forgetProviderPaths() throws Exception {
        // Reaches the private static sCache by reflection and empties it, so the next FileProvider
        // lookup reads the current app's paths.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * J47: from their title pages, a movie downloads through the relay as one file (in ranged
     * windows) and an episode as HLS, saved by OfflineHls, while the foreground service runs.
     */
    @Test
    public void titlesDownloadFromTheirPagesAsAFileAndAsHls() throws Exception {
        openProfile("dl-j47@home.example");
        FrameRun.click("Movies");
        FrameRun.click("Films");
        FrameRun.click("Harbour Lights");
        FrameRun.click("Download");
        FrameRun.await("Downloaded");
        FrameRun.click("Series");
        FrameRun.click("Drama");
        FrameRun.click("Harbour");
        FrameRun.click("2 · Pilot   ›");
        FrameRun.click("Download");
        FrameRun.await("Downloaded");

        // Listed newest first: index 0 is the episode downloaded second, and index 1 is the movie.
        List<JSONObject> saved = OfflineDownloads.list(app, profile);
        File file = OfflineDownloads.file(app, profile.getString("account_id"), profile.getString("id"),
            saved.get(1).getString("id"));
        // The movie's single file must equal clip.mp4 byte for byte.
        assertArrayEquals(Files.readAllBytes(MEDIA.resolve("clip.mp4")), Files.readAllBytes(file.toPath()));
        File list = OfflineDownloads.file(app, profile.getString("account_id"), profile.getString("id"),
            saved.get(0).getString("id"));
        // An HLS copy is saved as a playlist file, with its segments beside it in the same folder.
        assertEquals("list-0.m3u8", list.getName());
        // The playlist must end on the third segment, segment-0-2.bin, followed by the end marker.
        assertTrue(Files.readString(list.toPath()).endsWith("segment-0-2.bin\n#EXT-X-ENDLIST\n"));
        // Each saved segment i must equal clip/segment{i}.ts.
        for (int i = 0; i < 3; i++) {
            assertArrayEquals(Files.readAllBytes(MEDIA.resolve("clip/segment" + i + ".ts")),
                Files.readAllBytes(new File(list.getParentFile(), "segment-0-" + i + ".bin").toPath()));
        }
        // OfflineDownloadService ran, with its notification channel.
        assertEquals("Downloads", app.getSystemService(NotificationManager.class)
            .getNotificationChannel("frame-offline-downloads").getName());
    }

    /**
     * J48: when the household can't be reached, "Open downloads" lists the profile's copies; one
     * is deleted there, the other plays offline to its end, where the player deletes it too.
     */
    @Test
    public void downloadsOpenListDeleteAndPlayOffline() throws Exception {
        openProfile("dl-j48@home.example");
        downloadBoth();
        // The service stays down only inside the try, and finally brings it back for the tests
        // that follow.
        FrameService.down(true);
        try {
            FrameRun.start();
            FrameRun.click("Open downloads");
            // screen() is the failure message, so a failed check prints what was on screen.
            assertTrue(FrameRun.screen(),
                FrameRun.shows("Season 1 · Episode 2 · Pilot") && FrameRun.shows("2021 · HD"));
            // The newest first: the episode.
            FrameRun.click("Delete");
            FrameRun.click("Delete download");
            assertFalse(FrameRun.shows("Harbour"));
            FrameRun.click("Play");
            // The player was started in offline mode.
            assertTrue(FrameRun.activity().getIntent().getBooleanExtra("offline", false));
            // Watched to its three seconds' end, where the player offers to delete the copy.
            FrameRun.play(() -> FrameRun.shows("Keep download"));
            FrameRun.click("Delete download");
            FrameRun.await("No downloads on this device.");
            // The player's delete removed the last copy, so the profile has none left on the
            // device.
            assertTrue(OfflineDownloads.list(app, profile).isEmpty());
        } finally {
            FrameService.down(false);
        }
    }

    /**
     * J48 on a TV (jobs-tv J22): its household screen offers "Open downloads" too, and a copy
     * plays in the TV's player with no network.
     */
    @Test
    @Config(qualifiers = FrameRun.TV)
    public void tvOpensDownloadsAndPlaysOffline() throws Exception {
        openProfile("dl-tv@home.example");
        downloadBoth();
        FrameService.down(true);
        try {
            FrameRun.start();
            FrameRun.click("Open downloads");
            assertTrue(FrameRun.screen(), FrameRun.shows("Harbour Lights") && FrameRun.shows("Harbour"));
            FrameRun.click("Play");
            // On a TV the copy plays in TvPlayerActivity rather than the phone's player.
            assertEquals(TvPlayerActivity.class, FrameRun.activity().getClass());
            assertTrue(FrameRun.activity().getIntent().getBooleanExtra("offline", false));
        } finally {
            FrameService.down(false);
        }
    }

    /**
     * J49: a check finds the app up to date until a newer release is published; that one is
     * offered, its APK downloaded and verified, and once the user allows installs from FRAME the
     * installer gets it through the FileProvider.
     */
    @Test
    public void updateIsCheckedOfferedDownloadedVerifiedAndHandedToTheInstaller() throws Exception {
        // Another test in the same process may have left provider paths from its own app, so they
        // are cleared first.
        forgetProviderPaths();
        openProfile("dl-j49@home.example");
        FrameRun.click("Settings");
        FrameRun.click("Check for updates");
        // With no newer release published yet, the check ends in the up-to-date toast.
        FrameRun.settle(() -> ShadowToast.showedToast("FRAME is up to date."), 10_000);
        Updates.publish(true);
        try {
            FrameRun.click("Check for updates");
            FrameRun.await("Update FRAME");
            assertTrue(FrameRun.shows("Version 0.5.7 is available. Download and install the update?\n\n"
                + "When Android asks, allow installs from FRAME, then return here to continue."));
            FrameRun.click("Download update");
            // Waits until the app starts an activity; away() then takes that intent.
            FrameRun.settle(() -> shadowOf(app).peekNextStartedActivity() != null, 10_000);
            Intent settings = FrameRun.away();
            // Installs are not yet allowed, so the app first sends the user to Android's
            // unknown-sources page for its own package.
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
            assertEquals("package:app.dalnodor.android", settings.getDataString());

            // The user allows it in Android's settings and comes back.
            shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
            // Returning to the app is what makes it go on to hand over the downloaded APK.
            FrameRun.back();
            FrameRun.settle(() -> shadowOf(app).peekNextStartedActivity() != null, 10_000);
            Intent install = FrameRun.away();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("content://app.dalnodor.android.updates/updates/FRAME-Android-0.5.7.apk",
                install.getDataString());
            assertEquals("application/vnd.android.package-archive", install.getType());
            // Without the read grant, the installer could not open the content URI.
            assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            // What the installer reads is the build's signed APK.
            try (InputStream in = app.getContentResolver().openInputStream(install.getData())) {
                // Read through the content resolver, the same way the installer would, and
                // compared with the APK under the frame.update property.
                assertArrayEquals(Files.readAllBytes(Path.of(System.getProperty("frame.update"),
                    "FRAME-Android-0.5.7.apk")), in.readAllBytes());
            }
        } finally {
            Updates.publish(false);
            // Cleared again so the next test's FileProvider does not reuse this app's paths.
            forgetProviderPaths();
        }
    }
}
