/*
 * Builds and runs the catalogue for one profile: a MobileLibraryLayout whose content holds a sync
 * status line, a stage and a popcorn overlay. Nothing is shown until load fetches the hidden
 * category ids. Then ready turns true, queued actions run and tabs are built through showTab. The
 * stage shows exactly one view: an external settings page, else the newest pushed page, else the
 * tab root; reloads and details are keyed by those page views. Lists come through Pager functions
 * reading either TvCatalogStore or the library API, and playback runs through prepare, pinRecord
 * and host.play. close sets closed, which every asynchronous reply checks before touching views.
 */
package app.dalnodor.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The catalogue of one profile on a phone, tablet or TV: Home, the Live, Movies and Series tabs,
 * Search and My stuff inside the navigation layout, with pages pushed above the open tab. Device
 * mode reads titles from the local copy in TvCatalogStore; cloud mode pages them from
 * /api/library. Personal data always comes from the server through MobileCollections.
 */
final class TvCatalog {
    /**
     * Package-level names for the TvHttp callback types, so this class and its helpers declare
     * them as TvCatalog.Result and TvCatalog.Stream.
     */
    interface Result extends TvHttp.Result {}
    interface Stream extends TvHttp.Stream {}
    /**
     * The only call pinRecord needs, so it can be handed host::post or any other poster.
     */
    interface Poster {
        void post(String path, JSONObject body, Result result);
    }
    /**
     * Services the embedding screen supplies: HTTP calls, playback and navigation. The three
     * default methods may be left as no-ops.
     */
    interface Host {
        void get(String path, Result result);
        void post(String path, JSONObject body, Result result);
        void patch(String path, JSONObject body, Result result);
        void stream(String path, JSONObject body, Stream stream);
        void play(JSONObject item);
        boolean openRoute(String route);
        void openSettings();
        void switchProfile();
        default void openAppearance() {}
        default void watchParty(JSONObject item) {}
        default void onContentScroll(int deltaY) {}
    }

    /** One list: "" asks for the first page, and each reply's "next" is the following cursor. */
    private interface Pager {
        void page(String cursor, Result result);
    }

    /** Tab order of the layout's links; tabs 1 to 3 browse these kinds. */
    private static final String[] KINDS = {"", "live", "movie", "series"};
    /** A popcorn burst runs this long, 0.9 s, before the player opens over it. */
    private static final long POPCORN_MS = 900;

    private final Activity activity;
    private final JSONObject profile;
    private final Host host;
    /**
     * True unless the catalogue was built with mobile set. It turns on D-pad focus handling and
     * the TV's larger sizes.
     */
    private final boolean tv;
    private final String profileId;
    /**
     * True when the profile's catalog_mode is "device"; only then does load create the local
     * store.
     */
    private final boolean device;
    /**
     * The sources profileSources allows. sourceIds holds their ids, which the lineup's visible
     * check and the editors read.
     */
    private final List<JSONObject> sources;
    private final Set<String> sourceIds = new HashSet<>();
    private final MobileTheme theme;
    private final Typeface display;
    private final TvCatalogArt art = new TvCatalogArt();
    /**
     * Personal data client. Its closed check reads this catalogue's flag, so it stops with it.
     */
    private final MobileCollections personal;
    /**
     * Main-thread handler for the search delay and the delayed player launch. close removes
     * everything still posted.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The six tab labels, filled in by MobileLibraryLayout and marked selected by showTab.
     */
    private final TextView[] tabs = new TextView[6];
    private final MobileLibraryLayout layout;
    private final FrameLayout stage;
    private final LinearLayout syncLine;
    private final TextView syncText;
    private final TextView retry;
    /**
     * Full-screen overlay above the column. start plays the popcorn burst on it, and it is hidden
     * again on launch, failure or cancel.
     */
    private final MobileCinema transition;
    /** Pages pushed above the tab's root, oldest first; back pops the last. */
    private final List<View> pages = new ArrayList<>();
    /**
     * The focused view at each push, kept parallel to pages, so pop can return focus to whatever
     * opened the page. An entry may be null.
     */
    private final List<View> openers = new ArrayList<>();
    /**
     * Refill action of each pushed page, run by refreshVisible when that page is on top.
     */
    private final Map<View, Runnable> reloads = new HashMap<>();
    /**
     * The Detail behind each detail page view, so saveTvView can name the title on top.
     */
    private final Map<View, Detail> details = new HashMap<>();
    /** First titles of a stage being imported for the first time, keyed by kind. */
    private final Map<String, List<JSONObject>> previews = new HashMap<>();
    /**
     * Actions asked for before ready. load runs them in order once the hidden list has arrived.
     */
    private final List<Runnable> queued = new ArrayList<>();
    /**
     * Category windows still open, so close can dismiss them. Each window's dismiss listener
     * removes it.
     */
    private final List<Dialog> windows = new ArrayList<>();
    /**
     * Stops the OfflineDownloads observation started in the constructor; close runs it.
     */
    private final Runnable stopObserving;
    /**
     * Category ids that browsing leaves out. It is always replaced whole, by load and adopt, never
     * edited in place.
     */
    private Set<String> hidden = new HashSet<>();
    private TvCatalogStore store;
    /**
     * The latest Home feed built, kept for the hero that may arrive later and for label updates
     * after an edit.
     */
    private MobileHomeFeed home;
    private JSONObject hero;
    /**
     * Generation counter. Each Feed takes the next number and answers only while it is the newest.
     */
    private int feeds;
    private View root;
    /**
     * Index into the six tabs: 0 Home, 1 to 3 the kinds in KINDS, 4 Search, 5 My stuff.
     */
    private int tab;
    /**
     * Search text, kept across tab switches and saved with the view state.
     */
    private String query = "";
    /**
     * The settings page occupying the stage, and externalClose, the host's callback that closes
     * it.
     */
    private View external;
    private Runnable externalClose;
    /** Bumped by cancelPlaybackTransition, so a pin reply that arrives later starts nothing. */
    private int launches;
    /**
     * Download button of the detail page rendered last, with downloadItem its title. showDownload
     * keeps the label in step with the transfer.
     */
    private TextView download;
    private JSONObject downloadItem;
    /** A shared title looked for while the device copy is still importing. */
    private String sharing;
    /**
     * Set by the store listener while an import runs, so a shared link that finds nothing can wait
     * instead of failing.
     */
    private boolean importing;
    /**
     * Turns true once the hidden list has loaded. Until then tabs, back and queued actions wait.
     */
    private boolean ready;
    private boolean closed;

    TvCatalog(Activity activity, JSONObject profile, Host host) {
        this(activity, profile, host, false);
    }

    TvCatalog(Activity activity, JSONObject profile, Host host, boolean mobile) {
        this.activity = activity;
        this.profile = profile;
        this.host = host;
        // The single-argument constructor passes false for mobile, so it always builds the TV
        // variant.
        this.tv = !mobile;
        profileId = value(profile, "id");
        device = "device".equals(value(profile, "catalog_mode"));
        sources = profileSources(profile, profile.optJSONArray("sources"));
        for (JSONObject source : sources) sourceIds.add(value(source, "id"));
        theme = MobileTheme.of(activity);
        display = Typeface.createFromAsset(activity.getAssets(), "fonts/BebasNeue-Regular.ttf");
        // The supplier lets personal data see the closed flag at the moment each reply arrives.
        personal = new MobileCollections(activity, profileId, host, () -> closed);
        stage = new FrameLayout(activity);
        syncLine = new LinearLayout(activity);
        syncLine.setGravity(Gravity.CENTER_VERTICAL);
        syncLine.setPadding(dp(16), dp(6), dp(16), dp(6));
        // The sync line stays hidden until the store's listener reports status text or a failure.
        syncLine.setVisibility(View.GONE);
        syncText = text("", 12, theme.muted);
        syncLine.addView(syncText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Retry acts only in device mode, since only then is there a store.
        retry = action(FrameLocale.text("Retry"), () -> { if (store != null) store.retry(); });
        syncLine.addView(retry);
        LinearLayout column = column();
        column.addView(syncLine);
        // Zero height with weight 1 gives the stage all the height the sync line leaves.
        column.addView(stage, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        FrameLayout content = new FrameLayout(activity);
        content.addView(column, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        transition = new MobileCinema(activity, MobileCinema.Effect.POPCORN);
        transition.setVisibility(View.GONE);
        content.addView(transition, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        String[] labels = {FrameLocale.text("Home"), FrameLocale.text("Live TV"),
                FrameLocale.text("Movies"), FrameLocale.text("Series"), FrameLocale.text("Search"),
                FrameLocale.text("My stuff")};
        // select is the tab callback, so a tab or logo press also leaves any settings page and
        // pushed pages.
        layout = new MobileLibraryLayout(activity, content, labels, tabs, this::select, host,
                profile, art, tv);
        layout.setBackgroundColor(theme.bg);
        // Registered for the catalogue's whole life; showDownload returns early while no detail
        // page has a download button.
        stopObserving = OfflineDownloads.observe(this::showDownload);
        // Starts the hidden-list request, so only the loading message shows until it answers.
        load();
    }

    View view() {
        return layout;
    }

    /**
     * Returning false lets the host handle back: on Home with no pages, before the first data, or
     * after close.
     */
    boolean back() {
        if (closed || !ready) return false;
        // A pushed page goes first, then a tab other than Home goes back to Home.
        if (!pages.isEmpty()) {
            pop();
            return true;
        }
        if (tab == 0) return false;
        select(0);
        return true;
    }

    void close() {
        if (closed) return;
        closed = true;
        // The store, art loader and handler are shut down first, so no reply or image arrives
        // afterwards.
        if (store != null) store.close();
        art.close();
        main.removeCallbacksAndMessages(null);
        transition.hideCard(false);
        // A copy is iterated because each dismiss listener removes its dialog from windows during
        // the loop.
        for (Dialog window : new ArrayList<>(windows)) window.dismiss();
        stopObserving.run();
        queued.clear();
    }

    /** Routes may arrive before the first data; they are recognised now and opened once ready. */
    boolean openPage(String route) {
        if (closed || route == null) return false;
        // Query and fragment are dropped: "/app/content/42?x=1#y" becomes "/app/content/42".
        String path = route.split("[?#]", 2)[0];
        Runnable open;
        if (path.equals("/app")) open = () -> select(0);
        else if (path.equals("/app/movies")) open = () -> select(2);
        else if (path.matches("/app/content/[^/]+")) open = () -> content(path.substring(13));
        else if (path.matches("/app/shared/[0-9a-f]{32}")) open = () -> shared(path.substring(12));
        else return false;
        // A recognised route returns true at once even when it only opens after load.
        whenReady(open);
        return true;
    }

    void searchTitle(String title) {
        whenReady(() -> {
            // A null title searches for nothing, and select(4) builds the search tab with the text
            // already in place.
            query = title == null ? "" : title.trim();
            select(4);
        });
    }

    void playingVariants(String key) {
        if (key == null || key.isEmpty()) return;
        // The chosen version is started without a Detail, so its copy carries no lineup from a
        // list and no next episode.
        whenReady(() -> versions(key, chosen -> start(prepare(chosen, null))));
    }

    /**
     * The player offers "Switch variant" for this key. Offline copies and single versions have
     * none; the key is the raw stack_key that store.variants() looks up, or the id without one.
     */
    String playingVariantsKey(JSONObject item) {
        if (item == null || item.optBoolean("_offline") || versionCount(item) <= 1) return "";
        String stack = value(item, "stack_key");
        return stack.isEmpty() ? value(item, "id") : stack;
    }

    void renderCategories(LinearLayout container) {
        editor(container, false);
    }

    void renderCategoryGroups(LinearLayout container) {
        editor(container, true);
    }

    void showTvCategories() {
        window(FrameLocale.text("Categories"), false);
    }

    void showTvCategoryGroups() {
        window(FrameLocale.text("Category groups"), true);
    }

    /** The settings panel takes the content area while the navigation stays usable. */
    void showExternalPage(View page, Runnable close) {
        // The page is shown before the layout learns of it, so the stage already holds it when the
        // navigation changes.
        if (closed) return;
        external = page;
        externalClose = close;
        show();
        layout.external(true);
    }

    void dismissExternalPage(View page) {
        // Only the page currently shown can be dismissed; a stale page or null is ignored.
        if (page == null || page != external) return;
        external = null;
        externalClose = null;
        show();
        layout.external(false);
    }

    JSONObject saveTvView() {
        // Only a detail page on top yields a route. A device title still holding a receipt has no
        // server id, so it saves no route.
        Detail detail = pages.isEmpty() ? null : details.get(pages.get(pages.size() - 1));
        String route = detail == null || !value(detail.item, "_receipt").isEmpty() ? ""
                : "/app/content/" + value(detail.item, "id");
        // Example: Movies scrolled 600 px gives tab 2, scrollY 600 and an empty route.
        return object("tab", tab, "query", query, "scrollY", root == null ? 0 : root.getScrollY(),
                "route", route);
    }

    /** Applied once the first data is in, so the tab is built and can be scrolled. */
    void restoreTvView(JSONObject state) {
        if (state == null) return;
        whenReady(() -> {
            query = value(state, "query");
            // The tab is clamped to 0 to 5, so a corrupt saved value still names a tab.
            select(Math.max(0, Math.min(5, state.optInt("tab"))));
            // The scroll waits for layout because the rebuilt tab fills in asynchronously.
            scrollWhenLaidOut(root, state.optInt("scrollY"));
            // Runs after ready, so openPage opens the saved detail at once, above the restored
            // tab.
            if (!value(state, "route").isEmpty()) openPage(value(state, "route"));
        });
    }

    /** Back from the player: progress, history and watched state have changed on the server. */
    void refreshAfterPlayback() {
        if (closed || !ready) return;
        // Invalidating first makes the read fetch a fresh snapshot instead of returning the cached
        // one.
        personal.invalidate();
        personal.read((snapshot, error) -> { if (!closed) refreshVisible(); });
    }

    void cancelPlaybackTransition() {
        // Any launch waiting for its pin reply or its delay compares launches and finds it
        // changed.
        launches++;
        transition.hideCard(false);
    }

    int bottomNavigationHeight() {
        return layout.bottomHeight();
    }

    void chromeAvailability(boolean chat, boolean liveSupport) {
        layout.availability(chat, liveSupport);
    }

    void onboardingTitles(String kind, String query, Result result) {
        // Waits for the hidden list, so hidden categories never reach onboarding. It answers with
        // the first page only.
        whenReady(() -> browse(kind, "", query).page("", result));
    }

    void onboardingPin(JSONObject title, Result result) {
        // Hands back the server's record of the title, pinning device titles first.
        whenReady(() -> pinRecord(profileId, title, host::post, result));
    }

    static String value(JSONObject object, String key) {
        return MobilePanel.string(object, key);
    }

    static JSONObject object(Object... keysAndValues) {
        return MobilePanel.json(keysAndValues);
    }

    static List<JSONObject> objects(JSONArray array) {
        List<JSONObject> list = new ArrayList<>();
        // A missing array gives an empty list, and entries that are not objects are skipped.
        if (array == null) return list;
        for (int index = 0; index < array.length(); index++) {
            JSONObject item = array.optJSONObject(index);
            if (item != null) list.add(item);
        }
        return list;
    }

    static List<JSONObject> profileSources(JSONObject profile, JSONArray sources) {
        // A profile assigned to one source sees only that source, and one with no assignment sees
        // all. Plan-locked sources are always left out. Example: source_id "b" over sources a and
        // b keeps only b.
        String assigned = value(profile, "source_id");
        List<JSONObject> allowed = new ArrayList<>();
        for (JSONObject source : objects(sources)) {
            if (!source.optBoolean("plan_locked")
                    && (assigned.isEmpty() || assigned.equals(value(source, "id")))) {
                allowed.add(source);
            }
        }
        return allowed;
    }

    /**
     * Turns a catalogue item into the server's record of it, which playback and personal data
     * use. Only device items carry an import receipt, and the server creates their record from
     * the title and its receipt. Client fields (lineup, resume...) are copied onto the record so
     * the player keeps the channel's identity, and the store's _variantCount becomes the
     * variant_count the player reads.
     */
    static void pinRecord(String profileId, JSONObject item, Poster poster, Result result) {
        // An item without an id completes with neither record nor error.
        if (item == null || value(item, "id").isEmpty()) {
            result.complete(null, null);
            return;
        }
        String receipt = value(item, "_receipt");
        // A title from the server is already a record and passes through unchanged.
        if (receipt.isEmpty()) {
            result.complete(item, null);
            return;
        }
        JSONObject title = new JSONObject();
        // The title sent to the server drops the client-only "_" fields and the resume row.
        for (Iterator<String> keys = item.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.startsWith("_") && !key.equals("resume")) {
                FrameActivity.put(title, key, item.opt(key));
            }
        }
        poster.post("/api/catalog/import", object("action", "pin", "profileId", profileId,
                "sourceId", value(item, "source_id"), "receipt", receipt, "item", title),
                (record, error) -> {
                    // A reply without an id counts as a failure and reports whatever error came,
                    // which may be null.
                    if (error != null || record == null || value(record, "id").isEmpty()) {
                        result.complete(null, error);
                        return;
                    }
                    // Client fields the record lacks are copied onto it so the player keeps them.
                    // The receipt is left out because the record now stands for the title.
                    for (Iterator<String> keys = item.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        if (!record.has(key) && !key.equals("_receipt")) {
                            FrameActivity.put(record, key, item.opt(key));
                        }
                    }
                    // A store count arrives as _variantCount, but the player reads variant_count.
                    if (!record.has("variant_count") && item.has("_variantCount")) {
                        FrameActivity.put(record, "variant_count", item.opt("_variantCount"));
                    }
                    result.complete(record, null);
                });
    }

    static void clearDeviceCache(Context context) {
        TvCatalogStore.purge(context);
    }

    /**
     * Hidden categories gate everything: no page may show one, so nothing is built before the
     * list arrives, and a failure offers a retry instead of an unfiltered library.
     */
    private void load() {
        // The stage shows a message with no Try again while the request runs.
        setRoot(message(FrameLocale.text("Loading your library…"), null));
        // library appends the query to the profile's library path, so this asks for the hidden
        // section.
        host.get(library("&section=hidden"), (reply, error) -> {
            if (closed) return;
            JSONArray ids = reply == null ? null : reply.optJSONArray("categoryIds");
            // A reply without categoryIds is a failure even when no error came. The message then
            // falls back to a generic text, and Try again reruns load.
            if (ids == null) {
                setRoot(message(error == null ? FrameLocale.text("Couldn’t load your library.")
                        : error, this::load));
                return;
            }
            // Ids from the reply replace the empty starting set before anything is built.
            hidden = new HashSet<>(MobileCollections.strings(ids));
            // Device mode creates the store once the hidden ids are known, so its local pages
            // honour them from the start.
            if (device) {
                // The callers' order: account id, then household id, as the other stores use.
                store = new TvCatalogStore(activity, value(profile, "account_id"),
                        value(profile.optJSONObject("household"), "id"), profileId, sources,
                        hidden, host, listener);
                personal.setLocalCatalog(store);
                // An empty kind leaves the import without a preferred kind until a browsing tab
                // names one.
                store.prefer("");
            }
            // ready must be set before showTab, which returns early while it is false.
            ready = true;
            showTab(0);
            // The hero is fetched after the first tab. homeView applies a hero already in, and
            // this reply feeds one that comes later.
            host.get("/api/mobile/config", (config, ignored) -> {
                hero = config == null ? null : config.optJSONObject("hero");
                if (!closed && home != null && hero != null) home.hero(hero);
            });
            // The queue is copied and cleared before running, so each action runs once; anything
            // asked for now runs at once because ready is true.
            List<Runnable> waiting = new ArrayList<>(queued);
            queued.clear();
            for (Runnable action : waiting) action.run();
        });
    }

    private final TvCatalogStore.Listener listener = new TvCatalogStore.Listener() {
        @Override public void update(String status, boolean finished, boolean failed) {
            // Only the last update of a run is unfinished and without a running job's text.
            if (!finished) importing = !status.isEmpty() && !failed;
            // Example: status "" with failed false hides the line, and any failure shows it with
            // Retry.
            syncText.setText(status);
            retry.setVisibility(failed ? View.VISIBLE : View.GONE);
            // The line hides only when there is no status text and no failure.
            syncLine.setVisibility(status.isEmpty() && !failed ? View.GONE : View.VISIBLE);
            // Stages import one at a time, so a finished title stage ends the only preview.
            if (finished) {
                previews.clear();
                refreshVisible();
            }
            // sharing is cleared before shared runs again, so a title still missing during an
            // import can park its key once more.
            if (sharing != null && (finished || !importing)) {
                String key = sharing;
                sharing = null;
                shared(key);
            }
        }

        // The preview is kept even when not drawn, so kindView shows it the next time that tab is
        // built.
        @Override public void preview(String stage, List<JSONObject> items) {
            previews.put(stage, items);
            // Only a browsing tab of the same kind with no pages above it is redrawn, so the
            // user's open detail stays put.
            if (pages.isEmpty() && tab >= 1 && tab <= 3 && stage.equals(KINDS[tab])) {
                refreshVisible();
            }
        }
    };

    /** Nothing reaches the host after close: TvActivity drops its catalogue client then. */
    private void whenReady(Runnable action) {
        // After close the action is dropped, and before ready it waits in queued.
        if (closed) return;
        if (ready) action.run();
        else queued.add(action);
    }

    /** Picking a tab, or the logo, leaves the settings panel and any pages above the tab. */
    private void select(int index) {
        leaveExternal();
        showTab(index);
    }

    /** The tab under a settings panel that stays open: the first data arrived after a reload. */
    private void showTab(int index) {
        if (!ready || closed) return;
        tab = index;
        for (int i = 0; i < tabs.length; i++) tabs[i].setSelected(i == index);
        // A browsing tab tells the store which kind to import first.
        if (store != null && index >= 1 && index <= 3) store.prefer(KINDS[index]);
        // setRoot also drops every pushed page, so a tab always opens on its root.
        setRoot(tabView(index));
    }

    private View tabView(int index) {
        switch (index) {
            case 0: return homeView();
            case 4: return searchView();
            case 5: return myStuff();
            default: return kindView(KINDS[index]);
        }
    }

    private void leaveExternal() {
        // The host's close callback runs first, then the page leaves the stage and the layout's
        // external mode ends.
        if (external != null) externalClose.run();
        dismissExternalPage(external);
    }

    private View top() {
        return pages.isEmpty() ? root : pages.get(pages.size() - 1);
    }

    private void setRoot(View view) {
        // Focus is read before the swap, since removing the old view loses it.
        boolean focused = stage.hasFocus();
        // Old pages and the old root lose their reloads and details, so those maps hold only views
        // still reachable.
        for (View page : pages) forget(page);
        pages.clear();
        openers.clear();
        if (root != null) forget(root);
        root = view;
        show();
        // Posting waits for the new view to be attached before it takes focus.
        if (tv && focused) view.post(view::requestFocus);
    }

    private void push(View page, Runnable reload) {
        leaveExternal();
        // findFocus can be null, as on a touch screen, and pop then skips restoring focus.
        openers.add(layout.findFocus());
        pages.add(page);
        if (reload != null) reloads.put(page, reload);
        show();
        // A pushed page takes TV focus once attached.
        if (tv) page.post(page::requestFocus);
    }

    private void pop() {
        // pages and openers shrink together and stay parallel.
        forget(pages.remove(pages.size() - 1));
        View opener = openers.remove(openers.size() - 1);
        show();
        // The opener may have been replaced by a rebuild; a detached view is not focused.
        if (tv && opener != null && opener.isAttachedToWindow()) opener.requestFocus();
    }

    /**
     * The stage holds only what is on screen: the settings panel, else the top page, else the
     * tab. Views set aside keep their scroll position and come back as they were.
     */
    private void show() {
        View visible = external != null ? external : top();
        // Nothing is rebuilt when the stage already shows the view, which keeps its focus and
        // state.
        if (stage.getChildCount() == 1 && stage.getChildAt(0) == visible) return;
        stage.removeAllViews();
        // A view can have only one parent, so it leaves any earlier one first.
        if (visible.getParent() instanceof ViewGroup) {
            ((ViewGroup) visible.getParent()).removeView(visible);
        }
        stage.addView(visible, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    private void forget(View view) {
        reloads.remove(view);
        details.remove(view);
    }

    /** Reloads the page on screen; a rebuilt root keeps its scroll position. */
    private void refreshVisible() {
        if (closed || !ready) return;
        if (!pages.isEmpty()) {
            // A page without a reload, such as a category list, stays as it is.
            Runnable reload = reloads.get(top());
            if (reload != null) reload.run();
            return;
        }
        // The root is rebuilt from scratch, and its old offset is reapplied once it has laid out
        // again.
        int y = root.getScrollY();
        setRoot(tabView(tab));
        scrollWhenLaidOut(root, y);
    }

    /**
     * Content grows as pages arrive, so the scroll is retried on each layout until it lands. After
     * 3 s the page has settled, and later layouts must not pull the user back.
     */
    private static void scrollWhenLaidOut(View view, int y) {
        // Zero or a negative offset needs no scroll.
        if (y <= 0) return;
        long until = SystemClock.uptimeMillis() + 3000;
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override public void onLayoutChange(View v, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Each layout within the 3 s scrolls again, as a longer page can now reach the
                // offset.
                if (SystemClock.uptimeMillis() < until) v.scrollTo(0, y);
                // The listener stays until the offset lands or the 3 s pass; a page that never
                // grows that tall gives up then.
                if (v.getScrollY() == y || SystemClock.uptimeMillis() >= until) {
                    v.removeOnLayoutChangeListener(this);
                }
            }
        });
    }

    private View homeView() {
        // A new Feed takes the next generation, so the feed of any earlier Home stops answering.
        Feed feed = new Feed();
        MobileHomeFeed view = new MobileHomeFeed(activity, feed, display, art, !sources.isEmpty(),
                tv);
        home = view;
        // Shelves wait for the personal snapshot; the live category names then relabel the
        // category shelves.
        personal.read((snapshot, error) -> {
            // The feed is rechecked at each step, so a reply arriving after Home was replaced or
            // closed changes nothing.
            if (!feed.active()) return;
            view.populate(MobileShelfSettings.rows(profile, snapshot));
            if (hero != null) view.hero(hero);
            categories("live", false, (reply, failure) -> {
                if (!feed.active()) return;
                view.updateLabels(snapshot, reply == null ? null : reply.optJSONArray("items"));
            });
        });
        return view;
    }

    /** Home's shelves; a feed stops answering once it has been replaced or the catalogue closed. */
    private final class Feed implements MobileHomeFeed.Host {
        /**
         * ++feeds both bumps the counter and stamps this feed, so every older feed turns inactive.
         */
        private final int generation = ++feeds;
        private boolean focused;

        @Override public boolean active() {
            return !closed && generation == feeds;
        }

        @Override public String profileName() {
            return value(profile, "name");
        }

        @Override public void editHome() {
            editShelves();
        }

        @Override public void setup() {
            host.openRoute("/app/settings/sources");
        }

        @Override public void onScroll(int delta) {
            host.onContentScroll(delta);
        }

        @Override public void openShelf(String id, String title) {
            // live picks wide cards for channel shelves and posters for the rest.
            openGrid(title, shelf(id), live(id));
        }

        @Override public void page(String key, Result result) {
            shelf(key).page("", result);
        }

        /** A channel opened from a shelf steps through its own category in the player. */
        @Override public void open(JSONObject item, List<JSONObject> row) {
            // No Listing is passed, so prepare builds the channel's lineup from its own category.
            openDetail(item, null, null);
        }

        @Override public View tile(JSONObject item, boolean landscape) {
            return new Tile(item, landscape);
        }

        @Override public void party() {
            host.watchParty(null);
        }

        @Override public View action(String text, Runnable run) {
            return TvCatalog.this.action(text, run);
        }

        @Override public void markAllUpdates() {
            host.post("/api/personal", object("action", "updates-seen", "profileId", profileId),
                    (reply, error) -> {
                        // A failure shows its notice, and a success redraws Home without the
                        // dismissed updates.
                        if (!active()) return;
                        if (error != null) personal.notice(error);
                        else refreshVisible();
                    });
        }

        @Override public void route(String href) {
            // A route the host does not take is tried as a catalogue page, and one neither knows
            // is ignored.
            if (!host.openRoute(href)) openPage(href);
        }

        /** The first hero button still on screen after layout takes the TV's focus. */
        @Override public void initialFocus(View view) {
            if (!tv || focused) return;
            // Posting waits for layout, after which the button may have been replaced or detached.
            view.post(() -> {
                if (!focused && active() && view.isAttachedToWindow()) {
                    // focused turns true only when the request succeeds, so a later hero button
                    // can still try.
                    focused = view.requestFocus();
                }
            });
        }
    }

    private static boolean live(String key) {
        // Keys whose tiles are live channels: "category:12" and "favorite-live" draw wide cards,
        // "favorites" draws posters.
        return key.equals("live") || key.equals("favorite-live") || key.startsWith("category:");
    }

    /**
     * Which list serves each shelf key. "continue" is the history without watched titles;
     * "updates" and its dismissal are the server's, as only it sees new episodes arrive.
     */
    private Pager shelf(String key) {
        switch (key) {
            case "recent": return browse("movie", "", "");
            case "series": return browse("series", "", "");
            case "live": return browse("live", "", "");
            case "updates":
                // Updates page with the server's own cursor, passed back encoded.
                return (cursor, result) -> host.get(library("&section=updates"
                        + (cursor.isEmpty() ? "" : "&cursor=" + Uri.encode(cursor))), result);
            case "continue":
                // The cursor is a numeric offset. Watched titles are removed after paging, so a
                // page can hold fewer titles than were asked for.
                return (cursor, result) -> personal.page("history", start(cursor), (page, fail) -> {
                    if (page == null) {
                        result.complete(null, fail);
                        return;
                    }
                    JSONArray items = new JSONArray();
                    for (JSONObject item : objects(page.optJSONArray("items"))) {
                        if (!personal.watched(item)) items.put(item);
                    }
                    FrameActivity.put(page, "items", items);
                    result.complete(page, null);
                });
            default:
                // substring(9) skips "category:" and browses live channels of that category id.
                if (key.startsWith("category:")) return browse("live", key.substring(9), "");
                // Any other key, such as "favorites", "history" or "list:7", is paged from
                // personal data by offset.
                return (cursor, result) -> personal.page(key, start(cursor), result);
        }
    }

    private static int start(String cursor) {
        // "" is offset 0 and "48" is 48; a cursor that is not a number makes parseInt throw.
        return cursor.isEmpty() ? 0 : Integer.parseInt(cursor);
    }

    /** Titles of a kind, category and search query, newest first; "" leaves each one open. */
    private Pager browse(String kind, String category, String search) {
        if (store != null) {
            // The store pages by numeric offset, so its cursors are parsed before the call.
            return (cursor, result) -> store.page(kind, category, search, start(cursor), result);
        }
        // Each non-empty filter becomes a parameter: kind movie with cursor "abc" gives the
        // library path with "&kind=movie&cursor=abc" after the profile.
        return (cursor, result) -> host.get(library((kind.isEmpty() ? "" : "&kind=" + kind)
                + (category.isEmpty() ? "" : "&category=" + Uri.encode(category))
                + (search.isEmpty() ? "" : "&q=" + Uri.encode(search))
                + (cursor.isEmpty() ? "" : "&cursor=" + Uri.encode(cursor))), result);
    }

    /**
     * Categories of one kind, or of every kind for "". The server lists hidden ones too, as the
     * editors need them, so browsing filters them here as the store does.
     */
    private void categories(String kind, boolean includeHidden, Result result) {
        // The store applies the hidden filter itself unless includeHidden asks for everything.
        if (store != null) {
            store.categories(kind, includeHidden, result);
            return;
        }
        host.get(library("&section=categories" + (kind.isEmpty() ? "" : "&kind=" + kind)),
                (reply, error) -> {
                    // Failures and editor requests pass through unfiltered.
                    if (reply == null || includeHidden) {
                        result.complete(reply, error);
                        return;
                    }
                    JSONArray shown = new JSONArray();
                    for (JSONObject category : objects(reply.optJSONArray("items"))) {
                        if (!hidden.contains(value(category, "id"))) shown.put(category);
                    }
                    result.complete(object("items", shown), null);
                });
    }

    private String library(String query) {
        // The profile id is encoded, and query must begin with "&" and be encoded already.
        return "/api/library?profile=" + Uri.encode(profileId) + query;
    }

    /** A tab of one kind: its categories, grouped when the profile groups them. */
    private View kindView(String kind) {
        LinearLayout body = column();
        ScrollView view = scroller(body);
        String title = kind.equals("live") ? FrameLocale.text("Live TV")
                : FrameLocale.text(kind.equals("movie") ? "Movies" : "Series");
        heading(body, title);
        // Live channels draw as wide cards, while movies and series draw as posters.
        boolean wide = kind.equals("live");
        List<JSONObject> preview = previews.get(kind);
        if (preview != null) {
            body.addView(text(FrameLocale.text("Arriving on this device"), 13, theme.muted));
            LinearLayout grid = column();
            body.addView(grid);
            // The preview has no pager, so its tiles open details whose lineup cannot page
            // further.
            tiles(grid, new Listing(preview, "", null), 0, wide);
        }
        body.addView(row(FrameLocale.format("All {0}", title),
                () -> openGrid(title, browse(kind, "", ""), wide)));
        LinearLayout list = column();
        body.addView(list);
        // Categories wait for the snapshot, whose overlays supply the custom names, order and
        // groups.
        personal.read((snapshot, ignored) -> categories(kind, false, (reply, error) -> {
            if (closed) return;
            if (reply == null) {
                list.addView(text(error, 14, theme.muted));
                return;
            }
            Map<String, JSONObject> overlays = overlays(snapshot);
            List<JSONObject> categories = objects(reply.optJSONArray("items"));
            MobileShelfSettings.sort(categories, kind, overlays, profile);
            Map<String, List<JSONObject>> groups = new LinkedHashMap<>();
            // Without groups, one untitled group holds every category, so no group heading is
            // drawn.
            if (!CategoryGroups.enabled(profile)) groups.put("", categories);
            else groups.putAll(CategoryGroups.group(categories, overlays, profile));
            for (Map.Entry<String, List<JSONObject>> group : groups.entrySet()) {
                if (!group.getKey().isEmpty()) {
                    TextView name = text(CategoryGroups.name(profile, group.getKey()), 13,
                            theme.muted);
                    name.setPadding(0, dp(16), 0, 0);
                    list.addView(name);
                }
                for (JSONObject category : group.getValue()) {
                    String id = value(category, "id");
                    String name = MobileShelfSettings.categoryName(category, overlays.get(id));
                    // name and id are captured per row, so each row opens its own category.
                    list.addView(row(name, () -> openGrid(name, browse(kind, id, ""), wide)));
                }
            }
        }));
        return view;
    }

    private static Map<String, JSONObject> overlays(JSONObject snapshot) {
        Map<String, JSONObject> overlays = new HashMap<>();
        if (snapshot == null) return overlays;
        for (JSONObject overlay : objects(snapshot.optJSONArray("overlays"))) {
            // Keyed by category_id; a later overlay with the same id replaces an earlier one.
            overlays.put(value(overlay, "category_id"), overlay);
        }
        return overlays;
    }

    private View searchView() {
        LinearLayout body = column();
        ScrollView view = scroller(body);
        heading(body, FrameLocale.text("Search"));
        EditText field = new EditText(activity);
        field.setSingleLine();
        field.setHint(FrameLocale.text("Find movies, series and channels"));
        field.setTextColor(theme.text);
        field.setHintTextColor(theme.muted);
        // The text is set before the watcher is added, so restoring the query starts no delayed
        // search.
        field.setText(query);
        body.addView(field, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout results = column();
        body.addView(results);
        Runnable run = () -> {
            results.removeAllViews();
            // An empty query leaves the results blank instead of listing everything.
            if (!query.isEmpty()) fill(results, browse("", "", query), false);
        };
        // Typing waits 300 ms for a pause, so only the last text is searched.
        field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int at, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int at, int before, int count) {}
            @Override public void afterTextChanged(Editable value) {
                // Trimmed text that did not change, such as after adding a trailing space, starts
                // no new search.
                if (query.equals(value.toString().trim())) return;
                query = value.toString().trim();
                // Removing the pending run restarts the 300 ms wait on each change.
                main.removeCallbacks(run);
                main.postDelayed(run, 300);
            }
        });
        // Runs at once, so a query restored from state or searchTitle shows results straight away.
        run.run();
        return view;
    }

    private View myStuff() {
        LinearLayout body = column();
        ScrollView view = scroller(body);
        heading(body, FrameLocale.text("My stuff"));
        for (String[] entry : new String[][] {{"favorites", "Favorites"}, {"favorite-live",
                "Favorite channels"}, {"history", "History"}, {"watched", "Watched"}}) {
            String title = FrameLocale.text(entry[1]);
            // Only history gets Clear history; for the other entries the action is null, which
            // openGrid skips.
            body.addView(row(title, () -> openGrid(title, shelf(entry[0]), live(entry[0]),
                    !entry[0].equals("history") ? null : action(FrameLocale.text("Clear history"),
                            () -> personal.clearHistory("", this::refreshVisible)))));
        }
        body.addView(row(FrameLocale.text("My lists"), () -> personal.lists(list -> {
            String id = value(list, "id");
            String name = value(list, "name");
            openGrid(name, shelf("list:" + id), false, action(FrameLocale.text("Delete list"),
                    () -> personal.removeList(id, name, this::back)));
        })));
        return view;
    }

    private void openGrid(String title, Pager pager, boolean wide, View... actions) {
        LinearLayout body = column();
        ScrollView view = scroller(body);
        heading(body, title);
        for (View action : actions) if (action != null) body.addView(action, wrap());
        LinearLayout grid = column();
        body.addView(grid);
        // The reload refills the same grid, so a refresh keeps the page and its heading.
        push(view, () -> fill(grid, pager, wide));
        fill(grid, pager, wide);
    }

    /** Rows of tiles, 48 titles a page; "Show more" asks with the cursor the last page gave. */
    private void fill(LinearLayout grid, Pager pager, boolean wide) {
        grid.removeAllViews();
        // A refill, or a newer search in the same grid, leaves earlier replies out.
        Listing list = new Listing(new ArrayList<>(), "", pager);
        // The tag marks the newest fill; replies for an older Listing see another tag and return.
        grid.setTag(list);
        // Cursors handed out so far in this fill, so a repeated one ends paging.
        Set<String> cursors = new HashSet<>();
        TextView more = action(FrameLocale.text("Show more"), null);
        Runnable load = new Runnable() {
            @Override public void run() {
                grid.removeView(more);
                pager.page(list.cursor, (reply, error) -> {
                    // A reply after close, or after the grid was refilled, is dropped.
                    if (closed || grid.getTag() != list) return;
                    if (reply == null) {
                        TextView again = action(FrameLocale.text("Try again"), null);
                        // Try again removes itself and asks for the same cursor again; the error
                        // text stays above it.
                        again.setOnClickListener(v -> { grid.removeView(again); run(); });
                        grid.addView(text(error, 14, theme.muted));
                        grid.addView(again, wrap());
                        return;
                    }
                    // New titles start at the old size, so tiles adds only this page.
                    int from = list.row.size();
                    list.row.addAll(objects(reply.optJSONArray("items")));
                    list.cursor = value(reply, "next");
                    tiles(grid, list, from, wide);
                    // On a TV the first page takes focus only when nothing on the stage has it and
                    // the grid is on screen.
                    if (tv && from == 0 && !stage.hasFocus() && grid.isShown()) grid.requestFocus();
                    if (list.row.isEmpty()) {
                        grid.addView(text(FrameLocale.text("Nothing here yet."), 14, theme.muted));
                    }
                    // A cursor seen before would page forever, so it ends the list instead.
                    if (!list.cursor.isEmpty() && cursors.add(list.cursor)) {
                        grid.addView(more, wrap());
                    }
                });
            }
        };
        more.setOnClickListener(v -> load.run());
        load.run();
    }

    /** Adds the list's titles from index from on, filling the grid's last row before another. */
    private void tiles(LinearLayout grid, Listing list, int from, boolean wide) {
        int width = activity.getResources().getConfiguration().screenWidthDp;
        // Example: a 400 dp phone leaves 368 dp and 368/130 gives 2 poster columns, a 1000 dp
        // tablet leaves 750 and gives 5, and a 960 dp TV leaves 850 and gives 5 posters or 3 wide
        // cards.
        int free = width - (tv ? 110 : width > 760 ? 250 : 32);
        // At least two columns are kept on the narrowest screens.
        int columns = Math.max(2, free / (wide ? 220 : tv ? 150 : 130));
        // A card's glow reaches past its edges, so the grid and its rows draw outside them.
        grid.setClipChildren(false);
        grid.setClipToPadding(false);
        for (int index = from; index < list.row.size(); index++) {
            int rows = grid.getChildCount();
            View last = rows == 0 ? null : grid.getChildAt(rows - 1);
            LinearLayout row;
            // The last row is reused while it has room, so a "Show more" page continues it before
            // starting another.
            if ("tiles".equals(last == null ? null : last.getTag())
                    && ((LinearLayout) last).getChildCount() < columns) {
                row = (LinearLayout) last;
            } else {
                row = new LinearLayout(activity);
                row.setTag("tiles");
                // The weight sum equals the column count, so a short last row keeps full-width
                // cells instead of stretching.
                row.setWeightSum(columns);
                row.setClipChildren(false);
                row.setClipToPadding(false);
                row.setPadding(0, dp(12), 0, 0);
                grid.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            JSONObject item = list.row.get(index);
            Tile tile = new Tile(item, wide);
            // The tile gets a copy of the titles loaded so far with the current cursor, so the
            // player's lineup continues paging from where the grid stopped.
            tile.setOnClickListener(v -> openDetail(item,
                    new Listing(new ArrayList<>(list.row), list.cursor, list.pager), null));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            params.rightMargin = dp(12);
            row.addView(tile, params);
        }
    }

    private void openDetail(JSONObject item, Listing list, Detail series) {
        Detail detail = new Detail(item, list);
        // An episode opened from a series page inherits its series and episode list, which prepare
        // uses for the next episode.
        if (series != null) {
            detail.series = series.item;
            detail.episodes = series.episodes;
        }
        ScrollView view = scroller(detail.body);
        details.put(view, detail);
        // Pushed with render as its reload, so refreshVisible redraws the page on top.
        push(view, detail::render);
        detail.render();
        // A device title is pinned first, and the record then replaces the item, which forces a
        // redraw. A series then fetches its episodes.
        detail.record(record -> {
            if (record != item) detail.render();
            if ("series".equals(value(record, "kind"))) detail.loadEpisodes();
        });
    }

    /** /app/content/<id>: the details call answers with the title itself. */
    private void content(String id) {
        host.post("/api/details", object("profileId", profileId, "contentId", id),
                (reply, error) -> {
                    if (closed) return;
                    // A reply without an id counts as missing, whatever error came with it.
                    if (reply == null || value(reply, "id").isEmpty()) missing(error);
                    else openDetail(reply, null, null);
                });
    }

    /**
     * A shared link names a share key; several versions of it ask which one to open. On a first
     * start the title may still be on its way to the device, so the link waits for the import.
     */
    private void shared(String key) {
        Result found = (reply, error) -> {
            if (closed) return;
            List<JSONObject> items = objects(reply == null ? null : reply.optJSONArray("items"));
            // An empty answer during an import, with no error, parks the key in sharing for the
            // listener to retry.
            if (items.isEmpty() && importing && error == null) sharing = key;
            else if (items.isEmpty()) missing(error);
            else choose(items, chosen -> openDetail(chosen, null, null));
        };
        // The key goes into the path as given; openPage only lets 32 hex characters through.
        if (store != null) store.shared(key, found);
        else host.get(library("&section=shared&key=" + key), found);
    }

    private void missing(String error) {
        personal.notice(error != null ? error
                : FrameLocale.text("This title isn’t in your library."));
    }

    private void versions(String stack, Consumer<JSONObject> chosen) {
        Result found = (reply, error) -> {
            if (closed) return;
            List<JSONObject> items = objects(reply == null ? null : reply.optJSONArray("items"));
            // The chosen version can be switched again from the player.
            for (JSONObject item : items) {
                // Each version is told how many there are, unless it already knows, so the player
                // offers switching again.
                if (!item.has("_variantCount")) {
                    FrameActivity.put(item, "_variantCount", items.size());
                }
            }
            // An empty answer reports its error, or says there are no other versions.
            if (items.isEmpty()) personal.notice(error == null
                    ? FrameLocale.text("No other versions are available.") : error);
            else choose(items, chosen);
        };
        if (store != null) store.variants(stack, found);
        else host.get(library("&section=variants&stack=" + Uri.encode(stack)), found);
    }

    private void choose(List<JSONObject> items, Consumer<JSONObject> chosen) {
        // A single version opens at once without asking.
        if (items.size() == 1) {
            chosen.accept(items.get(0));
            return;
        }
        List<String> labels = new ArrayList<>();
        for (JSONObject item : items) {
            StringBuilder label = new StringBuilder(value(item, "title"));
            // Labels join title, quality and source name, skipping empty parts: "Title · HD ·
            // Source A".
            for (String part : new String[] {value(item, "quality"), sourceName(item)}) {
                if (!part.isEmpty()) label.append(" · ").append(part);
            }
            labels.add(label.toString());
        }
        personal.choose(FrameLocale.text("Choose a version"), labels,
                index -> chosen.accept(items.get(index)));
    }

    private String sourceName(JSONObject item) {
        for (JSONObject source : sources) {
            if (value(source, "id").equals(value(item, "source_id"))) return value(source, "name");
        }
        return "";
    }

    private static int versionCount(JSONObject item) {
        // Either field may carry the count, and the larger wins; 0 when neither is present.
        return Math.max(item.optInt("_variantCount"), item.optInt("variant_count"));
    }

    /**
     * The copy handed to the player, whose playerIntent reads these fields: the resume row, the
     * series and next episode, and the live lineup to zap through. pinRecord adds the rest.
     */
    private JSONObject prepare(JSONObject item, Detail from) {
        // Works on a copy, so the fields added for the player stay out of the catalogue's item.
        JSONObject copy = CategoryGroups.copy(item);
        JSONObject progress = personal.progress(item);
        if (progress != null) FrameActivity.put(copy, "resume", progress);
        String kind = value(copy, "kind");
        if (kind.equals("episode")) {
            JSONObject series = from == null ? null : from.series;
            // Uses the series this page came from, else the episode's own series_id.
            FrameActivity.put(copy, "_seriesId",
                    series == null ? value(copy, "series_id") : value(series, "id"));
            if (series != null) FrameActivity.put(copy, "_seriesTitle", value(series, "title"));
            List<JSONObject> episodes = from == null || from.episodes == null
                    ? Collections.emptyList() : from.episodes;
            // Finds the current episode and adds the one after it; the last episode gets no _next.
            for (int index = 0; index + 1 < episodes.size(); index++) {
                if (value(episodes.get(index), "id").equals(value(copy, "id"))) {
                    FrameActivity.put(copy, "_next", episodes.get(index + 1));
                }
            }
        }
        if (kind.equals("live")) {
            // Without the list it was opened from, the channel steps through its own category.
            Listing list = from == null ? null : from.list;
            // A list with a pager seeds the lineup with its loaded rows and cursor. Otherwise the
            // lineup holds only this channel with cursor "first" and pages the channel's category.
            LiveChannelLineup lineup = list != null && list.pager != null
                    ? new LiveChannelLineup(profileId, list.row, list.cursor, library(list.pager))
                    : new LiveChannelLineup(profileId, Collections.singletonList(copy), "first",
                            library(browse("live", value(copy, "category_id"), "")));
            // A channel not among the seeded rows becomes the starting point, so indexOf below
            // finds it.
            if (lineup.indexOf(copy) < 0) lineup.startAt(copy);
            FrameActivity.put(copy, "_lineup", lineup.token);
            FrameActivity.put(copy, "_lineupIndex", lineup.indexOf(copy));
        }
        return copy;
    }

    private LiveChannelLineup.Library library(Pager pager) {
        return new LiveChannelLineup.Library() {
            // Stops serving the player once the catalogue closes.
            @Override public boolean available() { return !closed; }
            @Override public boolean visible(JSONObject channel) {
                // A channel counts only when its source is allowed and its category is not hidden.
                return sourceIds.contains(value(channel, "source_id"))
                        && !hidden.contains(value(channel, "category_id"));
            }
            @Override public void page(String cursor, Result result) { pager.page(cursor, result); }
            @Override public void pin(JSONObject channel, Result result) {
                pinRecord(profileId, channel, host::post, result);
            }
        };
    }

    /**
     * Device titles are pinned first, because playback asks for the server's content id. A
     * movie or episode may first burst into popcorn; the player opens when both are done.
     */
    private void start(JSONObject prepared) {
        // Cancelling first bumps launches, so an earlier launch still waiting on its pin or delay
        // is dropped.
        cancelPlaybackTransition();
        int launch = launches;
        String kind = value(prepared, "kind");
        // Popcorn needs system animations on, the profile's preference set, and a movie or
        // episode.
        boolean popcorn = effects() && preference("popcornEffects", false)
                && (kind.equals("movie") || kind.equals("episode"));
        // The open time is fixed now. A pin taking 0.3 s still opens at 0.9 s, and one slower than
        // 0.9 s opens as soon as it answers.
        long at = SystemClock.uptimeMillis() + (popcorn ? POPCORN_MS : 0);
        if (popcorn) transition.play(MobileCinema.Effect.POPCORN);
        pinRecord(profileId, prepared, host::post, (record, error) -> {
            // A launch replaced or cancelled meanwhile does nothing.
            if (closed || launch != launches) return;
            if (record == null) {
                transition.hideCard(false);
                unavailable(error);
                return;
            }
            // Checked again at the posted time, since a cancel may come during the delay.
            main.postAtTime(() -> {
                if (closed || launch != launches) return;
                transition.hideCard(true);
                host.play(record);
            }, at);
        });
    }

    private void unavailable(String error) {
        personal.notice(error != null ? error
                : FrameLocale.text("This title could not be opened."));
    }

    /** The titles a list has shown so far, with the cursor of its next page. */
    private static final class Listing {
        /**
         * Grows as pages arrive, while cursor moves to the next page's cursor.
         */
        final List<JSONObject> row;
        String cursor;
        final Pager pager;

        Listing(List<JSONObject> row, String cursor, Pager pager) {
            this.row = row;
            this.cursor = cursor;
            this.pager = pager;
        }
    }

    /** One title's page; its list (null when opened alone) is kept for the lineup. */
    private final class Detail {
        /**
         * Replaced by the server's record once a device title is pinned.
         */
        JSONObject item;
        final Listing list;
        JSONObject series;
        List<JSONObject> episodes;
        final LinearLayout body = column();
        /**
         * The button row of the last render, used to find the focused button's position.
         */
        private LinearLayout strip;

        Detail(JSONObject item, Listing list) {
            this.item = item;
            this.list = list;
        }

        /** Runs the action with the server's record, pinning a device title once. */
        void record(Consumer<JSONObject> action) {
            // A title without a receipt is already the server's record.
            if (value(item, "_receipt").isEmpty()) {
                action.accept(item);
                return;
            }
            pinRecord(profileId, item, host::post, (record, error) -> {
                if (closed) return;
                if (record == null) {
                    unavailable(error);
                    return;
                }
                // Keeping the record means later actions on this page skip the pin.
                item = record;
                action.accept(record);
            });
        }

        void loadEpisodes() {
            JSONObject request = object("profileId", profileId, "contentId", value(item, "id"));
            host.post("/api/details", request, (reply, error) -> {
                if (closed) return;
                if (reply == null) personal.notice(error);
                // A failure still leaves an empty list, so the page stops showing its loading
                // text.
                episodes = objects(reply == null ? null : reply.optJSONArray("episodes"));
                // The series is kept so episodes opened from it know their series.
                series = item;
                render();
            });
        }

        void render() {
            // A TV keeps focus on the same button when a change redraws the page.
            View focused = body.findFocus();
            // The focused button's index survives the rebuild, and the same position takes focus
            // again at the end.
            int at = strip == null || focused == null ? -1 : strip.indexOfChild(focused);
            body.removeAllViews();
            String kind = value(item, "kind");
            boolean playable = kind.equals("movie") || kind.equals("episode");
            ImageView picture = new ImageView(activity);
            picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
            picture.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            String backdrop = value(item, "backdrop");
            String poster = value(item, "poster");
            // The backdrop is preferred, with the poster as its fallback.
            art.bindFeature(picture, backdrop.isEmpty() ? poster : backdrop, poster);
            body.addView(picture, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(tv ? 200 : 180)));
            if (series != null && kind.equals("episode")) {
                body.addView(text(value(series, "title"), 14, theme.muted));
            }
            heading(body, value(item, "title"));
            body.addView(text(meta(item), 13, theme.muted));
            String recommended = personal.attribution(item);
            if (!recommended.isEmpty()) {
                String by = FrameLocale.format("Recommended by {0}", recommended);
                body.addView(text(by, 13, theme.accent));
            }
            if (!value(item, "description").isEmpty()) {
                TextView description = text(value(item, "description"), 15, theme.text);
                description.setPadding(0, dp(10), 0, 0);
                body.addView(description);
            }
            LinearLayout buttons = new LinearLayout(activity);
            strip = buttons;
            buttons.setPadding(0, dp(14), 0, dp(6));
            HorizontalScrollView scroller = new HorizontalScrollView(activity);
            scroller.setHorizontalScrollBarEnabled(false);
            scroller.addView(buttons);
            body.addView(scroller);
            // A series plays its next episode, which is null until episodes load; Play is then
            // disabled.
            JSONObject target = kind.equals("series") ? nextEpisode() : item;
            JSONObject progress = exact(target);
            // in_history defaults to true, so a row without it counts. Example: position 120, not
            // watched, gives Resume, while a watched title gives Play.
            boolean resumable = progress != null && progress.optBoolean("in_history", true)
                    && !progress.optBoolean("watched") && progress.optDouble("position") > 0;
            TextView play = button(buttons, kind.equals("live") ? FrameLocale.text("Watch live")
                    : FrameLocale.text(resumable ? "Resume" : "Play"), R.drawable.library_play,
                    () -> { if (target != null) start(prepare(target, this)); });
            play.setEnabled(target != null);
            boolean favorite = personal.isFavorite(item);
            button(buttons, FrameLocale.text(favorite ? "Favorited" : "Favorite"),
                    favorite ? R.drawable.library_heart_filled : R.drawable.library_heart,
                    () -> record(record -> personal.toggleFavorite(record, this::reread)));
            button(buttons, FrameLocale.text("Save"), R.drawable.library_bookmark,
                    () -> record(record -> personal.savedMenu(record, this::reread)));
            if (kind.equals("movie") || kind.equals("series")) {
                button(buttons, FrameLocale.text("Share"), R.drawable.library_share,
                        () -> record(record -> personal.share(record, true)));
            }
            if (playable) {
                String label = personal.watched(item) ? "Mark unwatched" : "Mark watched";
                button(buttons, FrameLocale.text(label), 0,
                        () -> record(record -> personal.markWatched(record, this::render)));
            }
            // Only the title's own progress row offers removal, and rows marked out of history are
            // skipped.
            JSONObject own = exact(item);
            if (own != null && own.optBoolean("in_history", true)) {
                button(buttons, FrameLocale.text("Remove from history"), 0, () -> record(
                        record -> personal.clearHistory(value(record, "id"), this::reread)));
            }
            // The Versions button opens the chosen version with this page's list, so its lineup
            // stays the same.
            if (versionCount(item) > 1) {
                String stack = playingVariantsKey(item);
                button(buttons, FrameLocale.text("Versions"), 0, () -> versions(stack,
                        chosen -> openDetail(chosen, list, null)));
            }
            if (playable) {
                // The catalogue keeps one download button, so only the latest rendered playable
                // page follows its transfer.
                download = button(buttons, "", R.drawable.library_download, () -> record(record -> {
                    JSONObject media = CategoryGroups.copy(record);
                    // An episode's copy carries the series title, which the offline screen shows
                    // as the row heading.
                    if (series != null) {
                        FrameActivity.put(media, "_seriesTitle", value(series, "title"));
                    }
                    OfflineDownloads.enqueue(activity, profile, media);
                }));
                // The item is recorded before showDownload, which needs both the button and the
                // item.
                downloadItem = item;
                showDownload();
            }
            // Watch party is offered only off TV and never for live channels.
            if (!tv && !kind.equals("live")) {
                button(buttons, FrameLocale.text("Watch party"), R.drawable.library_party,
                        () -> record(host::watchParty));
            }
            if (kind.equals("series")) episodeList();
            // A position beyond the new row, after a button vanished, leaves focus alone.
            if (at >= 0 && at < buttons.getChildCount()) buttons.getChildAt(at).requestFocus();
        }

        /** A change leaves the personal snapshot stale; the page redraws from a fresh one. */
        void reread() {
            personal.read((snapshot, error) -> { if (!closed) render(); });
        }

        /** The title's own progress row; a series' row may belong to one of its episodes. */
        JSONObject exact(JSONObject title) {
            JSONObject progress = title == null ? null : personal.progress(title);
            // Example: a series whose progress row names episode 9 gets null here, since the ids
            // differ.
            return progress != null && value(progress, "content_id").equals(value(title, "id"))
                    ? progress : null;
        }

        /** The episode to resume when it is unfinished, otherwise the series' first. */
        JSONObject nextEpisode() {
            if (episodes == null || episodes.isEmpty()) return null;
            JSONObject progress = personal.progress(item);
            for (JSONObject episode : episodes) {
                // Only an unfinished episode from the progress row is resumed; otherwise the first
                // episode plays.
                if (progress != null && value(episode, "id").equals(value(progress, "content_id"))
                        && !progress.optBoolean("watched")) return episode;
            }
            return episodes.get(0);
        }

        void episodeList() {
            if (episodes == null) {
                body.addView(text(FrameLocale.text("Loading episodes…"), 14, theme.muted));
                return;
            }
            heading(body, FrameLocale.text("Episodes"));
            String season = null;
            for (JSONObject episode : episodes) {
                String number = value(episode, "season");
                // A heading is added each time the season changes; an empty season adds none.
                if (!number.equals(season) && !number.isEmpty()) {
                    season = number;
                    body.addView(text(FrameLocale.format("Season {0}", season), 13, theme.muted));
                }
                number = value(episode, "episode");
                String label = (number.isEmpty() ? "" : number + " · ") + value(episode, "title");
                // Opening with this Detail passes the series and its episodes to the episode's
                // page for its next episode.
                body.addView(row(label, () -> openDetail(episode, null, this)));
            }
        }
    }

    private String meta(JSONObject item) {
        List<String> parts = new ArrayList<>();
        String kind = value(item, "kind");
        // Example: season 2, episode 5, year 2019, duration 2700 gives "S2 · E5 · 2019 · 45 min".
        if (kind.equals("episode") && !value(item, "season").isEmpty()) {
            parts.add(FrameLocale.format("S{0} · E{1}", value(item, "season"),
                    value(item, "episode")));
        }
        if (!value(item, "year").isEmpty()) parts.add(value(item, "year"));
        if (!value(item, "quality").isEmpty()) parts.add(value(item, "quality"));
        // Durations are seconds: 5400 gives "90 min", and under 30 s none.
        int minutes = Math.round(item.optInt("duration") / 60f);
        if (minutes > 0) parts.add(FrameLocale.format("{0} min", minutes));
        if (kind.equals("live")) parts.add(FrameLocale.text("Live"));
        // An item with none of these fields gives an empty line.
        return TextUtils.join(" · ", parts);
    }

    /** Keeps the download button of the open title in step with its transfer. */
    private void showDownload() {
        if (closed || download == null || downloadItem == null) return;
        // A title with no saved copy gives an empty state, which shows "Download".
        JSONObject saved = OfflineDownloads.lookup(activity, profile, value(downloadItem, "id"));
        String state = value(saved, "_downloadState");
        long total = saved == null ? 0 : saved.optLong("_downloadTotal");
        if (state.equals("ready")) download.setText(FrameLocale.text("Downloaded"));
        else if (state.equals("failed")) download.setText(FrameLocale.text("Download again"));
        else if (!state.isEmpty() && total > 0) {
            // Example: 45 MB of 180 MB gives 25; the integer division rounds down.
            long percent = saved.optLong("_downloadBytes") * 100 / total;
            download.setText(FrameLocale.format("Downloading {0}%", percent));
        } else download.setText(FrameLocale.text(state.isEmpty() ? "Download" : "Downloading…"));
    }

    private void editShelves() {
        personal.read((snapshot, error) -> {
            if (closed) return;
            if (snapshot == null) {
                personal.notice(error);
                return;
            }
            // Shelf settings receive the visible live categories only, so hidden ones cannot be
            // added as shelves.
            categories("live", false, (reply, failure) -> {
                if (closed) return;
                new MobileShelfSettings(activity, profile, host, personal).home(snapshot,
                        objects(reply == null ? null : reply.optJSONArray("items")), sourceIds,
                        this::refreshVisible);
            });
        });
    }

    /** The editors list every category, hidden ones included, so they can be shown again. */
    private void editor(LinearLayout container, boolean groups) {
        TextView loading = text(FrameLocale.text("Loading categories…"), 14, theme.muted);
        container.addView(loading);
        // Waits for ready, so the store exists in device mode before categories are asked for.
        whenReady(() -> personal.read((snapshot, error) -> {
            if (closed) return;
            if (snapshot == null) {
                loading.setText(error);
                return;
            }
            categories("", true, (reply, failure) -> {
                // A detached container means the editor's screen has closed, so nothing is added.
                if (closed || !container.isAttachedToWindow()) return;
                if (reply == null) {
                    loading.setText(failure);
                    return;
                }
                container.removeView(loading);
                List<JSONObject> all = objects(reply.optJSONArray("items"));
                // Both editors call adopt after a save.
                if (groups) {
                    new MobileCategoryGroupSettings(activity, profile, host, personal, container,
                            all, sourceIds, snapshot, this::adopt);
                } else {
                    new MobileCategoryEditor(activity, profile, host, personal, container, "live",
                            all, sourceIds, snapshot, this::adopt);
                }
            });
        }));
    }

    /** An editor saved: hidden overlays now decide what browsing shows. */
    private void adopt(JSONObject snapshot) {
        Set<String> next = new HashSet<>();
        // Only overlays marked hidden count; an overlay that shows a category again simply leaves
        // it out.
        for (JSONObject overlay : objects(snapshot.optJSONArray("overlays"))) {
            if (overlay.optBoolean("hidden")) next.add(value(overlay, "category_id"));
        }
        hidden = next;
        if (store != null) store.setHidden(next);
        // Home only relabels its shelves, keeping its place, while browsing tabs rebuild; Search
        // and My stuff stay as they are.
        if (tab == 0 && home != null) {
            MobileHomeFeed feed = home;
            categories("live", false, (reply, error) -> {
                // A reply after Home was replaced is dropped.
                if (closed || feed != home) return;
                feed.updateLabels(snapshot, reply == null ? null : reply.optJSONArray("items"));
            });
        } else if (tab >= 1 && tab <= 3) refreshVisible();
    }

    /** A full-screen window above the TV's settings dialog, which stays open beneath it. */
    private void window(String title, boolean groups) {
        if (closed) return;
        Dialog dialog = new Dialog(activity, theme.light
                ? android.R.style.Theme_Material_Light_NoActionBar_Fullscreen
                : android.R.style.Theme_Material_NoActionBar_Fullscreen);
        LinearLayout body = column();
        // TV margins: 48 dp a side and 27 dp top and bottom.
        body.setPadding(dp(48), dp(27), dp(48), dp(27));
        heading(body, title);
        LinearLayout container = column();
        body.addView(container);
        ScrollView scroll = new ScrollView(activity);
        scroll.setBackgroundColor(theme.bg);
        scroll.addView(body);
        dialog.setContentView(scroll);
        // The dialog is tracked so close can dismiss it; the dismiss listener untracks it.
        windows.add(dialog);
        dialog.setOnDismissListener(ignored -> windows.remove(dialog));
        dialog.show();
        // The editor fills the container once the snapshot and categories arrive.
        editor(container, groups);
    }

    /** A title card; its glow paints outside the picture, so it is drawn before the children. */
    private final class Tile extends LinearLayout {
        private final JSONObject item;
        private final FrameLayout picture;
        private final CatalogGlowImage image;
        private MobileCinema cinema;

        Tile(JSONObject item, boolean wide) {
            super(activity);
            this.item = item;
            setOrientation(VERTICAL);
            setFocusable(true);
            setClickable(true);
            setPadding(dp(4), dp(4), dp(4), dp(6));
            setContentDescription(value(item, "title"));
            StateListDrawable states = new StateListDrawable();
            states.addState(new int[] {android.R.attr.state_focused},
                    shape(theme.raised, theme.accent));
            // The unfocused state has a transparent fill and no stroke, since shape skips a zero
            // stroke.
            states.addState(new int[0], shape(0, 0));
            setBackground(states);
            picture = new FrameLayout(activity) {
                @Override protected void onMeasure(int widthSpec, int heightSpec) {
                    // Landscape cards are 16:9 and posters 2:3: 160 wide gives 90 or 240 high.
                    int width = MeasureSpec.getSize(widthSpec);
                    int height = wide ? width * 9 / 16 : width * 3 / 2;
                    super.onMeasure(widthSpec,
                            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                }
            };
            picture.setBackground(shape(theme.surface, 0));
            // Clipping to the outline rounds the artwork's corners like its background.
            picture.setClipToOutline(true);
            // The fallback art lies under the image, so it shows until the image loads or if it
            // never does.
            CatalogArtwork fallback = new CatalogArtwork(activity, theme);
            fallback.bind(value(item, "kind"), value(item, "id"));
            picture.addView(fallback, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            image = new CatalogGlowImage(activity, this);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            picture.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            String backdrop = value(item, "backdrop");
            String poster = value(item, "poster");
            // Reads as (wide and has a backdrop) or no poster: a wide card with a backdrop, or any
            // card without a poster, uses the backdrop.
            boolean landscape = wide && !backdrop.isEmpty() || poster.isEmpty();
            art.bind(image, landscape ? backdrop : poster, "");
            addView(picture, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView title = text(value(item, "title"), tv ? 14 : 13, theme.text);
            title.setMaxLines(2);
            title.setEllipsize(TextUtils.TruncateAt.END);
            title.setPadding(0, dp(6), 0, 0);
            addView(title);
            addView(text(meta(item), 11, theme.muted));
            setOnFocusChangeListener((view, focused) -> highlight(focused));
            // Returning false leaves the hover event to the view's normal handling after the
            // highlight.
            setOnHoverListener((view, event) -> {
                if (event.getAction() == MotionEvent.ACTION_HOVER_ENTER) highlight(true);
                else if (event.getAction() == MotionEvent.ACTION_HOVER_EXIT) highlight(false);
                return false;
            });
        }

        @Override protected void dispatchDraw(Canvas canvas) {
            image.drawGlow(canvas, picture);
            super.dispatchDraw(canvas);
        }

        /** Glow, and a disc or tape over the card; none with the device's animations off. */
        private void highlight(boolean on) {
            boolean effects = effects();
            // The glow is turned off too when animations are disabled.
            image.active(on && effects, true);
            // The card effect needs both system animations and the profile's coolAnimations, which
            // defaults to on.
            if (!effects || !preference("coolAnimations", true)) return;
            if (!on) {
                if (cinema != null) cinema.hideCard(true);
                return;
            }
            // Titles released before 2000 get a tape, as the player's loading card does.
            int year = CatalogReleaseYear.resolve(value(item, "year"), value(item, "title"),
                    value(item, "original_title"));
            // Only a resolved year from 1 to 1999 picks the tape; any other result gives a disc.
            MobileCinema.Effect effect = year >= 1 && year <= 1999 ? MobileCinema.Effect.VHS
                    : MobileCinema.Effect.DISC;
            // The overlay is created once per tile and reused for later focus changes.
            if (cinema == null) {
                cinema = new MobileCinema(activity, effect);
                picture.addView(cinema, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            cinema.play(effect);
        }
    }

    private boolean effects() {
        // An animator duration scale of 0 means the system's animations are off; a missing setting
        // counts as 1.
        return Settings.Global.getFloat(activity.getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE, 1) > 0;
    }

    /** Read on use: TV settings write the profile's preferences while the catalogue is open. */
    private boolean preference(String key, boolean fallback) {
        JSONObject preferences = profile.optJSONObject("preferences");
        // A profile without preferences, or without the key, gets the fallback.
        return preferences == null ? fallback : preferences.optBoolean(key, fallback);
    }

    private View message(String value, Runnable again) {
        LinearLayout body = column();
        body.setGravity(Gravity.CENTER);
        body.addView(text(value, 16, theme.muted));
        // A message without a retry action shows text alone.
        if (again != null) body.addView(action(FrameLocale.text("Try again"), again), wrap());
        ScrollView view = scroller(body);
        // Fill the viewport so the centred message sits in the middle of the stage.
        view.setFillViewport(true);
        return view;
    }

    /** Pages report vertical scrolling as Home does, so the phone's bar hides the same way. */
    private ScrollView scroller(LinearLayout body) {
        body.setPadding(dp(tv ? 24 : 16), dp(tv ? 20 : 12), dp(tv ? 24 : 16), dp(24));
        body.setClipChildren(false);
        body.setClipToPadding(false);
        ScrollView view = new ScrollView(activity);
        // Focus belongs to the page's cards and buttons; a focused ScrollView would take the D-pad.
        view.setFocusable(false);
        view.setVerticalScrollBarEnabled(false);
        view.addView(body);
        view.setOnScrollChangeListener((v, x, y, oldX, oldY) -> {
            // Only vertical changes are reported, as a signed delta: scrolling down by 40 px
            // reports 40.
            if (y != oldY) host.onContentScroll(y - oldY);
        });
        return view;
    }

    private void heading(LinearLayout body, String value) {
        TextView heading = text(value, tv ? 34 : 30, theme.text);
        heading.setTypeface(display);
        heading.setPadding(0, dp(8), 0, dp(6));
        body.addView(heading);
    }

    private TextView row(String label, Runnable run) {
        // The arrow is for show; the content description keeps only the label.
        TextView row = action(label + "   ›", run);
        row.setContentDescription(label);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(8);
        row.setLayoutParams(params);
        return row;
    }

    private TextView button(LinearLayout buttons, String label, int icon, Runnable run) {
        TextView button = action(label, run);
        if (icon != 0) {
            // mutate gives this button its own drawable state, so the tint does not reach other
            // users of the same resource.
            Drawable picture = activity.getDrawable(icon).mutate();
            picture.setTint(theme.text);
            // Compound drawables need explicit bounds; 16 dp square beside the label.
            picture.setBounds(0, 0, dp(16), dp(16));
            button.setCompoundDrawables(picture, null, null, null);
            button.setCompoundDrawablePadding(dp(8));
        }
        LinearLayout.LayoutParams params = wrap();
        params.rightMargin = dp(8);
        buttons.addView(button, params);
        return button;
    }

    /** Home's feed relies on this being a TextView. */
    private TextView action(String label, Runnable run) {
        TextView view = text(label, 14, theme.text);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setPadding(dp(14), dp(10), dp(14), dp(10));
        view.setFocusable(true);
        view.setClickable(true);
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] {android.R.attr.state_focused},
                shape(theme.raised, theme.accent));
        states.addState(new int[0], shape(theme.surface, theme.border));
        view.setBackground(states);
        // A null action leaves the view without a click listener, for callers that attach their
        // own.
        if (run != null) view.setOnClickListener(ignored -> run.run());
        return view;
    }

    private GradientDrawable shape(int color, int stroke) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(8));
        // Zero means no stroke, which the unfocused tile background uses.
        if (stroke != 0) shape.setStroke(dp(2), stroke);
        return shape;
    }

    private TextView text(String value, int size, int color) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        return view;
    }

    private LinearLayout column() {
        LinearLayout view = new LinearLayout(activity);
        view.setOrientation(LinearLayout.VERTICAL);
        return view;
    }

    private LinearLayout.LayoutParams wrap() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(8);
        return params;
    }

    private int dp(int value) {
        // Scales by the screen density and rounds: 12 dp at density 2.0 gives 24 px.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

}
