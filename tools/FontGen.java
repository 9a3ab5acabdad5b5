import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * Renders the screen fonts of sd.Ui from Debian's culmus, culmus-fancy and fonts-dejavu-core
 * TrueType fonts into the BFont (/f/ur ... /f/n2) and SysFnt (/f/y1, /f/y3, /f/y4) formats.
 *
 * <p>Run from the project root: {@code java tools/FontGen.java [fontDir] [outDir]}; the defaults
 * are /usr/share/fonts/truetype and src/main/resources/f.
 */
public class FontGen {

  static String fontDir = "/usr/share/fonts/truetype";
  static File out = new File("src/main/resources/f");

  /** Hebrew letters, digits, Latin letters, space and punctuation; nikud is added for SysFnt. */
  static String chars() {
    StringBuilder s = new StringBuilder(" !\"#%'()*+,-./:;<=>?[]_|~°·…");
    for (char c = '0'; c <= '9'; c++) s.append(c);
    for (char c = 'A'; c <= 'Z'; c++) s.append(c);
    for (char c = 'a'; c <= 'z'; c++) s.append(c);
    for (char c = '\u05d0'; c <= '\u05ea'; c++) s.append(c);
    s.append('\u05be').append('\u05f3').append('\u05f4');
    return sort(s.toString());
  }

  static final String NIKUD = "\u05b0\u05b1\u05b2\u05b3\u05b4\u05b5\u05b6\u05b7\u05b8\u05b9"
      + "\u05ba\u05bb\u05bc\u05bd\u05bf\u05c1\u05c2\u05c7";

  static String sort(String s) {
    char[] c = s.toCharArray();
    java.util.Arrays.sort(c);
    return new String(c);
  }

  static Font font(String file, float px) throws Exception {
    File f = new File(fontDir, file);
    return Font.createFont(Font.TRUETYPE_FONT, f).deriveFont(px);
  }

  /**
   * The face that draws {@code c}: {@code f} itself, else a face of the same size and weight that
   * has it (culmus Miriam Mono, then Frank Ruehl, last DejaVu Sans from fonts-dejavu-core), else
   * null.
   */
  static Font face(Font f, String file, char c) throws Exception {
    if (c == ' ' || f.canDisplay(c)) return f;
    boolean bold = file.contains("Bold");
    String[] fb = {bold ? "culmus/MiriamMonoCLM-Bold.ttf" : "culmus/MiriamMonoCLM-Book.ttf",
        bold ? "culmus/FrankRuehlCLM-Bold.ttf" : "culmus/FrankRuehlCLM-Medium.ttf",
        bold ? "dejavu/DejaVuSans-Bold.ttf" : "dejavu/DejaVuSans.ttf"};
    for (String b : fb) {
      Font g = font(b, f.getSize2D());
      if (g.canDisplay(c)) return g;
    }
    return null;
  }

  /** One glyph drawn with its origin at (pad, base) on a gray canvas; returns the canvas. */
  static BufferedImage render(Font f, char c, int w, int h, int x, int base, boolean aa) {
    BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
    Graphics2D g = im.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
        aa ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
    g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
    g.setFont(f);
    g.setColor(java.awt.Color.WHITE);
    g.drawString(String.valueOf(c), x, base);
    g.dispose();
    return im;
  }

  static int advance(Font f, char c) {
    FontRenderContext frc = new FontRenderContext(null, true, true);
    return (int) Math.round(f.getStringBounds(String.valueOf(c), frc).getWidth());
  }

  static int gray(BufferedImage im, int x, int y) {
    return im.getRaster().getSample(x, y, 0);
  }

  /**
   * BFont: u8 h, u8 ascent, u16 count, u16 atlas width, per glyph u16 char, u16 cellX, u8
   * advance, then the atlas rows; a cell is advance + 2 columns, the glyph one pixel in.
   */
  static void bfont(String name, String file, int h, int asc, float px, boolean aa) throws Exception {
    Font f = font(file, px);
    String cs = chars();
    StringBuilder have = new StringBuilder();
    java.util.List<Font> faces = new java.util.ArrayList<>();
    for (char c : cs.toCharArray()) {
      Font g = face(f, file, c);
      if (g != null) { have.append(c); faces.add(g); }
    }
    int n = have.length();
    int[] adv = new int[n], cx = new int[n];
    int aw = 0;
    for (int i = 0; i < n; i++) {
      char c = have.charAt(i);
      adv[i] = c == ' ' ? Math.max(2, h / 4) : Math.max(1, advance(faces.get(i), c));
      cx[i] = aw;
      aw += adv[i] + 2;
    }
    byte[] atlas = new byte[aw * h];
    for (int i = 0; i < n; i++) {
      char c = have.charAt(i);
      if (c == ' ') continue;
      BufferedImage im = render(faces.get(i), c, adv[i] + 2, h, 1, asc, true);
      for (int y = 0; y < h; y++)
        for (int x = 0; x < adv[i] + 2; x++) {
          int v = gray(im, x, y);
          // the pixel face keeps every pixel that the outline half covers, so thin strokes stay
          if (!aa) v = v >= 90 ? 255 : 0;
          atlas[y * aw + cx[i] + x] = (byte) v;
        }
    }
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    o.write(h); o.write(asc); u16(o, n); u16(o, aw);
    for (int i = 0; i < n; i++) {
      u16(o, have.charAt(i)); u16(o, cx[i]); o.write(adv[i]);
    }
    o.write(atlas);
    write(name, o.toByteArray());
  }

  /**
   * SysFnt: u8 h, u8 font, u16 count, u16 atlas width, per glyph u16 char, u16 cellX, u8 width,
   * u8 height, then u16 atlas height and the atlas rows. Letters keep the full line height and are
   * cut to their ink across; marks are cut to their ink both ways, since SysFnt places them.
   */
  static void sysfnt(String name, String file, int h, int base, float px, int fontByte) throws Exception {
    Font f = font(file, px);
    String cs = sort(chars() + NIKUD);
    int pad = h;
    java.util.List<int[]> boxes = new java.util.ArrayList<>();
    java.util.List<BufferedImage> ims = new java.util.ArrayList<>();
    StringBuilder have = new StringBuilder();
    for (char c : cs.toCharArray()) {
      Font g = c == ' ' ? null : face(f, file, c);
      if (g == null) continue;
      boolean mark = NIKUD.indexOf(c) >= 0;
      BufferedImage im = render(g, c, 4 * h, 3 * h, pad + h, pad + base, true);
      int x0 = Integer.MAX_VALUE, x1 = -1, y0 = Integer.MAX_VALUE, y1 = -1;
      for (int y = 0; y < 3 * h; y++)
        for (int x = 0; x < 4 * h; x++)
          if (gray(im, x, y) > 40) {
            x0 = Math.min(x0, x); x1 = Math.max(x1, x);
            y0 = Math.min(y0, y); y1 = Math.max(y1, y);
          }
      if (x1 < 0) continue;
      if (!mark) { y0 = pad; y1 = pad + h - 1; }
      have.append(c);
      boxes.add(new int[] {x0, y0, x1 - x0 + 1, y1 - y0 + 1});
      ims.add(im);
    }
    int n = have.length(), aw = 0;
    int[] cx = new int[n];
    for (int i = 0; i < n; i++) { cx[i] = aw; aw += boxes.get(i)[2] + 1; }
    byte[] atlas = new byte[aw * h];
    for (int i = 0; i < n; i++) {
      int[] b = boxes.get(i);
      for (int y = 0; y < b[3] && y < h; y++)
        for (int x = 0; x < b[2]; x++) {
          int yy = b[1] + y;
          atlas[y * aw + cx[i] + x] = (byte) (yy < 3 * h ? gray(ims.get(i), b[0] + x, yy) : 0);
        }
    }
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    o.write(h); o.write(fontByte); u16(o, n); u16(o, aw);
    for (int i = 0; i < n; i++) {
      int[] b = boxes.get(i);
      u16(o, have.charAt(i)); u16(o, cx[i]); o.write(b[2]); o.write(Math.min(b[3], h));
    }
    u16(o, h);
    o.write(atlas);
    write(name, o.toByteArray());
  }

  static void u16(ByteArrayOutputStream o, int v) {
    o.write(v >> 8); o.write(v);
  }

  static void write(String name, byte[] b) throws Exception {
    out.mkdirs();
    try (FileOutputStream f = new FileOutputStream(new File(out, name))) { f.write(b); }
    System.out.println(name + " " + b.length);
  }

  public static void main(String[] a) throws Exception {
    if (a.length > 0) fontDir = a[0];
    if (a.length > 1) out = new File(a[1]);
    // screen fonts: rows, bars and dialogs
    bfont("ur", "culmus/MiriamCLM-Book.ttf", 15, 12, 15f, true);
    bfont("ub", "culmus/MiriamCLM-Bold.ttf", 15, 12, 15f, true);
    bfont("us", "culmus/MiriamCLM-Book.ttf", 12, 10, 12f, true);
    bfont("tt", "culmus/KeterYG-Bold.ttf", 26, 21, 28f, true);
    // header fonts, named by their height; each body font falls back to one
    int[] th = {12, 14, 18, 26, 30, 36};
    for (int t : th) bfont("t" + t, "culmus/FrankRuehlCLM-Bold.ttf", t, t * 4 / 5, t, true);
    // face 0: pixels, sizes 0..2
    int[] ph = {12, 14, 18};
    for (int i = 0; i < 3; i++) bfont("p" + i + "r", "culmus/MiriamCLM-Book.ttf", ph[i], ph[i] * 4 / 5, ph[i], false);
    // face 2: STaM with tagin; face 3: a square face without
    int[] mh = {18, 26, 36};
    for (int i = 0; i < 3; i++) {
      bfont("m" + i, "culmus/StamAshkenazCLM.ttf", mh[i], mh[i] * 4 / 5, mh[i] * 0.95f, true);
      bfont("n" + i, "culmus-fancy/KeterAramTsova.ttf", mh[i], mh[i] * 4 / 5, mh[i] * 0.95f, true);
    }
    // face 1: the system face that places nikud (scale 1 for y1, 2 for y3 and y4)
    sysfnt("y1", "culmus/FrankRuehlCLM-Medium.ttf", 18, 14, 17f, 1);
    sysfnt("y3", "culmus/FrankRuehlCLM-Medium.ttf", 30, 23, 28f, 1);
    sysfnt("y4", "culmus/FrankRuehlCLM-Medium.ttf", 36, 28, 34f, 1);
  }
}
