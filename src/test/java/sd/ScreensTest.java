/*
 * Walks the zmanim, settings, Shabbat blank and Omer screens from the home list. The clock comes
 * from the sid.now property that Phone sets. A test moves time by setting that property again and
 * calling tick. Settings are checked twice: first on the live Ui and its engine, then on a new Ui
 * built from what was stored.
 */
package sd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ScreensTest {

  @Test
  public void zmanimForTheCityAndDate() throws Exception {
    Ui u = Phone.home("202612171000", 1, 34);
    Phone.openRow(u, Ui.R_ZMAN);
    assertEquals(Ui.ZMAN, u.mode);
    // zmAbs is the day number that Zm.absOf gives. RIGHT adds one day to it, and 0 returns to
    // today.
    int today = Zm.absOf(2026, 12, 17);
    assertEquals(today, u.zmAbs);
    Phone.paint(u);
    // Times are read from zt after a paint, and Zm.fmt formats them as hours and minutes.
    assertEquals("06:27", Zm.fmt(u.zt[Zm.SUNRISE]));
    // each name draws whole in the row fonts
    Phone.assertDrawn(u.uR, String.join("", Zm.NAME));
    Phone.assertDrawn(u.uS, String.join("", Zm.NAME));
    Phone.press(u, Phone.RIGHT);
    Phone.press(u, Phone.RIGHT);
    assertEquals(today + 2, u.zmAbs);
    Phone.paint(u);
    // Saturday 19 December: havdalah, no candles
    assertTrue(u.zt[Zm.HAVDALA] > 0);
    // A time that does not apply is -1, so there is no candle lighting on Saturday.
    assertEquals(-1, u.zt[Zm.CANDLE]);
    Phone.press(u, '0');
    assertEquals(today, u.zmAbs);
    Phone.press(u, Phone.SOFT_R);
    assertEquals(Ui.HOME, u.mode);
  }

  @Test
  public void settingsAreSavedAndApplied() throws Exception {
    Ui u = Phone.home("202612140800", 1, 34);
    Phone.openRow(u, Ui.R_SET);
    assertEquals(Ui.SET, u.mode);
    Phone.paint(u);
    // nusach through its pick list
    Phone.press(u, Phone.FIRE);
    assertEquals(Ui.PICK, u.mode);
    Phone.press(u, Phone.DOWN);
    Phone.press(u, Phone.FIRE);
    assertEquals(Ui.SET, u.mode);
    assertEquals(2, u.nusach);
    assertEquals("s", u.eng.set.nusach);
    // face, one step back
    Phone.press(u, Phone.DOWN);
    // The cursor now sits on row 1, so the following S_CITY - 1 presses of DOWN land on the city
    // row.
    Phone.press(u, Phone.LEFT);
    assertEquals(0, u.face);
    // city: New York, abroad
    for (int i = 1; i < Ui.S_CITY; i++) Phone.press(u, Phone.DOWN);
    Phone.press(u, Phone.FIRE);
    // The city pick lists every city that Zm knows.
    assertEquals(Ui.PK_CITY, u.pickKind);
    assertEquals(Zm.cityCount(), u.pickItems.length);
    while (!u.pickItems[u.pickSel].startsWith("\u05E0\u05D9\u05D5 \u05D9\u05D5\u05E8\u05E7")) Phone.press(u, Phone.DOWN);
    int ny = u.pickSel;
    Phone.press(u, Phone.FIRE);
    assertEquals(Ui.SET, u.mode);
    // A city outside Israel sets the engine's diaspora flag.
    assertEquals(ny, Zm.getCity());
    assertTrue(u.eng.set.diaspora);
    // names for the sick, typed with the phone keys: 3 gives alef, again quickly bet
    for (int i = Ui.S_CITY; i < Ui.S_DOCTOR; i++) Phone.press(u, Phone.DOWN);
    // From S_CITY, S_DOCTOR - S_CITY presses reach the toggle, and FIRE turns it on. The row below
    // it opens text entry.
    Phone.press(u, Phone.FIRE);
    assertTrue(u.doctor);
    Phone.press(u, Phone.DOWN);
    Phone.press(u, Phone.FIRE);
    assertEquals(Ui.ENTRY, u.mode);
    // Multi-tap: a quick second 3 moves to the next letter, and 4 then adds another letter.
    Phone.press(u, '3');
    Phone.press(u, '3');
    Phone.press(u, '4');
    Phone.paint(u);
    Phone.press(u, Phone.FIRE);
    assertEquals(Ui.SET, u.mode);
    assertEquals("\u05D1\u05DD", u.doctorNames);
    assertEquals("\u05D1\u05DD", u.eng.set.doctorNames);
    Phone.press(u, Phone.SOFT_R);
    // the names appear in the prayer while the setting is on
    Phone.openRow(u, 0);
    // Each name shows as its own paragraph in the composed prayer.
    assertTrue(Phone.text(u).contains("\n\u05D1\u05DD\n"));
    Phone.press(u, Phone.SOFT_R);
    // kept for the next start
    Ui again = new Ui(Sid.inst);
    // A new Ui loads every stored choice back.
    assertEquals(2, again.nusach);
    assertEquals(0, again.face);
    assertEquals(ny, again.city);
    assertTrue(again.doctor);
    assertEquals("\u05D1\u05DD", again.doctorNames);
  }

  @Test
  public void shabbatBlanksTheScreen() throws Exception {
    // Friday 18 December 2026 in Jerusalem: candles at 16:02
    Ui u = Phone.home("202612181630", 1, 34);
    // Inside the Shabbat window the screen is blank and key presses leave the selection unchanged.
    assertTrue(u.blank);
    int sel = u.homeSel;
    Phone.press(u, Phone.DOWN);
    assertEquals(sel, u.homeSel);
    Image im = Phone.paint(u);
    int[] px = new int[1];
    // The centre pixel must match the paper colour once alpha is masked off.
    im.getRGB(px, 0, 1, u.W / 2, u.H / 2, 1, 1);
    assertEquals(u.PAPER, px[0] & 0xFFFFFF);
    // havdalah at 17:18 on Saturday: the tick ends the blank
    System.setProperty("sid.now", "202612191730");
    // tick reads the new clock and lifts the blank without any key press.
    u.tick();
    assertFalse(u.blank);
    Phone.press(u, Phone.DOWN);
    assertEquals(sel + 1, u.homeSel);
  }

  @Test
  public void omerEveningThroughTheHomeList() throws Exception {
    // Thursday 29 April 2027 after sunset, Sefard: the eighth day
    Ui u = Phone.home("202704292100", 2, 34);
    // Kind 3 opens the Omer count. After 21:00 on Thursday it counts the eighth day, and R_NEXT
    // opens the evening prayer with the same day's sefira.
    Phone.openRow(u, 3);
    assertEquals("\u05E1\u05E4\u05D9\u05E8\u05EA \u05D4\u05E2\u05D5\u05DE\u05E8", u.docTitle);
    assertTrue(Phone.text(u).contains("היום שמונה ימים שהם שבוע אחד ויום אחד לעומר."));
    Phone.press(u, Phone.SOFT_R);
    Phone.openRow(u, Ui.R_NEXT);
    assertEquals("\u05E2\u05E8\u05D1\u05D9\u05EA", u.docTitle);
    assertTrue(Phone.text(u).contains("חסד שבגבורה"));
  }
}
