/*
 * Draws one of four stroked line icons as a clickable view, with a filled accent dot when the
 * unread count is positive. All shapes are drawn in a 48-unit square centred on the view and
 * scaled to its shorter side. unread updates both the dot and the spoken description.
 */
package app.dalnodor.android;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.RippleDrawable;
import android.view.View;
import android.widget.Button;

final class MobileEntryIcon extends View {
    enum Shape { PARTY, BELL, PROFILE, SETTINGS }

    private final Shape shape;
    private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final MobileTheme theme;
    private String name;
    private int unread;

    /**
     * The content description starts as name; focusability and the translucent grey ripple make
     * the view act like a button, and a click runs select.
     */
    MobileEntryIcon(Activity activity, Shape shape, String name, Runnable select) {
        super(activity);
        this.shape = shape;
        this.name = name;
        theme = MobileTheme.of(activity);
        setContentDescription(name);
        setFocusable(true);
        setBackground(new RippleDrawable(ColorStateList.valueOf(0x30888888), null, null));
        setOnClickListener(v -> select.run());
    }

    void unread(int count) {
        unread = count;
        // A count above zero passes name and count to the "{0}, {1} unread" pattern; zero or a
        // negative count restores just the name.
        setContentDescription(count > 0
            ? FrameLocale.format("{0}, {1} unread", name, count) : name);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A 96 by 120 view gives scale 2, so shapes drawn within about -12 to 12 units fill the
        // middle half of the shorter side; the 1.8 stroke width scales with them.
        float scale = Math.min(getWidth(), getHeight()) / 48f;
        canvas.save();
        canvas.translate(getWidth() / 2f, getHeight() / 2f);
        canvas.scale(scale, scale);
        pen.setColor(theme.text);
        pen.setStrokeWidth(1.8f);
        pen.setStrokeCap(Paint.Cap.ROUND);
        pen.setStrokeJoin(Paint.Join.ROUND);
        pen.setStyle(Paint.Style.STROKE);
        Path path = new Path();
        // Coordinates are relative to the centre, with y growing downward.
        switch (shape) {
            case PARTY -> {
                path.moveTo(-8, -2); path.lineTo(-5, 10); path.lineTo(5, 10); path.lineTo(8, -2); path.close();
                canvas.drawPath(path, pen);
                canvas.drawLine(-3, -2, -2, 10, pen);
                canvas.drawLine(3, -2, 2, 10, pen);
                path.reset();
                path.moveTo(-8, -2); path.cubicTo(-12, -5, -8, -10, -4, -7);
                path.cubicTo(-4, -13, 3, -13, 4, -7); path.cubicTo(9, -10, 12, -4, 8, -2);
                canvas.drawPath(path, pen);
            }
            case BELL -> {
                path.moveTo(-8, 5); path.quadTo(-6, 3, -6, -2); path.cubicTo(-6, -11, 6, -11, 6, -2);
                path.quadTo(6, 3, 8, 5); path.close(); canvas.drawPath(path, pen);
                // The arc from 10 to 170 degrees is the lower half of a small oval under the
                // bell's body.
                canvas.drawArc(-3, 5, 3, 10, 10, 160, false, pen);
            }
            case PROFILE -> {
                canvas.drawCircle(0, -5, 4, pen);
                canvas.drawArc(-9, 2, 9, 17, 180, 180, false, pen);
            }
            case SETTINGS -> {
                for (int row = -1; row <= 1; row++) {
                    // The rows sit at y -6, 0 and 6; the middle knob is at x -4 and the others at
                    // 3, and each line stops 2 units from the knob's centre, at the edge of its
                    // circle.
                    float y = row * 6f, knob = row == 0 ? -4 : 3;
                    canvas.drawLine(-9, y, knob - 2, y, pen);
                    canvas.drawCircle(knob, y, 2f, pen);
                    canvas.drawLine(knob + 2, y, 9, y, pen);
                }
            }
        }
        // Drawn after the shape so the filled dot covers it at the top right.
        if (unread > 0) {
            pen.setStyle(Paint.Style.FILL);
            pen.setColor(theme.accent);
            canvas.drawCircle(9, -9, 4, pen);
        }
        canvas.restore();
    }

    @Override
    public CharSequence getAccessibilityClassName() {
        return Button.class.getName();
    }
}
