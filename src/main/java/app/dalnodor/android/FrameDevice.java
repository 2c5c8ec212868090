package app.dalnodor.android;

import android.content.Context;
import android.content.pm.PackageManager;

/** Shared device predicate. UI-mode detection covers Android TV systems lacking a leanback feature. */
final class FrameDevice {
  private FrameDevice() {}

  static boolean isTelevision(Context context) {
    PackageManager packages = context.getPackageManager();
    // Any one signal is enough: television UI mode, the leanback feature or the television
    // feature.
    return (context.getResources().getConfiguration().uiMode
            & android.content.res.Configuration.UI_MODE_TYPE_MASK)
            == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION
        || packages.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
        || packages.hasSystemFeature(PackageManager.FEATURE_TELEVISION);
  }
}
