/*
 * Places a navigation panel either beside or below a supplied content view. The constructor builds
 * the panel once: logo, catalog links written into the caller's array, a chat link, and an extra
 * column of actions ending in a profile row. Every link is registered in icons and titles so
 * onMeasure can restyle it. onMeasure chooses side-rail mode on TV or wide screens and a bottom
 * bar otherwise, restyling only when the mode changes; onLayout then places both children by their
 * measured sizes. On TV, focus moving between panel and content animates the rail width through
 * setRailProgress, which also fades the labels.
 */
package app.dalnodor.android;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.IntConsumer;

import org.json.JSONObject;

final class MobileLibraryLayout extends ViewGroup {
	/**
	 * Indexed by catalog position through ICONS[i], so at most six catalog labels can be passed.
	 */
	private static final int[] ICONS = {
			R.drawable.library_home,
			R.drawable.library_live,
			R.drawable.library_movie,
			R.drawable.library_series,
			R.drawable.library_search,
			R.drawable.library_bookmark
	};
	/**
	 * A ColorStateList takes the first matching state, so focused outranks selected, and the empty
	 * set is the fallback. labelColors supplies its colors in this same order.
	 */
	private static final int[][] LINK_STATES = { new int[] { android.R.attr.state_focused },
			new int[] { android.R.attr.state_selected }, new int[0] };
	private final Activity activity;
	private final boolean tv;
	private final View content;
	private final MobileTheme theme;
	private final ColorStateList linkColors;
	private final LinearLayout navigation;
	private final View logo;
	private final ScrollView railScroll;
	private final LinearLayout links;
	private final TextView global;
	private final LinearLayout extra;
	private final TextView support;
	private final TextView settings;
	private final TextView profileLabel;
	/**
	 * Both maps hold every view created by link, in creation order, and are iterated to restyle
	 * labels. The profile row is built without link, so profileLabel is handled on its own.
	 */
	private final Map<TextView, Integer> icons = new LinkedHashMap<>();
	private final Map<TextView, String> titles = new LinkedHashMap<>();
	/**
	 * Forces the first onMeasure to apply styles even though rail already starts false.
	 */
	private boolean initialized;
	private boolean rail;
	private boolean chatEnabled;
	private boolean supportEnabled;
	/**
	 * Rail widths in dp on TV; onMeasure interpolates between them by tvRailProgress.
	 */
	private static final int TV_COMPACT_WIDTH = 62;
	private static final int TV_EXPANDED_WIDTH = 148;
	/**
	 * A progress of 1 means fully expanded and 0 means compact; the rail starts expanded.
	 */
	private boolean tvRailExpanded = true;
	private float tvRailProgress = 1f;
	private ValueAnimator railAnimator;
	/**
	 * The alpha last applied to labels, so color lists are rebuilt only when it changes.
	 */
	private int labelAlpha = 255;
	/**
	 * Kept in a field so the same listener instance can be removed on detach.
	 */
	private final ViewTreeObserver.OnGlobalFocusChangeListener focusChanged =
			(lost, gained) -> updateRailFocus(gained);

	/**
	 * Fills catalog[i] for each label, so catalog must be at least as long as labels. Global chat,
	 * Live support, Settings and the profile row are built on every device; Watch party,
	 * Subscription, Cast and Admin are built only when tv is false.
	 */
	MobileLibraryLayout(Activity activity, View content, String[] labels, TextView[] catalog,
			IntConsumer selectCatalog, TvCatalog.Host host, JSONObject preferences, TvCatalogArt tvArt,
			boolean tv) {
		super(activity);
		this.activity = activity;
		this.tv = tv;
		this.content = content;
		theme = MobileTheme.of(activity);
		linkColors = labelColors(255);
		addView(content);
		navigation = new LinearLayout(activity);
		navigation.setBackgroundColor(theme.surface);
		addView(navigation);
		TvBrandView brand = new TvBrandView(activity, tvArt);
		brand.apply(theme);
		// The logo acts as a shortcut to catalog 0.
		brand.setOnClickListener(view -> selectCatalog.accept(0));
		logo = brand;
		navigation.addView(logo);
		railScroll = new ScrollView(activity);
		railScroll.setVerticalScrollBarEnabled(false);
		railScroll.setFillViewport(true);
		navigation.addView(railScroll);
		links = new LinearLayout(activity);
		railScroll.addView(links);
		for (int i = 0; i < labels.length; i++) {
			int value = i;
			catalog[i] = link(links, labels[i], ICONS[i], () -> selectCatalog.accept(value));
		}
		global = link(links, FrameLocale.text("Global chat"), R.drawable.library_chat, () -> host.openRoute("/app/chat"));
		extra = new LinearLayout(activity);
		extra.setOrientation(LinearLayout.VERTICAL);
		links.addView(extra);
		if (!tv) {
			link(extra, FrameLocale.text("Watch party"), R.drawable.library_party, () -> host.watchParty(null));
			JSONObject subscription = preferences.optJSONObject("subscription");
			if (subscription != null && subscription.optBoolean("enabled"))
				link(extra, FrameLocale.text("Subscription"), R.drawable.library_billing, () -> host.openRoute("/subscription"));
			LinearLayout castRow = new LinearLayout(activity);
			castRow.setGravity(Gravity.CENTER_VERTICAL);
			View cast = MobileCast.button(activity);
			castRow.addView(cast, new LinearLayout.LayoutParams(dp(40), dp(44)));
			TextView castLabel = new TextView(activity);
			castLabel.setTextColor(theme.muted);
			castLabel.setTextSize(14);
			castLabel.setText(FrameLocale.text("Cast"));
			castRow.addView(castLabel);
			// Taps on the row are forwarded to the cast button while it is shown and enabled;
			// otherwise the cast route opens.
			castRow.setOnClickListener(view -> {
				if (cast.isShown() && cast.isEnabled()) cast.performClick(); else host.openRoute("/app/cast");
			});
			extra.addView(castRow);
			// adminAccess may be a boolean true or an object, and either one shows the Admin link.
			if (preferences.optBoolean("adminAccess") || preferences.optJSONObject("adminAccess") != null)
				link(extra, FrameLocale.text("Admin"), R.drawable.library_shield, () -> host.openRoute("/app/admin"));
		}
		// Built on TV too, but availability keeps it hidden there.
		support = link(extra, FrameLocale.text("Live support"), R.drawable.library_chat, () -> host.openRoute("/app/support"));
		settings = link(extra, FrameLocale.text("Settings"), R.drawable.library_settings, host::openSettings);
		if (!tv) {
			TextView hint = new TextView(activity);
			hint.setTextColor(theme.muted);
			hint.setTextSize(9);
			hint.setLetterSpacing(.13f);
			MobileCopy.bind(hint, "app.household", "YOUR SPACE, YOUR WAY");
			hint.setPadding(dp(8), dp(13), 0, dp(7));
			extra.addView(hint);
		}
		// The row gets the shared link background and click action but is never registered in
		// icons, so onMeasure leaves its sizing as set here.
		String name = preferences.optString("name", FrameLocale.text("Profiles"));
		LinearLayout profileRow = new LinearLayout(activity);
		profileRow.setGravity(Gravity.CENTER_VERTICAL);
		profileRow.setPadding(dp(tv ? 9 : 14), 0, dp(4), 0);
		styleLink(profileRow, FrameLocale.text("Switch profile"), host::switchProfile);
		LinearLayout.LayoutParams profileParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(tv ? 39 : 46));
		profileParams.topMargin = dp(tv ? 2 : 4);
		extra.addView(profileRow, profileParams);
		ImageView profilePicture = new ImageView(activity);
		profilePicture.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		// Picture and label mirror the row's focused or selected state, so linkColors tints them
		// together with the row.
		profilePicture.setDuplicateParentStateEnabled(true);
		profilePicture.setScaleType(ImageView.ScaleType.CENTER_CROP);
		profilePicture.setOutlineProvider(new ViewOutlineProvider() {
			@Override public void getOutline(View view, Outline outline) {
				outline.setOval(0, 0, view.getWidth(), view.getHeight());
			}
		});
		profilePicture.setClipToOutline(true);
		profileRow.addView(profilePicture, dp(20), dp(20));
		// mutate keeps this tint from leaking into other users of the same drawable resource.
		Drawable fallback = activity.getDrawable(R.drawable.library_profile).mutate();
		fallback.setTintList(linkColors);
		profilePicture.setImageDrawable(fallback);
		JSONObject profilePreferences = preferences.optJSONObject("preferences");
		if (profilePreferences != null && !profilePreferences.isNull("avatarUrl")) {
			String avatar = profilePreferences.optString("avatarUrl").trim();
			// Loading waits for a non-empty layout, then the listener removes itself so the image
			// binds only once. If binding leaves no drawable, the tinted fallback is restored.
			if (!avatar.isEmpty()) profilePicture.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				@Override public void onLayoutChange(View view, int left, int top, int right, int bottom,
						int oldLeft, int oldTop, int oldRight, int oldBottom) {
					if (right <= left || bottom <= top) return;
					profilePicture.removeOnLayoutChangeListener(this);
					tvArt.bind(profilePicture, avatar, "");
					if (profilePicture.getDrawable() == null) profilePicture.setImageDrawable(fallback);
				}
			});
		}
		profileLabel = new TextView(activity);
		profileLabel.setText(name);
		profileLabel.setTextSize(14);
		profileLabel.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
		profileLabel.setSingleLine(true);
		profileLabel.setEllipsize(TextUtils.TruncateAt.END);
		profileLabel.setTextColor(linkColors);
		profileLabel.setDuplicateParentStateEnabled(true);
		profileLabel.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		labelParams.leftMargin = dp(12);
		profileRow.addView(profileLabel, labelParams);
	}

	/**
	 * The flags are stored so onMeasure can reapply them after a restyle. On TV both links stay
	 * hidden whatever the flags say.
	 */
	void availability(boolean chat, boolean liveSupport) {
		chatEnabled = chat;
		supportEnabled = liveSupport;
		global.setVisibility(!tv && chat ? VISIBLE : GONE);
		support.setVisibility(!tv && liveSupport ? VISIBLE : GONE);
	}

	/**
	 * The selected state gives Settings the faint accent background and the accent text color.
	 */
	void external(boolean configured) {
		settings.setSelected(configured);
	}

	/**
	 * Space taken at the bottom edge: zero in rail mode, otherwise the bar's measured height,
	 * which is valid only after a measure pass.
	 */
	int bottomHeight() {
		return rail ? 0 : navigation.getMeasuredHeight();
	}

	/**
	 * Only text color, click action and background are set here; icon, size, padding and text are
	 * applied in onMeasure from the maps.
	 */
	private TextView link(LinearLayout parent, String label, int picture, Runnable action) {
		TextView view = new TextView(activity);
		view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
		view.setSingleLine(true);
		view.setEllipsize(TextUtils.TruncateAt.END);
		view.setTextColor(linkColors);
		styleLink(view, label, action);
		parent.addView(view);
		titles.put(view, label);
		icons.put(view, picture);
		return view;
	}

	/**
	 * Focused shows a raised fill with a 2dp accent border, selected shows a faint accent tint,
	 * and any other state is transparent. The whole thing is wrapped in a grey ripple.
	 */
	private void styleLink(View target, String label, Runnable action) {
		target.setContentDescription(label);
		target.setFocusable(true);
		StateListDrawable background = new StateListDrawable();
		background.addState(new int[] { android.R.attr.state_focused }, fill(theme.raised, theme.accent));
		background.addState(new int[] { android.R.attr.state_selected },
				fill(CatalogArtwork.mix(theme.surface, theme.accent, .08f), 0));
		background.addState(new int[0], fill(0, 0));
		target.setBackground(new RippleDrawable(ColorStateList.valueOf(0x22888888), background, null));
		target.setOnClickListener(view -> action.run());
	}

	/**
	 * A stroke of 0 means no border is drawn.
	 */
	private GradientDrawable fill(int color, int stroke) {
		GradientDrawable output = new GradientDrawable();
		output.setColor(color);
		output.setCornerRadius(dp(8));
		if (stroke != 0) output.setStroke(dp(2), stroke);
		return output;
	}

	private int dp(int value) {
		return Math.round(value * getResources().getDisplayMetrics().density);
	}

	/**
	 * Colors in LINK_STATES order: text when focused, accent when selected, muted otherwise, each
	 * with its alpha scaled.
	 */
	private ColorStateList labelColors(int alpha) {
		return new ColorStateList(LINK_STATES, new int[] { fade(theme.text, alpha), fade(theme.accent, alpha),
				fade(theme.muted, alpha) });
	}

	/**
	 * Scales the color's own alpha by alpha/255 and keeps the RGB. Example: opaque color with
	 * alpha 128 gives 255*128/255 = 128, so the top byte becomes 0x80.
	 */
	private static int fade(int color, int alpha) {
		return ((Color.alpha(color) * alpha / 255) << 24) | (0x00FFFFFF & color);
	}

	/**
	 * Focus tracking exists only on TV. The first call syncs the rail with whatever already holds
	 * focus.
	 */
	@Override protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (!tv) return;
		getViewTreeObserver().addOnGlobalFocusChangeListener(focusChanged);
		updateRailFocus(findFocus());
	}

	/**
	 * Any running animation is stopped and the progress snapped to its end value, so a later
	 * attach starts in a settled state.
	 */
	@Override protected void onDetachedFromWindow() {
		if (tv) {
			getViewTreeObserver().removeOnGlobalFocusChangeListener(focusChanged);
			if (railAnimator != null) railAnimator.cancel();
			setRailProgress(tvRailExpanded ? 1f : 0f);
		}
		super.onDetachedFromWindow();
	}

	private void updateRailFocus(View focused) {
		// Focus that is null or outside both navigation and content leaves the rail unchanged.
		if (focused == null || (!navigation.hasFocus() && !content.hasFocus())) return;
		boolean expanded = navigation.hasFocus();
		if (expanded == tvRailExpanded) return;
		tvRailExpanded = expanded;
		if (railAnimator != null) railAnimator.cancel();
		float target = expanded ? 1f : 0f;
		// When not laid out or not visible there is nothing to animate, so the rail jumps straight
		// to the target.
		if (!isLaidOut() || !isShown()) {
			setRailProgress(target);
			return;
		}
		railAnimator = ValueAnimator.ofFloat(tvRailProgress, target);
		// Duration scales with the remaining distance: from progress 0.5 to 1 it takes 180*0.5 =
		// 90 ms.
		railAnimator.setDuration(Math.round(180 * Math.abs(target - tvRailProgress)));
		railAnimator.setInterpolator(new DecelerateInterpolator());
		railAnimator.addUpdateListener(animation ->
				setRailProgress((Float) animation.getAnimatedValue()));
		railAnimator.start();
	}

	/**
	 * Labels stay invisible up to progress 0.35 and fade in linearly to full at 1. Example: 0.675
	 * gives (0.325/0.65)*255 = 128. Only text colors fade; icons keep the linkColors tint.
	 * requestLayout makes onMeasure recompute the width.
	 */
	private void setRailProgress(float progress) {
		if (tvRailProgress == progress) return;
		tvRailProgress = progress;
		int alpha = Math.round(255 * Math.max(0f, (progress - .35f) / .65f));
		if (labelAlpha != alpha) {
			labelAlpha = alpha;
			ColorStateList colors = alpha == 255 ? linkColors : labelColors(alpha);
			for (TextView label : icons.keySet()) label.setTextColor(colors);
			profileLabel.setTextColor(colors);
		}
		requestLayout();
	}

	@Override protected void onMeasure(int widthSpec, int heightSpec) {
		int width = MeasureSpec.getSize(widthSpec);
		int height = MeasureSpec.getSize(heightSpec);
		// TV always uses the rail; other devices use it only above 760dp of width.
		boolean nextRail = tv || width > dp(760);
		// Restyling rebuilds drawables and layout params, so it runs only on the first measure or
		// when the mode flips.
		if (!initialized || rail != nextRail) {
			initialized = true;
			rail = nextRail;
			navigation.setOrientation(LinearLayout.VERTICAL);
			links.setOrientation(rail ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
			logo.setVisibility(rail ? VISIBLE : GONE);
			extra.setVisibility(rail ? VISIBLE : GONE);
			if (rail) {
				LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(tv ? 55 : 72));
				logoParams.bottomMargin = dp(tv ? 28 : 20);
				logo.setLayoutParams(logoParams);
			}
			int horizontal = rail ? dp(tv ? 12 : 16) : dp(4);
			navigation.setPadding(horizontal, dp(rail ? 24 : 4), horizontal, dp(4));
			railScroll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			extra.setGravity(Gravity.BOTTOM);
			// In bar mode extra is both GONE and given 0x0 params.
			extra.setLayoutParams(rail ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1) :
					new LinearLayout.LayoutParams(0, 0));
			for (TextView label : icons.keySet()) {
				// Links inside extra keep full-width rows in both modes; only the top-level links
				// share the bar equally, with weight 1 and 57dp height.
				boolean extraLink = label.getParent() == extra;
				Drawable picture = activity.getDrawable(icons.get(label)).mutate();
				picture.setTintList(linkColors);
				int size = dp(rail ? 20 : 19);
				picture.setBounds(0, 0, size, size);
				// Rail mode puts the icon left of the text; the bar puts it above.
				label.setCompoundDrawables(rail ? picture : null, rail ? null : picture, null, null);
				label.setCompoundDrawablePadding(dp(rail ? 12 : 4));
				// The bar shows the shorter "Chat" title for the global link.
				label.setText(label == global && !rail ? FrameLocale.text("Chat") : titles.get(label));
				label.setTextSize(rail ? 14 : 10);
				label.setGravity(rail ? Gravity.CENTER_VERTICAL : Gravity.CENTER);
				label.setPadding(rail ? dp(tv ? 9 : 14) : 0, rail ? 0 : dp(5), dp(rail ? 4 : 0), 0);
				LinearLayout.LayoutParams params = !rail && !extraLink ?
						new LinearLayout.LayoutParams(0, dp(57), 1) :
						new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(tv ? 39 : 46));
				if (rail) params.topMargin = dp(tv ? 2 : 4);
				label.setLayoutParams(params);
			}
			availability(chatEnabled, supportEnabled);
		}
		// Rail width is 218dp above 1150dp of width and 190dp otherwise; the bar spans the full
		// width.
		int navigationWidth = rail ? dp(width > dp(1150) ? 218 : 190) : width;
		// Example at density 2 and progress 0.5: 124 + round(172*0.5) = 210 px.
		if (tv) navigationWidth = dp(TV_COMPACT_WIDTH) + Math.round(dp(TV_EXPANDED_WIDTH -
				TV_COMPACT_WIDTH) * tvRailProgress);
		int navigationHeight = rail ? height : dp(68);
		navigation.measure(exact(navigationWidth), exact(navigationHeight));
		// Content gets whatever the navigation leaves, either beside it or above it.
		content.measure(exact(rail ? width - navigationWidth : width),
				exact(rail ? height : height - navigationHeight));
		setMeasuredDimension(width, height);
	}

	private static int exact(int value) {
		// Negative sizes, such as when the window is narrower than the rail, are clamped to 0.
		return MeasureSpec.makeMeasureSpec(Math.max(value, 0), MeasureSpec.EXACTLY);
	}

	@Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int width = right - left;
		int height = bottom - top;
		int navigationWidth = navigation.getMeasuredWidth();
		int navigationHeight = navigation.getMeasuredHeight();
		// Rail mode puts the navigation at the left edge at full height with content to its right;
		// bar mode puts content on top and the bar along the bottom.
		if (rail) {
			navigation.layout(0, 0, navigationWidth, height);
			content.layout(navigationWidth, 0, width, height);
		} else {
			content.layout(0, 0, width, height - navigationHeight);
			navigation.layout(0, height - navigationHeight, width, height);
		}
	}
}
