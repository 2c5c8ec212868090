/*
 * Times a 1.5-second reveal in which a slanted beam crosses the centred logo from left to right
 * and uncovers it, while the opening sound plays; the view then fades and removes itself. show
 * returns null when system animations are off. The layout, focus and window-visibility callbacks
 * all try to start the clock. On each frame, advance has paintFrame compute the state, and
 * dispatchDraw uses it to clip the logo and paint the beam. The finished flag joins the end paths,
 * so natural completion, dismiss and detachment stop frames and unbind the logo once.
 */
package app.dalnodor.android;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

// Plays a short animated logo reveal over the startup screen.
final class StartupBrandView extends FrameLayout {
  private static final int DURATION_MS = 1500;

  private final OpeningSound sound;
  private final TvBrandView logo;
  private final Paint light = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint rim = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Path aperture = new Path();
  private final Runnable nextFrame = this::advance;
  private final TvCatalogArt artwork;
  private long startTime;
  private float sweep = -0.21f;
  private float beamStrength;
  private boolean finished;

  private StartupBrandView(Activity activity, TvCatalogArt artwork) {
    super(activity);
    this.artwork = artwork;
    sound = new OpeningSound(activity);
    setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    setFocusable(false);
    // The logo box edge is 32% of the smaller screen side in dp, clamped to 100-185dp; on a
    // 360dp-wide phone that is 115.2dp, so about 115dp wide and 90dp tall.
    int edge = dp(Math.max(100, Math.min(185, Math.min(
        getResources().getConfiguration().screenWidthDp,
        getResources().getConfiguration().screenHeightDp) * 0.32f)));
    int height = Math.round(edge * 0.78f);
    GradientDrawable spotlight = new GradientDrawable();
    spotlight.setGradientType(GradientDrawable.RADIAL_GRADIENT);
    spotlight.setGradientRadius(edge * 1.62f);
    MobileTheme theme = MobileTheme.of(activity);
    spotlight.setColors(new int[]{
        CatalogArtwork.mix(theme.bg, theme.accent, 0.09f), theme.bg});
    setBackground(spotlight);
    logo = new TvBrandView(activity, artwork);
    logo.apply(theme);
    // Without a custom logo, tint the mark with the accent colour.
    if (theme.logo.isEmpty()) {
      logo.clearColorFilter();
      logo.setImageTintList(android.content.res.ColorStateList.valueOf(theme.accent));
    }
    addView(logo, new LayoutParams(edge, height, Gravity.CENTER));
    // Unit-radius glow fading from the accent to the same colour at zero alpha; dispatchDraw
    // scales it to the logo's size.
    light.setShader(new RadialGradient(0, 0, 1, theme.accent, theme.accent & 0x00ffffff,
        Shader.TileMode.CLAMP));
    int core = CatalogArtwork.mix(theme.accent, 0xffffffff, 0.58f);
    rim.setShader(new RadialGradient(0, 0, 1, core, core & 0x00ffffff,
        Shader.TileMode.CLAMP));
    // At elapsed 0 the sweep lies left of -0.12 and the beam strength is 0, so only the background
    // shows until the animation starts.
    paintFrame(0);
  }

  static boolean motionEnabled(Activity activity) {
    // Before API 26, read the animator duration scale setting directly; 0 disables motion.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) return ValueAnimator.areAnimatorsEnabled();
    return Settings.Global.getFloat(activity.getContentResolver(),
        Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f;
  }

  static StartupBrandView show(android.widget.FrameLayout destination, Activity activity,
      TvCatalogArt artwork) {
    if (!motionEnabled(activity)) return null;
    StartupBrandView view = new StartupBrandView(activity, artwork);
    destination.addView(view, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
    return view;
  }

  @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    beginWhenVisible();
  }

  @Override public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus) beginWhenVisible();
  }

  @Override protected void onWindowVisibilityChanged(int visibility) {
    super.onWindowVisibilityChanged(visibility);
    if (visibility == VISIBLE) beginWhenVisible();
  }

  private void beginWhenVisible() {
    // Starts at most once, and only when laid out, shown, in a visible window and focused; the
    // three callbacks above each retry because any of them may be the last to make this true.
    boolean ready = !finished && startTime == 0 && getWidth() != 0 && getHeight() != 0
        && isShown() && getWindowVisibility() == View.VISIBLE
        && hasWindowFocus();
    if (ready) {
      startTime = SystemClock.uptimeMillis();
      sound.play();
      postOnAnimation(nextFrame);
    }
  }

  private void advance() {
    if (finished) return;
    long now = SystemClock.uptimeMillis();
    // Progress comes from the clock rather than from frame counts, so dropped frames skip ahead
    // instead of stretching the 1500 ms run.
    long elapsed = now - startTime;
    if (elapsed >= DURATION_MS) {
      sound.finishNaturally();
      stopVisual();
      removeFromHost();
      return;
    }
    paintFrame(elapsed);
    postOnAnimation(nextFrame);
  }

  private void paintFrame(long elapsed) {
    // The sweep moves from -0.21 to 1.26 logo widths between 20 and 830 ms; at 425 ms the input is
    // 0.5, smooth gives 0.5 and sweep is 0.525, just past the logo's middle. The beam rises over
    // the first 130 ms and fades between 720 and 890 ms.
    float arrival = smooth((elapsed - 20f) / 810f);
    sweep = -0.21f + arrival * 1.47f;
    float enter = smooth(elapsed / 130f);
    float leave = smooth((elapsed - 720f) / 170f);
    beamStrength = enter * (1f - leave);
    // The logo starts 1.7% enlarged and settles to normal size between 340 and 870 ms.
    float pulse = 1f + 0.017f * (1f - smooth((elapsed - 340f) / 530f));
    logo.setScaleX(pulse);
    logo.setScaleY(pulse);
    // The whole view fades from 1180 ms and reaches zero alpha at exactly 1500 ms.
    setAlpha(1f - smooth((elapsed - 1_180f) / 320f));
    invalidate();
  }

  @Override protected void dispatchDraw(Canvas canvas) {
    float width = logo.getWidth();
    float height = logo.getHeight();
    if (width <= 0 || height <= 0) return;
    // The x of the sweep line at the logo's vertical centre, with sweep measured in logo widths
    // from its left edge.
    float left = logo.getLeft() + sweep * width;
    float top = logo.getTop();
    float center = top + height / 2f;
    // Horizontal shift per pixel of height, matching canvas.skew(0.19, 0) in the beam's
    // width-by-height unit space, so the clip edge and the beam lean the same way.
    float skew = width * 0.19f / height;
    // Past 1.12 widths the logo is drawn whole; at or below -0.12 it is not drawn at all.
    if (sweep >= 1.12f) {
      super.dispatchDraw(canvas);
    } else if (sweep > -0.12f) {
      // The 2% margin above and below exceeds the logo's growth under the pulse of at most 1.7%,
      // so scaling never cuts it off.
      float topEdge = top - height * 0.02f;
      float bottomEdge = logo.getBottom() + height * 0.02f;
      aperture.rewind();
      aperture.moveTo(0, topEdge);
      aperture.lineTo(left + (topEdge - center) * skew, topEdge);
      aperture.lineTo(left + (bottomEdge - center) * skew, bottomEdge);
      aperture.lineTo(0, bottomEdge);
      aperture.close();
      int checkpoint = canvas.save();
      // Reveal only the part of the logo left of the slanted sweep line.
      canvas.clipPath(aperture);
      super.dispatchDraw(canvas);
      canvas.restoreToCount(checkpoint);
    }
    if (beamStrength <= 0) return;
    int checkpoint = canvas.save();
    canvas.translate(left, center);
    canvas.scale(width, height);
    canvas.skew(0.19f, 0);
    light.setAlpha(Math.round(23 * beamStrength));
    lightWing(canvas, light, 0.54f, -1, 0);
    lightWing(canvas, light, 0.12f, 0, 1);
    // A narrow, brighter rim at the beam's centre.
    rim.setAlpha(Math.round(48 * beamStrength));
    lightWing(canvas, rim, 0.011f, -1, 1);
    canvas.restoreToCount(checkpoint);
  }

  private void lightWing(Canvas canvas, Paint paint, float scale, float x0, float x1) {
    int checkpoint = canvas.save();
    // The shader follows the canvas matrix, so the radial glow is squeezed along with the
    // rectangle.
    canvas.scale(scale, 1);
    // Drawn in the unit space set up by the caller.
    canvas.drawRect(x0, -1, x1, 1, paint);
    canvas.restoreToCount(checkpoint);
  }

  private static float smooth(float value) {
    float progress = Math.min(1, Math.max(0, value));
    return progress * progress * (3 - 2 * progress);
  }

  private int dp(float value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  void dismiss() {
    sound.release();
    stopVisual();
    removeFromHost();
  }

  private void removeFromHost() {
    ViewParent parent = getParent();
    if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(this);
  }

  @Override protected void onDetachedFromWindow() {
    // Detaching before the end releases the sound; after advance or dismiss, finished is already
    // set, so a sound told to finish naturally is left alone here.
    if (!finished) {
      sound.release();
      stopVisual();
    }
    super.onDetachedFromWindow();
  }

  private void stopVisual() {
    // Guarded by finished, so advance, dismiss and detachment can all reach it and the work runs
    // only once.
    if (finished) return;
    finished = true;
    removeCallbacks(nextFrame);
    artwork.unbind(logo);
  }
}
