package sd;

import javax.microedition.lcdui.Graphics;

/**
 * A {@link Fnt} backed by a bitmap font, with per-glyph fallback to a
 * delegate for every character the bitmap font doesn't carry.
 */
final class BFnt extends Fnt {

  final BFont f;

  /** Delegate for characters {@link #f} doesn't carry. */
  Fnt fb;

  BFnt(BFont f, Fnt fb) {
    this.f = f;
    this.fb = fb;
    h = f.h;
    asc = f.ascent;
    // A font without a space glyph gets a third of its height here, e.g. 4 for h = 12.
    space = f.w(' ');
  }

  int adv(char c) {
    // Characters that nikud accepts take no advance, even when the bitmap font carries them.
    if (nikud(c)) return 0;
    if (f.has(c)) return f.w(c);
    return fb != null ? fb.adv(c) : 0;
  }

  void glyph(Graphics g, char c, int x, int y, int col) {
    if (f.has(c)) {
      f.draw(g, c, x, y, col);
    } else if (fb != null) {
      // align the delegate's baseline with this font's
      fb.glyph(g, c, x, y + asc - fb.asc, col);
    }
  }
}
