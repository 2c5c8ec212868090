/*
 * Stand-in for FRAME's web service, the device library's import (server-api.md §5.4): POST
 * /api/catalog/import with a stage streams that stage of a source's provider catalogue as NDJSON
 * lines, read fresh from the provider, for the app's TvCatalogStore to keep on the device. Every
 * title line carries a receipt, which the app hands back to pin a device title ({action:"pin"},
 * answered with the service's record of it, whose id is the device item's), and every stage ends
 * with a receipt, six of which acknowledge a whole import ({action:"complete"}).
 */
package stubs.service;

import static java.nio.charset.StandardCharsets.UTF_8;
import static stubs.service.FrameService.fail;
import static stubs.service.FrameService.json;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.service.FrameService.Call;

final class CatalogImport {
    private static final List<String> STAGES = List.of("movie-categories", "movie", "series-categories", "series",
        "live-categories", "live");
    /** Signs receipts, so only this service's receipts pin or acknowledge. */
    private static final String SECRET = Store.token();
    /** Stage receipts given out, with "source/revision/stage" each. */
    private static final Map<String, String> stageReceipts = new HashMap<>();

    static void register() {
        FrameService.stream("POST", "/api/catalog/import", CatalogImport::handle);
    }

    private static Object handle(Call call) throws Exception {
        JSONObject body = call.body();
        if (body.has("action")) {
            synchronized (FrameService.LOCK) {
                switch (body.optString("action")) {
                    case "pin": return pin(call, body);
                    case "complete": return complete(call, body);
                    default: throw fail(400, "UNKNOWN_ACTION", "This action isn't known.");
                }
            }
        }
        String stage = body.optString("stage"), url;
        Sources.Source source;
        synchronized (FrameService.LOCK) {
            source = source(call, body, body.optLong("revision"));
            if (!STAGES.contains(stage)) throw fail(400, "STAGE_INVALID", "This part of the library isn't known.");
            url = source.url;
        }
        String playlist;
        try {
            playlist = Sources.fetch(url);
        } catch (Exception e) {
            throw fail(502, "PROVIDER_UNREACHABLE", "Your provider couldn't be reached. Try again later.");
        }
        List<JSONObject> lines = new ArrayList<>();
        long revision;
        String generation;
        synchronized (FrameService.LOCK) {
            Sources.Catalog catalog;
            try {
                catalog = Sources.parse(source.id, playlist);
            } catch (IllegalArgumentException e) {
                throw fail(502, "PROVIDER_UNREACHABLE", "Your provider's catalogue couldn't be read.");
            }
            Sources.keep(source, catalog);
            revision = source.revision();
            generation = catalog.generation;
            String kind = stage.replace("-categories", "");
            if (stage.endsWith("-categories")) {
                for (JSONObject category : catalog.categories) {
                    if (category.optString("kind").equals(kind)) lines.add(json("type", "category", "revision", revision, "category", category));
                }
            } else for (JSONObject title : catalog.titles) {
                if (title.optString("kind").equals(kind)) lines.add(json("type", "item", "revision", revision,
                    "receipt", receipt(source.id, revision, title.optString("id")), "item", title));
            }
            String receipt = receipt(source.id, revision, stage + "/" + generation);
            stageReceipts.put(receipt, source.id + "/" + revision + "/" + stage);
            lines.add(0, json("type", "start", "revision", revision, "sourceId", source.id, "stage", stage, "generation", generation));
            lines.add(json("type", "complete", "revision", revision, "sourceId", source.id, "stage", stage,
                "generation", generation, "count", lines.size() - 1, "receipt", receipt));
        }
        call.header("Content-Type", "application/x-ndjson");
        call.header("Cache-Control", "no-store");
        call.exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = call.exchange.getResponseBody()) {
            for (JSONObject line : lines) out.write((line + "\n").getBytes(UTF_8));
        }
        return Call.SENT;
    }

    /** A source the profile may use, at the revision the app asked for (null: any). */
    private static Sources.Source source(Call call, JSONObject body, Long revision) {
        Store.Profile profile = call.profile(body.optString("profileId"));
        for (Sources.Source source : Sources.usable(profile)) {
            if (!source.id.equals(body.optString("sourceId"))) continue;
            if (revision != null && revision != source.revision()) {
                throw fail(409, "REVISION_CHANGED", "Your library changed. Open it again to continue.");
            }
            return source;
        }
        throw fail(404, "SOURCE_NOT_FOUND", "This source doesn't exist.");
    }

    private static String receipt(String source, long revision, String subject) {
        return "r-" + Sources.digest("SHA-256", SECRET + "/" + source + "/" + revision + "/" + subject).substring(0, 32);
    }

    /** A device title with its import receipt becomes the service's record of it. */
    private static Object pin(Call call, JSONObject body) {
        // A pin carries no revision: its receipt holds the one it was imported at.
        Sources.Source source = source(call, body, null);
        JSONObject item = body.optJSONObject("item");
        String id = item == null ? "" : item.optString("id");
        if (!receipt(source.id, source.revision(), id).equals(body.optString("receipt"))) {
            throw fail(403, "RECEIPT_INVALID", "Refresh your library on this device and try again.");
        }
        JSONObject record = source.catalog == null ? null : source.catalog.byId.get(id);
        if (record == null) throw fail(404, "CONTENT_NOT_FOUND", "This title is no longer available.");
        return Library.counted(call.profile(body.optString("profileId")), record);
    }

    /** Six stage receipts of one source and revision: the device holds the whole catalogue. */
    private static Object complete(Call call, JSONObject body) {
        Sources.Source source = source(call, body, body.optLong("revision"));
        JSONArray receipts = body.optJSONArray("receipts");
        Set<String> stages = new HashSet<>();
        for (int i = 0; receipts != null && i < receipts.length(); i++) {
            String stage = stageReceipts.get(receipts.optString(i));
            String prefix = source.id + "/" + source.revision() + "/";
            if (stage != null && stage.startsWith(prefix)) stages.add(stage.substring(prefix.length()));
        }
        if (!stages.containsAll(STAGES) || !("device:" + source.revision()).equals(body.optString("generation"))) {
            throw fail(400, "RECEIPTS_INVALID", "This library copy isn't complete.");
        }
        Sources.synced(source);
        return null;
    }

    private CatalogImport() {}
}
