/*
 * Checks how TvCatalogArt binds data: images. bind clears the view at once, decodes on a worker,
 * and the result is posted to the main thread; a view that is unbound before delivery keeps
 * whatever drawable its caller set. One TvCatalogArt serves each test and is closed after it.
 */
package app.dalnodor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.util.Base64;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Artwork binding: data: images decode off the main thread and land only where still wanted. */
@RunWith(RobolectricTestRunner.class)
public class TvCatalogArtTest {
    private final TvCatalogArt art = new TvCatalogArt();

    @After
    public void close() {
        // Runs after every test, whether or not it passed.
        art.close();
    }

    private static String png(int width, int height) throws Exception {
        // Draws a blank image of the given size into memory with ImageIO and wraps it as a base64
        // data URL, so the decoded width can be checked: png(5, 3) decodes to a bitmap 5 pixels
        // wide.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /** Waits for a worker to post its result, then runs it on the main thread. */
    private static void deliver() throws Exception {
        long deadline = System.currentTimeMillis() + 10_000;
        // Polls until the main looper has a queued task or 10 seconds pass, then runs the queue.
        // If nothing ever arrives, it runs an empty queue and the assertions that follow fail.
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dataImageBindsAndAnUnboundViewIsLeftAlone() throws Exception {
        ImageView avatar = new ImageView(RuntimeEnvironment.getApplication());
        art.bind(avatar, png(5, 3), "");
        // Nothing cached yet: the view is cleared at once, so a caller can restore its fallback.
        assertNull(avatar.getDrawable());
        deliver();
        assertTrue(avatar.getDrawable() instanceof BitmapDrawable);
        assertEquals(5, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());

        ImageView reused = new ImageView(RuntimeEnvironment.getApplication());
        art.bind(reused, png(7, 4), "");
        ColorDrawable fallback = new ColorDrawable(0xff336633);
        // Stands in for a caller putting its placeholder back; unbind must keep the pending decode
        // from replacing it.
        reused.setImageDrawable(fallback);
        art.unbind(reused);
        deliver();
        assertSame(fallback, reused.getDrawable());
    }
}
