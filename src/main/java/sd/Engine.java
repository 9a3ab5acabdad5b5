package sd;

/**
 * The core that resolves the prayer for a date/time, expands a liturgy text
 * and produces the token {@link Doc doc}.
 */
public final class Engine {

  /** Runtime settings. */
  public final Settings set = new Settings();

  /** Optional sunset source. */
  public Sun sun;

  /** The resource table used for expansion. */
  public Res res;

  /** Cached calendar days: today and tomorrow (for before-sunset choice). */
  public final Day today = new Day();
  public final Day tomorrow = new Day();

  /** Whether the current refresh targeted the following day (after sunset). */
  public boolean after;

  /** The day whose prayer is currently active. */
  public Day cur;

  /** The date whose prayer is currently active. */
  public final Hc date = new Hc();

  private final Hc tmp = new Hc();
  private final Hc t0 = new Hc();

  /** Fixed random seed; -1 = time-based. */
  public int fixedRandom = -1;
  /** Expand-stack peak and line count of the last build. */
  public int peakDepth, peakLine;

  public Engine() {
    res = new ResJar();
  }

  public Engine(Res res) {
    this.res = res;
  }

  /**
   * Recompute which day's prayer is active for the given local date/time and
   * sunset. Decides between today and tomorrow, then fills {@link #cur}.
   *
   * @param month 1-12.
   */
  public void refresh(int year, int month, int day, int hh, int mm) {
    t0.setGreg(year, month - 1, day);
    today.compute(t0, set.diaspora, set.purim, tmp);
    // date is first used as scratch for tomorrow, then moved back to today unless after sunset.
    date.setAbs(t0.abs + 1);
    tomorrow.compute(date, set.diaspora, set.purim, tmp);

    after = false;
    if (sun != null) {
      int ss = sun.sunsetSeconds(t0.abs);
      // NO_TIME means no sunset for this day, so today's prayer stays active.
      if (ss != Sun.NO_TIME) {
        int sh = ss / 3600;
        int sm = (ss % 3600) / 60;
        // Seconds are dropped: with ss = 69330 (19:15:30), 19:15 already counts as after sunset.
        after = hh > sh || (hh == sh && mm >= sm);
      }
    }
    if (!after) {
      date.setAbs(t0.abs);  // date currently = tomorrow; back to today
    }
    cur = after ? tomorrow : today;
  }

  /**
   * Build the liturgy text for the given date/time into a {@link Doc doc},
   * using tomorrow's day once the time is past sunset.
   */
  public Doc build(String text, int year, int month, int day, int hh, int mm, int ss) {
    refresh(year, month, day, hh, mm);
    // The time-based seed lies in 0..1000002.
    int seed = fixedRandom >= 0 ? fixedRandom : (int) (System.currentTimeMillis() % 1000003L);

    Expand ex = new Expand(res, set);
    Doc doc = ex.build(
        text, cur, date, after, year, month, day, hh * 3600 + mm * 60 + ss, seed);
    peakDepth = ex.maxSp;
    peakLine = Rd.ln.length;
    return doc;
  }

}
