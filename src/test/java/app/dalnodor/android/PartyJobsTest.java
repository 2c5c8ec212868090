package app.dalnodor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.BlockingQueue;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.service.FrameService;

/**
 * The watch party and its voice chat on the phone, from the app's start. The other member is the
 * test's own client of the service, in a household of its own with the same provider's source.
 */
@RunWith(RobolectricTestRunner.class)
public class PartyJobsTest {
    private static final String PASSWORD = "long enough password";

    @Before public void emptyDevice() {
        // The device copy's database outlives a test.
        TvCatalog.clearDeviceCache(RuntimeEnvironment.getApplication());
    }

    /** A household with the provider's source, on the plan that hosts parties. */
    private static FrameRun.Client household(String email, String name) throws Exception {
        FrameRun.Client client = FrameRun.account(email, PASSWORD, name);
        client.source("home.m3u");
        FrameService.plan(email, "household");
        return client;
    }

    /** The app signed in as Ann, on Home once the library has come. */
    private static void signIn(String email) {
        FrameRun.start();
        FrameRun.signIn(email, PASSWORD);
        FrameRun.click("Ann");
        FrameRun.await("Arrival");
    }

    /** The other member: its client, room, member id and the events its stream brings. */
    private static final class Guest {
        final FrameRun.Client client;
        final String room, member;
        final BlockingQueue<JSONObject> events;

        Guest(FrameRun.Client client, JSONObject entered) throws Exception {
            this.client = client;
            room = entered.getString("roomId");
            member = entered.getString("memberId");
            events = client.listen("/api/party/events?roomId=" + room + "&memberId=" + member);
        }

        JSONObject act(String action, Object... extra) throws Exception {
            Object[] pairs = new Object[extra.length + 6];
            System.arraycopy(new Object[] {"action", action, "roomId", room, "memberId", member}, 0, pairs, 0, 6);
            System.arraycopy(extra, 0, pairs, 6, extra.length);
            return client.post("/api/party", pairs);
        }

        /** Waits for an event of this name whose data passes the test, dropping those before it. */
        JSONObject await(String event, Predicate<JSONObject> test) {
            JSONObject[] found = new JSONObject[1];
            FrameRun.settle(() -> {
                for (JSONObject next; found[0] == null && (next = events.poll()) != null; ) {
                    if (next.optString("event").equals(event) && test.test(next.optJSONObject("data"))) {
                        found[0] = next.optJSONObject("data");
                    }
                }
                return found[0] != null;
            }, 10_000);
            return found[0];
        }
    }

    private static String profileId(FrameRun.Client client) throws Exception {
        return client.get("/api/household?view=mobile").getJSONArray("profiles").getJSONObject(0).getString("id");
    }

    /** Clicks the button showing this text, where an icon elsewhere is described by it too. */
    private static void press(String label) {
        View button = button(FrameRun.activity().getWindow().getDecorView(), label);
        assertTrue("No " + label + " button:\n" + FrameRun.screen(), button != null);
        button.performClick();
        FrameRun.settle();
    }

    private static View button(View view, String label) {
        if (view instanceof TextView && view.isShown() && label.equals(((TextView) view).getText().toString())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = button(((ViewGroup) view).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * J30: Ann hosts a party from a title's detail; Bob joins with the invitation link she copies
     * and shows in her roster; chat goes both ways; letting everyone control reaches Bob, and
     * ending the party ends it for him.
     */
    @Test
    public void hostAPartyFromATitle() throws Exception {
        household("j30@home.example", "Ann");
        FrameRun.Client bob = household("j30-bob@home.example", "Bob");
        signIn("j30@home.example");
        FrameRun.click("Arrival");
        press("Watch party");
        FrameRun.await("Ann · Host");
        FrameRun.click("Copy invitation link");
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.CLIPBOARD_SERVICE);
        String link = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(link, link.matches("https://stream\\.example/app/party/[0-9a-f]{64}"));

        Guest guest = new Guest(bob, bob.post("/api/party", "action", "join", "profileId", profileId(bob),
            "invite", link.substring(link.lastIndexOf('/') + 1)));
        JSONObject snapshot = guest.await("snapshot", data -> true);
        assertEquals("Arrival", snapshot.getString("title"));
        assertEquals(2, snapshot.getJSONArray("matches").length());
        FrameRun.await("Bob");

        guest.act("chat", "message", "Popcorn ready?");
        FrameRun.click("Chat (1)");
        FrameRun.await("Bob: Popcorn ready?");
        CommunityJobsTest.fill("Message", "Starting now");
        FrameRun.click("Send message");
        guest.await("chat", data -> data.optString("message").equals("Starting now"));

        FrameRun.click("Party");
        FrameRun.click("Playback controls · Host only");
        FrameRun.await("Playback controls · Everyone");
        guest.await("state", data -> data.optBoolean("everyoneControls"));

        FrameRun.click("End party for everyone");
        FrameRun.click("Continue");
        assertEquals("The host ended the party.", guest.await("ended", data -> true).getString("reason"));
    }
}
