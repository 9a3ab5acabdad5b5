package sd;

/** Hebrew and gregorian calendar arithmetic on absolute day numbers. */
final class ZmCal {

    /** true if the year has an extra adar-i (leap) */
    static boolean hleap(int y) {
        // Seven years of every 19 are leap years. For 5784, 7 × 5784 + 1 = 40489 ≡ 0 (mod 19), so
        // it is leap.
        return ((7 * y + 1) % 19 < 7);
    }

    /** absolute day of 1 tishrei of hebrew year y */
    static int hstart(int y) {
        int ma = (y - 1) % 19;
        // la counts the months elapsed before year y, at 235 months per 19-year cycle.
        int la = ((y - 1) / 19) * 235 + ma * 12 + (7 * ma + 1) / 19;
        // A day has 25920 parts and a month is 29 days plus 13753 parts. la is split by 25920 so
        // that la × 13753 never overflows int.
        int parts = la % 25920 * 13753 + 5604;
        int e = la * 29 + la / 25920 * 13753 + parts / 25920 + 1;
        int z = parts % 25920;
        int dw = e % 7;

        // The calendar's postponement rules: a late molad, and the tuesday and monday limits tied
        // to leap years.
        if ((z > 19439) || ((dw == 2) && (z > 9923) && !hleap(y))
                || ((dw == 1) && (z > 16788) && hleap(y - 1))) {
            e++;
            dw = e % 7;
        }
        // 1 tishrei never falls on sunday, wednesday or friday.
        if ((dw == 0) || (dw == 3) || (dw == 5)) {
            return e + 1;
        }
        return e;
    }

    /** fill a[]: a[0] = year start, a[1] = # of months, a[2 + m] = days
     * of month m, m counted from nisan (0); 12 = adar-ii */
    static void hyear(int[] a, int y) {
        int start = hstart(y);
        int length = hstart(y + 1) - start;
        // Only leap years reach 365 days or more.
        int months = (length < 365) ? 12 : 13;
        a[0] = start;
        a[1] = months;
        // nisan .. adar : tentatively 30 29 30 29 ...
        for (int i = 0; i < 12; i += 2) {
            a[2 + i] = 30;
            a[2 + i + 1] = 29;
        }
        a[14] = 0;                       // no adar-ii
        if (months == 12) {
            length -= 354;
        } else {
            a[13] = 30;                  // adar-i
            a[14] = 29;                  // adar-ii
            length -= 384;
        }
        // Regular years are 354 or 384 days. A short year takes a day from kislev; a long one adds
        // a day to heshvan.
        if (length < 0) {                // defective year
            a[10]--;                     // kislev
        } else if (length > 0) {         // abundant year
            a[9]++;                      // heshvan
        }
    }

    /** true if the gregorian year is leaped */
    static boolean gleap(int y) {
        return (y % 4 == 0) && ((y % 100 != 0) || (y % 400 == 0));
    }

    private static final int[] GDAYS = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

    /** gregorian days per month (february-adjusted) */
    static int gdim(int y, int m) {
        return (m == 1) ? (gleap(y) ? 29 : 28) : GDAYS[m];
    }

    /** absolute day of january 1 of the gregorian year */
    private static int gbase(int y) {
        y--;
        return 32 + y * 365 + y / 4 + (y / 400 - y / 100);
    }

    /** gregorian date (zero-based month) to absolute day */
    static int g2abs(int y, int m, int d) {
        // 4000 years is a whole number of 400-year cycles, so leap years still line up and the
        // year stays positive.
        int a = gbase(y + 4000) + d - 1;
        for (int x = 0; x < m; x++) {
            a += gdim(y, x);
        }
        return a - 87573;       // shift to this engine's day numbering
    }

    /** absolute day to gregorian; month zero-based in out[1], day 1-based */
    static void abs2g(int a, int[] out) {
        int b = a + 87573;      // back to the shifted day count
        int a2 = a + 87541;
        // This is only an estimate from the cycle lengths. The loops below correct it by whole
        // years.
        int y = 400 * (a2 / 146097);
        a2 %= 146097;
        y += 100 * (a2 / 36524);
        a2 %= 36524;
        y += 4 * (a2 / 1461);
        a2 %= 1461;
        y += a2 / 365;

        int y2 = y;
        a2 = gbase(y2);
        while (a2 > b) {
            y2--;
            a2 -= gleap(y2 - 4000) ? 366 : 365;
        }
        while (true) {
            int l = gleap(y2 - 4000) ? 366 : 365;
            if (b - a2 < l) {
                break;
            }
            a2 += l;
            y2++;
        }
        int d = b - a2;
        int m = 0;
        while (d >= gdim(y2 - 4000, m)) {
            d -= gdim(y2 - 4000, m);
            m++;
        }
        out[0] = y2 - 4000;
        out[1] = m;             // zero-based
        out[2] = d + 1;         // one-based
    }

    /** absolute day to hebrew date; state receives the year table of
     * {@link #hyear} */
    static void abs2h(int abs, int[] out, int[] state) {
        // 6940 days is roughly a 19-year cycle, used only as a starting guess.
        int y = 19 * ((abs - 1) / 6940);
        int start = ((abs - 1) / 6940) * 6940 + 1;

        while (abs > start) {
            start += hleap(y) ? 384 : 354;
            y++;
        }

        int start_y;
        while (true) {
            start_y = hstart(y);
            if (abs > start_y) {
                y++;
            } else {
                break;
            }
        }
        // abs falls before that year's 1 tishrei, so it belongs to the previous year.
        if (abs < start_y) {
            --y;
        }

        hyear(state, y);
        int d = abs - state[0];
        // Years start at tishrei (6). After the last month the count wraps to nisan, and in a
        // 12-month year adar-ii is skipped.
        int m = 6;
        while (d >= state[2 + m]) {
            d -= state[2 + m];
            m++;
            if (m >= state[1]) {
                m = 0;
            }
        }

        out[2] = d + 1;
        out[1] = m;                  // months since nisan
        out[0] = y;
    }

    private ZmCal() {
    }
}
