/*
 * Stand-in for Google Play services' Cast host and a Cast device, which can't run here: the served
 * RemoteMediaClient is wired up inside the Cast host. This one speaks the standard media channel
 * (urn:x-cast:com.google.cast.media) to the stand-in's receiver through its CastSession and keeps
 * the MediaStatus the receiver reports.
 */
package com.google.android.gms.cast.framework.media;

import android.os.SystemClock;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastReceiver;
import com.google.android.gms.cast.CastStatusCodes;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.TextTrackStyle;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.PendingReply;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Controls the media on the receiver of one session; call it on the main thread. */
public class RemoteMediaClient implements Cast.MessageReceivedCallback {
	private final CastSession session;
	private final List<Callback> callbacks = new ArrayList<>();
	private final Map<Integer, PendingReply<MediaChannelResult>> pending = new HashMap<>();
	private int requests;
	private MediaStatus status;
	/** When the status arrived, from which the position is extrapolated while playing. */
	private long statusTime;

	public RemoteMediaClient(CastSession session) { this.session = session; }

	public void registerCallback(Callback callback) { callbacks.add(callback); }

	public void unregisterCallback(Callback callback) { callbacks.remove(callback); }

	public MediaStatus getMediaStatus() { return status; }

	public MediaInfo getMediaInfo() { return status == null ? null : status.getMediaInfo(); }

	public long getApproximateStreamPosition() {
		if (status == null) return 0;
		long position = status.getStreamPosition();
		// Elapsed time is added at rate one here, whereas the library scales it by the status's
		// playback rate.
		if (status.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING) position += SystemClock.elapsedRealtime() - statusTime;
		long duration = getStreamDuration();
		return duration > 0 ? Math.min(duration, position) : position;
	}

	public long getStreamDuration() {
		MediaInfo info = getMediaInfo();
		return info == null ? 0 : info.getStreamDuration();
	}

	public PendingResult<MediaChannelResult> load(MediaLoadRequestData request) {
		return send(request.toJson(), "LOAD");
	}

	public PendingResult<MediaChannelResult> play() { return send(new JSONObject(), "PLAY"); }

	public PendingResult<MediaChannelResult> pause() { return send(new JSONObject(), "PAUSE"); }

	public PendingResult<MediaChannelResult> stop() { return send(new JSONObject(), "STOP"); }

	public PendingResult<MediaChannelResult> seek(MediaSeekOptions options) {
		// Only the position goes with the seek here, whereas the library also sends the options'
		// resume state and custom data.
		return send(CastReceiver.json("currentTime", options.getPosition() / 1000.0), "SEEK");
	}

	public PendingResult<MediaChannelResult> setActiveMediaTracks(long[] trackIds) {
		JSONArray ids = new JSONArray();
		for (long id : trackIds) ids.put(id);
		return send(CastReceiver.json("activeTrackIds", ids), "EDIT_TRACKS_INFO");
	}

	public PendingResult<MediaChannelResult> setTextTrackStyle(TextTrackStyle style) {
		// Only the font scale of the style is sent here, whereas the library sends the whole
		// TextTrackStyle.
		return send(CastReceiver.json("textTrackStyle", CastReceiver.json("fontScale", (double) style.getFontScale())), "EDIT_TRACKS_INFO");
	}

	/** The receiver's answers: a status, or a failed load. */
	@Override public void onMessageReceived(CastDevice device, String namespace, String message) {
		JSONObject value;
		try { value = new JSONObject(message); } catch (JSONException unreadable) { return; }
		PendingReply<MediaChannelResult> reply = pending.remove(value.optInt("requestId"));
		if ("LOAD_FAILED".equals(value.optString("type"))) {
			if (reply != null) reply.set(new Outcome(new Status(CastStatusCodes.FAILED)));
			return;
		}
		JSONArray statuses = value.optJSONArray("status");
		if (statuses == null) return;
		MediaInfo previous = getMediaInfo();
		try {
			status = statuses.length() == 0 ? null : new MediaStatus(statuses.getJSONObject(0));
		} catch (JSONException unreadable) {
			return;
		}
		statusTime = SystemClock.elapsedRealtime();
		if (reply != null) reply.set(new Outcome(Status.RESULT_SUCCESS));
		for (Callback callback : new ArrayList<>(callbacks)) {
			callback.onStatusUpdated();
			if (!Objects.equals(previous, getMediaInfo())) callback.onMetadataUpdated();
		}
	}

	private PendingResult<MediaChannelResult> send(JSONObject message, String type) {
		int request = ++requests;
		PendingReply<MediaChannelResult> reply = new PendingReply<>();
		pending.put(request, reply);
		session.sendMessage(CastReceiver.MEDIA, CastReceiver.put(message, "type", type, "requestId", request).toString());
		return reply;
	}

	/** What a media command came to. */
	public interface MediaChannelResult extends Result {}

	private static final class Outcome implements MediaChannelResult {
		private final Status status;

		Outcome(Status status) { this.status = status; }

		@Override public Status getStatus() { return status; }
	}

	/** Hears the receiver's status. */
	public abstract static class Callback {
		/**
		 * Only status and metadata updates are called here, whereas the library's Callback also
		 * reports queue, preload and ad-break changes and the requests it sends.
		 */
		public void onStatusUpdated() {}

		public void onMetadataUpdated() {}
	}
}
