package app.dalnodor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The manifest's FileProvider hands the installer an APK from the cache's updates folder only. */
@RunWith(RobolectricTestRunner.class)
public class UpdateFileProviderTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void updatesFolderIsSharedUnderTheAuthorityAndroidUpdatesUses() {
        File apk = new File(new File(context.getCacheDir(), "updates"), "frame-0.5.7.apk");
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".updates", apk);
        assertEquals("content://app.dalnodor.android.updates/updates/frame-0.5.7.apk", uri.toString());

        // Files outside that folder are refused.
        File other = new File(context.getFilesDir(), "frame.apk");
        assertThrows(IllegalArgumentException.class, () ->
                FileProvider.getUriForFile(context, context.getPackageName() + ".updates", other));
    }
}
