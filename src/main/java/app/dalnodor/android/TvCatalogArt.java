/*
 * Fetches, decodes and caches images for ImageViews on three worker threads, and hands each result
 * back through a main-thread Handler. Each bind picks a target pixel size (bound for tiles, wide
 * for heroes) and a byte limit, then calls load. load checks the shared LRU cache, keyed by source
 * and size, and otherwise queues fetch with the source and an optional fallback. fetch decodes
 * data: URIs inline or follows https redirects itself, and decode or render turns the bytes into a
 * sampled bitmap or a rasterised SVG. A per-view token in pending lets only a view's latest
 * request apply its result, and close makes every later call a no-op.
 */
package app.dalnodor.android;

import static java.nio.charset.StandardCharsets.UTF_8;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.LruCache;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.caverock.androidsvg.SVG;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads artwork into image views: server paths (with the session cookie), direct https links and
 * data: URIs. Work runs off the main thread; a result is applied only if the view still waits for
 * that very request, so unbinding or rebinding a reused view drops what was pending.
 */
final class TvCatalogArt {
    /** Avatars, logos and tiles are small; heroes may be larger photos. */
    private static final int SMALL_LIMIT = 2_097_152;
    /**
     * Six MiB, three times SMALL_LIMIT; a data: payload over the limit is rejected, and HTTP
     * bodies are read through readLimited with it.
     */
    private static final int LARGE_LIMIT = 6 << 20;
    /**
     * Shared by every instance and sized in KiB: many brand views and grids rebind the same
     * images, and a per-instance cache would flash the default logo on each rebuild.
     */
    private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
            (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8 / 1024)) {
        // Counted in KiB to match the capacity, which is an eighth of the heap: with a 256 MiB
        // heap the cache holds 32768 KiB, and a 512 by 512 ARGB bitmap costs 1024 of that. The
        // minimum of 1 stops tiny bitmaps from counting as free.
        @Override protected int sizeOf(String key, Bitmap value) {
            return Math.max(1, value.getAllocationByteCount() / 1024);
        }
    };

    /**
     * A fixed pool, so loads beyond three wait in its queue until a worker frees up.
     */
    private final ExecutorService workers = Executors.newFixedThreadPool(3);
    /**
     * Every result is posted here, which is why close can drop undelivered results by clearing
     * this handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /** Main thread only. Views are weak keys, so dropped views leave the map by themselves. */
    private final Map<ImageView, Object> pending = new WeakHashMap<>();
    /**
     * Connections a worker has open, so close can disconnect them while their reads block. It is a
     * concurrent set because workers add and remove entries while close iterates.
     */
    private final Set<HttpURLConnection> active = ConcurrentHashMap.newKeySet();
    /**
     * Volatile because workers and main-thread callbacks both read it after close sets it on
     * another thread.
     */
    private volatile boolean closed;

    void bind(ImageView target, String source, String fallback) {
        load(target, source, fallback, bound(target), SMALL_LIMIT);
    }

    /** A full-width hero, decoded up to about the display width. */
    void bindFeature(ImageView target, String source, String fallback) {
        load(target, source, fallback, wide(target), LARGE_LIMIT);
    }

    /** An uploaded hero background, streamed from the assets endpoint. */
    void bindHero(ImageView target, String assetId) {
        load(target, "/api/assets?id=" + Uri.encode(assetId), "", wide(target), LARGE_LIMIT);
    }

    /** Delivered through setImageBitmap, which TvBrandView takes as its custom, untinted logo. */
    void bindBrand(ImageView target, String logo) {
        load(target, logo, "", bound(target), SMALL_LIMIT);
    }

    /** Forgets the pending load; the image is left for the caller to restore. */
    void unbind(ImageView target) {
        // A load still in flight then finds no token for this view in its callback and is
        // discarded.
        pending.remove(target);
    }

    /**
     * Later binds do nothing at all: layout listeners may still fire after the screen is gone.
     */
    void close() {
        // Set first, so workers checking it in fetch and callbacks already posted both bail out.
        closed = true;
        // Interrupts running workers and drops queued loads; an interrupted read ends in fetch's
        // catch and returns null.
        workers.shutdownNow();
        // Disconnecting can block, so it happens off the caller's thread.
        if (!active.isEmpty()) {
            // A plain thread, because the worker pool is already shut down.
            new Thread(() -> {
                for (HttpURLConnection connection : active) connection.disconnect();
            }).start();
        }
        pending.clear();
        main.removeCallbacksAndMessages(null);
    }

    /**
     * A cached image shows at once; otherwise the view is cleared and the source, then the
     * fallback, is fetched. When both fail the view is left as it is, so a caller's fallback
     * stays.
     */
    private void load(ImageView target, String source, String fallback, int size, int limit) {
        if (closed) return;
        String first = usable(source) ? source.trim() : null;
        // A fallback equal to the source is dropped, so a failing address is not fetched twice.
        String second = usable(fallback) && !fallback.trim().equals(first) ? fallback.trim() : null;
        // When only the fallback is usable it becomes the first try. For example, an http source
        // with a "/logo.png" fallback leaves first as "/logo.png" and second as null.
        if (first == null) {
            first = second;
            second = null;
        }
        // Nothing usable: the pending token is removed as well, so an older load for this view
        // cannot draw over the cleared image.
        if (first == null) {
            pending.remove(target);
            target.setImageDrawable(null);
            return;
        }
        // The size is part of the key, so one image bound as a 512 px tile and as a 1600 px hero
        // is cached twice, for example "/a.png@512" and "/a.png@1600".
        Bitmap cached = cache.get(first + "@" + size);
        if (cached != null) {
            pending.remove(target);
            target.setImageBitmap(cached);
            return;
        }
        // The token's identity is all that matters; it replaces any earlier token, so the earlier
        // load's callback fails the check on 138.
        Object request = new Object();
        pending.put(target, request);
        // Cleared now so a recycled view does not show its previous image while this one loads.
        target.setImageDrawable(null);
        String preferred = first;
        String other = second;
        workers.execute(() -> {
            String shown = preferred;
            Bitmap bitmap = fetch(preferred, size, limit);
            if (bitmap == null && other != null) {
                shown = other;
                bitmap = fetch(other, size, limit);
            }
            // Cached under whichever source actually produced the bitmap, from the worker thread.
            if (bitmap != null) cache.put(shown + "@" + size, bitmap);
            Bitmap result = bitmap;
            main.post(() -> {
                // On the main thread, the view's token must still be this request's, or it was
                // unbound or rebound meanwhile.
                if (closed || pending.get(target) != request) return;
                pending.remove(target);
                if (result != null) target.setImageBitmap(result);
            });
        });
    }

    /** data: images, server paths and https links; anything else (http, file, content) is not. */
    private static boolean usable(String source) {
        if (source == null) return false;
        String value = source.trim();
        // && binds tighter than ||, so "//" only excludes protocol-relative links from the
        // server-path case.
        return value.startsWith("data:image/")
                || value.startsWith("/") && !value.startsWith("//")
                || FrameLinks.externalHttps(value);
    }

    /** The view's size, else its layout size, else a modest default. */
    private static int bound(ImageView target) {
        // Before layout both dimensions are 0, and MATCH_PARENT or WRAP_CONTENT params are
        // negative, so those cases reach the 512 default.
        int size = Math.max(target.getWidth(), target.getHeight());
        ViewGroup.LayoutParams params = target.getLayoutParams();
        if (size <= 0 && params != null) size = Math.max(params.width, params.height);
        return size > 0 ? size : 512;
    }

    private static int wide(ImageView target) {
        // Capped to match decode's 1600 px ceiling; a 1920 px wide display gives 1600.
        return Math.min(1_600, target.getResources().getDisplayMetrics().widthPixels);
    }

    /** Null on any failure. Runs on a worker thread. */
    private Bitmap fetch(String source, int size, int limit) {
        try {
            if (source.startsWith("data:")) {
                int comma = source.indexOf(',');
                if (comma < 0) return null;
                // Skips the five characters of "data:", so meta holds for example
                // "image/png;base64".
                String meta = source.substring(5, comma);
                String payload = source.substring(comma + 1);
                // Payloads without ;base64 are percent-decoded text, as inline SVG markup usually
                // is, then taken as UTF-8 bytes.
                byte[] data = meta.endsWith(";base64")
                        ? Base64.decode(payload, Base64.DEFAULT)
                        : Uri.decode(payload).getBytes(UTF_8);
                if (data.length > limit) return null;
                return decode(data, meta.startsWith("image/svg"), size);
            }
            String url = source.startsWith("/") ? TvHttp.ORIGIN + source : source;
            // Redirects are followed here, so each hop is checked for https and gets only its own
            // cookies.
            for (int hop = 0; hop < 4; hop++) {
                // Every hop, including each redirect target, must pass externalHttps again, and no
                // new connection opens once closed.
                if (!FrameLinks.externalHttps(url) || closed) return null;
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                // Registered before connecting so close can reach it. The check on 188 covers a
                // close that lands between 184 and this add.
                active.add(connection);
                try {
                    if (closed) return null;
                    // Redirects are followed by the loop instead, so the scheme check and per-URL
                    // cookies apply to every hop.
                    connection.setInstanceFollowRedirects(false);
                    connection.setUseCaches(false);
                    connection.setConnectTimeout(8_500);
                    connection.setReadTimeout(20_000);
                    connection.setRequestProperty("Accept", "image/*");
                    connection.setRequestProperty("User-Agent", "FRAMEAndroid/0.5.6");
                    String cookies = TvHttp.cookie(url);
                    if (!cookies.isEmpty()) connection.setRequestProperty("Cookie", cookies);
                    int status = connection.getResponseCode();
                    // A 3xx without Location falls through to the non-2xx check and fails.
                    if (status >= 300 && status < 400 && connection.getHeaderField("Location") != null) {
                        url = new URL(new URL(url), connection.getHeaderField("Location")).toString();
                        continue;
                    }
                    if (status < 200 || status >= 300) return null;
                    String type = connection.getContentType();
                    try (InputStream input = connection.getInputStream()) {
                        byte[] data = MobileCommunity.readLimited(input, limit);
                        // Treated as SVG by content type or by a .svg path; decode also sniffs the
                        // markup if both miss.
                        boolean svg = type != null && type.startsWith("image/svg")
                                || new URL(url).getPath().endsWith(".svg");
                        return decode(data, svg, size);
                    }
                } finally {
                    // Runs on every exit, including the redirect continue, so each hop's
                    // connection is released before the next opens.
                    active.remove(connection);
                    connection.disconnect();
                }
            }
            return null;
        } catch (Exception failure) {
            // Every failure ends here, including bad URLs, undecodable data and reads interrupted
            // by close, so load can go on to the fallback.
            return null;
        }
    }

    /**
     * Bitmaps are downsampled by powers of two while both sides stay at or above the target size,
     * and never kept above 1600 px on the longest side.
     */
    private static Bitmap decode(byte[] data, boolean svg, int size) throws Exception {
        // The first 256 bytes are read as text to catch SVG markup that arrived without an SVG
        // type or extension.
        String head = new String(data, 0, Math.min(data.length, 256), UTF_8).trim();
        if (svg || head.startsWith("<svg") || head.startsWith("<?xml")) return render(data, size);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This bounds-only pass reads the header dimensions without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        // Unreadable sizes and images over 20 million pixels are refused before any pixel memory
        // is allocated.
        if (options.outWidth < 1 || options.outHeight < 1
                || (long) options.outWidth * options.outHeight > 20_000_000L) {
            throw new IOException("Unsupported image");
        }
        int sample = 1;
        // For a 4000 by 3000 photo at size 512: 3000/2 is at least 512, so sample becomes 2;
        // 3000/4 = 750, so it becomes 4; 3000/8 = 375 stops the first test, and 4000/4 = 1000 is
        // not above 1600, giving roughly 1000 by 750.
        while (Math.min(options.outWidth, options.outHeight) / (sample * 2) >= size
                || Math.max(options.outWidth, options.outHeight) / sample > 1_600) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        // decodeByteArray returns null for data it cannot decode.
        if (bitmap == null) throw new IOException("Unsupported image");
        return bitmap;
    }

    /** SVG logos are drawn at the target size on their longest side, keeping their proportions. */
    private static Bitmap render(byte[] data, int size) throws Exception {
        // Entities stay off: the markup comes from a theme or a link.
        SVG.setInternalEntitiesEnabled(false);
        SVG svg = SVG.getFromInputStream(new ByteArrayInputStream(data));
        RectF box = svg.getDocumentViewBox();
        float width = svg.getDocumentWidth();
        float height = svg.getDocumentHeight();
        // With no viewBox but a known size, one is added so the drawing scales to the target
        // rectangle instead of clipping.
        if (box == null && width > 0 && height > 0) svg.setDocumentViewBox(0, 0, width, height);
        // The proportion comes from the viewBox, else the document size, else square. A 200 by 100
        // viewBox at size 512 gives ratio 2 and a 512 by 256 bitmap; 100 by 200 gives 256 by 512.
        float ratio = box != null && box.height() > 0 ? box.width() / box.height()
                : width > 0 && height > 0 ? width / height : 1f;
        int edge = Math.min(size, 1_600);
        int outWidth = Math.max(1, Math.round(ratio >= 1 ? edge : edge * ratio));
        int outHeight = Math.max(1, Math.round(ratio >= 1 ? edge / ratio : edge));
        // With 100% the document fills the rectangle passed to renderToCanvas instead of keeping
        // its own fixed size.
        svg.setDocumentWidth("100%");
        svg.setDocumentHeight("100%");
        // ARGB_8888 keeps the transparency of logos.
        Bitmap bitmap = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        svg.renderToCanvas(new Canvas(bitmap), new RectF(0, 0, outWidth, outHeight));
        return bitmap;
    }
}
