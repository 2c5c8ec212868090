/*
 * Stand-in for Google Play services' Cast host and a Cast device, which can't run here: the served
 * SessionManager lives in the Cast host. This one starts a CastSession when the stand-in's route
 * is selected (ReceiverRoutes) and ends it, telling the listeners as the served one does.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastReceiver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

/** Holds the current session and tells the listeners of its start and end. */
public class SessionManager {
	private final Context context;
	private final CastOptions options;
	private final Map<SessionManagerListener<?>, Class<?>> listeners = new LinkedHashMap<>();
	private final Handler main = new Handler(Looper.getMainLooper());
	final ReceiverRoutes routes;
	private CastSession current;

	SessionManager(Context context, CastOptions options, String category) {
		this.context = context;
		this.options = options;
		routes = new ReceiverRoutes(context, category, this);
	}

	public CastSession getCurrentCastSession() { return current; }

	public <T extends Session> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> type) throws NullPointerException {
		listeners.put(Objects.requireNonNull(listener), type);
	}

	public <T extends Session> void removeSessionManagerListener(SessionManagerListener<T> listener, Class<T> type) {
		listeners.remove(listener);
	}

	/** Ends the session and leaves the route; stopping casting also stops the receiver application. */
	public void endCurrentSession(boolean stopCasting) {
		end(stopCasting);
		MediaRouter.getInstance(context).unselect(stopCasting ? MediaRouter.UNSELECT_REASON_STOPPED : MediaRouter.UNSELECT_REASON_DISCONNECTED);
	}

	/** The route was selected: the session starts once the receiver application is up. */
	void start(CastReceiver receiver) {
		end(false);
		CastSession session = new CastSession(receiver);
		current = session;
		tell(session, listener -> listener.onSessionStarting(session));
		main.post(() -> {
			if (current != session) return;
			session.start();
			routes.connected(true);
			// The session id is a fresh random UUID here, whereas the library reports the receiver
			// application's own session id.
			tell(session, listener -> listener.onSessionStarted(session, UUID.randomUUID().toString()));
		});
	}

	void end(boolean stopCasting) {
		CastSession session = current;
		if (session == null) return;
		current = null;
		tell(session, listener -> listener.onSessionEnding(session));
		session.end(stopCasting || options.getStopReceiverApplicationWhenEndingSession());
		routes.connected(false);
		// The error code is always 0 here, whereas the library passes the code that ended the
		// session.
		tell(session, listener -> listener.onSessionEnded(session, 0));
	}

	@SuppressWarnings("unchecked")
	private void tell(CastSession session, Consumer<SessionManagerListener<CastSession>> event) {
		for (Map.Entry<SessionManagerListener<?>, Class<?>> entry : new ArrayList<>(listeners.entrySet()))
			if (entry.getValue().isInstance(session)) event.accept((SessionManagerListener<CastSession>) entry.getKey());
	}
}
