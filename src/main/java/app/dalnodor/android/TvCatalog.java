package app.dalnodor.android;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class TvCatalog {
    interface Result extends TvHttp.Result {}
    interface Stream extends TvHttp.Stream {}
    interface Poster {
        void post(String path, JSONObject body, Result result);
    }
    interface Host {
        void get(String path, Result result);
        void post(String path, JSONObject body, Result result);
        void patch(String path, JSONObject body, Result result);
        void stream(String path, JSONObject body, Stream stream);
        void play(JSONObject item);
        boolean openRoute(String route);
        void openSettings();
        void switchProfile();
        default void openAppearance() {}
        default void watchParty(JSONObject item) {}
        default void onContentScroll(int deltaY) {}
    }

    private final Activity activity;
    private final JSONObject profile;
    private final Host host;
    private final boolean tv;

    TvCatalog(Activity activity, JSONObject profile, Host host) {
        this(activity, profile, host, false);
    }

    TvCatalog(Activity activity, JSONObject profile, Host host, boolean mobile) {
        this.activity = activity;
        this.profile = profile;
        this.host = host;
        this.tv = !mobile;
    }

    View view() { return new View(activity); }
    boolean back() { return false; }
    void close() {}
    boolean openPage(String route) { return false; }
    void searchTitle(String title) {}
    void playingVariants(String key) {}
    String playingVariantsKey(JSONObject item) { return ""; }
    void renderCategories(LinearLayout container) {}
    void renderCategoryGroups(LinearLayout container) {}
    void showTvCategories() {}
    void showTvCategoryGroups() {}
    void showExternalPage(View page, Runnable close) {}
    void dismissExternalPage(View page) {}
    JSONObject saveTvView() { return new JSONObject(); }
    void restoreTvView(JSONObject state) {}
    void refreshAfterPlayback() {}
    void cancelPlaybackTransition() {}
    int bottomNavigationHeight() { return 0; }
    void chromeAvailability(boolean chat, boolean liveSupport) {}
    void onboardingTitles(String kind, String query, Result result) {}
    void onboardingPin(JSONObject title, Result result) {}

    static String value(JSONObject object, String key) {
        return object == null || object.isNull(key) ? "" : object.optString(key);
    }

    static JSONObject object(Object... keysAndValues) {
        JSONObject object = new JSONObject();
        try {
            for (int index = 0; index + 1 < keysAndValues.length; index += 2) {
                object.put((String) keysAndValues[index], keysAndValues[index + 1]);
            }
        } catch (JSONException error) {
            throw new IllegalArgumentException(error);
        }
        return object;
    }

    static List<JSONObject> objects(JSONArray array) {
        List<JSONObject> list = new ArrayList<>();
        if (array == null) return list;
        for (int index = 0; index < array.length(); index++) {
            JSONObject item = array.optJSONObject(index);
            if (item != null) list.add(item);
        }
        return list;
    }

    static List<JSONObject> profileSources(JSONObject profile, JSONArray sources) {
        String assigned = value(profile, "source_id");
        List<JSONObject> allowed = new ArrayList<>();
        for (JSONObject source : objects(sources)) {
            if (!source.optBoolean("plan_locked")
                    && (assigned.isEmpty() || assigned.equals(value(source, "id")))) {
                allowed.add(source);
            }
        }
        return allowed;
    }

    static void pinRecord(String profile, JSONObject item, Poster poster, Result result) {
        result.complete(item, null);
    }

    static void clearDeviceCache(Context context) {
        TvCatalogStore.purge(context);
    }
}
