import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Writes /torah.dat (the weekday readings in the format sd.Torah reads) from the Westminster
 * Leningrad Codex in OSIS XML, and the reading fonts /m/0, /m/1, /m/2 (the format sd.TFont
 * reads) from Taamey Frank CLM of Debian's culmus-fancy package.
 *
 * <p>Run from the project root: {@code java tools/TorahGen.java [wlcDir] [fontFile] [outDir]};
 * the defaults are ../shared/wlc, the Debian font path and src/main/resources.
 */
public class TorahGen {

  /**
   * name | aliya ... where an aliya is "label[+flags] book first last": label K Kohen, L Levi,
   * S Shlishi, R Revi'i, Y Yisrael, A each of the four, E the continuation; flags as Torah.F_;
   * book 0..4; chapter:verse, both ends inclusive. Weekday and holiday ranges as @hebcal/leyning
   * gives them.
   */
  static final String[] READINGS = {
      "bereshit | K 0 1:1 1:5 | L 0 1:6 1:8 | Y 0 1:9 1:13",
      "noach | K 0 6:9 6:16 | L 0 6:17 6:19 | Y 0 6:20 6:22",
      "lech_lecha | K 0 12:1 12:3 | L 0 12:4 12:9 | Y 0 12:10 12:13",
      "vayera | K 0 18:1 18:5 | L 0 18:6 18:8 | Y 0 18:9 18:14",
      "chayei_sara | K 0 23:1 23:7 | L 0 23:8 23:12 | Y 0 23:13 23:16",
      "toledot | K 0 25:19 25:22 | L 0 25:23 25:26 | Y 0 25:27 26:5",
      "vayetze | K 0 28:10 28:12 | L 0 28:13 28:17 | Y 0 28:18 28:22",
      "vayishlach | K 0 32:4 32:6 | L 0 32:7 32:9 | Y 0 32:10 32:13",
      "vayeshev | K 0 37:1 37:3 | L 0 37:4 37:7 | Y 0 37:8 37:11",
      "miketz | K 0 41:1 41:4 | L 0 41:5 41:7 | Y 0 41:8 41:14",
      "vayigash | K 0 44:18 44:20 | L 0 44:21 44:24 | Y 0 44:25 44:30",
      "vaychi | K 0 47:28 47:31 | L 0 48:1 48:3 | Y 0 48:4 48:9",
      "shemot | K 1 1:1 1:7 | L 1 1:8 1:12 | Y 1 1:13 1:17",
      "vaera | K 1 6:2 6:5 | L 1 6:6 6:9 | Y 1 6:10 6:13",
      "bo | K 1 10:1 10:3 | L 1 10:4 10:6 | Y 1 10:7 10:11",
      "beshalach | K 1 13:17 13:22 | L 1 14:1 14:4 | Y 1 14:5 14:8",
      "yitro | K 1 18:1 18:4 | L 1 18:5 18:8 | Y 1 18:9 18:12",
      "mishpatim | K 1 21:1 21:6 | L 1 21:7 21:11 | Y 1 21:12 21:19",
      "teruma | K 1 25:1 25:5 | L 1 25:6 25:9 | Y 1 25:10 25:16",
      "tetzave | K 1 27:20 28:5 | L 1 28:6 28:9 | Y 1 28:10 28:12",
      "ki_tisa | K 1 30:11 30:13 | L 1 30:14 30:16 | Y 1 30:17 30:21",
      "vayakhel | K 1 35:1 35:3 | L 1 35:4 35:10 | Y 1 35:11 35:20",
      "pekudei | K 1 38:21 38:23 | L 1 38:24 38:27 | Y 1 38:28 39:1",
      "vayikra | K 2 1:1 1:4 | L 2 1:5 1:9 | Y 2 1:10 1:13",
      "tzav | K 2 6:1 6:3 | L 2 6:4 6:6 | Y 2 6:7 6:11",
      "shemini | K 2 9:1 9:6 | L 2 9:7 9:10 | Y 2 9:11 9:16",
      "tazria | K 2 12:1 12:4 | L 2 12:5 12:8 | Y 2 13:1 13:5",
      "metzora | K 2 14:1 14:5 | L 2 14:6 14:9 | Y 2 14:10 14:12",
      "acharei_mot | K 2 16:1 16:6 | L 2 16:7 16:11 | Y 2 16:12 16:17",
      "kedoshim | K 2 19:1 19:4 | L 2 19:5 19:10 | Y 2 19:11 19:14",
      "emor | K 2 21:1 21:6 | L 2 21:7 21:12 | Y 2 21:13 21:15",
      "behar | K 2 25:1 25:3 | L 2 25:4 25:7 | Y 2 25:8 25:13",
      "bechukotai | K 2 26:3 26:5 | L 2 26:6 26:9 | Y 2 26:10 26:13",
      "bemidbar | K 3 1:1 1:4 | L 3 1:5 1:16 | Y 3 1:17 1:19",
      "naso | K 3 4:21 4:24 | L 3 4:25 4:28 | Y 3 4:29 4:33",
      "behaalotecha | K 3 8:1 8:4 | L 3 8:5 8:9 | Y 3 8:10 8:14",
      "shelach_lecha | K 3 13:1 13:3 | L 3 13:4 13:16 | Y 3 13:17 13:20",
      "korach | K 3 16:1 16:3 | L 3 16:4 16:7 | Y 3 16:8 16:13",
      "chukat | K 3 19:1 19:6 | L 3 19:7 19:9 | Y 3 19:10 19:17",
      "balak | K 3 22:2 22:4 | L 3 22:5 22:7 | Y 3 22:8 22:12",
      "pinechas | K 3 25:10 25:12 | L 3 25:13 25:15 | Y 3 25:16 26:4",
      "matot | K 3 30:2 30:9 | L 3 30:10 30:13 | Y 3 30:14 30:17",
      "masei | K 3 33:1 33:3 | L 3 33:4 33:6 | Y 3 33:7 33:10",
      "devarim | K 4 1:1 1:3 | L 4 1:4 1:7 | Y 4 1:8 1:11",
      "vaetchanan | K 4 3:23 3:25 | L 4 3:26 4:4 | Y 4 4:5 4:8",
      "ekev | K 4 7:12 7:21 | L 4 7:22 8:3 | Y 4 8:4 8:10",
      "reeh | K 4 11:26 11:31 | L 4 11:32 12:5 | Y 4 12:6 12:10",
      "shofetim | K 4 16:18 16:20 | L 4 16:21 17:10 | Y 4 17:11 17:13",
      "ki_tetze | K 4 21:10 21:14 | L 4 21:15 21:17 | Y 4 21:18 21:21",
      "ki_tavo | K 4 26:1 26:3 | L 4 26:4 26:11 | Y 4 26:12 26:15",
      "nitzavim | K 4 29:9 29:11 | L 4 29:12 29:14 | Y 4 29:15 29:28",
      "vayelech | K 4 31:1 31:3 | L 4 31:4 31:6 | Y 4 31:7 31:13",
      "haazinu | K 4 32:1 32:3 | L 4 32:4 32:6 | Y 4 32:7 32:12",
      "rh | K 3 28:1 28:3 | L+1 3 28:3 28:5 | S 3 28:6 28:10 | R 3 28:11 28:15",
      "purim | K 1 17:8 17:10 | L 1 17:11 17:13 | Y+4 1 17:14 17:16",
      "taanit | K 1 32:11 32:14 | L 1 34:1 34:3 | Y 1 34:4 34:10",
      "tishaa_beav | K 4 4:25 4:29 | L 4 4:30 4:35 | Y 4 4:36 4:40",
      "chanuka1 | K 3 7:1 7:11 | L 3 7:12 7:14 | Y 3 7:15 7:17",
      "chanuka2 | K 3 7:18 7:20 | L 3 7:21 7:23 | Y 3 7:24 7:29",
      "chanuka3 | K 3 7:24 7:26 | L 3 7:27 7:29 | Y 3 7:30 7:35",
      "chanuka4 | K 3 7:30 7:32 | L 3 7:33 7:35 | Y 3 7:36 7:41",
      "chanuka5 | K 3 7:36 7:38 | L 3 7:39 7:41 | Y 3 7:42 7:47",
      "chanuka6 | K 3 7:42 7:44 | L 3 7:45 7:47 | Y 3 7:48 7:53",
      "chanuka7 | K 3 7:48 7:50 | L 3 7:51 7:53 | Y 3 7:54 7:59",
      "chanuka8 | K 3 7:54 7:56 | L 3 7:57 7:59 | Y 3 7:60 7:89 | E+2 3 8:1 8:4",
      "rhTevet6 | K 3 28:1 28:5 | L 3 28:6 28:10 | S 3 28:11 28:15 | R 3 7:42 7:47",
      "rhTevet7 | K 3 28:1 28:5 | L 3 28:6 28:10 | S 3 28:11 28:15 | R 3 7:48 7:53",
      "pesach2 | K 1 13:1 13:4 | L 1 13:5 13:10 | S 1 13:11 13:16 | R 3 28:19 28:25",
      "pesach3 | K 1 22:24 22:26 | L 1 22:27 23:5 | S 1 23:6 23:19 | R 3 28:19 28:25",
      "pesach4 | K 1 34:1 34:10 | L 1 34:11 34:17 | S 1 34:18 34:26 | R 3 28:19 28:25",
      "pesach5 | K 3 9:1 9:5 | L 3 9:6 9:8 | S 3 9:9 9:14 | R 3 28:19 28:25",
      "sucot1 | A 3 29:17 29:19",
      "sucot2 | A 3 29:20 29:22",
      "sucot3 | A 3 29:23 29:25",
      "sucot4 | A 3 29:26 29:28",
      "sucot5 | A 3 29:29 29:31",
      "sucot6 | A 3 29:32 29:34",
      "sucot2_chul | K 3 29:17 29:19 | L 3 29:20 29:22 | S 3 29:23 29:25 | R 3 29:17 29:22",
      "sucot3_chul | K 3 29:20 29:22 | L 3 29:23 29:25 | S 3 29:26 29:28 | R 3 29:20 29:25",
      "sucot4_chul | K 3 29:23 29:25 | L 3 29:26 29:28 | S 3 29:29 29:31 | R 3 29:23 29:28",
      "sucot5_chul | K 3 29:26 29:28 | L 3 29:29 29:31 | S 3 29:32 29:34 | R 3 29:26 29:31",
      "sucot6_chul | K 3 29:26 29:28 | L 3 29:29 29:31 | S 3 29:32 29:34 | R 3 29:29 29:34"
  };

  static final String LABELS = "KLSRYCAE";
  static final String[] BOOKS = {"Gen", "Exod", "Lev", "Num", "Deut"};
  static final String SIGNS = "\u05be\u05c0\u05c3\u05c6";
  static final char LARGE = '\ue000';

  static String wlc = "../shared/wlc";
  static String fontFile = "/usr/share/fonts/truetype/culmus-fancy/TaameyFrankCLM-Medium.ttf";
  static File out = new File("src/main/resources");

  /** verse text per book, keyed chapter * 1000 + verse, in book order */
  static List<TreeMap<Integer, String>> books = new ArrayList<>();

  public static void main(String[] a) throws Exception {
    if (a.length > 0) wlc = a[0];
    if (a.length > 1) fontFile = a[1];
    if (a.length > 2) out = new File(a[2]);
    for (String b : BOOKS) books.add(parse(new String(Files.readAllBytes(new File(wlc, b + ".xml").toPath()), StandardCharsets.UTF_8)));
    // the verses that the readings need, in book order
    TreeSet<Long> need = new TreeSet<>();
    for (String r : READINGS) {
      String[] p = r.split(" \\| ");
      for (int i = 1; i < p.length; i++) {
        String[] f = p[i].split(" ");
        int bk = Integer.parseInt(f[1]);
        for (int key : books.get(bk).subMap(cv(f[2]), true, cv(f[3]), true).keySet()) need.add(bk * 1000000L + key);
      }
    }
    List<Long> verses = new ArrayList<>(need);
    // glyph inventory: the 27 letters first, then the other signs; marks as they occur
    TreeSet<Character> marks = new TreeSet<>();
    for (long v : verses) for (char c : text(v).toCharArray()) if (isMark(c)) marks.add(c);
    List<Character> base = new ArrayList<>();
    for (char c = '\u05d0'; c <= '\u05ea'; c++) base.add(c);
    for (char c : SIGNS.toCharArray()) base.add(c);
    List<Character> mk = new ArrayList<>(marks);
    if (mk.size() > 64) throw new IllegalStateException("more than 64 marks");

    ByteArrayOutputStream h = new ByteArrayOutputStream();
    h.write(base.size());
    for (char c : base) h.write(c <= '\u05ea' ? c - '\u05d0' + 1 : c == '\u05be' ? 254 : 0);
    h.write(mk.contains('\u05c4') ? mk.indexOf('\u05c4') : 63);
    u16(h, verses.size());
    ByteArrayOutputStream blob = new ByteArrayOutputStream();
    for (long v : verses) {
      byte[] t = encode(text(v), base, mk);
      int key = (int) (v % 1000000);
      h.write(key / 1000); h.write(key % 1000); u16(h, t.length);
      blob.write(t);
    }
    h.write(READINGS.length);
    for (String r : READINGS) {
      String[] p = r.split(" \\| ");
      h.write(p[0].length());
      h.write(p[0].getBytes(StandardCharsets.US_ASCII));
      h.write(p.length - 1);
      for (int i = 1; i < p.length; i++) {
        String[] f = p[i].split(" ");
        int flags = f[0].length() > 1 ? Integer.parseInt(f[0].substring(2)) : 0;
        int bk = Integer.parseInt(f[1]);
        h.write(LABELS.indexOf(f[0].charAt(0)) | flags << 4);
        h.write(bk);
        u16(h, verses.indexOf(bk * 1000000L + cv(f[2])));
        u16(h, verses.indexOf(bk * 1000000L + cv(f[3])));
      }
    }
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    o.write('T'); o.write('R'); u16(o, h.size());
    h.writeTo(o);
    blob.writeTo(o);
    write("torah.dat", o.toByteArray());
    int[] px = {17, 21, 27};
    for (int s = 0; s < 3; s++) write("m/" + s, font(px[s], base, mk));
  }

  static int cv(String s) {
    String[] p = s.split(":");
    return Integer.parseInt(p[0]) * 1000 + Integer.parseInt(p[1]);
  }

  static String text(long v) {
    return books.get((int) (v / 1000000)).get((int) (v % 1000000));
  }

  static boolean isMark(char c) {
    return c >= '\u0591' && c <= '\u05c7' && SIGNS.indexOf(c) < 0;
  }

  static final Pattern VERSE = Pattern.compile("<verse osisID=\"[A-Za-z]+\\.(\\d+)\\.(\\d+)\">(.*?)</verse>", Pattern.DOTALL);
  static final Pattern PART = Pattern.compile(
      "<w( type=\"x-ketiv\")?[^>]*>(.*?)</w>|<seg type=\"(x-[a-z-]+)\">(.*?)</seg>"
      + "|<note type=\"variant\">(.*?)</note>|<note[^>]*>.*?</note>", Pattern.DOTALL);

  /**
   * Each verse as its words separated by spaces; a word carries its letters, marks, maqaf, paseq
   * and sof pasuq, LARGE before an enlarged letter, and "\u0001" + ketiv after its qere.
   */
  static TreeMap<Integer, String> parse(String xml) {
    TreeMap<Integer, String> r = new TreeMap<>();
    Matcher v = VERSE.matcher(xml);
    while (v.find()) {
      StringBuilder s = new StringBuilder();
      String ketiv = null;
      Matcher m = PART.matcher(v.group(3));
      while (m.find()) {
        if (m.group(2) != null) {
          String w = word(m.group(2));
          if (m.group(1) != null) { ketiv = ketiv == null ? w : ketiv + "\u05be" + w; continue; }
          if (s.length() > 0 && s.charAt(s.length() - 1) != '\u05be') s.append(' ');
          s.append(w);
        } else if (m.group(3) != null) {
          String t = m.group(3);
          if (t.equals("x-maqqef") || t.equals("x-sof-pasuq") || t.equals("x-paseq")) s.append(word(m.group(4)));
          else if (t.equals("x-reversednun")) s.append(s.length() > 0 ? " " : "").append('\u05c6');
        } else if (m.group(5) != null && ketiv != null) {
          Matcher q = Pattern.compile("<w[^>]*>(.*?)</w>").matcher(m.group(5));
          while (q.find()) {
            if (s.length() > 0) s.append(' ');
            s.append(word(q.group(1)));
          }
          s.append('\u0001').append(ketiv.replaceAll("[^\u05d0-\u05ea\u05be]", ""));
          ketiv = null;
        }
      }
      r.put(Integer.parseInt(v.group(1)) * 1000 + Integer.parseInt(v.group(2)), s.toString());
    }
    return r;
  }

  static String word(String x) {
    x = x.replaceAll("<seg type=\"x-large\">", String.valueOf(LARGE)).replaceAll("<[^>]*>", "").replace("/", "");
    return x.replaceAll("[^\u0591-\u05c7\u05d0-\u05ea" + LARGE + "]", "");
  }

  /** A verse as glyph bytes: base + 1, marks 128 + index, 0 between words, 252 for a ketiv. */
  static byte[] encode(String t, List<Character> base, List<Character> mk) {
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    for (int i = 0; i < t.length(); i++) {
      char c = t.charAt(i);
      if (c == ' ') o.write(0);
      else if (c == LARGE) o.write(253);
      else if (c == '\u0001') {
        int e = t.indexOf(' ', i);
        String k = t.substring(i + 1, e < 0 ? t.length() : e);
        o.write(252); o.write(k.length());
        for (char kc : k.toCharArray()) o.write(base.indexOf(kc) + 1);
        i += k.length();
      } else if (isMark(c)) o.write(128 + mk.indexOf(c));
      else o.write(base.indexOf(c) + 1);
    }
    return o.toByteArray();
  }

  static final FontRenderContext FRC = new FontRenderContext(null, true, true);

  static BufferedImage draw(Font f, String s, int w, int h, int x, int y) {
    BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
    Graphics2D g = im.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    g.setColor(java.awt.Color.WHITE);
    char[] c = s.toCharArray();
    GlyphVector gv = f.layoutGlyphVector(FRC, c, 0, c.length, Font.LAYOUT_RIGHT_TO_LEFT);
    g.drawGlyphVector(gv, x, y);
    g.dispose();
    return im;
  }

  static int px(BufferedImage im, int x, int y) {
    return im.getRaster().getSample(x, y, 0);
  }

  /** The ink box {x, y, w, h} of the pixels brighter in a than in b (b may be null). */
  static int[] ink(BufferedImage a, BufferedImage b) {
    int x0 = 1 << 20, y0 = 1 << 20, x1 = -1, y1 = -1;
    for (int y = 0; y < a.getHeight(); y++)
      for (int x = 0; x < a.getWidth(); x++)
        if (px(a, x, y) - (b == null ? 0 : px(b, x, y)) > 60) {
          x0 = Math.min(x0, x); y0 = Math.min(y0, y); x1 = Math.max(x1, x); y1 = Math.max(y1, y);
        }
    return x1 < 0 ? null : new int[] {x0, y0, x1 - x0 + 1, y1 - y0 + 1};
  }

  /**
   * TFont: h, ascent, base and mark counts; per base its key, advance, width, dx and alpha; per
   * mark its code point, width, height and alpha; then (dx, dy) of each mark on each letter.
   */
  static byte[] font(int size, List<Character> base, List<Character> mk) throws Exception {
    Font f = Font.createFont(Font.TRUETYPE_FONT, new File(fontFile)).deriveFont((float) size);
    int h = size * 3 / 2, asc = size, pad = 2 * size, cw = 6 * size, ch = 5 * size;
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    o.write(h); o.write(asc); o.write(base.size()); o.write(mk.size());
    BufferedImage[] alone = new BufferedImage[base.size()];
    for (int i = 0; i < base.size(); i++) {
      char c = base.get(i);
      alone[i] = draw(f, String.valueOf(c), cw, ch, pad, pad + asc);
      int[] b = ink(alone[i], null);
      int adv = (int) Math.round(f.createGlyphVector(FRC, String.valueOf(c)).getGlyphMetrics(0).getAdvance());
      int x0 = b == null ? 0 : b[0] - pad, w = b == null ? 0 : b[2];
      u16(o, c <= '\u05ea' ? c - '\u05d0' + 1 : c);
      o.write(adv); o.write(w); o.write(x0);
      for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) o.write(px(alone[i], pad + x0 + x, pad + y));
    }
    for (char m : mk) {
      BufferedImage im = draw(f, String.valueOf(m), cw, ch, pad * 2, pad + asc);
      int[] b = ink(im, null);
      u16(o, m);
      o.write(b[2]); o.write(b[3]);
      for (int y = 0; y < b[3]; y++)
        for (int x = 0; x < b[2]; x++) o.write(px(im, b[0] + x, b[1] + y));
    }
    for (int l = 0; l < 27; l++) {
      for (char m : mk) {
        int[] b = ink(draw(f, "" + base.get(l) + m, cw, ch, pad, pad + asc), alone[l]);
        if (b == null || Math.abs(b[0] - pad) > 127 || Math.abs(b[1] - pad) > 127) {
          o.write(-128); o.write(0);
        } else {
          o.write(b[0] - pad); o.write(b[1] - pad);
        }
      }
    }
    return o.toByteArray();
  }

  static void u16(ByteArrayOutputStream o, int v) {
    o.write(v >> 8); o.write(v);
  }

  static void write(String name, byte[] b) throws Exception {
    File f = new File(out, name);
    f.getParentFile().mkdirs();
    try (FileOutputStream s = new FileOutputStream(f)) { s.write(b); }
    System.out.println(name + " " + b.length);
  }
}
