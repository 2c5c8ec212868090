/*
 * Runs the catalog end to end on a TV configuration with a remote instead of touch. enter creates
 * an account with a playlist source, signs in, opens its profile and waits until a known title
 * shows, which means the import finished. focused and moveTo read and steer focus by the view's
 * name, so each test can assert where focus lands after every key press.
 */
package app.dalnodor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The catalog's jobs on a TV, from the app's start: a new user whose household has a source
 * signs in with email and picks a profile, and browses with the remote.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = FrameRun.TV)
public class TvCatalogJobsTest {
    @Before public void remote() {
        // The device copy of the catalog is cleared so each test imports its source afresh.
        TvCatalog.clearDeviceCache(RuntimeEnvironment.getApplication());
        // A remote, not a touch screen: focus shows and the D-pad moves it.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
    }

    private static void enter(String email) throws Exception {
        FrameRun.account(email, CatalogJobsTest.PASSWORD, "Ann").source("home.m3u");
        FrameRun.start();
        FrameRun.signIn(email, CatalogJobsTest.PASSWORD);
        FrameRun.click("Ann");
        FrameRun.await("Night Train");
    }

    /** What the focused view is called: its description, else its text. */
    private static String focused() {
        // Returns an empty string when nothing has focus, so comparisons never meet null.
        View view = FrameRun.activity().getWindow().getDecorView().findFocus();
        if (view == null) return "";
        CharSequence name = view.getContentDescription() != null ? view.getContentDescription()
            : view instanceof TextView ? ((TextView) view).getText() : "";
        return name.toString();
    }

    /** Presses a D-pad key until this view has focus. */
    private static void moveTo(String name, int key) {
        // Gives up after 12 presses and reports where focus is, so a wrong direction fails instead
        // of looping forever.
        for (int presses = 0; !focused().equals(name); presses++) {
            if (presses == 12) throw new AssertionError("Focus never reached " + name + ", it is on " + focused());
            FrameRun.press(key);
        }
    }

    /**
     * T8: the remote moves through the rail, a category and its cards, opens a title and comes
     * back to its card; a theme change rebuilds the catalog on the same title and tab. J14 on a
     * TV: Share shows the title's link as a QR code.
     */
    @Test public void browseWithTheRemote() throws Exception {
        enter("remote@home.example");
        // The first LEFT leaves the content for the rail, where UP then walks to Movies.
        FrameRun.press(KeyEvent.KEYCODE_DPAD_LEFT);
        moveTo("Movies", KeyEvent.KEYCODE_DPAD_UP);
        FrameRun.press(KeyEvent.KEYCODE_DPAD_CENTER);
        FrameRun.press(KeyEvent.KEYCODE_DPAD_RIGHT);
        moveTo("UK | Films", KeyEvent.KEYCODE_DPAD_DOWN);
        FrameRun.press(KeyEvent.KEYCODE_DPAD_CENTER);
        FrameRun.await("The Quiet Field");
        // Opening the category puts focus on the "Arrival" card, not on the title that was
        // awaited.
        assertEquals("Arrival", focused());
        moveTo("The Quiet Field", KeyEvent.KEYCODE_DPAD_RIGHT);
        FrameRun.press(KeyEvent.KEYCODE_DPAD_CENTER);
        // Opening a title focuses Play, and back must return focus to the card that opened it.
        assertEquals("Play", focused());
        FrameRun.pressBack();
        assertEquals("The Quiet Field", focused());
        FrameRun.press(KeyEvent.KEYCODE_DPAD_CENTER);

        FrameRun.click("Share");
        ImageView qr = (ImageView) FrameRun.find("Scan to open this FRAME title on your phone");
        assertTrue(((BitmapDrawable) qr.getDrawable()).getBitmap().getWidth() > 0);
        FrameRun.pressBack();

        FrameRun.click("Settings");
        FrameRun.click("Theme");
        FrameRun.click("Light");
        FrameRun.pressBack();
        // The theme change must actually apply light mode; the rebuilt catalog must show the same
        // title's detail line and then go back to the same category, not to Home.
        assertTrue(MobileTheme.of(FrameRun.activity()).light);
        FrameRun.await("2021 · HD · 105 min");
        FrameRun.pressBack();
        FrameRun.await("UK | Films");
        assertFalse(FrameRun.shows("Ann’s home"));
    }

    /**
     * T13: from TV settings, the Categories window hides a category and the Category groups
     * window turns grouping off; the Live tab then lists the rest without groups.
     */
    @Test public void categoryWindows() throws Exception {
        enter("windows@home.example");
        FrameRun.click("Settings");
        FrameRun.click("Categories");
        FrameRun.type("Find a category…", "sports");
        // The item's description includes its visibility, so awaiting the "Hidden" form confirms
        // the change was applied.
        FrameRun.click("Manage UK | Sports, Visible");
        FrameRun.click("Hide category");
        FrameRun.await("Manage UK | Sports, Hidden");
        FrameRun.pressBack();
        FrameRun.click("Category groups");
        FrameRun.click("Grouped categories");
        // The switch is found by its description and must be off after the click.
        assertFalse(((Switch) FrameRun.find("Grouped categories")).isChecked());
        FrameRun.pressBack();
        FrameRun.pressBack();
        FrameRun.click("Live TV");
        FrameRun.await("UK | News");
        // The hidden category is gone and the group heading "UK" is no longer shown, so channels
        // are listed without groups.
        assertFalse(FrameRun.shows("UK | Sports"));
        assertFalse(FrameRun.shows("UK"));
    }
}
