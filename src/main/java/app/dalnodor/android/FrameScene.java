package app.dalnodor.android;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

final class FrameScene extends LinearLayout {
    FrameScene(MobileEntryViews ui, boolean tablet) {
        super(ui.activity);
        Activity activity = ui.activity;
        MobileTheme theme = MobileTheme.of(activity);
        setOrientation(VERTICAL);
        int padding = ui.dp(tablet ? 24 : 18);
        setPadding(padding, padding, padding, padding);
        GradientDrawable shape = backdrop(theme);
        shape.setCornerRadius(ui.dp(tablet ? 20 : 16));
        shape.setStroke(ui.dp(1), theme.border);
        setBackground(shape);

        ImageView logo = ui.logo();
        addView(logo,
                new LayoutParams(ui.dp(tablet ? 78 : 49), ui.dp(tablet ? 60 : 38)));
        // On tablets, this zero-height spacer with weight 1 takes a share of the spare vertical
        // space and pushes the text block away from the logo.
        if (tablet) addView(new View(activity), new LayoutParams(1, 0, 1f));

        space(ui, ui.eyebrow(FrameLocale.text("YOUR IPTV, ALL IN ONE PLACE"), tablet ? 9 : 8),
                tablet ? 32 : 16);
        String introText = FrameLocale.text(tablet ? "Your channels.\nYour profiles.\n"
                : "Your channels. Your profiles.\n");
        SpannableString message = new SpannableString(
                FrameLocale.format("{0}Your place to watch.", introText));
        // Only the text after the intro is colored: the span starts at introText.length(), so the
        // intro keeps theme.text and the rest gets the accent. This depends on the formatted
        // message beginning with introText.
        message.setSpan(new ForegroundColorSpan(theme.accent), introText.length(),
                message.length(), 0);
        TextView title = ui.label("", tablet ? 38 : 26, theme.text);
        title.setTypeface(ui.heading);
        title.setText(message);
        title.setIncludeFontPadding(false);
        title.setLineSpacing(0f, 1.13f);
        space(ui, title, tablet ? 17 : 11);
        TextView detail = ui.label(FrameLocale.text(
                        "Bring your IPTV subscription. Keep your favorites, watch progress and profile preferences together."),
                tablet ? 13 : 11, theme.muted);
        detail.setLineSpacing(0f, 1.4f);
        // 30 / 2 is integer division, so tablets get a 15 dp top margin.
        space(ui, detail, tablet ? 30 / 2 : 10);

        if (tablet) {
            WebProgressPreview preview = new WebProgressPreview(ui);
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            params.topMargin = ui.dp(27);
            addView(preview, params);
            addView(new View(activity), new LayoutParams(1, 0, 1f));
        }

        space(ui, ui.label(FrameLocale.text("© FRAME 2026"), tablet ? 10 : 8, theme.muted),
                tablet ? 24 : 14);
    }

    private void space(MobileEntryViews ui, View view, int top) {
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = ui.dp(top);
        addView(view, params);
    }

    /**
     * The first two stops are both the surface color, so the first half of the top-left to
     * bottom-right run stays flat. The third stop mixes in 6.5% accent, so the tint grows only
     * toward the bottom-right corner.
     */
    static GradientDrawable backdrop(MobileTheme theme) {
        return new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{
                theme.surface, theme.surface,
                ColorUtils.blendARGB(theme.surface, theme.accent, 0.065f)
        });
    }
}
