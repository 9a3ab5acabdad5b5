package sd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HomeTest {

  @Test
  public void mondayShowsTheTorahRowWithThePortion() throws Exception {
    Ui u = Phone.home("202612141000", 1, 34);
    int t = Phone.row(u, Ui.R_TORAH);
    assertTrue(t > 0);
    assertEquals("\u05E4\u05E8\u05E9\u05EA \u05D5\u05D9\u05D2\u05E9", u.rowSub[t]);
    assertTrue(u.rowText[0].startsWith("\u05E2\u05DB\u05E9\u05D9\u05D5: "));
    // Tuesday has no reading
    u = Phone.home("202612151000", 1, 34);
    assertEquals(-1, Phone.row(u, Ui.R_TORAH));
    // Tuesday 2 May 2028, Independence Day moved on from Monday 5 Iyar: hallel and no tachanun
    u = Phone.home("202805020800", 1, 34);
    assertTrue(u.dayNotes(u.eng.cur).endsWith("\u05D4\u05DC\u05DC \u00B7 \u05D0\u05D9\u05DF \u05EA\u05D7\u05E0\u05D5\u05DF"));
  }

  @Test
  public void helpAndAboutOpenTheHelpScreen() throws Exception {
    Ui u = Phone.home("202612151000", 1, 34);
    Phone.openRow(u, Ui.R_HELP);
    assertEquals(Ui.HELPM, u.mode);
    assertEquals(Ui.HELP, u.helpArr);
    Phone.press(u, Phone.SOFT_R);
    assertEquals(Ui.HOME, u.mode);
    Phone.openRow(u, Ui.R_ABOUT);
    assertEquals(Ui.ABOUT, u.helpArr);
    assertEquals("\u05D0\u05D5\u05D3\u05D5\u05EA", u.helpTitle);
    // every character of both screens, and the home notes' separator, has a glyph in their font
    StringBuffer notes = new StringBuffer("a");
    Ui.add(notes, "b");
    Phone.assertDrawn(u.uS, String.join("", Ui.HELP) + String.join("", Ui.ABOUT) + notes);
  }
}
