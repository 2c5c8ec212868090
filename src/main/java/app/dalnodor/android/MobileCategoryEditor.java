/*
 * Builds and drives an on-screen editor for one profile's catalog categories, with a tab per kind,
 * a search box, a sort selector and a category list that is either flat or split into groups. Each
 * edit goes through save: hide or show, rename, reorder, regroup and group moves. save sets busy,
 * posts to the personal API, rereads the personal data, re-adopts overlays, notifies the changed
 * callback and re-renders. A sort choice is patched to the profiles endpoint and written into the
 * in-memory profile only after it succeeds. render rebuilds the tabs and labels and then calls
 * renderRows. On TV it restores focus by view tags, using restoreTag and restoreGroupTag when an
 * action stored them before the rebuild.
 */
package app.dalnodor.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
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
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MobileCategoryEditor {
    /**
     * Page size for category rows: limit starts here, grows by this much on each Show more, and
     * goes back to it on a tab switch, a search edit or a group toggle.
     */
    private static final int ROWS_PER_PAGE = 100;

    private final Activity activity;
    /**
     * True only when the host activity is a TvActivity; it switches on focus restoration and the
     * focus-state backgrounds.
     */
    private final boolean tv;
    private final JSONObject profile;
    private final TvCatalog.Host host;
    private final MobileCollections personal;
    private final MobileTheme theme;
    /**
     * Filled once in the constructor with the categories whose source_id is in the allowed set;
     * later code only reads it.
     */
    private final List<JSONObject> categories = new ArrayList<>();
    private final Consumer<JSONObject> changed;
    /**
     * Per-category overrides keyed by category_id, holding hidden, position and display_name;
     * adopt replaces the whole map after each successful reread.
     */
    private final Map<String, JSONObject> overlays = new HashMap<>();
    /**
     * For each kind, the id of the one group that is open; a missing key means every group is
     * collapsed, unless search or flat mode forces rows open.
     */
    private final Map<String, String> expanded = new HashMap<>();
    private final LinearLayout body;
    private final LinearLayout tabs;
    private final EditText search;
    private final TextView sort;
    private final TextView error;
    private final TextView guidance;
    private final LinearLayout rows;
    private String kind;
    /**
     * Count of matching rows to build; rows past it are counted but not created.
     */
    private int limit = ROWS_PER_PAGE;
    /**
     * One-shot focus targets that an action stores just before a save; the next render reads them
     * and clears them.
     */
    private String restoreTag;
    private String restoreGroupTag;
    /**
     * Set while a request is in flight; every click handler and save return early while it is
     * true, so requests never overlap.
     */
    private boolean busy;

    MobileCategoryEditor(Activity activity, JSONObject profile,
            TvCatalog.Host host, MobileCollections personal, LinearLayout parent,
            String initialKind, List<JSONObject> available, Set<String> allowed,
            JSONObject personalData, Consumer<JSONObject> changed) {
        this.activity = activity;
        tv = activity instanceof TvActivity;
        this.profile = profile;
        this.host = host;
        this.personal = personal; theme = MobileTheme.of(activity);
        kind = initialKind;
        this.changed = changed;
        for (JSONObject category : available) {
            // Keeps only categories whose source_id the caller allowed; the tabs, counts and rows
            // all work from this filtered list.
            if (allowed.contains(TvCatalog.value(category, "source_id"))) {
                categories.add(category);
            }
        }
        // Overlays must be loaded before the views are built, because the render at the end of the
        // constructor reads them for names and hidden state.
        adopt(personalData);
        body = column();
        parent.addView(body);

        tabs = new LinearLayout(activity);
        tabs.setPadding(0, dp(12), 0, dp(12));
        body.addView(tabs);
        TextView groups = button(FrameLocale.text("Manage groups"), () ->
                host.openRoute("/app/settings/category-groups"));
        groups.setTag("manage-category-groups");
        body.addView(groups, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44)));
        body.addView(text(FrameLocale.text("Find a category"), 13, theme.text));
        search = field(FrameLocale.text("Find a category…"), 120);
        search.setTag("search");
        body.addView(search, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(43)));
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence value, int start, int before, int count) {
                limit = ROWS_PER_PAGE;
                // rows is assigned later in this constructor, so the null check skips rendering
                // for any text change that fires before the row container exists.
                if (rows != null) renderRows();
            }
            @Override public void afterTextChanged(Editable value) {}
        });
        TextView sortLabel = text(FrameLocale.text("Sort categories"), 13, theme.text);
        sortLabel.setPadding(0, dp(10), 0, dp(4));
        body.addView(sortLabel);
        // Starts empty; render sets the label from the current sort preference.
        sort = button("", this::sortMenu);
        sort.setTag("sort");
        body.addView(sort, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(43)));
        error = text("", 13, theme.text);
        error.setPadding(0, dp(6), 0, 0);
        body.addView(error);
        guidance = text("", 12, theme.muted);
        guidance.setPadding(0, dp(8), 0, dp(8));
        body.addView(guidance);
        rows = column();
        body.addView(rows);
        // Runs once every view field is assigned, because render and renderRows touch all of them.
        render();
    }

    private void adopt(JSONObject data) {
        // Clears first so overlays removed on the server disappear locally; if two overlays share
        // a category_id, the later one wins.
        overlays.clear();
        for (JSONObject overlay : TvCatalog.objects(data.optJSONArray("overlays"))) {
            overlays.put(TvCatalog.value(overlay, "category_id"), overlay);
        }
    }

    private String order() {
        // Reads preferences.categorySort[kind] from the profile; customOrder treats an empty
        // result as custom order.
        JSONObject values = profile.optJSONObject("preferences");
        JSONObject sorts = values == null ? null : values.optJSONObject("categorySort");
        return TvCatalog.value(sorts, kind);
    }

    private void render() {
        // On TV, remembers the focused view's tag before the views are torn down; a pending
        // restoreTag from an action takes priority over it.
        View focused = tv ? body.findFocus() : null;
        Object focusTag = restoreTag != null ? restoreTag : (focused == null ? null : focused.getTag());
        Object focusGroup = restoreGroupTag;
        // Clears the one-shot targets so a later render, for example after a tab switch, does not
        // jump back to an old control.
        restoreTag = null;
        restoreGroupTag = null;
        tabs.removeAllViews();
        String[] kinds = new String[] {"live", "movie", "series"};
        String[] labels = new String[] {FrameLocale.text("TV channels"), FrameLocale.text("Movies"),
                FrameLocale.text("Series")};
        for (int index = 0; index < kinds.length; ++index) {
            final String tabKind = kinds[index];
            int count = 0;
            // Counts every category of the tab's kind, hidden ones included; with three live
            // categories the first tab reads "TV channels  3".
            for (JSONObject category : categories) {
                if (tabKind.equals(TvCatalog.value(category, "kind"))) ++count;
            }
            TextView tab = button(labels[index] + "  " + count, () -> {
                // Ignored while busy or on the current tab; clearing the search fires the text
                // watcher, which renders rows once more before render rebuilds everything.
                if (busy || kind.equals(tabKind)) return;
                kind = tabKind; limit = ROWS_PER_PAGE;
                search.setText(""); render();
            });
            tab.setTag("group-" + tabKind);
            if (!tv) tab.setBackgroundColor(Color.TRANSPARENT);
            tab.setTextColor(kind.equals(tabKind) ? theme.accent : theme.muted);
            tab.setPadding(0, 0, 0, 0);
            tabs.addView(tab, new LinearLayout.LayoutParams(0, dp(44), 1));
        }
        String current = order();
        // "az" maps to A–Z, "za" to Z–A, and any other value, including empty, reads as Custom
        // order; the ▾ marks it as a menu.
        sort.setText((current.equals("az") ? FrameLocale.text("Alphabetical A–Z")
                : FrameLocale.text(current.equals("za") ? "Alphabetical Z–A" : "Custom order")) + "  ▾");
        sort.setContentDescription(FrameLocale.text("Sort categories"));
        guidance.setText(FrameLocale.text(CategoryGroups.enabled(profile)
                ? "Open a group to manage its categories. Group moves include hidden categories."
                : "Turning groups off shows one flat category list. Your groups are kept."));
        renderRows();
        // Focus fallback chain: the remembered tag, then the stored group header, then the
        // expanded group's header, then the kind's tab. The enabled checks skip a move arrow that
        // became disabled, such as ↑ after its group reached the top.
        if (tv && body.isAttachedToWindow()) {
            View next = focusTag == null ? null : body.findViewWithTag(focusTag);
            if ((next == null || !next.isEnabled()) && focusGroup != null) next = body.findViewWithTag(focusGroup);
            if (next == null || !next.isEnabled()) next = body.findViewWithTag("tag-" + kind + "-" + expanded.get(kind));
            if (next == null) next = body.findViewWithTag("group-" + kind);
            if (next != null) next.requestFocus();
        }
    }

    private String groupName(String tag) {
        return CategoryGroups.name(profile, tag);
    }

    private boolean customOrder() {
        String current = order();
        // Custom order is both the explicit "custom" value and the absence of any stored sort.
        return current.isEmpty() || "custom".equals(current);
    }

    private boolean matches(JSONObject category, String needle, String group) {
        // The needle is already folded, and an empty needle matches everything. It is tested
        // against the folded display name (overlay rename first), then the original name, then the
        // group name, so typing a group name shows every category in it.
        return needle.isEmpty()
                || TvCatalogStore.folded(MobileShelfSettings.categoryName(category,
                        overlays.get(TvCatalog.value(category, "id")))).contains(needle)
                || TvCatalogStore.folded(TvCatalog.value(category, "name")).contains(needle)
                || (!group.isEmpty() && TvCatalogStore.folded(group).contains(needle));
    }

    private void renderRows() {
        // Pipeline: filter by kind, sort, bucket into groups or one flat bucket, filter each
        // bucket by search, then build headers, move arrows and up to limit rows.
        rows.removeAllViews();
        List<JSONObject> current = new ArrayList<>();
        for (JSONObject category : categories) {
            if (kind.equals(TvCatalog.value(category, "kind"))) current.add(category);
        }
        // Sorting before bucketing lets each bucket keep the sorted order.
        MobileShelfSettings.sort(current, kind, overlays, profile);
        boolean groups = CategoryGroups.enabled(profile);
        LinkedHashMap<String, List<JSONObject>> buckets = groups
                ? CategoryGroups.group(current, overlays, profile)
                : new LinkedHashMap<>();
        // With groups off, one "FLAT" bucket holds the whole list; its header is never attached,
        // so the toggle built for it is not shown.
        if (!groups) buckets.put("FLAT", current);
        List<String> groupIds = new ArrayList<>(buckets.keySet());
        String needle = TvCatalogStore.folded(search.getText().toString().trim());
        // Move controls only appear in custom order, so this notice explains their absence under
        // an alphabetical sort.
        if (!customOrder()) {
            TextView notice = text(FrameLocale.text("Use Custom order to move groups and categories."), 12,
                    theme.muted);
            notice.setPadding(0, dp(8), 0, dp(8));
            rows.addView(notice);
        }
        int groupCount = 0;
        int matchCount = 0;
        int rendered = 0;
        for (int bucketIndex = 0; bucketIndex < groupIds.size(); ++bucketIndex) {
            String groupId = groupIds.get(bucketIndex);
            String group = groups ? groupName(groupId) : "";
            List<JSONObject> bucket = buckets.get(groupId);
            List<JSONObject> matches = new ArrayList<>();
            int visibleCount = 0;
            // visibleCount covers the whole bucket and ignores the search; matches holds only the
            // categories that pass the search.
            for (JSONObject category : bucket) {
                JSONObject overlay = overlays.get(TvCatalog.value(category, "id"));
                if (overlay == null || !overlay.optBoolean("hidden")) ++visibleCount;
                if (matches(category, needle, group)) matches.add(category);
            }
            // A bucket with no matches gets no box at all, so groupCount counts only the buckets
            // on screen.
            if (matches.isEmpty()) continue;
            ++groupCount;
            // Rows show in flat mode, during any search, or for the single group stored as
            // expanded for this kind.
            boolean isExpanded = !groups || !needle.isEmpty() || groupId.equals(expanded.get(kind));
            LinearLayout bucketRows = column();
            bucketRows.setPadding(dp(8), dp(8), dp(8), dp(8));
            if (groups) bucketRows.setBackground(outline());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = dp(10);
            rows.addView(bucketRows, params);
            LinearLayout header = new LinearLayout(activity);
            header.setGravity(Gravity.CENTER_VERTICAL);
            if (groups) bucketRows.addView(header);
            // A bucket of five categories with two hidden reads "5 categories · 3 visible"; the
            // singular form is used only when the bucket holds exactly one.
            String contents = FrameLocale.format(bucket.size() == 1 ? "{0} category · {1} visible"
                    : "{0} categories · {1} visible", bucket.size(), visibleCount);
            TextView toggle = button((isExpanded ? "▾  " : "▸  ") + groupName(groupId) + "\n" + contents,
                    () -> {
                        // Toggling does nothing during a search, since the search already opens
                        // every group. Tapping the open group collapses it, and tapping another
                        // replaces it, so at most one stays open.
                        if (busy || !search.getText().toString().trim().isEmpty()) return;
                        if (groupId.equals(expanded.get(kind))) expanded.remove(kind);
                        else expanded.put(kind, groupId);
                        limit = ROWS_PER_PAGE;
                        renderRows();
                        // renderRows rebuilt the header, so focus is put back on the new toggle
                        // that has the same tag.
                        if (tv) {
                            View focus = body.findViewWithTag("tag-" + kind + "-" + groupId);
                            if (focus != null) focus.requestFocus();
                        }
                    });
            toggle.setTag("tag-" + kind + "-" + groupId);
            toggle.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            toggle.setPadding(dp(12), dp(8), dp(8), dp(8));
            toggle.setContentDescription(groupName(groupId) + ", " + contents);
            header.addView(toggle, new LinearLayout.LayoutParams(0, dp(62), 1));
            // Group arrows exist only with groups on and custom order, the only case in which
            // moves are offered.
            if (groups && customOrder()) {
                // groupIds lists every bucket, including those hidden by the current search, so a
                // move always targets the neighbour in the full order.
                final List<String> orderedGroups = groupIds;
                final int groupIndex = bucketIndex;
                for (int direction : new int[] {-1, 1}) {
                    String buttonTag = "tag-move-" + groupId + "-" + direction;
                    String buttonText = direction < 0 ? "↑" : "↓";
                    TextView move = button(buttonText, () -> {
                        // With groups [A, B, C], ↑ on B posts tag B and targetTag A; ↑ on A has
                        // index -1 and returns here, besides being disabled.
                        if (busy || groupIndex + direction < 0 || groupIndex + direction >= orderedGroups.size()) return;
                        // Stored before the save so the render after it focuses the same arrow, or
                        // the group header if that arrow is now disabled.
                        restoreTag = buttonTag;
                        restoreGroupTag = "tag-" + kind + "-" + groupId;
                        // This local JSON named body shadows the layout field of the same name
                        // inside the lambda.
                        JSONObject body = TvCatalog.object("action", "category-group-move",
                                "profileId", TvCatalog.value(profile, "id"), "kind", kind,
                                "tag", groupId, "targetTag", orderedGroups.get(groupIndex + direction));
                        save(body);
                    });
                    move.setTag(buttonTag);
                    move.setContentDescription(FrameLocale.format(direction < 0 ?
                            "Move {0} group up" : "Move {0} group down", groupName(groupId)));
                    // The arrow is disabled at the ends of the group list and drawn at 30% opacity
                    // so the end is visible.
                    move.setEnabled(groupIndex + direction >= 0
                            && groupIndex + direction < orderedGroups.size());
                    move.setAlpha(move.isEnabled() ? 1f : 0.3f);
                    LinearLayout.LayoutParams moveParams = new LinearLayout.LayoutParams(dp(44), dp(48));
                    moveParams.leftMargin = dp(5);
                    header.addView(move, moveParams);
                }
            }
            if (isExpanded) {
                for (JSONObject category : matches) {
                    ++matchCount;
                    // rendered counts across all buckets. With 250 matches and limit 100, the
                    // first 100 rows are built and Show more appears. After two clicks limit is
                    // 300, which is not below 250, so the button goes away.
                    if (rendered++ >= limit) continue;
                    String id = TvCatalog.value(category, "id");
                    JSONObject overlay = overlays.get(id);
                    String name = MobileShelfSettings.categoryName(category, overlay);
                    boolean hidden = overlay != null && overlay.optBoolean("hidden");
                    TextView row = button((hidden ? "○  " : "✓  ") + name + "   ›",
                            () -> categoryMenu(category, bucket));
                    row.setTag("category-" + id);
                    row.setContentDescription(FrameLocale.format("Manage {0}", name) + ", " +
                            FrameLocale.text(hidden ? "Hidden" : "Visible"));
                    row.setTextColor(hidden ? theme.muted : theme.text);
                    row.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                    row.setPadding(dp(12), dp(8), dp(12), dp(8));
                    row.setMaxLines(2); row.setEllipsize(TextUtils.TruncateAt.END);
                    LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(54));
                    rowParams.topMargin = dp(7);
                    bucketRows.addView(row, rowParams);
                }
            }
        }
        // Tells apart a kind with no categories at all from a search that matched none.
        if (groupCount == 0) rows.addView(text(FrameLocale.text(current.isEmpty()
                ? "No categories in this group yet." : "No matching categories."), 15, theme.muted));
        if (matchCount > limit) {
            TextView more = button(FrameLocale.text("Show more"), () -> {
                // Raises the page and rebuilds. On TV it collects the category rows in screen
                // order and focuses the one at the old limit, for example index 100, the first new
                // row.
                int previous = limit; limit += ROWS_PER_PAGE; renderRows();
                if (tv) {
                    List<View> categories = new ArrayList<>(); categoryViews(rows, categories);
                    if (previous < categories.size()) categories.get(previous).requestFocus();
                }
            });
            more.setTag("show-more-categories");
            rows.addView(more, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
        }
    }

    /**
     * Depth-first walk that collects views whose tag starts with "category-", in the order they
     * are laid out.
     */
    private static void categoryViews(View view, List<View> output) {
        Object tag = view.getTag();
        if (tag instanceof String && ((String) tag).startsWith("category-")) output.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); ++index) {
                categoryViews(group.getChildAt(index), output);
            }
        }
    }

    /**
     * Builds parallel label and action lists; the chosen index picks the action, so each label
     * must be added together with its action.
     */
    private void categoryMenu(JSONObject category, List<JSONObject> group) {
        if (busy) return;
        String id = TvCatalog.value(category, "id");
        JSONObject overlay = overlays.get(id);
        String name = MobileShelfSettings.categoryName(category, overlay);
        boolean hidden = overlay != null && overlay.optBoolean("hidden");
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        labels.add(FrameLocale.text(hidden ? "Show category" : "Hide category"));
        // Flips hidden and sends the overlay's other fields back unchanged through mutation.
        actions.add(() -> save(mutation(category, overlay, "hidden", !hidden)));
        labels.add(FrameLocale.text("Rename category"));
        actions.add(() -> rename(category, overlay));
        labels.add(FrameLocale.text("Move to group"));
        actions.add(() -> moveToGroup(category));
        int index = group.indexOf(category);
        if (customOrder()) {
            for (int delta : new int[] {-1, 1}) {
                // A move entry appears only when a neighbour exists in the bucket; the first
                // category offers only down, and the last offers only up.
                if (index + delta < 0 || index + delta >= group.size()) continue;
                labels.add(FrameLocale.text(CategoryGroups.enabled(profile)
                        ? (delta < 0 ? "Move up in group" : "Move down in group")
                        : (delta < 0 ? "Move up" : "Move down")));
                actions.add(() -> {
                    JSONObject body = TvCatalog.object("action", "category-move",
                            "profileId", TvCatalog.value(profile, "id"), "categoryId", id,
                            "targetId", TvCatalog.value(group.get(index + delta), "id"));
                    save(body);
                });
            }
        }
        // Set before the menu opens so the render after the save focuses this row, or its resolved
        // group header if the row is gone.
        restoreTag = "category-" + id;
        restoreGroupTag = "tag-" + kind + "-" + CategoryGroups.resolve(category, overlay,
                CategoryGroups.configuration(profile));
        personal.choose(name, labels, choice -> actions.get(choice).run());
    }

    private void moveToGroup(JSONObject category) {
        JSONObject config = CategoryGroups.configuration(profile);
        // Choice 0 sends JSON null as groupId under the provider tag label, choice 1 sends
        // "OTHER", and later choices are enabled group definitions.
        List<String> labels = new ArrayList<>(Arrays.asList(
                FrameLocale.text("Use provider tag"), FrameLocale.text("Other categories")));
        List<Object> ids = new ArrayList<>(Arrays.<Object>asList(JSONObject.NULL, "OTHER"));
        for (JSONObject group : CategoryGroups.definitions(config)) {
            // Disabled groups are skipped in both lists at once, so labels and ids stay
            // index-aligned.
            if (!group.optBoolean("enabled")) continue;
            labels.add(group.optString("name"));
            ids.add(group.optString("id"));
        }
        personal.choose(FrameLocale.text("Move to group"), labels, choice -> {
            // For choice 0, the target group is resolved with no overlay, so the expanded group
            // and focus follow where the category will land; other choices use the id as text.
            String destination = choice == 0
                    ? CategoryGroups.resolve(category,
                            null, CategoryGroups.configuration(profile))
                    : String.valueOf(ids.get(choice));
            expanded.put(kind, destination);
            restoreGroupTag = "tag-" + kind + "-" + destination;
            JSONObject body = TvCatalog.object("action", "category-group-assign",
                    "profileId", TvCatalog.value(profile, "id"),
                    "categoryIds", new JSONArray().put(TvCatalog.value(category, "id")),
                    "groupId", ids.get(choice));
            save(body);
        });
    }

    private void rename(JSONObject category, JSONObject overlay) {
        // The hint shows the original name while the text starts as the current display name;
        // input is capped at 100 characters.
        EditText input = field(TvCatalog.value(category, "name"), 100);
        input.setTag("category-rename-input");
        input.setText(MobileShelfSettings.categoryName(category, overlay));
        input.setSelectAllOnFocus(true);
        LinearLayout panel = column();
        panel.setPadding(dp(20), dp(12), dp(20), dp(8));
        panel.addView(input, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
        new AlertDialog.Builder(activity)
                .setTitle(FrameLocale.text("Rename category"))
                .setView(panel)
                .setNegativeButton(FrameLocale.text("Cancel"), null)
                .setPositiveButton(FrameLocale.text("Save"), (dialog, which) -> {
                    String value = input.getText().toString().trim();
                    // Saves only when the trimmed text differs from the current name; an empty
                    // entry sends JSON null as displayName.
                    if (!value.equals(MobileShelfSettings.categoryName(category, overlay))) {
                        save(mutation(category, overlay, "displayName", value.isEmpty() ? JSONObject.NULL : value));
                    }
                })
                .show();
    }

    private JSONObject mutation(JSONObject category, JSONObject overlay,
            String key, Object value) {
        // Copies the overlay's current hidden, position and display_name, or false, 0 and null
        // when there is none, then overwrites one key. Hiding a category with position 4 and name
        // "News" sends hidden true, position 4, displayName "News".
        JSONObject body = TvCatalog.object("action", "category",
                "profileId", TvCatalog.value(profile, "id"),
                "categoryId", TvCatalog.value(category, "id"),
                "hidden", overlay != null && overlay.optBoolean("hidden"),
                "position", overlay == null ? 0 : overlay.optInt("position"),
                "displayName", overlay == null || overlay.isNull("display_name")
                        ? JSONObject.NULL : overlay.optString("display_name"));
        // A failed put is turned into an unchecked exception instead of sending a partial body.
        try { body.put(key, value); } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
        return body;
    }

    private void save(JSONObject body) {
        // Returns early while another request runs; otherwise it shows "Saving…" until one of the
        // callbacks replaces it.
        if (busy) return;
        busy = true; error.setText(FrameLocale.text("Saving…"));
        host.post("/api/personal", body, (data, saveError) -> {
            if (saveError != null) {
                // On a failed post the old overlays stay; render restores the focus stored by the
                // action and shows the error.
                busy = false; error.setText(saveError); render(); return;
            }
            // The cached data is invalidated before reading, so the read returns the saved state
            // rather than the stale copy.
            personal.invalidate();
            personal.read((fresh, readError) -> {
                busy = false; error.setText(readError == null ? "" : readError);
                // A null result keeps the old overlays but still clears busy and re-renders; any
                // read error is shown.
                if (fresh != null) { adopt(fresh); changed.accept(fresh); }
                render();
            });
        });
    }

    private void sortMenu() {
        if (busy) return;
        personal.choose(FrameLocale.text("Sort categories"),
                Arrays.asList(FrameLocale.text("Custom order"), FrameLocale.text("Alphabetical A–Z"),
                        FrameLocale.text("Alphabetical Z–A")),
                choice -> {
                    JSONObject preferences = profile.optJSONObject("preferences");
                    try {
                        if (preferences == null) preferences = new JSONObject();
                        JSONObject current = preferences.optJSONObject("categorySort");
                        // The sort map is copied through its JSON text, so the profile's own map
                        // stays untouched until the server accepts the change.
                        JSONObject updated = current == null
                                ? new JSONObject() : new JSONObject(current.toString());
                        // Menu index maps to the stored value: 0 is custom, 1 az, 2 za.
                        updated.put(kind, new String[] {"custom", "az", "za"}[choice]);
                        busy = true;
                        JSONObject originalPreferences = preferences;
                        JSONObject updatedSorts = updated;
                        host.patch("/api/profiles", TvCatalog.object(
                                "profileId", TvCatalog.value(profile, "id"),
                                "preferences", TvCatalog.object("categorySort", updated)), (data, saveError) -> {
                                    busy = false; error.setText(saveError == null ? "" : saveError);
                                    // Writes the new sort into the profile only on success,
                                    // putting a fresh preferences object in place if the profile
                                    // had none.
                                    if (saveError == null) {
                                        try {
                                            originalPreferences.put("categorySort", updatedSorts);
                                            profile.put("preferences", originalPreferences);
                                        } catch (JSONException error) {
                                            throw new IllegalStateException(error);
                                        }
                                    }
                                    render();
                                });
                    } catch (JSONException error) {
                        // A JSON failure while building the request leaves busy unchanged and
                        // shows this message instead of sending.
                        this.error.setText(FrameLocale.text("Couldn’t save this order."));
                    }
                });
    }

    private int dp(int value) {
        // Converts density-independent units to pixels, rounded; at density 2.0, dp(12) gives 24.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private LinearLayout column() {
        LinearLayout view = new LinearLayout(activity);
        view.setOrientation(LinearLayout.VERTICAL);
        return view;
    }

    private TextView text(String value, int size, int color) {
        TextView view = new TextView(activity);
        view.setText(value); view.setTextSize(size); view.setTextColor(color);
        return view;
    }

    private GradientDrawable outline() {
        GradientDrawable value = new GradientDrawable();
        value.setColor(theme.surface); value.setStroke(dp(1), theme.border); value.setCornerRadius(dp(7));
        return value;
    }

    /**
     * Every button uses medium text, is focusable, gets the focus-aware background on TV and the
     * plain outline elsewhere, and runs its action on click.
     */
    private TextView button(String value, Runnable action) {
        TextView button = text(value, 13, theme.text);
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        button.setGravity(Gravity.CENTER); button.setFocusable(true);
        button.setBackground(tv ? focusableBackground() : outline());
        button.setOnClickListener(view -> action.run());
        return button;
    }

    private StateListDrawable focusableBackground() {
        // The focused state gets a raised fill with a 2dp accent border. The empty state array
        // matches any state, so it must come last because the first matching entry wins.
        StateListDrawable value = new StateListDrawable();
        GradientDrawable focused = outline();
        focused.setColor(theme.raised); focused.setStroke(dp(2), theme.accent);
        value.addState(new int[] {android.R.attr.state_focused}, focused);
        value.addState(new int[0], outline());
        return value;
    }

    /**
     * Single-line input with a Done action and a length filter, used for both the search box and
     * the rename box.
     */
    private EditText field(String hint, int maxLength) {
        EditText input = new EditText(activity);
        input.setTextColor(theme.text); input.setSingleLine(); input.setTextSize(14);
        input.setHintTextColor(theme.muted); input.setHint(hint);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        input.setBackground(tv ? focusableBackground() : outline());
        input.setPadding(dp(9), 0, dp(6), 0);
        input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
        return input;
    }
}
