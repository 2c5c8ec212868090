// Stand-in for the native WebRTC engine (io.github.webrtc-sdk:android-prefixed), which can't run
// here: its library is built only for Android devices. Only the members MobileVoice calls.
package livekit.org.webrtc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Does the signalling for real: it writes audio-only SDP, moves the signaling state through the
 * offer/answer exchange, gathers one host candidate per set of local ICE credentials and reports
 * ICE connected once both descriptions are applied and a remote candidate of them arrived. No
 * audio flows.
 * Callbacks run on the calling thread, before the call returns.
 */
public class PeerConnection {
    private static final AtomicInteger ports = new AtomicInteger(50000);

    private final Observer observer;
    private RTCConfiguration configuration;
    private SignalingState signaling = SignalingState.STABLE;
    private IceConnectionState ice = IceConnectionState.NEW;
    private final List<RtpSender> senders = new ArrayList<>();
    private final List<RtpReceiver> receivers = new ArrayList<>();
    private SessionDescription currentLocal, pendingLocal, currentRemote, pendingRemote;
    private final long session = ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE);
    private long version;
    private String ufrag, pwd, gathered, remoteUfrag, paired;
    private boolean remoteRestart, remoteCandidate, closed;

    PeerConnection(RTCConfiguration configuration, Observer observer) { this.configuration = configuration; this.observer = observer; }

    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        var sender = new RtpSender(track, new ArrayList<>(streamIds)); senders.add(sender); observer.onRenegotiationNeeded(); return sender;
    }

    public List<RtpReceiver> getReceivers() { return new ArrayList<>(receivers); }

    public SignalingState signalingState() { return signaling; }

    public boolean setConfiguration(RTCConfiguration configuration) { if (closed) return false; this.configuration = configuration; return true; }

    /** The constraint IceRestart=true gives the offer new ICE credentials. */
    public void createOffer(SdpObserver sdp, MediaConstraints constraints) {
        if (closed) { sdp.onCreateFailure("The peer connection is closed."); return; }
        boolean restart = false; for (var pair : constraints.mandatory) restart |= "IceRestart".equals(pair.key) && "true".equals(pair.value);
        if (ufrag == null || restart) credentials();
        sdp.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, write("actpass")));
    }

    /** An offer that restarts ICE (new remote credentials) gets new local credentials too. */
    public void createAnswer(SdpObserver sdp, MediaConstraints constraints) {
        if (closed || signaling != SignalingState.HAVE_REMOTE_OFFER) { sdp.onCreateFailure("An answer needs a remote offer."); return; }
        if (ufrag == null || remoteRestart) credentials(); remoteRestart = false;
        sdp.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, write("active")));
    }

    public void setLocalDescription(SdpObserver sdp, SessionDescription description) {
        String local = attribute(description.description, "a=ice-ufrag:");
        if (closed || local == null) { sdp.onSetFailure("The local description can't be applied."); return; }
        if (description.type == SessionDescription.Type.OFFER && (signaling == SignalingState.STABLE || signaling == SignalingState.HAVE_LOCAL_OFFER)) { pendingLocal = description; signaling(SignalingState.HAVE_LOCAL_OFFER); }
        else if (description.type == SessionDescription.Type.ANSWER && signaling == SignalingState.HAVE_REMOTE_OFFER) { currentLocal = description; currentRemote = pendingRemote; pendingRemote = null; signaling(SignalingState.STABLE); }
        else { sdp.onSetFailure("A local " + description.type.canonicalForm() + " can't be applied in state " + signaling + "."); return; }
        sdp.onSetSuccess(); gather(local); connect();
    }

    /** With implicit rollback a remote offer replaces a pending local one. */
    public void setRemoteDescription(SdpObserver sdp, SessionDescription description) {
        String text = description.description, remote = attribute(text, "a=ice-ufrag:");
        // Only descriptions with an audio section are accepted here, whereas the engine also takes
        // descriptions with only video or data sections.
        if (closed || remote == null || !text.contains("\nm=audio ")) { sdp.onSetFailure("The remote description has no audio section with ICE credentials."); return; }
        boolean offer = description.type == SessionDescription.Type.OFFER;
        if (offer && signaling == SignalingState.HAVE_LOCAL_OFFER && configuration.enableImplicitRollback) { pendingLocal = null; signaling(SignalingState.STABLE); }
        if (offer && signaling == SignalingState.STABLE) { pendingRemote = description; signaling(SignalingState.HAVE_REMOTE_OFFER); }
        else if (!offer && signaling == SignalingState.HAVE_LOCAL_OFFER) { currentLocal = pendingLocal; pendingLocal = null; currentRemote = description; signaling(SignalingState.STABLE); }
        else { sdp.onSetFailure("A remote " + description.type.canonicalForm() + " can't be applied in state " + signaling + "."); return; }
        // Candidates of the earlier credentials no longer count.
        if (!remote.equals(remoteUfrag)) { remoteRestart = offer && remoteUfrag != null; remoteUfrag = remote; remoteCandidate = false; }
        receive(text); sdp.onSetSuccess(); connect();
    }

    /**
     * Needs a remote description; a candidate naming other credentials than the remote
     * description's is refused.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        // Any text that starts with "candidate:" is taken here without parsing, whereas the engine
        // parses the candidate and refuses a malformed one.
        if (closed || remoteUfrag == null || candidate.sdp == null || !candidate.sdp.startsWith("candidate:")) return false;
        int at = candidate.sdp.indexOf(" ufrag "); if (at >= 0 && !candidate.sdp.substring(at + 7).split(" ")[0].equals(remoteUfrag)) return false;
        remoteCandidate = true; connect(); return true;
    }

    /** No audio device exists and no audio flows, so every level is silence. */
    public void getStats(RTCStatsCollectorCallback callback) {
        // Only media-source and inbound-rtp entries appear here, whereas the engine's report also
        // has transport, candidate-pair, codec and outbound-rtp statistics.
        Map<String, RTCStats> stats = new LinkedHashMap<>();
        for (var sender : senders) stats.put("source-" + sender.track.id, new RTCStats("media-source", Map.of("kind", "audio", "trackIdentifier", sender.track.id, "audioLevel", 0.0)));
        if (ice == IceConnectionState.CONNECTED) for (var receiver : receivers) stats.put("inbound-" + receiver.track().id, new RTCStats("inbound-rtp", Map.of("kind", "audio", "trackIdentifier", receiver.track().id, "audioLevel", 0.0)));
        callback.onStatsDelivered(new RTCStatsReport(stats));
    }

    /** As in the engine, closing reports no more state changes. */
    public void close() { if (closed) return; closed = true; signaling = SignalingState.CLOSED; ice = IceConnectionState.CLOSED; }

    /** Remote tracks go with the connection; local tracks stay the caller's. */
    public void dispose() { close(); for (var receiver : receivers) receiver.track().dispose(); }

    private void credentials() { ufrag = random(8); pwd = random(24); }

    private static String random(int length) {
        var chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"; var out = new StringBuilder();
        for (int i = 0; i < length; i++) out.append(chars.charAt(ThreadLocalRandom.current().nextInt(chars.length())));
        return out.toString();
    }

    /** One audio section; the streams and track of every sender go in a=msid lines. */
    private String write(String setup) {
        // The SDP written here has no a=fingerprint, a=ssrc or a=extmap lines, all of which the
        // engine's descriptions carry.
        var sdp = new StringBuilder("v=0\r\no=- " + session + " " + ++version + " IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=group:BUNDLE 0\r\n"
            + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\na=ice-ufrag:" + ufrag + "\r\na=ice-pwd:" + pwd + "\r\na=setup:" + setup
            + "\r\na=mid:0\r\na=" + (senders.isEmpty() ? "recvonly" : "sendrecv") + "\r\n");
        for (var sender : senders) for (var stream : sender.streams) sdp.append("a=msid:").append(stream).append(' ').append(sender.track.id).append("\r\n");
        return sdp.append("a=rtcp-mux\r\na=rtpmap:111 opus/48000/2\r\n").toString();
    }

    private static String attribute(String sdp, String prefix) {
        for (var line : sdp.split("\\r?\\n")) if (line.startsWith(prefix) && line.length() > prefix.length()) return line.substring(prefix.length());
        return null;
    }

    /** The first remote description that sends a track gives the connection its receiver. */
    private void receive(String sdp) {
        // Only one receiver is ever made here, for the last a=msid line of the first description
        // that has one, whereas the engine makes one per remote media section and can add more on
        // later descriptions.
        if (!receivers.isEmpty()) return; String track = null; var streams = new ArrayList<MediaStream>();
        for (var line : sdp.split("\\r?\\n")) if (line.startsWith("a=msid:")) { var parts = line.substring(7).split(" "); if (parts.length < 2) continue; track = parts[1]; streams.add(new MediaStream()); }
        if (track == null) return; var receiver = new RtpReceiver(new AudioTrack(track)); receivers.add(receiver);
        observer.onAddTrack(receiver, streams.toArray(new MediaStream[0]));
    }

    /** Gathers one host candidate for each new set of local credentials. */
    private void gather(String local) {
        if (local.equals(gathered)) return; gathered = local;
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        // Every candidate here is a loopback host candidate, with a port counted up from 50000,
        // whereas the engine gathers on the device's network interfaces and through the configured
        // servers.
        observer.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 " + ports.getAndIncrement() + " typ host generation 0 ufrag " + local));
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    }

    /** Each new pair of local and remote credentials (the first, or after an ICE restart) is checked once. */
    private void connect() {
        if (closed || currentLocal == null || currentRemote == null || !remoteCandidate) return;
        String pair = attribute(currentLocal.description, "a=ice-ufrag:") + " " + attribute(currentRemote.description, "a=ice-ufrag:");
        if (pair.equals(paired)) return; paired = pair;
        // Checking and connected are reported back to back here with no connectivity check,
        // whereas the engine reports connected only after a check succeeds and can report failed.
        ice = IceConnectionState.CHECKING; observer.onIceConnectionChange(ice);
        ice = IceConnectionState.CONNECTED; observer.onIceConnectionChange(ice);
    }

    private void signaling(SignalingState state) { signaling = state; observer.onSignalingChange(state); }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { GATHERING, COMPLETE }

    public enum SdpSemantics { UNIFIED_PLAN }

    public enum BundlePolicy { MAXBUNDLE }

    /** Only host candidates are gathered, so no server is contacted and none is kept. */
    public static class IceServer {
        private IceServer() {}

        public static Builder builder(String url) { return new Builder(); }

        public static class Builder {
            private Builder() {}

            public Builder setUsername(String username) { return this; }

            public Builder setPassword(String password) { return this; }

            public IceServer createIceServer() { return new IceServer(); }
        }
    }

    /** The ICE servers are not kept: only host candidates are gathered. */
    public static class RTCConfiguration {
        public BundlePolicy bundlePolicy;
        public SdpSemantics sdpSemantics;
        public boolean enableImplicitRollback;

        public RTCConfiguration(List<IceServer> iceServers) {}
    }

    public interface Observer {
        void onSignalingChange(SignalingState state);
        void onIceConnectionChange(IceConnectionState state);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState state);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel channel);
        void onRenegotiationNeeded();
        default void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {}
    }
}
