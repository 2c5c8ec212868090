/*
 * Stand-in for Google Play services' Cast host and a Cast device, which can't run here: the Cast
 * host discovers devices on the network and lists them with MediaRouter. This provider lists the
 * stand-in's one receiver (CastReceiver.TV) for the receiver application's Cast category, so the
 * MediaRouteButton's chooser shows it; selecting it starts a session.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.IntentFilter;

import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastReceiver;

/** Publishes the receiver's route, connected while a session runs. */
final class ReceiverRoutes extends MediaRouteProvider {
	private final String category;
	private final SessionManager sessions;

	ReceiverRoutes(Context context, String category, SessionManager sessions) {
		super(context);
		this.category = category;
		this.sessions = sessions;
		connected(false);
	}

	void connected(boolean value) {
		IntentFilter filter = new IntentFilter();
		filter.addCategory(category);
		setDescriptor(new MediaRouteProviderDescriptor.Builder()
			.addRoute(new MediaRouteDescriptor.Builder("cast-receiver", CastReceiver.TV.device.getFriendlyName())
				.addControlFilter(filter)
				.setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
				.setDeviceType(MediaRouter.RouteInfo.DEVICE_TYPE_TV)
				.setConnectionState(value ? MediaRouter.RouteInfo.CONNECTION_STATE_CONNECTED : MediaRouter.RouteInfo.CONNECTION_STATE_DISCONNECTED)
				.build())
			.build());
	}

	@Override public RouteController onCreateRouteController(String routeId) {
		return new RouteController() {
			@Override public void onSelect() { sessions.start(CastReceiver.TV); }

			/** Stop casting in the route dialog stops the receiver; disconnecting may leave it running. */
			@Override public void onUnselect(int reason) { sessions.end(reason == MediaRouter.UNSELECT_REASON_STOPPED); }
		};
	}
}
