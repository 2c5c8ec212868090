package app.dalnodor.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.service.Updates;

/** Downloads, the offline library and app updates, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * J49: a published release is offered on start; its APK is downloaded and verified, and once
     * the user allows installs from FRAME the installer gets it through the FileProvider.
     */
    @Test
    public void updateIsOfferedDownloadedVerifiedAndHandedToTheInstaller() throws Exception {
        Updates.publish();
        FrameRun.start();
        FrameRun.advance(2_300);
        FrameRun.await("Update FRAME");
        assertTrue(FrameRun.shows("Version 0.5.7 is available. Download and install the update?\n\n"
            + "When Android asks, allow installs from FRAME, then return here to continue."));
        FrameRun.click("Download update");
        FrameRun.settle(() -> shadowOf(app).peekNextStartedActivity() != null, 10_000);
        Intent settings = FrameRun.away();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:app.dalnodor.android", settings.getDataString());

        // The user allows it in Android's settings and comes back.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        FrameRun.back();
        FrameRun.settle(() -> shadowOf(app).peekNextStartedActivity() != null, 10_000);
        Intent install = FrameRun.away();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://app.dalnodor.android.updates/updates/FRAME-Android-0.5.7.apk",
            install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // What the installer reads is the build's signed APK.
        try (InputStream in = app.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(Files.readAllBytes(Path.of(System.getProperty("frame.update"),
                "FRAME-Android-0.5.7.apk")), in.readAllBytes());
        }
    }
}
