/*
 * Drives the phone screen through Phone: it opens prayers from the home list, scrolls, and changes
 * size, face and full screen by digit keys and by the menu. It also follows the Torah link and
 * checks the reader's fields after each key. Each test starts from Phone.home, which deletes the
 * record store, so view choices saved in one test do not carry into the next. The later tests open
 * every prayer kind in every nusach and paint every face and size. The last test measures how the
 * censor flag widens the divine name.
 */
package sd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ReaderTest {

  @Test
  public void shacharitOpensScrollsAndLinksToTheReading() throws Exception {
    // Monday 14 December 2026 at 08:00 in nusach 1; kind 0 is the prayer opened here.
    final Ui u = Phone.home("202612140800", 1, 34);
    Phone.openRow(u, 0);
    assertNull(u.loadErr);
    assertEquals(Ui.READ, u.mode);
    assertEquals("\u05E9\u05D7\u05E8\u05D9\u05EA", u.docTitle);
    assertFalse(u.doc.error);
    assertTrue(u.doc.jcount > 5);
    Phone.paint(u);
    Phone.press(u, Phone.DOWN);
    // One DOWN moves three lines. A quick second press moves a screen on, ending at visibleLines()
    // minus one.
    assertEquals(3, u.topLine);
    Phone.press(u, Phone.DOWN);
    assertEquals("a quick second press goes a screen on", u.visibleLines() - 1, u.topLine);
    // LEFT goes back to the top line.
    Phone.press(u, Phone.LEFT);
    assertEquals(0, u.topLine);
    // Pressing # turns full screen on, and a second # turns it off again.
    Phone.press(u, '#');
    assertTrue(u.full);
    Phone.press(u, '#');
    // Digit keys set the view: 3 gives size 1, 1 gives size 0, and 0 gives face 2.
    Phone.press(u, '3');
    assertEquals(1, u.size);
    Phone.press(u, '1');
    assertEquals(0, u.size);
    Phone.press(u, '0');
    assertEquals(2, u.face);
    Phone.paint(u);
    // bring the Torah link onto the screen and press select
    int link = 0;
    while (u.doc.style[u.lnP[link]] != Doc.TORAH) link++;
    // lnP maps each link to its paragraph. The loop stops at the first link whose paragraph has
    // the Torah style, and that index becomes the top line.
    final int top = link;
    Phone.serially(new Runnable() {
      public void run() {
        u.topLine = top;
      }
    });
    // Records the body height now, so it can be compared after size 3 is chosen inside the
    // reading.
    int bodyH = u.body.h;
    Phone.press(u, Phone.FIRE);
    assertEquals(Ui.TORAH, u.mode);
    assertEquals("vayigash", u.torName);
    Phone.press(u, '3');
    Phone.press(u, Phone.SOFT_R);
    assertEquals(Ui.READ, u.mode);
    assertTrue("the size chosen in the reading applies to the prayer", u.body.h > bodyH);
    Phone.press(u, Phone.SOFT_R);
    assertEquals(Ui.HOME, u.mode);
  }

  @Test
  public void menuJumpsAndChangesTheView() throws Exception {
    Ui u = Phone.home("202612140800", 3, 34);
    Phone.openRow(u, 0);
    Phone.press(u, Phone.SOFT_L);
    assertTrue(u.menuOpen);
    Phone.paint(u);
    Phone.press(u, Phone.FIRE);
    assertEquals(Ui.PICK, u.mode);
    assertEquals(Ui.PK_JUMP, u.pickKind);
    // The jump list holds one item per jump target plus one more.
    assertEquals(u.doc.jcount + 1, u.pickItems.length);
    // UP from the first item lands on the last one, far down the prayer.
    Phone.press(u, Phone.UP);
    Phone.press(u, Phone.FIRE);
    assertEquals(Ui.READ, u.mode);
    assertTrue("the last section is far down", u.topLine > 20);
    Phone.press(u, Phone.SOFT_L);
    // The size row is M_SIZE steps down the menu. Each RIGHT steps one value, and each DOWN moves
    // on to face, night and then full.
    for (int i = 0; i < Ui.M_SIZE; i++) Phone.press(u, Phone.DOWN);
    Phone.press(u, Phone.RIGHT);
    assertEquals(1, u.size);
    Phone.press(u, Phone.DOWN);
    Phone.press(u, Phone.RIGHT);
    assertEquals(2, u.face);
    Phone.press(u, Phone.DOWN);
    Phone.press(u, Phone.RIGHT);
    assertTrue(u.night);
    Phone.press(u, Phone.DOWN);
    Phone.press(u, Phone.RIGHT);
    assertTrue(u.fullPref);
    Phone.paint(u);
    Phone.press(u, Phone.DOWN);
    Phone.press(u, Phone.FIRE);
    assertEquals(Ui.HOME, u.mode);
    // A new Ui reads the stored view back, so night mode is still on.
    assertTrue("the view is kept for the next start", new Ui(Sid.inst).night);
  }

  @Test
  public void everyPrayerInEveryNusachAndEveryFace() throws Exception {
    // Covers nusachs 1 to 4 and kinds 0 to 13 except 3. SOFT_R after each one returns home so the
    // next openRow can find its row.
    for (int n = 1; n <= 4; n++) {
      Ui u = Phone.home("202612140800", n, 34);
      for (int kind = 0; kind <= 13; kind++) {
        if (kind == 3) continue;
        Phone.openRow(u, kind);
        assertNull(u.loadErr);
        assertFalse(u.prayerTpl(kind), u.doc.error);
        assertTrue(u.prayerTpl(kind), u.doc.jcount > 0);
        Phone.press(u, Phone.SOFT_R);
      }
    }
    final Ui u = Phone.home("202612140800", 1, 34);
    Phone.openRow(u, Ui.R_TZAHAL);
    assertFalse(u.doc.error);
    // Four faces by three sizes gives twelve paints on the event thread, each after setFace.
    for (int face = 0; face < 4; face++) {
      for (int size = 0; size < 3; size++) {
        final int f = face, z = size;
        Phone.serially(new Runnable() {
          public void run() {
            u.face = f;
            u.size = z;
            u.setFace();
            u.paint(Image.createImage(u.W, u.H).getGraphics());
          }
        });
      }
    }
  }

  @Test
  public void censorDrawsTheNameWithADash() throws Exception {
    Ui u = Phone.home("202612140800", 1, 34);
    char[] name = "\u05D9~\u05D4\u05D5\u05D4".toCharArray();
    // The static flag is saved and restored so other tests see its prior value.
    boolean was = Fnt.censor;
    Fnt.censor = true;
    int hidden = u.body.width(name, 0, name.length);
    Fnt.censor = false;
    int full = u.body.width(name, 0, name.length);
    Fnt.censor = was;
    // Censoring widens the name by exactly one dash advance.
    assertEquals(u.body.adv('-'), hidden - full);
  }
}
