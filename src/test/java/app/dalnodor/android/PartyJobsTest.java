/*
 * Tests the watch party and its voice chat end to end. Ann works only through the app's screens,
 * and Bob, the other member, talks straight to the service's party API through a Guest. A Guest is
 * built from the reply to a join or create action. It opens that member's event stream, sends each
 * action tagged with the room and member ids, and drains queued events until one matches. press
 * and button find a visible label by its exact text. members turns a state event's roster into
 * text so the test can look for a name.
 */
package app.dalnodor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.service.FrameService;

/**
 * The watch party and its voice chat on the phone, from the app's start. The other member is the
 * test's own client of the service, in a household of its own with the same provider's source.
 */
@RunWith(RobolectricTestRunner.class)
public class PartyJobsTest {
    /**
     * Every account here shares this password, so signIn needs only the email.
     */
    private static final String PASSWORD = "long enough password";

    /**
     * JUnit runs this before every test, so each test starts with no stored catalog and Home has
     * to load the library from the service again.
     */
    @Before public void emptyDevice() {
        // The device copy's database outlives a test.
        TvCatalog.clearDeviceCache(RuntimeEnvironment.getApplication());
    }

    /** A household with the provider's source, on the plan that hosts parties. */
    private static FrameRun.Client household(String email, String name) throws Exception {
        FrameRun.Client client = FrameRun.account(email, PASSWORD, name);
        client.source("home.m3u");
        // The plan is set through FrameService by email, not through the client, so it applies to
        // the account that was just made.
        FrameService.plan(email, "household");
        return client;
    }

    /** The app signed in as Ann, on Home once the library has come. */
    private static void signIn(String email) {
        FrameRun.start();
        FrameRun.signIn(email, PASSWORD);
        // Picks the profile named Ann, so the account must have one; every caller creates its
        // profile with that name.
        FrameRun.click("Ann");
        // Waiting for the title Arrival shows that the library from home.m3u has reached Home.
        FrameRun.await("Arrival");
    }

    /** The other member: its client, room, member id and the events its stream brings. */
    private static final class Guest {
        final FrameRun.Client client;
        final String room, member;
        final BlockingQueue<JSONObject> events;

        /**
         * entered is the reply to a join or create action; both kinds of reply carry roomId and
         * memberId.
         */
        Guest(FrameRun.Client client, JSONObject entered) throws Exception {
            this.client = client;
            room = entered.getString("roomId");
            member = entered.getString("memberId");
            // The stream opens in the constructor, so events sent from this point on collect in
            // events until await takes them.
            events = client.listen("/api/party/events?roomId=" + room + "&memberId=" + member);
        }

        /**
         * The first six entries are always the action and the two ids, followed by the caller's
         * own key and value pairs. For example, act("chat", "message", "Popcorn ready?") posts
         * eight entries: action, chat, roomId, the room, memberId, the member, message, Popcorn
         * ready?. The HTTP status of the reply is left in client.status.
         */
        JSONObject act(String action, Object... extra) throws Exception {
            Object[] pairs = new Object[extra.length + 6];
            System.arraycopy(new Object[] {"action", action, "roomId", room, "memberId", member}, 0, pairs, 0, 6);
            System.arraycopy(extra, 0, pairs, 6, extra.length);
            return client.post("/api/party", pairs);
        }

        /** Waits for an event of this name whose data passes the test, dropping those before it. */
        JSONObject await(String event, Predicate<JSONObject> test) {
            // A one-slot array, because the lambda can't assign to a local variable.
            JSONObject[] found = new JSONObject[1];
            FrameRun.settle(() -> {
                // The loop stops at the first match or when the queue is empty. Every event it
                // polls is removed, matched or not, so a later await never sees the events skipped
                // here.
                for (JSONObject next; found[0] == null && (next = events.poll()) != null; ) {
                    if (next.optString("event").equals(event) && test.test(next.optJSONObject("data"))) {
                        found[0] = next.optJSONObject("data");
                    }
                }
                // Returning false lets settle check again once more events have arrived, up to its
                // 10_000 bound.
                return found[0] != null;
            }, 10_000);
            return found[0];
        }
    }

    private static String profileId(FrameRun.Client client) throws Exception {
        // The first profile, the only one the household() helper makes.
        return client.get("/api/household?view=mobile").getJSONArray("profiles").getJSONObject(0).getString("id");
    }

    /** Clicks the button showing this text, where an icon elsewhere is described by it too. */
    private static void press(String label) {
        View button = button(FrameRun.activity().getWindow().getDecorView(), label);
        // If the label isn't found, the failure message includes the whole current screen.
        assertTrue("No " + label + " button:\n" + FrameRun.screen(), button != null);
        button.performClick();
        // Settling after the click makes the next step see the screen the click leads to.
        FrameRun.settle();
    }

    /**
     * Searches depth first and returns the first shown TextView whose text equals the label.
     * Content descriptions are never compared, so an icon described by the same words doesn't
     * match. The loop tests instanceof on each pass, so a view with no children ends the search at
     * once.
     */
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
     * and shows in her roster; chat goes both ways; once Ann lets everyone control, her player's
     * Play reaches Bob and his pause and seek reach her player; ending the party ends it for him.
     */
    @Test
    public void hostAPartyFromATitle() throws Exception {
        // Ann's client isn't kept, because the app acts for her.
        household("j30@home.example", "Ann");
        FrameRun.Client bob = household("j30-bob@home.example", "Bob");
        signIn("j30@home.example");
        FrameRun.click("Explore this title");
        press("Watch party");
        FrameRun.await("Ann · Host");
        FrameRun.click("Copy invitation link");
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.CLIPBOARD_SERVICE);
        String link = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // The link must be the party path followed by exactly 64 lowercase hex characters.
        assertTrue(link, link.matches("https://stream\\.example/app/party/[0-9a-f]{64}"));

        // The invite is whatever follows the last slash, which here is the 64 hex characters.
        Guest guest = new Guest(bob, bob.post("/api/party", "action", "join", "profileId", profileId(bob),
            "invite", link.substring(link.lastIndexOf('/') + 1)));
        // The first snapshot Bob receives, whatever it holds, carries the room's title, matches
        // and revision.
        JSONObject snapshot = guest.await("snapshot", data -> true);
        assertEquals("Arrival", snapshot.getString("title"));
        assertEquals(2, snapshot.getJSONArray("matches").length());
        FrameRun.await("Bob");

        guest.act("chat", "message", "Popcorn ready?");
        FrameRun.click("Chat");
        FrameRun.await("Bob: Popcorn ready?");
        CommunityJobsTest.fill("Message", "Starting now");
        FrameRun.click("Send message");
        guest.await("chat", data -> data.optString("message").equals("Starting now"));

        // Bob may not control playback until Ann lets everyone.
        FrameRun.click("Party");
        // Bob's control request uses the snapshot's revision. It has to be refused with 403 while
        // controls are host only.
        guest.act("control", "revision", snapshot.getLong("revision"), "command", "play", "position", 0);
        assertEquals(403, bob.status);
        FrameRun.click("Playback controls · Host only");
        FrameRun.await("Playback controls · Everyone");
        // Bob has to see the change too before any of his commands are tried.
        guest.await("state", data -> data.optBoolean("everyoneControls"));

        // Ann's Play reaches Bob; Bob's pause and seek reach Ann's player.
        FrameRun.click("Watch · Arrival");
        FrameRun.await("Watch party · Shared playback controls");
        MobilePlayerActivity player = (MobilePlayerActivity) FrameRun.activity();
        // Play is pressed only once the player reports its party state as ready.
        FrameRun.settle(() -> player.partyState().optBoolean("ready"), 10_000);
        FrameRun.click("Play");
        // The revision comes from the state event that reports playing. The pause sends it, and
        // the seek sends it plus one, so the test counts on the accepted pause raising the
        // revision by exactly one.
        long revision = guest.await("state", data -> data.optBoolean("playing")).getLong("revision");
        FrameRun.settle(() -> player.partyState().optBoolean("playing"), 10_000);
        guest.act("control", "revision", revision, "command", "pause", "position", 1.5);
        FrameRun.settle(() -> !player.partyState().optBoolean("playing"), 10_000);
        // Bob's pause position of 1.5 must reach Ann's player within 0.1.
        assertEquals(1.5, player.partyState().getDouble("position"), 0.1);
        guest.act("control", "revision", revision + 1, "command", "seek", "position", 0.5);
        FrameRun.settle(() -> Math.abs(player.partyState().optDouble("position") - 0.5) < 0.1, 10_000);

        FrameRun.click("More");
        FrameRun.click("Watch party");
        FrameRun.click("End party for everyone");
        FrameRun.click("Continue");
        // Bob's stream must end with the reason the service gives when the host ends the party.
        assertEquals("The host ended the party.", guest.await("ended", data -> true).getString("reason"));
    }

    /** Hosting stays with the plans that include it: an unpaid household is refused and offered Extra. */
    @Test
    public void unpaidHouseholdIsOfferedExtraToHost() throws Exception {
        // Unlike household(), no plan is set, so this account stays unpaid.
        FrameRun.account("party-unpaid@home.example", PASSWORD, "Ann").source("home.m3u");
        signIn("party-unpaid@home.example");
        FrameRun.click("Explore this title");
        press("Watch party");
        assertEquals("Hosting a watch party needs Extra.", ShadowToast.getTextOfLatestToast());
        // A second tap on Watch party, after the refusal, opens the offer.
        FrameRun.click("Watch party");
        FrameRun.await("View Extra");
    }

    /**
     * J30 and J31: Ann joins Bob's party from its link opened as a VIEW intent, then its voice
     * chat: the offer and answer go through the service between her voice and Bob's, which
     * connects to hers; muting is hers alone, and leaving voice, then the party, reaches Bob.
     */
    @Test
    public void joinFromALinkAndTalk() throws Exception {
        FrameRun.Client bob = household("j31-bob@home.example", "Bob");
        household("j31@home.example", "Ann");
        String profile = profileId(bob);
        // The id of the first library item a search for arrival returns.
        String arrival = bob.get("/api/library?profile=" + profile + "&kind=movie&q=arrival")
            .getJSONArray("items").getJSONObject(0).getString("id");
        // The create reply carries roomId and memberId for the Guest, and the invite that Ann's
        // link uses later.
        JSONObject created = bob.post("/api/party", "action", "create", "profileId", profile, "contentId", arrival);
        Guest guest = new Guest(bob, created);
        // The ice reply's iceServers configure Bob's MobileVoice.
        JSONObject ice = guest.act("ice");
        List<String> connected = new ArrayList<>();
        // Bob's voice sends each signal through the service to the member it is addressed to. Any
        // error fails the test, and each member id it connects to is recorded in connected.
        MobileVoice voice = new MobileVoice(RuntimeEnvironment.getApplication(), guest.member,
            ice.getJSONArray("iceServers"), new MobileVoice.Host() {
                @Override public void signal(String to, JSONObject signal) {
                    try {
                        guest.act("signal", "toMemberId", to, "signal", signal);
                    } catch (Exception e) {
                        // signal can't throw checked exceptions, so any failure is rethrown as an
                        // AssertionError.
                        throw new AssertionError(e);
                    }
                }
                @Override public void error(String message) { throw new AssertionError(message); }
                @Override public void connected(String id) { connected.add(id); }
                @Override public void speaking(String id, boolean active) {}
            });
        guest.act("voice", "enabled", true);

        // The microphone permission is granted before Ann starts, so Join voice chat isn't held up
        // asking for it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        signIn("j31@home.example");
        FrameRun.open(FrameLinks.ORIGIN + "/app/party/" + created.getString("invite"));
        FrameRun.await("Bob · Host · Voice");
        FrameRun.await("Use version · Arrival");
        FrameRun.click("Join voice chat");
        // Bob's voice follows his events: the roster, and the signals Ann's voice sends him.
        String[] ann = new String[1];
        FrameRun.settle(() -> {
            // signal events go to Bob's voice. Any other event whose data holds members updates
            // the voice's roster and picks out Ann's member id by her name.
            for (JSONObject next; (next = guest.events.poll()) != null; ) {
                JSONObject data = next.optJSONObject("data");
                if (next.optString("event").equals("signal")) voice.receive(data.optString("fromMemberId"), data.optJSONObject("signal"));
                else if (data.has("members")) {
                    voice.members(data.optJSONArray("members"));
                    for (int i = 0; i < data.optJSONArray("members").length(); i++) {
                        JSONObject member = data.optJSONArray("members").optJSONObject(i);
                        if (member.optString("name").equals("Ann")) ann[0] = member.optString("id");
                    }
                }
            }
            // The wait ends only when Ann's id is known and Bob's voice has reported a connection
            // to it.
            return ann[0] != null && connected.contains(ann[0]);
        }, 10_000);
        // Ann's voice connected too: one that doesn't gives up after three restarts, 45 s.
        FrameRun.advance(46_000);
        // No such toast shows that Ann's side never gave up in that time.
        assertFalse(ShadowToast.showedToast("A voice connection was interrupted. Leave voice and rejoin to try again."));
        FrameRun.await("Ann · Voice");
        FrameRun.click("Mute microphone");
        FrameRun.await("Unmute microphone");
        FrameRun.click("Leave voice chat");
        // Ann must still be listed, but without voice. members writes her line as "Ann" and not
        // "Ann · Voice".
        guest.await("state", data -> members(data).contains("Ann") && !members(data).contains("Ann · Voice"));
        FrameRun.await("Join voice chat");
        FrameRun.click("Leave party");
        guest.await("state", data -> !members(data).contains("Ann"));
        // Closes Bob's MobileVoice, which the test created itself.
        voice.close();
    }

    /** The roster as "name[ · Voice]" lines. */
    private static String members(JSONObject state) {
        // One line per member, in the order given, with " · Voice" added when voice is true. For
        // example, Ann with voice and Bob without give "Ann · Voice\nBob\n".
        StringBuilder roster = new StringBuilder();
        for (int i = 0; i < state.optJSONArray("members").length(); i++) {
            JSONObject member = state.optJSONArray("members").optJSONObject(i);
            roster.append(member.optString("name")).append(member.optBoolean("voice") ? " · Voice" : "").append('\n');
        }
        return roster.toString();
    }
}
