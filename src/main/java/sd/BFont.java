package sd;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A bitmap font: per-glyph cells in one shared alpha map.
 *
 * <p>The alpha map is tinted per colour, so a single font renders in any
 * colour. The tints are kept in a small cache of recent colours.
 */
final class BFont {

  final int h;
  final int ascent;
  final int n;
  final int aw;
  /** Glyph characters, ascending - binary-searched lookups. */
  final char[] chars;
  /** X of each glyph's cell inside the alpha map. */
  final int[] cellX;
  /** Advance width per glyph. */
  final byte[] adv;
  /** The alpha map, {@code aw * h}. */
  final byte[] alpha;

  /** Tint cache: one slot per colour, round-robin replaced. */
  private final int[] tintColor;
  private final Image[] tint;
  private int tintNext;

  /**
   * Parses the font data. {@code tintSlots} colours are kept cached at
   * once.
   */
  BFont(byte[] s, int tintSlots) {
    tintColor = new int[tintSlots];
    tint = new Image[tintSlots];
    int o = 0;
    h = s[o++] & 0xFF;
    ascent = s[o++] & 0xFF;
    // Header is six bytes: h, ascent, then n and aw as big-endian 16-bit values, so both stay in
    // 0..65535.
    n = ((s[o++] & 0xFF) << 8) | (s[o++] & 0xFF);
    aw = ((s[o++] & 0xFF) << 8) | (s[o++] & 0xFF);
    chars = new char[n];
    cellX = new int[n];
    adv = new byte[n];
    for (int i = 0; i < n; i++) {
      chars[i] = (char) (((s[o] & 0xFF) << 8) | (s[o + 1] & 0xFF));
      cellX[i] = ((s[o + 2] & 0xFF) << 8) | (s[o + 3] & 0xFF);
      // Stored as a signed byte; every read masks with 0xFF, giving widths 0..255.
      adv[i] = s[o + 4];
      // Each glyph record is five bytes, so for n = 100 the alpha map starts at offset 6 + 500 =
      // 506.
      o += 5;
    }
    alpha = new byte[aw * h];
    // s must hold at least 6 + 5 * n + aw * h bytes, or arraycopy throws.
    System.arraycopy(s, o, alpha, 0, alpha.length);
  }

  /** Index of a glyph, or -1. */
  int index(char c) {
    int lo = 0;
    int hi = n - 1;
    while (lo <= hi) {
      // lo + hi cannot overflow, since n is at most 65535.
      int mid = (lo + hi) >> 1;
      if (chars[mid] < c) lo = mid + 1;
      else if (chars[mid] > c) hi = mid - 1;
      else return mid;
    }
    return -1;
  }

  /** True if the font carries {@code c}. */
  boolean has(char c) {
    return index(c) >= 0;
  }

  /** Advance width of {@code c}; missing glyphs advance a third of the height. */
  int w(char c) {
    int i = index(c);
    return i < 0 ? h / 3 : adv[i] & 0xFF;
  }

  /**
   * The alpha map recoloured to the {@code 0xRRGGBB} tint (cached).
   * Background pixels carry the colour at alpha 0, so one {@code drawRegion}
   * per glyph is both the tint and the blit.
   */
  private Image tinted(int col) {
    for (int i = 0; i < tint.length; i++) {
      if (tint[i] != null && tintColor[i] == col) return tint[i];
    }
    int[] px = new int[aw * h];
    for (int i = 0; i < px.length; i++) {
      // col must fit in 24 bits, or its high byte would be ORed into the alpha.
      px[i] = ((alpha[i] & 0xFF) << 24) | col;
    }
    Image img = Image.createRGBImage(px, aw, h, true);
    int slot = tintNext;
    // tintSlots must be at least 1: with zero slots this modulo throws ArithmeticException.
    tintNext = (tintNext + 1) % tint.length;
    tint[slot] = img;
    tintColor[slot] = col;
    return img;
  }

  /** Draws {@code c} in colour {@code col} with top-left {@code (x, y)}. */
  void draw(Graphics g, char c, int x, int y, int col) {
    int i = index(c);
    // Spaces are never drawn but still advance through w. The region reads adv + 2 columns from
    // cellX, so the alpha map must reach that far, or drawRegion rejects it.
    if (i < 0 || c == ' ') return;
    // Widen one pixel each side so adjacent glyphs overlap.
    g.drawRegion(tinted(col), cellX[i], 0, (adv[i] & 0xFF) + 2, h,
                 Sprite.TRANS_NONE, x - 1, y, Graphics.TOP | Graphics.LEFT);
  }
}
