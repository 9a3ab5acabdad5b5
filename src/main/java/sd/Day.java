/*
 * Derives, for one date, a set of boolean flags stored as bits 0-53 across the two ints lo and hi,
 * plus a name code in special. compute clears both, then applies one rule after another to the day
 * d, month m, year y and weekday w = abs % 7, with the diaspora switch and the Purim bit mask as
 * inputs. Later rules read flags set by earlier ones through has, so the order of the rules
 * matters. The static helpers give day counts and the rest-day test straight from the date fields,
 * without touching any flag set.
 */
package sd;

/**
 * One day of the calendar: detected special-day flags plus a special-name
 * code.
 *
 * <p>Flags are stored as a 64-bit set (two ints) indexed by the constants
 * below.
 */
public final class Day {

  /**
   * Flag indices: values 0-31 are bits of lo, 32-53 are bits of hi.
   */
  public static final int RH = 0;
  public static final int KAPARAT = 1;
  public static final int LEAP = 2;
  public static final int CHANUKA = 3;
  public static final int PURIM = 4;
  public static final int MEGILATESTER = 5;
  public static final int PURIMMESHULASH = 6;
  public static final int SUCOT = 7;
  public static final int PESACH = 8;
  public static final int AYT = 9;
  public static final int KIPUR = 10;
  public static final int T11TISHREI = 11;
  public static final int SUMMERTAL = 12;
  public static final int WINTERTAL = 13;
  public static final int SUMMERBRACHA = 14;
  public static final int WINTERBRACHA = 15;
  public static final int TISHAABEAV = 16;
  public static final int TAANIT = 17;
  public static final int HOSHANARABA = 18;
  public static final int OMER = 19;
  public static final int LEDAVID = 20;
  public static final int TACHANUN = 21;
  public static final int MINCHATACH = 22;
  public static final int MONTHU = 23;
  public static final int NOGEDALYA = 24;
  public static final int SUN = 25;
  public static final int MON = 26;
  public static final int TUE = 27;
  public static final int WED = 28;
  public static final int THU = 29;
  public static final int FRI = 30;
  public static final int HALLEL = 31;
  public static final int FULLHALLEL = 32;
  public static final int ATZMAUT = 33;
  public static final int YERUSHALAYIM = 34;
  public static final int ZIKARON = 35;
  public static final int SHABBAT = 36;
  public static final int MUSAF = 37;
  public static final int LAMNATZEACH = 38;
  public static final int TORA = 39;
  public static final int TODA = 40;
  public static final int THREEWEEKS = 41;
  public static final int KADOSH = 42;
  public static final int EMKADOSH = 43;
  public static final int CHONANTANU = 44;
  public static final int HAVDALA = 45;
  public static final int SLICHOT = 46;
  public static final int T17TAMMUZ = 47;
  public static final int ESTER = 48;
  public static final int T10TEVET = 49;
  public static final int GEDALYA = 50;
  public static final int FIRE = 51;
  public static final int TBFIRE = 52;
  public static final int RACHEL = 53;

  /**
   * Together these hold 64 bits; each flag index maps to exactly one bit, so set is idempotent and
   * flags are never cleared except by compute.
   */
  public int lo;
  public int hi;
  public String special = "";

  /** Whether flag {@code f} is set. */
  public boolean has(int f) {
    // High flags are shifted by f - 32, so SHABBAT (36) is bit 4 of hi; masking with 1 keeps the
    // arithmetic shift's sign bits out of the result.
    return f < 32 ? (lo >> f & 1) != 0 : (hi >> (f - 32) & 1) != 0;
  }

  /** Sets flag {@code f}. */
  public void set(int f) {
    // For f = 31 this sets the sign bit of lo, so lo becomes negative; has still reads it
    // correctly.
    if (f < 32) lo |= 1 << f;
    else hi |= 1 << (f - 32);
  }

  /** The flag set as 16 hex digits, high word first. */
  public String hex() {
    // toHexString drops leading zeros, so each word is left-padded to 8 digits: hi = 0x10 gives
    // "00000010"; a negative word already yields 8 digits.
    String h = Integer.toHexString(hi);
    String l = Integer.toHexString(lo);
    StringBuffer sb = new StringBuffer();
    for (int i = h.length(); i < 8; i++) sb.append('0');
    sb.append(h);
    for (int i = l.length(); i < 8; i++) sb.append('0');
    sb.append(l);
    return sb.toString();
  }

  /**
   * Computes the flags for a Hebrew date. Bit 0 of {@code puroff} enables
   * Purim on the 14th, bit 1 on the 15th. {@code tmp} is scratch for the
   * Chanuka math.
   */
  public void compute(Hc hd, boolean dia, int puroff, Hc tmp) {
    int d = hd.hd;
    int m = hd.hm;
    int y = hd.hy;
    int w = hd.abs % 7;
    boolean ly = Hc.leap(y);
    // These keep their bit values 1 and 2 and are only ever compared with 0.
    int p14 = puroff & 1;
    int p15 = puroff & 2;

    // Everything is cleared first, so a reused Day keeps nothing from a previous date.
    lo = 0;
    hi = 0;
    special = "";

    // The weekly name is set first; any later rule that assigns special overwrites it, so the last
    // matching rule wins.
    int pn = Parsha.index(hd, dia);
    if (pn != -1) special = Parsha.NAMES[pn];
    if (ly) set(LEAP);

    if (w == 1) {
      set(MON);
      set(MONTHU);
      set(TORA);
    }
    if (w == 2) set(TUE);
    if (w == 3) set(WED);
    if (w == 4) {
      set(THU);
      set(MONTHU);
      set(TORA);
    }
    if (w == 5) set(FRI);

    if ((m == 0 && (d == 16 || d == 22 || (dia && (d == 17 || d == 23))))
        || (m == 2 && (d == 7 || (dia && d == 8)))
        || (m == 6 && (d == 3 || d == 11 || d == 16 || d == 23
                       || (dia && (d == 17 || d == 24))))) {
      set(CHONANTANU);
      set(HAVDALA);
    }
    // Both day 1 and day 30 count as RH here; KAPARAT is only added in a leap year for months
    // above 5.
    if (d == 1 || d == 30) {
      set(RH);
      set(TORA);
      special = "rh";
      if (ly && m > 5) set(KAPARAT);
    }
    if (m == 6 && d > 15 && d < 22) {
      set(TORA);
      set(SUCOT);
      if (d == 21) {
        set(SHABBAT);
        set(HOSHANARABA);
      }
      // Days 16-21 give "sucot1" to "sucot6", with "_chul" appended in the diaspora.
      special = "sucot" + (d - 15) + (dia ? "_chul" : "");
    }
    // The months wrap: the winter range runs from month 6 after day 22 through months 7-12 and
    // into month 0 before day 15.
    if ((m == 6 && d > 22) || m > 6 || (m == 0 && d < 15)) {
      set(WINTERTAL);
    } else {
      set(SUMMERTAL);
    }
    if (!dia) {
      if ((m == 7 && d > 6) || m > 7 || (m == 0 && d < 15)) {
        set(WINTERBRACHA);
      } else {
        set(SUMMERBRACHA);
      }
    } else {
      // outside Israel the switch follows the civil calendar
      int gm = hd.gm;
      // For gm 11 the cut-off day depends on gy % 4: when it is 3, endDay is 6 and gd 5 still
      // counts as summer; otherwise only gd below 5 does. gm 0 and 1 are always winter.
      boolean sum;
      if (gm == 11) {
        int endDay = hd.gy % 4 == 3 ? 6 : 5;
        sum = hd.gd < endDay && m < 10 && (m != 0 || d > 14);
      } else sum = !(gm == 0 || gm == 1)
          && m < 10 && (m != 0 || d > 14);
      set(sum ? SUMMERBRACHA : WINTERBRACHA);
    }
    // The month tested is 12 in a leap year and 11 otherwise.
    if (m == (ly ? 12 : 11)) {
      // Purim
      if ((d == 14 && p14 != 0) || (d == 15 && p15 != 0)) {
        set(TORA);
        set(PURIM);
        set(MEGILATESTER);
        special = "purim";
      }
      // Esther's fast
      if (d == 13 || (d == 11 && w == 4)) {
        set(TORA);
        set(TAANIT);
        set(ESTER);
        set(SLICHOT);
        special = "taanit";
      }
      // MEGILATESTER is set on a Friday 14th whatever the Purim mask says.
      if (d == 14 && w == 5) set(MEGILATESTER);
      if (d == 16 && w == 0 && p15 != 0) set(PURIMMESHULASH);
    }
    // Day 10 only counts when w is 0, that is, when day 9 fell on w 6.
    if (m == 4 && (d == 9 || (d == 10 && w == 0))) {
      set(TORA);
      set(TISHAABEAV);
      set(TAANIT);
      special = "tishaa_beav";
    }
    if (m == 4 && (d == 10 || d == 11) && w == 1) set(HAVDALA);
    // KADOSH, HAVDALA, TBFIRE and EMKADOSH test TISHAABEAV and PURIM, so this block must stay
    // after the rules that set them.
    if (w == 0) {
      set(SUN);
      set(CHONANTANU);
      set(FIRE);
      if (!((m == 0 && d >= 10 && d <= 21)
            || (m == 2 && d <= 6)
            || (m == 5 && d >= 25)
            || (m == 6 && ((d >= 5 && d <= 9)
                           || ((d >= 10 && d <= 22) && d != 16)))
           )
          && !has(TISHAABEAV) && !has(PURIM)) {
        set(KADOSH);
      }
      if (!has(TISHAABEAV)) set(HAVDALA); else set(TBFIRE);
      if (!has(PURIM) && !has(TISHAABEAV)) {
        set(EMKADOSH);
      }
    }
    if (m == 0 && d > 14 && d < 22) {
      set(TORA);
      set(PESACH);
      special = "pesach" + (d - 15);
      // On these weekdays the name is moved one step back, so day 18 on w 0 gives "pesach2" rather
      // than "pesach3".
      if (d == 18 && w == 0) special = "pesach2";
      if (d == 19 && w == 1) special = "pesach3";
    }
    // Days 1-10 of month 6 all get SLICHOT and AYT.
    if ((m == 6 && d > 0 && d < 11)) {
      set(SLICHOT);
      set(AYT);
      if (d == 9) set(KIPUR);
    }
    if (m == 6 && d == 11) {
      set(FIRE);
      set(T11TISHREI);
    }
    // Counting period: all of month 1, month 0 from day 16, and month 2 up to day 5.
    if (m == 1 || (m == 0 && d > 15) || (m == 2 && d < 6)) {
      set(OMER);
    }
    if ((m == 6 && (d == 3 || (d == 4 && w == 0)))
        || (m == 9 && d == 10)
        || (m == 3 && (d == 17 || (d == 18 && w == 0)))) {
      set(SLICHOT);
      set(TORA);
      set(TAANIT);
      if (m == 3) set(T17TAMMUZ);
      else if (m == 6) set(GEDALYA);
      else if (m == 9) set(T10TEVET);
      special = "taanit";
    }
    // Days 25-30 give "chanuka1" to "chanuka6"; day 30 instead gets "rhTevet6".
    if (m == 8 && d > 24) {
      set(TORA);
      set(CHANUKA);
      special = "chanuka" + (d - 24);
      if (d == 30) special = "rhTevet6";
    }
    // tmp is overwritten here, so the caller must not rely on its contents after compute. If the
    // check shows 30 days, days 1-2 give "chanuka7" and "chanuka8"; otherwise days 1-3 give
    // "chanuka6" to "chanuka8".
    if (m == 9) {
      // whether Kislev has 30 days decides how far Chanuka reaches
      tmp.setHeb(30, 8, y);     // last day of Kislev
      if (tmp.hd == 30) {
        if (d < 3) {
          set(TORA);
          set(CHANUKA);
          special = "chanuka" + (d + 6);
          if (d == 1) special = "rhTevet7";
        }
      } else if (d < 4) {
        set(TORA);
        set(CHANUKA);
        special = "chanuka" + (d + 5);
        if (d == 1) special = "rhTevet6";
      }
    }
    if (m == 5 || (m == 6 && d < 22)) {
      set(LEDAVID);
    }
    // Independence Day is 5 Iyar, moved to the Thursday before from a Friday or Shabbat and to the
    // Tuesday after from a Monday; Memorial Day is the day before it, Jerusalem Day 28 Iyar.
    if (m == 1) {
      // Stepping back d - 5 days; adding 33 (5 + 28) keeps the sum non-negative for d up to 30.
      // Example: d = 10, w = 3 gives 26 % 7 = 5, so atz is 4 and ZIKARON falls on 3.
      int w5 = (w + 33 - d) % 7;                     // weekday of 5 Iyar
      int atz = w5 == 5 ? 4 : w5 == 6 ? 3 : w5 == 1 ? 6 : 5;
      if (d == atz) set(ATZMAUT);
      if (d == atz - 1) set(ZIKARON);
      if (d == 28) set(YERUSHALAYIM);
    }
    // TACHANUN reads YERUSHALAYIM, ATZMAUT and CHANUKA, so it must follow the rules that set them.
    if (d != 1 && d != 30 && m != 0
        && (m != 1 || (d != 5 && d != 18 && d != 14))
        && !has(YERUSHALAYIM) && !has(ATZMAUT)
        && (m != 2 || d > 12)
        && (m != 4 || (d != 9 && !(d == 10 && w == 0) && d != 15))
        && (m != 5 || d != 29)
        && (m != 6 || d < 9)
        && !has(CHANUKA)
        && (m != 10 || d != 15)
        && (m != 11 || (d != 14 && d != 15))
        && (m != 12 || (d != 14 && d != 15))
        && (!(!ly && m == 11 && d == 16 && p15 != 0))
        && (!(ly && m == 12 && d == 16 && p15 != 0))) {
      set(TACHANUN);
    }
    // In Israel it is skipped in years where y % 7 == 0.
    if (has(TACHANUN) && !has(AYT) && !has(OMER)
        && (dia || (y % 7) != 0)) {
      set(RACHEL);
    }
    // ---- MINCHATACH ----
    if (d != 1 && d != 30 && d != 29 && m != 0
        && !(m == 1 && (d == 18 || d == 17 || d == 27 || d == 14))
        && !has(ATZMAUT) && !has(YERUSHALAYIM) && !has(ZIKARON)
        && (m != 2 || d > 12)
        && (m != 4 || (d != 9 && !(d == 10 && w == 0) && d != 8
                       && d != 15 && d != 14))
        && (m != 6 || d < 9)
        && !has(CHANUKA)
        && !(m == 8 && d == 24)
        && (m != 10 || (d != 15 && d != 14))
        && !(m == 11 && (d == 14 || d == 15))
        && !(m == 12 && (d == 14 || d == 13 || d == 15))
        && !(!ly && m == 11 && d == 13)
        && !(!ly && m == 11 && d == 16 && p15 != 0)
        && !(ly && m == 12 && d == 16 && p15 != 0)
        && w != 5) {                                 // not Friday
      set(MINCHATACH);
    }
    // ---- HALLEL / FULLHALLEL ----
    if ((has(RH) && !has(CHANUKA)
         || has(PESACH))) {
      set(HALLEL);
    }
    // HALLEL and MUSAF are derived only from flags set above, so they must stay after every rule
    // that sets RH, SUCOT, PESACH, CHANUKA, ATZMAUT or YERUSHALAYIM.
    if (has(CHANUKA) || has(ATZMAUT) || has(SUCOT) || has(YERUSHALAYIM)) {
      set(HALLEL);
      set(FULLHALLEL);
    }
    // ---- MUSAF ----
    if (has(RH) || has(SUCOT) || has(PESACH)) {
      set(MUSAF);
    }
    // Every fast except those in month 6 gets this flag.
    if (has(TAANIT) && m != 6) {
      set(NOGEDALYA);
    }
    // This reads MUSAF, so it must follow the MUSAF rule above.
    if (!has(CHANUKA) && !(m == 4 && (d == 9 || (d == 10 && w == 0) || d == 15))
        && !has(MUSAF)
        && !(m == 1 && d == 18)
        && !has(ATZMAUT) && !has(YERUSHALAYIM)
        && !(m == 11 && (d == 14 || d == 15))
        && !(m == 12 && (d == 14 || d == 15))
        && !(m == 10 && d == 15)
        && !(m == 5 && d == 29)
        && !(m == 6 && (d == 9 || d == 14 || d == 21 || d == 23
                        || (dia && d == 24)))
        && !(m == 2 && (d == 5 || d == 7 || (dia && d == 8)))
        && !(m == 0 && (d == 14 || d == 22 || (dia && d == 23)))
        && !(!ly && m == 11 && d == 16 && p15 != 0)
        && !(ly && m == 12 && d == 16 && p15 != 0)) {
      set(LAMNATZEACH);
    }
    if (!(m == 0 && d >= 14 && d <= 21) && !(m == 6 && d == 9)) {
      set(TODA);
    }
    // ---- THREEWEEKS ----
    if ((m == 3 && d >= 17) || (m == 4 && d <= 9)) {
      set(THREEWEEKS);
    }
  }

  /**
   * Day count within one of two ranges, else -1: months 0-2 count from the
   * 15th day of the year up to 49, months 3-4 count from the 105th day up to
   * 21 with bit 8 set.
   */
  public static int omerDay(Hc h) {
    // Builds the day of the year k by adding hd to the lengths in months before hm, then subtracts
    // the range's base. Example: hm 0, hd 16 gives k = 16 and a result of 1; hd 15 gives 0 and so
    // -1.
    int first;
    int last;
    int marked;
    if (h.hm < 3) {
      first = 15;
      last = 49;
      marked = 0;
    } else if (h.hm <= 4) {
      first = 105;
      last = 21;
      marked = 256;
    } else return -1;
    int k = h.hd;
    for (int i = 0; i < h.hm; i++) k += h.months[i];
    int idx = k - first;
    // Results of 0 or below, or past the range's last value, give -1; bit 8 (256) tells the second
    // range apart from the first.
    return (idx <= 0 || idx > last) ? -1 : (idx | marked);
  }

  /** Sukkot day number 1-7, else 0. */
  public static int sukkotDay(Hc h) {
    // Days 15-21 map to 1-7.
    return (h.hm == 6 && h.hd > 14 && h.hd < 22) ? h.hd - 14 : 0;
  }

  /** Chanuka day index counted from 24 Kislev, else -1. */
  public static int chanukaDay(Hc h, Hc t) {
    // Days 24-30 map to 0-6, so the 24th itself is index 0 here.
    if (h.hm == 8 && h.hd > 23) return h.hd - 24;
    if (h.hm == 9) {
      // t is overwritten as scratch.
      t.setHeb(30, 8, h.hy);       // last day of Kislev
      if (t.hd == 30) {
        if (h.hd < 3) return h.hd + 6;
      } else {
        if (h.hd < 4) return h.hd + 5;
      }
    }
    return -1;
  }

  /** Whether this date is Shabbat or a festival rest day. */
  public static boolean restDay(Hc h, boolean dia) {
    int d = h.hd;
    int m = h.hm;
    // w 6 is the rest day, matching compute, where w 0 sets SUN.
    if (h.abs % 7 == 6) return true;                 // Shabbat
    // The diaspora adds days 16 and 23 to the month 6 rest days.
    if (m == 6) return d == 1 || d == 2 || d == 10
        || d == 15 || d == 22 || (dia && (d == 16 || d == 23));
    if (m == 0) return d == 15 || d == 21
        || (dia && (d == 16 || d == 22));
    if (m == 2) return d == 6 || (dia && d == 7);
    return false;
  }
}
