/*
 * Keeps the interface language choice in shared preferences and the matching translated messages
 * in memory. initialize stores the application context and calls refresh, which resolves the
 * choice to a supported language and, for anything but English, reads the catalogue
 * "<language>.json" from assets. text looks up a source string in that catalogue and falls back to
 * the source itself, so calls made before loading, or for missing keys, return English. wrap and
 * displayLocale give contexts and locales that follow the same choice.
 */
package app.dalnodor.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.LocaleList;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/** Interface language choice and lookup of translated messages. */
final class FrameLocale {
  static final String[] CHOICES = {"system", "en", "de", "fr", "nl"};
  private static final Pattern SLOT = Pattern.compile("\\{(\\d+)\\}");
  private static Context app;
  /**
   * refresh writes messages before loaded; volatile lets text and displayLocale read both without
   * the lock.
   */
  private static volatile JSONObject messages;
  private static volatile String loaded = "";

  private FrameLocale() {}

  static void initialize(Context context) {
    app = context.getApplicationContext();
    refresh();
  }

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("frame-interface-language", Context.MODE_PRIVATE);
  }

  static String choice(Context context) { return prefs(context).getString("language", "system"); }
  static String name(String choice) {
    switch (choice) {
      case "de": return "Deutsch";
      case "fr": return "Fran\u00e7ais";
      case "nl": return "Nederlands";
      case "en": return "English";
      // "system" and any unknown value show the translated device-preference label.
      default: return text("Device preference");
    }
  }
  static void choose(Context context, String choice) {
    // Values outside CHOICES are ignored and nothing is stored.
    for (String candidate : CHOICES) {
      if (candidate.equals(choice)) {
        prefs(context).edit().putString("language", choice).apply();
        refresh();
        return;
      }
    }
  }

  private static String language(Context context) {
    String choice = choice(context);
    if (!"system".equals(choice)) return choice;
    LocaleList locales = context.getResources().getConfiguration().getLocales();
    for (int index = 0; index < locales.size(); index++) {
      String tag = locales.get(index).getLanguage();
      // The first supported language in the device's locale list wins; if there is none, English
      // is used.
      if (tag.equals("en") || tag.equals("de") || tag.equals("fr") || tag.equals("nl")) return tag;
    }
    return "en";
  }

  static synchronized void refresh() {
    Context context = app;
    // Does nothing until initialize has run.
    if (context == null) return;
    String language = language(context);
    // Skips reloading when the resolved language is unchanged. A switch back to English replaces
    // the catalogue with an empty one.
    if (loaded.equals(language)) return;
    JSONObject next = new JSONObject();
    if (!language.equals("en")) {
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(
          context.getAssets().open(language + ".json"), StandardCharsets.UTF_8))) {
        StringBuilder source = new StringBuilder();
        char[] buffer = new char[8192];
        int read;
        while ((read = reader.read(buffer)) != -1) source.append(buffer, 0, read);
        next = new JSONObject(source.toString());
      } catch (IOException | JSONException ignored) {
        // A missing or unreadable catalogue falls back to the English source strings.
      }
    }
    messages = next;
    loaded = language;
  }

  static Context wrap(Context context) {
    Configuration configuration = new Configuration(context.getResources().getConfiguration());
    String language = language(context);
    // A new context is created only when the first locale's language differs from the chosen one.
    if (!configuration.getLocales().get(0).getLanguage().equals(language)) {
      configuration.setLocale(Locale.forLanguageTag(language));
      return context.createConfigurationContext(configuration);
    }
    return context;
  }

  static String text(String source) {
    JSONObject catalogue = messages;
    return catalogue == null ? source : catalogue.optString(source, source);
  }

  static Locale displayLocale() {
    String catalogue = loaded;
    Locale system = Locale.getDefault();
    // Keeps the system locale, region included, when no catalogue is loaded yet or when it matches
    // the system language; otherwise returns a bare language locale.
    return catalogue.isEmpty() || catalogue.equals(system.getLanguage())
        ? system
        : Locale.forLanguageTag(catalogue);
  }

  static String format(String source, Object... values) {
    Matcher matcher = SLOT.matcher(text(source));
    StringBuffer output = new StringBuffer();
    while (matcher.find()) {
      int index = Integer.parseInt(matcher.group(1));
      // Slots beyond the given values stay as written, and values are quoted so that $ and \ are
      // literal: format("{0} of {2}", 3, 9) gives "3 of {2}".
      matcher.appendReplacement(output, index < values.length
          ? Matcher.quoteReplacement(String.valueOf(values[index]))
          : Matcher.quoteReplacement(matcher.group()));
    }
    matcher.appendTail(output);
    return output.toString();
  }
}
