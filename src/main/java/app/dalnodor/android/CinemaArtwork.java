/*
 * Draws one of two animated pictures from bundled bitmaps: a spinning disc, or a tilted tape shell
 * whose two reels turn. The angle is derived from the time passed in. draw expects the canvas
 * origin at the picture's centre, and it leaves the canvas rotated and translated when it returns.
 */
package app.dalnodor.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;

/** Bitmap artwork of a spinning disc or a video tape with turning reels. */
final class CinemaArtwork {
  static final float WIDTH = 165f;
  static final float TAPE_HEIGHT = 100f;
  private static final float REEL_RADIUS = 13.234375f;
  private static final RectF DISC = new RectF(-82.5f, -82.5f, 82.5f, 82.5f);
  private static final RectF SHELL = new RectF(-36f, -20f, 201f, 156f);
  private static final RectF REEL = new RectF(
      -REEL_RADIUS, -REEL_RADIUS, REEL_RADIUS, REEL_RADIUS);

  private final Bitmap disc;
  private final Bitmap shell;
  private final Bitmap reel;
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

  CinemaArtwork(Context context) {
    disc = bitmap(context, R.drawable.cinema_disc);
    shell = bitmap(context, R.drawable.cinema_vhs);
    reel = bitmap(context, R.drawable.cinema_reel);
  }

  private static Bitmap bitmap(Context context, int resource) {
    Bitmap bitmap = ((BitmapDrawable) context.getDrawable(resource)).getBitmap();
    // Mipmaps keep the bitmaps smooth when they are drawn much smaller than their source size.
    bitmap.setHasMipMap(true);
    return bitmap;
  }

  /** Draws the disc, or the tilted tape, centred on the origin and animated by time. */
  void draw(Canvas canvas, boolean videoStore, long time) {
    if (!videoStore) {
      // 3200 × 0.1125 = 360, so the disc turns once every 3200 units of time.
      canvas.rotate((time % 3200L) * 0.1125f);
      canvas.drawBitmap(disc, null, DISC, paint);
      return;
    }
    canvas.rotate(-8f);
    // These are half of WIDTH and TAPE_HEIGHT, so the 165 × 100 tape box is centred on the origin;
    // SHELL extends past that box on every side.
    canvas.translate(-82.5f, -50f);
    canvas.drawBitmap(shell, null, SHELL, paint);
    // 2400 × 0.15 = 360, so each reel turns once every 2400 units of time; both reels share the
    // same angle.
    float angle = (time % 2400L) * 0.15f;
    // The two reels sit 30.890625 either side of the box's centre at 82.5.
    drawReel(canvas, 51.609375f, angle);
    drawReel(canvas, 113.390625f, angle);
  }

  private void drawReel(Canvas canvas, float x, float angle) {
    canvas.save();
    canvas.translate(x, 63.609375f);
    canvas.rotate(angle);
    canvas.drawBitmap(reel, null, REEL, paint);
    canvas.restore();
  }
}
