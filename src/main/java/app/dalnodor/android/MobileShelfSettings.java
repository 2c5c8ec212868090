/*
 * Lets a profile choose and order the rows of its home screen, and orders live categories. rows
 * resolves the saved or default row order. home gathers every row the catalog can offer and opens
 * a dialog whose Editor re-renders the whole list after each move, removal or addition. Edits stay
 * in an in-memory list until Save sends them through preferences, which on success also writes
 * them into the local profile and runs the changed callback. categoryName and sort apply
 * per-category overlays for custom names and positions, and home uses overlays to hide categories.
 */
package app.dalnodor.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Home shelf preferences: which rows appear on this profile's home and in
// what order. Preferences are stored on the profile.
final class MobileShelfSettings {
    private final Activity activity;
    private final JSONObject profile;
    private final TvCatalog.Host host;
    private final MobileCollections ui;

    MobileShelfSettings(Activity activity, JSONObject profile, TvCatalog.Host host, MobileCollections ui) {
        this.activity = activity;
        this.profile = profile;
        this.host = host;
        this.ui = ui;
    }

    // Built-in row keys and their labels.
    private static LinkedHashMap<String, String> builtins() {
        // Builds a fresh map on each call, so callers can add entries to it; insertion order
        // becomes the order rows are offered in when adding.
        LinkedHashMap<String, String> builtins = new LinkedHashMap<>();
        builtins.put("continue", FrameLocale.text("Continue watching"));
        builtins.put("recent", FrameLocale.text("Recently added movies"));
        builtins.put("favorites", FrameLocale.text("Favorites"));
        builtins.put("series", FrameLocale.text("Recently added series"));
        builtins.put("live", FrameLocale.text("Live channels"));
        builtins.put("favorite-live", FrameLocale.text("Favorite channels"));
        return builtins;
    }

    // Ordered row keys: the saved order wins over the defaults; list rows that
    // are no longer available are dropped when a catalog is given.
    static List<String> rows(JSONObject profile, JSONObject catalog) {
        JSONObject preferences = profile.optJSONObject("preferences");
        JSONArray synced = preferences == null ? null : preferences.optJSONArray("homeRows");
        // With no saved homeRows, the first four built-ins are the default; the two live rows are
        // offered but not shown by default.
        List<String> rows = synced == null
            ? new ArrayList<>(Arrays.asList("continue", "recent", "favorites", "series"))
            : MobileCollections.strings(synced);
        if (catalog != null) {
            Set<String> visible = new HashSet<>();
            for (JSONObject list : TvCatalog.objects(catalog.optJSONArray("lists"))) {
                if (!list.optBoolean("plan_locked")) visible.add("list:" + TvCatalog.value(list, "id"));
            }
            // Only list rows are filtered here: a list row survives if its list is in the catalog
            // and is not plan-locked. Built-in and category rows pass through unchanged.
            rows.removeIf(key -> key.startsWith("list:") && !visible.contains(key));
        }
        return rows;
    }

    /**
     * Builds the offered rows, key to label: the built-ins, each unlocked list, and each live
     * category whose source is in matching and whose overlay does not hide it. A category with no
     * overlay counts as visible, and its label uses the overlay's display name when one is set.
     */
    void home(JSONObject catalog, List<JSONObject> liveCategories, Set<String> matching, Runnable changed) {
        LinkedHashMap<String, String> available = builtins();
        for (JSONObject list : TvCatalog.objects(catalog.optJSONArray("lists"))) {
            if (!list.optBoolean("plan_locked")) available.put("list:" + TvCatalog.value(list, "id"), TvCatalog.value(list, "name"));
        }
        Map<String, JSONObject> overlays = overlays(catalog);
        for (JSONObject category : liveCategories) {
            JSONObject overlay = overlays.get(TvCatalog.value(category, "id"));
            if (matching.contains(TvCatalog.value(category, "source_id")) && (overlay == null || !overlay.optBoolean("hidden"))) {
                available.put("category:" + TvCatalog.value(category, "id"), categoryName(category, overlay));
            }
        }
        List<String> ordered = rows(profile, catalog);
        // Drops saved keys that are not offered now, such as a category whose source no longer
        // matches, so every key the editor renders has a label.
        ordered.removeIf(key -> !available.containsKey(key));
        homeEditor(available, ordered, changed);
    }

    // Every row on one scrollable, tappable list: reorder in place, remove
    // inline, add whatever isn't shown.
    private void homeEditor(Map<String, String> available, List<String> ordered, Runnable changed) {
        MobileTheme theme = MobileTheme.of(activity);
        final LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        // 20dp in pixels; at density 3 this is 60, and half of it pads each control.
        int pad = Math.round(activity.getResources().getDisplayMetrics().density * 20);
        body.setPadding(pad, 0, pad, pad);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(body);
        // Cancel has no handler, so closing the dialog discards the edits, which live only in
        // ordered.
        final AlertDialog dialog = new AlertDialog.Builder(activity)
            .setTitle(FrameLocale.text("Make yourself at home"))
            .setView(scroll)
            .setNegativeButton(FrameLocale.text("Cancel"), null)
            .create();
        // A local class lets render call itself after each change while sharing body, ordered,
        // available and the dialog.
        class Editor {
            /**
             * Builds a focusable, centred text control that runs the given action on tap and has
             * its own spoken description.
             */
            TextView action(String label, String description, Runnable run) {
                TextView control = new TextView(activity);
                control.setText(label);
                control.setContentDescription(description);
                control.setTextColor(theme.text);
                control.setGravity(Gravity.CENTER);
                control.setFocusable(true);
                control.setPadding(pad / 2, pad / 2, pad / 2, pad / 2);
                control.setOnClickListener(view -> run.run());
                return control;
            }

            void render() {
                // Rebuilds the entire list from ordered on every change, so each row's captured
                // position always matches the current list.
                body.removeAllViews();
                TextView hint = new TextView(activity);
                hint.setTextColor(theme.muted);
                hint.setText(FrameLocale.text("Choose the rows you want to see, in the order that feels right."));
                body.addView(hint);
                for (int index = 0; index < ordered.size(); index += 1) {
                    String key = ordered.get(index);
                    String name = available.get(key);
                    LinearLayout row = new LinearLayout(activity);
                    row.setGravity(Gravity.CENTER_VERTICAL);
                    body.addView(row);
                    TextView title = new TextView(activity);
                    title.setTextColor(theme.text);
                    title.setText(name);
                    row.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                    // Position captured for this render only; the next render replaces these
                    // handlers.
                    final int at = index;
                    for (int step : new int[]{-1, 1}) {
                        TextView move = action(step < 0 ? "\u2191" : "\u2193",
                            FrameLocale.format("Move {0}{1}", name,
                                FrameLocale.text(step < 0 ? " up" : " down")),
                            () -> {
                                // Swaps with the neighbour above or below: moving row 2 up swaps
                                // positions 2 and 1.
                                Collections.swap(ordered, at, at + step);
                                render();
                            });
                        // The first row's up and the last row's down are disabled and faded, which
                        // keeps at + step inside the list.
                        move.setEnabled(index + step >= 0 && index + step < ordered.size());
                        move.setAlpha(move.isEnabled() ? 1f : .25f);
                        row.addView(move);
                    }
                    row.addView(action("\u00d7", FrameLocale.format("Remove {0}", name), () -> {
                        // at is an int, so this removes by position, not by value.
                        ordered.remove(at);
                        render();
                    }));
                    View divider = new View(activity);
                    divider.setBackgroundColor(theme.border);
                    body.addView(divider, ViewGroup.LayoutParams.MATCH_PARENT, 1);
                }
                // Offered rows not already shown, in the order of available.
                List<String> addable = new ArrayList<>(available.keySet());
                addable.removeAll(ordered);
                // The add control appears only while something is left to add and fewer than 16
                // rows are shown.
                if (!addable.isEmpty() && ordered.size() < 16) {
                    TextView add = action(FrameLocale.text("Add a row   \u25be"), FrameLocale.text("Add a row"), () -> {
                        List<String> labels = new ArrayList<>();
                        for (String key : addable) labels.add(available.get(key));
                        // The chooser reports the index of the picked label, which lines up with
                        // addable because labels was built from it in the same order.
                        ui.choose(FrameLocale.text("Add a row"), labels, at -> {
                            ordered.add(addable.get(at));
                            render();
                        });
                    });
                    body.addView(add);
                }
                // Save sends the current order; the dialog closes and changed runs only after the
                // server accepts it.
                TextView save = action(FrameLocale.text("Save home"), FrameLocale.text("Save home"), () ->
                    preferences("homeRows", new JSONArray(ordered), () -> {
                        dialog.dismiss();
                        changed.run();
                    }));
                GradientDrawable background = new GradientDrawable();
                background.setColor(theme.accent);
                background.setCornerRadius(pad / 3f);
                save.setBackground(background);
                save.setTextColor(theme.accentText);
                body.addView(save);
            }
        }
        new Editor().render();
        dialog.show();
    }

    /**
     * Sends one preferences key for this profile. On error it shows the notice and leaves the
     * local profile untouched; otherwise it sets the key on the local preferences object, creating
     * that object if missing, and then runs changed.
     */
    private void preferences(String key, Object value, Runnable changed) {
        host.patch("/api/profiles", TvCatalog.object("profileId", TvCatalog.value(profile, "id"), "preferences", TvCatalog.object(key, value)),
            (data, error) -> {
                if (error != null) { ui.notice(error); return; }
                JSONObject current = profile.optJSONObject("preferences");
                try {
                    if (current == null) { current = new JSONObject(); profile.put("preferences", current); }
                    current.put(key, value);
                } catch (JSONException exception) { throw new IllegalArgumentException(exception); }
                changed.run();
            });
    }

    /**
     * Keys overlays by category_id; if two overlays share a category id, the later one in the
     * array wins.
     */
    private static Map<String, JSONObject> overlays(JSONObject catalog) {
        Map<String, JSONObject> values = new HashMap<>();
        for (JSONObject overlay : TvCatalog.objects(catalog.optJSONArray("overlays"))) {
            values.put(TvCatalog.value(overlay, "category_id"), overlay);
        }
        return values;
    }

    static String categoryName(JSONObject category, JSONObject overlay) {
        // An empty display name falls back to the category's own name.
        String custom = TvCatalog.value(overlay, "display_name");
        return custom.isEmpty() ? TvCatalog.value(category, "name") : custom;
    }

    /**
     * Sorts categories in place, using the order the profile saved under the given sort key.
     */
    static void sort(List<JSONObject> categories, String sort, Map<String, JSONObject> overlays, JSONObject profile) {
        JSONObject preferences = profile.optJSONObject("preferences");
        String order = TvCatalog.value(preferences == null ? null : preferences.optJSONObject("categorySort"), sort);
        categories.sort((left, right) -> {
            JSONObject leftOverlay = overlays.get(TvCatalog.value(left, "id"));
            JSONObject rightOverlay = overlays.get(TvCatalog.value(right, "id"));
            // Any order other than az or za sorts by overlay position first, treating a missing
            // overlay as position 0, and uses names only to break ties: positions 3 and 1 put the
            // second category first whatever the names.
            if (!order.equals("az") && !order.equals("za")) {
                int leftPosition = leftOverlay == null ? 0 : leftOverlay.optInt("position");
                int rightPosition = rightOverlay == null ? 0 : rightOverlay.optInt("position");
                int value = Integer.compare(leftPosition, rightPosition);
                if (value != 0) return value;
            }
            // Names compare case-insensitively, using display names where set; za simply negates
            // the result, so za and az both ignore positions.
            int name = categoryName(left, leftOverlay).compareToIgnoreCase(categoryName(right, rightOverlay));
            return order.equals("za") ? -name : name;
        });
    }
}
