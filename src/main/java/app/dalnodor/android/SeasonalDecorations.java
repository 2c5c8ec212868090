/*
 * Overlays the whole window with a holiday picture, but only while the cached seasonal data is
 * fresh and names a known holiday that is running now. update reads MobileTheme.seasonal and picks
 * the active holiday. It loads the SVG only when the holiday changes, sets visibility, and
 * re-posts itself on the main-thread Handler at the next start, end or cache-expiry time. While
 * resumed, requestCatalog also runs the caller's refresh callback. resume and pause start and stop
 * both timers, and close also detaches the view.
 */
package app.dalnodor.android;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Picture;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import com.caverock.androidsvg.SVG;

import java.io.InputStream;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

// Draws seasonal SVG decorations from the app's assets on top of the mobile UI.
final class SeasonalDecorations extends View {
  /**
   * Seven days in milliseconds: data whose serverTime is this old counts as stale, and serverTime
   * plus this is the latest re-check time.
   */
  private static final long CACHE_LIFETIME = 604_800_000L;
  /**
   * Five minutes: the catalog refresh period, and also how far serverTime may run ahead of the
   * device clock before the data is rejected.
   */
  private static final long REFRESH_INTERVAL = 5L * 60_000L;
  /**
   * Only occurrence ids in this set can become active, and each id is also the asset name loaded
   * as <id>.svg.
   */
  private static final Set<String> HOLIDAYS = new HashSet<>(Arrays.asList(
      "new-year", "lunar-new-year", "valentines", "cherry-blossom", "easter",
      "dragon-boat", "mid-autumn", "halloween", "thanksgiving", "christmas"));

  private final Activity activity;
  private final Runnable refreshCatalog;
  private final Handler clock = new Handler(Looper.getMainLooper());
  private final Paint opacity = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Runnable boundary = this::update;
  private final Runnable refresh = this::requestCatalog;
  private Picture picture;
  private String holiday = "";
  private boolean resumed;
  private boolean allowed;

  private SeasonalDecorations(Activity activity, Runnable refreshCatalog) {
    super(activity);
    this.activity = activity;
    this.refreshCatalog = refreshCatalog;
    setTag("frame-seasonal-decorations");
    // Not focusable, clickable or read by accessibility, so touches and focus go to the UI
    // beneath; it starts hidden until update finds a picture.
    setFocusable(false);
    setFocusableInTouchMode(false);
    setClickable(false);
    setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    setVisibility(View.GONE);
  }

  static SeasonalDecorations attach(Activity activity, Runnable refreshCatalog) {
    SeasonalDecorations decorations = new SeasonalDecorations(activity, refreshCatalog);
    ((android.widget.FrameLayout) activity.getWindow().getDecorView()).addView(
        decorations, new android.widget.FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    return decorations;
  }

  void allow(boolean allowed) {
    this.allowed = allowed;
    update();
  }

  void resume() {
    resumed = true;
    update();
    requestCatalog();
  }

  void pause() {
    resumed = false;
    clock.removeCallbacksAndMessages(null);
    setVisibility(View.GONE);
  }

  void close() {
    pause();
    ViewParent parent = getParent();
    if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(this);
    picture = null;
  }

  private void requestCatalog() {
    // Dropping any queued refresh first keeps calls from resume and from the timer from leaving
    // two refresh loops running.
    clock.removeCallbacks(refresh);
    if (!resumed) return;
    refreshCatalog.run();
    clock.postDelayed(refresh, REFRESH_INTERVAL);
  }

  void update() {
    // Only one boundary check is queued at a time; each update replaces the previous one.
    clock.removeCallbacks(boundary);
    long now = System.currentTimeMillis();
    JSONObject seasonal = MobileTheme.seasonal(activity);
    String active = activeHoliday(seasonal, now);
    if (!active.equals(holiday)) {
      holiday = active;
      picture = null;
      if (!holiday.isEmpty()) {
        // A missing or unreadable asset leaves picture null, so the view stays hidden until the
        // active holiday changes.
        try (InputStream input = getResources().getAssets().open(holiday + ".svg")) {
          // Rendered at a fixed 320x200 size; drawCorner scales it.
          picture = SVG.getFromInputStream(input).renderToPicture(320, 200);
        } catch (Exception ignored) {}
      }
    }
    setVisibility(resumed && allowed && picture != null ? View.VISIBLE : View.GONE);
    invalidate();
    if (resumed) {
      long next = nextBoundary(seasonal, now);
      // Example: with serverTime an hour ago and one occurrence ending in two hours, next is now
      // plus 7,200,000 ms, so update runs again then; the 50 ms floor spaces out re-checks when a
      // boundary is only just ahead.
      if (next > now) clock.postDelayed(boundary, Math.max(50L, next - now));
    }
  }

  static String activeHoliday(JSONObject seasonal, long now) {
    if (!fresh(seasonal, now)) return "";
    JSONArray occurrences = seasonal.optJSONArray("occurrences");
    // Lists with more than 80 entries are ignored.
    if (occurrences == null || occurrences.length() > 80) return "";
    for (int i = 0; i < occurrences.length(); i++) {
      JSONObject item = occurrences.optJSONObject(i);
      if (item == null) continue;
      String id = item.optString("id");
      long starts = timestamp(item.optString("startsAt"));
      long ends = timestamp(item.optString("endsAt"));
      // The first qualifying entry in list order wins: the start must parse, now must lie in the
      // half-open range from start to end, and an unparsable end (0) never matches.
      if (HOLIDAYS.contains(id) && starts > 0 && starts <= now && now < ends) return id;
    }
    return "";
  }

  private static boolean fresh(JSONObject seasonal, long now) {
    if (seasonal == null) return false;
    long cached = timestamp(seasonal.optString("serverTime"));
    // Fresh means serverTime parsed, is at most five minutes ahead of the device clock, and is
    // less than seven days old.
    return cached > 0 && cached <= now + REFRESH_INTERVAL && now - cached < CACHE_LIFETIME;
  }

  static long nextBoundary(JSONObject seasonal, long now) {
    if (!fresh(seasonal, now)) return 0;
    long next = timestamp(seasonal.optString("serverTime")) + CACHE_LIFETIME;
    JSONArray occurrences = seasonal.optJSONArray("occurrences");
    if (occurrences == null || occurrences.length() > 80) return next;
    for (int i = 0; i < occurrences.length(); i++) {
      JSONObject item = occurrences.optJSONObject(i);
      if (item == null) continue;
      for (String key : new String[]{"startsAt", "endsAt"}) {
        long value = timestamp(item.optString(key));
        if (value > now) next = Math.min(next, value);
      }
    }
    return next;
  }

  private static long timestamp(String value) {
    // Accepts only the exact 24-character UTC form with milliseconds and a trailing Z; anything
    // else, including a missing key, gives 0, which callers treat as invalid.
    if (value.length() != 24) return 0;
    SimpleDateFormat formatter = new SimpleDateFormat(
        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    formatter.setLenient(false);
    ParsePosition position = new ParsePosition(0);
    Date parsed = formatter.parse(value, position);
    return parsed == null || position.getIndex() != value.length() ? 0 : parsed.getTime();
  }

  @Override protected void onDraw(Canvas canvas) {
    if (picture == null) return;
    float density = getResources().getDisplayMetrics().density;
    boolean wide = getResources().getConfiguration().screenWidthDp >= 600;
    WindowInsets insets = getRootWindowInsets();
    // Keep clear of the top system inset.
    float topInset = insets == null ? 0 : insets.getSystemWindowInsetTop();
    float desired = wide ? 248 * density : 162 * density;
    // Example on a 1080-pixel-wide phone at density 2.625: desired is 425.25 and 39% of the width
    // is 421.2, so width is 421.2 and x is 700.8, leaving 16dp of the picture off the right edge.
    float width = Math.min(getWidth() * (wide ? 0.25f : 0.39f), desired);
    // Push the decoration 16dp past the right edge.
    float inset = 16 * density;
    float x = getWidth() - width + inset;
    float y = topInset + (wide ? 0 : 52 * density);
    drawCorner(canvas, x, y, width, true, MobileTheme.of(activity).light ? 100 : 118);
    if (wide) {
      drawCorner(canvas, -width * 0.37f, getHeight() - width * 0.34f,
          width * 0.8f, false, MobileTheme.of(activity).light ? 65 : 76);
    }
  }

  private void drawCorner(Canvas canvas, float x, float y, float width,
      boolean flipped, int alpha) {
    int checkpoint = canvas.save();
    canvas.translate(x, y);
    float zoom = width / 320f;
    canvas.scale(zoom, zoom);
    // Mirror horizontally within the 320x200 picture.
    if (flipped) {
      canvas.translate(320, 0);
      canvas.scale(-1, 1);
    }
    opacity.setAlpha(alpha);
    // Drawing into a layer applies the alpha to the picture as a whole, so overlapping shapes
    // don't show through each other.
    int layer = canvas.saveLayer(0, 0, 320, 200, opacity);
    canvas.drawPicture(picture);
    canvas.restoreToCount(layer);
    canvas.restoreToCount(checkpoint);
  }
}
