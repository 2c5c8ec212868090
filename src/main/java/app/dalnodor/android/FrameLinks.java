/*
 * Classifies link strings with static checks that each accept null and return null or false for
 * it. The pattern-based methods require the whole link to match and hand back the captured token
 * or path. The URI-based methods parse the link and compare its scheme, authority or host,
 * treating unparseable links as no match.
 */
package app.dalnodor.android;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Recognises links on the app's own domain and external checkout links. */
final class FrameLinks {
  static final String ORIGIN = "https://stream.example";
  static final String HOME = ORIGIN + "/app";
  static final String TV = ORIGIN + "/tv";

  private static final Pattern PAIR = Pattern.compile(
      "https://stream\\.example/tv/pair#[A-Za-z0-9_-]{43}");
  private static final Pattern EMAIL_RETURN = Pattern.compile(
      "https://stream\\.example/auth/native-return\\?code="
          + "([A-Za-z0-9_-]{16,256})");
  private static final Pattern PARTY = Pattern.compile(
      "https://stream\\.example/app/party/([0-9a-f]{64})");

  static String sharedTitle(String link) {
    // Returns only the path, for example "/app/shared/" followed by 32 hex digits.
    return link != null && link.matches("https://stream\\.example/app/shared/[0-9a-f]{32}")
        ? link.substring(ORIGIN.length())
        : null;
  }

  static String partyToken(String link) {
    if (link == null) return null;
    Matcher match = PARTY.matcher(link);
    return match.matches() ? match.group(1) : null;
  }

  static String emailCode(String link) {
    if (link == null) return null;
    Matcher match = EMAIL_RETURN.matcher(link);
    return match.matches() ? match.group(1) : null;
  }

  static boolean isPair(String link) {
    return link != null && PAIR.matcher(link).matches();
  }

  static boolean isFrame(String link) {
    if (link == null) return false;
    try {
      URI uri = new URI(link);
      // Compares the raw authority exactly, so a port or user info in the link makes it fail to
      // match.
      return "https".equals(uri.getScheme()) && "stream.example".equals(uri.getRawAuthority());
    } catch (URISyntaxException error) { return false; }
  }

  static boolean externalHttps(String link) {
    if (link == null) return false;
    try {
      URI uri = new URI(link);
      // Links carrying user info before the host are rejected.
      return "https".equals(uri.getScheme()) && uri.getHost() != null && uri.getRawUserInfo() == null;
    } catch (URISyntaxException error) { return false; }
  }

  static boolean isCheckout(String link) {
    if (!externalHttps(link)) return false;
    // URI.create cannot throw here, since externalHttps has already parsed the same link.
    URI uri = URI.create(link);
    return "checkout.stripe.com".equals(uri.getRawAuthority())
        || "billing.stripe.com".equals(uri.getRawAuthority());
  }

  private FrameLinks() {}
}
