/*
 * Plays a short opening cue through a single-stream SoundPool once the sample has loaded and the
 * activity window is focused and shown. It gives up if that has not happened within
 * MAX_START_DELAY_MS of play(). The constructor starts loading, play() sets the deadline, and
 * startIfReady() re-checks on the main looper until it plays, the deadline passes or the activity
 * goes away; the load listener can start it early. finishNaturally() waits for the cue's expected
 * end before releasing, whereas release() drops pending callbacks and the pool at once. Each
 * failure path ends in release(), so the sound never holds up opening.
 */
package app.dalnodor.android;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

final class OpeningSound {
    private final Activity activity;
    private final Handler main = new Handler(Looper.getMainLooper());
    /** Longest wait after play() for the sample to load and the window to show. */
    private static final long MAX_START_DELAY_MS = 180L;
    private static final long CUE_DURATION_MS = 1_496L;
    private final Runnable tryStart = this::startIfReady;
    private final Runnable releaseAfterPlayback = this::release;
    private SoundPool pool;
    private int sample;
    private boolean loaded;
    private long releaseAt;
    /**
     * Zero until play() is called, and never reset, so play() takes effect at most once.
     */
    private long deadline;

    OpeningSound(final Activity activity) {
        this.activity = activity;
        try {
            if (!soundAllowed()) return;
            pool = new SoundPool.Builder().setMaxStreams(1)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).build();
            pool.setOnLoadCompleteListener((soundPool, id, status) -> {
                // Ignores callbacks from a pool that has since been released, or for another
                // sample; a non-zero status is a failed load.
                if (soundPool != pool || id != sample) return;
                if (status != 0) { release(); return; }
                loaded = true;
                // If play() is already waiting, start now instead of at the next poll; before
                // play() only the flag is set.
                if (deadline != 0) startIfReady();
            });
            sample = pool.load(activity, R.raw.frame_opening, 1);
            // A zero sample id is treated as a failed load.
            if (sample == 0) release();
        } catch (final RuntimeException ignored) {
            // A failing sound must not stop Frame from opening.
            release();
        }
    }

    void play() {
        if (pool == null || deadline != 0) return;
        deadline = SystemClock.uptimeMillis() + MAX_START_DELAY_MS;
        startIfReady();
    }

    private void startIfReady() {
        main.removeCallbacks(tryStart);
        if (pool == null) return;
        final long remaining = deadline - SystemClock.uptimeMillis();
        if (remaining <= 0 || activity.isFinishing() || activity.isDestroyed()) {
            release();
            return;
        }
        final View opening = activity.getWindow().getDecorView();
        if (!loaded || !opening.hasWindowFocus() || !opening.isShown()) {
            // Polls every 20 ms but never past the deadline. With 150 ms left it retries in 20 ms;
            // with 7 ms left it retries in 7, and that check then finds no time left and releases.
            main.postDelayed(tryStart, Math.min(remaining, 20));
            return;
        }
        try {
            // play() returns a stream id, zero on failure. On success releaseAt is now plus 1,496
            // ms of cue plus a 100 ms margin.
            if (soundAllowed() && pool.play(sample, 1, 1, 1, 0, 1) != 0)
                releaseAt = SystemClock.uptimeMillis() + CUE_DURATION_MS + 100;
            else release();
        } catch (final RuntimeException ignored) {
            release();
        }
    }

    private boolean soundAllowed() {
        final AudioManager manager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Silent unless the ringer mode is normal and media volume is above zero.
        if (manager == null || manager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL
                || manager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0)
            return false;
        final NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        if (notifications == null) return true;
        // Stay silent while Do Not Disturb filters interruptions.
        final int interruptions = notifications.getCurrentInterruptionFilter();
        // An unknown filter is treated like no filtering.
        return interruptions == NotificationManager.INTERRUPTION_FILTER_ALL
                || interruptions == NotificationManager.INTERRUPTION_FILTER_UNKNOWN;
    }

    void finishNaturally() {
        if (pool == null) return;
        // If the cue never started, releaseAt is still zero and the pool is released at once.
        main.removeCallbacks(tryStart);
        final long now = SystemClock.uptimeMillis();
        // Let a cue that is still playing finish before releasing the pool.
        if (releaseAt > now) main.postAtTime(releaseAfterPlayback, releaseAt);
        else release();
    }

    void release() {
        main.removeCallbacks(tryStart);
        main.removeCallbacks(releaseAfterPlayback);
        final SoundPool active = pool;
        if (active == null) return;
        // Clearing the field first makes repeated calls no-ops and makes the load listener's pool
        // check fail.
        pool = null;
        active.release();
    }
}
