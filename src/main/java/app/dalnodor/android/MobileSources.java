/*
 * Builds the household source settings screens on a SourceSettingsPanel: a list of connected
 * sources in which one row at a time can be expanded to show its status, counts and actions, and a
 * form to connect or edit a source. list() renders the whole page from scratch and is called again
 * after every toggle, so the expanded and focusedSource fields carry the selection from one render
 * to the next. Actions send JSON to /api/sources and /api/sync through panel.http and pass the
 * response back to the panel. In cloud catalog mode refresh progress is polled by monitor(), while
 * device mode reads counts and queues refreshes through TvCatalogStore.
 */
package app.dalnodor.android;

import android.text.InputType;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MobileSources {
	final SourceSettingsPanel panel;
	/**
	 * Ids of the source whose options are open and of the row that should take focus after the
	 * next render; the empty string means none.
	 */
	private String expanded = "", focusedSource = "";

	MobileSources(SourceSettingsPanel panel) {
		this.panel = panel;
	}

	/**
	 * Click and back handlers call this again, so everything it shows must come from the panel
	 * data and the two fields above.
	 */
	void list() {
		panel.sourcesHeader();
		panel.intro(
				"settings.sources",
				"One library, all your sources.",
				FrameLocale.text("Connect subscriptions your household is authorized to use."));
		if (panel.owner) {
			panel.primary(FrameLocale.text("Add source"), () -> form(null, null));
		}
		// Only the exact value "cloud" selects cloud behaviour; any other or missing catalog_mode
		// is treated as the local device database.
		boolean cloudCatalog =
				"cloud".equals(MobilePanel.string(panel.household, "catalog_mode"));
		panel.section(FrameLocale.text("Library database"));
		panel.note(
				cloudCatalog
						? FrameLocale.text(
								"Cloud Database · Content is loaded and refreshed in the cloud.")
						: FrameLocale.text(
								"Local Database · Content is loaded directly onto your device."));
		if (panel.owner
				&& MobilePanel.object(panel.home, "cloudSync").optBoolean("active")) {
			// Pick index 0 sends mode "device" and index 1 sends "cloud", matching the order of
			// the two labels.
			panel.row(
					FrameLocale.text("Change library storage"),
					() ->
							panel.pick(
									FrameLocale.text("Store your household library"),
									new String[] {
										FrameLocale.text("Local Database"),
										FrameLocale.text("Cloud Database")
									},
									choice ->
											panel.http.patch(
													"/api/sources",
													MobilePanel.json(
															"action",
															"catalog-mode",
															"householdId",
															panel.householdId,
															"mode",
															choice == 0
																	? "device"
																	: "cloud"),
													panel.afterSourceSave())));
		}
		JSONArray sources = MobilePanel.array(panel.home, "sources");
		if (sources.length() == 0) {
			panel.note(FrameLocale.text("No sources connected yet."));
		}
		for (int i = 0; i < sources.length(); i += 1) {
			JSONObject source = sources.optJSONObject(i);
			if (source == null) {
				continue;
			}
			String id = MobilePanel.string(source, "id");
			// active is captured per row, so the click handler toggles: clicking the open row sets
			// expanded back to empty, and clicking another row opens that one instead.
			boolean active = id.equals(expanded);
			Button row =
					panel.nav(
							source.optString("name")
									+ (source.optBoolean("plan_locked")
											? FrameLocale.text(" · Locked")
											: ""),
							R.drawable.frame_database,
							() -> {
								// The clicked id is stored before the page is rendered again, so
								// the check below can give focus back to the rebuilt row.
								focusedSource = id;
								expanded = active ? "" : id;
								list();
							});
			row.setSelected(active);
			if (id.equals(focusedSource)) {
				panel.focusSourceControl(row);
			}
			if (active) {
				row.setCompoundDrawablesRelative(
						panel.icon(R.drawable.frame_database, panel.theme.accent, 22),
						null,
						panel.icon(R.drawable.frame_chevron_down, panel.theme.muted, 16),
						null);
			}
			// While a source is open, back collapses it instead of leaving the screen; the scroll
			// is posted so it runs after layout, when row.getTop() is known, leaving a 12dp margin
			// and never going below 0.
			if (active) {
				panel.back =
						() -> {
							expanded = "";
							list();
						};
				sourceOptions(source);
				panel.scroll.post(
						() ->
								panel.scroll.scrollTo(
										0, Math.max(0, row.getTop() - panel.dp(12))));
			}
		}
		// The add-on link appears only on MobileSettings panels and only while cloudSync is
		// inactive.
		if (panel instanceof MobileSettings) {
			MobileSettings parent = (MobileSettings) panel;
			if (!MobilePanel.object(panel.home, "cloudSync").optBoolean("active")) {
				panel.row(
						FrameLocale.text("View Cloud Database add-on"),
						() -> new MobileMembership(parent).show());
			}
		}
		panel.note(FrameLocale.text("Source credentials are stored encrypted. FRAME connects your device directly to compatible providers and uses protected delivery when needed."));
	}

	/**
	 * Opens the given source and renders the list again; the cloud refresh request uses this once
	 * it succeeds.
	 */
	void details(JSONObject source) {
		focusedSource = expanded = MobilePanel.string(source, "id");
		list();
	}

	/**
	 * Adds the open source's details under its row; a plan-locked source shows only its status and
	 * the subscription hint.
	 */
	private void sourceOptions(JSONObject source) {
		String id = MobilePanel.string(source, "id");
		panel.note(FrameLocale.format("Status · {0}", MobilePanel.string(source, "status")));
		if (source.optBoolean("plan_locked")) {
			panel.note(FrameLocale.text("Choose this source in Subscription to activate it."));
			return;
		}
		boolean cloudCatalog = "cloud".equals(MobilePanel.string(panel.household, "catalog_mode"));
		TextView counts = panel.label("", 14, panel.theme.text);
		if (cloudCatalog) {
			counts.setText(
					counts(
							source.optInt("live_count"),
							source.optInt("movie_count"),
							source.optInt("series_count")));
		} else {
			// The page number is captured so the asynchronous count callback only writes to the
			// label if the panel is still showing that page; the catalog revision defaults to 1.
			int page = panel.page;
			TvCatalogStore.readCounts(
					panel.activity,
					MobilePanel.string(panel.home, "account_id"),
					panel.householdId,
					id,
					source.optLong("catalog_revision", 1),
					values -> {
						if (panel.current(page)) {
							counts.setText(counts(values[0], values[1], values[2]));
						}
					});
		}

		// Each pair holds a source key and its label; timestamps appear only in cloud mode and
		// only when the key is non-empty.
		for (String[] detail : new String[][] {
				{"last_synced_at", FrameLocale.text("Last refresh")},
				{"next_sync_at", FrameLocale.text("Next scheduled")}
		}) {
			if (cloudCatalog && !MobilePanel.string(source, detail[0]).isEmpty()) {
				panel.note(detail[1] + " · "
						+ MobilePanel.localTime(MobilePanel.string(source, detail[0])));
			}
		}
		if (!MobilePanel.string(source, "error_code").isEmpty()) {
			panel.note(MobilePanel.string(source, "error_code"));
		}
		if (cloudCatalog) {
			monitor(id, new TextViewStatus(), panel.page);
		}
		// Refresh is offered when the profile is not tied to a source, or is tied to this one, and
		// in cloud mode only to owners.
		if ((MobilePanel.string(panel.profile, "source_id").isEmpty()
				|| id.equals(MobilePanel.string(panel.profile, "source_id")))
				&& (!cloudCatalog || panel.owner)) {
			panel.row(
					FrameLocale.text("Refresh library"),
					() -> {
						if (cloudCatalog) {
							// restart is true when the source is already ready or complete, and
							// false for any other status.
							panel.http.post(
									"/api/sync",
									MobilePanel.json(
											"sourceId",
											id,
											"restart",
											"ready".equals(MobilePanel.string(source, "status"))
													|| "complete".equals(
													MobilePanel.string(source, "status"))),
									panel.result(response -> details(source)));
						} else {
							// In device mode nothing is sent to the server; the refresh is marked
							// to happen the next time the catalog is opened.
							TvCatalogStore.refreshOnNextOpen(
									panel.activity,
									MobilePanel.string(panel.home, "account_id"),
									panel.householdId,
									id,
									panel::localRefreshRequested);
						}
					});
		}
		// Interval, edit and remove are owner-only actions.
		if (!panel.owner) {
			return;
		}
		panel.row(
				FrameLocale.format(
						"Refresh interval · {0} hours",
						source.optInt("sync_interval_hours", 12)),
				() -> {
					// The lowest allowed interval comes from the subscription limits and defaults
					// to 6. For example, with min_sync 24 the choices are 24 and 48, and the
					// picked index is looked up in this filtered list, not in the fixed array.
					int minimum =
							MobilePanel.object(
											MobilePanel.object(panel.home, "subscription"),
											"limits")
									.optInt("min_sync", 6);
					ArrayList<String> values = new ArrayList<>();
					for (int hours : new int[] {6, 12, 24, 48}) {
						if (hours >= minimum) {
							values.add(Integer.toString(hours));
						}
					}
					panel.pick(
							FrameLocale.text("Hours between refreshes"),
							values.toArray(new String[0]),
							selected ->
									panel.http.patch(
											"/api/sources",
											MobilePanel.json(
													"sourceId",
													id,
													"intervalHours",
													Integer.parseInt(values.get(selected))),
											panel.afterSourceSave()));
				});
		// Fetches the stored source and its connection details first, then opens the form filled
		// in with them.
		panel.row(
				FrameLocale.text("Edit connection"),
				() ->
						panel.http.get(
								"/api/sources?sourceId=" + id,
								panel.result(
										response ->
												form(
														MobilePanel.object(response, "source"),
														MobilePanel.object(
																response,
																"connection")))));
		panel.row(
				FrameLocale.text("Remove source"),
				() ->
						panel.confirm(
								FrameLocale.format(
										"Remove {0}?",
										MobilePanel.string(source, "name")),
								FrameLocale.text("This removes the source from your household."),
								FrameLocale.text("Remove"),
								() ->
										panel.http.delete(
												"/api/sources",
												MobilePanel.json("sourceId", id),
												panel.afterSourceSave())));
	}

	/**
	 * Numbers are grouped for the default locale, e.g. 12345 becomes "12,345" in US English.
	 */
	private static String counts(int live, int movies, int series) {
		return FrameLocale.format(
				"{0} Live channels   ·   {1} Movies   ·   {2} Series",
				NumberFormat.getIntegerInstance().format(live),
				NumberFormat.getIntegerInstance().format(movies),
				NumberFormat.getIntegerInstance().format(series));
	}

	/**
	 * Polls /api/sync for one source and updates the bar and label, dropping replies once the
	 * panel has moved to another page. With no data or an error, the bar is hidden. A running sync
	 * is capped at 99%, so 100 is shown only for "complete". The poll repeats every 4.5 s while
	 * the status is pending or running, and any other status ends the loop.
	 */
	void monitor(String source, TextViewStatus status, int page) {
		panel.http.get(
				"/api/sync?source=" + source,
				(observed, error) -> {
					if (!panel.current(page)) {
						return;
					}
					if (observed == null || error != null) {
						status.text.setText(
								error == null
										? FrameLocale.text("No active refresh")
										: error);
						status.bar.setVisibility(android.view.View.GONE);
						return;
					}
					int percent =
							"complete".equals(MobilePanel.string(observed, "status"))
									? 100
									: Math.min(99, observed.optInt("progress_percent"));
					String phase =
							"cleaning".equals(MobilePanel.string(observed, "phase"))
									? FrameLocale.text("Removing unavailable content…")
									: MobilePanel.string(observed, "phase");
					status.bar.setProgress(percent);
					status.text.setText(
							FrameLocale.format(
									"{0} · {1}% · {2} items",
									phase,
									percent,
									observed.optInt("processed")));
					if ("pending".equals(MobilePanel.string(observed, "status"))
							|| "running".equals(MobilePanel.string(observed, "status"))) {
						panel.main.postDelayed(() -> monitor(source, status, page), 4500);
					}
				});
	}

	/**
	 * Holds the progress bar and label that monitor() updates; only the bar is added to panel.body
	 * here.
	 */
	private class TextViewStatus {
		final ProgressBar bar =
				new ProgressBar(panel.activity, null, android.R.attr.progressBarStyleHorizontal);
		final TextView text =
				panel.label(
						FrameLocale.text("Checking refresh status…"),
						14,
						panel.theme.muted);

		TextViewStatus() {
			panel.body.addView(bar);
		}
	}

	/**
	 * A null source opens a new connection form and a non-null one edits it; secret supplies the
	 * url, username and allowHttp values. The password field always starts empty.
	 */
	void form(JSONObject source, JSONObject secret) {
		boolean edit = source != null;
		panel.screen(
				FrameLocale.text(edit ? "Edit connection" : "Connect source"),
				this::list);
		EditText name =
				panel.field(FrameLocale.text("Source name"), MobilePanel.string(source, "name"), InputType.TYPE_CLASS_TEXT);
		EditText url =
				panel.field(FrameLocale.text("Provider URL"), MobilePanel.string(secret, "url"), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		EditText username =
				panel.field(FrameLocale.text("Username"), MobilePanel.string(secret, "username"), InputType.TYPE_CLASS_TEXT);
		EditText password =
				panel.field(
						FrameLocale.text(edit ? "Password (leave empty to keep)" : "Password"),
						"",
						InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		CheckBox allowHttp =
				panel.check(
						FrameLocale.text("Allow this provider to use HTTP"),
						secret != null && secret.optBoolean("allowHttp"));
		CheckBox relay =
				panel.check(
						FrameLocale.text("Allow FRAME to relay my provider's media for playback"),
						edit && source.optBoolean("relay_enabled"));
		panel.primary(
				FrameLocale.text(edit ? "Save connection" : "Connect"),
				() -> {
					// The relay checkbox must be ticked for a new connection but not for an edit.
					if (!relay.isChecked() && !edit) {
						panel.toast(FrameLocale.text("Confirm media relay access before connecting."));
						return;
					}
					// Name and URL are trimmed, but username and password are sent exactly as
					// typed.
					JSONObject payload =
							MobilePanel.json(
											"name",
											MobilePanel.value(name).trim(),
											"url",
											MobilePanel.value(url).trim(),
											"username",
											MobilePanel.value(username),
											"password",
											MobilePanel.value(password),
											"allowHttp",
											allowHttp.isChecked(),
											"relayEnabled",
											relay.isChecked());
					try {
						// getString and getInt throw JSONException if the loaded source lacks an
						// id or revision, which leads to the reload toast below.
						if (edit) {
							payload
									.put("action", "edit")
									.put("sourceId", source.getString("id"))
									.put("revision", source.getInt("revision"));
							panel.http.patch(
									"/api/sources",
									payload,
									panel.afterSourceSave());
						} else {
							payload.put("householdId", panel.householdId);
							panel.http.post(
									"/api/sources",
									payload,
									panel.afterSourceSave());
						}
					} catch (JSONException error) {
						panel.toast(FrameLocale.text("Reload the source and try again."));
					}
				});
		panel.focusSourceControl(name);
	}
}
