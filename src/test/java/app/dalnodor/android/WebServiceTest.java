package app.dalnodor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.service.FrameService;

/**
 * The service's rules the jobs rest on, through the app's own TvHttp: the transport contract,
 * sign-up by email link, sessions, PIN profiles and TV pairing.
 */
@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {
    private static int accounts;
    private final TvHttp app = new TvHttp();
    private final String email = "viewer" + ++accounts + "@home.example";

    @Before
    public void service() {
        FrameRun.service();
    }

    /** Runs one call of the app's and returns {reply, error}. */
    private static Object[] call(Consumer<TvHttp.Result> send) {
        Object[][] answer = new Object[1][];
        send.accept((json, error) -> answer[0] = new Object[] {json, error});
        FrameRun.settle(() -> answer[0] != null, 20_000);
        return answer[0];
    }

    private static String code(Object[] answer) {
        JSONObject reply = (JSONObject) answer[0];
        return reply == null ? null : reply.optJSONObject("error").optString("code");
    }

    private Object[] post(String path, Object... pairs) {
        return call(result -> app.post(path, MobilePanel.json(pairs), result));
    }

    private static String codeOf(String link) {
        return link.substring(link.indexOf("code=") + 5);
    }

    @Test
    public void signUpConfirmsByEmailLinkAndResetsByAnother() {
        assertNull(post("/api/auth", "action", "signup", "email", email, "password", "long enough password",
            "name", "Ann")[1]);
        assertEquals("EMAIL_NOT_CONFIRMED", code(post("/api/auth", "action", "signin", "email", email,
            "password", "long enough password")));
        String link = FrameService.link(email);
        assertEquals(FrameLinks.ORIGIN + "/auth/native-return?code=" + codeOf(link), link);
        assertEquals("signed_in", ((JSONObject) call(result -> app.exchangeEmailCode(codeOf(link), result))[0])
            .optString("action"));
        assertTrue(CookieManager.getInstance().getCookie(FrameLinks.ORIGIN).startsWith("frame-session="));
        JSONObject home = (JSONObject) call(result -> app.get("/api/household?view=mobile", result))[0];
        assertEquals(email, home.optString("email"));
        assertTrue(home.isNull("household"));
        assertEquals(0, home.optJSONArray("profiles").length());
        // A used link doesn't open again.
        assertEquals("LINK_EXPIRED", code(call(result -> app.exchangeEmailCode(codeOf(link), result))));

        assertNull(post("/api/auth/recovery", "email", "nobody@home.example")[1]);
        assertNull(post("/api/auth/recovery", "email", email)[1]);
        String reset = FrameService.link(email);
        assertEquals("reset", ((JSONObject) call(result -> app.exchangeEmailCode(codeOf(reset), result))[0])
            .optString("action"));
        // The recovery session only chooses a password, and then every session ends.
        assertEquals("SESSION_EXPIRED", code(call(result -> app.get("/api/household?view=mobile", result))));
        assertEquals("PASSWORD_TOO_SHORT", code(call(result -> app.put("/api/auth/recovery",
            MobilePanel.json("password", "short"), result))));
        assertNull(call(result -> app.put("/api/auth/recovery",
            MobilePanel.json("password", "a new long password"), result))[1]);
        assertEquals("SESSION_EXPIRED", code(call(result -> app.put("/api/auth/recovery",
            MobilePanel.json("password", "another long one"), result))));
        assertEquals("INVALID_CREDENTIALS", code(post("/api/auth", "action", "signin", "email", email,
            "password", "long enough password")));
        assertNotNull(post("/api/auth", "action", "signin", "email", email, "password", "a new long password")[0]);

        // Every success is JSON, sign-out too; unknown paths get the error shape.
        assertEquals("{}", post("/api/auth", "action", "signout")[0].toString());
        assertEquals("SESSION_EXPIRED", code(call(result -> app.get("/api/household?view=tv", result))));
        assertEquals("NOT_FOUND", code(call(result -> app.get("/api/nothing", result))));
    }

    @Test
    public void pinProfilesStayLockedUntilUnlockedInTheSession() throws Exception {
        FrameRun.account(email, "long enough password", "Ann", "Kid");
        assertEquals("SESSION_EXPIRED", code(post("/api/profile-pin", "action", "lock", "profileId", "x")));
        post("/api/auth", "action", "signin", "email", email, "password", "long enough password");
        JSONObject home = (JSONObject) call(result -> app.get("/api/household?view=mobile", result))[0];
        JSONObject household = home.getJSONObject("household");
        JSONObject kid = home.getJSONArray("profiles").getJSONObject(1);
        assertEquals(household.getString("id"), kid.getString("household_id"));
        assertTrue(household.getBoolean("can_manage"));
        assertEquals("device", household.getString("catalog_mode"));
        String id = kid.getString("id");
        assertNull(post("/api/profile-pin", "action", "set", "profileId", id, "newPin", "2468")[1]);

        // Another session of the same account finds the profile locked.
        FrameRun.Client other = new FrameRun.Client();
        other.post("/api/auth", "action", "signin", "email", email, "password", "long enough password");
        JSONObject seen = other.get("/api/household?view=tv").getJSONArray("profiles").getJSONObject(1);
        assertTrue(seen.getBoolean("pin_enabled"));
        assertFalse(seen.getBoolean("unlocked"));
        assertEquals("PROFILE_LOCKED", other.get("/api/notifications?profile=" + id)
            .getJSONObject("error").getString("code"));
        // The app's session set the PIN, so it stays unlocked there.
        assertEquals(0, ((JSONObject) call(result -> app.get("/api/notifications?profile=" + id, result))[0])
            .getInt("unread"));
        assertEquals("PIN_INCORRECT", other.post("/api/profile-pin", "action", "switch", "profileId", id,
            "pin", "1357").getJSONObject("error").getString("code"));
        assertTrue(other.post("/api/profile-pin", "action", "switch", "profileId", id,
            "pin", "2468", "includePreferences", true).has("preferences"));
        assertEquals(200, statusOf(other, "/api/notifications?profile=" + id));

        // Locking on a switch, as the app does, locks it for that session only.
        assertNull(post("/api/profile-pin", "action", "lock", "profileId", id)[1]);
        assertEquals("PROFILE_LOCKED", code(call(result -> app.get("/api/notifications?profile=" + id, result))));
        assertEquals(200, statusOf(other, "/api/notifications?profile=" + id));
        // The owner clears a forgotten PIN with the account password, after which it opens everywhere.
        assertEquals("PASSWORD_INCORRECT", code(post("/api/profile-pin", "action", "reset", "profileId", id,
            "password", "not the password")));
        assertNull(post("/api/profile-pin", "action", "reset", "profileId", id,
            "password", "long enough password")[1]);
        assertNull(call(result -> app.get("/api/notifications?profile=" + id, result))[1]);

        // Preferences merge by top-level key.
        call(result -> app.patch("/api/profiles", MobilePanel.json("profileId", id,
            "preferences", MobilePanel.json("language", "de")), result));
        JSONObject merged = (JSONObject) call(result -> app.patch("/api/profiles", MobilePanel.json("profileId", id,
            "preferences", MobilePanel.json("autoplay", false)), result))[0];
        assertEquals("de", merged.getJSONObject("preferences").getString("language"));
        assertFalse(merged.getJSONObject("preferences").getBoolean("autoplay"));
    }

    private static int statusOf(FrameRun.Client client, String path) throws Exception {
        client.get(path);
        return client.status;
    }

    @Test
    public void tvPairingSignsTheTvInOnceThePhoneApproves() throws Exception {
        FrameRun.Client phone = FrameRun.account(email, "long enough password", "Ann");
        JSONObject start = (JSONObject) post("/api/tv/pair", "action", "start")[0];
        String invitation = start.getString("invitation");
        assertTrue(FrameLinks.isPair(start.getString("link")));
        assertEquals(FrameLinks.ORIGIN + "/tv/pair#" + invitation, start.getString("link"));
        assertTrue(start.getString("code").matches("[0-9]{6}"));
        assertEquals("pending", ((JSONObject) post("/api/tv/pair", "action", "poll", "invitation", invitation)[0])
            .getString("state"));

        String wrong = start.getString("code").equals("000000") ? "111111" : "000000";
        assertEquals("PAIRING_CODE_MISMATCH", phone.post("/api/tv/pair", "action", "approve",
            "invitation", invitation, "code", wrong).getJSONObject("error").getString("code"));
        assertEquals("approved", phone.post("/api/tv/pair", "action", "approve", "invitation", invitation,
            "code", start.getString("code")).getString("state"));
        assertEquals("signed_in", ((JSONObject) post("/api/tv/pair", "action", "poll", "invitation", invitation)[0])
            .getString("state"));
        JSONObject home = (JSONObject) call(result -> app.get("/api/household?view=tv", result))[0];
        assertEquals(phone.get("/api/household?view=mobile").getString("account_id"), home.getString("account_id"));
        // The invitation is spent, and a denied one fails too.
        assertEquals("TV_PAIRING_FAILED", code(post("/api/tv/pair", "action", "poll", "invitation", invitation)));
        String denied = ((JSONObject) post("/api/tv/pair", "action", "start")[0]).getString("invitation");
        phone.post("/api/tv/pair", "action", "deny", "invitation", denied);
        assertEquals("TV_PAIRING_FAILED", code(post("/api/tv/pair", "action", "poll", "invitation", denied)));
    }
}
