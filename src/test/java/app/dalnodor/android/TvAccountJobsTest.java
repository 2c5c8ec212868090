package app.dalnodor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The television's jobs before the catalog, from the app's start on a TV. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = FrameRun.TV)
public class TvAccountJobsTest {
    /** T1: the launcher hands a TV to TvActivity, which shows the pairing QR code and code. */
    @Test
    public void startOnTvShowsPairing() {
        FrameRun.start();
        assertEquals(TvActivity.class, FrameRun.activity().getClass());
        FrameRun.await("Sign in on your TV");
        ImageView qr = (ImageView) FrameRun.find("Scan to sign in to FRAME");
        assertTrue(((BitmapDrawable) qr.getDrawable()).getBitmap().getWidth() > 0);
        assertTrue(FrameRun.texts().stream().anyMatch(text -> text.matches("\\d{3} \\d{3}")));
    }
}
