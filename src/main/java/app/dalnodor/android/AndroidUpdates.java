/*
 * Checks a small release descriptor for a newer build, offers it in a dialog, downloads and checks
 * the package file, then hands it to the system installer. One instance per activity is cached as
 * a tag on the window's decor view, and the static check, resume, pause and destroy entry points
 * reach it through of(). Network and file work runs on one background worker thread, and each
 * result is posted back to the main looper, which owns the dialog, progress and ready fields. A
 * download that passes matches() is held in ready and installed once the activity is present,
 * possibly after a trip through the unknown-sources settings screen that resume() completes.
 */
package app.dalnodor.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class AndroidUpdates {
    /**
     * The main handler carries worker results back to the UI thread; the single-thread executor
     * runs checks and downloads one at a time in submission order.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    private static final long CHECK_INTERVAL = TimeUnit.HOURS.toMillis(6);
    private static final long REMIND_INTERVAL = TimeUnit.DAYS.toMillis(1);
    /**
     * Static, so the throttle is shared by every instance in the process. Starting at minus the
     * interval means elapsedRealtime() minus lastCheck is at least CHECK_INTERVAL, so the first
     * automatic check is never throttled.
     */
    private static long lastCheck = -CHECK_INTERVAL;
    private final Activity activity;
    private boolean resumed;
    /**
     * True when any request during the current check was user-initiated; it decides whether
     * outcomes are reported by toast.
     */
    private boolean manual;
    private boolean checking;
    private AlertDialog prompt;
    private ProgressDialog progress;
    private Release ready;
    private boolean waitingForPermission;
    /**
     * Volatile because the main thread sets it while the download loop on the worker thread polls
     * it.
     */
    private volatile boolean cancelled;

    AndroidUpdates(Activity activity) {
        this.activity = activity;
    }

    /**
     * Lazily creates the instance and stores it on the decor view, so every call for the same
     * window shares one state.
     */
    private static AndroidUpdates of(Activity activity) {
        View root = activity.getWindow().getDecorView();
        AndroidUpdates updates =
                (AndroidUpdates) root.getTag(R.id.frame_android_updates);
        if (updates == null) {
            updates = new AndroidUpdates(activity);
            root.setTag(R.id.frame_android_updates, updates);
        }
        return updates;
    }

    static void check(Activity activity, boolean userInitiated) {
        of(activity).fetch(userInitiated);
    }

    static void resume(Activity activity) {
        // Order matters: a return from the permission screen is handled first, then a pending
        // downloaded release, and only otherwise an automatic check.
        AndroidUpdates updates = of(activity);
        updates.resumed = true;
        if (updates.waitingForPermission) {
            updates.waitingForPermission = false;
            // Permission is checked again because the user may have returned without granting it;
            // in that case the download is dropped and must be fetched again.
            if (updates.canInstall()) updates.install();
            else {
                updates.ready = null;
                updates.message("Allow FRAME to install updates, then try again.");
            }
            return;
        }
        if (updates.ready != null) {
            updates.install();
            return;
        }
        // Defer the automatic check briefly after resuming.
        main.postDelayed(() -> {
            // present() is tested when the delay fires, because the activity may have paused or
            // finished during the 2.3 seconds.
            if (updates.present()) updates.fetch(false);
        }, 2_300);
    }

    static void pause(Activity activity) {
        of(activity).resumed = false;
    }

    static void destroy(Activity activity) {
        // Reads the tag directly instead of calling of(), so destroying an activity that never
        // used updates creates nothing. Setting cancelled makes a running download fail at its
        // next chunk.
        AndroidUpdates updates =
                (AndroidUpdates) activity.getWindow().getDecorView().getTag(R.id.frame_android_updates);
        if (updates == null) return;
        updates.cancelled = true;
        updates.resumed = false;
        if (updates.prompt != null) updates.prompt.dismiss();
        if (updates.progress != null) updates.progress.dismiss();
    }

    private boolean present() {
        return resumed && !activity.isFinishing() && !activity.isDestroyed();
    }

    private SharedPreferences settings() {
        return activity.getSharedPreferences("frame-android-updates", Context.MODE_PRIVATE);
    }

    private void fetch(boolean userInitiated) {
        // Requests are ignored while a download runs or the prompt is visible.
        if (!present() || progress != null || (prompt != null && prompt.isShowing())) return;
        if (checking) {
            // A second request during a check only upgrades manual, so a user tap during an
            // automatic check still gets a result toast.
            manual |= userInitiated;
            return;
        }
        // Only automatic checks are throttled: one made two hours after the last successful check
        // returns here, while a user request always continues.
        if (!userInitiated && SystemClock.elapsedRealtime() - lastCheck < CHECK_INTERVAL) return;
        // An already verified release skips the network and goes straight to the installer.
        if (ready != null) {
            install();
            return;
        }
        checking = true;
        manual = userInitiated;
        worker.execute(() -> {
            Release release;
            // Any failure, including a descriptor rejected by the Release constructor, becomes
            // null and is treated as an unreachable server.
            try { release = Release.latest(); } catch (Exception error) { release = null; }
            Release result = release;
            main.post(() -> {
                checking = false;
                if (!present()) return;
                if (result == null) {
                    if (manual) message("Couldn’t check for updates. Try again later.");
                    return;
                }
                // Set only after a descriptor is parsed, so failed checks don't delay the next
                // automatic attempt.
                lastCheck = SystemClock.elapsedRealtime();
                if (result.code <= BuildConfig.VERSION_CODE) {
                    if (manual) message("FRAME is up to date.");
                    return;
                }
                // Automatic prompts are suppressed only for the postponed version code and only
                // until its reminder time; a higher code is offered at once.
                if (!manual && result.code == settings().getInt("laterVersion", 0)
                        && settings().getLong("remindAfter", 0) > System.currentTimeMillis()) return;
                offer(result);
            });
        });
    }

    private void offer(Release release) {
        String message = FrameLocale.format("Version {0} is available. Download and install the update?", release.name);
        if (!canInstall()) message += "\n\n"
                + FrameLocale.text("When Android asks, allow installs from FRAME, then return here to continue.");
        // Both the Later button and dismissing the dialog record a postponement.
        prompt = new AlertDialog.Builder(activity)
                .setTitle(FrameLocale.text("Update FRAME"))
                .setMessage(message)
                .setPositiveButton(FrameLocale.text("Download update"), (dialog, which) -> download(release))
                .setNegativeButton(FrameLocale.text("Later"), (dialog, which) -> later(release))
                .setOnCancelListener(dialog -> later(release))
                .show();
    }

    private void later(Release release) {
        // For example, postponing at time T hides automatic prompts for that version until T plus
        // 24 hours.
        settings().edit().putInt("laterVersion", release.code)
                .putLong("remindAfter", System.currentTimeMillis() + REMIND_INTERVAL).apply();
    }

    private void message(String text) {
        if (present()) Toast.makeText(activity, FrameLocale.text(text), Toast.LENGTH_LONG).show();
    }

    private void download(Release release) {
        // Cleared because an earlier cancel would otherwise abort this download immediately.
        cancelled = false;
        progress = new ProgressDialog(activity);
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setMax(100);
        progress.setTitle(FrameLocale.text("Downloading update"));
        progress.setButton(AlertDialog.BUTTON_NEGATIVE, FrameLocale.text("Cancel"),
                (dialog, which) -> cancelled = true);
        progress.setOnCancelListener(dialog -> cancelled = true);
        progress.show();
        File directory = new File(activity.getCacheDir(), "updates");
        worker.execute(() -> {
            File partial = null;
            boolean verified = false;
            try {
                if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException();
                // Removes temporary files left by interrupted downloads.
                File[] old = directory.listFiles((dir, name) ->
                        name.startsWith("download-") && name.endsWith(".apk"));
                if (old != null) for (File file : old) file.delete();
                File destination = release.file(directory);
                // A complete file from an earlier download is reused if it still passes matches().
                if (destination.isFile() && release.matches(activity, destination)) {
                    verified = true;
                } else {
                    // Data goes to a temporary file, and the versioned name appears only through
                    // the rename after verification.
                    partial = File.createTempFile("download-", ".apk", directory);
                    HttpURLConnection connection = connection(release.path);
                    try (InputStream in = connection.getInputStream();
                         FileOutputStream out = new FileOutputStream(partial)) {
                        byte[] buffer = new byte[64 * 1024];
                        long total = 0;
                        int percent = -1;
                        long started = SystemClock.elapsedRealtime();
                        for (int read; (read = in.read(buffer)) != -1;) {
                            // Aborts on cancel, after twelve minutes in total, or once more bytes
                            // arrive than the descriptor declared.
                            if (cancelled
                                    || SystemClock.elapsedRealtime() - started > TimeUnit.MINUTES.toMillis(12)
                                    || (total += read) > release.bytes) throw new IOException();
                            out.write(buffer, 0, read);
                            // With 50,000,000 declared bytes and 12,500,000 read, current is 25; a
                            // post goes out only when the whole percent changes.
                            int current = (int) (total * 100 / release.bytes);
                            if (current != percent) {
                                percent = current;
                                main.post(() -> { if (progress != null) progress.setProgress(current); });
                            }
                        }
                    } finally { connection.disconnect(); }
                    // renameTo moves the file, so after success the finally block finds no partial
                    // file to delete.
                    if (cancelled || !release.matches(activity, partial)
                            || !partial.renameTo(destination)) throw new IOException();
                    verified = true;
                }
                // Deletes other versioned packages but keeps the current destination.
                File[] older = directory.listFiles((dir, name) ->
                        name.startsWith("FRAME-Android-") && name.endsWith(".apk"));
                if (older != null) for (File file : older) if (!destination.equals(file)) file.delete();
            } catch (Exception error) {
                // Any failure before verification leaves the update unusable.
            } finally {
                if (partial != null && partial.exists()) partial.delete();
            }
            // Copied into a final local for the lambda; it shadows the ready field.
            boolean ready = verified;
            main.post(() -> {
                if (!activity.isDestroyed() && progress != null) progress.dismiss();
                progress = null;
                // A cancelled download or a gone activity leaves ready unset, so nothing installs
                // later.
                if (cancelled || activity.isDestroyed() || activity.isFinishing()) return;
                if (!ready) {
                    message("Couldn’t verify or download the update. Please try again.");
                    return;
                }
                this.ready = release;
                if (present()) install();
            });
        });
    }

    private boolean canInstall() {
        // Below Android 8.0 there is no per-app install permission to request.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || activity.getPackageManager().canRequestPackageInstalls();
    }

    private void install() {
        // A release received while paused waits in ready until resume() calls this again.
        if (ready == null || !present()) return;
        try {
            if (!canInstall()) {
                // ready is kept, so resume() can continue the install once the user returns from
                // settings.
                waitingForPermission = true;
                activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName())));
                return;
            }
            File apk = ready.file(new File(activity.getCacheDir(), "updates"));
            // The authority must match a FileProvider declared with this name that exposes the
            // updates cache folder.
            Uri uri = FileProvider.getUriForFile(activity,
                    activity.getPackageName() + ".updates", apk);
            Intent install = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(install);
            // Cleared after hand-off so the installer isn't launched again on the next resume.
            ready = null;
        } catch (ActivityNotFoundException | SecurityException error) {
            waitingForPermission = false;
            ready = null;
            message("Android couldn’t open the installer on this device.");
        }
    }

    private static HttpURLConnection connection(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection)
                new URL("https://downloads.example" + path).openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(20_000);
        connection.setUseCaches(false);
        // Redirects are not followed, so any status other than 200, including 3xx, fails the
        // request.
        connection.setInstanceFollowRedirects(false);
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException();
        }
        return connection;
    }

    static final class Release {
        final int code;
        final String name;
        final String path;
        final String digest;
        final long bytes;

        /**
         * A getX call on a missing or mistyped key throws, so incomplete descriptors are rejected.
         */
        Release(JSONObject json) throws Exception {
            code = json.getInt("versionCode");
            name = json.getString("versionName");
            digest = json.getString("sha256");
            bytes = json.getLong("bytes");
            // Accepts a version name of three dotted numbers, a 64-character lowercase hex digest,
            // and a size from 1 byte to 256 MiB.
            if (code < 1 || !name.matches("[0-9]+\\.[0-9]+\\.[0-9]+")
                    || !digest.matches("[a-f0-9]{64}") || bytes <= 0 || bytes > 256L * 1024 * 1024) {
                throw new IOException();
            }
            // The download path is built from the checked version name, not read from the
            // descriptor.
            path = "/downloads/FRAME-Android-" + name + ".apk";
        }

        File file(File directory) {
            return new File(directory, "FRAME-Android-" + name + ".apk");
        }

        static Release latest() throws Exception {
            HttpURLConnection connection = connection("/downloads/android-release.json");
            try (InputStream in = connection.getInputStream();
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[1024];
                for (int read; (read = in.read(buffer)) != -1;) {
                    // Bodies over 8192 bytes are rejected before parsing.
                    if (out.size() + read > 8192) throw new IOException();
                    out.write(buffer, 0, read);
                }
                return new Release(new JSONObject(out.toString(StandardCharsets.UTF_8.name())));
            } finally { connection.disconnect(); }
        }

        boolean matches(Context context, File apk) throws Exception {
            // The cheap length check runs before hashing the whole file.
            if (apk.length() != bytes) return false;
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            try (InputStream in = new FileInputStream(apk)) {
                byte[] buffer = new byte[64 * 1024];
                for (int read; (read = in.read(buffer)) != -1;) sha256.update(buffer, 0, read);
            }
            StringBuilder actual = new StringBuilder(64);
            // Each byte becomes two lowercase hex digits, the form the constructor demands of the
            // digest.
            for (byte value : sha256.digest()) actual.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            if (!digest.contentEquals(actual)) return false;
            PackageManager manager = context.getPackageManager();
            PackageInfo packaged = manager.getPackageArchiveInfo(apk.getAbsolutePath(),
                    PackageManager.GET_SIGNATURES);
            PackageInfo installed = manager.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            // The archive must carry this app's package name, the announced version name and code,
            // a code above the installed one, and the installed app's non-empty signature set.
            return packaged != null && context.getPackageName().equals(packaged.packageName)
                    && packaged.versionCode == code && packaged.versionCode > installed.versionCode
                    && name.equals(packaged.versionName) && installed.signatures != null
                    && installed.signatures.length > 0
                    && Arrays.equals(installed.signatures, packaged.signatures);
        }
    }
}
