/*
 * Keeps the process in the foreground with an ongoing notification while offline downloads are in
 * progress. start() launches it, onStartCommand promotes it and subscribes to download changes,
 * and it stops itself whenever no transfers remain, including right after starting.
 */
package app.dalnodor.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

public final class OfflineDownloadService extends Service {
    private static final String CHANNEL = "frame-offline-downloads";
    private static final int NOTICE = 702;
    private Runnable unregister;

    /** Starts the service; refusals to start are ignored. */
    static void start(Context context) {
        Intent intent = new Intent(context, OfflineDownloadService.class);
        try {
            // Android O and later require a foreground-service start here, which onStartCommand
            // must follow with startForeground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent);
            else context.startService(intent);
        } catch (IllegalStateException | SecurityException ignored) {}
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists is harmless, so this runs on every start.
            manager.createNotificationChannel(new NotificationChannel(
                CHANNEL,
                FrameLocale.text("Downloads"),
                NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL);
        } else {
            builder = new Notification.Builder(this);
        }
        Notification notification = builder
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("FRAME")
            .setContentText(FrameLocale.text("Downloading"))
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .build();
        try {
            // If promotion fails, the service stops at once and asks not to be restarted.
            startForeground(NOTICE, notification);
        } catch (IllegalStateException | SecurityException ignored) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // Subscribes only once across repeated starts; the returned runnable unsubscribes in
        // onDestroy.
        if (unregister == null) unregister = OfflineDownloads.observe(this::stopWhenIdle);
        // Checked immediately in case transfers finished before the subscription existed.
        stopWhenIdle();
        return START_NOT_STICKY;
    }

    private void stopWhenIdle() {
        if (OfflineDownloads.hasTransfers()) return;
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    /**
     * Called when the system's foreground time limit runs out; transfers are cancelled before
     * stopping so none keep running without the service.
     */
    @Override public void onTimeout(int startId, int fgsType) {
        OfflineDownloads.cancelTransfers(this);
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    /**
     * Binding is not supported.
     */
    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onDestroy() {
        if (unregister != null) unregister.run();
        super.onDestroy();
    }
}
