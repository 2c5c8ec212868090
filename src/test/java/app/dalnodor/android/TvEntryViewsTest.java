/*
 * Checks TvEntryViews.qr by reading back the bitmap it draws with ZXing and requiring the exact
 * link it encoded.
 */
package app.dalnodor.android;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The TV's pairing QR code. */
@RunWith(RobolectricTestRunner.class)
public class TvEntryViewsTest {
    @Test
    public void qrCodeReadsBackAsThePairingLink() throws Exception {
        // The fragment is 43 characters, forty from eight repeats plus three more, and mixes
        // letters, digits, '_' and '-'.
        String link = "https://stream.example/tv/pair#" + "Ab3_-".repeat(8) + "xyz";
        Bitmap code = TvEntryViews.qr(link);
        int width = code.getWidth();
        int height = code.getHeight();
        int[] pixels = new int[width * height];
        code.getPixels(pixels, 0, width, 0, 0, width, height);
        // Black modules on opaque white, the quiet zone included, whatever the theme around it.
        assertEquals(0xffffffff, pixels[0]);
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(width, height, pixels)));
        // PURE_BARCODE holds because the bitmap is only the code with its margin.
        assertEquals(link, new QRCodeReader().decode(image,
                Map.of(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText());
    }
}
