/*
 * Stand-in for Google Play services' Cast host and a Cast device, which can't run here: the served
 * CastSession talks to a device through the Cast host. This one connects to the stand-in's
 * receiver (CastReceiver) and passes messages, volume and the media channel both ways.
 */
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastReceiver;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** A session with the receiver application on a Cast device. */
public class CastSession extends Session {
	private final CastReceiver receiver;
	private final RemoteMediaClient client;
	private final Map<String, Cast.MessageReceivedCallback> callbacks = new HashMap<>();
	private final Set<Cast.Listener> listeners = new LinkedHashSet<>();
	private final CastReceiver.Sender link = new CastReceiver.Sender() {
		@Override public void message(String namespace, String message) {
			Cast.MessageReceivedCallback callback = callbacks.get(namespace);
			if (callback != null) callback.onMessageReceived(receiver.device, namespace, message);
		}

		@Override public void volumeChanged() {
			for (Cast.Listener listener : new ArrayList<>(listeners)) listener.onVolumeChanged();
		}
	};

	CastSession(CastReceiver receiver) {
		this.receiver = receiver;
		client = new RemoteMediaClient(this);
		// As the served session does, the media client hears the standard media channel.
		callbacks.put(CastReceiver.MEDIA, client);
	}

	void start() {
		connected = true;
		receiver.connect(link);
	}

	void end(boolean stopReceiver) {
		connected = false;
		receiver.disconnect(link, stopReceiver);
	}

	public CastDevice getCastDevice() { return receiver.device; }

	public RemoteMediaClient getRemoteMediaClient() { return client; }

	public void addCastListener(Cast.Listener listener) { listeners.add(listener); }

	public void removeCastListener(Cast.Listener listener) { listeners.remove(listener); }

	public void setMessageReceivedCallbacks(String namespace, Cast.MessageReceivedCallback callback) throws IOException, IllegalStateException {
		callbacks.put(namespace, callback);
	}

	public void removeMessageReceivedCallbacks(String namespace) throws IOException, IllegalArgumentException {
		callbacks.remove(namespace);
	}

	public PendingResult<Status> sendMessage(String namespace, String message) {
		connection();
		receiver.receive(namespace, message);
		PendingReply<Status> sent = new PendingReply<>();
		// Success is always reported here, whereas the library's result can carry a failure
		// status, for example when the message could not be sent.
		sent.set(Status.RESULT_SUCCESS);
		return sent;
	}

	public double getVolume() throws IllegalStateException {
		connection();
		return receiver.volume();
	}

	public boolean isMute() throws IllegalStateException {
		connection();
		return receiver.muted();
	}

	public void setVolume(double volume) throws IOException {
		connection();
		receiver.setVolume(volume);
	}

	public void setMute(boolean mute) throws IOException, IllegalStateException {
		connection();
		receiver.setMute(mute);
	}

	private void connection() {
		if (!connected) throw new IllegalStateException("Not connected to a device");
	}
}
