/*
 * Mini-player card for the player kept by MobileCast, showing a live local preview or a cast badge
 * plus transport controls. The constructor builds the whole layout once and leaves the card
 * hidden. Attaching to a window registers the bar, and MobileCast then calls update() on every
 * change. update() reads MobileCast.player() and chooses one of three modes: local preview,
 * casting, or stopped with a problem. The preview PlayerView is created lazily. Its surface is
 * lent to the player through attachMiniSurface and returned through detachMiniSurface, and every
 * button acts through the displayed player.
 */
package app.dalnodor.android;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.ui.PlayerView;

/** Mini-player bar for the retained player, playing locally or on a Cast device. */
final class MobileCastBar extends LinearLayout {
	private final Activity owner;
	private final MobileTheme theme;
	private final FrameLayout art;
	private final TextView title;
	private final TextView device;
	private final PlayerAction toggle;
	private final PlayerAction previousChannel;
	private final PlayerAction nextChannel;
	private final PlayerAction audio;
	private final PlayerAction subs;
	private final PlayerAction castBadge;
	/**
	 * The player last shown, and the one that may hold the preview surface; null while detached or
	 * when no player exists.
	 */
	private MobilePlayerActivity displayed;
	/**
	 * Created on first local display and kept, hidden, while casting.
	 */
	private PlayerView preview;

	MobileCastBar(Activity owner) {
		super(owner);
		this.owner = owner;
		theme = MobileTheme.of(owner);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		// Clipping to the rounded background outline keeps the art slot inside the corners.
		setClipToOutline(true);
		GradientDrawable background = new GradientDrawable();
		background.setColor(theme.bg);
		background.setCornerRadius(dp(12));
		background.setStroke(dp(1), theme.border);
		setBackground(background);
		setElevation(dp(8));

		// Art slot: the local preview, or the cast badge while casting.
		art = new FrameLayout(owner);
		art.setBackgroundColor(0xFF000000);
		art.setOnClickListener(v -> expand());
		art.setContentDescription(FrameLocale.text("Expand player"));
		addView(art, new LayoutParams(dp(72), dp(108)));
		// The badge fills the art slot and covers it whenever the player is not playing locally.
		castBadge = action(FrameLocale.text("Expand player"), PlayerAction.Icon.CAST, this::expand);
		castBadge.setTextColor(theme.accent);
		castBadge.setBackground(new GradientDrawable(
			GradientDrawable.Orientation.LEFT_RIGHT,
			new int[]{0xFF040705, 0xFF1C2417, 0xFF040705}));
		art.addView(castBadge, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		var content = new LinearLayout(owner);
		content.setOrientation(VERTICAL);
		content.setGravity(Gravity.CENTER_VERTICAL);
		content.setPadding(dp(8), 0, dp(4), 0);
		// Zero width with weight 1 lets the content take all width left beside the 72dp art slot.
		addView(content, new LayoutParams(0, dp(108), 1));

		var row = new LinearLayout(owner);
		row.setGravity(Gravity.CENTER_VERTICAL);
		content.addView(row, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		var text = new LinearLayout(owner);
		text.setOrientation(VERTICAL);
		text.setOnClickListener(v -> expand());
		device = label(8, theme.accent);
		device.setLetterSpacing(0.09f);
		device.setTypeface(Typeface.DEFAULT_BOLD);
		text.addView(device);
		title = label(16, theme.text);
		title.setTypeface(Typeface.createFromAsset(owner.getAssets(), "fonts/BebasNeue-Regular.ttf"));
		text.addView(title);
		row.addView(text, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		row.addView(MobileCast.button(owner), new LayoutParams(dp(36), dp(44)));
		row.addView(action(FrameLocale.text("Expand player"), PlayerAction.Icon.EXPAND, this::expand), new LayoutParams(dp(40), dp(44)));
		row.addView(action(FrameLocale.text("Close player"), PlayerAction.Icon.CLOSE, () -> {
			// Closing ends the displayed player's cast player; it does nothing when no player is
			// displayed.
			if (displayed != null) displayed.endCastPlayer();
		}), new LayoutParams(dp(40), dp(44)));

		var controls = new LinearLayout(owner);
		controls.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
		content.addView(controls);
		toggle = action(FrameLocale.text("Play"), PlayerAction.Icon.PLAY, () -> { if (displayed != null) {
			// While a cast problem is reported, the same button retries instead of toggling play.
			if (displayed.castProblem() != null) displayed.retry();
			else displayed.toggle();
		}});
		audio = action(FrameLocale.text("Audio tracks"), PlayerAction.Icon.WAVE, () -> { if (displayed != null) displayed.castTracks(this.owner, false); });
		subs = action(FrameLocale.text("Subtitles"), PlayerAction.Icon.SUBS, () -> { if (displayed != null) displayed.castTracks(this.owner, true); });
		previousChannel = action(FrameLocale.text("Previous channel"), PlayerAction.Icon.PREVIOUS, () -> { if (displayed != null) displayed.changeChannel(-1); });
		nextChannel = action(FrameLocale.text("Next channel"), PlayerAction.Icon.NEXT, () -> { if (displayed != null) displayed.changeChannel(1); });
		View[] buttons = {previousChannel, toggle, nextChannel, audio, subs};
		for (View button : buttons) controls.addView(button, new LayoutParams(dp(44), dp(44)));
		// Hidden until the first update(), which runs as soon as the bar is attached.
		setVisibility(GONE);
	}

	void update() {
		// Visible when a player exists and it either plays locally, has Cast available, or reports
		// a problem. For example, a local player hides the badge and shows the preview, while a
		// casting player shows the badge over the hidden preview.
		var player = MobileCast.player();
		boolean problem = player != null && player.castProblem() != null;
		boolean local = player != null && player.localMini();
		boolean visible = player != null && (local || player.castAvailable() || problem);
		// The surface is handed back before displayed is replaced, whenever the player changed or
		// left local mode, so the old player stops rendering into this view.
		if (displayed != null && preview != null && (displayed != player || !local)) displayed.detachMiniSurface(preview);
		displayed = player;
		setVisibility(visible ? VISIBLE : GONE);
		if (!visible) return;
		castBadge.setVisibility(local ? GONE : VISIBLE);
		if (local && preview == null) {
			preview = new PlayerView(owner);
			preview.setUseController(false);
			preview.setFocusable(false);
			// Index 0 puts the preview beneath the cast badge.
			art.addView(preview, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		if (preview != null) preview.setVisibility(local ? VISIBLE : GONE);
		if (local) player.attachMiniSurface(preview);
		title.setText(player.getIntent().getStringExtra("title"));
		device.setText(problem ? FrameLocale.text("TV PLAYBACK STOPPED")
			: local ? FrameLocale.text("NOW PLAYING")
			: FrameLocale.format("NOW PLAYING · {0}", player.device()));
		// The toggle works during a problem so that retry is possible; otherwise MobileParty
		// decides whether this player may be controlled.
		boolean remote = problem || MobileParty.canControl(player);
		previousChannel.setVisibility(player.live ? View.VISIBLE : View.GONE);
		nextChannel.setVisibility(player.live ? View.VISIBLE : View.GONE);
		TvPlayerControls.channelEnabled(previousChannel, player.canChangeChannel(-1));
		TvPlayerControls.channelEnabled(nextChannel, player.canChangeChannel(1));
		toggle.setEnabled(remote);
		toggle.setAlpha(remote ? 1 : 0.55f);
		// Play state comes from the local mini player or from the cast session, matching the
		// current mode.
		boolean playing = local ? player.miniPlaying() : player.castPlaying();
		toggle.symbol(FrameLocale.text(problem ? "Retry TV playback" : playing ? "Pause" : "Play"),
			problem ? PlayerAction.Icon.RETRY : playing ? PlayerAction.Icon.PAUSE : PlayerAction.Icon.PLAY);
		audio.setVisibility(problem ? GONE : VISIBLE);
		subs.setVisibility(problem ? GONE : VISIBLE);
	}

	private void expand() {
		if (displayed != null) displayed.expand(owner);
	}

	private TextView label(int size, int color) {
		var view = new TextView(owner);
		view.setTextSize(size);
		view.setTextColor(color);
		view.setSingleLine();
		view.setEllipsize(TextUtils.TruncateAt.END);
		return view;
	}

	private PlayerAction action(String label, PlayerAction.Icon icon, Runnable callback) {
		var button = new PlayerAction(owner, label, icon, true,
			dp(icon == PlayerAction.Icon.CAST ? 25 : 17));
		button.setTextColor(theme.text);
		// Dropping the tint list keeps the ripple background from being recolored by the button's
		// default tint.
		button.setBackgroundTintList(null);
		button.setBackground(new RippleDrawable(
			ColorStateList.valueOf(0x32888888), null, null));
		// Zero minimums and padding let the 40dp or 44dp layout params alone set each button's
		// size.
		button.setMinWidth(0);
		button.setMinimumWidth(0);
		button.setMinHeight(0);
		button.setMinimumHeight(0);
		button.setPadding(0, 0, 0, 0);
		button.setOnClickListener(v -> callback.run());
		return button;
	}

	private int dp(int value) {
		// Rounds dp to pixels, so at density 2.75 a 12dp radius becomes 33px.
		return Math.round(value * getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		MobileCast.attach(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Release the preview surface before leaving.
		if (displayed != null && preview != null) displayed.detachMiniSurface(preview);
		displayed = null;
		MobileCast.detach(this);
		super.onDetachedFromWindow();
	}
}
