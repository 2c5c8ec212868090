/*
 * Runs a modal, multi-step profile setup sheet with the steps welcome, languages, favorite, list,
 * home and done, all drawn from the single `step` field. render() clears and rebuilds the body for
 * the current step, and each button moves on through save(). save() patches the profile's
 * preferences on the server with an onboarding block (version, step, status) and changes `step`
 * only after the reply succeeds. The `pending` flag lets only one save or personal request run at
 * a time. Replies go through guarded(), which checks the `page` value captured when the request
 * was sent. automatic() decides whether setup should open by itself, and start() picks the step to
 * show first.
 */
package app.dalnodor.android;

import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class MobileEntryOnboarding extends MobilePanel {
  /**
   * Order matters: a step's index drives the journey row, the eyebrow text and the title, and Back
   * and Skip move to the neighbouring entry. Index 0 is welcome and index 5 is done.
   */
  private static final List<String> STEPS = Arrays.asList("welcome", "languages", "favorite", "list", "home", "done");
  /**
   * Language tags offered in both pickers; the subtitle picker adds "off" in front of them.
   */
  private static final String[] LANG = {"en", "nl", "fr", "de", "es", "it", "pt", "ar", "bg", "ca", "zh", "hr", "cs", "da", "et", "fi", "el", "he", "hi", "hu", "is", "id", "ja", "ko", "lv", "lt", "ms", "no", "fa", "pl", "ro", "ru", "sr", "sk", "sl", "sv", "ta", "te", "th", "tr", "uk", "ur", "vi"};
  private final FrameActivity host;
  private final JSONObject profile;
  private final TvCatalog library;
  private final MobileEntryViews ui;
  private final String id;
  private JSONObject prefs;
  private String step = "welcome";
  private String audio;
  private String subs;
  private String kind = "movie";
  private String query = "";
  /**
   * candidate is the search match the user has tapped but not yet saved; selectedTitle is the
   * title actually favorited; selectedList is the list chosen or created in the list step and
   * reused by the home step.
   */
  private JSONObject candidate, selectedTitle, selectedList;
  /**
   * Set before a save or personal request and cleared by guarded() when its reply arrives.
   */
  private boolean pending;
  /**
   * journey and icons are parallel arrays, and entry i stands for STEPS entry i + 1, so
   * "Languages" at 0 matches step index 1. The welcome grid reuses both arrays.
   */
  private final String[] journey = {FrameLocale.text("Languages"), FrameLocale.text("Favorite"), FrameLocale.text("Your list"), FrameLocale.text("Home page")};
  private final int[] icons = {R.drawable.frame_languages, R.drawable.frame_favorite, R.drawable.frame_bookmark, R.drawable.library_home};

  MobileEntryOnboarding(FrameActivity hostActivity, JSONObject profileData, TvCatalog catalog) {
    super(hostActivity);
    host = hostActivity;
    profile = profileData;
    library = catalog;
    ui = hostActivity.entryViews();
    id = string(profileData, "id");
    // Replaced by the server's preferences after each successful save and written back into
    // profile.
    prefs = object(profileData, "preferences");
    audio = prefs.optString("language", "en");
    subs = prefs.optString("subtitles", "en");
    // Outside taps cannot dismiss the sheet, so leaving goes through the close button, which saves
    // the step as paused.
    dialog.setCanceledOnTouchOutside(false);
    ((ViewGroup) scroll.getParent()).removeView(scroll);
    LinearLayout sheet = new LinearLayout(hostActivity) {
      // Keeps the sheet at most the screen height minus a margin.
      @Override protected void onMeasure(int widthSpec, int heightSpec) {
        // Caps the height at the display height minus 72dp, and AT_MOST lets it shrink to its
        // content. For example, a 2000 px display at density 3 gives a cap of 2000 - 216 = 1784
        // px.
        super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(Math.min(MeasureSpec.getSize(heightSpec), hostActivity.getResources().getDisplayMetrics().heightPixels - dp(72)), MeasureSpec.AT_MOST));
      }
    };
    sheet.setOrientation(LinearLayout.VERTICAL);
    sheet.setBackground(ui.shape(theme.surface, 18, theme.border));
    sheet.setClipToOutline(true);
    LinearLayout head = new LinearLayout(hostActivity);
    head.setPadding(dp(18), dp(8), dp(8), dp(8));
    head.setGravity(Gravity.CENTER_VERTICAL);
    head.addView(ui.mark(), dp(29), dp(28));
    TextView setup = ui.label(FrameLocale.text("PROFILE SETUP"), 10, theme.muted);
    setup.setLetterSpacing(.17f);
    setup.setPadding(dp(12), 0, 0, 0);
    head.addView(setup, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    Button close = ui.button("×", false, this::pause);
    close.setContentDescription(FrameLocale.text("Pause setup"));
    close.setTextSize(23);
    close.setTextColor(theme.muted);
    close.setPadding(0, 0, 0, 0);
    close.setBackgroundColor(Color.TRANSPARENT);
    head.addView(close, dp(44), dp(44));
    sheet.addView(head, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    sheet.addView(scroll, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    body.setPadding(dp(18), 0, dp(18), dp(14));
    dialog.setContentView(sheet);
    Window window = dialog.getWindow();
    if (window != null) {
      window.setBackgroundDrawableResource(android.R.color.transparent);
      window.setDimAmount(.7f);
      window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
      // Width is min(680dp, host width - 20dp). It is skipped while the host reports width 0 or
      // the dialog is hidden, and it runs again on every layout change of the sheet.
      Runnable size = () -> {
        int available = hostActivity.getWindow().getDecorView().getWidth();
        if (available > 0 && dialog.isShowing()) window.setLayout(Math.min(dp(680), available - dp(20)), ViewGroup.LayoutParams.WRAP_CONTENT);
      };
      size.run();
      sheet.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> size.run());
    }
  }

  /**
   * Returns true for a version 1 onboarding block whose status is "active" and whose step is
   * known; paused, skipped or completed setups return false. Once an onboarding block exists, the
   * old languageSetupComplete flag is ignored. Without one, setup opens only when that flag is
   * present and false.
   */
  static boolean automatic(JSONObject profile) {
    JSONObject preferences = object(profile, "preferences");
    if (preferences.has("onboarding")) {
      JSONObject onboarding = object(preferences, "onboarding");
      return onboarding.optInt("version") == 1 && "active".equals(string(onboarding, "status")) && STEPS.contains(string(onboarding, "step"));
    }
    return preferences.has("languageSetupComplete") && !preferences.optBoolean("languageSetupComplete", true);
  }

  /**
   * A fresh start resumes any known saved step. A resumed start takes the saved step only when its
   * status is "paused"; otherwise `step` keeps its current value (welcome on a new panel).
   */
  void start(boolean resumed) {
    JSONObject onboarding = object(prefs, "onboarding");
    String saved = string(onboarding, "step");
    if (STEPS.contains(saved) && (!resumed || string(onboarding, "status").equals("paused"))) step = saved;
    render();
  }

  void close() {
    dialog.dismiss();
  }

  /**
   * Writes into the caller's patch object before sending it. On success it uses the server's
   * preferences when they are returned, and otherwise merges the patch keys into the local prefs.
   * If the request fails, guarded() shows a toast and `step` stays as it was.
   */
  private void save(String next, String status, JSONObject patch, Runnable after) {
    // Only one save or personal request runs at a time. guarded() clears the flag when its reply
    // arrives, whether or not it succeeded or is still current.
    if (pending) return;
    pending = true;
    // Each save marks the old flag complete, so the fallback branch in automatic() cannot reopen
    // setup later.
    FrameActivity.put(patch, "languageSetupComplete", true);
    FrameActivity.put(patch, "onboarding", json("version", 1, "step", next, "status", status));
    JSONObject update = json("profileId", id, "preferences", patch);
    host.patch("/api/profiles", update, guarded(body -> {
      JSONObject saved = body.optJSONObject("preferences");
      if (saved != null) prefs = saved;
      else for (Iterator<String> keys = patch.keys(); keys.hasNext();) {
        String key = keys.next();
        FrameActivity.put(prefs, key, patch.opt(key));
      }
      FrameActivity.put(profile, "preferences", prefs);
      step = next;
      after.run();
    }));
  }

  /**
   * Captures `page` when the callback is built. `pending` is cleared before the generation check
   * and before `done` runs, so a chained save() or post inside `done` is not blocked. A null body
   * becomes an empty JSONObject.
   */
  private TvCatalog.Result guarded(Consumer<JSONObject> done) {
    int generation = page;
    return (body, error) -> {
      pending = false;
      if (!current(generation)) return;
      if (error != null) {
        toast(error);
      } else {
        done.accept(body == null ? new JSONObject() : body);
      }
    };
  }

  private void advance(String next) {
    save(next, "active", json(), this::render);
  }

  /**
   * Saves the current step as "paused" and closes, so a later start(true) resumes on that step.
   */
  private void pause() {
    save(step, "paused", json(), this::close);
  }

  private void render() {
    screen(FrameLocale.text("Profile setup"), this::pause);
    int index = STEPS.indexOf(step);
    LinearLayout journeyRow = new LinearLayout(host);
    for (int i = 0; i < journey.length; i++) {
      LinearLayout item = new LinearLayout(host);
      item.setOrientation(LinearLayout.VERTICAL);
      item.setGravity(Gravity.CENTER);
      ImageView dot = new ImageView(host);
      // Entry i is the current step when i + 1 == index, and it is drawn as done when i < index.
      // On "list" (index 3), Languages and Favorite are done, Your list is highlighted and Home
      // page is muted. At welcome nothing is marked; at done all four are.
      int foreground = i + 1 == index ? theme.accentText : i < index ? theme.accent : theme.muted;
      dot.setImageDrawable(icon(icons[i], foreground, 15));
      dot.setPadding(dp(7), dp(7), dp(7), dp(7));
      dot.setBackground(ui.shape(i + 1 == index ? theme.accent : theme.raised, 8, i < index ? theme.accent : theme.border));
      item.addView(dot, dp(30), dp(30));
      item.addView(ui.label(journey[i], 10, i + 1 == index ? theme.text : theme.muted));
      journeyRow.addView(item, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }
    body.addView(journeyRow);
    View divider = new View(host);
    divider.setBackgroundColor(theme.border);
    LinearLayout.LayoutParams rule = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1));
    rule.topMargin = dp(16);
    rule.bottomMargin = dp(20);
    body.addView(divider, rule);
    LinearLayout current = new LinearLayout(host);
    current.setGravity(Gravity.CENTER_VERTICAL);
    current.addView(MobileProfileChooser.avatar(host, ui, profile, 38), dp(38), dp(38));
    LinearLayout currentText = new LinearLayout(host);
    currentText.setPadding(dp(12), 0, 0, 0);
    currentText.setOrientation(LinearLayout.VERTICAL);
    current.addView(currentText);
    // Indexes 1 to 4 show "STEP n OF 4", so "home" (index 4) reads STEP 4 OF 4.
    String eyebrow = index == 0 ? FrameLocale.text("A FEW SMALL CHOICES") : index == 5 ? FrameLocale.text("READY WHEN YOU ARE") : FrameLocale.format("STEP {0} OF 4", index);
    currentText.addView(ui.eyebrow(eyebrow, 9));
    String[] titles = {
      FrameLocale.format("Make FRAME yours, {0}.", string(profile, "name")),
      FrameLocale.text("How do you like to watch?"),
      FrameLocale.text("Start with a favorite."),
      FrameLocale.text("Give your next watches a home."),
      FrameLocale.text("Put your list on the front row."),
      FrameLocale.text("Your profile, your way.")
    };
    // Math.max keeps the lookup in range when `step` is unknown and indexOf returns -1.
    TextView title = ui.label(titles[Math.max(0, index)], 24, theme.text);
    title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    currentText.addView(title);
    body.addView(current);

    switch (step) {
      case "welcome":
        note(FrameLocale.text("Choose your languages, save something you love, and make a list you can find straight from Home. Each step is optional."));
        String[] bullets = {FrameLocale.text("Your preferred audio and subtitles."), FrameLocale.text("Keep a movie or whole series close."), FrameLocale.text("Collect titles for your next evening in."), FrameLocale.text("One tap from Home to your own list.")};
        // Builds a 2×2 grid, with offsets 0 and 2 each adding a row of two cells, i and i + 1.
        for (int offset = 0; offset < 4; offset += 2) {
          LinearLayout grid = new LinearLayout(host);
          body.addView(grid);
          for (int i = offset; i < offset + 2; i++) {
            LinearLayout point = new LinearLayout(host);
            point.setOrientation(LinearLayout.VERTICAL);
            point.setPadding(dp(12), dp(12), dp(12), dp(12));
            point.setBackground(ui.shape(ColorUtils.blendARGB(theme.surface, theme.accent, .04f), 11, theme.border));
            ImageView pointIcon = new ImageView(host);
            pointIcon.setImageDrawable(icon(icons[i], theme.accent, 22));
            point.addView(pointIcon, dp(22), dp(22));
            TextView pointTitle = ui.label(journey[i], 14, theme.text);
            pointTitle.setPadding(0, dp(10), 0, dp(4));
            point.addView(pointTitle);
            point.addView(ui.label(bullets[i], 11, theme.muted));
            LinearLayout.LayoutParams cell = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            cell.setMargins(dp(3), dp(4), dp(3), dp(4));
            grid.addView(point, cell);
          }
        }
        note(FrameLocale.text("Your existing favorites, lists and settings stay as they are. Changes are saved to this profile."));
        primary(FrameLocale.text("Let’s set it up"), () -> advance("languages"));
        break;
      case "languages":
        note(FrameLocale.text("Choose your preferred audio and subtitle languages for this profile."));
        row(FrameLocale.format("Audio · {0}", languageName(audio)), () -> language(false));
        row(FrameLocale.format("Subtitles · {0}", languageName(subs)), () -> language(true));
        // Audio and subtitle choices stay local until this save, which stores them together with
        // the move to "favorite".
        primary(FrameLocale.text("Save & continue"), () -> save("favorite", "active", json("language", audio, "subtitles", subs), this::render));
        break;
      case "favorite":
        favorite();
        break;
      case "list":
        lists(false);
        break;
      case "home":
        lists(true);
        break;
      case "done":
        note(FrameLocale.text("Everything you chose is saved. You can revisit Profile setup anytime, or make more changes in Settings and My Stuff."));
        // Marks setup "completed", then closes the sheet and reloads the profile.
        primary(FrameLocale.text("Open FRAME"), () -> save("done", "completed", json(), () -> { close(); host.reloadProfile(); }));
        break;
      // An unknown step is reset to welcome and drawn again.
      default:
        step = "welcome";
        render();
    }

    // Back and Skip both save through advance(). On "list" (index 3), Back goes to favorite and
    // Skip to home. Done (index 5) offers only Back.
    if (index > 0) row(FrameLocale.text("Back"), () -> advance(STEPS.get(index - 1)));
    if (index > 0 && index < 5) row(FrameLocale.text("Skip this step"), () -> advance(STEPS.get(index + 1)));
    if (index < 5) {
      // Stores the current step with status "skipped", which automatic() does not treat as active.
      Button skip = row(FrameLocale.text("Skip setup"), () -> save(step, "skipped", json(), this::close));
      skip.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
      skip.setTextSize(11);
      skip.setTextColor(theme.muted);
      skip.setBackgroundColor(Color.TRANSPARENT);
    }
  }

  private String languageName(String code) {
    if ("off".equals(code)) return FrameLocale.text("Off");
    String name = Locale.forLanguageTag(code).getDisplayLanguage(FrameLocale.displayLocale());
    // getDisplayLanguage returns an empty string for a tag it cannot name, so the raw code is
    // shown instead.
    return name.isEmpty() ? code : name;
  }

  /**
   * values and names are parallel. For subtitles, "off" sits at index 0 and shifts every language
   * by one, so the picked index is mapped back through values and not through LANG.
   */
  private void language(boolean subtitle) {
    List<String> values = new ArrayList<>();
    if (subtitle) values.add("off");
    Collections.addAll(values, LANG);
    String[] names = new String[values.size()];
    for (int i = 0; i < names.length; i++) names[i] = languageName(values.get(i));
    pick(FrameLocale.text(subtitle ? "Subtitle language" : "Audio language"), names, index -> {
      if (subtitle) subs = values.get(index);
      else audio = values.get(index);
      render();
    });
  }

  private void favorite() {
    note(FrameLocale.text("Choose a movie or whole series to save to your favorites."));
    JSONArray playlists = array(profile, "sources");
    String selected = string(profile, "source_id");
    boolean connected = false;
    // A usable source is one that is not plan_locked and, when the profile has a source_id, has
    // that id; with no source_id, any unlocked source counts.
    for (int i = 0; i < playlists.length(); i++) {
      JSONObject source = playlists.optJSONObject(i);
      if (source != null && !source.optBoolean("plan_locked") && (selected.isEmpty() || selected.equals(string(source, "id")))) {
        connected = true;
        break;
      }
    }
    if (!connected) {
      section(FrameLocale.text("Your library starts with a source"));
      note(FrameLocale.text("Connect or assign an IPTV source before choosing a title. Your place in setup will be saved."));
      row(FrameLocale.text("Open source settings"), this::openSources);
      return;
    }
    EditText search = field(FrameLocale.text("Search your library"), query, InputType.TYPE_CLASS_TEXT);
    // Limits the search text to 120 characters.
    search.setFilters(new InputFilter[]{new InputFilter.LengthFilter(120)});
    LinearLayout kinds = new LinearLayout(host);
    body.addView(kinds);
    for (String item : new String[]{"movie", "series"}) {
      // Switching between movies and series drops the candidate and redraws, which runs the search
      // again for the new kind.
      Button value = ui.button(FrameLocale.text(item.equals("movie") ? "Movies" : "Series"), item.equals(kind), () -> { kind = item; candidate = null; render(); });
      LinearLayout.LayoutParams cell = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
      cell.setMargins(dp(2), dp(5), dp(2), dp(5));
      kinds.addView(value, cell);
    }
    LinearLayout matches = new LinearLayout(host);
    matches.setOrientation(LinearLayout.VERTICAL);
    body.addView(matches);
    int generation = page;
    // When the highlighted candidate is the title already favorited, the button moves on to "list"
    // instead of favoriting it again.
    boolean alreadySelected = selectedTitle != null && candidate != null && string(selectedTitle, "id").equals(string(candidate, "id"));
    Button commit = ui.button(alreadySelected ? FrameLocale.text("Continue") : FrameLocale.text(kind.equals("series") ? "Favorite this series" : "Add favorite"), true, () -> {
      if (alreadySelected) advance("list");
      else if (candidate != null) favorite(candidate);
    });
    commit.setEnabled(candidate != null);
    body.addView(commit);
    // Captures the query it searched for. A reply is dropped if the page generation changed or the
    // query moved on meanwhile, so a slow, older search cannot overwrite newer results.
    Runnable find = () -> {
      String asked = query;
      library.onboardingTitles(kind, asked, (result, error) -> {
        if (!current(generation) || !asked.equals(query)) return;
        matches.removeAllViews();
        if (error != null || array(result, "items").length() == 0) {
          TextView empty = label(error == null ? FrameLocale.text("No matching titles. Try another search or skip this step.") : error, 15, theme.muted);
          // removeView makes sure the message sits only inside matches before it is added there.
          body.removeView(empty);
          matches.addView(empty);
          if (error != null) matches.addView(ui.button(FrameLocale.text("Open source settings"), false, this::openSources));
          return;
        }
        JSONArray items = array(result, "items");
        // Shows at most 8 results and skips non-object entries.
        for (int i = 0; i < Math.min(items.length(), 8); i++) {
          JSONObject item = items.optJSONObject(i);
          if (item == null) continue;
          boolean chosen = candidate != null && string(candidate, "id").equals(string(item, "id"));
          String title = string(item, "title");
          // Tapping a result makes it the candidate and redraws, which runs the same query again
          // and colours the chosen entry.
          Button option = ui.button(title + "\n" + (("series".equals(kind) ? FrameLocale.text("Whole series") : FrameLocale.text("Movie"))), false, () -> { candidate = item; render(); });
          option.setContentDescription(title);
          option.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
          if (chosen) option.setTextColor(theme.accent);
          matches.addView(option);
        }
      });
    };
    find.run();
    // Debounce: each edit cancels the queued search and posts it again 250 ms later, so a search
    // runs only after typing pauses. Editing also clears the candidate and disables the commit
    // button.
    search.addTextChangedListener(new TextWatcher() {
      @Override public void onTextChanged(CharSequence value, int start, int before, int count) {
        query = value.toString().trim();
        candidate = null;
        commit.setEnabled(false);
        main.removeCallbacks(find);
        main.postDelayed(find, 250);
      }

      @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}

      @Override public void afterTextChanged(Editable value) {}
    });
  }

  /**
   * Saves the current step as "paused" before leaving, so setup can resume on this step
   * afterwards.
   */
  private void openSources() {
    save(step, "paused", json(), () -> {
      close();
      host.openRoute("/app/settings/sources");
    });
  }

  /**
   * Two requests run in a chain: the pin request returns a catalog entry, then the favorite is
   * posted for its id. `pending` is set again before the second call because guarded() cleared it.
   * An empty id stops with a toast. On success the title becomes both selectedTitle and candidate,
   * so the redraw shows Continue.
   */
  private void favorite(JSONObject title) {
    if (pending) return;
    pending = true;
    library.onboardingPin(title, guarded(picked -> {
      String catalogId = string(picked, "id");
      if (catalogId.isEmpty()) { toast(FrameLocale.text("This title could not be opened.")); return; }
      pending = true;
      host.post("/api/personal", json("action", "favorite", "profileId", id, "contentId", catalogId, "enabled", true), guarded(ignored -> {
        selectedTitle = picked;
        candidate = picked;
        render();
      }));
    }));
  }

  /**
   * The list step (addToHome false) shows the existing lists plus a create form. The home step
   * shows the existing lists plus a preview of selectedList.
   */
  private void lists(boolean addToHome) {
    note(addToHome ? FrameLocale.text("Add a row for a personal list to your home page. It sits alongside the rows you already use, and you can rearrange it later.") : FrameLocale.text("Lists are your own collections. Later, open any title and choose Add to list to save it to one of them."));
    LinearLayout loaded = new LinearLayout(host);
    loaded.setOrientation(LinearLayout.VERTICAL);
    body.addView(loaded);
    int generation = page;
    // Each loaded row is moved from body into `loaded`, so lists appear above the form or preview
    // whenever the reply arrives. Plan-locked lists are skipped.
    host.get("/api/library?profile=" + Uri.encode(id) + "&section=personal", (result, error) -> {
      if (!current(generation)) return;
      if (error != null) {
        Button retry = row(FrameLocale.text("Try loading lists again"), this::render);
        body.removeView(retry);
        loaded.addView(retry);
        toast(error);
        return;
      }
      JSONArray lists = array(result, "lists");
      for (int i = 0; i < lists.length(); i++) {
        JSONObject list = lists.optJSONObject(i);
        if (list == null || list.optBoolean("plan_locked")) continue;
        Button option = row(string(list, "name"), () -> useList(list, addToHome));
        body.removeView(option);
        loaded.addView(option);
      }
    });
    if (!addToHome) {
      EditText name = field(FrameLocale.text("New list name"), "", InputType.TYPE_CLASS_TEXT);
      // Limits list names to 80 characters; blank or all-space names are refused before sending.
      name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(80)});
      primary(FrameLocale.text("Create list"), () -> {
        if (pending) return;
        String value = value(name).trim();
        if (value.isEmpty()) { name.setError(FrameLocale.text("Enter a list name.")); return; }
        pending = true;
        // The created list becomes selectedList and goes straight into useList() as a list-step
        // choice.
        host.post("/api/personal", json("action", "list-create", "name", value, "profileId", id), guarded(created -> {
          selectedList = created;
          useList(created, false);
        }));
      });
      return;
    }
    if (selectedList != null) {
      LinearLayout preview = new LinearLayout(host);
      preview.setOrientation(LinearLayout.VERTICAL);
      preview.setPadding(dp(15), dp(16), dp(15), dp(16));
      preview.setBackground(ui.shape(theme.raised, 12, theme.border));
      preview.addView(ui.eyebrow(FrameLocale.text("HOME"), 9));
      TextView previewTitle = ui.label(string(selectedList, "name"), 20, theme.text);
      previewTitle.setPadding(0, dp(8), 0, dp(12));
      preview.addView(previewTitle);
      LinearLayout posters = new LinearLayout(host);
      preview.addView(posters);
      // Four placeholder posters whose accent blend rises by .045 each: .09, .135, .18 and .225.
      for (int i = 0; i < 4; i++) {
        View poster = new View(host);
        poster.setBackground(ui.shape(ColorUtils.blendARGB(theme.surface, theme.accent, .09f + i * .045f), 6, theme.border));
        LinearLayout.LayoutParams cell = new LinearLayout.LayoutParams(0, dp(65), 1);
        cell.setMargins(dp(2), 0, dp(2), 0);
        posters.addView(poster, cell);
      }
      TextView hint = ui.label(FrameLocale.text("Your list’s titles will appear here."), 11, theme.muted);
      hint.setPadding(0, dp(10), 0, 0);
      preview.addView(hint);
      body.addView(preview);
      primary(FrameLocale.format("Add {0} to Home", string(selectedList, "name")), () -> useList(selectedList, true));
    }
  }

  /**
   * A list id is accepted only if it is 1 to 75 letters, digits, underscores or hyphens.
   */
  private void useList(JSONObject list, boolean addToHome) {
    if (pending) return;
    String listId = string(list, "id");
    if (!listId.matches("[a-zA-Z0-9_-]{1,75}")) { toast(FrameLocale.text("Choose an available list.")); return; }
    selectedList = list;
    if (addToHome) {
      JSONArray rows = new JSONArray();
      JSONArray current = prefs.optJSONArray("homeRows");
      // Without saved homeRows it starts from four default keys. For list "abc", that gives
      // continue, recent, favorites, series, list:abc, which is five rows.
      if (current == null) for (String key : new String[]{"continue", "recent", "favorites", "series"}) rows.put(key);
      else for (int i = 0; i < current.length(); i++) rows.put(current.optString(i));
      String scoped = "list:" + listId;
      boolean present = false;
      for (int i = 0; i < rows.length(); i++) present |= scoped.equals(rows.optString(i));
      // A list already on Home is not added twice. A new row is refused once Home has 16 rows, and
      // the save then moves setup to "done".
      if (!present && rows.length() >= 16) { toast(FrameLocale.text("Home already has 16 rows. Remove one in Home settings first.")); return; }
      if (!present) rows.put(scoped);
      save("done", "active", json("homeRows", rows), this::render);
      return;
    }
    // With no favorited title, setup goes straight to "home"; otherwise a confirmation screen
    // offers to add that title to the chosen list.
    if (selectedTitle == null) {
      advance("home");
      return;
    }
    screen(FrameLocale.text("Profile setup"), this::render);
    section(string(list, "name"));
    note(FrameLocale.format("Add {0} to this list?", string(selectedTitle, "title")));
    primary(FrameLocale.text("Add title to list"), () -> {
      if (pending) return;
      pending = true;
      // Adds the favorited title to the list, then moves to "home"; advance() is not blocked
      // because guarded() has already cleared `pending`.
      host.post("/api/personal", json("action", "list-item", "profileId", id, "listId", listId, "contentId", string(selectedTitle, "id"), "enabled", true), guarded(ignored -> advance("home")));
    });
    row(FrameLocale.text("Continue without adding"), () -> advance("home"));
  }
}
