/*
 * Stand-in for FRAME's web service, cast area (server-api.md §8): the ticket a phone asks for to
 * play a title on a Cast receiver, its revocation, and the stream the receiver reads by the
 * ticket's token, with no session of its own. A title's media is the playback area's (Playback);
 * the app's receiver (frame-mkv-v1) takes a plain file as its Matroska copy beside it
 * (stubs/data/media/clip.mkv), through the app's own protocol, and HLS as it is, through the
 * standard media channel, each entry of a playlist pointing back here with a token of its own.
 */
package stubs.service;

import static stubs.service.FrameService.json;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import stubs.service.FrameService.Call;

final class Cast {
    /** What each stream token opens: a path under stubs/data/media, until its grant is revoked or expires. */
    private static final Map<String, Ticket> tickets = new HashMap<>();

    private record Ticket(String grant, String householdId, String path, long expires) {}

    static void register() {
        FrameService.route("POST", "/api/cast", Cast::ticket);
        FrameService.route("DELETE", "/api/cast", Cast::revoke);
        FrameService.stream("GET", "/api/cast/stream", Cast::stream);
    }

    /**
     * A grant and its stream ticket on this origin for a title of a source the profile may
     * browse, for a profile this session may act as, always relayed, with where the profile
     * stopped watching when asked.
     */
    private static Object ticket(Call call) throws Exception {
        JSONObject body = call.body();
        Store.Profile profile = call.profile(body.optString("profileId", null));
        String media = Playback.media(Playback.stream(profile, body.optString("contentId")));
        boolean hls = media.endsWith(".m3u8");
        String grant = Store.token();
        JSONObject ticket = json("grant", grant, "delivery", "relay",
            "url", FrameService.ORIGIN + "/api/cast/stream?t="
                + token(grant, profile.householdId, hls ? media : media.replaceFirst("\\.mp4$", ".mkv")),
            "contentType", hls ? "application/vnd.apple.mpegurl" : "video/x-matroska");
        Playback.resume(ticket, body, profile);
        return ticket;
    }

    private static String token(String grant, String householdId, String path) {
        String token = Store.token();
        tickets.put(token, new Ticket(grant, householdId, path, System.currentTimeMillis() + Playback.LIFETIME));
        return token;
    }

    /** Revokes a grant of the caller's household: its stream and its playlist's entries stop. */
    private static Object revoke(Call call) throws Exception {
        String grant = call.body().optString("grant");
        Store.Account account = call.account();
        tickets.values().removeIf(ticket -> ticket.grant.equals(grant)
            && Store.households.get(ticket.householdId).members.contains(account.id));
        return new JSONObject();
    }

    /** The token's media whole, as the receiver reads it. */
    private static Object stream(Call call) throws Exception {
        Ticket ticket;
        synchronized (FrameService.LOCK) {
            ticket = Playback.granted(call, tickets, Ticket::expires);
        }
        return Playback.serve(call, ticket.path, false,
            entry -> "/api/cast/stream?t=" + token(ticket.grant, ticket.householdId, entry));
    }

    private Cast() {}
}
