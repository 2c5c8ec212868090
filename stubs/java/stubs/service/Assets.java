/*
 * Stand-in for FRAME's web service, assets area (server-api.md §10): uploaded images (a help
 * ticket's screenshot) kept with their type, and sent back as raw bytes to their account.
 */
package stubs.service;

import static stubs.service.FrameService.fail;

import java.util.HashMap;
import java.util.Map;

import stubs.service.FrameService.Call;

final class Assets {
    private static final Map<String, Asset> assets = new HashMap<>();

    private record Asset(String accountId, byte[] bytes, String mime) {}

    static void register() {
        FrameService.stream("GET", "/api/assets", Assets::read);
    }

    static String add(String accountId, byte[] bytes, String mime) {
        String id = Store.id("asset");
        assets.put(id, new Asset(accountId, bytes, mime));
        return id;
    }

    /** The bytes are written outside the service's lock. */
    private static Object read(Call call) throws Exception {
        Asset asset;
        synchronized (FrameService.LOCK) {
            asset = assets.get(call.query("id") == null ? "" : call.query("id"));
            if (asset == null || !asset.accountId.equals(call.account().id)) {
                throw fail(404, "ASSET_NOT_FOUND", "This image doesn't exist.");
            }
        }
        call.header("Cache-Control", "private, max-age=3600");
        return call.bytes(200, asset.mime, asset.bytes);
    }

    private Assets() {}
}
