/*
 * Caches one profile's personal library (favorites, watch progress, household recommendations and
 * saved lists) from one server snapshot, and drives the paging and edit dialogs built on it. read
 * fetches the snapshot at most once per 30 seconds and makes concurrent callers share one request.
 * The index maps it rebuilds back isFavorite, attribution and progress. page turns a section key
 * into an id list, and pageIds fetches those items 48 at a time. Each change posts to the personal
 * endpoint and then invalidates the cache, so the next read refetches; callbacks, dialogs and
 * toasts are skipped once closed reports true.
 */
package app.dalnodor.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.WriterException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class MobileCollections {
	private final Activity activity;
	private final String profileId;
	private final TvCatalog.Host host;
	private final BooleanSupplier closed;
	/**
	 * Progress entries keyed by their content id, and also by series id, where the first entry in
	 * array order for a series stands for it.
	 */
	private final Map<String, JSONObject> progressById = new HashMap<>();
	/**
	 * Content id mapped to comma-joined sender names; filled only for titles that are currently
	 * favorites.
	 */
	private final Map<String, String> recommendations = new HashMap<>();
	/**
	 * Maps "source/stack_key" to the first favorite id seen in that stack, so another copy of a
	 * favorited title in the same stack also reads as favorite.
	 */
	private final Map<String, String> favoriteByStack = new HashMap<>();
	private final Set<String> favorites = new HashSet<>();
	/**
	 * Callers waiting on the one in-flight snapshot request; non-empty means a request is already
	 * running.
	 */
	private final List<TvCatalog.Result> waiting = new ArrayList<>();
	private TvCatalogStore localCatalog;
	private JSONObject snapshot;
	/**
	 * elapsedRealtime of the last successful load; zero marks the snapshot stale while keeping it
	 * in memory.
	 */
	private long loaded;

	MobileCollections(Activity activity, String profileId, TvCatalog.Host host, BooleanSupplier closed) {
		this.activity = activity;
		this.profileId = profileId;
		this.host = host;
		this.closed = closed;
	}

	void setLocalCatalog(TvCatalogStore localCatalog) {
		this.localCatalog = localCatalog;
	}

	/**
	 * Forces the next read to refetch; the old snapshot and indexes stay usable until that fetch
	 * succeeds.
	 */
	void invalidate() {
		loaded = 0;
	}

	/**
	 * Serves the cached snapshot while it is younger than 30 seconds, e.g. loaded at 100000 and
	 * read at 125000 returns it, while a read at 131000 refetches.
	 */
	void read(TvCatalog.Result result) {
		if (snapshot != null && loaded > 0 && SystemClock.elapsedRealtime() - loaded < 30_000) {
			result.complete(snapshot, null);
			return;
		}
		waiting.add(result);
		// Only the first waiting caller starts the request; later callers just join the list and
		// are completed by the same response.
		if (waiting.size() > 1) return;
		host.get("/api/library?profile=" + profileId + "&section=personal", (value, error) -> {
			// The list is copied and cleared before any callback runs, so a callback that calls
			// read again starts a new request instead of joining a finished one.
			List<TvCatalog.Result> callbacks = new ArrayList<>(waiting);
			waiting.clear();
			// When closed, the queued callbacks are dropped and never completed.
			if (closed.getAsBoolean()) return;
			// On failure the previous snapshot, indexes and load time are kept unchanged; callers
			// still receive the error below.
			if (error == null && value != null) {
				snapshot = value;
				loaded = SystemClock.elapsedRealtime();
				progressById.clear();
				recommendations.clear();
				favoriteByStack.clear();
				favorites.clear();
				favorites.addAll(strings(value.optJSONArray("favorites")));
				for (JSONObject progress : TvCatalog.objects(value.optJSONArray("progress"))) {
					progressById.put(TvCatalog.value(progress, "content_id"), progress);
					String seriesId = TvCatalog.value(progress.optJSONObject("content"), "series_id");
					// putIfAbsent keeps the first progress entry for a series, so later episodes
					// of the same series don't replace it.
					if (!seriesId.isEmpty()) progressById.putIfAbsent(seriesId, progress);
					indexFavorite(progress.optJSONObject("content"), TvCatalog.value(progress, "content_id"));
				}
				for (JSONObject recommendation : TvCatalog.objects(value.optJSONArray("recommendations"))) {
					String id = TvCatalog.value(recommendation, "content_id");
					String name = TvCatalog.value(recommendation, "sender_name");
					// Attribution only counts favorites with a non-empty sender; two senders for
					// one title give "first, second".
					if (favorites.contains(id) && !name.isEmpty()) {
						String current = recommendations.get(id);
						recommendations.put(id, current == null ? name : current + ", " + name);
						indexFavorite(recommendation, id);
					}
				}
			}
			for (TvCatalog.Result callback : callbacks) callback.complete(value, error);
		});
	}

	/**
	 * Returns "" when the item has no stack_key, otherwise "source/key"; when the snapshot carries
	 * an explicit null sourceScope the source part is blank. For example, source "s1" and key "k"
	 * give "s1/k", or "/k" when the scope is null, so stacks match across sources.
	 */
	private String stack(JSONObject item) {
		String key = TvCatalog.value(item, "stack_key");
		return key.isEmpty() ? "" : ((snapshot != null && snapshot.has("sourceScope") && snapshot.isNull("sourceScope")) ? "" : TvCatalog.value(item, "source_id")) + "/" + key;
	}

	private void indexFavorite(JSONObject item, String id) {
		String key = stack(item);
		// Only favorites are indexed, and the first favorite in a stack wins.
		if (!key.isEmpty() && favorites.contains(id)) favoriteByStack.putIfAbsent(key, id);
	}

	/**
	 * Episodes resolve to their series id. The id itself is used if it is a favorite, else the
	 * favorite sharing its stack, else the plain id. Toggling therefore targets the same favorite
	 * that made the title show as saved.
	 */
	private String favoriteKey(JSONObject content) {
		String id = "episode".equals(TvCatalog.value(content, "kind")) ? TvCatalog.value(content, "series_id") : TvCatalog.value(content, "id");
		return favorites.contains(id) ? id : favoriteByStack.getOrDefault(stack(content), id);
	}

	boolean isFavorite(JSONObject content) {
		return favorites.contains(favoriteKey(content));
	}

	String attribution(JSONObject content) {
		return recommendations.getOrDefault(favoriteKey(content), "");
	}

	/**
	 * Looks up by id alone, so a series id yields the first progress entry indexed for that
	 * series.
	 */
	JSONObject progress(JSONObject content) {
		return progressById.get(TvCatalog.value(content, "id"));
	}

	/**
	 * Unknown keys are matched as "list:<id>" against the saved lists; a plan-locked list or an
	 * unmatched key gives an empty id list and so an empty page.
	 */
	void page(String nextKey, int start, TvCatalog.Result result) {
		read((value, error) -> {
			if (error != null || value == null) {
				result.complete(null, error);
				return;
			}
			List<String> ids = new ArrayList<>();
			if ("favorites".equals(nextKey) || "favorite-live".equals(nextKey)) ids.addAll(strings(value.optJSONArray("favorites")));
			else if ("history".equals(nextKey) || "watched".equals(nextKey)) {
				for (JSONObject progress : TvCatalog.objects(value.optJSONArray("progress"))) {
					// "watched" keeps entries flagged watched; "history" keeps entries whose
					// in_history is true or missing.
					if ("watched".equals(nextKey) ? progress.optBoolean("watched") : progress.optBoolean("in_history", true)) ids.add(TvCatalog.value(progress, "content_id"));
				}
			} else {
				for (JSONObject list : TvCatalog.objects(value.optJSONArray("lists"))) if (nextKey.equals("list:" + TvCatalog.value(list, "id")) && !list.optBoolean("plan_locked")) ids.addAll(strings(list.optJSONArray("content_ids")));
			}
			pageIds(ids, start, "favorite-live".equals(nextKey), result);
		});
	}

	/**
	 * Fetches a window of at most 48 ids starting at start; a start at or past the end completes
	 * with empty items and no next field.
	 */
	private void pageIds(List<String> all, int start, boolean liveOnly, TvCatalog.Result result) {
		if (start >= all.size()) {
			result.complete(TvCatalog.object("items", new JSONArray()), null);
			return;
		}
		int end = Math.min(start + 48, all.size());
		List<String> ids = all.subList(start, end);
		TvCatalog.Result fetched = (value, error) -> {
			// The local availability filter runs only on a successful response; errors pass
			// straight to finishPage.
			if (localCatalog != null && error == null && value != null) localCatalog.filterAvailable(value, (filtered, filterError) -> finishPage(all, start, end, liveOnly, filtered, filterError, result));
			else finishPage(all, start, end, liveOnly, value, error, result);
		};
		host.get("/api/library?profile=" + profileId + "&section=items&ids=" + TextUtils.join(",", ids), fetched);
	}

	/**
	 * Builds the page in the order of the requested ids; ids the response lacks are dropped, and
	 * with liveOnly any item whose kind is not live is dropped.
	 */
	private void finishPage(List<String> all, int start, int end, boolean liveOnly, JSONObject value, String error, TvCatalog.Result result) {
		List<String> ids = all.subList(start, end);
		if (error != null || value == null) {
			result.complete(null, error);
			return;
		}
		Map<String, JSONObject> byId = new HashMap<>();
		for (JSONObject item : TvCatalog.objects(value.optJSONArray("items"))) if (!liveOnly || "live".equals(TvCatalog.value(item, "kind"))) byId.put(TvCatalog.value(item, "id"), item);
		JSONArray items = new JSONArray();
		for (String id : ids) if (byId.containsKey(id)) items.put(byId.get(id));
		// A window that yields nothing while more ids remain moves on to the next window instead
		// of returning an empty page, e.g. with 100 ids an empty 0–48 window fetches 48–96.
		if (items.length() == 0 && end < all.size()) {
			pageIds(all, end, liveOnly, result);
			return;
		}
		// next holds the end offset as text, or JSON null when finished, e.g. 100 ids from start
		// 48 give next "96", and from start 96 give null.
		result.complete(TvCatalog.object("items", items, "next", end < all.size() ? Integer.toString(end) : JSONObject.NULL), null);
	}

	/**
	 * Null entries are skipped, and a missing array yields an empty list.
	 */
	static List<String> strings(JSONArray source) {
		List<String> values = new ArrayList<>();
		if (source != null) for (int index = 0; index < source.length(); index++) if (!source.isNull(index)) values.add(source.optString(index));
		return values;
	}

	/**
	 * Reads first so favoriteKey and isFavorite use fresh indexes; on a read failure only a notice
	 * is shown and done never runs.
	 */
	void toggleFavorite(JSONObject content, Runnable done) {
		read((value, error) -> {
			if (error != null || value == null) {
				notice(error);
				return;
			}
			mutate(TvCatalog.object("action", "favorite", "profileId", profileId, "contentId", favoriteKey(content), "enabled", !isFavorite(content)), done);
		});
	}

	/**
	 * Menu rows are the favorite toggle at index 0, one row per list from index 1, then a last row
	 * to create a list; a check mark shows lists already holding the title.
	 */
	void savedMenu(JSONObject content, Runnable done) {
		read((value, error) -> {
			if (error != null || value == null) {
				notice(error);
				return;
			}
			String id = TvCatalog.value(content, "id");
			List<JSONObject> lists = TvCatalog.objects(value.optJSONArray("lists"));
			List<String> labels = new ArrayList<>();
			boolean favorite = isFavorite(content);
			labels.add(FrameLocale.text(favorite ? "♥   Remove from favorites" : "♡   Add to favorites"));
			for (JSONObject list : lists) labels.add((list.optBoolean("plan_locked") ? FrameLocale.text("Locked · ") : strings(list.optJSONArray("content_ids")).contains(id) ? "✓   " : "") + TvCatalog.value(list, "name"));
			labels.add(FrameLocale.text("Create a list…"));
			choose(FrameLocale.format("Save {0}", TvCatalog.value(content, "title")), labels, index -> {
				if (index == 0) {
					mutate(TvCatalog.object("action", "favorite", "profileId", profileId, "contentId", favoriteKey(content), "enabled", !favorite), done);
					return;
				}
				// Indexes past the lists can only be the final create row, whose new list then
				// gets this title added.
				if (index - 1 < lists.size()) {
					JSONObject list = lists.get(index - 1);
					if (list.optBoolean("plan_locked")) {
						notice(FrameLocale.text("This list is locked by your plan."));
						return;
					}
					changeList(content, list, !strings(list.optJSONArray("content_ids")).contains(id), done);
				} else create(created -> changeList(content, created, true, done));
			});
		});
	}

	/**
	 * The row index equal to lists.size() is the create entry; locked lists show a notice and are
	 * never passed to selected.
	 */
	void lists(Consumer<JSONObject> selected) {
		read((value, error) -> {
			if (error != null || value == null) {
				notice(error);
				return;
			}
			List<JSONObject> lists = TvCatalog.objects(value.optJSONArray("lists"));
			List<String> labels = new ArrayList<>();
			for (JSONObject list : lists) labels.add(TvCatalog.value(list, "name") + (list.optBoolean("plan_locked") ? FrameLocale.text(" · Locked") : ""));
			labels.add(FrameLocale.text("Create a list…"));
			choose(FrameLocale.text("My lists"), labels, index -> {
				if (index == lists.size()) create(selected);
				else if (lists.get(index).optBoolean("plan_locked")) notice(FrameLocale.text("This list is locked by your plan."));
				else selected.accept(lists.get(index));
			});
		});
	}

	/**
	 * Uses the content's own id rather than favoriteKey, so an episode is added to a list as
	 * itself, not as its series.
	 */
	private void changeList(JSONObject content, JSONObject list, boolean add, Runnable done) {
		mutate(TvCatalog.object("action", "list-item", "profileId", profileId, "contentId", TvCatalog.value(content, "id"), "listId", TvCatalog.value(list, "id"), "enabled", add), done);
	}

	/**
	 * Names are capped at 80 characters and trimmed; a blank name shows a notice and sends
	 * nothing.
	 */
	void create(Consumer<JSONObject> created) {
		EditText input = new EditText(activity);
		input.setHint(FrameLocale.text("List name"));
		input.setSingleLine();
		input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(80)});
		new AlertDialog.Builder(activity)
			.setTitle(FrameLocale.text("Create a list"))
			.setView(input)
			.setNegativeButton(FrameLocale.text("Cancel"), null)
			.setPositiveButton(FrameLocale.text("Create"), (dialog, parameter) -> {
				String name = input.getText().toString().trim();
				if (name.isEmpty()) {
					notice(FrameLocale.text("Enter a name for this list."));
					return;
				}
				host.post("/api/personal", TvCatalog.object("action", "list-create", "profileId", profileId, "name", name), (value, error) -> {
					if (closed.getAsBoolean()) return;
					if (error != null || value == null) {
						notice(error);
						return;
					}
					// The post response is passed on as the new list, and callers read its id from
					// it.
					invalidate();
					created.accept(value);
				});
			})
			.show();
	}

	void removeList(String id, String name, Runnable done) {
		new AlertDialog.Builder(activity)
			.setTitle(FrameLocale.format("Delete “{0}”?", name))
			.setNegativeButton(FrameLocale.text("Cancel"), null)
			.setPositiveButton(FrameLocale.text("Delete"), (dialog, parameter) -> mutate(TvCatalog.object("action", "list-delete", "profileId", profileId, "listId", id), done))
			.show();
	}

	/**
	 * An empty id clears the whole profile's history; otherwise only that title is removed.
	 */
	void clearHistory(String id, Runnable done) {
		JSONObject body = TvCatalog.object("action", "history", "profileId", profileId);
		if (!id.isEmpty()) try {
			body.put("contentId", id);
		} catch (Exception ignored) {
		}
		new AlertDialog.Builder(activity)
			.setMessage(id.isEmpty() ? FrameLocale.text("Clear watch history for this profile?") : FrameLocale.text("Remove this title from watch history?"))
			.setNegativeButton(FrameLocale.text("Cancel"), null)
			.setPositiveButton(FrameLocale.text("Remove"), (dialog, parameter) -> mutate(body, done))
			.show();
	}

	/**
	 * Falls back to the detail's own resume entry, and accepts either only when its content_id
	 * equals the detail id, which rejects a series mapping that points at another episode.
	 */
	private JSONObject detailProgress(JSONObject detail) {
		JSONObject progress = progress(detail);
		if (progress == null) progress = detail.optJSONObject("resume");
		return progress != null && TvCatalog.value(detail, "id").equals(TvCatalog.value(progress, "content_id")) ? progress : null;
	}

	boolean watched(JSONObject detail) {
		JSONObject progress = detailProgress(detail);
		return progress != null && progress.optBoolean("watched");
	}

	/**
	 * Toggles the watched flag, keeping the stored position; both duration and position are
	 * clamped into 0..604799, e.g. -5 becomes 0 and 700000 becomes 604799.
	 */
	void markWatched(JSONObject detail, Runnable done) {
		JSONObject progress = detailProgress(detail);
		int duration = progress == null ? detail.optInt("duration") : progress.optInt("duration");
		duration = Math.min(604799, Math.max(0, duration));
		int position = progress == null ? 0 : progress.optInt("position");
		// watched(detail) is read before the post, so it holds the old state. After mutate
		// invalidates the cache, the read refetches so callers of done see the new state.
		mutate(TvCatalog.object("action", "progress", "profileId", profileId, "contentId", TvCatalog.value(detail, "id"), "position", Math.max(0, Math.min(604799, position)), "duration", duration, "watched", !watched(detail)), () -> read((value, error) -> {
			if (error != null) {
				notice(error);
				return;
			}
			done.run();
		}));
	}

	/**
	 * done runs only after a successful post; when closed, neither done nor any notice runs.
	 */
	private void mutate(JSONObject body, Runnable done) {
		host.post("/api/personal", body, (value, error) -> {
			if (closed.getAsBoolean()) return;
			if (error != null) {
				notice(error);
				return;
			}
			invalidate();
			done.run();
		});
	}

	/**
	 * Episodes are refused. A link needs share_key to be 32 lowercase hex characters; without one,
	 * a recommendable title still gets a dialog with just its name and the recommend button.
	 */
	void share(JSONObject content, boolean recommendable) {
		String kind = TvCatalog.value(content, "kind");
		if ("episode".equals(kind)) {
			notice(FrameLocale.text("This episode has no shareable link."));
			return;
		}
		String key = TvCatalog.value(content, "share_key");
		boolean shareable = key.matches("[a-f0-9]{32}");
		if (!shareable && !recommendable) {
			notice(FrameLocale.text("This title has no shareable link."));
			return;
		}
		String url = FrameLinks.ORIGIN + "/app/shared/" + key;
		float density = activity.getResources().getDisplayMetrics().density;
		LinearLayout panel = new LinearLayout(activity);
		panel.setOrientation(LinearLayout.VERTICAL);
		int padding = Math.round(20 * density);
		panel.setPadding(padding, 0, padding, 0);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(FrameLocale.text("Share this title")).setView(panel).setNegativeButton(FrameLocale.text("Close"), null);
		TextView title = new TextView(activity);
		title.setText(TvCatalog.value(content, "title"));
		panel.addView(title);
		if (shareable) {
			TextView note = new TextView(activity);
			note.setText(FrameLocale.text("Sharing will likely only work with people who have the same IPTV source. They must sign in to FRAME and have this title in their own library."));
			note.setPadding(0, padding / 2, 0, padding / 2);
			panel.addView(note);
			TextView link = new TextView(activity);
			link.setText(url);
			// TV shows a non-selectable link plus a QR code, and a QR encoding failure leaves just
			// the text; other devices get Share and Copy link buttons.
			boolean tv = activity instanceof TvActivity;
			link.setTextIsSelectable(!tv);
			link.setContentDescription(FrameLocale.text("Share link"));
			panel.addView(link);
			if (tv) try {
				ImageView image = new ImageView(activity);
				BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), TvEntryViews.qr(url));
				drawable.setFilterBitmap(false);
				image.setImageDrawable(drawable);
				image.setContentDescription(FrameLocale.text("Scan to open this FRAME title on your phone"));
				int size = Math.round(132 * density);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
				params.gravity = Gravity.CENTER_HORIZONTAL;
				params.topMargin = padding / 2;
				panel.addView(image, params);
			} catch (WriterException ignored) {
			}
			else {
				builder.setPositiveButton(FrameLocale.text("Share"), (dialog, parameter) -> activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url), null)));
				builder.setNeutralButton(FrameLocale.text("Copy link"), (dialog, parameter) -> {
					ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Activity.CLIPBOARD_SERVICE);
					if (clipboard != null) {
						clipboard.setPrimaryClip(ClipData.newPlainText(FrameLocale.text("FRAME title"), url));
						// From Android 13 the system shows its own clipboard confirmation, so the
						// toast only appears on older versions.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) notice(FrameLocale.text("Link copied."));
					}
				});
			}
		}
		// The dialog is created before the recommend button is added so its click handler can
		// dismiss it; the panel is already the dialog's view, so the late button still shows.
		AlertDialog dialog = builder.create();
		if (recommendable) {
			Button recommend = new Button(activity);
			recommend.setText(FrameLocale.text("Recommend to household"));
			recommend.setAllCaps(false);
			recommend.setOnClickListener(view -> {
				dialog.dismiss();
				recommend(content);
			});
			panel.addView(recommend);
		}
		dialog.show();
	}

	/**
	 * Only recipients flagged eligible are offered. The selected array mirrors the checkboxes by
	 * position, and each press sends a fresh random requestId.
	 */
	private void recommend(JSONObject content) {
		String contentId = TvCatalog.value(content, "id");
		host.get("/api/recommendations?profile=" + profileId + "&content=" + contentId, (value, error) -> {
			if (closed.getAsBoolean()) return;
			if (error != null || value == null) {
				notice(error);
				return;
			}
			List<JSONObject> options = new ArrayList<>();
			for (JSONObject recipient : TvCatalog.objects(value.optJSONArray("recipients"))) if (recipient.optBoolean("eligible")) options.add(recipient);
			if (options.isEmpty()) {
				notice(FrameLocale.text("No other household profile can receive this title."));
				return;
			}
			String[] names = new String[options.size()];
			for (int index = 0; index < names.length; index++) names[index] = TvCatalog.value(options.get(index), "name");
			boolean[] selected = new boolean[names.length];
			new AlertDialog.Builder(activity)
				.setTitle(FrameLocale.text("Recommend to household"))
				.setMultiChoiceItems(names, selected, (dialog, which, checked) -> selected[which] = checked)
				.setNegativeButton(FrameLocale.text("Cancel"), null)
				.setPositiveButton(FrameLocale.text("Recommend"), (dialog, parameter) -> {
					JSONArray recipients = new JSONArray();
					for (int index = 0; index < selected.length; index++) if (selected[index]) recipients.put(TvCatalog.value(options.get(index), "id"));
					if (recipients.length() == 0) {
						notice(FrameLocale.text("Choose a profile first."));
						return;
					}
					host.post("/api/recommendations", TvCatalog.object("profileId", profileId, "contentId", contentId, "recipientProfileIds", recipients, "requestId", UUID.randomUUID().toString()), (sent, sendError) -> {
						if (!closed.getAsBoolean()) notice(sendError == null ? FrameLocale.text("Recommendation sent.") : sendError);
					});
				}).show();
		});
	}

	/**
	 * Shows nothing once closed or while the activity is finishing; selected receives the tapped
	 * row's index.
	 */
	void choose(String title, List<String> labels, Consumer<Integer> selected) {
		if (closed.getAsBoolean() || activity.isFinishing()) return;
		new AlertDialog.Builder(activity).setTitle(title).setItems(labels.toArray(new String[0]), (dialog, index) -> selected.accept(index)).setNegativeButton(FrameLocale.text("Cancel"), null).show();
	}

	void notice(String message) {
		// A null message, as from a failed read with no error text, falls back to a generic
		// load-failure text.
		if (!closed.getAsBoolean()) Toast.makeText(activity, message == null ? FrameLocale.text("Couldn’t load your saved titles.") : message, Toast.LENGTH_SHORT).show();
	}
}
