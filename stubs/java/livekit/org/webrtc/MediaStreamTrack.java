// Stand-in for the native WebRTC engine (io.github.webrtc-sdk:android-prefixed), which can't run
// here: its library is built only for Android devices. Only the members MobileVoice calls.
package livekit.org.webrtc;

public class MediaStreamTrack {
    final String id;
    boolean enabled = true, disposed;

    MediaStreamTrack(String id) { this.id = id; }

    public String kind() { live(); return "audio"; }

    public boolean setEnabled(boolean enable) { live(); enabled = enable; return true; }

    public void dispose() { disposed = true; }

    private void live() { if (disposed) throw new IllegalStateException("MediaStreamTrack has been disposed."); }
}
