/*
 * Splits raw header values into named elements that carry key/value parameters. parseHeaders first
 * cuts each header string at commas that sit outside double quotes. It then walks those tokens: a
 * token of the form "word rest" opens a new HeaderElement, and each later token goes to that
 * element's parseLine. For example, `Digest realm="a,b", nonce=x` yields one element named Digest
 * with realm=a,b and nonce=x. Elements from all headers are collected into one list in input
 * order.
 */
package com.seltetec.vobilesyncapi.utilities.http;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class HeaderParser {

  /**
   * Matches a run of non-space characters, then one or more spaces, then the rest; a token with no
   * space fails and is treated as a parameter or a bare name.
   */
  private static final Pattern headerPattern = Pattern.compile("^([^ ]+) +(.*)$");

  public static List<HeaderElement> parseHeaders(final String[] headers) {
    final List<HeaderElement> headerElements = new LinkedList<>();
    for (final String header : headers) {
      final List<String> lines = new LinkedList<>();
      // First split the header into commas, respecting quotes.
      // The tokens are stored in lines.
      boolean inQuote = false;
      StringBuilder line = new StringBuilder();
      for (int i = 0, len = header.length(); i < len; i++) {
        char c = header.charAt(i);
        boolean newline = false;
        // The quote itself is still appended, because newline stays false, so parseLine later sees
        // and strips it; an unclosed quote swallows every following comma.
        if (c == '"') {
          inQuote = !inQuote;
        } else if (inQuote && c == '\\' && i + 1 < len) {
          line.append(c);
          c = header.charAt(++i);
        } else if (c == ',' && !inQuote) {
          newline = true;
        }
        if (newline) {
          lines.add(line.toString());
          line = new StringBuilder();
        } else {
          line.append(c);
        }
      }
      // A trailing comma adds no token, but two consecutive commas above do add an empty one.
      if (line.length() != 0) {
        lines.add(line.toString());
      }

      // Now walk the list, and assemble the elements.
      HeaderElement currentHeaderElement = null;
      for (final String s : lines) {
        final String trimmed = s.trim();
        // Main header line, "Digest stale=true nonce=..."
        final Matcher headerLineMatcher = headerPattern.matcher(trimmed);
        // Any token with an inner space, even `a=b c`, starts a new element here rather than
        // extending the current one.
        if (headerLineMatcher.matches()) {
          currentHeaderElement = new HeaderElement(headerLineMatcher.group(1));
          headerElements.add(currentHeaderElement);
          currentHeaderElement.parseLine(headerLineMatcher.group(2));
        } else if (currentHeaderElement != null) {
          currentHeaderElement.parseLine(trimmed);
        } else {
          // Only a first token with no space reaches here, and it becomes an element with a name
          // and no parameters.
          currentHeaderElement = new HeaderElement(trimmed);
          headerElements.add(currentHeaderElement);
        }
      }
    }

    return headerElements;
  }

  public static final class HeaderElement {
    // Headers with single value or type1="value1", type2="v,alue2",type3=valu\"e3,..
    private Pattern paramPattern = Pattern.compile("^([^=]+)=(.*)$");

    private List<String> extras;

    public final String name;
    public final Map<String, String> params;

    public HeaderElement(final String name) {
      this.name = name;
      this.params = new HashMap<>();
      this.extras = new LinkedList<>();
    }

    public final void parseLine(final String line) {
      final Matcher paramLineMatcher = paramPattern.matcher(line);
      if (paramLineMatcher.matches()) {
        final String key = paramLineMatcher.group(1);
        String value = paramLineMatcher.group(2);
        final int len = value.length();
        // Quotes are stripped only when both ends are quotes, then \" becomes "; unquoted values
        // keep their backslashes.
        if (len >= 2 && value.charAt(0) == '"'
          && value.charAt(len - 1) == '"') {
          value = value.substring(1, len - 1);
          value = value.replace("\\\"", "\"");
        }
        // A repeated key replaces the earlier value.
        this.params.put(key, value);
        // Just a value (this occurs when a parameter value is parsed as a value)
      } else {
        this.extras.add(line);
      }
    }

    @Override
    public final String toString() {
      final StringBuilder b = new StringBuilder();
      b.append(name + "(");
      for (final String key : params.keySet()) {
        b.append(key + "=[" + params.get(key) + "],");
      }
      b.append(")");
      return b.toString();
    }

  }

}
