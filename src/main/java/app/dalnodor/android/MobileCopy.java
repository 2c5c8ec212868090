/*
 * Keeps published replacements for interface text and applies them to registered TextViews, with
 * an in-place editor that only one activity holds at a time. bind records each view's key,
 * fallback text and first pixel size in a weak map; render then applies the matching entry from
 * the shared published JSON, and decorate adds or removes the pencil affordance. A Feed restores
 * the cached JSON from preferences once, then polls /api/site-text every 60 seconds. Both load and
 * a successful publish replace entries, persist them and re-render every bound view, and the
 * shared requestNumber makes a poll that started before a publish stale.
 */
package app.dalnodor.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import java.util.Arrays;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

final class MobileCopy {
    /**
     * The active editor, or null when editing is off; its host is compared with each view's
     * context so only views of that activity get pencils and edit actions.
     */
    private static Editor editing;
    /**
     * Weak keys let destroyed views drop out without unbinding; the Label carries what render and
     * decorate need to redraw a view after the JSON changes.
     */
    private static final WeakHashMap<TextView, Label> labels = new WeakHashMap<>();
    /**
     * Compound drawables saved the first time a view is decorated, so the pencil can be swapped
     * out and the view's own icons put back when editing ends.
     */
    private static final WeakHashMap<TextView, Drawable[]> originalIcons = new WeakHashMap<>();
    /**
     * Server JSON mapping each key to an entry with body, style and revision; a missing entry or a
     * JSON-null body means the source text is shown.
     */
    private static JSONObject published;
    /**
     * Bumped by each poll and by each successful publish; a poll response is applied only if no
     * later bump happened, so an older GET cannot overwrite a newer publish.
     */
    private static long requestNumber;

    /**
     * Ignored when the editor belongs to another activity, so a finishing activity does not end
     * editing that started elsewhere; redecorating every label then strips pencils and listeners.
     */
    static void clearEditor(FrameActivity activity) {
        if (editing == null || editing.host != activity) return;
        editing = null;
        labels.forEach(MobileCopy::decorate);
    }

    /**
     * Returns true when edit mode was just turned on, false when it was turned off. Turned on here,
     * it ends in another activity.
     */
    static boolean toggle(FrameActivity activity, TvHttp http) {
        // A second call from the same activity switches editing off; a call from a different
        // activity replaces that activity's editor, which moves the pencils to this activity's
        // views.
        if (editing != null && editing.host == activity) {
            clearEditor(activity);
            return false;
        }
        editing = new Editor(activity, http);
        labels.forEach(MobileCopy::decorate);
        Toast.makeText(activity, FrameLocale.text("Press and hold text with a pencil to edit it."), Toast.LENGTH_LONG).show();
        return true;
    }

    /**
     * Views outside the editing activity, or bound with an empty key, take the first branch, which
     * only acts on views decorated before. Otherwise the end drawable becomes a 14dp pencil tinted
     * with the theme accent, while the start, top and bottom icons are kept.
     */
    private static void decorate(TextView view, Label label) {
        if (editing == null || editing.host != view.getContext() || label.key.isEmpty()) {
            if (!originalIcons.containsKey(view)) return;
            Drawable[] icons = originalIcons.remove(view);
            view.setCompoundDrawablesRelative(icons[0], icons[1], icons[2], icons[3]);
            view.setOnLongClickListener(null);
            view.setOnTouchListener(null);
            view.setLongClickable(false);
            ViewCompat.setAccessibilityDelegate(view, null);
            return;
        }
        // Saved only once, because a later call would capture the pencil itself as the original.
        if (!originalIcons.containsKey(view)) {
            originalIcons.put(view, view.getCompoundDrawablesRelative().clone());
        }
        Drawable[] icons = originalIcons.get(view);
        Drawable pencil = view.getContext().getDrawable(R.drawable.frame_pencil).mutate();
        int size = Math.round(14f * view.getResources().getDisplayMetrics().density);
        pencil.setBounds(0, 0, size, size);
        pencil.setTint(MobileTheme.of(editing.host).accent);
        view.setCompoundDrawablesRelative(icons[0], icons[1], pencil, icons[3]);
        view.setOnTouchListener((v, event) -> {
            if (editing == null || editing.host != view.getContext()) return false;
            // The touch target is at least 32dp wide, measured in from the end padding edge, so it
            // is larger than the 14dp icon; at density 2 the pencil is 28px and the target 64px.
            float hit = Math.max(size, Math.round(32f * view.getResources().getDisplayMetrics().density));
            boolean drawableTouched = view.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL
                ? event.getX() < view.getPaddingLeft() + hit
                : event.getX() > view.getWidth() - view.getPaddingRight() - hit;
            // Touches outside the target fall through to normal text handling; inside it every
            // event is consumed and the editor opens only on release.
            if (!drawableTouched) return false;
            if (event.getActionMasked() == MotionEvent.ACTION_UP) edit(view, label, editing);
            return true;
        });
        view.setOnLongClickListener(v -> {
            if (editing != null && editing.host == view.getContext()) {
                edit(view, label, editing);
                return true;
            }
            return false;
        });
        // Gives screen readers a labelled long-click action, which reaches the long-click listener
        // above.
        ViewCompat.setAccessibilityDelegate(view, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.addAction(new AccessibilityNodeInfoCompat.AccessibilityActionCompat(
                    AccessibilityNodeInfoCompat.ACTION_LONG_CLICK, FrameLocale.text("Edit published text")));
            }
        });
    }

    /**
     * Edits the current entry's body and style. revision comes from that entry, or 0 when there is
     * none, and is sent back with the change so the server can report a conflicting edit.
     */
    private static void edit(TextView view, Label label, Editor editor) {
        JSONObject current = published == null ? null : published.optJSONObject(label.key);
        long revision = current == null ? 0 : current.optLong("revision");
        String style = current == null ? "default" : current.optString("style", "default");
        MobileEntryViews views = editor.host.entryViews();
        LinearLayout layout = new LinearLayout(editor.host);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(views.dp(20), views.dp(12), views.dp(20), 0);
        EditText input = new EditText(editor.host);
        input.setText(label.sourceText(current));
        input.setContentDescription(FrameLocale.text("Published text"));
        // Input is capped at 1000 characters.
        input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(1000) });
        layout.addView(input);
        Spinner styles = new Spinner(editor.host);
        // This order must match the spinner labels below and the size table in updatePreview,
        // because the same index is used for all three.
        String[] values = { "default", "h1", "h2", "h3", "body", "small" };
        styles.setContentDescription(FrameLocale.text("Text size"));
        styles.setAdapter(new ArrayAdapter<>(editor.host, android.R.layout.simple_spinner_dropdown_item, new String[] {
            FrameLocale.text("Default size"), FrameLocale.text("Heading 1"), FrameLocale.text("Heading 2"),
            FrameLocale.text("Heading 3"), FrameLocale.text("Plain text"), FrameLocale.text("Small text")
        }));
        // A missing or unknown style gives indexOf -1, which is clamped to 0, the default size;
        // "h2" selects index 2.
        styles.setSelection(Math.max(0, Arrays.asList(values).indexOf(style)));
        layout.addView(styles);
        TextView preview = views.label("", 16, MobileTheme.of(editor.host).text);
        layout.addView(views.eyebrow(FrameLocale.text("LIVE PREVIEW"), 9));
        layout.addView(preview);
        Runnable updatePreview = () -> {
            preview.setText(input.getText().toString());
            int selected = Math.max(0, styles.getSelectedItemPosition());
            // These sizes in sp match those in render, so Heading 2 at index 2 gives 27; index 0
            // previews at the label's original pixel size instead.
            int sp = new int[] { 0, 34, 27, 22, 16, 13 }[selected];
            if (sp == 0) preview.setTextSize(TypedValue.COMPLEX_UNIT_PX, label.pixels);
            else preview.setTextSize(sp);
        };
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updatePreview.run();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        styles.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
                updatePreview.run();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        updatePreview.run();
        // Publish and Restore default get null listeners here and real ones after show, set
        // directly on the buttons so a click no longer closes the dialog; it stays open for
        // validation errors and while the request runs.
        AlertDialog dialog = new AlertDialog.Builder(editor.host)
            .setTitle(FrameLocale.text("Edit interface text"))
            .setMessage(FrameLocale.text("Saved changes are visible to everyone."))
            .setView(layout)
            .setPositiveButton(FrameLocale.text("Publish"), null)
            .setNegativeButton(FrameLocale.text("Cancel"), null)
            .setNeutralButton(FrameLocale.text("Restore default"), null)
            .create();
        editor.host.manageProfileWindow(dialog);
        dialog.show();
        // true restores the default by sending a JSON null body with the default style; false
        // publishes the trimmed text with the selected style.
        Consumer<Boolean> submit = restoreDefault -> {
            // Does nothing once editing has ended or passed to another editor, or once the dialog
            // is gone.
            if (editor != editing || !dialog.isShowing()) return;
            String body = input.getText().toString().trim();
            if (!restoreDefault && body.isEmpty()) {
                input.setError(FrameLocale.text("Enter text to publish."));
                return;
            }
            JSONObject payload = new JSONObject();
            try {
                payload.put("key", label.key).put("body", restoreDefault ? JSONObject.NULL : body)
                    .put("style", restoreDefault ? "default" : values[styles.getSelectedItemPosition()])
                    .put("revision", revision);
            } catch (JSONException ignored) {
                return;
            }
            // Both submit buttons stay disabled until the response arrives; Cancel stays usable.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(false);
            editor.http.put("/api/site-text", payload, (data, error) -> {
                // A response that arrives after editing ended or the dialog closed is dropped.
                if (editing != editor || !dialog.isShowing()) return;
                if (error != null) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(true);
                    input.setError(error);
                    JSONObject errorObject = data == null ? null : data.optJSONObject("error");
                    // On a revision conflict the dialog closes and everything is reloaded, so
                    // reopening the editor starts from the newer revision.
                    if (errorObject != null && "TEXT_CONFLICT".equals(errorObject.optString("code"))) {
                        dialog.dismiss();
                        Toast.makeText(editor.host, error, Toast.LENGTH_LONG).show();
                        load(editor.host, editor.http);
                    }
                    return;
                }
                // A reply without the matching key is not stored; the whole set is reloaded
                // instead.
                if (data == null || !label.key.equals(data.optString("key"))) {
                    dialog.dismiss();
                    load(editor.host, editor.http);
                    return;
                }
                if (published == null) published = new JSONObject();
                // Invalidates any poll started before this publish, whose older data would
                // otherwise overwrite this entry.
                requestNumber++;
                try { published.put(label.key, data); } catch (JSONException ignored) {}
                editor.host.getSharedPreferences("frame-appearance", Context.MODE_PRIVATE)
                    .edit().putString("interface-copy", published.toString()).apply();
                labels.forEach(MobileCopy::render);
                dialog.dismiss();
            });
        };
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(click -> submit.accept(false));
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(click -> submit.accept(true));
    }

    /**
     * Reads the cache only when nothing is loaded yet; unreadable JSON yields an empty map.
     */
    private static void restore(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("frame-appearance", Context.MODE_PRIVATE);
        if (published == null) {
            try { published = new JSONObject(preferences.getString("interface-copy", "{}")); }
            catch (JSONException ignored) { published = new JSONObject(); }
        }
    }

    private static void load(Context context, TvHttp http) {
        // The prefix increment gives this request its own number; if a later load or publish
        // changes requestNumber, this response is skipped.
        long requested = ++requestNumber;
        http.get("/api/site-text", (data, error) -> {
            if (error != null || data == null || requested != requestNumber) return;
            // Identical data skips the write and the re-render.
            if (published != null && data.toString().equals(published.toString())) return;
            published = data;
            context.getSharedPreferences("frame-appearance", Context.MODE_PRIVATE)
                .edit().putString("interface-copy", data.toString()).apply();
            labels.forEach(MobileCopy::render);
        });
    }

    static void bind(TextView view, String key, String source) {
        bind(view, key, source, false);
    }

    /**
     * Rebinding keeps the pixel size from the first bind, since the view's current size may
     * already come from a style; a 14px label rendered as h1 keeps 14px as its fallback.
     */
    static void bind(TextView view, String key, String source, boolean uppercaseDefault) {
        Label existing = labels.get(view);
        Label label = new Label(key, source, existing == null ? view.getTextSize() : existing.pixels, uppercaseDefault);
        labels.put(view, label);
        render(view, label);
        decorate(view, label);
    }

    /**
     * generated marks fallback source text rather than a published body; it decides localization
     * and uppercasing in displayText.
     */
    private static void render(TextView view, Label label) {
        JSONObject entry = published == null ? null : published.optJSONObject(label.key);
        String text = label.sourceText(entry);
        boolean generated = entry == null || entry.isNull("body");
        view.setText(label.displayText(text, generated));
        // Missing or unknown styles, including "default", map to 0 and restore the original pixel
        // size, undoing an earlier style.
        int sp = switch (entry == null ? "" : entry.optString("style")) {
            case "h1" -> 34;
            case "h2" -> 27;
            case "h3" -> 22;
            case "body" -> 16;
            case "small" -> 13;
            default -> 0;
        };
        if (sp > 0) view.setTextSize(sp);
        else view.setTextSize(TypedValue.COMPLEX_UNIT_PX, label.pixels);
    }

    private record Label(String key, String source, float pixels, boolean uppercaseDefault) {
        /**
         * A missing entry or a JSON-null body falls back to source.
         */
        String sourceText(JSONObject entry) {
            return entry == null || entry.isNull("body") ? source : entry.optString("body", source);
        }

        /**
         * Published text is localized whenever the key is non-empty; uppercasing applies only to
         * fallback text of labels bound with uppercaseDefault.
         */
        String displayText(String text, boolean generated) {
            // Default text of hero.* keys is shown without localization.
            if (!key.isEmpty() && (!generated || !key.startsWith("hero.")))
                text = FrameLocale.text(text);
            if (generated && uppercaseDefault)
                text = text.toUpperCase(FrameLocale.displayLocale());
            return text;
        }
    }

    /**
     * Pairs the activity that owns edit mode with the client used for publishing and reloading.
     */
    private static final class Editor {
        final FrameActivity host;
        final TvHttp http;

        Editor(FrameActivity host, TvHttp http) {
            this.host = host;
            this.http = http;
        }
    }

    /**
     * Schedules polling on the main looper and keeps the application context rather than the one
     * passed in.
     */
    static final class Feed {
        private final Handler clock = new Handler(Looper.getMainLooper());
        private final Runnable refresh = this::refresh;
        private final Context context;
        private final TvHttp http;

        Feed(Context context, TvHttp http) {
            this.context = context.getApplicationContext();
            this.http = http;
            restore(this.context);
        }

        /**
         * Removing any pending refresh first keeps repeated start calls from stacking timers; the
         * first load then runs at once.
         */
        void start() {
            stop();
            refresh();
        }

        void stop() {
            clock.removeCallbacks(refresh);
        }

        /**
         * Each refresh schedules the next one 60 seconds later until stop is called.
         */
        private void refresh() {
            load(context, http);
            clock.postDelayed(refresh, 60_000);
        }
    }
}
