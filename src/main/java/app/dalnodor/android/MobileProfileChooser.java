/*
 * Builds a scrollable profile picker: a width-capped card with a title row, a hint, a grid of
 * avatar tiles, a remember checkbox and action buttons that differ depending on whether an active
 * profile was passed in. The constructor builds everything except the grid's children. onMeasure
 * fills the grid and rebuilds every tile whenever the column count computed from the measured
 * width changes. Each tile reports a pick through the choose callback, and later runs first in the
 * close button and in each active-profile action. The static avatar helper draws the round badge,
 * showing an initial or an image.
 */
package app.dalnodor.android;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import java.util.Locale;
import java.util.function.BiConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

// Profile picker: a grid of avatar tiles whose column count follows the
// available width. Locked profiles are shown but cannot be focused or chosen.
final class MobileProfileChooser extends ScrollView {
    private final FrameActivity host;
    private final MobileEntryViews ui;
    private final JSONArray profiles;
    /**
     * Profile currently in use, or null; null selects the variant with no close button, per-tile
     * settings icons and the pairing and sign-out actions.
     */
    private final JSONObject active;
    private final MobileTheme theme;
    /**
     * Called with the picked profile and false from a tile tap, or with true from the tile's
     * settings icon.
     */
    private final BiConsumer<JSONObject, Boolean> choose;
    final LinearLayout content;
    private final GridLayout grid;
    /**
     * Column count the grid was last built with; it starts at 0, so the first measure always
     * builds the tiles because the computed count is at least 1.
     */
    private int columns;

    MobileProfileChooser(FrameActivity host, MobileEntryViews ui, String kicker, JSONArray profiles,
        JSONObject active, boolean choosing, BiConsumer<JSONObject, Boolean> choose, Runnable later) {
        super(host);
        this.host = host;
        this.ui = ui;
        this.profiles = profiles;
        this.active = active;
        this.choose = choose;
        theme = MobileTheme.of(host);
        // The focus-highlight setter exists only from API 26, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) setDefaultFocusHighlightEnabled(false);
        // Stretches the outer column to the viewport height so its centre gravity can centre a
        // short card vertically.
        setFillViewport(true);
        LinearLayout outer = new LinearLayout(host);
        outer.setGravity(Gravity.CENTER);
        outer.setOrientation(LinearLayout.VERTICAL);
        // The 12dp padding on each side is the 24dp that onMeasure subtracts from the available
        // width.
        int margin = ui.dp(12);
        outer.setPadding(margin, margin, margin, margin);
        addView(outer);
        content = new LinearLayout(host) {
            @Override
            protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
                // Caps the card at 600dp but never wider than offered, and the EXACTLY spec makes
                // its children fill that width: a 900dp spec gives a 600dp card, while a 360dp
                // spec stays 360dp.
                int maxWidth = Math.min(MeasureSpec.getSize(widthMeasureSpec), ui.dp(600));
                super.onMeasure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
            }
        };
        content.setOrientation(LinearLayout.VERTICAL);
        // The 20dp horizontal padding is the 40dp that onMeasure subtracts when sizing the grid
        // columns.
        content.setPadding(ui.dp(20), ui.dp(22), ui.dp(20), ui.dp(22));
        content.setBackground(ui.shape(theme.surface, 18, theme.border));
        outer.addView(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        LinearLayout header = new LinearLayout(host);
        header.setGravity(Gravity.CENTER_VERTICAL);
        content.addView(header);
        TextView title = ui.label(kicker, 24, theme.text);
        title.setTypeface(ui.heading);
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The close button only appears when a profile is already active, and all it does is run
        // later.
        if (active != null) {
            Button close = ui.button("\u00d7", false, later);
            close.setContentDescription(FrameLocale.text("Close profile selector"));
            header.addView(close, new LinearLayout.LayoutParams(ui.dp(48), ui.dp(48)));
        }
        TextView hint = ui.label(choosing
            ? FrameLocale.text("Choose a profile to join the watch party.")
            : FrameLocale.text("Your favorites, your lists, your place in the story."), 13, theme.muted);
        content.addView(hint);

        grid = new GridLayout(host);
        grid.setAlignmentMode(GridLayout.ALIGN_BOUNDS);
        LinearLayout.LayoutParams gridParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        gridParams.topMargin = ui.dp(18);
        gridParams.bottomMargin = ui.dp(12);
        content.addView(grid, gridParams);

        CheckBox remember = new CheckBox(host);
        remember.setText(FrameLocale.text("Remember profile"));
        remember.setTextColor(theme.text);
        remember.setButtonTintList(ColorStateList.valueOf(theme.accent));
        // The initial state comes from the host; each toggle passes the new state together with
        // the active profile, which may be null.
        remember.setChecked(host.rememberProfileChecked());
        remember.setMinHeight(ui.dp(44));
        remember.setOnCheckedChangeListener((button, checked) -> host.rememberProfile(checked, active));
        content.addView(remember);

        // With an active profile, every action runs later before navigating; the plan entry is
        // added only for members.
        if (active != null) {
            action(FrameLocale.text("Revisit onboarding"), () -> {
                later.run();
                host.onboarding();
            });
            action(FrameLocale.text("Profile settings"), () -> {
                later.run();
                host.openRoute("/app/settings/profiles");
            });
            if (host.hasMembership()) action(FrameLocale.text("Choose active profiles \u00b7 Manage plan"), () -> {
                later.run();
                host.openRoute("/subscription");
            });
            TextView playback = ui.label(FrameLocale.text("Switching profiles closes current playback and saves your place."), 11, theme.muted);
            playback.setPadding(0, ui.dp(14), 0, 0);
            content.addView(playback);
        } else {
            // Without an active profile, these actions call the host directly and do not run
            // later.
            action(FrameLocale.text("Pair a TV"), host::scanTv);
            action(FrameLocale.text("Sign out"), host::confirmSignout);
        }
    }

    /**
     * Appends a full-width button 6dp below the card's previous child, so the call order sets the
     * order on screen.
     */
    private void action(String label, Runnable run) {
        Button button = ui.button(label, false, run);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = ui.dp(6);
        content.addView(button, params);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Width left for the grid: the spec width less the outer padding, capped at the card's
        // 600dp, less the card padding. At density 1 a 412-pixel spec gives 412−24=388, then
        // 388−40=348.
        int width = Math.min(MeasureSpec.getSize(widthMeasureSpec) - ui.dp(24), ui.dp(600)) - ui.dp(40);
        // Each column takes 125dp including a 10dp gap, and the added 10dp spares the last column
        // its gap: (348+10)/125 = 2. The result is capped at the profile count and floored at 1,
        // so an empty list still gets one column.
        int desired = Math.max(1, Math.min(profiles.length(), (width + ui.dp(10)) / ui.dp(125)));
        if (desired != columns) {
            columns = desired;
            // Tiles are rebuilt only when the column count changes, because each tile's row and
            // column are fixed at creation from its index.
            grid.removeAllViews();
            grid.setColumnCount(columns);
            for (int index = 0; index < profiles.length(); index += 1) {
                JSONObject profile = profiles.optJSONObject(index);
                // A non-object entry is skipped, but its index still counts, so its cell stays
                // empty.
                if (profile == null) continue;
                GridLayout.LayoutParams params = new GridLayout.LayoutParams(
                    GridLayout.spec(index / columns), GridLayout.spec(index % columns, 1f));
                params.width = 0;
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                params.setGravity(Gravity.FILL_HORIZONTAL);
                params.setMargins(ui.dp(4), ui.dp(4), ui.dp(4), ui.dp(4));
                grid.addView(tile(profile), params);
            }
        }
        // Measured after the rebuild so the new tiles take part in this pass.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private View tile(JSONObject profile) {
        String name = profile.optString("name");
        // Current means the same id as the active profile; such a tile gets the accent border and
        // the Watching now status.
        boolean current = active != null && profile.optString("id").equals(active.optString("id"));
        boolean locked = profile.optBoolean("plan_locked");
        FrameLayout tile = new FrameLayout(host);
        LinearLayout body = new LinearLayout(host);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setGravity(Gravity.CENTER);
        body.setPadding(ui.dp(8), ui.dp(22), ui.dp(8), ui.dp(18));
        tile.setBackground(ui.shape(ColorUtils.blendARGB(theme.surface, theme.text, .025f), 10,
            current ? theme.accent : theme.border));
        tile.addView(body, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        body.addView(avatar(host, ui, profile, 62), ui.dp(62), ui.dp(62));
        TextView label = ui.label(name, 15, theme.text);
        label.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        label.setGravity(Gravity.CENTER);
        label.setMaxLines(2);
        label.setEllipsize(TextUtils.TruncateAt.END);
        label.setPadding(0, ui.dp(12), 0, ui.dp(5));
        body.addView(label);
        // Status precedence: plan lock first, then PIN, then whether this is the current profile.
        String state = locked ? FrameLocale.text("Locked by plan")
            : profile.optBoolean("pin_enabled") ? FrameLocale.text("PIN protected")
            : FrameLocale.text(current ? "Watching now" : "Switch profile");
        TextView status = ui.label(state, 11, theme.muted);
        status.setGravity(Gravity.CENTER);
        body.addView(status);
        // One spoken label covers the whole tile: the name, a comma, then the status text.
        tile.setContentDescription(name + ", " + state);
        // Locked tiles cannot be focused or tapped, get no click handler and are dimmed to 62%
        // opacity.
        tile.setFocusable(!locked);
        tile.setEnabled(!locked);
        if (!locked) {
            tile.setOnClickListener(v -> choose.accept(profile, false));
            // The settings icon only appears when there is no active profile, and it passes true
            // to choose instead of false.
            if (active == null) {
                MobileEntryIcon settings = new MobileEntryIcon(host, MobileEntryIcon.Shape.SETTINGS,
                    FrameLocale.format("Profile settings for {0}", name), () -> choose.accept(profile, true));
                tile.addView(settings, new FrameLayout.LayoutParams(ui.dp(44), ui.dp(44), Gravity.TOP | Gravity.END));
            }
        } else tile.setAlpha(.62f);
        return tile;
    }

    static View avatar(FrameActivity host, MobileEntryViews ui, JSONObject profile, int size) {
        MobileTheme theme = MobileTheme.of(host);
        // The tint comes from the profile's color field and falls back to the theme accent.
        int tint = MobileTheme.color(profile, "color", theme.accent);
        FrameLayout frame = new FrameLayout(host);
        // A corner radius equal to the size plus clipping to the outline makes the badge round and
        // clips the image inside it.
        frame.setBackground(ui.shape(tint, size, 0));
        frame.setClipToOutline(true);
        String name = profile.optString("name").trim();
        // Takes the first code point rather than the first char, so a name that starts with a
        // surrogate pair keeps both halves; a blank name gives an empty letter.
        String letter = name.isEmpty() ? "" : name.substring(0, name.offsetByCodePoints(0, 1)).toUpperCase(Locale.ROOT);
        // Picks white or a dark ink, whichever contrasts more with the tint.
        int ink = ColorUtils.calculateContrast(0xffffffff, tint) > ColorUtils.calculateContrast(0xff142012, tint) ? 0xffffffff : 0xff142012;
        // The letter is 40% of the badge size and at least 12: a 62 badge gives round(24.8) = 25.
        TextView text = ui.label(letter, Math.max(12, Math.round(size * .4f)), ink);
        text.setGravity(Gravity.CENTER);
        text.setTypeface(Typeface.DEFAULT_BOLD);
        frame.addView(text, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        JSONObject preferences = profile.optJSONObject("preferences");
        // isNull is also true when the key is absent, so the image view is only added for a
        // present, non-null avatarUrl. It is added after the letter, so it draws on top of it.
        if (preferences != null && !preferences.isNull("avatarUrl")) {
            ImageView image = new ImageView(host);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            frame.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            host.bindAvatar(image, preferences.optString("avatarUrl"));
        }
        return frame;
    }
}
