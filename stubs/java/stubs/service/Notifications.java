/*
 * Stand-in for FRAME's web service, notifications area (server-api.md §10): each profile's inbox
 * (newest 100 of the last 30 days), its unread count and the chat flags the bell's poll reads.
 * Other areas post to an inbox through add().
 */
package stubs.service;

import static stubs.service.FrameService.fail;
import static stubs.service.FrameService.json;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.service.FrameService.Call;

final class Notifications {
    private static final int PAGE = 20;
    private static final long KEPT = 30L * 24 * 60 * 60 * 1000;
    /** Newest last. */
    private static final List<Note> notes = new ArrayList<>();
    private static long sequence;

    private static final class Note {
        final String id = "n" + ++sequence, profileId, title, body, event, targetKind, targetId;
        final long updated = System.currentTimeMillis();
        final String updatedAt = FrameService.iso(updated);
        String readAt;

        Note(String profileId, String title, String body, String event, String targetKind, String targetId) {
            this.profileId = profileId;
            this.title = title;
            this.body = body;
            this.event = event;
            this.targetKind = targetKind;
            this.targetId = targetId;
        }
    }

    static void register() {
        FrameService.route("GET", "/api/notifications", Notifications::list);
        FrameService.route("POST", "/api/notifications", Notifications::read);
    }

    /** Puts a notification in a profile's inbox; targetKind is tickets, sources, subscription, content or chat. */
    static void add(String profileId, String title, String body, String event, String targetKind, String targetId) {
        notes.add(new Note(profileId, title, body, event, targetKind, targetId));
        List<Note> inbox = inbox(profileId);
        if (inbox.size() > 100) notes.remove(inbox.get(inbox.size() - 1));
    }

    /** A profile's notifications, newest first. */
    private static List<Note> inbox(String profileId) {
        List<Note> inbox = new ArrayList<>();
        long since = System.currentTimeMillis() - KEPT;
        for (int i = notes.size() - 1; i >= 0; i--) {
            Note note = notes.get(i);
            if (note.profileId.equals(profileId) && note.updated >= since) inbox.add(note);
        }
        return inbox;
    }

    /**
     * The bell's count and flags (live support is open: nothing here closes it; global chat is
     * open unless the operator closed it); with view=mobile also a page of items before the cursor (a note id).
     */
    private static Object list(Call call) {
        List<Note> inbox = inbox(call.profile(call.query("profile")).id);
        int unread = 0;
        for (Note note : inbox) if (note.readAt == null) unread++;
        if (!"mobile".equals(call.query("view"))) {
            return json("unread", unread, "globalChatEnabled", GlobalChat.open, "liveSupportEnabled", true);
        }
        int start = 0;
        String before = call.query("before");
        if (before != null) while (start < inbox.size() && !inbox.get(start++).id.equals(before)) {}
        JSONArray items = new JSONArray();
        for (Note note : inbox.subList(start, Math.min(inbox.size(), start + PAGE))) {
            items.put(json("id", note.id, "title", note.title, "body", note.body, "event", note.event,
                "target_kind", note.targetKind, "target_id", note.targetId, "updated_at", note.updatedAt,
                "read_at", note.readAt));
        }
        return json("items", items, "unread", unread,
            "nextCursor", start + PAGE < inbox.size() ? inbox.get(start + PAGE - 1).id : "");
    }

    /** read marks one, read_all every one, not updated after through. */
    private static Object read(Call call) throws Exception {
        JSONObject body = call.body();
        String action = body.optString("action"), through = body.getString("through");
        if (!action.equals("read") && !action.equals("read_all")) {
            throw fail(400, "UNKNOWN_ACTION", "This action isn't known.");
        }
        for (Note note : inbox(call.profile(body.optString("profileId")).id)) {
            if ((action.equals("read_all") || note.id.equals(body.optString("id")))
                && note.readAt == null && note.updatedAt.compareTo(through) <= 0) {
                note.readAt = FrameService.iso(System.currentTimeMillis());
            }
        }
        return null;
    }

    private Notifications() {}
}
