/*
 * Stand-in for FRAME's web service, help tickets area (server-api.md §10): an account opens a
 * ticket with a multipart form (category, subject, body, page and an optional screenshot, which
 * is kept in Assets), lists its tickets, reads one with its messages and replies to it.
 */
package stubs.service;

import static java.nio.charset.StandardCharsets.UTF_8;
import static stubs.service.FrameService.fail;
import static stubs.service.FrameService.json;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.service.FrameService.Call;

final class Help {
    private static final List<String> CATEGORIES =
        Arrays.asList("playback", "library", "account", "billing", "bug", "other");
    private static final List<String> IMAGES = Arrays.asList("image/jpeg", "image/png", "image/webp");
    private static final Map<String, Ticket> tickets = new LinkedHashMap<>();

    private static final class Ticket {
        final String id = Store.id("tkt"), accountId, category, subject, page;
        final String status = "open";
        final JSONArray messages = new JSONArray();
        final List<String> assetIds = new ArrayList<>();

        Ticket(String accountId, String category, String subject, String page) {
            this.accountId = accountId;
            this.category = category;
            this.subject = subject;
            this.page = page;
        }
    }

    static void register() {
        FrameService.route("POST", "/api/help", Help::open);
        FrameService.route("GET", "/api/help", Help::read);
        FrameService.route("PATCH", "/api/help", Help::reply);
    }

    private static Object open(Call call) throws Exception {
        Store.Account account = call.account();
        Map<String, Part> form = form(call);
        String category = field(form, "category"), subject = field(form, "subject").trim();
        String body = field(form, "body").trim();
        if (!CATEGORIES.contains(category)) throw fail(400, "CATEGORY_INVALID", "Choose a category.");
        if (subject.isEmpty() || subject.length() > 140) throw fail(400, "SUBJECT_INVALID", "Enter a subject of up to 140 characters.");
        if (body.isEmpty() || body.length() > 6000) throw fail(400, "BODY_INVALID", "Enter a message of up to 6,000 characters.");
        Ticket ticket = new Ticket(account.id, category, subject, field(form, "page"));
        Part screenshot = form.get("screenshot");
        if (screenshot != null) {
            if (!IMAGES.contains(screenshot.type) || screenshot.bytes.length > 2_097_152) {
                throw fail(400, "SCREENSHOT_INVALID", "Attach a JPEG, PNG or WebP image under 2 MB.");
            }
            ticket.assetIds.add(Assets.add(account.id, screenshot.bytes, screenshot.type));
        }
        message(ticket, account, body);
        tickets.put(ticket.id, ticket);
        return json("id", ticket.id);
    }

    /** The account's tickets, newest first, or with id one ticket and its thread. */
    private static Object read(Call call) throws Exception {
        Store.Account account = call.account();
        String id = call.query("id");
        if (id == null) {
            List<JSONObject> items = new ArrayList<>();
            for (Ticket ticket : tickets.values()) {
                if (ticket.accountId.equals(account.id)) {
                    items.add(0, json("id", ticket.id, "subject", ticket.subject, "status", ticket.status));
                }
            }
            return json("items", new JSONArray(items));
        }
        Ticket ticket = own(account, id);
        JSONArray assets = new JSONArray();
        for (String asset : ticket.assetIds) assets.put(json("id", asset));
        return json("ticket", json("id", ticket.id, "subject", ticket.subject, "category", ticket.category,
            "status", ticket.status, "page", ticket.page), "messages", ticket.messages, "assets", assets);
    }

    private static Object reply(Call call) throws Exception {
        Store.Account account = call.account();
        JSONObject body = call.body();
        Ticket ticket = own(account, body.optString("id"));
        String text = body.optString("body").trim();
        if (text.isEmpty() || text.length() > 6000) throw fail(400, "BODY_INVALID", "Enter a reply of up to 6,000 characters.");
        message(ticket, account, text);
        return null;
    }

    private static Ticket own(Store.Account account, String id) {
        Ticket ticket = tickets.get(id);
        if (ticket == null || !ticket.accountId.equals(account.id)) {
            throw fail(404, "TICKET_NOT_FOUND", "This ticket doesn't exist.");
        }
        return ticket;
    }

    private static void message(Ticket ticket, Store.Account account, String body) {
        ticket.messages.put(json("sender", account.name, "body", body, "is_admin", false,
            "created_at", FrameService.iso(System.currentTimeMillis())));
    }

    private record Part(String type, byte[] bytes) {}

    private static String field(Map<String, Part> form, String name) {
        Part part = form.get(name);
        return part == null ? "" : new String(part.bytes, UTF_8);
    }

    /** The parts of a multipart/form-data body by name. */
    private static Map<String, Part> form(Call call) throws Exception {
        String type = call.exchange.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) throw fail(400, "BAD_REQUEST", "This request couldn't be read.");
        byte[] body = call.bytes(), delimiter = ("\r\n--" + type.substring(at + 9).trim()).getBytes(UTF_8);
        Map<String, Part> parts = new HashMap<>();
        // Each part follows a delimiter line; a leading CRLF is supplied for the first one.
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        for (int start = find(data, delimiter, 0); start >= 0; ) {
            int headers = start + delimiter.length + 2, next = find(data, delimiter, headers);
            if (next < 0) break;
            int split = find(data, "\r\n\r\n".getBytes(UTF_8), headers);
            if (split < 0 || split > next) throw fail(400, "BAD_REQUEST", "This request couldn't be read.");
            String name = null, partType = "text/plain";
            for (String line : new String(data, headers, split - headers, UTF_8).split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-type:")) partType = line.substring(13).trim();
                int named = lower.indexOf(" name=\"");
                if (lower.startsWith("content-disposition:") && named >= 0) {
                    name = line.substring(named + 7, line.indexOf('"', named + 7));
                }
            }
            if (name != null) parts.put(name, new Part(partType, Arrays.copyOfRange(data, split + 4, next)));
            start = next;
        }
        return parts;
    }

    private static int find(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    private Help() {}
}
