// Stand-in for the native WebRTC engine (io.github.webrtc-sdk:android-prefixed), which can't run
// here: its library is built only for Android devices. Only the members MobileVoice calls.
package livekit.org.webrtc;

import java.util.List;

/** Sends the local track; no audio flows, so it carries nothing. */
public class RtpSender {
    final MediaStreamTrack track;
    final List<String> streams;

    RtpSender(MediaStreamTrack track, List<String> streams) { this.track = track; this.streams = streams; }
}
