package sd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TorahTest {

  @Test
  public void loadsKnownNamesOnly() {
    assertNull(Torah.load("no_such_reading"));
    Torah t = Torah.load("vayigash");
    assertNotNull(t);
    assertEquals(3, t.count());
    assertEquals(Torah.KOHEN, t.label(0));
    assertEquals(Torah.YISRAEL, t.label(2));
    assertEquals(0, t.book(0));
    // Genesis 44:18-20, both ends inclusive
    assertEquals(3, t.verseCount(0));
    assertEquals(44, t.chapter(0, 0));
    assertEquals(18, t.verse(0, 0));
    assertEquals(20, t.verse(0, 2));
  }

  @Test
  public void holidayReadings() {
    Torah rh = Torah.load("rh");
    assertEquals(4, rh.count());
    assertEquals(Torah.F_REPEAT, rh.flags(1));
    assertEquals(rh.verse(0, 2), rh.verse(1, 0));
    Torah il = Torah.load("sucot1");
    assertEquals(1, il.count());
    assertEquals(Torah.ALL4, il.label(0));
    Torah chul = Torah.load("sucot2_chul");
    assertEquals(4, chul.count());
    // the fourth reads the two days' passages: Numbers 29:17-22
    assertEquals(6, chul.verseCount(3));
    Torah c8 = Torah.load("chanuka8");
    assertEquals(Torah.EXT, c8.label(3));
    // a range across chapters: Exodus 22:27 - 23:5
    Torah p3 = Torah.load("pesach3");
    assertEquals(22, p3.chapter(1, 0));
    assertEquals(23, p3.chapter(1, p3.verseCount(1) - 1));
  }

  @Test
  public void textCarriesTheKetivAfterTheQere() {
    // Exodus 22:26: read "kesuto", written "kesuta"
    char[] x = Torah.load("pesach3").text(0);
    int ketiv = -1, seps = 0;
    for (int i = 0; i < x.length; i++) {
      if (x[i] == Torah.SEP) seps++;
      if (x[i] == 252 && ketiv < 0) ketiv = i;
    }
    assertEquals(3, seps);
    assertTrue(ketiv > 0);
    assertTrue("a qere word stands right before it", x[ketiv - 1] != 0);
    assertEquals(5, x[ketiv + 1]);
  }

  @Test
  public void stamGivesTheLettersAsWritten() {
    // Genesis 44:25, the first verse of Yisrael in Vayigash, starts "vayomer"
    char[] s = Torah.load("vayigash").stam(2);
    assertEquals(Torah.SEP, s[0]);
    // letters in Unicode order from 1: vav 6, yod 10, alef 1, mem 15, resh 25, then a break
    assertEquals("\u0006\n\u0001\u000f\u0019\u0000", new String(s, 1, 6));
    // the ketiv is what the scroll holds: kaf, samekh, vav, tav, he in Exodus 22:26
    String p = new String(Torah.load("pesach3").stam(0));
    assertTrue(p.indexOf("\u0000\u000c\u0012\u0006\u001b\u0005\u0000") > 0);
    // the dotted he of Numbers 9:10
    String d = new String(Torah.load("pesach5").stam(2));
    assertTrue(d.indexOf((char) (5 | 0x20)) > 0);
  }
}
