/*
 * Runs a first start: with the record store deleted, the Ui opens on the nusach pick and ignores
 * SOFT_R. Once a nusach is chosen it goes home and shows the date. A new Ui then starts straight
 * on home with the stored nusach.
 */
package sd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

  @Test
  public void newInstallChoosesNusachThenShowsTheDate() throws Exception {
    Ui u = Phone.fresh("202612171000");
    assertEquals(Ui.PICK, u.mode);
    assertEquals(Ui.PK_NUSACH, u.pickKind);
    Phone.press(u, Phone.SOFT_R);
    assertEquals("the first nusach pick cannot be left", Ui.PICK, u.mode);
    Phone.press(u, Phone.DOWN);
    Phone.press(u, Phone.FIRE);
    assertEquals(Ui.HOME, u.mode);
    assertEquals(2, u.nusach);
    // 17 December 2026 is Thursday, 7 Tevet 5787
    assertEquals("\u05D9\u05D5\u05DD \u05D7\u05DE\u05D9\u05E9\u05D9", Ui.DAYS[u.eng.date.abs % 7]);
    // The weekday is abs % 7 used as an index into DAYS, and hebDate formats the same Hebrew date.
    assertEquals("\u05D6' \u05D8\u05D1\u05EA \u05EA\u05E9\u05E4\"\u05D6", u.hebDate(u.eng.date));
    assertTrue(u.rowN > 10);
    // the choice is kept for the next start
    Ui again = new Ui(Sid.inst);
    // With a nusach stored, no pick is shown at start.
    assertEquals(Ui.HOME, again.mode);
    assertEquals(2, again.nusach);
  }
}
