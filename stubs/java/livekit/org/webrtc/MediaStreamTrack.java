// Stand-in for the native WebRTC engine (io.github.webrtc-sdk:android-prefixed), which can't run
// here: its library is built only for Android devices. Only the members MobileVoice calls.
package livekit.org.webrtc;

public class MediaStreamTrack {
    final String id;
    boolean disposed;

    MediaStreamTrack(String id) { this.id = id; }

    /**
     * Every track is audio here, whereas the library's kind() gives "video" for video tracks.
     */
    public String kind() { live(); return "audio"; }

    /** No audio flows, so muting or unmuting a track changes nothing here. */
    public boolean setEnabled(boolean enable) { live(); return true; }

    public void dispose() { disposed = true; }

    private void live() { if (disposed) throw new IllegalStateException("MediaStreamTrack has been disposed."); }
}
