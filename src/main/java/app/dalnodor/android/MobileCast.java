/*
 * Static registry that connects the retained player, the visible catalog screen and every attached
 * cast bar, plus lazy setup of the shared CastContext. The player and catalog are held weakly, and
 * the bars sit in a weak set. Any change to them through catalogVisible, retain or clear ends in
 * changed(), which calls update() on each attached bar. The CastContext is requested on a single
 * background executor and cached in framework on success, so initialized() returns null until the
 * first successful initialize or button call completes.
 */
package app.dalnodor.android;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;
import android.view.View;

import androidx.mediarouter.app.MediaRouteButton;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/** Holds the retained mini-player, the visible catalog and the attached cast bars. */
final class MobileCast {
	static final String BROWSE = "app.dalnodor.android.BROWSE_CAST";
	private static CastContext framework;
	/**
	 * One background thread shared by initialize and button for the Cast framework's asynchronous
	 * setup.
	 */
	private static final ExecutorService initializer = Executors.newSingleThreadExecutor();
	/**
	 * Weak so that this registry never keeps a player activity alive after the system drops it.
	 */
	private static WeakReference<MobilePlayerActivity> retained = new WeakReference<>(null);
	/**
	 * Backed by a WeakHashMap, so a bar that is garbage collected leaves the set even if detach
	 * was never called.
	 */
	private static final Set<MobileCastBar> bars = Collections.newSetFromMap(new WeakHashMap<>());
	private static WeakReference<Activity> catalog = new WeakReference<>(null);

	static boolean browsing() { return catalog.get() != null; }

	static void catalogVisible(Activity activity, boolean visible) {
		// A hide only clears the reference when it comes from the activity currently registered,
		// so a late hide from an older catalog does not wipe a newer one.
		if (visible) catalog = new WeakReference<>(activity);
		else if (catalog.get() == activity) catalog.clear();
		var player = player();
		if (player != null) player.catalogChanged(browsing());
		changed();
	}

	/**
	 * Updating at once lets a newly attached bar show the current state without waiting for the
	 * next change.
	 */
	static void attach(MobileCastBar bar) { bars.add(bar); bar.update(); }
	static void detach(MobileCastBar bar) { bars.remove(bar); }

	static void changed() {
		for (MobileCastBar bar : bars) bar.update();
	}

	/** The retained player, unless it is finishing or destroyed. */
	static MobilePlayerActivity player() {
		var value = retained.get();
		// The weak reference can still point at an activity that is finishing, so such a player
		// counts as absent.
		return value == null || value.isFinishing() || value.isDestroyed() ? null : value;
	}

	static void retain(MobilePlayerActivity player) { retained = new WeakReference<>(player); changed(); }

	static void clear(MobilePlayerActivity player) {
		// Only the player currently retained may clear itself; a clear from an older, replaced
		// player is ignored.
		if (retained.get() == player) { retained.clear(); changed(); }
	}

	/** The mini-player bar, or a hidden placeholder on televisions. */
	static View mini(Activity activity) {
		return FrameDevice.isTelevision(activity) ? hidden(activity) : new MobileCastBar(activity);
	}

	private static View hidden(Activity activity) {
		var bar = new View(activity);
		bar.setVisibility(View.GONE);
		return bar;
	}

	private MobileCast() {}

	/** Hands over the shared CastContext, or null on televisions and on failure. */
	static void initialize(Activity activity, Consumer<CastContext> ready) {
		// On televisions the callback runs synchronously with null and no Cast work starts.
		if (FrameDevice.isTelevision(activity)) { ready.accept(null); return; }
		// Once cached, callers get the context synchronously; before that, each call requests the
		// shared instance again.
		if (framework != null) { ready.accept(framework); return; }
		try {
			CastContext.getSharedInstance(activity.getApplicationContext(), initializer)
				.addOnSuccessListener(value -> {
					// The context is cached even when the activity is gone, but the callback is
					// skipped for a destroyed activity.
					framework = value;
					if (!activity.isDestroyed()) ready.accept(value);
				})
				.addOnFailureListener(error -> { if (!activity.isDestroyed()) ready.accept(null); });
		} catch (RuntimeException error) {
			ready.accept(null);
		}
	}

	/** A Cast route button; hidden on televisions or when Cast cannot be set up. */
	static View button(Activity activity) {
		if (FrameDevice.isTelevision(activity)) return hidden(activity);
		// A no-op callback only starts loading the framework so the route button can find it.
		initialize(activity, value -> {});
		// Route dialogs follow the app's light or dark theme.
		int route = activity instanceof FrameActivity && MobileTheme.of(activity).light
			? androidx.appcompat.R.style.Theme_AppCompat_Light : androidx.appcompat.R.style.Theme_AppCompat;
		var wrapped = new ContextThemeWrapper(activity, route);
		MediaRouteButton button = new MediaRouteButton(wrapped);
		// The route indicator is tinted per checked state; mutate() keeps the tint
		// off the shared cached drawable.
		MobileTheme theme = MobileTheme.of(activity);
		Drawable icon = activity.getDrawable(androidx.mediarouter.R.drawable.mr_button_dark).mutate();
		// Inside the player activity the indicator gets fixed tints; elsewhere it uses the theme's
		// accent and text colors.
		boolean bar = activity instanceof MobilePlayerActivity;
		// ColorStateList takes the first matching state set, so checked picks the first tint and
		// the empty set matches every other state.
		int[][] states = {{android.R.attr.state_checked}, {}};
		int[] tints = {bar ? 0xFFBCE66B : theme.accent, bar ? 0xFFFFFFFF : theme.text};
		icon.setTintList(new ColorStateList(states, tints));
		button.setRemoteIndicatorDrawable(icon);
		button.setContentDescription(FrameLocale.text("Cast to a TV"));
		try {
			CastButtonFactory.setUpMediaRouteButton(activity.getApplicationContext(), initializer, button)
				.addOnFailureListener(error -> button.setVisibility(View.GONE));
		} catch (RuntimeException error) {
			button.setVisibility(View.GONE);
		}
		return button;
	}

	static CastContext initialized() {
		return framework;
	}

	static void disconnect() {
		var player = player();
		// The player's own cast state is ended before the session, so it is torn down even when no
		// session is open.
		if (player != null) player.endCastPlayer();
		watchHere();
	}

	/** Ends the current Cast session, if any, stopping the receiver. */
	static void watchHere() {
		if (framework != null && framework.getSessionManager().getCurrentCastSession() != null)
			framework.getSessionManager().endCurrentSession(true);
	}
}
