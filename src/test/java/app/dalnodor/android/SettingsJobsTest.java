/*
 * End-to-end phone journeys that drive the app only through the screen and then check what the
 * stub service stored. Each test creates an account with named profiles. It may ready the service
 * through a Setup. Then it starts the activity, signs in, picks the first profile and moves by
 * clicking and typing against the labels the screen shows. Afterwards it reads the household or
 * library back over the service client to confirm the UI change was persisted. Labels are matched
 * exactly, including glyphs, arrows and double spaces, so changing a UI string breaks the matching
 * test. The app's clock moves only when a test advances it.
 */
package app.dalnodor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubs.service.Billing;
import stubs.service.FrameService;

/** The phone's settings, appearance, membership and admin jobs, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    /**
     * Used to create every account, to sign in, and as the owner password that the PIN reset asks
     * for.
     */
    private static final String PASSWORD = "long enough password";

    /** What a test readies in the service before the app starts. */
    private interface Setup {
        /**
         * Runs against the fresh account's client before the app starts, so a source or service
         * flag added here is already in place at the app's first load.
         */
        void run(FrameRun.Client client) throws Exception;
    }

    /** Starts the app, signs in to a new account with these profiles and opens the first one's catalog. */
    private static FrameRun.Client catalog(String email, String... profiles) throws Exception {
        // Same journey with nothing readied.
        return catalog(email, client -> {}, profiles);
    }

    /** The same, with the service readied first. */
    private static FrameRun.Client catalog(String email, Setup setup, String... profiles) throws Exception {
        // The account must exist and setup must have run before start, otherwise the app's first
        // fetch would miss them.
        FrameRun.Client client = FrameRun.account(email, PASSWORD, profiles);
        setup.run(client);
        FrameRun.start();
        FrameRun.signIn(email, PASSWORD);
        // profiles needs at least one name, because its first entry is picked in the chooser.
        FrameRun.click(profiles[0]);
        // Waiting for the catalog header that names the profile is the point where the catalog is
        // ready for the caller's clicks.
        FrameRun.await("Switch profile, current profile " + profiles[0]);
        return client;
    }

    /**
     * Reads the server's copy of a profile by position. These tests treat the positions as
     * creation order, for example index 1 for the profile added second.
     */
    private static JSONObject profile(FrameRun.Client client, int index) throws Exception {
        return client.get("/api/household?view=mobile").getJSONArray("profiles").getJSONObject(index);
    }

    /**
     * J18: in the categories editor a live category moves down its group, hides, another is
     * renamed, and the live list sorts Z–A; Live TV then shows the renamed one, not the hidden one.
     */
    @Test
    public void categoriesMoveHideRenameSort() throws Exception {
        // The home.m3u source gives the UK group its two live categories, UK | News and UK |
        // Sports.
        FrameRun.Client client = catalog("j18@home.example", home -> home.source("home.m3u"), "Ann");
        FrameRun.click("Settings");
        FrameRun.click("Categories");
        FrameRun.click("UK, 2 categories · 2 visible");
        FrameRun.click("Manage UK | News, Visible");
        FrameRun.click("Move down in group");
        List<String> texts = FrameRun.texts();
        // The moved category now sits below Sports in the on-screen order of texts.
        assertTrue(texts.indexOf("✓  UK | Sports   ›") < texts.indexOf("✓  UK | News   ›"));
        FrameRun.click("Manage UK | News, Visible");
        FrameRun.click("Hide category");
        FrameRun.click("Manage UK | Sports, Visible");
        FrameRun.click("Rename category");
        FrameRun.type("UK | Sports", "Sports");
        FrameRun.click("Save");
        FrameRun.click("Custom order  ▾");
        FrameRun.click("Alphabetical Z–A");
        FrameRun.await("Alphabetical Z–A  ▾");
        // The hidden category stays listed in the editor, marked ○ instead of ✓.
        assertTrue(FrameRun.shows("○  UK | News   ›"));
        // The Z–A choice is saved per content kind, here as "za" under live.
        assertEquals("za", profile(client, 0).getJSONObject("preferences").getJSONObject("categorySort").getString("live"));
        FrameRun.click("Live TV");
        // Live TV uses the renamed label and leaves out the hidden category.
        FrameRun.await("Sports");
        assertFalse(FrameRun.shows("UK | News"));
    }

    /**
     * J19: a new group takes a live category, which the categories editor then shows in it;
     * turning grouping off leaves one flat list.
     */
    @Test
    public void categoryGroupsCreateAssignAndTurnOff() throws Exception {
        FrameRun.Client client = catalog("j19@home.example", home -> home.source("home.m3u"), "Ann");
        FrameRun.click("Settings");
        FrameRun.click("Categories");
        FrameRun.click("Manage groups");
        FrameRun.click("Create group");
        FrameRun.type("Group name", "Evening news");
        FrameRun.click("Save group");
        FrameRun.click("Choose categories");
        FrameRun.click("UK | News, TV channels, Not selected");
        // Waiting for the row's label to flip to Selected confirms the assignment before leaving.
        FrameRun.await("UK | News, TV channels, Selected");
        FrameRun.click("Back");
        // The new group's row counts the one category it took.
        FrameRun.click("Evening news, 1 category · 1 visible");
        FrameRun.await("✓  UK | News   ›");
        FrameRun.click("Manage groups");
        // Switches grouping off; the note awaited next confirms the flat view.
        FrameRun.click("Grouped categories");
        FrameRun.click("Back");
        FrameRun.await("Turning groups off shows one flat category list. Your groups are kept.");
        // Sports, which belongs to no custom group, appears in the single flat list.
        assertTrue(FrameRun.shows("✓  UK | Sports   ›"));
        assertFalse(profile(client, 0).getJSONObject("preferences").getJSONObject("categoryGroups").getBoolean("enabled"));
    }

    /**
     * J36: the gear opens settings inline over the catalog, whose tabs stay; its own tabs switch,
     * the utilities row is below, and Back closes it.
     */
    @Test
    public void settingsShellOpensInlineWithTabsAndUtilities() throws Exception {
        catalog("j36@home.example", "Ann");
        FrameRun.click("Settings");
        // The settings tagline confirms the inline settings are open.
        FrameRun.await("A home, the way you like it.");
        assertTrue(FrameRun.shows("Pair an Android TV"));
        // The catalog's tab is still shown under the open settings.
        assertTrue(FrameRun.shows("Home"));
        FrameRun.click("Household");
        FrameRun.await("Household name");
        // Back closes only the settings, leaving the catalog and its profile header.
        FrameRun.pressBack();
        assertTrue(FrameRun.shows("Switch profile, current profile Ann"));
        assertFalse(FrameRun.shows("Household name"));
        assertFalse(FrameRun.shows("A home, the way you like it."));
    }

    /**
     * J37: the owner adds a source, sets its refresh interval, edits its connection, moves the
     * library to the Cloud Database and refreshes it there, then removes the source.
     */
    @Test
    public void sourcesAddIntervalEditStorageRefreshRemove() throws Exception {
        // Turns the Cloud Database storage option on for this account before the app starts.
        FrameRun.Client client = catalog("j37@home.example", home -> FrameService.cloudDatabase("j37@home.example"), "Ann");
        FrameRun.click("Settings");
        FrameRun.click("Add source");
        FrameRun.type("Source name", "Home IPTV");
        // Points the source at a playlist served by the stub service itself.
        FrameRun.type("Provider URL", FrameService.ORIGIN + "/provider/home.m3u");
        FrameRun.type("Username", "home");
        FrameRun.type("Password", "secret");
        FrameRun.click("Allow FRAME to relay my provider's media for playback");
        FrameRun.click("Connect");
        FrameRun.click("Home IPTV");
        // A new source starts with a 12 hour interval, and picking 24 is then shown on the
        // source's row.
        FrameRun.click("Refresh interval · 12 hours");
        FrameRun.click("24");
        FrameRun.click("Home IPTV");
        FrameRun.await("Refresh interval · 24 hours");
        FrameRun.click("Edit connection");
        FrameRun.type("Source name", "Living room IPTV");
        FrameRun.click("Save connection");
        FrameRun.click("Change library storage");
        FrameRun.click("Cloud Database");
        FrameRun.await("Cloud Database · Content is loaded and refreshed in the cloud.");
        FrameRun.click("Living room IPTV");
        FrameRun.click("Refresh library");
        // The panel polls the refresh every 4.5 s of the app's clock, which moves only when moved.
        FrameRun.settle(() -> {
            FrameRun.advance(500);
            return FrameRun.texts().stream().anyMatch(text -> text.startsWith("Done · 100% · "));
        }, 20_000);
        // Confirms the storage change reached the household, not only the panel.
        assertEquals("cloud", client.get("/api/household?view=mobile").getJSONObject("household").getString("catalog_mode"));
        FrameRun.click("Remove source");
        FrameRun.click("Remove");
        FrameRun.await("No sources connected yet.");
    }

    /** J38: the owner renames the household. */
    @Test
    public void ownerRenamesTheHousehold() throws Exception {
        FrameRun.Client client = catalog("j38@home.example", "Ann");
        FrameRun.click("Settings");
        FrameRun.click("Household");
        FrameRun.type("Household name", "Lighthouse");
        FrameRun.click("Save household name");
        FrameRun.await("This name appears for everyone in your household.");
        // The server must now hold the new name, not just the text field.
        assertEquals("Lighthouse", client.get("/api/household?view=mobile").getJSONObject("household").getString("name"));
    }

    /**
     * J39: add a profile; rename, source, picture and audio language; set a PIN, then reset it
     * with the owner's password.
     */
    @Test
    public void profilesAddEditPictureLanguagesAndPin() throws Exception {
        FrameRun.Client client = catalog("j39@home.example", "Ann");
        // Added after the app started, so the app only sees it when the profile settings load it
        // later. The returned id is checked at the end.
        String source = client.source("home.m3u");
        FrameRun.click("Settings");
        FrameRun.click("Profiles");
        FrameRun.click("Add profile");
        FrameRun.type("Profile name", "Cleo");
        FrameRun.click("Create profile");
        // The new profile is offered in the profile chooser; Ann goes on.
        FrameRun.click("Ann");
        FrameRun.click("Settings");
        FrameRun.click("Profiles");
        FrameRun.type("Name for your current profile", "Annie");
        FrameRun.click("Save profile");
        // The source added above is offered here under the name Home IPTV.
        FrameRun.click("Assign IPTV source");
        FrameRun.click("Home IPTV");
        FrameRun.click("Save profile source");
        FrameRun.type("Profile picture URL", "https://images.example/annie.png");
        FrameRun.click("Save picture");
        FrameRun.click("Preferred audio language · English");
        FrameRun.click("German");
        FrameRun.await("Preferred audio language · German");
        // First sets PIN 1234. The second pass uses Forgot PIN with the owner password to set 5678
        // without the old PIN.
        FrameRun.click("Profile PIN");
        FrameRun.type("New PIN (4–6 digits)", "1234");
        FrameRun.click("Save PIN");
        FrameRun.click("Profile PIN");
        FrameRun.click("Forgot PIN");
        FrameRun.type("Household owner password", PASSWORD);
        FrameRun.type("New PIN (4–6 digits)", "5678");
        FrameRun.click("Save PIN");
        // The profiles tab's tagline shows once the last save closes the PIN dialog.
        FrameRun.await("Everyone has their own taste.");

        JSONObject annie = profile(client, 0), cleo = profile(client, 1);
        assertEquals("Annie", annie.getString("name"));
        assertEquals(source, annie.getString("source_id"));
        assertEquals("Cleo", cleo.getString("name"));
        assertEquals("https://images.example/annie.png", annie.getJSONObject("preferences").getString("avatarUrl"));
        assertEquals("de", annie.getJSONObject("preferences").getString("language"));
        // A switch with the reset PIN must succeed. client.status holds the HTTP status of the
        // client's last request.
        client.post("/api/profile-pin", "action", "switch", "profileId", annie.getString("id"), "pin", "5678");
        assertEquals(200, client.status);
    }

    /** J40: appearance: a catalog theme, the player style, subtitle size and effects. */
    @Test
    public void appearanceThemePlayerSubtitlesEffects() throws Exception {
        FrameRun.Client client = catalog("j40@home.example", "Ann");
        FrameRun.click("Settings");
        FrameRun.click("Appearance");
        FrameRun.click("Floating dock");
        FrameRun.click("Subtitle size · Medium (default)");
        FrameRun.click("Large");
        // Cool animations starts on, so this click saves it as false.
        FrameRun.click("Cool animations");
        FrameRun.click("Theme · Device preference (default)");
        FrameRun.click("Velvet");
        FrameRun.await("Theme · Velvet");
        // The chosen theme is applied to the live activity's colors at once.
        assertEquals(0xff14101a, MobileTheme.of(FrameRun.activity()).bg);
        JSONObject prefs = profile(client, 0).getJSONObject("preferences");
        // The player style label Floating dock is stored as "dock".
        assertEquals("dock", prefs.getString("playerAppearance"));
        assertEquals("large", prefs.getString("subtitleSize"));
        assertFalse(prefs.getBoolean("coolAnimations"));
    }

    /** J41: playback: autoplay and the buffer length are saved to the profile. */
    @Test
    public void playbackAutoplayBufferLanguage() throws Exception {
        FrameRun.Client client = catalog("j41@home.example", "Ann");
        FrameRun.click("Settings");
        FrameRun.click("Playback");
        // Autoplay starts off, so one click saves it as true.
        FrameRun.click("Play the next episode automatically");
        FrameRun.click("Playback buffer · Short (default)");
        FrameRun.click("Long (200%)");
        FrameRun.await("Playback buffer · Long (200%)");
        JSONObject prefs = profile(client, 0).getJSONObject("preferences");
        assertTrue(prefs.getBoolean("autoplay"));
        assertEquals("long", prefs.getString("bufferLength"));
    }

    /**
     * J42: membership shows the plans unpaid with nothing to buy; once billing takes payments,
     * checkout opens the provider's page in the browser; the owner chooses the active profiles.
     */
    @Test
    public void membershipPlansCheckoutAndActiveProfiles() throws Exception {
        FrameRun.Client client = catalog("j42@home.example", "Ann", "Ben");
        FrameRun.click("Settings");
        FrameRun.click("Subscription");
        FrameRun.click("Manage subscription");
        FrameRun.await("No active plan");
        assertTrue(FrameRun.shows("Plus"));
        // With billing not taking payments, plans are listed but no subscribe button is offered.
        assertFalse(FrameRun.shows("Subscribe to Plus"));
        Billing.open("j42@home.example", "test");
        // Reopening the page loads the plans again, now with billing open.
        FrameRun.click("Manage subscription");
        FrameRun.click("Subscribe to Plus");
        // Checkout leaves the app: the next started activity is a view intent to the provider's
        // page.
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("checkout.stripe.com", browser.getData().getHost());
        FrameRun.click("Choose profiles");
        FrameRun.click("Ben");
        // After saving, the server marks the profile at index 1 as plan_locked and leaves index 0
        // unlocked.
        FrameRun.click("Save selection");
        FrameRun.await("Choose profiles");
        assertTrue(profile(client, 1).getBoolean("plan_locked"));
        assertFalse(profile(client, 0).getBoolean("plan_locked"));
    }

    /** J43: the changelog lists the releases of the mobile config. */
    @Test
    public void changelogListsReleases() throws Exception {
        catalog("j43@home.example", "Ann");
        FrameRun.click("Settings");
        FrameRun.click("Changelog");
        // The awaited release number and its note come from the releases in the mobile config.
        FrameRun.await("0.5.6");
        assertTrue(FrameRun.shows("Downloads resume after the app restarts."));
    }

    /** J44: an admin's settings link to the admin panel, which opens in the browser. */
    @Test
    public void adminPanelOpensInTheBrowser() throws Exception {
        // Makes this account an admin, so its settings show the admin panel entry.
        catalog("j44@home.example", home -> FrameService.admin("j44@home.example"), "Ann");
        FrameRun.click("Settings");
        FrameRun.click("Admin panel ↗");
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The link opens in the browser with the URL the service gives, not inside the app.
        assertEquals(Uri.parse("https://console.example/admin"), browser.getData());
    }

    /** J45: choosing Deutsch in the utilities row recreates the screen in German. */
    @Test
    public void interfaceLanguageRecreatesInGerman() throws Exception {
        catalog("j45@home.example", "Ann");
        FrameRun.click("Settings");
        FrameRun.click("Interface language · Device preference");
        FrameRun.click("Deutsch");
        // The same settings tab comes back, its texts from de.json.
        FrameRun.await("Sprache der Oberfläche · Deutsch");
        assertTrue(FrameRun.shows("Ein Zuhause, wie es dir gefällt."));
        // A catalog tab label, showing that the German texts reach beyond settings.
        assertTrue(FrameRun.shows("Meine Sachen"));
    }

    /**
     * J46: the onboarding guide, revisited from profile settings: subtitles off, Metropolis as a
     * favorite, a new list holding it, the list on Home; Open FRAME shows the list's row.
     */
    @Test
    public void onboardingGuideLanguagesFavoriteListHome() throws Exception {
        FrameRun.Client client = catalog("j46@home.example", home -> home.source("home.m3u"), "Ann");
        FrameRun.click("Settings");
        FrameRun.click("Profiles");
        FrameRun.click("Revisit onboarding");
        FrameRun.click("Let’s set it up");
        FrameRun.click("Subtitles · English");
        FrameRun.click("Off");
        FrameRun.click("Save & continue");
        FrameRun.type("Search your library", "Metro");
        // The clock stands still until moved, so the search for the typed text needs this 300 ms
        // to advance.
        FrameRun.advance(300);
        FrameRun.click("Metropolis");
        // Picking the match again before the favorite's reply redraws the step; Add favorite still works.
        FrameRun.find("Add favorite").performClick();
        FrameRun.find("Metropolis").performClick();
        FrameRun.settle();
        FrameRun.click("Add favorite");
        FrameRun.click("Continue");
        FrameRun.type("New list name", "Silent films");
        FrameRun.click("Create list");
        FrameRun.click("Add title to list");
        FrameRun.click("Add Silent films to Home");
        FrameRun.click("Open FRAME");
        // The list's row title appears in capitals on Home.
        FrameRun.await("SILENT FILMS");

        JSONObject ann = profile(client, 0), prefs = ann.getJSONObject("preferences");
        assertEquals("completed", prefs.getJSONObject("onboarding").getString("status"));
        assertEquals("off", prefs.getString("subtitles"));
        JSONObject mine = client.get("/api/library?profile=" + ann.getString("id") + "&section=personal");
        JSONObject list = mine.getJSONArray("lists").getJSONObject(0);
        // The new list holds the title that was made a favorite, checked as the first id in each.
        assertEquals(mine.getJSONArray("favorites").getString(0), list.getJSONArray("content_ids").getString(0));
        // Home rows name a list as "list:" followed by its id.
        assertTrue(prefs.getJSONArray("homeRows").toString().contains("list:" + list.getString("id")));
    }

    /**
     * J50: while a season is on, the start fetches the themes and the season's SVG decoration
     * shows over the sign-in screen; the catalog themes are kept for the appearance choices.
     */
    @Test
    public void seasonalDecorationShowsDuringASeason() throws Exception {
        // Starts only the service, with no account, so the app stops at sign-in.
        FrameRun.service();
        // A season that began a minute ago and runs two more minutes, so it is active when the app
        // starts.
        FrameService.season("halloween", System.currentTimeMillis() - 60_000, System.currentTimeMillis() + 120_000);
        Activity activity = FrameRun.start();
        FrameRun.await("Sign in to FRAME.");
        // The decoration view is found by its tag anywhere in the window.
        View decorations = activity.getWindow().getDecorView().findViewWithTag("frame-seasonal-decorations");
        assertEquals(View.VISIBLE, decorations.getVisibility());
        // The themes fetched at start are kept, Velvet first, for the appearance choices.
        assertEquals("Velvet", MobileTheme.catalog(activity).getJSONObject(0).getString("name"));
    }

    /**
     * J51: a fresh start plays the opening animation with its sound once the window shows (the
     * media volume raised, the sample loaded), and the animation leaves after its 1.5 s.
     */
    @Test
    public void openingAnimationPlaysItsSoundAndLeaves() throws Exception {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // A non-zero media volume, set before start so the opening sound has volume to play at.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 8, 0);
        View decor = FrameRun.start().getWindow().getDecorView();
        // The opening animation is the last child added to the decor view, so it sits on top.
        View opening = ((ViewGroup) decor).getChildAt(((ViewGroup) decor).getChildCount() - 1);
        // Reaches the private sound helper and its SoundPool, so the shadow can report the sample
        // as loaded.
        Field sound = StartupBrandView.class.getDeclaredField("sound"), pool = OpeningSound.class.getDeclaredField("pool");
        sound.setAccessible(true);
        pool.setAccessible(true);
        ShadowSoundPool player = shadowOf((SoundPool) pool.get(sound.get(opening)));
        // Reports the opening sample as loaded successfully, as the real SoundPool would.
        player.notifyResourceLoaded(R.raw.frame_opening, true);
        // The window shows (Robolectric's window manager leaves it hidden from its views), and
        // the animation runs on the clock to its end.
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.callInstanceMethod(decor, "getViewRootImpl"),
            "dispatchAppVisibility", ClassParameter.from(boolean.class, true));
        // Done once the opening view has removed itself from the decor view.
        FrameRun.settle(() -> opening.getParent() == null, 30_000);
        // The sample was played, not just loaded.
        assertTrue(player.wasResourcePlayed(R.raw.frame_opening));
    }

    /**
     * J52: an admin edits a label in place and publishes it; a publish over someone else's newer
     * text is refused (TEXT_CONFLICT) and the newest text loads; restoring the default clears it.
     */
    @Test
    public void siteTextEditPublishConflictRestore() throws Exception {
        FrameRun.Client client = catalog("j52@home.example", home -> FrameService.admin("j52@home.example"), "Ann");
        FrameRun.click("Settings");
        FrameRun.click("Edit interface text");
        // The first publish succeeds and shows the new text in place.
        edit("FRAME on your device", "FRAME on this phone");
        FrameRun.await("FRAME on this phone");
        // Another writer publishes revision 1 first, making the app's copy out of date.
        client.call("PUT", "/api/site-text", new JSONObject().put("key", "settings.install")
            .put("body", "FRAME in the living room").put("style", "default").put("revision", 1));
        assertEquals(200, client.status);
        // This publish is based on the older text, so it is refused and the newest text loads in
        // its place.
        edit("FRAME on this phone", "FRAME here");
        FrameRun.await("FRAME in the living room");
        // Long-pressing the label again reopens its editor, where Restore default clears the
        // published text.
        FrameRun.find("FRAME in the living room").performLongClick();
        FrameRun.click("Restore default");
        FrameRun.await("FRAME on your device");
        // After restoring, the key remains with a null body.
        assertTrue(client.get("/api/site-text").getJSONObject("settings.install").isNull("body"));
        // Leaves the interface text editing mode.
        FrameRun.click("Stop editing interface text");
    }


    /** Opens the editor of the label showing this text, and publishes that one instead. */
    private static void edit(String label, String text) {
        // A long press on the label opens its text editor. The label must be showing when this is
        // called.
        FrameRun.find(label).performLongClick();
        FrameRun.type("Published text", text);
        FrameRun.click("Publish");
    }
}
