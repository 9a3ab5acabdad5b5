/*
 * Exercises the static settings and calculations of Zm. Each test picks a city index and a
 * daylight flag, then either fills z through compute and checks the formatted times, or asks
 * whether a given minute is blanked for Shabbat. The city and flag are static state shared by all
 * tests, so back restores city 34 and flag 0 after each one.
 */
package sd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class ZmTest {

  private final int[] z = new int[Zm.N];

  @After
  public void back() {
    Zm.setCity(34);
    Zm.setDst(0);
  }

  @Test
  public void jerusalemSunriseAndSunset() {
    Zm.setCity(34);
    Zm.setDst(1);
    assertTrue(Zm.compute(2026, 6, 21, z));
    // published at 780 m: 05:29 and 19:52 daylight time
    assertEquals("05:29", Zm.fmt(z[Zm.SUNRISE]));
    assertEquals("19:52", Zm.fmt(z[Zm.SUNSET]));
    Zm.compute(2026, 12, 21, z);
    assertEquals("06:30", Zm.fmt(z[Zm.SUNRISE]));
    assertEquals("16:44", Zm.fmt(z[Zm.SUNSET]));
  }

  @Test
  public void polarSummerHasNoSunset() {
    // Stays -1 if no city name has the searched prefix.
    int tromso = -1;
    for (int i = 0; i < Zm.cityCount(); i++)
      if (Zm.cityName(i).startsWith("\u05D8\u05E8\u05D5\u05DE\u05E1\u05D5")) tromso = i;
    Zm.setCity(tromso);
    // compute returns false for a day without sunset and leaves that slot at -1.
    assertFalse(Zm.compute(2026, 6, 21, z));
    assertEquals(-1, z[Zm.SUNSET]);
    assertTrue(Zm.compute(2026, 9, 21, z));
  }

  @Test
  public void shabbatBlankRunsFromCandlesToHavdalah() {
    Zm.setCity(34);
    Zm.setDst(1);
    // Friday 18 December 2026: candles 16:02 (sunset 16:42 less 40 minutes)
    assertFalse(Zm.shabbatBlank(2026, 12, 18, 16 * 60));
    // Times are minutes after midnight: blanking starts at 962, the candle minute itself, and ends
    // before 1038, the havdalah minute.
    assertTrue(Zm.shabbatBlank(2026, 12, 18, 16 * 60 + 2));
    assertTrue(Zm.shabbatBlank(2026, 12, 19, 12 * 60));
    // havdalah at 8.5 degrees, 17:18
    assertTrue(Zm.shabbatBlank(2026, 12, 19, 17 * 60 + 17));
    assertFalse(Zm.shabbatBlank(2026, 12, 19, 17 * 60 + 18));
    // two holy days in a row: Shavuot 5787 on Friday 11 June 2027, then Shabbat
    assertTrue(Zm.shabbatBlank(2027, 6, 11, 10 * 60));
    assertFalse(Zm.shabbatBlank(2027, 6, 10, 10 * 60));
  }
}
