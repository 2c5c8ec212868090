/*
 * Builds the TV settings sheet: a title-less dialog whose scrolling column holds section headings
 * and focusable rows, each showing a label and a live value. Every row registers a refresher in
 * `updates`, and `refresh()` replays them so the values are re-read after any change. Activating a
 * row does one of three things: it calls `TvActivity` directly, it opens a single-choice `pick`
 * popup, or it saves a profile preference through `save`. `save` calls `tv.saveSetting`, and until
 * that call reports back the `saving` flag blocks every row click while the status line shows
 * progress or the error.
 */
package app.dalnodor.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Settings dialog for the TV: device rows (interface language, updates, theme, interface size),
 * the active profile's playback preferences and library management entries.
 */
final class TvSettings {
    private final TvActivity tv;
    private final TvEntryViews ui;
    private final JSONObject profile;
    private final Dialog dialog;
    private final LinearLayout sheet;
    private final LinearLayout rows;
    private final TextView status;
    private final View themeRow;
    private final View scaleRow;
    /**
     * One refresher per row, appended by `row` in construction order; `refresh` runs all of them.
     */
    private final List<Runnable> updates = new ArrayList<>();

    /**
     * The most recent popup from `pick`, kept so `dismiss` can close it with the sheet; each
     * `pick` call overwrites it.
     */
    private AlertDialog picker;
    /**
     * True from `save` until `tv.saveSetting` calls back; rows ignore clicks while it is set.
     */
    private boolean saving;

    TvSettings(TvActivity tv, TvEntryViews ui, JSONObject profile) {
        this.tv = tv;
        this.ui = ui;
        this.profile = profile;
        dialog = new Dialog(tv);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        sheet = new LinearLayout(tv);
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setPadding(ui.dp(23), ui.dp(16), ui.dp(23), ui.dp(12));
        ui.paint(sheet, theme -> sheet.setBackground(ui.shape(theme.surface, theme.border)));
        dialog.setContentView(sheet);

        TextView title = ui.label(FrameLocale.text("Settings"), 35, 0);
        title.setTypeface(ui.headline);
        MobileCopy.bind(title, "settings.title", "Settings");
        sheet.addView(title);

        ScrollView scroller = new ScrollView(tv);
        scroller.setFocusable(false);
        // A height of 0 with weight 1 gives the scroller the space left between the title and the
        // status line, so only the rows scroll.
        sheet.addView(scroller, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        rows = new LinearLayout(tv);
        rows.setOrientation(LinearLayout.VERTICAL);
        rows.setPadding(0, 0, ui.dp(4), ui.dp(4));
        scroller.addView(rows);

        section(FrameLocale.text("This TV"));
        row(FrameLocale.text("Interface language"),
                () -> FrameLocale.name(FrameLocale.choice(tv)),
                () -> pick(FrameLocale.text("Interface language"), FrameLocale.choice(tv),
                        Arrays.asList(FrameLocale.CHOICES), FrameLocale::name, tv::changeInterfaceLanguage));
        // The value supplier is empty, so this row shows only its label.
        row(FrameLocale.text("Check for updates"), () -> "", () -> AndroidUpdates.check(tv, true));
        // `themeRow` and `scaleRow` are kept so `show` can put the first focus on one of them.
        themeRow = row(FrameLocale.text("Theme"), this::themeName, tv::openAppearance);
        scaleRow = row(FrameLocale.text("Interface size"), () -> TvUiScale.read(tv) + "%",
                () -> pick(FrameLocale.text("Interface size"), String.valueOf(TvUiScale.read(tv)),
                        Arrays.asList("85", "100", "115"), value -> value + "%", value ->
                                tv.changeScale(Integer.parseInt(value))));
        row(FrameLocale.text("Remember profile"),
                () -> onOff(tv.remembersActiveProfile()),
                () -> {
                    // Changes the activity's setting directly rather than through `save`.
                    // `refresh` is needed because the row text is re-read only when the refreshers
                    // run.
                    tv.rememberActiveProfile(!tv.remembersActiveProfile());
                    refresh();
                });

        section(FrameLocale.format("Playback · {0}", profile.optString("name", FrameLocale.text("Profile"))));
        language(FrameLocale.text("Audio language"), "language");
        language(FrameLocale.text("Subtitle language"), "subtitles");
        choice(FrameLocale.text("Subtitle size"), "subtitleSize", "medium",
                new String[]{"small", "medium", "large", "extra-large"},
                new String[]{FrameLocale.text("Small"), FrameLocale.text("Medium"),
                        FrameLocale.text("Large"), FrameLocale.text("Extra large")});
        choice(FrameLocale.text("Player appearance"), "playerAppearance", "cinema",
                new String[]{"cinema", "dock"},
                new String[]{FrameLocale.text("Cinema overlay"), FrameLocale.text("Floating dock")});
        choice(FrameLocale.text("Playback buffer"), "bufferLength", PlaybackBuffer.SHORT.key,
                PlaybackBuffer.keys(), PlaybackBuffer.labels());
        toggle(FrameLocale.text("Play next episode automatically"), "autoplay", false);
        toggle(FrameLocale.text("Cool animations"), "coolAnimations", true);
        toggle(FrameLocale.text("Popcorn effect"), "popcornEffects", false);

        section(FrameLocale.text("Library"));
        row(FrameLocale.text("Your sources"), () -> FrameLocale.text("Manage"), tv::openTvSources);
        row(FrameLocale.text("Categories"), () -> FrameLocale.text("Manage"), tv::openTvCategories);
        row(FrameLocale.text("Category groups"), () -> FrameLocale.text("Manage"), tv::openTvCategoryGroups);

        // Status line under the scroller. It stays hidden until a save starts.
        status = ui.label("", 14, 1);
        // A polite live region lets accessibility services announce the saving and error text.
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        status.setVisibility(View.GONE);
        sheet.addView(status);
    }

    void show(boolean scaleFirst) {
        // A second call while the dialog is showing does nothing, so focus and layout are not
        // reset.
        if (dialog.isShowing()) {
            return;
        }
        dialog.show();
        Window window = dialog.getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setDimAmount(0.72f);
        // Each side is the screen size minus a margin, capped. For example, on a screen 960dp wide
        // the width is 550dp, and on one 500dp wide it is 460dp.
        window.setLayout(
                Math.min(tv.getResources().getDisplayMetrics().widthPixels - ui.dp(40), ui.dp(550)),
                Math.min(tv.getResources().getDisplayMetrics().heightPixels - ui.dp(36), ui.dp(505)));
        // Gives the dialog the activity's system UI flags.
        window.getDecorView().setSystemUiVisibility(tv.getWindow().getDecorView().getSystemUiVisibility());
        // Re-reads every value before focus lands, since settings may have changed since the sheet
        // was built.
        refresh();
        ui.focus(scaleFirst ? scaleRow : themeRow);
    }

    void dismiss() {
        if (picker != null) {
            // An open picker is closed together with the sheet.
            picker.dismiss();
        }
        dialog.dismiss();
    }

    void refresh() {
        // Repaints the sheet first, then updates every row's value text.
        ui.refresh(sheet);
        for (Runnable update : updates) {
            update.run();
        }
    }

    private void section(String text) {
        TextView heading = ui.label(text, 15, 1);
        heading.setPadding(ui.dp(2), ui.dp(10), 0, ui.dp(3));
        rows.addView(heading);
    }

    /** A focusable, full-width row: label left, live value right. {@code activate} opens whatever
     *  the row controls; the value is re-derived on every {@link #refresh}. */
    private View row(String label, Supplier<String> value, Runnable activate) {
        LinearLayout row = new LinearLayout(tv);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setFocusable(true);
        row.setMinimumHeight(ui.dp(41));
        row.setPadding(ui.dp(13), ui.dp(6), ui.dp(13), ui.dp(6));
        ui.paint(row, theme -> {
            StateListDrawable background = new StateListDrawable();
            background.addState(new int[]{android.R.attr.state_focused}, ui.shape(theme.raised, theme.accent));
            background.addState(new int[]{}, ui.shape(theme.bg, theme.border));
            row.setBackground(background);
        });
        row.setOnClickListener(ignored -> {
            // Blocks any second action while a save is pending.
            if (!saving) {
                activate.run();
            }
        });
        TextView name = ui.label(label, 17, 0);
        row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView current = ui.label("", 16, 2);
        current.setPadding(ui.dp(12), 0, 0, 0);
        row.addView(current);
        Runnable refresh = () -> {
            String text = value.get();
            current.setText(text);
            // The accessibility description joins label and value, for example "Theme, Dark".
            row.setContentDescription(label + ", " + text);
        };
        updates.add(refresh);
        // Runs once at once, so the row has its value before the first `show`.
        refresh.run();
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.topMargin = ui.dp(3);
        rows.addView(row, layout);
        return row;
    }

    /**
     * Looks up the stored theme id in the catalog and returns that entry's name, or the id itself
     * when the entry has no name. If no catalog entry matches, "light" and "system" get fixed
     * labels and any other id shows as Dark.
     */
    private String themeName() {
        String choice = MobileTheme.choice(tv);
        JSONArray themes = MobileTheme.catalog(tv);
        for (int index = 0; index < themes.length(); index += 1) {
            JSONObject theme = themes.optJSONObject(index);
            if (theme != null && choice.equals(theme.optString("id"))) {
                return theme.optString("name", choice);
            }
        }
        return switch (choice) {
            case "light" -> FrameLocale.text("Light");
            case "system" -> FrameLocale.text("Device preference");
            default -> FrameLocale.text("Dark");
        };
    }

    /**
     * Missing preferences give a fresh empty object, so every reader falls back to its default.
     * That object is not stored back into `profile`.
     */
    private JSONObject prefs() {
        JSONObject current = profile.optJSONObject("preferences");
        return current == null ? new JSONObject() : current;
    }

    private static String onOff(boolean value) {
        return FrameLocale.text(value ? "On" : "Off");
    }

    private void toggle(String label, String key, boolean defaultValue) {
        // Saves the opposite of the shown value. For example, "autoplay" absent reads as false and
        // shows Off, and activating it saves true.
        row(label, () -> onOff(prefs().optBoolean(key, defaultValue)),
                () -> save(key, !prefs().optBoolean(key, defaultValue)));
    }

    /** A named-language picker for a language preference. {@code subtitles} adds an "off" entry. */
    private void language(String label, String key) {
        // A missing language preference reads as "en" before normalizing.
        Supplier<String> current = () -> MobileLanguages.normalize(prefs().optString(key, "en"));
        row(label, () -> MobileLanguages.name(current.get()), () -> {
            List<String> codes = new ArrayList<>(Arrays.asList(MobileLanguages.CODES));
            if (key.equals("subtitles")) {
                // Subtitles alone get an "off" entry, placed first.
                codes.add(0, "off");
            }
            if (!codes.contains(current.get())) {
                // Without this, an unknown current code would leave the first entry checked.
                codes.add(current.get()); // never silently remap a value we have no name for
            }
            pick(label, current.get(), codes, MobileLanguages::name, code -> save(key, code));
        });
    }

    private void choice(String label, String key, String defaultValue, String[] values, String[] labels) {
        List<String> choices = Arrays.asList(values);
        // Maps a value to the label at the same index, so `values` and `labels` must line up and
        // `defaultValue` must be in `values`. An unknown stored value shows the default's label;
        // for example, subtitleSize "huge" shows Medium.
        Function<String, String> text = value -> labels[choices.contains(value)
                ? choices.indexOf(value) : choices.indexOf(defaultValue)];
        Supplier<String> current = () -> prefs().optString(key, defaultValue);
        row(label, () -> text.apply(current.get()), () -> pick(label, current.get(), choices, text,
                value -> save(key, value)));
    }

    private void pick(String title, String current, List<String> values, Function<String, String> text,
                      Consumer<String> apply) {
        // Labels are built in the same order as `values`, so the index the popup reports selects
        // the value directly.
        String[] labels = new String[values.size()];
        for (int index = 0; index < labels.length; index += 1) {
            labels[index] = text.apply(values.get(index));
        }
        // A current value not in the list checks the first entry.
        int checked = Math.max(0, values.indexOf(current));
        // Match the picker's dialog theme to the app's light or dark theme.
        MobileTheme theme = MobileTheme.of(tv);
        picker = new AlertDialog.Builder(tv,
                theme.light ? android.R.style.Theme_Material_Light_Dialog_Alert
                        : android.R.style.Theme_Material_Dialog_Alert)
                .setTitle(title)
                .setSingleChoiceItems(labels, checked, (popup, which) -> {
                    popup.dismiss();
                    // Picking the entry that is already current only closes the popup and saves
                    // nothing. Cancel also applies nothing.
                    if (!current.equals(values.get(which))) {
                        apply.accept(values.get(which));
                    }
                })
                .setNegativeButton(FrameLocale.text("Cancel"), null)
                .show();
        ListView list = picker.getListView();
        ui.focus(list);
        // Focus goes to the list, scrolled to the checked entry, so the D-pad starts on the
        // current choice.
        list.setSelection(checked);
    }

    private void save(String key, Object value) {
        saving = true;
        status.setVisibility(View.VISIBLE);
        status.setText(FrameLocale.text("Saving…"));
        // A null error means success, and the status line is hidden again. Otherwise the error
        // stays visible. Either way `saving` is cleared and the rows are refreshed to show the
        // stored value.
        tv.saveSetting(key, value, error -> {
            saving = false;
            status.setText(error == null ? "" : error);
            status.setVisibility(error == null ? View.GONE : View.VISIBLE);
            refresh();
        });
    }
}
