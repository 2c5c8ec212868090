/*
 * Stand-in for Google Play services' Cast host and a Cast device, which can't run here: the served
 * CastContext loads the Cast host's dynamite module, which this machine lacks
 * (ModuleUnavailableException). This one reads the app's OptionsProvider from the manifest as the
 * served one does, and registers the stand-in's receiver route (ReceiverRoutes) with MediaRouter
 * for the receiver application's Cast category.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.Executor;

/** The application's Cast state: the route selector and the session manager. */
public class CastContext {
	private static final String OPTIONS_PROVIDER = "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";
	/** The Cast category, unchecked: CastMediaControlIntent.categoryForCast refuses the app's id. */
	private static final String CATEGORY = "com.google.android.gms.cast.CATEGORY_CAST/";
	private static CastContext shared;
	final MediaRouteSelector selector;
	private final SessionManager sessions;

	private CastContext(Context context, CastOptions options) {
		String category = CATEGORY + options.getReceiverApplicationId();
		selector = new MediaRouteSelector.Builder().addControlCategory(category).build();
		sessions = new SessionManager(context, options, category);
		MediaRouter.getInstance(context).addProvider(sessions.routes);
	}

	/** Reads the options on the executor, then builds the context on the main thread. */
	public static Task<CastContext> getSharedInstance(Context context, Executor executor) {
		if (shared != null) return Tasks.forResult(shared);
		TaskCompletionSource<CastContext> result = new TaskCompletionSource<>();
		executor.execute(() -> {
			CastOptions options;
			try {
				String provider = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString(OPTIONS_PROVIDER);
				options = Class.forName(provider).asSubclass(OptionsProvider.class).getDeclaredConstructor().newInstance()
					.getCastOptions(context);
			} catch (Exception missing) {
				result.setException(missing);
				return;
			}
			new Handler(Looper.getMainLooper()).post(() -> {
				if (shared == null) shared = new CastContext(context, options);
				result.setResult(shared);
			});
		});
		return result.getTask();
	}

	/**
	 * Any thread may call this in the stub, unlike the library, whose CastContext throws
	 * IllegalStateException when it is called off the main thread.
	 */
	public SessionManager getSessionManager() throws IllegalStateException { return sessions; }
}
