/*
 * Stand-in for FRAME's web service, live support area (server-api.md §10): each account's
 * conversation with FRAME support, oldest first, paged back by sequence. Support's answers come
 * from the admin console, here answer(); each puts a notification in the household's inboxes.
 */
package stubs.service;

import static stubs.service.FrameService.fail;
import static stubs.service.FrameService.json;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.service.FrameService.Call;

final class Support {
    private static final int PAGE = 30;
    /** By account id, oldest first. */
    private static final Map<String, List<Message>> conversations = new HashMap<>();
    private static long sequence;

    private static final class Message {
        final long sequence = ++Support.sequence;
        final String body, createdAt = FrameService.iso(System.currentTimeMillis()), clientId;
        final boolean admin;

        Message(String body, boolean admin, String clientId) {
            this.body = body;
            this.admin = admin;
            this.clientId = clientId;
        }
    }

    static void register() {
        FrameService.route("GET", "/api/support/chat", Support::read);
        FrameService.route("POST", "/api/support/chat", Support::send);
    }

    private static List<Message> conversation(String accountId) {
        return conversations.computeIfAbsent(accountId, id -> new ArrayList<>());
    }

    /** The newest page, or the page before the sequence given. Support is open, and no one is muted or banned here. */
    private static Object read(Call call) {
        List<Message> all = conversation(call.account().id);
        String before = call.query("before");
        int end = all.size();
        if (before != null) while (end > 0 && all.get(end - 1).sequence >= Long.parseLong(before)) end--;
        int start = Math.max(0, end - PAGE);
        JSONArray messages = new JSONArray();
        for (Message message : all.subList(start, end)) {
            messages.put(json("sequence", message.sequence, "is_admin", message.admin,
                "body", message.body, "created_at", message.createdAt));
        }
        return json("enabled", true, "muted", false, "banned", false,
            "asAdminAllowed", false, "messages", messages, "hasMore", start > 0);
    }

    /** A resend with the same clientId is taken once. */
    private static Object send(Call call) throws Exception {
        Store.Account account = call.account();
        JSONObject body = call.body();
        String text = body.optString("body").trim(), clientId = body.optString("clientId");
        if (text.isEmpty()) throw fail(400, "MESSAGE_REQUIRED", "Write a message first.");
        if (text.length() > 4000) throw fail(400, "MESSAGE_TOO_LONG", "Keep your message under 4,000 characters.");
        List<Message> all = conversation(account.id);
        for (Message message : all) if (!clientId.isEmpty() && clientId.equals(message.clientId)) return null;
        all.add(new Message(text, false, clientId));
        return null;
    }

    /** FRAME support writes to this account, and its household's profiles are told. */
    static void answer(Store.Account account, String body) {
        conversation(account.id).add(new Message(body, true, null));
        Store.Household home = Store.householdOf(account.id);
        if (home != null) for (Store.Profile profile : Store.profilesOf(home)) {
            Notifications.add(profile.id, "FRAME support replied", body, "support_reply", "chat", null);
        }
    }

    private Support() {}
}
