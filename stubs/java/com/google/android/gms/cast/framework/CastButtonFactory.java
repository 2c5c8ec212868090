/*
 * Stand-in for Google Play services' Cast host and a Cast device, which can't run here: the served
 * factory waits for a CastContext the Cast host can't give here. This one gives the button the
 * stand-in CastContext's route selector, so its chooser lists the stand-in's receiver.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;

import androidx.mediarouter.app.MediaRouteButton;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.Executor;

/** Sets up Cast buttons. */
public final class CastButtonFactory {
	private CastButtonFactory() {}

	public static Task<Void> setUpMediaRouteButton(Context context, Executor executor, MediaRouteButton button) {
		return CastContext.getSharedInstance(context, executor).onSuccessTask(cast -> {
			button.setRouteSelector(cast.selector);
			return Tasks.forResult(null);
		});
	}
}
