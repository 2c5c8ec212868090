/*
 * Stand-in for downloads.example, where FRAME's Android releases are published (server-api.md
 * §12): the latest release's JSON and the APK it names, both made and signed by the build
 * (build/update-apk.sh, in -Dframe.update). The latest release is the one the installed app
 * already is (its BuildConfig version) until publish(true) puts the update out, as a newer release
 * is published.
 */
package stubs.service;

import static stubs.service.FrameService.fail;
import static stubs.service.FrameService.json;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.json.JSONObject;

import app.dalnodor.android.BuildConfig;
import stubs.service.FrameService.Call;

public final class Updates {
    private static final String HOST = "downloads.example";
    /** The latest release: {versionCode, versionName, sha256, bytes}; null before the first call. */
    private static JSONObject release;
    private static Path apk;

    static void register() {
        FrameService.route("GET", "/downloads/android-release.json", call -> {
            published(call);
            return release;
        });
        FrameService.stream("GET", "/downloads/", Updates::apk);
    }

    /**
     * Puts the build's update out, its version from the build and its size and SHA-256 from the
     * file, or (false) takes it down, so the installed app's release is the latest again.
     */
    public static void publish(boolean out) throws Exception {
        Path folder = Path.of(System.getProperty("frame.update", "target/update"));
        JSONObject version = out ? new JSONObject(Files.readString(folder.resolve("release.json")))
            : json("versionCode", BuildConfig.VERSION_CODE, "versionName", BuildConfig.VERSION_NAME);
        Path file = folder.resolve("FRAME-Android-" + version.getString("versionName") + ".apk");
        byte[] bytes = Files.readAllBytes(file);
        String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        synchronized (FrameService.LOCK) {
            release = json("versionCode", version.getInt("versionCode"),
                "versionName", version.getString("versionName"), "sha256", sha256, "bytes", bytes.length);
            apk = file;
        }
    }

    /** Only on downloads.example. */
    private static void published(Call call) throws Exception {
        String host = call.exchange.getRequestHeaders().getFirst("Host");
        if (!HOST.equals(host)) throw fail(404, "NOT_FOUND", "This page doesn't exist.");
        if (release == null) publish(false);
    }

    /** The latest release's APK, whole; any other file is not there. */
    private static Object apk(Call call) throws Exception {
        Path file;
        synchronized (FrameService.LOCK) {
            published(call);
            file = apk;
        }
        if (!call.path.equals("/downloads/" + file.getFileName())) {
            throw fail(404, "NOT_FOUND", "This page doesn't exist.");
        }
        return call.bytes(200, "application/vnd.android.package-archive", Files.readAllBytes(file));
    }

    private Updates() {}
}
