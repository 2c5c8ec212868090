/*
 * Base for settings panels that edit a household's sources: it keeps the HTTP client, profile and
 * latest home snapshot, and subclasses supply saved() and the sources header. householdId is taken
 * from the home given at construction and stays fixed, while updateHousehold swaps in a newer home
 * and recomputes owner from can_manage. Local refresh requests and saves that use afterSourceSave
 * both end in saved().
 */
package app.dalnodor.android;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

abstract class SourceSettingsPanel extends MobilePanel {
  final TvHttp http;
  final JSONObject profile;
  final String householdId;
  JSONObject home;
  JSONObject household;
  boolean owner;

  SourceSettingsPanel(Activity activity, JSONObject home, JSONObject profile,
      TvHttp http, boolean inline) {
    super(activity, inline);
    this.profile = profile;
    this.http = http;
    householdId = string(object(home, "household"), "id");
    updateHousehold(home);
  }

  final void updateHousehold(JSONObject home) {
    this.home = home;
    household = object(home, "household");
    owner = household.optBoolean("can_manage");
  }

  abstract void saved();

  abstract void sourcesHeader();

  void intro(String key, String fallback, String body) {
    TextView heading = label(fallback, 30, theme.text);
    heading.setPadding(0, dp(23), 0, dp(2));
    heading.setTypeface(Typeface.createFromAsset(activity.getAssets(),
        "fonts/BebasNeue-Regular.ttf"));
    MobileCopy.bind(heading, key, fallback);
    note(body);
  }

  void localRefreshRequested() {
    // Ignored while the panel is hidden, so no toast or reload happens off screen.
    if (showing()) {
      toast(FrameLocale.text("Refresh requested. The source will update when opened on this device."));
      saved();
    }
  }

  TvHttp.Result afterSourceSave() {
    return result(response -> saved());
  }

  void focusSourceControl(View button) {}
}
