package app.dalnodor.android;

import android.content.Context;
import android.content.res.Configuration;

/**
 * The TV interface scale chosen in Settings: stored as a percentage and applied by creating a
 * context with adjusted density and screen sizes.
 */
final class TvUiScale {
    private static final String FILE = "frame-tv-display";

    /** Compact scale, in percent. */
    static final int COMPACT = 85;
    /** Standard scale, in percent. */
    static final int STANDARD = 100;
    /** Comfortable scale, in percent. */
    static final int COMFORTABLE = 115;

    /** The stored scale percentage; 100 when none is stored. */
    static int read(Context context) {
        // The default 100 equals STANDARD.
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getInt("scale", STANDARD);
    }

    /** Stores the scale; values other than 85, 100 and 115 are ignored. */
    static void save(Context context, int percent) {
        // An unsupported value leaves the stored scale unchanged.
        if (percent != COMPACT && percent != STANDARD && percent != COMFORTABLE) return;
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putInt("scale", percent).apply();
    }

    /**
     * A context that renders at the stored scale, or the context itself when the scale is Standard.
     *
     * <p>Only density and screen sizes change.
     */
    static Context apply(Context context) {
        int percent = read(context);
        if (percent == STANDARD) return context;
        Configuration base = context.getResources().getConfiguration();
        // An empty Configuration overrides only the fields set below and keeps the rest from the
        // base context.
        Configuration scaled = new Configuration();
        // 0 leaves the font scale untouched
        scaled.fontScale = 0f;
        float factor = percent / 100f;
        // 320 dpi at 115% becomes 368 dpi; at 85% it becomes 272 dpi.
        scaled.densityDpi = Math.round(context.getResources().getDisplayMetrics().densityDpi * factor);
        // Scale the dp screen sizes to match the new density.
        scaled.screenWidthDp = Math.round(base.screenWidthDp / factor);
        scaled.screenHeightDp = Math.round(base.screenHeightDp / factor);
        scaled.smallestScreenWidthDp = Math.round(base.smallestScreenWidthDp / factor);
        return context.createConfigurationContext(scaled);
    }

}
