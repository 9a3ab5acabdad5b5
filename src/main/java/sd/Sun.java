package sd;

/** Sunset source. */
public interface Sun {

  /** Reported when the sunset time is unknown. */
  static final int NO_TIME = Integer.MIN_VALUE;

  /** Seconds of sunset for the given day, or NO_TIME. */
  int sunsetSeconds(int day);
}
