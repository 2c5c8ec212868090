/*
 * Stand-in for FRAME's web service, recommendations (server-api.md §6): a profile recommends a
 * title to others of its household who can watch it. The title joins each recipient's favourites
 * with the sender's name, which the app shows as "Recommended by Ann", and each recipient gets a
 * notification that opens it.
 */
package stubs.service;

import static stubs.service.FrameService.fail;
import static stubs.service.FrameService.json;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.service.FrameService.Call;

final class Recommendations {
    /** Requests already carried out: a repeated requestId does nothing. */
    private static final Set<String> done = new HashSet<>();

    static void register() {
        FrameService.route("GET", "/api/recommendations", Recommendations::recipients);
        FrameService.route("POST", "/api/recommendations", Recommendations::recommend);
    }

    /** The household's other profiles; eligible ones can open the title. */
    private static Object recipients(Call call) {
        Store.Profile sender = call.profile(call.query("profile"));
        JSONObject title = Personal.known(sender, call.query("content"));
        JSONArray recipients = new JSONArray();
        for (Store.Profile profile : Store.profilesOf(Store.households.get(sender.householdId))) {
            if (!profile.id.equals(sender.id)) {
                recipients.put(json("id", profile.id, "name", profile.name, "eligible", eligible(profile, title)));
            }
        }
        return json("recipients", recipients);
    }

    private static boolean eligible(Store.Profile profile, JSONObject title) {
        return !profile.planLocked && Sources.item(profile, title.optString("id")) != null
            && !Personal.hidden(profile.id).contains(title.optString("category_id"));
    }

    private static Object recommend(Call call) throws Exception {
        JSONObject body = call.body();
        Store.Profile sender = call.profile(body.optString("profileId"));
        JSONObject title = Personal.known(sender, body.optString("contentId"));
        if (!done.add(sender.id + "/" + body.optString("requestId"))) return null;
        JSONArray ids = body.getJSONArray("recipientProfileIds");
        for (int i = 0; i < ids.length(); i++) {
            Store.Profile profile = Store.profiles.get(ids.getString(i));
            if (profile == null || profile == sender || !profile.householdId.equals(sender.householdId)
                || !eligible(profile, title)) {
                throw fail(400, "RECIPIENT_INVALID", "This profile can't receive this title.");
            }
        }
        for (int i = 0; i < ids.length(); i++) {
            Store.Profile profile = Store.profiles.get(ids.getString(i));
            Personal.Data data = Personal.of(profile.id);
            String id = title.optString("id");
            data.recommendations.removeIf(entry -> entry.optString("content_id").equals(id)
                && entry.optString("sender_name").equals(sender.name));
            data.recommendations.add(0, json("content_id", id, "sender_name", sender.name,
                "stack_key", title.optString("stack_key", null), "source_id", title.optString("source_id")));
            if (!data.favorites.contains(id)) data.favorites.add(0, id);
            Notifications.add(profile.id, sender.name + " recommended " + title.optString("title"),
                "Find it in your favourites.", "recommendation", "content", id);
        }
        return null;
    }

    private Recommendations() {}
}
