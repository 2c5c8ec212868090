/*
 * Adapts the shared source-settings panel for a TV remote. Buttons and checkboxes get focus-state
 * backgrounds and colors. Each text field becomes a row that opens an edit dialog, and that dialog
 * mirrors its text into a hidden `EditText` that the base panel reads. `load` fetches the
 * household, lets `TvActivity` accept it, and hands the listing to `MobileSources`. Every network
 * callback first checks that `profile` is still the active source profile and that
 * `recoverSourceAccess` did not take the response, and otherwise drops it. A successful save
 * reloads the panel through `saved`.
 */
package app.dalnodor.android;

import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * The playback-source manager on the TV: the shared {@link SourceSettingsPanel} with focusable rows
 * and dialog-based text entry.
 */
final class TvSources extends SourceSettingsPanel {
    private final TvActivity tv;
    private final TvEntryViews ui;
    /**
     * The popup registered last through `managePopup`; `closePanel` dismisses it.
     */
    private AlertDialog popup;

    TvSources(TvActivity tv, TvEntryViews ui, JSONObject home, JSONObject profile, TvHttp http) {
        super(tv, home, profile, http, false);
        this.tv = tv;
        this.ui = ui;
        modalBounds(580, 520);
        // The panel's dialog takes the activity's system UI flags.
        dialog.getWindow().getDecorView().setSystemUiVisibility(tv.getWindow().getDecorView().getSystemUiVisibility());
        // Resizes the panel when the keyboard opens, so focused controls stay reachable.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    void load(boolean configured) {
        // Nothing is fetched for a profile that is no longer the active source profile.
        if (!tv.activeSourceProfile(profile)) {
            return;
        }
        // The loading screen appears only when the panel is open; otherwise the fetch still runs
        // so the household can be accepted.
        if (showing()) {
            screen(FrameLocale.text("Your sources"), null);
            note(FrameLocale.text("Loading sources…"));
        }
        http.get("/api/household?view=mobile", (response, error) -> {
            if (!tv.activeSourceProfile(profile) || tv.recoverSourceAccess(response)) {
                return;
            }
            if (error == null && response != null) {
                // The list is rendered only when the activity accepts the household and the panel
                // is open.
                if (tv.acceptSourceHousehold(response, configured) && showing()) {
                    updateHousehold(response);
                    new MobileSources(this).list();
                }
                return;
            }
            if (showing()) {
                screen(FrameLocale.text("Your sources"), null);
                // A failure with no error text gets a generic message.
                note(error == null ? FrameLocale.text("Couldn’t load your sources.") : error);
                // The retry row reloads with the same `configured` flag and takes focus so the
                // remote lands on it.
                ui.focus(row(FrameLocale.text("Try again"), () -> load(configured)));
            }
        });
    }

    /** Header with the profile-source picker. */
    @Override
    void sourcesHeader() {
        // Builds parallel `ids` and `names` lists. Index 0 is the empty id, shown as all household
        // sources. Sources that are plan-locked or have no id cannot be chosen.
        screen(FrameLocale.text("Your sources"), null);
        String current = string(profile, "source_id");
        String currentName = FrameLocale.text("All household sources");
        ArrayList<String> ids = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        ids.add("");
        names.add(currentName);
        for (JSONObject source : TvCatalog.objects(array(home, "sources"))) {
            String id = string(source, "id");
            String name = string(source, "name");
            // The name is matched before the lock check, so a locked current source still shows by
            // name in the header even though it is not in the list.
            if (id.equals(current)) currentName = name;
            if (!source.optBoolean("plan_locked") && !id.isEmpty()) {
                ids.add(id);
                names.add(name);
            }
        }
        Button picker = row(FrameLocale.format("Profile source · {0}", currentName), () -> pick(FrameLocale.text("Profile source"),
                names.toArray(new String[0]), index -> {
                    String next = ids.get(index);
                    // Sends a request only when the choice changed. Picking index 0 sends JSON
                    // null for `source_id`.
                    if (!next.equals(current)) http.patch("/api/profiles", json("profileId",
                            profile.optString("id"), "source_id", next.isEmpty() ? JSONObject.NULL : next), afterSourceSave());
                }));
        ui.focus(picker);
    }

    @Override void focusSourceControl(View target) {
        Object tag = target.getTag();
        // A field's hidden `EditText` carries its visible row `Button` as a tag, so focus goes to
        // the row instead of the hidden input.
        ui.focus(tag instanceof Button ? (Button) tag : target);
    }
    @Override void localRefreshRequested() { tv.refreshLocalSource(profile); }
    @Override void saved() { load(true); }

    @Override
    TvHttp.Result afterSourceSave() {
        // Keep the panel's actions disabled until the save's outcome is known.
        setActionsEnabled(body, false);
        // Captures `page` so a late error is shown only while `current(generation)` still holds
        // for it.
        int generation = page;
        return (result, error) -> {
            if (!tv.activeSourceProfile(profile) || tv.recoverSourceAccess(result)) return;
            // A successful save reloads the panel through `saved`.
            if (error == null) saved();
            else {
                if (current(generation)) {
                    setActionsEnabled(body, true);
                    note(error);
                    toast(error);
                }
            }
        };
    }

    @Override
    TvHttp.Result result(Consumer<JSONObject> done) {
        // Wraps the base result so a payload is dropped once the profile is inactive or
        // `recoverSourceAccess` takes it.
        TvHttp.Result result = super.result(done);
        return (payload, error) -> {
            if (!tv.activeSourceProfile(profile) || tv.recoverSourceAccess(payload)) return;
            result.complete(payload, error);
        };
    }

    /** Enables or disables every clickable leaf view under {@code group}. */
    private void setActionsEnabled(ViewGroup group, boolean enabled) {
        for (int index = 0; index < group.getChildCount(); index += 1) {
            View child = group.getChildAt(index);
            // Only leaf views change; the nested groups themselves stay enabled.
            if (child instanceof ViewGroup) setActionsEnabled((ViewGroup) child, enabled);
            else if (child.isClickable()) child.setEnabled(enabled);
        }
    }

    @Override
    Button row(String text, Runnable action) {
        Button button = super.row(text, action);
        button.setTextSize(17);
        button.setFocusable(true);
        button.setBackground(ui.focusBackground(theme));
        // Text turns to the accent-text color while the row has focus.
        button.setTextColor(new ColorStateList(new int[][]{{android.R.attr.state_focused}, {}},
                new int[]{theme.accentText, theme.text}));
        return button;
    }

    @Override
    Button primary(String text, Runnable action) {
        // Primary actions on the TV share the plain row style.
        return row(text, action);
    }

    @Override
    CheckBox check(String text, boolean checked) {
        CheckBox box = super.check(text, checked);
        box.setBackground(ui.focusBackground(theme));
        box.setTextColor(new ColorStateList(new int[][]{{android.R.attr.state_focused}, {}},
                new int[]{theme.accentText, theme.text}));
        return box;
    }

    // Each text field is shown as a row with its current value; activating the row opens an edit
    // dialog. The hidden EditText returned to the base panel keeps the value in sync.
    @Override
    EditText field(String hint, String value, int inputType) {
        EditText edit = makeInput(hint, value, inputType);
        // Masks out the variation bits, because `inputType` also carries the class. For example,
        // `TYPE_CLASS_TEXT` with `TYPE_TEXT_VARIATION_PASSWORD` counts as secret.
        boolean secret = (inputType & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_PASSWORD;
        Button row = row(hint, () -> editField(hint, edit, inputType, secret));
        row.setMaxLines(2);
        row.setEllipsize(TextUtils.TruncateAt.END);
        // Links the hidden field to its row for `editField` and `focusSourceControl`.
        edit.setTag(row);
        updateField(row, hint, value, secret);
        // Only the hidden field goes back to the base panel; the visible row is added by `row`.
        return edit;
    }

    private EditText makeInput(String hint, String value, int inputType) {
        EditText edit = new EditText(tv);
        edit.setSingleLine(true);
        edit.setInputType(inputType);
        edit.setText(value);
        edit.setSelection(edit.length());
        edit.setContentDescription(hint);
        // Autofill is off from Android O on.
        edit.setSaveEnabled(false); // no view-state restoration onto a field the base panel reads
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) edit.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        return edit;
    }

    private void updateField(Button row, String hint, String value, boolean secret) {
        // An empty value shows just the hint. A secret shows "Entered" instead of its text, for
        // example "Password · Entered".
        String shown = value.isEmpty() ? "" : (secret ? FrameLocale.text("Entered") : value);
        row.setText(shown.isEmpty() ? hint : hint + " · " + shown);
    }

    private void editField(String hint, EditText target, int inputType, boolean secret) {
        Button row = (Button) target.getTag();
        // The value at open time, kept so Cancel can restore both the hidden field and the row
        // label.
        String original = value(target);
        EditText edit = makeInput(hint, original, inputType);
        FrameLayout frame = new FrameLayout(tv);
        frame.setPadding(dp(20), dp(5), dp(20), 0);
        frame.addView(edit);
        // The keyboard's action matches the positive button's label: Done for secrets, Next
        // otherwise.
        edit.setImeOptions(secret ? EditorInfo.IME_ACTION_DONE : EditorInfo.IME_ACTION_NEXT);
        edit.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Mirror the dialog's text into the hidden field and the row label.
                target.setText(s);
                updateField(row, hint, s.toString(), secret);
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(tv,
                theme.light ? android.R.style.Theme_Material_Light_Dialog_Alert : android.R.style.Theme_Material_Dialog_Alert)
                .setTitle(hint).setView(frame)
                .setNegativeButton(FrameLocale.text("Cancel"), (d, w) -> {
                    target.setText(original);
                    updateField(row, hint, original, secret);
                })
                .setPositiveButton(FrameLocale.text(secret ? "Done" : "Next"), (d, w) -> {
                    // Move focus to the control below the edited row.
                    View next = row.focusSearch(View.FOCUS_DOWN);
                    // Posted so the focus move runs after the click handling finishes.
                    if (next != null) row.post(() -> ui.focus(next));
                });
        // The dialog is created before the editor listener is set, so the listener can reach its
        // positive button.
        AlertDialog dialog = builder.create();
        // IME Next/Done and the Enter key confirm via the positive button; Enter key-down is consumed
        // and the click fires on key-up.
        edit.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                return true;
            }
            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                }
                return true; // consume enter-DOWN as well
            }
            return false;
        });
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();
        // Registers the dialog so `closePanel` can dismiss it.
        managePopup(dialog);
        edit.requestFocus();
    }

    /** Tracks the open popup so {@link #closePanel} can dismiss it. */
    @Override
    void managePopup(AlertDialog popup) {
        this.popup = popup;
        popup.setOnDismissListener(dialog -> {
            // Clears the field only if this popup is still the tracked one, so an older popup
            // closing late does not forget a newer one.
            if (this.popup == popup) this.popup = null;
        });
    }

    @Override
    void closePanel() {
        // Closes any open edit or pick popup before the base panel closes, then empties `body`.
        if (popup != null) popup.dismiss();
        super.closePanel();
        body.removeAllViews();
    }
}
