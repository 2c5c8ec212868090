/*
 * Wires two MobileVoice instances back to back: each one's Host passes every signal directly into
 * the other's receive. Both hosts write signals, connections, errors and speaking events into one
 * shared log in call order. The tests compare that log with the expected negotiation: the smaller
 * id offers, both sides connect, and new ICE servers renegotiate without error. A second case
 * covers a first offer that reaches a peer who does not list the sender yet. Each test builds
 * fresh instances through annAndBob, and the @After method closes both.
 */
package app.dalnodor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Two voice members negotiate through the signals their hosts relay to each other. */
@RunWith(RobolectricTestRunner.class)
public class MobileVoiceTest {
    /**
     * Ordered transcript written by both hosts; signal entries read "sender>receiver type" plus
     * the description type when there is one.
     */
    private final List<String> log = new ArrayList<>();
    /**
     * Each host delivers into voices[other], so both slots must be filled before any member list
     * is given.
     */
    private final MobileVoice[] voices = new MobileVoice[2];
    /**
     * Kept so the renegotiation test can hand the same server list to updateIce.
     */
    private JSONArray ice;

    /**
     * The log entry is written before receive is called, and receive runs synchronously inside
     * signal, so a sender's line always precedes any reply the receiver produces during that call.
     */
    private MobileVoice.Host host(String self, int other) {
        return new MobileVoice.Host() {
            @Override public void signal(String id, JSONObject signal) {
                JSONObject description = signal.optJSONObject("description");
                log.add(self + ">" + id + " " + signal.optString("type") + (description == null ? "" : " " + description.optString("type")));
                voices[other].receive(self, signal);
            }
            @Override public void error(String message) { log.add(self + " error " + message); }
            @Override public void connected(String id) { log.add(self + " connected " + id); }
            @Override public void speaking(String id, boolean active) { log.add(self + " speaking " + id); }
        };
    }

    /** Ann and Bob, given the same TURN server; returns the voice members both are to connect. */
    private JSONArray annAndBob() throws Exception {
        ice = new JSONArray().put(new JSONObject().put("urls", "turn:turn.example:3478")
                .put("username", "u").put("credential", "c"));
        voices[0] = new MobileVoice(RuntimeEnvironment.getApplication(), "ann", ice, host("ann", 1));
        voices[1] = new MobileVoice(RuntimeEnvironment.getApplication(), "bob", ice, host("bob", 0));
        return new JSONArray()
                .put(new JSONObject().put("id", "ann").put("online", true).put("voice", true))
                .put(new JSONObject().put("id", "bob").put("online", true).put("voice", true));
    }

    @After
    public void leave() {
        voices[0].close();
        voices[1].close();
    }

    @Test
    public void smallerIdOffersBothConnectAndIceRenewalRenegotiates() throws Exception {
        JSONArray members = annAndBob();
        // The second member learns the list first, so it already knows the sender when the first
        // member, with the smaller id, offers.
        voices[1].members(members);
        voices[0].members(members);
        // Draining the main looper runs any posted work before the log is compared.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("ann>bob description offer", "ann>bob candidate", "bob>ann description answer",
                "bob>ann candidate", "bob connected ann", "ann connected bob"), log);

        // New servers restart ICE on both sides; only the initiator offers, and the reconnection
        // resets the retries, so no error follows.
        log.clear();
        voices[0].updateIce(ice);
        voices[1].updateIce(ice);
        // Advancing the clock 60 seconds gives any retry timers time to fire; the expected log
        // contains no error line, and the non-initiator only asks for a restart instead of
        // offering.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(List.of("bob>ann restart", "ann>bob description offer", "ann>bob candidate",
                "bob>ann description answer", "bob>ann candidate"), log);
    }

    @Test
    public void anOfferLostBeforeThePeerKnowsTheInitiatorIsOfferedAgain() throws Exception {
        JSONArray members = annAndBob();
        // Bob doesn't list Ann yet, so her first offer is dropped; his restart request brings another.
        voices[0].members(members);
        shadowOf(Looper.getMainLooper()).idle();
        // The second member gets the list only after the first offer has already been dropped, so
        // the connection depends on its restart request.
        voices[1].members(members);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(log.contains("ann connected bob"));
        assertTrue(log.contains("bob connected ann"));
        assertFalse(log.stream().anyMatch(line -> line.contains(" error ")));
    }
}
