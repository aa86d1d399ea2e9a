package app.actions;

import android.content.Context;
import android.os.Bundle;

import java.util.Set;

import content.ProfileSettings;

/**
 * Splits a scanned code into PLU, quantity and value fields using the profile's positional
 * patterns; buffers are reused, so one instance must not decode on two threads at once.
 */
final class ProductCodeParser {

  private boolean includeExtraDigits;
  private Set<String> patterns;
  private StringBuilder[] buffers;

  public ProductCodeParser(final Context context) {
    if (context == null)
      throw new IllegalArgumentException("Context is null");
    ProfileSettings settings = new ProfileSettings(context);
    this.patterns = settings.getBarcodeMetaPatterns();
    this.includeExtraDigits = settings.isBarcodeMetaInclusive();
    // Capacities are only starting sizes; StringBuilder grows when a pattern has more positions of
    // one kind.
    buffers = new StringBuilder[5]; // chars buffers for each field
    buffers[0] = new StringBuilder(14); // plu
    buffers[1] = new StringBuilder(6); // decimal units
    buffers[2] = new StringBuilder(3); // fractional units
    buffers[3] = new StringBuilder(6); // decimal value
    buffers[4] = new StringBuilder(2); // fractional value
  }

  // from decimalized charbuffers
  private static double combineToDouble(final StringBuilder n, final StringBuilder f) {
    // Fills an empty side with '0' so "12" with no fraction parses as 12.0 and an empty integer
    // part as 0.x.
    if (n.length() == 0)
      n.append('0');
    if (f.length() == 0)
      f.append('0');
    // For example, integer digits "01" and fractional digits "250" give 1.25.
    return Double.valueOf(n + "." + f);
  }

  /**
   * Decode product code:
   * [PLU] +[weight|quant|pcs] +[value|price] +[extra ignored digits]
   *
   * Pattern definitions:
   * B - PLU
   * I - decimal unit
   * i - fractional unit
   * W - decimal value
   * w - fractional value
   * X - ignored digit
   */
  private Bundle decodeFields(final String code, final String pattern) {
    // Callers should check matchesPattern first, since this method copies characters without
    // validating digits.
    if (code == null || pattern == null)
      return null;
    // lengths check
    if (code.length() != pattern.length())
      return null;
    // clear fields buffers
    for (final StringBuilder buffer : buffers)
      buffer.setLength(0);
    // read data
    final int length = pattern.length();
    // Positions are matched one to one, so pattern and code must be the same length, checked
    // above.
    for (int i = 0; i < length; ++i) {
      final char c = code.charAt(i);
      switch (pattern.charAt(i)) {
        case 'B': buffers[0].append(c); break; // plu
        case 'I': buffers[1].append(c); break; // decimal unit
        case 'i': buffers[2].append(c); break; // fractional unit
        case 'W': buffers[3].append(c); break; // decimal value
        case 'w': buffers[4].append(c); break; // fractional value
        case 'X': break; // ignored digit
        // Literal prefix characters, such as "29", only count toward the PLU when inclusive mode
        // is on.
        default:
          if (includeExtraDigits)
            buffers[0].append(c);
      }
    }
    // plu is required
    if (buffers[0].length() == 0)
      return null;
    // we have plu atleast
    final Bundle bundle = new Bundle(2);
    bundle.putString("plu", buffers[0].toString());
    if (buffers[1].length() > 0 || buffers[2].length() > 0)
      bundle.putDouble("quantity", combineToDouble(buffers[1], buffers[2]));
    if (buffers[3].length() > 0 || buffers[4].length() > 0)
      bundle.putDouble("value", combineToDouble(buffers[3], buffers[4]));
    return bundle;
  }

  /**
   * Literal characters must match exactly, numeric fields must be ASCII digits, and B or X accept
   * anything.
   */
  private boolean matchesPattern(final String code, final String pattern) {
    if (code == null || pattern == null)
      return false;
    // lengths check
    if (code.length() != pattern.length())
      return false;
    final int length = pattern.length();
    for (int i = 0; i < length; ++i) {
      final char c = code.charAt(i);
      switch (pattern.charAt(i)) {
        // check if value is a decimal digit
        case 'I': case 'i': case 'W': case 'w': if (c < '0' || c > '9') return false; break;
        // do nothing for plu chars and allowed extra digits
        case 'B': case 'X': break;
        // others chars should have the same value
        default: if (pattern.charAt(i) != c) return false;
      }
    }
    return true;
  }

  /**
   * The first matching pattern wins; the set's iteration order decides which one when several
   * could match.
   */
  public Bundle decode(final String code) {
    if (code == null || code.length() == 0)
      return null;
    if (patterns == null || patterns.size() == 0)
      return null;
    for (final String pattern : patterns)
      if (matchesPattern(code, pattern))
        return decodeFields(code, pattern);
    return null;
  }
}
