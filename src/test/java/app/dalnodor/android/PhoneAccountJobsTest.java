/*
 * Tests the phone's account, household, profile and pairing tasks, starting from the app's launch.
 * Accounts, PINs and TV pairings are set up through FrameRun clients that talk HTTP to the
 * service. The app itself is driven through FrameRun, which types, clicks and waits for exact
 * on-screen text, so changing a label or message breaks these tests. appHousehold reads the
 * household through a TvHttp made in the test, because some state, such as a profile being
 * unlocked, is checked as the app's session sees it. profileId picks a profile by its position in
 * the household.
 */
package app.dalnodor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stubs.service.FrameService;

/** The phone's account, household, profile and pairing jobs, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class PhoneAccountJobsTest {
    private static final String PASSWORD = "long enough password";
    /**
     * Text the sign-in screen shows. Tests wait for it to know they are at sign-in.
     */
    private static final String SIGN_IN = "Sign in to FRAME.";
    /**
     * The household setup heading. The line break is part of the text that is matched.
     */
    private static final String NEW_HOME = "Give your home\na little character.";

    /**
     * The description of the catalog's profile switcher. Tests wait for it to confirm which
     * profile is open, and click it to switch.
     */
    private static String catalogOf(String name) {
        return "Switch profile, current profile " + name;
    }

    /** A signed-up account whose email link the service has not seen opened yet. */
    private static FrameRun.Client signUp(String email) throws Exception {
        FrameRun.service();
        FrameRun.Client client = new FrameRun.Client();
        // The account is made, but its email link isn't opened, so confirming it is left to each
        // test.
        client.post("/api/auth", "action", "signup", "email", email, "password", PASSWORD, "name", "Ann");
        return client;
    }

    /** The household as the app's own session sees it. */
    private static JSONObject appHousehold() {
        JSONObject[] reply = new JSONObject[1];
        TvHttp http = new TvHttp();
        // Only a reply that carries JSON sets reply[0]. The callback ignores the error argument.
        http.get("/api/household?view=mobile", (json, error) -> reply[0] = json);
        FrameRun.settle(() -> reply[0] != null, 10_000);
        // The TvHttp is closed only after its reply has arrived.
        http.close();
        return reply[0];
    }

    private static String profileId(FrameRun.Client client, int index) throws Exception {
        // Profiles come back in the order they were given to FrameRun.account, so index 1 is Kid
        // in the tests that make Ann and Kid.
        return client.get("/api/household?view=mobile").getJSONArray("profiles").getJSONObject(index).getString("id");
    }

    /** J1: sign in with email and password, choose a profile, and the catalog's Home opens for it. */
    @Test
    public void signInOpensTheCatalogForTheChosenProfile() throws Exception {
        FrameRun.account("phone-j1@home.example", PASSWORD, "Ann");
        FrameRun.start();
        FrameRun.await(SIGN_IN);
        FrameRun.signIn("phone-j1@home.example", PASSWORD);
        FrameRun.click("Ann");
        FrameRun.await("Ann’s home");
        // Both must hold: the Home tab is selected, and the switcher names Ann.
        assertTrue(FrameRun.find("Home").isSelected() && FrameRun.shows(catalogOf("Ann")));
    }

    /** J2: create an account; its confirmation link signs in and leads to household setup. */
    @Test
    public void createAccountThenConfirmByEmailLink() {
        FrameRun.start();
        FrameRun.click("New to FRAME? Create an account");
        FrameRun.type("Your name", "Ann");
        FrameRun.type("Email address", "phone-j2@home.example");
        FrameRun.type("Password", PASSWORD);
        FrameRun.click("Create account");
        FrameRun.await("Open the confirmation email on this phone or tablet and choose Continue in FRAME.");
        // Opening the email's link takes the place of tapping Continue in the confirmation email.
        FrameRun.open(FrameService.link("phone-j2@home.example"));
        FrameRun.await(NEW_HOME);
    }

    /** J3: forgot password sends a reset link and returns to sign-in with a note. */
    @Test
    public void forgotPasswordSendsAResetLink() throws Exception {
        FrameRun.account("phone-j3@home.example", PASSWORD, "Ann");
        FrameRun.start();
        // The email is typed on the sign-in screen before Forgot password? is pressed, and the
        // outbox check below expects the reset to go to that address.
        FrameRun.type("Email address", "phone-j3@home.example");
        FrameRun.click("Forgot password?");
        FrameRun.click("Send reset link");
        FrameRun.await("If this email has a FRAME account, you’ll receive a reset link. Open it on this device and choose Continue in FRAME.");
        // The entry must name the address, the reset kind, and the same link FrameService.link
        // gives for that email.
        assertTrue(FrameService.outbox().contains("phone-j3@home.example, reset: " + FrameService.link("phone-j3@home.example")));
    }

    /** J4: an email link opens the app at launch (confirm: signed in) and while it runs (reset). */
    @Test
    public void emailLinksOpenAtLaunchAndWhileRunning() throws Exception {
        // signUp doesn't start the app, so the first link is opened at launch.
        FrameRun.Client client = signUp("phone-j4@home.example");
        FrameRun.open(FrameService.link("phone-j4@home.example"));
        // FrameActivity is the activity that receives the launch link.
        assertEquals(FrameActivity.class, FrameRun.activity().getClass());
        FrameRun.await(NEW_HOME);
        client.post("/api/auth/recovery", "email", "phone-j4@home.example");
        // This time the app is already running, and the link follows a recovery request, so it
        // opens the new-password screen.
        FrameRun.open(FrameService.link("phone-j4@home.example"));
        FrameRun.await("Choose a new password");
    }

    /** J5: choose a new password from the reset link, then sign in with it. */
    @Test
    public void chooseANewPassword() throws Exception {
        FrameRun.Client client = FrameRun.account("phone-j5@home.example", PASSWORD, "Ann");
        client.post("/api/auth/recovery", "email", "phone-j5@home.example");
        FrameRun.open(FrameService.link("phone-j5@home.example"));
        FrameRun.type("New password", "a fresh long password");
        FrameRun.type("Confirm password", "a fresh long password");
        FrameRun.click("Save password");
        FrameRun.await("Your password was changed. Sign in with your new password.");
        FrameRun.signIn("phone-j5@home.example", "a fresh long password");
        FrameRun.await("Ann");
    }

    /**
     * J6: sign out from settings ends the session and forgets the remembered profile: a new start
     * asks to sign in, and then to choose a profile.
     */
    @Test
    public void signOutEndsTheSessionAndForgetsTheProfile() throws Exception {
        FrameRun.account("phone-j6@home.example", PASSWORD, "Ann");
        FrameRun.start();
        FrameRun.signIn("phone-j6@home.example", PASSWORD);
        FrameRun.click("Remember profile");
        FrameRun.click("Ann");
        FrameRun.click("Settings");
        FrameRun.click("Sign out");
        // The second Sign out confirms the first.
        FrameRun.click("Sign out");
        FrameRun.await(SIGN_IN);
        FrameRun.start();
        FrameRun.signIn("phone-j6@home.example", PASSWORD);
        FrameRun.await("Remember profile");
    }

    /** J7: a new account sets up its household and first profile, then chooses it. */
    @Test
    public void householdSetupMakesTheFirstProfile() throws Exception {
        FrameRun.Client client = signUp("phone-j7@home.example");
        String link = FrameService.link("phone-j7@home.example");
        // Confirms the email outside the app by calling the callback with the text after "code=",
        // which is 5 characters long. For "…?code=abc" that text is "abc". Sign-in then goes
        // straight to household setup.
        client.get("/auth/callback?code=" + link.substring(link.indexOf("code=") + 5));
        FrameRun.start();
        FrameRun.signIn("phone-j7@home.example", PASSWORD);
        FrameRun.type("Household name", "Harbour House");
        FrameRun.type("Your first profile", "Ann");
        FrameRun.click("Create your home");
        FrameRun.await("Harbour House");
        FrameRun.click("Ann");
        FrameRun.await(catalogOf("Ann"));
    }

    /** J8: the chooser's "Remember profile" opens that profile at the next start. */
    @Test
    public void rememberedProfileOpensAtTheNextStart() throws Exception {
        FrameRun.account("phone-j8@home.example", PASSWORD, "Ann", "Kid");
        FrameRun.start();
        FrameRun.signIn("phone-j8@home.example", PASSWORD);
        FrameRun.click("Remember profile");
        FrameRun.click("Kid");
        FrameRun.await(catalogOf("Kid"));
        FrameRun.start();
        FrameRun.await(catalogOf("Kid"));
    }

    /** J9: a PIN profile opens with its PIN; the owner removes a forgotten PIN with the account password. */
    @Test
    public void pinUnlocksAndTheOwnerRecoversIt() throws Exception {
        FrameRun.Client client = FrameRun.account("phone-j9@home.example", PASSWORD, "Ann", "Kid");
        // Only Kid, the second profile, gets a PIN.
        client.post("/api/profile-pin", "action", "set", "profileId", profileId(client, 1), "newPin", "2468");
        FrameRun.start();
        FrameRun.signIn("phone-j9@home.example", PASSWORD);
        FrameRun.click("Kid");
        // A wrong PIN first, so the error message is checked before the right PIN is tried.
        FrameRun.type("Profile PIN", "1357");
        FrameRun.click("Unlock profile");
        FrameRun.await("That PIN isn't right.");
        FrameRun.type("Profile PIN", "2468");
        FrameRun.click("Unlock profile");
        FrameRun.await(catalogOf("Kid"));

        // A new start keeps the session but remembers no profile, so the chooser appears without
        // signing in again.
        FrameRun.start();
        FrameRun.click("Kid");
        FrameRun.click("Forgot PIN?");
        FrameRun.type("Household owner’s account password", PASSWORD);
        FrameRun.click("Reset PIN");
        FrameRun.await(catalogOf("Kid"));
        // Reading the household after the reset shows the PIN itself was removed, not just this
        // one unlock.
        assertFalse(client.get("/api/household?view=mobile").getJSONArray("profiles").getJSONObject(1)
            .getBoolean("pin_enabled"));
    }

    /** J10: switching profile in the catalog locks the one left, so it needs its PIN again. */
    @Test
    public void switchProfileLocksThePreviousOne() throws Exception {
        FrameRun.Client client = FrameRun.account("phone-j10@home.example", PASSWORD, "Ann", "Kid");
        client.post("/api/profile-pin", "action", "set", "profileId", profileId(client, 1), "newPin", "2468");
        FrameRun.start();
        FrameRun.signIn("phone-j10@home.example", PASSWORD);
        FrameRun.click("Ann");
        // Clicking the switcher opens the chooser.
        FrameRun.click(catalogOf("Ann"));
        FrameRun.click("Kid");
        FrameRun.type("Profile PIN", "2468");
        FrameRun.click("Unlock profile");
        FrameRun.await(catalogOf("Kid"));
        // Read through the app's own session, because the unlock belongs to it.
        assertTrue(appHousehold().getJSONArray("profiles").getJSONObject(1).getBoolean("unlocked"));
        FrameRun.click(catalogOf("Kid"));
        FrameRun.click("Ann");
        FrameRun.await(catalogOf("Ann"));
        assertFalse(appHousehold().getJSONArray("profiles").getJSONObject(1).getBoolean("unlocked"));
    }

    /**
     * J11: "Pair a TV" starts the QR scanner for a result, and its link opens the pairing screen
     * (declined here); a TV's /tv/pair link opened on the phone is approved with the TV's code.
     */
    @Test
    public void pairATvFromThePhone() throws Exception {
        FrameRun.account("phone-j11@home.example", PASSWORD, "Ann");
        FrameRun.Client tv = new FrameRun.Client();
        // The TV's start reply holds the link, invitation and code used below.
        JSONObject declined = tv.post("/api/tv/pair", "action", "start");
        FrameRun.start();
        FrameRun.signIn("phone-j11@home.example", PASSWORD);
        // The catalog activity is kept, because the scanner takes its place as the current
        // activity.
        Activity phone = FrameRun.activity();
        FrameRun.click("Pair a TV");
        assertEquals(ScanActivity.class, FrameRun.activity().getClass());
        ShadowActivity.IntentForResult scan = shadowOf(phone).getNextStartedActivityForResult();
        FrameRun.activity().finish();
        FrameRun.settle();
        // The declined pairing's link comes back to the phone as the scanner's result data, as a
        // scan would.
        shadowOf(phone).receiveResult(scan.intent, Activity.RESULT_OK,
            new Intent().setData(Uri.parse(declined.getString("link"))));
        FrameRun.click("Decline");
        tv.post("/api/tv/pair", "action", "poll", "invitation", declined.getString("invitation"));
        // A poll on a declined invitation must get 410.
        assertEquals(410, tv.status);

        JSONObject pairing = tv.post("/api/tv/pair", "action", "start");
        FrameRun.open(pairing.getString("link"));
        FrameRun.type("TV code", pairing.getString("code"));
        FrameRun.click("Approve TV sign-in");
        FrameRun.await("Ann");
        // Once the phone approves, the TV's poll on that invitation must report signed_in.
        assertEquals("signed_in", tv.post("/api/tv/pair", "action", "poll",
            "invitation", pairing.getString("invitation")).getString("state"));
    }
}
