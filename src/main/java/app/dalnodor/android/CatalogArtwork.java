/*
 * Draws a decorative placeholder tile for a catalog item: a diagonal gradient mixed from theme
 * colours, faint slanted lines and a centred icon chosen by media type. bind() derives colours and
 * slant from the id's hash, update() rebuilds the gradient, line path and icon bounds whenever the
 * size or binding changes, and onDraw only paints those prepared objects.
 */
package app.dalnodor.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.View;

final class CatalogArtwork extends View {
    private final MobileTheme theme;
    private final Paint brush = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path lines = new Path();
    private Drawable icon;
    private Shader gradient;
    private int top;
    private int bottom;
    private int seed;

    CatalogArtwork(Context context, MobileTheme theme) {
        super(context);
        this.theme = theme;
        // The artwork is decorative.
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    void bind(String mediaType, String id) {
        int seed = id.hashCode();
        int artwork = "movie".equals(mediaType) ? R.drawable.library_movie
                : "live".equals(mediaType) ? R.drawable.library_live : R.drawable.library_series;
        // Rebinding to an id with the same hash keeps the loaded icon and colours.
        if (seed == this.seed && icon != null) return;
        this.seed = seed;
        // mutate() keeps the tint and alpha from spreading to other users of the same drawable.
        icon = getContext().getDrawable(artwork).mutate();
        icon.setTint(theme.text);
        // Bits 4 and 5 of the hash choose 0 to 3, giving an accent share of 0.15, 0.205, 0.26 or
        // 0.315.
        top = mix(theme.raised, theme.accent, 0.15F + ((seed >>> 4) & 3) * 0.055F);
        bottom = mix(theme.surface, theme.accent, 0.035F);
        // Before layout the size is zero and update() returns early; onSizeChanged builds the
        // shapes later.
        update(getWidth(), getHeight());
        invalidate();
    }

    /**
     * Interpolates each channel linearly and returns an opaque colour: red 200 mixed toward 0 by
     * 0.25 gives 150.
     */
    static int mix(int from, int to, float amount) {
        float inverse = 1F - amount;
        return Color.rgb(Math.round(Color.red(from) * inverse + Color.red(to) * amount),
                Math.round(Color.green(from) * inverse + Color.green(to) * amount),
                Math.round(Color.blue(from) * inverse + Color.blue(to) * amount));
    }

    private void update(int width, int height) {
        if (width == 0 || height == 0) return;
        gradient = new LinearGradient(0, 0, width, height, top, bottom, Shader.TileMode.CLAMP);
        lines.reset();
        // Bits 12 to 14 of the hash choose 0 to 7, so the slant ranges from 0.25 to 0.495 of the
        // width.
        float slant = width * (0.25F + ((seed >>> 12) & 7) * 0.035F);
        // Lines start left of the view at width/7 spacing, so slanted lines still cover the left
        // edge: a width of 700 gives offsets from -300 to 1100.
        for (int step = -3; step < 12; step++) {
            float offset = width * step / 7F;
            lines.moveTo(offset, 0);
            lines.lineTo(offset - slant, height);
        }
        // The icon is a square 27% of the shorter side, centred.
        int glyphSize = Math.round(Math.min(width, height) * 0.27F);
        int left = (width - glyphSize) / 2;
        int glyphTop = (height - glyphSize) / 2;
        if (icon != null) {
            icon.setBounds(left, glyphTop, left + glyphSize, glyphTop + glyphSize);
            icon.setAlpha(155);
        }
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        update(width, height);
    }

    @Override protected void onDraw(Canvas canvas) {
        brush.setStyle(Paint.Style.FILL);
        // An opaque paint colour keeps the paint's alpha from fading the gradient.
        brush.setColor(0xffffffff);
        brush.setShader(gradient);
        canvas.drawRect(0, 0, getWidth(), getHeight(), brush);
        brush.setShader(null);
        brush.setStyle(Paint.Style.STROKE);
        brush.setStrokeWidth(Math.max(1, getWidth() / 420F));
        // The muted colour's RGB is drawn at a low fixed alpha, so the lines stay faint.
        brush.setColor((theme.muted & 0xffffff) | 0x24000000);
        canvas.drawPath(lines, brush);
        if (icon != null) icon.draw(canvas);
    }
}
