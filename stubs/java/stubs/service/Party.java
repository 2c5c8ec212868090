/*
 * Stand-in for FRAME's web service, watch party area (server-api.md §11): a host opens a room
 * for a title of their own sources and shares its invitation (64 hex characters); members join
 * with it and each plays a version of the title from their own profile's sources. Every change
 * bumps the room's version, every change of playback also its revision. Each member's event
 * streams get a full snapshot first, then the changes in order, chat, the voice signals other
 * members send it, and keep-alives; voice itself goes between the members, through TURN.
 */
package stubs.service;

import static java.nio.charset.StandardCharsets.UTF_8;
import static stubs.service.FrameService.fail;
import static stubs.service.FrameService.json;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.service.FrameService.Call;

final class Party {
    /** Well inside the app's 145 s read timeout. */
    private static final long KEEP_ALIVE = 15_000;
    private static final long ICE_LIFETIME = 10 * 60 * 1000L;
    /** Ends a member's event stream once the queue reaches it. */
    private static final String CLOSE = new String("close");
    /** Shared with the TURN server, which checks the credentials it derives from it. */
    private static final byte[] turnSecret = new byte[32];
    private static final Map<String, Room> rooms = new HashMap<>();

    static {
        Store.random.nextBytes(turnSecret);
    }

    private static final class Room {
        final String id = Store.id("room");
        final Map<String, Member> members = new LinkedHashMap<>();
        final List<JSONObject> chat = new ArrayList<>();
        long version, revision, updated;
        String contentKey, title, matchTitle, hostMemberId, action = "create", invite = hex();
        boolean everyoneControls, playing;
        double position;
    }

    private static final class Member {
        final String id = Store.id("mem"), accountId, profileId, name;
        /** The version of the party's title this member plays, or null. */
        String contentId;
        boolean voice;
        final List<BlockingQueue<String>> streams = new ArrayList<>();

        Member(Store.Account account, Store.Profile profile) {
            accountId = account.id;
            profileId = profile.id;
            name = profile.name;
        }
    }

    static void register() {
        FrameService.route("POST", "/api/party", Party::act);
        FrameService.route("GET", "/api/party", call -> snapshot(own(call, call.query("roomId"), call.query("memberId"))));
        FrameService.stream("GET", "/api/party/events", Party::events);
    }

    private static Object act(Call call) throws Exception {
        JSONObject body = call.body();
        String action = body.optString("action");
        if (action.equals("create") || action.equals("join")) return enter(call, body, action.equals("create"));
        Member member = own(call, body.optString("roomId"), body.optString("memberId"));
        Room room = rooms.get(body.optString("roomId"));
        boolean host = member.id.equals(room.hostMemberId);
        switch (action) {
            case "select": {
                controls(room, host);
                JSONObject item = playable(profile(member), body.optString("contentId"));
                show(room, profile(member), item);
                for (Member each : room.members.values()) each.contentId = null;
                member.contentId = item.optString("id");
                play(room, "select", false, 0);
                break;
            }
            case "match": {
                String id = body.optString("contentId");
                boolean found = false;
                for (JSONObject item : matches(room, member)) found |= item.optString("id").equals(id);
                if (!found) throw fail(400, "VERSION_MISMATCH", "This isn't a version of the party's title.");
                member.contentId = id;
                break;
            }
            case "control": {
                controls(room, host);
                if (body.optLong("revision") != room.revision) {
                    throw fail(409, "PARTY_STALE", "Playback changed meanwhile. Try again.");
                }
                String command = body.optString("command");
                if (!command.matches("play|pause|seek")) throw fail(400, "UNKNOWN_COMMAND", "This command isn't known.");
                play(room, command, command.equals("seek") ? room.playing : command.equals("play"),
                    Math.max(0, body.optDouble("position", 0)));
                break;
            }
            case "settings":
                hosts(host);
                room.everyoneControls = body.optBoolean("everyoneControls");
                changed(room);
                break;
            case "rotate":
                hosts(host);
                room.invite = hex();
                changed(room);
                break;
            case "kick": {
                hosts(host);
                Member target = room.members.get(body.optString("targetMemberId"));
                if (target == null || target == member) throw fail(404, "MEMBER_NOT_FOUND", "This participant isn't in the party.");
                send(target, "ended", json("reason", "The host removed you from the party."));
                leave(room, target);
                break;
            }
            case "chat": {
                String text = body.optString("message").trim();
                if (text.isEmpty() || text.length() > 1000) throw fail(400, "MESSAGE_INVALID", "Write a message of up to 1,000 characters.");
                JSONObject message = json("id", Store.id("chat"), "name", member.name, "message", text,
                    "fromMemberId", member.id);
                room.chat.add(message);
                if (room.chat.size() > 100) room.chat.remove(0);
                for (Member each : room.members.values()) send(each, "chat", message);
                return json("message", message);
            }
            case "voice":
                member.voice = body.optBoolean("enabled");
                changed(room);
                break;
            case "ice":
                return ice(member);
            case "signal": {
                Member target = room.members.get(body.optString("toMemberId"));
                JSONObject signal = body.optJSONObject("signal");
                if (target == null || signal == null) throw fail(404, "MEMBER_NOT_FOUND", "This participant isn't in the party.");
                send(target, "signal", json("toMemberId", target.id, "fromMemberId", member.id, "signal", signal));
                return null;
            }
            case "leave":
                leave(room, member);
                return null;
            case "end":
                hosts(host);
                for (Member each : new ArrayList<>(room.members.values())) {
                    send(each, "ended", json("reason", "The host ended the party."));
                    leave(room, each);
                }
                return null;
            default:
                throw fail(400, "UNKNOWN_ACTION", "This action isn't known.");
        }
        return snapshot(member);
    }

    /**
     * create opens a room for a title of the profile's sources, which needs a plan with hosting
     * (or no subscriptions at all); join takes a room's current invitation.
     */
    private static Object enter(Call call, JSONObject body, boolean create) throws Exception {
        Store.Profile profile = call.profile(body.optString("profileId"));
        Room room;
        if (create) {
            JSONObject plan = Store.households.get(profile.householdId).subscription;
            if (plan.optBoolean("enabled") && !plan.optString("tier").matches("household|founder")) {
                throw fail(403, "PLAN_REQUIRED", "Hosting a watch party needs Extra.");
            }
            JSONObject item = playable(profile, body.optString("contentId"));
            room = new Room();
            show(room, profile, item);
            room.updated = System.currentTimeMillis();
            rooms.put(room.id, room);
            Member host = new Member(call.account(), profile);
            host.contentId = item.optString("id");
            room.hostMemberId = host.id;
            room.members.put(host.id, host);
            return snapshot(host).put("memberId", host.id);
        }
        room = null;
        for (Room each : rooms.values()) if (each.invite.equals(body.optString("invite"))) room = each;
        if (room == null) throw fail(404, "INVITE_INVALID", "This invitation has expired or the party has ended.");
        Member member = new Member(call.account(), profile);
        room.members.put(member.id, member);
        changed(room);
        return snapshot(member).put("memberId", member.id);
    }

    /** A member of a live room, acting through its own account. */
    private static Member own(Call call, String roomId, String memberId) {
        Room room = roomId == null ? null : rooms.get(roomId);
        Member member = room == null || memberId == null ? null : room.members.get(memberId);
        if (member == null || !member.accountId.equals(call.account().id)) {
            throw fail(404, "PARTY_NOT_FOUND", "This watch party has ended.");
        }
        return member;
    }

    private static Room room(Member member) {
        for (Room room : rooms.values()) if (room.members.get(member.id) == member) return room;
        throw fail(404, "PARTY_NOT_FOUND", "This watch party has ended.");
    }

    private static Store.Profile profile(Member member) {
        return Store.profiles.get(member.profileId);
    }

    private static void hosts(boolean host) {
        if (!host) throw fail(403, "NOT_HOST", "Only the host can do this.");
    }

    private static void controls(Room room, boolean host) {
        if (!host && !room.everyoneControls) throw fail(403, "HOST_CONTROLS", "The host controls playback.");
    }

    /** A movie or an episode of the profile's sources; a series is watched from its first episode. */
    private static JSONObject playable(Store.Profile profile, String contentId) {
        JSONObject item = Sources.item(profile, contentId);
        if (item != null && item.optString("kind").equals("series")) {
            for (Sources.Catalog catalog : Sources.catalogs(profile)) {
                List<JSONObject> episodes = catalog.episodes.get(contentId);
                if (episodes != null && !episodes.isEmpty()) item = episodes.get(0);
            }
        }
        if (item == null || !item.optString("kind").matches("movie|episode")) {
            throw fail(404, "CONTENT_NOT_FOUND", "Choose a movie or an episode from your library.");
        }
        return item;
    }

    /** The room's title becomes this item's: every version of it shares its key. */
    private static void show(Room room, Store.Profile profile, JSONObject item) {
        if (item.optString("kind").equals("episode")) {
            JSONObject series = Sources.item(profile, item.optString("series_id"));
            room.contentKey = series.optString("stack_key") + ":" + item.optInt("season") + ":" + item.optInt("episode");
            room.matchTitle = series.optString("title");
            room.title = room.matchTitle + " · S" + item.optInt("season") + " E" + item.optInt("episode")
                + " · " + item.optString("title");
        } else {
            room.contentKey = item.optString("stack_key");
            room.matchTitle = room.title = item.optString("title");
        }
    }

    /** The versions of the party's title in this member's own sources. */
    private static List<JSONObject> matches(Room room, Member member) {
        List<JSONObject> matches = new ArrayList<>();
        for (Sources.Catalog catalog : Sources.catalogs(profile(member))) {
            for (JSONObject title : catalog.titles) {
                String key = title.optString("stack_key");
                if (key.equals(room.contentKey)) matches.add(FrameService.copy(title));
                List<JSONObject> episodes = catalog.episodes.get(title.optString("id"));
                if (episodes != null && room.contentKey.startsWith(key + ":")) for (JSONObject episode : episodes) {
                    if (room.contentKey.equals(key + ":" + episode.optInt("season") + ":" + episode.optInt("episode"))) {
                        matches.add(FrameService.copy(episode));
                    }
                }
            }
        }
        return matches;
    }

    /** A change of playback: a new revision, and the position as of now. */
    private static void play(Room room, String action, boolean playing, double position) {
        room.action = action;
        room.playing = playing;
        room.position = position;
        room.updated = System.currentTimeMillis();
        room.revision++;
        changed(room);
    }

    /** Every member's streams get the room's new state. */
    private static void changed(Room room) {
        room.version++;
        for (Member member : room.members.values()) send(member, "state", shared(room));
    }

    private static void send(Member member, String event, JSONObject data) {
        for (BlockingQueue<String> stream : member.streams) stream.add("event: " + event + "\ndata: " + data + "\n\n");
    }

    /** Takes the member out, closing its streams; the host's role passes on, and an empty room ends. */
    private static void leave(Room room, Member member) {
        room.members.remove(member.id);
        for (BlockingQueue<String> stream : member.streams) stream.add(CLOSE);
        member.streams.clear();
        if (room.members.isEmpty()) rooms.remove(room.id);
        else {
            if (member.id.equals(room.hostMemberId)) room.hostMemberId = room.members.keySet().iterator().next();
            changed(room);
        }
    }

    /** What every member sees alike: a state event carries it. */
    private static JSONObject shared(Room room) {
        JSONArray members = new JSONArray();
        for (Member member : room.members.values()) {
            members.put(json("id", member.id, "name", member.name, "isHost", member.id.equals(room.hostMemberId),
                "voice", member.voice, "online", !member.streams.isEmpty()));
        }
        return json("roomId", room.id, "version", room.version, "revision", room.revision,
            "contentKey", room.contentKey, "title", room.title, "matchTitle", room.matchTitle,
            "hostMemberId", room.hostMemberId, "everyoneControls", room.everyoneControls,
            "playing", room.playing, "position", room.position, "updatedAt", FrameService.iso(room.updated),
            "serverNow", System.currentTimeMillis(), "action", room.action, "members", members);
    }

    /**
     * The room as this member sees it: its own version and matches, the series to look in when
     * it has none of an episode, and for the host the invitation.
     */
    private static JSONObject snapshot(Member member) throws Exception {
        Room room = room(member);
        JSONObject snapshot = shared(room);
        List<JSONObject> matches = matches(room, member);
        JSONArray series = new JSONArray();
        if (matches.isEmpty() && room.contentKey.startsWith("series:")) {
            for (Sources.Catalog catalog : Sources.catalogs(profile(member))) {
                for (JSONObject title : catalog.titles) {
                    if (room.contentKey.startsWith(title.optString("stack_key") + ":")) {
                        series.put(json("id", title.optString("id"), "title", title.optString("title")));
                    }
                }
            }
        }
        snapshot.put("contentId", member.contentId == null ? JSONObject.NULL : member.contentId)
            .put("matches", new JSONArray(matches)).put("seriesMatches", series);
        if (member.id.equals(room.hostMemberId)) snapshot.put("invite", room.invite);
        return snapshot;
    }

    /** TURN credentials for this member, valid for ten minutes: the username's expiry, signed. */
    private static JSONObject ice(Member member) throws Exception {
        long expires = System.currentTimeMillis() + ICE_LIFETIME;
        String username = expires / 1000 + ":" + member.id;
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(turnSecret, "HmacSHA1"));
        String credential = Base64.getEncoder().encodeToString(mac.doFinal(username.getBytes(UTF_8)));
        JSONArray urls = new JSONArray().put("turn:turn.stream.example:3478?transport=udp")
            .put("turns:turn.stream.example:5349?transport=tcp");
        return json("configured", true, "expiresAt", expires,
            "iceServers", new JSONArray().put(json("urls", urls, "username", username, "credential", credential)));
    }

    /**
     * The member's event stream: the snapshot first, then what send() queues for it, with a
     * comment line when nothing came for a while. The member is online while it has one open.
     */
    private static Object events(Call call) throws Exception {
        BlockingQueue<String> queue = new LinkedBlockingQueue<>();
        Member member;
        synchronized (FrameService.LOCK) {
            member = own(call, call.query("roomId"), call.query("memberId"));
            Room room = room(member);
            boolean online = !member.streams.isEmpty();
            member.streams.add(queue);
            if (!online) changed(room);
            // The snapshot, made after that change, comes first.
            queue.clear();
            queue.add("event: snapshot\ndata: " + snapshot(member) + "\n\n");
        }
        call.header("Content-Type", "text/event-stream");
        call.header("Cache-Control", "no-store");
        call.exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = call.exchange.getResponseBody()) {
            for (String next; (next = queue.poll(KEEP_ALIVE, TimeUnit.MILLISECONDS)) != CLOSE; ) {
                out.write((next == null ? ": keep-alive\n\n" : next).getBytes(UTF_8));
                out.flush();
            }
        } catch (IOException gone) {
            // The member's app closed the stream.
        } finally {
            synchronized (FrameService.LOCK) {
                if (member.streams.remove(queue) && member.streams.isEmpty()) changed(room(member));
            }
        }
        return Call.SENT;
    }

    private static String hex() {
        byte[] bytes = new byte[32];
        Store.random.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    private Party() {}
}
