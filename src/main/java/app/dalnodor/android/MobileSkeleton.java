/*
 * Draws a loading placeholder of three rounded bars. When the animator scale is above zero, it
 * paints them with a gradient that slides left to right, redrawing about every 32 ms while
 * visible. The gradient is rebuilt whenever the size changes, and onDraw shifts it through a
 * reused matrix on each frame.
 */
package app.dalnodor.android;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;

import androidx.core.graphics.ColorUtils;

// Loading placeholder: three rounded bars with a gleam sweeping across; when
// system animations are turned off, the bars stay still.
final class MobileSkeleton extends View {
    private final MobileTheme theme;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix matrix = new Matrix();
    private final boolean animate;
    private LinearGradient gleam;

    MobileSkeleton(final Activity activity) {
        super(activity);
        theme = MobileTheme.of(activity);
        // An animator duration scale of 0 means animations are off; the default of 1 treats an
        // unset value as on.
        animate = Settings.Global.getFloat(
            activity.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1) > 0;
        setContentDescription(FrameLocale.text("Loading"));
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    @Override
    protected void onSizeChanged(final int width, final int height, final int oldWidth, final int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // The gradient starts one width left of the view, and CLAMP fills everything outside it
        // with the plain bar colour, so at offset 0 no gleam shows.
        if (width > 0) gleam = new LinearGradient(-width, 0, 0, 0,
            new int[]{theme.raised, ColorUtils.blendARGB(theme.raised, theme.muted, .18f), theme.raised},
            new float[]{0f, .55f, 1f}, Shader.TileMode.CLAMP);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) return;
        if (animate && gleam != null) {
            long now = SystemClock.uptimeMillis() % 1600L;
            // The offset runs from 0 to twice the width every 1600 ms; at 800 ms it equals one
            // width, which puts the bright 55% stop 55% of the way across.
            matrix.setTranslate(now / 1600f * width * 2f, 0);
            gleam.setLocalMatrix(matrix);
            paint.setShader(gleam);
        } else paint.setColor(theme.raised);
        // Three bars of 22% height, each with a 6.5% gap above it, take 85.5% of the height; the
        // middle bar is 83% wide.
        float gap = height * .065f;
        float barHeight = height * .22f;
        float barTop = gap;
        for (int row = 0; row < 3; row += 1) {
            float fill = row == 1 ? .83f : 1f;
            float radius = barHeight * .25f;
            canvas.drawRoundRect(0, barTop, width * fill, barTop + barHeight, radius, radius, paint);
            barTop += barHeight + gap;
        }
        // Schedules the next frame only while the view is shown and its window is visible, so the
        // loop stops when hidden.
        if (animate && isShown() && getWindowVisibility() == VISIBLE) postInvalidateDelayed(32L);
    }
}
