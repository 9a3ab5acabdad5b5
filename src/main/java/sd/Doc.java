package sd;

/**
 * The token buffer produced by {@link Expand} and consumed by {@link Ui}.
 * Paragraph style codes are supplied by {@link Expand}.
 *
 * <p>Besides the paragraphs it holds a jump table and colour marks; the
 * marks are applied to the paragraph styles by {@link #finish}.
 */
public final class Doc {

  // paragraph style codes
  public static final int NORMAL = 0;
  public static final int SPECIAL = 1;
  public static final int KOTERET = 2;
  public static final int TEAL = 3;
  public static final int ORANGE = 4;
  public static final int TORAH = 5;

  /** Tokenized text: paragraph {@code i} occupies {@code [start[i], start[i+1])}. */
  public char[] buf;
  public int len;
  /** Line start offsets; line {@code i} spans {@code [start[i], start[i+1])}. */
  public int[] start = new int[256];
  /** Per-line style code (see the style constants above). */
  public byte[] style = new byte[256];
  public int count;
  /** Jump titles. */
  public String[] jtitle = new String[32];
  /** Paragraph at which the jump title takes effect. */
  public int[] jpara = new int[32];
  public int jcount;
  public boolean error;

  /**
   * Colour marks, consumed when the line style codes are finalized
   * ({@link #finish}). Grown on demand.
   */
  private int[] mline = new int[32];
  private byte[] mstyle = new byte[32];
  private int mcount;

  /**
   * Starts a fresh token buffer. While no buffer is allocated {@link #add}
   * only counts the text length, so an exact-sized buffer can be allocated
   * from {@link #totalChars} for a later pass.
   */
  void reset(boolean allocate) {
    count = 0;
    len = 0;
    jcount = 0;
    mcount = 0;
    // With allocate true, totalChars must be at least what the next pass adds, or add overruns
    // buf. reset(false) leaves any existing buf in place, so counting alone happens only while buf
    // is null.
    if (allocate) buf = new char[totalChars];
    // start always holds count + 1 valid offsets, with start[0] = 0.
    start[0] = 0;
  }

  /** Size of the buffer allocated by {@link #reset}. */
  int totalChars;

  /** Layout paragraph {@code i} start offset (entry {@code i} of {@code start}). */
  public int paraStart(int i) {
    return start[i];
  }

  /** Layout paragraph {@code i} end offset (exclusive). */
  public int paraEnd(int i) {
    return start[i + 1];
  }

  /** Layout paragraph {@code i} length in characters. */
  public int paraLength(int i) {
    return start[i + 1] - start[i];
  }

  /** Layout paragraph {@code i} as a fresh string. */
  public String paraString(int i) {
    return new String(buf, start[i], start[i + 1] - start[i]);
  }

  private void ensure() {
    // Grows before add writes start[count + 1]; with 256 entries it doubles to 512 once count
    // reaches 254.
    if (count + 2 >= start.length) {
      int[] ns = new int[start.length * 2];
      byte[] nst = new byte[start.length * 2];
      System.arraycopy(start, 0, ns, 0, count + 1);
      System.arraycopy(style, 0, nst, 0, count);
      start = ns;
      style = nst;
    }
  }

  void add(char[] src, int off, int n, int sty) {
    ensure();
    if (buf != null && n > 0) System.arraycopy(src, off, buf, len, n);
    len += n;
    style[count] = (byte) sty;
    count++;
    start[count] = len;
  }

  void addString(String s, int sty) {
    int n = s.length();
    ensure();
    if (buf != null && n > 0) s.getChars(0, n, buf, len);
    len += n;
    style[count] = (byte) sty;
    count++;
    start[count] = len;
  }

  /** Records a jump point at the current paragraph. */
  void jump(String t) {
    if (jcount >= jtitle.length) {
      // jcount equals the array length here, so this doubles it, e.g. 32 to 64.
      String[] nt = new String[jcount * 2];
      int[] np = new int[jcount * 2];
      System.arraycopy(jtitle, 0, nt, 0, jcount);
      System.arraycopy(jpara, 0, np, 0, jcount);
      jtitle = nt;
      jpara = np;
    }
    jtitle[jcount] = t;
    // This is the index of the next paragraph to be added, so the jump lands on the text that
    // follows.
    jpara[jcount] = count;
    jcount++;
  }

  /** Records a colour mark at line {@code cnt}; marks pair up into
      regions, see {@link #colour}. */
  void mark(int cnt, int sty) {
    if (mcount >= mline.length) {
      int[] nl = new int[mcount * 2];
      byte[] ns = new byte[mcount * 2];
      System.arraycopy(mline, 0, nl, 0, mcount);
      System.arraycopy(mstyle, 0, ns, 0, mcount);
      mline = nl;
      mstyle = ns;
    }
    mline[mcount] = cnt;
    mstyle[mcount] = (byte) sty;
    mcount++;
  }

  /** Colour at line {@code idx} from the open/close mark pairs;
      0 = default colour. */
  private int colour(int idx) {
    // Marks pair up in order: even entries open a region and odd entries close it, both ends
    // inclusive, and mline must be ascending. Marks (3, TEAL) and (7, TEAL) colour lines 3..7. A
    // final unpaired open mark colours nothing.
    if (mcount == 0) return 0;
    int i = 0;
    while (i < mcount && idx > mline[i]) i++;
    if (i == mcount) return 0;
    if ((i & 1) == 0) {
      if (i + 1 >= mcount) return 0;
      if (mline[i] <= idx && idx <= mline[i + 1]) return mstyle[i];
      else return 0;
    } else {
      if (mline[i - 1] <= idx && idx <= mline[i]) return mstyle[i];
      else return 0;
    }
  }

  /** Applies the colour marks to every line not styled as torah. */
  void finish() {
    for (int i = 0; i < count; i++) {
      // Every other style set through add is replaced, and lines outside any region become NORMAL.
      if (style[i] != TORAH) style[i] = (byte) colour(i);
    }
  }
}
