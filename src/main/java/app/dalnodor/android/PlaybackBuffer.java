/*
 * Lists the selectable buffer lengths stored under PREFERENCE and maps a stored key back to its
 * value. It also supplies key and localized label arrays in declaration order for a picker. Every
 * value except SHORT replaces the player's load control with one whose buffer durations are scaled
 * by its multiplier.
 */
package app.dalnodor.android;

import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;

/** Playback buffer length setting; SHORT keeps the player's default load control. */
enum PlaybackBuffer {
    SHORT("short", "Short (default)", 1f), MEDIUM("medium", "Medium (150%)", 1.5f),
    LONG("long", "Long (200%)", 2f), EXTREME("extreme", "Extreme (300%)", 3f);

    static final String PREFERENCE = "bufferLength";
    final String key; private final String label; private final float multiplier;
    PlaybackBuffer(final String key, final String label, final float multiplier) {
        this.key = key; this.label = label; this.multiplier = multiplier;
    }
    static PlaybackBuffer from(final String key) {
        // An unknown or null key falls back to SHORT.
        for (final PlaybackBuffer value : values()) if (value.key.equals(key)) return value;
        return SHORT;
    }
    String label() { return FrameLocale.text(label); }
    static String[] keys() { final PlaybackBuffer[] values = values(); final String[] result = new String[values.length];
        for (int i = 0; i < values.length; i++) result[i] = values[i].key; return result; }
    static String[] labels() { final PlaybackBuffer[] values = values(); final String[] result = new String[values.length];
        for (int i = 0; i < values.length; i++) result[i] = values[i].label(); return result; }
    int scale(final int millis) {
        // Rounds to the nearest millisecond: LONG turns 50000 into 100000, and MEDIUM turns 1000
        // into 1500.
        return Math.round(millis * multiplier);
    }
    void configure(final ExoPlayer.Builder builder) {
        if (this == SHORT) return;
        // The four durations are the minimum buffer, maximum buffer, buffer before starting
        // playback and buffer after a rebuffer. EXTREME gives 150000, 150000, 3000 and 6000 ms.
        builder.setLoadControl(new DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                        scale(50000),
                        scale(50000),
                        scale(1000),
                        scale(2000))
                .build());
    }
}
