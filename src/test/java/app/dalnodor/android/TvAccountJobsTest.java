/*
 * Drives the app on a TV-configured Robolectric device through the account steps that come before
 * the catalog: pairing, email sign-in, choosing a profile, PIN unlock, sign-out and the offline
 * fallback. Each test creates an account through FrameRun, starts the app, and waits on visible
 * text before acting, so every step depends on the previous screen having appeared. The helpers
 * open a separate TV-side session to read the household as the TV sees it. That lets tests check
 * stored state, such as the remembered profile or an unlocked PIN, and not only what the screen
 * shows.
 */
package app.dalnodor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import androidx.media3.datasource.ByteArrayDataSource;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.service.FrameService;

/** The television's jobs before the catalog, from the app's start on a TV. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = FrameRun.TV)
public class TvAccountJobsTest {
    /**
     * Every account the tests create shares this password; the two strings below are screen texts
     * that the tests wait on to know which step is showing.
     */
    private static final String PASSWORD = "long enough password";
    private static final String PAIRING = "Sign in on your TV";
    private static final String CHOOSER = "Choose your profile";

    /** The household as the TV's own session sees it. */
    private static JSONObject tvHousehold() {
        // A one-element array lets the callback lambda hand its reply out; settle then polls it
        // until it is no longer null.
        JSONObject[] reply = new JSONObject[1];
        TvHttp http = new TvHttp(true);
        http.get("/api/household?view=tv", (json, error) -> reply[0] = json);
        // The wait is capped at 10_000. The session is closed after it either way, so the method
        // returns whatever reply arrived.
        FrameRun.settle(() -> reply[0] != null, 10_000);
        http.close();
        return reply[0];
    }

    /** The id of the profile the TV remembers, or null. */
    private static String remembered() {
        // Reads against a freshly fetched household, so the answer reflects what the server
        // reports now and not a cached copy.
        return RememberedProfile.read(FrameRun.activity(), tvHousehold());
    }

    /** The catalog opened on this profile's Home. */
    private static void assertCatalogOf(String name) {
        // The home heading carries the profile's name, so waiting on it confirms which profile
        // opened; the selected Home tab confirms the catalog landed on Home and not another tab.
        FrameRun.await(name + "’s home");
        assertTrue(FrameRun.find("Home").isSelected());
    }

    /** T1: the launcher hands a TV to TvActivity, which shows the pairing QR code and code. */
    @Test
    public void startOnTvShowsPairing() {
        FrameRun.start();
        // A start on a TV must be routed to TvActivity rather than to any other activity.
        assertEquals(TvActivity.class, FrameRun.activity().getClass());
        FrameRun.await(PAIRING);
        ImageView qr = (ImageView) FrameRun.find("Scan to sign in to FRAME");
        // A zero-width bitmap would mean the QR code was never drawn.
        assertTrue(((BitmapDrawable) qr.getDrawable()).getBitmap().getWidth() > 0);
        // The pairing code is shown as two groups of three digits, such as "123 456".
        assertTrue(FrameRun.texts().stream().anyMatch(text -> text.matches("\\d{3} \\d{3}")));
    }

    /** T2: a phone that scans the TV's QR code and approves its code signs the TV in. */
    @Test
    public void pairingWithAPhoneSignsTheTvIn() throws Exception {
        FrameRun.Client phone = FrameRun.account("tv-t2@home.example", PASSWORD, "Ann");
        FrameRun.start();
        FrameRun.await(PAIRING);
        Bitmap code = ((BitmapDrawable) ((ImageView) FrameRun.find("Scan to sign in to FRAME")).getDrawable()).getBitmap();
        // getPixels fills the array row by row with ARGB values, which is the layout
        // RGBLuminanceSource expects.
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        // PURE_BARCODE tells ZXing the bitmap holds nothing but the code, so it skips searching
        // for the code in a larger picture.
        String link = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
            new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels))),
            Map.of(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
        // The space is dropped before the code is sent, so "123 456" becomes "123456".
        String digits = FrameRun.texts().stream().filter(text -> text.matches("\\d{3} \\d{3}"))
            .findFirst().orElseThrow().replace(" ", "");
        // The invitation is the part of the link after '#'. The phone's own session approves it
        // together with the digits, and the reply's state must be "approved".
        assertEquals("approved", phone.post("/api/tv/pair", "action", "approve",
            "invitation", link.substring(link.indexOf('#') + 1), "code", digits).getString("state"));
        // Moves the clock forward so timed work on the TV can run and carry it on to the profile
        // chooser.
        FrameRun.advance(2_500);
        FrameRun.await(CHOOSER);
        assertTrue(FrameRun.shows("Ann"));
    }

    /** T3: email sign-in on the TV opens the household's profiles. */
    @Test
    public void emailSignInOpensTheProfiles() throws Exception {
        FrameRun.account("tv-t3@home.example", PASSWORD, "Ann");
        FrameRun.start();
        FrameRun.signIn("tv-t3@home.example", PASSWORD);
        FrameRun.await(CHOOSER);
        assertTrue(FrameRun.shows("Ann"));
    }

    /** T4: choose a profile to remember, it opens at the next start, and switching shows the profiles again. */
    @Test
    public void rememberedProfileOpensAndSwitchShowsTheProfiles() throws Exception {
        FrameRun.Client client = FrameRun.account("tv-t4@home.example", PASSWORD, "Ann", "Kid");
        // The second profile's id, at index 1 in household order, is read through the phone-side
        // client so it can later be compared with what the TV stored.
        String kid = client.get("/api/household?view=tv").getJSONArray("profiles").getJSONObject(1).getString("id");
        FrameRun.start();
        FrameRun.signIn("tv-t4@home.example", PASSWORD);
        // The remember option is ticked before the profile is chosen, because the choice made
        // while it is on is what gets stored.
        FrameRun.click("Remember profile on this TV");
        FrameRun.click("Kid");
        assertCatalogOf("Kid");
        assertEquals(kid, remembered());

        // A second start with no sign-in must go straight to the remembered profile's catalog.
        FrameRun.start();
        assertCatalogOf("Kid");
        FrameRun.click("Switch profile");
        FrameRun.await(CHOOSER);
    }

    /** T5: a PIN profile opens on the TV only with its PIN. */
    @Test
    public void pinUnlocksAProfile() throws Exception {
        FrameRun.Client client = FrameRun.account("tv-t5@home.example", PASSWORD, "Ann", "Kid");
        String kid = client.get("/api/household?view=tv").getJSONArray("profiles").getJSONObject(1).getString("id");
        // The PIN is set from the phone-side client, so the TV first meets it when the profile is
        // locked.
        client.post("/api/profile-pin", "action", "set", "profileId", kid, "newPin", "2468");
        FrameRun.start();
        FrameRun.signIn("tv-t5@home.example", PASSWORD);
        FrameRun.click("Kid");
        // A wrong PIN must show the error and leave the profile closed before the right one is
        // tried.
        FrameRun.type("Profile PIN", "1357");
        FrameRun.click("Open profile");
        FrameRun.await("That PIN isn't right.");
        FrameRun.type("Profile PIN", "2468");
        FrameRun.click("Open profile");
        assertCatalogOf("Kid");
        // After the right PIN, the TV session's household marks the second profile as unlocked.
        assertTrue(tvHousehold().getJSONArray("profiles").getJSONObject(1).getBoolean("unlocked"));
    }

    /** T6: signing out of the TV ends its session and returns to pairing, also at the next start. */
    @Test
    public void signOutReturnsToPairing() throws Exception {
        FrameRun.account("tv-t6@home.example", PASSWORD, "Ann");
        FrameRun.start();
        FrameRun.signIn("tv-t6@home.example", PASSWORD);
        // The first click opens the sign-out step and the second confirms it.
        FrameRun.click("Sign out of this TV");
        FrameRun.click("Sign out");
        FrameRun.await(PAIRING);
        // Pairing must still show after a restart, so the TV's session has ended and is not merely
        // hidden.
        FrameRun.start();
        FrameRun.await(PAIRING);
    }

    /**
     * T7: when the household can't be reached, the start-up failure page offers the downloads of
     * the profile last opened, and "Open downloads" opens them.
     */
    @Test
    public void unreachableHouseholdOffersTheDownloads() throws Exception {
        FrameRun.account("tv-t7@home.example", PASSWORD, "Ann");
        FrameRun.start();
        FrameRun.signIn("tv-t7@home.example", PASSWORD);
        FrameRun.click("Ann");
        JSONObject home = tvHousehold();
        // Builds the profile key OfflineDownloads files downloads under: the account id and the
        // first profile's id.
        JSONObject profile = MobilePanel.json("account_id", home.getString("account_id"),
            "id", home.getJSONArray("profiles").getJSONObject(0).getString("id"));
        Activity tv = FrameRun.activity();
        // The stub Source hands out a relay file ticket and serves fixed bytes, so the download
        // can finish with no network.
        OfflineDownloads.enqueue(tv, profile, MobilePanel.json("id", "m1", "kind", "movie", "title", "Long Night"),
            new OfflineDownloads.Source() {
                @Override public JSONObject ticket(String profileId, String id) {
                    return MobilePanel.json("format", "file", "delivery", "relay", "url", "/api/stream?t=m1");
                }

                @Override public androidx.media3.datasource.DataSource open(boolean direct, boolean hls, boolean television) {
                    return new ByteArrayDataSource("movie bytes".getBytes(StandardCharsets.UTF_8));
                }
            });
        // Waits until the stored entry reports "ready" as its _downloadState, so the offline page
        // has something to list.
        FrameRun.settle(() -> "ready".equals(OfflineDownloads.lookup(tv, profile, "m1").optString("_downloadState")), 10_000);

        // Makes the household unreachable for the next start; the finally block brings it back so
        // later tests are unaffected.
        FrameService.down(true);
        try {
            FrameRun.start();
            FrameRun.await("Couldn’t open your household");
            FrameRun.click("Open downloads");
            // "Open downloads" must switch to OfflineLibraryActivity, where the finished title is
            // listed.
            assertEquals(OfflineLibraryActivity.class, FrameRun.activity().getClass());
            FrameRun.await("Long Night");
        } finally {
            FrameService.down(false);
        }
    }
}
