// Stand-in for the native WebRTC engine (io.github.webrtc-sdk:android-prefixed), which can't run
// here: its library is built only for Android devices. Only the members MobileVoice calls.
package livekit.org.webrtc;

/** The microphone's source; no audio device exists here, so it captures silence. */
public class AudioSource extends MediaSource {
    AudioSource() {}
}
