/*
 * Runs a TV sign-in and profile flow as a single activity that swaps whole screens. It loads the
 * household and, when the session has expired, falls back to pairing by QR code and six-digit code
 * or to email sign-in. It then lets the user pick a profile, unlocking it with a PIN if needed,
 * and hands the screen to a catalogue object that calls back into this activity for its network
 * requests. Every screen change passes through enter, which bumps a generation counter.
 * Asynchronous replies capture that counter and return early once it has moved on, so a late reply
 * cannot repaint a screen the user has left. A retained JSON snapshot carries the account, profile
 * and catalogue view across recreate, so a scale or language change reopens the same profile.
 */
package app.dalnodor.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import java.io.InputStream;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the catalogue's host: TvCatalog calls back here for navigation, playback and HTTP, and
 * each of those calls is checked against the current screen and generation.
 */
public class TvActivity extends Activity implements TvCatalog.Host {
    /**
     * View helper that owns the shared panel, status line and current theme that every
     * non-catalogue screen draws into.
     */
    private TvEntryViews ui;
    private TvAppearance appearance;
    /**
     * Main client for household, pairing, auth, profile, settings and theme requests; catalogue
     * traffic goes through catalogHttp instead.
     */
    private TvHttp http;
    // Separate client for catalogue requests, closed and recreated with the catalogue.
    private TvHttp catalogHttp;
    private TvCatalogArt avatars;
    /**
     * Main-looper handler used only to schedule pair polls through checkPair; onDestroy clears
     * everything posted to it.
     */
    private final Handler timer = new Handler(Looper.getMainLooper());
    private Screen screen;
    /**
     * Set while a form request or a new pairing challenge is in flight; blocks duplicate submits,
     * sign-out, profile clicks and back on the email, profile and PIN screens. enter resets it,
     * because a reply dropped as stale would never clear it.
     */
    private boolean busy;
    /**
     * True while a poll request is outstanding, so a timer tick cannot start a second poll.
     */
    private boolean polling;
    /**
     * True between onResume and onPause; polls are only scheduled while it is set.
     */
    private boolean resumed;
    /**
     * Set when the player is launched so a second play call is ignored; onResume clears it and
     * refreshes the catalogue.
     */
    private boolean openedPlayer;
    /**
     * Incremented by enter, newChallenge, rebuildCatalog and onDestroy; each callback compares the
     * value it captured and returns early when they differ.
     */
    private int generation;
    /**
     * Separate counter for theme fetches, so only the latest /api/themes reply applies, while
     * screen changes, which bump generation instead, do not discard it.
     */
    private int themeRequest;
    /**
     * Pairing reply holding link, code and invitation; null when no code is active.
     */
    private JSONObject challenge;
    /**
     * elapsedRealtime deadline for the current code, set ten minutes after the challenge arrives.
     */
    private long codeUntil;
    /**
     * Household reply that last passed completeHousehold; showPair resets it to null.
     */
    private JSONObject home;
    /**
     * Open profile: a copy of the household entry merged with household, sources and account
     * fields. activeSourceProfile and saveSetting compare it by reference to detect a switch while
     * a request is pending.
     */
    private JSONObject profile;
    /**
     * Id of the profile last chosen, used to preselect its card in the profile grid.
     */
    private String lastProfile;
    /**
     * When true, openCatalog saves the opened profile as remembered for this household.
     */
    private boolean rememberSelection;
    /**
     * Account id, profile id and catalogue view captured before recreate.
     * onRetainNonConfigurationInstance hands it to the new instance, and it is cleared once
     * consumed or found not to match.
     */
    private JSONObject scaleReturn;
    /**
     * Startup brand view, shown only on fresh creation and dismissed at the first onPause.
     */
    private StartupBrandView opening;
    private SeasonalDecorations seasonal;
    private ImageView qr;
    private TextView digits;
    private TvCatalog catalog;
    private TvSettings settings;
    private TvSources sourcePanel;
    private MobileCopy.Feed publishedCopy;

    /**
     * Protected, so a subclass may supply its own client; called once for http and again each time
     * a catalogue client is built.
     */
    protected TvHttp createHttp() {
        return new TvHttp(true);
    }

    /**
     * Wraps the base context with the chosen locale and then the UI scale, so resources follow
     * both; that is why changeScale and changeInterfaceLanguage recreate the activity.
     */
    @Override protected void attachBaseContext(Context base) {
        super.attachBaseContext(TvUiScale.apply(FrameLocale.wrap(base)));
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        Object retained = getLastNonConfigurationInstance();
        // Any retained object that is not a JSONObject is ignored, leaving scaleReturn null.
        if (retained instanceof JSONObject) scaleReturn = (JSONObject) retained;
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        // From API 33 back goes through the dispatcher; older releases reach the same back()
        // through onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    this::back);

        // http must exist before the copy feed is built and before loadHome sends its first
        // request.
        http = createHttp();
        publishedCopy = new MobileCopy.Feed(this, http);
        avatars = new TvCatalogArt();
        ui = new TvEntryViews(this, avatars, this::openAppearance);
        // Seasonal overlays apply to both the pre-auth panel and catalogue.
        seasonal = SeasonalDecorations.attach(this, this::refreshThemes);
        // loadHome shows the starting screen and requests the household; the brand overlay is then
        // laid over that screen.
        loadHome();
        // A null state means first creation, so a recreate after a scale or language change does
        // not replay the brand view.
        if (state == null) opening = StartupBrandView.show(
                (android.widget.FrameLayout) getWindow().getDecorView(), this, avatars);
    }

    /**
     * Ignored while finishing or when the dialog is already up. The choice callback captures the
     * old theme before switching, so applyTheme can tell whether anything visible changed.
     * refreshThemes then fetches the theme list and updates the open dialog.
     */
    @Override public void openAppearance() {
        if (isFinishing() || (appearance != null && appearance.showing())) return;
        appearance = new TvAppearance(this, ui, choice -> {
            MobileTheme old = MobileTheme.of(this);
            MobileTheme.choose(this, choice);
            applyTheme(old);
            if (settings != null) settings.refresh();
        });
        refreshThemes();
    }

    @Override public void openSettings() {
        // The settings object is reused across calls until enter dismisses it and sets it to null.
        if (screen != Screen.CATALOG || profile == null || isFinishing()) return;
        if (settings == null) settings = new TvSettings(this, ui, profile);
        settings.show(false);
    }

    void openTvCategories() {
        if (screen != Screen.CATALOG || catalog == null || isFinishing()) return;
        catalog.showTvCategories();
    }

    void openTvCategoryGroups() {
        if (screen != Screen.CATALOG || catalog == null || isFinishing()) return;
        catalog.showTvCategoryGroups();
    }

    /**
     * Returns true for the three settings paths even when the opener's guard ignores the request;
     * any other path returns false so the caller can handle it.
     */
    @Override public boolean openRoute(String path) {
        if ("/app/settings/category-groups".equals(path)) {
            openTvCategoryGroups();
            return true;
        }
        if ("/app/settings/categories".equals(path)) {
            openTvCategories();
            return true;
        }
        if (!"/app/settings/sources".equals(path)) return false;
        openTvSources();
        return true;
    }

    void openTvSources() {
        // A new panel is built for each opening unless one is already showing.
        if (!activeSourceProfile(profile)) return;
        if (sourcePanel != null && sourcePanel.showing()) return;
        sourcePanel = new TvSources(this, ui, home, profile, http);
        sourcePanel.load(false);
    }

    /**
     * Callers pass the profile object they captured earlier; a profile switch or rebuild replaces
     * the field, so the reference check fails and stale work is skipped.
     */
    boolean activeSourceProfile(JSONObject selected) {
        return selected != null && profile == selected && screen == Screen.CATALOG
                && !isFinishing() && !isDestroyed();
    }

    /**
     * Returns true when it has taken over navigation for a session-expired or profile-locked
     * reply, telling the caller to stop.
     */
    boolean recoverSourceAccess(JSONObject response) {
        if (hasError(response, "SESSION_EXPIRED")) {
            showPair();
            return true;
        }
        if (hasError(response, "PROFILE_LOCKED")) {
            loadHome();
            return true;
        }
        return false;
    }

    /**
     * Precondition: home and profile are set. The reply is accepted only if the account and
     * household match and the active profile is still listed, not plan-locked, and unlocked when
     * it has a PIN. Otherwise the household is reloaded and false is returned. On success the
     * household and sources are copied into both home and profile, and the catalogue is rebuilt
     * only when forced or when the source id, catalogue mode or source list changed.
     */
    boolean acceptSourceHousehold(JSONObject data, boolean forceReload) {
        JSONObject newHousehold = data.optJSONObject("household");
        JSONObject active = null;
        // If the id appears more than once, the last match wins.
        for (JSONObject item : TvCatalog.objects(data.optJSONArray("profiles"))) {
            if (profile.optString("id").equals(item.optString("id"))) active = item;
        }
        JSONArray sources = data.optJSONArray("sources");
        boolean safe = home.optString("account_id").equals(data.optString("account_id"))
                && newHousehold != null
                && profile.optString("household_id").equals(newHousehold.optString("id"))
                && active != null && !active.optBoolean("plan_locked")
                && (!active.optBoolean("pin_enabled") || active.optBoolean("unlocked"))
                && sources != null;
        if (!safe) {
            loadHome();
            return false;
        }
        // Copied as the raw value, while the change check below compares both sides through
        // MobilePanel.string.
        Object sourceId = active.opt("source_id");
        String catalogMode = newHousehold.optString("catalog_mode");
        boolean reload = !MobilePanel.string(active, "source_id").equals(
                MobilePanel.string(profile, "source_id"))
                || !catalogMode.equals(profile.optString("catalog_mode"))
                || !sameCatalogSources(profile.optJSONArray("sources"), sources);
        FrameActivity.put(home, "household", newHousehold);
        FrameActivity.put(home, "sources", sources);
        FrameActivity.put(profile, "household", newHousehold);
        FrameActivity.put(profile, "sources", sources);
        FrameActivity.put(profile, "catalog_mode", catalogMode);
        FrameActivity.put(profile, "source_id", sourceId);
        // The household list holds its own entry apart from the open profile, because openCatalog
        // copied it, so that entry's source id is updated too.
        JSONObject cached = householdProfile(active.optString("id"));
        if (cached != null) FrameActivity.put(cached, "source_id", sourceId);
        if (forceReload || reload) rebuildCatalog(null);
        return true;
    }

    /**
     * Order-sensitive comparison of five fields per entry; extra keys are ignored. For example,
     * previous [{id:a, catalog_revision:1}] against current [{id:a, catalog_revision:2}] gives
     * false, which triggers a reload. A null or differently sized previous list also gives false.
     * current must be non-null, which the caller's check ensures.
     */
    private static boolean sameCatalogSources(JSONArray previous, JSONArray current) {
        if (previous == null || previous.length() != current.length()) return false;
        for (int i = 0; i < current.length(); i++) {
            JSONObject before = previous.optJSONObject(i);
            JSONObject after = current.optJSONObject(i);
            if (before == null || after == null) return false;
            for (String key : new String[] {
                    "id", "name", "plan_locked", "catalog_revision", "sync_interval_hours" }) {
                if (!MobilePanel.string(before, key).equals(MobilePanel.string(after, key))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Panels are closed and the catalogue is rebuilt with a null view, so it starts from its
     * default view.
     */
    void refreshLocalSource(JSONObject expected) {
        if (!activeSourceProfile(expected)) return;
        if (sourcePanel != null) sourcePanel.closePanel();
        if (settings != null) settings.dismiss();
        rebuildCatalog(null);
    }

    boolean remembersActiveProfile() {
        // Compares the open profile's id with the id stored for this household.
        return profile.optString("id").equals(RememberedProfile.read(this, home));
    }

    void rememberActiveProfile(boolean enabled) {
        // The flag is kept as well as the stored id, so a later openCatalog keeps saving the
        // selection.
        rememberSelection = enabled;
        if (enabled) RememberedProfile.save(this, home, profile.optString("id"));
        else RememberedProfile.clear(this);
    }

    /**
     * Sends a PATCH whose preferences object holds the single key. The reply is dropped if the
     * user left the catalogue, switched profile or the activity is ending, so done is not called
     * in those cases, nor on session-expired or profile-locked replies. On success the returned
     * preferences replace those on both the open profile and its household entry and done gets
     * null. On failure done gets a message.
     */
    void saveSetting(String key, Object value, Consumer<String> done) {
        JSONObject requested = profile;
        String expected = requested.optString("id");
        JSONObject body = MobilePanel.json("profileId", expected, "preferences", MobilePanel.json(key, value));
        http.patch("/api/profiles", body, (data, error) -> {
            if (screen != Screen.CATALOG || requested != profile || isDestroyed() || isFinishing()) {
                return;
            }
            if (hasError(data, "SESSION_EXPIRED")) {
                showPair();
                return;
            }
            if (hasError(data, "PROFILE_LOCKED")) {
                loadHome();
                return;
            }
            JSONObject preferences = data == null ? null : data.optJSONObject("preferences");
            if (error != null || preferences == null) {
                done.accept(error == null ? FrameLocale.text("Couldn’t confirm the change. Try again.") : error);
                return;
            }
            FrameActivity.put(requested, "preferences", preferences);
            JSONObject cached = householdProfile(expected);
            if (cached != null) FrameActivity.put(cached, "preferences", preferences);
            done.accept(null);
        });
    }

    /**
     * Linear search of home's profiles; returns null when the list is missing or has no match.
     * home must be non-null.
     */
    private JSONObject householdProfile(String id) {
        JSONArray profiles = home.optJSONArray("profiles");
        for (int i = 0; profiles != null && i < profiles.length(); i++) {
            JSONObject item = profiles.optJSONObject(i);
            if (item != null && id.equals(item.optString("id"))) return item;
        }
        return null;
    }

    void changeScale(int value) {
        // Nothing happens when the value is unchanged; otherwise it is saved and recreate applies
        // it through attachBaseContext.
        if (TvUiScale.read(this) == value) return;
        TvUiScale.save(this, value);
        recreateSettings();
    }

    void changeInterfaceLanguage(String value) {
        if (FrameLocale.choice(this).equals(value)) return;
        FrameLocale.choose(this, value);
        recreateSettings();
    }

    /**
     * Assumes a catalogue is open, because profile and catalog are dereferenced. After recreate,
     * loadHome matches this snapshot and openCatalog restores the view and reopens settings.
     */
    private void recreateSettings() {
        scaleReturn = MobilePanel.json("account", home.optString("account_id"),
                "profile", profile.optString("id"), "view", catalog.saveTvView());
        recreate();
    }

    /**
     * Hands the snapshot to the recreated instance; null when there is nothing to carry.
     */
    @Override public Object onRetainNonConfigurationInstance() { return scaleReturn; }

    private void refreshThemes() {
        // Each call supersedes earlier ones, so only the newest reply is applied. On success the
        // themes are cached and applied; the open appearance dialog is updated either way, with
        // the error if any.
        int expected = ++themeRequest;
        http.get("/api/themes", (data, error) -> {
            if (expected != themeRequest || isFinishing() || isDestroyed()) return;
            MobileTheme old = MobileTheme.of(this);
            if (error == null) {
                MobileTheme.cache(this, data);
                applyTheme(old);
            }
            if (appearance != null && appearance.showing()) appearance.update(true, error);
        });
    }

    private void applyTheme(MobileTheme old) {
        // Seasonal decorations update on every call; the early return only skips the rebuild when
        // the visible appearance is unchanged.
        if (seasonal != null) seasonal.update();
        if (old.sameAppearance(MobileTheme.of(this))) return;
        ui.refresh();
        if (settings != null) settings.refresh();
        // Rebuild the catalogue so its views pick up the new appearance.
        if (catalog != null && screen == Screen.CATALOG) rebuildCatalog(catalog.saveTvView());
    }

    /**
     * Requires an open catalogue, since catalog and catalogHttp are dereferenced without checks.
     * Bumping generation makes catalogResult drop replies to the old catalogue's requests, and its
     * client is closed and replaced. viewState restores the previous position; null starts fresh.
     */
    private void rebuildCatalog(JSONObject viewState) {
        generation++;
        catalog.close();
        catalogHttp.close();
        catalogHttp = createHttp();
        catalog = new TvCatalog(this, profile, this);
        setContentView(catalog.view());
        catalog.restoreTvView(viewState);
    }

    /**
     * Central teardown for every screen change. Panels are closed, the generation is bumped, busy
     * and polling are reset and any pending poll is cancelled before the screen switches. The
     * catalogue and its client are closed even when the next screen is CATALOG, so openCatalog
     * always builds new ones.
     */
    private void enter(Screen next) {
        if (sourcePanel != null) {
            sourcePanel.closePanel();
            sourcePanel = null;
        }
        if (settings != null) {
            settings.dismiss();
            settings = null;
        }
        generation++;
        busy = false;
        polling = false;
        timer.removeCallbacks(checkPair);
        screen = next;
        // Seasonal decorations stay hidden while starting up.
        if (seasonal != null) seasonal.allow(next != Screen.STARTING);
        if (catalog != null) {
            catalog.close();
            catalog = null;
        }
        if (catalogHttp != null) {
            catalogHttp.close();
            catalogHttp = null;
        }
        // The catalogue sets its own content view, so only other screens reset the shared panel.
        if (next != Screen.CATALOG) ui.screen();
    }

    private void loadHome() { loadHome(false); }

    /**
     * selectProfile true forces the profile grid even when a remembered profile exists. On error,
     * an expired session returns to pairing. A network outage offers offline downloads if
     * OfflineProfileAccess has one; any other error clears offline access. Retry keeps the same
     * flag.
     */
    private void loadHome(boolean selectProfile) {
        enter(Screen.STARTING);
        ui.title(ui.panel, FrameLocale.text("Opening your household"));
        ProgressBar loading = new ProgressBar(this);
        ui.paint(loading, theme -> loading.setIndeterminateTintList(ColorStateList.valueOf(theme.accent)));
        ui.add(ui.panel, loading, 12);
        int expected = generation;
        http.get("/api/household?view=tv", (data, error) -> {
            if (expected != generation) return;
            if (error != null) {
                if (hasError(data, "SESSION_EXPIRED")) {
                    showPair();
                    return;
                }
                JSONObject offline = hasError(data, "NETWORK_UNAVAILABLE")
                    ? OfflineProfileAccess.available(this)
                    : null;
                if (!hasError(data, "NETWORK_UNAVAILABLE")) OfflineProfileAccess.clear(this);
                // issue rebuilds the panel first, so the downloads button added below appears
                // under its buttons.
                issue(FrameLocale.text("Couldn’t open your household"), error, () -> loadHome(selectProfile), true);
                if (offline != null) {
                    Button saved = ui.button(FrameLocale.text("Open downloads"),
                        () -> OfflineLibraryActivity.open(this, offline));
                    ui.add(ui.panel, saved, 10);
                    ui.focus(saved);
                }
                return;
            }
            // A reply missing any required field is handled as an error rather than stored.
            if (!completeHousehold(data)) {
                issue(FrameLocale.text("Couldn’t open your household"),
                    FrameLocale.text("Your household details did not finish loading."),
                    () -> loadHome(selectProfile), true);
                return;
            }
            // home is replaced only after the reply passes validation.
            home = data;
            OfflineProfileAccess.validateHome(this, data);
            challenge = null;
            JSONObject remembered = RememberedProfile.find(this, home);
            rememberSelection = remembered != null;
            // The snapshot is honoured only when its profile is still listed, not plan-locked and
            // on the same account. For example, after a scale change on profile p1, p1 replaces
            // the remembered profile and opens again; otherwise the snapshot is discarded.
            JSONObject retainedProfile = scaleReturn == null ? null :
                householdProfile(scaleReturn.optString("profile"));
            if (retainedProfile != null && !retainedProfile.optBoolean("plan_locked")
                    && home.optString("account_id").equals(scaleReturn.optString("account"))) {
                // Return to the profile that was open before the activity was recreated.
                rememberSelection = remembered != null
                        && remembered.optString("id").equals(retainedProfile.optString("id"));
                remembered = retainedProfile;
            } else scaleReturn = null;
            if (!selectProfile && remembered != null) {
                lastProfile = remembered.optString("id");
                // A PIN profile the server already reports as unlocked opens without a switch
                // request, keeping the household's preferences; a locked one asks for the PIN. A
                // profile without a PIN goes through select.
                if (remembered.optBoolean("pin_enabled")) {
                    if (remembered.optBoolean("unlocked")) openCatalog(remembered, null);
                    else showPin(remembered);
                } else select(remembered, null);
            } else showProfiles();
        });
    }

    private static boolean hasError(JSONObject data, String code) {
        // Null-safe: a missing reply or error object means no match; only error.code is compared.
        JSONObject error = data == null ? null : data.optJSONObject("error");
        return error != null && code.equals(error.optString("code"));
    }

    // Checks that a household reply carries every field the catalogue relies on.
    private static boolean completeHousehold(JSONObject data) {
        // The household key must be present, even with a null value; sources and profiles must be
        // arrays.
        if (data == null || data.isNull("account_id") || data.optString("account_id").isEmpty()
                || !data.has("household") || data.optJSONArray("sources") == null) return false;
        JSONArray profiles = data.optJSONArray("profiles");
        if (profiles == null) return false;
        // A null household is accepted only with an empty profile list, which leads showProfiles
        // to its setup message. For example,
        // {"account_id":"a","household":null,"sources":[],"profiles":[]} returns true.
        if (data.isNull("household")) return profiles.length() == 0;
        JSONObject active = data.optJSONObject("household");
        if (active == null || active.isNull("id") || active.optString("id").isEmpty()
                || active.isNull("catalog_mode")) return false;
        for (int i = 0; i < profiles.length(); i++) {
            JSONObject item = profiles.optJSONObject(i);
            // Every profile entry needs a non-empty id, because selection, remembering and cache
            // updates look profiles up by id.
            if (item == null || item.isNull("id") || item.optString("id").isEmpty()) return false;
        }
        return true;
    }

    /**
     * Builds the ERROR screen with a retry button that gets focus; recover adds a sign-out button
     * below it.
     */
    private void issue(String title, String message, Runnable retry, boolean recover) {
        enter(Screen.ERROR);
        ui.title(ui.panel, title);
        ui.add(ui.panel, ui.label(message, 18, 1), 8);
        Button again = ui.button(FrameLocale.text("Try again"), retry);
        ui.add(ui.panel, again, 20);
        // Optionally offer signing out as a way out of the error.
        if (recover) ui.add(ui.panel, ui.button(FrameLocale.text("Sign out of this TV"),
                this::confirmSignout), 10);
        ui.focus(again);
    }

    private void showPair() {
        // Forget the household, profile and offline access before pairing again.
        OfflineProfileAccess.clear(this);
        scaleReturn = null;
        rememberSelection = false;
        lastProfile = null;
        home = null;
        profile = null;
        enter(Screen.PAIR);
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        ui.panel.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout details = new LinearLayout(this);
        details.setOrientation(LinearLayout.VERTICAL);
        row.addView(details, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ui.title(details, FrameLocale.text("Sign in on your TV"));
        TextView text = ui.label(FrameLocale.text("Scan with your phone’s camera or Pair a TV in FRAME. Enter this code on your phone to connect."), 18,
                1);
        text.setMaxWidth(ui.dp(430));
        ui.add(details, text, 8);
        digits = ui.label("", 40, 0);
        digits.setLetterSpacing(.12f);
        digits.setTypeface(ui.headline);
        ui.add(details, digits, 18);
        Button email = ui.button(FrameLocale.text("Sign in with email"), this::showEmail);
        ui.add(details, email, 14);
        ui.add(details, ui.button(FrameLocale.text("New QR code"), this::newChallenge), 8);
        qr = new ImageView(this);
        qr.setContentDescription(FrameLocale.text("Scan to sign in to FRAME"));
        qr.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout qrFrame = new LinearLayout(this);
        qrFrame.setGravity(Gravity.CENTER);
        qrFrame.setOrientation(LinearLayout.VERTICAL);
        qrFrame.setPadding(ui.dp(16), ui.dp(16), ui.dp(16), ui.dp(16));
        ui.paint(qrFrame, theme -> qrFrame.setBackground(ui.shape(theme.surface, theme.border)));
        int qrSize = ui.dp(182);
        qrFrame.addView(qr, new LinearLayout.LayoutParams(qrSize, qrSize));
        TextView qrLabel = ui.label(FrameLocale.text("Scan to sign in"), 17,
                0);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labelParams.topMargin = ui.dp(9);
        qrFrame.addView(qrLabel, labelParams);
        row.addView(qrFrame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ui.focus(email);
        // An unexpired code is shown again, so returning from email sign-in keeps the same code;
        // otherwise a new one is requested.
        if (challenge != null && SystemClock.elapsedRealtime() < codeUntil) displayChallenge();
        else newChallenge();
    }

    /**
     * Ignored while busy. It bumps generation itself, so replies to an earlier challenge or poll
     * are dropped without a screen change. The reply is used only if the link passes
     * FrameLinks.isPair and the code is exactly six digits. The code then stays valid for 600000
     * ms, which is ten minutes.
     */
    private void newChallenge() {
        if (busy) return;
        timer.removeCallbacks(checkPair);
        final int expected = ++generation;
        challenge = null;
        busy = true;
        polling = false;
        qr.setImageDrawable(null);
        digits.setText("");
        ui.status.setText(FrameLocale.text("Getting your sign-in code…"));
        http.post("/api/tv/pair", json("action", "start"), (response, error) -> {
            if (generation != expected) return;
            busy = false;
            if (error != null) {
                ui.status.setText(error);
                return;
            }
            String link = response.optString("link");
            if (!FrameLinks.isPair(link) || !response.optString("code").matches("[0-9]{6}")) {
                ui.status.setText(FrameLocale.text("Couldn’t read this code. Select New QR code to try again."));
                return;
            }
            challenge = response;
            codeUntil = SystemClock.elapsedRealtime() + 600_000L;
            displayChallenge();
        });
    }

    /**
     * The QR bitmap comes from the link and the code is split for reading, so "123456" shows as
     * "123 456". The first poll follows after 2.5 s. Any exception, such as a missing key or a
     * short code, clears the challenge so polling stops.
     */
    private void displayChallenge() {
        try {
            BitmapDrawable image = new BitmapDrawable(getResources(), TvEntryViews.qr(challenge.getString("link")));
            // Keep the QR modules sharp when the bitmap is scaled.
            image.setFilterBitmap(false);
            qr.setImageDrawable(image);
            String code = challenge.getString("code");
            digits.setText(code.substring(0, 3) + " " + code.substring(3));
            ui.status.setText(FrameLocale.text("Waiting for approval on your phone…"));
            schedulePoll(2500);
        } catch (Exception e) {
            challenge = null;
            ui.status.setText(FrameLocale.text("Couldn’t display this code. Select New QR code to try again."));
        }
    }

    /**
     * Cancels first, so at most one poll is ever pending, and posts only while resumed, on PAIR,
     * with an active challenge.
     */
    private void schedulePoll(long delay) {
        timer.removeCallbacks(checkPair);
        if (resumed && screen == Screen.PAIR && challenge != null) timer.postDelayed(checkPair, delay);
    }

    /**
     * A single Runnable instance, so removeCallbacks can find and cancel the posted one.
     */
    private final Runnable checkPair = this::poll;

    /**
     * Expiry is checked on the device before any request. Network errors retry after 5 s, while
     * TV_PAIRING_FAILED expires the code. A signed_in state reloads the household, pending polls
     * again after 5 s, and any other state expires the code.
     */
    private void poll() {
        if (screen != Screen.PAIR || challenge == null || polling || !resumed) return;
        if (SystemClock.elapsedRealtime() >= codeUntil) {
            expired();
            return;
        }
        polling = true;
        int expected = generation;
        http.post("/api/tv/pair", json("action", "poll", "invitation", challenge.optString("invitation")), (response, error) -> {
            if (expected != generation) return;
            polling = false;
            if (error != null) {
                if (hasError(response, "TV_PAIRING_FAILED")) expired();
                else {
                    ui.status.setText(FrameLocale.text("Checking the connection to your phone…"));
                    schedulePoll(5000);
                }
                return;
            }
            String state = response.optString("state");
            if ("signed_in".equals(state)) loadHome();
            else if ("pending".equals(state)) {
                ui.status.setText(FrameLocale.text("Waiting for approval on your phone…"));
                schedulePoll(5000);
            } else expired();
        });
    }

    /**
     * Clearing challenge stops further polls; the user must ask for a new code.
     */
    private void expired() {
        challenge = null;
        qr.setImageDrawable(null);
        digits.setText("");
        ui.status.setText(FrameLocale.text("This code is no longer active. Select New QR code."));
    }

    /**
     * The email is trimmed but the password is not, and both must be non-empty before the request.
     * Success reloads the household; failures show in the status line.
     */
    private void showEmail() {
        enter(Screen.EMAIL);
        ui.title(ui.panel, FrameLocale.text("Sign in with email"));
        EditText email = ui.input(FrameLocale.text("Email address"), false, false);
        EditText password = ui.input(FrameLocale.text("Password"), true, false);
        Runnable submit = () -> {
            String user = email.getText().toString().trim();
            String secret = password.getText().toString();
            if (user.isEmpty() || secret.isEmpty()) {
                ui.status.setText(FrameLocale.text("Enter your email and password."));
                return;
            }
            hideKeyboard(password);
            form("/api/auth", json("action", "signin", "email", user, "password", secret), FrameLocale.text("Signing in…"), this::loadHome);
        };
        ui.add(ui.panel, ui.button(FrameLocale.text("Sign in"), submit), 12);
        ui.add(ui.panel, ui.button(FrameLocale.text("Use a QR code"), this::showPair), 8);
        onDone(password, submit);
        ui.focus(email);
    }

    /**
     * The success data is ignored; an error message goes to the status line.
     */
    private void form(String path, JSONObject body, String working, Runnable complete) {
        form(path, body, working, data -> complete.run(), (data, error) -> ui.status.setText(error));
    }

    /**
     * Ignored while busy. busy is cleared only for a current reply; a stale reply leaves it alone,
     * and the enter that made it stale has already reset it.
     */
    private void form(String path, JSONObject body, String working,
            Consumer<JSONObject> onSuccess, BiConsumer<JSONObject, String> onError) {
        if (busy) return;
        int expected = generation;
        busy = true;
        ui.status.setText(working);
        http.post(path, body, (data, error) -> {
            if (expected != generation) return;
            busy = false;
            if (error != null) onError.accept(data, error);
            else onSuccess.accept(data);
        });
    }

    /**
     * Offline access is cleared whenever the grid is shown. A missing household or an empty
     * profile list shows the setup message instead.
     */
    private void showProfiles() {
        OfflineProfileAccess.clear(this);
        enter(Screen.PROFILES);
        JSONObject household = home == null ? null : home.optJSONObject("household");
        JSONArray saved = home == null ? null : home.optJSONArray("profiles");
        if (household == null || saved == null || saved.length() == 0) {
            issue(FrameLocale.text("Set up your household"),
                    FrameLocale.text("Create your first FRAME profile on your phone or at dalnodor.app, then return here."),
                    this::loadHome, true);
            return;
        }
        ui.title(ui.panel, household.optString("name", FrameLocale.text("Choose a profile")));
        ui.add(ui.panel, ui.label(FrameLocale.text("Choose your profile"), 18, 1), 3);
        GridView grid = new GridView(this);
        // Columns are the lesser of 5, the profile count and (screenWidthDp − 96) / 132, with at
        // least one. For example, 960 dp wide with 3 profiles gives (960 − 96) / 132 = 6, so 3
        // columns.
        int count = Math.max(1, Math.min(5, Math.min(saved.length(), (getResources().getConfiguration().screenWidthDp - 96) / 132)));
        grid.setNumColumns(count);
        grid.setHorizontalSpacing(ui.dp(10));
        grid.setVerticalSpacing(ui.dp(10));
        int selected = 0;
        // Preselects the last card whose id matches lastProfile; with no match, position 0.
        for (int i = 0; i < saved.length(); i++) {
            if (saved.optJSONObject(i) != null && saved.optJSONObject(i).optString("id").equals(lastProfile)) selected = i;
        }
        final int initiallySelected = selected;
        JSONArray items = saved;
        grid.setAdapter(new BaseAdapter() {
            public int getCount() { return items.length(); }
            public JSONObject getItem(int position) { return items.optJSONObject(position); }
            public long getItemId(int position) { return position; }
            // Builds a new card on each call rather than reusing the recycled view.
            public View getView(int index, View reused, ViewGroup parent) {
                JSONObject item = getItem(index);
                String name = item.optString("name");
                LinearLayout card = new LinearLayout(TvActivity.this);
                card.setOrientation(LinearLayout.VERTICAL);
                card.setGravity(Gravity.CENTER);
                String status = item.optBoolean("plan_locked") ? FrameLocale.text("Plan locked")
                        : item.optBoolean("pin_enabled") ? FrameLocale.text("PIN protected") : "";
                int colour = MobileTheme.color(item, "color", ui.theme.accent);
                FrameLayout avatar = new FrameLayout(TvActivity.this);
                ui.paint(avatar, theme -> avatar.setBackground(ui.shape(theme.raised, colour)));
                avatar.setClipToOutline(true);
                // Uses the first code point, so a name starting with a surrogate pair is not cut
                // in half.
                TextView initial = ui.label(name.isEmpty() ? "" :
                        name.substring(0, name.offsetByCodePoints(0, 1)), 24,
                        0);
                initial.setGravity(Gravity.CENTER);
                avatar.addView(initial, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                JSONObject preferences = item.optJSONObject("preferences");
                // When an avatar URL is set, the picture is layered over the initial and covers
                // it.
                if (preferences != null && !preferences.isNull("avatarUrl")) {
                    ImageView picture = new ImageView(TvActivity.this);
                    picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    avatar.addView(picture, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    avatars.bind(picture, preferences.optString("avatarUrl"), "");
                }
                card.addView(avatar, new LinearLayout.LayoutParams(ui.dp(44), ui.dp(44)));
                TextView nameLabel = ui.label(name, 18, 0);
                nameLabel.setMaxLines(1);
                nameLabel.setEllipsize(TextUtils.TruncateAt.END);
                ui.add(card, nameLabel, 5);
                if (!status.isEmpty()) ui.add(card, ui.label(status, 12, 1), 2);
                // The selected state gets the accent border, showing which card has D-pad focus in
                // the grid.
                ui.paint(card, theme -> {
                    StateListDrawable state = new StateListDrawable();
                    state.addState(new int[] { android.R.attr.state_selected },
                            ui.shape(theme.raised, theme.accent));
                    state.addState(new int[] {}, ui.shape(theme.surface, theme.border));
                    card.setBackground(state);
                });
                card.setPadding(ui.dp(6), 0, ui.dp(6), 0);
                card.setContentDescription(status.isEmpty() ? name : name + ", " + status);
                card.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(102)));
                return card;
            }
        });
        // Width is count × 160 dp capped at 850 dp; height allows at most two rows of 112 dp. For
        // example, 7 profiles in 5 columns gives (7 + 4) / 5 = 2 rows, so 224 dp, and more rows
        // scroll inside the grid.
        LinearLayout.LayoutParams gridLayout = new LinearLayout.LayoutParams(Math.min(ui.dp(850), ui.dp(count * 160)),
                ui.dp(Math.min(2, (saved.length() + count - 1) / count) * 112));
        gridLayout.topMargin = ui.dp(16);
        ui.panel.addView(grid, gridLayout);
        // Ignored while busy; a plan-locked profile only shows a message, a PIN profile asks for
        // the PIN, and others are switched to directly.
        grid.setOnItemClickListener((parent, view, position, id) -> {
            if (busy) return;
            JSONObject item = items.optJSONObject(position);
            if (item.optBoolean("plan_locked")) {
                ui.status.setText(FrameLocale.text("This profile is locked by your plan."));
                return;
            }
            lastProfile = item.optString("id");
            if (item.optBoolean("pin_enabled")) showPin(item);
            else select(item, null);
        });
        LinearLayout remember = new LinearLayout(this);
        remember.setGravity(Gravity.CENTER_VERTICAL);
        CheckBox saveProfile = new CheckBox(this);
        saveProfile.setText(FrameLocale.text("Remember profile on this TV"));
        saveProfile.setChecked(rememberSelection);
        saveProfile.setFocusable(true);
        saveProfile.setTextSize(17);
        saveProfile.setMinHeight(ui.dp(48));
        saveProfile.setPadding(ui.dp(7), 0, ui.dp(14), 0);
        ui.paint(saveProfile, theme -> {
            int[][] states = new int[][] { new int[] { android.R.attr.state_focused }, new int[] {} };
            saveProfile.setTextColor(new ColorStateList(states,
                    new int[] { theme.accentText, theme.text }));
            saveProfile.setButtonTintList(new ColorStateList(states,
                    new int[] { theme.accentText, theme.accent }));
            saveProfile.setBackground(ui.focusBackground(theme));
        });
        // Unchecking clears the stored profile at once; checking only sets the flag, and the save
        // happens when a profile opens.
        saveProfile.setOnCheckedChangeListener((button, checked) -> {
            rememberSelection = checked;
            if (!checked) RememberedProfile.clear(this);
        });
        remember.addView(saveProfile);
        LinearLayout.LayoutParams signout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        signout.setMarginStart(ui.dp(12));
        remember.addView(ui.button(FrameLocale.text("Sign out of this TV"), this::confirmSignout), signout);
        ui.add(ui.panel, remember, 12);
        ui.focus(grid);
        grid.setSelection(initiallySelected);
    }

    /**
     * The PIN must be 4 to 6 digits before it is sent with the switch request.
     */
    private void showPin(JSONObject selected) {
        enter(Screen.PIN);
        ui.title(ui.panel, selected.optString("name"));
        EditText pin = ui.input(FrameLocale.text("Profile PIN"), false, true);
        Runnable submit = () -> {
            if (!pin.getText().toString().matches("[0-9]{4,6}")) {
                ui.status.setText(FrameLocale.text("Enter your 4 to 6 digit PIN."));
                return;
            }
            hideKeyboard(pin);
            select(selected, pin.getText().toString());
        };
        ui.add(ui.panel, ui.button(FrameLocale.text("Open profile"), submit), 14);
        ui.add(ui.panel, ui.button(FrameLocale.text("Choose another profile"), this::chooseAnotherProfile), 8);
        onDone(pin, submit);
        ui.focus(pin);
    }

    /**
     * Asks the server to switch to the profile, with the PIN when given, and opens the catalogue
     * with the reply. An expired session returns to pairing. When the automatic open of a
     * remembered profile fails, the STARTING screen becomes an error screen offering retry and the
     * profile grid. Elsewhere the error goes to the status line.
     */
    private void select(JSONObject selected, String pin) {
        // Ask the server to include the profile's preferences in its reply.
        JSONObject body = json("action", "switch", "profileId", selected.optString("id"));
        try {
            body.put("includePreferences", true);
            if (pin != null) body.put("pin", pin);
        } catch (JSONException ignored) { return; }
        form("/api/profile-pin", body, FrameLocale.text("Opening profile…"), result -> openCatalog(selected, result),
                (data, error) -> {
                    if (hasError(data, "SESSION_EXPIRED")) {
                        showPair();
                        return;
                    }
                    if (screen == Screen.STARTING) {
                        issue(FrameLocale.text("Couldn’t open your saved profile"), error, this::loadHome, false);
                        ui.add(ui.panel, ui.button(FrameLocale.text("Choose another profile"),
                                () -> loadHome(true)), 8);
                    } else ui.status.setText(error);
                });
    }

    /**
     * The profile is copied through toString so the merged keys do not land on the household
     * entry. Household, catalogue mode, account, profiles and sources are merged from home, and a
     * missing field shows an error screen. enter runs only after the profile is built. If the
     * snapshot names this profile, the saved view is restored and settings reopen; the snapshot is
     * cleared either way.
     */
    private void openCatalog(JSONObject selected, JSONObject result) {
        try {
            profile = new JSONObject(selected.toString());
            if (result != null && result.optJSONObject("preferences") != null) {
                profile.put("preferences", result.getJSONObject("preferences"));
            }
            profile.put("household", home.getJSONObject("household"));
            profile.put("catalog_mode", home.getJSONObject("household").getString("catalog_mode"));
            profile.put("account_id", home.getString("account_id"));
            profile.put("profiles", home.getJSONArray("profiles"));
            profile.put("sources", home.getJSONArray("sources"));
            OfflineProfileAccess.opened(this, profile);
            enter(Screen.CATALOG);
            catalogHttp = createHttp();
            catalog = new TvCatalog(this, profile, this);
            setContentView(catalog.view());
            if (rememberSelection) RememberedProfile.save(this, home, selected.getString("id"));
            if (scaleReturn != null) {
                if (selected.optString("id").equals(scaleReturn.optString("profile"))) {
                    catalog.restoreTvView(scaleReturn.optJSONObject("view"));
                    settings = new TvSettings(this, ui, profile);
                    settings.show(true);
                }
                scaleReturn = null;
            }
        } catch (JSONException e) {
            issue(FrameLocale.text("Couldn’t open this profile"), FrameLocale.text("Refresh your household to try again."),
                    this::loadHome, true);
        }
    }

    /**
     * Dropping the snapshot stops a later household load from reopening the retained profile.
     */
    private void chooseAnotherProfile() {
        scaleReturn = null;
        showProfiles();
    }

    /**
     * The account is read before the dialog because a successful sign-out calls showPair, which
     * nulls home. On success, that account's downloads are removed, the remembered profile and
     * catalogue device cache are cleared, and pairing starts again. The dialog is styled after
     * show(), since its message view and buttons exist only once it is shown.
     */
    private void confirmSignout() {
        if (busy) return;
        String account = OfflineProfileAccess.account(this, home);
        MobileTheme theme = MobileTheme.of(this);
        AlertDialog dialog = new AlertDialog.Builder(this,
                theme.light ? android.R.style.Theme_Material_Light_Dialog_Alert
                        : android.R.style.Theme_Material_Dialog_Alert)
                .setTitle(FrameLocale.text("Sign out of FRAME on this TV?"))
                .setMessage(FrameLocale.text("Signing out removes this account’s downloads from this device."))
                .setNegativeButton(FrameLocale.text("Cancel"), null)
                .setPositiveButton(FrameLocale.text("Sign out"), (ignored, which) ->
                        form("/api/auth", json("action", "signout"), FrameLocale.text("Signing out…"), () -> {
                            OfflineDownloads.signOutAccount(this, account);
                            challenge = null;
                            lastProfile = null;
                            RememberedProfile.clear(this);
                            TvCatalog.clearDeviceCache(this);
                            showPair();
                        })).show();
        if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(ui.shape(theme.surface, theme.border));
        TextView message = dialog.findViewById(android.R.id.message);
        if (message != null) message.setTextColor(theme.text);
        for (int which : new int[] { AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE }) {
            Button button = dialog.getButton(which);
            button.setTextColor(new ColorStateList(new int[][] {
                    new int[] { android.R.attr.state_focused }, new int[] {} },
                    new int[] { theme.accentText, theme.text }));
            button.setBackground(ui.focusBackground(theme));
        }
        ui.focus(dialog.getButton(AlertDialog.BUTTON_NEGATIVE));
    }

    /**
     * With a profile open, the server is first asked to lock it; otherwise the household reloads
     * straight to the profile grid.
     */
    @Override public void switchProfile() {
        scaleReturn = null;
        if (profile != null) {
            String leaving = profile.optString("id");
            profile = null;
            lockForSwitch(leaving);
        } else loadHome(true);
    }

    /**
     * Retry repeats the lock for the same id; success reloads the household with the grid forced.
     */
    private void lockForSwitch(String leaving) {
        enter(Screen.STARTING);
        ui.title(ui.panel, FrameLocale.text("Switching profile"));
        int expected = generation;
        http.post("/api/profile-pin", json("action", "lock", "profileId", leaving), (data, error) -> {
            if (expected != generation) return;
            if (error != null && hasError(data, "SESSION_EXPIRED")) {
                showPair();
                return;
            }
            if (error != null) {
                issue(FrameLocale.text("Couldn’t switch profiles"), error,
                        () -> lockForSwitch(leaving), true);
                return;
            }
            loadHome(true);
        });
    }

    /**
     * openedPlayer blocks a second launch until onResume clears it.
     */
    @Override public void play(JSONObject item) {
        if (openedPlayer || profile == null) return;
        openedPlayer = true;
        TvPlayerActivity.launch(this, profile, item);
    }
    /**
     * Each catalogue request captures the current generation so catalogResult can drop replies
     * after a rebuild or screen change.
     */
    @Override public void get(String path, TvCatalog.Result done) {
        int expected = generation; catalogHttp.get(path, (data, error) -> catalogResult(expected, done, data, error));
    }
    @Override public void post(String path, JSONObject body, TvCatalog.Result done) {
        int expected = generation; catalogHttp.post(path, body, (data, error) -> catalogResult(expected, done, data, error));
    }
    @Override public void patch(String path, JSONObject body, TvCatalog.Result done) {
        int expected = generation; catalogHttp.patch(path, body, (data, error) -> catalogResult(expected, done, data, error));
    }
    /**
     * Stale replies are dropped without calling done. An expired session returns to pairing and a
     * locked profile reloads the household; any other result, errors included, goes to the
     * catalogue.
     */
    private void catalogResult(int expected, TvCatalog.Result done, JSONObject data, String error) {
        if (expected != generation) return;
        if (error != null && hasError(data, "SESSION_EXPIRED")) showPair();
        else if (error != null && hasError(data, "PROFILE_LOCKED")) loadHome();
        else done.complete(data, error);
    }
    /**
     * Adapts the catalogue's reader to the client's stream interface; unlike the other requests,
     * it has no generation check.
     */
    @Override public void stream(String path, JSONObject body, TvCatalog.Stream reader) {
        catalogHttp.stream(path, body, new TvHttp.Stream() {
            public void read(InputStream input) throws Exception { reader.read(input); }
            public void done(String error) { reader.done(error); }
        });
    }

    private void hideKeyboard(View view) {
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Only IME_ACTION_DONE is consumed and runs the action; other editor actions keep their
     * default handling.
     */
    private void onDone(EditText input, Runnable action) {
        input.setOnEditorActionListener((view, code, event) -> {
            if (code != EditorInfo.IME_ACTION_DONE) return false;
            action.run();
            return true;
        });
    }

    /**
     * Takes alternating keys and values, so json("action", "poll", "invitation", x) gives
     * {"action":"poll","invitation":x}. An odd count throws ArrayIndexOutOfBoundsException, and a
     * JSONException from put is rethrown as IllegalArgumentException.
     */
    static JSONObject json(String... values) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < values.length; i += 2) object.put(values[i], values[i + 1]);
            return object;
        } catch (JSONException error) {
            throw new IllegalArgumentException(error);
        }
    }

    /**
     * The screen currently shown; enter is the only place that changes it.
     */
    private enum Screen { STARTING, PAIR, EMAIL, PROFILES, PIN, CATALOG, ERROR }

    /**
     * While busy on the email, profile or PIN screens, back is ignored. Email returns to pairing
     * and PIN to the profile grid. In the catalogue, the activity finishes only when the catalogue
     * does not consume back; other screens finish.
     */
    private void back() {
        if (busy && (screen == Screen.EMAIL || screen == Screen.PROFILES || screen == Screen.PIN)) return;
        if (screen == Screen.EMAIL) showPair();
        else if (screen == Screen.PIN) chooseAnotherProfile();
        else if (screen == Screen.CATALOG) { if (!catalog.back()) finish(); }
        else finish();
    }

    @Override public void onBackPressed() { back(); }

    /**
     * Setting resumed before schedulePoll restarts pair polling 800 ms after returning. Returning
     * from the player refreshes the catalogue once.
     */
    @Override protected void onResume() {
        super.onResume();
        if (seasonal != null) seasonal.resume();
        AndroidUpdates.resume(this);
        publishedCopy.start();
        resumed = true;
        schedulePoll(800);
        if (openedPlayer) {
            openedPlayer = false;
            if (catalog != null) catalog.refreshAfterPlayback();
        }
    }

    /**
     * Clearing resumed and removing checkPair stops pair polling while the activity is in the
     * background.
     */
    @Override protected void onPause() {
        if (seasonal != null) seasonal.pause();
        AndroidUpdates.pause(this);
        if (opening != null) { opening.dismiss(); opening = null; }
        if (catalog != null) catalog.cancelPlaybackTransition();
        publishedCopy.stop();
        resumed = false;
        timer.removeCallbacks(checkPair);
        super.onPause();
    }

    @Override protected void onDestroy() {
        if (seasonal != null) seasonal.close();
        AndroidUpdates.destroy(this);
        // Bumping both counters makes every pending household, pairing, catalogue and theme
        // callback return early before the clients and views are closed.
        generation++;
        themeRequest++;
        if (appearance != null) appearance.dismiss();
        if (sourcePanel != null) sourcePanel.closePanel();
        if (settings != null) settings.dismiss();
        if (catalog != null) catalog.close();
        if (catalogHttp != null) catalogHttp.close();
        if (http != null) http.close();
        if (avatars != null) avatars.close();
        timer.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
