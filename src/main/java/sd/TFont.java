/*
 * Builds one alpha atlas from a record of base glyphs and mark glyphs, packed side by side with a
 * one-pixel gap, and draws a base glyph with its marks cut from a tinted copy cached in three
 * slots. Mark positions come from a signed-byte table indexed by letter slot and mark index. draw
 * collects up to eight marks into the px/py/pm scratch arrays, and arrange then respaces them
 * before they are drawn.
 */
package sd;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Font of base glyphs and combining marks placed from a per-letter offset table, in a tintable atlas. */
final class TFont {
  final int h;
  final int asc;
  final int nb;
  final int nm;
  /**
   * Per base glyph: key, advance, atlas width, signed x shift and atlas x.
   */
  final int[] bKey;
  final int[] bAdv;
  final int[] bW;
  final int[] bDx;
  final int[] bX;
  final int[] mCp;
  final int[] mW;
  final int[] mH;
  final int[] mX;
  /**
   * Pairs of signed x/y offsets for 27 letter slots times nm marks; -128 in the x byte means the
   * mark is not drawn on that letter.
   */
  final byte[] off;
  final int aw;
  final int ah;
  final byte[] alpha;
  private final int[] tintColor = new int[3];
  private final Image[] tint = new Image[3];
  private int tintNext;
  /**
   * Scratch shared by draw and arrange, filled afresh on every draw call; eight entries cap the
   * marks per glyph.
   */
  private final int[] px = new int[8];
  private final int[] py = new int[8];
  private final int[] pm = new int[8];

  /**
   * Record: bytes 0-3 height, ascent, base count, mark count; each base entry has a two-byte key,
   * advance, width and signed dx, followed by width*h alpha bytes; each mark entry has a two-byte
   * code point, width and height, followed by width*height alpha bytes; the offset table comes
   * last.
   */
  TFont(byte[] rec) {
    h = rec[0] & 0xff;
    asc = rec[1] & 0xff;
    nb = rec[2] & 0xff;
    nm = rec[3] & 0xff;
    bKey = new int[nb];
    bAdv = new int[nb];
    bW = new int[nb];
    bDx = new int[nb];
    bX = new int[nb];
    mCp = new int[nm];
    mW = new int[nm];
    mH = new int[nm];
    mX = new int[nm];
    int p = 4;
    int x = 0;
    int maxH = h;
    int[] baseAlphaAt = new int[nb];
    int[] markAlphaAt = new int[nm];
    for (int k = 0; k < nb; k++) {
      bKey[k] = ((rec[p] & 0xff) << 8) | (rec[p + 1] & 0xff);
      bAdv[k] = rec[p + 2] & 0xff;
      bW[k] = rec[p + 3] & 0xff;
      bDx[k] = rec[p + 4];
      p += 5;
      baseAlphaAt[k] = p;
      bX[k] = x;
      // The extra column keeps neighbouring glyphs apart in the atlas; the atlas height is the
      // taller of h and the tallest mark.
      x += bW[k] + 1;
      p += bW[k] * h;
    }
    for (int k = 0; k < nm; k++) {
      mCp[k] = ((rec[p] & 0xff) << 8) | (rec[p + 1] & 0xff);
      mW[k] = rec[p + 2] & 0xff;
      mH[k] = rec[p + 3] & 0xff;
      p += 4;
      markAlphaAt[k] = p;
      mX[k] = x;
      x += mW[k] + 1;
      if (mH[k] > maxH) maxH = mH[k];
      p += mW[k] * mH[k];
    }
    off = new byte[27 * nm * 2];
    System.arraycopy(rec, p, off, 0, off.length);
    aw = x;
    ah = maxH;
    alpha = new byte[aw * ah];
    for (int k = 0; k < nb; k++) {
      for (int r = 0; r < h; r++) {
        System.arraycopy(rec, baseAlphaAt[k] + r * bW[k], alpha, r * aw + bX[k], bW[k]);
      }
    }
    for (int k = 0; k < nm; k++) {
      for (int r = 0; r < mH[k]; r++) {
        System.arraycopy(rec, markAlphaAt[k] + r * mW[k], alpha, r * aw + mX[k], mW[k]);
      }
    }
  }

  private Image img(int argb) {
    for (int k = 0; k < tint.length; k++) {
      if (tint[k] != null && tintColor[k] == argb) return tint[k];
    }
    int[] px = new int[aw * ah];
    for (int k = 0; k < px.length; k++) px[k] = (alpha[k] & 0xff) << 24 | argb;
    Image im = Image.createRGBImage(px, aw, ah, true);
    int s = tintNext;
    tintNext = (tintNext + 1) % tint.length;
    tint[s] = im;
    tintColor[s] = argb;
    return im;
  }

  /**
   * Out-of-range indices advance by 0 rather than throwing.
   */
  int adv(int bi) {
    return bi >= 0 && bi < nb ? bAdv[bi] : 0;
  }

  int sign(int key) {
    for (int k = 0; k < nb; k++) {
      if (bKey[k] == key) return k;
    }
    return -1;
  }

  /** 0..26 for a letter key below 0x5b0, otherwise -1. */
  int letter(int bi) {
    // Example: key 0x0003 gives slot 2; key 0x0100 has low byte 0 and gives -1.
    int k = bKey[bi];
    if (k >= 0x5b0) return -1;
    k = (k & 0xff) - 1;
    return k >= 0 && k < 27 ? k : -1;
  }

  static boolean prepos(int cp) {
    return cp == 0x5ad || cp == 0x59a;
  }

  static boolean vowel(int cp) {
    return cp >= 0x5b0 && cp <= 0x5bb && cp != 0x5b9 && cp != 0x5ba;
  }

  static int rank(int cp) {
    return prepos(cp) ? 0 : vowel(cp) ? 1 : cp == 0x5bd ? 2 : 3;
  }

  /** Draws the base glyph plus up to 8 placed marks, anchored from the offset table; returns advance. */
  int draw(Graphics g, int bi, byte[] cps, int lo, int hi, int x, int y, int argb) {
    if (bi < 0 || bi >= nb) return 0;
    Image im = img(argb);
    if (bW[bi] > 0) {
      g.drawRegion(im, bX[bi], 0, bW[bi], h, 0, x + bDx[bi], y, Graphics.LEFT | Graphics.TOP);
    }
    int li = letter(bi);
    if (li >= 0) {
      int n = 0;
      for (int k = lo; k < hi && n < 8; k++) {
        // The low six bits of each byte select a mark; indices at or above nm are skipped.
        int m = cps[k] & 0x3f;
        if (m >= nm) continue;
        // Mark offsets are relative to x, not to x + bDx.
        int entry = (li * nm + m) * 2;
        // -128 marks an unplaceable mark for this letter
        if (off[entry] == -128) continue;
        pm[n] = m;
        px[n] = off[entry];
        py[n] = off[entry + 1];
        n++;
      }
      arrange(n);
      for (int k = 0; k < n; k++) {
        int m = pm[k];
        g.drawRegion(im, mX[m], 0, mW[m], mH[m], 0, x + px[k], y + py[k], Graphics.LEFT | Graphics.TOP);
      }
    }
    return bAdv[bi];
  }

  /** Lays marks below the letter side by side in rank order, then shifts overlapping upper marks apart. */
  private void arrange(int n) {
    // Marks whose y offset is at least asc - 2 count as lower marks; baseCenter accumulates twice
    // each one's centre, and rightmost ends as their total width plus the one-pixel gaps between
    // them.
    int low = 0;
    int baseCenter = 0;
    int rightmost = -1;
    for (int k = 0; k < n; k++) {
      if (py[k] >= asc - 2) {
        low++;
        baseCenter += 2 * px[k] + mW[pm[k]];
        rightmost += mW[pm[k]] + 1;
      }
    }
    if (low > 1) {
      // Right edge of the regrouped marks, centred on their mean centre: marks at px 2 and 4,
      // width 3, give baseCenter 18, rightmost 7, cx (9+7)/2 = 8, and rank order then places them
      // at 5 and 1.
      int cx = (baseCenter / low + rightmost) / 2;
      for (int r = 0; r < 4; r++) {
        for (int k = 0; k < n; k++) {
          if (py[k] >= asc - 2 && rank(mCp[pm[k]]) == r) {
            cx -= mW[pm[k]];
            px[k] = cx;
            cx--;
          }
        }
      }
    }
    // Each upper mark overlapping an earlier upper mark's box is moved to one pixel right of it,
    // checking earlier marks in index order.
    for (int k = 1; k < n; k++) {
      if (py[k] >= asc - 2) continue;
      for (int j = 0; j < k; j++) {
        if (py[j] >= asc - 2) continue;
        if (px[k] < px[j] + mW[pm[j]] && px[j] < px[k] + mW[pm[k]]
            && py[k] < py[j] + mH[pm[j]] && py[j] < py[k] + mH[pm[k]]) {
          px[k] = px[j] + mW[pm[j]] + 1;
        }
      }
    }
  }
}
