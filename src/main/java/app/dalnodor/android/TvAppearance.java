/*
 * Shows a modal theme picker for a TV screen, listing Dark and Light, each usable catalog entry,
 * and a device-preference option, each with a color swatch. The constructor builds and shows the
 * dialog, then fills the list through update. Callers may call update again after a catalog load
 * or failure; it rebuilds the rows and keeps the highlighted one. Choosing a row closes the dialog
 * and hands the chosen id to the apply consumer. The choices list is shared by update, the adapter
 * and the click listener.
 */
package app.dalnodor.android;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class TvAppearance {
    /**
     * One picker row: the id passed to apply, the label shown, and the ARGB color of its swatch.
     */
    private static final class Choice {
        final String id, name;
        final int swatch;
        Choice(String id, String name, int swatch) {
            this.id = id;
            this.name = name;
            this.swatch = swatch;
        }
    }

    private final Activity activity;
    private final TvEntryViews ui;
    private final Consumer<String> apply;
    private final Dialog dialog;
    private final ListView list;
    private final TextView status;
    private final List<Choice> choices = new ArrayList<>();
    /**
     * Id of the last highlighted row, kept across rebuilds so a refresh does not move the cursor;
     * it starts null and is seeded from the saved choice.
     */
    private String focused;

    TvAppearance(Activity activity, TvEntryViews ui, Consumer<String> apply) {
        this.activity = activity;
        this.ui = ui;
        this.apply = apply;
        MobileTheme theme = MobileTheme.of(activity);
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(ui.dp(22), ui.dp(20), ui.dp(22), ui.dp(14));
        content.setBackground(ui.shape(theme.surface, theme.border));
        dialog.setContentView(content);
        TextView title = ui.label(FrameLocale.text("Appearance"), 34, 0);
        title.setTypeface(ui.headline);
        content.addView(title);
        content.addView(ui.label(FrameLocale.text("Choose a theme for this TV."), 15, 1));
        list = new ListView(activity);
        list.setDivider(null);
        list.setDividerHeight(ui.dp(4));
        list.setSelector(android.R.color.transparent);
        // Zero height with weight 1 gives the list the space left between the header and the
        // status line, so it scrolls inside the window instead of pushing the status out.
        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        listParams.topMargin = ui.dp(12);
        content.addView(list, listParams);
        status = ui.label("", 13, 1);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        content.addView(status);
        // The bounds check ignores positions outside the current choices; the id is read before
        // the dialog closes, and apply runs only after it is dismissed.
        list.setOnItemClickListener((parent, row, position, id) -> {
            if (position >= 0 && position < choices.size()) {
                String chosen = choices.get(position).id;
                dialog.dismiss();
                apply.accept(chosen);
            }
        });
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setDimAmount(0.72f);
            android.util.DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            // Each side is the smaller of the screen size minus a margin and a fixed cap, so small
            // screens keep an edge around the panel and large ones get a fixed-size panel.
            window.setLayout(
                    Math.min(metrics.widthPixels - ui.dp(80), ui.dp(460)),
                    Math.min(metrics.heightPixels - ui.dp(46), ui.dp(430)));
            // Copies the activity's system UI flags onto the dialog so the system bars keep the
            // same state while it is open.
            window.getDecorView().setSystemUiVisibility(
                    activity.getWindow().getDecorView().getSystemUiVisibility());
        }
        // The first fill passes loaded as false, so the status line reads "Refreshing themes…"
        // until the caller updates again.
        update(false, null);
        ui.focus(list);
    }

    boolean showing() {
        return dialog.isShowing();
    }

    void dismiss() {
        dialog.dismiss();
    }

    void update(boolean loaded, String catalogError) {
        // Does nothing once the dialog is closed, so late catalog results cannot rebuild a
        // dismissed picker.
        if (!showing()) return;
        // Records the highlighted id before the adapter is replaced.
        int position = list.getSelectedItemPosition();
        if (position >= 0 && position < choices.size()) focused = choices.get(position).id;
        String selected = MobileTheme.choice(activity);
        if (focused == null) focused = selected;
        MobileTheme theme = MobileTheme.of(activity);
        // Keyed by id in insertion order: a later put with an existing id replaces the value but
        // keeps its slot, so a catalog item with id "dark" replaces the built-in Dark row yet
        // stays first.
        Map<String, Choice> ordered = new LinkedHashMap<>();
        ordered.put("dark", new Choice("dark", FrameLocale.text("Dark"), 0xffbce66b));
        ordered.put("light", new Choice("light", FrameLocale.text("Light"), 0xff3d691d));
        JSONArray catalog = MobileTheme.catalog(activity);
        for (int i = 0; i < catalog.length(); i++) {
            JSONObject item = catalog.optJSONObject(i);
            if (item == null) continue;
            String id = item.optString("id");
            String name = item.optString("name");
            // optString yields an empty string for a missing key, so entries without an id or name
            // are skipped.
            if (id.isEmpty() || name.isEmpty()) continue;
            JSONObject config = item.optJSONObject("config");
            JSONObject colors = config == null ? null : config.optJSONObject("colors");
            // The swatch falls back to the current accent; a missing accent key or a string
            // parseColor rejects throws and is swallowed.
            int swatch = theme.accent;
            if (colors != null) {
                try { swatch = Color.parseColor(colors.getString("accent")); }
                catch (Exception ignored) {}
            }
            ordered.put(id, new Choice(id, name, swatch));
        }
        ordered.put("system", new Choice("system", FrameLocale.text("Use device preference"), theme.muted));
        choices.clear();
        choices.addAll(ordered.values());
        list.setAdapter(new BaseAdapter() {
            @Override public int getCount() { return choices.size(); }
            @Override public Choice getItem(int index) { return choices.get(index); }
            @Override public long getItemId(int index) { return index; }

            @Override
            public View getView(int index, View recycled, ViewGroup parent) {
                Choice choice = getItem(index);
                LinearLayout row = new LinearLayout(activity);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setLayoutParams(new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(44)));
                row.setPadding(ui.dp(13), 0, ui.dp(13), 0);
                // StateListDrawable takes the first matching state, so the selected entry must
                // precede the empty catch-all; the D-pad highlight uses the raised fill with an
                // accent border.
                StateListDrawable background = new StateListDrawable();
                background.addState(new int[] { android.R.attr.state_selected },
                        ui.shape(theme.raised, theme.accent));
                background.addState(new int[] {}, ui.shape(theme.bg, theme.border));
                row.setBackground(background);
                View swatch = new View(activity);
                swatch.setBackground(ui.shape(choice.swatch, theme.border));
                row.addView(swatch, new LinearLayout.LayoutParams(ui.dp(17), ui.dp(17)));
                TextView text = ui.label(choice.name, 17, 0);
                text.setPadding(ui.dp(12), 0, 0, 0);
                text.setSingleLine(true);
                row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                // The check mark and the spoken ", selected" follow the saved theme, not the
                // highlighted row.
                if (selected.equals(choice.id)) {
                    TextView marker = ui.label("✓", 21, 2);
                    marker.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                    row.addView(marker);
                }
                row.setContentDescription(choice.name + (selected.equals(choice.id) ? ", selected" : ""));
                return row;
            }
        });
        int selectedPosition = 0;
        // Falls back to row 0 when the focused id is no longer listed.
        for (int i = 0; i < choices.size(); i++) if (choices.get(i).id.equals(focused)) selectedPosition = i;
        list.setSelection(selectedPosition);
        // Error: shows the saved-themes note. No error and not loaded: shows "Refreshing themes…".
        // Loaded with no error: the status is hidden.
        status.setVisibility(catalogError == null && loaded ? View.GONE : View.VISIBLE);
        status.setText(catalogError != null
                ? FrameLocale.text("Showing saved themes. Reopen Appearance to refresh.")
                : loaded ? "" : FrameLocale.text("Refreshing themes…"));
    }
}
