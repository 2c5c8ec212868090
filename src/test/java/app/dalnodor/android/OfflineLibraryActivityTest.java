/*
 * End-to-end check of the offline library. The test opens a profile through OfflineProfileAccess
 * and enqueues two titles with OfflineDownloads through an in-memory Relay. It polls the stored
 * records until each settles, then starts OfflineLibraryActivity from the intent that open
 * produces. It checks the rendered rows, the player intent for a row and the deletion of a
 * download. Downloads and folder cleanup run off the main thread, so those steps are polled with
 * sleeps, while UI effects are driven by clicks and main-looper idling.
 */
package app.dalnodor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.datasource.ByteArrayDataSource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** J48: the offline library lists, plays and deletes what OfflineDownloads stored for the profile. */
@RunWith(RobolectricTestRunner.class)
public class OfflineLibraryActivityTest {
    /**
     * Bodies are keyed by this prefix plus a token; the ticket's relative url "/api/stream?t="
     * plus id only matches when it resolves against the same origin.
     */
    private static final String RELAY = "https://stream.example/api/stream?t=";

    /** Tickets and relay bodies from memory, through the downloader's own test hook. */
    private static final class Relay implements OfflineDownloads.Source {
        final Map<String, byte[]> bodies = new HashMap<>();

        Relay put(String token, String body) {
            bodies.put(RELAY + token, body.getBytes(StandardCharsets.UTF_8));
            return this;
        }

        @Override public JSONObject ticket(String profile, String id) {
            return MobilePanel.json("format", "hls", "delivery", "relay", "url", "/api/stream?t=" + id);
        }

        @Override public androidx.media3.datasource.DataSource open(boolean direct, boolean hls, boolean television) {
            return new ByteArrayDataSource(uri -> {
                byte[] body = bodies.get(uri.toString());
                if (body == null) throw new IOException(uri.toString());
                return body;
            });
        }
    }

    /**
     * Polls up to 200 times at 50 ms until _downloadState is ready or failed, and returns
     * "timeout" otherwise so a stuck download fails the equality assertion with a readable value.
     */
    private static String state(Context context, JSONObject profile, String id) throws Exception {
        // The single worker thread writes the records; 10 s covers a slow machine.
        for (int tries = 0; tries < 200; tries++) {
            String state = OfflineDownloads.lookup(context, profile, id).optString("_downloadState");
            if (state.equals("ready") || state.equals("failed")) return state;
            Thread.sleep(50);
        }
        return "timeout";
    }

    /**
     * Depth-first concatenation with one line per TextView; a TextView's own children are not
     * visited, and the expected strings below depend on this order.
     */
    private static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++)
                out.append(texts(((ViewGroup) view).getChildAt(index)));
        return out.toString();
    }

    @Test
    public void listsPlaysAndDeletesTheProfilesDownloads() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Registers the opened profile with no PIN; this snapshot is what available() later hands
        // to the library.
        OfflineProfileAccess.opened(context, MobilePanel.json("account_id", "a1", "id", "p1",
                "name", "Ann", "pin_enabled", false));
        // A plain Activity serves as launcher, so the intent it starts can be read back from its
        // shadow.
        Activity catalog = Robolectric.buildActivity(Activity.class).setup().get();
        JSONObject profile = MobilePanel.json("account_id", "a1", "id", "p1");
        StringBuilder big = new StringBuilder("#EXTM3U\n");
        while (big.length() <= 4 * 1024 * 1024) big.append("#EXT-X-PROGRAM-DATE-TIME:2020-01-01T00:00:00Z\n");
        Relay relay = new Relay()
                .put("m1", "#EXTM3U\n#EXT-X-TARGETDURATION:6\n#EXTINF:6,\n?t=s0\n#EXT-X-ENDLIST\n")
                .put("s0", "segment bytes")
                .put("m2", big.toString());
        OfflineDownloads.enqueue(catalog, profile, MobilePanel.json("id", "m1", "kind", "episode",
                "title", "Pilot", "season", 1, "episode", 2, "_seriesTitle", "Harbour"), relay);
        OfflineDownloads.enqueue(catalog, profile, MobilePanel.json("id", "m2", "kind", "movie",
                "title", "Long Night", "year", 2019, "quality", "null"), relay);
        assertEquals("ready", state(context, profile, "m1"));
        // A playlist over 4 MiB is refused by the downloader's own reader.
        assertEquals("failed", state(context, profile, "m2"));
        // The stored file is the rewritten top-level list.
        assertEquals("list-0.m3u8", OfflineDownloads.file(context, "a1", "p1", "m1").getName());

        // "Open downloads" hands over the snapshot that OfflineProfileAccess keeps.
        OfflineLibraryActivity.open(catalog, OfflineProfileAccess.available(context));
        Intent intent = shadowOf(catalog).getNextStartedActivity();
        OfflineLibraryActivity library =
                Robolectric.buildActivity(OfflineLibraryActivity.class, intent).setup().get();
        View root = library.findViewById(android.R.id.content);
        String shown = texts(root);
        // An episode row shows the series title and then season, episode and title; the failed
        // movie shows its title, year and the refusal message.
        assertTrue(shown, shown.contains("Harbour\nSeason 1 · Episode 2 · Pilot\n"));
        assertTrue(shown, shown.contains("Long Night\n2019\nOnly completed, unprotected HLS broadcasts can be downloaded.\n"));

        // Rows carry the tags "play:" or "delete:" followed by the content id.
        root.findViewWithTag("play:m1").performClick();
        Intent player = shadowOf(library).getNextStartedActivity();
        assertEquals(MobilePlayerActivity.class.getName(), player.getComponent().getClassName());
        assertTrue(player.getBooleanExtra("offline", false));
        assertEquals("m1", player.getStringExtra("content"));
        assertEquals("a1", player.getStringExtra("account"));

        // Captured before deleting so the folder's removal can be checked afterwards.
        File folder = OfflineDownloads.file(context, "a1", "p1", "m1").getParentFile();
        root.findViewWithTag("delete:m1").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(OfflineDownloads.lookup(context, profile, "m1"));
        // The folder is erased on the downloader's cleanup thread.
        for (int tries = 0; tries < 200 && folder.exists(); tries++) Thread.sleep(50);
        assertTrue(folder + " erased", !folder.exists());
        // The deleted row is gone while the failed download's row remains deletable.
        assertNull(root.findViewWithTag("play:m1"));
        assertNotNull(root.findViewWithTag("delete:m2"));
    }
}
