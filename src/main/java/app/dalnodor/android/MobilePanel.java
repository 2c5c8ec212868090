/*
 * Builds a full-screen panel that shows either in its own Dialog or, when inline, is handed to the
 * hosting FrameActivity, and supplies helpers that append themed widgets to a scrolling body. A
 * caller starts each view with screen(), which sets the title and back action and clears the body,
 * then calls builders such as row, field, tabs or fetch, which add their views to the body in call
 * order. The page counter goes up on every screen change and on close. HTTP results and popup
 * choices capture it, so current() drops them once the user has moved on. The static helpers read
 * JSON loosely and return empty values instead of null.
 */
package app.dalnodor.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import androidx.core.graphics.ColorUtils;

import java.text.DateFormat;
import java.util.Date;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class MobilePanel {
    final Activity activity;
    final MobileTheme theme;
    private final Typeface display;
    final Dialog dialog;
    final LinearLayout frame;
    private final LinearLayout bar;
    private final TextView heading;
    private View divider;
    final ScrollView scroll;
    final LinearLayout body;
    final LinearLayout footer;
    final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Action for the back button, back key and back gesture, set by screen(); when null, retreat()
     * closes the panel instead.
     */
    Runnable back;
    /**
     * Counter that screen() and closing increase; callbacks compare a saved copy against it to
     * find out whether their screen is still shown.
     */
    int page;
    final boolean inline;
    /**
     * Used only in inline mode: true while the frame is handed to the activity, so closePanel
     * detaches it at most once.
     */
    private boolean attached;

    MobilePanel(Activity activity) {
        this(activity, false);
    }

    /**
     * Builds the tree frame → bar (back button, heading) → divider → scroll → centre → content →
     * body and footer. Inline mode casts the activity to FrameActivity, so any other activity type
     * fails there with ClassCastException.
     */
    MobilePanel(Activity activity, boolean inline) {
        this.activity = activity;
        this.inline = inline;
        theme = MobileTheme.of(activity);
        display = Typeface.createFromAsset(activity.getAssets(), "fonts/BebasNeue-Regular.ttf");
        dialog = new Dialog(activity, theme.light
                ? android.R.style.Theme_Material_Light_NoActionBar
                : android.R.style.Theme_Material_NoActionBar);
        frame = new LinearLayout(activity);
        frame.setBackgroundColor(theme.bg);
        frame.setOrientation(LinearLayout.VERTICAL);
        frame.setFitsSystemWindows(true);
        bar = new LinearLayout(activity);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        frame.addView(bar);
        ImageButton button = new ImageButton(activity);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setImageDrawable(icon(R.drawable.frame_chevron_left, theme.text, 23));
        button.setContentDescription(FrameLocale.text("Back"));
        button.setOnClickListener(ignored -> retreat());
        bar.addView(button, dp(52), dp(56));
        heading = new TextView(activity);
        heading.setTextColor(theme.text);
        heading.setTextSize(30);
        heading.setTypeface(display);
        bar.addView(heading);
        divider = new View(activity);
        divider.setBackgroundColor(theme.border);
        frame.addView(divider, ViewGroup.LayoutParams.MATCH_PARENT, dp(1));
        scroll = new ScrollView(activity);
        scroll.setFillViewport(false);
        LinearLayout centre = new LinearLayout(activity);
        centre.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        scroll.addView(centre);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(18), dp(6), dp(18), dp(28));
        content.addView(body);
        footer = new LinearLayout(activity);
        footer.setOrientation(LinearLayout.VERTICAL);
        footer.setPadding(dp(18), 0, dp(18), dp(24));
        content.addView(footer);
        // Content width is capped at 1100dp; on a 1080px-wide screen at density 3, dp(1100) is
        // 3300, so the width starts at 1080.
        int displayWidth = activity.getResources().getDisplayMetrics().widthPixels;
        centre.addView(content, Math.min(displayWidth, dp(1100)), ViewGroup.LayoutParams.WRAP_CONTENT);
        // The starting width comes from the display, which can differ from the space centre really
        // gets, so the width is clamped again after each layout. The inequality check matters:
        // setLayoutParams asks for a new layout, which fires this listener again, and the check
        // ends that cycle.
        centre.addOnLayoutChangeListener((ignored, left, top, right, bottom,
                                          oldLeft, oldTop, oldRight, oldBottom) -> {
            int width = Math.min(right - left, dp(1100));
            if (width > 0 && content.getLayoutParams().width != width) {
                ViewGroup.LayoutParams layout = content.getLayoutParams();
                layout.width = width;
                content.setLayoutParams(layout);
            }
        });
        frame.addView(scroll, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if (inline) {
            // Turns off the inset fitting set above, because the inline frame is placed inside the
            // activity's own layout.
            frame.setFitsSystemWindows(false);
            attached = true;
            ((FrameActivity) activity).attachSettings(this);
            return;
        }
        dialog.setContentView(frame);
        // Handles back on key up and returns true, so the dialog's default cancel does not dismiss
        // the panel and retreat() can step back one screen.
        dialog.setOnKeyListener((ignored, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                retreat();
                return true;
            }
            return false;
        });
        if (activity instanceof FrameActivity) {
            ((FrameActivity) activity).manageProfileWindow(dialog);
        }
        // Dismissal can happen outside closePanel, so the page counter and the cleared handler
        // queue are done here for dialog mode; pending callbacks then fail current().
        dialog.setOnDismissListener(ignored -> {
            page++;
            main.removeCallbacksAndMessages(null);
            if (activity instanceof FrameActivity) {
                ((FrameActivity) activity).forgetProfileWindow(dialog);
            }
        });
        dialog.show();
        // On Android 13 and later, back gestures go through OnBackInvokedDispatcher instead of key
        // events, so they are sent to retreat() here as well.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            dialog.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::retreat);
        }
        Window window = dialog.getWindow();
        if (window != null) {
            // Stretches the dialog window to the full screen; modalBounds may shrink it again
            // later.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setStatusBarColor(theme.bg);
            window.setNavigationBarColor(theme.bg);
            // Light themes need dark system bar icons; the navigation bar flag exists only from
            // API 26.
            if (theme.light) {
                int flags = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                }
                window.getDecorView().setSystemUiVisibility(flags);
            }
        }
    }

    /**
     * Goes back one step through the current screen's back action, or closes the panel when there
     * is none.
     */
    void retreat() {
        if (back == null) {
            closePanel();
        } else {
            back.run();
        }
    }

    /**
     * Dialog mode only dismisses and leaves the cleanup to the dismiss listener. Inline mode does
     * the same cleanup here, and the attached guard makes a second call do nothing.
     */
    void closePanel() {
        if (!inline) {
            dialog.dismiss();
            return;
        }
        if (!attached) {
            return;
        }
        attached = false;
        page++;
        main.removeCallbacksAndMessages(null);
        ((FrameActivity) activity).detachSettings(this);
    }

    boolean showing() {
        return inline ? attached : dialog.isShowing();
    }

    /**
     * Turns the full-screen dialog into a centred card. Width is min(maxWidth, max(240,
     * screenWidthDp − 24)) dp: on a 360dp screen with maxWidth 520 that is 336dp. On a 200dp
     * screen the 240 floor still wins, even though it is wider than the screen. Height works the
     * same way with 245 and 28. Inline panels are left unchanged.
     */
    void modalBounds(int maxWidth, int maxHeight) {
        if (inline) {
            return;
        }
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        Configuration configuration = activity.getResources().getConfiguration();
        int width = dp(Math.min(maxWidth, Math.max(240, configuration.screenWidthDp - 24)));
        int height = dp(Math.min(maxHeight, Math.max(245, configuration.screenHeightDp - 28)));
        // Clears the window background and clips the frame to its outline, so the 20dp rounded
        // corners show.
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setLayout(width, height);
        frame.setBackground(outline(theme.surface, theme.border, 20));
        frame.setClipToOutline(true);
        window.setDimAmount(0.68f);
    }

    /**
     * Turns dp into pixels, rounded: at density 2.75, dp(18) = 49.5 → 50.
     */
    int dp(int value) {
        return Math.round(activity.getResources().getDisplayMetrics().density * value);
    }

    Drawable icon(int resource, int color, int size) {
        // mutate() keeps the tint from changing other users of the same resource drawable. Bounds
        // must be set because setCompoundDrawablesRelative uses them as given.
        Drawable drawable = activity.getDrawable(resource).mutate();
        drawable.setTint(color);
        drawable.setBounds(0, 0, dp(size), dp(size));
        return drawable;
    }

    /**
     * Row with an accent glyph at the start and a muted chevron at the end.
     */
    Button nav(String label, int glyph, Runnable action) {
        Button button = row(label, action);
        button.setCompoundDrawablePadding(dp(14));
        button.setCompoundDrawablesRelative(icon(glyph, theme.accent, 22), null,
                icon(R.drawable.frame_chevron_right, theme.muted, 16), null);
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        button.setMinHeight(dp(54));
        return button;
    }

    /**
     * Raising page and clearing the handler first stops callbacks of the previous screen from
     * drawing into the new one. An inline panel whose title is the localized "Settings" hides its
     * bar and divider, since it acts as the embedded home.
     */
    void screen(String title, Runnable back) {
        page++;
        main.removeCallbacksAndMessages(null);
        this.back = back;
        boolean embeddedHome = inline && title.equals(FrameLocale.text("Settings"));
        bar.setVisibility(embeddedHome ? View.GONE : View.VISIBLE);
        divider.setVisibility(embeddedHome ? View.GONE : View.VISIBLE);
        heading.setText(title);
        body.removeAllViews();
        footer.removeAllViews();
        scroll.scrollTo(0, 0);
    }

    // Callbacks capture the page number so they are ignored once the screen has changed.
    boolean current(int value) {
        // Also false once the panel is closed or the activity is destroyed, so late callbacks
        // never touch dead views.
        return page == value && showing() && !activity.isDestroyed();
    }

    GradientDrawable shape(int fill) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(12));
        return drawable;
    }

    /**
     * Every builder here appends to body, not to footer, at the end of whatever is already there.
     */
    TextView label(String text, int size, int color) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextColor(color);
        view.setTextSize(size);
        view.setPadding(dp(4), dp(7), dp(4), dp(7));
        body.addView(view);
        return view;
    }

    TextView section(String title) {
        TextView view = label(title, 24, theme.text);
        view.setPadding(dp(3), dp(19), dp(3), dp(6));
        view.setTypeface(display);
        return view;
    }

    /**
     * Adds a small spaced caption followed by a large title, 38sp below 760dp screen width and
     * 50sp otherwise. Only the "settings.title" key also binds the caption to "settings.caption";
     * an empty copyKey leaves the title unbound.
     */
    void pageTitle(String eyebrow, String copyKey, String title) {
        TextView caption = label(eyebrow, 10, theme.accent);
        caption.setTypeface(Typeface.DEFAULT_BOLD);
        caption.setLetterSpacing(0.21f);
        caption.setPadding(0, dp(18), 0, dp(5));
        if (copyKey.equals("settings.title")) {
            MobileCopy.bind(caption, "settings.caption", eyebrow);
        }
        TextView view = label(title, activity.getResources().getConfiguration().screenWidthDp < 760
                ? 38 : 50, theme.text);
        view.setTypeface(display);
        view.setPadding(0, 0, 0, dp(14));
        if (!copyKey.isEmpty()) {
            MobileCopy.bind(view, copyKey, title);
        }
    }

    /**
     * Adds a horizontally scrolling strip of tabs and a rule under it. A tap only reports the
     * index to choose, and the caller must rebuild the screen to move the highlight. Inactive
     * underlines use the background colour, so every cell has the same height.
     */
    void tabs(String[] labels, int active, Consumer<Integer> choose) {
        HorizontalScrollView wrap = new HorizontalScrollView(activity);
        wrap.setHorizontalScrollBarEnabled(false);
        LinearLayout strip = new LinearLayout(activity);
        wrap.addView(strip);
        body.addView(wrap);
        for (int index = 0; index < labels.length; index++) {
            int item = index;
            LinearLayout cell = new LinearLayout(activity);
            cell.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            cellParams.setMarginEnd(dp(22));
            strip.addView(cell, cellParams);
            TextView tab = new TextView(activity);
            tab.setText(labels[item]);
            tab.setTextSize(14);
            tab.setGravity(Gravity.CENTER);
            tab.setTextColor(item == active ? theme.accent : theme.muted);
            tab.setSelected(item == active);
            tab.setFocusable(true);
            tab.setPadding(dp(3), 0, dp(3), 0);
            tab.setOnClickListener(ignored -> choose.accept(item));
            cell.addView(tab, ViewGroup.LayoutParams.WRAP_CONTENT, dp(46));
            View underline = new View(activity);
            underline.setBackgroundColor(item == active ? theme.accent : theme.bg);
            cell.addView(underline, ViewGroup.LayoutParams.MATCH_PARENT, dp(2));
            if (item == active) {
                // Posted so it runs after layout, when getLeft and getWidth are valid. It centres
                // the active tab: cell left 400, strip width 360, cell width 80 gives 400 − 140 =
                // 260, and the result is clamped to at least 0.
                wrap.post(() -> {
                    int target = Math.max(0, cell.getLeft()
                            - (wrap.getWidth() - cell.getWidth()) / 2);
                    wrap.scrollTo(target, 0);
                });
            }
        }
        View rule = new View(activity);
        rule.setBackgroundColor(theme.border);
        body.addView(rule, ViewGroup.LayoutParams.MATCH_PARENT, dp(1));
    }

    /**
     * Starts from shape's 12dp corners, then replaces the radius and adds a 1dp border.
     */
    GradientDrawable outline(int fill, int stroke, int radius) {
        GradientDrawable drawable = shape(fill);
        drawable.setCornerRadius(dp(radius));
        drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    void note(String text) {
        TextView view = label(text, 15, theme.muted);
        view.setLineSpacing(dp(2), 1.0f);
    }

    /**
     * Adds a chat bubble to the given parent, not to body. Only the author's characters are bold;
     * authorPrefix and message stay plain. Own messages use the surface colour blended 14% toward
     * accent and sit at the end with a 32dp gap on the left; others sit at the start with the gap
     * on the right.
     */
    TextView bubble(LinearLayout parent, String author, String message,
                    boolean mine, String authorPrefix) {
        TextView view = new TextView(activity);
        SpannableString text = new SpannableString(author + authorPrefix + message);
        text.setSpan(new StyleSpan(Typeface.BOLD), 0, author.length(), 0);
        view.setText(text);
        view.setTextSize(15);
        view.setTextColor(theme.text);
        view.setLineSpacing(dp(2), 1.0f);
        int fill = mine ? ColorUtils.blendARGB(theme.surface, theme.accent, 0.14f)
                : theme.raised;
        view.setBackground(shape(fill));
        view.setPadding(dp(14), dp(10), dp(14), dp(10));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = mine ? Gravity.END : Gravity.START;
        params.topMargin = dp(3);
        params.bottomMargin = dp(3);
        if (mine) {
            params.leftMargin = dp(32);
        } else {
            params.rightMargin = dp(32);
        }
        parent.addView(view, params);
        return view;
    }

    /**
     * Full-width left-aligned button with a grey ripple over an outlined surface and a 5dp gap
     * below it.
     */
    Button row(String text, Runnable action) {
        Button button = new Button(activity);
        button.setText(text);
        button.setAllCaps(false);
        button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        button.setTextColor(theme.text);
        button.setTextSize(14);
        button.setPadding(dp(16), dp(8), dp(12), dp(8));
        button.setMinHeight(dp(50));
        button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x30808080), outline(theme.surface, theme.border, 8), null));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(5);
        body.addView(button, params);
        button.setOnClickListener(ignored -> action.run());
        return button;
    }

    /**
     * Same as row, but centred and tinted with the accent colour.
     */
    Button primary(String text, Runnable action) {
        Button button = row(text, action);
        button.setGravity(Gravity.CENTER);
        button.setBackgroundTintList(ColorStateList.valueOf(theme.accent));
        button.setTextColor(theme.accentText);
        return button;
    }

    /**
     * Adds a caption label and then the edit box. Single-line mode is chosen by the multi-line
     * flag in input, and setInputType comes after it, so the caller's input type is the one that
     * stays.
     */
    EditText field(String name, String value, int input) {
        label(name, 14, theme.muted);
        EditText edit = new EditText(activity);
        edit.setSingleLine((EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE & input) == 0);
        edit.setInputType(input);
        edit.setText(value);
        edit.setTextColor(theme.text);
        edit.setHintTextColor(theme.muted);
        edit.setMinHeight(dp(48));
        StateListDrawable background = new StateListDrawable();
        // State lists use the first match, so the focused entry must come before the empty state
        // set, which matches everything.
        background.addState(new int[] { android.R.attr.state_focused },
                outline(theme.surface, theme.accent, 8));
        background.addState(new int[0], outline(theme.surface, theme.border, 8));
        edit.setBackground(background);
        edit.setPadding(dp(12), dp(9), dp(12), dp(9));
        body.addView(edit);
        return edit;
    }

    CheckBox check(String text, boolean checked) {
        CheckBox choice = new CheckBox(activity);
        choice.setText(text);
        choice.setTextSize(16);
        choice.setTextColor(theme.text);
        choice.setChecked(checked);
        // The checked state is listed first for the same first-match reason; the empty set covers
        // every other state.
        choice.setButtonTintList(new ColorStateList(new int[][] {
                { android.R.attr.state_checked }, new int[0]
        }, new int[] { theme.accent, theme.muted }));
        choice.setMinHeight(dp(48));
        body.addView(choice);
        return choice;
    }

    /**
     * Shows a yes/cancel alert. The confirm action runs only if the panel is still on the screen
     * that opened the alert.
     */
    void confirm(String title, String message, String action, Runnable good) {
        int owner = page;
        managePopup(new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(FrameLocale.text("Cancel"), null)
                .setPositiveButton(action, (ignored, which) -> {
                    if (current(owner)) {
                        good.run();
                    }
                }).show());
    }

    /**
     * Passes the chosen item's index to choose, only while the opening screen is still current.
     */
    void pick(String title, String[] items, Consumer<Integer> choose) {
        int owner = page;
        managePopup(new AlertDialog.Builder(activity)
                .setTitle(title)
                .setItems(items, (ignored, which) -> {
                    if (current(owner)) {
                        choose.accept(which);
                    }
                })
                .setNegativeButton(FrameLocale.text("Cancel"), null)
                .show());
    }

    /**
     * Lets a FrameActivity track the popup along with the panel's own dialog.
     */
    void managePopup(AlertDialog window) {
        if (activity instanceof FrameActivity) {
            ((FrameActivity) activity).manageProfileWindow(window);
        }
    }

    void toast(String text) {
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Builds an HTTP callback tied to the current screen. Errors show as a toast here, while fetch
     * shows them in the body, and a null body reaches good as an empty object.
     */
    TvHttp.Result result(Consumer<JSONObject> good) {
        int owner = page;
        return (body, error) -> {
            if (!current(owner)) {
                return;
            }
            if (error != null) {
                toast(error);
                return;
            }
            good.accept(body == null ? new JSONObject() : body);
        };
    }

    /**
     * Adds a loading skeleton at the end of the body, then swaps it for the result. On error it
     * adds the message and a retry row in its place. The lambda's body parameter hides the field,
     * which is why the removal uses this.body.
     */
    void fetch(TvHttp http, String path, Runnable retry, Consumer<JSONObject> good) {
        int owner = page;
        MobileSkeleton loading = new MobileSkeleton(activity);
        body.addView(loading, ViewGroup.LayoutParams.MATCH_PARENT, dp(106));
        http.get(path, (body, error) -> {
            if (!current(owner)) {
                return;
            }
            this.body.removeView(loading);
            if (error != null) {
                note(error);
                row(FrameLocale.text("Try again"), retry);
                return;
            }
            good.accept(body == null ? new JSONObject() : body);
        });
    }

    /**
     * Reads fields as key/value pairs: json("name", "x", "n", 1) gives {"name":"x","n":1}. An odd
     * count throws ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException.
     * A JSONException, for example from NaN, is thrown again as an unchecked
     * IllegalArgumentException.
     */
    static JSONObject json(Object... fields) {
        JSONObject object = new JSONObject();
        try {
            for (int index = 0; index < fields.length; index += 2) {
                object.put((String) fields[index], fields[index + 1]);
            }
            return object;
        } catch (JSONException error) {
            throw new IllegalArgumentException(error);
        }
    }

    /**
     * Gives an empty array when the object is null or the key is missing or not an array.
     */
    static JSONArray array(JSONObject object, String key) {
        JSONArray value = object == null ? null : object.optJSONArray(key);
        return value == null ? new JSONArray() : value;
    }

    /**
     * Gives an empty object when the parent is null or the key is missing or not an object.
     */
    static JSONObject object(JSONObject value, String key) {
        JSONObject result = value == null ? null : value.optJSONObject(key);
        return result == null ? new JSONObject() : result;
    }

    /**
     * isNull is true for both a missing key and JSON null, so both give "" and never the text
     * "null".
     */
    static String string(JSONObject object, String key) {
        return object == null || object.isNull(key) ? "" : object.optString(key);
    }

    static String value(EditText edit) {
        return edit.getText().toString();
    }

    /**
     * Empty input stays empty. A timestamp above 0 is shown as a medium date and short time in the
     * display locale; otherwise the raw string is returned unchanged.
     */
    static String localTime(String value) {
        if (value.isEmpty()) {
            return "";
        }
        long timestamp = MobileParty.iso(value);
        return timestamp > 0 ? DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
                DateFormat.SHORT, FrameLocale.displayLocale()).format(new Date(timestamp)) : value;
    }
}
