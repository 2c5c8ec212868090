/*
 * Stand-in for FRAME's web service, global chat area (server-api.md §10): one room for every
 * household, the newest 100 messages. Every change bumps the revision, so a poll that names the
 * current one is answered "unchanged". A message can be edited by its profile until its
 * editableUntil, and deleted by it at any time.
 */
package stubs.service;

import static stubs.service.FrameService.fail;
import static stubs.service.FrameService.json;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.service.FrameService.Call;

final class GlobalChat {
    private static final long EDITABLE = 5 * 60 * 1000L;
    /** Oldest first. */
    private static final List<Message> messages = new ArrayList<>();
    private static long revision;
    /** False once the operator closes the room, which the app then shows closed. */
    static boolean open = true;

    private static final class Message {
        final String id = Store.id("msg"), profileId, identity, clientId;
        final long created = System.currentTimeMillis();
        String body, editedAt;

        Message(String profileId, String identity, String body, String clientId) {
            this.profileId = profileId;
            this.identity = identity;
            this.body = body;
            this.clientId = clientId;
        }
    }

    static void register() {
        FrameService.route("GET", "/api/global-chat", GlobalChat::read);
        FrameService.route("POST", "/api/global-chat", GlobalChat::change);
    }

    /** No one is muted or banned here; admins may post as Admin. */
    private static Object read(Call call) throws Exception {
        Store.Profile profile = call.profile(call.query("profile"));
        long now = System.currentTimeMillis();
        JSONObject reply = json("enabled", open, "muted", false, "banned", false,
            "asAdminAllowed", call.account().admin, "revision", revision, "serverNow", FrameService.iso(now));
        if (String.valueOf(revision).equals(call.query("since"))) return reply.put("unchanged", true);
        JSONArray list = new JSONArray();
        for (Message message : messages) {
            list.put(json("id", message.id, "identity", message.identity, "body", message.body,
                "mine", message.profileId.equals(profile.id), "createdAt", FrameService.iso(message.created),
                "editedAt", message.editedAt, "editableUntil", FrameService.iso(message.created + EDITABLE)));
        }
        return reply.put("unchanged", false).put("messages", list);
    }

    private static Object change(Call call) throws Exception {
        JSONObject body = call.body();
        Store.Profile profile = call.profile(body.optString("profileId"));
        String action = body.optString("action");
        if (action.equals("send")) {
            String clientId = body.optString("clientId");
            for (Message message : messages) if (!clientId.isEmpty() && clientId.equals(message.clientId)) return null;
            boolean admin = body.optBoolean("asAdmin");
            if (admin && !call.account().admin) throw fail(403, "NOT_ALLOWED", "Only FRAME admins can post as Admin.");
            messages.add(new Message(profile.id, admin ? "FRAME Admin" : profile.name, text(body), clientId));
            if (messages.size() > 100) messages.remove(0);
        } else if (action.equals("edit") || action.equals("delete")) {
            Message message = null;
            for (Message each : messages) if (each.id.equals(body.optString("messageId"))) message = each;
            if (message == null || !message.profileId.equals(profile.id)) {
                throw fail(404, "MESSAGE_NOT_FOUND", "This message doesn't exist.");
            }
            if (action.equals("delete")) messages.remove(message);
            else if (System.currentTimeMillis() > message.created + EDITABLE) {
                throw fail(403, "EDIT_CLOSED", "This message can no longer be edited.");
            } else {
                message.body = text(body);
                message.editedAt = FrameService.iso(System.currentTimeMillis());
            }
        } else throw fail(400, "UNKNOWN_ACTION", "This action isn't known.");
        revision++;
        return null;
    }

    private static String text(JSONObject body) {
        String text = body.optString("body").trim();
        if (text.isEmpty()) throw fail(400, "MESSAGE_REQUIRED", "Write a message first.");
        if (text.length() > 1000) throw fail(400, "MESSAGE_TOO_LONG", "Keep your message under 1,000 characters.");
        return text;
    }

    private GlobalChat() {}
}
