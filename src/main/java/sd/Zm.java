package sd;

/**
 * Zmanim for one day and one city, as minutes of day in local time.
 */
public final class Zm {

    /** Index of each time in the array filled by {@link #compute} /
     *  {@link #computeAbs} (minutes of day; -1 if that event doesn't occur
     *  on that date). */
    public static final int ALOT198 = 0, ALOT161 = 1, ALOT72 = 2,
            MISHEYAKIR = 3, SUNRISE = 4, SHMA_MGA = 5, SHMA_GRA = 6,
            TEFILA_MGA = 7, TEFILA_GRA = 8, CHATZOT = 9, MINCHA_G = 10,
            MINCHA_K = 11, PLAG = 12, SUNSET = 13, TZEIT595 = 14,
            TZEIT85 = 15, TZEIT42 = 16, TZEIT50 = 17, RT72 = 18,
            CHATZOT_LAYLA = 19,
            /** candle lighting; -1 unless tomorrow is shabbat or yom tov */
            CANDLE = 20,
            /** havdalah; -1 unless today is shabbat or yom tov and
             *  tomorrow is not */
            HAVDALA = 21,
            N = 22;

    /** presentation order: candle lighting before sunset, havdalah
     *  before chatzot ha-layla */
    public static final int[] ORDER = {
        ALOT198, ALOT161, ALOT72, MISHEYAKIR, SUNRISE, SHMA_MGA, SHMA_GRA,
        TEFILA_MGA, TEFILA_GRA, CHATZOT, MINCHA_G, MINCHA_K, PLAG, CANDLE,
        SUNSET, TZEIT595, TZEIT85, TZEIT42, TZEIT50, RT72, HAVDALA,
        CHATZOT_LAYLA
    };

    /** hebrew labels, index-aligned with the constants above */
    public static final String[] NAME = {
        "עלות השחר (19.8°)", "עלות השחר (16.1°)", "עלות השחר (72 דק')",
        "משיכיר (טלית ותפילין)", "זריחה (הנץ החמה)", "סוף זמן ק\"ש (מג\"א)",
        "סוף זמן ק\"ש (גר\"א)", "סוף זמן תפילה (מג\"א)", "סוף זמן תפילה (גר\"א)",
        "חצות היום", "מנחה גדולה", "מנחה קטנה", "פלג המנחה",
        "שקיעה", "צאת הכוכבים (5.95°)", "צאת הכוכבים (8.5°)",
        "צאת הכוכבים (42 דק')", "צאת הכוכבים (50 דק')",
        "צאת הכוכבים ר\"ת (72 דק')", "חצות הלילה", "הדלקת נרות", "הבדלה"
    };

    /** hebrew labels of the dst policies 0..3 (see setDst) */
    public static final String[] DST_NAME = {
        "לפי הטלפון", "לפי חוק ישראל", "חורף תמיד", "קיץ תמיד"
    };
    /** hebrew labels of the havdalah choices 0..3 (see setHavdalah) */
    public static final String[] HAVDALA_NAME = {
        "8.5 מעלות", "42 דקות", "50 דקות", "72 דקות"
    };

    /** candle-lighting minutes before sunset; 0 = the city's default */
    public static final int[] CANDLE_CHOICES = {0, 18, 20, 30, 40};

    /** current city, candle, havdalah and dst selections */
    private static int city = 34, candle, havd, dst;

    /** select a city; out-of-range indices fall back to the default */
    public static void setCity(int idx) {
        // 120 is the size of the city table; anything outside 0..119 selects city 34.
        city = (idx >= 0 && idx < 120) ? idx : 34;
    }

    public static int getCity() {
        return city;
    }

    public static int cityCount() {
        return 120;
    }

    public static String cityName(int idx) {
        return ZmCities.name(idx);
    }

    /** short button label: the hebrew name up to the first comma */
    public static String cityShort(int idx) {
        String n = ZmCities.name(idx);
        int c = n.indexOf(',');
        return c < 0 ? n : n.substring(0, c);
    }

    /** true for cities flagged as being in Israel */
    public static boolean isIsrael(int idx) {
        // Column 9 of the city table is the Israel flag.
        return ZmCities.v(idx, 9) != 0;
    }

    /** set the candle-lighting minutes before sunset (0 = the
     *  city's own default); anything not in CANDLE_CHOICES falls back
     *  to the default */
    public static void setCandle(int m) {
        candle = (m == 18 || m == 20 || m == 30 || m == 40) ? m : 0;
    }

    public static int getCandle() {
        return candle;
    }

    /** a city's own default candle-lighting minutes */
    public static int cityCandleMinutes(int idx) {
        return ZmCities.v(idx, 11);
    }

    /** label of the current candle-lighting choice */
    public static String candleText() {
        StringBuffer sb = new StringBuffer();
        if (candle != 0) {
            sb.append(candle);
            sb.append(" דקות");
        } else {
            sb.append(ZmCities.v(city, 11));
            sb.append(" (לפי העיר)");
        }
        return sb.toString();
    }

    /** havdalah choice, index into HAVDALA_NAME; anything else falls
     *  back to 0 */
    public static void setHavdalah(int deg) {
        havd = (deg >= 0 && deg <= 3) ? deg : 0;
    }

    public static int getHavdalah() {
        return havd;
    }

    /** dst policy, index into DST_NAME; anything else falls back to 0 */
    public static void setDst(int policy) {
        dst = (policy >= 0 && policy <= 3) ? policy : 0;
    }

    public static int getDst() {
        return dst;
    }

    /** absolute day number of a gregorian date (1-based month) */
    public static int absOf(int year, int month, int day) {
        return ZmCal.g2abs(year, month - 1, day);
    }

    /** real gregorian date (year, 1-based month, day) of an absolute day */
    public static void dateOf(int abs, int[] ymd) {
        ZmCal.abs2g(abs, ymd);
        // ZmCal months are zero-based, so this shifts to 1..12.
        ymd[1]++;
    }

    /** day of week of a real date, 0=sunday..6=saturday */
    public static int dayOfWeek(int y, int m, int d) {
        // Day 0 of this numbering falls on a sunday, so the remainder is the weekday; special()
        // relies on 6 being saturday.
        return absOf(y, m, d) % 7;
    }

    /** compute a gregorian date (year, 1-12, day) */
    public static boolean compute(int y, int m, int d, int[] out) {
        return computeAbs(absOf(y, m, d), out);
    }

    /** compute one day by absolute day number.  out, indexed by the
     *  constants above, holds minutes of day (0..1439), -1 = no such event. */
    public static boolean computeAbs(int abs, int[] out) {
        int[] sec = new int[N];
        boolean rc = zmDay(city, abs, dstFor(abs), candle, havd, sec);
        for (int i = 0; i < N; i++) {
            // A negative value reads as absent, so a time pushed before midnight also shows as -1.
            // Values past midnight wrap: 86000 + 4320 = 90320 s gives 3920 s, minute 65.
            out[i] = sec[i] < 0 ? -1 : sec[i] % 86400 / 60;
        }
        return rc;
    }

    /** raw seconds of day in local time (-1 = that event does not occur
     *  on this date) for an explicit city, dst, candle and havdalah
     *  choice; same layout as {@link #computeAbs} minus the minute
     *  rounding. */
    public static boolean computeSeconds(int cityIdx, int abs, boolean gdst,
                                         int candle, int havdala, int[] sec) {
        return zmDay(cityIdx, abs, gdst, candle, havdala, sec);
    }

    /** whether daylight time (+1h) applies to an absolute day under the
     *  selected policy */
    public static boolean dstFor(int abs) {
        return dstFor(dst, abs);
    }

    /** whether daylight time (+1h) applies to an absolute day under an
     *  explicit policy: 0 = phone, 1 = Israel law, 2 = always winter,
     *  3 = always summer */
    public static boolean dstFor(int policy, int abs) {
        switch (policy) {
            case 1: return israelDst(abs);
            case 2: return false;
            case 3: return true;
            default: return phoneDst(abs);
        }
    }

    /** min-of-day -> "HH:MM"; "-" for the -1 sentinel */
    public static String fmt(int mt) {
        if (mt < 0) {
            return "-";
        }
        StringBuffer sb = new StringBuffer();
        // Hours wrap past midnight, so 1500 prints as "01:00".
        int h = mt / 60 % 24, m = mt % 60;
        if (h < 10) {
            sb.append('0');
        }
        sb.append(h);
        sb.append(':');
        if (m < 10) {
            sb.append('0');
        }
        sb.append(m);
        return sb.toString();
    }

    /** shabbat or yom tov, by the current city's israel/diaspora reckoning */
    public static boolean isShabbatOrYomTov(int y, int m, int d) {
        return special(absOf(y, m, d), isIsrael(city));
    }

    /** true if minute mt of the given date falls within shabbat or yom
     *  tov: from candle lighting on the eve until havdalah at its end. */
    public static boolean shabbatBlank(int y, int m, int d, int mt) {
        int abs = absOf(y, m, d);
        boolean isr = isIsrael(city);
        boolean s0 = special(abs, isr), s1 = special(abs + 1, isr);
        // Both days holy: every minute of today is inside.
        if (s0 && s1) {
            return true;
        }
        if (!s0 && !s1) {
            return false;
        }
        int[] sec = new int[N];
        boolean rc = zmDay(city, abs, dstFor(abs), candle, havd, sec);
        if (s0) {               // today is special, tomorrow is not: until havdalah
            // With no havdalah time (no sea-level sun, or havdalah absent), the whole day counts
            // as still inside.
            if (!rc || sec[HAVDALA] < 0) {
                return true;
            }
            // Compared by whole minutes; the havdalah minute itself is already outside.
            return mt < sec[HAVDALA] % 86400 / 60;
        }
        if (!rc || sec[CANDLE] < 0) {   // tomorrow special, today is not: from candle lighting
            return false;
        }
        return mt >= sec[CANDLE] % 86400 / 60;
    }

    static boolean special(int abs, boolean isr) {
        // Shabbat is found from the weekday alone; only yom tov needs the hebrew date.
        if (abs % 7 == 6) {
            return true;        // saturday
        }
        int[] h = new int[3];
        // 15 ints hold the hyear table: start, month count and 13 month lengths.
        int[] state = new int[15];
        ZmCal.abs2h(abs, h, state);
        return isYt(h, isr);
    }

    /** yom tov by hebrew month (0 = nisan) and day; the diaspora adds
     *  the second days */
    static boolean isYt(int[] h, boolean isr) {
        int mo = h[1], dd = h[2];
        if (mo == 6) {          // TISHREI
            // Tishrei holds Rosh Hashana, Yom Kippur, Sukkot and Shemini Atzeret; the diaspora
            // adds the 16th and 23rd.
            return dd == 1 || dd == 2 || dd == 10 || dd == 15 || dd == 22
                    || !isr && (dd == 16 || dd == 23);
        }
        if (mo == 0) {          // NISAN
            return dd == 15 || dd == 21 || !isr && (dd == 16 || dd == 22);
        }
        if (mo == 2) {          // SIVAN
            return dd == 6 || !isr && dd == 7;
        }
        return false;
    }

    /** israel daylight time by the law: from the friday before the last
     *  sunday of march up to the last sunday of october. */
    static boolean israelDst(int abs) {
        int[] g = new int[3];
        ZmCal.abs2g(abs, g);
        int y = g[0];
        // g2abs takes zero-based months: 2 is march, 9 is october.
        int startD = ZmCal.g2abs(y, 2, 31);        // march 31
        int endD = ZmCal.g2abs(y, 9, 31);           // october 31
        // The remainder is the weekday (0 = sunday), so this steps back to the last sunday on or
        // before the 31st.
        startD -= startD % 7;                       // back to the sunday
        endD -= endD % 7;
        // Starts two days before that sunday, on friday. It ends before the last october sunday,
        // so that sunday is already winter.
        return abs >= startD - 2 && abs < endD;
    }

    /** daylight time as the phone's time zone reports it */
    static boolean phoneDst(int abs) {
        int[] g = new int[3];
        ZmCal.abs2g(abs, g);
        // The month is passed zero-based as abs2g returns it, and the weekday is 1-based with 1 =
        // sunday.
        return ZmTz.phoneDst(g[0], g[1], g[2], abs % 7 + 1);
    }

    /** seconds since local midnight from seconds of day in UT, the zone
     *  offset in minutes and the daylight flag */
    private static int toLocal(int sec, int zoneMin, boolean gdst) {
        // Integer.MIN_VALUE marks an event that does not happen; it passes through unchanged.
        if (sec == Integer.MIN_VALUE) {
            return Integer.MIN_VALUE;
        }
        sec += zoneMin * 60;
        if (gdst) {
            sec += 3600;
        }
        if (sec < 0) {
            // Wraps a time before midnight into the previous day: -600 gives 85800.
            return 86400 - -sec % 86400;
        }
        return sec % 86400;
    }

    /** temporal-hour length in seconds */
    private static float shaa(int sunrise, int sunset) {
        // A sunset earlier than sunrise has crossed midnight. For sunrise 82800 and sunset 3600,
        // 90000 - 82800 = 7200, so the hour is 600 s.
        if (sunset < sunrise) {
            sunset += 86400;
        }
        return (sunset - sunrise) / 12f;
    }

    /** degrees/minutes/seconds to signed arc seconds; 0 if invalid */
    private static int citySec(int hi, int mi, int si, int dir, int maxHi) {
        // Minutes and seconds must be 0..59. Anything invalid becomes 0 rather than failing.
        if (mi < 0 || mi >= 60 || si < 0 || si >= 60 || hi < 0) {
            return 0;
        }
        // Above maxHi the only value accepted is exactly maxHi+1 degrees with zero minutes and
        // seconds (90° or 180°).
        if (hi <= maxHi || hi + mi + si == maxHi + 1) {
            int sec = hi * 3600 + mi * 60 + si;
            // dir > 0 gives a negative value. Exactly 180° longitude is never negated.
            if (dir > 0 && (maxHi == 89 || hi < 180)) {
                sec = -sec;
            }
            return sec;
        }
        return 0;
    }

    private static int addOk(int t, int delta) {
        // Keeps the -1 output convention when the base time does not exist.
        return t == Integer.MIN_VALUE ? -1 : t + delta;
    }

    private static int loc(ZmSun s, int degFrac, int zoneMin, boolean gdst) {
        int v = toLocal(s.angle(degFrac), zoneMin, gdst);
        return v == Integer.MIN_VALUE ? -1 : v;
    }

    /** compute one zmanim day.  cityIdx = static city index, abs = absolute
     *  day number, gdst = add an hour of daylight time, candleMin = minutes
     *  before sunset for candle lighting (0 = the city's default),
     *  havdalaMin = havdalah choice (0 = 8.5 degrees, 1..3 = 42/50/72
     *  minutes after sunset).  Outputs are seconds of day in local time,
     *  -1 = absent. */
    private static boolean zmDay(int cityIdx, int abs, boolean gdst,
            int candleMin, int havdalaMin, int[] out) {
        for (int i = 0; i < N; i++) {
            out[i] = -1;
        }
        if (cityIdx < 0 || cityIdx >= 120) {
            return false;
        }
        // These are created once and reused by every call, and each call overwrites them.
        if (sunSea == null) {
            sunSea = new ZmSun();
            sunElev = new ZmSun();
            scratch = new int[2];
        }
        // city table columns: 0..3 latitude, 4..7 longitude, 8 zone in
        // half hours, 9 israel flag, 10 elevation, 11 candle minutes
        int lat = citySec(ZmCities.v(cityIdx, 0),
                ZmCities.v(cityIdx, 1),
                ZmCities.v(cityIdx, 2),
                ZmCities.v(cityIdx, 3), 89);
        int lng = citySec(ZmCities.v(cityIdx, 4),
                ZmCities.v(cityIdx, 5),
                ZmCities.v(cityIdx, 6),
                ZmCities.v(cityIdx, 7), 179);
        int elev = ZmCities.v(cityIdx, 10);
        int candleDefault = ZmCities.v(cityIdx, 11);
        boolean isr = ZmCities.v(cityIdx, 9) != 0;
        // The zone is stored in half hours: 4 gives 120 minutes.
        int zoneMin = ZmCities.v(cityIdx, 8) * 30;
        int[] tmp = scratch;

        // sun at the city's elevation: sunrise, sunset
        sunElev.compute(abs, lat, lng, elev, tmp);
        int sunrise = toLocal(tmp[0], zoneMin, gdst);
        int sunset = toLocal(tmp[1], zoneMin, gdst);
        // sea-level sun: the angle-based times and the temporal hours
        sunSea.compute(abs, lat, lng, 0, tmp);
        int sunrise0 = toLocal(tmp[0], zoneMin, gdst);
        int sunset0 = toLocal(tmp[1], zoneMin, gdst);
        // Without a sea-level sunrise and sunset no temporal hour exists. The day reports false
        // with every output left at -1.
        if (tmp[0] == Integer.MIN_VALUE || tmp[1] == Integer.MIN_VALUE
                || sunrise0 == Integer.MIN_VALUE || sunset0 == Integer.MIN_VALUE) {
            return false;
        }
        // Temporal hours come from sea-level sunrise and sunset, even though SUNRISE and SUNSET
        // show the elevation-based times.
        float shaa = shaa(sunrise0, sunset0);
        // The angle argument is the sun's zenith distance in arc seconds, 90° plus the depression:
        // 109.8 × 3600 = 395280. A negative value selects the morning event.
        int dawn198 = loc(sunSea, -395280, zoneMin, gdst);   // 19.8 deg below, morning
        out[ALOT198] = dawn198;
        out[ALOT161] = loc(sunSea, -381960, zoneMin, gdst);  // 16.1 deg below, morning
        // 4320 s is 72 minutes. A result below zero later reads as absent.
        out[ALOT72] = sunrise0 - 4320;                       // sea-level sunrise - 72'
        out[MISHEYAKIR] = loc(sunSea, -363600, zoneMin, gdst); // 11 deg below, morning
        out[SUNRISE] = sunrise == Integer.MIN_VALUE ? -1 : sunrise;
        int tzeit198 = loc(sunSea, 395280, zoneMin, gdst);   // 19.8 deg below, evening
        // The MGA day runs from 19.8° dawn to 19.8° nightfall, so both ends must exist.
        if (dawn198 >= 0 && tzeit198 >= 0) {
            float shaa198 = shaa(dawn198, tzeit198);
            out[SHMA_MGA] = dawn198 + (int) (3 * shaa198);
            out[TEFILA_MGA] = dawn198 + (int) (4 * shaa198);
        }
        out[SHMA_GRA] = sunrise0 + (int) (3 * shaa);
        out[TEFILA_GRA] = sunrise0 + (int) (4 * shaa);
        out[CHATZOT] = sunrise0 + (int) (6 * shaa);
        // When a temporal hour is shorter than a clock hour, half a clock hour past chatzot is
        // used instead. For an hour of 3000 s that is 19800 s rather than 19500.
        out[MINCHA_G] = sunrise0 + (shaa < 3600
                ? (int) (6 * shaa) + 1800 : (int) (6.5 * shaa));
        out[MINCHA_K] = sunrise0 + (int) (9.5 * shaa);
        out[PLAG] = sunrise0 + (int) (10.75 * shaa);
        out[SUNSET] = sunset == Integer.MIN_VALUE ? -1 : sunset;
        out[TZEIT595] = loc(sunSea, 345420, zoneMin, gdst);  // 5.95 deg below
        out[TZEIT85] = loc(sunSea, 354600, zoneMin, gdst);   // 8.5 deg below
        // These offsets count from the elevation sunset, not the sea-level one.
        out[TZEIT42] = addOk(sunset, 2520);                  // tzeit 42 minutes
        out[TZEIT50] = addOk(sunset, 3000);                  // tzeit 50 minutes
        out[RT72] = addOk(sunset, 4320);                     // rabeinu tam 72 minutes

        // chatzot layla: midway between sea-level sunset and tomorrow's sunrise
        sunElev.compute(abs + 1, lat, lng, 0, tmp);
        int sunrise1 = toLocal(tmp[0], zoneMin, gdst);
        if (tmp[0] != Integer.MIN_VALUE && tmp[1] != Integer.MIN_VALUE
                && sunrise1 != Integer.MIN_VALUE) {
            // Tomorrow's sunrise is moved a day later before averaging. For sunset0 70000 and
            // sunrise1 20000, (70000 + 106400) / 2 = 88200, which gives 1800, i.e. 00:30.
            out[CHATZOT_LAYLA] = (sunset0 + (sunrise1 + 86400)) / 2 % 86400;
        }
        // candle lighting when tomorrow is shabbat or yom tov, havdalah
        // when today is and tomorrow is not
        int[] dateN = new int[3], dateN1 = new int[3];
        int[] yearBuf = new int[15];
        ZmCal.abs2h(abs, dateN, yearBuf);
        // The second call overwrites yearBuf; only the two dates are used.
        ZmCal.abs2h(abs + 1, dateN1, yearBuf);
        int dowN = abs % 7;
        boolean specialN = dowN == 6 || isYt(dateN, isr);
        // A friday (5) means tomorrow is shabbat.
        boolean specialN1 = dowN == 5 || isYt(dateN1, isr);
        if (specialN1) {
            if (specialN) {                       // consecutive days: light
                // When today is already holy, lighting waits for 5.95° nightfall instead of coming
                // before sunset.
                out[CANDLE] = out[TZEIT595];      // after nightfall
            } else if (sunset != Integer.MIN_VALUE) {
                int delay = candleMin != 0 ? candleMin : candleDefault;
                // For sunset 68400 (19:00) and 18 minutes, lighting is 67320 (18:42).
                out[CANDLE] = sunset - delay * 60;
            }
        }
        if (specialN && !specialN1) {
            // Any choice other than 1..3 uses 8.5° nightfall.
            switch (havdalaMin) {
                case 1:
                    out[HAVDALA] = out[TZEIT42];
                    break;
                case 2:
                    out[HAVDALA] = out[TZEIT50];
                    break;
                case 3:
                    out[HAVDALA] = out[RT72];
                    break;
                default:
                    out[HAVDALA] = out[TZEIT85];
                    break;
            }
        }
        return true;
    }

    private static int[] scratch;
    private static ZmSun sunSea, sunElev;

    private Zm() {
    }
}
