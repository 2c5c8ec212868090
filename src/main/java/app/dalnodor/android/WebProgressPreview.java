package app.dalnodor.android;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;

final class WebProgressPreview extends View {
    private final MobileTheme theme;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF area = new RectF();
    private final Drawable bell;
    private final Typeface sans = Typeface.create("sans-serif", Typeface.NORMAL);

    WebProgressPreview(MobileEntryViews v) {
        super(v.activity);
        theme = MobileTheme.of(v.activity);
        // Without mutate() the tint could carry over to other uses of this drawable, which share
        // its state. The bounds are in the 385-unit design space and move down with the translate
        // in onDraw.
        bell = getContext().getDrawable(R.drawable.frame_bell).mutate();
        bell.setTint(theme.accent);
        bell.setBounds(38, 249, 58, 269);
        setRotation(-2f);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width is capped at 385dp and the height is 0.91 of the width. At density 2 that
        // gives at most 770 by 701 pixels.
        int width = Math.min(MeasureSpec.getSize(widthMeasureSpec), Math.round(385 * getResources().getDisplayMetrics().density));
        setMeasuredDimension(width, Math.round(width * 0.91f));
    }

    @Override protected void onDraw(Canvas c) {
        c.save();
        // All coordinates below are in a 385-unit-wide design space.
        c.scale(getWidth() / 385f, getWidth() / 385f);
        box(c, 1, 1, 383, 347, 15, theme.border);
        box(c, 2, 2, 381, 345, 14, theme.surface);
        box(c, 2, 2, 381, 34, 13, theme.raised);
        // This square strip hides the rounded bottom corners of the header, so only its top
        // corners stay round.
        box(c, 2, 18, 381, 18, 0, theme.raised);
        for (int index = 0; index < 3; index++) { paint.setColor(theme.border); c.drawCircle(20 + index * 10, 18, 3, paint); }
        words(c, FrameLocale.text("FRAME / YOUR LIBRARY"), 142, 21, 8f, theme.muted, sans);
        words(c, FrameLocale.text("Continue watching"), 22, 79, 19f, theme.text, sans);
        words(c, FrameLocale.text("My stuff"), 325, 79, 9f, theme.accent, sans);
        // This shift applies to everything drawn after it, including the bell.
        c.translate(0, 34);
        // The gradient overrides the box's white. It must be cleared before the circle is drawn.
        paint.setShader(new LinearGradient(0, 79, 0, 187, new int[] {0xFF624659, 0xFF9B6E62, 0xFF243C3E}, null, Shader.TileMode.CLAMP)); box(c, 22, 80, 75, 108, 6, Color.WHITE); paint.setShader(null); paint.setColor(0xFFDDA880); c.drawCircle(72, 113, 23, paint);
        words(c, FrameLocale.text("A FRAME LIBRARY"), 28, 157, 5f, 0xFFEFE6DA, sans); words(c, FrameLocale.text("Elsewhere"), 27, 175, 13f, Color.WHITE, Typeface.SERIF);
        words(c, FrameLocale.text("SERIES \u00b7 S01 E04"), 111, 98, 8f, theme.accent, sans); words(c, FrameLocale.text("Elsewhere"), 119, 123, 21f, theme.text, sans); words(c, FrameLocale.text("18 minutes left"), 111, 142, 11f, theme.muted, sans);
        box(c, 111, 151, 232, 4, 2, theme.border); box(c, 111, 151, 160, 4, 2, theme.accent);
        box(c, 111, 174, 86, 31, 6, theme.accent); words(c, FrameLocale.text("▶   Resume"), 124, 194, 10f, theme.accentText, sans);
        box(c, 21, 227, 343, 67, 9, theme.border); box(c, 22, 228, 341, 65, 8, theme.raised);
        words(c, FrameLocale.text("New episodes to watch"), 70, 252, 11f, theme.text, sans); words(c, FrameLocale.text("Updates from the series you follow."), 70, 270, 9f, theme.muted, sans);
        box(c, 329, 250, 20, 20, 10, theme.accent); words(c, "2", 336, 264, 10f, theme.accentText, sans); bell.draw(c);
        c.restore();
    }

    private void box(Canvas c, float x, float y, float width, float height, float radius, int color) {
        paint.setColor(color); area.set(x, y, x + width, y + height); c.drawRoundRect(area, radius, radius, paint);
    }

    private void words(Canvas c, String words, int x, int y, float size, int color, Typeface face) {
        paint.setColor(color); paint.setTypeface(face); paint.setTextSize(size); c.drawText(words, x, y, paint);
    }
}
