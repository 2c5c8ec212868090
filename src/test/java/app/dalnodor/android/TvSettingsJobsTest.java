/*
 * Robolectric tests of the TV's settings sheet, driven by the labels and content descriptions of
 * its rows from sign-in onwards. catalog() creates an account with the home.m3u source, signs in
 * and waits for Ann's home, and the tests then click rows and options by their text. Results are
 * checked on the service through preferences() or the household view, or on the activity's theme
 * and display density. The sources test builds its account without a source, because it adds one
 * through the settings rows.
 */
package app.dalnodor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.service.FrameService;

/** The television's settings, theme, interface size and language, and sources, from its start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = FrameRun.TV)
public class TvSettingsJobsTest {
    /**
     * Used both to create each account and to sign in to it.
     */
    private static final String PASSWORD = "long enough password";

    /** Starts the TV, signs in by email to a new account with a source and opens Ann's catalog. */
    private static FrameRun.Client catalog(String email) throws Exception {
        // The profile is named "Ann" so that the click on "Ann" below opens it.
        FrameRun.Client client = FrameRun.account(email, PASSWORD, "Ann");
        client.source("home.m3u");
        FrameRun.start();
        FrameRun.signIn(email, PASSWORD);
        FrameRun.click("Ann");
        // Waits for Ann's home so that every test starts its clicks on a loaded catalog.
        FrameRun.await("Ann’s home");
        return client;
    }

    private static JSONObject preferences(FrameRun.Client client) throws Exception {
        // The first profile's preferences object; getJSONObject throws JSONException when it is
        // absent, which fails the test.
        return client.get("/api/household?view=tv").getJSONArray("profiles").getJSONObject(0).getJSONObject("preferences");
    }

    /**
     * T9: Settings opens from the rail with the focus on a row; playback preferences are picked
     * and toggled, each saved to the profile; Back closes the sheet.
     */
    @Test
    public void settingsSavePlaybackPreferences() throws Exception {
        // Touch mode is turned off as with a D-pad, so that rows take focus and findFocus below
        // can return a row.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        FrameRun.Client client = catalog("tv-t9@home.example");
        FrameRun.click("Settings");
        // A row's content description joins its label and current value, here "Theme" and the
        // default "Dark".
        assertEquals("Theme, Dark", FrameRun.find("Theme").getRootView().findFocus().getContentDescription());
        FrameRun.click("Subtitle size");
        FrameRun.click("Large");
        FrameRun.click("Play next episode automatically");
        FrameRun.click("Playback buffer");
        FrameRun.click("Long (200%)");
        // Waiting for the toggled row to read "On" comes before the service is read for the saved
        // values.
        FrameRun.await("Play next episode automatically, On");
        assertTrue(FrameRun.shows("Subtitle size, Large"));
        JSONObject prefs = preferences(client);
        assertEquals("large", prefs.getString("subtitleSize"));
        assertTrue(prefs.getBoolean("autoplay"));
        // The option "Long (200%)" is saved under the short value "long".
        assertEquals("long", prefs.getString("bufferLength"));
        FrameRun.pressBack();
        // Once Back has closed the sheet, its title "Playback · Ann" is no longer shown.
        assertFalse(FrameRun.shows("Playback · Ann"));
    }

    /** T10: the Theme row opens Appearance; a catalog theme repaints the TV and the row names it. */
    @Test
    public void themeFromTheCatalogRepaintsTheTv() throws Exception {
        catalog("tv-t10@home.example");
        FrameRun.click("Settings");
        FrameRun.click("Theme");
        FrameRun.click("Paper");
        FrameRun.await("Theme, Paper");
        MobileTheme theme = MobileTheme.of(FrameRun.activity());
        // "Paper" must be a light theme, and its background is compared as an ARGB int.
        assertTrue(theme.light);
        assertEquals(0xfff7f3ea, theme.bg);
    }

    /**
     * T11 (and J45 on the TV): a larger interface size and then Deutsch each recreate the TV on
     * the same profile, with the catalog's Movies tab kept and Settings open again.
     */
    @Test
    public void interfaceSizeAndLanguageKeepTheView() throws Exception {
        catalog("tv-t11@home.example");
        // The density before any change; at 115% a density of 2.0 should become 2.3, within 0.02.
        float density = FrameRun.activity().getResources().getDisplayMetrics().density;
        FrameRun.click("Movies");
        FrameRun.await("UK | Films");
        FrameRun.click("Settings");
        FrameRun.click("Interface size");
        FrameRun.click("115%");
        FrameRun.await("Interface size, 115%");
        // The density is read through a view of the recreated screen, not through the activity
        // from before the change.
        assertEquals(density * 1.15f, FrameRun.find("Movies").getResources().getDisplayMetrics().density, 0.02f);
        // The Movies tab's "UK | Films" must still show after the recreation.
        assertTrue(FrameRun.shows("UK | Films"));
        FrameRun.click("Interface language");
        FrameRun.click("Deutsch");
        // The row's label now reads in German, which shows that the language was applied.
        FrameRun.await("Sprache der Oberfläche, Deutsch");
        assertTrue(FrameRun.shows("Einstellungen"));
        assertTrue(FrameRun.shows("UK | Films"));
    }

    /**
     * T12: on the TV the owner adds a source through its field rows, sets its refresh interval
     * and makes it the profile's source.
     */
    @Test
    public void sourcesAddIntervalAndProfileSource() throws Exception {
        // No source here, since this test adds one through the settings rows.
        FrameRun.Client client = FrameRun.account("tv-t12@home.example", PASSWORD, "Ann");
        FrameRun.start();
        FrameRun.signIn("tv-t12@home.example", PASSWORD);
        FrameRun.click("Ann");
        FrameRun.click("Settings");
        FrameRun.click("Your sources");
        FrameRun.click("Add source");
        enter("Source name", "Den IPTV");
        // The provider URL points at FrameService's own origin, so the new source reads home.m3u
        // from there.
        enter("Provider URL", FrameService.ORIGIN + "/provider/home.m3u");
        enter("Username", "home");
        enter("Password", "secret");
        // The relay consent is ticked before "Connect".
        FrameRun.click("Allow FRAME to relay my provider's media for playback");
        FrameRun.click("Connect");
        FrameRun.click("Den IPTV");
        // The row's label gives the current interval, 12 hours, and choosing "48" changes it.
        FrameRun.click("Refresh interval · 12 hours");
        FrameRun.click("48");
        // The profile starts on all household sources; choosing "Den IPTV" sets the profile's
        // source to the one just added.
        FrameRun.click("Profile source · All household sources");
        FrameRun.click("Den IPTV");
        FrameRun.await("Profile source · Den IPTV");
        JSONObject home = client.get("/api/household?view=tv");
        // Index 0 is the only source, the one added above.
        JSONObject source = home.getJSONArray("sources").getJSONObject(0);
        assertEquals(48, source.getInt("sync_interval_hours"));
        // The profile's source_id must be the id of the new source.
        assertEquals(source.getString("id"), home.getJSONArray("profiles").getJSONObject(0).getString("source_id"));
    }

    /** Activates a field's row and types its value in the editor it opens. */
    private static void enter(String field, String value) {
        // The field's row is clicked, its editor is typed into under the same label, then "Next"
        // moves on, or "Done" after "Password", the last field.
        FrameRun.click(field);
        FrameRun.type(field, value);
        FrameRun.click(field.equals("Password") ? "Done" : "Next");
    }
}
