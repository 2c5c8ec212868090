/*
 * Stand-in for Google Play services' Cast host and a Cast device, which can't run here: this is
 * the TV behind the stand-in's one route, running the app's receiver. It answers the app's own
 * protocol (urn:x-cast:app.frame.mkv.v1), keeps the party chat (urn:x-cast:app.frame.party-chat.v1)
 * and serves the standard media channel that RemoteMediaClient speaks. It "plays" a URL by reading
 * it with the JVM's own HTTP client: the container's header gives the duration and tracks, the
 * rest of the body is drained, and a clock advances the position while playing. Nothing is drawn.
 */
package com.google.android.gms.cast;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The TV on this network; it handles messages on the main thread and reads on its own. */
public final class CastReceiver {
	/** What the connected sender hears from the device. */
	public interface Sender {
		void message(String namespace, String message);
		void volumeChanged();
	}

	public static final String MEDIA = "urn:x-cast:com.google.cast.media";
	private static final String FRAME = "urn:x-cast:app.frame.mkv.v1";
	private static final String CHAT = "urn:x-cast:app.frame.party-chat.v1";
	private static final long AUDIO = 2, SUBTITLES = 0x11;
	public static final CastReceiver TV = new CastReceiver("Living room TV");

	public final CastDevice device;
	private final Handler main = new Handler(Looper.getMainLooper());
	private final Runnable finish = this::finished;
	private Sender sender;
	private double volume = 1;
	private boolean muted;
	/** The load in progress came either through the app's protocol (loadId) or the media channel. */
	private String loadId, title, url, chatId;
	private JSONObject media;
	private int mediaSessionId, loadRequest;
	private Reader reader;
	/** idle, loading, playing, paused, ended or error. */
	private String status = "idle";
	private boolean autoplay;
	/** The position was anchor ms at elapsed time since, and advances only while playing. */
	private long anchor, since, duration;
	private final List<Track> tracks = new ArrayList<>();
	private Track audio, subtitles;
	private JSONArray chat = new JSONArray();

	private CastReceiver(String name) { device = new CastDevice(name); }

	/** A sender joins the running receiver application. */
	public void connect(Sender joining) { sender = joining; }

	/** The sender leaves; stopping also closes the receiver application and what it played. */
	public void disconnect(Sender leaving, boolean stop) {
		if (sender != leaving) return;
		sender = null;
		if (!stop) return;
		stop(0);
		chat = new JSONArray();
		chatId = null;
	}

	public double volume() { return volume; }
	public boolean muted() { return muted; }
	public void setVolume(double level) { volume = Math.max(0, Math.min(1, level)); volumeChanged(); }
	public void setMute(boolean value) { muted = value; volumeChanged(); }

	private void volumeChanged() {
		main.post(() -> { if (sender != null) sender.volumeChanged(); });
	}

	/** A message from the sender, handled after the trip as over the network. */
	public void receive(String namespace, String message) {
		main.post(() -> {
			JSONObject value;
			try { value = new JSONObject(message); } catch (JSONException unreadable) { return; }
			if (MEDIA.equals(namespace)) standard(value);
			else if (FRAME.equals(namespace)) frame(value);
			else if (CHAT.equals(namespace)) chat(value);
		});
	}

	/** What the TV shows: the state it reports, the title and the party chat. */
	public JSONObject showing() { return put(state(), "title", title, "url", url, "chat", chat); }

	private void frame(JSONObject message) {
		String id = message.optString("id"), type = message.optString("type");
		switch (type) {
			case "hello":
				// Nothing is drawn, so there are no subtitle overlays to diagnose.
				send(FRAME, json("type", "ready", "id", id, "capabilities", new JSONArray()));
				return;
			case "release":
				stop(0);
				send(FRAME, json("type", "released", "id", id, "stopped", true));
				return;
			case "load":
				stop(0);
				loadId = id;
				JSONObject wanted = message.optJSONObject("preferences");
				load(message.optString("url"), message.optString("title"), message.optDouble("position", 0), true,
					wanted == null ? null : wanted.optString("audio", null), wanted == null ? null : wanted.optString("subtitles", null));
				return;
			default:
		}
		// The rest controls the current load, which it names. Volume and subtitle size have nothing
		// drawn or heard to apply to.
		if (!id.equals(loadId)) return;
		switch (type) {
			case "play": play(true); break;
			case "pause": play(false); break;
			case "seek": seek(message.optDouble("position")); break;
			case "audio": audio = track(message.optString("track"), AUDIO); break;
			case "subtitle": subtitles = track(message.optString("track"), SUBTITLES); break;
			case "status": break;
			case "stop": stop(0); return;
			default: return;
		}
		report(0);
	}

	private void standard(JSONObject message) {
		String type = message.optString("type");
		int request = message.optInt("requestId");
		if (type.equals("LOAD")) {
			// A new LOAD first reports the old media as idle with reason CANCELLED, whereas a real
			// Cast receiver gives INTERRUPTED when another load replaces the media.
			stop(0);
			media = message.optJSONObject("media");
			if (media == null) return;
			mediaSessionId++;
			loadRequest = request;
			JSONObject metadata = media.optJSONObject("metadata");
			load(media.optString("contentId"), metadata == null ? null : metadata.optString("title", null),
				message.optDouble("currentTime", 0), message.optBoolean("autoplay", true), null, null);
			return;
		}
		if (media == null) { send(MEDIA, json("type", "MEDIA_STATUS", "requestId", request, "status", new JSONArray())); return; }
		switch (type) {
			case "PLAY": play(true); break;
			case "PAUSE": play(false); break;
			case "SEEK": seek(message.optDouble("currentTime")); break;
			case "STOP": stop(request); return;
			case "EDIT_TRACKS_INFO":
				// The text style has nothing drawn to apply to.
				JSONArray active = message.optJSONArray("activeTrackIds");
				if (active == null) break;
				audio = subtitles = null;
				for (int index = 0; index < active.length(); index++)
					for (Track track : tracks)
						if (track.number == active.optLong(index)) { if (track.type == AUDIO) audio = track; else subtitles = track; }
				break;
			// Other media commands, such as SET_PLAYBACK_RATE, change nothing here and get only a
			// status back, with playbackRate always 1; a real receiver acts on them.
			default:
		}
		report(request);
	}

	private void chat(JSONObject message) {
		String type = message.optString("type");
		if (type.equals("bind")) chatId = message.optString("loadId");
		else if (type.equals("chat") && message.optString("loadId").equals(chatId) && message.optJSONObject("message") != null)
			chat.put(message.optJSONObject("message"));
	}

	private void load(String address, String name, double seconds, boolean play, String audioLanguage, String subtitleLanguage) {
		url = address;
		title = name;
		anchor = Math.max(0, (long) (seconds * 1000));
		autoplay = play;
		status = "loading";
		reader = new Reader(address, audioLanguage, subtitleLanguage);
		Thread thread = new Thread(reader, "Cast receiver");
		thread.setDaemon(true);
		thread.start();
		report(0);
	}

	private void started(Reader from, long length, List<Track> found) {
		if (reader != from) return;
		duration = length;
		for (Track track : found) if (track.type == AUDIO || track.type == SUBTITLES) tracks.add(track);
		// The preferred audio language, else the first audio track; subtitles only by language.
		audio = pick(AUDIO, from.audioLanguage, true);
		subtitles = pick(SUBTITLES, from.subtitleLanguage, false);
		status = autoplay ? "playing" : "paused";
		since = now();
		if (media != null) {
			JSONArray known = new JSONArray();
			for (Track track : tracks)
				known.put(json("trackId", track.number, "type", track.type == AUDIO ? "AUDIO" : "TEXT", "language", track.language(), "name", track.name));
			put(media, "duration", duration > 0 ? duration / 1000.0 : null, "tracks", known);
		}
		schedule();
		report(loadRequest);
		loadRequest = 0;
	}

	private void failed(Reader from) {
		if (reader != from) return;
		reader = null;
		anchor = position();
		status = "error";
		main.removeCallbacks(finish);
		if (media != null && loadRequest != 0) send(MEDIA, json("type", "LOAD_FAILED", "requestId", loadRequest));
		loadRequest = 0;
		report(0);
	}

	/** Reports idle to whoever loaded the media, then forgets it. */
	private void stop(int request) {
		if (reader != null) reader.close();
		reader = null;
		main.removeCallbacks(finish);
		if (loadId == null && media == null) return;
		anchor = position();
		status = "idle";
		report(request);
		loadId = title = url = null;
		media = null;
		tracks.clear();
		audio = subtitles = null;
		duration = 0;
	}

	private void play(boolean value) {
		if (status.equals("loading")) { autoplay = value; return; }
		if (status.equals("ended")) { if (!value) return; anchor = 0; }
		else if (!status.equals("playing") && !status.equals("paused")) return;
		anchor = position();
		since = now();
		status = value ? "playing" : "paused";
		schedule();
	}

	private void seek(double seconds) {
		if (status.equals("ended")) status = "paused";
		long target = Math.max(0, (long) (seconds * 1000));
		anchor = duration > 0 ? Math.min(duration, target) : target;
		since = now();
		schedule();
	}

	private void schedule() {
		main.removeCallbacks(finish);
		// With an unknown duration of 0, no end is scheduled, so the position grows without limit
		// and the media never ends, even after the body has been read to its end; a real receiver
		// ends playback when the stream runs out.
		if (status.equals("playing") && duration > 0) main.postDelayed(finish, duration - position());
	}

	private void finished() {
		anchor = duration;
		status = "ended";
		report(0);
	}

	private long position() {
		if (!status.equals("playing")) return anchor;
		long value = anchor + now() - since;
		return duration > 0 ? Math.min(duration, value) : value;
	}

	private static long now() { return SystemClock.elapsedRealtime(); }

	/** Sends the state to the channel the media came through. */
	private void report(int request) {
		if (loadId != null) send(FRAME, put(state(), "type", "state", "id", loadId));
		else if (media != null) send(MEDIA, json("type", "MEDIA_STATUS", "requestId", request, "status", new JSONArray().put(mediaStatus())));
	}

	private JSONObject state() {
		return json("status", status, "position", position() / 1000.0, "duration", duration / 1000.0,
			"tracks", json("audio", list(AUDIO), "subtitles", list(SUBTITLES), "audioId", id(audio), "subtitleId", id(subtitles)));
	}

	private JSONObject mediaStatus() {
		JSONArray active = new JSONArray();
		if (audio != null) active.put(audio.number);
		if (subtitles != null) active.put(subtitles.number);
		String state = status.equals("playing") ? "PLAYING" : status.equals("paused") ? "PAUSED" : status.equals("loading") ? "BUFFERING" : "IDLE";
		return json("mediaSessionId", mediaSessionId, "playbackRate", 1, "playerState", state, "currentTime", position() / 1000.0,
			"activeTrackIds", active, "media", media, "idleReason", !state.equals("IDLE") ? null
				: status.equals("ended") ? "FINISHED" : status.equals("error") ? "ERROR" : "CANCELLED");
	}

	private JSONArray list(long type) {
		JSONArray values = new JSONArray();
		for (Track track : tracks)
			if (track.type == type) values.put(json("id", id(track), "language", track.language(), "name", track.name));
		return values;
	}

	private static String id(Track track) { return track == null ? null : Long.toString(track.number); }

	private Track track(String id, long type) {
		for (Track track : tracks) if (track.type == type && id(track).equals(id)) return track;
		return null;
	}

	private Track pick(long type, String language, boolean first) {
		Track fallback = null;
		for (Track track : tracks) {
			if (track.type != type) continue;
			if (same(track.language(), language)) return track;
			if (first && fallback == null) fallback = track;
		}
		return fallback;
	}

	/** "en", "eng" and "en-GB" are the same language. */
	private static boolean same(String language, String wanted) {
		if (wanted == null) return false;
		try {
			return Locale.forLanguageTag(language).getISO3Language().equalsIgnoreCase(Locale.forLanguageTag(wanted).getISO3Language());
		} catch (MissingResourceException unknown) {
			return language.equalsIgnoreCase(wanted);
		}
	}

	private void send(String namespace, JSONObject message) {
		String text = message.toString();
		main.post(() -> { if (sender != null) sender.message(namespace, text); });
	}

	/** Pairs of key and value; a null value leaves the key out. RemoteMediaClient writes with it too. */
	public static JSONObject put(JSONObject target, Object... pairs) {
		try {
			for (int index = 0; index < pairs.length; index += 2) target.put((String) pairs[index], pairs[index + 1]);
		} catch (JSONException notFinite) {
			throw new IllegalArgumentException(notFinite);
		}
		return target;
	}

	public static JSONObject json(Object... pairs) { return put(new JSONObject(), pairs); }

	/** One GET of the media, on its own thread: the header, then the rest while playing. */
	private final class Reader implements Runnable {
		final String address, audioLanguage, subtitleLanguage;
		private volatile HttpURLConnection connection;
		private volatile boolean closed;

		Reader(String address, String audioLanguage, String subtitleLanguage) {
			this.address = address;
			this.audioLanguage = audioLanguage;
			this.subtitleLanguage = subtitleLanguage;
		}

		@Override public void run() {
			try {
				connection = (HttpURLConnection) new URL(address).openConnection();
				if (connection.getResponseCode() / 100 != 2) throw new IOException("HTTP " + connection.getResponseCode());
				InputStream body = new BufferedInputStream(connection.getInputStream());
				List<Track> found = new ArrayList<>();
				long length = probe(new DataInputStream(body), found);
				main.post(() -> started(this, length, found));
				byte[] buffer = new byte[65536];
				while (!closed && body.read(buffer) >= 0) {
					// Drained as a player would buffer it; the clock, not the bytes, gives the position.
				}
			} catch (IOException | RuntimeException error) {
				if (!closed) main.post(() -> failed(this));
			} finally {
				close();
			}
		}

		void close() {
			closed = true;
			HttpURLConnection open = connection;
			if (open != null) open.disconnect();
		}
	}

	/** An audio or subtitle track of the media, numbered as in the container. */
	private static final class Track {
		long number, type;
		String language, tag, name;

		/** The BCP 47 tag wins over the ISO 639-2 code, whose default is English. */
		String language() { return tag != null ? tag : language != null ? language : "eng"; }
	}

	/** The container's header: Matroska's duration and tracks, or a WAVE file's duration; 0 if unknown. */
	private static long probe(DataInputStream in, List<Track> found) throws IOException {
		// Only these two headers are read; any other container gives duration 0 and no tracks,
		// whereas a real Cast device plays formats such as MP4 and HLS.
		int magic = in.readInt();
		if (magic == 0x52494646) return wave(in);
		if (magic != 0x1A45DFA3) return 0;
		in.skipNBytes(vint(in, false));
		long scale = 1_000_000;
		double length = 0;
		Track track = null;
		try {
			while (true) {
				long id = vint(in, true), size = vint(in, false);
				// The first Cluster ends the header; Segment, Info and Tracks are entered.
				if (id == 0x1F43B675) break;
				if (id == 0x18538067 || id == 0x1549A966 || id == 0x1654AE6B) continue;
				switch ((int) id) {
					case 0xAE: found.add(track = new Track()); break;
					case 0x2AD7B1: scale = number(in, size); break;
					case 0x4489: length = size == 4 ? Float.intBitsToFloat((int) number(in, 4)) : Double.longBitsToDouble(number(in, 8)); break;
					case 0xD7: track.number = number(in, size); break;
					case 0x83: track.type = number(in, size); break;
					case 0x22B59C: track.language = text(in, size); break;
					case 0x22B59D: track.tag = text(in, size); break;
					case 0x536E: track.name = text(in, size); break;
					default: in.skipNBytes(size);
				}
			}
		} catch (EOFException shortFile) {
			// What the header gave so far stands.
		}
		return (long) (length * scale / 1_000_000);
	}

	/** An EBML variable-length integer; ids keep their length marker. */
	private static long vint(DataInputStream in, boolean id) throws IOException {
		int first = in.readUnsignedByte(), length = Integer.numberOfLeadingZeros(first) - 23;
		if (length > 8) throw new IOException("Not EBML");
		long value = id ? first : first & (0xFF >> length);
		for (int index = 1; index < length; index++) value = value << 8 | in.readUnsignedByte();
		return value;
	}

	private static long number(DataInputStream in, long size) throws IOException {
		long value = 0;
		for (int index = 0; index < size; index++) value = value << 8 | in.readUnsignedByte();
		return value;
	}

	private static String text(DataInputStream in, long size) throws IOException {
		byte[] value = new byte[(int) size];
		in.readFully(value);
		return new String(value, StandardCharsets.UTF_8);
	}

	/** The data chunk's size over the format chunk's byte rate. */
	private static long wave(DataInputStream in) throws IOException {
		in.readInt();
		if (in.readInt() != 0x57415645) return 0;
		long rate = 0;
		while (true) {
			int id = in.readInt();
			long size = Integer.toUnsignedLong(Integer.reverseBytes(in.readInt()));
			if (id == 0x64617461) return rate > 0 ? size * 1000 / rate : 0;
			if (id == 0x666D7420) {
				in.skipNBytes(8);
				rate = Integer.toUnsignedLong(Integer.reverseBytes(in.readInt()));
				in.skipNBytes(size - 12);
			} else {
				in.skipNBytes(size + (size & 1));
			}
		}
	}
}
