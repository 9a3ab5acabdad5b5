package sd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CalendarTest {

  private static void date(int gy, int gm, int gd, int hd, int hm, int hy) {
    Hc h = new Hc();
    h.setGreg(gy, gm - 1, gd);
    assertEquals(hy, h.hy);
    assertEquals(hm, h.hm);
    assertEquals(hd, h.hd);
    Hc back = new Hc();
    back.setHeb(hd, hm, hy);
    assertEquals(h.abs, back.abs);
    assertEquals(gy, back.gy);
    assertEquals(gm - 1, back.gm);
    assertEquals(gd, back.gd);
  }

  @Test
  public void leapYear() {
    // 5787 is a full leap year: 30 Cheshvan, 30 Kislev, Adar I and Adar II
    date(2026, 12, 17, 7, 9, 5787);
    date(2027, 2, 20, 13, 11, 5787);
    date(2027, 3, 23, 14, 12, 5787);
  }

  @Test
  public void plainYear() {
    date(2026, 3, 3, 14, 11, 5786);
    date(2025, 9, 23, 1, 6, 5786);
  }

  private static int portion(int gy, int gm, int gd, boolean diaspora) {
    Hc h = new Hc();
    h.setGreg(gy, gm - 1, gd);
    return Parsha.index(h, diaspora);
  }

  @Test
  public void weekdayPortion() {
    // Monday 14 December 2026: Vayigash
    assertEquals("vayigash", Parsha.NAMES[portion(2026, 12, 14, false)]);
    // joined Vayakhel-Pekudei (14 March 2026): the first is read on weekdays
    assertEquals("vayakhel", Parsha.NAMES[portion(2026, 3, 9, false)]);
    // Shabbat 4 April 2026 is chol hamoed Pesach, so the week before reads toward Shemini
    assertEquals("shemini", Parsha.NAMES[portion(2026, 3, 30, true)]);
    // the second day of Shavuot abroad falls on Shabbat 12 June 2027: Israel moves ahead
    assertEquals("behaalotecha", Parsha.NAMES[portion(2027, 6, 14, false)]);
    assertEquals("naso", Parsha.NAMES[portion(2027, 6, 14, true)]);
  }

  private static Day day(int gy, int gm, int gd, int purim) {
    Hc h = new Hc();
    h.setGreg(gy, gm - 1, gd);
    Day d = new Day();
    d.compute(h, false, purim, new Hc());
    return d;
  }

  @Test
  public void daysOfIyarAndPurimMeshulash() {
    // 5 Iyar 5785 fell on Shabbat 3 May 2025: Independence Day on Thursday, Memorial Day on Wednesday
    assertTrue(day(2025, 5, 1, 1).has(Day.ATZMAUT));
    assertTrue(day(2025, 4, 30, 1).has(Day.ZIKARON));
    assertFalse(day(2025, 5, 3, 1).has(Day.ATZMAUT));
    // 5 Iyar 5783 on Wednesday 26 April 2023 stays
    assertTrue(day(2023, 4, 26, 1).has(Day.FULLHALLEL));
    assertFalse(day(2023, 4, 26, 1).has(Day.MINCHATACH));
    // 28 Iyar 5788, Wednesday 24 May 2028
    Day j = day(2028, 5, 24, 1);
    assertTrue(j.has(Day.YERUSHALAYIM) && j.has(Day.FULLHALLEL) && !j.has(Day.TACHANUN));
    // Sunday 16 March 2025, 16 Adar after a Shabbat 15th: only for those who keep the 15th
    assertTrue(day(2025, 3, 16, 2).has(Day.PURIMMESHULASH));
    assertFalse(day(2025, 3, 16, 1).has(Day.PURIMMESHULASH));
  }

  @Test
  public void kiddushLevanaByCustom() {
    // molad Tevet 5787: Wednesday 9 December 2026, about 11:00; Sunday night is 4 days on
    Settings s = new Settings();
    s.tzMin = 120;
    Hc t = new Hc();
    s.nusach = "a";
    assertTrue(Levana.tonight(s, 2026, 12, 13, 21 * 3600, false, t));
    s.nusach = "em";
    assertFalse(Levana.tonight(s, 2026, 12, 13, 21 * 3600, false, t));
    s.levanaBy = "a";
    assertTrue(Levana.tonight(s, 2026, 12, 13, 21 * 3600, false, t));
    s.nusach = "a";
    s.levanaBy = "em";
    assertFalse(Levana.tonight(s, 2026, 12, 13, 21 * 3600, false, t));
    // after 7 days every custom says the blessing
    assertTrue(Levana.tonight(s, 2026, 12, 16, 21 * 3600, false, t));
  }
}
