/*
 * Routes photo picking and the microphone permission through a headless framework Fragment so that
 * results reach plain callbacks. attach finds or adds the fragment by tag. photo and microphone
 * store a one-shot callback in it and start the request, and the result methods take that
 * callback, clear it and call it. Only one pending callback of each kind is held, so a new request
 * replaces one that has not been answered.
 */
package app.dalnodor.android;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.function.Consumer;

public final class MobileDeviceRequest extends Fragment {
    private static final String TAG = "frame-device-requests";
    private static final int PHOTO = 301;
    private static final int MICROPHONE = 302;

    private Consumer<Uri> image;
    private Consumer<Boolean> microphone;

    /**
     * commitNow attaches the fragment synchronously, which startActivityForResult and
     * requestPermissions need right after it.
     */
    private static MobileDeviceRequest attach(Activity activity) {
        FragmentManager manager = activity.getFragmentManager();
        MobileDeviceRequest request = (MobileDeviceRequest) manager.findFragmentByTag(TAG);
        if (request == null) {
            request = new MobileDeviceRequest();
            manager.beginTransaction().add(request, TAG).commitNow();
        }
        return request;
    }

    static void photo(Activity activity, Consumer<Uri> result) {
        MobileDeviceRequest request = attach(activity);
        request.image = result;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("image/*")
            .putExtra(Intent.EXTRA_MIME_TYPES, new String[] { "image/jpeg", "image/png", "image/webp" });
        // With no document picker available, the callback gets null at once, the same as a
        // cancelled pick.
        try { request.startActivityForResult(intent, PHOTO); }
        catch (ActivityNotFoundException ignored) { request.image = null; result.accept(null); }
    }

    static void microphone(Activity activity, Consumer<Boolean> result) {
        // When the permission is already granted, the callback runs synchronously and no fragment
        // is attached.
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            result.accept(true);
        } else {
            MobileDeviceRequest request = attach(activity);
            request.microphone = result;
            request.requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, MICROPHONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PHOTO && image != null) {
            // Cleared before the call, so the callback runs at most once and may itself start a
            // new request.
            Consumer<Uri> result = image;
            image = null;
            result.accept(resultCode == Activity.RESULT_OK && data != null ? data.getData() : null);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grants) {
        super.onRequestPermissionsResult(requestCode, permissions, grants);
        if (requestCode == MICROPHONE && microphone != null) {
            Consumer<Boolean> result = microphone;
            microphone = null;
            // An empty grants array, as from an interrupted request, counts as denied.
            result.accept(grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED);
        }
    }

    @Override
    public void onDestroy() {
        // A result that arrives after destroy finds no callback and is ignored.
        image = null;
        microphone = null;
        super.onDestroy();
    }
}
