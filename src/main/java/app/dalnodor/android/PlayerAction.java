/*
 * A Button that draws a vector icon from 24-unit path data. In text mode the icon sits beside the
 * label as a start compound drawable; in symbol-only mode the text is blanked and onDraw paints
 * the icon alone in the centre. In both modes the label stays the content description. forLabel()
 * picks an icon from an English label, symbol() swaps description and icon and rebuilds the
 * drawable, and drawSymbol() paints for both paths in the current text colour, so the icon follows
 * the button's colour states.
 */
package app.dalnodor.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.Button;

import androidx.core.graphics.PathParser;

/** A touch control that may carry a legible icon without changing its sole spoken description. */
final class PlayerAction extends Button {
    /**
     * Each path is parsed once, when the enum initialises, in a 24 by 24 coordinate space. Solid
     * icons are filled and the rest are stroked.
     */
    enum Icon {
        MUTED("M3 9H7L12 5V19L7 15H3ZM16 9L22 15M22 9L16 15", false),
        CAST("M2 17A5 5 0 0 1 7 22M2 12A10 10 0 0 1 12 22M2 21H3M3 8V4H21V19H16", false),
        EXPAND("M14 3H21V10M21 3L14 10M10 21H3V14M3 21L10 14", false),
        MINIMIZE("M21 3L14 10M14 4V10H20M3 21L10 14M4 14H10V20", false),
        CLOSE("M5 5L19 19M19 5L5 19", false),
        FULLSCREEN("M3 9V4H8M16 4H21V9M21 15V20H16M8 20H3V15", false),
        WAVE("M2 10V14M6 5V19M10 8V16M14 3V21M18 7V17M22 10V14", false),
        PLAY("M7 4L21 12L7 20Z", true),
        PAUSE("M6 4H10V20H6ZM14 4H18V20H14Z", true),
        AUDIO("M3 9H7L12 5V19L7 15H3ZM16 8Q20 12 16 16M19 5Q26 12 19 19", false),
        SUBS("M3 4H21Q22 4 22 5V18Q22 20 20 20H3Q2 20 2 18V6Q2 4 3 4ZM6 11H10M13 11H18M6 15H8M11 15H18", false),
        BACK("M14.5 4L6.5 12L14.5 20", false),
        /**
         * These are 0.1-unit segments; the round cap and the wider stroke set for MORE in
         * drawSymbol turn them into dots.
         */
        MORE("M4 12H4.1M12 12H12.1M20 12H20.1", false),
        NEXT("M5 5L16 12L5 19ZM18 5H20V19H18Z", true),
        PREVIOUS("M19 5L8 12L19 19ZM4 5H6V19H4Z", true),
        RETRY("M3.5 11A8.5 8.5 0 1 1 5.5 18M3 4V11H10", false),
        REWIND("M10 4L4 7.5L10 11M5 8A8.5 8.5 0 1 1 5.2 17", false),
        FORWARD("M14 4L20 7.5L14 11M19 8A8.5 8.5 0 1 0 18.8 17", false);
        final Path path;
        final boolean solid;
        Icon(final String data, final boolean solid) {
            path = PathParser.createPathFromPathData(data);
            this.solid = solid;
        }
    }
    private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final boolean symbolOnly;
    private final int glyphSize;
    private Icon icon;

    /** Maps a control label to its icon, or null when none fits. */
    static Icon forLabel(final String label) {
        if ("Back".equals(label) || "Back to title".equals(label)) return Icon.BACK;
        if ("More".equals(label)) return Icon.MORE;
        if ("Play".equals(label)) return Icon.PLAY;
        if ("Pause".equals(label)) return Icon.PAUSE;
        if ("\u221210 s".equals(label)) return Icon.REWIND;
        if ("+10 s".equals(label)) return Icon.FORWARD;
        if ("Previous channel".equals(label)) return Icon.PREVIOUS;
        if ("Next channel".equals(label) || "Next".equals(label)) return Icon.NEXT;
        if ("Audio".equals(label)) return Icon.WAVE;
        if ("Subtitles".equals(label)) return Icon.SUBS;
        if ("Volume".equals(label)) return Icon.AUDIO;
        if ("Try again".equals(label)) return Icon.RETRY;
        if ("Close".equals(label)) return Icon.CLOSE;
        if ("Fullscreen".equals(label)) return Icon.FULLSCREEN;
        if ("Minimize".equals(label)) return Icon.MINIMIZE;
        return null;
    }

    PlayerAction(final Context context, final String label, final Icon icon,
            final boolean symbolOnly, final int glyphSize) {
        super(context);
        this.symbolOnly = symbolOnly;
        this.glyphSize = glyphSize;
        this.icon = icon;
        setGravity(Gravity.CENTER);
        setAllCaps(false);
        symbol(label, icon);
    }

    void symbol(final String description, final Icon newIcon) {
        // Skips the rebuild when neither icon nor description changed, comparing a null
        // description as empty. description itself must not be null.
        if (icon == newIcon && description.contentEquals(
                getContentDescription() == null ? "" : getContentDescription())) return;
        icon = newIcon;
        // Symbol-only buttons keep empty text so the icon drawn in onDraw is the only visible
        // content.
        setText(symbolOnly ? "" : description);
        setContentDescription(description);
        // In text mode the icon becomes a start compound drawable of glyphSize, and no icon
        // removes it. In symbol-only mode onDraw paints it directly.
        if (!symbolOnly && icon != null) {
            final Drawable glyph = new Drawable() {
                @Override public void draw(final Canvas canvas) {
                    final Rect bounds = getBounds();
                    canvas.save();
                    canvas.translate(bounds.left, bounds.top);
                    // Maps the 24-unit icon onto the bounds; a glyphSize of 48 scales by 2.
                    canvas.scale(bounds.width() / 24f, bounds.height() / 24f);
                    drawSymbol(canvas);
                    canvas.restore();
                }
                // Alpha and colour filters are ignored because drawSymbol takes its colour from
                // the button's text colour.
                @Override public void setAlpha(final int alpha) {}
                @Override public void setColorFilter(final ColorFilter filter) {}
                @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
            };
            glyph.setBounds(0, 0, glyphSize, glyphSize);
            setCompoundDrawablesRelative(glyph, null, null, null);
            // Six dp rounded to pixels; at density 2.625 that is 15.75 plus 0.5, truncated to 16.
            setCompoundDrawablePadding((int) (getResources().getDisplayMetrics().density * 6f + 0.5f));
        } else if (!symbolOnly) setCompoundDrawablesRelative(null, null, null, null);
        invalidate();
    }

    @Override protected void onDraw(final Canvas canvas) {
        // Text mode, or a symbol-only button with no icon, falls back to normal button drawing.
        if (!symbolOnly || icon == null) { super.onDraw(canvas); return; }
        final float scale = glyphSize / 24f;
        canvas.save();
        // Centres the glyph: a 120 px wide button with a 48 px glyph is offset by 36 px.
        canvas.translate((getWidth() - glyphSize) / 2f, (getHeight() - glyphSize) / 2f);
        canvas.scale(scale, scale);
        drawSymbol(canvas);
        canvas.restore();
    }

    private void drawSymbol(final Canvas canvas) {
        pen.setColor(getCurrentTextColor());
        pen.setStyle(icon.solid ? Paint.Style.FILL : Paint.Style.STROKE);
        pen.setStrokeJoin(Paint.Join.ROUND);
        pen.setStrokeCap(Paint.Cap.ROUND);
        // Stroke widths are in icon units, so they scale with glyphSize.
        pen.setStrokeWidth(icon == Icon.MORE ? 3.4f : 1.8f);
        canvas.drawPath(icon.path, pen);
        if (icon == Icon.REWIND || icon == Icon.FORWARD) {
            // Label the skip buttons with their ten-second step.
            pen.setStyle(Paint.Style.FILL);
            pen.setTypeface(Typeface.DEFAULT_BOLD);
            pen.setTextSize(8f);
            pen.setTextAlign(Paint.Align.CENTER);
            // Drawn centred at x 12 with its baseline at y 15 in icon units, inside the circular
            // arrow.
            canvas.drawText("10", 12f, 15f, pen);
        }
    }
}
