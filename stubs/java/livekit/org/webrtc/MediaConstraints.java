// Stand-in for the native WebRTC engine (io.github.webrtc-sdk:android-prefixed), which can't run
// here: its library is built only for Android devices. Only the members MobileVoice calls.
package livekit.org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
    public final List<KeyValuePair> mandatory = new ArrayList<>();

    public static class KeyValuePair {
        final String key, value;

        public KeyValuePair(String key, String value) { this.key = key; this.value = value; }
    }
}
