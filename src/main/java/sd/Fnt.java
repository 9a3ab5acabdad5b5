/*
 * Measures and draws lines of text right to left with glyph metrics supplied by subclasses, while
 * runs of digits and Latin letters are kept in left-to-right order inside the line. width() and
 * draw() use the same advances, including the space width and the censor handling of '~', so a
 * width measured before drawing matches what draw() consumes. Character classes and bracket
 * mirroring are static helpers shared by both.
 */
package sd;

import javax.microedition.lcdui.Graphics;

abstract class Fnt
{
    /**
     * Global switch: when set, '~' is measured and drawn as a hyphen, and otherwise it takes no
     * width and draws nothing.
     */
    static boolean censor = true;

    int h, space, asc;

    abstract int adv(char c);
    abstract void glyph(Graphics g, char c, int x, int y, int col);

    /**
     * True for the Hebrew point marks U+05B0 to U+05BF and for U+05C1, U+05C2 and U+05C7.
     */
    static boolean nikud(char c)
    {
        return (c >= '\u05b0' && c <= '\u05bf') ||
               c == '\u05c1' || c == '\u05c2' || c == '\u05c7';
    }

    /**
     * Glyphs in right-to-left text are drawn unflipped, so opening and closing brackets are
     * swapped to keep them facing correctly.
     */
    static char mirror(char c)
    {
        if (c == '(') return ')';
        if (c == ')') return '(';
        if (c == '[') return ']';
        if (c == ']') return '[';
        return c;
    }

    static boolean digit(char c) { return c >= '0' && c <= '9'; }
    static boolean latin(char c)
    {
        return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z');
    }
    static boolean ltrc(char c) { return digit(c) || latin(c); }

    /**
     * Returns the end of the left-to-right run starting at s. Punctuation joins the run only when
     * an LTR character follows it, and a space only with LTR characters on both sides, so "12:30
     * ab" stays one run, while a trailing "-" or a double space ends it.
     */
    static int ltrEnd(char[] a, int s, int e)
    {
        int j = s;
        while (j < e)
        {
            char c = a[j];
            if (ltrc(c)) { j++; continue; }
            if ((c == '.' || c == ':' || c == '/' || c == '-' || c == '_' ||
                 c == ',') && j > s && j + 1 < e && ltrc(a[j + 1]))
            { j++; continue; }
            if (c == ' ' && j > s && j + 1 < e &&
                ltrc(a[j + 1]) && ltrc(a[j - 1]))
            { j++; continue; }
            break;
        }
        return j;
    }

    int width(char[] a, int s, int e)
    {
        int w = 0;
        for (int i = s; i < e; i++)
        {
            char c = a[i];
            if (c == ' ') w += space;
            else if (c == '~') w += censor ? adv('-') : 0;
            else w += adv(c);
        }
        return w;
    }

    /**
     * Starts at the right edge and moves left. Each LTR run is measured, placed so that it ends at
     * the current x, and drawn left to right. The return value is the left edge of the drawn text.
     */
    int draw(Graphics g, char[] a, int s, int e, int right, int y, int col)
    {
        int x = right;
        int i = s;
        while (i < e)
        {
            char c = a[i];
            if (ltrc(c))
            {
                int j = ltrEnd(a, i, e);
                int sx = x - width(a, i, j);
                int xx = sx;
                for (int k = i; k < j; k++)
                {
                    if (a[k] == ' ') xx += space;
                    else { glyph(g, a[k], xx, y, col); xx += adv(a[k]); }
                }
                x = sx;
                i = j;
                continue;
            }
            int adv;
            if (c == ' ') x -= space;
            else if (c == '~')
            {
                if (censor) { x -= adv('-'); glyph(g, '-', x, y, col); }
            }
            else
            {
                adv = adv(c);
                // Characters with no positive advance are skipped without moving x or drawing.
                if (adv <= 0) { i++; continue; }
                x -= adv;
                glyph(g, mirror(c), x, y, col);
            }
            i++;
        }
        return x;
    }

    /**
     * Draws plainly left to right with no space or '~' handling and returns the x just past the
     * last glyph.
     */
    int drawLtr(Graphics g, String s, int left, int y, int col)
    {
        int x = left;
        for (int i = 0; i < s.length(); i++)
        {
            glyph(g, s.charAt(i), x, y, col);
            x += adv(s.charAt(i));
        }
        return x;
    }
}
