// Stand-in for the native WebRTC engine (io.github.webrtc-sdk:android-prefixed), which can't run
// here: its library is built only for Android devices. Only the members MobileVoice calls.
package livekit.org.webrtc;

/** The descriptions carry audio only, so no data channel ever opens; none exists to close. */
public class DataChannel {
    private DataChannel() {}

    public void close() {}
}
