/*
 * Builds whole prayers through Engine.build for fixed dates, nusach codes and an Israel or
 * diaspora flag. It then checks which passages, reading names and paragraph styles come out. build
 * strips vowel marks and joins paragraphs with newlines, so a name that fills a paragraph alone is
 * matched with a newline on each side. styleOf looks up the style of a paragraph in the Doc from
 * the latest build. Several tests build the same date at two hours, in two nusachs, or with and
 * without diaspora, to show which inserts depend on which input.
 */
package sd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The day decides what the composed prayer holds. */
public class PrayerDayTest {

  /**
   * Holds the Doc from the latest build call, and styleOf reads it, so styleOf belongs after the
   * build whose text it is passed.
   */
  private Doc doc;

  private String build(String nusach, boolean diaspora, String name, int y, int m, int d, int hh) {
    Engine e = new Engine();
    e.set.nusach = nusach;
    e.set.diaspora = diaspora;
    e.fixedRandom = 0;
    // sunset of the default city, as the screen reports it to the engine
    e.sun = day -> {
      // computeAbs fills an array of Zm.N times for the given day, and only the sunset slot is
      // used, scaled by 60.
      int[] z = new int[Zm.N];
      Zm.computeAbs(day, z);
      return z[Zm.SUNSET] * 60;
    };
    // hh is checked against the sun function, so the same date can fall before or after sunset;
    // the last three arguments stay zero.
    doc = e.build(name, y, m, d, hh, 0, 0);
    // Fails right away if the Doc is marked as an error, and the template name is the message.
    assertFalse(name, doc.error);
    StringBuffer s = new StringBuffer();
    for (int p = 0; p < doc.count; p++) {
      String t = doc.paraString(p);
      // Drops each character that Fnt.nikud marks, so the Hebrew checks below match bare letters.
      for (int i = 0; i < t.length(); i++) if (!Fnt.nikud(t.charAt(i))) s.append(t.charAt(i));
      s.append('\n');
    }
    return s.toString();
  }

  private int styleOf(String text, String part) {
    // Matches against the raw paragraph, not the stripped text, so part must appear as the Doc
    // holds it. When nothing matches, it throws with the whole text, which tells a missing passage
    // apart from a wrong style.
    for (int p = 0; p < doc.count; p++) if (doc.paraString(p).startsWith(part)) return doc.style[p];
    throw new AssertionError("no " + part + " in\n" + text);
  }

  @Test
  public void plainMonday() {
    // 14 December 2026, 4 Tevet: tachanun, Torah, song of Monday; no hallel, no musaf
    String t = build("a", false, "a_shacharit", 2026, 12, 14, 8);
    assertTrue(t.contains("והוא רחום יכפר עון"));
    assertTrue(t.contains("ויאמר דוד אל גד"));
    assertTrue(t.contains("\nvayigash\n"));
    // The portion name is its own paragraph, styled as a Torah link.
    assertEquals(Doc.TORAH, styleOf(t, "vayigash"));
    assertTrue(t.contains("היום יום שני בשבת"));
    assertTrue(t.contains("להניח תפילין"));
    assertFalse(t.contains("לקרוא את ההלל"));
    assertFalse(t.contains("\nמוסף\n"));
    assertFalse(t.contains("יעלה ויבא"));
    // winter in Israel: rain, in the winter colour
    assertEquals(Doc.TEAL, styleOf(t, "משיב הרוח ומוריד הגשם"));
    assertEquals(Doc.TEAL, styleOf(t, "ותן טל ומטר לברכה"));
    // the quote of the rest of the year, line 0
    assertTrue(t.contains("על שלשה דברים העולם עומד"));
    // With vaanenu at its default this passage is absent. A second Engine with vaanenu on then
    // builds mincha in another nusach on the same date.
    assertFalse(t.contains("ועננו בורא עולם"));
    Engine e = new Engine();
    e.set.vaanenu = true;
    Doc v = e.build("em_mincha", 2026, 12, 14, 14, 0, 0);
    boolean said = false;
    // Checked with startsWith on raw paragraphs, so the insert has to open its paragraph.
    for (int p = 0; p < v.count; p++) said |= v.paraString(p).startsWith("ועננו בורא עולם");
    assertTrue("ve'anenu in winter when the setting is on", said);
  }

  @Test
  public void summerDay() {
    String t = build("em", false, "em_shacharit", 2027, 7, 5, 8);
    // In July both the dew phrase and the blessing are drawn in the summer colour, and the rain
    // phrase is absent.
    assertEquals(Doc.ORANGE, styleOf(t, "מוריד הטל"));
    assertEquals(Doc.ORANGE, styleOf(t, "ברכנו"));
    assertFalse(t.contains("משיב הרוח"));
  }

  @Test
  public void roshChodeshInChanuka() {
    // 10 December 2026, 30 Kislev: ya'ale veyavo, al hanisim, hallel, Rosh Chodesh and Chanuka reading, musaf
    String t = build("a", false, "a_shacharit", 2026, 12, 10, 8);
    assertEquals(Doc.SPECIAL, styleOf(t, "ראש החדש הזה"));
    assertTrue(t.contains("בימי מתתיהו"));
    assertTrue(t.contains("לקרוא את ההלל"));
    assertTrue(t.contains("לא לנו"));
    assertTrue(t.contains("\nrhTevet6\n"));
    assertTrue(t.contains("ובראשי חדשיכם"));
    assertFalse(t.contains("ויאמר דוד אל גד"));
    // the quote of Chanuka
    assertTrue(t.contains("נר חנוכה מצוה"));
    // Grace after meals on the same day carries both inserts as well.
    String m = build("a", false, "a_mazon", 2026, 12, 10, 13);
    assertTrue(m.contains("בימי מתתיהו"));
    assertTrue(m.contains("ראש החדש הזה"));
  }

  @Test
  public void cholHamoedSukkot() {
    // 28 September 2026, 17 Tishrei
    String il = build("a", false, "a_shacharit", 2026, 9, 28, 8);
    assertTrue(il.contains("חג הסכות הזה"));
    assertTrue(il.contains("\nsucot2\n"));
    assertTrue(il.contains("הושענא"));
    // Abroad, the same date reads two days' offering verses where Israel reads one.
    assertEquals(1, count(il, "וביום ה"));
    String chul = build("a", true, "a_shacharit", 2026, 9, 28, 8);
    assertTrue(chul.contains("\nsucot2_chul\n"));
    assertEquals("two days' offerings abroad", 2, count(chul, "וביום ה"));
    String em = build("em", false, "em_shacharit", 2026, 9, 28, 8);
    assertTrue(em.contains("הושענות ליום ג"));
    assertTrue(em.contains("לגמור את ההלל"));
  }

  /**
   * Counts the start positions of part. The search resumes one character past each hit, so
   * overlapping matches are each counted.
   */
  private static int count(String s, String part) {
    int n = 0;
    for (int i = s.indexOf(part); i >= 0; i = s.indexOf(part, i + 1)) n++;
    return n;
  }

  /**
   * At 21:00 the sun function puts the build after sunset, so the evening counts the next day,
   * six. In the first wording the sefira follows as the next paragraph.
   */
  @Test
  public void omerEveningInEachWording() {
    // 27 April 2027 at 21:00 is the evening of the sixth day
    assertTrue(build("a", false, "a_arvit", 2027, 4, 27, 21).contains("היום ששה ימים בעומר.\nיסוד שבחסד"));
    assertTrue(build("s", false, "s_arvit", 2027, 4, 27, 21).contains("היום ששה ימים לעומר."));
    assertTrue(build("b", false, "b_arvit", 2027, 4, 27, 21).contains("היום ששה ימים לעומר."));
    assertTrue(build("em", false, "em_omer", 2027, 4, 27, 21).contains("יסוד שבחסד"));
    // before sunset the day's own count
    assertTrue(build("a", false, "a_omer", 2027, 4, 27, 12).contains("היום חמשה ימים בעומר."));
  }

  @Test
  public void fastDay() {
    // 20 December 2026, 10 Tevet
    String sh = build("a", false, "a_shacharit", 2026, 12, 20, 8);
    assertTrue(sh.contains("אבינו מלכנו"));
    assertTrue(sh.contains("אל ארך אפים"));
    // The fast-day answer is absent in the morning and present at mincha along with the taanit
    // reading. At mincha on the next day no form of it appears.
    assertFalse(sh.contains("עננו י~הוה עננו"));
    String mi = build("a", false, "a_mincha", 2026, 12, 20, 14);
    assertTrue(mi.contains("עננו י~הוה עננו"));
    assertTrue(mi.contains("\ntaanit\n"));
    assertFalse(build("a", false, "a_mincha", 2026, 12, 21, 14).contains("עננו"));
  }

  @Test
  public void eveningInserts() {
    // Sunday night 13 December 2026: no havdala insert on a weekday night, Kiddush Levana for Ashkenaz
    String a = build("a", false, "a_arvit", 2026, 12, 13, 21);
    assertTrue(a.contains("אשר במאמרו ברא שחקים"));
    // On a Sunday night the Saturday-night insert stays out.
    assertFalse(a.contains("אתה חוננתנו"));
    // On the same night, the other nusach leaves Kiddush Levana out.
    assertFalse(build("em", false, "em_arvit", 2026, 12, 13, 21).contains("אשר במאמרו"));
    // Saturday night: atah chonantanu
    assertTrue(build("s", false, "s_arvit", 2026, 12, 19, 21).contains("אתה חוננתנו"));
  }

  @Test
  public void chanukaCandles() {
    // 4 December 2026, 24 Kislev: the first night
    assertTrue(build("a", false, "a_nerot", 2026, 12, 4, 14).contains("שהחינו"));
    // This is a later night in another nusach, so it lacks the blessing that the first night has.
    assertFalse(build("em", false, "em_nerot", 2026, 12, 7, 14).contains("שהחינו"));
  }
}
