/*
 * Keeps one watch-party session per host activity and profile in the static current field and
 * syncs it with a server through /api/party requests and a /api/party/events stream. Server states
 * flow through snapshot(), which replaces the shared state and updates voice membership. It then
 * calls apply() to steer the attached player toward the shared position and play state, and
 * syncTick repeats that once a second while a player is linked. open() rebuilds one sheet offering
 * joining, version matching, chat, voice and host controls. The generation, streamGeneration and
 * voiceGeneration counters stamp asynchronous callbacks so replies from a cleared party, an older
 * stream or a stopped voice session are dropped, and clear() resets everything when the party ends
 * or is left.
 */
package app.dalnodor.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MobileParty {
    /**
     * Main-looper handler shared by the sync tick, delayed reconnects, voice renewals and chat
     * highlight timers; clear() drops every pending callback on it at once.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The single live party; asynchronous callbacks compare against it so work started by a
     * replaced or unbound party does nothing.
     */
    private static MobileParty current;

    private final FrameActivity host;
    private final JSONObject profile;
    private final String profileId;
    /**
     * Client for one-shot requests; the event stream gets its own client from host.createHttp() so
     * it can be closed without touching this one.
     */
    private final TvHttp http;
    /**
     * Player attached through attachPlayer and the content id it plays; linked() requires that id
     * to equal the shared contentId.
     */
    private MobilePlayerActivity player;
    private String playerContent = "";
    private MobilePanel sheet;
    private LinearLayout roster;
    private LinearLayout transcript;
    private TextView connection;
    private TvHttp stream;
    /**
     * Latest accepted party state; snapshot() only replaces it with a state for the same room
     * whose version is not lower.
     */
    private JSONObject state = MobilePanel.json();
    /**
     * room and member are empty outside a party, and payload() and query() send both with every
     * request; token keeps the last invite seen in a snapshot.
     */
    private String room = "";
    private String member = "";
    private String token = "";
    /**
     * Bumped by enter() and clear(); request callbacks compare it with the value captured when
     * they were sent, so replies belonging to an earlier party are ignored.
     */
    private int generation;
    /**
     * Consecutive stream drops; a snapshot event resets it, and after more than five automatic
     * retries stop and open() offers a Reconnect row.
     */
    private int reconnects;
    private int unreadChat;
    private boolean chatTab;
    private String chatDraft = "";
    private MobileVoice voice;
    private boolean muted;
    private boolean deafened;
    private boolean connected;
    private boolean joiningVoice;

    /**
     * Sync bookkeeping for apply(), in SystemClock.elapsedRealtime milliseconds except
     * appliedRevision, with -1 meaning unset. intentUntil holds off re-sync after a local control,
     * settleUntil waits out buffering, and lastSeek and lastTransport rate-limit corrective seeks
     * and play/pause changes.
     */
    private long appliedRevision = -1L;
    private long driftSince = -1L;
    private long intentUntil;
    private long lastSeek = -1L;
    private long lastTransport = -1L;
    private long settleUntil;
    /**
     * Re-runs apply() every second while the player stays linked; it stops rescheduling as soon as
     * linked() fails, and playerStatus() arms it again.
     */
    private final Runnable syncTick = new Runnable() {
        @Override
        public void run() {
            if (!linked(player)) {
                return;
            }
            apply();
            main.postDelayed(this, 1000L);
        }
    };

    /**
     * Identifies the current event stream; connect() and clear() bump it so lines and done() calls
     * from a replaced stream are ignored.
     */
    private int streamGeneration;
    /**
     * Bumped by stopVoice(); voice callbacks and signal replies from an earlier voice session
     * compare against it and drop out.
     */
    private int voiceGeneration;
    /**
     * True while one signal request is in flight, so flushVoice() sends queued signals strictly
     * one after another.
     */
    private boolean sendingSignal;
    /**
     * Server time parsed from updatedAt and the local clock when that state arrived; apply() uses
     * the pair to extrapolate the playing position.
     */
    private long updatedAtMs;
    private long clockAnchor;
    /**
     * incomingSignals holds up to 64 signals that arrive while a voice join is in progress;
     * outgoingSignals queues up to 128 signals for flushVoice().
     */
    private final ArrayDeque<JSONObject> incomingSignals = new ArrayDeque<>();
    private final ArrayDeque<JSONObject> outgoingSignals = new ArrayDeque<>();
    /**
     * Sender of the latest chat message and the elapsedRealtime until which the roster highlights
     * them.
     */
    private String recentSender = "";
    private long recentUntil;
    /**
     * Chat history keyed by message id in arrival order; addChat() skips known ids and evicts the
     * oldest entry beyond 100.
     */
    private final LinkedHashMap<String, JSONObject> messages = new LinkedHashMap<>();
    /**
     * Member ids the voice layer currently reports as speaking, shown in the roster.
     */
    private final Set<String> speaking = new HashSet<>();

    /**
     * Only bind() creates instances; profileId is read once here and compared by bind, start and
     * attachPlayer.
     */
    private MobileParty(FrameActivity host, JSONObject profile, TvHttp http) {
        this.host = host;
        this.profile = profile;
        profileId = MobilePanel.string(profile, "id");
        this.http = http;
    }

    /**
     * Pushes the party banner to the player's controls and re-arms syncTick. The text is empty
     * when unlinked; otherwise a lost connection takes priority over the restricted-control
     * message. Removing syncTick before posting it keeps at most one pending tick however often
     * this runs.
     */
    private void playerStatus() {
        if (player != null && player.controls != null) {
            boolean linked = linked(player);
            boolean restricted = linked && !canControl(player);
            String status = !linked ? ""
                : !connected ? FrameLocale.text("Reconnecting to watch party…")
                : restricted ? FrameLocale.text("Watch party · The host controls playback")
                : FrameLocale.text("Watch party · Shared playback controls");
            player.controls.partyStatus(status, restricted);
            MobileCast.changed();
        }
        main.removeCallbacks(syncTick);
        if (linked(player)) {
            main.postDelayed(syncTick, 1000L);
        }
    }

    /**
     * Keeps the current party when both host and profile id match; otherwise the old party is
     * disposed without a leave request and a fresh, room-less party replaces it.
     */
    static void bind(FrameActivity host, JSONObject profile, TvHttp http) {
        String id = MobilePanel.string(profile, "id");
        if (current != null && current.host == host && current.profileId.equals(id)) {
            return;
        }
        if (current != null) {
            current.dispose();
        }
        current = new MobileParty(host, profile, http);
    }

    /**
     * Only the host that owns the current party can unbind it. current is nulled first so the old
     * party's in-flight callbacks stop at their current check.
     */
    static void unbind(FrameActivity host) {
        if (current == null || current.host != host) {
            return;
        }
        MobileParty closing = current;
        current = null;
        if (!closing.room.isEmpty()) {
            // payload() is built before dispose() empties room and member, so the leave request
            // still names them; its reply is ignored.
            closing.http.post("/api/party", closing.payload("leave", MobilePanel.json()), (response, error) -> {});
        }
        closing.dispose();
    }

    static void show(Activity activity) {
        MobileParty party = current;
        if (party != null) {
            party.open(activity);
        } else {
            Toast.makeText(activity, FrameLocale.text("Select your profile to open a watch party."), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * With no room a new one is created around this content. In a room the host switches the
     * shared title with select, while a guest reports its own version with match, and the sheet
     * reopens after the reply.
     */
    static void start(FrameActivity host, JSONObject profile, JSONObject item) {
        MobileParty party = current;
        if (party == null || party.host != host || !party.profileId.equals(MobilePanel.string(profile, "id"))) {
            return;
        }
        String contentId = MobilePanel.string(item, "id");
        if (party.room.isEmpty()) {
            party.enter("create", contentId);
        } else {
            party.send(party.isHost() ? "select" : "match", MobilePanel.json("contentId", contentId), response -> {
                party.snapshot(response);
                party.open(host);
            });
        }
    }

    /**
     * Accepts only a 64-character lowercase hex token. When already in a room the user must
     * confirm, and the join runs only after the leave request succeeds.
     */
    static void invite(FrameActivity host, String token) {
        MobileParty party = current;
        if (party == null || party.host != host || token == null || !token.matches("[a-f0-9]{64}")) {
            return;
        }
        if (party.room.isEmpty()) {
            party.enter("join", token);
        } else {
            party.alert(
                host,
                FrameLocale.text("Join another party?"),
                FrameLocale.text("Leave your current party and join this invitation."),
                () -> party.leave(
                    false,
                    () -> party.enter("join", token)
                )
            );
        }
    }

    /**
     * Attaches the player for this profile and resets sync bookkeeping, so the next apply() treats
     * the current revision as fresh with no drift, settle or intent window pending.
     */
    static void attachPlayer(MobilePlayerActivity activity, String profileId, String contentId) {
        MobileParty party = current;
        if (party != null && party.profileId.equals(profileId)) {
            party.player = activity;
            party.playerContent = contentId;
            party.appliedRevision = -1L;
            party.driftSince = -1L;
            party.settleUntil = party.intentUntil = 0L;
            party.playerStatus();
        }
    }

    static void detachPlayer(MobilePlayerActivity activity) {
        MobileParty party = current;
        if (party != null && party.player == activity) {
            party.player = null;
            party.playerContent = "";
            // The sync tick stops with the player; attachPlayer re-arms it through playerStatus().
            main.removeCallbacks(party.syncTick);
        }
    }

    static void playerReady(MobilePlayerActivity activity) {
        MobileParty party = current;
        if (party != null && party.player == activity) {
            party.apply();
        }
    }

    /**
     * True with no party or an unlinked activity, so solo playback is never blocked. A linked
     * player needs a live connection plus host role or everyoneControls; && binds tighter than ||,
     * so the connected test applies only in that last case.
     */
    static boolean canControl(MobilePlayerActivity activity) {
        MobileParty party = current;
        return party == null || !party.linked(activity) || party.connected
            && (party.isHost() || party.state.optBoolean("everyoneControls"));
    }

    /**
     * Outside a party action runs at once. In one it runs only after the server accepts the select
     * and the reply has been applied as the new state.
     */
    static void next(MobilePlayerActivity activity, JSONObject item, Runnable action) {
        MobileParty party = current;
        if (party == null || !party.linked(activity)) {
            action.run();
            return;
        }
        if (!canControl(activity)) {
            party.toast(party.connected
                ? FrameLocale.text("The host controls playback.")
                : FrameLocale.text("Reconnecting to the watch party…"));
            return;
        }
        party.send("select", MobilePanel.json("contentId", MobilePanel.string(item, "id")), response -> {
            party.snapshot(response);
            action.run();
        });
    }

    /**
     * Returns true when the party handled the command, whether sent or refused with a toast, and
     * false when the player should act alone. intentUntil opens a 2.5 s window in which apply()
     * ignores drift unless a new revision arrives; the position is clamped at zero and sent with
     * the current revision.
     */
    static boolean control(MobilePlayerActivity activity, String command, double position) {
        MobileParty party = current;
        if (party == null || !party.linked(activity)) {
            return false;
        }
        if (!canControl(activity)) {
            party.toast(party.connected
                ? FrameLocale.text("The host controls playback.")
                : FrameLocale.text("Reconnecting to the watch party…"));
            return true;
        }
        party.intentUntil = SystemClock.elapsedRealtime() + 2500L;
        party.send("control", MobilePanel.json(
            "revision", party.state.optLong("revision"),
            "command", command,
            "position", Math.max(0d, position)
        ), response -> party.snapshot(response));
        return true;
    }

    /**
     * A player counts as linked only when it is the attached one, a room exists, and its content
     * id equals the shared contentId; a guest on another version or after a title switch is
     * unlinked.
     */
    boolean linked(MobilePlayerActivity activity) {
        return activity != null && activity == player && !room.isEmpty()
            && !playerContent.isEmpty() && playerContent.equals(MobilePanel.string(state, "contentId"));
    }

    boolean isHost() {
        return !member.isEmpty() && member.equals(MobilePanel.string(state, "hostMemberId"));
    }

    void toast(String message) {
        Toast.makeText(host, message, Toast.LENGTH_LONG).show();
    }

    /**
     * action runs only on Continue; Cancel just dismisses the dialog.
     */
    void alert(Activity activity, String title, String message, Runnable action) {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
            .setNegativeButton(FrameLocale.text("Cancel"), null)
            .setPositiveButton(FrameLocale.text("Continue"), (dialog, which) -> action.run()).show();
    }

    /**
     * Creates or joins a room: for 'create' the value is sent as contentId, otherwise as invite.
     * Bumping generation first invalidates replies to any earlier enter or send. room is set
     * before snapshot(), which rejects states for any other room, then the sheet opens and the
     * event stream connects.
     */
    void enter(String action, String value) {
        int epoch = ++generation;
        http.post("/api/party", MobilePanel.json(
            "action", action, "profileId", profileId, action.equals("create") ? "contentId" : "invite", value
        ), (response, error) -> {
            if (current != this || generation != epoch) {
                return;
            }
            if (error != null || response == null) {
                toast(error == null ? FrameLocale.text("Could not open the party.") : error);
                return;
            }
            room = MobilePanel.string(response, "roomId");
            member = MobilePanel.string(response, "memberId");
            snapshot(response);
            open(host);
            connect();
        });
    }

    /**
     * Starts from action, roomId and memberId and copies every key of extra over them. Example: a
     * signal with extra {toMemberId, signal} becomes {action, roomId, memberId, toMemberId,
     * signal}.
     */
    JSONObject payload(String action, JSONObject extra) {
        JSONObject payload = MobilePanel.json("action", action, "roomId", room, "memberId", member);
        Iterator<String> keys = extra.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try { payload.put(key, extra.get(key)); } catch (JSONException ignored) {}
        }
        return payload;
    }

    /**
     * Does nothing outside a room. It reuses the current generation without bumping it, so
     * concurrent sends in one party all stay valid while an intervening clear() or enter()
     * discards their replies.
     */
    void send(String action, JSONObject extra, Consumer<JSONObject> success) {
        if (room.isEmpty()) {
            return;
        }
        int epoch = generation;
        http.post("/api/party", payload(action, extra), (response, error) -> {
            if (current != this || epoch != generation) {
                return;
            }
            if (error != null || response == null) {
                toast(error == null ? FrameLocale.text("The party could not complete this request.") : error);
                // A rejected control leaves the local player ahead of the shared state, so the
                // state is fetched again.
                if (action.equals("control")) {
                    fetch();
                }
            } else {
                success.accept(response);
            }
        });
    }

    void fetch() {
        int epoch = generation;
        http.get("/api/party" + query(), (response, error) -> {
            if (current == this && epoch == generation && response != null && error == null) {
                snapshot(response);
            }
        });
    }

    String query() {
        // Example: room r1 and member m2 give ?roomId=r1&memberId=m2.
        return "?roomId=" + room + "&memberId=" + member;
    }

    /**
     * Equal versions are accepted, so a merged state event carrying the same version still
     * applies. apply() runs only when revision or contentId changed, while the banner and roster
     * always refresh.
     */
    void snapshot(JSONObject next) {
        if (!room.equals(MobilePanel.string(next, "roomId")) || next.optLong("version") < state.optLong("version")) {
            return;
        }
        // A state without an invite keeps the known token.
        if (!MobilePanel.string(next, "invite").isEmpty()) {
            token = MobilePanel.string(next, "invite");
        }
        // Old revision and content are read before the state is replaced, to decide whether the
        // player needs re-syncing.
        long oldRevision = state.optLong("revision");
        String oldContent = MobilePanel.string(state, "contentId");
        state = next;
        clockAnchor = SystemClock.elapsedRealtime();
        updatedAtMs = iso(MobilePanel.string(state, "updatedAt"));
        if (voice != null) {
            voice.members(MobilePanel.array(next, "members"));
        }
        if (oldRevision != next.optLong("revision") || !oldContent.equals(MobilePanel.string(next, "contentId"))) {
            apply();
        }
        playerStatus();
        refreshRoster();
    }

    // Brings the local player in line with the shared party state, tolerating small drift.
    void apply() {
        // Needs a live stream, a linked player, and a player reporting ready before positions mean
        // anything.
        if (!connected || !linked(player)) {
            return;
        }
        JSONObject local = player.partyState();
        if (!local.optBoolean("ready")) {
            return;
        }
        long elapsed = SystemClock.elapsedRealtime();
        long revision = state.optLong("revision");
        // fresh means this revision has not yet been pushed to the player; inside the intentUntil
        // window only fresh revisions get through.
        boolean fresh = revision != appliedRevision;
        if (!fresh && elapsed < intentUntil) {
            return;
        }
        boolean playing = state.optBoolean("playing");
        double target = state.optDouble("position", 0d);
        // While playing, target advances by server lag (serverNow minus updatedAt) plus local time
        // since receipt. Example: position 100, serverNow 400 ms after updatedAt and 600 ms since
        // receipt give 101.0; negative totals count as zero and a missing serverNow adds no lag.
        if (state.optBoolean("playing") && updatedAtMs > 0L) {
            target += Math.max(
                0L,
                state.optLong("serverNow", updatedAtMs) - updatedAtMs
                    + SystemClock.elapsedRealtime() - clockAnchor
            ) / 1000d;
        }
        double duration = local.optDouble("duration");
        // With an unknown or zero duration target is left unclamped, and seeking is disabled
        // further down.
        if (duration > 0d) {
            target = Math.min(target, duration);
        }
        double localPosition = local.optDouble("position");
        double drift = Math.abs(target - localPosition);
        boolean buffering = local.optBoolean("buffering");
        // While buffering, drift tracking restarts and a 1.2 s settle window opens; if the party
        // is paused but the player is playing, it is paused where it stands.
        if (buffering) {
            settleUntil = elapsed + 1200L;
            driftSince = -1L;
            if (!playing && local.optBoolean("playing")) {
                player.partyApply(false, localPosition);
            }
            return;
        }
        if (elapsed < settleUntil) {
            return;
        }
        // Drift beyond the tolerance (3 s on TV, 2 s elsewhere) must last 1.5 s before a
        // corrective seek, and such seeks happen at most every 8 s.
        double tolerance = player.onTv() ? 3d : 2d;
        if (drift > tolerance) {
            if (driftSince < 0L) {
                driftSince = elapsed;
            }
        } else {
            driftSince = -1L;
        }
        String action = MobilePanel.string(state, "action");
        // A fresh revision forces a seek at just 0.5 s of drift when it is the first one applied,
        // the party is paused, or it came from a seek or select; other fresh revisions during
        // playback rely on the slower drift path.
        boolean authoritativeSeek = fresh && (appliedRevision < 0L || !playing
            || "seek".equals(action) || "select".equals(action));
        boolean seek = duration > 0d && (
            authoritativeSeek && drift > 0.5d
            || driftSince >= 0L && elapsed - driftSince >= 1500L
                && (lastSeek < 0L || elapsed - lastSeek >= 8000L)
        );
        if (seek) {
            lastSeek = elapsed;
            driftSince = -1L;
        }
        // Within 0.25 s of the end while playing nothing is pushed to the player and
        // appliedRevision is left unchanged.
        if (playing && duration > 0d && target >= duration - 0.25d) {
            return;
        }
        boolean localPlaying = local.optBoolean("playing");
        // Play/pause changes only when it differs from the shared state and either the revision is
        // fresh or 3 s passed since the last change; otherwise the player's own play state is
        // passed back.
        boolean transport = playing != localPlaying
            && (fresh || lastTransport < 0L || elapsed - lastTransport >= 3000L);
        if (transport) {
            lastTransport = elapsed;
        }
        // The position is replaced only on a seek; otherwise the player's own position is handed
        // back unchanged.
        player.partyApply(transport ? playing : localPlaying, seek ? target : localPosition);
        appliedRevision = revision;
    }

    // Parses ISO-8601 timestamps, trimming fractional seconds to milliseconds.
    static long iso(String value) {
        // Fractions longer than three digits are cut to three, for example .123456 to .123, so SSS
        // reads them as milliseconds.
        value = value.replaceFirst("([.]\\d{3})\\d+", "$1");
        // Tries the pattern with fractional seconds first, then without; XXX accepts Z or a signed
        // hh:mm offset. A value neither parses returns 0, and apply() then skips extrapolation.
        for (String pattern : new String[] {"yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX"}) {
            try {
                return new SimpleDateFormat(pattern, Locale.US).parse(value).getTime();
            } catch (Exception ignored) {}
        }
        return 0L;
    }

    /**
     * Opens the event stream for this room, closing any previous one. epoch pins this stream, so
     * read() and done() go quiet once a newer connect() or clear() bumps streamGeneration.
     */
    void connect() {
        if (current != this || room.isEmpty()) {
            return;
        }
        int epoch = ++streamGeneration;
        if (stream != null) {
            stream.close();
        }
        stream = host.createHttp();
        String path = "/api/party/events" + query();
        stream.events(path, new TvHttp.Stream() {
            // Reads the stream line by line: event and data lines set the pending type and
            // payload, and a blank line dispatches them when both are set. Only the last data line
            // before the blank line is kept. Dispatch is posted to the main handler, and invalid
            // JSON throws out of read().
            @Override
            public void read(InputStream input) throws Exception {
                BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
                String type = "";
                String data = "";
                for (String line; (line = reader.readLine()) != null;) {
                    // A line over 256000 characters ends the stream with an IOException.
                    if (line.length() > 256000) {
                        throw new IOException("Event too large");
                    }
                    if (line.startsWith("event:")) {
                        type = line.substring(6).trim();
                    } else if (line.startsWith("data:")) {
                        data = line.substring(5).trim();
                    } else if (line.isEmpty() && !type.isEmpty() && !data.isEmpty()) {
                        JSONObject event = new JSONObject(data);
                        String name = type;
                        main.post(() -> {
                            if (current == MobileParty.this && epoch == streamGeneration) {
                                event(name, event);
                            }
                        });
                        // Both fields reset after each dispatch so the next event starts clean.
                        type = "";
                        data = "";
                    }
                }
            }

            // On a drop it marks the party disconnected, refreshes the UI and retries with a
            // linear backoff of 800 ms times the attempt count, 4000 ms on the fifth; the sixth
            // consecutive drop stops retrying and asks the user to reconnect from the sheet.
            @Override
            public void done(String error) {
                if (current != MobileParty.this || epoch != streamGeneration || room.isEmpty()) {
                    return;
                }
                connected = false;
                playerStatus();
                refreshRoster();
                reconnects++;
                if (reconnects > 5) {
                    toast(FrameLocale.text("Watch party disconnected. Open the party to reconnect."));
                    return;
                }
                main.postDelayed(() -> {
                    // The delayed retry is skipped if another connect() already replaced this
                    // stream.
                    if (epoch == streamGeneration) {
                        connect();
                    }
                }, Math.min(10000L, reconnects * 800L));
            }
        });
    }

    void event(String type, JSONObject event) {
        // Unknown event types fall through the switch and are ignored.
        switch (type) {
            case "snapshot":
                // Only a full snapshot event marks the stream connected and clears the reconnect
                // count.
                connected = true;
                reconnects = 0;
                snapshot(event);
                break;
            case "state":
                // A state event is partial: keys it lacks are filled from the held state before
                // snapshot(). When contentKey changes, a linked player is paused and the held
                // contentId and matches are blanked first, so the merged state carries no stale
                // version, and fetch() loads the new matches.
                if (room.equals(MobilePanel.string(event, "roomId"))
                    && event.optLong("version") >= state.optLong("version")) {
                    if (!MobilePanel.string(event, "contentKey").equals(MobilePanel.string(state, "contentKey"))) {
                        if (linked(player)) {
                            player.partyApply(false, player.partyState().optDouble("position"));
                            toast(FrameLocale.text("The party switched titles. Open Watch party to choose your version."));
                        }
                        try { state.put("contentId", JSONObject.NULL).put("matches", new JSONArray()); }
                        catch (JSONException ignored) {}
                        fetch();
                    }
                    Iterator<String> preserved = state.keys();
                    while (preserved.hasNext()) {
                        String name = preserved.next();
                        try { if (!event.has(name)) event.put(name, state.get(name)); } catch (JSONException ignored) {}
                    }
                    snapshot(event);
                }
                break;
            case "chat":
                addChat(event);
                break;
            case "signal":
                receiveVoice(event);
                break;
            case "reconnect":
                connect();
                break;
            case "ended":
                // Uses the server's reason when present, then drops all party state and closes the
                // sheet.
                toast(event.optString("reason", FrameLocale.text("The party ended.")));
                clear();
                break;
        }
    }

    /**
     * Skips messages without an id or already seen, keeps the last 100 and forwards to a linked
     * player. The sender is highlighted for 3.5 s. The unread badge grows only for others'
     * messages while the chat tab is hidden, and the refresh at 3.6 s clears the highlight once
     * recentUntil has passed.
     */
    void addChat(JSONObject message) {
        String id = MobilePanel.string(message, "id");
        if (id.isEmpty() || messages.containsKey(id)) {
            return;
        }
        messages.put(id, message);
        if (messages.size() > 100) {
            messages.remove(messages.keySet().iterator().next());
        }
        if (linked(player)) {
            player.partyChat(MobilePanel.string(message, "name"), MobilePanel.string(message, "message"));
        }
        recentSender = MobilePanel.string(message, "fromMemberId");
        recentUntil = SystemClock.elapsedRealtime() + 3500L;
        if (!recentSender.equals(member) && (!chatTab || sheet == null || !sheet.showing())) {
            unreadChat++;
        }
        refreshChat();
        refreshRoster();
        main.postDelayed(() -> { if (current == this) refreshRoster(); }, 3600L);
    }

    /**
     * Rebuilds the whole sheet for the given activity; tab switches, toggles and most replies call
     * it again rather than updating views. roster, transcript and connection are nulled first so
     * the refresh methods stay no-ops unless the new layout recreates them.
     */
    void open(Activity activity) {
        if (sheet != null && sheet.dialog.isShowing()) {
            sheet.dialog.dismiss();
        }
        sheet = new MobilePanel(activity);
        sheet.modalBounds(680, 760);
        sheet.screen(FrameLocale.text("Watch party"), null);
        roster = null;
        transcript = null;
        connection = null;
        // Without a room the sheet offers hosting or joining by invitation.
        if (room.isEmpty()) {
            chatTab = false;
            unreadChat = 0;
            sheet.pageTitle(FrameLocale.text("WATCH PARTY · EXTRA"), "", FrameLocale.text("Good company. Same moment."));
            sheet.note(FrameLocale.text(
                "The host controls play, pause and seeking, or can let everyone take control. Everyone signs into FRAME and plays from their own profile’s IPTV source."
            ));
            JSONObject subscription = MobilePanel.object(profile, "subscription");
            String tier = MobilePanel.string(subscription, "tier");
            // Hosting is open when subscriptions are disabled or the tier is household or founder;
            // joining needs no such tier.
            boolean hostEntitled = !subscription.optBoolean("enabled")
                || tier.equals("household") || tier.equals("founder");
            boolean connect = MobilePanel.array(profile, "sources").length() > 0;
            if (hostEntitled) {
                sheet.note(connect
                    ? FrameLocale.text("Choose a movie or series in your library, then select Watch party to host.")
                    : FrameLocale.text("Connect your IPTV source to choose a movie or series and host a party. You can join someone else’s party and chat now."));
                sheet.primary(connect ? FrameLocale.text("Choose a movie or series") : FrameLocale.text("Connect your source"), () -> {
                    sheet.dialog.dismiss();
                    // When the sheet sits over the player, that player is closed before routing
                    // elsewhere.
                    if (player != null && activity == player) {
                        player.finish();
                    }
                    host.openRoute(connect ? "/app/movies" : "/app/settings/sources");
                });
            } else {
                sheet.note(FrameLocale.text("Extra includes hosting a watch party. Any active FRAME plan can join an invitation."));
                sheet.primary(FrameLocale.text("View Extra"), () -> {
                    sheet.dialog.dismiss();
                    host.openRoute("/subscription");
                });
            }
            sheet.section(FrameLocale.text("Have an invitation?"));
            EditText link = sheet.field(FrameLocale.text("Invitation link"), "",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
            sheet.primary(FrameLocale.text("Join party"), () -> {
                String value = MobilePanel.value(link).trim();
                // Accepts the full invitation link or the bare token; the prefix is stripped
                // before the same 64-hex check invite() applies.
                if (value.startsWith(FrameLinks.ORIGIN + "/app/party/")) {
                    value = value.substring((FrameLinks.ORIGIN + "/app/party/").length());
                }
                if (!value.matches("[a-f0-9]{64}")) {
                    toast(FrameLocale.text("Enter a FRAME watch party invitation."));
                } else {
                    invite(host, value);
                }
            });
            sheet.note(FrameLocale.text("Join to chat first. Choose a matching version from your own IPTV source when you’re ready to watch."));
            return;
        }
        sheet.pageTitle(FrameLocale.text("WATCH PARTY · EXTRA"), "", MobilePanel.string(state, "title"));
        // Opening the chat tab clears the unread count before the tab labels are built.
        if (chatTab) {
            unreadChat = 0;
        }
        sheet.tabs(new String[] {
            FrameLocale.text("Party"),
            unreadChat > 0 ? FrameLocale.format("Chat ({0})", unreadChat) : FrameLocale.text("Chat")
        }, chatTab ? 1 : 0, tab -> {
            chatTab = tab == 1;
            open(activity);
        });
        if (chatTab) {
            chatPanel(activity);
            return;
        }
        connection = sheet.label("", 14, sheet.theme.muted);
        roster = new LinearLayout(activity);
        roster.setOrientation(LinearLayout.VERTICAL);
        sheet.body.addView(roster);
        refreshRoster();
        // The manual reconnect row appears only after automatic retries have given up.
        if (!connected && reconnects > 5) {
            sheet.row(FrameLocale.text("Reconnect"), () -> {
                reconnects = 0;
                connect();
            });
        }
        String contentId = MobilePanel.string(state, "contentId");
        JSONArray matches = MobilePanel.array(state, "matches");
        // One row per available version: the selected one starts playback, any other asks the
        // server to switch this member's match and then reopens the sheet.
        for (int index = 0; index < matches.length(); index++) {
            JSONObject match = matches.optJSONObject(index);
            if (match == null) {
                continue;
            }
            boolean selected = contentId.equals(MobilePanel.string(match, "id"));
            sheet.row(
                (selected
                    ? FrameLocale.text("Watch · ")
                    : FrameLocale.text("Use version · ")) + MobilePanel.string(match, "title"),
                () -> {
                if (selected) {
                    sheet.dialog.dismiss();
                    // Inside the player, a new player launches only when the current one is not
                    // already linked to the shared content; from other screens host.play starts
                    // playback.
                    if (activity == player) {
                        if (!linked(player)) {
                            MobilePlayerActivity.launch(activity, profile, match);
                            player.finish();
                        }
                    } else {
                        host.play(match);
                    }
                } else {
                    send("match", MobilePanel.json("contentId", MobilePanel.string(match, "id")), response -> {
                        snapshot(response);
                        open(activity);
                    });
                }
            });
        }
        sheet.row(FrameLocale.text("Find this title in my library"), () -> {
            sheet.dialog.dismiss();
            if (activity == player) {
                player.finish();
            }
            host.findPartyTitle(state.optString("matchTitle", MobilePanel.string(state, "title")));
        });
        for (int index = 0; index < MobilePanel.array(state, "seriesMatches").length(); index++) {
            JSONObject series = MobilePanel.array(state, "seriesMatches").optJSONObject(index);
            if (series != null) {
                sheet.row(FrameLocale.format("Check episodes · {0}", MobilePanel.string(series, "title")), () -> {
                    // Loads details for the series, then re-reads the party state and reopens the
                    // sheet if it is still showing; replies for a left party are dropped.
                    int epoch = generation;
                    http.post("/api/details", MobilePanel.json(
                        "profileId", profileId,
                        "contentId", MobilePanel.string(series, "id")
                    ), (response, error) -> {
                        if (current != this || epoch != generation) return;
                        if (error != null) toast(error);
                        else http.get("/api/party" + query(), (party, e) -> {
                            if (current != this || epoch != generation) return;
                            if (e != null || party == null) toast(FrameLocale.text("Could not check available versions."));
                            else {
                                snapshot(party);
                                if (sheet.dialog.isShowing()) open(activity);
                            }
                        });
                    });
                });
            }
        }
        if (voice == null) {
            sheet.row(FrameLocale.text("Join voice chat"), () -> joinVoice(activity));
        } else {
            // Mute and deafen flip the local flag, tell the voice layer and rebuild the sheet so
            // labels and icons follow.
            Button mic = sheet.row(FrameLocale.text(muted ? "Unmute microphone" : "Mute microphone"), () -> {
                muted = !muted;
                voice.mute(muted);
                open(activity);
            });
            mic.setCompoundDrawablesRelative(
                sheet.icon(muted ? R.drawable.frame_mic_off : R.drawable.frame_mic,
                    muted ? 0xFFDF6666 : sheet.theme.accent, 18), null, null, null);
            mic.setCompoundDrawablePadding(sheet.dp(9));
            if (muted) {
                mic.setTextColor(0xFFEF8787);
                mic.setBackground(sheet.outline(0xFF432225, 0xFF99575B, 8));
            }
            Button headphones = sheet.row(FrameLocale.text(deafened ? "Enable party audio" : "Deafen"), () -> {
                deafened = !deafened;
                voice.deafen(deafened);
                open(activity);
            });
            headphones.setCompoundDrawablesRelative(
                sheet.icon(deafened ? R.drawable.frame_headphone_off : R.drawable.frame_headphones,
                    deafened ? 0xFFDF6666 : sheet.theme.accent, 18), null, null, null);
            headphones.setCompoundDrawablePadding(sheet.dp(9));
            if (deafened) {
                headphones.setTextColor(0xFFEF8787);
                headphones.setBackground(sheet.outline(0xFF432225, 0xFF99575B, 8));
            }
            sheet.row(FrameLocale.text("Leave voice chat"), () -> {
                // Local voice is torn down before the server is told voice is off.
                stopVoice();
                send("voice", MobilePanel.json("enabled", false), response -> {
                    snapshot(response);
                    open(activity);
                });
            });
        }
        if (isHost()) {
            sheet.section(FrameLocale.text("Host controls"));
            sheet.row(FrameLocale.format("Playback controls · {0}",
                FrameLocale.text(state.optBoolean("everyoneControls") ? "Everyone" : "Host only")), () -> send(
                "settings", MobilePanel.json("everyoneControls", !state.optBoolean("everyoneControls")), response -> {
                    snapshot(response); open(activity);
                }));
            // Without a token the host generates one through rotate(), which also shares it; with
            // one it is shared directly.
            sheet.row(FrameLocale.text(token.isEmpty() ? "Generate invitation" : "Share invitation"), () -> {
                if (token.isEmpty()) rotate(activity); else share(activity);
            });
            if (!token.isEmpty()) {
                sheet.row(FrameLocale.text("Copy invitation link"), () -> {
                    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboard != null) {
                        clipboard.setPrimaryClip(ClipData.newPlainText(
                            FrameLocale.text("FRAME watch party"),
                            FrameLinks.ORIGIN + "/app/party/" + token
                        ));
                        toast(FrameLocale.text("Invitation link copied."));
                    }
                });
            }
            if (!token.isEmpty()) {
                sheet.row(
                    FrameLocale.text("Replace invitation link"),
                    () -> alert(
                        activity,
                        FrameLocale.text("Replace invitation?"),
                        FrameLocale.text("The previous link will expire."),
                        () -> rotate(activity)
                    )
                );
            }
            JSONArray members = MobilePanel.array(state, "members");
            for (int index = 0; index < members.length(); index++) {
                JSONObject target = members.optJSONObject(index);
                // A remove row for every member except this one, each behind a confirmation.
                if (target != null && !member.equals(MobilePanel.string(target, "id"))) {
                    sheet.row(FrameLocale.format("Remove {0}", MobilePanel.string(target, "name")), () -> alert(
                        activity, FrameLocale.text("Remove participant?"), MobilePanel.string(target, "name"),
                        () -> send("kick", MobilePanel.json("targetMemberId", MobilePanel.string(target, "id")),
                            response -> { snapshot(response); open(activity); })));
                }
            }
            sheet.row(FrameLocale.text("End party for everyone"), () -> alert(
                activity, FrameLocale.text("End watch party?"), FrameLocale.text("Everyone will be disconnected."),
                () -> leave(true, () -> {})));
        }
        sheet.row(FrameLocale.text("Leave party"), () -> leave(false, () -> {}));
    }

    /**
     * Chat tab: the transcript is rebuilt from messages, and the input's text is mirrored into
     * chatDraft so it survives the sheet being rebuilt.
     */
    private void chatPanel(Activity activity) {
        sheet.section(FrameLocale.text("Party chat"));
        transcript = new LinearLayout(activity);
        transcript.setOrientation(LinearLayout.VERTICAL);
        sheet.body.addView(transcript);
        refreshChat();
        EditText message = sheet.field(
            FrameLocale.text("Message"), chatDraft, InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE
        );
        // Messages are capped at 1000 characters.
        message.setFilters(new InputFilter[] {new InputFilter.LengthFilter(1000)});
        message.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int before, int count) {}

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                chatDraft = text.toString();
            }

            @Override
            public void afterTextChanged(Editable text) {}
        });
        sheet.primary(FrameLocale.text("Send message"), () -> {
            String text = MobilePanel.value(message).trim();
            if (text.isEmpty()) {
                return;
            }
            send("chat", MobilePanel.json("message", text), response -> {
                // Clears the field only if it still holds the sent text, so anything typed during
                // the request is kept; addChat() ignores the returned message if the stream
                // already delivered that id.
                if (MobilePanel.value(message).trim().equals(text)) {
                    message.setText("");
                }
                addChat(MobilePanel.object(response, "message"));
            });
        });
        sheet.row(FrameLocale.text("Leave party"), () -> leave(false, () -> {}));
    }

    /**
     * Rebuilds member rows only while the party tab is on screen; each row shows name, host mark,
     * speaking or voice mark, offline mark, and a recent-message note.
     */
    void refreshRoster() {
        if (sheet == null || !sheet.dialog.isShowing() || roster == null) {
            return;
        }
        connection.setText(FrameLocale.text(connected ? "Connected" : "Connecting…"));
        roster.removeAllViews();
        JSONArray members = MobilePanel.array(state, "members");
        for (int index = 0; index < members.length(); index++) {
            JSONObject participant = members.optJSONObject(index);
            if (participant == null) {
                continue;
            }
            boolean isSpeaking = speaking.contains(MobilePanel.string(participant, "id"));
            TextView row = new TextView(sheet.activity);
            row.setText(MobilePanel.string(participant, "name")
                + (participant.optBoolean("isHost") ? FrameLocale.text(" · Host") : "")
                + (isSpeaking ? FrameLocale.text(" · Speaking")
                    : participant.optBoolean("voice") ? FrameLocale.text(" · Voice") : "")
                + (participant.optBoolean("online") ? "" : FrameLocale.text(" · Offline")));
            // The recent-message highlight lasts until recentUntil and applies only to the last
            // sender.
            boolean recent = SystemClock.elapsedRealtime() < recentUntil && recentSender.equals(MobilePanel.string(participant, "id"));
            if (recent) {
                row.append(FrameLocale.text(" · Sent a message"));
            }
            row.setCompoundDrawablesRelative(
                sheet.icon(isSpeaking ? R.drawable.frame_mic
                    : recent ? R.drawable.frame_message_circle : R.drawable.frame_user_round,
                    isSpeaking || recent ? sheet.theme.accent : sheet.theme.muted, 17),
                null, null, null
            );
            row.setCompoundDrawablePadding(sheet.dp(9));
            row.setMinHeight(sheet.dp(38));
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setTextColor(isSpeaking || recent ? sheet.theme.accent : sheet.theme.text);
            row.setPadding(0, sheet.dp(4), 0, sheet.dp(4));
            roster.addView(row);
        }
    }

    void refreshChat() {
        // Skips work unless the chat tab's transcript is on a visible sheet.
        if (transcript == null || sheet == null || !sheet.dialog.isShowing()) {
            return;
        }
        transcript.removeAllViews();
        for (JSONObject message : messages.values()) {
            sheet.bubble(
                    transcript,
                    MobilePanel.string(message, "name"),
                    MobilePanel.string(message, "message"),
                    member.equals(MobilePanel.string(message, "fromMemberId")),
                    ": "
                ).setTextIsSelectable(true);
        }
    }

    /**
     * The reply carries the new invitation, which snapshot() stores in token before share() and
     * open() use it.
     */
    void rotate(Activity activity) {
        send("rotate", MobilePanel.json(), response -> { snapshot(response); share(activity); open(activity); });
    }

    void share(Activity activity) {
        // Only a well-formed 64-hex token is shared.
        if (token.matches("[a-f0-9]{64}")) {
            activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, FrameLinks.ORIGIN + "/app/party/" + token), FrameLocale.text("Invite to FRAME watch party")));
        }
    }

    /**
     * Joining runs as a chain: microphone permission, an ice request for server config, creating
     * MobileVoice, then a voice request with enabled true. joiningVoice blocks repeat joins and
     * makes receiveVoice() buffer incoming signals until the join is confirmed, when they are
     * replayed in order.
     */
    void joinVoice(Activity activity) {
        if (joiningVoice || !connected) {
            toast(FrameLocale.text("Wait for the party connection before joining voice."));
            return;
        }
        int epoch = generation;
        MobileDeviceRequest.microphone(activity, granted -> {
            if (!granted) {
                toast(FrameLocale.text("Microphone access is required for voice chat."));
                return;
            }
            // Rechecked after the permission prompt, since the party or voice state may have
            // changed while it was open.
            if (current != this || generation != epoch || voice != null || joiningVoice) return;
            joiningVoice = true;
            http.post("/api/party", payload("ice", MobilePanel.json()), (response, error) -> {
                if (current != this || generation != epoch) return;
                if (error != null || response == null || !response.optBoolean("configured")) {
                    stopVoice();
                    toast(error == null ? FrameLocale.text("Voice chat is currently unavailable.") : error);
                    return;
                }
                try {
                    MobileVoice created = new MobileVoice(
                        host.getApplicationContext(),
                        member,
                        MobilePanel.array(response, "iceServers"),
                        voiceCallbacks(epoch)
                    );
                    voice = created;
                    muted = deafened = false;
                    // Schedules ICE renewal ahead of the expiry the server returned.
                    renewVoice(created, response.optLong("expiresAt"));
                    http.post("/api/party", payload("voice", MobilePanel.json("enabled", true)), (joined, joinError) -> {
                        // A null voice means stopVoice() already ran and reset joiningVoice, so
                        // this late reply is dropped.
                        if (current != this || generation != epoch || voice == null) return;
                        joiningVoice = false;
                        if (joinError != null || joined == null) {
                            stopVoice();
                            toast(joinError == null ? FrameLocale.text("Unable to join voice chat.") : joinError);
                        } else {
                            snapshot(joined);
                            voice.members(MobilePanel.array(state, "members"));
                            while (!incomingSignals.isEmpty()) receiveVoice(incomingSignals.remove());
                        }
                        if (sheet != null && sheet.dialog.isShowing()) open(activity);
                    });
                } catch (RuntimeException e) {
                    // A failed construction tears down any partial voice state.
                    stopVoice();
                    toast(FrameLocale.text("Voice chat could not start on this device."));
                }
            });
        });
    }

    /**
     * Each callback posts to the main handler before touching state and drops out if the party,
     * generation or voice session changed. session is captured here, before the caller creates
     * MobileVoice.
     */
    private MobileVoice.Host voiceCallbacks(int epoch) {
        int session = voiceGeneration;
        return new MobileVoice.Host() {
            @Override
            public void signal(String to, JSONObject signal) {
                main.post(() -> {
                    if (current != MobileParty.this || generation != epoch
                        || voiceGeneration != session || voice == null) return;
                    // At 128 queued signals further ones are dropped with a warning.
                    if (outgoingSignals.size() >= 128) {
                        toast(FrameLocale.text("Voice signaling is congested. Rejoin voice to reconnect."));
                        return;
                    }
                    outgoingSignals.add(MobilePanel.json("toMemberId", to, "signal", signal));
                    flushVoice();
                });
            }

            @Override
            public void speaking(String id, boolean activeSpeaker) {
                main.post(() -> {
                    if (current != MobileParty.this || generation != epoch || voiceGeneration != session) return;
                    if (activeSpeaker) speaking.add(id); else speaking.remove(id);
                    refreshRoster();
                });
            }

            @Override
            public void error(String message) {
                main.post(() -> {
                    if (current == MobileParty.this && generation == epoch && voiceGeneration == session) toast(message);
                });
            }
        };
    }

    /**
     * Ignores signals addressed to other members. During a join up to 64 are held for replay, then
     * they pass straight to voice; with neither a join nor voice they are dropped.
     */
    private void receiveVoice(JSONObject event) {
        if (!member.equals(MobilePanel.string(event, "toMemberId"))) return;
        if (joiningVoice) {
            if (incomingSignals.size() < 64) incomingSignals.add(event);
        } else if (voice != null) {
            voice.receive(MobilePanel.string(event, "fromMemberId"), MobilePanel.object(event, "signal"));
        }
    }

    /**
     * Sends one queued signal per request and chains the next from its reply, keeping order. A
     * reply for an older session leaves sendingSignal alone, since stopVoice() already reset it.
     */
    private void flushVoice() {
        if (sendingSignal || outgoingSignals.isEmpty() || voice == null) return;
        int session = voiceGeneration;
        sendingSignal = true;
        http.post("/api/party", payload("signal", outgoingSignals.remove()), (response, error) -> {
            if (current != this || voiceGeneration != session) return;
            sendingSignal = false;
            if (error != null) toast(error);
            flushVoice();
        });
    }

    void stopVoice() {
        // Bumping voiceGeneration first invalidates pending callbacks and signal replies before
        // the queues and connection go away.
        voiceGeneration++;
        incomingSignals.clear();
        outgoingSignals.clear();
        sendingSignal = false;
        if (voice != null) {
            voice.close();
            voice = null;
        }
        speaking.clear();
        joiningVoice = false;
    }

    void renewVoice(MobileVoice active, long expiresAt) {
        // Renews 30 s before expiresAt, clamped between 15 s and 3,500,000 ms. Example: an expiry
        // 10 minutes away gives 570 s. A failed refresh retries as if expiry were 75 s away, so
        // after 45 s. The chain stops once this voice instance is replaced or stopped.
        long delay = Math.max(15000L, Math.min(3500000L, expiresAt - System.currentTimeMillis() - 30000L));
        main.postDelayed(() -> {
            if (current != this || voice != active) return;
            http.post("/api/party", payload("ice", MobilePanel.json()), (response, error) -> {
                if (current != this || voice != active) return;
                if (error != null || response == null) {
                    renewVoice(active, System.currentTimeMillis() + 75000L);
                    return;
                }
                active.updateIce(MobilePanel.array(response, "iceServers"));
                renewVoice(active, response.optLong("expiresAt"));
            });
        }, delay);
    }

    void leave(boolean end, Runnable after) {
        // after runs only when the leave or end request succeeds; on failure send() shows a toast
        // and the party stays.
        send(end ? "end" : "leave", MobilePanel.json(), response -> {
            clear(); after.run();
        });
    }

    void clear() {
        unreadChat = 0;
        chatTab = false;
        chatDraft = "";
        recentSender = "";
        // Bumping both generations first makes every outstanding reply and stream callback a no-op
        // before the stream and voice are closed.
        generation++;
        streamGeneration++;
        if (stream != null) {
            stream.close();
            stream = null;
        }
        stopVoice();
        // Drops the sync tick, pending reconnects, voice renewals and chat highlight timers on the
        // shared handler.
        main.removeCallbacksAndMessages(null);
        room = member = token = "";
        state = MobilePanel.json();
        connected = false;
        // Runs after state is emptied, so the player's banner clears and the sync tick is not
        // re-armed.
        playerStatus();
        reconnects = 0;
        messages.clear();
        if (sheet != null) { sheet.dialog.dismiss(); sheet = null; }
        roster = null; transcript = null; connection = null;
    }

    /**
     * Also forgets the player, so only a later attachPlayer links playback again.
     */
    void dispose() { clear(); player = null; }
}
