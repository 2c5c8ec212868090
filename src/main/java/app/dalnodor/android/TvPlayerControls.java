/*
 * Builds a full-screen player overlay: a Media3 PlayerView at the bottom, then a top title bar, a
 * bottom dock with timeline, transport buttons, volume slider and track buttons, and a centred
 * message panel used for loading and failure. The owning activity pushes state in through update,
 * playing, buffering, ready, error, trackCodes and volumeChanged, and user input goes back out
 * through the Actions callbacks and the owner's own methods. The shared flags playing, failed,
 * scrubbing, seekable and transportLocked decide what is visible and enabled, and extend re-arms a
 * 4.5-second auto-hide timer after every interaction. On touch devices it adds a tap and
 * double-tap surface, cutout padding, a chat bubble, a casting label and extra recovery buttons;
 * on other devices it wires D-pad focus between the controls. The constructor ends in the loading
 * state, so the dock can only be shown once ready or error replaces the loading panel.
 */
package app.dalnodor.android;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.DisplayCutout;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.SubtitleView;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * The context passed in must be a TvPlayerActivity, because it is cast to one; several touch-only
 * members stay null on other devices and the methods that use them check for that first.
 */
final class TvPlayerControls extends FrameLayout {
    private final TvPlayerActivity owner;
    final PlayerView video;
    private final LinearLayout dock;
    private final TextView heading;
    private final TextView details;
    /**
     * Created only on touch devices; partyStatus(...) returns at once while this is null.
     */
    private TextView partyStatus;
    /**
     * Set only by partyStatus(...); while true, Play, Next, the timeline and the channel buttons
     * are disabled.
     */
    private boolean transportLocked;
    private final LinearLayout top;
    private final LinearLayout liveStatus;
    private final TextView elapsed;
    private final TextView duration;
    final SeekBar timeline;
    private final LinearLayout transport;
    private Button previousChannel;
    final Button play;
    private Button nextChannel;
    private Button next;
    private final PlayerAction mute;
    private final SeekBar gain;
    private final PlayerAction audioChoice;
    private final PlayerAction subtitleChoice;
    private final LinearLayout message;
    private final View busy;
    private final TextView failureHeading;
    private final TextView notice;
    private final Button retry;
    private final Button exit;
    /**
     * True only for a MobilePlayerActivity that is not running on a television; it gates every
     * touch-only view and the smaller paddings and text sizes.
     */
    private final boolean touch;
    private final int controlSurface;
    private final int accent;
    private final int accentText;
    /**
     * Comes from the "playerAppearance" intent extra; when set, the dock becomes a rounded panel
     * inset from the screen edges and Play is filled with the accent colour.
     */
    private final boolean floatingDock;
    /**
     * Last total from update(); timeline progress is scaled against it, and while it is zero no
     * seek is sent.
     */
    private long durationMs;
    private boolean seekable;
    private boolean playing;
    private boolean failed;
    /**
     * True only during a touch drag on the timeline; meanwhile progress changes just update the
     * elapsed label, the seek waits for release, and update() stops redrawing the timeline.
     */
    private boolean scrubbing;
    /**
     * Last position from update(); it is the base for the ten-second double-tap skip.
     */
    private long positionMs;
    private TextView casting;
    private TextView bubble;
    private LinearLayout alternateRecovery;
    private Button variants;
    private Button watchHere;
    private String audioCode = "";
    private String subtitleCode = FrameLocale.text("Off");
    /**
     * Raw track values from the last trackCodes call, kept so repeated calls with the same values
     * do nothing.
     */
    private String rawAudio;
    private String rawSubtitle;
    /**
     * Recomputed in onSizeChanged; it hides the volume slider, strips the words from the track
     * buttons and makes Volume open the volume panel instead of toggling mute.
     */
    private boolean compactTracks;
    /**
     * One shared Runnable instance, so removeCallbacks can cancel the hide that was posted
     * earlier.
     */
    private final Runnable hideTimer = this::hide;
    private final Runnable vanish = () -> { if (bubble != null) bubble.setVisibility(GONE); };

    /**
     * Children are stacked in this order: video, the touch surface (inserted at index 1), dock,
     * top bar, casting label, chat bubble, and the message panel on top; the view finishes in the
     * loading state.
     */
    TvPlayerControls(Activity context, String title, boolean live, Actions actions) {
        super(context);
        owner = (TvPlayerActivity) context;
        touch = context instanceof MobilePlayerActivity && !FrameDevice.isTelevision(context);
        // Control backgrounds mix black with the theme's raised colour: 18 % of that colour in a
        // light theme and 82 % in a dark one.
        controlSurface = ColorUtils.blendARGB(Color.BLACK, MobileTheme.of(context).raised,
                MobileTheme.of(context).light ? 0.18F : 0.82F);
        accent = ColorUtils.blendARGB(MobileTheme.of(context).accent, Color.WHITE, 0.35F);
        accentText = 0xFF101510;
        floatingDock = "dock".equals(context.getIntent().getStringExtra("playerAppearance"));
        setBackgroundColor(Color.BLACK);
        setFocusableInTouchMode(true);
        video = new PlayerView(context);
        // The PlayerView's own controller and buffering indicator are turned off because this
        // overlay draws both itself.
        video.setUseController(false);
        video.setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER);
        video.setFocusable(false);
        addView(video, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dock = new LinearLayout(context);
        dock.setOrientation(LinearLayout.VERTICAL);
        // Touch paddings set here are replaced by the window-insets listener further down once
        // insets arrive.
        dock.setPadding(dp(touch ? 14 : 42), dp(touch ? 12 : 32), dp(touch ? 14 : 42), dp(touch ? 8 : 23));
        dock.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x00030604, 0xA6030604, 0xE8030604}));
        FrameLayout.LayoutParams dockLayout = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        if (floatingDock) {
            dock.setBackground(panel());
            dockLayout.setMargins(dp(touch ? 10 : 40), 0, dp(touch ? 10 : 40), dp(touch ? 10 : 24));
        }
        addView(dock, dockLayout);
        heading = label(title, touch ? 23 : 34);
        heading.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/BebasNeue-Regular.ttf"));
        heading.setMaxLines(2);
        heading.setIncludeFontPadding(false);
        heading.setLetterSpacing(0.025F);
        heading.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout titleGroup = new LinearLayout(context);
        titleGroup.setOrientation(LinearLayout.VERTICAL);
        titleGroup.setGravity(Gravity.CENTER_VERTICAL);
        TextView kicker = label(FrameLocale.text(live ? "LIVE TV" : "NOW PLAYING"), touch ? 9 : 11);
        kicker.setLetterSpacing(.17F);
        kicker.setTextColor(accent);
        kicker.setTypeface(Typeface.DEFAULT_BOLD);
        titleGroup.addView(kicker);
        titleGroup.addView(heading);
        String detailText;
        // The detail line shows "Season N" and "Episode N", joining them with " · " only when both
        // are present; a missing extra defaults to -1 and that part is dropped, so season -1 with
        // episode 3 gives only the episode part.
        if ("episode".equals(context.getIntent().getStringExtra("kind"))) {
            int season = context.getIntent().getIntExtra("season", -1);
            int episode = context.getIntent().getIntExtra("episode", -1);
            detailText = season >= 0 ? FrameLocale.format("Season {0}", season) : "";
            if (episode >= 0)
                detailText += FrameLocale.format("{0}Episode {1}", detailText.isEmpty() ? "" : " · ", episode);
        } else {
            int year = context.getIntent().getIntExtra("year", 0);
            String quality = context.getIntent().getStringExtra("quality");
            detailText = year > 0 ? Integer.toString(year) : "";
            // A quality of "null" is treated like a missing one; year 2019 with quality "4K" gives
            // "2019 · 4K", and year 0 gives just "4K".
            if (quality != null && !quality.isEmpty() && !quality.equals("null"))
                detailText += (detailText.isEmpty() ? "" : " · ") + quality;
        }
        details = label(detailText, touch ? 11 : 13);
        details.setTextColor(0xFFD1D7CE);
        details.setPadding(0, dp(4), 0, 0);
        details.setVisibility(detailText.isEmpty() ? GONE : VISIBLE);
        titleGroup.addView(details);
        if (touch) {
            partyStatus = label("", 11);
            partyStatus.setTextColor(accent);
            partyStatus.setPadding(0, dp(4), 0, 0);
            partyStatus.setVisibility(GONE);
            partyStatus.setOnClickListener(view ->
                    MobileParty.show(context));
            titleGroup.addView(partyStatus);
        }
        kicker.setTextColor(0xFFD7E0D4);
        kicker.setPadding(0, 0, 0, dp(5));
        top = new LinearLayout(context);
        top.setGravity(Gravity.TOP);
        top.setPadding(dp(touch ? 16 : 38), dp(touch ? 16 : 25), dp(touch ? 12 : 30), dp(38));
        top.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xC4050907, 0x55050907, 0x00050907}));
        top.addView(titleGroup, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        addView(top, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        if (touch) {
            MobilePlayerActivity mobile = (MobilePlayerActivity) context;
            // The touch title bar gets More, and also Cast and Minimize unless the activity is
            // offline, all placed before Close.
            top.addView(button("More", mobile::options),
                    new LinearLayout.LayoutParams(dp(42), dp(44)));
            if (!mobile.offline) {
                top.addView(MobileCast.button(context),
                        new LinearLayout.LayoutParams(dp(44), dp(44)));
                top.addView(button("Minimize", mobile::browse),
                        new LinearLayout.LayoutParams(dp(44), dp(44)));
            }
        }
        // On touch devices Close goes through the mobile activity's endCastPlayer; elsewhere it
        // calls actions.exit.
        top.addView(button("Close", () -> {
            if (touch)
                ((MobilePlayerActivity) context).endCastPlayer();
            else
                actions.exit();
        }), new LinearLayout.LayoutParams(dp(44), dp(44)));
        liveStatus = new LinearLayout(context);
        liveStatus.setGravity(Gravity.CENTER_VERTICAL);
        elapsed = label("0:00", touch ? 12 : 15);
        duration = label("", touch ? 12 : 15);
        elapsed.setTypeface(Typeface.MONOSPACE);
        duration.setTypeface(Typeface.MONOSPACE);
        timeline = new SeekBar(context);
        // A generated id is needed because the D-pad focus links below refer to the timeline and
        // Play buttons by id.
        timeline.setId(generateViewId());
        // Progress is kept in ten-thousandths of the duration.
        timeline.setMax(10000);
        timeline.setContentDescription(FrameLocale.text("Playback position"));
        // On TV the seek bar must be focusable so the D-pad can land on it and move it.
        if (!touch)
            timeline.setFocusableInTouchMode(true);
        GradientDrawable thumb = fill(0xFFFFFFFF);
        thumb.setShape(GradientDrawable.OVAL);
        thumb.setSize(dp(11), dp(11));
        timeline.setThumb(thumb);
        timeline.setThumbOffset(dp(5));
        timeline.setThumbTintList(ColorStateList.valueOf(0xFFFFFFFF));
        timeline.setProgressTintList(ColorStateList.valueOf(accent));
        timeline.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int value, boolean user) {
                // Only user moves with a known duration count; e.g. duration 3,600,000 ms and
                // progress 2500 give a target of 900,000 ms. On TV scrubbing stays false, so every
                // D-pad step seeks at once.
                if (user && durationMs > 0) {
                    long target = durationMs * value / 10000L;
                    if (scrubbing)
                        elapsed.setText(TvPlayerControls.clock(target));
                    else
                        actions.seek(target);
                    extend();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                // Only a touch drag enters scrubbing mode; the pending auto-hide is cancelled so
                // the dock stays up while the finger is down.
                scrubbing = touch;
                removeCallbacks(hideTimer);
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                // On release after a touch drag, one seek goes to the final position, and extend
                // then restarts the hide timer.
                if (scrubbing && durationMs > 0)
                    actions.seek(durationMs * bar.getProgress() / 10000L);
                scrubbing = false;
                extend();
            }
        });
        timeline.setPadding(dp(5), 0, dp(5), 0);
        dock.addView(timeline, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(touch ? 30 : 32)));
        liveStatus.addView(elapsed);
        // A weighted empty view pushes the duration label to the right edge.
        liveStatus.addView(new View(context), new LinearLayout.LayoutParams(0, 1, 1));
        liveStatus.addView(duration);
        dock.addView(liveStatus);
        elapsed.setTypeface(Typeface.DEFAULT);
        duration.setTypeface(Typeface.DEFAULT);
        elapsed.setTextColor(0xFFC6C9C6);
        duration.setTextColor(0xFFC6C9C6);
        // Live streams have no timeline or remaining time; update() also leaves the elapsed label
        // alone while the owner reports live.
        if (live) {
            timeline.setVisibility(GONE);
            timeline.setEnabled(false);
            elapsed.setText(FrameLocale.text("●  LIVE"));
            elapsed.setTextColor(accent);
            duration.setVisibility(GONE);
        }
        transport = new LinearLayout(context);
        transport.setGravity(Gravity.CENTER_VERTICAL);
        transport.setPadding(0, dp(6), 0, 0);
        dock.addView(transport);
        // Channel buttons sit on both sides of Play only for live streams and step the channel by
        // -1 or +1 through the owner.
        if (live) {
            previousChannel = button("Previous channel", () -> owner.changeChannel(-1));
            transport.addView(previousChannel, new LinearLayout.LayoutParams(dp(44), dp(46)));
        }
        play = button("Play", actions::toggle);
        transport.addView(play, new LinearLayout.LayoutParams(dp(46), dp(46)));
        if (live) {
            nextChannel = button("Next channel", () -> owner.changeChannel(1));
            transport.addView(nextChannel, new LinearLayout.LayoutParams(dp(44), dp(46)));
            previousChannel.setOnFocusChangeListener((view, focused) -> { if (focused) extend(); });
            nextChannel.setOnFocusChangeListener((view, focused) -> { if (focused) extend(); });
        }
        // Next stays hidden until setHasNext(true) is called.
        next = button("Next", ((TvPlayerActivity) context)::nextEpisode);
        next.setVisibility(GONE);
        transport.addView(next);
        mute = (PlayerAction) button("Volume", () -> {
            // Only a wide touch layout toggles mute directly; compact touch layouts and TV open
            // the volume panel instead.
            if (touch && !compactTracks)
                owner.toggleMute();
            else
                owner.openVolume();
        });
        transport.addView(mute);
        gain = new SeekBar(context);
        // On TV the slider is skipped by focus and accessibility, so volume is reached through the
        // Volume button instead.
        if (!touch) {
            gain.setFocusable(false);
            gain.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
        gain.setContentDescription(FrameLocale.text("Volume"));
        gain.setMax(100);
        // The stored volume is scaled to the 0–100 slider range, e.g. 0.75 becomes 75.
        gain.setProgress(Math.round(owner.storedVolume() * 100));
        gain.setProgressTintList(ColorStateList.valueOf(accent));
        gain.setThumbTintList(ColorStateList.valueOf(0xFFFFFFFF));
        transport.addView(gain, new LinearLayout.LayoutParams(dp(84), dp(44)));
        gain.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                if (fromUser) {
                    // Slider values map back to 0..1, e.g. 40 becomes 0.4.
                    owner.volume(value / 100F);
                    extend();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) { removeCallbacks(hideTimer); }

            @Override
            public void onStopTrackingTouch(SeekBar bar) { extend(); }
        });
        // A weighted spacer pushes the audio and subtitle buttons to the right end of the row.
        transport.addView(new View(context), new LinearLayout.LayoutParams(0, 1, 1));
        audioChoice = (PlayerAction) button("Audio", () -> actions.tracks(false));
        subtitleChoice = (PlayerAction) button("Subtitles", () -> actions.tracks(true));
        transport.addView(audioChoice);
        transport.addView(subtitleChoice);
        if (touch)
            transport.addView(button("Fullscreen",
                    ((MobilePlayerActivity) context)::toggleFullscreen));
        timeline.setNextFocusDownId(play.getId());
        // D-pad up from any of these controls returns to the timeline, and focusing any of them
        // restarts the hide timer.
        for (View control : new View[]{play, audioChoice, subtitleChoice, mute, gain}) {
            control.setNextFocusUpId(timeline.getId());
            control.setOnFocusChangeListener((view, focused) -> { if (focused) extend(); });
        }
        timeline.setOnFocusChangeListener((view, focused) -> { if (focused) extend(); });
        if (touch) {
            casting = label("", 17);
            casting.setGravity(Gravity.CENTER);
            // The casting label sits 54 dp above the centre of the screen.
            casting.setTranslationY(-dp(54));
            addView(casting, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44), Gravity.CENTER));
            bubble = label("", 14);
            bubble.setPadding(dp(12), dp(8), dp(12), dp(8));
            bubble.setMaxLines(3);
            bubble.setMaxWidth(dp(340));
            bubble.setBackground(fill(0xB52A312B));
            bubble.setVisibility(GONE);
            FrameLayout.LayoutParams bubbleLayout = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.LEFT);
            bubbleLayout.leftMargin = dp(14);
            // The chat bubble sits at the lower left, 110 dp up so it clears the dock.
            bubbleLayout.bottomMargin = dp(110);
            addView(bubble, bubbleLayout);
            View playbackSurface = new View(context);
            playbackSurface.setContentDescription(FrameLocale.text("Playback controls"));
            playbackSurface.setOnClickListener(view -> {
                // A tap hides the controls only while they are shown and playing; otherwise it
                // shows them. hide() itself also does nothing while paused.
                if (shown() && playing)
                    hide();
                else
                    show(false);
            });
            GestureDetector gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent event) { return true; }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent event) {
                    // Waiting for a confirmed single tap keeps the first tap of a double tap from
                    // toggling the controls.
                    return playbackSurface.performClick();
                }

                // Double tap on the left half skips back, on the right half forward.
                @Override
                public boolean onDoubleTap(MotionEvent event) {
                    // The skip is measured from the last reported position, e.g. 65,000 ms with a
                    // tap on the left half seeks to 55,000 ms; live or unseekable streams only
                    // show the controls.
                    if (!live && seekable)
                        actions.seek(positionMs
                                + (event.getX() < getWidth() / 2F ? -10000 : 10000));
                    show(false);
                    return true;
                }
            });
            playbackSurface.setOnTouchListener((view, event) -> gestures.onTouchEvent(event));
            // Index 1 puts the touch surface above the video but under the dock and top bar, so
            // their buttons receive touches first.
            addView(playbackSurface, 1, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            setOnApplyWindowInsetsListener((view, insets) -> {
                int left = 0, right = 0, topCutout = 0, bottomCutout = 0;
                // Display cutout insets exist from API 28; on older versions, or with no cutout,
                // only the base paddings are applied.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && insets.getDisplayCutout() != null) {
                    DisplayCutout cutout = insets.getDisplayCutout();
                    left = cutout.getSafeInsetLeft();
                    right = cutout.getSafeInsetRight();
                    topCutout = cutout.getSafeInsetTop();
                    bottomCutout = cutout.getSafeInsetBottom();
                }
                top.setPadding(dp(16) + left, dp(16) + topCutout, dp(12) + right, dp(36));
                dock.setPadding(dp(14) + left, dp(12), dp(14) + right, dp(8) + bottomCutout);
                return insets;
            });
        }
        message = new LinearLayout(context);
        message.setOrientation(LinearLayout.VERTICAL);
        message.setGravity(Gravity.CENTER);
        message.setPadding(dp(20), dp(20), dp(20), dp(20));
        int releaseYear = context.getIntent().getIntExtra("year", 0);
        // Loading animations run unless the intent turns them off or the system animator duration
        // scale is zero.
        boolean effects = context.getIntent().getBooleanExtra("coolAnimations", true) && Settings.Global.getFloat(context.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1F) > 0F;
        // Without a year extra, take a four-digit year out of the title.
        if (releaseYear == 0 && title != null) {
            // Matches a year from 1900 to 2099 that has no digits right before or after it, so
            // "Movie (1987)" gives 1987 while "12019" gives nothing.
            Matcher matcher = Pattern.compile("(?:^|[^0-9])((?:19|20)[0-9]{2})(?:$|[^0-9])").matcher(title);
            if (matcher.find())
                releaseYear = Integer.parseInt(matcher.group(1));
        }
        // Releases before 2000 get the VHS loading effect; later years, or no year at all, get the
        // disc effect.
        busy = new MobileCinema(context, releaseYear > 0 && releaseYear < 2000
                ? MobileCinema.Effect.VHS : MobileCinema.Effect.DISC, true, effects);
        message.addView(busy, new LinearLayout.LayoutParams(dp(76), dp(54)));
        failureHeading = label(FrameLocale.text("We couldn’t play this stream."), touch ? 24 : 30);
        failureHeading.setTypeface(heading.getTypeface());
        failureHeading.setGravity(Gravity.CENTER);
        failureHeading.setVisibility(GONE);
        message.addView(failureHeading);
        // The size and spacing set here are restyled by showLoadingNotice and error() each time
        // the panel changes mode.
        notice = label("", 18);
        notice.setGravity(Gravity.CENTER);
        notice.setLetterSpacing(.14F);
        notice.setTextSize(touch ? 11 : 14);
        notice.setTypeface(Typeface.DEFAULT_BOLD);
        notice.setPadding(0, dp(12), 0, dp(12));
        message.addView(notice, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout actionRow = new LinearLayout(context);
        actionRow.setGravity(Gravity.CENTER);
        // Both buttons are hidden while loading and shown only by error().
        retry = button("Try again", actions::retry);
        exit = button("Back to title", actions::exit);
        actionRow.addView(retry);
        actionRow.addView(exit, spaced());
        message.addView(actionRow);
        if (touch) {
            MobilePlayerActivity mobile = (MobilePlayerActivity) context;
            // The extra recovery row exists only on touch devices; error() decides which of its
            // buttons are visible.
            alternateRecovery = new LinearLayout(context);
            alternateRecovery.setGravity(Gravity.CENTER);
            variants = button("Switch variant", mobile::switchVariant);
            watchHere = button("Watch here", MobileCast::watchHere);
            alternateRecovery.addView(variants);
            alternateRecovery.addView(watchHere);
            alternateRecovery.setVisibility(GONE);
            message.addView(alternateRecovery);
        }
        notice.setMaxWidth(dp(touch ? 280 : 490));
        notice.setMaxLines(6);
        addView(message, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Caption placement is recomputed whenever the dock or the subtitle view lays out again,
        // so the lift follows the dock as it moves or hides.
        dock.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> placeCaptions());
        if (video.getSubtitleView() != null)
            video.getSubtitleView().addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> placeCaptions());
        // Starting in the loading state also keeps show() refusing to open the dock until ready()
        // or error().
        loading();
    }

    // Lifts the captions above the dock while it overlaps them, by at most half their height.
    private void placeCaptions() {
        // Nothing is done before the subtitle view exists and has a height.
        SubtitleView subtitles = video.getSubtitleView();
        if (subtitles == null || subtitles.getHeight() == 0)
            return;
        int bottomInset = 0;
        if (dock.getVisibility() == VISIBLE && dock.isLaidOut()) {
            int[] subtitleLocation = new int[2];
            int[] dockLocation = new int[2];
            subtitles.getLocationInWindow(subtitleLocation);
            dock.getLocationInWindow(dockLocation);
            // The lift is the overlap plus a 6 dp gap, kept between zero and half the caption
            // height; e.g. captions from y 400 to 600 with the dock top at 560 at density 1 give
            // min(100, 46) = 46.
            bottomInset = Math.max(0, Math.min(subtitles.getHeight() / 2,
                    subtitleLocation[1] + subtitles.getHeight()
                            - dockLocation[1] + dp(6)));
        }
        // Padding is set only when it changes, so the subtitle view is not laid out again for
        // nothing; its own layout listener calls back here.
        if (subtitles.getPaddingBottom() != bottomInset)
            subtitles.setPadding(0, 0, 0, bottomInset);
    }

    /**
     * status must not be null; an empty status hides the label. The lock part returns early when
     * the lock state is unchanged.
     */
    void partyStatus(String status, boolean locked) {
        if (partyStatus == null)
            return;
        if (!status.contentEquals(partyStatus.getText()))
            partyStatus.setText(status);
        partyStatus.setVisibility(status.isEmpty() ? GONE : VISIBLE);
        if (transportLocked == locked)
            return;
        transportLocked = locked;
        play.setEnabled(!locked);
        // Locked controls are dimmed to 56 % opacity; the timeline stays off while locked even if
        // seekable.
        play.setAlpha(locked ? .56F : 1F);
        if (next != null) {
            next.setEnabled(!locked);
            next.setAlpha(locked ? .56F : 1F);
        }
        timeline.setEnabled(!locked && seekable);
        updateChannels();
    }

    void updateChannels() {
        // Channel buttons exist only for live streams.
        if (previousChannel == null)
            return;
        channelEnabled(previousChannel,
                !transportLocked && owner.canChangeChannel(-1));
        channelEnabled(nextChannel,
                !transportLocked && owner.canChangeChannel(1));
    }

    static void channelEnabled(View button, boolean enabled) {
        button.setEnabled(enabled);
        button.setAlpha(enabled ? 1F : .38F);
    }

    /**
     * Refreshes the title bar for a new live channel; year 0 with quality "HD" gives just "HD",
     * and with no quality the detail line hides.
     */
    void channelTitle(JSONObject card) {
        heading.setText(card.optString("title"));
        String quality = TvCatalog.value(card, "quality");
        int year = card.optInt("year");
        details.setText(year > 0 ? year + (quality.isEmpty() ? "" : " · " + quality)
                : quality);
        details.setVisibility(details.length() == 0 ? View.GONE : View.VISIBLE);
        // Clears both track labels until new codes arrive; if the raw codes are already both null,
        // trackCodes returns without changing the labels.
        trackCodes(null, null);
    }

    void setHasNext(boolean hasNext) {
        if (next != null)
            next.setVisibility(hasNext ? VISIBLE : GONE);
    }

    void buffering() {
        // After a failure, buffering reports are ignored so the error panel stays up.
        if (!failed)
            showLoadingNotice(FrameLocale.text("Buffering"));
    }

    /**
     * Shared by loading and buffering: the visible text is always the same loading banner, while
     * the accessibility description carries the specific reason.
     */
    private void showLoadingNotice(String accessibilityText) {
        message.setVisibility(VISIBLE);
        failureHeading.setVisibility(GONE);
        notice.setSingleLine(true);
        notice.setLetterSpacing(.18F);
        notice.setTextSize(touch ? 12 : 14);
        notice.setText(FrameLocale.text("LOADING.."));
        notice.setContentDescription(accessibilityText);
        busy.setVisibility(VISIBLE);
        if (alternateRecovery != null)
            alternateRecovery.setVisibility(GONE);
        retry.setVisibility(GONE);
        exit.setVisibility(GONE);
    }

    /**
     * Touch only; each new message restarts the six-second timer, so the bubble hides six seconds
     * after the latest one.
     */
    void chat(String author, String text) {
        if (bubble == null)
            return;
        bubble.setText(author + "  " + text);
        bubble.setVisibility(VISIBLE);
        removeCallbacks(vanish);
        postDelayed(vanish, 6000L);
    }

    /**
     * Touch only; an inset window hides all chrome, and leaving it calls show(), which still does
     * nothing while failed or while the message panel is up.
     */
    void pip(boolean inset) {
        if (!touch)
            return;
        if (inset) {
            dock.setVisibility(GONE);
            placeCaptions();
            top.setVisibility(GONE);
            bubble.setVisibility(GONE);
        } else {
            show(false);
        }
    }

    /**
     * A non-empty casting label also stops extend() from arming the auto-hide.
     */
    void castDevice(String name) {
        if (casting != null)
            casting.setText(name == null ? "" : FrameLocale.format("Playing on {0}", name));
    }

    /**
     * Resets the failure flag; the dock is shown only for live streams, and focus moves to this
     * root view so it does not stay on a hidden control.
     */
    void loading() {
        failed = false;
        dock.setVisibility(owner.live ? VISIBLE : GONE);
        placeCaptions();
        top.setVisibility(VISIBLE);
        showLoadingNotice(FrameLocale.text("Opening stream"));
        requestFocus();
    }

    /**
     * Sets failed, so show, hide and buffering do nothing until loading() runs again; Try again
     * takes focus for the D-pad.
     */
    void error(String text) {
        failed = true;
        dock.setVisibility(owner.live ? VISIBLE : GONE);
        placeCaptions();
        top.setVisibility(VISIBLE);
        message.setVisibility(VISIBLE);
        failureHeading.setVisibility(VISIBLE);
        notice.setSingleLine(false);
        notice.setMaxLines(6);
        notice.setLetterSpacing(0F);
        notice.setTextSize(touch ? 14 : 17);
        notice.setText(text);
        notice.setContentDescription(null);
        if (alternateRecovery != null) {
            MobilePlayerActivity mobile = (MobilePlayerActivity) owner;
            // Switch variant shows only when the owner has variants, Watch here only when it
            // reports onTv, and the row hides when neither applies.
            variants.setVisibility(mobile.hasVariants() ? VISIBLE : GONE);
            watchHere.setVisibility(mobile.onTv() ? VISIBLE : GONE);
            alternateRecovery.setVisibility(mobile.hasVariants() || mobile.onTv()
                    ? VISIBLE : GONE);
        }
        busy.setVisibility(GONE);
        retry.setVisibility(VISIBLE);
        exit.setVisibility(VISIBLE);
        retry.requestFocus();
    }

    /**
     * Acts only while the message panel is visible, so repeated calls after the first do nothing.
     */
    void ready() { if (message.getVisibility() == VISIBLE) { message.setVisibility(GONE); show(false); } }

    boolean shown() { return dock.getVisibility() == VISIBLE; }

    /**
     * With scrub set and a seekable stream the timeline takes focus; otherwise Play takes focus
     * only if the dock was hidden or focus is outside it, so focus already inside the dock is
     * kept.
     */
    void show(boolean scrub) {
        if (failed || message.getVisibility() == VISIBLE)
            return;
        boolean wasShown = shown();
        dock.setVisibility(VISIBLE);
        placeCaptions();
        top.setVisibility(VISIBLE);
        if (!touch) {
            if (scrub && seekable)
                timeline.requestFocus();
            else if (!wasShown || !dock.hasFocus())
                play.requestFocus();
        }
        extend();
    }

    /**
     * Works only while playing and not failed; the root takes focus first so focus does not remain
     * on a button that is about to disappear.
     */
    private void hide() {
        if (playing && !failed) {
            requestFocus();
            dock.setVisibility(GONE);
            placeCaptions();
            top.setVisibility(GONE);
        }
    }

    /**
     * The 4.5-second hide is armed only while playing, shown, not scrubbing and with no cast
     * device named.
     */
    void extend() {
        removeCallbacks(hideTimer);
        if (playing && shown() && !scrubbing && (casting == null || casting.length() == 0))
            postDelayed(hideTimer, 4500L);
    }

    /**
     * Pausing forces the controls into view, and extend then cancels the pending hide because
     * playing is false.
     */
    void playing(boolean value) {
        playing = value;
        ((PlayerAction) play).symbol(FrameLocale.text(value ? "Pause" : "Play"),
                value ? PlayerAction.Icon.PAUSE : PlayerAction.Icon.PLAY);
        if (!value)
            show(false);
        extend();
    }

    void update(long position, long total, boolean allowSeeking) {
        positionMs = position;
        durationMs = total;
        // Seeking needs both permission and a positive total; the timeline also stays off while
        // the transport is locked.
        seekable = allowSeeking && total > 0;
        timeline.setEnabled(seekable && !transportLocked);
        // State is stored even when hidden or scrubbing, but the labels and timeline are then left
        // unchanged.
        if (!shown() || scrubbing)
            return;
        if (!owner.live)
            elapsed.setText(clock(position));
        // For position 600,000 ms of 3,600,000 ms the labels read "10:00" and "−50:00", and the
        // timeline goes to 1666; the min keeps the timeline at 10000 when position passes total.
        duration.setText(total > 0 ? "−" + clock(Math.max(0, total - position)) : "--:--");
        if (total > 0)
            timeline.setProgress((int) Math.min(10000, position * 10000 / total));
    }

    /**
     * Rounds density-scaled pixels, e.g. 44 dp at density 2.0 gives 88 px.
     */
    int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    private TextView label(String text, int size) {
        TextView label = new TextView(getContext());
        label.setText(text);
        label.setTextColor(Color.WHITE);
        label.setTextSize(size);
        return label;
    }

    private LinearLayout.LayoutParams spaced() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = dp(touch ? 4 : 10);
        return params;
    }

    private GradientDrawable fill(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(9));
        return drawable;
    }

    private GradientDrawable panel() {
        GradientDrawable drawable = fill(ColorUtils.setAlphaComponent(controlSurface, 236));
        drawable.setCornerRadius(dp(16));
        drawable.setStroke(dp(1), 0x4CFFFFFF);
        return drawable;
    }

    /**
     * The English label picks the icon, compact padding, icon size (21 for Play, 19 otherwise) and
     * styling, so the strings tested here must match what callers pass.
     */
    private Button button(String label, Runnable action) {
        PlayerAction.Icon icon = PlayerAction.forLabel(label);
        boolean compact = switch (label) {
            case "Play", "Previous channel", "Next channel", "Next", "Volume",
                    "More", "Minimize", "Close", "Fullscreen" -> true;
            default -> false;
        };
        Button button = new PlayerAction(getContext(), FrameLocale.text(label), icon,
                compact, dp(label.equals("Play") ? 21 : 19));
        button.setId(generateViewId());
        if (!touch)
            button.setFocusableInTouchMode(true);
        button.setAllCaps(false);
        button.setTextSize(touch ? 13 : 15);
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        button.setMinWidth(dp(44));
        button.setMinimumWidth(dp(44));
        button.setMinHeight(dp(44));
        button.setMinimumHeight(dp(44));
        button.setPadding(dp(compact ? 4 : 7), 0, dp(compact ? 4 : 7), 0);
        boolean isPlay = label.equals("Play");
        boolean strong = isPlay || label.equals("Try again") || label.equals("Back to title");
        GradientDrawable focused = fill(accent);
        focused.setCornerRadius(dp(isPlay ? 30 : 10));
        focused.setStroke(dp(2), 0xFFFFFFFF);
        // Unfocused, Play is white, or accent in a floating dock; Try again and Back to title use
        // the control surface; every other button is transparent.
        GradientDrawable normal = fill(isPlay ? (floatingDock ? accent : 0xFFFFFFFF) : (strong ? controlSurface : 0));
        normal.setCornerRadius(dp(isPlay ? 30 : 10));
        StateListDrawable colorState = new StateListDrawable();
        colorState.addState(new int[]{android.R.attr.state_focused}, focused);
        colorState.addState(new int[]{}, normal);
        // The tint is cleared before the state drawable is set so a theme tint does not recolour
        // it.
        button.setBackgroundTintList(null);
        button.setBackground(colorState);
        // Focused buttons get the dark accent text; unfocused Play gets dark text on its light
        // fill and all others light text.
        button.setTextColor(new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_focused}, new int[]{}},
                new int[]{accentText, isPlay ? 0xFF101510 : 0xFFE8EBE9}));
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * Expects a value in 0..1; zero switches the button to the Unmute label and muted icon.
     */
    void volumeChanged(float value) {
        gain.setProgress(Math.round(value * 100));
        mute.symbol(FrameLocale.text(value > 0 ? "Volume" : "Unmute"),
                value > 0 ? PlayerAction.Icon.AUDIO : PlayerAction.Icon.MUTED);
    }

    void trackCodes(String audio, String text) {
        // Calls with the same raw values as last time are skipped.
        if (Objects.equals(rawAudio, audio) && Objects.equals(rawSubtitle, text))
            return;
        rawAudio = audio;
        rawSubtitle = text;
        audioCode = code(audio);
        subtitleCode = code(text);
        updateTrackLabels();
    }

    // Short language label: ISO 639-2 codes become their two-letter form where one exists.
    private String code(String track) {
        // Null or "null" gives an empty code and any casing of "off" gives the Off label; only the
        // part before the first hyphen is used, so "en-US" gives "EN".
        if (track == null || track.equals("null"))
            return "";
        if (track.equalsIgnoreCase("off"))
            return FrameLocale.text("Off");
        String candidate = track.split("-")[0];
        // A three-letter code is matched against each ISO language's three-letter form, e.g. "eng"
        // gives "EN"; locales without that data are skipped.
        if (candidate.length() == 3) {
            for (String language : Locale.getISOLanguages()) {
                try {
                    if (new Locale(language).getISO3Language().equalsIgnoreCase(candidate))
                        return language.toUpperCase(Locale.ROOT);
                } catch (MissingResourceException ignored) { }
            }
        }
        // Codes with no match are kept upper-cased up to four letters, and anything longer, such
        // as "english", becomes empty.
        return candidate.length() <= 4 ? candidate.toUpperCase(Locale.ROOT) : "";
    }

    private void updateTrackLabels() {
        if (audioChoice == null)
            return;
        // Wide layouts read "Audio  EN" and "Subtitles  Off"; compact layouts show only the codes
        // next to the icons.
        audioChoice.symbol((compactTracks ? "" : FrameLocale.text("Audio"))
                        + (audioCode.isEmpty() ? "" : (compactTracks ? "" : "  ") + audioCode),
                PlayerAction.Icon.WAVE);
        subtitleChoice.symbol((compactTracks ? "" : FrameLocale.text("Subtitles  "))
                + subtitleCode, PlayerAction.Icon.SUBS);
        audioChoice.setContentDescription(FrameLocale.format("Audio tracks{0}",
                audioCode.isEmpty() ? "" : " · " + audioCode));
        subtitleChoice.setContentDescription(FrameLocale.format("Subtitles · {0}",
                subtitleCode));
        // On touch, the subtitle text turns accent-coloured whenever subtitles are not Off.
        if (touch)
            subtitleChoice.setTextColor(FrameLocale.text("Off").equals(subtitleCode)
                    ? 0xFFE8EBE9 : accent);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Compact mode applies on touch screens at most 640 dp wide or 540 dp high.
        compactTracks = touch && (width <= dp(640) || height <= dp(540));
        if (touch && previousChannel != null) {
            // On narrow screens the channel buttons move up next to the time labels.
            boolean stack = width < dp(floatingDock ? 420 : 400);
            LinearLayout destination = stack ? liveStatus : transport;
            LinearLayout currentParent = (LinearLayout) previousChannel.getParent();
            // Buttons move only when their parent must change; stacked they go to the end of the
            // time row, otherwise back to indexes 0 and 2 so they sit on each side of Play.
            if (destination != currentParent) {
                currentParent.removeView(previousChannel);
                currentParent.removeView(nextChannel);
                destination.addView(previousChannel,
                        stack ? destination.getChildCount() : 0);
                destination.addView(nextChannel,
                        stack ? destination.getChildCount() : 2);
            }
        }
        // The slider visibility and track labels are refreshed on every size change because
        // compactTracks may have flipped.
        gain.setVisibility(compactTracks ? View.GONE : View.VISIBLE);
        updateTrackLabels();
    }

    /**
     * Callbacks into the player for the transport and recovery buttons; seek takes milliseconds.
     */
    interface Actions {
        void toggle();
        void seek(long milliseconds);
        void retry();
        void exit();
        void tracks(boolean subtitles);
    }

    static String clock(long milliseconds) {
        // Negative times show as 0:00; 65,000 ms gives "1:05" and 3,725,000 ms gives "1:02:05",
        // since hours appear only from one hour up.
        long seconds = Math.max(0, milliseconds / 1000);
        return seconds >= 3600
                ? String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
