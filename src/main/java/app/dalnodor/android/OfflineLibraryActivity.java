package app.dalnodor.android;

import android.app.Activity;

import org.json.JSONObject;

public final class OfflineLibraryActivity extends Activity {
    static void open(Activity activity, JSONObject profile) {}
}
