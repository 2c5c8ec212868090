/*
 * Draws one of three overlay effects: a burst of popcorn kernels painted directly from circles, or
 * disc or VHS artwork handed to CinemaArtwork and slid up into view. play() resets the timing
 * fields and fades the view in, while hideCard() either starts a retraction or hides the view at
 * once. onDraw reads the shared start, transitionStart, transitionFrom and retracting fields to
 * work out elapsed time and reveal progress. While animated and shown, it keeps requesting frames.
 * Popcorn also plays a crunch sound, which is released when it completes, on replay, on failure or
 * on detach.
 */
package app.dalnodor.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.PathInterpolator;

/** Overlay view that draws a disc, VHS or popcorn effect. */
final class MobileCinema extends View {

    enum Effect { DISC, VHS, POPCORN }

    /**
     * The last control point's y of 1.15 lets the curve pass 1 before it ends, so the card rises
     * past its resting place and then settles back.
     */
    private static final PathInterpolator REVEAL =
            new PathInterpolator(.18f, .85f, .25f, 1.15f);

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final boolean animated;
    private final boolean centered;
    private Effect effect;
    private CinemaArtwork artwork;
    private long start;
    private long transitionStart;
    private float transitionFrom;
    private boolean retracting;
    private MediaPlayer crunch;

    MobileCinema(Context context, Effect effect) {
        this(context, effect, false);
    }

    MobileCinema(Context context, Effect effect, boolean centered) {
        this(context, effect, centered, true);
    }

    MobileCinema(Context context, Effect effect, boolean centered, boolean animated) {
        super(context);
        this.animated = animated;
        this.centered = centered;
        this.effect = effect;
        // Popcorn needs no artwork; play() creates it lazily if a later effect does.
        artwork = effect == Effect.POPCORN ? null : new CinemaArtwork(context);
        // Equal timestamps, with transitionFrom still 0, make the reveal start from 0.
        start = transitionStart = SystemClock.uptimeMillis();
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    void play(Effect effect) {
        if (effect != Effect.POPCORN && artwork == null) artwork = new CinemaArtwork(getContext());
        long now = SystemClock.uptimeMillis();
        // Replaying the same effect while it retracts continues from the current position.
        boolean reverseCurrent = retracting && effect == this.effect && getVisibility() == VISIBLE;
        transitionFrom = reverseCurrent ? revealFraction(now) : 0f;
        // Shifting start by the time spent retracting resumes the frozen motion. For example, with
        // start 1000, retraction at 3000 and replay at 3500, start becomes 1500, so elapsed is
        // still 2000.
        start = reverseCurrent ? start + (now - transitionStart) : now;
        transitionStart = now;
        retracting = false;
        this.effect = effect;
        // Cancelling also drops a pending hide's fade and end action.
        animate().cancel();
        if (effect != Effect.POPCORN && !centered && animated) {
            // When reversing, the current alpha is kept so the fade continues without a flash.
            if (!reverseCurrent) setAlpha(0f);
            animate().alpha(1f).setDuration(180).start();
        } else setAlpha(1f);
        setVisibility(VISIBLE);
        invalidate();
        if (effect == Effect.POPCORN) {
            releaseAudio();
            try {
                // create returns null on failure, and any RuntimeException is caught below, so
                // playback never throws.
                crunch = MediaPlayer.create(getContext(), R.raw.popcorn_crunch);
                if (crunch != null) {
                    crunch.setVolume(.38f, .38f);
                    crunch.setOnCompletionListener(player -> releaseAudio());
                    crunch.start();
                }
            } catch (RuntimeException ignored) {
                releaseAudio();
            }
        }
    }

    private float revealFraction(long now) {
        // A full reveal takes 420 ms. For example, retracting from 0.5 reaches 0 after 210 ms.
        float linear = (now - transitionStart) / 420f;
        return retracting ? Math.max(0f, transitionFrom - linear)
                : Math.min(1f, transitionFrom + linear);
    }

    void hideCard(boolean animate) {
        animate().cancel();
        // If the view is not shown, there is nothing to animate, so it is hidden immediately.
        if (animate && isShown()) {
            long now = SystemClock.uptimeMillis();
            transitionFrom = revealFraction(now);
            transitionStart = now;
            retracting = true;
            // The view becomes GONE after the 180 ms fade, before the 420 ms retraction finishes.
            animate().alpha(0f).setDuration(180).withEndAction(() -> setVisibility(GONE)).start();
            invalidate();
        } else {
            retracting = false;
            setVisibility(GONE);
        }
    }

    private void releaseAudio() {
        if (crunch != null) {
            crunch.release();
            crunch = null;
        }
    }

    @Override protected void onDetachedFromWindow() {
        releaseAudio();
        super.onDetachedFromWindow();
    }

    @Override protected void onDraw(Canvas canvas) {
        long now = SystemClock.uptimeMillis();
        // While retracting, elapsed stays frozen at the moment retraction began, and a
        // non-animated view always draws the frame at 0.
        long elapsed = animated ? (retracting ? transitionStart : now) - start : 0L;
        if (effect == Effect.POPCORN) {
            float t = elapsed * .001f;
            canvas.drawColor(0x44220D02);
            // The kernels finish spreading after 0.36 seconds.
            float burst = Math.min(1f, t / .36f);
            for (int index = 0; index < 22; index++) {
                // Each kernel sits 2.39996 radians past the previous one, spreading all 22 kernels
                // around the center.
                double angle = index * 2.39996;
                float radius = burst * (.25f + (index % 6) * .055f);
                float x = getWidth() * (.5f + (float) Math.cos(angle) * radius);
                // The burst lifts kernels by 0.31 of the height and then lets 0.08 back down, a
                // net rise of 0.23 at full burst.
                float y = getHeight() * (.65f + (float) Math.sin(angle) * radius - burst * .31f
                        + burst * burst * .08f);
                // The kernel radius is between 6 and 11 density-scaled pixels.
                float size = getResources().getDisplayMetrics().density * (6f + index % 6);
                canvas.save();
                canvas.translate(x, y);
                canvas.rotate(t * 100f + index * 70f);
                fill(0xFFEAB96E);
                canvas.drawCircle(0, 0, size, paint);
                fill(0xFFFFE7AE);
                canvas.drawCircle(-size / 2f, -size / 3f, size * .79f, paint);
                canvas.drawCircle(size / 3f, -size * .52f, size * .7f, paint);
                fill(0xFFFFF7DD);
                canvas.drawCircle(0, -size * .62f, size * .47f, paint);
                canvas.restore();
            }
        } else {
            boolean vhs = effect == Effect.VHS;
            float size = centered
                    ? Math.min(getWidth() * (vhs ? .92f : 1f), getHeight() * (vhs ? 1.34f : 1f))
                    : getWidth() * .78f;
            float reveal = !centered && animated ? REVEAL.getInterpolation(revealFraction(now)) : 1f;
            float centerY = centered
                    ? getHeight() / 2f
                    : getHeight() * 1.02f + size * (.26f - .59f * reveal);
            canvas.save();
            canvas.translate(getWidth() / 2f, centerY);
            canvas.rotate(-12f * (1f - reveal));
            // CinemaArtwork draws in a 165-unit space that is scaled to size.
            canvas.scale(size / 165f, size / 165f);
            artwork.draw(canvas, vhs, elapsed);
            canvas.restore();
        }
        // The frame loop ends once the view is hidden or detached.
        if (animated && isShown() && isAttachedToWindow()) postInvalidateOnAnimation();
    }

    /**
     * The shader is cleared so each call paints a plain solid fill.
     */
    private void fill(int color) {
        paint.setColor(color);
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
    }
}
