/*
 * Runs an audio-only WebRTC mesh call: one PeerConnection per remote member, all sharing one
 * microphone track from a single factory. members() reconciles the peer map against the roster,
 * and receive() feeds remote signals into each Peer. The Host receives outgoing signals, errors,
 * connection notices and speaking changes. WebRTC callbacks are reposted to the main looper and
 * rechecked with live(), so peer state changes on that thread and work for removed peers is
 * dropped. A repeating meter polls stats to derive speaking flags, and close() ends all of it.
 */
package app.dalnodor.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import livekit.org.webrtc.AudioSource;
import livekit.org.webrtc.AudioTrack;
import livekit.org.webrtc.DataChannel;
import livekit.org.webrtc.IceCandidate;
import livekit.org.webrtc.MediaConstraints;
import livekit.org.webrtc.MediaStream;
import livekit.org.webrtc.MediaStreamTrack;
import livekit.org.webrtc.PeerConnection;
import livekit.org.webrtc.PeerConnectionFactory;
import livekit.org.webrtc.RTCStats;
import livekit.org.webrtc.RtpReceiver;
import livekit.org.webrtc.SdpObserver;
import livekit.org.webrtc.SessionDescription;
import livekit.org.webrtc.audio.JavaAudioDeviceModule;

import org.json.JSONArray;
import org.json.JSONObject;

final class MobileVoice {
    /**
     * Receives outgoing signaling messages keyed by peer id, user-facing error text, a one-time
     * connected notice per peer, and speaking changes for self and peers.
     */
    interface Host {
        void signal(String id, JSONObject signal);
        void error(String message);
        default void connected(String id) {}
        void speaking(String id, boolean active);
    }

    private final Host host;
    private final String self;
    /**
     * Holds at most one Peer per remote id; a Peer taken out of this map stops counting as live,
     * which is how stale callbacks are discarded.
     */
    private final Handler main = new Handler(Looper.getMainLooper()); private final Map<String, Peer> peers = new HashMap<>();
    private final AudioSource source; private final AudioTrack mic; private final PeerConnectionFactory factory;
    private List<PeerConnection.IceServer> servers;
    /**
     * muted and deafened are stored even after close; the mic is enabled only when both are false.
     */
    private boolean closed, muted, deafened;
    /**
     * Last speaking state reported per id, so only changes reach the host.
     */
    private final Map<String, Boolean> speaking = new HashMap<>();

    /**
     * Polls each peer every 450 ms; once closed it returns without rescheduling, which ends the
     * loop.
     */
    private final Runnable meter = new Runnable() { public void run() {
        if (closed) return;
        // getStats answers asynchronously, so levels are reduced in the callback and the result is
        // posted back to the main looper.
        for (Peer p : peers.values()) p.pc.getStats(report -> {
            double local = 0, remote = 0;
            for (RTCStats s : report.getStatsMap().values()) {
                // inbound-rtp is the remote side's audio and media-source is our microphone; the
                // highest level of each kind is kept, and entries without a numeric audioLevel are
                // skipped.
                Object level = s.getMembers().get("audioLevel"); if (!(level instanceof Number)) continue;
                if ("inbound-rtp".equals(s.getType())) remote = Math.max(remote, ((Number) level).doubleValue());
                if ("media-source".equals(s.getType())) local = Math.max(local, ((Number) level).doubleValue());
            }
            // A level above 0.018 counts as speech: 0.02 reports speaking, 0.01 reports silence.
            boolean localSpeaks = local > .018, remoteSpeaks = remote > .018;
            main.post(() -> { if (p.live()) {
                // Local speaking is re-derived from every peer's report and masked by mute and
                // deafen, so a muted user never shows as speaking.
                activity(self, localSpeaks && !muted && !deafened);
                activity(p.id, remoteSpeaks && !deafened);
            }});
        });
        main.postDelayed(this, 450);
    }};

    private static boolean initialized;
    MobileVoice(Context context, String self, JSONArray ice, Host host) {
        this.host = host; this.self = self; servers = parseIce(ice); var appContext = context.getApplicationContext();
        // Native initialization runs once per process, guarded by the class lock because several
        // instances may be built.
        synchronized (MobileVoice.class) { if (!initialized) {
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(appContext).setNativeLibraryName("lkjingle_peerconnection_so").createInitializationOptions());
            initialized = true;
        } }
        var audio = JavaAudioDeviceModule.builder(appContext).createAudioDeviceModule();
        // The module is released here once the factory is built, and also if building throws.
        try { factory = PeerConnectionFactory.builder().setAudioDeviceModule(audio).createPeerConnectionFactory(); }
        finally { audio.release(); }
        source = factory.createAudioSource(new MediaConstraints());
        // This one track is added to every connection, so enabling or disabling it affects all
        // peers at once.
        mic = factory.createAudioTrack("frame-microphone", source); mic.setEnabled(true);
        main.post(meter);
    }

    /**
     * Accepts urls as a string or an array. TURN and TURNS entries lacking a username or
     * credential are dropped, and schemes other than stun, stuns, turn and turns are ignored.
     * Throws unless at least one relay server survives, so null or STUN-only input fails; for
     * example [{"urls":"stun:h"}] throws.
     */
    private static List<PeerConnection.IceServer> parseIce(JSONArray ice) {
        var out = new ArrayList<PeerConnection.IceServer>(); boolean turn = false;
        for (int i = 0; ice != null && i < ice.length(); i++) {
            var server = ice.optJSONObject(i); if (server == null) continue;
            var raw = server.opt("urls"); var urls = new ArrayList<String>();
            if (raw instanceof JSONArray arr) for (int j = 0; j < arr.length(); j++) urls.add(arr.optString(j)); else if (raw instanceof String text) urls.add(text);
            String user = server.optString("username", ""), secret = server.optString("credential", "");
            for (String url : urls) { boolean relay = url.startsWith("turns:") || url.startsWith("turn:"); if (relay && (user.isEmpty() || secret.isEmpty())) continue; if (relay || url.startsWith("stun:") || url.startsWith("stuns:")) { out.add(PeerConnection.IceServer.builder(url).setUsername(user).setPassword(secret).createIceServer()); turn |= relay; } }
        }
        if (!turn) throw new IllegalArgumentException("Voice relay credentials are unavailable."); return out;
    }

    /** Builds the peer configuration from the parsed ICE servers. */
    private PeerConnection.RTCConfiguration config() {
        var configuration = new PeerConnection.RTCConfiguration(servers); configuration.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        configuration.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE; configuration.enableImplicitRollback = true; return configuration;
    }

    /**
     * Parsing can throw before any peer is touched. Each peer then gets the new servers and an
     * immediate restart, which counts toward its retry limit.
     */
    void updateIce(JSONArray ice) { if (closed) return; servers = parseIce(ice); for (var p : peers.values()) { p.pc.setConfiguration(config()); p.restart(); } }

    /** Reconciles peer connections with the online voice members; the lexically smaller id initiates. */
    void members(JSONArray voiceMembers) {
        if (closed) return; var expected = new HashSet<String>();
        for (int i = 0; voiceMembers != null && i < voiceMembers.length(); i++) {
            var member = voiceMembers.optJSONObject(i); if (member == null || !member.optBoolean("online") || !member.optBoolean("voice")) continue;
            // Self and ids that are not 1 to 128 letters, digits, underscores or hyphens are
            // skipped and never get a connection.
            String id = member.optString("id"); if (!id.equals(self) && id.matches("[a-zA-Z0-9_-]{1,128}")) expected.add(id);
        }
        // Iterates over a copy because remove() mutates the peer map.
        for (var id : new ArrayList<>(peers.keySet())) if (!expected.contains(id)) remove(id);
        for (String id : expected) {
            // The peer is registered before its connection is created so remove() can clean it up
            // if creation fails.
            if (peers.containsKey(id)) continue; var peer = new Peer(id); peers.put(id, peer);
            peer.pc = factory.createPeerConnection(config(), peer);
            if (peer.pc == null) { remove(id); host.error(FrameLocale.text("Could not create a voice connection.")); continue; }
            // The 15-second restart acts as a watchdog: ICE connecting cancels it, otherwise it
            // restarts the connection.
            peer.pc.addTrack(mic, Collections.singletonList("frame-voice")); peer.scheduleRestart(15000);
            // Only the initiator sends the first offer; the other side waits for it.
            if (peer.initiates()) peer.offer(false);
        }
    }

    void receive(String id, JSONObject signal) { Peer peer = peers.get(id); if (closed || peer == null || signal == null) return; peer.receive(signal); }
    /**
     * Self is reported silent at once rather than at the next meter tick.
     */
    void mute(boolean enabled) { muted = enabled; if (closed) return; mic.setEnabled(!muted && !deafened); if (muted) activity(self, false); }
    /**
     * Deafening also mutes the microphone, disables every peer's incoming audio and clears their
     * speaking flags; undeafening re-enables remote tracks and leaves flags to the meter.
     */
    void deafen(boolean enabled) { deafened = enabled; if (closed) return; mic.setEnabled(!muted && !deafened); if (deafened) activity(self, false); for (var peer : peers.values()) { peer.remoteAudio(); if (enabled) activity(peer.id, false); } }
    /**
     * A first value of false for a new id is stored silently, while a first true is reported.
     */
    private void activity(String id, boolean value) { var old = speaking.put(id, value); if (old == null ? value : old != value) host.speaking(id, value); }

    private void remove(String id) {
        // The peer leaves the map first, so any callback already queued for it fails live() and
        // does nothing.
        Peer peer = peers.remove(id); if (peer != null) { main.removeCallbacks(peer.restartTimer); if (peer.pc != null) { peer.pc.close(); peer.pc.dispose(); } }
        activity(id, false); speaking.remove(id);
    }

    void close() {
        // Repeated calls return early. Peers are torn down before the track, source and factory
        // that they depend on are disposed.
        if (closed) return; closed = true; main.removeCallbacks(meter); mic.setEnabled(false); for (var id : new ArrayList<>(peers.keySet())) remove(id); activity(self, false);
        mic.dispose(); source.dispose(); factory.dispose();
    }

    /**
     * Accepts only SDP up to 16 KiB that starts with a version line and has exactly one media
     * section, which must be audio; an SDP with both m=audio and m=video, or with none, is
     * rejected.
     */
    private static boolean validSdp(String sdp) { if (sdp.length() > 16 * 1024 || !(sdp.startsWith("v=0\r\n") || sdp.startsWith("v=0\n"))) return false; int mediaLines = 0; for (var line : sdp.split("\\r?\\n")) if (line.startsWith("m=")) { mediaLines++; if (!line.startsWith("m=audio ")) return false; } return mediaLines == 1; }

    private final class Peer implements PeerConnection.Observer {
        /**
         * busy marks an SDP create or set in flight so only one runs at a time; remoteSet lets
         * candidates go straight to the connection; ignoreOffer marks a colliding offer being
         * discarded; announced limits connected() to once.
         */
        final String id; boolean ignoreOffer, announced, busy, remoteSet; PeerConnection pc; int retries;
        /**
         * Remote candidates wait here until a remote description is set, capped at 64; incoming
         * descriptions queue here, capped at 8, and are applied in arrival order.
         */
        final List<IceCandidate> candidates = new ArrayList<>(); final ArrayDeque<JSONObject> descriptions = new ArrayDeque<>();
        final Runnable restartTimer = this::restart; Peer(String id) { this.id = id; }
        /**
         * False once the voice is closed, when this Peer was removed or replaced under its id, or
         * before its connection exists.
         */
        boolean live() { return !closed && peers.get(id) == this && pc != null; }
        /**
         * With self "alice" and peer "bob", compareTo is negative, so alice offers and wins offer
         * collisions.
         */
        boolean initiates() { return self.compareTo(id) < 0; }
        void scheduleRestart(long delay) { main.removeCallbacks(restartTimer); main.postDelayed(restartTimer, delay); }
        /**
         * The counter grows on each call, so three restarts run and the fourth reports the error
         * and stops rescheduling. The initiator restarts ICE with a new offer; the other side asks
         * it to by signal. Another attempt follows in 10 seconds unless ICE connects.
         */
        void restart() { if (!live()) return; if (retries++ >= 3) { host.error(FrameLocale.text("A voice connection was interrupted. Leave voice and rejoin to try again.")); return; } if (initiates()) offer(true); else host.signal(id, MobileCastPlayback.object("type", "restart")); scheduleRestart(10000); }
        /**
         * Offers only from stable state or, for a restart, while our own earlier offer is still
         * unanswered; otherwise the call is dropped.
         */
        void offer(boolean restart) { if (!live() || busy || pc.signalingState() != PeerConnection.SignalingState.STABLE && !(restart && pc.signalingState() == PeerConnection.SignalingState.HAVE_LOCAL_OFFER)) return; busy = true; var constraints = new MediaConstraints(); if (restart) constraints.mandatory.add(new MediaConstraints.KeyValuePair("IceRestart", "true")); pc.createOffer(observer(this::local, null), constraints); }
        /**
         * The description is sent only after it is applied locally; then busy is cleared so queued
         * remote descriptions can proceed.
         */
        void local(SessionDescription description) { if (!live()) return; pc.setLocalDescription(observer(null, () -> { host.signal(id, MobileCastPlayback.object("type", "description", "description", MobileCastPlayback.object("type", description.type.canonicalForm(), "sdp", description.description))); busy = false; process(); }), description); }
        /**
         * Wraps SDP callbacks so they run on the main looper and only for a live peer. Any create
         * or set failure clears busy, schedules a restart in 3 seconds and moves on to the next
         * queued description.
         */
        SdpObserver observer(Consumer<SessionDescription> created, Runnable set) { return new SdpObserver() { public void onCreateSuccess(SessionDescription description) { main.post(() -> { if (live() && created != null) created.accept(description); }); } public void onSetSuccess() { main.post(() -> { if (live() && set != null) set.run(); }); } private void failed() { main.post(() -> { if (live()) { busy = false; scheduleRestart(3000); process(); } }); } public void onCreateFailure(String ignored) { failed(); } public void onSetFailure(String ignored) { failed(); } }; }

        void receive(JSONObject signal) {
            String type = signal.optString("type");
            // Only the initiator acts on a restart request; a fresh flag resets its retry budget
            // first.
            if ("restart".equals(type)) { if (initiates()) { if (signal.optBoolean("fresh")) retries = 0; restart(); } return; }
            if ("description".equals(type)) { JSONObject description = signal.optJSONObject("description"); if (description != null && descriptions.size() < 8) { descriptions.addLast(description); process(); } return; }
            // Candidates are dropped while a colliding offer is being ignored, and also when empty
            // or longer than 2048 characters.
            if (!"candidate".equals(type) || ignoreOffer) return; JSONObject candidate = signal.optJSONObject("candidate"); if (candidate == null) return; String sdp = candidate.optString("candidate"); if (sdp.isEmpty() || sdp.length() > 2048) return;
            // A missing sdpMLineIndex defaults to 0.
            var ice = new IceCandidate(candidate.isNull("sdpMid") ? null : candidate.optString("sdpMid"), candidate.optInt("sdpMLineIndex", 0), sdp); if (remoteSet) pc.addIceCandidate(ice); else if (candidates.size() < 64) candidates.add(ice);
        }
        /**
         * Applies one queued description at a time, skipping invalid SDP and types other than
         * offer or answer. An offer reaching the initiator outside stable state collides with its
         * own and is ignored with its buffered candidates; the other side accepts it through
         * implicit rollback. After the remote description is set, buffered candidates are flushed,
         * and an offer is answered with busy held until the answer is applied.
         */
        void process() { if (busy || !live() || descriptions.isEmpty()) return; JSONObject description = descriptions.removeFirst(); String type = description.optString("type"), sdp = description.optString("sdp"); if (!validSdp(sdp) || !("offer".equals(type) || "answer".equals(type))) { process(); return; } boolean offer = "offer".equals(type); ignoreOffer = offer && initiates() && pc.signalingState() != PeerConnection.SignalingState.STABLE; if (ignoreOffer) { candidates.clear(); process(); return; } busy = true; pc.setRemoteDescription(observer(null, () -> { remoteSet = true; for (var ice : candidates) pc.addIceCandidate(ice); candidates.clear(); remoteAudio(); if (offer) pc.createAnswer(observer(this::local, null), new MediaConstraints()); else { busy = false; process(); } }), new SessionDescription(SessionDescription.Type.fromCanonicalForm(type), sdp)); }
        /**
         * Incoming audio plays only while not deafened; non-audio tracks are always disabled.
         */
        void remoteAudio() { if (!live()) return; for (var receiver : pc.getReceivers()) { MediaStreamTrack track = receiver.track(); if (track != null) track.setEnabled("audio".equals(track.kind()) && !deafened); } }
        @Override public void onIceCandidate(IceCandidate candidate) { main.post(() -> { if (live()) host.signal(id, MobileCastPlayback.object("type", "candidate", "candidate", MobileCastPlayback.object("sdpMid", candidate.sdpMid, "sdpMLineIndex", candidate.sdpMLineIndex, "candidate", candidate.sdp))); }); }
        @Override public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) { main.post(this::remoteAudio); }
        /**
         * Connected or completed resets retries, cancels the watchdog and announces the peer once;
         * disconnected or failed schedules a restart in 3 seconds, replacing any pending one.
         */
        @Override public void onIceConnectionChange(PeerConnection.IceConnectionState state) { main.post(() -> { if (!live()) return; if (state == PeerConnection.IceConnectionState.CONNECTED || state == PeerConnection.IceConnectionState.COMPLETED) { retries = 0; main.removeCallbacks(restartTimer); if (!announced) { announced = true; host.connected(id); } } else if (state == PeerConnection.IceConnectionState.DISCONNECTED || state == PeerConnection.IceConnectionState.FAILED) scheduleRestart(3000); }); }
        /**
         * Data channels opened by the remote side are closed at once; the remaining events need no
         * handling.
         */
        @Override public void onDataChannel(DataChannel channel) { channel.close(); } @Override public void onAddStream(MediaStream stream) {} @Override public void onIceCandidatesRemoved(IceCandidate[] candidates) {} @Override public void onIceConnectionReceivingChange(boolean receiving) {} @Override public void onIceGatheringChange(PeerConnection.IceGatheringState state) {} @Override public void onRemoveStream(MediaStream stream) {} @Override public void onRenegotiationNeeded() {} @Override public void onSignalingChange(PeerConnection.SignalingState state) {}
    }
}
