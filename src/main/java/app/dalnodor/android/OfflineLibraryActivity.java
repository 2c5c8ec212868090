/*
 * Shows one profile's downloaded copies kept on this device, where ready ones can be played and
 * any one can be deleted. open passes the profile as JSON text in the intent, and onCreate parses
 * it, checks OfflineProfileAccess.permitted and builds a fixed header above a scrolling column of
 * rows. From onStart to onStop the screen observes OfflineDownloads and reruns render on every
 * change. render rebuilds each row from OfflineDownloads.list and puts D-pad focus back by the
 * tags that button assigns. A delete always goes through the single confirmation dialog held in
 * prompt.
 */
package app.dalnodor.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.NumberFormat;

import org.json.JSONObject;

/**
 * The saved profile's downloads on this device, opened from "Open downloads" when the household
 * can't be reached. Ready copies play offline, and every copy, failed ones included, can be
 * deleted. It makes no network calls.
 */
public final class OfflineLibraryActivity extends Activity {
    /**
     * Parsed from the intent extra. It is null when the screen is finishing, and onStart then
     * neither renders nor observes.
     */
    private JSONObject profile;
    private MobileTheme theme;
    /**
     * Column inside the ScrollView that render clears and refills on every change to the
     * downloads.
     */
    private LinearLayout rows;
    /** The first button of the last render, where D-pad focus starts. */
    private View first;
    /**
     * Handle returned by OfflineDownloads.observe. Running it stops the render callbacks, so it is
     * non-null only between onStart and onStop.
     */
    private Runnable unregister;
    /**
     * The delete confirmation while it is open, else null. A non-null value blocks a second
     * dialog, and its dismiss listener clears it.
     */
    private AlertDialog prompt;

    /** profile is the offline snapshot that OfflineProfileAccess.available returned. */
    static void open(Activity activity, JSONObject profile) {
        // The profile travels as its JSON text because an intent extra cannot carry a JSONObject.
        // onCreate parses it back.
        activity.startActivity(new Intent(activity, OfflineLibraryActivity.class)
                .putExtra("profile", profile.toString()));
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The locale is wrapped before super receives the context, so every resource and string
        // lookup of this activity uses the app's chosen language.
        Context context = FrameLocale.wrap(base);
        // The TV interface scale applies here as it does in the TV player.
        if (FrameDevice.isTelevision(base)) context = TvUiScale.apply(context);
        super.attachBaseContext(context);
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        try {
            // A missing extra or malformed text makes the constructor throw. The catch leaves
            // profile null, and the permission check below then closes the screen.
            profile = new JSONObject(getIntent().getStringExtra("profile"));
        } catch (Exception ignored) {
            profile = null;
        }
        // A PIN profile is locked again after a restart, so a recreated screen closes and the
        // household screen below it asks again.
        if (!OfflineProfileAccess.permitted(this, profile)) {
            // Clearing profile makes onStart skip render and observation while the activity
            // finishes.
            profile = null;
            finish();
            return;
        }
        theme = MobileTheme.of(this);
        boolean television = FrameDevice.isTelevision(this);
        if (theme.light) {
            // A light theme needs dark status bar icons, or they would vanish against the light
            // background.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        // The root takes the system bar insets as its padding, so the page inside keeps its own.
        LinearLayout root = new LinearLayout(this);
        root.setBackgroundColor(theme.bg);
        root.setFitsSystemWindows(true);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        // A TV gets wider margins: 48 dp a side and 27 dp on top, against 18 dp and 12 dp on a
        // phone.
        int side = dp(television ? 48 : 18);
        page.setPadding(side, dp(television ? 27 : 12), side, 0);
        root.addView(page, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        page.addView(text(FrameLocale.text("Downloads"), television ? 34 : 28, theme.text));
        page.addView(text(profile.optString("name"), 15, theme.muted));
        ScrollView scroll = new ScrollView(this);
        rows = new LinearLayout(this);
        rows.setOrientation(LinearLayout.VERTICAL);
        rows.setPadding(0, dp(14), 0, dp(24));
        scroll.addView(rows);
        // The ScrollView fills the rest of the page, so long lists scroll under the fixed title
        // and profile name.
        page.addView(scroll, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setContentView(root);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (profile == null) return;
        // While this screen was stopped the player may have moved a position or deleted a copy.
        render();
        // Observation starts only after the first render, and each change then reruns render on
        // the same rows container.
        unregister = OfflineDownloads.observe(this::render);
    }

    @Override
    protected void onStop() {
        // No render runs while the screen is hidden; onStart renders again to catch up with
        // whatever changed meanwhile.
        if (unregister != null) unregister.run();
        unregister = null;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing at destroy is dismissed so it does not outlive its activity's
        // window.
        if (prompt != null) prompt.dismiss();
        super.onDestroy();
    }

    /** Rebuilds the list, keeping focus on the same button while it still exists. */
    private void render() {
        // The views are about to be replaced, so focus is remembered by the focused button's tag,
        // such as "play:42" or "delete:42", which the rebuilt row carries again.
        View focused = rows.findFocus();
        Object kept = focused == null ? null : focused.getTag();
        rows.removeAllViews();
        // Reset so that button records the first button made in this pass. It stays null only when
        // OfflineDownloads.list returned nothing.
        first = null;
        for (JSONObject item : OfflineDownloads.list(this, profile)) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = dp(8);
            rows.addView(row(item), params);
        }
        // An empty list gets a message and a Back button. Back sets first, so focus always has a
        // target in the lines below.
        if (first == null) {
            rows.addView(text(FrameLocale.text("No downloads on this device."), 16, theme.muted));
            rows.addView(button(FrameLocale.text("Back"), true, this::finish, "back"));
        }
        // When the remembered button is gone, for example because its copy was just deleted, focus
        // falls back to the first button of the list.
        View target = kept == null ? null : rows.findViewWithTag(kept);
        View focus = target == null ? first : target;
        // The first render comes before the window is attached; the request then waits for it.
        if (rows.isAttachedToWindow()) focus.requestFocus();
        else rows.post(focus::requestFocus);
    }

    private View row(JSONObject item) {
        // id makes each row's button tags unique. state picks the status text and its colour, and
        // decides whether a Play or Resume button appears.
        String id = item.optString("id"), state = item.optString("_downloadState");
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBackground(shape(theme.surface, theme.border, 1));
        row.setPadding(dp(16), dp(12), dp(12), dp(12));
        LinearLayout copy = new LinearLayout(this);
        copy.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 lets the text column take whatever width the buttons leave.
        row.addView(copy, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        copy.addView(text(heading(item), 17, theme.text));
        String details = details(item);
        if (!details.isEmpty()) copy.addView(text(details, 14, theme.muted));
        // A failed row shows its error in the muted colour, and every other state uses the accent
        // colour.
        copy.addView(text(status(item, state), 13, "failed".equals(state) ? theme.muted : theme.accent));
        if ("ready".equals(state)) {
            // The player resumes from the stored position on its own; the label only says so.
            row.addView(button(FrameLocale.text(item.optLong("_position") > 0 ? "Resume" : "Play"),
                    true, () -> OfflineDownloads.play(this, profile, item), "play:" + id));
        }
        // Delete is offered in every state, failed and waiting copies included, and is never the
        // primary button, so it draws with the raised fill.
        row.addView(button(FrameLocale.text("Delete"), false, () -> confirmDelete(item), "delete:" + id));
        return row;
    }

    /** An episode is headed by its series, a movie by its own title. */
    private static String heading(JSONObject item) {
        String series = MobilePanel.string(item, "_seriesTitle");
        // An episode without a _seriesTitle, and any item that is not an episode, falls back to
        // its own title.
        return "episode".equals(item.optString("kind")) && !series.isEmpty()
                ? series
                : MobilePanel.string(item, "title");
    }

    /**
     * The player's detail line: "Season 2 · Episode 5" and the episode title under its series, or
     * "2019 · HD" for a movie. A literal "null" quality counts as none.
     */
    private static String details(JSONObject item) {
        String text;
        // Season and episode default to -1 so that only absent numbers are skipped and 0 still
        // shows. Example: season 2, episode 5 and title "Pilot" under series "Show" give "Season 2
        // · Episode 5 · Pilot", and a missing season gives "Episode 5 · Pilot".
        if ("episode".equals(item.optString("kind"))) {
            int season = item.optInt("season", -1), episode = item.optInt("episode", -1);
            text = season >= 0 ? FrameLocale.format("Season {0}", season) : "";
            if (episode >= 0)
                text += FrameLocale.format("{0}Episode {1}", text.isEmpty() ? "" : " · ", episode);
            String title = MobilePanel.string(item, "title");
            if (!heading(item).equals(title) && !title.isEmpty())
                text += (text.isEmpty() ? "" : " · ") + title;
        } else {
            // Year 0 or absent is skipped. Year 2019 with quality "HD" gives "2019 · HD", and
            // quality alone gives "HD".
            int year = item.optInt("year", 0);
            String quality = MobilePanel.string(item, "quality");
            text = year > 0 ? Integer.toString(year) : "";
            if (!quality.isEmpty() && !quality.equals("null"))
                text += (text.isEmpty() ? "" : " · ") + quality;
        }
        return text;
    }

    /** HLS copies never learn their total size, so only a file download shows a percentage. */
    private String status(JSONObject item, String state) {
        // The total defaults to -1 when it is absent, so the percentage is left out rather than
        // divided by zero.
        long bytes = item.optLong("_downloadBytes"), total = item.optLong("_downloadTotal", -1);
        switch (state) {
            case "ready":
                return Formatter.formatShortFileSize(this, bytes);
            case "downloading":
                String done = FrameLocale.text("Downloading") + " · " + Formatter.formatShortFileSize(this, bytes);
                // Example: 30 MB of 120 MB formats as 25% in the display locale. min caps the
                // value at 100% when the bytes run past the stated total.
                return total > 0
                        ? done + " · " + NumberFormat.getPercentInstance(FrameLocale.displayLocale())
                                .format(Math.min(1.0, bytes / (double) total))
                        : done;
            case "failed":
                // Already localised by OfflineDownloads when the record was read.
                return item.optString("_downloadError");
            // Any other state, an empty one included, is shown as waiting in the queue.
            default:
                return FrameLocale.text("Waiting to download");
        }
    }

    private void confirmDelete(JSONObject item) {
        // A second Delete press while the dialog is showing does nothing.
        if (prompt != null) return;
        // The dialog theme follows the light or dark theme. Confirming removes the copy by id, and
        // the observer then rerenders the list without it.
        prompt = new AlertDialog.Builder(this, theme.light
                ? android.R.style.Theme_Material_Light_Dialog_Alert
                : android.R.style.Theme_Material_Dialog_Alert)
                .setTitle(FrameLocale.text("Delete download?"))
                .setMessage(heading(item))
                .setNegativeButton(FrameLocale.text("Cancel"), null)
                .setPositiveButton(FrameLocale.text("Delete download"), (dialog, which) ->
                        OfflineDownloads.remove(this, profile, item.optString("id")))
                .setOnDismissListener(dialog -> prompt = null)
                .show();
        // Focus starts on Cancel, as in the player's prompt, so a stray D-pad press deletes nothing.
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).requestFocus();
    }

    private TextView text(String value, int size, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setPadding(0, dp(2), 0, dp(2));
        return view;
    }

    /** Focus draws a ring in the text colour, so the D-pad position shows on a TV. */
    private Button button(String label, boolean primary, Runnable action, String tag) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTag(tag);
        int fill = primary ? theme.accent : theme.raised;
        StateListDrawable background = new StateListDrawable();
        // The focused state must come first, because StateListDrawable uses the first entry that
        // matches and the empty state set matches every state.
        background.addState(new int[] { android.R.attr.state_focused }, shape(fill, theme.text, 2));
        background.addState(new int[0], shape(fill, primary ? theme.accent : theme.border, 1));
        button.setBackground(background);
        button.setTextColor(primary ? theme.accentText : theme.text);
        button.setMinHeight(dp(44));
        button.setPadding(dp(16), 0, dp(16), 0);
        // The click ignores its view and runs the action given, so each row's lambda keeps its own
        // item.
        button.setOnClickListener(ignored -> action.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMarginStart(dp(8));
        button.setLayoutParams(params);
        // Keeps only the first button created since render cleared first, which is the first row's
        // Play or Delete, or Back on an empty list.
        if (first == null) first = button;
        return button;
    }

    private GradientDrawable shape(int fill, int stroke, int width) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(10));
        drawable.setStroke(dp(width), stroke);
        return drawable;
    }

    private int dp(int value) {
        // Scales by the screen density and rounds: 18 dp at density 2.0 gives 36 px, and at 1.5
        // gives 27 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
