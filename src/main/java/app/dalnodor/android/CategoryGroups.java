/*
 * Reads a leading language or country label from category and channel names and sorts items into
 * groups. providerTag extracts and normalises the label, tag narrows it to a fixed set, and
 * configuration supplies the group definitions, either those stored under
 * preferences.categoryGroups or one default group per known tag. The channel overload of group
 * resolves each channel by explicit membership first and by label second. Both overloads return
 * insertion-ordered maps, so groups appear in the order their first item was met and items keep
 * input order.
 */
package app.dalnodor.android;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Groups provider categories by their language or country prefix. */
final class CategoryGroups {
  /**
   * The label is 2 to 12 ASCII letters at the start, optionally after a bracket or bar, and must
   * be followed by the end or a delimiter. "[NLD] Sport" yields NLD, while "Sports HD" yields
   * SPORTS.
   */
  private static final Pattern PREFIX = Pattern.compile("^\\s*[\\[({|\u2503\u2502]?\\s*([A-Za-z]{2,12})(?=$|[\\s\\])}|\u2503\u2502:_./-])");
  private static final Set<String> TAGS = new HashSet<>(Arrays.asList("ALL NL EN DE BE FR ES PT IT UK US CA AU IE AT CH LU DK NO SE FI PL CZ SK HU RO BG GR TR IN PK BD CN JP KR TH VN ID PH BR AR MX RU UA".split(" ")));
  /**
   * Maps three-letter codes to the two-letter tags used in TAGS.
   */
  private static final Map<String, String> ALIASES = new LinkedHashMap<>();

  static {
    for (String part : "NLD:NL DUT:NL ENG:EN DEU:DE GER:DE BEL:BE FRA:FR FRE:FR SPA:ES POR:PT ITA:IT GBR:UK USA:US CAN:CA AUS:AU".split(" ")) {
      String[] pair = part.split(":");
      ALIASES.put(pair[0], pair[1]);
    }
  }

  private CategoryGroups() {}

  /** Extracts the provider label prefix, independently of user-defined category groups. */
  static String providerTag(String name) {
    Matcher matcher = PREFIX.matcher(name == null ? "" : name);
    if (!matcher.find()) return "";
    String tag = matcher.group(1).toUpperCase(Locale.ROOT);
    // Labels without an alias are returned uppercased as found, even when they are not in TAGS.
    return ALIASES.getOrDefault(tag, tag);
  }

  /** Maps a name to one of the known tags, or OTHER. */
  static String tag(String name) {
    String tag = providerTag(name);
    return TAGS.contains(tag) ? tag : "OTHER";
  }

  static JSONObject configuration(JSONObject preferences) {
    JSONObject configured = preferences == null ? null : preferences.optJSONObject("preferences");
    configured = configured == null ? null : configured.optJSONObject("categoryGroups");
    // A stored configuration is used only when it has a groups array. It is returned as a deep
    // copy, so changes made by callers don't reach the preferences object.
    if (configured != null && configured.optJSONArray("groups") != null) return copy(configured);
    JSONArray groups = new JSONArray();
    // The default list holds the same tags as TAGS, ALL included, each enabled with its tag as
    // both id and name.
    for (String tag : "ALL NL EN DE BE FR ES PT IT UK US CA AU IE AT CH LU DK NO SE FI PL CZ SK HU RO BG GR TR IN PK BD CN JP KR TH VN ID PH BR AR MX RU UA".split(" ")) {
      groups.put(TvCatalog.object("id", tag, "name", tag, "tag", tag, "enabled", true));
    }
    return TvCatalog.object("enabled", true, "groups", groups);
  }

  static JSONObject copy(JSONObject source) {
    // Makes the copy by round-tripping through JSON text; a parse failure becomes an unchecked
    // exception.
    try { return new JSONObject(source.toString()); }
    catch (Exception error) { throw new IllegalArgumentException(error); }
  }

  /**
   * A missing flag counts as enabled.
   */
  static boolean enabled(JSONObject preferences) { return configuration(preferences).optBoolean("enabled", true); }

  static List<JSONObject> definitions(JSONObject configured) {
    return TvCatalog.objects(configured.optJSONArray("groups"));
  }

  static String name(JSONObject preferences, String id) {
    if ("OTHER".equals(id)) return FrameLocale.text("Other categories");
    for (JSONObject group : definitions(configuration(preferences))) {
      // A group without a name shows its id.
      if (id.equals(group.optString("id"))) return group.optString("name", id);
    }
    // Unknown ids get the same label as OTHER.
    return FrameLocale.text("Other categories");
  }

  /** Resolves a channel's enabled group from its explicit membership or its provider tag. */
  static String resolve(JSONObject channel, JSONObject membership, JSONObject preferences) {
    // Here preferences is a group configuration as returned by configuration, which is what group
    // passes in.
    if (!preferences.optBoolean("enabled", true)) return "OTHER";
    // A JSON null group_id counts as no membership.
    String explicit = membership == null || membership.isNull("group_id") ? "" : membership.optString("group_id", "");
    // An explicit membership wins outright: if it names an unknown or disabled group, the channel
    // goes to OTHER without trying its label.
    if (!explicit.isEmpty()) {
      for (JSONObject group : definitions(preferences)) {
        if (explicit.equals(group.optString("id")) && group.optBoolean("enabled")) return explicit;
      }
      return "OTHER";
    }
    String tag = providerTag(channel.optString("name"));
    if (tag.isEmpty()) return "OTHER";
    for (JSONObject group : definitions(preferences)) {
      // The first enabled group whose tag matches the label takes the channel.
      if (tag.equals(group.optString("tag", "")) && group.optBoolean("enabled")) return group.optString("id");
    }
    return "OTHER";
  }

  static LinkedHashMap<String, List<JSONObject>> group(
      List<JSONObject> channels,
      Map<String, JSONObject> memberships,
      JSONObject preferences) {
    JSONObject configured = configuration(preferences);
    LinkedHashMap<String, List<JSONObject>> groups = new LinkedHashMap<>();
    for (JSONObject channel : channels) {
      String group = resolve(channel, memberships.get(channel.optString("id")), configured);
      groups.computeIfAbsent(group, ignored -> new ArrayList<>()).add(channel);
    }
    return groups;
  }

  static <T> LinkedHashMap<String, List<T>> group(List<T> items, Function<T, String> category) {
    LinkedHashMap<String, List<T>> groups = new LinkedHashMap<>();
    for (T item : items) {
      // This overload ignores configured groups: its keys are known tags or OTHER.
      String tag = tag(category.apply(item));
      groups.computeIfAbsent(tag, ignored -> new ArrayList<>()).add(item);
    }
    return groups;
  }
}
