/*
 * Checks the Omer counting texts that Omer builds over a ResJar, for days 1 to 49 in three
 * wordings selected by index 0, 1 and 2. It also checks the sefira pair attached to a day and the
 * Sukkot offering verses returned by korbanot. Every count is compared as an exact string, so word
 * order, commas and where the closing word falls all matter. The offering checks first strip vowel
 * marks with plain, so they compare bare letters only.
 */
package sd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OmerTest {

  /**
   * JUnit 4 makes a new test object for each test method, so each test gets its own Omer built
   * here.
   */
  private final Omer o = new Omer(new ResJar());

  /** Day n in the three wordings: Ashkenaz, Sefard, Edot HaMizrach. */
  private void count(int n, String ash, String sef, String em) {
    assertEquals(ash, o.text(n, 0));
    assertEquals(sef, o.text(n, 1));
    assertEquals(em, o.text(n, 2));
  }

  @Test
  public void firstDaysAndSingleWeek() {
    count(1, "היום יום אחד בעומר.", "היום יום אחד לעומר.", "היום יום אחד לעומר.");
    count(2, "היום שני ימים בעומר.", "היום שני ימים לעומר.", "היום שני ימים לעומר.");
    count(5, "היום חמשה ימים בעומר.", "היום חמשה ימים לעומר.", "היום חמשה ימים לעומר.");
    // From day 7 the wordings part ways: the third puts its closing word before the week clause,
    // while the first two put it at the end.
    count(7, "היום שבעה ימים שהם שבוע אחד בעומר.", "היום שבעה ימים שהם שבוע אחד לעומר.",
        "היום שבעה ימים לעומר שהם שבוע אחד.");
    count(9, "היום תשעה ימים שהם שבוע אחד ושני ימים בעומר.",
        "היום תשעה ימים שהם שבוע אחד ושני ימים לעומר.",
        "היום תשעה ימים לעומר שהם שבוע אחד ושני ימים.");
  }

  @Test
  public void tenToThirteen() {
    // In the third wording, day 11 has a comma after the closing word and day 13 has none, so the
    // comma depends on the number and not on a range.
    count(11, "היום אחד עשר יום שהם שבוע אחד וארבעה ימים בעומר.",
        "היום אחד עשר יום שהם שבוע אחד וארבעה ימים לעומר.",
        "היום אחד עשר יום לעומר, שהם שבוע אחד וארבעה ימים.");
    count(13, "היום שלושה עשר יום שהם שבוע אחד וששה ימים בעומר.",
        "היום שלושה עשר יום שהם שבוע אחד וששה ימים לעומר.",
        "היום שלושה עשר יום לעומר שהם שבוע אחד וששה ימים.");
  }

  @Test
  public void weeksAndDays() {
    count(14, "היום ארבעה עשר יום שהם שני שבועות בעומר.",
        "היום ארבעה עשר יום שהם שני שבועות לעומר.",
        "היום ארבעה עשר יום לעומר שהם שני שבועות.");
    assertEquals("היום ששה עשר יום שהם שני שבועות ושני ימים בעומר.", o.text(16, 0));
    // From the cases pinned here, the first two wordings put a comma before the leftover days at
    // 20, 33 and 40 but not at 16.
    assertEquals("היום עשרים יום שהם שני שבועות, וששה ימים בעומר.", o.text(20, 0));
    assertEquals("היום שלושים יום לעומר שהם ארבעה שבועות ושני ימים.", o.text(30, 2));
    assertEquals("היום ארבעים יום שהם חמשה שבועות, וחמשה ימים לעומר.", o.text(40, 1));
    assertEquals("היום שלושה ושלושים יום שהם ארבעה שבועות, וחמשה ימים בעומר.", o.text(33, 0));
    assertEquals("היום תשעה וארבעים יום שהם שבעה שבועות בעומר.", o.text(49, 0));
    // There is no count past 49, and text returns null rather than an empty string.
    assertNull(o.text(50, 0));
  }

  @Test
  public void sefira() {
    // The first word follows the day within its week and the second word follows the week. For
    // example, 33 = 4*7 + 5 gives week 5, day 5, so the same sefira is named twice.
    assertEquals("חסד שבחסד", o.sefira(1));
    assertEquals("חסד שבגבורה", o.sefira(8));
    assertEquals("הוד שבהוד", o.sefira(33));
    assertEquals("מלכות שבמלכות", o.sefira(49));
  }

  /**
   * Keeps every character that Fnt.nikud does not report as a mark.
   */
  private static String plain(String s) {
    StringBuffer b = new StringBuffer();
    for (int i = 0; i < s.length(); i++) if (!Fnt.nikud(s.charAt(i))) b.append(s.charAt(i));
    return b.toString();
  }

  @Test
  public void sukkotOfferings() {
    // Israel, 16 Tishrei: the second day's verses alone
    String il = plain(o.korbanot(0, false));
    // korbanot takes a zero-based day offset. In Israel, offset 0 is the second day's verses and
    // offset 5 is the seventh day's.
    assertTrue(il.startsWith("וביום השני פרים בני-בקר שנים עשר"));
    // A single day in Israel is one paragraph with no line break.
    assertEquals(-1, il.indexOf('\n'));
    // abroad, 17 Tishrei: the second and the third day
    String[] two = plain(o.korbanot(1, true)).split("\r\n");
    // Abroad, offset 1 yields two days' verses joined by CRLF: the second day and then the third.
    assertEquals(2, two.length);
    assertTrue(two[0].startsWith("וביום השני"));
    assertTrue(two[1].startsWith("וביום השלישי פרים עשתי-עשר"));
    assertTrue(plain(o.korbanot(5, false)).startsWith("וביום השביעי פרים שבעה"));
    // Abroad, offset 0 has no verses, so the result is null.
    assertNull(o.korbanot(0, true));
  }
}
