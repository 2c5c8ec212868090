/*
 * Builds a category-group settings UI for one profile inside a parent layout, redrawing a single
 * body column for each screen: a list of groups, an editor for one group, and a category picker
 * for an enabled group. Group definitions come from a settings object read from the profile. Group
 * edits send a full copy of that object in a profile patch, while category assignment is posted
 * one category at a time. After either request succeeds, the personal collection is invalidated
 * and read again, so overlays and the changed callback follow the new state. One busy flag blocks
 * clicks and new requests until the reread answers or a request fails, and on TV activities focus
 * returns to a tagged view after each redraw.
 */
package app.dalnodor.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lives entirely inside the given parent, and each screen method replaces the whole body.
 */
final class MobileCategoryGroupSettings {
    private final Activity activity;
    private final MobileTheme theme;
    private final boolean tv;
    private final JSONObject profile;
    private final TvCatalog.Host host;
    private final MobileCollections personal;
    private final LinearLayout body;
    private final Consumer<JSONObject> changed;
    /**
     * Only categories whose source_id is in the given sources, sorted by name ignoring case.
     */
    private final List<JSONObject> categories = new ArrayList<>();
    /**
     * Per-category overlay objects keyed by category_id, rebuilt from each reread state.
     */
    private final Map<String, JSONObject> overlays = new HashMap<>();
    /**
     * Current categoryGroups configuration, replaced after each successful save with what the
     * server returned.
     */
    private JSONObject settings;
    /**
     * Recreated by every screen() call, so callbacks that finish later write to whichever screen
     * is showing.
     */
    private TextView status;
    /**
     * Set when a request starts and cleared on request error or when the following reread answers,
     * whatever its result.
     */
    private boolean busy;

    MobileCategoryGroupSettings(Activity activity, JSONObject profile,
                                TvCatalog.Host host, MobileCollections personal,
                                LinearLayout parent, List<JSONObject> categories,
                                Set<String> sources, JSONObject playback,
                                Consumer<JSONObject> changed) {
        this.activity = activity;
        this.profile = profile;
        this.host = host;
        this.personal = personal;
        this.changed = changed;
        theme = MobileTheme.of(activity);
        tv = activity instanceof TvActivity;
        settings = CategoryGroups.configuration(profile);
        for (JSONObject category : categories) {
            if (sources.contains(category.optString("source_id"))) this.categories.add(category);
        }
        // Sorting once here keeps both the counts and the picker in name order without sorting on
        // each render.
        this.categories.sort((a, b) -> a.optString("name").compareToIgnoreCase(b.optString("name")));
        // Overlays must be loaded before index() renders, because the counts read them.
        adopt(playback);
        // The body has to be attached before index(), since screen() clears and fills it.
        body = column();
        parent.addView(body);
        index();
    }

    /**
     * Clearing first drops overlays the new state no longer has, and a later item with the same
     * category_id replaces an earlier one.
     */
    private void adopt(JSONObject playback) {
        overlays.clear();
        for (JSONObject item : TvCatalog.objects(playback.optJSONArray("overlays"))) {
            overlays.put(item.optString("category_id"), item);
        }
    }

    /**
     * The Back button appears only when a return action is given, so the index screen has none.
     */
    private void screen(String title, Runnable up) {
        body.removeAllViews();
        if (up != null) body.addView(button(FrameLocale.text("Back"), "groups-back", up), params(44));
        TextView label = text(title, 21, theme.text);
        label.setPadding(0, dp(12), 0, dp(8));
        body.addView(label);
        status = text("", 13, theme.text);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        body.addView(status);
    }

    private void index() {
        screen(FrameLocale.text("Category groups"), null);
        Switch enabled = toggle(FrameLocale.text("Grouped categories"),
                settings.optBoolean("enabled", true), "grouping-enabled");
        body.addView(enabled, params(48));
        // While busy, the switch has already flipped on screen, so it is set back to the stored
        // value instead of starting a second save.
        enabled.setOnCheckedChangeListener((button, value) -> {
            if (busy) { button.setChecked(settings.optBoolean("enabled", true)); return; }
            JSONObject changes = CategoryGroups.copy(settings);
            put(changes, "enabled", value);
            // Both outcomes rebuild the index, so after a failure the switch shows the stored
            // value again. The failure callback runs before the error text is set, so the message
            // lands on the new screen's status view.
            save(changes, () -> { index(); focus("grouping-enabled"); },
                    () -> { index(); focus("grouping-enabled"); });
        });
        note(FrameLocale.text("Group categories by provider tag or organize them yourself."));
        note(FrameLocale.text("Turning groups off shows one flat category list. Your groups are kept."));
        body.addView(button(FrameLocale.text("Create group"), "group-create", () -> edit(null)), params(48));
        EditText search = field(FrameLocale.text("Find a group…"), 80, "group-search");
        body.addView(search, params(46));
        LinearLayout list = column();
        body.addView(list);
        // Grouping is forced on in a preview copy, so counts show where categories would go even
        // while grouping is off. count[0] counts all categories and count[1] counts those whose
        // overlay is absent or not hidden, so three members with one hidden give "3 categories · 2
        // visible".
        Runnable render = () -> {
            list.removeAllViews();
            JSONObject preview = CategoryGroups.copy(settings);
            put(preview, "enabled", true);
            Map<String, int[]> counts = new HashMap<>();
            for (JSONObject category : categories) {
                JSONObject overlay = overlays.get(category.optString("id"));
                int[] count = counts.computeIfAbsent(CategoryGroups.resolve(category, overlay, preview), key -> new int[2]);
                count[0]++;
                if (overlay == null || !overlay.optBoolean("hidden")) count[1]++;
            }
            // An empty query matches every group, because any folded string contains the empty
            // string.
            String query = TvCatalogStore.folded(search.getText().toString().trim());
            int visible = 0;
            for (JSONObject group : CategoryGroups.definitions(settings)) {
                String id = group.optString("id");
                String name = group.optString("name");
                // The search matches the group name and its tag together.
                if (!TvCatalogStore.folded(name + " " + group.optString("tag")).contains(query)) continue;
                visible++;
                // Groups with no resolved categories get a fresh zero pair rather than null.
                int[] count = counts.getOrDefault(id, new int[2]);
                TextView row = button(name + "  ·  " + FrameLocale.text(group.optBoolean("enabled") ? "Enabled" : "Disabled") + "\n" + countLabel(count[0], count[1]), "group-edit-" + id, () -> edit(id));
                row.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                list.addView(row, params(64));
            }
            if (visible == 0) list.addView(text(FrameLocale.text("No groups match your search."), 14, theme.muted));
            // Categories that resolve to no defined group are counted under the OTHER key, which
            // is always shown after the groups.
            int[] other = counts.getOrDefault("OTHER", new int[2]);
            TextView otherLabel = text(FrameLocale.text("Other categories") + "\n" + countLabel(other[0], other[1]), 15, theme.text);
            otherLabel.setPadding(dp(12), dp(12), dp(12), dp(8));
            otherLabel.setTag("group-other-permanent");
            list.addView(otherLabel);
            TextView info = text(FrameLocale.text("Other is always active. Categories from disabled or removed groups move here."), 13, theme.muted);
            info.setPadding(dp(12), 0, dp(12), dp(12));
            list.addView(info);
        };
        // Every text change redraws the list from the current settings and overlays.
        watch(search, render);
        render.run();
    }

    /**
     * A null or unknown id opens the editor in create mode with a new random UUID.
     */
    private void edit(String id) {
        if (busy) return;
        JSONObject existing = find(id);
        boolean create = existing == null;
        String targetId = create ? UUID.randomUUID().toString() : id;
        screen(FrameLocale.text(create ? "Create group" : "Edit group"), this::index);
        note(FrameLocale.text("Group name"));
        EditText name = field(FrameLocale.text("Group name"), 40, "group-name");
        name.setText(create ? "" : existing.optString("name"));
        body.addView(name, params(48));
        note(FrameLocale.text("Automatic provider tag (optional)"));
        EditText tag = field(FrameLocale.text("Automatic provider tag (optional)"), 12, "group-provider-tag");
        tag.setText(create ? "" : existing.optString("tag"));
        body.addView(tag, params(48));
        note(FrameLocale.text("Leave the tag empty to choose categories manually."));
        // New groups start enabled, and existing ones keep their stored flag.
        Switch active = toggle(FrameLocale.text("Group enabled"), create || existing.optBoolean("enabled"), "group-enabled");
        body.addView(active, params(48));
        body.addView(button(FrameLocale.text("Save group"), "group-save", () -> {
            String cleanName = name.getText().toString().trim();
            if (cleanName.isEmpty()) {
                status.setText(FrameLocale.text("Enter a group name."));
                name.requestFocus();
                return;
            }
            // The tag is upper-cased with Locale.ROOT so the result does not depend on the device
            // language.
            String cleanTag = tag.getText().toString().trim().toUpperCase(Locale.ROOT);
            JSONObject group = TvCatalog.object("id", targetId, "name", cleanName, "enabled",
                    active.isChecked());
            // An empty tag is left out entirely, so the group takes only categories chosen by
            // hand.
            if (!cleanTag.isEmpty()) put(group, "tag", cleanTag);
            JSONObject changes = CategoryGroups.copy(settings);
            JSONArray next = new JSONArray();
            boolean replaced = false;
            // An existing group is replaced in place to keep the order, and a new one is appended
            // at the end.
            for (JSONObject item : CategoryGroups.definitions(settings)) {
                if (targetId.equals(item.optString("id"))) {
                    next.put(group);
                    replaced = true;
                } else next.put(item);
            }
            if (!replaced) next.put(group);
            put(changes, "groups", next);
            // Reopening with targetId finds the saved group, so a newly created group comes back
            // in edit mode with its category button. No failure callback is passed, so the entered
            // values stay on screen after an error.
            save(changes, () -> {
                edit(targetId);
                focus("group-choose-categories");
            });
        }), params(48));
        // Category choice and removal are offered only for groups that already exist in settings.
        if (create) return;
        body.addView(button(FrameLocale.text("Choose categories"), "group-choose-categories", () -> {
            // The group is looked up again at click time, because a save since the redraw may have
            // replaced settings.
            JSONObject current = find(targetId);
            if (current == null || !current.optBoolean("enabled")) {
                status.setText(FrameLocale.text("Enable this group to assign categories."));
                return;
            }
            choose(targetId);
        }), params(48));
        // Removal only drops the definition from the groups array, and the confirm action still
        // goes through save's busy check.
        body.addView(button(FrameLocale.text("Remove group"), "group-remove", () -> new AlertDialog.Builder(activity)
                .setTitle(FrameLocale.text("Remove group"))
                .setMessage(FrameLocale.text("Members move to Other. Their visibility stays unchanged."))
                .setNegativeButton(FrameLocale.text("Cancel"), null)
                .setPositiveButton(FrameLocale.text("Remove"), (dialog, which) -> {
                    JSONObject changes = CategoryGroups.copy(settings);
                    JSONArray next = new JSONArray();
                    for (JSONObject item : CategoryGroups.definitions(settings)) {
                        if (!targetId.equals(item.optString("id"))) next.put(item);
                    }
                    put(changes, "groups", next);
                    save(changes, () -> { index(); focus("group-create"); });
                })
                .show()), params(48));
    }

    /**
     * If the group vanished, the index is shown instead of an empty picker.
     */
    private void choose(String groupId) {
        JSONObject group = find(groupId);
        if (group == null) { index(); return; }
        screen(FrameLocale.text("Choose categories"), () -> edit(groupId));
        note(FrameLocale.format("Choose which categories belong to {0}. Removing a selection moves it to Other.", group.optString("name")));
        EditText search = field(FrameLocale.text("Find a category…"), 120, "group-category-search");
        body.addView(search, params(48));
        LinearLayout list = column();
        body.addView(list);
        // Held in an array so the lambdas can change it, and it grows 100 rows per Show more
        // press.
        int[] limit = {100};
        // The array lets the render lambda call itself after an assignment or a Show more press.
        Runnable[] render = new Runnable[1];
        render[0] = () -> {
            list.removeAllViews();
            String query = TvCatalogStore.folded(search.getText().toString().trim());
            JSONObject preview = CategoryGroups.copy(settings);
            put(preview, "enabled", true);
            int visible = 0;
            for (JSONObject category : categories) {
                String id = category.optString("id");
                JSONObject overlay = overlays.get(id);
                String name = MobileShelfSettings.categoryName(category, overlay);
                if (!TvCatalogStore.folded(name + " " + category.optString("name")).contains(query)) continue;
                visible++;
                // Matches past the limit are still counted but not drawn. With 250 matches,
                // presses show 100, then 200, then 300, and then visible is no longer above the
                // limit, so the Show more button goes away.
                if (visible > limit[0]) continue;
                // A row counts as selected when the category resolves to this group with grouping
                // forced on.
                boolean selected = groupId.equals(CategoryGroups.resolve(category, overlay, preview));
                String kindName = switch (category.optString("kind")) {
                    case "live" -> FrameLocale.text("TV channels");
                    case "series" -> FrameLocale.text("Series");
                    default -> FrameLocale.text("Movies");
                };
                // The click uses the selected value captured at render time: a selected row sends
                // OTHER, and an unselected one sends this group.
                TextView row = button((selected ? "☑  " : "☐  ") + name + "\n" + kindName, "assign-category-" + id, () -> {
                    if (busy) return;
                    // This path sets busy itself instead of going through save, and refresh clears
                    // it.
                    busy = true;
                    status.setText(FrameLocale.text("Saving…"));
                    host.post("/api/personal", TvCatalog.object("action", "category-group-assign",
                            "profileId", profile.optString("id"),
                            "categoryIds", new JSONArray().put(id),
                            "groupId", selected ? "OTHER" : groupId), (response, error) -> {
                        if (error != null) {
                            busy = false;
                            status.setText(error);
                            return;
                        }
                        // On success the list is redrawn from the reread overlays, and focus goes
                        // back to the same category row.
                        refresh(() -> {
                            render[0].run();
                            focus("assign-category-" + id);
                        });
                    });
                });
                row.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                row.setSelected(selected);
                row.setContentDescription(name + ", " + kindName + ", " + FrameLocale.text(selected ? "Selected" : "Not selected"));
                list.addView(row, params(64));
            }
            if (visible == 0) list.addView(text(FrameLocale.text("No matching categories."), 14, theme.muted));
            if (visible > limit[0]) list.addView(button(FrameLocale.text("Show more"), "group-categories-more", () -> { limit[0] += 100; render[0].run(); }), params(48));
        };
        // A new search starts again from the first 100 matches.
        watch(search, () -> { limit[0] = 100; render[0].run(); });
        render[0].run();
    }

    private void save(JSONObject changes, Runnable done) {
        save(changes, done, null);
    }

    private void save(JSONObject changes, Runnable done, Runnable failed) {
        // A call while busy returns without running done or failed.
        if (busy) return;
        busy = true;
        status.setText(FrameLocale.text("Saving…"));
        host.patch("/api/profiles", TvCatalog.object("profileId", profile.optString("id"),
                "preferences", TvCatalog.object("categoryGroups", changes)), (response, error) -> {
            if (error != null) {
                busy = false;
                if (failed != null) failed.run();
                status.setText(error);
                return;
            }
            // The preferences may sit on the response itself or under its profile object. When the
            // server returns no categoryGroups, the copy that was sent becomes the new settings.
            JSONObject envelope = response == null ? null
                    : response.has("preferences") ? response : response.optJSONObject("profile");
            JSONObject preferences = envelope == null ? null : envelope.optJSONObject("preferences");
            JSONObject server = preferences == null ? null : preferences.optJSONObject("categoryGroups");
            settings = CategoryGroups.copy(server != null ? server : changes);
            // The profile object passed in is kept in step, creating its preferences object if it
            // is missing.
            JSONObject preferenceObject = profile.optJSONObject("preferences");
            if (preferenceObject == null) {
                preferenceObject = new JSONObject();
                put(profile, "preferences", preferenceObject);
            }
            put(preferenceObject, "categoryGroups", settings);
            // done runs only after the reread succeeds.
            refresh(done);
        });
    }

    /**
     * The collection is invalidated before the read, and the read's answer is what updates
     * overlays and the listener.
     */
    private void refresh(Runnable done) {
        personal.invalidate();
        personal.read((state, error) -> {
            // Busy is cleared before the error check so a failed read does not lock the screen. On
            // error done is skipped and the current screen stays.
            busy = false;
            if (error != null || state == null) {
                status.setText(error == null ? FrameLocale.text("Couldn’t load settings.") : error);
                return;
            }
            status.setText("");
            adopt(state);
            // Listeners get the new state before done redraws this screen.
            changed.accept(state);
            done.run();
        });
    }

    /**
     * Returns null for a null id or when no definition has that id.
     */
    private JSONObject find(String id) {
        if (id == null) return null;
        for (JSONObject group : CategoryGroups.definitions(settings)) {
            if (id.equals(group.optString("id"))) return group;
        }
        return null;
    }

    /**
     * Turns the checked JSONException into an unchecked one so lambdas can call put directly.
     */
    private static void put(JSONObject target, String key, Object value) {
        try {
            target.put(key, value);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * The singular label is used only when the total is exactly 1, for example "1 category · 0
     * visible".
     */
    private String countLabel(int all, int visible) {
        return FrameLocale.format(all == 1 ? "{0} category · {1} visible" : "{0} categories · {1} visible", all, visible);
    }

    /**
     * Does nothing off TV. Posting delays the tag lookup until the views just added are in the
     * hierarchy.
     */
    private void focus(String tag) {
        if (!tv) return;
        body.post(() -> {
            View view = body.findViewWithTag(tag);
            if (view != null) view.requestFocus();
        });
    }

    /**
     * Rounds to the nearest pixel, so 44 dp at density 2.75 becomes 121 px.
     */
    private int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }
    private LinearLayout column() { LinearLayout layout = new LinearLayout(activity); layout.setOrientation(LinearLayout.VERTICAL); return layout; }

    /**
     * Full width, with the height given in dp and a 7 dp top gap.
     */
    private LinearLayout.LayoutParams params(int height) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(height));
        params.topMargin = dp(7);
        return params;
    }

    private TextView text(String value, int size, int color) {
        TextView text = new TextView(activity);
        text.setText(value);
        text.setTextSize(size);
        text.setTextColor(color);
        return text;
    }

    private void note(String value) {
        TextView paragraph = text(value, 13, theme.muted);
        paragraph.setPadding(0, dp(8), 0, dp(8));
        body.addView(paragraph);
    }

    /**
     * The focused state gets the raised fill and a 2 dp accent border, and the normal state gets
     * the surface fill with a 1 dp border.
     */
    private GradientDrawable shape(boolean focused) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(focused ? theme.raised : theme.surface);
        drawable.setStroke(dp(focused ? 2 : 1), focused ? theme.accent : theme.border);
        drawable.setCornerRadius(dp(8));
        return drawable;
    }

    /**
     * The focused state must be added first, because the empty state set matches every state and
     * the first match wins.
     */
    private StateListDrawable background() {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_focused}, shape(true));
        drawable.addState(new int[0], shape(false));
        return drawable;
    }

    private TextView button(String label, String tag, Runnable action) {
        TextView button = text(label, 14, theme.text);
        button.setTag(tag);
        button.setFocusable(true);
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        button.setBackground(background());
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(12), dp(8), dp(12), dp(8));
        button.setMaxLines(2);
        button.setEllipsize(TextUtils.TruncateAt.END);
        // Clicks are ignored while a request or reread is in flight.
        button.setOnClickListener(view -> { if (!busy) action.run(); });
        return button;
    }

    /**
     * The length filter caps typed input at max characters, and Done is used as the keyboard
     * action.
     */
    private EditText field(String hint, int max, String tag) {
        EditText field = new EditText(activity);
        field.setTag(tag);
        field.setTextColor(theme.text);
        field.setTextSize(14);
        field.setHint(hint);
        field.setContentDescription(hint);
        field.setHintTextColor(theme.muted);
        field.setSingleLine(true);
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});
        field.setImeOptions(EditorInfo.IME_ACTION_DONE);
        field.setBackground(background());
        field.setPadding(dp(12), 0, dp(12), 0);
        return field;
    }

    private Switch toggle(String label, boolean checked, String tag) {
        Switch toggle = new Switch(activity);
        toggle.setTag(tag);
        toggle.setText(label);
        toggle.setTextColor(theme.text);
        toggle.setTextSize(14);
        toggle.setChecked(checked);
        toggle.setFocusable(true);
        toggle.setBackground(background());
        toggle.setPadding(dp(12), dp(8), dp(12), dp(8));
        return toggle;
    }

    /**
     * Only onTextChanged runs the action, so it fires once per edit of the field.
     */
    private static void watch(EditText field, Runnable action) {
        field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) { action.run(); }
            @Override public void afterTextChanged(Editable text) {}
        });
    }
}
