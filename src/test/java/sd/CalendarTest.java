package sd;

import static org.junit.Assert.assertEquals;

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
}
