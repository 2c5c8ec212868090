/*
 * Extends the shared native player for phones and tablets, moving playback between a local
 * ExoPlayer-backed view and a Cast session held in remote, and adding a watch party,
 * picture-in-picture, subtitle sizing, fullscreen toggling and a minimized mode behind the
 * catalog. Cast session events reach the listener, which routes them to connect (tears down local
 * playback and starts remote) or disconnected (resumes locally via a new ticket, or finishes).
 * Play, seek, volume, mute and track commands go to remote when it is non-null and to the
 * superclass otherwise, and play or seek first pass through MobileParty unless offline. The flags
 * minimizedLocal, miniSuspended, partyAttached, partyReady and castProblem are shared across these
 * paths and lifecycle callbacks.
 */
package app.dalnodor.android;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Rational;
import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.SubtitleView;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

// Phone/tablet presentation of the shared native player.
// TV devices continue to use TvPlayerActivity directly.
public class MobilePlayerActivity extends TvPlayerActivity {
  /**
   * Set once by observe when a CastContext is available; the listener is registered on it there
   * and removed in onDestroy.
   */
  private SessionManager sessions;
  /**
   * Non-null only while a Cast playback exists; each replacement first closes the previous one.
   */
  private MobileCastPlayback remote;
  /**
   * True after browse chose local playback, so the player keeps running behind the catalog;
   * beginPlayback and endCastPlayer clear it.
   */
  private boolean minimizedLocal;
  /**
   * Set when the catalog hid the mini player and the local player was released, so the next
   * visible notification rebuilds it.
   */
  private boolean miniSuspended;
  private boolean partyAttached;
  /**
   * Guards MobileParty.playerReady to one call per cycle; connect, disconnected and onStop reset
   * it.
   */
  private boolean partyReady;
  private boolean full = true;
  private String size;
  private String castProblem;
  /**
   * Catalog view currently showing the local player; null means controls.video holds it.
   */
  private PlayerView miniSurface;

  boolean localMini() { return minimizedLocal; }
  boolean miniPlaying() { return remote != null ? remote.playing : player != null && player.getPlayWhenReady(); }
  /**
   * Acts only while minimized locally: hiding saves position and progress and releases the player,
   * and showing again requests a ticket, the same step disconnected uses to restore local
   * playback.
   */
  void catalogChanged(boolean visible) {
    if (!minimizedLocal || isFinishing()) return;
    if (!visible) {
      miniSuspended = true;
      generation++;
      rememberPosition();
      saveProgress(false);
      releasePlayer();
    } else if (miniSuspended) {
      miniSuspended = false;
      requestTicket(false);
    }
  }

  @Override boolean playbackVisible() {
    // && binds before ||, so this is true when active, or when minimized locally while MobileCast
    // reports browsing.
    return active || minimizedLocal && MobileCast.browsing();
  }

  @Override boolean keepPlayingOnStop() {
    // Minimized local playback keeps running behind the catalog after this
    // activity stops.
    return minimizedLocal;
  }

  void attachMiniSurface(PlayerView view) {
    // Nothing to do when the target view is already current and bound to this player; a null view
    // means return to controls.video.
    if (miniSurface == view && (view == null || view.getPlayer() == player)) return;
    if (player != null) {
      PlayerView source = miniSurface == null ? controls.video : miniSurface;
      PlayerView target = view == null ? controls.video : view;
      // Moves rendering from the current surface to the new one; a null miniSurface or view stands
      // for controls.video.
      PlayerView.switchTargetView(player, source, target);
    }
    // The old mini view is unbound so two views never hold the same player.
    if (miniSurface != null && miniSurface != view) miniSurface.setPlayer(null);
    miniSurface = view;
  }

  void detachMiniSurface(PlayerView view) {
    if (view == miniSurface) attachMiniSurface(null);
  }

  @Override void releasePlayer() {
    // The mini view is unbound before the superclass releases the player, so it keeps no reference
    // to a released instance.
    if (miniSurface != null) {
      miniSurface.setPlayer(null);
      miniSurface = null;
    }
    super.releasePlayer();
  }
  String castProblem() { return castProblem; }

  public static void launch(Activity from, JSONObject profile, JSONObject item) {
    if (FrameDevice.isTelevision(from)) { TvPlayerActivity.launch(from, profile, item); return; }
    MobilePlayerActivity existing = MobileCast.player();
    // A different running mobile player is reused when content id, profile id and offline flag all
    // match; otherwise it is ended before a new one starts.
    if (existing != null && existing != from) {
      if (existing.contentId.equals(item.optString("id"))
          && existing.profileId.equals(profile.optString("id"))
          && existing.offline == item.optBoolean("_offline")) { existing.expand(from); return; }
      existing.endCastPlayer();
    }
    JSONObject resume = item.optJSONObject("resume");
    double fallback = item.optDouble("resumeSeconds", 0);
    // The history resume position is used only when it belongs to this item, is in history and is
    // unwatched; otherwise resumeSeconds or 0. Example: resumeSeconds 120 with an unwatched resume
    // at 300 gives 300; if watched, 120.
    double start = resume != null && item.optString("id").equals(resume.optString("content_id"))
      && resume.optBoolean("in_history") && !resume.optBoolean("watched")
      ? resume.optDouble("position", fallback) : fallback;
    Intent intent = playerIntent(from, MobilePlayerActivity.class, profile, item, start);
    // Only launches from FrameActivity carry a variants key, which hasVariants and switchVariant
    // read back from the intent.
    if (from instanceof FrameActivity)
      intent.putExtra("variantsKey", ((FrameActivity) from).playingVariantsKey(item));
    from.startActivity(intent);
  }

  @Override protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    // With no controls the superclass did not build the player UI, so nothing further is set up.
    if (controls == null) return;
    // subtitleDialog writes the size back into this intent, so expand's copy of the intent carries
    // it.
    size = getIntent().getStringExtra("subtitleSize");
    if (size == null) size = "medium";
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override public void handleOnBackPressed() { exit(); }
    });
  }

  @Override void nextEpisode() {
    // Ignored with no next item, when continues is set, or when the party refuses control; the
    // callback re-checks these because it may run after the activity stopped or finished.
    if (next == null || continues || !MobileParty.canControl(this)) return;
    MobileParty.next(this, next, () -> {
      if (continues || isDestroyed() || isFinishing()) return;
      if (remote != null) { remote.close(true); remote = null; }
      MobileCast.clear(this);
      super.nextEpisode();
    });
  }

  @Override boolean canChangeChannel(int direction) {
    return super.canChangeChannel(direction) && MobileParty.canControl(this);
  }
  /**
   * Tuning is allowed while playback is visible or while playback belongs to a TV (casting or
   * showing a cast error).
   */
  @Override boolean canTuneNow() { return playbackVisible() || onTv(); }
  @Override void refreshChannelButtons() {
    super.refreshChannelButtons();
    if (MobileCast.player() == this) MobileCast.changed();
  }

  /**
   * Drops any Cast playback and stored error; with a connected session the channel is cast again
   * instead of tuned locally.
   */
  @Override void tuneChannel() {
    if (remote != null) { remote.close(true); remote = null; }
    castProblem = null;
    CastSession existing = sessions == null ? null : sessions.getCurrentCastSession();
    if (existing != null && existing.isConnected()) { connect(existing, false); return; }
    super.tuneChannel();
  }

  /**
   * Offline playback skips Cast and party entirely.
   */
  @Override void beginPlayback() {
    if (offline) { super.beginPlayback(); return; }
    // Captured first so an existing local player, such as one returning from minimized mode, is
    // kept instead of starting a second one.
    boolean hasLocal = player != null;
    if (minimizedLocal) { minimizedLocal = false; miniSuspended = false; attachMiniSurface(null); MobileCast.clear(this); }
    if (!partyAttached) { MobileParty.attachPlayer(this, profileId, contentId); partyAttached = true; }
    CastContext castContext = MobileCast.initialized();
    if (castContext != null) observe(castContext);
    CastSession existing = sessions == null ? null : sessions.getCurrentCastSession();
    // A connected session with a stored castProblem shows that error again rather than retrying;
    // otherwise a connected session casts, and local playback starts only when neither remote nor
    // local exists.
    if (existing != null && existing.isConnected() && castProblem != null)
      controls.error(castProblem);
    else if (existing != null && existing.isConnected()) connect(existing, false);
    else if (remote == null && !hasLocal) super.beginPlayback();
    // When Cast was not yet initialized, it is set up asynchronously and the current session is
    // connected once available, provided the activity is still active.
    if (castContext != null) return;
    MobileCast.initialize(this, context -> {
      if (context == null || isFinishing() || isDestroyed()) return;
      observe(context);
      CastSession session = sessions.getCurrentCastSession();
      if (active && session != null && session.isConnected()) connect(session, false);
    });
  }

  private void observe(CastContext context) {
    // Idempotent, so the listener is added at most once.
    if (sessions != null) return;
    sessions = context.getSessionManager();
    sessions.addSessionManagerListener(listener, CastSession.class);
  }

  private void connect(CastSession session, boolean restart) {
    // Connects only for the active player or the one MobileCast holds, and only to a live session;
    // the same session without restart is a no-op.
    if ((!active && MobileCast.player() != this)
        || session == null || !session.isConnected() || isFinishing() || isDestroyed()) return;
    if (remote != null && remote.session == session && !restart) return;
    if (remote != null) remote.close(true);
    // Local playback is stopped with its position and progress saved before the remote one is
    // created.
    generation++;
    rememberPosition();
    saveProgress(false);
    releasePlayer();
    partyReady = false;
    rejected = false;
    controls.loading();
    controls.castDevice(session.getCastDevice() == null ? "TV" : session.getCastDevice().getFriendlyName());
    castProblem = null;
    remote = new MobileCastPlayback(this, session, restart);
    // Paired with MobileCast.clear in disconnected, endCastPlayer, nextEpisode and onDestroy.
    MobileCast.retain(this);
    remote.start();
  }

  private void disconnected(CastSession ended) {
    // Events for other sessions, or with nothing cast and no stored error, are ignored.
    if (remote == null && castProblem == null) return;
    if (remote != null && remote.session != ended) return;
    castProblem = null;
    if (remote != null) {
      // Carries the remote play state into local playback so it resumes playing or paused as it
      // was.
      playWhenReady = remote.playing;
      remote.close(false);
    }
    remote = null;
    controls.volumeChanged(storedVolume());
    controls.castDevice(null);
    partyReady = false;
    MobileCast.clear(this);
    // An active player returns to local playback; one minimized behind the catalog has no screen
    // to return to, so it finishes.
    if (active && !isFinishing()) requestTicket(false);
    else if (!isFinishing()) finish();
  }

  void castFailure(MobileCastPlayback failed, String reason, boolean retry) {
    // Reports from a playback already replaced are ignored.
    if (remote != failed) return;
    CastSession session = failed.session;
    failed.close(true);
    remote = null;
    // A retry on a still-connected session restarts Cast; otherwise the error is kept in
    // castProblem so beginPlayback shows it again and onTv stays true.
    if (retry && session.isConnected()) { connect(session, true); return; }
    rejected = true;
    castProblem = FrameLocale.format("{0} Try again, or disconnect to watch here.", reason);
    controls.error(castProblem);
    MobileCast.changed();
    // The error report is posted without handling its result.
    api.post("/api/playback/errors", MobileCastPlayback.object("profileId", profileId,
        "contentId", contentId, "code", "CAST_PLAYBACK_ERROR", "stage", "cast", "engine", "cast"),
      (ignored, failure) -> { });
  }

  @Override public void retry() {
    CastSession session = sessions == null ? null : sessions.getCurrentCastSession();
    // With a live session the cast is restarted; otherwise the device label is cleared and local
    // retry runs.
    if (session != null && session.isConnected()) connect(session, true);
    else { controls.castDevice(null); super.retry(); }
  }

  @Override void mediaReady() {
    if (!partyReady && partyAttached) { partyReady = true; MobileParty.playerReady(this); }
    // Once Cast playback is ready the visible player minimizes, so the phone returns to the
    // catalog while the TV plays.
    if (remote != null && remote.ready && active && !isFinishing()) minimize();
    if (minimizedLocal) MobileCast.changed();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isInPictureInPictureMode()) controls.pip(true);
  }

  @Override void mediaEnded() {
    // Auto-advance runs only when the player is seen or casting.
    if (autoplay && next != null && (playbackVisible() || remote != null)) nextEpisode();
  }

  @Override void volume(float level) {
    if (remote != null) remote.volume(level); else super.volume(level);
  }
  @Override float currentVolume() {
    return remote != null ? remote.level : super.currentVolume();
  }
  @Override void toggleMute() {
    if (remote == null) { super.toggleMute(); return; }
    // Mutes when the remote level is above zero; otherwise restores remote.audible.
    remote.volume(remote.level > 0 ? 0F : remote.audible);
  }

  void toggleFullscreen() {
    full = !full;
    // Full mode hides system bars with sticky immersion; the windowed mode clears them and insets
    // the controls by 10dp on each side.
    getWindow().getDecorView().setSystemUiVisibility(full
      ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN : 0);
    if (full) getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
    else getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
    android.view.ViewGroup.MarginLayoutParams params = (android.view.ViewGroup.MarginLayoutParams)
      controls.getLayoutParams();
    int margin = full ? 0 : controls.dp(10);
    params.setMargins(margin, margin, margin, margin);
    controls.setLayoutParams(params);
  }

  boolean castAvailable() { return remote != null && remote.ready && !isFinishing() && !isDestroyed(); }
  String device() { return remote != null && remote.session.getCastDevice() != null
    ? remote.session.getCastDevice().getFriendlyName() : "TV"; }
  boolean castPlaying() { return remote != null && remote.playing; }
  void castTracks(Activity owner, boolean refresh) {
    if (remote != null) remote.tracks(owner, refresh); else tracksOn(owner, refresh);
  }
  void expand(Activity owner) {
    // A copy of the launch intent, with reorder-to-front and single-top flags, brings this
    // instance forward instead of creating another.
    owner.startActivity(new Intent(getIntent()).setFlags(
      Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP));
  }

  void browse() {
    // Needs either ready Cast playback or a ready local player; the local case marks minimized
    // mode and registers with MobileCast.
    if (!castAvailable() && (player == null || !ready)) return;
    if (!castAvailable()) { minimizedLocal = true; MobileCast.retain(this); }
    minimize();
  }

  private void minimize() {
    // Brings the catalog forward in browse mode; this activity stays alive behind it.
    startActivity(new Intent(this, FrameActivity.class).setAction(MobileCast.BROWSE)
      .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP));
  }
  boolean hasVariants() {
    String key = getIntent().getStringExtra("variantsKey"); return key != null && !key.isEmpty(); }
  void switchVariant() {
    String key = getIntent().getStringExtra("variantsKey"); if (key == null || key.isEmpty()) return;
    startActivity(new Intent(this, FrameActivity.class).setAction(MobileCast.BROWSE)
      .putExtra("variantsProfile", profileId).putExtra("variantsKey", key)
      .setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    // The catalog opens the variant chooser while this player ends.
    endCastPlayer();
  }
  boolean onTv() { return remote != null || castProblem != null; }
  @Override public void exit() { if (castAvailable()) minimize(); else super.exit(); }
  void endCastPlayer() {
    // Local minimized playback saves position and progress before release, since no other path
    // will.
    if (minimizedLocal) {
      minimizedLocal = false;
      rememberPosition();
      saveProgress(false);
      releasePlayer();
    }
    if (remote != null) { remote.close(true); remote = null; }
    MobileCast.clear(this);
    finish();
  }

  /**
   * Milliseconds: remote position, else the local position clamped at zero, else the stored
   * positionMs when no player exists.
   */
  private long now() { return remote != null ? remote.position : player == null ? positionMs : Math.max(0, player.getCurrentPosition()); }
  private boolean playing() { return remote != null ? remote.playing : player != null && player.getPlayWhenReady(); }

  @Override public void toggle() {
    boolean shouldPlay = !playing();
    // When MobileParty.control returns true the party handles the command and nothing runs
    // locally; positions go to it in seconds.
    if (!offline && MobileParty.control(this, shouldPlay ? "play" : "pause", now() / 1000.0)) return;
    if (remote != null) remote.play(shouldPlay); else super.toggle();
    MobileCast.changed();
  }
  @Override public void seek(long target) {
    if (live) return;
    // Live streams ignore seeks, and negative targets clamp to zero.
    target = Math.max(0, target);
    if (offline || !MobileParty.control(this, "seek", target / 1000.0)) seekDirect(target);
  }
  private void seekDirect(long target) {
    if (remote != null) remote.seek(target); else super.seek(target);
  }
  @Override public void tracks(boolean refresh) {
    if (remote != null) remote.tracks(this, refresh); else super.tracks(refresh);
  }

  JSONObject partyState() {
    // Reported in seconds; a duration of 90500 ms becomes 90.5.
    long durationMs = remote != null ? remote.duration : player == null ? 0 : Math.max(0, player.getDuration());
    return MobileCastPlayback.object("position", now() / 1000.0, "duration", durationMs / 1000.0,
      "playing", playing(), "buffering", remote != null ? remote.buffering : player != null && player.getPlaybackState() == Player.STATE_BUFFERING,
      "ready", remote != null ? remote.ready : ready);
  }

  void partyApply(boolean shouldPlay, double seconds) {
    long target = safePosition(seconds);
    // Re-seeks only on drift above 500 ms: local 61.2 s against a target of 61.5 s differs by 300
    // ms and is left alone.
    if (!live && Math.abs(now() - target) > 500) seekDirect(target);
    if (shouldPlay != playing()) {
      if (remote != null) remote.play(shouldPlay);
      else if (player != null) player.setPlayWhenReady(shouldPlay);
    }
  }
  void partyChat(String author, String text) {
    if (controls != null) controls.chat(author, text);
    if (remote != null) remote.chat(author, text);
  }

  String subtitleSize() { return size == null ? "medium" : size; }
  /**
   * Unknown names, including medium, scale by 1.
   */
  static float subtitleScale(String name) {
    if ("small".equals(name)) return 0.75F;
    if ("large".equals(name)) return 1.25F;
    if ("extra-large".equals(name)) return 1.5F;
    return 1F;
  }
  private void subtitleDialog() {
    // Values parallel labels, so indexOf the current size preselects the matching entry.
    String[] values = new String[] { "small", "medium", "large", "extra-large" };
    String[] labels = new String[] { FrameLocale.text("Small"), FrameLocale.text("Medium"),
      FrameLocale.text("Large"), FrameLocale.text("Extra large") };
    new PlayerMenu(this).setTitle(FrameLocale.text("Subtitle size"))
      .setSingleChoiceItems(labels, java.util.Arrays.asList(values).indexOf(subtitleSize()),
        (dialog, index) -> {
          size = values[index];
          getIntent().putExtra("subtitleSize", size);
          SubtitleView view = controls.video.getSubtitleView();
          // Base fraction times the scale; large gives 0.0533 × 1.25 ≈ 0.0666.
          if (view != null) view.setFractionalTextSize(0.0533F * subtitleScale(size));
          if (remote != null) remote.subtitles(size);
          // A failed profile update keeps the new size for this session and only shows a toast.
          if (!offline) api.patch("/api/profiles", MobileCastPlayback.object("profileId", profileId,
              "preferences", MobileCastPlayback.object("subtitleSize", size)), (body, error) -> {
                if (error != null && !isDestroyed())
                  toast(FrameLocale.text("Subtitle size changed for this session. Profile update failed."));
              });
          dialog.dismiss();
        })
      .setNegativeButton(FrameLocale.text("Close"), null).show();
  }
  void options() {
    // Labels and actions are appended in pairs, so the chosen index picks the matching action.
    List<String> labels = new ArrayList<>(); List<Runnable> actions = new ArrayList<>();
    labels.add(FrameLocale.text("Player volume")); actions.add(this::openVolume);
    labels.add(FrameLocale.text("Subtitle size")); actions.add(this::subtitleDialog);
    if (!offline) { labels.add(FrameLocale.text("Watch party")); actions.add(() -> MobileParty.show(this)); }
    if (remote == null && canPip()) { labels.add(FrameLocale.text("Picture in picture")); actions.add(this::enterPip); }
    labels.add(FrameLocale.text("Rotate player"));
    // Flips between sensor portrait and sensor landscape from the current orientation.
    actions.add(() -> setRequestedOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
      ? android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
      : android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE));
    if (hasVariants()) { labels.add(FrameLocale.text("Switch variant")); actions.add(this::switchVariant); }
    if (onTv()) { labels.add(FrameLocale.text("Watch here")); actions.add(MobileCast::watchHere); }
    new PlayerMenu(this).setTitle(FrameLocale.text("Playback options"))
      .setItems(labels.toArray(new String[0]), (dialog, index) -> actions.get(index).run()).show();
  }

  private boolean canPip() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && getPackageManager()
    .hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE); }
  private boolean enterPip() {
    // Picture-in-picture only for a ready local player.
    if (!canPip() || remote != null || player == null || !ready) return false;
    try {
      VideoSize size = player.getVideoSize();
      Rational ratio = new Rational(16, 9);
      if (size.width > 0 && size.height > 0) {
        double value = (float) size.width / size.height;
        // The video ratio is used only between 0.42 and 2.38, otherwise 16:9; 1920×1080 gives 1.78
        // and is used, 3840×1080 gives 3.56 and falls back.
        if (value >= 0.42 && value <= 2.38) ratio = new Rational(size.width, size.height);
      }
      return enterPictureInPictureMode(new PictureInPictureParams.Builder().setAspectRatio(ratio).build());
    } catch (IllegalStateException | IllegalArgumentException ignored) { return false; }
  }
  /**
   * Leaving the app while local playback is playing, and not minimized, enters picture-in-picture.
   */
  @Override protected void onUserLeaveHint() { super.onUserLeaveHint(); if (!isFinishing() && !minimizedLocal && playing()) enterPip(); }
  @Override public void onPictureInPictureModeChanged(boolean active, Configuration configuration) {
    super.onPictureInPictureModeChanged(active, configuration); if (controls != null) controls.pip(active);
  }
  private void toast(String message) { android.widget.Toast.makeText(this, message, android.widget.Toast.LENGTH_SHORT).show(); }

  @Override protected void onStop() {
    // Casting or minimized playback keeps running after stop, so the party stays attached in those
    // cases.
    if (partyAttached && remote == null && !minimizedLocal) {
      MobileParty.detachPlayer(this);
      partyAttached = false;
      partyReady = false;
    }
    super.onStop();
  }

  @Override protected void onDestroy() {
    // Give up the cast retention even if no final session-ended callback arrived.
    MobileCast.clear(this);
    // Position and progress are saved before the player is released, then Cast and party hooks are
    // removed.
    rememberPosition();
    saveProgress(false);
    releasePlayer();
    if (sessions != null) sessions.removeSessionManagerListener(listener, CastSession.class);
    if (remote != null) { remote.close(true); remote = null; }
    if (partyAttached) { MobileParty.detachPlayer(this); partyAttached = false; }
    super.onDestroy();
  }

  /**
   * Start and resume connect; end and failed resume disconnect; suspension shows buffering only
   * for the current session; a failed start disconnects while casting or else tells an active
   * user.
   */
  private final SessionManagerListener<CastSession> listener = new SessionManagerListener<CastSession>() {
    @Override public void onSessionStarted(CastSession session, String ignored) { connect(session, false); }
    @Override public void onSessionResumed(CastSession session, boolean ignored) { connect(session, false); }
    @Override public void onSessionEnded(CastSession session, int ignored) { disconnected(session); }
    @Override public void onSessionSuspended(CastSession session, int ignored) {
      if (remote != null && remote.session == session) controls.buffering();
    }
    @Override public void onSessionResumeFailed(CastSession session, int ignored) { disconnected(session); }
    @Override public void onSessionStartFailed(CastSession session, int ignored) {
      if (remote != null) disconnected(session);
      else if (active) toast(FrameLocale.text("Could not connect to that TV."));
    }
    @Override public void onSessionEnding(CastSession ignored) { }
    @Override public void onSessionResuming(CastSession ignored1, String ignored2) { }
    @Override public void onSessionStarting(CastSession ignored) { }
  };
}
