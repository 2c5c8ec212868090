/*
 * On start-up, loads the interface language and sets the enabled state of two Cast framework
 * components. On television devices they are left at their manifest default; elsewhere they are
 * forced on. Configuration changes reload the message catalogue when the resolved language has
 * changed.
 */
package app.dalnodor.android;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

public final class FrameApplication extends Application {
  @Override
  public void onCreate() {
    super.onCreate();
    FrameLocale.initialize(this);
    int state = FrameDevice.isTelevision(this)
        ? PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
        : PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    PackageManager packages = getPackageManager();
    for (String name : new String[] {
        "com.google.android.gms.cast.framework.media.MediaIntentReceiver",
        "com.google.android.gms.cast.framework.ReconnectionService"
    }) {
      ComponentName component = new ComponentName(this, name);
      // Writes only when the state differs, and DONT_KILL_APP keeps the running process alive.
      if (packages.getComponentEnabledSetting(component)
          != state) {
        packages.setComponentEnabledSetting(
            component,
            state,
            PackageManager.DONT_KILL_APP);
      }
    }
  }

  @Override
  public void onConfigurationChanged(Configuration configuration) {
    super.onConfigurationChanged(configuration);
    FrameLocale.refresh();
  }
}
