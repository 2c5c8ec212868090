// Stand-in for the native WebRTC engine (io.github.webrtc-sdk:android-prefixed), which can't run
// here: its library is built only for Android devices. Only the members MobileVoice calls.
package livekit.org.webrtc.audio;

import android.content.Context;

/** No microphone or speaker exists here: the module opens nothing, so no audio flows. */
public class JavaAudioDeviceModule implements AudioDeviceModule {
    private JavaAudioDeviceModule() {}

    public static Builder builder(Context context) { return new Builder(); }

    /** Nothing was opened, so there is nothing to free. */
    @Override public void release() {}

    public static class Builder {
        private Builder() {}

        public JavaAudioDeviceModule createAudioDeviceModule() { return new JavaAudioDeviceModule(); }
    }
}
