/*
 * Draws a decorative, slightly tilted mock-up of a library screen: a window frame, a "continue
 * watching" card with a progress bar and a resume button, and a notification card with a bell and
 * a badge. All drawing uses one shared Paint and a fixed 385-unit-wide design space. That space is
 * scaled to the view's measured width.
 */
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

/**
 * Paint and RectF are reused on every draw, so each helper sets the colour it needs before
 * drawing.
 */
final class WebProgressPreview extends View {
    private final MobileTheme theme;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF area = new RectF();
    private final Drawable bell;
    private final Typeface sans = Typeface.create("sans-serif", Typeface.NORMAL);

    WebProgressPreview(MobileEntryViews views) {
        super(views.activity);
        theme = MobileTheme.of(views.activity);
        // The drawable is mutated so that tinting it does not change other users of the same
        // resource. Its bounds are in design units, and the later translate moves it down 34
        // units.
        bell = getContext().getDrawable(R.drawable.frame_bell).mutate();
        bell.setTint(theme.accent);
        bell.setBounds(38, 249, 58, 269);
        setRotation(-2f);
        // The view is only an illustration, so accessibility services skip it.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width is capped at 385 dp. At density 2 this gives 770 px and a height of round(770
        // × 0.91) = 701.
        int width = Math.min(MeasureSpec.getSize(widthMeasureSpec), Math.round(385 * getResources().getDisplayMetrics().density));
        setMeasuredDimension(width, Math.round(width * 0.91f));
    }

    @Override protected void onDraw(Canvas canvas) {
        canvas.save();
        // The same scale is used on both axes. A 770 px width gives a factor of 2, which keeps the
        // 385-unit layout in proportion.
        canvas.scale(getWidth() / 385f, getWidth() / 385f);
        box(canvas, 1, 1, 383, 347, 15, theme.border);
        box(canvas, 2, 2, 381, 345, 14, theme.surface);
        // The top bar has all four corners rounded, and the next rectangle squares off its lower
        // half, so only the top corners stay rounded.
        box(canvas, 2, 2, 381, 34, 13, theme.raised);
        box(canvas, 2, 18, 381, 18, 0, theme.raised);
        for (int index = 0; index < 3; index++) { paint.setColor(theme.border); canvas.drawCircle(20 + index * 10, 18, 3, paint); }
        words(canvas, FrameLocale.text("FRAME / YOUR LIBRARY"), 142, 21, 8f, theme.muted, sans);
        words(canvas, FrameLocale.text("Continue watching"), 22, 79, 19f, theme.text, sans);
        words(canvas, FrameLocale.text("My stuff"), 325, 79, 9f, theme.accent, sans);
        // Everything below the title bar is drawn 34 units lower than its listed y coordinate.
        canvas.translate(0, 34);
        // While the shader is set, it replaces the paint colour. It must be cleared afterwards, or
        // later shapes would also be filled with the gradient.
        paint.setShader(new LinearGradient(0, 79, 0, 187, new int[] {0xFF624659, 0xFF9B6E62, 0xFF243C3E}, null, Shader.TileMode.CLAMP)); box(canvas, 22, 80, 75, 108, 6, Color.WHITE); paint.setShader(null); paint.setColor(0xFFDDA880); canvas.drawCircle(72, 113, 23, paint);
        words(canvas, FrameLocale.text("A FRAME LIBRARY"), 28, 157, 5f, 0xFFEFE6DA, sans); words(canvas, FrameLocale.text("Elsewhere"), 27, 175, 13f, Color.WHITE, Typeface.SERIF);
        words(canvas, FrameLocale.text("SERIES \u00b7 S01 E04"), 111, 98, 8f, theme.accent, sans); words(canvas, FrameLocale.text("Elsewhere"), 119, 123, 21f, theme.text, sans); words(canvas, FrameLocale.text("18 minutes left"), 111, 142, 11f, theme.muted, sans);
        // The accent fill is 160 of the 232-unit track, so it shows about 69% progress.
        box(canvas, 111, 151, 232, 4, 2, theme.border); box(canvas, 111, 151, 160, 4, 2, theme.accent);
        box(canvas, 111, 174, 86, 31, 6, theme.accent); words(canvas, FrameLocale.text("▶   Resume"), 124, 194, 10f, theme.accentText, sans);
        box(canvas, 21, 227, 343, 67, 9, theme.border); box(canvas, 22, 228, 341, 65, 8, theme.raised);
        words(canvas, FrameLocale.text("New episodes to watch"), 70, 252, 11f, theme.text, sans); words(canvas, FrameLocale.text("Updates from the series you follow."), 70, 270, 9f, theme.muted, sans);
        box(canvas, 329, 250, 20, 20, 10, theme.accent); words(canvas, "2", 336, 264, 10f, theme.accentText, sans); bell.draw(canvas);
        canvas.restore();
    }

    private void box(Canvas canvas, float x, float y, float width, float height, float radius, int color) {
        paint.setColor(color); area.set(x, y, x + width, y + height); canvas.drawRoundRect(area, radius, radius, paint);
    }

    private void words(Canvas canvas, String words, int x, int y, float size, int color, Typeface face) {
        // The typeface and size stay on the shared paint, and box leaves them alone because it
        // only sets the colour.
        paint.setColor(color); paint.setTypeface(face); paint.setTextSize(size); canvas.drawText(words, x, y, paint);
    }
}
