package sd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TorahReadingTest {

  @Test
  public void mondayReadingOpensFromTheHomeRow() throws Exception {
    Ui u = Phone.home("202612141000", 1, 34);
    Phone.openRow(u, Ui.R_TORAH);
    assertNull(u.loadErr);
    assertEquals(Ui.TORAH, u.mode);
    assertEquals("vayigash", u.torName);
    int heads = 0, verses = 0, words = 0;
    for (int i = 0; i < u.tkN; i++) {
      if (u.tkT[i] == Ui.T_HEAD) heads++;
      if (u.tkT[i] == Ui.T_VNUM) verses++;
      if (u.tkT[i] == Ui.T_WORD) words++;
    }
    assertEquals(3, heads);
    assertEquals(13, verses);
    assertTrue(words > 100);
    assertEquals("\u05DE\u05D3:\u05D9\u05D7 - \u05DB", u.aliyaRange(0));
    Image screen = Image.createImage(u.W, u.H);
    u.paint(screen.getGraphics());
    assertNotNull(u.tf);
    int lines = u.tLn;
    Phone.press(u, '3');
    u.paint(screen.getGraphics());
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
    u.openTorah("no_such_reading");
    assertEquals("\u05D0\u05D9\u05DF \u05E7\u05E8\u05D9\u05D0\u05D4 \u05DC\u05E4\u05D9 \u05D4\u05EA\u05D0\u05E8\u05D9\u05DA", u.loadErr);
    assertEquals(Ui.HOME, u.mode);
    Phone.press(u, Phone.SOFT_R);
    assertNull(u.loadErr);
  }
}
