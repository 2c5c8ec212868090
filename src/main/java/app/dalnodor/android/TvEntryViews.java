/*
 * Builds the entry screens' shared layout once: a scrolling root holding a padded column with the
 * header, a panel that screens fill, and a status line. It also offers the screens factories for
 * labels, titles, buttons and inputs. Every themed view gets a painter through paint, which runs
 * it against the current theme and stores it in a view tag. refresh reloads the theme from the
 * activity and walks the view tree calling each stored painter. screen must run before each new
 * screen is built, and qr is a standalone static helper for a scannable bitmap.
 */
package app.dalnodor.android;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The TV's screens before the catalogue: a header with the brand and Appearance, the per-screen
 * panel and a status line. Colours are applied by painters kept on the views, so a theme change
 * repaints every screen and dialog built from these parts.
 */
final class TvEntryViews {
    /**
     * Screens fill this, and input adds its fields here.
     */
    final LinearLayout panel;
    /**
     * A polite live region, so accessibility services announce status text changes.
     */
    final TextView status;
    Typeface headline;
    /**
     * Read by every painter and by paint's first run; refresh replaces it.
     */
    MobileTheme theme;
    private final TvActivity activity;
    private final ScrollView root;

    TvEntryViews(TvActivity activity, TvCatalogArt art, Runnable appearance) {
        this.activity = activity;
        theme = MobileTheme.of(activity);
        headline = Typeface.createFromAsset(activity.getAssets(), "fonts/BebasNeue-Regular.ttf");
        root = new ScrollView(activity);
        // Fills the viewport so short screens still paint the background to the bottom.
        root.setFillViewport(true);
        paint(root, palette -> root.setBackgroundColor(palette.bg));
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        // About 96dp of side padding in all, which the profile grid's column count assumes.
        column.setPadding(dp(48), dp(26), dp(48), dp(30));
        root.addView(column, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TvBrandView brand = new TvBrandView(activity, art);
        paint(brand, brand::apply);
        header.addView(brand, new LinearLayout.LayoutParams(dp(64), dp(49)));
        // A zero-width spacer with weight 1 takes the spare width, pushing the Appearance button
        // to the far end.
        header.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
        Button palette = button(FrameLocale.text("Appearance"), appearance);
        palette.setCompoundDrawablePadding(dp(8));
        paint(palette, current -> {
            // Mutated so tinting this copy leaves other users of the drawable resource unchanged.
            // The icon is rebuilt on every repaint.
            Drawable icon = activity.getDrawable(R.drawable.frame_palette).mutate();
            icon.setBounds(0, 0, dp(20), dp(20));
            // Focused, the button fill turns accent, so the icon switches to accentText to stay
            // visible.
            icon.setTintList(new ColorStateList(new int[][] {
                    new int[] { android.R.attr.state_focused }, new int[] {} },
                    new int[] { current.accentText, current.accent }));
            palette.setCompoundDrawablesRelative(icon, null, null, null);
        });
        header.addView(palette);
        column.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams panelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        panelParams.topMargin = dp(22);
        column.addView(panel, panelParams);

        status = label("", 17, 2);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        add(column, status, 18);
    }

    int dp(int value) {
        // Rounded to whole pixels; at density 1.5, dp(48) gives 72.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /** Role 0 is the text colour, 1 muted and 2 the accent. */
    TextView label(String text, int size, int role) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(size);
        // Any role other than 1 or 2 falls back to the text colour.
        paint(view, palette -> view.setTextColor(role == 1 ? palette.muted
                : role == 2 ? palette.accent : palette.text));
        return view;
    }

    void title(LinearLayout parent, String text) {
        TextView view = label(text, 36, 0);
        view.setTypeface(headline);
        parent.addView(view);
    }

    void add(LinearLayout parent, View child, int top) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(top);
        parent.addView(child, params);
    }

    Button button(String text, Runnable action) {
        Button button = new Button(activity);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(17);
        button.setFocusable(true);
        button.setMinHeight(dp(48));
        button.setMinimumHeight(dp(48));
        button.setPadding(dp(20), dp(8), dp(20), dp(8));
        button.setOnClickListener(ignored -> action.run());
        // Focus inverts the button: accent fill with accentText, against surface with text
        // otherwise.
        paint(button, palette -> {
            button.setBackground(focusBackground(palette));
            button.setTextColor(new ColorStateList(new int[][] {
                    new int[] { android.R.attr.state_focused }, new int[] {} },
                    new int[] { palette.accentText, palette.text }));
        });
        return button;
    }

    /**
     * Adds itself to the panel. Password and PIN fields end with Done, which the screens submit
     * on; the email field moves on with Next.
     */
    EditText input(String hint, boolean password, boolean numeric) {
        EditText input = new EditText(activity);
        input.setHint(hint);
        input.setSingleLine(true);
        // Numeric takes precedence over password, and its variation hides the digits as they are
        // typed.
        input.setInputType(numeric ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD
                : password ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                : InputType.TYPE_CLASS_TEXT);
        input.setImeOptions(password || numeric ? EditorInfo.IME_ACTION_DONE : EditorInfo.IME_ACTION_NEXT);
        input.setTextSize(18);
        input.setMinHeight(dp(52));
        input.setPadding(dp(16), dp(10), dp(16), dp(10));
        paint(input, palette -> {
            StateListDrawable background = new StateListDrawable();
            background.addState(new int[] { android.R.attr.state_focused },
                    shape(palette.surface, palette.accent));
            background.addState(new int[] {}, shape(palette.surface, palette.border));
            input.setBackground(background);
            input.setTextColor(palette.text);
            input.setHintTextColor(palette.muted);
        });
        // A fixed 460dp width, whatever the panel's width.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(460), ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(12);
        panel.addView(input, params);
        return input;
    }

    /**
     * Runs the painter now and keeps it on the view, after any painter already there, for
     * refresh.
     */
    @SuppressWarnings("unchecked")
    void paint(View view, Consumer<MobileTheme> painter) {
        Object previous = view.getTag(R.id.tv_palette_role);
        // Painters chain rather than replace, so a view painted once by label and again by its
        // caller keeps both on refresh.
        view.setTag(R.id.tv_palette_role, previous instanceof Consumer
                ? ((Consumer<MobileTheme>) previous).andThen(painter) : painter);
        // Runs at once so the view is coloured before any refresh.
        painter.accept(theme);
    }

    GradientDrawable shape(int fill, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(12));
        drawable.setStroke(dp(2), stroke);
        return drawable;
    }

    /** A new drawable per call: drawables hold state and cannot be shared between views. */
    Drawable focusBackground(MobileTheme palette) {
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[] { android.R.attr.state_focused },
                shape(palette.accent, palette.accent));
        background.addState(new int[] {}, shape(palette.surface, palette.border));
        return background;
    }

    /** Asked again after layout, since the view has often only just been added or shown. */
    void focus(View view) {
        if (view == null) return;
        view.requestFocus();
        // The posted request runs after the current layout pass, when the view can actually take
        // focus.
        view.post(view::requestFocus);
    }

    /** Empties the panel and status; puts the entry root back if the catalogue replaced it. */
    void screen() {
        panel.removeAllViews();
        status.setText("");
        root.scrollTo(0, 0);
        // A null parent means the catalogue set its own content view and detached this root.
        if (root.getParent() == null) activity.setContentView(root);
    }

    void refresh() {
        refresh(root);
    }

    /** Reloads the palette and repaints every painted view under root. */
    void refresh(View root) {
        // This overload also serves views outside root, such as dialogs built from these parts.
        theme = MobileTheme.of(activity);
        repaint(root);
    }

    @SuppressWarnings("unchecked")
    private void repaint(View view) {
        Object painter = view.getTag(R.id.tv_palette_role);
        // Each view's painter runs before its children are visited, depth first.
        if (painter instanceof Consumer) ((Consumer<MobileTheme>) painter).accept(theme);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) repaint(group.getChildAt(index));
        }
    }

    /**
     * One pixel per module with a four-module white quiet zone, black on white whatever the
     * theme, so phones can scan it from a dark frame. Callers scale it without filtering.
     */
    static Bitmap qr(String text) throws WriterException {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        // A four-module quiet zone on every side.
        hints.put(EncodeHintType.MARGIN, 4);
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // Width and height 0 leave the matrix at its natural size, one cell per module plus the
        // margin.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, hints);
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // A set cell is a dark module.
                pixels[y * width + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
