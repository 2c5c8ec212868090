/*
 * Runs a full-screen camera preview and feeds YUV frames to a ZXing QR reader on a background
 * handler thread. It finishes with RESULT_OK and the scanned text as the Intent data once
 * FrameLinks.isPair accepts it. start opens the camera only after the activity is resumed, the
 * preview texture exists and camera permission is granted, so it is called from onResume, the
 * texture listener and the permission result. A generation counter, bumped on each opening attempt
 * and each stop, ties every asynchronous camera and decode callback to one opening. A callback
 * holding an older token closes what it received or does nothing.
 */
package app.dalnodor.android;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Size;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

/** Scans a TV pairing QR code with the camera and returns it as the result data. */
public final class ScanActivity extends Activity {
    /**
     * Request code matched in onRequestPermissionsResult to recognise this activity's own camera
     * request.
     */
    private static final int CAMERA_PERMISSION = 44;
    /**
     * TRY_HARDER makes the reader spend more time per frame in exchange for finding codes in
     * harder images; the map is immutable and shared by all decodes.
     */
    private static final Map<DecodeHintType, Object> HINTS =
            Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE);

    /**
     * Used only on the worker thread and reset after every frame, so no state from one decode
     * reaches the next.
     */
    private final QRCodeReader decoder = new QRCodeReader();
    private TextureView preview;
    private TextView status;
    private HandlerThread thread;
    private Handler worker;
    private CameraDevice camera;
    private CameraCaptureSession session;
    private ImageReader frames;
    private Surface surface;
    /**
     * Set once the permission dialog has been shown and never cleared, so start asks at most once
     * per activity instance.
     */
    private boolean requested;
    private boolean active;
    /**
     * Set while a camera open is in flight and cleared only by stop, so repeated start calls
     * cannot open a second device.
     */
    private boolean opening;
    /**
     * Written on the worker and main threads; once true, decode drops frames and start refuses to
     * reopen.
     */
    private volatile boolean accepted;
    /**
     * Read on the worker thread by decode and on the main thread by camera callbacks; any change
     * makes older tokens stale.
     */
    private volatile int generation;
    /**
     * Touched only on the worker thread to space decodes at least 200 ms apart.
     */
    private long lastFrame;
    private final TextureView.SurfaceTextureListener textureListener =
            new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                    // Whichever of this callback and onResume comes last finds every start
                    // condition met and opens the camera.
                    start();
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) { }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                    // Returning true lets the TextureView release the SurfaceTexture itself once
                    // stop has released the Surface built on it.
                    stop();
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture texture) { }
            };

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(FrameLocale.wrap(base));
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        preview = new TextureView(this);
        root.addView(preview, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        root.addView(new Guide(), new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        LinearLayout overlay = new LinearLayout(this);
        overlay.setOrientation(LinearLayout.VERTICAL);
        overlay.setBackgroundColor(0xeb101210);
        overlay.setPadding(dp(20), dp(18), dp(20), dp(18));
        TextView title = new TextView(this);
        title.setTextColor(Color.WHITE);
        title.setTextSize(22);
        title.setText(FrameLocale.text("Pair a TV"));
        overlay.addView(title);
        status = new TextView(this);
        status.setTextSize(15);
        status.setTextColor(0xffd1d7d1);
        status.setText(FrameLocale.text("Point your phone at the FRAME sign-in code on your TV."));
        overlay.addView(status);
        Button cancel = new Button(this);
        cancel.setText(FrameLocale.text("Cancel"));
        cancel.setOnClickListener(view -> finish());
        overlay.addView(cancel);
        root.addView(overlay, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM));
        setContentView(root);
        // Padding the root by the system bar and cutout insets keeps the bottom overlay and its
        // Cancel button clear of the navigation bar; API 30 and later use the typed insets,
        // earlier releases the system-window values.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets bars = insets.getInsets(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                return insets;
            }
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        preview.setSurfaceTextureListener(textureListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
        // A fresh thread is made on each resume because onPause quits the previous one.
        thread = new HandlerThread(FrameLocale.text("FRAME QR"));
        thread.start();
        worker = new Handler(thread.getLooper());
        start();
    }

    private void start() {
        // preview.isAvailable is false until the texture listener fires, so an early call from
        // onResume simply returns and the listener retries.
        if (!active || opening || camera != null || accepted || !preview.isAvailable()) {
            return;
        }
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (!requested) {
                requested = true;
                requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION);
            }
            return;
        }
        CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        // Every callback created below captures this token; stop or a later start changes
        // generation and makes them stale.
        int token = ++generation;
        try {
            String selected = null;
            // The first camera that has a stream configuration map becomes the fallback, and the
            // loop stops at the first back-facing one, so a device with only a front camera still
            // scans.
            for (String candidate : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(candidate);
                StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (map == null) {
                    continue;
                }
                if (selected == null) {
                    selected = candidate;
                }
                if (Integer.valueOf(CameraCharacteristics.LENS_FACING_BACK)
                        .equals(characteristics.get(CameraCharacteristics.LENS_FACING))) {
                    selected = candidate;
                    break;
                }
            }
            if (selected == null) {
                unavailable();
                return;
            }
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(selected);
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // The YUV reader and the preview are sized separately from each camera's own lists of
            // supported sizes.
            Size analysis = size(map.getOutputSizes(ImageFormat.YUV_420_888));
            Size viewfinder = size(map.getOutputSizes(SurfaceTexture.class));
            if (analysis == null || viewfinder == null) {
                unavailable();
                return;
            }
            opening = true;
            SurfaceTexture texture = preview.getSurfaceTexture();
            // The preview buffer must match a supported output size before the Surface is created
            // from it, or session configuration can fail.
            texture.setDefaultBufferSize(viewfinder.getWidth(), viewfinder.getHeight());
            surface = new Surface(texture);
            frames = ImageReader.newInstance(
                    analysis.getWidth(), analysis.getHeight(), ImageFormat.YUV_420_888, 2);
            // Frames are delivered on the worker thread, so decoding never blocks the UI.
            frames.setOnImageAvailableListener(reader -> decode(reader, token), worker);
            // A null handler delivers these device callbacks on the main thread, the same thread
            // as stop, so camera and session are assigned without racing it.
            manager.openCamera(selected, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice device) {
                    // An open that completes after stop or pause belongs to a dead attempt, so the
                    // device is closed at once instead of leaking.
                    if (token != generation || !active) {
                        device.close();
                        return;
                    }
                    camera = device;
                    try {
                        CaptureRequest.Builder request =
                                device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                        request.addTarget(surface);
                        request.addTarget(frames.getSurface());
                        int[] autofocus = characteristics.get(
                                CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
                        if (autofocus != null) {
                            for (int mode : autofocus) {
                                // Continuous-picture autofocus is set only if the camera lists it;
                                // otherwise the template's default focus mode stays.
                                if (mode == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE) {
                                    request.set(CaptureRequest.CONTROL_AF_MODE, mode);
                                    break;
                                }
                            }
                        }
                        device.createCaptureSession(
                                Arrays.asList(surface, frames.getSurface()),
                                new CameraCaptureSession.StateCallback() {
                                    @Override
                                    public void onConfigured(CameraCaptureSession configured) {
                                        // Same staleness check as onOpened, since stop may run
                                        // between opening and configuration.
                                        if (token != generation || !active) {
                                            configured.close();
                                            return;
                                        }
                                        session = configured;
                                        try {
                                            // The request streams into both the preview and the
                                            // reader surfaces until the session is closed.
                                            configured.setRepeatingRequest(
                                                    request.build(), null, null);
                                        } catch (CameraAccessException | IllegalStateException e) {
                                            failed(token);
                                        }
                                    }

                                    @Override
                                    public void onConfigureFailed(CameraCaptureSession failed) {
                                        ScanActivity.this.failed(token);
                                    }
                                }, null);
                    } catch (CameraAccessException | RuntimeException e) {
                        failed(token);
                    }
                }

                @Override
                public void onDisconnected(CameraDevice device) {
                    // The device is closed before failed, because failed ignores stale tokens and
                    // would otherwise leave it open.
                    device.close();
                    failed(token);
                }

                @Override
                public void onError(CameraDevice device, int error) {
                    device.close();
                    failed(token);
                }
            }, null);
        } catch (CameraAccessException | RuntimeException e) {
            failed(token);
        }
    }

    /**
     * Picks, among sizes up to 1280x960, the one whose pixel count is closest to 921,600; if none
     * fits, it falls back to the smallest area. For example, from 1920x1080, 1280x720 and 640x480
     * it picks 1280x720 (difference 0); from only 1920x1080 and 1600x1200 it picks 1600x1200
     * (1,920,000 pixels).
     */
    private static Size size(Size[] sizes) {
        if (sizes == null || sizes.length == 0) {
            return null;
        }
        return Arrays.stream(sizes)
                .filter(size -> size.getWidth() <= 1280 && size.getHeight() <= 960)
                .min(Comparator.comparingLong(size ->
                        Math.abs((long) size.getWidth() * size.getHeight() - 921_600L)))
                .orElseGet(() -> Arrays.stream(sizes)
                        .min(Comparator.comparingLong(size -> (long) size.getWidth() * size.getHeight()))
                        .get());
    }

    private void decode(ImageReader reader, int token) {
        // acquireLatestImage discards older queued frames, and try-with-resources returns the
        // buffer even on early return or a decode error.
        try (Image image = reader.acquireLatestImage()) {
            // Frames are dropped after acceptance, after the opening they belong to is stopped, or
            // within 200 ms of the last decode, which bounds the work on the worker thread.
            if (image == null || accepted || token != generation
                    || SystemClock.elapsedRealtime() - lastFrame < 200) {
                return;
            }
            lastFrame = SystemClock.elapsedRealtime();
            int width = image.getWidth();
            int height = image.getHeight();
            Image.Plane luminance = image.getPlanes()[0];
            ByteBuffer data = luminance.getBuffer();
            int rowStride = luminance.getRowStride();
            int pixelStride = luminance.getPixelStride();
            // Rows are copied from the plane's starting position, which need not be zero.
            int start = data.position();
            byte[] pixels = new byte[width * height];
            for (int y = 0; y < height; y++) {
                // Each row starts rowStride bytes after the previous one, and any padding beyond
                // width is skipped. For example, width 640 with rowStride 704 copies bytes 0 to
                // 639 of each 704-byte row.
                int row = start + y * rowStride;
                if (pixelStride == 1) {
                    data.position(row);
                    data.get(pixels, y * width, width);
                } else {
                    // When pixels are interleaved, the absolute get reads every pixelStride-th
                    // byte without moving the buffer position.
                    for (int x = 0; x < width; x++) {
                        pixels[y * width + x] = data.get(row + x * pixelStride);
                    }
                }
            }
            // The packed luminance array is decoded as a full-frame, unmirrored greyscale image.
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(
                            pixels, width, height, 0, 0, width, height, false)));
            String text = decoder.decode(bitmap, HINTS).getText();
            // Decoding can take long enough for stop to run meanwhile, so a result from a stale
            // opening is ignored.
            if (token != generation) {
                return;
            }
            if (FrameLinks.isPair(text)) {
                // Setting accepted here, before the UI thread runs, stops later frames from
                // producing a second result.
                accepted = true;
                runOnUiThread(() -> {
                    if (token == generation && active) {
                        setResult(RESULT_OK, new Intent().setData(Uri.parse(text)));
                        finish();
                    } else {
                        // If the activity paused or restarted before the result could be
                        // delivered, accepted is cleared so a later start can scan again.
                        accepted = false;
                    }
                });
                return;
            }
            // A readable QR code that is not a pairing link only updates the message, and scanning
            // keeps going.
            runOnUiThread(() -> {
                if (token == generation) {
                    status.setText(FrameLocale.text(
                            "That isn’t a FRAME TV sign-in code. Scan the code shown on your TV."));
                }
            });
        } catch (ReaderException | IllegalStateException
                 | IndexOutOfBoundsException | BufferUnderflowException ignored) {
            // Frames without a readable code are skipped.
        } finally {
            // Clears the reader's state after every frame, whether or not it decoded.
            decoder.reset();
        }
    }

    private void stop() {
        // Bumping generation first invalidates every pending open, configure and decode callback
        // before resources are released.
        generation++;
        opening = false;
        // Teardown runs session, then device, then reader, then preview surface, each nulled so a
        // later start sees no camera and can reopen.
        if (session != null) {
            session.close();
            session = null;
        }
        if (camera != null) {
            camera.close();
            camera = null;
        }
        if (frames != null) {
            frames.close();
            frames = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    private void failed(int token) {
        // Only the current attempt may tear down and show the error; failures from stale attempts
        // are ignored.
        if (token == generation) {
            stop();
            unavailable();
        }
    }

    private void unavailable() {
        status.setText(FrameLocale.text(
                "The camera isn’t available. Use your phone’s camera app to scan the TV, " +
                        "or choose manual sign-in on the TV."));
    }

    @Override
    protected void onPause() {
        // active is cleared before stop so camera callbacks arriving later treat themselves as
        // stale and close what they receive.
        active = false;
        stop();
        if (thread != null) {
            // quitSafely lets frames already queued finish; they find the generation changed and
            // return early.
            thread.quitSafely();
            thread = null;
            worker = null;
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != CAMERA_PERMISSION) {
            return;
        }
        // An empty result array from a cancelled request is treated as a denial.
        if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            start();
        } else {
            status.setText(FrameLocale.text("Camera access is off. You can scan with your phone’s camera app "
                    + "or sign in manually on the TV."));
        }
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Draws the square framing guide over the preview; it takes no touches and is hidden from
     * accessibility services.
     */
    private final class Guide extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Guide() {
            super(ScanActivity.this);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The square's side is the smaller of 78% of the width and 48% of the height, centred
            // horizontally with its middle at 40% of the height. For example, in a 1080x2000 view
            // the side is 842.4, left is 118.8 and top is 378.8.
            float size = Math.min(getWidth() * 0.78f, getHeight() * 0.48f);
            float left = (getWidth() - size) / 2f;
            float top = getHeight() * 0.40f - size / 2f;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(3));
            paint.setColor(0xffbbe679);
            canvas.drawRoundRect(left, top, left + size, top + size, dp(14), dp(14), paint);
        }
    }
}
