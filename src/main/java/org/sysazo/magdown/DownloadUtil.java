/*
 * Stateless string helpers for scraping pages: reading query parameters, finding JavaScript
 * variable values, percent-encoding paths, resolving links and removing characters unsafe in file
 * names.
 */
package org.sysazo.magdown;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DownloadUtil {
  private static Pattern urlParPat1 = Pattern.compile("\\?(\\w+)=([^&]*)");
  private static Pattern urlParPat2 = Pattern.compile("\\&(\\w+)=([^&]*)");
  private static Pattern varDefPat = Pattern
      .compile("var\\s+([^\\s=]*)\\s*=\\s*(\"[^\"]*\"|[0-9]*|'[^']*')");
  private static Pattern varDefPat1 = Pattern
      .compile("var\\s+([^\\s=]*)\\s*=\\s*\"((?:[^\"]|\\\\\")*)\"");

  /**
   * Only the first "?name=value" pair is read; every later pair comes from "&name=value" matches.
   * If a name repeats, the last value wins. For example, "p.php?x=1&y=2&x=3" gives {x=3, y=2}.
   */
  public static Map<String, String> getUrlParameters(String url) {

    Map<String, String> ret = new HashMap<String, String>();
    Matcher m = urlParPat1.matcher(url);
    if (m.find()) {
      ret.put(m.group(1), m.group(2));
    }

    Matcher m2 = urlParPat2.matcher(url);
    int end = 0;
    while (m2.find(end)) {
      ret.put(m2.group(1), m2.group(2));
      end = m2.end();
    }

    return ret;
  }

  /**
   * Walks every "var name = value" definition in order and returns the first whose name is an
   * exact match, or null if none matches. Quoted values lose their enclosing quotes, while numbers
   * come back as text. A value that is neither quoted nor numeric matches as the empty string.
   */
  public static String findJsVarableDef(String name, String content) {

    Matcher m = varDefPat.matcher(content);
    int last = 0;
    while (m.find(last)) {
      if (m.group(1).equals(name)) {
        String v = m.group(2);
        if (v.startsWith("\"") || v.startsWith("'")) {
          v = v.substring(1, v.length() - 1);
        }
        return v;
      }
      last = m.end();
    }
    return null;
  }

  /**
   * Each segment between slashes is URL-encoded on its own, so the slashes survive. For example,
   * "a b/c" gives "a%20b/c".
   */
  public static String encodeWebPath(String path) throws UnsupportedEncodingException {
    int p, start = 0;
    StringBuilder buf = new StringBuilder();
    p = path.indexOf("/", start);
    while (start < path.length() && p >= 0) {
      buf.append(URLEncoder.encode(path.substring(start, p), "UTF-8"));
      buf.append("/");
      start = p + 1;
      p = path.indexOf("/", start);

    }
    if (start < path.length()) {
      buf.append(URLEncoder.encode(path.substring(start), "UTF-8"));
    }

    // URLEncoder writes a space as "+" and a literal plus as "%2B", so this replacement only turns
    // spaces into "%20".
    return buf.toString().replaceAll("\\+", "%20");
  }

  public static String makeHttpUrl(String address, String hostname, String currentUrl) {
    if (address.startsWith("http://")) {
      return address;
    }

    if (address.startsWith("/")) {
      return "http://" + hostname + address;
    }

    int p = currentUrl.lastIndexOf("/");
    if (p >= 0) {
      return currentUrl.substring(0, p + 1) + address;
    }

    return currentUrl + "/" + address;
  }

  public static String filenameEscape(String name) {
    // Each listed character is removed, including '|', because inside a character class it is a
    // literal.
    name = name.replaceAll("[:|!|?|*|^|$|#|@|~|`|<|>|/|+|=|;|,]", "");

    return name;
  }

}
