/*
 * Shows the brand logo: either a custom image that TvCatalogArt loads for the theme's logo, or the
 * bundled logo, which is tinted on light themes. Each theme change goes through apply. The
 * overridden setters track whether a custom image is on screen, and a cleared drawable falls back
 * to the bundled logo.
 */
package app.dalnodor.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

final class TvBrandView extends ImageView {
    private final TvCatalogArt art;
    private MobileTheme palette;
    private boolean showingCustom;
    /**
     * Shared by all instances and decoded once; inSampleSize 4 keeps a quarter of each dimension.
     */
    private static Bitmap bundled;

    TvBrandView(Activity activity, TvCatalogArt art) {
        super(activity);
        this.art = art;
        setScaleType(ScaleType.FIT_CENTER);
        setContentDescription("FRAME");
        if (bundled == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 4;
            bundled = BitmapFactory.decodeResource(getResources(), R.drawable.mobile_frame_logo, options);
        }
    }

    /**
     * Unchanged logo with a custom image already shown: nothing to redo, since custom images carry
     * no tint. Changed logo: the old binding is dropped and the bundled logo shows while the new
     * one loads. A light/dark change alone only reapplies the tint.
     */
    void apply(MobileTheme next) {
        boolean logoChanged = palette == null || !palette.logo.equals(next.logo);
        boolean modeChanged = palette == null || palette.light != next.light;
        palette = next;
        if (!logoChanged && showingCustom) return;
        if (logoChanged) {
            art.unbind(this);
            defaultLogo();
        } else if (modeChanged) {
            defaultLogo();
        }
        if (!next.logo.isEmpty()) art.bindBrand(this, next.logo);
        else defaultLogo();
    }

    private void defaultLogo() {
        showingCustom = false;
        // Calls the superclass so the override does not mark the bundled image as custom.
        super.setImageBitmap(bundled);
        if (palette.light) setColorFilter(0xe0000000);
        else clearColorFilter();
    }

    // A cleared drawable falls back to the bundled logo.
    @Override public void setImageDrawable(Drawable drawable) {
        // Before the first apply, palette is null and defaultLogo would fail on it, so the
        // drawable passes straight through.
        if (palette != null && drawable == null) defaultLogo();
        else super.setImageDrawable(drawable);
    }

    /**
     * Any bitmap set through this method counts as a custom logo and is shown without a tint.
     */
    @Override public void setImageBitmap(Bitmap bitmap) {
        showingCustom = true;
        clearColorFilter();
        super.setImageBitmap(bitmap);
    }
}
