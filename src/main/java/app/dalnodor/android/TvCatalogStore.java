/*
 * Keeps a device-side SQLite copy of a TV catalog for one household/user scope, fills it stage by
 * stage from a host stream, and answers page, category, availability and version queries from that
 * copy. All database work runs on one shared single-thread executor, and results are posted back
 * to the main looper, where the closed flag suppresses any callback once close() has been called.
 * Imports form a chain: prefer() or retry() calls next(), which finds the first stale stage;
 * importStage() streams newline-delimited JSON into one transaction; and the stream's done()
 * records any failure and calls next() again until no stage is stale. Rows carry the scope, the
 * source and the source's catalog_revision, and every read filters on each source's current
 * revision. The static helpers and all instances share one SQLiteOpenHelper.
 */
package app.dalnodor.android;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance is bound to one profile, one scope and a fixed list of source objects, each read
 * through its "id", "catalog_revision" and "sync_interval_hours" fields.
 */
final class TvCatalogStore {
    /**
     * Also the fallback order next() uses after the preferred kind. readCounts uses its own index
     * order: live, movie, series.
     */
    private static final String[] KINDS = {"movie", "series", "live"};
    /**
     * Matches runs of combining marks. NFD decomposition splits these off their base letters, so
     * removing them strips accents in folded().
     */
    private static final Pattern DIACRITICS = Pattern.compile("\\p{M}+");
    /**
     * One thread for every instance and for the static helpers, so an import transaction and a
     * page query from this class never overlap, and tasks run in the order they were submitted.
     */
    private static final ExecutorService DISK = Executors.newSingleThreadExecutor();
    /**
     * Process-wide helper, created lazily by db() under the class lock.
     */
    private static Db helper;

    private final Db database;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final String profile;
    /**
     * "household/user"; the first column of every table and of every primary key.
     */
    private final String scope;
    private final List<JSONObject> sources;
    /**
     * Volatile so executor tasks see a set swapped in by setHidden. The set is only ever replaced,
     * never changed in place.
     */
    private volatile Set<String> hidden;
    private final TvCatalog.Host host;
    private final Listener listener;
    /**
     * Keys ("sourceId:stage") of stages whose import failed. They stay blocked until retry()
     * clears them.
     */
    private final Set<String> failed = new HashSet<>();
    /**
     * Source ids whose completion acknowledgment has been posted. A failed post removes the id so
     * a later import can send it again.
     */
    private final Set<String> acknowledged = new HashSet<>();
    private String preferred = "movie";
    /**
     * True from next() until a pass finds no stale stage or fails. It keeps prefer() from starting
     * a second import chain.
     */
    private boolean busy;
    /**
     * Set once and never reset. Queued tasks and stream reads check it and stop.
     */
    private volatile boolean closed;

    TvCatalogStore(
            Context context,
            String household,
            String user,
            String profileId,
            List<JSONObject> sourceList,
            Set<String> hiddenCategories,
            TvCatalog.Host connection,
            Listener state) {
        database = db(context);
        profile = profileId;
        scope = household + "/" + user;
        sources = sourceList;
        // Copied so the caller's set can change without affecting queries.
        hidden = new HashSet<>(hiddenCategories);
        host = connection;
        listener = state;
    }

    /**
     * An unknown kind is ignored, but the call can still start the chain. While a chain is
     * running, a new preference takes effect at the next call of next(), which reads preferred
     * afresh.
     */
    void prefer(String kind) {
        if (Arrays.asList(KINDS).contains(kind)) preferred = kind;
        if (!busy && !closed) next();
    }

    /**
     * If a chain is already running, only the clearing takes effect now. The running chain sees
     * the empty set at its next pass.
     */
    void retry() {
        failed.clear();
        prefer(preferred);
    }

    /**
     * Doesn't cancel queued executor work. Each task checks the flag and returns, and an
     * in-progress stream read throws "Closed" at its next line.
     */
    void close() {
        closed = true;
    }

    /**
     * Keeps only items that available() accepts. The response is copied through toString so its
     * other fields are carried over and the caller's object is not modified. Any exception yields
     * the localized error instead of a partial result.
     */
    void filterAvailable(JSONObject response, TvCatalog.Result result) {
        DISK.execute(() -> {
            if (closed) return;
            try {
                SQLiteDatabase db = database.getReadableDatabase();
                JSONArray available = new JSONArray();
                for (JSONObject item : TvCatalog.objects(response.optJSONArray("items"))) {
                    if (available(db, scope, sources, hidden, item)) available.put(item);
                }
                JSONObject filtered = new JSONObject(response.toString());
                filtered.put("items", available);
                ui.post(() -> {
                    if (!closed) result.complete(filtered, null);
                });
            } catch (Exception ignored) {
                ui.post(() -> {
                    if (!closed) {
                        result.complete(null, FrameLocale.text(
                                "Couldn’t open the library on this device. Retry to continue."));
                    }
                });
            }
        });
    }

    /**
     * Checks run in order: the item's source must be listed and its category not hidden; its kind
     * must map to a known stage; then, if that stage tracks identities, a matching stored title
     * must exist in a visible category. For example, an episode with series_id "s1" looks up a
     * series row whose id is "s1" and fails if that series' category is hidden.
     */
    static boolean available(
            SQLiteDatabase db,
            String sourceScope,
            List<JSONObject> sources,
            Set<String> hidden,
            JSONObject item) {
        String sourceId = TvCatalog.value(item, "source_id");
        JSONObject owner = null;
        for (JSONObject candidate : sources) {
            if (sourceId.equals(candidate.optString("id"))) {
                owner = candidate;
                break;
            }
        }
        // An item from a source that isn't in the list is never available.
        if (owner == null || hidden.contains(TvCatalog.value(item, "category_id"))) return false;
        boolean episode = "episode".equals(item.optString("kind"));
        String stage = episode ? "series" : item.optString("kind");
        if (!Arrays.asList(KINDS).contains(stage)) return false;
        // Default revision 1 matches the default used by every other query here, so a source
        // without catalog_revision still finds its rows.
        String revision = String.valueOf(owner.optLong("catalog_revision", 1));
        String[] stageScope = {sourceScope, sourceId, revision, stage};
        // Stages without identity tracking can't be checked, so their titles count as available.
        try (Cursor current = db.rawQuery(
                "SELECT identity_version FROM stages WHERE scope=? AND source=? AND rev=? AND stage=?",
                stageScope)) {
            // identity_version is 1 only for title stages that importStage completed. Category
            // stages and rows carried over by upgradeCatalog hold 0, as does a missing row.
            if (!current.moveToFirst() || current.getInt(0) < 1) return true;
        }
        // Episodes match their series by the titles id column; movies, series and live items match
        // by the stored provider_id.
        String identityColumn = episode ? "id" : "provider";
        String identity = TvCatalog.value(item, episode ? "series_id" : "provider_id");
        // An empty identity can't match a stored row, so the item is dropped rather than kept.
        if (identity.isEmpty()) return false;
        String[] args = {sourceScope, sourceId, revision, stage, identity};
        String query = "SELECT category FROM titles WHERE scope=? AND source=? AND rev=? AND kind=? AND "
                + identityColumn + "=? LIMIT 1";
        try (Cursor row = db.rawQuery(query, args)) {
            // The stored title's own category is checked too, because it can differ from the
            // category the item reports.
            return row.moveToFirst() && !hidden.contains(row.getString(0));
        }
    }

    /**
     * Builds the WHERE clause with bound arguments in the same order as its placeholders. Hidden
     * categories are escaped and written inline instead of being bound.
     */
    void page(String kind, String category, String query, int offset, TvCatalog.Result result) {
        DISK.execute(() -> {
            if (closed) return;
            try {
                List<String> pairs = new ArrayList<>();
                List<Object> bound = new ArrayList<>();
                for (JSONObject source : sources) {
                    // One (source, rev) pair per source, so only rows from each source's current
                    // revision are returned.
                    pairs.add("(source=? AND rev=?)");
                    bound.add(source.getString("id"));
                    bound.add(String.valueOf(source.optLong("catalog_revision", 1)));
                }
                StringBuilder sql = new StringBuilder("scope=? AND (")
                        .append(pairs.isEmpty() ? "0" : TextUtils.join(" OR ", pairs)).append(")");
                // Scope goes to the front of the list to line up with the first placeholder.
                bound.add(0, scope);
                if (!kind.isEmpty()) {
                    sql.append(" AND kind=?");
                    bound.add(kind);
                }
                if (!category.isEmpty()) {
                    sql.append(" AND category=?");
                    bound.add(category);
                }
                if (!hidden.isEmpty()) {
                    List<String> escaped = new ArrayList<>();
                    for (String value : hidden) escaped.add(DatabaseUtils.sqlEscapeString(value));
                    sql.append(" AND category NOT IN (").append(TextUtils.join(",", escaped)).append(")");
                }
                // The query is folded the same way as the search column, and every
                // whitespace-separated word must appear. For example, " Amélie  Paris" gives
                // "amelie" and "paris", two instr conditions. A blank query splits to [""], which
                // is skipped.
                for (String needle : folded(query).trim().split("\\s+")) {
                    if (!needle.isEmpty()) {
                        sql.append(" AND instr(search,?)>0");
                        bound.add(needle);
                    }
                }
                // GROUP BY stack keeps one row per stack. With a bare MIN(rankid), SQLite takes
                // rowid, added and id from the row that has the lowest rankid, so each stack shows
                // its best-ranked variant. rankid is text, variant_rank padded to ten digits
                // followed by the id, so it compares as a string in rank order.
                String page = "SELECT t.item,t.receipt,p.versions FROM (SELECT rowid chosen,added,id,"
                        + "COUNT(*) versions,MIN(rankid) FROM titles WHERE " + sql
                        + " GROUP BY stack ORDER BY added DESC,id DESC LIMIT 49 OFFSET "
                        + Math.max(0, offset) + ") p JOIN titles t ON t.rowid=p.chosen "
                        + "ORDER BY p.added DESC,p.id DESC";
                // The inner query asks for 49 rows, one more than a page, only to learn whether
                // another page exists.
                JSONArray items = new JSONArray();
                boolean more = false;
                try (Cursor rows = database.getReadableDatabase()
                        .rawQuery(page, bound.toArray(new String[0]))) {
                    // For example, at offset 0 with 49 rows back, 48 are kept and next is "48". At
                    // 48 rows or fewer, next is JSON null.
                    more = rows.getCount() > 48;
                    while (rows.moveToNext() && items.length() < 48) {
                        JSONObject item = new JSONObject(rows.getString(0));
                        item.put("_receipt", rows.getString(1));
                        // The number of rows in this title's stack, counted by the inner query.
                        item.put("_variantCount", rows.getInt(2));
                        items.put(item);
                    }
                }
                JSONObject response = TvCatalog.object(
                        "items", items, "next", more ? String.valueOf(offset + 48) : JSONObject.NULL);
                ui.post(() -> {
                    if (!closed) result.complete(response, null);
                });
            } catch (Exception ignored) {
                ui.post(() -> {
                    if (!closed) {
                        result.complete(null, FrameLocale.text(
                                "Couldn’t read the library on this device."));
                    }
                });
            }
        });
    }

    void categories(String kind, TvCatalog.Result result) {
        // Hidden categories are left out.
        categories(kind, false, result);
    }

    void setHidden(Set<String> value) {
        // Affects tasks that run after this point, including ones already queued, since they read
        // the field when they run.
        hidden = new HashSet<>(value);
    }

    /**
     * An empty kind matches every kind through the (kind=? OR ?='') test, which is why kind is
     * bound twice. Categories come back grouped by source, in list order.
     */
    void categories(String kind, boolean includeHidden, TvCatalog.Result result) {
        DISK.execute(() -> {
            if (closed) return;
            try {
                JSONArray categories = new JSONArray();
                for (JSONObject source : sources) {
                    String sourceId = source.getString("id");
                    String[] args = {
                            scope, sourceId, String.valueOf(source.optLong("catalog_revision", 1)),
                            kind, kind
                    };
                    try (Cursor rows = database.getReadableDatabase().rawQuery(
                            "SELECT id,name,kind FROM categories WHERE scope=? AND source=? "
                                    + "AND rev=? AND (kind=? OR ?='')", args)) {
                        while (rows.moveToNext()) {
                            if (!includeHidden && hidden.contains(rows.getString(0))) continue;
                            categories.put(TvCatalog.object(
                                    "id", rows.getString(0), "name", rows.getString(1),
                                    "kind", rows.getString(2), "source_id", sourceId));
                        }
                    }
                }
                ui.post(() -> {
                    if (!closed) result.complete(TvCatalog.object("items", categories), null);
                });
            } catch (Exception ignored) {
                ui.post(() -> {
                    if (!closed) {
                        result.complete(null, FrameLocale.text(
                                "Couldn’t read categories on this device."));
                    }
                });
            }
        });
    }

    /**
     * Every stored row of one stack, per source, in rankid order, that is, best rank first.
     */
    void variants(String stack, TvCatalog.Result result) {
        findVersions(stack, false, result);
    }

    /**
     * Finds rows whose stored item JSON text contains "share_key":"<value>", across all sources.
     */
    void shared(String shareKey, TvCatalog.Result result) {
        findVersions(shareKey, true, result);
    }

    private void findVersions(String value, boolean sharedIdentity, TvCatalog.Result result) {
        DISK.execute(() -> {
            try {
                JSONArray versions = new JSONArray();
                for (JSONObject source : sources) {
                    String condition = sharedIdentity
                            ? " instr(item,?)>0" : " stack=?";
                    String query = "SELECT item,receipt,category FROM titles WHERE scope=? "
                            + "AND source=? AND rev=? AND" + condition + " ORDER BY rankid";
                    try (Cursor rows = database.getReadableDatabase().rawQuery(query,
                            new String[]{scope, source.getString("id"),
                                    String.valueOf(source.optLong("catalog_revision", 1)),
                                    sharedIdentity ? "\"share_key\":\"" + value + "\"" : value})) {
                        while (rows.moveToNext()) {
                            // Versions in hidden categories are left out.
                            if (hidden.contains(rows.getString(2))) continue;
                            JSONObject variant = new JSONObject(rows.getString(0));
                            variant.put("_receipt", rows.getString(1));
                            versions.put(variant);
                        }
                    }
                }
                ui.post(() -> {
                    if (!closed) result.complete(TvCatalog.object("items", versions), null);
                });
            } catch (Exception ignored) {
                ui.post(() -> {
                    if (!closed) {
                        result.complete(null, FrameLocale.text("Couldn’t load alternate versions."));
                    }
                });
            }
        });
    }

    private void next() {
        // The preferred kind and the failed set are copied here, on the main thread, so the
        // executor works on stable values.
        busy = true;
        String kind = preferred;
        Set<String> unavailable = new HashSet<>(failed);
        DISK.execute(() -> {
            try {
                SQLiteDatabase db = database.getReadableDatabase();
                Task selected = null;
                // Preferred kind first, then the rest in KINDS order, with the duplicate dropped
                // by the set. For example, preferring "series" gives series, movie, live.
                LinkedHashSet<String> order = new LinkedHashSet<>();
                order.add(kind);
                Collections.addAll(order, KINDS);
                done:
                for (String itemKind : order) {
                    for (JSONObject entry : sources) {
                        if (closed) return;
                        // For each kind, the categories stage is checked before the titles stage.
                        String[] stages = {itemKind + "-categories", itemKind};
                        for (String name : stages) {
                            Task task = new Task(entry, name);
                            // A failed stage also holds back the stages after it for this source.
                            if (unavailable.contains(task.key())) break;
                            // A stage with no row keeps 0 and so always counts as stale.
                            // refreshOnNextOpen also sets saved to 0 to force a refresh.
                            long saved = 0;
                            try (Cursor row = db.rawQuery(
                                    "SELECT saved FROM stages WHERE scope=? AND source=? AND rev=? AND stage=?",
                                    new String[]{scope, entry.optString("id"),
                                            String.valueOf(entry.optLong("catalog_revision", 1)), name})) {
                                if (row.moveToFirst()) saved = row.getLong(0);
                            }
                            // A stage is stale once its age reaches sync_interval_hours, with a
                            // minimum of 1 hour and a default of 12. The default gives 43,200,000
                            // ms.
                            if (System.currentTimeMillis() - saved
                                    >= Math.max(1, entry.optInt("sync_interval_hours", 12)) * 3_600_000L) {
                                selected = task;
                                break done;
                            }
                        }
                    }
                }
                Task task = selected;
                ui.post(() -> {
                    if (closed) return;
                    // busy stays true. The stream's done() calls next() again to continue the
                    // chain.
                    if (task != null) importStage(task);
                    else {
                        busy = false;
                        // The chain ends here. An empty status means every stage is current;
                        // otherwise the retry flag is raised.
                        listener.update(failed.isEmpty() ? ""
                                : FrameLocale.text("Library refresh interrupted. Retry to finish."),
                                false, !failed.isEmpty());
                    }
                });
            } catch (Exception ignored) {
                ui.post(() -> {
                    if (!closed) {
                        busy = false;
                        listener.update(FrameLocale.text(
                                "Couldn’t open the library on this device. Retry to continue."), false, true);
                    }
                });
            }
        });
    }

    /**
     * Streams one stage from the host and replaces that stage's rows. read() does the import and
     * may prepare an acknowledgment, and done() sends it and moves the chain on.
     */
    private void importStage(Task task) {
        JSONObject source = task.source;
        String sourceId = source.optString("id");
        String stage = task.stage;
        long revision = source.optLong("catalog_revision", 1);
        // Both "series" and "series-categories" fall through to the last branch.
        String job = stage.startsWith("movie")
                ? FrameLocale.text("Updating movies on this device")
                : stage.startsWith("live")
                ? FrameLocale.text("Updating channels on this device")
                : FrameLocale.text("Updating series on this device");
        listener.update(job + "…", false, false);
        JSONObject request = TvCatalog.object(
                "sourceId", sourceId, "profileId", profile, "stage", stage, "revision", revision);
        host.stream("/api/catalog/import", request, new TvCatalog.Stream() {
            // Set by read() only when every stage of this source is fresh, then consumed by
            // done().
            private JSONObject acknowledgment;

            @Override
            public void read(InputStream response) throws Exception {
                if (closed) throw new IOException("Closed");
                boolean categoryStage = stage.endsWith("-categories");
                int count = 0;
                boolean complete = false;
                String generation = null;
                // The old rows are deleted and the new ones written in a single transaction. With
                // write-ahead logging enabled in Db, readers keep seeing the old rows until
                // commit.
                SQLiteDatabase target = database.getWritableDatabase();
                target.beginTransactionNonExclusive();
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(response, StandardCharsets.UTF_8), 32 * 1024);
                     SQLiteStatement insert = target.compileStatement(
                             "INSERT OR REPLACE INTO titles VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)")) {
                    // For example, "movie-categories" becomes "movie".
                    String itemKind = categoryStage ? stage.substring(0, stage.indexOf('-')) : stage;
                    // True when this title stage has never completed for this revision. Only then
                    // are preview titles collected.
                    boolean firstTitleImport = !categoryStage && DatabaseUtils.longForQuery(target,
                            "SELECT count(*) FROM stages WHERE scope=? AND source=? AND rev=? AND stage=?",
                            new String[]{scope, sourceId, String.valueOf(revision), stage}) == 0;
                    LinkedHashMap<String, JSONObject> originals = new LinkedHashMap<>();
                    // Removes this scope, source and kind across every revision. If the import
                    // fails, the rollback restores them.
                    target.delete(categoryStage ? "categories" : "titles",
                            "scope=? AND source=? AND kind=?",
                            new String[]{scope, sourceId, itemKind});
                    String line;
                    while ((line = reader.readLine()) != null) {
                        if (closed) throw new IOException("Closed");
                        if (Thread.currentThread().isInterrupted()) throw new IOException("Closed");
                        if (line.length() > 65536) throw new IOException("Invalid catalog");
                        JSONObject message = new JSONObject(line);
                        String type = message.optString("type");
                        // Every line must carry the stage's revision. Any line after "complete",
                        // and any "error" line, aborts the import.
                        if (complete || "error".equals(type)
                                || message.optLong("revision", -1) != revision) {
                            throw new IOException("Import interrupted");
                        }
                        // Only the first "start" line for this source and stage sets the
                        // generation. Any other line that arrives before it fails as "Missing
                        // catalog".
                        if ("start".equals(type) && generation == null
                                && sourceId.equals(message.optString("sourceId"))
                                && stage.equals(message.optString("stage"))) {
                            generation = message.getString("generation");
                            continue;
                        }
                        if (generation == null) throw new IOException("Missing catalog");
                        // A "complete" line whose count or ids don't match isn't accepted here. It
                        // falls through, is counted as data and fails as "Invalid catalog".
                        if ("complete".equals(type)
                                && count == message.getInt("count")
                                && sourceId.equals(message.optString("sourceId"))
                                && stage.equals(message.optString("stage"))
                                && generation.equals(message.optString("generation"))) {
                            // Marks the stage saved now, with its receipt. identity_version is 1
                            // for title stages and 0 for category stages, which is the flag
                            // available() reads.
                            target.execSQL("INSERT OR REPLACE INTO stages VALUES(?,?,?,?,?,?,?)",
                                    new Object[]{scope, sourceId, revision, stage,
                                            System.currentTimeMillis(), message.getString("receipt"),
                                            categoryStage ? 0 : 1});
                            complete = true;
                            continue;
                        }
                        // Counted before the episode_count check below, so skipped titles still
                        // count toward the count on the "complete" line.
                        if (++count > 250000) throw new IOException("Catalog too large");
                        if (categoryStage && "category".equals(type)) {
                            JSONObject category = message.getJSONObject("category");
                            if (!sourceId.equals(category.getString("source_id"))
                                    || !itemKind.equals(category.getString("kind"))) throw new IOException("Invalid category");
                            target.execSQL("INSERT OR REPLACE INTO categories VALUES(?,?,?,?,?,?)",
                                    new Object[]{scope, sourceId, revision, itemKind,
                                            category.getString("id"), category.getString("name")});
                        } else if (!categoryStage && "item".equals(type)) {
                            JSONObject title = message.getJSONObject("item");
                            if (!sourceId.equals(title.optString("source_id"))
                                    || !stage.equals(title.optString("kind"))) throw new IOException("Invalid title");
                            // Skips only titles with an explicit episode_count of 0. When the
                            // field is missing it defaults to -1, and the title is kept.
                            if (title.optInt("episode_count", -1) == 0) continue;
                            String identity = title.getString("id");
                            // Values follow the titles column order. The stack defaults to the
                            // title's own id, and rankid pads variant_rank (default 2) to ten
                            // digits: rank 3 with id "abc" gives "0000000003abc".
                            String[] row = {
                                    scope, sourceId, String.valueOf(revision), stage, identity,
                                    TvCatalog.value(title, "category_id"), title.optString("stack_key", identity),
                                    String.format(Locale.ROOT, "%010d", title.optInt("variant_rank", 2)) + identity, title.getString("added_at"),
                                    folded(title.optString("title") + " " + title.optString("original_title")),
                                    title.toString(), message.getString("receipt"), title.getString("provider_id")
                            };
                            for (int index = 0; index < row.length; index++) insert.bindString(index + 1, row[index]);
                            insert.executeInsert();
                            // Collects the first 12 distinct stacks in visible categories. A later
                            // variant of a stack already collected replaces its value without
                            // adding an entry. The preview is posted once, before the commit, and
                            // only if 12 stacks are reached.
                            if (firstTitleImport && originals.size() < 12
                                    && !hidden.contains(row[5])) {
                                title.put("_receipt", message.getString("receipt"));
                                originals.put(row[6], title);
                                if (originals.size() == 12) {
                                    List<JSONObject> preview = new ArrayList<>(originals.values());
                                    ui.post(() -> {
                                        if (!closed) listener.preview(stage, preview);
                                    });
                                }
                            }
                            // Progress is reported after every 1024 counted lines.
                            if (count % 1024 == 0) {
                                int progress = count;
                                ui.post(() -> {
                                    if (!closed) listener.update(job + " · " + progress, false, false);
                                });
                            }
                        } else throw new IOException("Invalid catalog");
                    }
                    // A stream that ends without a valid "complete" line, or a close during the
                    // read, rolls everything back.
                    if (!complete || closed) throw new IOException("Incomplete catalog");
                    target.setTransactionSuccessful();
                } finally {
                    // Without setTransactionSuccessful, this also undoes the delete above.
                    target.endTransaction();
                }
                JSONArray receipts = new JSONArray();
                // Receipts of this source's stages saved within the last 23 hours for the current
                // revision.
                String[] active = {scope, sourceId, String.valueOf(revision),
                        String.valueOf(System.currentTimeMillis() - 23L * 3_600_000L)};
                try (Cursor stored = target.rawQuery(
                        "SELECT receipt FROM stages WHERE scope=? AND source=? AND rev=? AND saved>?",
                        active)) {
                    while (stored.moveToNext()) receipts.put(stored.getString(0));
                }
                // The stages key allows one row per stage name, and next() only produces six
                // names: categories and titles for each of the three kinds. So six fresh receipts
                // means every stage of this source is current.
                if (receipts.length() == 6) {
                    acknowledgment = TvCatalog.object("action", "complete", "sourceId", sourceId,
                            "profileId", profile, "revision", revision,
                            "generation", "device:" + revision, "receipts", receipts);
                }
            }

            @Override
            public void done(String error) {
                if (closed) return;
                // A failed stage is skipped by later passes. A failed categories stage also holds
                // back the titles stage of that kind for this source.
                if (error != null) failed.add(task.key());
                // add() returns false if the id is already there, so each source is acknowledged
                // once per instance unless the post fails.
                if (acknowledgment != null && acknowledged.add(sourceId)) {
                    host.post("/api/catalog/import", acknowledgment, (response, failure) -> {
                        if (failure != null) acknowledged.remove(sourceId);
                    });
                }
                // Readiness is reported only after a titles stage succeeds.
                if (error == null && !stage.endsWith("-categories")) listener.update("", true, false);
                next();
            }
        });
    }

    /**
     * Clears every scope. It runs after any work already queued and gives no completion callback.
     */
    static void purge(Context context) {
        Db db = db(context);
        DISK.execute(() -> {
            SQLiteDatabase writable = db.getWritableDatabase();
            writable.beginTransactionNonExclusive();
            try {
                writable.delete("titles", null, null);
                writable.delete("categories", null, null);
                writable.delete("stages", null, null);
                writable.setTransactionSuccessful();
            } finally {
                writable.endTransaction();
            }
        });
    }

    /**
     * Zeroes saved for every stage of the source in this scope, whatever the revision, so the next
     * pass of next() treats them all as stale. done runs on the main thread afterwards.
     */
    static void refreshOnNextOpen(Context context, String household, String user,
                                  String sourceId, Runnable done) {
        Db db = db(context);
        DISK.execute(() -> {
            db.getWritableDatabase().execSQL(
                    "UPDATE stages SET saved=0 WHERE scope=? AND source=?",
                    new Object[]{household + "/" + user, sourceId});
            new Handler(Looper.getMainLooper()).post(done);
        });
    }

    /**
     * Counts stored rows per kind into {live, movie, series}. Stacks are not merged, unknown kinds
     * are ignored, and a kind with no rows stays 0.
     */
    static void readCounts(Context context, String household, String user, String sourceId,
                           long revision, Consumer<int[]> result) {
        Db db = db(context);
        DISK.execute(() -> {
            int[] counts = new int[3];
            String[] args = {household + "/" + user, sourceId, String.valueOf(revision)};
            try (Cursor rows = db.getReadableDatabase().rawQuery(
                    "SELECT kind,COUNT(*) FROM titles WHERE scope=? AND source=? "
                            + "AND rev=? GROUP BY kind", args)) {
                while (rows.moveToNext()) {
                    int index = -1;
                    switch (rows.getString(0)) {
                        case "live":
                            index = 0;
                            break;
                        case "movie":
                            index = 1;
                            break;
                        case "series":
                            index = 2;
                            break;
                    }
                    if (index >= 0) counts[index] = rows.getInt(1);
                }
            }
            new Handler(Looper.getMainLooper()).post(() -> result.accept(counts));
        });
    }

    /**
     * For example, "Ça Va" decomposes Ç into C plus a cedilla, drops the mark and gives "ca va".
     * Import and search both use this, so their results agree.
     */
    static String folded(String raw) {
        return DIACRITICS.matcher(Normalizer.normalize(raw, Normalizer.Form.NFD))
                .replaceAll("").toLowerCase(Locale.ROOT);
    }

    /**
     * Uses the application context, so the shared helper doesn't hold on to the caller's context.
     */
    private static synchronized Db db(Context context) {
        if (helper == null) helper = new Db(context.getApplicationContext());
        return helper;
    }

    private static class Db extends SQLiteOpenHelper {
        Db(Context context) {
            // Version 2. Databases at version 1 go through upgradeCatalog.
            super(context, "frame-tv-library.db", null, 2);
            setWriteAheadLoggingEnabled(true);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The primary key leaves out rev, so a title imported under a new revision replaces
            // its old row.
            db.execSQL("CREATE TABLE titles(scope TEXT,source TEXT,rev INTEGER,kind TEXT,"
                    + "id TEXT,category TEXT,stack TEXT,rankid TEXT,added TEXT,search TEXT,"
                    + "item TEXT,receipt TEXT,provider TEXT NOT NULL DEFAULT '',"
                    + "PRIMARY KEY(scope,source,kind,id))");
            // Covers the per-source stack grouping and the rankid order used by page() and
            // findVersions.
            db.execSQL("CREATE INDEX tv_stacks ON titles"
                    + "(scope,source,rev,kind,stack,rankid)");
            db.execSQL("CREATE INDEX tv_provider ON titles"
                    + "(scope,source,rev,kind,provider)");
            db.execSQL("CREATE TABLE categories(scope TEXT,source TEXT,rev INTEGER,kind TEXT,"
                    + "id TEXT,name TEXT,PRIMARY KEY(scope,source,kind,id))");
            // The key leaves out rev, so there is one row per stage. A row from an older revision
            // fails the rev filter in next() and reads as missing, which makes the stage stale.
            db.execSQL("CREATE TABLE stages(scope TEXT,source TEXT,rev INTEGER,stage TEXT,"
                    + "saved INTEGER,receipt TEXT,identity_version INTEGER NOT NULL DEFAULT 0,"
                    + "PRIMARY KEY(scope,source,stage))");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            upgradeCatalog(db, oldVersion, newVersion);
        }
    }

    /**
     * Only the 1 to 2 step is known, and any other pair throws. Existing stages get
     * identity_version 0, so available() treats their titles as untracked until they are imported
     * again.
     */
    static void upgradeCatalog(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion != 1 || newVersion != 2) {
            throw new IllegalStateException("Unknown catalog schema");
        }
        db.execSQL("ALTER TABLE titles ADD COLUMN provider TEXT NOT NULL DEFAULT ''");
        db.execSQL("CREATE INDEX tv_provider ON titles(scope,source,rev,kind,provider)");
        db.execSQL("ALTER TABLE stages ADD COLUMN identity_version "
                + "INTEGER NOT NULL DEFAULT 0");
    }

    /**
     * One stage of one source, queued by next() and run by importStage().
     */
    private static final class Task {
        final JSONObject source;
        final String stage;

        Task(JSONObject source, String stage) {
            this.source = source;
            this.stage = stage;
        }

        /**
         * For example, "s1:movie-categories". These keys are what the failed set holds.
         */
        String key() {
            return source.optString("id") + ":" + stage;
        }
    }

    /**
     * update's ready flag is raised after a titles stage succeeds, and its retry flag when some
     * stages failed. preview receives up to 12 stack heads from a stage's first import.
     */
    interface Listener {
        void update(String status, boolean ready, boolean retry);
        void preview(String stage, List<JSONObject> items);
    }
}
