/*
 * Stand-in for FRAME's web service, TV pairing area (server-api.md §9): a TV with no session
 * starts a pairing and polls it with its invitation; a signed-in phone approves it with the code
 * the TV shows, or denies it, using the invitation from the /tv/pair#<invitation> link (one
 * token). The approved TV's next poll signs it in to the phone's account.
 */
package stubs.service;

import static stubs.service.FrameService.fail;
import static stubs.service.FrameService.json;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import stubs.service.FrameService.Call;

final class Pairing {
    private static final long LIFETIME = 10 * 60 * 1000L;
    private static final Map<String, Pair> pairings = new HashMap<>();

    /** state: pending, approved, denied or consumed; past its expiry a pending one has expired. */
    private static final class Pair {
        final String invitation = Store.token(), code = String.format("%06d", Store.random.nextInt(1_000_000));
        final long expires = System.currentTimeMillis() + LIFETIME;
        String state = "pending", accountId;

        String state() {
            return state.equals("pending") && System.currentTimeMillis() > expires ? "expired" : state;
        }
    }

    static void register() {
        FrameService.route("POST", "/api/tv/pair", Pairing::pair);
    }

    private static Object pair(Call call) throws Exception {
        JSONObject body = call.body();
        String action = body.optString("action");
        if (action.equals("start")) {
            Pair pair = new Pair();
            pairings.put(pair.invitation, pair);
            return json("invitation", pair.invitation, "code", pair.code,
                "link", FrameService.ORIGIN + "/tv/pair#" + pair.invitation);
        }
        Pair pair = pairings.get(body.optString("invitation"));
        String state = pair == null ? "unknown" : pair.state();
        switch (action) {
            case "poll":
                if (state.equals("approved")) {
                    pair.state = "consumed";
                    call.begin(Store.accounts.get(pair.accountId), false);
                    return json("state", "signed_in");
                }
                if (state.equals("pending")) return json("state", "pending");
                throw fail(410, "TV_PAIRING_FAILED", "This code is no longer active.");
            case "approve":
                Store.Account account = call.account();
                if (pair == null) throw fail(404, "TV_PAIRING_FAILED", "This invitation is no longer active.");
                if (!state.equals("pending")) return json("state", state);
                if (!pair.code.equals(body.optString("code"))) {
                    throw fail(400, "PAIRING_CODE_MISMATCH", "That code doesn't match the one on your TV.");
                }
                pair.state = "approved";
                pair.accountId = account.id;
                return json("state", "approved");
            case "deny":
                call.account();
                if (state.equals("pending")) pair.state = "denied";
                return null;
            default:
                throw fail(400, "UNKNOWN_ACTION", "This action isn't known.");
        }
    }

    private Pairing() {}
}
