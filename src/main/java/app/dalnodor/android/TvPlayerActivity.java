/*
 * Plays one title or live channel full screen with ExoPlayer. It is driven by intent extras that
 * playerIntent builds. onStart calls beginPlayback, which leads to requestTicket. requestTicket
 * either opens a downloaded file or posts to /api/playback, and then startPlayer builds the engine
 * from the answer. From there, listener callbacks drive the controls, progress saving, one
 * automatic relay retry, the download-deletion prompt and autoplay of the next episode. A static
 * weak reference lets only one instance play at a time. A generation counter makes stale playback
 * answers and player callbacks get dropped. Progress updates go through one pending slot and are
 * posted one after another, or are handed to OfflineDownloads for offline items.
 */
package app.dalnodor.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.FileDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.session.MediaSession;
import androidx.media3.ui.SubtitleView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The controls view calls back into this class through TvPlayerControls.Actions (retry, exit,
 * toggle, seek and tracks). Subclasses can change behaviour through the package-private hooks near
 * the end, such as keepPlayingOnStop, mediaReady, playbackVisible and canTuneNow.
 */
public class TvPlayerActivity extends FragmentActivity implements TvPlayerControls.Actions {
    /**
     * Seek step for DPAD left/right and fast-forward/rewind. It is applied on every key-down
     * event, including auto-repeats while a key is held.
     */
    private static final long SEEK_MS = 10_000;
    /**
     * Activity that currently holds playback. requestTicket stops and finishes any other holder
     * before taking over. releasePlayer clears the field only when it still points at this
     * instance.
     */
    private static WeakReference<TvPlayerActivity> localPlayback = new WeakReference<>(null);
    final Handler main = new Handler(Looper.getMainLooper());
    /**
     * contentId is replaced on a channel change. profileId goes into every request body and into
     * the volume preference keys.
     */
    String contentId,
            profileId,
            subtitleLanguage,
            audioLanguage;
    private String seriesId;
    /**
     * resumeLoaded means the server resume point was already asked for. rejected means an error is
     * on screen, so retry is allowed. automaticRetry limits relay fallback to one attempt.
     * continues guards nextEpisode. ready means STATE_READY was reached, which gates position
     * reads. active is true between onStart and onStop.
     */
    boolean offline,
            live,
            resumeLoaded,
            rejected,
            automaticRetry,
            continues,
            ready,
            direct,
            hls,
            active,
            autoplay;
    /**
     * Replaced from the "bufferLength" extra in onCreate. It is applied to the builder only for
     * online playback.
     */
    PlaybackBuffer playbackBuffer = PlaybackBuffer.SHORT;
    /**
     * positionMs is the start position startPlayer seeks to. lastSaveTime is an elapsedRealtime
     * stamp, and tick compares it with the 15-second save interval.
     */
    long positionMs, lastSaveTime;
    TvPlayerControls controls;
    TvHttp api;
    /**
     * Identity of the following episode, taken from the intent or from fetchNext. While it is
     * null, nextEpisode does nothing.
     */
    JSONObject next;
    /**
     * Latest progress update not yet sent. A newer update overwrites it, so after an in-flight
     * post only the most recent one goes out.
     */
    private JSONObject pending;
    ExoPlayer player;
    private MediaSession mediaSession;
    /**
     * destroyed lets flush close the api once nothing is queued. finishedDownload marks that the
     * deletion prompt is due. saving means a progress post is in flight. changingChannel blocks
     * overlapping channel resolves.
     */
    private boolean destroyed, finishedDownload, saving, changingChannel;
    /**
     * Bumped whenever playback is superseded. requestTicket captures the new value, and its
     * callback bails out when the two differ.
     */
    int generation;
    /**
     * Position of the current channel inside lineup, or -1 when unknown.
     */
    private int channelIndex = -1;
    private LiveChannelLineup lineup;
    boolean playWhenReady = true;
    /**
     * Whole second of the last save, or -1 to force the next save. recordProgress skips a
     * non-final save whose second matches this value.
     */
    private long lastSavedPosition = -1;
    /**
     * Non-null while the deletion dialog is open, so askDeleteDownload never stacks a second one.
     */
    private AlertDialog removalPrompt;
    /**
     * Refresh loop: it updates the controls and reschedules itself every 600 ms while the controls
     * are shown, otherwise every 2000 ms. It stops once player is null. Example: last save at
     * 100000 ms and tick at 115200 gives 15200 ≥ 15000, so progress is saved. lastSaveTime only
     * moves if recordProgress gets past its checks.
     */
    private final Runnable tick = new Runnable() {
        public void run() {
            if (player == null) return;
            controls.update(
                    player.getCurrentPosition(),
                    player.getDuration(),
                    player.isCurrentMediaItemSeekable());
            if (player.isPlaying() && SystemClock.elapsedRealtime() - lastSaveTime >= 15000) {
                saveProgress(false);
            }
            main.postDelayed(this, controls.shown() ? 600 : 2000);
        }
    };

    /**
     * Every player gets the locale wrapper. Only the TV activity, not MobilePlayerActivity, also
     * gets the TV UI scale.
     */
    @Override protected void attachBaseContext(Context base) {
        Context context = FrameLocale.wrap(base);
        if (!(this instanceof MobilePlayerActivity)) context = TvUiScale.apply(context);
        super.attachBaseContext(context);
    }

    /**
     * Uses the item's "resume" object only when it belongs to the same content id, is not watched
     * and is in history; otherwise it falls back to resumeSeconds (default 0). Example: id "a",
     * resume content_id "a", watched false, in_history true, position 42 gives 42 seconds. With
     * watched true, it gives the fallback.
     */
    public static void launch(Activity activity, JSONObject account, JSONObject item) {
        JSONObject resume = item.optJSONObject("resume");
        double fallback = item.optDouble("resumeSeconds", 0);
        launch(activity, account, item, resume != null &&
                item.optString("id").equals(resume.optString("content_id")) &&
                !resume.optBoolean("watched") && resume.optBoolean("in_history") ?
                resume.optDouble("position", fallback) : fallback);
    }

    public static void launch(Activity activity, JSONObject account, JSONObject item, double seconds) {
        activity.startActivity(playerIntent(activity, TvPlayerActivity.class, account, item, seconds));
    }

    /**
     * Flattens the account and item into extras. When preferences are missing the defaults are
     * "cinema", "en", "medium" and PlaybackBuffer.SHORT, and autoplay is off. Live items also
     * carry the lineup token, lineup index and channel identity keys.
     */
    static Intent playerIntent(Activity activity, Class<? extends TvPlayerActivity> type,
            JSONObject account, JSONObject item, double seconds) {
        JSONObject preferences = account.optJSONObject("preferences");
        Intent intent = new Intent(activity, type)
                .putExtra("offline", item.optBoolean("_offline"))
                .putExtra("account", account.optString("account_id"))
                .putExtra("profile", account.optString("id"))
                .putExtra("content", item.optString("id"))
                .putExtra("title", item.optString("title", "FRAME"))
                .putExtra("kind", item.optString("kind"))
                .putExtra("year", item.optInt("year", 0))
                .putExtra("season", item.optInt("season", -1))
                .putExtra("episode", item.optInt("episode", -1))
                .putExtra("quality", item.optString("quality", ""))
                .putExtra("coolAnimations", preferences == null ||
                        preferences.optBoolean("coolAnimations", true))
                .putExtra("playerAppearance", preferences == null ? "cinema" :
                        preferences.optString("playerAppearance", "cinema"))
                .putExtra("language", preferences == null ? "en" : preferences.optString("language", "en"))
                .putExtra("subtitles", preferences == null ? "en" : preferences.optString("subtitles", "en"))
                .putExtra("subtitleSize", preferences == null ? "medium" : preferences.optString("subtitleSize", "medium"))
                .putExtra("bufferLength", preferences == null ? PlaybackBuffer.SHORT.key :
                        preferences.optString("bufferLength", PlaybackBuffer.SHORT.key))
                .putExtra("resumeMs", safePosition(seconds));
        JSONObject playbackPreferences = account.optJSONObject("preferences");
        intent.putExtra("autoplay", playbackPreferences != null && playbackPreferences.optBoolean("autoplay", false))
                .putExtra("series", item.optString("_seriesId", item.optString("series_id", "")));
        JSONObject next = item.optJSONObject("_next");
        // The next episode travels as a JSON string, and onCreate parses it back.
        if (next != null) intent.putExtra("next", episodeIdentity(next).toString());
        if ("live".equals(item.optString("kind"))) {
            intent.putExtra("lineup", item.optString("_lineup"))
                    .putExtra("channelIndex", item.optInt("_lineupIndex", -1));
            channelIdentity(intent, item);
        }
        return intent;
    }

    /**
     * Copies the three keys that restoreLineup and onSaveInstanceState rely on to find the channel
     * again.
     */
    private static void channelIdentity(Intent intent, JSONObject channel) {
        for (String key : new String[]{"source_id", "category_id", "stack_key"}) {
            intent.putExtra(key, TvCatalog.value(channel, key));
        }
    }

    /**
     * Keeps only the fields nextEpisode copies into the new intent, plus series_id. kind is forced
     * to "episode".
     */
    private static JSONObject episodeIdentity(JSONObject item) {
        return MobilePanel.json("id", item.optString("id"), "title", item.optString("title"),
                "year", item.optInt("year"), "season", item.optInt("season", -1),
                "episode", item.optInt("episode", -1), "quality", item.optString("quality", ""),
                "kind", "episode", "series_id", item.optString("series_id"));
    }

    /**
     * Converts seconds to milliseconds. NaN, infinite, zero and negative values all give 0, and
     * the value is capped at 604,799 seconds. Example: 90.5 gives 90500, and 1e9 gives 604799000.
     */
    static long safePosition(double seconds) {
        if (!Double.isFinite(seconds) || seconds <= 0) return 0;
        double capped = Math.min(604_799, seconds);
        return (long) (capped * 1000);
    }

    /**
     * The flag is true for the TV activity and false for MobilePlayerActivity. mediaFactory passes
     * the same distinction on.
     */
    TvHttp createApi() {
        return new TvHttp(!(this instanceof MobilePlayerActivity));
    }

    DataSource.Factory mediaFactory(boolean direct, boolean hls) {
        return TvPlayerSource.factory(direct, hls, !(this instanceof MobilePlayerActivity));
    }

    /**
     * On a television, a MobilePlayerActivity relaunches itself as TvPlayerActivity with the same
     * extras and finishes.
     */
    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        if (this instanceof MobilePlayerActivity && FrameDevice.isTelevision(this)) {
            startActivity(new Intent(getIntent()).setClass(this, TvPlayerActivity.class));
            finish();
            return;
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        Intent intent = getIntent();
        offline = intent.getBooleanExtra("offline", false);
        playbackBuffer = PlaybackBuffer.from(intent.getStringExtra("bufferLength"));
        // The pending deletion prompt survives recreation only for offline playback.
        finishedDownload = offline && saved != null && saved.getBoolean("finishedDownload");
        profileId = intent.getStringExtra("profile");
        contentId = intent.getStringExtra("content");
        // Without a profile or content id the activity finishes. api then stays null, so onStart
        // never begins playback.
        if (profileId == null || contentId == null) {
            finish();
            return;
        }
        live = "live".equals(intent.getStringExtra("kind"));
        // On recreation, the saved channel replaces the launch extras because the user may have
        // zapped since launch. Writing it back into the intent keeps every later getIntent read on
        // the current channel.
        if (live) {
            if (saved != null && saved.containsKey("channelId")) {
                contentId = saved.getString("channelId");
                intent.putExtra("content", contentId)
                        .putExtra("title", saved.getString("channelTitle"))
                        .putExtra("quality", saved.getString("channelQuality"))
                        .putExtra("year", saved.getInt("channelYear"))
                        .putExtra("channelIndex", saved.getInt("channelIndex", -1));
                for (String key : new String[]{"source_id", "category_id", "stack_key"}) {
                    intent.putExtra(key, saved.getString(key));
                }
            }
            lineup = LiveChannelLineup.find(intent.getStringExtra("lineup"), profileId);
            channelIndex = intent.getIntExtra("channelIndex", -1);
        }
        audioLanguage = intent.getStringExtra("language");
        subtitleLanguage = intent.getStringExtra("subtitles");
        // Saved state takes precedence over the launch resume point, because it holds the position
        // reached before recreation.
        positionMs = saved == null ? intent.getLongExtra("resumeMs", 0) :
                saved.getLong("positionMs");
        resumeLoaded = saved != null && saved.getBoolean("resumeLoaded");
        playWhenReady = saved == null || saved.getBoolean("playWhenReady", true);
        api = createApi();
        controls = new TvPlayerControls(this, intent.getStringExtra("title"), live, this);
        SubtitleView subtitles = controls.video.getSubtitleView();
        if (subtitles != null) {
            String label = intent.getStringExtra("subtitleSize");
            // Scale factors are small .75, large 1.25, extra-large 1.5, and 1 otherwise. Example:
            // large gives .0533 × 1.25 ≈ .0666 of the view height.
            float scale = "small".equals(label) ? .75f : "large".equals(label) ? 1.25f :
                    "extra-large".equals(label) ? 1.5f : 1;
            subtitles.setFractionalTextSize(.0533f * scale);
        }
        setContentView(controls);
        refreshChannelButtons();
        // Runs when the lineup token no longer resolves but the channel identity keys are present.
        if (live && lineup == null && intent.hasExtra("source_id")) restoreLineup();
        autoplay = intent.getBooleanExtra("autoplay", false);
        seriesId = intent.getStringExtra("series");
        // A malformed "next" extra is treated as no next episode.
        try {
            String raw = getIntent().getStringExtra("next");
            if (raw != null) next = new JSONObject(raw);
        } catch (JSONException ignored) {
            next = null;
        }
        controls.setHasNext(next != null);
        // Looks up the next episode only online, only when none was passed in, and only when a
        // series id is known.
        if (!offline && next == null && seriesId != null && !seriesId.isEmpty()) fetchNext();
    }

    /**
     * Posts to the details endpoint, finds the episode whose id equals contentId and takes the
     * entry after it. Example: episodes [A,B,C] with contentId B gives C. With contentId C the
     * loop stops at index 1, because index+1 < 3 fails, and next stays null.
     */
    private void fetchNext() {
        api.post("/api/details", MobilePanel.json("profileId", profileId,
                "contentId", seriesId), (response, ignored) -> {
            if (isFinishing() || isDestroyed() || response == null) return;
            JSONArray episodes = response.optJSONArray("episodes");
            for (int index = 0; episodes != null && index + 1 < episodes.length(); index++) {
                JSONObject current = episodes.optJSONObject(index);
                JSONObject candidate = episodes.optJSONObject(index + 1);
                if (current != null && candidate != null && contentId.equals(current.optString("id"))) {
                    next = episodeIdentity(candidate);
                    controls.setHasNext(true);
                    return;
                }
            }
        });
    }

    /**
     * Playback is (re)started on every onStart, since onStop releases the player unless
     * keepPlayingOnStop says otherwise.
     */
    @Override protected void onStart() {
        super.onStart();
        active = true;
        if (api != null && !isFinishing()) beginPlayback();
    }

    boolean playbackVisible() {
        return active;
    }

    void beginPlayback() {
        requestTicket(false);
    }

    /**
     * Autoplay to the next episode happens only while playback is visible.
     */
    void mediaEnded() {
        if (autoplay && playbackVisible()) nextEpisode();
    }

    boolean canChangeChannel(int direction) {
        return live && !changingChannel && lineup != null && lineup.canMove(channelIndex, direction);
    }

    void refreshChannelButtons() {
        controls.updateChannels();
    }

    /**
     * Rebuilds the lineup from the channel identity. It stores the token and index in the intent
     * so a later recreation can find the lineup by token.
     */
    private void restoreLineup() {
        JSONObject current = MobilePanel.json("id", contentId, "kind", "live",
                "source_id", getIntent().getStringExtra("source_id"),
                "category_id", getIntent().getStringExtra("category_id"),
                "stack_key", getIntent().getStringExtra("stack_key"));
        LiveChannelLineup.restore(this, current, restored -> {
            if (isFinishing() || isDestroyed() || restored == null) return;
            lineup = restored;
            channelIndex = lineup.indexOf(current);
            getIntent().putExtra("lineup", lineup.token)
                    .putExtra("channelIndex", channelIndex);
            refreshChannelButtons();
        });
    }

    /**
     * changingChannel is set before resolving, so further presses are refused until the callback
     * runs; the callback clears it even when the activity is finishing. On success it bumps
     * generation to drop any in-flight ticket, releases the player and resets the position. It
     * also rewrites the intent extras, and sets variantsKey only when variant_count > 1. If
     * canTuneNow is false, nothing switches.
     */
    void changeChannel(int direction) {
        if (!canChangeChannel(direction)) return;
        int requested = channelIndex + direction;
        changingChannel = true;
        refreshChannelButtons();
        lineup.resolve(requested, (channel, failure) -> {
            changingChannel = false;
            if (isDestroyed() || isFinishing()) return;
            if (failure != null) Toast.makeText(this, failure, Toast.LENGTH_SHORT).show();
            if (channel != null && canTuneNow()) {
                generation += 1;
                releasePlayer();
                channelIndex = requested;
                contentId = channel.optString("id");
                positionMs = 0;
                playWhenReady = true;
                automaticRetry = false;
                getIntent().putExtra("content", contentId)
                        .putExtra("channelIndex", requested)
                        .putExtra("title", channel.optString("title"))
                        .putExtra("quality", TvCatalog.value(channel, "quality"))
                        .putExtra("year", channel.optInt("year"))
                        .removeExtra("variantsKey");
                channelIdentity(getIntent(), channel);
                if (channel.optInt("variant_count", 1) > 1) {
                    getIntent().putExtra("variantsKey", TvCatalog.value(channel, "stack_key"));
                }
                controls.channelTitle(channel);
                tuneChannel();
            }
            refreshChannelButtons();
        });
    }

    boolean canTuneNow() {
        return playbackVisible();
    }

    void tuneChannel() {
        requestTicket(false);
    }

    /**
     * continues blocks a second launch. Progress of the current title is saved before release. The
     * new intent copies the current extras with flags cleared, resumeMs 0 and "next" removed, so
     * the new activity starts at the beginning and looks up its own next episode.
     */
    void nextEpisode() {
        if (continues || next == null || next.optString("id").isEmpty() || isFinishing()) return;
        continues = true;
        generation += 1;
        rememberPosition();
        saveProgress(false);
        releasePlayer();
        Intent intent = new Intent(getIntent()).setFlags(0)
                .putExtra("content", next.optString("id"))
                .putExtra("kind", "episode")
                .putExtra("title", next.optString("title"))
                .putExtra("year", next.optInt("year"))
                .putExtra("season", next.optInt("season", -1))
                .putExtra("episode", next.optInt("episode", -1))
                .putExtra("quality", next.optString("quality", ""))
                .putExtra("resumeMs", 0L);
        intent.removeExtra("next");
        startActivity(intent);
        finish();
    }

    void configurePlayer(ExoPlayer player) {
        player.setVolume(storedVolume());
    }

    /**
     * Volume is stored per profile under "volume.<profileId>" and defaults to 1.
     */
    float storedVolume() {
        return getSharedPreferences("mobile-player", MODE_PRIVATE)
                .getFloat("volume." + profileId, 1);
    }

    /**
     * Clamps the value to 0–1. The last non-zero level is kept under "audible.<profileId>" so
     * toggleMute can restore it. Example: 1.3 is stored as 1. -0.2 is stored as 0 and leaves the
     * audible level unchanged.
     */
    void volume(float value) {
        float volume = Math.max(0f, Math.min(1f, value));
        SharedPreferences.Editor editor = getSharedPreferences("mobile-player", MODE_PRIVATE)
                .edit().putFloat("volume." + profileId, volume);
        if (volume > 0) editor.putFloat("audible." + profileId, volume);
        editor.apply();
        if (player != null) player.setVolume(volume);
        if (controls != null) controls.volumeChanged(volume);
    }

    float currentVolume() {
        return storedVolume();
    }

    /**
     * A non-zero volume goes to 0. Zero goes back to the last audible level, or to 1 if none was
     * recorded.
     */
    void toggleMute() {
        volume(storedVolume() > 0 ? 0 : getSharedPreferences("mobile-player", MODE_PRIVATE)
                .getFloat("audible." + profileId, 1));
    }

    /**
     * The slider runs 0–100 and maps to progress/100. Only user drags call volume, so the initial
     * setProgress writes nothing. The Mute/Unmute label is chosen once, when the dialog opens.
     */
    void openVolume() {
        LinearLayout sheet = new LinearLayout(this);
        sheet.setOrientation(LinearLayout.VERTICAL);
        int padding = controls.dp(20);
        sheet.setPadding(padding, padding, padding, padding);
        TextView label = new TextView(this);
        label.setGravity(Gravity.CENTER);
        label.setTextColor(Color.WHITE);
        SeekBar slider = new SeekBar(this);
        slider.setContentDescription(FrameLocale.text("Player volume"));
        slider.setMax(100);
        slider.setProgress(Math.round(currentVolume() * 100));
        label.setText(slider.getProgress() + "%");
        sheet.addView(label);
        sheet.addView(slider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, controls.dp(52)));
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean user) {
                if (user) {
                    label.setText(progress + "%");
                    volume(progress / 100f);
                }
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        new PlayerMenu(this)
                .setTitle(FrameLocale.text("Player volume"))
                .setView(sheet)
                .setNeutralButton(FrameLocale.text(currentVolume() > 0 ? "Mute" : "Unmute"),
                        (d, which) -> toggleMute())
                .setPositiveButton(FrameLocale.text("Done"), null)
                .show();
    }

    /**
     * Base body for every playback, progress and error request.
     */
    JSONObject identity() {
        try {
            return new JSONObject().put("profileId", profileId).put("contentId", contentId);
        } catch (JSONException ex) { throw new IllegalStateException(ex); }
    }

    /**
     * relay true forces relay delivery; the automatic retry path uses this. The server resume
     * point is asked for only on the first ticket of a non-live title.
     */
    void requestTicket(boolean relay) {
        // Only one player instance may play at a time.
        TvPlayerActivity current = localPlayback.get();
        // Bumping the other instance's generation makes its pending ticket callback bail out. It
        // also saves that instance's position before releasing and finishing it.
        if (current != null && current != this) {
            current.generation += 1;
            current.rememberPosition();
            current.saveProgress(false);
            current.releasePlayer();
            current.finish();
        }
        localPlayback = new WeakReference<>(this);
        int requestGeneration = ++generation;
        controls.loading();
        rejected = false;
        if (offline) {
            File downloaded = OfflineDownloads.file(this, getIntent().getStringExtra("account"),
                    profileId, contentId);
            if (downloaded == null) {
                controls.error(FrameLocale.text("This download is no longer available on this device."));
                return;
            }
            // A download that was already watched to the end shows the deletion prompt instead of
            // playing again.
            if (finishedDownload) {
                askDeleteDownload();
                return;
            }
            direct = false;
            // Offline streams count as HLS only when the file ends in ".m3u8".
            hls = downloaded.getName().endsWith(".m3u8");
            startPlayer(Uri.fromFile(downloaded).toString());
            return;
        }
        JSONObject requestBody = identity();
        try {
            requestBody.put("delivery", relay ? "relay" : "auto");
            if (!resumeLoaded && !live) {
                requestBody.put("includeResume", true);
            }
        } catch (JSONException ex) { throw new IllegalStateException(ex); }
        api.post("/api/playback", requestBody, (response, failure) -> {
            // Ignore answers to requests that have since been superseded.
            if (requestGeneration != generation || !playbackVisible() || isFinishing()) return;
            if (failure != null || response == null) {
                fail(failure, "REQUEST_FAILED", "request");
                return;
            }
            // The server resume position is applied once. resumeLoaded becomes true after the
            // first successful answer even if it carried no resumeSeconds.
            if (!resumeLoaded && !live && response.has("resumeSeconds")) {
                positionMs = safePosition(response.optDouble("resumeSeconds", 0));
            }
            resumeLoaded = true;
            hls = "hls".equals(response.optString("format"));
            // Direct delivery needs three things: this is not a relay request, the server offered
            // "direct", and the URL passes isSecureDirect. Otherwise the relative url is joined to
            // the origin and must pass isRelay, or playback fails.
            direct = !relay && "direct".equals(response.optString("delivery")) &&
                    TvPlayerSource.isSecureDirect(response.optString("directUrl"));
            String source = direct ? response.optString("directUrl") :
                    TvHttp.ORIGIN + response.optString("url");
            if (!direct && !TvPlayerSource.isRelay(source)) {
                fail(FrameLocale.text("Please reopen this title to start playback."),
                        "PLAYBACK_SETUP_FAILED", "request");
                return;
            }
            startPlayer(source);
        });
    }

    /**
     * Builds a fresh engine for each source. Offline playback reads files, while online playback
     * uses the delivery-specific factory and the buffer setting. The true flag on the audio
     * attributes lets ExoPlayer manage audio focus.
     */
    private void startPlayer(String source) {
        ready = false;
        ExoPlayer.Builder builder = new ExoPlayer.Builder(this, new DefaultRenderersFactory(this)
                .setEnableDecoderFallback(true))
                .setMediaSourceFactory(new DefaultMediaSourceFactory(
                        offline ? new FileDataSource.Factory() : mediaFactory(direct, hls)))
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA)
                        .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                        .build(), true);
        if (!offline) playbackBuffer.configure(builder);
        ExoPlayer engine = builder.build();
        player = engine;
        configurePlayer(engine);
        mediaSession = new MediaSession.Builder(this, engine)
                .setId(UUID.randomUUID().toString()).build();
        lastSaveTime = SystemClock.elapsedRealtime();
        // Audio and text both default to English. The subtitle value "off" disables text tracks
        // outright.
        engine.setTrackSelectionParameters(engine.getTrackSelectionParameters().buildUpon()
                .setPreferredAudioLanguage(audioLanguage == null ? "en" : audioLanguage)
                .setPreferredTextLanguage(subtitleLanguage == null ? "en" : subtitleLanguage)
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT,
                        "off".equalsIgnoreCase(subtitleLanguage))
                .build());
        controls.video.setPlayer(engine);
        engine.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int state) {
                // player is replaced or nulled on release, so callbacks from an old engine are
                // ignored here and in the other guarded callbacks.
                if (engine != player) return;
                if (state == Player.STATE_BUFFERING) controls.buffering();
                if (state == Player.STATE_READY) {
                    ready = true;
                    controls.update(engine.getCurrentPosition(), engine.getDuration(),
                            engine.isCurrentMediaItemSeekable());
                    controls.ready();
                    mediaReady();
                }
                // playWhenReady is cleared so a recreation does not restart, and the watched state
                // is saved. If a local download exists for a non-live title, or this is offline
                // playback, the deletion prompt comes first, and autoplay waits for
                // afterDownloadChoice.
                if (state == Player.STATE_ENDED) {
                    playWhenReady = false;
                    saveProgress(true);
                    controls.playing(false);
                    if (offline || !live && OfflineDownloads.file(TvPlayerActivity.this,
                            getIntent().getStringExtra("account"), profileId, contentId) != null) {
                        finishedDownload = true;
                        askDeleteDownload();
                        return;
                    }
                    mediaEnded();
                }
            }

            // Every pause saves progress.
            @Override public void onPlayWhenReadyChanged(boolean wanted, int reason) {
                if (engine != player) return;
                playWhenReady = wanted;
                if (!wanted) saveProgress(false);
                controls.playing(wanted && engine.getPlaybackState() != Player.STATE_ENDED);
            }

            @Override public void onTracksChanged(Tracks tracks) {
                controls.trackCodes(language(tracks, C.TRACK_TYPE_AUDIO),
                        language(tracks, C.TRACK_TYPE_TEXT));
            }

            // At most one automatic recovery: a network failure on direct delivery, or a 401/403,
            // requests a relay ticket from the remembered position. Example: a direct stream
            // answers 403, so a relay ticket is requested. Another failure then shows the message.
            // automaticRetry is reset only by retry() or a channel change.
            @Override public void onPlayerError(PlaybackException error) {
                if (engine != player) return;
                boolean refused = status(error) == 401 || status(error) == 403;
                // Error codes 2000-2999 are input/output (network) failures.
                boolean network = error.errorCode >= PlaybackException.ERROR_CODE_IO_UNSPECIFIED &&
                        error.errorCode < 3000;
                if (!offline && !automaticRetry && ((direct && network) || refused)) {
                    automaticRetry = true;
                    rememberPosition();
                    releasePlayer();
                    requestTicket(true);
                    return;
                }
                String issue = network ? "MEDIA_NETWORK_ERROR" : "MEDIA_DECODE_ERROR";
                fail(network ? FrameLocale.text("The stream stopped responding. You can retry from here.") :
                        FrameLocale.text("This device could not play this version. Try another version of the title."), issue, "playback");
            }
        });
        MediaItem.Builder item = new MediaItem.Builder()
                .setUri(source)
                .setMediaId(contentId)
                .setMediaMetadata(new MediaMetadata.Builder()
                        .setTitle(getIntent().getStringExtra("title")).build());
        if (hls) item.setMimeType(MimeTypes.APPLICATION_M3U8);
        // Live streams and a zero position start at the default position. Otherwise the item
        // starts at positionMs.
        if (live || positionMs == 0) engine.setMediaItem(item.build());
        else engine.setMediaItem(item.build(), positionMs);
        engine.setPlayWhenReady(playWhenReady);
        engine.prepare();
        // Starts the tick loop for this engine.
        main.post(tick);
    }

    /**
     * Returns the language of the first selected track of the type, upper-cased, or "" when it is
     * missing or undetermined (for example "en" gives "EN"). If nothing is selected, text reports
     * the localized "Off" and audio reports "".
     */
    private static String language(Tracks tracks, int type) {
        for (Tracks.Group group : tracks.getGroups()) {
            if (group.getType() != type) continue;
            for (int index = 0; index < group.length; index++) {
                if (!group.isTrackSelected(index)) continue;
                String value = group.getTrackFormat(index).language;
                return value == null || value.equals(C.LANGUAGE_UNDETERMINED) ? "" :
                        value.toUpperCase(Locale.ROOT);
            }
        }
        return type == C.TRACK_TYPE_TEXT ? FrameLocale.text("Off") : "";
    }

    /**
     * Walks the cause chain for an HTTP response code. If none is found it returns 0, which counts
     * as neither 401 nor 403.
     */
    private static int status(Throwable error) {
        for (Throwable current = error; current != null; current = current.getCause()) {
            if (current instanceof HttpDataSource.InvalidResponseCodeException) {
                return ((HttpDataSource.InvalidResponseCodeException) current).responseCode;
            }
        }
        return 0;
    }

    /**
     * Keeps the position and saves progress before release, then sets rejected so retry() works.
     * An empty message falls back to a generic one. Online failures are also reported to the
     * server, and the answer is ignored.
     */
    private void fail(String message, String code, String stage) {
        rememberPosition();
        saveProgress(false);
        releasePlayer();
        rejected = true;
        controls.error(message == null || message.isEmpty() ? FrameLocale.text("FRAME could not open this stream.") : message);
        if (offline) return;
        JSONObject report = identity();
        try {
            report.put("code", code).put("engine", "native").put("stage", stage);
        } catch (JSONException ex) { throw new IllegalStateException(ex); }
        api.post("/api/playback/errors", report, (ignored, failure) -> {});
    }

    /**
     * Works only while visible and after a failure. It re-arms the single automatic relay retry.
     */
    @Override public void retry() {
        if (active && rejected) {
            automaticRetry = false;
            requestTicket(false);
        }
    }

    @Override public void exit() {finish();}

    /**
     * After the end, play restarts from the default position instead of resuming at the end.
     */
    @Override public void toggle() {
        if (player == null) return;
        if (player.getPlaybackState() == Player.STATE_ENDED) {
            player.seekToDefaultPosition();
            player.play();
        } else if (player.getPlayWhenReady()) player.pause();
        else player.play();
        controls.show(false);
    }

    /**
     * Clamps to [0, duration] when the duration is known. An unknown duration is negative and
     * applies only the lower bound. Example: -3000 becomes 0. With a 60000 ms duration, 65000
     * becomes 60000.
     */
    @Override public void seek(long target) {
        if (live || player == null || !player.isCurrentMediaItemSeekable()) return;
        long duration = player.getDuration();
        player.seekTo(Math.max(0, duration > 0 ? Math.min(target, duration) : target));
        controls.update(player.getCurrentPosition(), duration, true);
    }

    @Override public void tracks(boolean subtitle) {
        tracksOn(this, subtitle);
    }

    /**
     * labels and values are parallel lists, indexed by dialog row. For subtitles, row 0 is "Off"
     * with a null override and is preselected unless a track is selected. For audio, no row is
     * preselected unless a track is selected. A label shows the display language plus the format
     * label when they differ, for example "French · Commentary". A track with neither is named
     * "Track n" by its row position.
     */
    void tracksOn(Activity owner, boolean subtitle) {
        if (player == null) return;
        int type = subtitle ? C.TRACK_TYPE_TEXT : C.TRACK_TYPE_AUDIO;
        List<String> labels = new ArrayList<>();
        List<TrackSelectionOverride> values = new ArrayList<>();
        if (subtitle) {
            labels.add(FrameLocale.text("Off"));
            values.add(null);
        }
        int choice = subtitle ? 0 : -1;
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            if (group.getType() != type) continue;
            for (int index = 0; index < group.length; index++) {
                if (!group.isTrackSupported(index)) continue;
                Format format = group.getTrackFormat(index);
                String language = format.language == null ? "" :
                        Locale.forLanguageTag(format.language).getDisplayLanguage();
                String label = format.label != null && !format.label.isEmpty() &&
                        !format.label.equalsIgnoreCase(language) ?
                        (language.isEmpty() ? format.label : language + " · " + format.label) :
                        language;
                if (label.isEmpty()) label = FrameLocale.format("Track {0}", values.size() + 1);
                if (group.isTrackSelected(index)) choice = labels.size();
                labels.add(label);
                values.add(new TrackSelectionOverride(group.getMediaTrackGroup(),
                        Collections.singletonList(index)));
            }
        }
        // A subtitle list holding only the "Off" row counts as nothing to choose.
        if (values.isEmpty() || (subtitle && values.size() == 1)) {
            new PlayerMenu(owner)
                    .setTitle(subtitle ? FrameLocale.text("Subtitles") : FrameLocale.text("Audio"))
                    .setMessage(subtitle ? FrameLocale.text("This stream has no selectable subtitles.") :
                            FrameLocale.text("This stream has no selectable audio tracks."))
                    .setPositiveButton(FrameLocale.text("Done"), null)
                    .show();
            return;
        }
        new PlayerMenu(owner)
                .setTitle(subtitle ? FrameLocale.text("Subtitles") : FrameLocale.text("Audio"))
                .setSingleChoiceItems(labels.toArray(new String[0]), choice, (dialog, which) -> {
                    if (player != null) {
                        TrackSelectionOverride override = values.get(which);
                        // Clearing overrides of the type first keeps only one override. A null
                        // override disables the type; any other choice re-enables it and pins that
                        // track.
                        TrackSelectionParameters.Builder builder = player.getTrackSelectionParameters()
                                .buildUpon()
                                .clearOverridesOfType(type)
                                .setTrackTypeDisabled(type, override == null);
                        if (override != null) builder.setOverrideForType(override);
                        player.setTrackSelectionParameters(builder.build());
                    }
                    dialog.dismiss();
                    controls.show(false);
                })
                .setNegativeButton(FrameLocale.text("Back"), null)
                .show();
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        boolean initial = down && event.getRepeatCount() == 0;
        // On live streams these four codes are always consumed: channel up and media next move +1,
        // channel down and media previous move −1. Only the first press changes channel.
        if (live && (code == KeyEvent.KEYCODE_CHANNEL_UP || code == KeyEvent.KEYCODE_CHANNEL_DOWN || code == KeyEvent.KEYCODE_MEDIA_NEXT || code == KeyEvent.KEYCODE_MEDIA_PREVIOUS)) {
            if (initial) changeChannel(code == KeyEvent.KEYCODE_CHANNEL_UP || code == KeyEvent.KEYCODE_MEDIA_NEXT ? 1 : -1);
            return true;
        }
        // Below this point keys act only when a player exists. The live channel keys above work
        // even without one.
        if (player == null) return super.dispatchKeyEvent(event);
        switch (code) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // When the controls are shown and focus is off the timeline, arrows move focus
                // normally instead of seeking.
                if (controls.shown() && !controls.timeline.hasFocus()) return super.dispatchKeyEvent(event);
                if (down) {
                    seek(player.getCurrentPosition() +
                            (code == KeyEvent.KEYCODE_DPAD_LEFT ? -SEEK_MS : SEEK_MS));
                    controls.show(true);
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_UP:
                // On a seekable non-live title with the controls shown, UP is consumed and only
                // calls show(true) while the timeline lacks focus.
                if (code == KeyEvent.KEYCODE_DPAD_UP && controls.shown() && !live &&
                        player.isCurrentMediaItemSeekable() && !controls.timeline.hasFocus()) {
                    if (down) controls.show(true);
                    return true;
                }
                if (!controls.shown() && initial) controls.show(false);
                else return super.dispatchKeyEvent(event);
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if (!controls.shown() && initial) {
                    toggle();
                    return true;
                }
                return super.dispatchKeyEvent(event);
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                // PLAY_PAUSE always toggles. PLAY toggles only when playback is not already
                // wanted, and PAUSE only when it is. Example: PLAY while paused gives true !=
                // false, so it toggles.
                if (initial && (code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ||
                        (code == KeyEvent.KEYCODE_MEDIA_PLAY) != player.getPlayWhenReady())) toggle();
                return true;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                if (down) {
                    seek(player.getCurrentPosition() +
                            (code == KeyEvent.KEYCODE_MEDIA_REWIND ? -SEEK_MS : SEEK_MS));
                    controls.show(true);
                }
                return true;
            case KeyEvent.KEYCODE_CAPTIONS:
            case KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK:
                if (initial) tracks(code == KeyEvent.KEYCODE_CAPTIONS);
                return true;
            default:
                return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Keeps the previous positionMs when the player is not ready or the stream is live, so a
     * failed start does not reset the resume point.
     */
    void rememberPosition() {
        if (player != null && ready && !live) positionMs = Math.max(0, player.getCurrentPosition());
    }

    void saveProgress(boolean finished) {
        if (!live && ready && player != null) {
            recordProgress(player.getCurrentPosition(), player.getDuration(), finished);
        }
    }

    /**
     * Skips live streams, zero positions, zero durations, and non-final saves that land in the
     * same second as the last one. Example: 61400 ms gives second 61, and a save at 61900 ms is
     * then skipped. Offline, non-final saves after a finished download are dropped so the finished
     * state is kept. Online, both values are sent in seconds capped at 604,799.
     */
    void recordProgress(long position, long duration, boolean watched) {
        if (live || position <= 0 || duration <= 0 || (!watched && lastSavedPosition == position / 1000)) return;
        lastSaveTime = SystemClock.elapsedRealtime();
        lastSavedPosition = position / 1000;
        if (offline) {
            if (finishedDownload && !watched) return;
            OfflineDownloads.progress(this, getIntent().getStringExtra("account"), profileId,
                    contentId, position, watched);
            return;
        }
        JSONObject update = identity();
        try {
            update.put("action", "progress")
                    .put("position", Math.min(604_799, position / 1000.0))
                    .put("duration", Math.min(604_799, duration / 1000.0));
            if (watched) update.put("watched", true);
        } catch (JSONException ex) { throw new IllegalStateException(ex); }
        pending = update;
        flush();
    }

    /**
     * Sends one post at a time; each completion calls flush again to send whatever arrived
     * meanwhile. A failure resets lastSavedPosition so the same second can be retried. After
     * onDestroy, the api is closed once nothing is in flight or pending.
     */
    private void flush() {
        if (saving || pending == null) {
            if (!saving && destroyed) api.close();
            return;
        }
        JSONObject body = pending;
        pending = null;
        saving = true;
        api.post("/api/personal", body, (response, failure) -> {
            saving = false;
            if (failure != null) lastSavedPosition = -1;
            flush();
        });
    }

    /**
     * player is nulled before the engine is released, so the listener guards see the change.
     * Calling this again is harmless because a null player returns early.
     */
    void releasePlayer() {
        if (localPlayback.get() == this) localPlayback.clear();
        main.removeCallbacks(tick);
        ExoPlayer old = player;
        player = null;
        ready = false;
        if (old == null) return;
        if (mediaSession != null) {
            mediaSession.release();
            mediaSession = null;
        }
        controls.video.setPlayer(null);
        old.release();
    }

    /**
     * Live channel details are saved because zapping changes them after launch, and onCreate
     * restores them over the launch extras.
     */
    @Override protected void onSaveInstanceState(Bundle saved) {
        super.onSaveInstanceState(saved);
        rememberPosition();
        saved.putLong("positionMs", positionMs);
        saved.putBoolean("resumeLoaded", resumeLoaded);
        saved.putBoolean("playWhenReady", playWhenReady);
        saved.putBoolean("finishedDownload", finishedDownload);
        if (live) {
            saved.putString("channelId", contentId);
            saved.putString("channelTitle", getIntent().getStringExtra("title"));
            saved.putString("channelQuality", getIntent().getStringExtra("quality"));
            saved.putInt("channelYear", getIntent().getIntExtra("year", 0));
            saved.putInt("channelIndex", channelIndex);
            for (String key : new String[]{"source_id", "category_id", "stack_key"}) {
                saved.putString(key, getIntent().getStringExtra(key));
            }
        }
    }

    /**
     * Unless the hook keeps playback alive, it invalidates pending tickets, saves progress and
     * releases the player. The next onStart asks for a new ticket and resumes from positionMs.
     */
    @Override protected void onStop() {
        active = false;
        if (!keepPlayingOnStop()) {
            generation += 1;
            rememberPosition();
            saveProgress(false);
            releasePlayer();
        }
        super.onStop();
    }

    /**
     * flush either sends the remaining progress, closing the api afterwards, or closes it right
     * away.
     */
    @Override protected void onDestroy() {
        if (removalPrompt != null) removalPrompt.dismiss();
        destroyed = true;
        if (api != null) flush();
        super.onDestroy();
    }

    /**
     * Shown only while visible. Otherwise finishedDownload stays set and, offline, the next ticket
     * request asks again. Focus goes to "Keep download", so a stray remote press does not delete.
     */
    private void askDeleteDownload() {
        if (removalPrompt != null || isFinishing() || isDestroyed() || !active) return;
        removalPrompt = new AlertDialog.Builder(this)
                .setTitle(FrameLocale.text("Delete download?"))
                .setMessage(FrameLocale.text("You’ve finished watching. Remove this download from this device?"))
                .setNegativeButton(FrameLocale.text("Keep download"),
                        (dialog, ignored) -> afterDownloadChoice())
                .setPositiveButton(FrameLocale.text("Delete download"), (dialog, ignored) -> {
                    // Offline playback reads the file being deleted, so the player is released
                    // first.
                    if (offline) releasePlayer();
                    OfflineDownloads.remove(this, MobilePanel.json("id", profileId,
                            "account_id", getIntent().getStringExtra("account")), contentId);
                    afterDownloadChoice();
                })
                .setOnCancelListener(dialog -> afterDownloadChoice())
                .show();
        removalPrompt.getButton(AlertDialog.BUTTON_NEGATIVE).requestFocus();
    }

    /**
     * Offline playback ends with the activity. Online, the flag is cleared and the normal end
     * handling, which may autoplay, continues.
     */
    private void afterDownloadChoice() {
        removalPrompt = null;
        if (offline) finish();
        else {
            finishedDownload = false;
            mediaEnded();
        }
    }

    /**
     * Hook: this class always releases the player in onStop.
     */
    boolean keepPlayingOnStop() {
        return false;
    }

    /**
     * Hook called each time the player reaches STATE_READY; it does nothing here.
     */
    void mediaReady() {
    }
}
