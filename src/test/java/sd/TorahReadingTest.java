/*
 * Opens Torah readings from the home list and checks how Ui splits them into typed tokens and lays
 * them out. The Monday case counts token kinds in tkT up to tkN, checks the first aliya's range
 * text, and checks that a larger size takes more lines. An unknown name leaves the screen on home
 * with an error that SOFT_R clears. The holiday cases pair a time and city with the reading name
 * each must open.
 */
package sd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TorahReadingTest {

  @Test
  public void mondayReadingOpensFromTheHomeRow() throws Exception {
    Ui u = Phone.home("202612141000", 1, 34);
    Phone.openRow(u, Ui.R_TORAH);
    assertNull(u.loadErr);
    assertEquals(Ui.TORAH, u.mode);
    assertEquals("vayigash", u.torName);
    // Tallies heading, verse-number and word tokens across the first tkN entries.
    int heads = 0, verses = 0, words = 0;
    for (int i = 0; i < u.tkN; i++) {
      if (u.tkT[i] == Ui.T_HEAD) heads++;
      if (u.tkT[i] == Ui.T_VNUM) verses++;
      if (u.tkT[i] == Ui.T_WORD) words++;
    }
    // The Monday reading has three heading tokens and thirteen verse numbers.
    assertEquals(3, heads);
    assertEquals(13, verses);
    assertTrue(words > 100);
    assertEquals("\u05DE\u05D3:\u05D9\u05D7 - \u05DB", u.aliyaRange(0));
    Phone.paint(u);
    assertNotNull(u.tf);
    int lines = u.tLn;
    Phone.press(u, '3');
    Phone.paint(u);
    // tLn is the line count from the latest paint.
    assertTrue("a larger size takes more lines", u.tLn > lines);
    Phone.press(u, '#');
    assertTrue(u.full);
    Phone.press(u, Phone.DOWN);
    assertEquals(3, u.tTop);
    Phone.press(u, Phone.SOFT_R);
    assertEquals(Ui.HOME, u.mode);
  }

  @Test
  public void unknownReadingSaysSo() throws Exception {
    Ui u = Phone.home("202612141000", 1, 34);
    // openTorah is called directly with a name that has no reading.
    u.openTorah("no_such_reading");
    assertEquals("\u05D0\u05D9\u05DF \u05E7\u05E8\u05D9\u05D0\u05D4 \u05DC\u05E4\u05D9 \u05D4\u05EA\u05D0\u05E8\u05D9\u05DA", u.loadErr);
    assertEquals(Ui.HOME, u.mode);
    Phone.press(u, Phone.SOFT_R);
    assertNull(u.loadErr);
  }

  @Test
  public void holidayReadingsOpenFromTheHomeRow() throws Exception {
    // The city index is found by matching a name prefix against Zm.cityName rather than being
    // written as a number.
    int newYork = 0;
    while (!Zm.cityName(newYork).startsWith("\u05E0\u05D9\u05D5 \u05D9\u05D5\u05E8\u05E7")) newYork++;
    // Each row holds a time, a city index as text, and the expected reading. The same 28 September
    // date opens a different reading abroad.
    String[][] days = {
      {"202612100800", "34", "rhTevet6"}, {"202612070800", "34", "chanuka3"},
      {"202612200800", "34", "taanit"}, {"202609280800", "34", "sucot2"},
      {"202609280800", String.valueOf(newYork), "sucot2_chul"}, {"202604060800", "34", "pesach5"}};
    for (int i = 0; i < days.length; i++) {
      Ui u = Phone.home(days[i][0], 1, Integer.parseInt(days[i][1]));
      Phone.openRow(u, Ui.R_TORAH);
      assertNull(days[i][2], u.loadErr);
      assertEquals(Ui.TORAH, u.mode);
      assertEquals(days[i][2], u.torName);
      assertTrue(u.tkN > 10);
    }
  }
}
