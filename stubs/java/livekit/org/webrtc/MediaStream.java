// Stand-in for the native WebRTC engine (io.github.webrtc-sdk:android-prefixed), which can't run
// here: its library is built only for Android devices. Only the members MobileVoice calls.
package livekit.org.webrtc;

/** A remote stream of an a=msid line; the track it holds reaches the app through its receiver. */
public class MediaStream {
    MediaStream() {}
}
