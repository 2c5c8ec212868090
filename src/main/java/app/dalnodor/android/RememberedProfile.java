/*
 * Stores one selected profile id in private SharedPreferences, together with the account id and
 * household id taken from the bootstrap JSON when it was saved. read hands the id back only while
 * the current bootstrap names the same account and household. find also requires the id to appear,
 * not plan-locked, in the bootstrap's profiles array. A mismatch wipes the stored entry, so a
 * different account or household never gets it.
 */
package app.dalnodor.android;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

final class RememberedProfile {
    private RememberedProfile() {
    }

    private static SharedPreferences preferences(Context context) {
        // All three keys live in this one preferences file, so clear removes the whole remembered
        // entry at once.
        return context.getSharedPreferences("frame-profile-shortcut", Context.MODE_PRIVATE);
    }

    static void clear(Context context) {
        preferences(context).edit().clear().apply();
    }

    /** Returns the selected profile only when it still belongs to the signed-in account and household. */
    static String read(Context context, JSONObject bootstrap) {
        SharedPreferences shared = preferences(context);
        String profile = shared.getString("profile", "");
        if (profile.isEmpty()) {
            return "";
        }
        JSONObject household = bootstrap == null ? null : bootstrap.optJSONObject("household");
        // A bootstrap with no account id returns empty without clearing, so the saved choice
        // survives until a bootstrap carrying identity arrives.
        if (bootstrap == null || bootstrap.isNull("account_id") || bootstrap.optString("account_id").isEmpty()) {
            return "";
        }
        // For example, a stored account "a1" read against a bootstrap with account_id "a2" wipes
        // the entry before returning empty.
        if (!bootstrap.optString("account_id").equals(shared.getString("account", ""))) {
            clear(context);
            return "";
        }
        if (household == null || household.isNull("id") || household.optString("id").isEmpty()) {
            return "";
        }
        if (!household.optString("id").equals(shared.getString("household", ""))) {
            clear(context);
            return "";
        }
        return profile;
    }

    /** Resolves the remembered profile against the current bootstrap and clears stale identity. */
    static JSONObject find(Context context, JSONObject bootstrap) {
        String profileId = read(context, bootstrap);
        if (profileId.isEmpty()) {
            return null;
        }
        // bootstrap is non-null here because read returns empty for a null bootstrap.
        JSONArray profiles = bootstrap.optJSONArray("profiles");
        if (profiles == null) {
            return null;
        }
        // The first entry whose id matches and whose plan_locked flag is false wins; a matching
        // but locked entry falls through to the clear below.
        for (int index = 0; index < profiles.length(); index++) {
            JSONObject profile = profiles.optJSONObject(index);
            if (profile != null
                    && profileId.equals(profile.optString("id"))
                    && !profile.optBoolean("plan_locked")) {
                return profile;
            }
        }
        // A missing or plan-locked remembered profile is forgotten.
        clear(context);
        return null;
    }

    /** Remember the selected profile with both account and household identity for shortcut validation. */
    static void save(Context context, JSONObject bootstrap, String profileId) {
        JSONObject household = bootstrap == null ? null : bootstrap.optJSONObject("household");
        // If any identity part is missing, nothing is written and any earlier entry stays as it
        // was, so a stored entry always carries all three values.
        if (household == null
                || bootstrap.isNull("account_id")
                || household.isNull("id")
                || profileId == null
                || profileId.isEmpty()
                || bootstrap.optString("account_id").isEmpty()
                || household.optString("id").isEmpty()) {
            return;
        }
        preferences(context).edit()
                .putString("account", bootstrap.optString("account_id"))
                .putString("household", household.optString("id"))
                .putString("profile", profileId)
                .apply();
    }
}
