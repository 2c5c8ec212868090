// Stand-in for the native WebRTC engine (io.github.webrtc-sdk:android-prefixed), which can't run
// here: its library is built only for Android devices. Only the members MobileVoice calls.
package livekit.org.webrtc;

import android.content.Context;

import livekit.org.webrtc.audio.AudioDeviceModule;

public class PeerConnectionFactory {
    private static boolean initialized;
    private boolean disposed;

    private PeerConnectionFactory() {}

    /** The engine is this Java stand-in, so there is no native library to load. */
    public static void initialize(InitializationOptions options) { initialized = true; }

    public static Builder builder() { return new Builder(); }

    /**
     * The constraints are ignored; WebRTC's factory passes them to the native audio source it
     * creates.
     */
    public AudioSource createAudioSource(MediaConstraints constraints) { live(); return new AudioSource(); }

    /**
     * The source is ignored, so the track is tied to no source, unlike WebRTC, where the track
     * carries that source's audio.
     */
    public AudioTrack createAudioTrack(String id, AudioSource source) { live(); return new AudioTrack(id); }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration, PeerConnection.Observer observer) {
        live(); return new PeerConnection(configuration, observer);
    }

    public void dispose() { disposed = true; }

    private void live() { if (disposed) throw new IllegalStateException("PeerConnectionFactory has been disposed."); }

    public static class InitializationOptions {
        private InitializationOptions() {}

        public static Builder builder(Context context) { return new Builder(); }

        public static class Builder {
            private Builder() {}

            /** Names the native library, which the stand-in replaces. */
            public Builder setNativeLibraryName(String name) { return this; }

            public InitializationOptions createInitializationOptions() { return new InitializationOptions(); }
        }
    }

    public static class Builder {
        private Builder() {}

        /** No audio device exists here, so the module is not used. */
        public Builder setAudioDeviceModule(AudioDeviceModule module) { return this; }

        /** As in the engine, a factory needs initialize first. */
        public PeerConnectionFactory createPeerConnectionFactory() {
            if (!initialized) throw new IllegalStateException("PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory.");
            return new PeerConnectionFactory();
        }
    }
}
