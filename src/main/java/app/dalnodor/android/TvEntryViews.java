package app.dalnodor.android;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.WriterException;

import java.util.function.Consumer;

final class TvEntryViews {
    final LinearLayout panel;
    final TextView status;
    Typeface headline;
    MobileTheme theme;
    private final TvActivity activity;

    TvEntryViews(TvActivity activity, TvCatalogArt art, Runnable appearance) {
        this.activity = activity;
        panel = new LinearLayout(activity);
        status = new TextView(activity);
        headline = Typeface.DEFAULT_BOLD;
        theme = MobileTheme.of(activity);
    }

    int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }
    TextView label(String text, int size, int role) { TextView view = new TextView(activity); view.setText(text); return view; }
    void title(LinearLayout parent, String text) {}
    void add(LinearLayout parent, View view, int top) { parent.addView(view); }
    Button button(String text, Runnable action) { Button button = new Button(activity); button.setText(text); button.setOnClickListener(v -> action.run()); return button; }
    EditText input(String hint, boolean password, boolean email) { return new EditText(activity); }
    void paint(View view, Consumer<MobileTheme> painter) {}
    GradientDrawable shape(int color, int radius) { return new GradientDrawable(); }
    Drawable focusBackground(MobileTheme theme) { return new GradientDrawable(); }
    void focus(View view) {}
    void screen() {}
    void refresh() {}
    void refresh(View view) {}

    static Bitmap qr(String text) throws WriterException {
        return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    }
}
