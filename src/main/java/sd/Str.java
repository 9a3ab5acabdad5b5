package sd;

import java.io.InputStream;

final class Str {
  static final int[] QUOTES = {13, 4, 10, 11, 6, 67};

  private Str() {
  }

  /** Decodes a resource line: `\n`->LF, `\r`->CR and `\<other>`->that char. */
  static String decode(char[] ln, int n) {
    StringBuffer sb = new StringBuffer(n);
    for (int k = 0; k < n; k++) {
      char c = ln[k];
      // A backslash as the last character has nothing to escape, so it is kept as a literal
      // backslash.
      if (c == '\\' && k + 1 < n) {
        char d = ln[++k];
        if (d == 'n') sb.append('\n');
        else if (d == 'r') sb.append('\r');
        else sb.append(d);
      } else sb.append(c);
    }
    return sb.toString();
  }

  /** The idx-th line of the named resource, decoded; null when the resource or line is absent. */
  static String line(Res res, String name, int idx) {
    InputStream in = res.open(name);
    if (in == null) return null;
    Rd rd = new Rd(in);
    String out = null;
    // k counts lines read, so out stays null when the resource has idx or fewer lines.
    for (int k = 0; rd.next(); k++) {
      if (k == idx) {
        out = decode(rd.ln, rd.n);
        break;
      }
    }
    rd.close();
    return out;
  }

  /**
   * Concatenates lines of "x_str" by index; a negative entry -(line+1) appends that line
   * without its first two characters.
   */
  static String join(Res res, int[] ids, int count) {
    int mx = 0;
    StringBuffer sb = new StringBuffer();
    for (int k = 0; k < count; k++) {
      // A negative entry maps back to its line number, e.g. -1 reads line 0 and -3 reads line 2.
      int v = ids[k] < 0 ? -ids[k] - 1 : ids[k];
      if (v > mx) mx = v;
    }
    // Arrays are sized to the highest line used, so the file is read once and only up to that
    // line.
    String[] lines = new String[mx + 1];
    boolean[] need = new boolean[mx + 1];
    for (int k = 0; k < count; k++) need[ids[k] < 0 ? -ids[k] - 1 : ids[k]] = true;
    InputStream in = res.open("x_str");
    if (in == null) return null;
    Rd rd = new Rd(in);
    for (int k = 0; k <= mx && rd.next(); k++) if (need[k]) lines[k] = decode(rd.ln, rd.n);
    rd.close();
    for (int k = 0; k < count; k++) {
      if (ids[k] < 0) {
        String s = lines[-ids[k] - 1];
        // A line of two characters or fewer adds nothing.
        if (s != null) sb.append(s.length() > 2 ? s.substring(2) : "");
      } else {
        String s = lines[ids[k]];
        if (s != null) sb.append(s);
      }
    }
    return sb.toString();
  }
}
