/*
 * Stores the appearance choice and a cached theme catalog in the "frame-appearance" preferences,
 * and turns them into a set of colors and logo URLs. TV contexts (a TvActivity, a TvPlayerActivity
 * that is not a MobilePlayerActivity, or a television device) keep a separate choice that defaults
 * to "dark", while others default to "system". cache() saves a server payload and resets any saved
 * choice the payload no longer offers. of() picks the config whose id matches the resolved choice,
 * and the constructor fills missing colors with built-in light or dark defaults.
 */
package app.dalnodor.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MobileTheme {
	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("frame-appearance", Context.MODE_PRIVATE);
	}

	static String choice(Context context) {
		boolean tv =
				context instanceof TvActivity
						|| (context instanceof TvPlayerActivity
								&& !(context instanceof MobilePlayerActivity))
						|| FrameDevice.isTelevision(context);
		return tv
				? prefs(context).getString("tv-selected", "dark")
				: prefs(context).getString("selected", "system");
	}

	static void choose(Context context, String id) {
		boolean tv =
				context instanceof TvActivity
						|| (context instanceof TvPlayerActivity
								&& !(context instanceof MobilePlayerActivity))
						|| FrameDevice.isTelevision(context);
		prefs(context)
				.edit()
				.putString(tv ? "tv-selected" : "selected", id)
				.apply();
	}

	/**
	 * A missing or unparsable catalog, or one without a themes array, yields an empty array.
	 */
	static JSONArray catalog(Context context) {
		try {
			return new JSONObject(prefs(context).getString("catalog", "{}"))
					.getJSONArray("themes");
		} catch (JSONException error) {
			return new JSONArray();
		}
	}

	/**
	 * Returns null when there is no seasonal object or the catalog cannot be parsed.
	 */
	static JSONObject seasonal(Context context) {
		try {
			return new JSONObject(prefs(context).getString("catalog", "{}"))
					.optJSONObject("seasonal");
		} catch (JSONException error) {
			return null;
		}
	}

	/**
	 * A null payload or one with no themes is ignored, so the previous catalog stays in place.
	 */
	static void cache(Context context, JSONObject payload) {
		JSONArray themes = payload == null ? null : payload.optJSONArray("themes");
		if (themes == null || themes.length() == 0) {
			return;
		}
		SharedPreferences.Editor editor =
				prefs(context).edit().putString("catalog", payload.toString());
		for (String key : new String[] {"tv-selected", "selected"}) {
			String fallback = key.equals("tv-selected") ? "dark" : "system";
			// The saved value is read from the current preferences, not from the pending editor.
			String saved = prefs(context).getString(key, fallback);
			// The built-in ids system, dark and light are always kept. A saved custom id such as
			// "ocean" that the new themes lack is reset to the key's fallback.
			boolean found =
					saved.equals("system") || saved.equals("dark") || saved.equals("light");
			for (int index = 0; !found && index < themes.length(); index += 1) {
				JSONObject theme = themes.optJSONObject(index);
				found = theme != null && saved.equals(theme.optString("id"));
			}
			if (!found) {
				editor.putString(key, fallback);
			}
		}
		editor.apply();
	}

	final boolean light;
	final int bg, surface, raised, text, muted, border, accent, accentText;
	final String logo, favicon;

	static MobileTheme of(Activity activity) {
		boolean deviceLight =
				(activity.getResources().getConfiguration().uiMode
								& android.content.res.Configuration.UI_MODE_NIGHT_MASK)
						!= android.content.res.Configuration.UI_MODE_NIGHT_YES;
		String saved = choice(activity);
		// "system" resolves to light or dark from the configuration's night-mode bit.
		String resolved = saved.equals("system") ? (deviceLight ? "light" : "dark") : saved;
		JSONObject config = new JSONObject();
		try {
			JSONArray themes = catalog(activity);
			// Later matches overwrite earlier ones, so the last theme with the id wins; if a
			// JSONException interrupts the scan, the config found so far is kept.
			for (int index = 0; index < themes.length(); index += 1) {
				if (resolved.equals(themes.getJSONObject(index).optString("id"))) {
					config = themes.getJSONObject(index).getJSONObject("config");
				}
			}
		} catch (JSONException error) {
			// keep the config found so far
		}
		// The default is light for "light", and for any other id except "dark" it is light only on
		// non-TV contexts while the device is in light mode; a config "mode" overrides this.
		return new MobileTheme(
				config,
				resolved.equals("light")
						|| (!resolved.equals("dark")
								&& !(activity instanceof TvActivity)
								&& !(activity instanceof TvPlayerActivity
										&& !(activity instanceof MobilePlayerActivity))
								&& !FrameDevice.isTelevision(activity)
								&& deviceLight));
	}

	boolean sameAppearance(MobileTheme other) {
		return other != null
				&& bg == other.bg
				&& surface == other.surface
				&& raised == other.raised
				&& text == other.text
				&& muted == other.muted
				&& accent == other.accent
				&& accentText == other.accentText
				&& border == other.border
				&& light == other.light
				&& logo.equals(other.logo)
				&& favicon.equals(other.favicon);
	}

	static String logo(Activity activity) {
		return of(activity).logo;
	}

	/**
	 * A blank or unparsable value returns the fallback instead of throwing.
	 */
	static int color(JSONObject source, String key, int fallback) {
		String raw = source.optString(key, "").trim();
		if (raw.isEmpty()) {
			return fallback;
		}
		try {
			return Color.parseColor(raw);
		} catch (IllegalArgumentException ignored) {
			return fallback;
		}
	}

	private static int color(JSONObject source, String key, String fallback) {
		return color(source, key, Color.parseColor(fallback));
	}

	private MobileTheme(JSONObject config, boolean defaultLight) {
		boolean isLight = config.optString("mode", defaultLight ? "light" : "dark").equals("light");
		light = isLight;
		JSONObject colors = config.optJSONObject("colors");
		if (colors == null) {
			colors = new JSONObject();
		}
		bg = color(colors, "background", isLight ? "#f5f7f2" : "#0c0e0f");
		surface = color(colors, "surface", isLight ? "#ffffff" : "#141719");
		raised = color(colors, "surfaceRaised", isLight ? "#edf1e8" : "#1b1f20");
		text = color(colors, "text", isLight ? "#182119" : "#f4f4ed");
		muted = color(colors, "muted", isLight ? "#596557" : "#9ca39f");
		border = color(colors, "border", isLight ? "#d7ded2" : "#2c3131");
		accent = color(colors, "accent", isLight ? "#3d691d" : "#bce66b");
		accentText = color(colors, "accentText", isLight ? "#ffffff" : "#142012");
		// isNull is true for a missing key or a JSON null, and either gives an empty string.
		logo = config.isNull("logoUrl") ? "" : config.optString("logoUrl");
		favicon = config.isNull("faviconUrl") ? "" : config.optString("faviconUrl");
	}

}
