/*
 * Fills the appearance part of a settings screen: a theme row, two player-style cards, a
 * subtitle-size row with a live sample, and two effect toggles, each added to settings.body in
 * order. Stored values are read from settings.prefs, and changes go through settings.preference()
 * or MobileTheme.choose(). Preview draws the small landscape used in the cards and in the subtitle
 * sample, optionally with player controls in the cinema or dock layout.
 */
package app.dalnodor.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

final class MobileAppearance {
    private final MobileSettings settings;

    MobileAppearance(MobileSettings settings) {
        this.settings = settings;
    }

    void render() {
        String selected = MobileTheme.choice(settings.host);
        JSONArray themes = MobileTheme.catalog(settings.host);
        String label = FrameLocale.text("Device preference (default)");
        // For a named theme, the label starts as the raw id and becomes the catalog name when an
        // entry matches. If several entries match, the last one wins.
        if (!selected.equals("system")) {
            label = selected;
            for (int i = 0; i < themes.length(); i++) {
                JSONObject theme = themes.optJSONObject(i);
                if (theme != null && selected.equals(MobilePanel.string(theme, "id")))
                    label = MobilePanel.string(theme, "name");
            }
        }
        settings.row(
                FrameLocale.format("Theme · {0}", label),
                () -> pickTheme(MobileTheme.catalog(settings.host)));

        settings.section(FrameLocale.text("Player appearance"));
        settings.note(FrameLocale.text("Choose how the full player’s controls look for this profile."));
        LinearLayout row = new LinearLayout(settings.host);
        settings.body.addView(row);
        // Any stored value other than "cinema" or "dock" leaves both cards unselected.
        String current = settings.prefs.optString("playerAppearance", "cinema");
        addChoice(row, "cinema", FrameLocale.text("Cinema overlay"),
                FrameLocale.text("Open controls over a soft gradient, with more room for the picture."), current);
        addChoice(row, "dock", FrameLocale.text("Floating dock"),
                FrameLocale.text("Keep the controls together in a floating panel over the picture."), current);

        settings.section(FrameLocale.text("Subtitle size"));
        final String[] keys = {"small", "medium", "large", "extra-large"};
        final String[] labels = {
                FrameLocale.text("Small"),
                FrameLocale.text("Medium (default)"),
                FrameLocale.text("Large"),
                FrameLocale.text("Extra large")
        };
        // An unknown stored size maps to index 1 (medium). The keys, the labels and the text sizes
        // below share the same index positions.
        int selectedSize = Arrays.asList(keys).indexOf(settings.prefs.optString("subtitleSize", "medium"));
        if (selectedSize < 0) selectedSize = 1;
        settings.row(FrameLocale.format("Subtitle size · {0}", labels[selectedSize]),
                () -> settings.pick(FrameLocale.text("Subtitle size"), labels,
                        pickedSize -> settings.preference("subtitleSize", keys[pickedSize], false)));
        FrameLayout sample = new FrameLayout(settings.host);
        sample.setBackground(settings.outline(0xff152022, settings.theme.border, 10));
        sample.setClipToOutline(true);
        sample.addView(new Preview(settings.host, false, false),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView line = new TextView(settings.host);
        line.setGravity(Gravity.CENTER);
        line.setTypeface(Typeface.DEFAULT_BOLD);
        line.setTextColor(Color.WHITE);
        line.setShadowLayer(3f, 0f, 1f, Color.BLACK);
        // The sample text size follows the selection: large is index 2 and gives 25 sp.
        line.setTextSize(new int[]{15, 20, 25, 30}[selectedSize]);
        line.setText(FrameLocale.text("Make yourself at home."));
        sample.addView(line, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        settings.body.addView(sample, ViewGroup.LayoutParams.MATCH_PARENT, settings.dp(86));
        settings.note(FrameLocale.text("Applies to text subtitles. Image-based subtitles keep their original size."));

        settings.toggle(FrameLocale.text("Cool animations"),
                FrameLocale.text("Spinning discs and vintage tape reels when you hover over content."),
                "coolAnimations", true);
        settings.toggle(FrameLocale.text("Popcorn effect"),
                FrameLocale.text("A popcorn burst and crunch sound when you press Play for a movie or episode."),
                "popcornEffects", false);
        settings.note(FrameLocale.text("Your device’s reduced-motion setting turns both effects and the popcorn sound off."));
    }

    private void pickTheme(JSONArray themes) {
        // ids and names are parallel lists, and the picker index selects from both; "system" is
        // always at index 0.
        ArrayList<String> ids = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        ids.add("system");
        names.add(FrameLocale.text("Device preference (default)"));
        for (int i = 0; i < themes.length(); i++) {
            JSONObject theme = themes.optJSONObject(i);
            // Entries without an id are left out of both lists.
            if (theme != null && !MobilePanel.string(theme, "id").isEmpty()) {
                ids.add(MobilePanel.string(theme, "id"));
                names.add(MobilePanel.string(theme, "name"));
            }
        }
        // The fallback dark and light choices appear only when the catalog is empty, not when
        // every entry was skipped.
        if (themes.length() == 0) {
            ids.add("dark");
            names.add(FrameLocale.text("Dark Frame"));
            ids.add("light");
            names.add(FrameLocale.text("Light Frame"));
        }
        // Saves the choice, closes the panel, and then asks the host to redraw with the new theme.
        settings.pick(FrameLocale.text("Theme"), names.toArray(new String[0]), index -> {
            MobileTheme.choose(settings.host, ids.get(index));
            settings.closePanel();
            settings.host.showUpdatedTheme();
        });
    }

    private void addChoice(LinearLayout row, String id, String name, String description, String current) {
        boolean selected = current.equals(id);
        boolean dock = id.equals("dock");
        LinearLayout card = new LinearLayout(settings.host);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(settings.dp(10), settings.dp(10), settings.dp(10), settings.dp(11));
        card.setBackground(settings.outline(settings.theme.surface,
                selected ? settings.theme.accent : settings.theme.border, 16));
        card.setSelected(selected);
        card.setFocusable(true);
        card.setContentDescription(name);
        // selected is fixed when the card is built, so clicking the card that is already chosen
        // does nothing.
        card.setOnClickListener(clicked -> {
            if (!selected) settings.preference("playerAppearance", id, false);
        });
        // Width 0 with weight 1 splits the row equally between the two cards.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        // Only the dock card, which is added second, gets a start margin, leaving an 8 dp gap
        // between the cards.
        if (dock) params.setMarginStart(settings.dp(8));
        row.addView(card, params);

        FrameLayout sample = new FrameLayout(settings.host);
        sample.setBackground(settings.shape(0xff213237));
        sample.setClipToOutline(true);
        sample.addView(new Preview(settings.host, dock, true));
        card.addView(sample, ViewGroup.LayoutParams.MATCH_PARENT, settings.dp(80));

        View selectedMarker = new View(settings.host);
        selectedMarker.setBackground(settings.outline(selected ? settings.theme.accent : settings.theme.surface,
                selected ? settings.theme.accent : settings.theme.border, 20));
        FrameLayout.LayoutParams markerParams = new FrameLayout.LayoutParams(settings.dp(13),
                settings.dp(13), Gravity.TOP | Gravity.START);
        markerParams.setMargins(settings.dp(6), settings.dp(6), 0, 0);
        sample.addView(selectedMarker, markerParams);

        TextView title = new TextView(settings.host);
        title.setText(name);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(settings.theme.text);
        title.setTextSize(15);
        title.setPadding(0, settings.dp(10), 0, settings.dp(5));
        card.addView(title);
        TextView details = new TextView(settings.host);
        details.setText(description);
        details.setTextColor(settings.theme.muted);
        details.setTextSize(12);
        card.addView(details);
    }

    /**
     * Draws a stylized landscape and, when controls is true, simplified player controls. Every
     * shape is placed at fixed fractions of the view's size, so the preview scales to any card.
     */
    private static final class Preview extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final boolean dock;
        final boolean controls;
        /**
         * Rebuilt in onSizeChanged; it stays null until a nonzero width is reported.
         */
        RadialGradient sky;

        Preview(Context context, boolean dock, boolean controls) {
            super(context);
            this.dock = dock;
            this.controls = controls;
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            // The gradient is centered at 72% of the width and 30% of the height, with a radius of
            // 90% of the width and color stops at 0, 40% and 100%.
            if (width > 0) sky = new RadialGradient(width * 0.72f, height * 0.30f, width * 0.90f,
                    new int[]{0xffc79d65, 0xff58756c, 0xff273e43},
                    new float[]{0f, 0.40f, 1f}, Shader.TileMode.CLAMP);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int width = getWidth();
            int height = getHeight();
            // Fills the background with the gradient, then clears the shader so the later shapes
            // use plain colors.
            paint.setShader(sky);
            canvas.drawRect(0, 0, width, height, paint);
            paint.setShader(null);
            // The hill outline runs from the bottom-left up to 56% height, dips to 67%, rises to
            // 19% at the right edge, and closes along the bottom.
            Path hills = new Path();
            hills.moveTo(0, height);
            hills.lineTo(width * 0.42f, height * 0.56f);
            hills.lineTo(width * 0.50f, height * 0.67f);
            hills.lineTo(width, height * 0.19f);
            hills.lineTo(width, height);
            hills.close();
            paint.setColor(0xff173035);
            canvas.drawPath(hills, paint);
            // The subtitle sample passes controls as false and shows only the scenery.
            if (!controls) return;
            paint.setColor(0xccffffff);
            canvas.drawRoundRect(width * 0.21f, height * 0.18f, width * 0.45f,
                    height * 0.225f, 2, 2, paint);
            canvas.drawCircle(width * 0.90f, height * 0.20f, height * 0.04f, paint);
            // For example, at width 200 the cinema layout insets 12 on each side. The dock layout
            // starts at 24 and 176, and the panel padding below moves the bar to 32 and 168.
            float left = dock ? width * 0.12f : width * 0.06f;
            float right = width - (dock ? width * 0.12f : width * 0.06f);
            if (dock) {
                paint.setColor(0xd513191b);
                canvas.drawRoundRect(left, height * 0.60f, right, height * 0.93f,
                        8, 8, paint);
                left += width * 0.04f;
                right -= width * 0.04f;
            }
            paint.setColor(0x66ffffff);
            canvas.drawRect(left, height * 0.70f, right, height * 0.735f, paint);
            paint.setColor(0xffbce66b);
            // The played portion fills 40% of the bar; at width 200 in the cinema layout, it runs
            // from 12 to 82.4.
            canvas.drawRect(left, height * 0.70f, left + (right - left) * 0.40f,
                    height * 0.735f, paint);
            paint.setColor(0xffffffff);
            // Four button dots are placed relative to the bar ends, two near each side.
            float[] centers = {
                    left + width * 0.03f,
                    left + width * 0.10f,
                    right - width * 0.09f,
                    right - width * 0.02f
            };
            for (float center : centers) canvas.drawCircle(center, height * 0.835f, height * 0.026f, paint);
        }
    }
}
