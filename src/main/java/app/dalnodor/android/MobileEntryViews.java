package app.dalnodor.android;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class MobileEntryViews {
    final FrameActivity activity;
    Typeface heading;
    LinearLayout form;
    TextView notice;
    final FrameLayout shell;

    MobileEntryViews(FrameActivity activity, TvCatalogArt art) {
        this.activity = activity;
        shell = new FrameLayout(activity);
        form = new LinearLayout(activity);
        notice = new TextView(activity);
        heading = Typeface.DEFAULT_BOLD;
    }

    int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }
    TextView label(String text, int size, int color) { TextView view = new TextView(activity); view.setText(text); return view; }
    TextView eyebrow(String text, int color) { return label(text, 12, color); }
    Button button(String text, boolean primary, Runnable action) { Button button = new Button(activity); button.setText(text); button.setOnClickListener(v -> action.run()); return button; }
    void action(String text, boolean primary, Runnable action) {}
    void start(String title, String text) {}
    void start(String eyebrow, String title, String text, boolean back) {}
    EditText field(String hint, int type, int autofill, String value) { return new EditText(activity); }
    void submit(EditText field, Runnable action) {}
    void fine(String text) {}
    void add(View view, int top) {}
    void end() {}
    void message(String text) {}
    void waiting(String text) {}
    void root(View view) { activity.setContentView(view); }
    ImageView logo() { return new ImageView(activity); }
    View mark() { return new View(activity); }
    GradientDrawable shape(int color, int radius, int stroke) { return new GradientDrawable(); }
    void appearance() {}
    boolean paletteChanged() { return false; }
    Draft draft() { return new Draft(); }
    void restore(Draft draft) {}

    static final class Draft {}
}
