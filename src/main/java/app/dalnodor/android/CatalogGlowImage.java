/*
 * Draws a blurred, faded copy of the shown bitmap behind a card. drawGlow builds a small blurred
 * bitmap from the image once, caches it in glow, and stretches it over a rectangle larger than the
 * content view. active and clearGlow drive the opacity, either directly or through a
 * ValueAnimator, and each opacity change repaints the card and its parent. The cache is dropped
 * when the image changes or opacity reaches zero, so the blur is rebuilt on the next draw that
 * needs it.
 */
package app.dalnodor.android;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

/** Soft external glow drawn around a card from its image. */
final class CatalogGlowImage extends ImageView {
  private static final int SIZE = 22;
  private static final int BORDER = 3;
  /**
   * Binomial kernel whose taps sum to 64, so the two-dimensional weight of a full kernel is 64 ×
   * 64 = 4096.
   */
  private static final int[] WEIGHTS = {1, 6, 15, 20, 15, 6, 1};
  private static final int SAMPLES = 16;

  private final View card;
  private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
  private final RectF destination = new RectF();
  private Bitmap glow;
  private ValueAnimator fade;
  private boolean active;
  private float opacity;

  CatalogGlowImage(Context context, View card) {
    super(context);
    this.card = card;
  }

  boolean showing() {
    // True while the glow is on, and also while a fade-out still has opacity left.
    return active || opacity > 0f;
  }

  void active(boolean activeState, boolean animated) {
    // Returns early when the state is unchanged. The exception is an instant change requested
    // while a fade is running: that fade is cancelled and opacity snaps to the target.
    if (active == activeState && (animated || fade == null || !fade.isRunning())) return;
    if (fade != null) fade.cancel();
    active = activeState;
    float target = activeState ? 1f : 0f;
    if (!animated || !isAttachedToWindow() || opacity == target) {
      setOpacity(target);
      return;
    }
    fade = ValueAnimator.ofFloat(opacity, target);
    fade.setInterpolator(new DecelerateInterpolator());
    // Duration scales with the distance left to cover: fading in from 0.4 takes round(180 × 0.6) =
    // 108 ms.
    fade.setDuration(Math.round(180f * Math.abs(target - opacity)));
    fade.addUpdateListener(animation -> setOpacity((Float) animation.getAnimatedValue()));
    fade.start();
  }

  void clearGlow() {
    if (fade != null) fade.cancel();
    active = false;
    setOpacity(0f);
  }

  private void setOpacity(float next) {
    opacity = next;
    // Zero opacity frees the cached blur, and drawGlow rebuilds it when the glow shows again.
    if (next == 0f) glow = null;
    paint.setAlpha(Math.round(255f * next));
    card.invalidate();
    ViewParent parent = card.getParent();
    // The glow rectangle reaches past the content's bounds, so the parent is invalidated as well.
    if (parent instanceof View) ((View) parent).invalidate();
  }

  @Override
  public void setImageDrawable(Drawable drawable) {
    super.setImageDrawable(drawable);
    glow = null;
    // A new image invalidates the cached blur; the card is only repainted when the glow is
    // visible.
    if (showing()) card.invalidate();
  }

  void drawGlow(Canvas canvas, View content) {
    // Only bitmap drawables produce a glow; any other drawable draws nothing.
    if (opacity == 0f || !(getDrawable() instanceof BitmapDrawable)) return;
    Bitmap image = ((BitmapDrawable) getDrawable()).getBitmap();
    if (glow == null) glow = blur(image);
    // 0.1875 equals BORDER / SAMPLES (3 / 16), so the glow's central 16 samples line up with the
    // content. A 200-pixel-wide content gets 37.5 pixels of glow on each side.
    float inset = content.getWidth() * 0.1875f;
    float vertical = content.getHeight() * 0.1875f;
    destination.set(
        content.getLeft() - inset,
        content.getTop() - vertical,
        content.getRight() + inset,
        content.getBottom() + vertical);
    canvas.drawBitmap(glow, null, destination, paint);
  }

  private static Bitmap blur(Bitmap source) {
    Bitmap scaled = Bitmap.createScaledBitmap(source, SAMPLES, SAMPLES, true);
    // The output is 22 pixels wide: the 16 samples plus a 3-pixel margin on each side, into which
    // the 7-tap kernel spreads.
    int width = SAMPLES + 2 * BORDER;
    int[] colors = new int[SAMPLES * SAMPLES];
    scaled.getPixels(colors, 0, SAMPLES, 0, 0, SAMPLES, SAMPLES);
    int[] blurred = new int[width * width];
    for (int y = 0; y < width; y++) {
      for (int x = 0; x < width; x++) {
        int alpha = 0;
        int red = 0;
        int green = 0;
        int blue = 0;
        // Gather every sample that the 7-tap kernel places on this output pixel.
        for (int sy = Math.max(0, y - 2 * BORDER); sy <= Math.min(y, SAMPLES - 1); sy++) {
          for (int sx = Math.max(0, x - 2 * BORDER); sx <= Math.min(x, SAMPLES - 1); sx++) {
            int color = colors[sy * SAMPLES + sx];
            // Each weight is multiplied by the sample's alpha, so transparent samples add nothing
            // and the colour is an alpha-weighted average. The sums stay within int range, at most
            // 4096 × 255 × 255.
            int weight = WEIGHTS[y - sy] * WEIGHTS[x - sx] * Color.alpha(color);
            alpha += weight;
            red += Color.red(color) * weight;
            green += Color.green(color) * weight;
            blue += Color.blue(color) * weight;
          }
        }
        // Pixels that no sample reaches keep the array's zero, which is fully transparent.
        if (alpha == 0) continue;
        // Colour channels are divided by the alpha-weighted total, brightened by 1.25 and clamped
        // at 255.
        blurred[y * width + x] = Color.argb(
            // 0.65 of the alpha, normalised by the total kernel weight of 4096.
            Math.round(alpha * 0.0001586914f),
            Math.min(255, Math.round(red * 1.25f / alpha)),
            Math.min(255, Math.round(green * 1.25f / alpha)),
            Math.min(255, Math.round(blue * 1.25f / alpha)));
      }
    }
    return Bitmap.createBitmap(blurred, width, width, Bitmap.Config.ARGB_8888);
  }
}
