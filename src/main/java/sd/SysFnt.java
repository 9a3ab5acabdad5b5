/*
 * Parses a packed font record into a table of characters sorted by code, each with its atlas x,
 * width and height, plus one shared alpha atlas, and draws text by cutting regions out of a tinted
 * copy of that atlas. draw moves a pen leftwards through the text and places each mark against the
 * last base glyph it drew, via nikudOffset, which writes the shared offX/offY fields. Characters
 * missing from the table go to the fallback font, where runs for which ltrc holds are laid out
 * left to right. Tinted atlases are cached in six slots reused round robin.
 */
package sd;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Bitmap font with a tintable glyph atlas, drawn right to left. */
final class SysFnt extends Fnt {
  /**
   * Style byte from the record; nikudOffset uses one offset table when it is 1 and another for any
   * other value, and gap depends on it.
   */
  final int font;
  final int d;
  final int n;
  final int aw;
  final int maxH;
  final char[] chars;
  final int[] cellX;
  final int[] gw;
  final int[] gh;
  final byte[] alpha;
  final int gap;
  /**
   * Six-slot cache of tinted atlas images keyed by the exact argb value; tintNext is the next slot
   * to overwrite.
   */
  private final int[] tintColor = new int[6];
  private final Image[] tint = new Image[6];
  private int tintNext;
  /**
   * Font used for characters absent from chars; when null those characters draw nothing and have
   * zero advance.
   */
  Fnt fallback;

  /**
   * Record layout is big-endian: byte 0 height, byte 1 style, bytes 2-3 glyph count n, bytes 4-5
   * atlas width, then n six-byte entries (char, cellX, width, height), then a two-byte atlas
   * height, then aw*maxH alpha bytes row by row.
   */
  SysFnt(byte[] rec, int scale) {
    h = rec[0] & 0xff;
    font = rec[1];
    d = scale;
    n = ((rec[2] & 0xff) << 8) | (rec[3] & 0xff);
    aw = ((rec[4] & 0xff) << 8) | (rec[5] & 0xff);
    chars = new char[n];
    cellX = new int[n];
    gw = new int[n];
    gh = new int[n];
    int p = 6;
    for (int k = 0; k < n; k++, p += 6) {
      chars[k] = (char) (((rec[p] & 0xff) << 8) | (rec[p + 1] & 0xff));
      cellX[k] = ((rec[p + 2] & 0xff) << 8) | (rec[p + 3] & 0xff);
      gw[k] = rec[p + 4] & 0xff;
      gh[k] = rec[p + 5] & 0xff;
    }
    maxH = ((rec[p] & 0xff) << 8) | (rec[p + 1] & 0xff);
    p += 2;
    alpha = new byte[aw * maxH];
    System.arraycopy(rec, p, alpha, 0, alpha.length);
    // Spacing added after each glyph; for example style 1 at scale 2 gives (3-1)*2 = 4 pixels, and
    // style 3 gives none.
    gap = (3 - font) * scale;
    space = 4 * scale;
    asc = h * 4 / 5;
  }

  /**
   * Binary search, so chars must be sorted ascending as stored in the record; returns -1 when c is
   * absent.
   */
  int index(char c) {
    int lo = 0;
    int hi = n - 1;
    while (lo <= hi) {
      int m = (lo + hi) >> 1;
      if (chars[m] < c) lo = m + 1;
      else if (chars[m] > c) hi = m - 1;
      else return m;
    }
    return -1;
  }

  /**
   * Marks take no horizontal space; a known glyph advances by its width plus gap, an unknown one
   * by the fallback's advance, or 0 without a fallback.
   */
  int adv(char c) {
    if (nikud(c)) return 0;
    int i = index(c);
    return i >= 0 ? gw[i] + gap : (fallback != null ? fallback.adv(c) : 0);
  }

  /**
   * Returns the cached image for argb, or builds a full-atlas RGB image, which costs aw*maxH
   * pixels per new colour.
   */
  private Image img(int argb) {
    for (int k = 0; k < tint.length; k++) {
      if (tint[k] != null && tintColor[k] == argb) return tint[k];
    }
    int[] px = new int[aw * maxH];
    // The atlas byte becomes the pixel alpha; any alpha bits already in argb are ORed into it.
    for (int k = 0; k < px.length; k++) px[k] = (alpha[k] & 0xff) << 24 | argb;
    Image im = Image.createRGBImage(px, aw, maxH, true);
    // On a miss the oldest slot is replaced, so a seventh distinct colour evicts the first.
    int s = tintNext;
    tintNext = (tintNext + 1) % tint.length;
    tint[s] = im;
    tintColor[s] = argb;
    return im;
  }

  private void blit(Graphics g, int i, int x, int y, int argb) {
    g.drawRegion(img(argb), cellX[i], 0, gw[i], gh[i], 0, x, y, Graphics.LEFT | Graphics.TOP);
  }

  /**
   * Written by nikudOffset and read by draw right after that call.
   */
  private int offX, offY;

  void glyph(Graphics g, char c, int x, int y, int argb) {
    int i = index(c);
    if (i < 0) {
      if (fallback != null) fallback.glyph(g, c, x, y, argb);
      return;
    }
    // Unlike draw, x here is the glyph's left edge, shifted right by gap.
    blit(g, i, x + gap, y, argb);
  }

  /** Sets offX/offY for a mark drawn on the given base letter. */
  private void nikudOffset(char mark, char base, int baseW, int markW) {
    // draw positions a mark at baseLeft - markW - offX, where baseLeft is the left edge of the
    // base glyph, so offX is measured from that point and negative values push the mark right.
    int s = font;
    int u = d;
    // marks placed under the letter
    boolean below = mark == 'K' || mark == '\u05c7' || (mark >= '\u05b0' && mark <= '\u05b8') || mark == '\u05bb';
    if (s == 1) {
      // Centres the mark under the base: baseW 10 and markW 4 give offX = -(5+2) = -7, so the mark
      // starts at baseLeft - 4 + 7 = baseLeft + 3, centred on 5.
      if (below) offX = -(baseW / 2 + markW / 2);
      else if (mark == '\u05b9') offX = base == '\u05d5' ? -3 * u : 0;
      else if (mark == '\u05bc') {
        switch (base) {
          case '\u05d0': case '\u05d4': case '\u05d8': case '\u05de': case '\u05e1': case '\u05e4': case '\u05e7':
            offX = -5 * u; break;
          case '\u05d1': case '\u05da': case '\u05db': case '\u05e8':
            offX = -4 * u; break;
          case '\u05d2': case '\u05e0': case '\u05e6':
            offX = -2 * u; break;
          case '\u05d3': case '\u05dc':
            offX = -3 * u; break;
          case '\u05d5': case '\u05d6': case '\u05d9':
            offX = -u; break;
          case '\u05e9':
            offX = -8 * u; break;
          case '\u05ea':
            offX = -7 * u; break;
          default:
            offX = 0; break;
        }
      } else if (mark == '\u05c1') offX = -10 * u;
      else if (mark == '\u05c2') offX = base == '\u05e9' ? -2 * u : 0;
      else offX = -(baseW / 2 - markW / 2);
      // offY is added to the text top y, so marks below start 3 scale units above the bottom of
      // the line height.
      if (below) offY = h - 3 * u;
      else if (mark == '\u05b9') offY = base == '\u05dc' ? -4 * u : -2 * u;
      else if (mark == '\u05bc') {
        switch (base) {
          case '\u05d0':
            offY = h - 7 * u; break;
          case '\u05d1': case '\u05d3': case '\u05d4': case '\u05d5': case '\u05d6': case '\u05da':
          case '\u05db': case '\u05e0': case '\u05e1': case '\u05e8': case '\u05ea':
            offY = h - 11 * u; break;
          case '\u05d2': case '\u05d9': case '\u05e4':
            offY = h - 13 * u; break;
          case '\u05d8': case '\u05de': case '\u05e6': case '\u05e9':
            offY = h - 10 * u; break;
          case '\u05dc': case '\u05e7':
            offY = h - 12 * u; break;
          default:
            offY = 0; break;
        }
      } else if (mark != '\u05c1' && mark != '\u05c2') offY = h - 1000;
      else offY = -2 * u;
    } else {
      if (below) offX = -(baseW / 2 + markW / 2);
      else if (mark == '\u05b9') offX = base == '\u05d5' ? -2 * u : 0;
      else if (mark == '\u05bc') {
        switch (base) {
          case '\u05d0': case '\u05d1': case '\u05d4': case '\u05da': case '\u05db': case '\u05e7': case '\u05e8':
            offX = -4 * u; break;
          case '\u05d2': case '\u05d3': case '\u05e0':
            offX = -2 * u; break;
          case '\u05d5': case '\u05d6': case '\u05d9': case '\u05e6':
            offX = -u; break;
          case '\u05d8': case '\u05de':
            offX = -5 * u; break;
          case '\u05dc':
            offX = -3 * u; break;
          case '\u05e1': case '\u05e4': case '\u05e9': case '\u05ea':
            offX = -6 * u; break;
          default:
            offX = 0; break;
        }
      } else if (mark == '\u05c1') offX = -10 * u;
      else if (mark == '\u05c2') offX = base == '\u05e9' ? -u : 0;
      else offX = -(baseW / 2 - markW / 2);
      if (below) offY = h - 3 * u;
      else if (mark == '\u05b9') offY = base == '\u05dc' ? -2 * u : -u;
      else if (mark == '\u05bc') {
        switch (base) {
          case '\u05d0':
            offY = h - 7 * u; break;
          case '\u05d1': case '\u05d2': case '\u05d3': case '\u05d4': case '\u05d5': case '\u05d6':
          case '\u05d8': case '\u05da': case '\u05db': case '\u05dc': case '\u05de': case '\u05e0':
          case '\u05e1': case '\u05e7': case '\u05e8': case '\u05ea':
            offY = h - 10 * u; break;
          case '\u05d9':
            offY = h - 11 * u; break;
          case '\u05e4': case '\u05e6': case '\u05e9':
            offY = h - 9 * u; break;
          default:
            offY = 0; break;
        }
      } else if (mark != '\u05c1' && mark != '\u05c2') offY = h - 1000;
      else offY = -u;
    }
  }

  /** Draws txt[lo..hi) leftwards from x; returns the final pen position. */
  int draw(Graphics g, char[] txt, int lo, int hi, int x, int y, int argb) {
    // cx is the pen's right edge; each glyph is drawn ending at cx and cx then moves left by width
    // plus gap.
    int cx = x;
    char prev = 0;
    for (int k = lo; k < hi; k++) {
      char c = txt[k];
      // A tilde is drawn as a hyphen when censor is set and skipped otherwise, matching width().
      if (c == '~') {
        if (censor) c = '-';
        else continue;
      }
      // Spaces move the pen but leave prev unchanged, so a following mark still uses the last
      // letter drawn.
      if (c == ' ') {
        cx -= space;
        continue;
      }
      // A mark is drawn against prev, the last glyph drawn from this font's own table; 'K' is
      // looked up and placed as U+05C7.
      if (nikud(c)) {
        int mi = index(c == 'K' ? '\u05c7' : c);
        if (mi >= 0) {
          // Without a prior base letter, half the line height stands in for its width; prev is
          // only ever set from glyphs found by index, so index(prev) is valid here.
          nikudOffset(c == 'K' ? '\u05c7' : c, prev, prev != 0 ? gw[index(prev)] : h / 2, gw[mi]);
          blit(g, mi, cx - offX + gap - gw[mi], y + offY, argb);
        }
        continue;
      }
      int i = index(c);
      if (i < 0) {
        // The pen jumps left by the whole run's width and the run is then drawn left to right from
        // there; y + asc - fallback.asc lines up both fonts' ascents.
        if (fallback != null && ltrc(c)) {
          int e = ltrEnd(txt, k, hi);
          int fx = cx - fallback.width(txt, k, e);
          cx = fx;
          for (int m = k; m < e; m++) {
            if (txt[m] == ' ') fx += fallback.space;
            else {
              fallback.glyph(g, txt[m], fx, y + asc - fallback.asc, argb);
              fx += fallback.adv(txt[m]);
            }
          }
          // Leaves k on the run's last character so the loop's increment resumes at e.
          k = e - 1;
        } else if (fallback != null && fallback.adv(c) > 0) {
          cx -= fallback.adv(c);
          fallback.glyph(g, c, cx, y + asc - fallback.asc, argb);
        }
        continue;
      }
      blit(g, i, cx - gw[i], y, argb);
      cx -= gw[i] + gap;
      prev = c;
    }
    return cx;
  }

  /**
   * Sums advances the same way draw moves the pen for own glyphs, so marks add nothing and spaces
   * add space.
   */
  int width(char[] txt, int lo, int hi) {
    int w = 0;
    for (int k = lo; k < hi; k++) {
      char c = txt[k];
      if (c == ' ') w += space;
      else if (c == '~') w += censor ? adv('-') : 0;
      else w += adv(c);
    }
    return w;
  }
}
