/*
 * Stand-in for FRAME's web service, households area: the household view both apps load, the
 * household and its profiles (colour, preferences, PIN, plan lock), and the per-session PIN
 * unlock (server-api.md §3-§4).
 */
package stubs.service;

import static stubs.service.FrameService.fail;
import static stubs.service.FrameService.json;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.service.FrameService.Call;

final class Households {
    static void register() {
        FrameService.route("GET", "/api/household", Households::home);
        FrameService.route("POST", "/api/household", Households::create);
        FrameService.route("PATCH", "/api/household", Households::rename);
        FrameService.route("POST", "/api/profiles", Households::addProfile);
        FrameService.route("PATCH", "/api/profiles", Households::editProfile);
        FrameService.route("POST", "/api/profile-pin", Households::pin);
    }

    /** One shape for ?view=mobile and ?view=tv; with no household yet, household is null. */
    private static Object home(Call call) {
        Store.Session session = call.signedIn();
        Store.Account account = Store.accounts.get(session.accountId);
        Store.Household home = Store.householdOf(account.id);
        JSONArray profiles = new JSONArray();
        if (home != null) for (Store.Profile profile : Store.profilesOf(home)) profiles.put(view(profile, session));
        return json("account_id", account.id, "email", account.email, "adminAccess", account.admin,
            "household", home == null ? null : json("id", home.id, "name", home.name,
                "can_manage", home.ownerId.equals(account.id), "owner_id", home.ownerId,
                "catalog_mode", home.catalogMode),
            "profiles", profiles,
            "sources", home == null ? new JSONArray() : new JSONArray(home.sources),
            "subscription", home == null ? null : home.subscription,
            "cloudSync", json("active", home != null && home.cloudSync));
    }

    static JSONObject view(Store.Profile profile, Store.Session session) {
        boolean pin = profile.pinHash != null;
        return json("id", profile.id, "household_id", profile.householdId, "name", profile.name,
            "color", profile.color, "plan_locked", profile.planLocked, "pin_enabled", pin,
            "unlocked", !pin || session.unlocked.contains(profile.id), "source_id", profile.sourceId,
            "preferences", profile.preferences);
    }

    /** The caller's household with its first profile; the caller owns it. */
    private static Object create(Call call) throws Exception {
        Store.Account account = call.account();
        if (Store.householdOf(account.id) != null) {
            throw fail(409, "HOUSEHOLD_EXISTS", "You already belong to a household.");
        }
        JSONObject body = call.body();
        Store.Household home = new Store.Household(account.id, name(body.optString("name"), 80,
            "Enter a household name."));
        Store.Profile first = new Store.Profile(home.id, name(body.optString("profileName"), 40,
            "Enter a profile name."), "#73a469");
        Store.households.put(home.id, home);
        Store.profiles.put(first.id, first);
        return json("household", json("id", home.id, "name", home.name), "profile", view(first, call.signedIn()));
    }

    private static Object rename(Call call) throws Exception {
        JSONObject body = call.body();
        Store.Household home = call.managed(body.optString("householdId"));
        home.name = name(body.optString("name"), 80, "Enter a household name.");
        return json("household", json("id", home.id, "name", home.name));
    }

    private static Object addProfile(Call call) throws Exception {
        JSONObject body = call.body();
        Store.Household home = call.managed(body.optString("householdId"));
        if (!home.allows("profiles", Store.profilesOf(home).size() + 1)) {
            throw fail(403, "PROFILE_LIMIT", "Your plan has no room for another profile.");
        }
        Store.Profile profile = new Store.Profile(home.id, name(body.optString("name"), 40,
            "Enter a profile name."), color(body.optString("color"), "#73a469"));
        Store.profiles.put(profile.id, profile);
        return json("profile", view(profile, call.signedIn()));
    }

    /** A profile edits itself; the owner may also edit the others without their PIN. */
    private static Object editProfile(Call call) throws Exception {
        JSONObject body = call.body();
        String id = body.optString("profileId");
        Store.Profile profile = manages(call, call.member(id)) ? call.member(id) : call.profile(id);
        if (body.has("name")) profile.name = name(body.optString("name"), 40, "Enter a profile name.");
        if (body.has("color")) profile.color = color(body.optString("color"), profile.color);
        if (body.has("source_id")) profile.sourceId = body.isNull("source_id") ? null : body.getString("source_id");
        JSONObject changes = body.optJSONObject("preferences");
        if (changes != null) for (Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
            String key = keys.next();
            profile.preferences.put(key, changes.get(key));
        }
        return json("preferences", profile.preferences, "profile", view(profile, call.signedIn()));
    }

    private static Object pin(Call call) throws Exception {
        JSONObject body = call.body();
        Store.Session session = call.signedIn();
        Store.Profile profile = call.member(body.optString("profileId"));
        String pin = body.optString("pin", null);
        switch (body.optString("action")) {
            case "switch":
                if (profile.planLocked) throw fail(403, "PLAN_LOCKED", "This profile is locked by your plan.");
                if (profile.pinHash != null && !session.unlocked.contains(profile.id)) {
                    if (pin == null) throw fail(403, "PROFILE_LOCKED", "Enter this profile's PIN to continue.");
                    if (!Store.matches(pin, profile.pinHash)) throw fail(403, "PIN_INCORRECT", "That PIN isn't right.");
                    session.unlocked.add(profile.id);
                }
                return body.optBoolean("includePreferences")
                    ? json("profileId", profile.id, "preferences", profile.preferences)
                    : json("profileId", profile.id);
            case "lock":
                session.unlocked.remove(profile.id);
                return null;
            case "set":
                // Changing or removing a PIN takes the current one.
                if (profile.pinHash != null && !Store.matches(pin, profile.pinHash)) {
                    throw fail(403, "PIN_INCORRECT", "That PIN isn't right.");
                }
                changePin(profile, session, body);
                return null;
            case "reset":
                if (!manages(call, profile)) throw fail(403, "NOT_ALLOWED", "Only the household owner can do this.");
                if (!Store.matches(body.optString("password"), call.account().passwordHash)) {
                    throw fail(403, "PASSWORD_INCORRECT", "That password isn't right.");
                }
                changePin(profile, session, body);
                return null;
            default:
                throw fail(400, "UNKNOWN_ACTION", "This action isn't known.");
        }
    }

    /** newPin sets the PIN, null or absent removes it; other sessions lose their unlock. */
    private static void changePin(Store.Profile profile, Store.Session session, JSONObject body) {
        String pin = body.isNull("newPin") ? null : body.optString("newPin");
        if (pin != null && !pin.matches("[0-9]{4,6}")) throw fail(400, "PIN_INVALID", "Use 4 to 6 digits.");
        profile.pinHash = pin == null ? null : Store.hash(pin);
        for (Store.Session other : Store.sessions.values()) other.unlocked.remove(profile.id);
        if (pin != null) session.unlocked.add(profile.id);
    }

    private static boolean manages(Call call, Store.Profile profile) {
        return Store.households.get(profile.householdId).ownerId.equals(call.account().id);
    }

    private static String name(String value, int max, String missing) {
        String name = value.trim();
        if (name.isEmpty() || name.length() > max) throw fail(400, "NAME_REQUIRED", missing);
        return name;
    }

    private static String color(String value, String fallback) {
        return value.matches("#[0-9a-fA-F]{6}") ? value.toLowerCase() : fallback;
    }

    private Households() {}
}
