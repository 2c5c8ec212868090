/*
 * Keeps a per-profile catalog of offline downloads in a private SharedPreferences store, as one
 * JSON record per item keyed by hashed account, profile and media id, with each item's files in
 * its own random-named directory. enqueue writes a queued record and hands a Transfer to a single
 * worker thread. The Transfer fetches a playback ticket, copies either one file or an HLS set
 * through OfflineHls, and writes progress, readiness or failure back into that record. Static
 * entry points synchronize on the class and share the in-memory jobs map, which is how status,
 * remove and cancelTransfers tell a running download from a stale record. Directories are deleted
 * on a separate cleanup thread, and observers are notified on the main looper.
 */
package app.dalnodor.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.common.C;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

// Android stores offline copies in no-backup files, so they remain bound to this
// install and are not copied by Android backup or device transfer.
final class OfflineDownloads {
    /**
     * Supplies the ticket and data sources a Transfer uses in place of the built-in playback
     * request and TvPlayerSource factory; when it is null the defaults are used and enqueue may
     * start OfflineDownloadService.
     */
    interface Source {
        JSONObject ticket(String profile, String id) throws Exception;
        DataSource open(boolean direct, boolean hls, boolean television);
    }

    /**
     * Field names written into each stored record for the download state, the bytes copied so far
     * and the expected total, which is -1 while unknown.
     */
    private static final String STATE = "_downloadState", BYTES = "_downloadBytes", TOTAL = "_downloadTotal";
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The worker is a single thread, so transfers run one at a time in enqueue order; deletion has
     * its own thread so it never waits behind a long download.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor(),
            cleanup = Executors.newSingleThreadExecutor();
    /**
     * Live transfers by storage key, guarded by the class monitor. A record whose key is absent
     * here but still says queued or downloading is treated as interrupted by status.
     */
    private static final Map<String, Transfer> jobs = new HashMap<>();
    private static final Set<Runnable> listeners = new HashSet<>();
    /**
     * The listener set is copied under its lock before the callbacks run, so a callback may call
     * observe or its returned remover without a concurrent modification.
     */
    private static final Runnable notifyViews = () -> {
        List<Runnable> callbacks;
        synchronized (listeners) { callbacks = new ArrayList<>(listeners); }
        for (Runnable callback : callbacks) callback.run();
    };

    private OfflineDownloads() {}

    private static SharedPreferences store(Context context) {
        return context.getSharedPreferences("frame-offline-files-v1", Context.MODE_PRIVATE);
    }

    private static String scope(JSONObject profile) {
        return scope(profile.optString("account_id"), profile.optString("id"));
    }

    /**
     * Builds the key prefix "<account digest>.<profile digest>.", or an empty string when either
     * part is missing; hasEntries, list, enqueue, remove and file act on nothing when it is empty.
     */
    private static String scope(String account, String profile) {
        return account == null || account.isEmpty() || profile == null || profile.isEmpty()
                ? ""
                : digest(account) + "." + digest(profile) + ".";
    }

    /**
     * Produces 64 lowercase hex characters, two per hash byte. For example, the byte 0xF0 widens
     * to the int 0xFFFFFFF0; the shift and mask give 15 and 0, so it is written as "f0". Every
     * Java platform must provide SHA-256, so a missing algorithm is raised as an AssertionError.
     */
    private static String digest(String value) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            for (byte b : hash) {
                out.append(Character.forDigit((b >>> 4) & 15, 16))
                        .append(Character.forDigit(b & 15, 16));
            }
            return out.toString();
        } catch (NoSuchAlgorithmException err) { throw new AssertionError(err); }
    }

    /**
     * A missing key yields the empty default, which fails to parse, so both an absent and an
     * unreadable value come back as null.
     */
    private static JSONObject record(Context context, String key) {
        try { return new JSONObject(store(context).getString(key, "")); }
        catch (Exception ignored) { return null; }
    }

    /**
     * Only a 36-character run of lowercase hex digits and dashes is accepted, matching the UUID
     * string that enqueue stores. Any other value yields null, so a stored value can never name a
     * path outside offline-media.
     */
    private static File folder(Context context, JSONObject record) {
        String id = record.optString("_directory");
        return id.matches("[a-f0-9-]{36}")
                ? new File(new File(context.getNoBackupFilesDir(), "offline-media"), id)
                : null;
    }

    /**
     * Deletes one level of children and then the directory itself; null is accepted because folder
     * returns null for a rejected id.
     */
    private static void erase(File directory) {
        if (directory == null) return;
        File[] children = directory.listFiles();
        if (children != null) for (File child : children) child.delete();
        directory.delete();
    }

    /**
     * Returns a runnable that unregisters the listener; the listeners themselves run on the main
     * thread through notifyViews.
     */
    static Runnable observe(Runnable listener) {
        synchronized (listeners) { listeners.add(listener); }
        return () -> { synchronized (listeners) { listeners.remove(listener); } };
    }

    /**
     * Removing any pending notifyViews before posting collapses bursts, such as the worker's
     * half-second progress updates, into a single pending run.
     */
    private static void changed() {
        main.removeCallbacks(notifyViews);
        main.post(notifyViews);
    }

    /**
     * A key only counts if its value still parses, so an unreadable record under the profile's
     * prefix does not make the profile look non-empty.
     */
    static synchronized boolean hasEntries(Context context, JSONObject profile) {
        if (!OfflineProfileAccess.permitted(context, profile)) return false;
        String prefix = scope(profile);
        if (prefix.isEmpty()) return false;
        for (String key : store(context).getAll().keySet())
            if (key.startsWith(prefix) && record(context, key) != null) return true;
        return false;
    }

    /**
     * Items are ordered newest first by _created. Listing can also rewrite stale records as failed
     * through status.
     */
    static synchronized List<JSONObject> list(Context context, JSONObject profile) {
        List<JSONObject> output = new ArrayList<>();
        String prefix = scope(profile);
        if (prefix.isEmpty() || !OfflineProfileAccess.permitted(context, profile)) return output;
        for (String key : store(context).getAll().keySet()) {
            if (!key.startsWith(prefix)) continue;
            JSONObject item = status(context, key);
            if (item != null) output.add(item);
        }
        output.sort((left, right) -> Long.compare(right.optLong("_created"), left.optLong("_created")));
        return output;
    }

    /**
     * With an empty scope the key is just the media digest, which has no dots and is never written
     * by enqueue, so the lookup finds nothing.
     */
    static synchronized JSONObject lookup(Context context, JSONObject profile, String mediaId) {
        return OfflineProfileAccess.permitted(context, profile)
                ? status(context, scope(profile) + digest(mediaId))
                : null;
    }

    /**
     * Live byte counts from the running Transfer are merged into a freshly parsed copy. A record
     * still queued or downloading with no live job, for example after the process restarts and
     * jobs is empty, is stored as failed and its directory erased. The error text is localized
     * only in the returned copy; the stored record keeps the untranslated string.
     */
    private static JSONObject status(Context context, String key) {
        JSONObject item = record(context, key);
        if (item == null) return null;
        Transfer transfer = jobs.get(key);
        if (transfer != null) {
            FrameActivity.put(item, BYTES, transfer.bytes);
            FrameActivity.put(item, TOTAL, transfer.total);
        } else if ("queued".equals(item.optString(STATE)) || "downloading".equals(item.optString(STATE))) {
            FrameActivity.put(item, STATE, "failed");
            FrameActivity.put(item, "_downloadError", "Download interrupted. Try again.");
            store(context).edit().putString(key, item.toString()).apply();
            File directory = folder(context, item);
            cleanup.execute(() -> erase(directory));
        }
        if (item.has("_downloadError"))
            FrameActivity.put(item, "_downloadError", FrameLocale.text(item.optString("_downloadError")));
        return item;
    }

    static synchronized void enqueue(Activity activity, JSONObject profile, JSONObject media) {
        enqueue(activity, profile, media, null);
    }

    /**
     * Only an episode or movie with an id, for a permitted profile with a non-empty scope, is
     * queued. A key that is already running or already ready is left alone. An earlier failed
     * record has its directory erased before it is replaced, and only the listed media fields are
     * copied into the new record.
     */
    static synchronized void enqueue(Activity activity, JSONObject profile, JSONObject media,
                                     Source source) {
        String id = media.optString("id"), kind = media.optString("kind");
        String prefix = scope(profile);
        if (id.isEmpty() || prefix.isEmpty()
                || !("episode".equals(kind) || "movie".equals(kind))
                || !OfflineProfileAccess.permitted(activity, profile)) return;
        Context context = activity.getApplicationContext();
        String key = prefix + digest(id);
        JSONObject previous = record(context, key);
        if (jobs.containsKey(key)
                || (previous != null && "ready".equals(previous.optString(STATE)))) return;
        if (previous != null) {
            File old = folder(context, previous);
            cleanup.execute(() -> erase(old));
        }
        JSONObject item = new JSONObject();
        for (String field : new String[]{"id", "kind", "title", "year", "season", "episode",
                "series_id", "_seriesTitle", "quality", "source_id", "extension"})
            if (!media.isNull(field)) FrameActivity.put(item, field, media.opt(field));
        FrameActivity.put(item, "_directory", UUID.randomUUID().toString());
        FrameActivity.put(item, STATE, "queued");
        FrameActivity.put(item, BYTES, 0);
        FrameActivity.put(item, TOTAL, -1);
        FrameActivity.put(item, "_created", System.currentTimeMillis());
        store(context).edit().putString(key, item.toString()).apply();
        Transfer transfer = new Transfer(context, key, profile.optString("id"), item,
                FrameDevice.isTelevision(context), source);
        // The service is started only when jobs goes from empty to one entry and the default
        // source is in use; a custom Source runs without it.
        boolean wasIdle = jobs.isEmpty();
        jobs.put(key, transfer);
        if (wasIdle && source == null) OfflineDownloadService.start(context);
        worker.execute(transfer);
        changed();
    }

    /**
     * Setting cancelled makes the transfer's next check throw. Because jobs no longer maps the key
     * to it, its later persist calls return early and cannot bring back the removed record.
     */
    static synchronized void remove(Context context, JSONObject profile, String mediaId) {
        String prefix = scope(profile);
        if (prefix.isEmpty() || !OfflineProfileAccess.permitted(context, profile)) return;
        String key = prefix + digest(mediaId);
        Transfer active = jobs.remove(key);
        if (active != null) active.cancelled = true;
        JSONObject item = record(context, key);
        if (item != null) {
            store(context).edit().remove(key).apply();
            File directory = folder(context, item);
            cleanup.execute(() -> erase(directory));
        }
        changed();
    }

    /**
     * Each cancelled job's record is marked failed here, because once jobs is cleared the
     * transfer's own persist writes nothing.
     */
    static synchronized void cancelTransfers(Context context) {
        for (Transfer transfer : jobs.values()) {
            transfer.cancelled = true;
            FrameActivity.put(transfer.row, STATE, "failed");
            FrameActivity.put(transfer.row, "_downloadError", "Download interrupted. Try again.");
            store(context).edit().putString(transfer.key, transfer.row.toString()).apply();
        }
        jobs.clear();
        changed();
    }

    /**
     * The prefix is the account digest alone, so it matches the keys of every profile in that
     * account. All removals go through one editor, and directory deletion runs as one batch on the
     * cleanup thread.
     */
    static synchronized void signOutAccount(Context context, String account) {
        if (account == null || account.isEmpty()) return;
        String prefix = digest(account) + ".";
        SharedPreferences.Editor editor = store(context).edit();
        List<File> directories = new ArrayList<>();
        for (String key : store(context).getAll().keySet()) {
            if (!key.startsWith(prefix)) continue;
            Transfer transfer = jobs.remove(key);
            if (transfer != null) transfer.cancelled = true;
            JSONObject item = record(context, key);
            if (item != null) directories.add(folder(context, item));
            editor.remove(key);
        }
        editor.apply();
        cleanup.execute(() -> { for (File directory : directories) erase(directory); });
        changed();
    }

    static synchronized boolean hasTransfers() { return !jobs.isEmpty(); }

    /**
     * The stored position is in milliseconds and is converted for the player; for example, 90500
     * becomes resumeSeconds 90.5.
     */
    static void play(Activity activity, JSONObject profile, JSONObject item) {
        if (!OfflineProfileAccess.permitted(activity, profile)) return;
        JSONObject record = record(activity, scope(profile) + digest(item.optString("id")));
        if (record == null || !"ready".equals(record.optString(STATE))) return;
        FrameActivity.put(record, "_offline", true);
        FrameActivity.put(record, "resumeSeconds", record.optLong("_position") / 1000.0);
        MobilePlayerActivity.launch(activity, profile, record);
    }

    /**
     * Returns a file only for a ready record whose _entry is exactly media.bin or
     * list-<digits>.m3u8 and still exists on disk, so a stored name cannot reach any other path;
     * otherwise it returns null.
     */
    static File file(Context context, String account, String profile, String mediaId) {
        String prefix = scope(account, profile);
        if (prefix.isEmpty() || !OfflineProfileAccess.permitted(context, account, profile))
            return null;
        JSONObject item = record(context, prefix + digest(mediaId));
        if (item == null || !"ready".equals(item.optString(STATE))) return null;
        String entry = item.optString("_entry");
        if (!entry.matches("media\\.bin|list-[0-9]+\\.m3u8")) return null;
        File directory = folder(context, item);
        if (directory == null) return null;
        File path = new File(directory, entry);
        return path.isFile() ? path : null;
    }

    /**
     * Positions are kept only on ready records. A finished playback stores 0 so the next play
     * starts from the beginning.
     */
    static synchronized void progress(Context context, String account, String profile, String mediaId,
                                      long millis, boolean finished) {
        String key = scope(account, profile) + digest(mediaId);
        JSONObject item = record(context, key);
        if (item == null || !"ready".equals(item.optString(STATE))) return;
        FrameActivity.put(item, "_position", finished ? 0L : millis);
        store(context).edit().putString(key, item.toString()).apply();
    }

    /**
     * Marks a failure caused by a lack of storage, so run reports FULL and does not retry through
     * the relay.
     */
    private static final class NoSpace extends IOException {}

    private static final String UNSUPPORTED = "Only completed, unprotected HLS broadcasts can be downloaded.";
    private static final String FULL = "This device is out of storage.";
    private static final String ERROR = "This download could not be completed.";
    private static final String INTERRUPTED = "Download interrupted. Try again.";

    /**
     * One download job. It runs on the worker thread and also serves as the OfflineHls.Resources
     * through which OfflineHls fetches playlists and copies files. row is the same object that
     * persist stores, and it is changed under the class lock.
     */
    private static final class Transfer implements Runnable, OfflineHls.Resources {
        final Context context;
        final String key, profile;
        final JSONObject row;
        final boolean television;
        final Source source;
        boolean direct, hls;
        /**
         * These fields are volatile because remove and status read or set them from other threads
         * while the worker updates them.
         */
        volatile boolean cancelled;
        volatile long bytes, total = -1;
        long updated;

        Transfer(Context context, String key, String profile, JSONObject row,
                 boolean television, Source source) {
            this.context = context; this.key = key; this.profile = profile; this.row = row;
            this.television = television; this.source = source;
        }

        /**
         * Any throw here unwinds the copy in progress into run's catch, which erases the
         * directory.
         */
        void check() throws IOException {
            if (cancelled || Thread.currentThread().isInterrupted()) throw new IOException();
        }

        /**
         * The identity check drops writes from a transfer that has been detached by remove,
         * cancelTransfers or signOutAccount, even if a new job now uses the same key. changed is
         * called after the lock is released.
         */
        void persist(String state, String error) {
            synchronized (OfflineDownloads.class) {
                if (jobs.get(key) != this) return;
                FrameActivity.put(row, STATE, state); FrameActivity.put(row, BYTES, bytes);
                FrameActivity.put(row, TOTAL, total);
                if (error != null) FrameActivity.put(row, "_downloadError", error);
                SharedPreferences.Editor editor =
                        store(context).edit().putString(key, row.toString());
                // The ready state uses a blocking commit so its outcome is known before the job is
                // dropped; other states use apply.
                if ("ready".equals(state)) {
                    // A failed commit of the finished record counts as a failed download.
                    if (!editor.commit()) {
                        FrameActivity.put(row, STATE, "failed");
                        FrameActivity.put(row, "_downloadError", ERROR);
                        store(context).edit().putString(key, row.toString()).apply();
                        File interrupted = folder(context, row);
                        cleanup.execute(() -> erase(interrupted));
                    }
                    jobs.remove(key);
                } else {
                    editor.apply();
                    if ("failed".equals(state)) jobs.remove(key);
                }
            }
            changed();
        }

        /**
         * Polls the latch every 250 ms, so a cancellation is noticed within about a quarter
         * second, and gives up after 65 seconds. An error callback leaves result empty, which
         * raises an IOException.
         */
        JSONObject ticket() throws IOException, InterruptedException {
            CountDownLatch latch = new CountDownLatch(1); JSONObject[] result = new JSONObject[1];
            TvHttp http = new TvHttp(television);
            try {
                http.post("/api/playback", MobilePanel.json("profileId", profile, "contentId",
                                row.optString("id"), "delivery", "auto"),
                        (body, err) -> { if (err == null) result[0] = body; latch.countDown(); });
                long deadline = SystemClock.elapsedRealtime() + 65000;
                while (!latch.await(250, TimeUnit.MILLISECONDS)) {
                    check();
                    if (SystemClock.elapsedRealtime() > deadline) throw new IOException();
                }
                if (result[0] == null) throw new IOException();
                return result[0];
            } finally { http.close(); }
        }

        /**
         * The sequence is: mark downloading, get the ticket, validate it, create a fresh
         * directory, save, record the entry name and mark ready. Any exception erases the
         * directory and records a failure with a chosen message.
         */
        public void run() {
            File directory = folder(context, row);
            try {
                check(); persist("downloading", null);
                JSONObject ticket = source == null
                        ? ticket()
                        : source.ticket(profile, row.optString("id"));
                // The relay URL built from the ticket must pass isRelay even when direct delivery
                // is chosen, because it is the fallback.
                String fallback = TvHttp.ORIGIN + ticket.optString("url");
                if (!TvPlayerSource.isRelay(fallback)) throw new IOException();
                direct = "direct".equals(ticket.optString("delivery"))
                        && TvPlayerSource.isSecureDirect(ticket.optString("directUrl"));
                hls = "hls".equals(ticket.optString("format"));
                if (!hls && !"file".equals(ticket.optString("format"))) throw new IOException();
                // mkdirs returns false when the directory already exists, so files are never mixed
                // into a leftover directory.
                if (directory == null || !directory.mkdirs()) throw new IOException();
                String name;
                try {
                    name = save(direct ? ticket.optString("directUrl") : fallback, directory);
                } catch (IOException first) {
                    check();
                    // If the direct URL fails, retry once through the relay from a clean directory.
                    if (!direct || first instanceof NoSpace || first instanceof OfflineHls.Unsupported)
                        throw first;
                    erase(directory);
                    if (!directory.mkdirs()) throw first;
                    direct = false; bytes = 0; total = -1;
                    name = save(fallback, directory);
                }
                check();
                synchronized (OfflineDownloads.class) { FrameActivity.put(row, "_entry", name); }
                persist("ready", null);
            } catch (Exception failure) {
                erase(directory);
                // Unsupported maps to UNSUPPORTED, and NoSpace or less than 1 MiB (1048576 bytes)
                // of free space maps to FULL; any other failure maps to ERROR. For example, a
                // network error with 512 KiB free is reported as out of storage.
                persist("failed", failure instanceof OfflineHls.Unsupported ? UNSUPPORTED
                        : failure instanceof NoSpace
                            || context.getNoBackupFilesDir().getUsableSpace() < 1048576L
                        ? FULL : ERROR);
            }
        }

        /**
         * HLS is handed to OfflineHls, whose returned name becomes _entry; otherwise the whole
         * resource is copied into media.bin from position 0 with no length limit.
         */
        String save(String url, File directory) throws IOException {
            if (hls) return new OfflineHls(directory, this).save(url);
            File file = new File(directory, "media.bin"); copy(url, file, 0, -1); return "media.bin";
        }
        /**
         * Every URL is checked again against the current delivery mode, so a download started on
         * the relay is never sent to a direct host, and the reverse.
         */
        DataSource open(String url) throws IOException {
            check();
            if (direct ? !TvPlayerSource.isSecureDirect(url) : !TvPlayerSource.isRelay(url))
                throw new IOException();
            DataSource upstream = source == null
                    ? TvPlayerSource.factory(direct, hls, television).createDataSource()
                    : source.open(direct, hls, television);
            return direct && !hls
                    ? new TvPlayerSource.Windows(upstream)
                    : upstream;
        }

        /**
         * Playlist bodies are read into memory, do not count toward bytes, and are capped at 4 MiB
         * by read.
         */
        public String playlist(String url) throws IOException {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            read(url, output, 0, -1, true);
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
        public void copy(String url, File target, long position, long byteLength) throws IOException {
            try (OutputStream output = new FileOutputStream(target)) { read(url, output, position, byteLength, false); }
        }
        /**
         * For a single file, the length reported by open becomes the total and is checked against
         * free space. Progress notifications are throttled to one every 500 ms. Afterwards, an
         * empty body or a short read fails; for example, asking for 1000 bytes and receiving 800
         * raises an IOException.
         */
        void read(String url, OutputStream output, long position, long byteLength, boolean playlist) throws IOException {
            DataSource input = open(url); long bytesRead = 0;
            try {
                long upstream = input.open(new DataSpec.Builder().setUri(Uri.parse(url))
                        .setPosition(position).setLength(byteLength < 0 ? C.LENGTH_UNSET : byteLength).build());
                if (!playlist && !hls) { total = upstream; changed(); }
                if (!playlist && upstream > 0
                        && context.getNoBackupFilesDir().getUsableSpace() < upstream) throw new NoSpace();
                byte[] buffer = new byte[65536]; int read;
                while ((read = input.read(buffer, 0, buffer.length)) != -1) {
                    check();
                    bytesRead += read;
                    if (playlist && bytesRead > 4L * 1024 * 1024) throw new OfflineHls.Unsupported();
                    output.write(buffer, 0, read);
                    if (!playlist) {
                        bytes += read;
                        if (SystemClock.elapsedRealtime() - updated > 500) {
                            updated = SystemClock.elapsedRealtime(); changed();
                        }
                    }
                }
                if (bytesRead <= 0 || (byteLength > 0 && bytesRead != byteLength)
                        || (upstream > 0 && bytesRead != upstream)) throw new IOException();
            } finally { input.close(); }
        }
    }
}
