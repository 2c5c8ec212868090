// Stand-in for the native WebRTC engine (io.github.webrtc-sdk:android-prefixed), which can't run
// here: its library is built only for Android devices. Only the members MobileVoice calls.
package livekit.org.webrtc;

import java.util.Locale;

public class SessionDescription {
    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) { this.type = type; this.description = description; }

    public enum Type {
        /**
         * Lacks WebRTC's PRANSWER and ROLLBACK, so fromCanonicalForm throws on those.
         */
        OFFER, ANSWER;

        public String canonicalForm() { return name().toLowerCase(Locale.US); }

        public static Type fromCanonicalForm(String canonical) { return valueOf(canonical.toUpperCase(Locale.US)); }
    }
}
