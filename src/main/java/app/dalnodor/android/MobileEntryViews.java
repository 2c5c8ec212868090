/*
 * Builds the phone's entry pages in code and swaps them into one FrameLayout shell, which becomes
 * the activity's content view. A page is built into the current form column. start() or waiting()
 * replaces the form, the notice and the field lists, and field(), action(), fine() and add()
 * append to that form. end() or waiting() then hands the page to root(), which empties the shell
 * first. The notice is added once per form, at the first action() or at end(), whichever comes
 * first. draft() and restore() carry typed text, focus and the notice across a rebuild by matching
 * fields on position and caption.
 */
package app.dalnodor.android;

import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's screens before the catalog. Each screen is one page: start() opens it, field() and
 * action() fill its form in call order, and end() shows it in the shell.
 */
final class MobileEntryViews {
    final FrameActivity activity;
    Typeface heading;
    /**
     * Replaced by newForm() for every page, so builders always append to the form of the page
     * currently being built.
     */
    LinearLayout form;
    /** Callers may put their own label here; message() writes to whichever is current. */
    TextView notice;
    final FrameLayout shell;
    private final TvCatalogArt art;
    /**
     * Builders read their colours from this at call time, so views made before a later
     * appearance() keep the palette they were built with.
     */
    private MobileTheme theme;
    /**
     * The ScrollView of the page under construction; it reaches the shell only through root().
     */
    private View page;
    /**
     * Guards placeNotice() so the notice joins the form once; newForm() resets it for the next
     * page.
     */
    private boolean noticePlaced;
    /**
     * Parallel with fields: captions.get(i) labels fields.get(i) in field() call order, and
     * draft() and restore() depend on that shared index.
     */
    private final List<TextView> captions = new ArrayList<>();
    private final List<EditText> fields = new ArrayList<>();

    /**
     * The shell is installed as content at once but gets no background colour here; that waits for
     * appearance().
     */
    MobileEntryViews(FrameActivity activity, TvCatalogArt art) {
        this.activity = activity;
        this.art = art;
        theme = MobileTheme.of(activity);
        heading = Typeface.createFromAsset(activity.getAssets(), "fonts/BebasNeue-Regular.ttf");
        shell = new FrameLayout(activity);
        // The system bar insets are applied to the shell, so every page placed inside it stays
        // clear of the bars.
        shell.setFitsSystemWindows(true);
        activity.setContentView(shell);
        form = new LinearLayout(activity);
        // A notice exists before any page is started, so message() always has a view to write to.
        notice = freshNotice();
    }

    int dp(int value) {
        // Rounds to the nearest pixel: at density 2.75, dp(18) is 18 × 2.75 = 49.5, which rounds
        // to 50.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    TextView label(String text, int size, int color) {
        TextView view = new TextView(activity);
        view.setText(text);
        // The size is in scaled pixels, the TextView default unit, so it follows the user's font
        // scale.
        view.setTextSize(size);
        view.setTextColor(color);
        return view;
    }

    TextView eyebrow(String text, int size) {
        TextView view = label(text, size, theme.accent);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        // Letter spacing is in ems, so 0.2 adds a fifth of the text size between letters.
        view.setLetterSpacing(0.2f);
        return view;
    }

    /** Primary buttons are filled with the accent; the others are outlined surfaces. */
    Button button(String text, boolean primary, Runnable action) {
        Button button = new Button(activity);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(15);
        // Both the TextView and the View minimum widths are cleared so a short label is not padded
        // out to the default button width.
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        // The 48dp minimum height is set through both the TextView and the View routes so neither
        // leaves a smaller floor.
        button.setMinHeight(dp(48));
        button.setMinimumHeight(dp(48));
        button.setPadding(dp(16), dp(8), dp(16), dp(8));
        // Removes the default press elevation animation, so the flat shape does not lift when
        // pressed.
        button.setStateListAnimator(null);
        StateListDrawable background = new StateListDrawable();
        // The disabled entry must come first: StateListDrawable takes the first matching entry,
        // and the empty state set that follows matches every state.
        background.addState(new int[] { -android.R.attr.state_enabled },
                shape(theme.raised, 10, theme.border));
        background.addState(new int[0], primary ? shape(theme.accent, 10, theme.accent)
                : shape(theme.surface, 10, theme.border));
        // A translucent grey ripple drawn over the state-dependent background gives touch
        // feedback.
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x30808080), background, null));
        // The colour list follows the same first-match order, so the disabled colour is listed
        // before the catch-all.
        button.setTextColor(new ColorStateList(new int[][] {
                { -android.R.attr.state_enabled }, new int[0]
        }, new int[] { theme.muted, primary ? theme.accentText : theme.text }));
        // The clicked view is ignored; the action runs on every click, so repeated taps run it
        // repeatedly.
        button.setOnClickListener(ignored -> action.run());
        return button;
    }

    /** Appends a full-width button; the notice goes just above the first one. */
    void action(String text, boolean primary, Runnable run) {
        // The notice is placed before this button, so it sits above the first action; later
        // actions stack below both.
        placeNotice();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(8);
        form.addView(button(text, primary, run), params);
    }

    void start(String title, String detail) {
        // A plain page with no eyebrow and no scene.
        start(null, title, detail, false);
    }

    /**
     * Begins a page. With a scene, the sign-in side panel stands beside the form on tablets and
     * above it on phones; it stays outside the form, whose index 0 is the top of the header.
     */
    void start(String eyebrow, String title, String detail, boolean scene) {
        // Only widths strictly above 760dp count as tablet, so a 760dp screen gets the phone
        // layout.
        boolean tablet = activity.getResources().getConfiguration().screenWidthDp > 760;
        // The form narrows to 420dp only when a scene stands beside it; every other page is capped
        // at 460dp.
        newForm(scene && tablet ? 420 : 460);
        if (eyebrow != null) {
            TextView caption = eyebrow(eyebrow, 10);
            caption.setPadding(0, 0, 0, dp(8));
            form.addView(caption);
        }
        TextView headline = label(title, tablet ? 48 : 40, theme.text);
        headline.setTypeface(heading);
        headline.setLineSpacing(0f, 0.95f);
        form.addView(headline);
        TextView explanation = label(detail, 15, theme.muted);
        explanation.setLineSpacing(dp(2), 1f);
        explanation.setPadding(0, dp(8), 0, dp(6));
        form.addView(explanation);

        // Fill-viewport stretches a short page to screen height so the container's gravity can
        // centre the form, while a long page still scrolls.
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        LinearLayout container = new LinearLayout(activity);
        int margin = dp(tablet ? 24 : 18);
        container.setPadding(margin, margin, margin, margin);
        scroll.addView(container, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (scene && tablet) {
            container.setOrientation(LinearLayout.HORIZONTAL);
            // Zero width with weight 1 lets the scene take all the width the wrap-content form
            // leaves over.
            container.addView(new FrameScene(this, true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            LinearLayout.LayoutParams side = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            side.gravity = Gravity.CENTER_VERTICAL;
            side.setMarginStart(dp(32));
            container.addView(form, side);
        } else {
            container.setOrientation(LinearLayout.VERTICAL);
            container.setGravity(Gravity.CENTER_HORIZONTAL);
            if (scene) {
                // The phone scene gets its own 460dp column, so its width matches the form's cap
                // below it.
                LinearLayout top = column(460);
                top.addView(new FrameScene(this, false), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.bottomMargin = dp(22);
                container.addView(top, params);
            } else {
                // Without the scene the form sits in the middle of the screen.
                container.setGravity(Gravity.CENTER);
            }
            container.addView(form, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // The page is kept but not shown; fields and actions can still be appended until end()
        // passes it to root().
        page = scroll;
    }

    /**
     * A caption above a single-line input. The caption is not the hint, which callers set
     * themselves.
     */
    EditText field(String label, int inputType, int maxLength, String value) {
        TextView caption = label(label, 13, theme.muted);
        caption.setPadding(0, dp(14), 0, dp(6));
        form.addView(caption);
        EditText edit = new EditText(activity);
        // A generated id is needed so setLabelFor can tie the caption to this field for
        // accessibility services.
        edit.setId(View.generateViewId());
        caption.setLabelFor(edit.getId());
        // Called before setInputType so the caller's input type, a password one included, stays.
        edit.setSingleLine(true);
        edit.setInputType(inputType);
        // This replaces any existing filters; the length filter also applies to setText, so a
        // longer value is cut to maxLength.
        edit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
        // Next moves focus to the following field; submit() switches the last field to Done.
        edit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        edit.setText(value);
        // Puts the caret after any prefilled value.
        edit.setSelection(edit.length());
        edit.setTextSize(16);
        edit.setTextColor(theme.text);
        edit.setHintTextColor(theme.muted);
        edit.setMinHeight(dp(48));
        StateListDrawable background = new StateListDrawable();
        // The focused entry must precede the catch-all because the first matching state wins.
        background.addState(new int[] { android.R.attr.state_focused },
                shape(theme.surface, 8, theme.accent));
        background.addState(new int[0], shape(theme.surface, 8, theme.border));
        edit.setBackground(background);
        edit.setPadding(dp(12), dp(9), dp(12), dp(9));
        form.addView(edit, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Caption and field are recorded together so both lists stay index-aligned.
        captions.add(caption);
        fields.add(edit);
        return edit;
    }

    /** The keyboard's Done, or Enter on a hardware keyboard, runs the form's primary action. */
    void submit(EditText field, Runnable action) {
        field.setImeOptions(EditorInfo.IME_ACTION_DONE);
        field.setOnEditorActionListener((view, code, event) -> {
            // Soft-keyboard actions arrive with a null event; a hardware Enter arrives with a
            // KeyEvent and may carry any action code.
            boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
            // Enter arrives as a down and an up event; only the down one submits.
            if (enter && event.getAction() != KeyEvent.ACTION_DOWN) return true;
            // Returning false for other actions, such as Next, leaves them to the default
            // handling, which moves focus on.
            if (code != EditorInfo.IME_ACTION_DONE && code != EditorInfo.IME_ACTION_GO && !enter) return false;
            action.run();
            return true;
        });
    }

    /**
     * Small print appended wherever the form currently ends.
     */
    void fine(String text) {
        TextView view = label(text, 12, theme.muted);
        view.setLineSpacing(dp(2), 1f);
        view.setPadding(0, dp(14), 0, 0);
        form.addView(view);
    }

    void add(View view, int index) {
        // The index counts the form's children, so 0 puts the view above the eyebrow or headline;
        // once placed, the notice counts as a child too.
        form.addView(view, index, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    void end() {
        // If no action() has placed the notice yet, it goes at the bottom of the page.
        placeNotice();
        root(page);
    }

    /** Null or empty hides the notice; any other text shows it and scrolls it into view. */
    void message(String text) {
        TextView view = notice;
        boolean empty = text == null || text.isEmpty();
        // A null text is stored as an empty string, so draft() can always read the notice as text.
        view.setText(empty ? "" : text);
        view.setVisibility(empty ? View.GONE : View.VISIBLE);
        // Posted so the request runs after layout, when the width and height are known; the
        // enclosing ScrollView then scrolls the notice into view.
        if (!empty) view.post(() -> view.requestRectangleOnScreen(
                new Rect(0, 0, view.getWidth(), view.getHeight()), false));
    }

    /**
     * Shows a progress page at once. Its form takes the notice under the caption, so message()
     * and action() still work without start() or end().
     */
    void waiting(String text) {
        newForm(460);
        // Centres the spinner and caption horizontally within the column.
        form.setGravity(Gravity.CENTER_HORIZONTAL);
        ProgressBar progress = new ProgressBar(activity);
        progress.setIndeterminateTintList(ColorStateList.valueOf(theme.accent));
        form.addView(progress, new LinearLayout.LayoutParams(dp(44), dp(44)));
        TextView caption = label(text, 15, theme.muted);
        caption.setGravity(Gravity.CENTER);
        caption.setPadding(0, dp(14), 0, 0);
        form.addView(caption, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The gravity goes on the fresh notice that newForm() just made, before it joins the form.
        notice.setGravity(Gravity.CENTER);
        // Placed now, under the caption, so any later action() buttons stack beneath it.
        placeNotice();
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        LinearLayout container = new LinearLayout(activity);
        container.setGravity(Gravity.CENTER);
        int margin = dp(18);
        container.setPadding(margin, margin, margin, margin);
        container.addView(form, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        scroll.addView(container, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        page = scroll;
        // Unlike start(), the page is shown immediately.
        root(page);
    }

    void root(View content) {
        // Drops the previously shown page entirely; only one page is in the shell at a time.
        shell.removeAllViews();
        shell.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** The brand logo, or the theme's own logo when it has one. */
    ImageView logo() {
        TvBrandView logo = new TvBrandView(activity, art);
        // The theme is applied as the view is made, so a later appearance() does not reach this
        // logo.
        logo.apply(theme);
        return logo;
    }

    /** The small FRAME mark in the accent colour; a theme's favicon replaces it once loaded. */
    View mark() {
        ImageView mark = new ImageView(activity);
        mark.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        if (!theme.favicon.isEmpty()) art.bind(mark, theme.favicon, "");
        // When the theme has no favicon, or bind() has not set a drawable yet, the bundled mark is
        // used instead.
        if (mark.getDrawable() == null) {
            // mutate() gives this copy its own state, so tinting it does not recolour other uses
            // of the same drawable.
            Drawable bundled = activity.getDrawable(R.drawable.frame_mark).mutate();
            bundled.setTint(theme.accent);
            mark.setImageDrawable(bundled);
        }
        return mark;
    }

    /** A new drawable per call, with a 1dp stroke; a stroke colour of 0 draws nothing. */
    GradientDrawable shape(int fill, int radius, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        // Both the radius and the stroke width are in dp, converted per call.
        drawable.setCornerRadius(dp(radius));
        drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    /** Takes the current palette for the shell and the system bars. */
    void appearance() {
        // Refreshes the cached theme; only views built after this call pick up the new colours.
        theme = MobileTheme.of(activity);
        shell.setBackgroundColor(theme.bg);
        Window window = activity.getWindow();
        window.setStatusBarColor(theme.bg);
        window.setNavigationBarColor(theme.bg);
        // Light themes need dark status and navigation bar icons; dark ones clear the flags.
        int flags = 0;
        if (theme.light) {
            flags = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            // The light navigation bar flag is only used from API level 26 (Build.VERSION_CODES.O)
            // up.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        // Sets the whole system UI flag value, so any flag not listed here is cleared.
        window.getDecorView().setSystemUiVisibility(flags);
    }

    /** True when the palette differs from the one the last appearance() took. */
    boolean paletteChanged() {
        // Only compares; the cached theme changes only through appearance().
        return !theme.sameAppearance(MobileTheme.of(activity));
    }

    /** What was typed on the current page, the focused field and the notice. */
    Draft draft() {
        List<String> names = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        // Stays at -1 when no field holds focus, so restore() then focuses nothing.
        int focused = -1;
        int selection = -1;
        for (int index = 0; index < fields.size(); index++) {
            EditText field = fields.get(index);
            names.add(captions.get(index).getText().toString());
            texts.add(field.getText().toString());
            if (field.hasFocus()) {
                focused = index;
                selection = field.getSelectionEnd();
            }
        }
        // A hidden notice is saved as an empty message, so restore() has nothing to show for it.
        String message = notice.getVisibility() == View.VISIBLE ? notice.getText().toString() : "";
        return new Draft(names, texts, focused, selection, message);
    }

    /**
     * Fills the rebuilt page's fields whose captions match the draft's in the same place. It never
     * submits.
     */
    void restore(Draft draft) {
        if (draft == null) return;
        // Stops at the shorter of the two field lists.
        for (int index = 0; index < fields.size() && index < draft.texts.size(); index++) {
            // A field whose caption differs at the same index keeps its new value, so text never
            // lands in a field with a different caption.
            if (!captions.get(index).getText().toString().equals(draft.captions.get(index))) continue;
            EditText field = fields.get(index);
            field.setText(draft.texts.get(index));
            field.setSelection(field.length());
            if (index == draft.focused) {
                // The selection is clamped: a saved 9 on a 5-character field becomes 5.
                field.setSelection(Math.min(Math.max(0, draft.selection), field.length()));
                field.requestFocus();
            }
        }
        // The saved notice returns only if the rebuilt page is not already showing a notice of its
        // own.
        if (!draft.notice.isEmpty() && notice.getVisibility() != View.VISIBLE) message(draft.notice);
    }

    /** Kept only across a rebuild of the same screen, never in saved state. */
    static final class Draft {
        private final List<String> captions;
        private final List<String> texts;
        private final int focused;
        private final int selection;
        private final String notice;

        private Draft(List<String> captions, List<String> texts, int focused, int selection, String notice) {
            this.captions = captions;
            this.texts = texts;
            this.focused = focused;
            this.selection = selection;
            this.notice = notice;
        }
    }

    /** Each page has its own form, fields and notice; nothing of the last page carries over. */
    private void newForm(int maxDp) {
        // The previous page's form and notice are discarded; message() then writes to the new
        // notice.
        form = column(maxDp);
        notice = freshNotice();
        noticePlaced = false;
        captions.clear();
        fields.clear();
    }

    private TextView freshNotice() {
        TextView view = label("", 14, theme.accent);
        view.setVisibility(View.GONE);
        // Polite live-region updates let screen readers announce a new message without
        // interrupting speech.
        view.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        view.setPadding(0, dp(12), 0, dp(4));
        return view;
    }

    private void placeNotice() {
        if (noticePlaced) return;
        noticePlaced = true;
        form.addView(notice, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** A vertical column no wider than maxDp, so forms keep a readable width on tablets. */
    private LinearLayout column(int maxDp) {
        LinearLayout column = new LinearLayout(activity) {
            @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Caps the width and forces it: offered 600dp with maxDp 460, the column measures
                // exactly 460dp; offered 360dp, it takes all 360dp, even when its content is
                // narrower.
                int width = Math.min(MeasureSpec.getSize(widthMeasureSpec), dp(maxDp));
                super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
            }
        };
        column.setOrientation(LinearLayout.VERTICAL);
        return column;
    }
}
