/*
 * Guesses a release year, first from a stored value that is a bare year or a date. Failing that,
 * it tries the visible title and, when that gives nothing and differs, the original title. Title
 * parsing accepts one bracketed year, or one plain year followed only by an episode marker and
 * release tags, and returns 0 whenever the result is ambiguous.
 */
package app.dalnodor.android;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Conservative release-year guess for provider labels without metadata. */
final class CatalogReleaseYear {
  private static final Pattern METADATA = Pattern.compile("^(\\d{4})(?:$|-\\d{2}-\\d{2}(?:[ T].*)?$)");
  private static final Pattern PREFIX = Pattern.compile("^[A-Z]{2,3}\\s*[:|]\\s*");
  private static final Pattern MARKED = Pattern.compile("\\((\\d{4})\\)|\\[(\\d{4})\\]");
  private static final Pattern BARE = Pattern.compile("\\b((?:18|19|20)\\d{2})\\b");
  private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}]");
  private static final Pattern EPISODE = Pattern.compile("(?i)\\bS\\d{1,3}\\s*E\\d{1,4}\\b.*$");
  private static final Pattern SEPARATOR = Pattern.compile("[\\s\\[\\]()._|:\\-]+");
  private static final Pattern TAG = Pattern.compile("(?i)[a-z]{2,3}|4k|720p|1080p|2160p|hevc|h264|h265|multi|multisub|subbed|dubbed|remux");
  /**
   * Computed once when the class loads: the next calendar year, the latest year accepted from a
   * title.
   */
  private static final int LAST_TITLE_YEAR = Calendar.getInstance().get(Calendar.YEAR) + 1;

  static int resolve(String stored, String visibleTitle, String originalTitle) {
    // Accepts "1999" or "1999-05-12" with an optional time part; stored must not be null.
    Matcher metadata = METADATA.matcher(stored.trim());
    if (metadata.matches()) {
      int year = Integer.parseInt(metadata.group(1));
      if (year > 1800 && year < 2200) return year;
    }
    int year = titleYear(visibleTitle);
    return year == 0 && !visibleTitle.equals(originalTitle) ? titleYear(originalTitle) : year;
  }

  private static int titleYear(String title) {
    if (title.isEmpty()) return 0;
    // Drops a short uppercase source prefix, so "EN | Heat (1995)" becomes "Heat (1995)".
    title = PREFIX.matcher(title).replaceFirst("").trim();
    int year = 0;
    Matcher marked = MARKED.matcher(title);
    while (marked.find()) {
      int candidate = Integer.parseInt(marked.group(1) == null ? marked.group(2) : marked.group(1));
      if (candidate < 1888 || candidate > LAST_TITLE_YEAR) continue;
      // Two different bracketed years make the title ambiguous; a repeated year is kept.
      if (year != 0 && year != candidate) return 0;
      year = candidate;
    }
    // A bracketed year counts only if some letter or digit is left once all bracketed years are
    // removed. So "(1995)" alone falls through to the plain-year search, which also rejects it.
    if (year != 0 && WORD.matcher(marked.replaceAll("")).find()) return year;

    year = 0;
    int yearEnd = 0;
    Matcher bare = BARE.matcher(title);
    while (bare.find()) {
      int candidate = Integer.parseInt(bare.group(1));
      if (candidate < 1888 || candidate > LAST_TITLE_YEAR) continue;
      // A plain year must follow some letter or digit, so a title that starts with a year is not
      // read as one.
      if (!WORD.matcher(title).region(0, bare.start()).find()) continue;
      if (year != 0) return 0;
      year = candidate;
      yearEnd = bare.end();
    }
    if (year == 0) return 0;
    String suffix = EPISODE.matcher(title.substring(yearEnd)).replaceFirst("");
    for (String part : SEPARATOR.split(suffix)) {
      // Everything after the year must be tags: "Heat 1995 1080p" gives 1995, but "Heat 1995
      // Remastered" gives 0. Any two- or three-letter word also passes as a tag.
      if (!part.isEmpty() && !TAG.matcher(part).matches()) return 0;
    }
    return year;
  }
}
