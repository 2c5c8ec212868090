/*
 * Keeps a device-local snapshot of the last opened profile in private shared preferences, plus an
 * in-memory record of the account and profile unlocked in this process. opened() writes the
 * snapshot from a server response, validateHome() drops it once a fetched home no longer lists it
 * as usable, and permitted(), available() and account() read it back for offline downloads. Every
 * clear wipes both the preferences and the in-memory pair and cancels download transfers. A
 * PIN-protected profile is permitted only after opened() ran for it in the current process,
 * because the static pair does not survive a process restart.
 */
package app.dalnodor.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;

import org.json.JSONObject;

final class OfflineProfileAccess {
    /**
     * Set only by opened() and reset by clear(). They are not persisted, so after a restart they
     * are null and permitted() refuses PIN profiles until the profile is opened again.
     */
    private static String unlockedAccount, unlockedProfile;

    private OfflineProfileAccess() {}

    /** Device-local snapshot of the last opened profile. */
    private static SharedPreferences prefs(final Context context) {
        return context.getSharedPreferences("frame-offline-access", Context.MODE_PRIVATE);
    }

    static void clear(final Context context) {
        unlockedAccount = unlockedProfile = null;
        prefs(context).edit().clear().apply();
        OfflineDownloads.cancelTransfers(context);
    }

    static void opened(final Context context, final JSONObject response) {
        final String account = response.optString("account_id");
        final String profile = response.optString("id");
        // optString yields an empty string for a missing id, so a response without ids, or one
        // marked plan_locked, wipes any earlier snapshot rather than keeping it.
        if (account.isEmpty() || profile.isEmpty() || response.optBoolean("plan_locked")) {
            clear(context);
            return;
        }
        final JSONObject previous = read(context);
        // Switching to a different account or profile cancels the previous one's transfers before
        // the snapshot is replaced. Reopening the same profile leaves them running.
        if (previous != null && (!account.equals(previous.optString("account_id"))
                || !profile.equals(previous.optString("id")))) OfflineDownloads.cancelTransfers(context);
        unlockedAccount = account;
        unlockedProfile = profile;
        final JSONObject snapshot = MobilePanel.json(
                "account_id", account, "id", profile, "name", response.optString("name"),
                "pin_enabled", response.optBoolean("pin_enabled"));
        // Store only these preference keys.
        final JSONObject preferences = response.optJSONObject("preferences");
        if (preferences != null) {
            final JSONObject allowed = new JSONObject();
            for (final String key : new String[]{
                    "language", "subtitles", "subtitleSize", "playerAppearance", "coolAnimations"}) {
                // isNull is true for an absent key as well as for JSON null, so only present,
                // non-null values of these five keys are copied.
                if (!preferences.isNull(key)) FrameActivity.put(allowed, key, preferences.opt(key));
            }
            FrameActivity.put(snapshot, "preferences", allowed);
        }
        // apply() writes to disk asynchronously, but later reads through the same
        // SharedPreferences see the new value at once.
        prefs(context).edit().putString("profile", snapshot.toString()).apply();
    }

    /** Clears the saved profile when the home no longer lists it as usable. */
    static void validateHome(final Context context, final JSONObject home) {
        final JSONObject saved = read(context);
        if (saved == null) return;
        // A missing home, or a home for another account, means the snapshot no longer belongs to
        // the signed-in user.
        if (home == null || !saved.optString("account_id").equals(home.optString("account_id"))) {
            clear(context);
            return;
        }
        for (final JSONObject profile : TvCatalog.objects(home.optJSONArray("profiles"))) {
            // The snapshot survives only if a listed profile has the same id, is not plan-locked
            // and has the same PIN setting, and, when a PIN is set, reports itself unlocked. A PIN
            // turned on or off since opening therefore also clears it.
            final boolean unlocked = saved.optString("id").equals(profile.optString("id"))
                    && !profile.optBoolean("plan_locked")
                    && profile.optBoolean("pin_enabled") == saved.optBoolean("pin_enabled")
                    && (!profile.optBoolean("pin_enabled") || profile.optBoolean("unlocked"));
            if (unlocked) return;
        }
        clear(context); // The saved profile is not a usable profile of the authenticated home.
    }

    static boolean permitted(final Context context, final JSONObject download) {
        return download != null && permitted(context, download.optString("account_id"),
                download.optString("id"));
    }

    /** A PIN-protected profile must also have been opened in this process. */
    static boolean permitted(final Context context, final String account, final String profile) {
        final JSONObject saved = read(context);
        // A profile without a PIN is permitted on a snapshot match alone, even after a restart.
        // With a PIN it must also match the pair recorded by opened() in this process.
        return saved != null && account != null && profile != null
                && account.equals(saved.optString("account_id"))
                && profile.equals(saved.optString("id"))
                && (!saved.optBoolean("pin_enabled")
                || (account.equals(unlockedAccount) && profile.equals(unlockedProfile)));
    }

    static JSONObject available(final Context context) {
        final JSONObject profile = read(context);
        // Returns the snapshot only when OfflineDownloads reports entries for it; otherwise
        // returns null.
        return profile != null && OfflineDownloads.hasEntries(context, profile) ? profile : null;
    }

    static String account(final Context context, final JSONObject download) {
        // The download's own account id wins, then the saved profile's, and an empty string when
        // neither exists.
        if (download != null && !download.optString("account_id").isEmpty())
            return download.optString("account_id");
        final JSONObject profile = read(context);
        return profile == null ? "" : profile.optString("account_id");
    }

    private static JSONObject read(final Context context) {
        try {
            // A missing or unparsable entry makes the constructor throw, and every failure maps to
            // null, which callers treat as no saved profile.
            return new JSONObject(prefs(context).getString("profile", ""));
        } catch (final Exception ignored) {
            return null;
        }
    }
}
